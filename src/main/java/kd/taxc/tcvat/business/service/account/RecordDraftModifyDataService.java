/*
 * Records a manual draft edit. The edit details are copied into a new TCVAT_DRAFT_EDIT record,
 * which is stamped with the current user and time and saved. Then the draft bill with the same
 * number is flagged as modified through TaxDeclareHelper. The edit record is saved first, and the
 * draft status is changed after that.
 */
package kd.taxc.tcvat.business.service.account;

import java.util.Date;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.taxc.tcvat.business.service.TaxDeclareHelper;
import kd.taxc.tcvat.common.constant.DraftConstant;
import kd.taxc.tcvat.common.dto.TcvatDraftEditRecordEntity;

/**
 * 记录底稿修改：保存一条底稿修改记录并标记草稿已修改
 */
public class RecordDraftModifyDataService {

    public static void recordModify(TcvatDraftEditRecordEntity entity) {
        DynamicObject adjustObj = BusinessDataServiceHelper.newDynamicObject(DraftConstant.TCVAT_DRAFT_EDIT);
        adjustObj.set("adjusttype", entity.getAdjusttype());
        adjustObj.set("itemname", entity.getItemname());
        adjustObj.set("taxorg", entity.getTaxorg());
        adjustObj.set("tzszq", entity.getTzszq());
        adjustObj.set("tzszh", entity.getTzszh());
        adjustObj.set("tzsm", entity.getTzsm());
        adjustObj.set("draftid", entity.getDraftid());
        adjustObj.set("drafttype", entity.getDrafttype());
        adjustObj.set("rowcode", entity.getRowcode());
        adjustObj.set("draftnumber", entity.getDraftnumber());
        // The creator is the user of the current request, not a value taken from the entity.
        adjustObj.set("creator", RequestContext.get().getUserId());
        adjustObj.set("createtime", new Date());
        // New records always start with isrefreshmodify set to false.
        adjustObj.set("isrefreshmodify", Boolean.FALSE);
        SaveServiceHelper.save(new DynamicObject[]{adjustObj});
        // Sets modifystatus to "1" on the ordinary draft or the accrual entity, chosen by the
        // draft number prefix.
        TaxDeclareHelper.markDraftModified(entity.getDraftnumber(), 1);
    }
}
