/*
 * Validates prepay projects before save, one record at a time, through a fixed order of checks. A
 * project number already used by another record stops all further checks for that record.
 * Otherwise it checks that zone is filled when cswhjss is ticked and that taxorg is set; failing
 * either skips the rest. It then asks TaxcMainDataServiceHelper whether the tax organisation is
 * usable and, whatever that answer is, goes on to the contract date check.
 */
package kd.taxc.tcvat.opplugin.prepay.project;

import java.util.Date;
import java.util.Objects;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.taxc.bdtaxr.common.helper.tctb.taxcmain.TaxcMainDataServiceHelper;
import kd.taxc.bdtaxr.common.util.string.StringUtil;

/**
 * 保存校验，防止重复保存
 */
public class ProjectSaveValidator extends AbstractValidator {
    /**
     * Entity whose records are searched for a matching number in repeat.
     */
    private String entityName;

    public ProjectSaveValidator(String entityName) {
        this.entityName = entityName;
    }


    @Override
    public void validate() {
        for (ExtendedDataEntity dataEntity : this.dataEntities) {
            DynamicObject projectInfo = dataEntity.getDataEntity();
            if (repeat(projectInfo)) {
                addErrorMessage(dataEntity, ResManager.loadKDString("已存在该编码，请重新输入", "ProjectSaveValidator_0", "taxc-tcvat", new Object[0]));
            } else {
                boolean cswhjss = projectInfo.getBoolean("cswhjss");
                // The zone is required only when cswhjss is ticked; an unticked cswhjss with a
                // blank zone passes.
                if (cswhjss && StringUtil.isBlank(projectInfo.getString("zone"))) {
                    addErrorMessage(dataEntity, ResManager.loadKDString("请填写“附加税费项目所在地”。", "ProjectSaveValidator_3", "taxc-tcvat", new Object[0]));
                    continue;
                }
                //税务组织审核检查
                DynamicObject taxorg = projectInfo.getDynamicObject("taxorg");
               if(taxorg == null){
                   addErrorMessage(dataEntity, ResManager.loadKDString("请配置组织取数关系", "ProjectSaveValidator_4", "taxc-tcvat", new Object[0]));
                   continue;
               }
                // The helper's result data is read as a Boolean; false adds a fatal error, but the
                // loop does not continue, so checkProjectDate still runs and may add more
                // messages.
                Boolean check = (Boolean) TaxcMainDataServiceHelper.isTaxcMainByOrgId(taxorg.getLong("id")).getData();
                if(!check){
                    addFatalErrorMessage(dataEntity, ResManager.loadKDString("当前税务组织未审核或不可用，无法执行当前操作。", "ProjectSaveValidator_5", "taxc-tcvat", new Object[0]));
                }
                checkProjectDate(dataEntity);//项目有效期的校验
            }
        }
    }

    /**
     * Walks the contractentity rows of the record; with no collection there is nothing to check,
     * and each row whose start is after its end adds its own fatal error, so one record can
     * collect several messages.
     */
    private void checkProjectDate(ExtendedDataEntity dataEntity) {
        Object contractentity = dataEntity.getValue("contractentity");
        if (Objects.isNull(contractentity)) {
            return;
        }
        DynamicObjectCollection contractEntity = (DynamicObjectCollection) contractentity;
        for (DynamicObject dynamicObject : contractEntity) {
            Date planstart = dynamicObject.getDate("planstart");
            Date planend = dynamicObject.getDate("planend");
            // A contract row missing either date is skipped; later rows are still checked.
            if (Objects.isNull(planstart) || Objects.isNull(planend)) {
                continue;
            }
            // after is strict, so a contract that starts and ends on the same day passes.
            if (planstart.after(planend)) {
                addFatalErrorMessage(dataEntity, ResManager.loadKDString("“合同有效期始”需早于“合同有效期止”。",
                        "ProjectSaveValidator_6", "taxc-tcvat", new Object[0]));
            }
        }
    }

    /**
     * Looks up one record of entityName with the same number and treats it as a duplicate only
     * when its id differs from this record's id, so re-saving an existing project with an
     * unchanged number passes.
     */
    private boolean repeat(DynamicObject projectInfo) {
        QFilter numberFilter = new QFilter("number", "=", projectInfo.getString("number"));
        DynamicObject dynamicObject = QueryServiceHelper.queryOne(this.entityName, "id", new QFilter[]{numberFilter});
        return dynamicObject != null && projectInfo.getLong("id") != dynamicObject.getLong("id");
    }

}
