/*
 * Drives the prepay application bill form through runs/prepay/application-new.json and
 * application-bill.json and checks how the bill is refused, loaded, filled from a project and kept
 * consistent. Most tests start from bill, which chooses project 200 before their own events, so
 * the project's cross report, invoices and rates are already in place. A few tests override stored
 * records with PrepayRun.set to reach other cases. Amounts are compared by value with
 * assertAmount, and entries are read one column at a time with linked records reduced to their
 * ids.
 */
package kd.taxc.tcvat.formplugin.prepay.application;

import static kd.taxc.tcvat.formplugin.prepay.PrepayRun.change;
import static kd.taxc.tcvat.formplugin.prepay.PrepayRun.operation;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.junit.Test;

import host.RunFile;
import kd.taxc.tcvat.formplugin.prepay.PrepayRun;

public class PrepayApplicationFormPluginTest {

    /** The stored bill 1 of runs/prepay/application-bill.json, opened behind its licence check, project 200 chosen first. */
    private static RunFile bill(String... events) throws Exception {
        // The project change always comes first, because the later operations and callbacks act on
        // the entries that choosing the project fills.
        List<String> all = new ArrayList<>(Collections.singletonList(change("prepayproject", 200)));
        all.addAll(Arrays.asList(events));
        return PrepayRun.of("application-bill").events(all.toArray(new String[0])).run();
    }

    private static List<?> notifications(RunFile out) {
        return (List<?>) out.at("view.notifications");
    }

    private static Object message(RunFile out, int index) {
        return ((Map<?, ?>) notifications(out).get(index)).get("message");
    }

    /**
     * Reads one field from every row of an entry; a linked record arrives as a map and is reduced
     * to its id, so invoice links compare as plain numbers.
     */
    private static List<Object> column(RunFile out, String entry, String field) {
        List<Object> values = new ArrayList<>();
        for (Object row : (List<?>) out.at("model." + entry)) {
            Object value = ((Map<?, ?>) row).get(field);
            values.add(value instanceof Map ? ((Map<?, ?>) value).get("id") : value);
        }
        return values;
    }

    private static void assertAmount(String expected, Object actual) {
        // compareTo ignores scale, so 1600 and 1600.00 both pass; actual is parsed from its text
        // form whatever number type it arrives as.
        assertEquals(0, new BigDecimal(expected).compareTo(new BigDecimal(actual.toString())));
    }

    @Test
    public void aNewBillWithoutAnOrgOrOnAZeroDeclareOrgIsRefused() throws Exception {
        RunFile noOrg = PrepayRun.of("application-new").set("form.data", "{}").events().run();
        assertEquals("请先选择核算组织。", message(noOrg, 0));
        // The refused new bill leaves the propertyChanged page cache entry as the text "false".
        assertEquals("false", noOrg.at("view.pageCache.propertyChanged"));

        // A zerodeclare parameter with value '1' for org 10 refuses the bill, which then locks the
        // project field while the org field stays editable.
        RunFile zero = PrepayRun.of("application-new").set("data.bdtaxr_app_param", "[{'id': 7, 'app': 'tcvat', 'key': 'zerodeclare', 'org': {'id': 10}, 'value': '1'}]")
                .events().run();
        assertEquals("“Org A”为核定零申报组织，不支持编制预缴申请单。", message(zero, 0));
        assertEquals(false, zero.at("view.enable.prepayproject"));
        assertEquals(true, zero.at("view.enable.org"));
    }

    @Test
    public void theLicenceCheckRefusesEveryTaxOrgSoNoProjectIsTakenAndOperationsAreCancelled() throws Exception {
        // Unchanged, application-new reaches the licence check, which admits no tax org, so
        // neither a tax org nor a project is set and the addsales operation is cancelled.
        RunFile out = PrepayRun.of("application-new").run();

        assertEquals("未找到符合条件的税务组织，请确认“预缴项目”的“税务组织”状态。", message(out, 0));
        assertNull(out.at("model.taxorg"));
        assertNull(out.at("model.prepayproject"));
        assertEquals(Collections.singletonList("addsales"), out.at("view.cancelled"));
    }

