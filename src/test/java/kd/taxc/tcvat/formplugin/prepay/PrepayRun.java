/*
 * Loads a named run file from runs/prepay as an ordered JSON object, lets a test replace parts of
 * it, and passes the serialized text to RunFile.run. Calls chain on one mutable object in this
 * order: of, then any set or events calls, then run; change and operation only build event text
 * for events.
 */
package kd.taxc.tcvat.formplugin.prepay;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.parser.Feature;
import com.alibaba.fastjson.serializer.SerializerFeature;

import host.RunFile;

/** A run file of runs/prepay/ with its events, form or data changed, run through host.Run. */
public final class PrepayRun {

    private final JSONObject file;

    private PrepayRun(JSONObject file) {
        this.file = file;
    }

    public static PrepayRun of(String name) throws Exception {
        String text = new String(Files.readAllBytes(Paths.get("runs/prepay", name + ".json")), StandardCharsets.UTF_8);
        // OrderedField keeps the keys in file order through the parse and the later serialization.
        return new PrepayRun(JSON.parseObject(text, Feature.OrderedField));
    }

    /** Sets the value (JSON text, single quotes allowed) at a dotted path, e.g. "data.bdtaxr_app_param". */
    public PrepayRun set(String path, String json) {
        // Every key before the last must already name an object, because getJSONObject returns
        // null for a missing key and the next step would then fail. The last key is added or
        // replaced: for "form.data" the walk stops at form and puts the parsed value under data.
        JSONObject parent = file;
        String[] keys = path.split("\\.");
        for (int i = 0; i < keys.length - 1; i++) {
            parent = parent.getJSONObject(keys[i]);
        }
        parent.put(keys[keys.length - 1], JSON.parse(json, Feature.OrderedField));
        return this;
    }

    public PrepayRun events(String... events) {
        // Replaces the whole events list; with no arguments it becomes an empty array, so the run
        // has no test events.
        return set("events", "[" + String.join(",", events) + "]");
    }

    public RunFile run() throws Exception {
        // WriteMapNullValue keeps keys whose value is null, so a value set to null, such as
        // 'deductiontable': null, reaches the run instead of being dropped.
        return RunFile.run(JSON.toJSONString(file, SerializerFeature.WriteMapNullValue));
    }

    public static String change(String field, Object value) {
        // The value is spliced in raw, so a string must carry its own quotes, as in
        // change("split", "'1'"), while numbers and booleans go in bare.
        return "{'propertyChanged': '" + field + "', 'value': " + value + "}";
    }

    public static String operation(String key) {
        return "{'operation': '" + key + "'}";
    }
}
