/*
 * Checks and updates prepay ledger invoices (tcvat_prepay_in_invoice) against the underlying
 * invoices, which are kept in three entities: ordinary, special and electric. Every link between
 * them goes through serial_no. Serial numbers taken from ledger or selected rows are matched in
 * all three invoice tables, and the results are merged. Read-only checks use QueryServiceHelper.
 * Updates load full objects with BusinessDataServiceHelper, change them in memory and save them
 * together inside one transaction handle. The class keeps no instance state.
 */
package kd.taxc.tcvat.business.service.prepay.invoice;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Optional;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

public class PrepayInvoiceService {
    /**
     * Entity names of the three underlying invoice tables; each serial-number lookup in this class
     * queries all three and concatenates the results.
     */
    public static final String RIM_INV_ORDINARY = "rim_inv_ordinary";
    public static final String RIM_INV_SPECIAL = "rim_inv_special";
    public static final String RIM_INV_ELECTRIC = "rim_inv_electric";
    /**
     * Ledger invoice entity; its rows carry the project and the serial_no that links them to the
     * underlying tables.
     */
    public static final String RIM_INVOICE = "tcvat_prepay_in_invoice";
    /**
     * Prepay application entity, whose deductentry rows reference underlying invoices either by id
     * or by code, number and type.
     */
    private static final String TCVAT_PREPAY_APPLICATION = "tcvat_prepay_application";
    /**
     * Declaration bill entity, matched through declareserialno against the declarenumber values of
     * applications.
     */
    private static final String TCVAT_PREPAY_DECLARE_BILL = "tcvat_prepay_declare_bill";

    /**
     * 是否全部项目都为空
     *
     * @param selectRows 传入入参
     * @return 判定结果
     */
    public boolean isAllEmptyProject(DynamicObject[] selectRows) {
        // Rows without a project contribute null to the list.
        List<DynamicObject> projects = Arrays.stream(selectRows).map(e -> e.getDynamicObject("project")).collect(Collectors.toList());
        // True only when every row has a null project; an empty array also gives true, because a
        // count of 0 equals a size of 0.
        if (projects.stream().filter(e -> e == null).count() == projects.size()) {
            return true;
        }
        return false;
    }


    /**
     * 指定字段是否全部为同一对象或都为空
     *
     * @param selectRows 传入入参
     * @param key 比较的字段
     * @return 判定结果
     */
    public boolean isSame(DynamicObject[] selectRows,String key) {
        List<DynamicObject> projects = Arrays.stream(selectRows).map(e -> e.getDynamicObject(key)).collect(Collectors.toList());
        // The all-null case also covers an empty array, and returning here keeps get(0) below from
        // running on an empty list.
        if (projects.stream().filter(e -> e == null).count() == projects.size()) {
            return true;
        }
        // A missing object is mapped to id 0 and compared like any other id. For example, ids [5,
        // 5, null] give firstId 5 and then 0 on the third row, so the result is false.
        long firstId = projects.get(0) == null ? 0 : projects.get(0).getLong("id");
        for (DynamicObject project : projects) {
            long rowId;
            if(project==null){
                rowId = 0;
            }else{
                rowId = project.getLong("id");
            }
            if (firstId != rowId) {
                return false;
            }
        }
        return true;
    }

    /**
     * 查询底层发票的拆分标记
     *
     * @param selectRows 传入入参
     * @return 拆分标记列表
     */
    public List<String> containsSplit(DynamicObject[] selectRows){
        // Returns the split values of every matched invoice, in the order special, ordinary,
        // electric; duplicates are kept and the result carries no link back to the row it came
        // from.
        List<String> serials = Arrays.stream(selectRows).map(e-> e.getString("serial_no")).collect(Collectors.toList());
        DynamicObjectCollection specialInvoices = QueryServiceHelper.query(RIM_INV_SPECIAL, "split",
                new QFilter[] {new QFilter("serial_no", "in", serials)});
        DynamicObjectCollection ordinaryInvoices = QueryServiceHelper.query(RIM_INV_ORDINARY, "split",
                new QFilter[] {new QFilter("serial_no", "in", serials)});
        DynamicObjectCollection electricInvoices = QueryServiceHelper.query(RIM_INV_ELECTRIC, "split",
                new QFilter[] {new QFilter("serial_no", "in", serials)});

        ArrayList<String> splitList = new ArrayList<String>();
        splitList.addAll(specialInvoices.stream().map(e->e.getString("split")).collect(Collectors.toList()));
        splitList.addAll(ordinaryInvoices.stream().map(e->e.getString("split")).collect(Collectors.toList()));
        splitList.addAll(electricInvoices.stream().map(e->e.getString("split")).collect(Collectors.toList()));
        return splitList;
    }

