// Tax-base module replacement: opens a form with custom parameters; the opener's plug-in hears of
// its closing under the form id.
package kd.taxc.bdtaxr.common.util.showpage;

import java.util.Map;

import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;

public class PageShowCommon {

    public static void showForm(ShowType showType, String formId, IFormView view, Map<String, Object> customParams, Object plugin) {
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId(formId);
        parameter.getOpenStyle().setShowType(showType);
        customParams.forEach(parameter::setCustomParam);
        parameter.setCloseCallBack(new CloseCallBack(plugin, formId));
        view.showForm(parameter);
    }
}
