/*
 * Edits an agricultural product declaration name with a validity period. The organization F7 only
 * offers ids returned for the current user and taxation-system id 1. A new bill's organization is
 * replaced by the default organization found for it. Start dates snap to the first day of their
 * month and end dates to the last. The end-date picker never allows a date before the start date.
 * When the start falls after the end, an error is shown and the field just changed is cleared.
 */
package kd.taxc.tcvat.formplugin.ncp;

import java.util.Date;
import java.util.EventObject;
import java.util.List;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.DateEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.orm.query.QFilter;
import kd.taxc.bdtaxr.business.TaxcCombineBusiness;
import kd.taxc.bdtaxr.common.dto.TaxResult;
import kd.taxc.bdtaxr.common.util.EmptyCheckUtils;
import kd.taxc.bdtaxr.common.utils.date.DateUtils;
import kd.taxc.tcvat.common.util.TcvatCommonUtil;

/**
 * 农产品申报名称单据界面：组织过滤与有效期校验
 *
 */
public class NcpDeclareNamePlugin extends AbstractBillPlugIn implements BeforeF7SelectListener {

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        BasedataEdit orgEdit = this.getView().getControl("orgid");
        // Registering this plugin is what makes beforeF7Select run for the orgid field.
        orgEdit.addBeforeF7SelectListener(this);
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        DateEdit endDateEdit = this.getView().getControl("enddate");
        // A loaded bill has its end-date minimum set from the stored start date.
        endDateEdit.setMinDate((Date)getModel().getValue("startdate"));
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        setDefaultOrgidAndDate();
    }

    /**
     * With no organization on the new bill, only the end-date minimum is set. Otherwise the
     * organization is replaced by the id that getDefaultOrg returns for it.
     */
    void setDefaultOrgidAndDate() {
        DateEdit endDateEdit = this.getView().getControl("enddate");
        Date startDate = (Date)getModel().getValue("startdate");
        endDateEdit.setMinDate(startDate);
        DynamicObject org = (DynamicObject)getModel().getValue("orgid");
        if(null == org) {
            return;
        }
        Long orgid = TcvatCommonUtil.getInstance().getDefaultOrg(org.getLong("id"));
        getModel().setValue("orgid",orgid);
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent event) {
        TaxResult<List<Long>> listTaxResult = TaxcCombineBusiness.queryTaxcOrgIdByTaxationsysId(RequestContext.get().getCurrUserId(), 1L);
        // Whatever id list the query returns becomes an "in" filter, so the F7 only offers those
        // organizations.
        event.getCustomQFilters().add(new QFilter("id", "in", listTaxResult.getData()));
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        ChangeData[] changeSet = e.getChangeSet();
        String name = e.getProperty().getName();
        if("startdate".equals(name)){
            Date changeDate = (Date)changeSet[0].getNewValue();
            // A start date is moved to the first of its month, so the 17th becomes the 1st. The
            // end-date minimum then follows the new start.
            changeDate = DateUtils.getFirstDateOfMonth(changeDate);
            getModel().setValue("startdate",changeDate);
            DateEdit endDateEdit = this.getView().getControl("enddate");
            endDateEdit.setMinDate(changeDate);
        }
        if("enddate".equals(name)){
            Date changeDate = (Date)changeSet[0].getNewValue();
            // An end date is moved to the last day of its month, so the 17th becomes the 30th or
            // 31st.
            changeDate = DateUtils.getLastDateOfMonth(changeDate);
            getModel().setValue("enddate",changeDate);
        }
        // The check runs after every property change and reads both dates fresh from the model.
        checkDateRange(name,getModel().getValue("startdate"),getModel().getValue("enddate"));
    }


    private boolean checkDateRange(String propertyName,Object startDate, Object endDate) {
        // While either date is empty, nothing is compared.
        if (EmptyCheckUtils.isAnyEmpty(startDate, endDate)) {
            return true;
        }
        // Equal dates pass. A start after the end clears the property named by propertyName, which
        // is the one whose change triggered the check.
        if (((Date) startDate).after((Date) endDate)) {
            getView().showErrorNotification(ResManager.loadKDString("“有效期起”需小于“有效期止”。", "NcpDeclareNamePlugin_0", "taxc-tcvat", new Object[0]));
            getModel().setValue(propertyName,null);
            return true;
        }
        return false;
    }
}
