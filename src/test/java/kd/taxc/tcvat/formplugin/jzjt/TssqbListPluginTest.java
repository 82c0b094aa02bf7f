/*
 * Tests the refund application list by reusing the runs/jzjt/tssqb-list.json run description with
 * its events swapped. The first case checks the org filter items and default, the org picker
 * filter, the list filters and rows, and the forms opened by viewtaxrefund, new and a bill
 * hyperlink. The second case checks the refusal of a two-row selection and the error for a bill
 * without a refund.
 */
package kd.taxc.tcvat.formplugin.jzjt;

import static org.junit.Assert.assertEquals;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.junit.Test;

import host.RunFile;

public class TssqbListPluginTest {

    /** Runs runs/jzjt/tssqb-list.json with its events replaced by the given ones. */
    static RunFile run(String events) throws Exception {
        // The file is read as UTF-8, and everything from the first "events" key onward is cut off.
        // The replacement then closes the top-level object itself, so events must be the last key
        // in the file. A file without that key makes indexOf return -1, and substring throws.
        String text = new String(Files.readAllBytes(Paths.get("runs/jzjt/tssqb-list.json")), StandardCharsets.UTF_8);
        return RunFile.run(text.substring(0, text.indexOf("\"events\"")) + "\"events\": [" + events + "]}");
    }

    @SuppressWarnings("unchecked")
    static Map<String, Object> form(RunFile out, int index) {
        // Forms are indexed in the order they were opened.
        return ((List<Map<String, Object>>) out.at("view.forms")).get(index);
    }

    @Test
    public void theListOffersThePermittedGeneralTaxpayersAndViewsTheRefundOfOneBill() throws Exception {
        RunFile out = run("{\"beforeF7Select\": \"org.id\"}, {\"selectRows\": [41]}, {\"operation\": \"viewtaxrefund\"}, {\"operation\": \"new\"},"
                + " {\"billListHyperLinkClick\": 41}");

        // Only orgs 10 and 30 are offered, each written as id then name, and 10 is the default
        // filter value.
        assertEquals(Arrays.asList("10 Org A", "30 Org C"), ((Map<?, ?>) out.at("list.filterComboItems")).get("org.name"));
        assertEquals(Collections.singletonList("10"), ((Map<?, ?>) out.at("list.filterDefaults")).get("org.name"));
        assertEquals(Collections.singletonList("id in [10, 30]"), ((Map<?, ?>) out.at("view.f7")).get("org.id"));
        assertEquals(Arrays.asList("entryentity.bljd in ['ysq']", "templatetype in ['jzjt_tssqb']"), out.at("list.filters"));
        assertEquals(Collections.singletonList(41L), out.at("list.rows"));
        assertEquals("tpo_tax_refund_info", form(out, 0).get("formId"));
        assertEquals("(declaretype = 'jzjt_tssqb') and (declarenum = 'TSSQB-001')", form(out, 0).get("filter"));
        assertEquals("jzjt_tssqb", ((Map<?, ?>) form(out, 1).get("customParams")).get("type"));
        // draftIds joins the draft ids with a comma and no spaces.
        assertEquals("501,502", ((Map<?, ?>) form(out, 2).get("customParams")).get("draftIds"));
    }

    @Test
    public void severalRowsAreRefusedAndABillWithoutRefundShowsTheError() throws Exception {
        RunFile out = run("{\"selectRows\": [41, 42]}, {\"operation\": \"apply\"}, {\"operation\": \"viewtaxrefund\"},"
                + " {\"selectRows\": [42]}, {\"operation\": \"viewtaxrefund\"}");

        // Only apply is listed as cancelled for the two-row selection.
        assertEquals(Collections.singletonList("apply"), out.at("view.cancelled"));
        List<?> notifications = (List<?>) out.at("view.notifications");
        // Three notifications arise. The second is the select-one message, and the third reports
        // that bill 42 has no refund; no form is opened.
        assertEquals(3, notifications.size());
        assertEquals("请选择一条数据。", ((Map<?, ?>) notifications.get(1)).get("message"));
        assertEquals("当前数据未生成退税单。", ((Map<?, ?>) notifications.get(2)).get("message"));
        assertEquals(Collections.emptyList(), out.at("view.forms"));
    }
}
