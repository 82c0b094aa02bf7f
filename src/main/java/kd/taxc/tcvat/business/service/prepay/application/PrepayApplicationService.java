/*
 * Supports the prepay application form. It loads special, ordinary and electronic invoices by id,
 * or only deductible ones, and concatenates them in that order. It sums an entry's amount field
 * and reads tax rates from the assist data. It lists invoice ids and canceled serial numbers
 * already used by other bills. It also credits this bill's saved deductions back onto loaded
 * invoices and checks the sales and deduction amounts, where a null result means the check passed
 * and text means an error message.
 */
package kd.taxc.tcvat.business.service.prepay.application;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.IFormView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.taxc.bdtaxr.common.util.number.BigDecimalUtil;
import kd.taxc.bdtaxr.common.util.string.StringUtil;
import kd.taxc.tcvat.business.dao.prepay.application.PrepayApplicationDao;
import kd.taxc.tcvat.business.service.prepay.invoice.PrepayInvoiceService;

/**
 * 预缴申请单：发票与扣除明细的查询、金额合计、税率和金额校验
 */
public class PrepayApplicationService {

    /** 税率辅助资料：number 为税费编码，分录 entryentity 的 zone 为项目所在地、fvalue1 为税率（%） */
    private static final String ASSIST_ENTITY = "tpo_tcvat_assist";
    /**
     * This order must match the order of the three id lists in queryInvoice, which pairs them by
     * index.
     */
    private static final String[] INVOICE_TABLES = {PrepayInvoiceService.RIM_INV_SPECIAL, PrepayInvoiceService.RIM_INV_ORDINARY,
            PrepayInvoiceService.RIM_INV_ELECTRIC};

    /**
     * Only used to load the saved deduct entries of a bill by bill number.
     */
    private PrepayApplicationDao prepayApplicationDao = new PrepayApplicationDao();

    /**
     * 按id查询专票、普票、电子发票
     */
    public static DynamicObjectCollection queryInvoiceData(List<Long> specialList, List<Long> ordinaryList, List<Long> electricList) {
        // Passes no extra filters, so the invoices are matched by id alone.
        return queryInvoice(specialList, ordinaryList, electricList);
    }

    /**
     * 可扣除的发票：已标识分包且剩余可扣除额大于0
     */
    public static DynamicObjectCollection queryDeductEntryData(List<Long> specialList, List<Long> ordinaryList, List<Long> electricList) {
        // Keeps only invoices marked as split with a remaining deductible amount above zero.
        return queryInvoice(specialList, ordinaryList, electricList, new QFilter("split", "=", "true"), new QFilter("remain_deduct", ">", BigDecimal.ZERO));
    }

    private static DynamicObjectCollection queryInvoice(List<Long> specialList, List<Long> ordinaryList, List<Long> electricList, QFilter... filters) {
        List<List<Long>> ids = Arrays.asList(specialList, ordinaryList, electricList);
        DynamicObjectCollection invoices = new DynamicObjectCollection();
        for (int i = 0; i < INVOICE_TABLES.length; i++) {
            // A new filter list per table stops the id filter of one table from being applied to
            // the next table's load.
            List<QFilter> all = new ArrayList<>(Arrays.asList(filters));
            all.add(new QFilter("id", "in", ids.get(i)));
            // The same fields are loaded from each table, so the rows can share one collection in
            // table order.
            invoices.addAll(Arrays.asList(BusinessDataServiceHelper.load(INVOICE_TABLES[i],
                    "id,invoice_type,invoice_code,invoice_no,invoice_date,saler_name,main_goods_name,invoice_amount,total_tax_amount,total_amount,"
                            + "total_deduct,avail_deduct,remain_deduct,remark", all.toArray(new QFilter[0]))));
        }
        return invoices;
    }

    /**
     * 分录某金额字段的合计
     */
    public static BigDecimal getSalesOrDeductionAmount(IFormView view, String entry, String field) {
        // An empty entry sums to zero; with rows 100 and 250.5 the result is 350.5.
        return view.getModel().getEntryEntity(entry).stream().map(row -> BigDecimalUtil.toBigDecimal(row.get(field)))
                .reduce(BigDecimal.ZERO, BigDecimal::add);
    }

    /**
     * 项目所在地适用的税率（%），没有时为null
     */
    public static BigDecimal getTaxRate(String code, String zone, Date startDate, Date endDate) {
        // With several matching entries, queryOne returns one row; the code and zone must both
        // match.
        DynamicObject rate = QueryServiceHelper.queryOne(ASSIST_ENTITY, "entryentity.fvalue1",
                new QFilter[]{new QFilter("number", "=", code), new QFilter("entryentity.zone", "=", zone)});
        // The rate is a percentage, such as 3 for 3%, not a fraction.
        return rate == null ? null : rate.getBigDecimal("entryentity.fvalue1");
    }