    @Test
    public void openingASavedBillTurnsOffItsLicensedTaxOrg() throws Exception {
        // Only the afterLoadData and afterBindData steps run for the saved bill, and the tax org
        // it loaded is then removed with the no-licence notice.
        RunFile out = PrepayRun.of("application-bill").set("form.lifecycle", "['afterLoadData', 'afterBindData']").events().run();

        assertNull(out.at("model.taxorg"));
        assertEquals("当前组织没有应用许可。", message(out, 0));
    }

    @Test
    public void aProjectFillsTheCrossReportTheEntriesTheVatPrepayAndTheSurcharges() throws Exception {
        RunFile out = bill();

        // Choosing project 200 fills the cross report number and amount, one sales invoice 401 and
        // one deduction invoice 601.
        assertEquals("KD-2026-001", out.at("model.crossnumber"));
        assertAmount("500000", out.at("model.amount"));
        assertEquals(Collections.singletonList(401L), column(out, "salesentry", "sinvoiceid"));
        assertAmount("109000", out.at("model.salesamount"));
        assertEquals(Collections.singletonList(601L), column(out, "deductentry", "dinvoiceid"));
        assertAmount("21800", out.at("model.deductionamount"));
        // The tax base is sales less deduction: 109000 - 21800 = 87200. With the 0.09 rate, the
        // VAT prepay of 1600 equals 2% of 87200 / 1.09 = 80000.
        assertAmount("87200", out.at("model.taxbase"));
        assertEquals("0.09", out.at("model.taxrate"));
        assertAmount("1600.00", out.at("model.zzsprepay"));
        assertEquals(Arrays.asList("cswhjss", "edufjsf", "localedufjsfs", "tccit", "yhs"), column(out, "entryentity", "taxtype"));
        assertEquals(Arrays.asList("7.00%", "3.00%", "2.00%", "0.20%", "0.05%"), column(out, "entryentity", "rate"));
        List<Object> amounts = column(out, "entryentity", "taxamount");
        // The first four surcharges are taken on the VAT prepay of 1600: 7% gives 112, 3% gives
        // 48, 2% gives 32 and 0.20% gives 3.2. yhs is 0.05% of its own base of 100000, which gives
        // 50.
        for (int i = 0; i < amounts.size(); i++) {
            assertAmount(new String[]{"112", "48", "32", "3.2", "50"}[i], amounts.get(i));
        }
        assertAmount("100000", column(out, "entryentity", "basetax").get(4));
        // The ids of the special deduction invoices are kept in the page cache as JSON text.
        assertEquals("[601]", out.at("view.pageCache.entrySpecialList"));
    }

    @Test
    public void surchargesOfACategoryThatIsOffAreChargedAtZero() throws Exception {
        // Replacing tax org 11's tax main with this fjsf category row brings the first three
        // surcharge rates to 0.00%, while tccit and yhs keep their rates.
        RunFile out = PrepayRun.of("application-bill").set("data.tctb_tax_main", "[{'id': 30, 'taxorg': {'id': 11}, 'categoryentryentity': [{'taxtype': 'fjsf',"
                + " 'cswhjssenable': '0', 'jyffjenable': '1', 'dfjyffjenable': '0'}]}]").events(change("prepayproject", 200)).run();

        assertEquals(Arrays.asList("0.00%", "0.00%", "0.00%", "0.20%", "0.05%"), column(out, "entryentity", "rate"));
        assertAmount("0", column(out, "entryentity", "taxamount").get(0));
    }

    @Test
    public void aSurchargeWithoutARateIsNotChargedAtTheRateOfTheOneBefore() throws Exception {
        // The assist record gives only cswhjss a rate for zone '1', so the next two surcharges
        // show an empty rate and are charged 0 instead of reusing the 7% of the row before.
        RunFile out = PrepayRun.of("application-bill").set("data.tpo_tcvat_assist", "[{'id': 40, 'number': 'CSWHJSS', 'entryentity': [{'zone': '1', 'fvalue1': 7}]}]")
                .events(change("prepayproject", 200)).run();

        assertEquals(Arrays.asList("7.00%", "", ""), column(out, "entryentity", "rate").subList(0, 3));
        assertAmount("0", column(out, "entryentity", "taxamount").get(1));
    }

