/*
 * Drives a rule configuration list that has a group tree beside it. The tree and the root-level
 * list are limited to children of the "parent" id passed in the form's custom parameters, and a
 * selected group adds its own list columns. Donothing toolbar operations are handled in
 * beforeDoOperation. "private" and "public" open a new rule form for the selected group, "copy"
 * opens a new form from one selected rule, and "allocationshareplan" checks the selection before
 * opening a share-plan list. The share-plan and "downloadrule" pickers report back through
 * closedCallBack, keyed by action id, and subclasses supply the share-plan form id and may block
 * additions.
 */
package kd.taxc.tcvat.formplugin.rule;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.EventObject;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.base.BaseShowParameter;
import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.filter.ControlFilter;
import kd.bos.entity.operate.Donothing;
import kd.bos.entity.tree.TreeNode;
import kd.bos.filter.FilterColumn;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ShowFormHelper;
import kd.bos.form.ShowType;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.control.events.RefreshNodeEvent;
import kd.bos.form.control.events.TreeNodeClickListener;
import kd.bos.form.control.events.TreeNodeEvent;
import kd.bos.form.events.BeforeCreateListColumnsArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.FilterContainerInitArgs;
import kd.bos.form.events.HyperLinkClickArgs;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.field.events.BeforeFilterF7SelectEvent;
import kd.bos.list.BillList;
import kd.bos.list.IListColumn;
import kd.bos.list.ListShowParameter;
import kd.bos.list.plugin.AbstractTreeListPlugin;
import kd.bos.mvc.list.TreeListModel;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.taxc.bdtaxr.common.dto.TaxResult;
import kd.taxc.bdtaxr.common.helper.bos.perm.PermDataServiceHelper;
import kd.taxc.bdtaxr.common.helper.tctb.taxcmain.TaxcMainDataServiceHelper;
import kd.taxc.bdtaxr.common.tctb.common.util.OrgUtils;
import kd.taxc.bdtaxr.common.utils.ServiceInvokeUtils;
import kd.taxc.tcvat.business.service.rule.RuleService;
import kd.taxc.tcvat.common.enums.RuleTypeStrategyEnum;

/**
 * Registers itself in registerListener as the tree's node click listener. Subclasses must
 * implement sharePlanFormId and may override checkBeforeAddRule.
 */
