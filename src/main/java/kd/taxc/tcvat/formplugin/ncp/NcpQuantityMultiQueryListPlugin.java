/*
 * Lists agricultural product declaration reports for the ncpdg and ncpdg_import templates. When a
 * declaration page opens for an existing report, the report's hyncpmcid is added to the page
 * parameters, except for import templates. The new operation opens a blank declaration page. The
 * viewflowchart operation is left to the base class. The import operation logs itself and then
 * opens a modal import dialog restricted to the ncpdg_import template. The list is refreshed after
 * every operation.
 */
package kd.taxc.tcvat.formplugin.ncp;

import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.list.BillList;
import kd.taxc.bdtaxr.common.enums.MultiTableEnum;
import kd.taxc.bdtaxr.common.taxorg.TaxNameUtil;
import kd.taxc.bdtaxr.common.util.OperatorDialogUtils;
import kd.taxc.bdtaxr.formplugin.taxdeclare.AbstractDeclareReportMultiQueryListPlugin;

/**
 * 农产品申报表列表界面
 *
 */
public class NcpQuantityMultiQueryListPlugin extends AbstractDeclareReportMultiQueryListPlugin {

    /**
     * Adds no parameters of its own. The hyncpmcid value is passed in showDeclarePage instead.
     */
    @Override
    protected void setExtendCustomParams(Map<String, Object> customParams,DynamicObject object) {

    }

    @Override
    public String getModelNumber() {
        return MultiTableEnum.TSD001.getModel();
    }

    @Override
    protected List<String> getTemplateTypeList() {
        // Both the hand-entered template and the import template are listed here.
        List<String> types = new ArrayList<>();
        types.add("ncpdg");
        types.add("ncpdg_import");
        return types;
    }

    @Override
    protected void showDeclarePage(String type, Map<String, Object> customParams,String declarestatus,DynamicObject object) {
        // For a new report the object is null and nothing is added. An existing non-import report
        // passes the id of its hyncpmcid reference, which must be set or the call fails.
        if(null != object && !"ncpdg_import".equals(object.getString("templatetype.number"))) {
            customParams.put("hyncpmcid",object.getDynamicObject("hyncpmcid").getString("id"));
        }
        super.showDeclarePage(type,customParams,declarestatus,object);
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs evt) {
        String operateKey = evt.getOperateKey();
        if ("new".equals(operateKey)) {
            // The new operation opens an empty declaration page whose type comes from
            // getQuerytype. It passes no status and no object.
            String querytype = getQuerytype(evt.getOperateKey());
            Map<String, Object> custom = new HashMap<>(16);
            custom.put("type", querytype);
            showDeclarePage(querytype, custom,null,null);
        } else if ("viewflowchart".equals(evt.getOperateKey())) {
            super.afterDoOperation(evt);
        } else if ("import".equals(evt.getOperateKey())) {
            FormShowParameter parameter = new FormShowParameter();
            // The dialog form id comes from getOpenImportDialog. Its close callback is keyed
            // "import", so the result can be told apart when it returns.
            parameter.getOpenStyle().setShowType(ShowType.Modal);
            String dialog = getOpenImportDialog();
            parameter.setFormId(dialog);
            parameter.setCloseCallBack(new CloseCallBack(this, "import"));
            parameter.setCustomParam("source", "declare");
            // 传递业务参数
            parameter.setCustomParam("businessMap",getBizParams());
            // The dialog is restricted to the ncpdg_import template, while the list itself shows
            // both templates.
            parameter.setCustomParam("templatetypelist", Lists.newArrayList("ncpdg_import"));
            String operateName = ResManager.loadKDString("引入", "NcpQuantityMultiQueryListPlugin_0", "taxc-tcvat", new Object[0]);
            String operateDescription = String.format(ResManager.loadKDString("打开引入申报表数据弹窗成功。", "NcpQuantityMultiQueryListPlugin_1", "taxc-tcvat", new Object[0]));
            String taxName = TaxNameUtil.getTaxName(getView().getFormShowParameter().getAppId());
            // The tax name for the app, the billFormId custom parameter and the localized
            // operation name and description are passed to operateDialog before the dialog is
            // shown.
            OperatorDialogUtils.operateDialog(taxName, (String) getView().getFormShowParameter().getCustomParams().get("billFormId"), operateName, operateDescription);

            getView().showForm(parameter);
        }

        // The refresh runs for every operation, including ones not handled above.
        BillList billList = this.getControl("billlistap");
        billList.refresh();
    }

}
