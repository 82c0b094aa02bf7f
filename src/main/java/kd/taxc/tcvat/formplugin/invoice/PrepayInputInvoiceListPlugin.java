/*
 * Runs a list of prepayment-project input invoices. It narrows which rows are shown, and adds
 * deduction amounts and a split flag read from three invoice tables. It also guards four toolbar
 * operations: tagging invoices to a project, removing that tag, marking them as split and clearing
 * that mark. Each page fetch refills the shared invoiceMap by serial number, and packageData reads
 * it when cells are formatted. beforeDoOperation runs the checks and cancels on failure;
 * afterDoOperation then either writes at once (split) or opens a project picker or a confirm box,
 * whose answers arrive in closedCallBack and confirmCallBack. Each of the four writes goes through
 * PrepayInvoiceService and is followed by a list refresh and an OperatorDialogUtils.operateDialog
 * call.
 */
package kd.taxc.tcvat.formplugin.invoice;

import com.google.common.collect.Sets;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.PackageDataEvent;
import kd.bos.entity.list.column.AbstractColumnDesc;
import kd.bos.entity.operate.Donothing;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowFormHelper;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeCreateListDataProviderArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.operate.FormOperate;
import kd.bos.form.operate.formop.Refresh;
import kd.bos.list.BillList;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.mvc.list.ListDataProvider;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.taxc.bdtaxr.common.util.OperatorDialogUtils;
import kd.taxc.bdtaxr.common.util.number.BigDecimalUtil;
import kd.taxc.tcvat.business.service.prepay.application.PrepayApplicationService;
import kd.taxc.tcvat.business.service.prepay.invoice.PrepayInvoiceService;

import org.apache.commons.collections.CollectionUtils;

/**
 * Holds invoiceMap and the service per plugin instance, so the deduction data loaded during one
 * page fetch is what packageData reads for that page.
 */
public class PrepayInputInvoiceListPlugin extends AbstractListPlugin {
    private final static String TCVAT_PREPAY_PROJECT_INFO = "tcvat_prepay_project_info";
    private final static String RIM_INV_ELECTRIC = "rim_inv_electric";
    /**
     * Project id written to remove a tag, and compared against to find untagged rows; a row whose
     * project id is 0 counts as not collected to any project.
     */
    private final static Long NO_PROJECT = 0L;
    /**
     * The only value that counts as split: it is written by setInvoiceSplit on the split path and
     * looked for in containsSplit results.
     */
    private final static String CONFIRM_SPLIT = "true";
    /**
     * Written by setInvoiceSplit when a split mark is cleared after confirmation.
     */
    private final static String CANCEL_SPLIT = "false";
    /**
     * Also used as the close-callback id of the project picker, so closedCallBack can recognise
     * its return.
     */
    private final static String BTN_SIGN_KEY = "projectsign";
    /**
     * The confirm box for this operation uses the literal "cancelprojectsign", which has the same
     * text as this key.
     */
    private final static String BTN_UNSIGN_KEY = "cancelprojectsign";
    private final static String BTN_SPLIT_KEY = "splitinvoice";
    /**
     * Also used as the confirm-callback id, so confirmCallBack can tell a cancel-split answer from
     * an unsign answer.
     */
    private final static String BTN_CANCEL_SPLIT_KEY = "cancelsplitinvoice";

    /**
     * Maps serial number to total_deduct, remain_deduct and split for the current page. Rebuilt in
     * getInvoiceMap on each non-empty getData call. If one serial number exists in several invoice
     * tables, the last table read wins: electric overrides special, which overrides ordinary.
     */
    private Map<String, Map<String, Object>> invoiceMap = new HashMap<>();
    /**
     * All three select lists name the same four fields, so addInvoiceMap can read each collection
     * in the same way.
     */
    private final static String ORDINARY_SELECT_FIELD = "serial_no,total_deduct,remain_deduct,split";
    private final static String SPECIAL_SELECT_FIELD = "serial_no,total_deduct,remain_deduct,split";
    private final static String ELECTRIC_SELECT_FIELD = "serial_no,total_deduct,remain_deduct,split";
    private PrepayInvoiceService prepayInvoiceService;


    public PrepayInputInvoiceListPlugin() {
        prepayInvoiceService = new PrepayInvoiceService();
    }

