// Host stand-in: the start. Does the host's part for one run file (see README): seeds the store and
// H2, loads the named plug-in, fires what the file names and prints the result as JSON.
package host;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.parser.Feature;
import com.alibaba.fastjson.serializer.SerializerFeature;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.report.FastFilter;
import kd.bos.entity.report.FilterInfo;
import kd.bos.entity.report.FilterItemInfo;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.form.plugin.impt.BatchImportPlugin;
import kd.bos.orm.query.QEmptyValue;
import kd.bos.orm.query.QFilter;
import kd.bos.service.upgrade.IUpgradeService;
import kd.taxc.bdtaxr.common.onekeygenerate.IEngine;
import kd.taxc.bdtaxr.common.taxdeclare.engine.EngineModel;
import kd.taxc.bdtaxr.common.taxdeclare.engine.EngineTask;

public final class Run {

    /** The views and page caches made for the call's arguments, printed after it. */
    private static final List<FormView> VIEWS = new ArrayList<>();
    private static final List<PageCache> CACHES = new ArrayList<>();
    /** The list arguments after the call: what the method added to them. */
    private static final List<Object> LISTS = new ArrayList<>();

    private Run() {
    }

    public static void main(String[] args) throws Exception {
        String text = new String(Files.readAllBytes(Paths.get(args[0])), StandardCharsets.UTF_8);
        System.out.println(JSON.toJSONString(run(JSON.parseObject(text, Feature.OrderedField)), SerializerFeature.PrettyFormat, SerializerFeature.WriteMapNullValue));
    }

    /** Runs one run file (already parsed) and returns what the runner prints. */
    public static Map<String, Object> run(Map<String, Object> file) throws Exception {
        Store.clear();
        H2.reset();
        RequestContext.get().setUserId(Values.toLong(file.get("user")));
        RequestContext.get().setOrgId(Values.toLong(file.get("org")));
        Map<?, ?> data = (Map<?, ?>) file.getOrDefault("data", Collections.emptyMap());
        data.keySet().forEach(entity -> Store.declare(entity.toString()));
        data.forEach((entity, objects) -> Values.toList(objects)
                .forEach(json -> Store.save(Json.toObject(entity.toString(), (Map<?, ?>) json))));
        Values.toList(file.get("sql")).stream().filter(sql -> sql != null).forEach(sql -> H2.execute(sql.toString()));

        Class<?> type = Class.forName((String) file.get("plugin"));
        // an enum has no instance to make: its static methods are called without one
        Object plugin = type.isEnum() ? null : type.newInstance();
        Map<String, Object> out = new LinkedHashMap<>();
        try {
            if (plugin instanceof AbstractOperationServicePlugIn) {
                out.put("operation", operation((AbstractOperationServicePlugIn) plugin, (Map<?, ?>) file.get("operation")));
            } else if (plugin instanceof BatchImportPlugin) {
                out.put("import", Imports.run((BatchImportPlugin) plugin, (Map<?, ?>) file.get("import")));
            } else if (plugin instanceof AbstractFormPlugin && file.containsKey("form")) {
                out.putAll(Forms.run((AbstractFormPlugin) plugin, (Map<?, ?>) file.get("form"), Values.toList(file.get("events"))));
            } else if (plugin instanceof IUpgradeService) {
                out.put("upgrade", Upgrades.run((IUpgradeService) plugin));
            } else if (plugin instanceof IEngine && file.containsKey("model")) {
                out.put("model", Json.toJson(Engines.oneKey((IEngine<?>) plugin, (Map<?, ?>) file.get("model"), file.containsKey("methods") ? Values.toList(file.get("methods")) : Collections.emptyList())));
            } else if (plugin instanceof EngineTask && !file.containsKey("call")) {
                out.put("returned", Json.toJson(Engines.run((EngineTask<?, ?>) plugin, (Map<?, ?>) file.get("model"))));
            } else if (file.get("call") instanceof List) {
                List<Object> returned = new ArrayList<>();
                Object previous = null;
                for (Object one : (List<?>) file.get("call")) {
                    Object target = "returned".equals(((Map<?, ?>) one).get("on")) ? previous : plugin;
                    previous = call(target == null ? type : target.getClass(), target, (Map<?, ?>) one, previous);
                    returned.add(Json.toJson(previous));
                }
                out.put("returned", returned);
            } else {
                VIEWS.clear();
                CACHES.clear();
                LISTS.clear();
                out.put("returned", Json.toJson(call(type, plugin, (Map<?, ?>) file.get("call"), null)));
                VIEWS.forEach(view -> out.put("view", view.notifications));
                VIEWS.forEach(view -> out.put("confirms", view.confirms));
                CACHES.forEach(cache -> out.put("pageCache", cache.values));
                LISTS.forEach(list -> out.put("listArgument", Json.toJson(list)));
            }
        } catch (RuntimeException e) {
            out.put("exception", e.toString());
        }
        Map<String, Object> shown = new LinkedHashMap<>();
        for (Object name : Values.toList(file.get("show"))) {
            if (name == null) {
                continue;
            }
            if (Store.entities().contains(name.toString()) || !H2.hasTable(name.toString())) {
                shown.put(name.toString(), Json.toJson(Store.find(name.toString(), null)));
            } else {
                shown.put(name.toString(), Json.toJson(H2.query("SELECT * FROM " + name)));
            }
        }
        out.put("show", shown);
        return out;
    }

