/*
 * Calls the plugin's query with a list of dynamic-row models and checks the returned map from cell
 * keys to FormulaVo. Each model gives a starting dynRowNo, a templateId and its rows. The tests
 * cover three things: how each jsxm row's reduction is capped by earlier rows; which main table is
 * read for each templateId; and the fixed fallback formulas for a template without rows. Exact
 * strings and counts are asserted, so any change to spacing or to the set of produced keys breaks
 * them.
 */
package kd.taxc.tcvat.business.dynamicrow.declare;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Map;

import org.junit.Test;

import host.RunFile;
import kd.taxc.bdtaxr.common.refactor.formula.model.FormulaVo;

public class TcvatJmxmDynamicCustomFormulaPluginTest {

    /**
     * The row content is not inspected; each ROW only adds one row to a model.
     */
    private static final String ROW = "{'tcvat_ybnsr_jsxm#bqsjdjse': 0, 'tcvat_ybnsr_jsxm#swsxdm': '1'}";

    @SuppressWarnings("unchecked")
    private static Map<String, FormulaVo> formulas(String models) throws Exception {
        return (Map<String, FormulaVo>) RunFile.run("{'user': 1, 'org': 10, 'plugin': 'kd.taxc.tcvat.business.dynamicrow.declare.TcvatJmxmDynamicCustomFormulaPlugin',"
                + " 'call': {'method': 'query', 'args': [[" + models + "]]}}").value("returned");
    }

    /**
     * rows is spliced in as raw JSON text, so an empty string gives an empty rowList.
     */
    private static String model(String dynRowNo, long templateId, String rows) {
        return "{'dynRowNo': '" + dynRowNo + "', 'templateId': " + templateId + ", 'rowList': [" + rows + "]}";
    }

    @Test
    public void eachReductionRowIsCappedByWhatTheEarlierRowsLeaveOfTheMainTax() throws Exception {
        // Two rows starting at jsxm#2 produce rows #2 and #3. A model for tcvat_ybnsr_other is
        // passed as well.
        Map<String, FormulaVo> formulas = formulas(model("tcvat_ybnsr_jsxm#2", 1, ROW + "," + ROW) + "," + model("tcvat_ybnsr_other#2", 1, ROW));

        String third = formulas.get("tcvat_ybnsr_jsxm#3#bqsjdjse").getFormula();
        // Row #3 adds the ynse and jybfynse of main-table rows 1 and 3, then subtracts row #2's
        // bqsjdjse.
        assertTrue(third.contains("{Q[tcvat_ybnsr_zb#1#ynse]}+{Q[tcvat_ybnsr_zb#3#ynse]}+{Q[tcvat_ybnsr_zb#1#jybfynse]}+{Q[tcvat_ybnsr_zb#3#jybfynse]}-{Q[tcvat_ybnsr_jsxm#2#bqsjdjse]}"));
        // The formula's last argument is the row's own bqydjse.
        assertTrue(third.endsWith(",{Q[tcvat_ybnsr_jsxm#3#bqydjse]})))"));
        // Row #2 has no earlier row, so nothing is subtracted.
        assertFalse(formulas.get("tcvat_ybnsr_jsxm#2#bqsjdjse").getFormula().contains("-{Q["));
        assertEquals("1", formulas.get("tcvat_ybnsr_jsxm#2#bqsjdjse").getFormulaType());
        assertTrue(formulas.get("tcvat_ybnsr_fb4#1#bqfse").getFormula().contains("{Q[tcvat_ybnsr_jsxm#3#bqfse]}"));
        // The surcharge formula starts by comparing row #2's swsxdm with a fixed id.
        assertTrue(formulas.get("tcvat_sb_fjsf#2#xejmje").getFormula().startsWith("if({Q[tcvat_ybnsr_jsxm#2#swsxdm]} ==789806480298652672"));
        // Seven formulas in all, across the jsxm, fb4 and fjsf keys.
        assertEquals(7, formulas.size());
    }

    @Test
    public void theSmallScaleTemplateReadsItsOwnMainTable() throws Exception {
        Map<String, FormulaVo> formulas = formulas(model("tcvat_ybnsr_jsxm#2", 1155767441758909440L, ROW));

        // With this templateId, the main-table references point to tcvat_xgm_zb instead of
        // tcvat_ybnsr_zb.
        assertTrue(formulas.get("tcvat_ybnsr_jsxm#2#bqsjdjse").getFormula().contains("{Q[tcvat_xgm_zb#1#ynse]}"));
    }

    @Test
    public void aTemplateWithoutTheReductionCellAddsTheReductionsToTheSurchargeBase() throws Exception {
        Map<String, FormulaVo> formulas = formulas(model("tcvat_ybnsr_jsxm#2", 1421817293482273792L, ""));

        // With no rows, the added reduction part is the literal 0, and the sum applies only when
        // the jyffjenable parameter is 1.
        assertEquals("if({P[jyffjenable]}==1,{Q[tcvat_ybqyhzsb_fpb#1#lwfpse]} + {Q[tcvat_ybqyhzsb_fpb#1#jzjtfpse]}+{Q[tcvat_ybqyhzsb_fpb#1#ysfwfpse]}"
                + "+{Q[tcvat_ybqyhzsb_fpb#1#ysfwjzjtfpse]}+0 ,0)", formulas.get("tcvat_sb_fjsf#2#ybzzs").getFormula());
        // The trailing space is part of the expected text.
        assertEquals("0 ", formulas.get("tcvat_ybnsr_fb4#1#bqsjdjse").getFormula());
        // With no rows, no row-1 xejmje formula is produced.
        assertFalse(formulas.containsKey("tcvat_sb_fjsf#1#xejmje"));
    }
}
