/*
 * Opens the deduction invoice dialog from runs/prepay/deduct-dialog.json and checks its rows, the
 * totals on the row drawn from earlier applications, and the ids it hands back when it closes.
 */
package kd.taxc.tcvat.formplugin.prepay.application;

import static org.junit.Assert.assertEquals;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.junit.Test;

import host.RunFile;
import kd.taxc.tcvat.formplugin.prepay.PrepayRun;

public class PrepayDeductDetailPluginTest {

    @Test
    public void theDialogListsCandidatesThenHistoryAndOkReturnsTheChosenByType() throws Exception {
        RunFile out = PrepayRun.of("deduct-dialog").run();

        List<Object> ids = new ArrayList<>();
        List<?> rows = (List<?>) out.at("model.entryentity");
        rows.forEach(row -> ids.add(((Map<?, ?>) ((Map<?, ?>) row).get("invoiceid")).get("id")));
        // Candidate invoice 602 is listed before invoice 601, the row that earlier applications
        // already deduct from.
        assertEquals(Arrays.asList(602L, 601L), ids);
        Map<?, ?> history = (Map<?, ?>) rows.get(1);
        assertEquals(0, new BigDecimal("300").compareTo(new BigDecimal(history.get("dtotaldeduct").toString())));
        assertEquals(0, new BigDecimal("21500").compareTo(new BigDecimal(history.get("dremaindeduct").toString())));
        // The returned ids are split by invoice kind: 601 as special, 602 as ordinary and none as
        // electric; the dialog then closes.
        Map<?, ?> returned = (Map<?, ?>) out.at("view.returnedData");
        assertEquals(Collections.singletonList(601L), returned.get("specialList"));
        assertEquals(Collections.singletonList(602L), returned.get("ordinaryList"));
        assertEquals(Collections.emptyList(), returned.get("electricList"));
        assertEquals(true, out.at("view.closed"));
    }
}
