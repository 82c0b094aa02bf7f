// Host stand-in internals: runs an engine task as the host does: the request context and the
// engine model (from the run file's "model": org, skssqq, skssqz and the custom values) are set on
// the task, then call().
package host;

import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.taxc.bdtaxr.common.taxdeclare.engine.EngineModel;
import kd.taxc.bdtaxr.common.taxdeclare.engine.EngineTask;

final class Engines {

    private Engines() {
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    static Object run(EngineTask task, Map<?, ?> model) throws Exception {
        Type type = task.getClass().getGenericSuperclass();
        Class<?> modelType = (Class<?>) ((ParameterizedType) type).getActualTypeArguments()[0];
        task.setCtx(RequestContext.get());
        task.setEngineModel(model(modelType, model));
        return task.call();
    }

    /** The model of the given class: org, skssqq and skssqz, and every value of the map as a custom value. */
    static EngineModel model(Class<?> modelType, Map<?, ?> json) {
        EngineModel model;
        try {
            model = (EngineModel) modelType.newInstance();
        } catch (ReflectiveOperationException e) {
            throw new IllegalArgumentException(e);
        }
        model.setOrgId(Values.toStr(json.get("org")));
        model.setStartDate(Values.toStr(json.get("skssqq")));
        model.setEndDate(Values.toStr(json.get("skssqz")));
        Map<String, Object> custom = new LinkedHashMap<>();
        json.forEach((key, value) -> custom.put(key.toString(), value instanceof Map ? Json.toValue("", value) : value));
        model.setCustom(custom);
        return model;
    }
}
