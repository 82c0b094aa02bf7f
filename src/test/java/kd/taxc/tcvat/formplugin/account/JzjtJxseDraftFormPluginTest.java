/*
 * Checks two input-tax draft plugins for immediate-levy rows that share one form entity: one per
 * taxpayer and one for the summary filing. The draft helper varies the plugin, the data, the extra
 * params and the events. In each case only the row of the form's own period loads, three columns
 * show as "--", and the inputtax link opens the details of the clicked row.
 */
package kd.taxc.tcvat.formplugin.account;

import static org.junit.Assert.assertEquals;

import java.util.Arrays;

import org.junit.Test;

import host.RunFile;

/** The general taxpayer's and the summary filing's immediate-levy input-tax drafts. */
public class JzjtJxseDraftFormPluginTest {

    /**
     * Row 0's jzjtamount, amountsum and splitrate all shown as "--".
     */
    private static final String FORMATTED = "{0:jzjtamount=--, 0:amountsum=--, 0:splitrate=--}";

    /**
     * params is inserted right after the value zzsybnsr, inside its quotes, so it must close that
     * quote itself. "', 'deadLine': ..." closes it and adds keys, while "_ybhz'" extends the value
     * to zzsybnsr_ybhz.
     */
    private static RunFile draft(String plugin, String data, String params, String events) throws Exception {
        return RunFile.run("{'data': {" + data + "}, 'plugin': 'kd.taxc.tcvat.formplugin.account." + plugin + "',"
                + " 'form': {'entity': 'tcvat_jzjt_jxse_draft', 'params': {'orgid': '10', 'skssqq': '2026-01-01', 'skssqz': '2026-01-31',"
                + " 'taxpayertype': 'zzsybnsr" + params + "}}, 'events': [" + events + "]}");
    }

    @Test
    public void theDraftShowsTheInputTaxRowsOfThePeriodAndLinksToTheirDetails() throws Exception {
        String row = "'org': {'id': 10}, 'deadline': 'aysb', 'jzjtlx': 'jzjt'";
        RunFile out = draft("YbnsrJzjtJxseDraftFormPlugin", "'tcvat_jzjt_jxse_summary': [{'id': 1, 'serialno': 'J-1', " + row
                        + ", 'taxperiod': '2026-01', 'inputtax': 30}, {'id': 2, " + row + ", 'taxperiod': '2026-02'}]",
                "', 'deadLine': 'aysb', 'billstatus': 'C'", "{'hyperLinkClick': 'inputtax', 'entry': 'entryentity', 'row': 0}");

        // Row 2 belongs to the next month and is dropped, leaving only row 1.
        assertEquals(1L, out.at("model.entryentity.0.id"));
        assertEquals(1, ((java.util.List<?>) out.at("model.entryentity")).size());
        assertEquals(FORMATTED, out.at("view.controls.entryentity.formatted").toString());
        // billstatus C in the params makes the grid read-only.
        assertEquals(false, out.at("view.enable.entryentity"));
        // The link opens the detail entry for serial J-1 with closeCallBack hyperLinkClick.
        assertEquals(Arrays.asList("tcvat_jzjt_jxse_accdetail", "J-1", "hyperLinkClick"), Arrays.asList(
                out.at("view.forms.0.customParams.entry"), out.at("view.forms.0.customParams.taxaccountserialno"), out.at("view.forms.0.closeCallBack")));
    }

    @Test
    public void theSummaryDraftNamesEachMemberOrgAndLinksWithIt() throws Exception {
        String row = "'org': {'id': 10}, 'suborg': {'id': 11}, 'startdate': '2026-01-01', 'taxpayertype': 'ybnsr_ybhz', 'jzjtlx': 'jzjt'";
        // Summary rows name their member org in suborg. Row 2 ends two months after the form
        // period and is dropped.
        RunFile out = draft("hzsb.YbhzJzjtJxseDraftFormPlugin", "'bos_org': [{'id': 11}], 'bastax_taxorg': [{'id': 91, 'org': 11, 'taxpayer': 'Branch Ltd'}],"
                        + " 'tcvat_hz_jzjt_jxse_sum': [{'id': 1, " + row + ", 'enddate': '2026-01-31', 'inputtax': 30},"
                        + " {'id': 2, " + row + ", 'enddate': '2026-03-31'}]", "_ybhz'",
                "{'hyperLinkClick': 'inputtax', 'entry': 'entryentity', 'row': 0}");

        assertEquals(1, ((java.util.List<?>) out.at("model.entryentity")).size());
        // The member name comes from the taxpayer field of org 11's bastax_taxorg record.
        assertEquals("Branch Ltd", out.at("model.entryentity.0.suborgname"));
        assertEquals(FORMATTED, out.at("view.controls.entryentity.formatted").toString());
        // The link opens the member org's details: orgid is the member 11 and mainorgid the filing
        // org 10.
        assertEquals(Arrays.asList("11", "10", "tcvat_hz_jzjt_jxse_acc"), Arrays.asList(out.at("view.forms.0.customParams.orgid"),
                out.at("view.forms.0.customParams.mainorgid"), out.at("view.forms.0.customParams.entry")));
    }
}
