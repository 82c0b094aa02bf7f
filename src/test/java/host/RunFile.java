package host;

import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.parser.Feature;

/** Runs a run file given as (single-quoted) JSON text through host.Run and reads its output. */
public final class RunFile {

    private final Map<String, Object> out;

    private RunFile(Map<String, Object> out) {
        this.out = out;
    }

    public static RunFile run(String json) throws Exception {
        return new RunFile(Run.run(JSON.parseObject(json, Feature.OrderedField)));
    }

    @SuppressWarnings("unchecked")
    public Map<String, Object> get(String key) {
        if (!out.containsKey(key)) {
            throw new AssertionError("no " + key + " in the output: " + out.get("exception"));
        }
        return (Map<String, Object>) out.get(key);
    }

    public Object value(String key) {
        return out.get(key);
    }

    @SuppressWarnings("unchecked")
    public List<String> errors() {
        return (List<String>) get("operation").get("errors");
    }

    public boolean success() {
        return Boolean.TRUE.equals(get("operation").get("success"));
    }

    /** The output value at a dotted path of keys and list indexes, e.g. "view.forms.0.formId". */
    public Object at(String path) {
        Object value = out;
        for (String key : path.split("\\.")) {
            if (value instanceof List && key.matches("\\d+") && Integer.parseInt(key) < ((List<?>) value).size()) {
                value = ((List<?>) value).get(Integer.parseInt(key));
                continue;
            }
            if (!(value instanceof Map)) {
                throw new AssertionError("no " + path + " in the output: " + out);
            }
            value = ((Map<?, ?>) value).get(key);
        }
        return value;
    }

    /** The shown rows of a store entity or H2 table. */
    @SuppressWarnings("unchecked")
    public List<Map<String, Object>> shown(String name) {
        return (List<Map<String, Object>>) get("show").get(name);
    }
}
