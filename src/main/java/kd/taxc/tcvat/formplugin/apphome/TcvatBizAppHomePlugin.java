/*
 * Checks menu clicks on the app home page before they open. Forms whose id starts with "rim" or
 * "sim", apart from the excluded set, open only if a probe of an invoice service succeeds;
 * otherwise a tip asks for the invoice patch to be deployed. Every other click goes straight to
 * the standard handling.
 */
package kd.taxc.tcvat.formplugin.apphome;

import java.util.HashSet;
import java.util.Set;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.AppMenuInfo;
import kd.bos.entity.AppMetadataCache;
import kd.bos.form.control.events.TreeNodeEvent;
import kd.bos.portal.plugin.BizAppHomePlugin;
import kd.bos.servicehelper.DispatchServiceHelper;

public class TcvatBizAppHomePlugin extends BizAppHomePlugin {

    /**
     * Form ids in this set skip the probe even though they start with "sim".
     */
    private Set<String> excludeMenuSet = new HashSet<String>(10) {
        {
            add("sim_vatinvoice_output_sig");
        }
    };

    @Override
    public void treeMenuClick(TreeNodeEvent evt) {
        // 查询用户所选择的菜单id
        String checkedNodeID = evt.getNodeId().toString();
        String appID = (String) this.getView().getFormShowParameter().getCustomParam("appid");
        AppMenuInfo menu = AppMetadataCache.getAppMenuInfo(appID, checkedNodeID);
        // A node with no menu entry in the metadata cache gets the default handling.
        if(null == menu){
            super.treeMenuClick(evt);
            return;
        }
        String formId = menu.getFormId();
        // 排除不需要检查发票补丁包的菜单
        if(excludeMenuSet.contains(formId)){
            super.treeMenuClick(evt);
            return;
        }
        if(formId.startsWith("rim") || formId.startsWith("sim")){
            if(!exists()){
                this.getView().showTipNotification(ResManager.loadKDString("系统缺少发票补丁包，请先完成补丁包部署。", "TcvatBizAppHomePlugin_0", "taxc-tcvat", new Object[0]));
            }else{
                super.treeMenuClick(evt);
            }
        }else {
            super.treeMenuClick(evt);
        }
    }

    /**
     * Calls the remote title query with an empty argument and ignores its result. The service
     * counts as available only if the call throws nothing; any exception is logged and gives
     * false. Each probed click makes one remote call.
     */
    public boolean exists(){
        boolean exists = false;
        try{
            DispatchServiceHelper.invokeBizService("imc", "sim","TitleServiceImpl", "queryTitle", new Object[] {""});
            exists = true;
        } catch (Exception e){
            logger.error(e);
        }
        return exists;
    }
}