    private static Map<String, Object> operation(AbstractOperationServicePlugIn plugin, Map<?, ?> operation) {
        String entity = (String) operation.get("entity");
        // "objects": the data a form submits (a new record, or a stored one as edited), not the store's
        OperationResult result = operation.containsKey("objects") ? Operations.run(Collections.singletonList(plugin), (String) operation.get("key"), entity,
                Values.toList(operation.get("objects")).stream().map(json -> Json.toObject(entity, (Map<?, ?>) json)).toArray(DynamicObject[]::new))
                : Operations.run(Collections.singletonList(plugin), (String) operation.get("key"), entity, Values.toList(operation.get("ids")));
        Map<String, Object> out = new LinkedHashMap<>();
        out.put("success", result.isSuccess());
        out.put("errors", result.getErrors());
        out.put("warnings", result.getWarnings());
        out.put("message", result.getMessage());
        out.put("successPkIds", result.getSuccessPkIds());
        return out;
    }

    /**
     * Calls the named method of the class (static, or on the target) with the arguments converted to
     * its types; a call without "args" gets the previous call's result, if any, as its one argument.
     */
    private static Object call(Class<?> targetType, Object target, Map<?, ?> call, Object previous) throws Exception {
        List<Object> args = call.get("args") != null ? Values.toList(call.get("args"))
                : previous == null ? new ArrayList<>() : new ArrayList<>(Collections.singletonList(previous));
        for (Class<?> type = targetType; type != null; type = type.getSuperclass()) {
            for (Method method : type.getDeclaredMethods()) {
                if (method.getName().equals(call.get("method")) && method.getParameterCount() == args.size()) {
                    method.setAccessible(true);
                    Object[] values = new Object[args.size()];
                    for (int i = 0; i < values.length; i++) {
                        values[i] = argument(args.get(i), method.getParameterTypes()[i], method.getGenericParameterTypes()[i]);
                    }
                    Object returned;
                    try {
                        returned = method.invoke(Modifier.isStatic(method.getModifiers()) ? null : target, values);
                    } catch (InvocationTargetException e) {
                        // the method's own error, as the caller would see it
                        throw e.getCause() instanceof RuntimeException ? (RuntimeException) e.getCause() : e;
                    }
                    Arrays.stream(values).filter(List.class::isInstance).forEach(LISTS::add);
                    return returned;
                }
            }
        }
        throw new NoSuchMethodException(targetType.getName() + "." + call.get("method"));
    }