    @Override
    public void setFilter(SetFilterEvent evt) {
        //只查询发票类型编码为1、2、3、4、26、27的未删除进项发票，已作废发票仅保留已扣除的
        Set<String> invoiceTypeList = Sets.newHashSet("1", "2", "3", "4", "26", "27");
        evt.getQFilters().add(new QFilter("invoice_type.number", QCP.in, invoiceTypeList));
        evt.getQFilters().add(new QFilter("delete", QCP.equals, "1"));
        // Fetched each time the filter is built, so the set of deducted cancelled serial numbers
        // is current for every query.
        List<String> serialNo = PrepayApplicationService.queryDeductedCanceledInvoiceSerialNo();
        // The OR keeps any row whose invoice_status is not "2", plus rows with status "2" whose
        // serial number is in the fetched list. If that list is empty, the second branch matches
        // nothing.
        evt.getQFilters().add(new QFilter("invoice_status", QCP.not_equals, "2").or(new QFilter("serial_no", QCP.in, serialNo)));
    }

    private void addInvoiceMap(String invoiceType, DynamicObjectCollection collection) {
        // isSplit ends up true for each of the three type names that getInvoiceMap passes, so each
        // entry gets a split value. Any other type name would leave the key absent, and
        // packageData would then pass null for the split column.
        boolean isSplit = false;
        if ("rim_inv_ordinary".equals(invoiceType) || "rim_inv_special".equals(invoiceType) || RIM_INV_ELECTRIC.equals(invoiceType)) {
            isSplit = true;
        }
        // Copied into an effectively final local because the lambda below cannot capture isSplit,
        // which is reassigned above.
        boolean finalIsSplit = isSplit;
        collection.stream().forEach(e -> {
            Map<String, Object> map = new HashMap<>();
            map.put("total_deduct", e.getBigDecimal("total_deduct"));
            map.put("remain_deduct", e.getBigDecimal("remain_deduct"));
            if (finalIsSplit) {
                map.put("split", e.getString("split"));
            }
            // put replaces an earlier entry with the same serial number, which is why the call
            // order in getInvoiceMap matters.
            invoiceMap.put(e.getString("serial_no"), map);
        });

    }

    /**
     * @notes 填充invoiceMap
     */
    @Override
    public void beforeCreateListDataProvider(BeforeCreateListDataProviderArgs args) {
        // Wraps the default provider so that each page fetch also loads deduction data for exactly
        // the rows it returned. That leaves invoiceMap describing the page just fetched.
        args.setListDataProvider(new ListDataProvider() {
            public DynamicObjectCollection getData(int start, int limit) {
                DynamicObjectCollection rows = super.getData(start, limit);
                // An empty page skips the lookup, and invoiceMap keeps the previous page's
                // entries.
                if (CollectionUtils.isNotEmpty(rows)) {
                    List<Long> ids = rows.stream().map(s -> s.getLong("id")).collect(Collectors.toList());
                    getInvoiceMap(ids);
                }
                return rows;
            }
        });
    }

    private void getInvoiceMap(List<Long> list) {
        // Converts list row ids to serial numbers, because the three invoice tables are matched by
        // serial number, not by these ids.
        DynamicObjectCollection query = QueryServiceHelper.query("tcvat_prepay_in_invoice", "serial_no", new QFilter[]{new QFilter("id", QCP.in, list)});
        List<String> serialNoList = query.stream().map(e -> e.getString("serial_no")).collect(Collectors.toList());

        DynamicObjectCollection ordinaryCollection = QueryServiceHelper.query("rim_inv_ordinary", ORDINARY_SELECT_FIELD, new QFilter[]{new QFilter("serial_no", QCP.in, serialNoList)});
        DynamicObjectCollection specialCollection = QueryServiceHelper.query("rim_inv_special", SPECIAL_SELECT_FIELD, new QFilter[]{new QFilter("serial_no", QCP.in, serialNoList)});
        DynamicObjectCollection electricCollection = QueryServiceHelper.query(RIM_INV_ELECTRIC, ELECTRIC_SELECT_FIELD, new QFilter[]{new QFilter("serial_no", QCP.in, serialNoList)});
        // Cleared only after all three queries have returned, then filled in the order ordinary,
        // special, electric; that order decides which table wins on a shared serial number.
        invoiceMap.clear();
        addInvoiceMap("rim_inv_ordinary", ordinaryCollection);
        addInvoiceMap("rim_inv_special", specialCollection);
        addInvoiceMap(RIM_INV_ELECTRIC, electricCollection);
    }


