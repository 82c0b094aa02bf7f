/*
 * Drives the prepay input invoice list through PrepayRun's input-invoice-list run, adding events
 * or overriding data tables. It checks list rows, formatted cells, notifications, opened forms,
 * cancelled operations and the records shown after each run. The operations form a chain.
 * projectsign opens a project picker, and the SIGN close callback assigns project 200.
 * splitinvoice needs a signed invoice whose project allows splitting. cancelprojectsign and
 * cancelsplitinvoice undo these steps after a Yes confirmation. Each refusal test builds state up
 * to the point where one guard fires, then reads the newest notification.
 */
package kd.taxc.tcvat.formplugin.invoice;

import static kd.taxc.tcvat.formplugin.prepay.PrepayRun.operation;
import static org.junit.Assert.assertEquals;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.junit.Test;

import host.RunFile;
import kd.taxc.tcvat.formplugin.prepay.PrepayRun;

public class PrepayInputInvoiceListPluginTest {

    /**
     * Close callback of the project picker that returns project 200 as the selected row; signing
     * runs replay it right after the projectsign operation.
     */
    private static final String SIGN = "{'closedCallBack': 'projectsign', 'returnData': {'selectedRows': [200]}}";

    /**
     * Uses the default run data, with only the given events applied in order.
     */
    private static RunFile list(String... events) throws Exception {
        return PrepayRun.of("input-invoice-list").events(events).run();
    }

    /**
     * Reads the message of the last notification, so runs that raise several are judged by the
     * final one.
     */
    private static Object message(RunFile out) {
        List<?> notifications = (List<?>) out.at("view.notifications");
        return ((Map<?, ?>) notifications.get(notifications.size() - 1)).get("message");
    }

    /**
     * Reference fields come back as maps, so their id is returned instead; this lets a signed
     * project compare against 200L.
     */
    private static Object shown(RunFile out, String entity, int index, String field) {
        Object value = out.shown(entity).get(index).get(field);
        return value instanceof Map ? ((Map<?, ?>) value).get("id") : value;
    }

    @Test
    public void theListShowsInputInvoicesOfItsTypesWithTheirDeductionColumns() throws Exception {
        RunFile out = list();

        assertEquals(Arrays.asList(501L, 502L), out.at("list.rows"));
        Map<?, ?> cells = (Map<?, ?>) ((List<?>) out.at("list.cells")).get(1);
        assertEquals("0.00", cells.get("total_deduct"));
        assertEquals("0.00", cells.get("remain_deduct"));
        // Overriding rim_inv_ordinary and adding an application whose deduction entry names
        // invoice 602 adds a third list row. That row's remain_deduct of 1234.5 is formatted with
        // a thousands separator and two decimals as 1,234.50.
        RunFile deducted = PrepayRun.of("input-invoice-list").set("data.rim_inv_ordinary", "[{'id': 602, 'serial_no': 'S3', 'invoice_status': '2',"
                + " 'remain_deduct': 1234.5, 'split': 'true'}]").set("data.tcvat_prepay_application", "[{'id': 1, 'deductentry': [{'dinvoiceid': 602}]}]").events().run();
        assertEquals(Arrays.asList(501L, 502L, 503L), deducted.at("list.rows"));
        Map<?, ?> canceled = (Map<?, ?>) ((List<?>) deducted.at("list.cells")).get(2);
        assertEquals("1,234.50", canceled.get("remain_deduct"));
        assertEquals("true", canceled.get("split"));
    }

    @Test
    public void invoicesAreSignedToAProjectAndTheSigningCancelled() throws Exception {
        RunFile out = list("{'selectRows': [501, 502]}", operation("projectsign"), SIGN);
        Map<?, ?> projects = (Map<?, ?>) ((List<?>) out.at("view.forms")).get(0);
        // The picker is limited to projects that are not closed in the selected invoices' org; the
        // two selected rows both belong to org 10, giving [10, 10].
        assertEquals(Collections.singletonList("(org in [10, 10]) and (projectstatus != 'close')"), projects.get("qFilters"));
        assertEquals(200L, shown(out, "rim_invoice", 0, "project"));
        // Compared through toString so the numeric type of remain_deduct does not matter.
        assertEquals("21800", shown(out, "rim_inv_special", 0, "remain_deduct").toString());
        assertEquals("预缴项目进项发票归集至项目【Bridge】成功", shown(out, "bos_operatelog", 0, "opdescription"));
        // A successful signing ends with a list refresh.
        assertEquals(Collections.singletonList("refresh"), out.at("view.invoked"));

        // The cancel run replays the signing first; the confirm callback with result Yes carries
        // out the cancel.
        RunFile cancel = list("{'selectRows': [501, 502]}", operation("projectsign"), SIGN, operation("cancelprojectsign"),
                "{'confirmCallBack': 'cancelprojectsign', 'result': 'Yes'}");
        assertEquals("取消成功", message(cancel));
        // A cancelled signing leaves project id 0.
        assertEquals(0L, shown(cancel, "rim_invoice", 0, "project"));
    }

