/*
 * Carries user and rule adjustments across a re-fetch of a draft table. Callers first read the old
 * drafts and their edits, before deleting the old data. For each new summary they then match its
 * edits, total the latest amount per row and adjustment type, and record the fetched value as the
 * origin amount. After that they add the totals onto the summary. Once all summaries exist,
 * updateNewDraftId points each edit at its new draft.
 */
package kd.taxc.tcvat.business.service.engine.impl.service;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.taxc.tcvat.business.service.draft.metadata.dto.DraftMetaDataInfo;
import kd.taxc.tcvat.business.service.engine.TcvatEngineModel;
import kd.taxc.tcvat.common.constant.DraftConstant;
import kd.taxc.tcvat.common.enums.DraftEngineEnum;
import kd.taxc.tcvat.common.enums.DraftFieldEnum;

/**
 * 草稿编辑记录的延续：重新取数前底稿上的手工/规则调整，在新生成的底稿上重新叠加，并关联到新底稿
 */
public class DraftEditService {

    /**
     * 本组织本期的旧底稿(id、规则、所属期)
     */
    public static DynamicObjectCollection getDraftList(TcvatEngineModel model, DraftMetaDataInfo metaDataInfo) {
        DraftEngineEnum engine = DraftEngineEnum.getByTaxPayerType(model.getDraftMetaDataDTO().getTaxPayerType());
        return QueryServiceHelper.query(metaDataInfo.getAccountMetaDataName(), "id,ruleid,taxperiod,accountorg,bizdimensionid", engine.getSummaryFilters(model));
    }

    /**
     * 旧底稿上的编辑记录，按创建时间倒序
     */
    public static DynamicObject[] getDraftEditList(DynamicObjectCollection oldDraftList) {
        List<Long> draftIds = oldDraftList.stream().map(draft -> draft.getLong("id")).collect(Collectors.toList());
        // Newest edits come first, which getEditAmountBeforeReFetch relies on to keep the latest
        // per type.
        return BusinessDataServiceHelper.load(DraftConstant.TCVAT_DRAFT_EDIT, "id,draftid,drafttype,rowcode,adjusttype,tzszh,originamount",
                new QFilter[]{new QFilter("draftid", "in", draftIds)}, "createtime desc");
    }

    /**
     * 与新底稿同一匹配字段(如规则)、同一所属期、同一记账组织与业务维度的旧底稿上的编辑记录
     */
    public static List<DynamicObject> matchDraftEditList(DynamicObjectCollection oldDraftList, DynamicObject[] draftEditArr, DynamicObject summary, String matchField) {
        List<Long> draftIds = oldDraftList.stream().filter(old -> isSameDraft(old, summary, matchField)).map(old -> old.getLong("id")).collect(Collectors.toList());
        return Arrays.stream(draftEditArr).filter(edit -> draftIds.contains(edit.getLong("draftid"))).collect(Collectors.toList());
    }

    private static boolean isSameDraft(DynamicObject oldDraft, DynamicObject summary, String matchField) {
        // The match field is compared as a long. Each of taxperiod, accountorg and bizdimensionid
        // matches when the old value is null or both string forms are equal, so an old draft
        // without a dimension matches any new one.
        return oldDraft.getLong(matchField) == summary.getLong(matchField) && Arrays.asList("taxperiod", "accountorg", "bizdimensionid").stream()
                .allMatch(field -> oldDraft.get(field) == null || Objects.equals(oldDraft.getString(field), summary.getString(field)));
    }

    /**
     * 各行(rowcode)的调整金额：每种调整类型(规则/手工)取最近一条的调整额，相加
     */
    public static Map<String, BigDecimal> getEditAmountBeforeReFetch(List<DynamicObject> editList) {
        Map<String, DynamicObject> latest = new LinkedHashMap<>();
        // The list is newest first, so putIfAbsent keeps the latest edit per rowcode and
        // adjusttype. For example, manual edits of +30 (newest) and +10 plus a rule edit of +5
        // give 30 + 5 = 35.
        editList.forEach(edit -> latest.putIfAbsent(edit.getString("rowcode") + "#" + edit.getString("adjusttype"), edit));
        Map<String, BigDecimal> amounts = new HashMap<>();
        latest.values().forEach(edit -> amounts.merge(edit.getString("rowcode"), edit.getBigDecimal("tzszh"), BigDecimal::add));
        return amounts;
    }

    /**
     * 编辑记录的原始金额更新为本次取数的金额
     */
    public static void updateDraftEditOriginAmount(DynamicObject summary, Map<String, BigDecimal> rowEditAmountMap, List<DynamicObject> editList) {
        if (editList.isEmpty()) {
            return;
        }
        // Each edit's rowcode is mapped through DraftFieldEnum for this entity to find the summary
        // field whose fetched value becomes originamount.
        String draftType = summary.getDataEntityType().getName();
        editList.forEach(edit -> edit.set("originamount", summary.getBigDecimal(DraftFieldEnum.field(draftType, edit.getString("rowcode")))));
        SaveServiceHelper.update(editList.toArray(new DynamicObject[0]));
    }

    /**
     * 调整金额叠加到底稿的同名字段
     */
    public static void addEditAmount(DynamicObject summary, Map<String, BigDecimal> rowEditAmountMap) {
        // Map keys are rowcodes used directly as field names, so each must name a decimal field on
        // the summary.
        rowEditAmountMap.forEach((field, amount) -> summary.set(field, summary.getBigDecimal(field).add(amount)));
    }

    /**
     * 编辑记录关联到同一匹配字段、同一所属期的新底稿
     */
    public static void updateNewDraftId(List<DynamicObject> summaryList, DynamicObjectCollection oldDraftList, DynamicObject[] draftEditArr, String matchField) {
        List<DynamicObject> relinked = new ArrayList<>();
        // An edit is relinked only when its old draft exists and a new summary matches it. Others
        // keep their old draftid and are not updated.
        for (DynamicObject edit : draftEditArr) {
            oldDraftList.stream().filter(old -> old.getLong("id") == edit.getLong("draftid")).findFirst()
                    .flatMap(old -> summaryList.stream().filter(summary -> isSameDraft(old, summary, matchField)).findFirst())
                    .ifPresent(summary -> {
                        edit.set("draftid", summary.getPkValue());
                        relinked.add(edit);
                    });
        }
        SaveServiceHelper.update(relinked.toArray(new DynamicObject[0]));
    }
}
