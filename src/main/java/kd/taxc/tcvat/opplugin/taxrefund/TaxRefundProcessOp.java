/*
 * Changes the refund handling progress (bljd) on tcvat_tax_refund_apply bills, using the operation
 * key as the new progress. The validator looks up each bill's tcvat_taxrefund record by bill
 * number. It blocks the change when that record is already refunded or has a voucher and the
 * transition needs checking. It warns when the current progress is zyts or yts. In the
 * transaction, the bills are reloaded and the first entry's progress and its zytssj time are
 * updated. The bills are then saved together with the related declare report and refund account
 * records that TaxRefundApplyService collects.
 */
package kd.taxc.tcvat.opplugin.taxrefund;

import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.entity.validate.ErrorLevel;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.taxc.bdtaxr.common.dto.TaxResult;
import kd.taxc.bdtaxr.common.helper.tpo.refund.TaxRefundServiceHelper;
import kd.taxc.bdtaxr.common.util.date.DateUtils;
import kd.taxc.tcvat.business.service.taxrefund.TaxRefundApplyService;

import org.apache.commons.collections.CollectionUtils;

/**
 * 退税办理进度变更操作插件
 */
public class TaxRefundProcessOp extends AbstractOperationServicePlugIn {

    /**
     * Used only in the transaction, for sending refund info and collecting related records to
     * save.
     */
    private TaxRefundApplyService taxRefundApplyService = new TaxRefundApplyService();