    /**
     * 设置拆分标记
     *
     * @param selectRows 传入入参
     * @param splitFlag 拆分标记
     */
    public void setInvoiceSplit(DynamicObjectCollection selectRows,String splitFlag){
        // Only the listed fields are loaded, so split must stay in the field list for the set and
        // save below to persist it.
        List<String> invoiceList = selectRows.stream().map(e -> e.getString("serial_no")).collect(Collectors.toList());
        DynamicObject[] ordinaryInvoices =
                BusinessDataServiceHelper.load(RIM_INV_ORDINARY, "invoice_code,invoice_no,invoice_type,split",
                        new QFilter[] {new QFilter("serial_no", "in", invoiceList)});
        DynamicObject[] specialInvoices = BusinessDataServiceHelper.load(RIM_INV_SPECIAL,
                "invoice_code,invoice_no,invoice_type,split", new QFilter[] {new QFilter("serial_no", "in", invoiceList)});
        DynamicObject[] electricInvoices = BusinessDataServiceHelper.load(RIM_INV_ELECTRIC,
                "invoice_code,invoice_no,invoice_type,split", new QFilter[] {new QFilter("serial_no", "in", invoiceList)});
        Arrays.stream(ordinaryInvoices).forEach(invoice -> invoice.set("split", splitFlag));
        Arrays.stream(specialInvoices).forEach(invoice -> invoice.set("split", splitFlag));
        Arrays.stream(electricInvoices).forEach(invoice -> invoice.set("split", splitFlag));
        // The three saves share one transaction handle; any failure marks it for rollback and
        // rethrows the original throwable, so the tables are rolled back together rather than left
        // half updated.
        try (TXHandle h = TX.required()) {
            try {
                SaveServiceHelper.save(ordinaryInvoices);
                SaveServiceHelper.save(specialInvoices);
                SaveServiceHelper.save(electricInvoices);
                // 后续代码的事务会在handle.close()调用结束后提交
            } catch (Throwable e) {
                h.markRollback();
                throw e;
            }
        }
    }

    /**
     * 跟新预缴台账发票的项目
     *
     * @param list 传入入参
     * @param prepayProject 项目id
     */
    public void updateInvoiceOfProject(List<Object> list,long prepayProject){
        //跟新预缴台账发票的项目
        DynamicObject[] invoiceList =
                BusinessDataServiceHelper.load(RIM_INVOICE, "project,serial_no", new QFilter[] {new QFilter("id", "in", list)});
        // Every loaded ledger invoice gets the same project id, whatever project it had before.
        Arrays.stream(invoiceList).forEach(invoice -> invoice.set("project", prepayProject));

        //跟新底层关联发票的可抵扣额,剩余可抵扣额
        List<String> serialnoList =
                Arrays.stream(invoiceList).map(invoice -> invoice.getString("serial_no")).collect(Collectors.toList());
        // Underlying invoices are prepared for deduction with the ledger rows' serial numbers
        // before anything is saved.
        DynamicObject[] ordinary = initInvoiceDeduct(RIM_INV_ORDINARY, serialnoList);
        DynamicObject[] special = initInvoiceDeduct(RIM_INV_SPECIAL, serialnoList);
        DynamicObject[] electric = initInvoiceDeduct(RIM_INV_ELECTRIC, serialnoList);
        
        //保存
        try (TXHandle h = TX.requiresNew()) {
            try {
                // The ledger rows are saved first, then the three underlying tables, all inside
                // the same handle.
                SaveServiceHelper.save(invoiceList);
                SaveServiceHelper.save(ordinary);
                SaveServiceHelper.save(special);
                SaveServiceHelper.save(electric);
                // 后续代码的事务会在handle.close()调用结束后提交
            } catch (Throwable e) {
                h.markRollback();
                throw new RuntimeException(e);
            }
        }
    }