    @Test
    public void invoicesAddedAgainToTheirOwnBillCountItsSavedDeductionAsAvailable() throws Exception {
        // Bill 1 already saved 500 against invoice 601, whose record shows 21300 available.
        // Deleting the row and adding the invoice back through the dialog counts that 500 as
        // available again, so 21300 + 500 = 21800 is both available and deducted.
        RunFile out = PrepayRun.of("application-bill").set("data.tcvat_prepay_application", "[{'id': 1, 'billno': 'PA-001', 'org': {'id': 10}, 'taxorg': {'id': 11},"
                + " 'startdate': '2026-11-01', 'enddate': '2026-11-30', 'deductentry': [{'dinvoiceid': 601, 'dcurrentdeduct': 500}]}]")
                .set("data.rim_inv_special", "[{'id': 601, 'serial_no': 'S1', 'invoice_type': {'id': 961639304377984000}, 'total_amount': 21800,"
                        + " 'total_deduct': 500, 'avail_deduct': 21300, 'remain_deduct': 21300, 'split': 'true'}]")
                .events(change("prepayproject", 200), "{'selectRows': [0], 'entry': 'deductentry'}", operation("deletedeductentry"),
                        "{'closedCallBack': 'tcvat_prepay_deduct_det', 'returnData': {'specialList': [601], 'ordinaryList': [], 'electricList': []}}").run();

        assertAmount("21800", column(out, "deductentry", "dcurrentdeduct").get(0));
        assertAmount("21800", column(out, "deductentry", "davaildeduct").get(0));
    }

    @Test
    public void deductionInvoicesAreChosenInTheirDialogAddedAndRemoved() throws Exception {
        // Returning ordinary invoice 602 from the dialog appends it after 601 and raises the
        // deduction from 21800 to 23800; the recorded dialog carries the close callback and id
        // lists checked below.
        RunFile out = bill(operation("adddeduct"),
                "{'closedCallBack': 'tcvat_prepay_deduct_det', 'returnData': {'specialList': [], 'ordinaryList': [602], 'electricList': []}}");
        Map<?, ?> dialog = (Map<?, ?>) ((List<?>) out.at("view.forms")).get(0);
        assertEquals("tcvat_prepay_deduct_det", dialog.get("closeCallBack"));
        assertEquals(Collections.singletonList(602L), ((Map<?, ?>) dialog.get("customParams")).get("ordinaryIdList"));
        assertEquals(Collections.emptyList(), ((Map<?, ?>) dialog.get("customParams")).get("specialIdList"));
        assertEquals(Arrays.asList(601L, 602L), column(out, "deductentry", "dinvoiceid"));
        assertAmount("23800", out.at("model.deductionamount"));

        // Deleting the selected row, the only deduction row, empties the entry and brings the
        // deduction to 0.
        RunFile removed = bill("{'selectRows': [0], 'entry': 'deductentry'}", operation("deletedeductentry"));
        assertEquals(Collections.emptyList(), column(removed, "deductentry", "dinvoiceid"));
        assertAmount("0", removed.at("model.deductionamount"));
    }

    @Test
    public void salesInvoicesAreChosenInTheirDialogAddedAndRemoved() throws Exception {
        // The sales dialog receives the ids already on the bill, here 401, and project 200.
        // Returning 404 appends it, and the sales amount grows from 109000 to 119900.
        RunFile out = bill(operation("addsales"), "{'closedCallBack': 'tcvat_prepay_taxsales_det', 'returnData': {'pkid': {'array': [404]}}}");
        Map<?, ?> params = (Map<?, ?>) ((Map<?, ?>) ((List<?>) out.at("view.forms")).get(0)).get("customParams");
        assertEquals(Collections.singletonList(401L), params.get("invoiceIdList"));
        assertEquals(200L, params.get("project"));
        assertEquals(Arrays.asList(401L, 404L), column(out, "salesentry", "sinvoiceid"));
        assertAmount("119900", out.at("model.salesamount"));

        // Deleting the only sales row brings the sales amount to 0.
        RunFile removed = bill("{'selectRows': [0], 'entry': 'salesentry'}", operation("deletesalesentry"));
        assertAmount("0", removed.at("model.salesamount"));
    }

