/*
 * Builds calculation formulas as FormulaVo objects, keyed by cell key, for the dynamic row group
 * "tcvat_ybnsr_jsxm#2" of a tax declaration template. query finds that group and first has
 * buildStaticCellFormula fill the fixed cells (fb4 row 1 and fjsf rows 1 to 3) with sums over
 * every dynamic row. It then adds a bqsjdjse formula for each dynamic row that holds that column.
 * Each of those per-row formulas uses buildDynamicFormula to subtract the bqsjdjse of all earlier
 * dynamic rows. All formulas go into one map, which query returns.
 */
package kd.taxc.tcvat.business.dynamicrow.declare;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.taxc.bdtaxr.business.constant.TcvatTemplateConstant;
import kd.taxc.bdtaxr.common.refactor.formula.model.FormulaVo;
import kd.taxc.bdtaxr.common.refactor.template.plugin.AbstractDynamicCustomFormulaPlugin;
import kd.taxc.bdtaxr.common.tctb.common.vo.formula.DynamicRowModel;

public class TcvatJmxmDynamicCustomFormulaPlugin extends AbstractDynamicCustomFormulaPlugin {
    private static final Log logger = LogFactory.getLog(TcvatJmxmCheckFormulaDynamicCustomFormulaPlugin.class);
    /**
     * Returns an empty map when ObjectUtils.isEmpty reports dynList empty. Otherwise the map holds
     * the static cell formulas plus one formula per dynamic row that has a bqsjdjse column.
     */
    @Override
    public Map<String, FormulaVo> query(List<DynamicRowModel> dynList) {
        Map<String, FormulaVo> formulaMap = new HashMap<>();
        if (!ObjectUtils.isEmpty(dynList)) {
            List<String> logs = new ArrayList<>();
            for (DynamicRowModel dyn : dynList) {
                // Only the group numbered "tcvat_ybnsr_jsxm#2" is handled. If several entries
                // carry that number, later ones overwrite the same keys in formulaMap.
                if (!"tcvat_ybnsr_jsxm#2".equals(dyn.getDynRowNo())) {
                    continue;
                }
                // The static formulas need only the row count and template id, so they are built
                // once per group, before the per-row formulas.
                buildStaticCellFormula(formulaMap, dyn.getRowList().size(), dyn.getTemplateId());
                String zbNumber = "tcvat_ybnsr_zb";
                // For this one template id, the per-row formulas read ynse and jybfynse from
                // tcvat_xgm_zb instead of tcvat_ybnsr_zb.
                if (dyn.getTemplateId().compareTo(1155767441758909440L) == 0) {
                    zbNumber = "tcvat_xgm_zb";
                }

                // Rows are read as string-keyed maps. Only the key matters, because the formula
                // refers to cells by key and never reads the row values.
                for (int k = 0; k < dyn.getRowList().size(); k++) {
                    Map<String, String> row = (Map) dyn.getRowList().get(k);
                    // Dynamic rows are numbered from 2 in cell keys, so list index 0 becomes row 2
                    // and index 1 becomes row 3.
                    int seqno = k + 2;
                    for (Map.Entry<String, String> entry : row.entrySet()) {
                        if ("tcvat_ybnsr_jsxm#bqsjdjse".equals(entry.getKey())) {
                            StringBuilder bqsjdjseFormulaBuilder = new StringBuilder();
                            // Splitting the fixed key gives "tcvat_ybnsr_jsxm" and "bqsjdjse".
                            // Putting seqno between them gives, for seqno 3, the key
                            // "tcvat_ybnsr_jsxm#3#bqsjdjse".
                            String[] split = entry.getKey().split("#");
                            String prefixKey = split[0] + '#';
                            String suffixKey = '#' + split[1];
                            String formulaKey = prefixKey + seqno + suffixKey;
                            String formula = buildDynamicFormula(seqno);
                            // Let S be zb rows 1 and 3 ynse plus jybfynse, B1 be jsxm#1#bqydjse,
                            // and Bn be this row's bqydjse. The result is 0 if B1 or S is
                            // negative, and Bn if B1 is at most S. Otherwise, if Bn is at least S
                            // minus the earlier rows' bqsjdjse, the result is that remainder with
                            // negatives clamped to 0; if not, it is Bn. Example for row 3: S=100,
                            // B1=150, row 2 bqsjdjse=80 and Bn=50 give a remainder of 20, so the
                            // result is 20.
                            bqsjdjseFormulaBuilder.append("if({Q[tcvat_ybnsr_jsxm#1#bqydjse]}<0 || ({Q[").append(zbNumber).append("#1#ynse]}+")
                                    .append("{Q[").append(zbNumber).append("#3#ynse]}+{Q[").append(zbNumber).append("#1#jybfynse]}+{Q[").append(zbNumber).append("#3#jybfynse]}) < 0, 0,")
                                    .append("if({Q[tcvat_ybnsr_jsxm#1#bqydjse]}<={Q[").append(zbNumber).append("#1#ynse]}+{Q[").append(zbNumber).append("#3#ynse]}+{Q[").append(zbNumber).append("#1#jybfynse]}+{Q[").append(zbNumber).append("#3#jybfynse]},{Q[tcvat_ybnsr_jsxm#")
                                    .append(seqno).append("#bqydjse]},")
                                    .append("if({Q[tcvat_ybnsr_jsxm#").append(seqno).append("#bqydjse]}").append(">={Q[").append(zbNumber).append("#1#ynse]}+{Q[").append(zbNumber).append("#3#ynse]}+{Q[").append(zbNumber).append("#1#jybfynse]}+{Q[").append(zbNumber).append("#3#jybfynse]}").append(formula).append(",")
                                    .append("if({Q[").append(zbNumber).append("#1#ynse]}+{Q[").append(zbNumber).append("#3#ynse]}+{Q[").append(zbNumber).append("#1#jybfynse]}+{Q[").append(zbNumber).append("#3#jybfynse]}")
                                    .append(formula).append("<0,0,").append("{Q[").append(zbNumber).append("#1#ynse]}+{Q[").append(zbNumber).append("#3#ynse]}+{Q[").append(zbNumber).append("#1#jybfynse]}+{Q[").append(zbNumber).append("#3#jybfynse]}").append(formula).append("),{Q[tcvat_ybnsr_jsxm#")
                                    .append(seqno).append("#bqydjse]})))");
                            FormulaVo formulaVo = new FormulaVo();
                            formulaVo.setFormula(bqsjdjseFormulaBuilder.toString());
                            formulaVo.setFormulaKey(formulaKey);
                            formulaVo.setFormulaType("1");
                            formulaVo.setDatatype("number");
                            formulaMap.put(formulaKey, formulaVo);
                            // The log records the key and only the subtraction fragment of earlier
                            // rows, not the full formula.
                            logs.add("JsxmDynoRowCalcFormula===key:{" + formulaKey + "}、formula:{" + formula + "}");
                        }
                    }
                }
            }
            // The log is written once per call, even when no group matched and the list is empty.
            logger.info(logs.toString());
        }
        return formulaMap;
    }

