/*
 * Reverses approval of a tax refund application in three stages. First, a validator asks the tpo
 * service to delete the downstream refund info for the bills. If that delete fails, it rejects
 * bills whose refund is already refunded or vouchered, and bills the service reports as failed.
 * Inside the transaction, the first entry row is reset to "wsq". After the transaction, for each
 * bill that succeeded, the refund ledger records of the same org and period go through the
 * write-back delete, the declare report is updated and an update message is sent.
 */
package kd.taxc.tcvat.opplugin.declare.apply;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.AfterOperationArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.util.CollectionUtils;
import kd.taxc.bdtaxr.common.dto.TaxResult;
import kd.taxc.bdtaxr.common.helper.tpo.refund.TaxRefundServiceHelper;
import kd.taxc.bdtaxr.common.mq.taxrefund.TaxRefundMQEvent;
import kd.taxc.bdtaxr.common.mq.taxrefund.TaxRefundMQSender;
import kd.taxc.bdtaxr.common.mq.taxrefund.TaxRefundMQType;
import kd.taxc.tcvat.business.service.taxrefund.TaxRefundApplyService;
import kd.taxc.tcvat.business.service.taxrefund.WriteBackToAccountService;

public class TaxRefundApplyUnAuditOp extends AbstractOperationServicePlugIn {

    private TaxRefundApplyService taxRefundApplyService = new TaxRefundApplyService();