    @Test
    public void operationsWithoutAProjectAreCancelledButRefresh() throws Exception {
        // With no project chosen, adddeduct is cancelled with the choose-project notice, while
        // refresh is not cancelled.
        RunFile out = PrepayRun.of("application-bill").events(operation("adddeduct"), operation("refresh")).run();

        assertEquals(Collections.singletonList("adddeduct"), out.at("view.cancelled"));
        assertEquals("请先选择预缴项目。", message(out, 0));
    }

    @Test
    public void pickersAreFilteredByTheOrgsAndTheTaxOrgListByTheLicence() throws Exception {
        RunFile out = bill("{'beforeF7Select': 'prepayproject'}", "{'beforeF7Select': 'taxorg'}");

        // The project picker combines the bill's org 10 and tax org 11 with going projects of
        // three prepay types. The tax org picker is limited to an empty id list because the
        // licence admits no tax org.
        assertEquals("(((org = 10) and (taxorg = 11)) and (projectstatus = 'going')) and (prepaytype in ['VAT_YJXMLX_001', 'VAT_YJXMLX_002', 'VAT_YJXMLX_005'])",
                out.at("view.f7.prepayproject.filter"));
        assertEquals("id in []", out.at("view.f7.taxorg.filter"));
        // A stored bill with no org cancels both pickers.
        RunFile noOrg = PrepayRun.of("application-bill").set("data.tcvat_prepay_application", "[{'id': 1, 'billno': 'PA-001'}]")
                .events("{'beforeF7Select': 'prepayproject'}", "{'beforeF7Select': 'taxorg'}").run();
        assertEquals("cancelled", noOrg.at("view.f7.prepayproject"));
        assertEquals("cancelled", noOrg.at("view.f7.taxorg"));
    }

    @Test
    public void datesSnapToTheirMonthAndAReversedPeriodIsAnError() throws Exception {
        // A start date in the middle of a month is moved to the first of its month, and the period
        // check then raises its notice.
        RunFile out = bill(change("startdate", "'2026-12-15'"));

        assertEquals("2026-12-01 00:00:00", out.at("model.startdate"));
        assertEquals("所属税期起/止必须为整月", message(out, 0));
        // An end date in the middle of a month is moved to the last day of its month and raises no
        // notice.
        RunFile reloaded = bill(change("enddate", "'2026-12-15'"));
        assertEquals("2026-12-31 00:00:00", reloaded.at("model.enddate"));
        assertTrue(notifications(reloaded).isEmpty());
    }

    @Test
    public void aTaxOrgChangeTakesItsNewestGoingProjectOrClearsIt() throws Exception {
        // Tax org 10 has no going project, so the project is cleared with a notice naming Org A.
        RunFile none = bill(change("taxorg", 10));
        assertEquals("组织Org A没有正在进行中的项目, 请前往预缴项目进行维护", message(none, 0));
        assertNull(none.at("model.prepayproject"));

        // Switching on to tax org 11 takes its newest going project, 200, and recomputes the VAT
        // prepay to 1600.
        RunFile found = PrepayRun.of("application-bill").events(change("taxorg", 10), change("taxorg", 11)).run();
        assertEquals(200L, found.at("model.prepayproject.id"));
        assertAmount("1600", found.at("model.zzsprepay"));
    }