    /** A run-file value as a parameter: an object given by id is read from the store. */
    private static Object argument(Object json, Class<?> type, Type generic) {
        if (json == null) {
            return null;
        }
        if (type == String[].class) {
            return Values.toList(json).stream().map(Values::toStr).toArray(String[]::new);
        }
        if (Map.class.equals(type) && json instanceof Map) {
            return new LinkedHashMap<>((Map<?, ?>) json);
        }
        if (IPageCache.class.equals(type)) {
            PageCache cache = new PageCache();
            ((Map<?, ?>) json).forEach((key, value) -> cache.put(key.toString(), Values.toStr(value)));
            CACHES.add(cache);
            return cache;
        }
        if (IFormView.class.equals(type)) {
            VIEWS.add(new FormView(new FormShowParameter(), Collections.emptyMap()));
            return VIEWS.get(VIEWS.size() - 1);
        }
        if (EngineModel.class.isAssignableFrom(type)) {
            return Engines.model(type, (Map<?, ?>) json);
        }
        if (List.class.equals(type) && generic.getTypeName().contains(QFilter.class.getName())) {
            List<QFilter> filters = new ArrayList<>();
            Values.toList(json).forEach(item -> filters.add(Filters.fromJson((Map<?, ?>) item)));
            return filters;
        }
        if (type.isInstance(json) && type != Object.class && !(json instanceof JSON && generic instanceof ParameterizedType)) {
            return json;
        }
        if (FilterInfo.class.equals(type)) {
            return filterInfo((Map<?, ?>) json);
        }
        if (DynamicObject.class.equals(type)) {
            return json instanceof Map ? Json.toObject("", (Map<?, ?>) json) : Store.find(json);
        }
        if (type.isArray() && DynamicObject.class.equals(type.getComponentType())) {
            return Values.toList(json).stream().map(item -> argument(item, DynamicObject.class, DynamicObject.class)).toArray(DynamicObject[]::new);
        }
        if (type == long.class || type == Long.class) {
            return Values.toLong(json);
        }
        if (type == int.class || type == Integer.class) {
            return (int) Values.toLong(json);
        }
        if (type == boolean.class || type == Boolean.class) {
            return Values.toBool(json);
        }
        if (type == BigDecimal.class) {
            return Values.toBigDecimal(json);
        }
        if (type == String.class) {
            return Values.toStr(json);
        }
        if (type == Date.class) {
            return Values.toDate(json);
        }
        if (List.class.equals(type) && generic.getTypeName().contains(DynamicObject.class.getName())) {
            List<Object> list = new ArrayList<>();
            Values.toList(json).forEach(item -> list.add(argument(item, DynamicObject.class, DynamicObject.class)));
            return list;
        }
        if (type == QFilter[].class) {
            return Values.toList(json).stream().map(f -> Filters.fromJson((Map<?, ?>) f)).toArray(QFilter[]::new);
        }
        if (type.isEnum()) {
            return Enum.valueOf(type.asSubclass(Enum.class), json.toString());
        }
        if (json instanceof Map && !type.isAssignableFrom(Map.class) && !type.isAssignableFrom(DynamicObject.class)) {
            return JSON.parseObject(JSON.toJSONString(json), generic);
        }
        Object value = Json.toValue("", json);
        return type.isInstance(value) && !(generic instanceof ParameterizedType) ? value : JSON.parseObject(JSON.toJSONString(json), generic);
    }

    /**
     * A report's filter: {"filterItems": [[propName, compareType, value]], "fastFilter": [{"FieldName": [..],
     * "Value": [..]}]}; a value {"QEmptyValue": true} is "is empty", a yyyy-MM-dd text a date.
     */
    @SuppressWarnings("unchecked")
    private static FilterInfo filterInfo(Map<?, ?> json) {
        List<FilterItemInfo> items = new ArrayList<>();
        for (Object item : Values.toList(json.get("filterItems"))) {
            List<Object> parts = Values.toList(item);
            Object value = parts.get(2) instanceof Map ? new QEmptyValue()
                    : parts.get(2) instanceof String && ((String) parts.get(2)).matches("\\d{4}-\\d{2}-\\d{2}") ? Values.toDate(parts.get(2))
                    : Json.toValue("", parts.get(2));
            items.add(new FilterItemInfo((String) parts.get(0), (String) parts.get(1), value));
        }
        List<Map<String, List<Object>>> fast = new ArrayList<>();
        Values.toList(json.get("fastFilter")).forEach(search -> fast.add((Map<String, List<Object>>) search));
        return new FilterInfo(items, new FastFilter(fast));
    }
}
