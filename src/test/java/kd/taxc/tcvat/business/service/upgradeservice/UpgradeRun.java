package kd.taxc.tcvat.business.service.upgradeservice;

import static org.junit.Assert.assertEquals;

import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.parser.Feature;

import host.H2;
import host.Run;
import host.Upgrades;
import kd.bos.service.upgrade.IUpgradeService;

/**
 * Runs an upgrade service's run file (runs/upgrade/NAME.json) through host.Run, with changes to its
 * data and SQL, and runs the service again on what the first run left.
 */
final class UpgradeRun {

    private final Map<String, Object> file;
    private Map<String, Object> out;

    private UpgradeRun(Map<String, Object> file) {
        this.file = file;
    }

    static UpgradeRun of(String name) throws Exception {
        String text = new String(Files.readAllBytes(Paths.get("runs/upgrade", name + ".json")), StandardCharsets.UTF_8);
        return new UpgradeRun(JSON.parseObject(text, Feature.OrderedField));
    }

    /** Adds statements run after the file's own. */
    @SuppressWarnings("unchecked")
    UpgradeRun sql(String... statements) {
        List<Object> sql = (List<Object>) file.computeIfAbsent("sql", key -> new ArrayList<>());
        for (String statement : statements) {
            sql.add(statement);
        }
        return this;
    }

    /** Replaces the objects of an entity (single-quoted JSON); null takes the entity out. */
    @SuppressWarnings("unchecked")
    UpgradeRun data(String entity, String json) {
        Map<String, Object> data = (Map<String, Object>) file.computeIfAbsent("data", key -> new LinkedHashMap<>());
        if (json == null) {
            data.remove(entity);
        } else {
            data.put(entity, JSON.parse(json));
        }
        return this;
    }

    /** Opens the service's own form instead, then fires the events (single-quoted JSON list). */
    UpgradeRun form(String formId, String events) {
        file.put("form", JSON.parseObject("{'entity': '" + formId + "'}"));
        file.put("events", JSON.parse(events));
        return this;
    }

    UpgradeRun run() throws Exception {
        out = Run.run(file);
        if (out.containsKey("exception")) {
            throw new AssertionError(out.get("exception"));
        }
        return this;
    }

    /** The result of the hook the service implements. */
    Map<String, Object> result() {
        return result(out.get("upgrade"));
    }

    String log() {
        return (String) result().get("log");
    }

    /** The service run once more by the host, on the tables and store that the first run left. */
    Map<String, Object> again() throws Exception {
        return result(Upgrades.run((IUpgradeService) Class.forName((String) file.get("plugin")).newInstance()));
    }

    @SuppressWarnings("unchecked")
    private static Map<String, Object> result(Object upgrade) {
        Map<String, Object> hooks = (Map<String, Object>) upgrade;
        return (Map<String, Object>) (hooks.get("before") != null ? hooks.get("before") : hooks.get("after"));
    }

    static List<Map<String, Object>> rows(String table) {
        return H2.query("SELECT * FROM " + table);
    }

    static List<Object> column(List<Map<String, Object>> rows, String name) {
        return rows.stream().map(row -> row.get(name)).collect(Collectors.toList());
    }

    static void assertAmounts(List<Map<String, Object>> rows, String name, String... expected) {
        assertEquals(expected.length, rows.size());
        for (int i = 0; i < expected.length; i++) {
            assertEquals(name + " of row " + i, 0, new BigDecimal(expected[i]).compareTo((BigDecimal) rows.get(i).get(name)));
        }
    }
}
