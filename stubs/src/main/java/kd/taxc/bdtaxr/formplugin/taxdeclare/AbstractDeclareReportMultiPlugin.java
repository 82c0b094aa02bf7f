// Tax-base module replacement: the editor of a declaration draft. Opening runs the cycle
// open -> org -> period -> checks -> load through the hooks of the subclass; loading finds the
// draft's main record of the org, period and template type (or creates it with the business
// parameters) and shows the inner report of it.
package kd.taxc.bdtaxr.formplugin.taxdeclare;

import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IPageCache;
import kd.bos.form.ShowType;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.taxc.bdtaxr.common.db.table.tctb.YbnsrService;
import kd.taxc.bdtaxr.common.declare.model.request.DeclareRequestModel;
import kd.taxc.bdtaxr.common.enums.MultiTableEnum;
import kd.taxc.bdtaxr.common.util.date.DateUtils;

public abstract class AbstractDeclareReportMultiPlugin extends AbstractFormPlugin {

    public abstract void initPeriod(IDataModel model, IPageCache pageCache, String orgId, Map<String, Object> customParams);

    protected abstract boolean checkArgsBeforeOpenInnerPage();

    public abstract boolean checkOrgTaxConfig(String orgId, String skssqq, String skssqz);

    protected abstract boolean isDefaultOrg();

    protected abstract String getModelNumber();

    protected abstract String[] getTaxLimits();

    public abstract void init();

    public abstract String getTaxType();

    public abstract String getTemplateType();

    public abstract void clientCallBackMethod(Map<String, String> dataMap, String sheetId);

    protected abstract Map<String, String> getBizParams();

    protected abstract DeclareRequestModel setRequestModel(DeclareRequestModel requestModel);

    protected abstract Long getCustomOrg(Map<String, Object> customParams);

    protected abstract boolean checkNcpOrgConfig(Long orgId);

    protected abstract Map<String, Object> paraCustomParams(Map<String, Object> customParams);

    protected abstract QFilter getDeclareMainQueryParams();

    protected abstract String getUniKey();

    protected abstract boolean viewDialog();

    /** Opened on a stored draft (a billno parameter): takes what the link passes. */
    protected void beforeLoadFromHyperLinkClick(Map<String, Object> customParams) {
    }

    /** Opens the draft of the org and period that the parameters name, or of the default org and period. */
    @Override
    public void afterCreateNewData(EventObject e) {
        Map<String, Object> params = getView().getFormShowParameter().getCustomParams();
        boolean fromLink = params.get("billno") != null;
        getModel().beginInit();
        paraCustomParams(params);
        Long orgId = params.get("orgid") != null ? Long.valueOf(params.get("orgid").toString()) : getCustomOrg(params);
        getPageCache().put("orgid", String.valueOf(orgId));
        getModel().setValue("org", orgId);
        if (params.get("skssqq") != null && params.get("skssqz") != null) {
            setPeriod(DateUtils.stringToDate(params.get("skssqq").toString()), DateUtils.stringToDate(params.get("skssqz").toString()));
        } else {
            initPeriod(getModel(), getPageCache(), String.valueOf(orgId), params);
        }
        if (fromLink) {
            beforeLoadFromHyperLinkClick(params);
        }
        getModel().endInit();
        init();
        if (!fromLink && checkNcpOrgConfig(orgId) || !checkArgsBeforeOpenInnerPage()) {
            return;
        }
        Date start = getModel().getDataEntity().getDate("skssqq");
        Date end = getModel().getDataEntity().getDate("skssqz");
        getModel().beginInit();
        boolean configured = checkOrgTaxConfig(String.valueOf(orgId), DateUtils.format(start), DateUtils.format(end));
        getModel().endInit();
        if (configured) {
            loadData(start, end, Boolean.TRUE, false);
        }
    }

    private void setPeriod(Date start, Date end) {
        getModel().setValue("skssqq", start);
        getModel().setValue("skssqz", end);
        getPageCache().put("skssqq", DateUtils.format(start));
        getPageCache().put("skssqz", DateUtils.format(end));
    }

    /** True when the period is one whole period of one of the tax limits; else a tip when asked. */
    protected Boolean isValidDates(Date startDate, Date endDate, Boolean needMsg) {
        if (startDate != null && endDate != null) {
            for (String taxLimit : getTaxLimits()) {
                Map<String, Date> period = DateUtils.getPeriodByTaxLimit(startDate, taxLimit);
                if (period.get("startDate").equals(DateUtils.trunc(startDate)) && period.get("endDate").equals(DateUtils.trunc(endDate))) {
                    return Boolean.TRUE;
                }
            }
        }
        if (Boolean.TRUE.equals(needMsg)) {
            getView().showTipNotification("所选期间不是完整的纳税期间。");
        }
        return Boolean.FALSE;
    }

    /** Finds or creates the draft's main record of the period and shows its inner report. */
    protected void loadData(Date startDate, Date endDate, Boolean needMsg, boolean refresh) {
        if (!isValidDates(startDate, endDate, needMsg)) {
            return;
        }
        long orgId = getModel().getDataEntity().getLong("org.id");
        DeclareRequestModel request = new DeclareRequestModel();
        request.setOrgId(orgId);
        request = setRequestModel(request);
        String table = MultiTableEnum.getMultiTableByModelNumber(getModelNumber()).getDeclareMainTable();
        DynamicObject main = YbnsrService.queryMultiDeclareMain(table, orgId, getTemplateType(), DateUtils.format(startDate),
                DateUtils.format(endDate), getDeclareMainQueryParams());
        if (main == null) {
            main = new DynamicObject(new DynamicObjectType(table));
            main.set("org", getModel().getValue("org"));
            main.set("skssqq", startDate);
            main.set("skssqz", endDate);
            DynamicObject templateType = new DynamicObject();
            templateType.set("id", getTemplateType());
            templateType.set("number", getTemplateType());
            main.set("templatetype", templateType);
            request.getExtendParams().forEach(main::set);
            SaveServiceHelper.save(new DynamicObject[]{main});
        }
        FormShowParameter inner = new FormShowParameter();
        inner.setFormId(getModelNumber());
        inner.getOpenStyle().setShowType(viewDialog() ? ShowType.Modal : ShowType.InContainer);
        Map<String, Object> params = new HashMap<>(request.getExtendParams());
        params.put("id", main.getPkValue());
        params.put("uniKey", getUniKey());
        params.put("refresh", refresh);
        params.forEach(inner::setCustomParam);
        getView().showForm(inner);
    }
}