public abstract class AbstractRuleCollectTreeListPlugin extends AbstractTreeListPlugin implements TreeNodeClickListener {
    /**
     * Operation keys compared in beforeDoOperation; PRIVATE_STR is also matched against a rule's
     * ruletype value.
     */
    protected static final String PRIVATE_STR = "private";
    protected static final String PUBLIC_STR = "public";
    protected static final String COPY = "copy";
    protected static final String ALLOCATIONSHAREPLAN = "allocationshareplan";
    protected final RuleService ruleService = new RuleService();

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // Toolbar clicks reach itemClick, which only passes them to the base plugin.
        addItemClickListeners("toolbarap");
        TreeView tree = this.getView().getControl("treeview");
        // Without this, treeNodeClick on this plugin would not be called for the "treeview"
        // control.
        tree.addTreeNodeClickListener(this);
    }

    @Override
    public void initTreeToolbar(EventObject e) {
        super.initTreeToolbar(e);
        // Hides the "flexpanel_treebtn" panel once the base plugin has built the tree toolbar.
        this.getView().setVisible(Boolean.FALSE, "flexpanel_treebtn");
    }

    @Override
    public void refreshNode(RefreshNodeEvent e) {
        Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
        // The "parent" custom parameter is required here; a missing value throws
        // NullPointerException and a non-numeric one throws NumberFormatException.
        Long parent = Long.valueOf(customParams.get("parent").toString());
        // The tree then loads only groups whose parent equals this id.
        this.getTreeModel().getTreeFilter().add(new QFilter("parent", "=", parent));
        TreeListModel treeListModel = (TreeListModel) this.getTreeModel();
        //设置树节点排序
        treeListModel.getQueryParas().put("order", "createtime asc");
        TreeNode root = getTreeModel().getRoot();
        // The root label is set before the base refresh so the rebuilt tree shows the localized
        // text.
        root.setText(getRootNodeName());
        super.refreshNode(e);
    }

    public String getRootNodeName() {
        return ResManager.loadKDString("全部", "AbstractRuleCollectTreeListPlugin_0", "taxc-tcvat", new Object[0]);
    }

    public void afterCreateNewData(EventObject e) {

    }

    @Override
    public void filterContainerInit(FilterContainerInitArgs args) {
        super.filterContainerInit(args);
        Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
        // Without an "orgid" parameter the common filters keep their own defaults.
        if (null == customParams.get("orgid")) return;

        List<FilterColumn> commonFilters = args.getCommonFilterColumns();
        for (FilterColumn filterColumn : commonFilters) {
            String fieldName = filterColumn.getFieldName();
            // Any common filter whose field path starts with "org.", for example "org.id" or
            // "org.name", gets the passed orgid as its default value.
            if (fieldName.startsWith("org.")) {
                filterColumn.setDefaultValues(new Object[]{customParams.get("orgid")});
            }
        }
    }

    @Override
    public void filterContainerBeforeF7Select(BeforeFilterF7SelectEvent args) {
        super.filterContainerBeforeF7Select(args);
        // A substring match, so any field name containing "org" gets its F7 list narrowed by
        // OrgUtils.listFilterByIsTaxpayerAndEnableAndAudit.
        if (args.getFieldName().contains("org")) {
            OrgUtils.listFilterByIsTaxpayerAndEnableAndAudit(args);
        }
    }

    @Override
    public void setFilter(SetFilterEvent e) {
        String currentNodeId = (String) this.getTreeModel().getCurrentNodeId();
        TreeNode root = getTreeModel().getRoot();
        // Looks the current node up under the root with a search depth of 100.
        TreeNode currentNode = root.getTreeNode(currentNodeId, 100);
        // 选中根节点时按父节点过滤
        if (root.getId().equals(currentNode.getId())) {
            // With the root selected, the list shows rules whose group's parent is the passed
            // "parent" id. With a child group selected, this method adds no filter.
            Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
            Long parent = Long.valueOf(customParams.get("parent").toString());
            QFilter qFilter = new QFilter("group.parent", "=", parent);
            e.getQFilters().add(qFilter);
        }
    }

    @Override
    public void beforeCreateListColumns(BeforeCreateListColumnsArgs args) {
        TreeNode root = this.getTreeModel().getRoot();
        // Resolves the current node from its id so the root check below can compare ids.
        TreeNode currentNode = root.getTreeNode(String.valueOf(getTreeModel().getCurrentNodeId()));
        // 给予适配不同规则类型的列
        if (this.getTreeModel().getRoot().getId().equals(currentNode.getId())) {
            // The root has no rule strategy, so only the default columns are shown.
            return;
        }
        // The selected group id chooses a RuleTypeStrategyEnum strategy, which supplies the extra
        // columns.
        List<IListColumn> customListColumn = RuleTypeStrategyEnum.getStrategyByGroupId(currentNode.getId()).getListColumnByRuleType();
        List<IListColumn> listColumns = args.getListColumns();
        // The extra columns are inserted at index 6, so the default list must have at least six
        // columns or addAll throws IndexOutOfBoundsException.
        listColumns.addAll(6, customListColumn);
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        // Only Donothing operations are handled; other operation types get only the base
        // behaviour.
        if (args.getSource() instanceof Donothing) {
            String operationKey = ((Donothing) args.getSource()).getOperateKey();
            if (ALLOCATIONSHAREPLAN.equals(operationKey)) {
                //分配共享方案校验
                Object[] primaryKeyValues = getSelectedRows().getPrimaryKeyValues();
                // Loads org, taxpayer type, rule type and deduction project for every selected
                // rule, to check that they can share a plan.
                DynamicObjectCollection ruleCollection = QueryServiceHelper.query("tcvat_all_rule_config", "org,taxpayertype,ruletype,deductproject",
                        new QFilter[]{new QFilter("id", "in", primaryKeyValues)});
                // The sets collect distinct values, so a size above one means the selection mixes
                // orgs or taxpayer types.
                Set<String> orgidSet = new HashSet<>(8);
                Set<String> taxPayerTypeSet = new HashSet<>(2);
                boolean hasPrivateRule = false;
                boolean hasSjkceDiffRule = false;
                for (DynamicObject dynamicObject : ruleCollection) {
                    orgidSet.add(dynamicObject.getString("org"));
                    taxPayerTypeSet.add(dynamicObject.getString("taxpayertype"));
                    if (PRIVATE_STR.equals(dynamicObject.getString("ruletype"))) {
                        hasPrivateRule = true;
                    }
                    if ("bqsjkce".equals(dynamicObject.getString("deductproject"))) {
                        hasSjkceDiffRule = true;
                    }
                }
                // Checks run in order: one org, no private rule, one taxpayer type, no "bqsjkce"
                // deduction project. The first failure shows a notification and stops.
                if (orgidSet.size() > 1) {
                    this.getView().showErrorNotification(ResManager.loadKDString("请选择同一创建组织的可分配规则进行操作。", "AbstractRuleCollectTreeListPlugin_1",
                            "taxc-tcvat", new Object[0]));
                    return;
                }

                if (hasPrivateRule) {
                    this.getView().showErrorNotification(ResManager.loadKDString("自用规则不能指定共享方案，请重新选择。", "AbstractRuleCollectTreeListPlugin_2",
                            "taxc-tcvat", new Object[0]));
                    return;
                }

                if (taxPayerTypeSet.size() > 1) {
                    this.getView().showErrorNotification(ResManager.loadKDString("请选择纳税人类型一致的取数规则指定共享方案。", "AbstractRuleCollectTreeListPlugin_6",
                            "taxc-tcvat", new Object[0]));
                    return;
                }
                if (hasSjkceDiffRule) {
                    this.getView().showErrorNotification(ResManager.loadKDString("“扣除项目”=“本期实际扣除额”的规则配置暂不支持指定共享方案，请重新选择。" +
                            "如想将“扣除项目”=“本期实际扣除额”的规则配置共享，请到“增值税>基础设置>申报规则共享方案”中配置。", "AbstractRuleCollectTreeListPlugin_7",
                            "taxc-tcvat", new Object[0]));
                    return;
                }

                // Opens the list for the subclass's share-plan form.
                ListShowParameter listShowParameter = ShowFormHelper.createShowListForm(this.sharePlanFormId(), true);
                // The selected rule ids are passed to the share-plan list as a list custom
                // parameter.
                listShowParameter.setCustomParam("ruleidarray", Arrays.asList(primaryKeyValues));
                // The checks above guarantee one org and one taxpayer type, so the first row
                // stands for the whole selection. If three rules all have org 100, the plans are
                // filtered to that taxpayer type and createorg = 100.
                QFilter taxPayerTypeFilter = new QFilter("taxpayertype", "=", ruleCollection.get(0).getString("taxpayertype"));
                QFilter createOrgFilter = new QFilter("createorg", "=", ruleCollection.get(0).getLong("org"));
                listShowParameter.getListFilterParameter().setFilter(taxPayerTypeFilter);
                listShowParameter.getListFilterParameter().getQFilters().add(createOrgFilter);
                // When the list closes, closedCallBack runs with the ALLOCATIONSHAREPLAN action
                // id.
                listShowParameter.setCloseCallBack(new CloseCallBack(this, ALLOCATIONSHAREPLAN));
                this.getView().showForm(listShowParameter);
                return;
            }
            // 新增/复制
            BaseShowParameter baseShowParameter = new BaseShowParameter();
            if (PRIVATE_STR.equals(operationKey) || PUBLIC_STR.equals(operationKey)) {
                String currentNodeId = (String) this.getTreeModel().getCurrentNodeId();
                TreeNode root = getTreeModel().getRoot();
                TreeNode currentNode = root.getTreeNode(currentNodeId, 100);
                // 必须选择规则分组子节点
                if (root.getId().equals(currentNode.getId())) {
                    this.getView().showErrorNotification(ResManager.loadKDString("请先选择规则分组子节点。", "AbstractRuleCollectTreeListPlugin_3",
                            "taxc-tcvat", new Object[0]));
                    args.setCancel(true);
                    return;
                }
                // The selected group's strategy decides which rule form opens.
                String formId = RuleTypeStrategyEnum.getStrategyByGroupId(currentNodeId).getFormId();
                baseShowParameter.setCustomParam("groupId", currentNodeId);
                baseShowParameter.setFormId(formId);
                baseShowParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
                baseShowParameter.setStatus(OperationStatus.ADDNEW);
                // The operation key ("private" or "public") becomes the new rule's ruletype.
                baseShowParameter.getShowParameter().getCustomParams().put("ruletype", operationKey);
                Long createOrgId = this.getCreateOrgId();
                baseShowParameter.getShowParameter().getCustomParams().put("createorg", createOrgId);
                //该钩子方法子类可调用，比如增值税申报直接新增，则需要校验是否有当前月申报
                if (createOrgId.compareTo(0L) != 0 && !checkBeforeAddRule(createOrgId, operationKey, formId)) {
                    return;
                }
                this.getView().showForm(baseShowParameter);
            } else if (COPY.equals(operationKey)) {
                Object[] primaryKeyValues = getSelectedRows().getPrimaryKeyValues();
                // Exactly one row is required; zero rows fail this check too.
                if (primaryKeyValues.length != 1) {
                    this.getView().showTipNotification(ResManager.loadKDString("不支持批量复制，请重新选择数据。", "AbstractRuleCollectTreeListPlugin_4",
                            "taxc-tcvat", new Object[0]));
                    return;
                }
                // 查询当前选中的数据的分组和引用组织
                DynamicObject ruleObject = QueryServiceHelper.queryOne("tcvat_sbx_rule_config", "ruletype,group,org", new QFilter[]{new QFilter("id", "=", primaryKeyValues[0])});
                String formId = RuleTypeStrategyEnum.getStrategyByGroupId(ruleObject.getString("group")).getFormId();
                long orgid = ruleObject.getLong("org");
                // 组织是否是管理组织 是则给到新增
                if ((Boolean) TaxcMainDataServiceHelper.isTaxcMainByOrgId(Long.valueOf(orgid)).getData()) {
                    baseShowParameter.getShowParameter().getCustomParams().put("createorg", orgid);
                }
                baseShowParameter.setFormId(formId);
                baseShowParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
                baseShowParameter.setStatus(OperationStatus.ADDNEW);
                // Copy flags are set, and the source rule id goes in pkId, on a form opened in
                // ADDNEW status.
                baseShowParameter.getShowParameter().getCustomParams().put("iscopy", Boolean.TRUE);
                baseShowParameter.getShowParameter().getCustomParams().put("isCopyRelateEntity", Boolean.FALSE);
                baseShowParameter.getShowParameter().getCustomParams().put("CopyEmptyRow", Boolean.FALSE);
                baseShowParameter.getShowParameter().getCustomParams().put("ruletype",ruleObject.getString("ruletype"));
                baseShowParameter.setPkId(primaryKeyValues[0]);
                //新建单据页面
                this.getView().showForm(baseShowParameter);
            }
        }
    }

    //该钩子方法子类可调用，比如增值税申报直接新增，则需要校验是否有当前月申报
    protected boolean checkBeforeAddRule(Long createOrgId, String ruleType, String formId) {
        // The default allows every addition. An override that returns false stops the new-rule
        // form from opening.
        return true;
    }

    /**
     * 获取创建组织Id
     *
     * @return 创建组织Id，无可用管理组织时为0
     */
    public Long getCreateOrgId() {
        // Uses the one selected org when exactly one is selected; with zero or several selected,
        // it falls back to the request context org.
        List<Long> selectedMainOrgIds = getSelectedMainOrgIds();
        Long orgId;
        if (selectedMainOrgIds.size() != 1) {
            orgId = RequestContext.get().getOrgId();
        } else {
            orgId = selectedMainOrgIds.get(0);
        }
        // If the chosen org is not a tax management org, a replacement is searched for below.
        if (!(Boolean) TaxcMainDataServiceHelper.isTaxcMainByOrgId(orgId).getData()) {
            // 当前组织不是管理组织，从有权限的管理组织中找一个
            orgId = 0L;
            // Reads the orgs the current user has permission on for the "40" code. It then takes
            // the taxorg.id of the first management record returned for them, so the result
            // depends on the order of that query.
            TaxResult<List<Long>> result = PermDataServiceHelper.getUserHasPermOrgs(RequestContext.get().getCurrUserId(), "40");
            // A null result or an empty org list leaves orgId at 0.
            if (null != result && result.getData().size() > 0) {
                TaxResult<List<DynamicObject>> taxMainResult = TaxcMainDataServiceHelper.queryTaxcMainByOrgIds(result.getData());
                if (taxMainResult.isSuccess() && taxMainResult.getData().size() > 0) {
                    orgId = taxMainResult.getData().get(0).getLong("taxorg.id");
                }
            }
        }
        return orgId;
    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        // Only passes the click to the base plugin.
        super.itemClick(evt);
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        super.closedCallBack(closedCallBackEvent);

        if (ALLOCATIONSHAREPLAN.equals(closedCallBackEvent.getActionId())) {
            Object returnData = closedCallBackEvent.getReturnData();
            // Null return data means the share-plan list closed without a selection, so nothing is
            // saved.
            if (null == returnData) {
                return;
            }
            BillList list = this.getControl("billlistap");
            // Rule ids are read from the list's selection when the callback runs, not from the
            // "ruleidarray" parameter passed to the picker.
            ListSelectedRowCollection selectedRows = list.getSelectedRows();
            // 选择的申报规则id
            Object[] ruleIds = selectedRows.getPrimaryKeyValues();
            // 在参数设置列表中选择的分配共享方案
            List<ListSelectedRow> sharePlanSelectedRow = (List<ListSelectedRow>) closedCallBackEvent.getReturnData();
            // Turns each returned row into its share-plan primary key so the full plans can be
            // loaded.
            List<Object> sharePlanidList = sharePlanSelectedRow.stream().map(s -> s.getPrimaryKeyValue()).collect(Collectors.toList());
            DynamicObject[] sharePlanArray = BusinessDataServiceHelper.load(sharePlanidList.toArray(),
                    EntityMetadataCache.getDataEntityType(sharePlanFormId()));
            for (DynamicObject sharePlan : sharePlanArray) {
                // Adds one "ruleentity" row per selected rule to each chosen plan; 2 plans and 3
                // rules give 6 new rows.
                DynamicObjectCollection ruleentity = sharePlan.getDynamicObjectCollection("ruleentity");
                for (Object ruleId : ruleIds) {
                    DynamicObject entryObject = ruleentity.addNew();
                    entryObject.set("rule", ruleId);
                }
            }
            // Saves all changed plans in one call, then shows a success message.
            SaveServiceHelper.save(sharePlanArray);
            this.getView().showSuccessNotification(ResManager.loadKDString("分配成功！", "AbstractRuleCollectTreeListPlugin_5",
                    "taxc-tcvat", new Object[0]));
        }

        if ("downloadrule".equals(closedCallBackEvent.getActionId())) {
            // Reads the current list filter values for "org.id" and "ruletype"; a filter that is
            // not set becomes an empty list.
            List<Object> orgList = this.getControlFilters().getFilters().get("org.id") == null ? new ArrayList<>(0)
                    : (List<Object>) ((ControlFilter) this.getControlFilters().getFilters().get("org.id")).getValue();
            List<Object> ruletypeList = this.getControlFilters().getFilters().get("ruletype") == null ? new ArrayList<>(0)
                    : (List<Object>) ((ControlFilter) this.getControlFilters().getFilters().get("ruletype")).getValue();
            Object returnData = closedCallBackEvent.getReturnData();
            // Download runs only when both filters have a value and the picker returned rows.
            if (CollectionUtils.isEmpty(orgList) || CollectionUtils.isEmpty(ruletypeList) || null == returnData) {
                return;
            }
            // Only the first org and first rule type are used when a filter holds several values.
            Long org = Long.parseLong(String.valueOf(orgList.get(0)));
            String ruleType = String.valueOf(ruletypeList.get(0));
            // 选择的待下载规则
            List<ListSelectedRow> ruleSelectedRows = (List<ListSelectedRow>) closedCallBackEvent.getReturnData();
            // Each returned primary key is cast to Long.
            List<Long> ruleList = ruleSelectedRows.stream().map(s -> (Long) s.getPrimaryKeyValue()).collect(Collectors.toList());
            // 下载管理端规则 ruleList规则id,org创建组织,ruleType规则类型
            TaxResult<String> downloadResult = ServiceInvokeUtils.invokeTaxcTpoService(Map.class, "PresetRuleService",
                    "downloadRule", new Object[]{ruleList, org, ruleType});
            if (downloadResult != null) {
                this.getView().showMessage(downloadResult.getData());
            }

        }
    }
    /**
     * 分配共享方案 formId
     *
     * @return 分配共享方案的表单标识
     */
    protected abstract String sharePlanFormId();

    @Override
    public void treeNodeClick(TreeNodeEvent e) {
        // Only passes the event to the base plugin.
        super.treeNodeClick(e);
    }

    @Override
    public void billListHyperLinkClick(HyperLinkClickArgs args) {
        // 取消平台默认的行为
        args.setCancel(true);
        // Opens the clicked rule in its own form instead of the default behaviour.
        BillList list = this.getControl("billlistap");
        ListSelectedRow currentSelectedRowInfo = list.getCurrentSelectedRowInfo();
        Long pkid = (Long) currentSelectedRowInfo.getPrimaryKeyValue();
        // 查询当前选中的数据的分组
        DynamicObject ruleObject = QueryServiceHelper.queryOne("tcvat_sbx_rule_config", "group,issystem", new QFilter[]{new QFilter("id", "=", pkid)});
        String groupId = ruleObject.getString("group");
        // 根据该规则所属的策略，获取对应的规则表单
        String formId = RuleTypeStrategyEnum.getStrategyByGroupId(groupId).getFormId();
        // 弹出其聚合单据进行编辑
        BillShowParameter showParameter = new BillShowParameter();
        showParameter.setFormId(formId);
        showParameter.setPkId(pkid);
        showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        // The group id is passed the same way as when a new rule is added.
        showParameter.setCustomParam("groupId", groupId);
        // Checks the current user's permission on this list's entity for the fixed permission item
        // id. If it is granted the rule opens in EDIT status, otherwise in VIEW.
        Boolean modifyPermission = PermissionServiceHelper.checkPermission(RequestContext.get().getCurrUserId(), "tcvat", list.getEntityId(), "4715a0df000000ac");
        showParameter.setStatus(modifyPermission ? OperationStatus.EDIT : OperationStatus.VIEW);
        this.getView().showForm(showParameter);
    }
}
