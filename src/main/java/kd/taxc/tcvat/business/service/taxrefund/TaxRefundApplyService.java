/*
 * Writes a refund-handling progress code (bljd) to three places: downstream refund-info records
 * built from application bills, the org-period VAT declare report, and the refund account.
 * sendTaxRefundInfo saves its own records. updateDeclareReport and updateTaxRefund only change
 * loaded objects and add them to lists the caller saves. getRefundByApplyNo matches an application
 * to its refund info by bill number, and load fetches records by exact org, skssqq and skssqz.
 */
package kd.taxc.tcvat.business.service.taxrefund;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Objects;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.taxc.bdtaxr.common.declare.helper.DeclareServiceHelper;
import kd.taxc.bdtaxr.common.dto.TaxResult;
import kd.taxc.bdtaxr.common.util.date.DateUtils;
import kd.taxc.tcvat.business.service.jzjt.JzjtService;

/**
 * 留抵退税申请服务：退税办理进度回写下游退税信息、增值税申报表和退税台账
 */
public class TaxRefundApplyService {

    private static final String TAX_REFUND_INFO = "tpo_tax_refund_info";
    private static final String DECLARE_REPORT = "tcvat_nsrxx";
    private static final String TAX_REFUND_ACCOUNT = "tcvat_tax_refund_manage_a";

    /**
     * Used only to resolve the tax office when a new refund-info record is built.
     */
    private JzjtService jzjtService = new JzjtService();

    /**
     * 推送退税办理进度到下游退税信息：已退税(yts)时退税状态为已退税、实退金额为应退金额，其他进度为未退税；
     * 已申请(ysq)或已退税的申请表尚无退税信息时新增
     */
    public void sendTaxRefundInfo(String bljd, DynamicObject[] applys, TaxResult<List<DynamicObject>> refunds) {
        // Holds both updated and newly built refund records, so one save call handles the whole
        // batch; skipped applications add nothing.
        List<DynamicObject> saveList = new ArrayList<>(applys.length);
        for (DynamicObject apply : applys) {
            DynamicObject refund = getRefundByApplyNo(apply.getString("billno"), refunds);
            // Requires at least one entry row on each application; amounts come only from the
            // first row.
            DynamicObject entry = apply.getDynamicObjectCollection("entryentity").get(0);
            // The refundable amount is the sum of the two requested fields, e.g. 800.00 + 200.00
            // gives 1000.00.
            BigDecimal refundable = entry.getBigDecimal("bqsqthdclldse").add(entry.getBigDecimal("bqsqthdzlldse"));
            if (Objects.isNull(refund)) {
                // Without existing refund info, only ysq and yts create a record; any other
                // progress code skips the application.
                if (!"ysq".equals(bljd) && !"yts".equals(bljd)) {
                    continue;
                }
                Long orgId = apply.getDynamicObject("org").getLong("id");
                refund = BusinessDataServiceHelper.newDynamicObject(TAX_REFUND_INFO);
                // The bill number comes from the declare-number generator, keyed on the org id as
                // text.
                refund.set("billno", DeclareServiceHelper.generateSBBNo(TAX_REFUND_INFO, String.valueOf(orgId)));
                refund.set("billstatus", "C");
                refund.set("org", orgId);
                refund.set("startdate", apply.getDate("skssqq"));
                refund.set("enddate", apply.getDate("skssqz"));
                refund.set("taxcategory", 1L);
                refund.set("currency", 1L);
                refund.set("taxoffice", jzjtService.getTaxoffice(orgId));
                refund.set("declaretype", "tcvat_taxrefund");
                // declarenum holds the application bill number, which getRefundByApplyNo matches
                // on. A later run whose refunds include this record updates it instead of building
                // another.
                refund.set("declarenum", apply.getString("billno"));
                refund.set("datasource", "0");
                refund.set("isvoucher", "0");
                refund.set("createtime", new Date());
            }
            // Existing and new records are updated alike. yts sets the actual amount to the
            // refundable amount and status 1; every other code sets zero and status 0.
            boolean yts = "yts".equals(bljd);
            refund.set("refundableamount", refundable);
            refund.set("actualrefundamount", yts ? refundable : BigDecimal.ZERO);
            refund.set("taxrefundstatus", yts ? "1" : "0");
            refund.set("modifytime", new Date());
            saveList.add(refund);
        }
        // A single save for the batch, after every application has been processed.
        SaveServiceHelper.save(saveList.toArray(new DynamicObject[0]));
    }

    /**
     * 回写组织所属期增值税申报表的退税办理进度，申报表加入 declareReportList 由调用方保存
     */
    public void updateDeclareReport(String bljd, List<DynamicObject> declareReportList, Long orgId, Date skssqq, Date skssqz) {
        // Every report matching the org and the exact period start and end is changed in memory
        // only.
        for (DynamicObject report : load(DECLARE_REPORT, "tsbljd", orgId, skssqq, skssqz)) {
            report.set("tsbljd", bljd);
            declareReportList.add(report);
        }
    }

    /**
     * 回写组织所属期退税台账的退税办理进度及转已退税时间，台账加入 taxRefundAccountList 由调用方保存
     */
    public void updateTaxRefund(String bljd, List<DynamicObject> taxRefundAccountList, Long orgId, Date skssqq, Date skssqz) {
        for (DynamicObject account : load(TAX_REFUND_ACCOUNT, "tsbljd,zytssj", orgId, skssqq, skssqz)) {
            account.set("tsbljd", bljd);
            // zyts stamps the current date as formatted text, wsq and ysq clear it, and any other
            // code leaves zytssj as it was.
            if ("zyts".equals(bljd)) {
                account.set("zytssj", DateUtils.format(new Date()));
            }
            if ("wsq".equals(bljd) || "ysq".equals(bljd)) {
                account.set("zytssj", null);
            }
            taxRefundAccountList.add(account);
        }
    }

    /**
     * 下游退税信息中申报表编号为 billNo 的一条，查询失败或没有时为 null
     */
    public DynamicObject getRefundByApplyNo(String billNo, TaxResult<List<DynamicObject>> refunds) {
        // A failed result or null data is treated as an empty list, so the method returns null
        // instead of throwing.
        List<DynamicObject> data = refunds.isSuccess() && refunds.getData() != null ? refunds.getData() : Collections.emptyList();
        // The first match wins when several records share a declarenum. Objects.equals lets a null
        // billNo match a null declarenum.
        return data.stream().filter(refund -> Objects.equals(billNo, refund.getString("declarenum"))).findFirst().orElse(null);
    }

    private DynamicObject[] load(String entity, String fields, Long orgId, Date skssqq, Date skssqz) {
        // id, org and both period fields are always selected, with the caller's fields appended
        // after a comma. fields must therefore be a non-empty, comma-separated list.
        return BusinessDataServiceHelper.load(entity, "id,org,skssqq,skssqz," + fields, new QFilter[]{new QFilter("org", "=", orgId),
                new QFilter("skssqq", "=", skssqq), new QFilter("skssqz", "=", skssqz)});
    }
}