    /**
     * The validator reads the first entry's bljd, and the transaction reads id, billno, org and
     * the period dates, so these fields must be loaded on the operation entities.
     */
    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        super.onPreparePropertys(e);
        e.getFieldKeys().add("entryentity.bljd");
        e.getFieldKeys().add("billno");
        e.getFieldKeys().add("org");
        e.getFieldKeys().add("skssqq");
        e.getFieldKeys().add("skssqz");
        e.getFieldKeys().add("templatetype");
        e.getFieldKeys().add("entryentity.bqsqthdzlldse");
        e.getFieldKeys().add("entryentity.bqsqthdclldse");
    }

    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        super.onAddValidators(e);

        e.addValidator(new AbstractValidator() {
            @Override
            public void validate() {
                String operateKey = this.getOperateKey();
                // Each selected bill is checked. Its bill number is used to look up the downstream
                // tcvat_taxrefund record.
                for (ExtendedDataEntity dataEntity : this.dataEntities) {
                    TaxResult<List<DynamicObject>> refunds = TaxRefundServiceHelper.getTaxRefundByBillId(Lists.newArrayList(dataEntity.getBillNo()),
                            "tcvat_taxrefund", 1L);


                    // A blocked bill gets a fatal error; any other bill whose current progress is
                    // zyts or yts gets only a warning and can continue.
                    if (isBlockedByRefund(operateKey, dataEntity, refunds)) {
                        this.addFatalErrorMessage(dataEntity, String.format(ResManager.loadKDString("操作失败。申报表编号：%s 的下游退税信息为未退税或未生成凭证时才能操作。",
                                "TaxRefundProcessOp_1", "taxc-tcvat", new Object[0]), dataEntity.getBillNo()));
                    } else {
                        // This is the progress stored before the operation, read from the first
                        // entry only.
                        String bljd = dataEntity.getDataEntity().getDynamicObjectCollection("entryentity").get(0).getString("bljd");
                        if ("zyts".equals(bljd) || "yts".equals(bljd)) {
                            this.addMessage(dataEntity,
                                    ResManager.loadKDString("办理状态变动，请检查是否需要调整申报表数据。", "TaxRefundProcessOp_0", "taxc-tcvat", new Object[0]),
                                    ErrorLevel.Warning);
                        }
                    }
                }
            }
        });
    }

    /**
     * 下游退税信息已退税或已生成凭证且需要判断时返回 true
     */
    private boolean isBlockedByRefund(String operateKey, ExtendedDataEntity dataEntity,
                              TaxResult<List<DynamicObject>> refunds) {
        // A failed lookup or an empty result never blocks, so bills without a downstream refund
        // record always pass.
        if (!refunds.isSuccess() || CollectionUtils.isEmpty(refunds.getData())) {
            return false;
        } else {
            // Only the first returned refund record is checked.
            DynamicObject data = refunds.getData().get(0);

            // Example: operateKey "wsq", bljd "ysq" and taxrefundstatus "1" make isNeedJudge true
            // and the status match, so the bill is blocked.
            if (this.isNeedJudge(operateKey, dataEntity.getDataEntity())
                    && ("1".equals(data.getString("taxrefundstatus")) || "1".equals(data.getString("isvoucher")))) {
                return true;
            } else {
                return false;
            }
        }
    }

    /**
     * Returns true when moving to wsq from any other progress, or to zyts or ysq from yts.
     * Example: operateKey "ysq" with bljd "zyts" gives false, so such a bill passes even if it was
     * refunded.
     */
    private boolean isNeedJudge(String operateKey, DynamicObject dataEntity) {
        String bljd = dataEntity.getDynamicObjectCollection("entryentity").get(0).getString("bljd");
        if ("wsq".equals(operateKey) && !"wsq".equals(bljd)) {
            return true;
        } else {
            return ("zyts".equals(operateKey) || "ysq".equals(operateKey)) && "yts".equals(bljd);
        }
    }

    /**
     * Runs inside the operation transaction, so the three saves below belong to it.
     */
    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        DynamicObject[] dataEntities = e.getDataEntities();
        List<Long> pkids = Arrays.stream(dataEntities).map(d -> d.getLong("id")).collect(Collectors.toList());
        String operationKey = e.getOperationKey();
        QFilter qFilter = new QFilter("id", "in", pkids);
        // The bills are reloaded with a full field list because the operation entities hold only
        // the prepared fields.
        DynamicObject[] applyDyos = BusinessDataServiceHelper.load("tcvat_tax_refund_apply",
                "billno,billstatus,auditor,templatetype,templateid,datatype,nsrsbh,nsrmc,taxtype,org,taxsystem,skssqq,skssqz,remarks,modifier,auditdate,createtime,modifytime,creator,type,generatebusinessdoc,entryentity.bqsqthdclldse,entryentity.bqsqthdzlldse,entryentity.sqthxm,entryentity.bljd,entryentity.zytssj,id,entryentity.id,entryentity.seq",
                new QFilter[]{qFilter});

        List<DynamicObject> updateList = new ArrayList<>(applyDyos.length);
        List<DynamicObject> declareReportList = new ArrayList<>(applyDyos.length);
        List<DynamicObject> taxRefundAccountList = new ArrayList<>(applyDyos.length);
        List<String> billNos = Arrays.asList(dataEntities).stream().map(o -> o.getString("billno")).collect(Collectors.toList());
        // Refund records are fetched once for the whole batch and passed to the service.
        TaxResult<List<DynamicObject>> refunds = TaxRefundServiceHelper.getTaxRefundByBillId(billNos, "tcvat_taxrefund", 1L);

        // Called before any progress is changed on the reloaded bills.
        taxRefundApplyService.sendTaxRefundInfo(operationKey, dataEntities, refunds);

        for (DynamicObject applyDyo : applyDyos) {
            DynamicObjectCollection entryentity = applyDyo.getDynamicObjectCollection("entryentity");
            DynamicObject entry = entryentity.get(0);
            // Operation keys double as progress codes (wsq, ysq, zyts, yts), so the key is stored
            // directly as the new progress.
            entry.set("bljd", operationKey);
            // zyts stamps the current formatted date, while wsq and ysq clear it; any other key,
            // such as yts, leaves zytssj unchanged.
            if ("zyts".equals(operationKey)) {
                entry.set("zytssj", DateUtils.format(new Date()));
            }
            if ("wsq".equals(operationKey) || "ysq".equals(operationKey)) {
                entry.set("zytssj", null);

            }
            updateList.add(applyDyo);

            Long org = applyDyo.getDynamicObject("org").getLong("id");
            Date skssqq = applyDyo.getDate("skssqq");
            Date skssqz = applyDyo.getDate("skssqz");
            // 处理更新退税办理进度后关联的其他数据源数据
            taxRefundApplyService.updateDeclareReport(operationKey, declareReportList, org, skssqq, skssqz);
            taxRefundApplyService.updateTaxRefund(operationKey, taxRefundAccountList, org, skssqq, skssqz);

        }

        // Bills, declare reports and refund accounts are saved in three separate calls; the last
        // two lists hold only what the service calls put in them.
        SaveServiceHelper.save(updateList.toArray(new DynamicObject[0]));
        SaveServiceHelper.save(declareReportList.toArray(new DynamicObject[0]));
        SaveServiceHelper.save(taxRefundAccountList.toArray(new DynamicObject[0]));

    }
}