    /**
     * 动态行存在时 填充跨行公式(FB4 增值税及附加税费汇总信息表)，如果没有动态行则将填充为0
     * fb4#1#bqsjdjs_sum= if( jsxm#${i}#swsxdm==637413735929075712G || jsxm#${i}#swsxdm==637413735937464320G, jsxm#${i}#bqsjdjse, 0) + ${i+1}
     * fb4#1#bqfs_sum = if( jsxm#${i}#swsxdm==637413735929075712G || jsxm#${i}#swsxdm==637413735937464320G, jsxm#${i}#bqfse, 0) + ${i+1}
     *----------------------------------------------------------------------------------------------------------------
     * fjsf#1~3#xejmje = if( jsxm#${i}#swsxdm==789806480298652672  ||
     *               jsxm#${i}#swsxdm==789806480307039232  ||
     *               jsxm#${i}#swsxdm==789806484249687040  ||
     *               jsxm#${i}#swsxdm==789806484258073600  ||
     *               jsxm#${i}#swsxdm==789806484266464256  ||
     *               jsxm#${i}#swsxdm==789806484274850816
     *               jsxm#${i}#bqsjdjse, 0) + ${i+1}
     */
    public void buildStaticCellFormula(Map<String, FormulaVo> formulaMap, int dynRowListSize, Long templateId) {
        StringBuilder fb4_1_bqsjdjse_formula = new StringBuilder();
        StringBuilder fb4_1_bqfse_formula = new StringBuilder();
        // 附加税费减免金额
        StringBuilder fjsf_1_2_3_xejmje_formula = new StringBuilder();

        // Each dynamic row, numbered 2 to dynRowListSize+1, adds one conditional term followed by
        // '+'. The trailing '+' is removed after the loop.
        for (int i = 2; i < dynRowListSize + 2; i++) {
            // A row's bqsjdjse counts toward the sum only when its swsxdm equals one of two fixed
            // ids. Otherwise it adds 0.
            fb4_1_bqsjdjse_formula
                    .append("if({Q[tcvat_ybnsr_jsxm#").append(i).append("#swsxdm]} == 637413735929075712 || ")
                            .append("{Q[tcvat_ybnsr_jsxm#").append(i).append("#swsxdm]} == 637413735937464320")
                            .append(",{Q[tcvat_ybnsr_jsxm#").append(i).append("#bqsjdjse]},0)");
            fb4_1_bqsjdjse_formula.append('+');

            // This has the same conditions as the bqsjdjse sum but adds each row's bqfse.
            fb4_1_bqfse_formula
                    .append("if({Q[tcvat_ybnsr_jsxm#").append(i).append("#swsxdm]} == 637413735929075712 || ")
                            .append("{Q[tcvat_ybnsr_jsxm#").append(i).append("#swsxdm]} == 637413735937464320")
                            .append(",{Q[tcvat_ybnsr_jsxm#").append(i).append("#bqfse]},0)");
            fb4_1_bqfse_formula.append('+');

            // This sums a row's bqsjdjse when its swsxdm matches any of six fixed ids. The same
            // sum feeds all three fjsf rows.
            fjsf_1_2_3_xejmje_formula
                    .append("if({Q[tcvat_ybnsr_jsxm#").append(i).append("#swsxdm]} ")
                    .append("==789806480298652672 || {Q[tcvat_ybnsr_jsxm#").append(i).append("#swsxdm]}")
                    .append("==789806480307039232 || {Q[tcvat_ybnsr_jsxm#").append(i).append("#swsxdm]}")
                    .append("==789806484249687040 || {Q[tcvat_ybnsr_jsxm#").append(i).append("#swsxdm]}")
                    .append("==789806484258073600 || {Q[tcvat_ybnsr_jsxm#").append(i).append("#swsxdm]}")
                    .append("==789806484266464256 || {Q[tcvat_ybnsr_jsxm#").append(i).append("#swsxdm]}")
                    .append("==789806484274850816, {Q[tcvat_ybnsr_jsxm#").append(i).append("#bqsjdjse]}, 0)");
            fjsf_1_2_3_xejmje_formula.append('+');
        }

        // With no dynamic rows, "0 +" is appended so the trim below leaves a plain zero. Every
        // builder is then sure to have a last character to remove.
        if (dynRowListSize == 0) {
            fb4_1_bqsjdjse_formula.append("0 +");
            fb4_1_bqfse_formula.append("0 +");
            fjsf_1_2_3_xejmje_formula.append("0 +");
        }

        // This removes the last character, the trailing '+'. With two rows the result is
        // "if(...#2...)+if(...#3...)". With none it is "0 ".
        fb4_1_bqsjdjse_formula = fb4_1_bqsjdjse_formula.replace(fb4_1_bqsjdjse_formula.length() - 1, fb4_1_bqsjdjse_formula.length(), "");
        FormulaVo fb4_1_bqsjdjse_formulaVo = new FormulaVo();
        fb4_1_bqsjdjse_formulaVo.setFormula(fb4_1_bqsjdjse_formula.toString());
        fb4_1_bqsjdjse_formulaVo.setFormulaKey("tcvat_ybnsr_fb4#1#bqsjdjse");
        fb4_1_bqsjdjse_formulaVo.setFormulaType("1");
        fb4_1_bqsjdjse_formulaVo.setDatatype("number");
        formulaMap.put("tcvat_ybnsr_fb4#1#bqsjdjse", fb4_1_bqsjdjse_formulaVo);

        fb4_1_bqfse_formula = fb4_1_bqfse_formula.replace(fb4_1_bqfse_formula.length() - 1, fb4_1_bqfse_formula.length(), "");
        FormulaVo fb4_1_bqfse_formulaVo = new FormulaVo();
        fb4_1_bqfse_formulaVo.setFormula(fb4_1_bqfse_formula.toString());
        fb4_1_bqfse_formulaVo.setFormulaKey("tcvat_ybnsr_fb4#1#bqfse");
        fb4_1_bqfse_formulaVo.setFormulaType("1");
        fb4_1_bqfse_formulaVo.setDatatype("number");
        formulaMap.put("tcvat_ybnsr_fb4#1#bqfse", fb4_1_bqfse_formulaVo);

        // The trimmed discount sum is shared by whichever fjsf formulas are built next.
        fjsf_1_2_3_xejmje_formula = fjsf_1_2_3_xejmje_formula.replace(fjsf_1_2_3_xejmje_formula.length() - 1, fjsf_1_2_3_xejmje_formula.length(), "");
        // 不含增值税限额减免金额的模板：减免金额直接计入附加税费的增值税税额
        if (TcvatTemplateConstant.FB5_WITHOUT_ZZS_XEJMJE_TEMPLATEID.contains(templateId)) {
            // For these templates the discount sum is added to the zb rows 1 and 3 bqybtse and
            // written into the ybzzs cells.
            String resultStr = "{Q[tcvat_ybnsr_zb#1#bqybtse]} + {Q[tcvat_ybnsr_zb#3#bqybtse]}";
            // This one template id takes its base from four tcvat_ybqyhzsb_fpb row 1 amounts
            // instead of the zb cells.
            if (Long.valueOf("1421817293482273792").compareTo(templateId) == 0) {
                resultStr = "{Q[tcvat_ybqyhzsb_fpb#1#lwfpse]} + {Q[tcvat_ybqyhzsb_fpb#1#jzjtfpse]}+{Q[tcvat_ybqyhzsb_fpb#1#ysfwfpse]}+{Q[tcvat_ybqyhzsb_fpb#1#ysfwjzjtfpse]}";
            }
            FormulaVo fjsf_1_ybzzs_formulaVo = new FormulaVo();
            // Each fjsf row is gated by its own P flag. Row 1 uses cswhjssenable, row 2
            // jyffjenable and row 3 dfjyffjenable, and a row whose flag is not 1 evaluates to 0.
            fjsf_1_ybzzs_formulaVo.setFormula("if({P[cswhjssenable]}==1," + resultStr + '+' + fjsf_1_2_3_xejmje_formula + ",0)");
            fjsf_1_ybzzs_formulaVo.setFormulaKey("tcvat_sb_fjsf#1#ybzzs");
            fjsf_1_ybzzs_formulaVo.setFormulaType("1");
            fjsf_1_ybzzs_formulaVo.setDatatype("number");
            formulaMap.put("tcvat_sb_fjsf#1#ybzzs", fjsf_1_ybzzs_formulaVo);

            FormulaVo fjsf_2_ybzzs_formulaVo = new FormulaVo();
            fjsf_2_ybzzs_formulaVo.setFormula("if({P[jyffjenable]}==1," + resultStr + '+' + fjsf_1_2_3_xejmje_formula + ",0)");
            fjsf_2_ybzzs_formulaVo.setFormulaKey("tcvat_sb_fjsf#2#ybzzs");
            fjsf_2_ybzzs_formulaVo.setFormulaType("1");
            fjsf_2_ybzzs_formulaVo.setDatatype("number");
            formulaMap.put("tcvat_sb_fjsf#2#ybzzs", fjsf_2_ybzzs_formulaVo);

            FormulaVo fjsf_3_ybzzs_formulaVo = new FormulaVo();
            fjsf_3_ybzzs_formulaVo.setFormula("if({P[dfjyffjenable]}==1," + resultStr + '+' + fjsf_1_2_3_xejmje_formula + ",0)");
            fjsf_3_ybzzs_formulaVo.setFormulaKey("tcvat_sb_fjsf#3#ybzzs");
            fjsf_3_ybzzs_formulaVo.setFormulaType("1");
            fjsf_3_ybzzs_formulaVo.setDatatype("number");
            formulaMap.put("tcvat_sb_fjsf#3#ybzzs", fjsf_3_ybzzs_formulaVo);
        }
        // 其余模板：填充附加税费的减免金额
        else {
            FormulaVo fjsf_1_ybzzs_formulaVo = new FormulaVo();
            // The other templates put the bare discount sum into the xejmje cells of fjsf rows 1
            // to 3, with no flag gate and no base amount.
            fjsf_1_ybzzs_formulaVo.setFormula(fjsf_1_2_3_xejmje_formula.toString());
            fjsf_1_ybzzs_formulaVo.setFormulaKey("tcvat_sb_fjsf#1#xejmje");
            fjsf_1_ybzzs_formulaVo.setFormulaType("1");
            fjsf_1_ybzzs_formulaVo.setDatatype("number");
            formulaMap.put("tcvat_sb_fjsf#1#xejmje", fjsf_1_ybzzs_formulaVo);

            FormulaVo fjsf_2_ybzzs_formulaVo = new FormulaVo();
            fjsf_2_ybzzs_formulaVo.setFormula(fjsf_1_2_3_xejmje_formula.toString());
            fjsf_2_ybzzs_formulaVo.setFormulaKey("tcvat_sb_fjsf#2#xejmje");
            fjsf_2_ybzzs_formulaVo.setFormulaType("1");
            fjsf_2_ybzzs_formulaVo.setDatatype("number");
            formulaMap.put("tcvat_sb_fjsf#2#xejmje", fjsf_2_ybzzs_formulaVo);

            FormulaVo fjsf_3_ybzzs_formulaVo = new FormulaVo();
            fjsf_3_ybzzs_formulaVo.setFormula(fjsf_1_2_3_xejmje_formula.toString());
            fjsf_3_ybzzs_formulaVo.setFormulaKey("tcvat_sb_fjsf#3#xejmje");
            fjsf_3_ybzzs_formulaVo.setFormulaType("1");
            fjsf_3_ybzzs_formulaVo.setDatatype("number");
            formulaMap.put("tcvat_sb_fjsf#3#xejmje", fjsf_3_ybzzs_formulaVo);
        }

    }


    /**
     * 拼接当前行之前各动态行的本期实际抵减税额减项：-jsxm#2#bqsjdjse-jsxm#3#bqsjdjse...-jsxm#${seqno-1}#bqsjdjse
     */
    private String buildDynamicFormula(int seqno) {
        // This returns an empty string for seqno 2, so the first dynamic row subtracts nothing.
        // For seqno 4 it returns
        // "-{Q[tcvat_ybnsr_jsxm#2#bqsjdjse]}-{Q[tcvat_ybnsr_jsxm#3#bqsjdjse]}".
        StringBuilder formula = new StringBuilder();
        for (int i = 2; i < seqno; i++) {
            formula.append('-').append("{Q[tcvat_ybnsr_jsxm#").append(i).append("#bqsjdjse]}");
        }
        return formula.toString();
    }
}