    /**
     * 税费编码的辅助资料（税率在 entryentity.fvalue1），没有时为null
     */
    public static DynamicObject queryAssistData(String code, Date startDate, Date endDate) {
        return QueryServiceHelper.queryOne(ASSIST_ENTITY, "entryentity.fvalue1", new QFilter[]{new QFilter("number", "=", code)});
    }

    /**
     * 百分比文本转小数，如"7.00%"为0.07，空为0
     */
    public static BigDecimal getRateAmount(String rate) {
        // Blank text, null included, gives zero.
        if (StringUtil.isBlank(rate)) {
            return BigDecimal.ZERO;
        }
        // "7.00%" becomes 7.00 / 100 = 0.07; the percent sign is optional.
        return new BigDecimal(rate.replace("%", "").trim()).divide(new BigDecimal(100));
    }

    /**
     * 其他预缴申请单已使用的销项发票id
     */
    public static List<Long> getExistData(long billId) {
        // Every bill except the given one is scanned; an id of 0 is dropped, and an id used on
        // several bills appears once for each use.
        return QueryServiceHelper.query(PrepayApplicationDao.TCVAT_PREPAY_APPLICATION, "salesentry.sinvoiceid",
                new QFilter[]{new QFilter("id", "!=", billId)}).stream().map(row -> row.getLong("salesentry.sinvoiceid"))
                .filter(id -> id != 0L).collect(Collectors.toList());
    }

    /**
     * 已作废（invoice_status为2）但已在预缴申请单中扣除的发票流水号
     */
    public static List<String> queryDeductedCanceledInvoiceSerialNo() {
        // The deduct entries of every bill are collected, with no bill excluded.
        List<Long> deducted = QueryServiceHelper.query(PrepayApplicationDao.TCVAT_PREPAY_APPLICATION, "deductentry.dinvoiceid", null).stream()
                .map(row -> row.getLong("deductentry.dinvoiceid")).collect(Collectors.toList());
        List<String> serialNos = new ArrayList<>();
        for (String table : INVOICE_TABLES) {
            // Each invoice table is checked for rows with status "2" among the deducted ids, and
            // serial numbers are added in table order.
            QueryServiceHelper.query(table, "serial_no", new QFilter[]{new QFilter("invoice_status", "=", "2"), new QFilter("id", "in", deducted)})
                    .forEach(row -> serialNos.add(row.getString("serial_no")));
        }
        return serialNos;
    }

    /**
     * 按单据编号查询已保存的扣除明细
     */
    public DynamicObjectCollection getDeductInvoiceCollection(String billno) {
        return prepayApplicationDao.loadApDeductEntityByBillno(billno);
    }

    /**
     * 本单已保存的扣除额不占用本单的可扣除额：从发票的累计扣除额中减去，加回剩余和可扣除额
     */
    public void deductentryHandle(String billno, DynamicObjectCollection invoiceCollection) {
        Map<Long, BigDecimal> saved = new HashMap<>();
        // Rows of this bill for the same invoice are summed first, so 120 and 80 become 200.
        getDeductInvoiceCollection(billno).forEach(row -> saved.merge(row.getLong("dinvoiceid"), BigDecimalUtil.toBigDecimal(row.get("dcurrentdeduct")), BigDecimal::add));
        for (DynamicObject invoice : invoiceCollection) {
            BigDecimal own = saved.get(invoice.getLong("id"));
            // Invoices this bill never deducted keep their loaded amounts.
            if (own == null) {
                continue;
            }
            // With a total of 500, remaining 300, available 300 and 200 saved on this bill, the
            // values become 300, 500 and 500.
            invoice.set("total_deduct", BigDecimalUtil.subtractObject(invoice.get("total_deduct"), own));
            invoice.set("remain_deduct", BigDecimalUtil.addObject(invoice.get("remain_deduct"), own));
            invoice.set("avail_deduct", BigDecimalUtil.addObject(invoice.get("avail_deduct"), own));
        }
    }

    /**
     * 计税依据（销售额减扣除额）不得小于下限
     */
    public String validDeductionAmount(BigDecimal taxbase, BigDecimal min) {
        // A null tax base is converted by toBigDecimal before the compare; only a base below min
        // returns the message.
        if (BigDecimalUtil.toBigDecimal(taxbase).compareTo(min) < 0) {
            return ResManager.loadKDString("分包扣除额不能大于本次应税销售额（含税）。", "PrepayApplicationService_0", "taxc-tcvat");
        }
        return null;
    }

    /**
     * 本次应税销售额不得小于销售明细的价税合计
     */
    public String validSalesAmount(BigDecimal invoiceAmount, BigDecimal salesAmount) {
        // The message is returned only when the sales amount is strictly below the invoice total;
        // if they are equal, null is returned.
        if (BigDecimalUtil.toBigDecimal(salesAmount).compareTo(BigDecimalUtil.toBigDecimal(invoiceAmount)) < 0) {
            return String.format(ResManager.loadKDString("本次应税销售额（含税）不能小于销售明细价税合计%s。", "PrepayApplicationService_1", "taxc-tcvat"),
                    invoiceAmount.toPlainString());
        }
        return null;
    }
}
