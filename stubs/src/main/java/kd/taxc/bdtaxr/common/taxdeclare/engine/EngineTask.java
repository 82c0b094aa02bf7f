// Tax-base module replacement: an engine task. The host sets the request context and the model,
// then calls call(), which runs the subclass's execute().
package kd.taxc.bdtaxr.common.taxdeclare.engine;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.Future;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;

public abstract class EngineTask<M extends EngineModel, R> implements Callable<R> {

    private M engineModel;
    private RequestContext ctx;

    protected abstract R execute() throws Exception;

    @Override
    public R call() throws Exception {
        return execute();
    }

    public M getEngineModel() {
        return engineModel;
    }

    public void setEngineModel(M engineModel) {
        this.engineModel = engineModel;
    }

    public RequestContext getCtx() {
        return ctx;
    }

    public void setCtx(RequestContext ctx) {
        this.ctx = ctx;
    }

    /** The rows that the futures returned, one list (a future gives one row or a list of rows). */
    public static List<DynamicObject> getFutureList(List<Future<Object>> futures) throws Exception {
        List<DynamicObject> rows = new ArrayList<>();
        for (Future<Object> future : futures) {
            Object result = future.get();
            if (result instanceof Collection) {
                ((Collection<?>) result).forEach(row -> rows.add((DynamicObject) row));
            } else if (result instanceof DynamicObject) {
                rows.add((DynamicObject) result);
            }
        }
        return rows;
    }
}