    /**
     * 初始化底层发票的可抵扣额,剩余可抵扣额
     *
     * @param invoiceTable 传入入参
     * @param serialnoList 发票流水号
     * @return 加载的底层发票
     */
    public DynamicObject[] initInvoiceDeduct(String invoiceTable,List<String> serialnoList){
        // The fields are loaded so the filter can read them and the two deduct fields can be
        // written back.
        DynamicObject[] subInvoice = BusinessDataServiceHelper.load(invoiceTable,
                "total_amount, total_deduct, avail_deduct, remain_deduct",
                new QFilter[] {new QFilter("serial_no", "in", serialnoList)});
        // Null amounts count as zero. An invoice is selected only when total_deduct and
        // remain_deduct are both zero and total_amount is non-zero. For example, total 100 with 0
        // and 0 is selected and both deduct fields become 100; total 100 with remain 40 is left
        // alone, and so is total 0.
        Arrays.stream(subInvoice).filter(e -> {
            BigDecimal totalAmount =
                    Optional.ofNullable(e.getBigDecimal("total_amount")).orElse(BigDecimal.ZERO);
            BigDecimal totalDeduct =
                    Optional.ofNullable(e.getBigDecimal("total_deduct")).orElse(BigDecimal.ZERO);
            BigDecimal remainDeduct =
                    Optional.ofNullable(e.getBigDecimal("remain_deduct")).orElse(BigDecimal.ZERO);
            if (totalDeduct.compareTo(BigDecimal.ZERO) == 0 && remainDeduct.compareTo(BigDecimal.ZERO) == 0) {
                // 只处理抵扣额与剩余可抵扣额均为零且总额非零的发票
                if (totalAmount.compareTo(totalDeduct.add(remainDeduct)) != 0) {
                    return true;
                }
            }
            return false;
        }).forEach(e -> {
            // avail_deduct可抵扣额初始化为原始总额
            e.set("avail_deduct", Optional.ofNullable(e.getBigDecimal("total_amount")).orElse(BigDecimal.ZERO));
            // remain_deduct剩余可抵扣额初始化为原始总额
            e.set("remain_deduct", Optional.ofNullable(e.getBigDecimal("total_amount")).orElse(BigDecimal.ZERO));
        });
        // The whole loaded array is returned, including untouched invoices, and the caller saves
        // all of them.
        return subInvoice;
    }

    /**
     * 是否存在表单申报中的台账
     *
     * @param selectRows 传入入参
     * @return 判定结果
     */
    public boolean existPrepayDeclare(DynamicObject[] selectRows) {
        // Collects declaration numbers of applications that reference any selected invoice; the
        // set removes duplicates across rows.
        HashSet<String> declarenumberSet = new HashSet<String>();
        Arrays.stream(selectRows).forEach(e -> {
            // One application query runs per row. Its filter matches code, number and type id, so
            // invoice_type must be set on each row or getLong fails.
            QFilter invoiceCodeFilter = new QFilter("deductentry.dinvoicecode", "=", e.getString("invoice_code"));
            QFilter invoiceNoFilter = new QFilter("deductentry.dinvoiceno", "=", e.getString("invoice_no"));
            QFilter invoiceTypeFilter =
                    new QFilter("deductentry.dinvoicetype.id", "=", e.getDynamicObject("invoice_type").getLong("id"));
            DynamicObjectCollection collection = QueryServiceHelper.query(TCVAT_PREPAY_APPLICATION,
                    "declarenumber", new QFilter[] {invoiceCodeFilter, invoiceNoFilter, invoiceTypeFilter});
            if (!collection.isEmpty()) {
                collection.stream().forEach(c -> declarenumberSet.add(c.getString("declarenumber")));
            }
        });
        QFilter q1 = new QFilter("declareserialno", "in", declarenumberSet);
        // Only declarations in the editing, declared or importing status count as in progress.
        QFilter q2 = new QFilter("declarestatus", "in", Arrays.asList("editing","declared","importing"));
        return QueryServiceHelper.exists(TCVAT_PREPAY_DECLARE_BILL, new QFilter[] {q1,q2});

    }

    /**
     * 台账发票对应的底层发票是否已被预缴申请引用
     *
     * @param pkIdList 台账发票id
     * @return 判定结果
     */
    public boolean isPushPrepayApplication(List<Object> pkIdList) {
        // Follows ledger ids to serial numbers, then to underlying invoice ids in all three
        // tables, then checks whether any application deduct entry points at one of those ids.
        DynamicObjectCollection main = QueryServiceHelper.query(RIM_INVOICE, "serial_no", new QFilter[] {new QFilter("id", "in", pkIdList)});
        List<String> serialnoList = main.stream().map(e->e.getString("serial_no")).collect(Collectors.toList());

        DynamicObjectCollection ordinary = QueryServiceHelper.query(RIM_INV_ORDINARY, "id", new QFilter[] {new QFilter("serial_no", "in", serialnoList)});
        DynamicObjectCollection special = QueryServiceHelper.query(RIM_INV_SPECIAL, "id", new QFilter[] {new QFilter("serial_no", "in", serialnoList)});
        DynamicObjectCollection electric = QueryServiceHelper.query(RIM_INV_ELECTRIC, "id", new QFilter[] {new QFilter("serial_no", "in", serialnoList)});

        ArrayList<Long> list = new ArrayList<Long>();
        ordinary.stream().forEach(e -> list.add(e.getLong("id")));
        special.stream().forEach(e -> list.add(e.getLong("id")));
        electric.stream().forEach(e -> list.add(e.getLong("id")));
        return QueryServiceHelper.exists(TCVAT_PREPAY_APPLICATION, new QFilter[] {new QFilter("deductentry.dinvoiceid", "in", list)});
    }
}
