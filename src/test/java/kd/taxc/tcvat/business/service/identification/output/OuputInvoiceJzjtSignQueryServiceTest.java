/*
 * Drives the output-invoice jzjt sign query through a stored run file, rewriting its filter before
 * each run and reading back a two-element result: the filters the query collected, then the rows
 * it returned. Tests check the column layout, how panel, empty-value and quick-search filters
 * become conditions per entity, and which invoice lines survive them.
 */
package kd.taxc.tcvat.business.service.identification.output;

import static org.junit.Assert.assertEquals;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.junit.Test;

import host.RunFile;

public class OuputInvoiceJzjtSignQueryServiceTest {

    /** Runs runs/identification/output-sign-query.json with the report's filter replaced by this one (and its data by the replacements). */
    static List<?> run(String filterItems, String fastFilter, String... replacements) throws Exception {
        String text = new String(Files.readAllBytes(Paths.get("runs/identification/output-sign-query.json")), StandardCharsets.UTF_8);
        // Replacements are applied pairwise as search text then replacement text, so their count
        // must be even, and each one applies to every occurrence.
        for (int i = 0; i < replacements.length; i += 2) {
            text = text.replace(replacements[i], replacements[i + 1]);
        }
        // The filter is spliced by text: everything from the filterItems key up to the first ]}]},
        // after it is replaced, and end + 5 skips that five-character marker; if either is absent
        // indexOf gives -1 and substring fails.
        int start = text.indexOf("\"filterItems\"");
        int end = text.indexOf("]}]},", start);
        text = text.substring(0, start) + "\"filterItems\": [" + filterItems + "], \"fastFilter\": [" + fastFilter + "]}]}," + text.substring(end + 5);
        // Element 0 of the returned list is the map of collected filters, element 1 the result
        // rows.
        return (List<?>) RunFile.run(text).value("returned");
    }

    @SuppressWarnings("unchecked")
    static List<Map<String, Object>> rows(List<?> returned) {
        return (List<Map<String, Object>>) returned.get(1);
    }

    static List<Object> column(List<?> returned, String name) {
        List<Object> values = new ArrayList<>();
        // Rows lacking the field contribute null, keeping one value per row in row order.
        rows(returned).forEach(row -> values.add(row.get(name)));
        return values;
    }

    @Test
    public void theGeneralTaxpayersValidInvoiceLinesJoinTheirSignsInTwentyOneColumns() throws Exception {
        List<?> out = run("", "");

        // Key order is compared, so the row maps must keep insertion order; 21 keys are expected.
        assertEquals(Arrays.asList("id", "field_subid", "field_mainid", "field_taxorg", "field_baseinvoicetype", "field_invoiceno",
                "field_invoicecode", "field_buyername", "field_issuetime", "field_invoicestatus", "field_goodsname", "field_specification",
                "field_taxrate", "field_currency", "field_amount", "field_tax", "field_jzjtsign", "field_signedtax", "field_jzjtproduct",
                "field_signtime", "field_operator"), new ArrayList<>(rows(out).get(0).keySet()));
        assertEquals(Arrays.asList(1021L, 1011L, 1012L), column(out, "field_subid"));
        assertEquals(Arrays.asList(null, "1", null), column(out, "field_jzjtsign"));
        assertEquals(Arrays.asList(null, 301L, null), column(out, "field_jzjtproduct"));
        assertEquals(Arrays.asList(-1L, 1L, -1L), column(out, "field_operator"));
    }

    @Test
    public void panelEmptySignAndQuickSearchFiltersAreCollectedAndApplied() throws Exception {
        // The QEmptyValue marker asks for lines whose jzjtsign is empty.
        List<?> out = run("[\"items_goodsname\", \"like\", \"%软件%\"], [\"jzjtsign\", \"=\", {\"QEmptyValue\": true}]",
                "{\"FieldName\": [\"taxorg.name\", \"invoiceno\", \"jzjtproduct.name\"], \"Value\": [\"0000000\"]}");

        Map<?, ?> filters = (Map<?, ?>) out.get(0);
        // The panel field items_goodsname becomes items.goodsname and is filed under the invoice
        // entity, the sign condition under the sign entity.
        assertEquals(Collections.singletonList("items.goodsname like '%软件%'"), filters.get("sim_vatinvoice"));
        // The empty value is written as the literal 'EMPTY'.
        assertEquals(Collections.singletonList("jzjtsign = 'EMPTY'"), filters.get("tcvat_output_invoice_sign"));
        // Three quick-search fields with one value make a single combined fast filter.
        assertEquals(1, ((List<?>) filters.get("allFastFilter")).size());
        assertEquals(Collections.singletonList(1021L), column(out, "field_subid"));
    }

    @Test
    public void aSignTimeFilterAndASingleFieldQuickSearchKeepTheSignedLine() throws Exception {
        List<?> out = run("[\"signtime\", \">=\", \"2024-03-09\"]", "{\"FieldName\": [\"jzjtproduct.name\"], \"Value\": [\"嵌入式\", \"硬件\"]}");

        Map<?, ?> filters = (Map<?, ?>) out.get(0);
        // The sign time condition is filed under its own key, time_invoice_sign.
        assertEquals(Collections.singletonList("signtime >= '2024-03-09'"), filters.get("time_invoice_sign"));
        assertEquals(Collections.singletonList(1011L), column(out, "field_subid"));
    }

    @Test
    public void anEmptyValueFilterBindsAsOneConditionBesideTheSignTime() throws Exception {
        // line 1021 signed on 2024-03-12 without a product; the unsigned line 1012 has no product and no sign time
        List<?> out = run("[\"signtime\", \">=\", \"2024-03-11\"], [\"jzjtproduct\", \"=\", {\"QEmptyValue\": true}]", "",
                "\"jzjtsign\": \"0\", \"signedtax\": 0}", "\"jzjtsign\": \"1\", \"signedtax\": 260, \"signtime\": \"2024-03-12\"}");

        // Both conditions apply to one line together, so the result is 1021 alone.
        assertEquals(Collections.singletonList(1021L), column(out, "field_subid"));
    }
}
