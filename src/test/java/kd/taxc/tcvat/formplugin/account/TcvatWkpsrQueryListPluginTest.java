/*
 * Runs the unbilled-income list plugin over three declaration records of one org. The list is
 * given a condition on the period start. It checks the filters the plugin builds, the row order,
 * the period cell text and the forms opened by a link click and by a new operation. It also checks
 * the notices the flow chart operation gives for zero, two or one selected records.
 */
package kd.taxc.tcvat.formplugin.account;

import static org.junit.Assert.assertEquals;

import java.util.Arrays;

import org.junit.Test;

import host.RunFile;

public class TcvatWkpsrQueryListPluginTest {

    private static RunFile list(String events) throws Exception {
        // Records 1 and 2 are zzstz quarters and record 3 is another type. The given condition
        // keeps period starts before the second quarter's end.
        return RunFile.run("{'data': {'tcvat_nsrxx': ["
                + "{'id': 1, 'type': 'zzstz', 'org': {'id': 10}, 'skssqq': '2026-01-01', 'skssqz': '2026-03-31'},"
                + "{'id': 2, 'type': 'zzstz', 'org': {'id': 10}, 'skssqq': '2026-04-01', 'skssqz': '2026-06-30'},"
                + "{'id': 3, 'type': 'ybnsr', 'org': {'id': 10}, 'skssqq': '2026-01-01', 'skssqz': '2026-01-31'}]},"
                + " 'plugin': 'kd.taxc.tcvat.formplugin.account.wkpsr.TcvatWkpsrQueryListPlugin',"
                + " 'form': {'entity': 'tcvat_nsrxx', 'conditions': [['skssqq', '<', '2026-06-30']]}, 'events': [" + events + "]}");
    }

    @Test
    public void theListShowsUnbilledIncomeRecordsUpToThePeriodEndAndOpensThem() throws Exception {
        RunFile out = list("{'billListHyperLinkClick': 2}, {'operation': 'new'}");

        // The start condition becomes an end-date bound, and only zzstz records are kept.
        assertEquals(Arrays.asList("skssqz <= '2026-06-30 00:00:00'", "type = 'zzstz'"), out.at("list.filters"));
        // Record 3 is filtered out, and the rest come newest period first.
        assertEquals(Arrays.asList(2L, 1L), out.at("list.rows"));
        assertEquals("2026-04-01 ~ 2026-06-30", out.at("list.cells.1.skssqq"));
        // Clicking record 2 opens tcvat_wkpsr as a new record with its org and period start. The
        // plain new operation opens the same form with empty params.
        assertEquals("{formId=tcvat_wkpsr, status=ADDNEW, showType=MainNewTabPage, customParams={orgid=10, taxperiod=2026-04-01},"
                + " closeCallBack=tcvat_wkpsr}", ((java.util.List<?>) out.at("view.forms")).get(0).toString());
        assertEquals("{}", ((java.util.Map<?, ?>) ((java.util.List<?>) out.at("view.forms")).get(1)).get("customParams").toString());
    }

    @Test
    public void theFlowChartNeedsOneRecordInAFlow() throws Exception {
        // No selection, two selections and one selection outside a flow each give their own
        // notice.
        assertEquals("[{type=tip, message=请先选择需要查看的记录}]", list("{'operation': 'viewflowchart'}").at("view.notifications").toString());
        assertEquals("[{type=tip, message=暂不支持查看多个流程记录，请选择一条申报记录再操作}]",
                list("{'selectRows': [1, 2]}, {'operation': 'viewflowchart'}").at("view.notifications").toString());
        assertEquals("[{type=error, message=单据不在流程中，无法查看流程图}]",
                list("{'selectRows': [1]}, {'operation': 'viewflowchart'}").at("view.notifications").toString());
    }
}
