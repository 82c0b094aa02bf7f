// Tax-base module replacement: the list of a multi-table declaration's bills. It lists the bills of
// the subclass's template types and opens a bill (a hyperlink) or a new one on the declaration page
// of the subclass's model, a stored one with its number, org and period (datatype 2 for an import
// template type, else 1).
package kd.taxc.bdtaxr.formplugin.taxdeclare;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.bill.BillShowParameter;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.ShowType;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.HyperLinkClickArgs;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.list.BillList;
import kd.bos.list.IListView;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.taxc.bdtaxr.common.util.date.DateUtils;

public abstract class AbstractDeclareReportMultiQueryListPlugin extends AbstractListPlugin {

    public abstract String getModelNumber();

    protected List<String> getTemplateTypeList() {
        return Collections.emptyList();
    }

    protected void setExtendCustomParams(Map<String, Object> customParams, DynamicObject object) {
    }

    @Override
    public void setFilter(SetFilterEvent e) {
        e.getQFilters().add(new QFilter("templatetype", "in", getTemplateTypeList()));
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
    }

    /** The template type a new bill of the operation gets: the list's first. */
    public String getQuerytype(String operateKey) {
        return getTemplateTypeList().get(0);
    }

    /** Opens the declaration page (a new one when object is null) with the custom parameters. */
    protected void showDeclarePage(String type, Map<String, Object> customParams, String declarestatus, DynamicObject object) {
        BillShowParameter parameter = new BillShowParameter();
        parameter.setFormId(getModelNumber());
        parameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        customParams.put("templatetype", type);
        customParams.put("datatype", type.endsWith("_import") ? "2" : "1");
        if (object != null) {
            customParams.put("billno", object.getString("billno"));
            customParams.put("orgid", object.getString("org.id"));
            customParams.put("skssqq", DateUtils.format(object.getDate("skssqq")));
            customParams.put("skssqz", DateUtils.format(object.getDate("skssqz")));
            setExtendCustomParams(customParams, object);
            parameter.setPkId(object.getPkValue());
        }
        parameter.getCustomParams().putAll(customParams);
        getView().showForm(parameter);
    }

    @Override
    public void billListHyperLinkClick(HyperLinkClickArgs args) {
        Object pk = ((BillList) getControl("billlistap")).getCurrentSelectedRowInfo().getPrimaryKeyValue();
        DynamicObject bill = BusinessDataServiceHelper.loadSingle(pk, ((IListView) getView()).getBillFormId());
        showDeclarePage(bill.getString("templatetype"), new HashMap<>(), bill.getString("billstatus"), bill);
    }

    /** The form of the import dialog. */
    protected String getOpenImportDialog() {
        return "bdtaxr_declare_import";
    }

    /** The business parameters of the list: its model and template types. */
    protected Map<String, Object> getBizParams() {
        Map<String, Object> params = new HashMap<>();
        params.put("model", getModelNumber());
        params.put("templatetypelist", getTemplateTypeList());
        return params;
    }
}
