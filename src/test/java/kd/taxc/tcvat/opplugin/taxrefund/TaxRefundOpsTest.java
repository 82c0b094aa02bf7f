/*
 * Drives the refund operations with whole run files instead of JSON built in code. Each test
 * varies one scenario by swapping exact quoted texts. A replacement whose old text does not appear
 * in the file, with the same spacing, changes nothing. first, bljd and RunFile.at read the results
 * back from the entities the run file shows.
 */
package kd.taxc.tcvat.opplugin.taxrefund;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Map;

import org.junit.Test;

import host.RunFile;

/** The tax refund progress, unaudit and provision check operations through the run files of runs/taxrefund. */
public class TaxRefundOpsTest {

    /** Runs runs/taxrefund/NAME.json with each pair of texts (old, new) replaced. */
    static RunFile run(String name, String... replacements) throws Exception {
        // The path is relative to the working directory, and the file is read as UTF-8.
        String text = new String(Files.readAllBytes(Paths.get("runs/taxrefund", name + ".json")), StandardCharsets.UTF_8);
        // Replacements must come in pairs, because an odd count makes replacements[i + 1] run past
        // the end. Each pair replaces every occurrence, and later pairs see the text left by
        // earlier ones.
        for (int i = 0; i < replacements.length; i += 2) {
            text = text.replace(replacements[i], replacements[i + 1]);
        }
        return RunFile.run(text);
    }

    static Map<String, Object> first(RunFile out, String entity) {
        // Throws when nothing of the entity is shown.
        return out.shown(entity).get(0);
    }

    static Object bljd(RunFile out) {
        // The bljd of entry row 0 of the first shown tcvat_tax_refund_apply.
        return ((Map<?, ?>) ((java.util.List<?>) first(out, "tcvat_tax_refund_apply").get("entryentity")).get(0)).get("bljd");
    }

    @Test
    public void refundedProgressIsSavedToTheBillRefundInfoReportAndLedger() throws Exception {
        RunFile out = run("process-yts");

        assertTrue(out.success());
        assertEquals("yts", bljd(out));
        assertEquals("1", first(out, "tpo_tax_refund_info").get("taxrefundstatus"));
        // compareTo ignores scale, so a stored 1200.50 still matches 1200.5.
        assertEquals(0, new java.math.BigDecimal("1200.5").compareTo((java.math.BigDecimal) first(out, "tpo_tax_refund_info").get("actualrefundamount")));
        assertEquals("yts", first(out, "tcvat_nsrxx").get("tsbljd"));
        assertEquals("yts", first(out, "tcvat_tax_refund_manage_a").get("tsbljd"));
    }

    @Test
    public void anAppliedBillWithoutRefundInfoGetsOne() throws Exception {
        // The key moves to ysq, and the existing info row's declarenum becomes TSD-009. A second
        // info row then appears at index 1 with TSD-001 and status "0".
        RunFile out = run("process-yts", "\"key\": \"yts\"", "\"key\": \"ysq\"", "\"declarenum\": \"TSD-001\"", "\"declarenum\": \"TSD-009\"");

        assertTrue(out.success());
        Map<String, Object> created = out.shown("tpo_tax_refund_info").get(1);
        assertEquals("TSD-001", created.get("declarenum"));
        assertEquals("0", created.get("taxrefundstatus"));
    }

    @Test
    public void leavingARefundedStageWarnsAndMovingBackAfterRefundIsRefused() throws Exception {
        // The bill's bljd is set to yts and the key to ysq: the move succeeds with exactly one
        // warning.
        RunFile warned = run("process-yts", "\"bljd\": \"ysq\"", "\"bljd\": \"yts\"", "\"key\": \"yts\"", "\"key\": \"ysq\"");
        assertTrue(warned.success());
        assertEquals(1, ((java.util.List<?>) warned.get("operation").get("warnings")).size());

        // selected after a bill without refund info, which moves back
        RunFile refused = run("process-yts", "\"key\": \"yts\"", "\"key\": \"wsq\"", "\"taxrefundstatus\": \"0\"", "\"taxrefundstatus\": \"1\"", "\"ids\": [1]", "\"ids\": [2, 1]",
                "\"tcvat_tax_refund_apply\": [", "\"tcvat_tax_refund_apply\": [{\"id\": 2, \"billno\": \"TSD-000\", \"org\": {\"id\": 10}, \"skssqq\": \"2024-02-01\", \"skssqz\": \"2024-02-29\", \"entryentity\": [{\"bljd\": \"ysq\"}]},");
        // With ids [2, 1], inserted bill 2 is index 0 and moves to wsq. Bill 1, whose info now has
        // status "1", keeps ysq and is the only error, so the refusal is per bill.
        assertFalse(refused.success());
        assertEquals(1, refused.errors().size());
        assertTrue(refused.errors().get(0).contains("TSD-001"));
        assertEquals("wsq", bljd(refused));
        // at takes a dotted path in which numbers index into lists.
        assertEquals("ysq", refused.at("show.tcvat_tax_refund_apply.1.entryentity.0.bljd"));
    }

    @Test
    public void unauditResetsTheStageUndoesTheLedgerUpdatesTheReportAndSendsTheMessage() throws Exception {
        // Unaudit puts the stage back to wsq, removes the info row, clears ldtssqbbm on the ledger
        // and sends a TAX_REFUND message whose ids are the text "41".
        RunFile out = run("unaudit");

        assertTrue(out.success());
        assertEquals("wsq", bljd(out));
        assertTrue(out.shown("tpo_tax_refund_info").isEmpty());
        assertEquals("wsq", first(out, "tcvat_nsrxx").get("tsbljd"));
        assertNull(first(out, "tcvat_tax_refund_manage_a").get("ldtssqbbm"));
        assertEquals("TAX_REFUND", first(out, "host_mq").get("type"));
        assertEquals("41", first(out, "host_mq").get("ids"));
    }

    @Test
    public void unauditIsRefusedWhenTheRemoteDeleteFails() throws Exception {
        // With isvoucher switched to "1" in the file, the info row stays and bljd remains zyts.
        RunFile out = run("unaudit", "\"isvoucher\": \"0\"", "\"isvoucher\": \"1\"");

        assertFalse(out.success());
        assertTrue(out.errors().get(0).contains("TSD-001"));
        assertEquals(1, out.shown("tpo_tax_refund_info").size());
        assertEquals("zyts", bljd(out));
    }

    @Test
    public void provisionIsRefusedWithoutAnEnabledJtsxItem() throws Exception {
        assertEquals("计提事项未启用。", run("provision-check").errors().get(0));
        // The message is matched exactly, and flipping the file's enable flag to true lets the
        // check pass.
        assertTrue(run("provision-check", "\"enable\": false", "\"enable\": true").success());
    }
}
