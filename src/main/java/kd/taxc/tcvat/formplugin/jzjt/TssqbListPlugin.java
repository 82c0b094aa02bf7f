/*
 * Lists refund application bills and limits their organization filter to taxpayers the current
 * user has permission to see. For the current user, app and bill form, the service returns
 * taxpayer rows. Both the filter combo and the organization F7 dialog are built from that same
 * query, so both offer the same organizations. Before the query runs, the list property bljd1 is
 * redirected to an entry field. Marking operations are refused when more than one row is selected.
 * After any operation the list is refreshed. The viewtaxrefund operation opens the refund records
 * whose declaration number matches the selected bill's number.
 */
package kd.taxc.tcvat.formplugin.jzjt;

import java.util.Arrays;
import java.util.Collections;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.filter.CommonFilterColumn;
import kd.bos.filter.FilterColumn;
import kd.bos.form.ShowType;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.FilterContainerInitArgs;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.field.ComboItem;
import kd.bos.form.field.events.BeforeFilterF7SelectEvent;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.BillList;
import kd.bos.mvc.list.ListView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.taxc.bdtaxr.common.enums.MultiTableEnum;
import kd.taxc.bdtaxr.common.util.showpage.PageShowCommon;
import kd.taxc.bdtaxr.formplugin.taxdeclare.AbstractDeclareReportMultiQueryListPlugin;
import kd.taxc.tcvat.business.service.jzjt.JzjtService;

import org.apache.commons.collections4.CollectionUtils;

public class TssqbListPlugin extends AbstractDeclareReportMultiQueryListPlugin {

