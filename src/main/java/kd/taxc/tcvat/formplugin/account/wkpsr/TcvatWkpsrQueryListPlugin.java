/*
 * Shows a list of records restricted to type "zzstz", newest id first, and adjusts how users
 * search, open and inspect them. A search stores the raw skssqq custom-filter value in the page
 * cache, and setFilter then turns a "<" bound on skssqq into a "<=" bound on skssqz before the
 * query runs. A successful "new" operation opens an empty tcvat_wkpsr page, and "viewflowchart"
 * shows the workflow chart of exactly one selected record. Clicking a hyperlink opens tcvat_wkpsr
 * for that row's org and period start. packageData displays the skssqq column as a start-to-end
 * range.
 */
package kd.taxc.tcvat.formplugin.account.wkpsr;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.PackageDataEvent;
import kd.bos.entity.list.column.AbstractColumnDesc;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.FormShowParameter;
import kd.bos.form.OpenStyle;
import kd.bos.form.ShowType;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.FilterContainerInitArgs;
import kd.bos.form.events.FilterContainerSearchClickArgs;
import kd.bos.form.events.HyperLinkClickArgs;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.list.BillList;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.inte.InteServiceHelper;
import kd.bos.servicehelper.workflow.WorkflowServiceHelper;
import kd.taxc.bdtaxr.common.util.date.DateUtils;
import kd.taxc.bdtaxr.common.util.exception.ThrowableHelper;
import kd.taxc.bdtaxr.common.util.showpage.PageShowCommon;

public class TcvatWkpsrQueryListPlugin extends AbstractListPlugin {
    /**
     * Used only to record the exception raised when a flowchart cannot be shown.
     */
    private static Log LOGGER = LogFactory.getLog(TcvatWkpsrQueryListPlugin.class);
    /**
     * Key under which the clicked row's org id is passed to the opened tcvat_wkpsr page.
     */
    private static final String ORGID_KEY = "orgid";
    /**
     * Operation keys compared in afterDoOperation to choose which action to run.
     */
    private static final String NEW = "new";
    private static final String VIEWFLOWCHART = "viewflowchart";

    @Override
    public void registerListener(EventObject e) {
        // Subscribes to item clicks on the "toolbarap" toolbar so its buttons raise events to this
        // plugin.
        this.addItemClickListeners("toolbarap");
    }

    @Override
    public void initialize() {
        // The list never shows other record types, and descending id order puts the most recently
        // created record first.
        BillList billlist = this.getControl("billlistap");
        QFilter qFilter = new QFilter("type", "=", "zzstz");
        billlist.setFilter(qFilter);
        billlist.setOrderBy("id desc");
    }

    @Override
    public void filterContainerInit(FilterContainerInitArgs args) {
        // Applies the same type restriction and descending order when the filter panel is built,
        // so the list stays limited to "zzstz" whatever the panel does.
        QFilter typeFilter = new QFilter("type", "=", "zzstz");
        BillList billlist = this.getControl("billlistap");
        billlist.setFilter(typeFilter);
        billlist.getQueryFilterParameter().setOrderBy("id desc");
    }

    @Override
    public void filterContainerSearchClick(FilterContainerSearchClickArgs args) {
        Map<String, List<Map<String, List<Object>>>> filterMap = args.getSearchClickEvent().getFilterValues();
        List<Map<String, List<Object>>> customList = filterMap.get("customfilter");
        // Nothing is cached when no custom filter was used.
        if (null == customList || customList.size() <= 0) return;
        for (Map<String, List<Object>> map : customList) {
            List<Object> fieldNames = map.get("FieldName");
            // Each custom-filter entry pairs a FieldName list with a Value list; only an entry
            // naming skssqq is kept.
            int index = fieldNames.indexOf("skssqq");
            if (index != -1) {
                List<Object> valueList = map.get("Value");
                // Stored as JSON under "skssqq"; if several entries name skssqq, the last one
                // overwrites the earlier ones.
                this.getPageCache().put("skssqq", SerializationUtils.toJsonString(valueList));
            }
        }

    }

