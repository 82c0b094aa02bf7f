// Tax-base module replacement: opens pages from tax forms.
package kd.taxc.bdtaxr.common.util.showpage;

import java.util.Map;

import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;

public class PageShowCommon {

    /** Opens the list of the form, with the custom parameters, filtered by the filter. */
    public static void showBillList(ShowType showType, String formId, IFormView view, Map<String, Object> customParams, Object pageId, QFilter filter) {
        ListShowParameter parameter = new ListShowParameter();
        parameter.setFormId(formId);
        parameter.getOpenStyle().setShowType(showType);
        parameter.getCustomParams().putAll(customParams);
        parameter.getListFilterParameter().setFilter(filter);
        view.showForm(parameter);
    }

    /** Opens the form with the parameters; it answers the plug-in under the form's id. */
    public static void showForm(ShowType showType, String formId, IFormView view, Map<String, Object> params, Object plugin) {
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId(formId);
        parameter.getOpenStyle().setShowType(showType);
        params.forEach(parameter::setCustomParam);
        parameter.setCloseCallBack(new CloseCallBack(plugin, formId));
        view.showForm(parameter);
    }
}
