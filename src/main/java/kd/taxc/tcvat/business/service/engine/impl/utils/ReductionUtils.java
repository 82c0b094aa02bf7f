/*
 * Builds tax-reduction summaries. setCommon fills the header of one rule's summary and totals its
 * detail amounts. groupSummaryData then folds the summaries into one row per reduction code and
 * name, numbers the rows in sequence, and drops any group whose total is zero.
 */
package kd.taxc.tcvat.business.service.engine.impl.utils;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.EntityMetadataCache;
import kd.taxc.tcvat.business.service.engine.TcvatEngineModel;
import kd.taxc.tcvat.common.constant.DraftConstant;

/**
 * 减免税台账工具类
 */
public class ReductionUtils {

    /**
     * 减免税汇总的表头：流水号、组织、规则、减免性质及明细金额合计
     */
    public static void setCommon(TcvatEngineModel model, List<DynamicObject> accountingList, DynamicObject rule, String serialno, DynamicObject summary) {
        summary.set("serialno", serialno);
        summary.set("org", model.getOrgId());
        summary.set("ruleid", rule.get("id"));
        summary.set("description", rule.getString("name"));
        summary.set("deadline", model.getCustom().get("deadLine"));
        DynamicObject deductionType = rule.getDynamicObject("deductiontype");
        // Rules without a deduction type leave the three reduction fields unset, so all such
        // summaries share one group key later.
        if (deductionType != null) {
            summary.set("taxreductionid", deductionType.get("id"));
            summary.set("taxreductioncode", deductionType.getString("number"));
            summary.set("taxreductionname", deductionType.getString("name"));
        }
        // An empty detail list gives an amount of zero.
        summary.set("amount", accountingList.stream().map(detail -> detail.getBigDecimal("amount")).reduce(BigDecimal.ZERO, BigDecimal::add));
    }

    /**
     * 按减免性质合并减免税汇总：每种减免性质一行，本期发生额为其金额合计，合计为零的不生成
     */
    public static List<DynamicObject> groupSummaryData(String taxPayerType, TcvatEngineModel model, List<DynamicObject> summaryList) {
        Map<String, List<DynamicObject>> groups = new LinkedHashMap<>();
        // Insertion order is kept, so row numbers follow the first appearance of each reduction
        // type in summaryList.
        summaryList.forEach(summary -> groups.computeIfAbsent(summary.getString("taxreductioncode") + "|" + summary.getString("taxreductionname"),
                key -> new ArrayList<>()).add(summary));
        String sumEntity = model.getDraftMetaDataDTO().getTaxReduction().getDetailMetaDataNameMap().get(DraftConstant.YBNSR_TAX_REDUCETION_SUM);
        List<DynamicObject> groupList = new ArrayList<>();
        int index = 1;
        for (Map.Entry<String, List<DynamicObject>> group : groups.entrySet()) {
            BigDecimal total = group.getValue().stream().map(summary -> summary.getBigDecimal("amount")).reduce(BigDecimal.ZERO, BigDecimal::add);
            // Zero groups are skipped before the index is used, so numbering has no gaps. For
            // example, totals A 100, B 0 and C 50 give A = 1 and C = 2. Negative totals are kept.
            if (total.compareTo(BigDecimal.ZERO) == 0) {
                continue;
            }
            DynamicObject first = group.getValue().get(0);
            DynamicObject sum = new DynamicObject(EntityMetadataCache.getDataEntityType(sumEntity));
            // The serial number comes from the first summary of the group.
            sum.set("serialno", first.getString("serialno"));
            sum.set("org", model.getOrgId());
            // The first seven characters of the model's start-date string.
            sum.set("taxperiod", model.getStartDate().substring(0, 7));
            sum.set("deadline", model.getCustom().get("deadLine"));
            sum.set("ewbhxh", index++);
            sum.set("taxreductionid", first.get("taxreductionid"));
            sum.set("taxreductioncode", first.get("taxreductioncode"));
            sum.set("taxreductionname", first.get("taxreductionname"));
            sum.set("taxpayertype", taxPayerType);
            sum.set("bqfse", total);
            groupList.add(sum);
        }
        return groupList;
    }
}
