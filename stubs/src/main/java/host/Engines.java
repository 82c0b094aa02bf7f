// Host stand-in internals: runs an engine task as the host does: the request context and the
// engine model (from the run file's "model": org, skssqq, skssqz and the custom values) are set on
// the task, then call(); a one-key engine gets its deleteData and runEngine on the model.
package host;

import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.taxc.bdtaxr.common.onekeygenerate.IEngine;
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

    /**
     * Runs a one-key engine as the host's one-key generation does: each named method (by default
     * deleteData, then runEngine) on one model of the engine's model type.
     */
    @SuppressWarnings({"unchecked", "rawtypes"})
    static Object oneKey(IEngine engine, Map<?, ?> model, List<Object> methods) {
        Type type = Arrays.stream(engine.getClass().getGenericInterfaces()).filter(ParameterizedType.class::isInstance).findFirst()
                .orElseThrow(() -> new IllegalArgumentException("no model type of " + engine.getClass()));
        EngineModel engineModel = model((Class<?>) ((ParameterizedType) type).getActualTypeArguments()[0], model);
        for (Object method : methods.isEmpty() ? Arrays.asList("deleteData", "runEngine") : methods) {
            if ("deleteData".equals(method)) {
                engine.deleteData(engineModel);
            } else {
                engine.runEngine(engineModel);
            }
        }
        return engineModel.getCustom();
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