    /**
     * Adds bljd and zytssj to the loaded fields because beginOperationTransaction writes both on
     * the first entry row.
     */
    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        // 加载分录字段
        e.getFieldKeys().add("entryentity.bljd");
        e.getFieldKeys().add("entryentity.zytssj");
        super.onPreparePropertys(e);
    }

    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        super.onAddValidators(e);
        AbstractValidator validator = new AbstractValidator() {
            @Override
            public void validate() {
                // Any key other than unaudit leaves the bills unchecked.
                String operate = (String) operateMeta.get("key");
                // 反审核才校验
                if (!"unaudit".equals(operate)) {
                    return;
                }
                List<String> deleteNums =
                        Arrays.asList(dataEntities).stream().map(o -> o.getDataEntity().getString("billno")).collect(Collectors.toList());
                // The refund records are read before the delete call below, so the status checks
                // in the bill loop see them as they stood before deletion.
                TaxResult<List<DynamicObject>> refunds = TaxRefundServiceHelper.getTaxRefundByBillId(deleteNums, "tcvat_taxrefund", 1L);
                if (CollectionUtils.isNotEmpty(deleteNums)) {
                    // The delete runs during validation, before any bill is rejected. Its map
                    // carries a success flag and, on failure, a data list of failnum/errormsg
                    // pairs keyed by bill number.
                    Map<String, Object> deleResult = (Map) DispatchServiceHelper.invokeBizService("taxc", "tpo", "TaxRefundInfoService",
                            "deleteTaxRefundInfo", new Object[]{deleteNums});
                    if (!(Boolean) deleResult.get("success")) {
                        Map<String, String> result = new HashMap<>();
                        List<Map<String, String>> errors = (List) deleResult.get("data");
                        errors.forEach(one -> {
                            String failnum = one.get("failnum");
                            String errormsg = one.get("errormsg");
                            result.put(failnum, errormsg);
                        });
                        // Each bill is examined only after a failed delete. A refund whose
                        // taxrefundstatus or isvoucher equals "1" gets the fixed message.
                        // Otherwise the service's message for that bill number is attached if one
                        // was returned, and a bill with neither passes.
                        for (ExtendedDataEntity dataEntity : dataEntities) {
                            String billNo = dataEntity.getBillNo();
                            DynamicObject refund = taxRefundApplyService.getRefundByApplyNo(billNo, refunds);
                            if (Objects.nonNull(refund) && ("1".equals(refund.getString("taxrefundstatus")) || "1".equals(refund.getString("isvoucher")))) {
                                addFatalErrorMessage(dataEntity, String.format(ResManager.loadKDString("操作失败。申报表编号：%s 的下游退税信息为未退税或未生成凭证时才能操作。", "TaxRefundProcessOp_1", "taxc-tcvat", new Object[0]), billNo));
                            }
                            else {
                                if (Objects.nonNull(result.get(billNo))) {
                                    this.addFatalErrorMessage(dataEntity, result.get(billNo));
                                }
                            }
                        }
                    }
                }
            }
        };

        e.addValidator(validator);

    }

    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        String operateKey = e.getOperationKey();
        if ("unaudit".equals(operateKey)) {
            // 反审核时将首行分录的bljd重置为wsq，并清空zytssj
            DynamicObject[] objects = e.getDataEntities();
            Arrays.stream(objects).forEach(o -> {
                // Each bill must have at least one entry row, since get(0) is used without a size
                // check; only that first row is reset.
                o.getDynamicObjectCollection("entryentity").get(0).set("bljd", "wsq");
                o.getDynamicObjectCollection("entryentity").get(0).set("zytssj", null);

            });
        }

    }

    @Override
    public void afterExecuteOperationTransaction(AfterOperationArgs args) {
        String operateKey = args.getOperationKey();
        if ("unaudit".equals(operateKey)) {
            // 反审核成功的单据主键
            List<Object> pkValues = operationResult.getSuccessPkIds();
            // 申报表
            List<DynamicObject> declareReportList = new ArrayList<>(pkValues.size());
            // 退税台账
            List<DynamicObject> taxRefundAccountList = new ArrayList<>(pkValues.size());
            // Bills that failed validation are absent from getSuccessPkIds, so their ledger
            // records and report are left alone; an empty list skips both saves.
            if (!kd.bos.orm.util.CollectionUtils.isEmpty(pkValues)) {
                for (Object pkValue : pkValues) {
                    DynamicObject declare = BusinessDataServiceHelper.loadSingle(pkValue, billEntityType.getName());
                    // 组织
                    Long orgId = declare.getDynamicObject("org").getLong("id");
                    // 所属期起
                    Date skssqq = declare.getDate("skssqq");
                    // 所属期止
                    Date skssqz = declare.getDate("skssqz");

                    // Every ledger record with the same org and exactly the same period start and
                    // end matches. With zero matches the report is still updated and an empty
                    // message is sent.
                    DynamicObject[] dyos = BusinessDataServiceHelper.load("tcvat_tax_refund_manage_a"
                            , "billno,billstatus,creator,modifier,auditor,auditdate,modifytime,createtime,org,snmzcze,sshydl,skssqq,skssqz,nsxydj,clldse,ktsbl,bqrzxfdzpse,zzszyfpse,amount,bqsqthclldtse,startqmldse,bqksqthldtse,bqsqthzlldtse,sqthxm,ldtssqbbm,tsbljd,zytssj,tsqylx,zzssbbbh,bqdkhgzyjksse,bqjjskwspzse,bqsbdkjxsehj,bqmdtytse,sqmdsedjqs,sqldsets,dqxzkyytcdldtse,ldtsbqkce,sqjckyykcdldtse,jzxqkyykcdldtse,hgzyjksse,ljdkjjkwspzse,ljdkjxse,inputrate,bndzzsysxsehj,sndzzsysxsehj,qygm,summonth,bqksqthzlldse,bqksqthclldse,zlldtserq,id"
                            , new QFilter[]{new QFilter("org", "=", orgId),
                                    new QFilter("skssqq", "=", skssqq), new QFilter("skssqz", "=", skssqz)});
                    for (DynamicObject dyo : dyos) {
                        // 删除
                        WriteBackToAccountService.deleteData(dyo);
                        // Each record is kept after deleteData so all of them are saved together
                        // after the loop.
                        taxRefundAccountList.add(dyo);
                    }
                    // 回写申报表状态
                    taxRefundApplyService.updateDeclareReport("wsq", declareReportList, orgId, skssqq, skssqz);
                    TaxRefundMQSender.sendMQ(Stream.of(dyos).collect(Collectors.toList()),
                            TaxRefundMQType.TAX_REFUND.name(), TaxRefundMQEvent.UPDATE.name());
                }
                SaveServiceHelper.save(taxRefundAccountList.toArray(new DynamicObject[0]));
                SaveServiceHelper.save(declareReportList.toArray(new DynamicObject[0]));
            }
        }

    }
}
