/*
 * Runs the general-taxpayer summary (ybhz) accounting pipeline for a TcvatEngineModel and clears
 * its output. deleteData calls the YBHZ entry's delete methods in turn for income, differences,
 * roll-out, deductions, jzjt input tax, tax reductions, added deductions, cell edit records and
 * wait data. runEngine runs every task group registered under zzsybnsr_ybhz in list order, each
 * task directly on the calling thread with the current request context and the model. It then runs
 * the added-deduction engine.
 */
package kd.taxc.tcvat.business.service.onekeygenerate.engine.ybhz;

import java.util.List;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.taxc.bdtaxr.common.onekeygenerate.IEngine;
import kd.taxc.bdtaxr.common.taxdeclare.engine.EngineTask;
import kd.taxc.tcvat.business.service.engine.TcvatEngineModel;
import kd.taxc.tcvat.business.service.engine.impl.hzsb.ybhz.YbhzAddDeductionEngine;
import kd.taxc.tcvat.common.enums.DraftEngineEnum;

public class YbhzAccountingEngine implements IEngine<TcvatEngineModel> {

    private static Log logger = LogFactory.getLog(YbhzAccountingEngine.class);

    @Override
    public void deleteData(TcvatEngineModel model) {
        DraftEngineEnum.YBHZ.deleteIncome(model);
        DraftEngineEnum.YBHZ.deleteDiff(model);
        DraftEngineEnum.YBHZ.deleteRollOut(model);
        DraftEngineEnum.YBHZ.deleteDeduction(model);
        DraftEngineEnum.YBHZ.deleteJzjtJxse(model);
        DraftEngineEnum.YBHZ.deleteTaxReduce(model);
        DraftEngineEnum.YBHZ.deleteAddDeduction(model);
        DraftEngineEnum.YBHZ.deleteDraftCellEditRecord(model);
        DraftEngineEnum.YBHZ.deleteWait(model);

    }

    @Override
    public void runEngine(TcvatEngineModel model) {

        // Captured once, before the loop, and shared by every task.
        RequestContext context = RequestContext.getOrCreate();
        try {
            List<EngineTask<TcvatEngineModel, DynamicObject>[]> engineTaskList = TcvatEngineModel.getEngineList("zzsybnsr_ybhz");
            for (EngineTask<TcvatEngineModel, DynamicObject>[] tasks : engineTaskList) {
                for (EngineTask<TcvatEngineModel, DynamicObject> task : tasks) {
                    // 设置请求上下文
                    task.setCtx(context);
                    // 这里很重要，不设置的话，task中取不到TcvatEngineModel值
                    task.setEngineModel(model);
                    // call() runs the task synchronously, so tasks run in order and the first
                    // exception stops the remaining ones.
                    task.call();
                }
            }
        } catch (Exception e) {
            // Any task failure is logged and rethrown as a KDBizException with code
            // AccountingEngineError, which also skips the added-deduction step below.
            logger.error("VAT ybnsr accounting engine error!", e);
            throw new KDBizException(e, new ErrorCode("AccountingEngineError", "VAT ybnsr accounting engine error!"));
        }
        // Reached only when every task completed without an exception.
        YbhzAddDeductionEngine engine = new YbhzAddDeductionEngine();
        engine.execute(model);
    }
}