    @Test
    public void amountChangesAreCheckedAndRecomputed() throws Exception {
        // A sales amount below the sales invoices' total of 109000 is refused and put back to
        // 109000.
        RunFile sales = bill(change("salesamount", "100000.00"));
        assertEquals("本次应税销售额（含税）不能小于销售明细价税合计109000。", message(sales, 0));
        assertAmount("109000", sales.at("model.salesamount"));

        // A negative tax base is refused because the deduction would then exceed the sales. A
        // negative remaining deduction on row 0 is reported as row 1, and the deduction stays
        // 21800.
        RunFile base = bill(change("taxbase", "-1.00"), "{'propertyChanged': 'dremaindeduct', 'value': -5.00, 'row': 0}");
        assertEquals("分包扣除额不能大于本次应税销售额（含税）。", message(base, 0));
        assertEquals("分包扣除明细第【1】行,剩余扣除额不能为负数, 请重新修改", message(base, 1));
        assertAmount("21800", base.at("model.deductionamount"));
    }

    @Test
    public void aLandProjectTakesItsOwnRatesAndHasNoDeductions() throws Exception {
        // Project 200, stored with type VAT_YJXMLX_005, takes a 0.03 prepay rate and gets no
        // deduction or pre-deduction amount.
        RunFile out = PrepayRun.of("application-bill").set("data.tcvat_prepay_project_info", "[{'id': 200, 'org': {'id': 10}, 'taxorg': {'id': 11},"
                + " 'prepaytype': 'VAT_YJXMLX_005', 'levytype': 'normal', 'projectstatus': 'going', 'status': 'C', 'enable': '1'}]")
                .events(change("prepayproject", 200)).run();

        assertEquals("0.03", out.at("model.prepayrate"));
        assertAmount("2400", out.at("model.zzsprepay"));
        assertAmount("0", out.at("model.deductionamount"));
        assertAmount("0", out.at("model.predeductamount"));
    }

    @Test
    public void closingAskWhenTheBillDiffersFromTheSavedOneAndYesCloses() throws Exception {
        // beforeClosed turns off the data change check. bar_close is then cancelled while a
        // confirmation lists the changed fields, and answering Yes closes the view.
        RunFile out = bill("{'beforeClosed': true}", "{'itemClick': 'bar_close'}", "{'confirmCallBack': 'bar_close', 'result': 'Yes'}");

        assertEquals(false, out.at("view.checkDataChange"));
        assertEquals(Collections.singletonList("bar_close"), out.at("view.cancelled"));
        assertEquals("变动内容：本次应税销售额（含税），分包扣除额明细", ((Map<?, ?>) ((List<?>) out.at("view.confirms")).get(0)).get("detail"));
        assertEquals(true, out.at("view.closed"));
        // Without the project change the bill matches its saved state, so bar_close asks nothing.
        RunFile unchanged = PrepayRun.of("application-bill").events("{'itemClick': 'bar_close'}").run();
        assertEquals(Collections.emptyList(), unchanged.at("view.confirms"));
    }

    @Test
    public void aSavedBillShowsWhatItsInvoicesHaveLeftAfterAllApplications() throws Exception {
        // Invoice 601 has 500 on bill 1 and 300 on bill 2, so 800 is deducted in all and 21800 -
        // 800 = 21000 remains. For bill 1, 21800 - 300 = 21500 is available, since its own 500 is
        // added back. Invoice 699 is only on bill 1, so its 70 is available.
        RunFile out = PrepayRun.of("application-bill").set("data.tcvat_prepay_application", "[{'id': 1, 'billno': 'PA-001', 'org': {'id': 10},"
                + " 'deductentry': [{'dinvoiceid': 601, 'dtotalamount': 21800, 'dcurrentdeduct': 500, 'davaildeduct': 0, 'dremaindeduct': 0, 'dtotaldeduct': 0},"
                + " {'dinvoiceid': 699, 'dcurrentdeduct': 70}]},"
                + " {'id': 2, 'billno': 'PA-002', 'deductentry': [{'dinvoiceid': 601, 'dcurrentdeduct': 300}]}]").events().run();

        assertAmount("800", column(out, "deductentry", "dtotaldeduct").get(0));
        assertAmount("21000", column(out, "deductentry", "dremaindeduct").get(0));
        assertAmount("21500", column(out, "deductentry", "davaildeduct").get(0));
        assertAmount("70", column(out, "deductentry", "davaildeduct").get(1));
    }
}