    @Test
    public void invoicesOfASplitProjectAreSplitAndTheSplitCancelled() throws Exception {
        RunFile out = list("{'selectRows': [501, 502]}", operation("projectsign"), SIGN, operation("splitinvoice"));
        assertEquals("true", shown(out, "rim_inv_special", 0, "split"));
        assertEquals("true", shown(out, "rim_inv_ordinary", 0, "split"));

        RunFile cancel = list("{'selectRows': [501, 502]}", operation("projectsign"), SIGN, operation("splitinvoice"), operation("cancelsplitinvoice"),
                "{'confirmCallBack': 'cancelsplitinvoice', 'result': 'Yes'}");
        assertEquals("false", shown(cancel, "rim_inv_special", 0, "split"));
        // The third operate log of the run holds the cancel-split description.
        assertEquals("预缴项目进项发票取消分包成功", shown(cancel, "bos_operatelog", 2, "opdescription"));
    }

    @Test
    public void signingIsRefusedAcrossOrgsAndForSignedInvoices() throws Exception {
        // Invoice 502 is moved to org 11 while 501 stays in org 10, so signing them together is
        // refused as a cross-org selection.
        RunFile orgs = PrepayRun.of("input-invoice-list").set("data.rim_invoice", "[{'id': 501, 'org': {'id': 10}, 'invoice_type': {'id': 961639304377984000}},"
                + " {'id': 502, 'org': {'id': 11}, 'invoice_type': {'id': 961639304377984000}}]").events("{'selectRows': [501, 502]}", operation("projectsign")).run();
        assertEquals("请勿跨组织选择数据。", message(orgs));

        // A second signing of already signed invoices is refused, and the projectsign operation is
        // cancelled.
        RunFile signed = list("{'selectRows': [501, 502]}", operation("projectsign"), SIGN, operation("projectsign"));
        assertEquals("已有发票已归集至项目，请勿重复归集。", message(signed));
        assertEquals(Collections.singletonList("projectsign"), signed.at("view.cancelled"));
    }

    @Test
    public void cancellingTheSigningIsRefusedForUnsignedSplitOrDeductedInvoices() throws Exception {
        assertEquals("所选择的数据未被归集至预缴项目，无需“取消归集”。", message(list("{'selectRows': [501]}", operation("cancelprojectsign"))));
        assertEquals("所选择的发票“分包标识”=“是”，请先“取消分包”。",
                message(list("{'selectRows': [501]}", operation("projectsign"), SIGN, operation("splitinvoice"), operation("cancelprojectsign"))));
        // A prepay application with a deduction entry for invoice 601 makes the signed selection
        // count as deducted, which blocks cancelling the signing.
        RunFile deducted = PrepayRun.of("input-invoice-list").set("data.tcvat_prepay_application", "[{'id': 1, 'deductentry': [{'dinvoiceid': 601}]}]")
                .events("{'selectRows': [501]}", operation("projectsign"), SIGN, operation("cancelprojectsign")).run();
        assertEquals("发票已在预缴申请单中扣除，不支持取消归集。", message(deducted));
    }

    @Test
    public void splittingIsRefusedForUnsignedSplitOrUnsplittableProjectInvoices() throws Exception {
        assertEquals("请将所选的发票“归集至项目”。", message(list("{'selectRows': [501]}", operation("splitinvoice"))));
        assertEquals("所选择的发票已标识分包。",
                message(list("{'selectRows': [501]}", operation("projectsign"), SIGN, operation("splitinvoice"), operation("splitinvoice"))));
        // Project 200 with split '0' does not allow splitting.
        RunFile whole = PrepayRun.of("input-invoice-list").set("data.tcvat_prepay_project_info", "[{'id': 200, 'name': 'Bridge', 'split': '0'}]")
                .events("{'selectRows': [501]}", operation("projectsign"), SIGN, operation("splitinvoice")).run();
        assertEquals("所选发票归属的项目不支持分包，如需分包，请到“预缴项目信息”重新选择“是否对外分包”。", message(whole));
    }

    @Test
    public void cancellingASplitIsRefusedForUnsplitOrDeductedInvoices() throws Exception {
        assertEquals("所选择发票未标识分包，无需取消分包。", message(list("{'selectRows': [501]}", operation("cancelsplitinvoice"))));
        RunFile deducted = PrepayRun.of("input-invoice-list").set("data.tcvat_prepay_application", "[{'id': 1, 'deductentry': [{'dinvoiceid': 601}]}]")
                .events("{'selectRows': [501]}", operation("projectsign"), SIGN, operation("splitinvoice"), operation("cancelsplitinvoice")).run();
        assertEquals("发票已在预缴申请单中扣除，不支持取消分包。", message(deducted));
    }

    @Test
    public void anEmptySelectionCancelsAllButRefreshAndExportNeedsASelection() throws Exception {
        // With nothing selected, refresh still goes through, while projectsign and exportlist_expt
        // are cancelled and the select-data message is shown.
        RunFile out = list(operation("projectsign"), operation("refresh"), operation("exportlist_expt"));

        assertEquals(Arrays.asList("projectsign", "exportlist_expt"), out.at("view.cancelled"));
        assertEquals("请选择要执行的数据。", message(out));
    }
}
