/*
 * Drives an account tree page that opens the account tab in a container and passes it this page's
 * custom parameters. On creation it finds the draft for the template type, organisation, period
 * and purpose. When that draft has an accrual plan, it reads the plan's provision dimensions and
 * adds accountorg and businessdimension flags to the custom-parameter map. It then hides the left
 * panel and focuses and clicks a node, so treeNodeClick opens the tab with those parameters.
 * beforeBindData builds a single-select tree with an expanded root "0".
 */
package kd.taxc.tcvat.formplugin.account.dimprovision;

import java.util.ArrayList;
import java.util.Collections;
import java.util.EventObject;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.control.SplitContainer;
import kd.bos.form.control.SplitDirection;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.TreeNodeClickListener;
import kd.bos.form.control.events.TreeNodeEvent;
import kd.bos.form.control.events.TreeNodeQueryListener;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.taxc.bdtaxr.common.dto.TaxResult;
import kd.taxc.bdtaxr.common.helper.tctb.provision.ProvisionPlanDataServiceHelper;
import kd.taxc.bdtaxr.common.taxdeclare.DeclarePageType;
import kd.taxc.bdtaxr.common.taxdeclare.draft.StatusUtils;
import kd.taxc.bdtaxr.common.util.EmptyCheckUtils;

/**
 * 科目树表单插件
 *
 */
public class AccountTreeFormPlugin extends AbstractFormPlugin implements TreeNodeClickListener, TreeNodeQueryListener {
    //树结构
    private static final String KEY_TREEVIEW = "treeviewap";

    @Override
    public void initialize() {
        TreeView tree = getView().getControl(KEY_TREEVIEW);
        tree.addTreeNodeClickListener(this);
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        TreeView treeView = getView().getControl(KEY_TREEVIEW);
        treeView.addTreeNodeQueryListener(this);
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
        // orgid defaults to "0" when absent. The value is cast to String, so a non-string orgid
        // fails with a ClassCastException.
        String orgid = (String) customParams.getOrDefault("orgid", "0");
        String startdate = (String) customParams.get("skssqq");
        String enddate = (String) customParams.get("skssqz");
        String draftPurpose = (String) customParams.get("draftpurpose");
        Long accrualplanId = 0L;
        // 查询草稿
        DynamicObject draft = StatusUtils.queryOne((String) customParams.get("templatetype"), orgid, startdate, enddate, draftPurpose);
        // With no draft found, accrualplanId stays 0 and the no-plan branch runs.
        if (null != draft) {
            accrualplanId = draft.getLong("accrualplan");
        }
        // 无计提方案
        if (accrualplanId.compareTo(0L) == 0) {
            SplitContainer splitContainer = this.getControl("splitcontainerap");
            splitContainer.hidePanel(SplitDirection.left, true);
        } else {
            //按计提方案维度设置参数
            TaxResult<List<DynamicObject>> provisionPlanResult = ProvisionPlanDataServiceHelper.queryPlanByIds(Collections.singletonList(accrualplanId));
            if (EmptyCheckUtils.isNotEmpty(provisionPlanResult.getData())) {
                // Only the first plan returned is used, and its provisiondimension is
                // comma-separated. For example, "accountorg,businessdimension" sets both flags to
                // "true". Unknown tokens are ignored, and a flag whose token is absent stays
                // unset.
                String provisiondimension = provisionPlanResult.getData().get(0).getString("provisiondimension");
                String[] split = provisiondimension.split(",");
                for (String s : split) {
                    if ("accountorg".equals(s)) {
                        customParams.put("accountorg", "true");
                    } else if ("businessdimension".equals(s)) {
                        customParams.put("businessdimension", "true");
                    }
                }
            }
        }
        // This runs after either branch, so the left panel ends up hidden whether or not a plan
        // exists.
        SplitContainer splitContainer = this.getControl("splitcontainerap");
        splitContainer.hidePanel(SplitDirection.left, true);

        TreeView treeView = getView().getControl(KEY_TREEVIEW);
        // 默认选中节点并触发点击
        TreeNode node = new TreeNode("", "node1", "root node");
        treeView.focusNode(node);
        treeView.treeNodeClick(node.getParentid(), node.getId());
    }

    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);
        TreeView treeView = getView().getControl(KEY_TREEVIEW);
        // 单选
        treeView.setMulti(false);
        // The root has id "0" and starts with an empty child list. Children are added only through
        // queryTreeNodeChildren.
        TreeNode root = new TreeNode("",  "0", ResManager.loadKDString("全部", "AbstractRuleCollectTreeListPlugin_0", "taxc-tcvat", new Object[0]));
        root.setChildren(new ArrayList<TreeNode>());
        treeView.addNode(root);
        treeView.setRootVisible(true);
        treeView.expand("0");
    }

    public void queryTreeNodeChildren(TreeNodeEvent evt) {
        String nodeId = (String) evt.getNodeId();
        TreeView treeView = getView().getControl(KEY_TREEVIEW);
        // Children for the queried node id are built by loadChildNode and appended to the tree.
        treeView.addNodes(loadChildNode(nodeId));
    }

    @Override
    public void treeNodeClick(TreeNodeEvent evt) {
        TreeNodeClickListener.super.treeNodeClick(evt);
        FormShowParameter formShowParameter = getView().getFormShowParameter();
        FormShowParameter param = new FormShowParameter();
        param.setFormId(DeclarePageType.TCVAT_YBNSR_PAGE2_ACCOUNT_TAB.getEntity());
        param.setStatus(formShowParameter.getStatus());
        // The child tab receives this form's custom parameters, including any accountorg and
        // businessdimension flags set in afterCreateNewData. The clicked node itself is not
        // passed.
        param.setCustomParams(formShowParameter.getCustomParams());
        param.getOpenStyle().setShowType(ShowType.InContainer);
        // accountselecttab is the container on this page that hosts the opened tab. Its status
        // follows this form's status.
        param.getOpenStyle().setTargetKey("accountselecttab");
        getView().showForm(param);
    }

    private List<TreeNode> loadChildNode(String parentId) {
        List<TreeNode> childNodes = new ArrayList<>();
        return childNodes;
    }
}
