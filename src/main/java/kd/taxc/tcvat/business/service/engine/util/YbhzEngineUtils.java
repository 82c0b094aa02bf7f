/*
 * Runs the engine task groups registered under one key in order, calling each task on the current
 * thread.
 */
package kd.taxc.tcvat.business.service.engine.util;

import java.util.concurrent.ExecutionException;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.taxc.bdtaxr.common.taxdeclare.engine.EngineTask;
import kd.taxc.tcvat.business.service.engine.TcvatEngineModel;

/**
 * 汇总申报台账引擎：按组依次执行
 */
public class YbhzEngineUtils {

    private static final String YBHZ = "zzsybnsr_ybhz";

    /**
     * 依次执行各组引擎；引擎出错时以 ExecutionException 抛出，后续引擎不再执行
     */
    public static void execute(RequestContext context, TcvatEngineModel engineModel) throws ExecutionException {
        // Groups run in the order returned, and tasks in a group run one after another.
        for (EngineTask<TcvatEngineModel, DynamicObject>[] tasks : TcvatEngineModel.getEngineList(YBHZ)) {
            for (EngineTask<TcvatEngineModel, DynamicObject> task : tasks) {
                // Context and model are set on each task before its call, since the task reads
                // them while it runs.
                task.setCtx(context);
                task.setEngineModel(engineModel);
                try {
                    task.call();
                } catch (Exception e) {
                    // The first failure stops every task and group after it.
                    throw new ExecutionException(e);
                }
            }
        }
    }
}