    /**
     * One service instance per plugin serves the taxpayer queries, the combo building and the
     * loading of single bills.
     */
    private JzjtService jzjtService = new JzjtService();

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
    }

    @Override
    public void filterContainerInit(FilterContainerInitArgs args) {
        List<FilterColumn> filterColumnList = args.getCommonFilterColumns();
        // Only the common filter column whose field is org.name is rebuilt, and the loop breaks
        // after it, so any later columns are left as they were.
        for (FilterColumn column : filterColumnList) {
            if (!"org.name".equals(column.getFieldName())) {
                continue;
            }
            // 获取纳税人
            long userId = RequestContext.get().getCurrUserId();
            String entityid = ((ListView)this.getView()).getBillFormId();
            String appid = this.getView().getFormShowParameter().getAppId();
            // The taxpayer query runs again on every call, and filterContainerBeforeF7Select
            // repeats it, so the combo and the F7 dialog draw on the same result.
            List<DynamicObject> taxpayers = jzjtService.queryYbnsrOrgIdsWithPerm(userId, appid, entityid);
            // A set is used so the default-value check below is a membership test, and duplicate
            // organization ids collapse into one.
            Set<Long> orgIdSet = taxpayers.stream().map(o -> o.getLong("orgid.id")).collect(Collectors.toSet());
            CommonFilterColumn orgColumn = (CommonFilterColumn) column;
            List<ComboItem> comboItems = orgColumn.getComboItems();
            // The existing items, the taxpayer rows and the id set all go to the service, and the
            // list it returns replaces the column's items.
            List<ComboItem> comboItemList = jzjtService.buildOrgComboItems(comboItems, taxpayers, orgIdSet);
            orgColumn.setComboItems(comboItemList);

            // 设置默认值
            long orgId = RequestContext.get().getOrgId();
            // The default is the request's organization when it is one of the user's taxpayers,
            // otherwise the first taxpayer's organization. For example, with a current org of 100
            // and taxpayers 200 and 300 in that order, the default is "200". With no taxpayers, no
            // default is set.
            if (orgIdSet.contains(orgId)) {
                column.setDefaultValue(String.valueOf(orgId));
            } else if (CollectionUtils.isNotEmpty(taxpayers)) {
                column.setDefaultValue(String.valueOf(taxpayers.get(0).getLong("orgid.id")));
            }
            break;
        }
    }

    @Override
    public void filterContainerBeforeF7Select(BeforeFilterF7SelectEvent args) {
        if ("org.id".equalsIgnoreCase(args.getFieldName())) {
            // 获取纳税人
            long userId = RequestContext.get().getCurrUserId();
            String entityid = ((ListView) this.getView()).getBillFormId();
            String appid = this.getView().getFormShowParameter().getAppId();
            List<DynamicObject> taxpayers = jzjtService.queryYbnsrOrgIdsWithPerm(userId, appid, entityid);
            // The F7 for org.id only admits ids taken from the permitted taxpayer rows, the same
            // rows used to build the filter combo.
            QFilter orgQfilter = new QFilter("id", "in", taxpayers.stream().map(o -> o.getLong("orgid.id")).toArray());
            args.getQfilters().add(orgQfilter);
        }
        
    }

    @Override
    public void setFilter(SetFilterEvent e) {
        // Super runs first, so the rename below applies to the filters it has produced.
        super.setFilter(e);
        List<QFilter> qFilters = e.getQFilters();
        for(QFilter qFilter : qFilters) {
            // The list exposes the field as bljd1, but the query needs the entry path
            // entryentity.bljd. The property is rewritten in place on each matching filter.
            if("bljd1".equals(qFilter.getProperty())) {
                qFilter.__setProperty("entryentity.bljd");
            }
        }
    }

    protected void setExtendCustomParams(Map<String, Object> customParams,DynamicObject object) {
    	// The full bill is loaded by primary key to read its jzjtdraft collection. Draft ids are
    	// joined with commas, such as "11,12". When there are no drafts, no draftIds key is added.
    	final DynamicObject jzjtObject = jzjtService.loadSingleTssqb(object.getPkValue());
    	final DynamicObjectCollection jzjtdraft = jzjtObject.getDynamicObjectCollection("jzjtdraft");
		if(CollectionUtils.isNotEmpty(jzjtdraft)) {
			customParams.put("draftIds", jzjtdraft.stream().map(o->o.getString("fbasedataid.id")).collect(Collectors.joining(",")));
		}
    }


    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
    	String operateKey = ((FormOperate) args.getSource()).getOperateKey();
        // Apply, unapply and done each work on one bill, so two or more selected rows cancel the
        // operation. A selection of zero rows still goes on to super.
        if (("unapply".equals(operateKey) || "apply".equals(operateKey) || "done".equals(operateKey))
                && args.getListSelectedData().size() > 1) {
            args.setCancel(true);
            this.getView().showTipNotification(ResManager.loadKDString("请选中单行进行标识。", "TssqbListPlugin_2", "taxc-tcvat", new Object[0]));
            return;
        }
        super.beforeDoOperation(args);
    }

    @Override
    public String getModelNumber() {
        return MultiTableEnum.TSD001.getModel();
    }

    @Override
    protected List<String> getTemplateTypeList() {
        return Collections.singletonList("jzjt_tssqb");
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs evt) {
        String operateKey = evt.getOperateKey();
        BillList billList = this.getControl("billlistap");
        // The selection is read here, before the refresh below, and is used later by
        // viewtaxrefund.
        ListSelectedRowCollection list = billList.getSelectedRows();
        if ("new".equals(operateKey)) {
            String querytype = getQuerytype(evt.getOperateKey());
            Map<String, Object> custom = new HashMap<>(16);
            custom.put("type", querytype);
            showDeclarePage(querytype, custom, null, null);
        } else if ("viewflowchart".equals(evt.getOperateKey()) || "export".equals(evt.getOperateKey())) {
            super.afterDoOperation(evt);
        }

        // The refresh runs after every operation, including ones this method does not otherwise
        // handle.
        billList.refresh();
        if ("viewtaxrefund".equals(operateKey)) {
            // Primary keys are gathered into a set, so repeated keys count once. More than one
            // distinct key shows a tip and stops.
            Set<Object> primaryKeys = Arrays.stream(list.getPrimaryKeyValues()).collect(Collectors.toSet());
            if (primaryKeys.size() > 1) {
                this.getView().showTipNotification(ResManager.loadKDString("请选择一条数据。", "TssqbListPlugin_0", "taxc-tcvat", new Object[0]));
                return;
            }
            Object pkId = list.get(0).getPrimaryKeyValue();
            DynamicObject declare = jzjtService.loadSingleTssqb(pkId);
            if (declare != null) {
                // A refund record counts only if its declarenum equals this bill's billno and its
                // taxcategory is 1.
                QFilter filter = new QFilter("declarenum", "=", declare.getString("billno")).and("taxcategory", "=", 1L);
                boolean exists = QueryServiceHelper.exists("tpo_tax_refund_info", new QFilter[]{filter});
                if (!exists) {
                    this.getView().showErrorNotification(ResManager.loadKDString("当前数据未生成退税单。", "TssqbListPlugin_1", "taxc-tcvat", new Object[0]));
                    return;
                }
                // The opened list gets declaretype, an empty startdate and the declaration number
                // as parameters. The list filter repeats declaretype and declarenum.
                Map<String, Object> customParams = new HashMap<>();
                customParams.put("declaretype", "jzjt_tssqb");
                customParams.put("startdate","");
                customParams.put("declarenum",declare.getString("billno"));
                QFilter billListFilter = new QFilter("declaretype", "=", "jzjt_tssqb").and(new QFilter("declarenum", "=", declare.getString("billno")));

                PageShowCommon.showBillList(ShowType.MainNewTabPage,"tpo_tax_refund_info",this.getView(),customParams,null,billListFilter);

            }


        }
    }
}