    /**
     * 修改过滤条件将skssqq的<变成skssqz的<=
     *
     * @param e the event data of set filter
     */
    @Override
    public void setFilter(SetFilterEvent e) {
        List<QFilter> resultFilter = new ArrayList();
        for (QFilter eQFilter : e.getQFilters()) {
            // recombine splits a compound filter into its single conditions, so a skssqq
            // comparison nested inside an AND is still found.
            for (QFilter filter : eQFilter.recombine()) {
                if ("skssqq".equals(filter.getProperty())) {
                    if ("<".equals(filter.getCP())) {
                        // The period-start field is swapped for the period-end field, so "skssqq <
                        // X" becomes "skssqz <= X" and a record whose period ends exactly on X is
                        // included.
                        resultFilter.add(new QFilter("skssqz", "<=", filter.getValue()));
                    } else {
                        resultFilter.add(filter);
                    }
                } else {
                    resultFilter.add(filter);
                }
            }
        }
        // The event's own list is cleared and refilled, because the list query reads that list;
        // the rewritten conditions keep their original order.
        e.getQFilters().clear();
        e.getQFilters().addAll(resultFilter);
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs evt) {
        OperationResult opResult = evt.getOperationResult();
        String operateKey = evt.getOperateKey();
        // Opens a blank tcvat_wkpsr form in a new main tab only when the "new" operation
        // succeeded.
        if (NEW.equals(operateKey) && opResult.isSuccess()) {
            FormShowParameter param = new FormShowParameter();
            param.setFormId("tcvat_wkpsr");
            param.getOpenStyle().setShowType(ShowType.MainNewTabPage);
            this.getView().showForm(param);
        }
        /* 查看流程图 */
        if (VIEWFLOWCHART.equals(operateKey)) {
            BillList billlist = this.getControl("billlistap");
            ListSelectedRowCollection list = billlist.getSelectedRows();
            // Without a selection there is no record whose flowchart could be shown.
            if (list == null || list.isEmpty()) {
                getView().showTipNotification(ResManager.loadKDString("请先选择需要查看的记录", "TcvatWkpsrQueryListPlugin_1", "taxc-tcvat", new Object[0]));
                return;
            }

            // Keys are collected into a set, so several selected rows of the same record count as
            // one and still pass the single-record check.
            Set<Object> primaryKeys = Arrays.stream(list.getPrimaryKeyValues()).collect(Collectors.toSet());
            if (primaryKeys.size() > 1) {
                getView().showTipNotification(ResManager.loadKDString("暂不支持查看多个流程记录，请选择一条申报记录再操作", "TcvatWkpsrQueryListPlugin_2", "taxc-tcvat", new Object[0]));
                return;
            }
            OpenStyle openStyle = new OpenStyle();
            openStyle.setShowType(ShowType.MainNewTabPage);
            try {
                // Throws when the record has no workflow instance; the catch logs it and shows the
                // user an error instead.
                WorkflowServiceHelper.viewFlowchart(getView().getPageId(), list.get(0).getPrimaryKeyValue(), openStyle);
            } catch (Exception e) {
                LOGGER.error(ThrowableHelper.toString(e));
                getView().showErrorNotification(ResManager.loadKDString("单据不在流程中，无法查看流程图", "TcvatWkpsrQueryListPlugin_3", "taxc-tcvat", new Object[0]));
            }
        }
    }

    @Override
    public void billListHyperLinkClick(HyperLinkClickArgs args) {
        // Cancels the default hyperlink behaviour so that only the custom page below opens.
        args.setCancel(true);
        BillList list = (BillList) args.getHyperLinkClickEvent().getSource();
        //拿到行数据
        ListSelectedRow currentSelectedRowInfo = list.getCurrentSelectedRowInfo();
        //查询税费所属期起等属性
        DynamicObject object = BusinessDataServiceHelper.loadSingle(currentSelectedRowInfo.getPrimaryKeyValue(),
                "tcvat_nsrxx");
        Map<String, Object> customParams = new HashMap<>(4);
        customParams.put(ORGID_KEY, object.getDynamicObject("org").getString("id"));

        //将时间处理成yyyy-MM-dd格式
        String startDate = DateUtils.format(object.getDate("skssqq"), "yyyy-MM-dd");

        customParams.put("taxperiod", startDate);
        //以新页签打开页面
        PageShowCommon.showForm(ShowType.MainNewTabPage, "tcvat_wkpsr", getView(), customParams, this);
    }

    @Override
    public void packageData(PackageDataEvent e) {
        DynamicObject data = e.getRowData();
        AbstractColumnDesc columnDesc = (AbstractColumnDesc) e.getSource();
        // Only the skssqq column is reformatted; its cell shows the range from skssqq to skssqz in
        // the current user's date format.
        if ("skssqq".equals(columnDesc.getKey())) {
            String date = DateUtils.getStartToEndDate(data.getDate("skssqq"), data.getDate("skssqz"),
                    InteServiceHelper.getDateFormat(RequestContext.get().getCurrUserId()));
            e.setFormatValue(date);
        }
    }
}
