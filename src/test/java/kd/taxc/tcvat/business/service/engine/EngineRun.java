package kd.taxc.tcvat.business.service.engine;

import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.parser.Feature;

import host.Run;

/** Runs a run file (runs/NAME.json) through host.Run, with changes to its data and model. */
public final class EngineRun {

    private final Map<String, Object> file;
    private Map<String, Object> out;

    private EngineRun(Map<String, Object> file) {
        this.file = file;
    }

    public static EngineRun of(String name) throws Exception {
        String text = new String(Files.readAllBytes(Paths.get("runs", name + ".json")), StandardCharsets.UTF_8);
        return new EngineRun(JSON.parseObject(text, Feature.OrderedField));
    }

    /** Replaces the objects of an entity (single-quoted JSON); null takes the entity out. */
    @SuppressWarnings("unchecked")
    public EngineRun data(String entity, String json) {
        Map<String, Object> data = (Map<String, Object>) file.computeIfAbsent("data", key -> new LinkedHashMap<>());
        if (json == null) {
            data.remove(entity);
        } else {
            data.put(entity, JSON.parse(json));
        }
        return this;
    }

    /** Sets a value of the index-th object of an entity. */
    @SuppressWarnings("unchecked")
    public EngineRun set(String entity, int index, String key, Object value) {
        ((List<Map<String, Object>>) ((Map<String, Object>) file.get("data")).get(entity)).get(index).put(key, value);
        return this;
    }

    @SuppressWarnings("unchecked")
    public EngineRun model(String key, Object value) {
        ((Map<String, Object>) file.get("model")).put(key, value);
        return this;
    }

    /** Sets the index-th argument of the call. */
    @SuppressWarnings("unchecked")
    public EngineRun arg(int index, Object value) {
        ((List<Object>) ((Map<String, Object>) file.get("call")).get("args")).set(index, value);
        return this;
    }

    /** Sets a top-level key of the run file (e.g. "methods"). */
    public EngineRun put(String key, Object value) {
        file.put(key, value);
        return this;
    }

    public Object out(String key) {
        return out.get(key);
    }

    public EngineRun run() throws Exception {
        out = Run.run(file);
        if (out.containsKey("exception")) {
            throw new AssertionError(out.get("exception"));
        }
        return this;
    }

    public Object returned() {
        return out.get("returned");
    }

    @SuppressWarnings("unchecked")
    public List<Map<String, Object>> rows(String entity) {
        return (List<Map<String, Object>>) ((Map<String, Object>) out.get("show")).get(entity);
    }

    /** One field of the shown rows, amounts as plain text ("-300"). */
    public List<Object> column(String entity, String field) {
        return rows(entity).stream().map(row -> row.get(field) instanceof BigDecimal || row.get(field) instanceof Number
                ? new BigDecimal(row.get(field).toString()).stripTrailingZeros().toPlainString() : row.get(field)).collect(Collectors.toList());
    }
}
