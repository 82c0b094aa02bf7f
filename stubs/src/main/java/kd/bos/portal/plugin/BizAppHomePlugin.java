// Stand-in for the host platform's BizAppHomePlugin: an application's home page; a menu click
// opens the menu's form in a new tab.
package kd.bos.portal.plugin;

import kd.bos.entity.AppMenuInfo;
import kd.bos.entity.AppMetadataCache;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.control.events.TreeNodeEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

public class BizAppHomePlugin extends AbstractFormPlugin {

    protected static final Log logger = LogFactory.getLog(BizAppHomePlugin.class);

    public void treeMenuClick(TreeNodeEvent evt) {
        String appId = (String) getView().getFormShowParameter().getCustomParam("appid");
        AppMenuInfo menu = AppMetadataCache.getAppMenuInfo(appId, evt.getNodeId().toString());
        if (menu != null) {
            FormShowParameter parameter = new FormShowParameter();
            parameter.setFormId(menu.getFormId());
            parameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
            getView().showForm(parameter);
        }
    }
}
