// Host stand-in internals: the batch import of host.Run. Hands the rows of the run file to the
// import plug-in in batches of its size (each row with its 1-based index), then saves the rows that
// beforeSave leaves, references given by number resolved; returns the logged messages, the failed
// indexes and the saved ids.
package host;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.plugin.ImportLogger;
import kd.bos.form.plugin.impt.BatchImportPlugin;
import kd.bos.form.plugin.impt.ImportBillData;
import kd.bos.orm.query.QFilter;

final class Imports {

    private Imports() {
    }

    @SuppressWarnings("unchecked")
    static Map<String, Object> run(BatchImportPlugin plugin, Map<?, ?> spec) throws ReflectiveOperationException {
        Method size = BatchImportPlugin.class.getDeclaredMethod("getBatchImportSize");
        Method beforeSave = BatchImportPlugin.class.getDeclaredMethod("beforeSave", List.class, ImportLogger.class);
        size.setAccessible(true);
        beforeSave.setAccessible(true);
        int batchSize = (int) size.invoke(plugin);
        List<Object> rows = Values.toList(spec.get("rows"));
        ImportLogger logger = new ImportLogger();
        List<Object> saved = new ArrayList<>();
        Map<?, ?> basedata = (Map<?, ?>) Forms.metadata((String) spec.get("entity")).getOrDefault("basedata", Collections.emptyMap());
        for (int start = 0; start < rows.size(); start += batchSize) {
            List<ImportBillData> batch = new ArrayList<>();
            for (int i = start; i < Math.min(start + batchSize, rows.size()); i++) {
                batch.add(new ImportBillData(i + 1, new JSONObject((Map<String, Object>) rows.get(i))));
            }
            try {
                beforeSave.invoke(plugin, batch, logger);
            } catch (InvocationTargetException e) {
                throw e.getCause() instanceof RuntimeException ? (RuntimeException) e.getCause() : new IllegalStateException(e.getCause());
            }
            for (ImportBillData data : batch) {
                DynamicObject object = Json.toObject((String) spec.get("entity"), data.getData());
                resolve(object, basedata);
                Store.save(object);
                saved.add(object.getPkValue());
            }
        }
        Map<String, Object> out = new LinkedHashMap<>();
        out.put("messages", Json.toJson(logger.getMessages()));
        out.put("failed", logger.getFailed());
        out.put("saved", saved);
        return out;
    }

    /** A reference given by number becomes the stored base data of that number (the form's "basedata": field to entity). */
    private static void resolve(DynamicObject object, Map<?, ?> basedata) {
        basedata.forEach((field, entity) -> {
            DynamicObject reference = object.getDynamicObject(field.toString());
            if (reference != null && reference.getPkValue() == null) {
                Store.find(entity.toString(), new QFilter[]{new QFilter("number", "=", reference.getString("number"))}).stream().findFirst()
                        .ifPresent(found -> object.set(field.toString(), found));
            }
        });
    }
}
