package kd.taxc.tcvat.business.service.draft;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.taxc.bdtaxr.common.util.date.DateUtils;
import kd.taxc.tcvat.business.service.draft.metadata.dto.DraftMetaDataDTO;

/**
 * 增值税底稿服务
 */
public class TcvatDraftService {

    /**
     * 本组织本期、该草稿用途的优惠政策确认表(含成员组织分录)，无则为空
     */
    public static DynamicObject loadPolicyConfirm(String draftPurpose, String taxPayerType, String templateType, String orgId, String skssqq, String skssqz) {
        String entity = DraftMetaDataDTO.getMetaData(draftPurpose, taxPayerType).getPolicyConfirm().getAccountMetaDataName();
        return BusinessDataServiceHelper.loadSingle(entity, "id,entryentity,hzentryentity", new QFilter[]{
                new QFilter("orgid", "=", Long.parseLong(orgId)), new QFilter("startdate", "=", DateUtils.stringToDate(skssqq)),
                new QFilter("enddate", "=", DateUtils.stringToDate(skssqz)), new QFilter("draftpurpose", "=", draftPurpose)});
    }
}
