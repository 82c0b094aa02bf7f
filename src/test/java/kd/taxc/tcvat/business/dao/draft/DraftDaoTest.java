/*
 * Tests DraftDao through the test host. Two tests run the dao/sjjt-drafts engine scenario and
 * compare the first ten characters of skssqz on each returned draft. The first runs with the
 * scenario's own data. The second replaces the tax main record so the org's VAT deadline becomes
 * ajsb. The third test calls single DAO methods against inline data through RunFile.
 */
package kd.taxc.tcvat.business.dao.draft;

import static org.junit.Assert.assertEquals;

import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.Test;

import host.RunFile;
import kd.taxc.tcvat.business.service.engine.EngineRun;

public class DraftDaoTest {

    @Test
    @SuppressWarnings("unchecked")
    public void aMonthlyOrgFindsTheMonthAndTheQuarterAroundIt() throws Exception {
        // With the scenario data unchanged, the expected result is the February and the March
        // period ends, in that order.
        List<Map<String, Object>> drafts = (List<Map<String, Object>>) EngineRun.of("dao/sjjt-drafts").run().returned();

        assertEquals(Arrays.asList("2024-02-29", "2024-03-31"), drafts.stream().map(d -> d.get("skssqz").toString().substring(0, 10)).collect(Collectors.toList()));
    }

    @Test
    @SuppressWarnings("unchecked")
    public void aQuarterlyOrgFindsTheDraftsInsideThePeriod() throws Exception {
        // Replaces tctb_tax_main with a single record for org 10 whose zzs deadline is ajsb, which
        // the test name treats as quarterly filing.
        EngineRun run = EngineRun.of("dao/sjjt-drafts").data("tctb_tax_main", "[{'id': 21, 'taxorg': {'id': 10}, 'categoryentryentity':"
                + " [{'taxtype': 'zzs', 'deadline': 'ajsb'}]}]");
        List<Map<String, Object>> drafts = (List<Map<String, Object>>) run.run().returned();

        // Only the February period end is expected to remain.
        assertEquals(Arrays.asList("2024-02-29"), drafts.stream().map(d -> d.get("skssqz").toString().substring(0, 10)).collect(Collectors.toList()));
    }

    @Test
    @SuppressWarnings("unchecked")
    public void theOtherQueries() throws Exception {
        // A shared prefix: each call appends its own 'call' object and the closing brace. It
        // provides two BEGIN tasks of job J with different dispatch times and one END task.
        String data = "'data': {'tctb_draft_main': [{'id': 1, 'billno': 'D1', 'billstatus': 'A', 'templatetype': 'draft_zzsybnsr'}],"
                + " 'tcvat_query_ybnsr': [{'id': 2, 'templatetype': 'draft_zzsybnsr', 'accrualplan': 0}, {'id': 3, 'templatetype': 'draft_zzsxgmnsr'}],"
                + " 'sch_task': [{'id': 4, 'job': 'J', 'status': 'BEGIN', 'dispatchtime': '2024-01-01 10:00:00'},"
                + " {'id': 5, 'job': 'J', 'status': 'BEGIN', 'dispatchtime': '2024-01-02 10:00:00'}, {'id': 6, 'job': 'J', 'status': 'END'}]},"
                + " 'plugin': 'kd.taxc.tcvat.business.dao.draft.DraftDao', ";
        // The filter is a list of field/value maps; the returned draft is read back by its billno.
        assertEquals("D1", RunFile.run("{" + data + "'call': {'method': 'queryOneDraft', 'args': [[{'field': 'billno', 'value': 'D1'}]]}}").at("returned.billno"));
        // Two data rows, in different entities, carry this template type, but exactly one result
        // is expected.
        assertEquals(1, ((List<?>) RunFile.run("{" + data + "'call': {'method': 'querAllDraft', 'args': [[{'field': 'templatetype', 'value': 'draft_zzsybnsr'}]]}}")
                .value("returned")).size());
        // Of the three tasks of job J, only id 5 is expected: the BEGIN task with the later
        // dispatch time. The END task is left out.
        assertEquals(Arrays.asList(5L), ((List<Map<String, Object>>) RunFile.run("{" + data + "'call': {'method': 'queryRunninSchTaskByJobId', 'args': ['J']}}")
                .value("returned")).stream().map(t -> t.get("id")).collect(Collectors.toList()));
    }
}