    /**
     * @notes 增加总扣除额、剩余扣除额和分包标识
     */
    @Override
    public void packageData(PackageDataEvent e) {
        // Runs per cell. A row whose serial number was found in none of the three tables keeps its
        // default cell values.
        String serialNo = e.getRowData().getString("serial_no");
        Map<String, Object> map = invoiceMap.get(serialNo);
        if (null != map) {
            // The event source is the column being packaged; only the total_deduct, remain_deduct
            // and split column keys get new values.
            AbstractColumnDesc columnDesc = (AbstractColumnDesc) e.getSource();
            if ("total_deduct".equals(columnDesc.getKey())) {
                // Both amount columns use the same pattern ",##0.00#" through
                // BigDecimalUtil.format, applied to the value stored for this serial number.
                e.setFormatValue(BigDecimalUtil.format(map.get("total_deduct"), ",##0.00#"));
            } else if ("remain_deduct".equals(columnDesc.getKey())) {
                e.setFormatValue(BigDecimalUtil.format(map.get("remain_deduct"), ",##0.00#"));
            } else if ("split".equals(columnDesc.getKey())) {
                // The split column shows the raw string stored in the invoice table, with no
                // formatting.
                e.setFormatValue(map.get("split"));
            }
        }
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        // The selection is reloaded from the database, so the checks use the current org, project
        // and invoice type, not the values the page showed.
        BillList billlist = this.getControl("billlistap");
        List<Object> list = billlist.getSelectedRows()
                .stream().map(ListSelectedRow::getPrimaryKeyValue).collect(Collectors.toList());
        DynamicObject[] selectRows = BusinessDataServiceHelper.load("tcvat_prepay_in_invoice", "id,org,org.id,project,invoice_type.number,invoice_type,invoice_code,invoice_no,serial_no", new QFilter[]{new QFilter("id", QCP.in, list)});
        // Computed before any branch because the sign check needs it true and the split check
        // needs it false; the exact rule is in PrepayInvoiceService.
        boolean isAllEmpty = this.prepayInvoiceService.isAllEmptyProject(selectRows);

        // Export is tested against the raw selection before the general empty check, so an export
        // with nothing selected gets its own message.
        if ("exportlist_expt".equals(((FormOperate) args.getSource()).getOperateKey())) {
            //导出前判空，前台未选择数据时不导出
            if (CollectionUtils.isEmpty(list)) {
                this.getView().showErrorNotification(ResManager.loadKDString("请选择要执行的数据。", "PrepayInputInvoiceListPlugin_8", "taxc-tcvat", new Object[0]));
                args.setCancel(true);
                return;
            }
        }

        // Any other operation with no rows loaded is cancelled without a message, except Refresh,
        // which must work with nothing selected. Example: pressing split with no selection stops
        // here silently.
        if (0 >= selectRows.length && !(args.getSource() instanceof Refresh)) {
            args.setCancel(true);
            return;
        }
        // Sign requires every row to be in one org and every row to be untagged; the org check
        // runs first, so a mixed-org selection never reaches the tag check.
        if (args.getSource() instanceof Donothing && BTN_SIGN_KEY.equals(((Donothing) args.getSource()).getOperateKey())) {
            //同组织
            boolean isSame = this.prepayInvoiceService.isSame(selectRows, "org");
            if (!isSame) {
                this.getView().showErrorNotification(ResManager.loadKDString("请勿跨组织选择数据。", "PrepayInputInvoiceListPlugin_0", "taxc-tcvat", new Object[0]));
                args.setCancel(true);
                return;
            }
            //所选数据均为未归集状态
            if (!isAllEmpty) {
                this.getView().showErrorNotification(ResManager.loadKDString("已有发票已归集至项目，请勿重复归集。", "PrepayInputInvoiceListPlugin_1", "taxc-tcvat", new Object[0]));
                args.setCancel(true);
                return;
            }
        } else if (args.getSource() instanceof Donothing && BTN_UNSIGN_KEY.equals(((Donothing) args.getSource()).getOperateKey())) {
            //所选数据存在未归集的发票时，不可取消归集
            if (Arrays.stream(selectRows).anyMatch(e -> null == e.getDynamicObject("project")) || Arrays.stream(selectRows).filter(e -> NO_PROJECT == e.getDynamicObject("project").getLong("id")).count() > 0) {
                this.getView().showErrorNotification(ResManager.loadKDString("所选择的数据未被归集至预缴项目，无需“取消归集”。", "PrepayInputInvoiceListPlugin_2", "taxc-tcvat", new Object[0]));
                args.setCancel(true);
                return;
            }

            // Uses the raw selection ids. An invoice already deducted in a prepayment application
            // keeps its project.
            if (this.prepayInvoiceService.isPushPrepayApplication(list)) {
                this.getView().showErrorNotification(ResManager.loadKDString("发票已在预缴申请单中扣除，不支持取消归集。", "PrepayInputInvoiceListPlugin_16", "taxc-tcvat", new Object[0]));
                args.setCancel(true);
                return;
            }

            //已标识分包的发票，取消分包前，不能取消归集
            List<String> splitList = this.prepayInvoiceService.containsSplit(selectRows);
            // The split mark must be cleared first; a single "true" among the selected rows blocks
            // the untag.
            if (!splitList.isEmpty() && splitList.contains(CONFIRM_SPLIT)) {
                this.getView().showErrorNotification(ResManager.loadKDString("所选择的发票“分包标识”=“是”，请先“取消分包”。", "PrepayInputInvoiceListPlugin_32", "taxc-tcvat", new Object[0]));
                args.setCancel(true);
                return;
            }
        } else if (args.getSource() instanceof Donothing && BTN_SPLIT_KEY.equals(((Donothing) args.getSource()).getOperateKey())) {
            //同项目
            boolean isSame = this.prepayInvoiceService.isSame(selectRows, "project");
            if (!isSame) {
                this.getView().showErrorNotification(ResManager.loadKDString("请选择相同的“预缴项目名称”的发票数据。", "PrepayInputInvoiceListPlugin_11", "taxc-tcvat", new Object[0]));
                args.setCancel(true);
                return;
            }
            //所选发票均未归集，请先归集项目
            if (isAllEmpty) {
                this.getView().showErrorNotification(ResManager.loadKDString("请将所选的发票“归集至项目”。", "PrepayInputInvoiceListPlugin_30", "taxc-tcvat", new Object[0]));
                args.setCancel(true);
                return;
            }
            //所选发票中已有分包标识为是的，不可再标识分包
            List<String> splitList = this.prepayInvoiceService.containsSplit(selectRows);
            if (!splitList.isEmpty() && splitList.contains(CONFIRM_SPLIT)) {
                // A single selected row gets a direct message; a batch gets advice to pick only
                // unsplit invoices. Both cases cancel.
                if (selectRows.length == 1) {//选中单行
                    this.getView().showErrorNotification(ResManager.loadKDString("所选择的发票已标识分包。", "PrepayInputInvoiceListPlugin_28", "taxc-tcvat", new Object[0]));
                    args.setCancel(true);
                    return;
                }
                this.getView().showErrorNotification(ResManager.loadKDString("部分发票已标识分包，批量选择发票时，请只选择未被“分包标识”的发票。", "PrepayInputInvoiceListPlugin_27", "taxc-tcvat", new Object[0]));
                args.setCancel(true);
                return;
            }

            //选择的数据中存在未被归集的发票，请先标识项目
            if (Arrays.stream(selectRows).filter(e -> NO_PROJECT == e.getDynamicObject("project").getLong("id")).count() > 0) {
                this.getView().showErrorNotification(ResManager.loadKDString("存在发票未进行项目标识，请先标识项目", "PrepayInputInvoiceListPlugin_7", "taxc-tcvat", new Object[0]));
                args.setCancel(true);
                return;
            }


            // Every row passed the same-project check, so the first row's project stands for all
            // of them.
            long prepayProjectId = selectRows[0].getDynamicObject("project").getLong("id");

            // The project must still be found in the project info table, and its split field must
            // equal "1" for splitting to be allowed.
            DynamicObject dynamicObject = QueryServiceHelper.queryOne(TCVAT_PREPAY_PROJECT_INFO, "split", new QFilter[]{new QFilter("id", QCP.equals, prepayProjectId)});
            if (null == dynamicObject) {
                this.getView().showErrorNotification(ResManager.loadKDString("请检查所选发票的项目是否为在用的预缴项目", "PrepayInputInvoiceListPlugin_12", "taxc-tcvat", new Object[0]));
                args.setCancel(true);
                return;
            }
            if (!"1".equals(dynamicObject.getString("split"))) {
                this.getView().showErrorNotification(ResManager.loadKDString("所选发票归属的项目不支持分包，如需分包，请到“预缴项目信息”重新选择“是否对外分包”。", "PrepayInputInvoiceListPlugin_13", "taxc-tcvat", new Object[0]));
                args.setCancel(true);
                return;
            }
        } else if (args.getSource() instanceof Donothing && BTN_CANCEL_SPLIT_KEY.equals(((Donothing) args.getSource()).getOperateKey())) {
            //同项目
            boolean isSame = this.prepayInvoiceService.isSame(selectRows, "project");
            if (!isSame) {
                this.getView().showErrorNotification(ResManager.loadKDString("请选择相同的“预缴项目名称”的发票数据。", "PrepayInputInvoiceListPlugin_11", "taxc-tcvat", new Object[0]));
                args.setCancel(true);
                return;
            }
            //所选发票须均已标识分包
            List<String> splitList = this.prepayInvoiceService.containsSplit(selectRows);

            // For one row, containing "true" is enough. For several rows every value must be
            // "true". Example: two rows returning ["true","false"] fail allMatch and are
            // cancelled.
            if (selectRows.length == 1 && !splitList.contains(CONFIRM_SPLIT)) {
                this.getView().showErrorNotification(ResManager.loadKDString("所选择发票未标识分包，无需取消分包。", "PrepayInputInvoiceListPlugin_31", "taxc-tcvat", new Object[0]));
                args.setCancel(true);
                return;
            }

            if (selectRows.length > 1 && !splitList.stream().allMatch(split -> CONFIRM_SPLIT.equals(split))) {
                this.getView().showErrorNotification(ResManager.loadKDString("所选择的发票存在未被标识分包的发票，请选择已被“分包标识”的发票。", "PrepayInputInvoiceListPlugin_33", "taxc-tcvat", new Object[0]));
                args.setCancel(true);
                return;
            }

            //按发票类型id筛选出需校验是否已在预缴申请单中扣除的发票
            List<Object> idList = Arrays.stream(selectRows).filter(e -> 961639304377984000L == e.getDynamicObject("invoice_type").getLong("id")
                            || 961640097369875456L == e.getDynamicObject("invoice_type").getLong("id")
                            || 961634333825754112L == e.getDynamicObject("invoice_type").getLong("id")
                            || 961639799666521088L == e.getDynamicObject("invoice_type").getLong("id")
                            || 1376129501813207040L == e.getDynamicObject("invoice_type").getLong("id")
                            || 1376129725579325440L == e.getDynamicObject("invoice_type").getLong("id")).map(e -> e.getLong("id"))
                    .collect(Collectors.toList());
            // Only rows whose invoice type id is one of the six listed ids are sent to this check;
            // other rows skip it. If none match, an empty list is passed.
            if (this.prepayInvoiceService.isPushPrepayApplication(idList)) {
                this.getView().showErrorNotification(ResManager.loadKDString("发票已在预缴申请单中扣除，不支持取消分包。", "PrepayInputInvoiceListPlugin_17", "taxc-tcvat", new Object[0]));
                args.setCancel(true);
                return;
            }

        }
    }


    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        // Selection is read again here because afterDoOperation runs as a separate event from the
        // checks above.
        BillList billlist = this.getControl("billlistap");
        List<Object> list = billlist.getSelectedRows()
                .stream().map(ListSelectedRow::getPrimaryKeyValue).collect(Collectors.toList());
        if (args.getSource() instanceof Donothing && BTN_SIGN_KEY.equals(((Donothing) args.getSource()).getOperateKey())) {

            //弹出预缴项目信息列表
            ListShowParameter parameter = ShowFormHelper.createShowListForm(TCVAT_PREPAY_PROJECT_INFO, false, 0);
            //只显示所选发票所属组织下未关闭的预缴项目
            DynamicObjectCollection selectRows = QueryServiceHelper.query("tcvat_prepay_in_invoice", "org,org.id,project", new QFilter[]{new QFilter("id", QCP.in, list)});
            // The checks made sure every row shares one org, so this list usually repeats one id;
            // QCP.in tolerates the repeats.
            List<Long> ids = selectRows.stream().map(e -> e.getLong("org.id")).collect(Collectors.toList());
            // Only projects of the selected org whose projectstatus is not "close" are offered in
            // the picker.
            QFilter orgFilter = new QFilter("org", QCP.in, ids).and("projectstatus", QCP.not_equals, "close");
            ListFilterParameter filterParameter = new ListFilterParameter(Collections.singletonList(orgFilter), null);
            parameter.setListFilterParameter(filterParameter);
            // The tag itself is written later in closedCallBack, keyed by BTN_SIGN_KEY.
            parameter.setCloseCallBack(new CloseCallBack(this, BTN_SIGN_KEY));
            this.getView().showForm(parameter);

        } else if (args.getSource() instanceof Donothing && BTN_UNSIGN_KEY.equals(((Donothing) args.getSource()).getOperateKey())) {
            // Nothing is written here; the untag waits for a Yes in confirmCallBack.
            ConfirmCallBackListener confirmCallBackListener = new ConfirmCallBackListener("cancelprojectsign", this);
            this.getView().showConfirm(ResManager.loadKDString("取消归集后，所选数据的预缴项目名称将被清空，请确认取消归集吗？", "PrepayInputInvoiceListPlugin_4", "taxc-tcvat", new Object[0]), MessageBoxOptions.OKCancel, confirmCallBackListener);
        } else if (args.getSource() instanceof Donothing && BTN_SPLIT_KEY.equals(((Donothing) args.getSource()).getOperateKey())) {
            // Split writes at once with no confirmation, passing the type, code, number and serial
            // number of each selected row to setInvoiceSplit.
            DynamicObjectCollection selectRows = QueryServiceHelper.query("tcvat_prepay_in_invoice", "invoice_type,invoice_code,invoice_no,serial_no", new QFilter[]{new QFilter("id", QCP.in, list)});
            this.prepayInvoiceService.setInvoiceSplit(selectRows, CONFIRM_SPLIT);
            // Refreshed before the notification, so the list reloads and getData rebuilds
            // invoiceMap with the new split values.
            this.getView().invokeOperation("refresh");
            this.getView().showSuccessNotification(ResManager.loadKDString("操作成功", "PrepayInputInvoiceListPlugin_5", "taxc-tcvat", new Object[0]));
            OperatorDialogUtils.operateDialog("zzs", "tcvat_prepay_in_invoice", ResManager.loadKDString("分包标识", "PrepayInputInvoiceListPlugin_19", "taxc-tcvat", new Object[0]), ResManager.loadKDString("预缴项目进项发票分包标识成功", "PrepayInputInvoiceListPlugin_18", "taxc-tcvat", new Object[0]));
        } else if (args.getSource() instanceof Donothing && BTN_CANCEL_SPLIT_KEY.equals(((Donothing) args.getSource()).getOperateKey())) {
            // Like untag, cancel-split only asks here and writes in confirmCallBack.
            ConfirmCallBackListener confirmCallBackListener = new ConfirmCallBackListener(BTN_CANCEL_SPLIT_KEY, this);
            this.getView().showConfirm(ResManager.loadKDString("取消分包后，所选数据的分包标识将被清空，确认取消分包吗？", "PrepayInputInvoiceListPlugin_10", "taxc-tcvat", new Object[0]), MessageBoxOptions.OKCancel, confirmCallBackListener);
        }
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent evt) {
        String itemKey = evt.getActionId();
        if (BTN_SIGN_KEY.equals(itemKey)) {
            ListSelectedRowCollection returnData = (ListSelectedRowCollection) evt.getReturnData();
            // returnData is null when the picker is closed without a choice; nothing is then
            // changed.
            if (null != returnData) {
                // Only the first returned row is used; its id and name are read back from the
                // project info table.
                DynamicObject prepayProject = QueryServiceHelper.queryOne(TCVAT_PREPAY_PROJECT_INFO, "id,name", new QFilter[]{new QFilter("id", QCP.equals, returnData.get(0).getPrimaryKeyValue())});
                BillList billlist = this.getControl("billlistap");
                // The list selection is read at callback time, so the invoices tagged are the ones
                // selected when the picker closes.
                List<Object> list = billlist.getSelectedRows()
                        .stream().map(ListSelectedRow::getPrimaryKeyValue).collect(Collectors.toList());

                prepayInvoiceService.updateInvoiceOfProject(list, prepayProject.getLong("id"));
                //更新成功
                this.getView().showSuccessNotification(ResManager.loadKDString("操作成功", "PrepayInputInvoiceListPlugin_5", "taxc-tcvat", new Object[0]));
                // The project name read above is put into the log text through the %1$s
                // placeholder.
                OperatorDialogUtils.operateDialog("zzs", "tcvat_prepay_in_invoice", ResManager.loadKDString("归集至项目", "PrepayInputInvoiceListPlugin_24", "taxc-tcvat", new Object[0]), String.format(ResManager.loadKDString("预缴项目进项发票归集至项目【%1$s】成功", "PrepayInputInvoiceListPlugin_25", "taxc-tcvat", new Object[0]), prepayProject.getString("name")));
                this.getView().invokeOperation("refresh");
            }
        }
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {

        if ("cancelprojectsign".equals(messageBoxClosedEvent.getCallBackId())) {
            // Only a Yes result proceeds; any other answer leaves the data unchanged.
            if (messageBoxClosedEvent.getResult().equals(MessageBoxResult.Yes)) {
                BillList billlist = this.getControl("billlistap");
                List<Object> list = billlist.getSelectedRows()
                        .stream().map(ListSelectedRow::getPrimaryKeyValue).collect(Collectors.toList());
                // Writing NO_PROJECT (0) removes the tag, and 0 is also what the unsign and split
                // checks treat as untagged.
                this.prepayInvoiceService.updateInvoiceOfProject(list, NO_PROJECT);
                //更新成功
                this.getView().showSuccessNotification(ResManager.loadKDString("取消成功", "PrepayInputInvoiceListPlugin_6", "taxc-tcvat", new Object[0]));

                OperatorDialogUtils.operateDialog("zzs", "tcvat_prepay_in_invoice", ResManager.loadKDString("取消归集", "PrepayInputInvoiceListPlugin_20", "taxc-tcvat", new Object[0]), ResManager.loadKDString("预缴项目进项发票取消归集成功", "PrepayInputInvoiceListPlugin_21", "taxc-tcvat", new Object[0]));
                this.getView().invokeOperation("refresh");
            }
        } else if (BTN_CANCEL_SPLIT_KEY.equals(messageBoxClosedEvent.getCallBackId())) {
            if (messageBoxClosedEvent.getResult().equals(MessageBoxResult.Yes)) {

                BillList billlist = this.getControl("billlistap");
                List<Object> list = billlist.getSelectedRows()
                        .stream().map(ListSelectedRow::getPrimaryKeyValue).collect(Collectors.toList());

                // Rows are re-read by id so that setInvoiceSplit receives their serial numbers.
                DynamicObjectCollection selectRows = QueryServiceHelper.query("tcvat_prepay_in_invoice", "serial_no", new QFilter[]{new QFilter("id", QCP.in, list)});
                this.prepayInvoiceService.setInvoiceSplit(selectRows, CANCEL_SPLIT);
                this.getView().showSuccessNotification(ResManager.loadKDString("取消成功", "PrepayInputInvoiceListPlugin_6", "taxc-tcvat", new Object[0]));

                OperatorDialogUtils.operateDialog("zzs", "tcvat_prepay_in_invoice", ResManager.loadKDString("取消分包", "PrepayInputInvoiceListPlugin_22", "taxc-tcvat", new Object[0]), ResManager.loadKDString("预缴项目进项发票取消分包成功", "PrepayInputInvoiceListPlugin_23", "taxc-tcvat", new Object[0]));
                // The refresh triggers a new page fetch, which rebuilds invoiceMap so the split
                // column shows the cleared value.
                this.getView().invokeOperation("refresh");
            }
        }
    }
}
