// Tax-base module replacement: the list of declaration drafts of a model (its template types);
// a row opens its draft in the editor form (the list's billFormId parameter), "new" a new one.
package kd.taxc.bdtaxr.formplugin.taxdeclare;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.events.HyperLinkClickArgs;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.list.BillList;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.taxc.bdtaxr.common.util.date.DateUtils;

public abstract class AbstractDeclareReportMultiQueryListPlugin extends AbstractListPlugin {

    protected abstract void setExtendCustomParams(Map<String, Object> customParams, DynamicObject object);

    public abstract String getModelNumber();

    protected abstract List<String> getTemplateTypeList();

    @Override
    public void setFilter(SetFilterEvent e) {
        e.getQFilters().add(new QFilter("templatetype", "in", getTemplateTypeList()));
    }

    /** Opens the row's draft. */
    @Override
    public void billListHyperLinkClick(HyperLinkClickArgs args) {
        BillList list = getControl("billlistap");
        DynamicObject row = BusinessDataServiceHelper.loadSingle(list.getCurrentSelectedRowInfo().getPrimaryKeyValue(), list.getEntityId());
        args.setCancel(true);
        String type = getQuerytype(row.getString("templatetype.number").endsWith("_import") ? "import" : "new");
        Map<String, Object> customParams = new HashMap<>();
        customParams.put("type", type);
        showDeclarePage(type, customParams, row.getString("declarestatus"), row);
    }

    /** Opens the editor: datatype 2 for import drafts, else 1; a stored row passes its billno, org and period. */
    protected void showDeclarePage(String type, Map<String, Object> customParams, String declareStatus, DynamicObject object) {
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId((String) getView().getFormShowParameter().getCustomParams().get("billFormId"));
        parameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        customParams.put("datatype", type);
        if (object != null) {
            customParams.put("billno", object.getString("billno"));
            customParams.put("orgid", object.getString("org.id"));
            customParams.put("skssqq", DateUtils.format(object.getDate("skssqq")));
            customParams.put("skssqz", DateUtils.format(object.getDate("skssqz")));
            customParams.put("declarestatus", declareStatus);
            setExtendCustomParams(customParams, object);
        }
        customParams.forEach(parameter::setCustomParam);
        getView().showForm(parameter);
    }

    /** The datatype of an operation: 2 (import) for import, else 1. */
    protected String getQuerytype(String operateKey) {
        return "import".equals(operateKey) ? "2" : "1";
    }

    /** The form of the import dialog. */
    protected String getOpenImportDialog() {
        return "bdtaxr_declare_import";
    }

    protected Map<String, Object> getBizParams() {
        Map<String, Object> params = new HashMap<>();
        params.put("model", getModelNumber());
        params.put("templatetypelist", getTemplateTypeList());
        return params;
    }
}
