/*
 * Lets an org stay on the rule form only if it has a VAT tax main with a ybnsr id. The same check
 * runs on a new record and on each org change. It calls TaxcMainMService through
 * ServiceInvokeUtils with the org id and the CHN taxation system, then filters the result with
 * TaxcMainBusiness. A failed call, empty data or an empty ybnsr list shows an error and sets org
 * to 0.
 */
package kd.taxc.tcvat.formplugin.rules;

import java.util.Collections;
import java.util.EventObject;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.taxc.bdtaxr.business.taxcmain.TaxcMainBusiness;
import kd.taxc.bdtaxr.common.constant.tctb.TaxcMainConstant;
import kd.taxc.bdtaxr.common.dto.TaxResult;
import kd.taxc.bdtaxr.common.enums.TaxationsysMappingEnum;
import kd.taxc.bdtaxr.common.utils.ServiceInvokeUtils;

import org.apache.commons.lang3.ObjectUtils;

public class InputRulePlugin extends AbstractFormPlugin {

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
        // The caller can preset the org through "createorg"; the key is removed once applied, so
        // it takes effect only once.
        Object createorg  = customParams.get("createorg");
        if (null != createorg) {
            this.getModel().setValue("org",createorg);
            customParams.remove("createorg");
        }
        DynamicObject org = (DynamicObject) this.getModel().getValue("org");
        if(null != org){
            // A one-element id list is passed, so the result covers only this org.
            TaxResult<List<DynamicObject>> listTaxResult = ServiceInvokeUtils.invokeTaxcTctbServiceWithObj(TaxcMainConstant.ENTITYNAME,TaxcMainConstant.TAXC_MAIN_CARD_FILED,"TaxcMainMService","queryTaxcMainZzsByOrgId", new Object[]{Collections.singletonList(org.getLong("id")), TaxationsysMappingEnum.CHN.getId()});
            // A failed service call and an empty result are treated like a non-ybnsr org, and the
            // user sees the same message in each case.
            if (!listTaxResult.isSuccess() || ObjectUtils.isEmpty(listTaxResult.getData())) {
                this.getView().showErrorNotification(String.format(ResManager.loadKDString("当前税务组织非一般纳税人，不适用进项发票标识规则，无法执行当前操作。","InputRulePlugin_0",
                        "taxc-tcvat")));
                // The org is overwritten with 0 and the method returns, so the rejected org is not
                // kept on the form.
                this.getModel().setValue("org",Long.valueOf(0L));
                return;
            }
            List<Long> ybnsrIdList = TaxcMainBusiness.queryTaxcMainByIsYbnsr(listTaxResult.getData());
            if (ybnsrIdList == null || ybnsrIdList.isEmpty()) {
                this.getView().showErrorNotification(String.format(ResManager.loadKDString("当前税务组织非一般纳税人，不适用进项发票标识规则，无法执行当前操作。","InputRulePlugin_0",
                        "taxc-tcvat")));
                this.getModel().setValue("org",Long.valueOf(0L));
                return;
            }
        }
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        String eventName = e.getProperty().getName();
        // Repeats the creation check on each org edit; when org is emptied, no check runs.
        if ("org".equals(eventName)) {
            DynamicObject newOrg  = (DynamicObject)e.getChangeSet()[0].getNewValue();
            DynamicObject org = (DynamicObject) this.getModel().getValue("org");
            if(null != org){
                TaxResult<List<DynamicObject>> listTaxResult = ServiceInvokeUtils.invokeTaxcTctbServiceWithObj(TaxcMainConstant.ENTITYNAME,TaxcMainConstant.TAXC_MAIN_CARD_FILED,"TaxcMainMService","queryTaxcMainZzsByOrgId", new Object[]{Collections.singletonList(org.getLong("id")), TaxationsysMappingEnum.CHN.getId()});
                if (!listTaxResult.isSuccess() || ObjectUtils.isEmpty(listTaxResult.getData())) {
                    this.getView().showErrorNotification(String.format(ResManager.loadKDString("当前税务组织非一般纳税人，不适用进项发票标识规则，无法执行当前操作。","InputRulePlugin_0",
                            "taxc-tcvat")));
                    this.getModel().setValue("org",Long.valueOf(0L));
                    return;
                }
                List<Long> ybnsrIdList = TaxcMainBusiness.queryTaxcMainByIsYbnsr(listTaxResult.getData());
                if (ybnsrIdList == null || ybnsrIdList.isEmpty()) {
                    this.getView().showErrorNotification(String.format(ResManager.loadKDString("当前税务组织非一般纳税人，不适用进项发票标识规则，无法执行当前操作。","InputRulePlugin_0",
                            "taxc-tcvat")));
                    this.getModel().setValue("org",Long.valueOf(0L));
                    return;
                }
            }
        }
    }

}
