/*
 * Checks the app home page and its cards by running the files in runs/apphome with their dates
 * moved to the current month. The helpers build month strings relative to now, and run swaps the
 * files' fixed months for them before applying each test's own replacements. The tests cover the
 * cached default org, the filing-period rule around the deadline day, restoring a cleared org,
 * invoice menus that depend on a deployed service, and the invoice and overview card figures.
 */
package kd.taxc.tcvat.formplugin.apphome;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import org.junit.Test;

import host.RunFile;

/** The app home and its cards through the run files of runs/apphome, moved to the current date. */
public class AppHomeTest {

    /**
     * Formats the first day of the month that is back months before the current one; for example,
     * back 1 with "yyyy-MM" gives last month.
     */
    static String month(int back, String pattern) {
        Calendar calendar = Calendar.getInstance();
        calendar.set(Calendar.DAY_OF_MONTH, 1);
        calendar.add(Calendar.MONTH, -back);
        return new SimpleDateFormat(pattern).format(calendar.getTime());
    }

    /**
     * Gives the last day of the month back months ago. It goes to day 1 of the following month and
     * steps back one day, so back 1 in March gives 28 or 29 February.
     */
    static String lastDay(int back) {
        Calendar calendar = Calendar.getInstance();
        calendar.set(Calendar.DAY_OF_MONTH, 1);
        calendar.add(Calendar.MONTH, 1 - back);
        calendar.add(Calendar.DAY_OF_MONTH, -1);
        return new SimpleDateFormat("yyyy-MM-dd").format(calendar.getTime());
    }

    /** Runs runs/apphome/NAME.json with its dates moved from December 2026 to now, then each pair (old, new) replaced. */
    static RunFile run(String name, String... replacements) throws Exception {
        // The full month-end dates are replaced before the bare month prefixes, or a prefix swap
        // would leave an old day number that the new month may not have. The year is swapped only
        // where it stands alone in quotes.
        String text = new String(Files.readAllBytes(Paths.get("runs/apphome", name + ".json")), StandardCharsets.UTF_8)
                .replace("2026-12-0", month(0, "yyyy-MM-0")).replace("2026-11-30", lastDay(1)).replace("2026-10-31", lastDay(2))
                .replace("2026-11", month(1, "yyyy-MM")).replace("2026-10", month(2, "yyyy-MM")).replace("\"2026\"", month(0, "\"yyyy\""));
        // replacements come in old/new pairs, applied in order after the date shift.
        for (int i = 0; i < replacements.length; i += 2) {
            text = text.replace(replacements[i], replacements[i + 1]);
        }
        return RunFile.run(text);
    }

    @Test
    public void homeCachesTheDefaultOrgAndRevertsAnInvalidOne() throws Exception {
        String today = new SimpleDateFormat("M月d日").format(new Date());
        // The file's deadline text, the current month plus "15日", is replaced with today's month
        // and day, so today is the deadline day.
        RunFile out = run("home", new SimpleDateFormat("M月").format(new Date()) + "15日", today);

        assertEquals(10L, out.at("model.org.id"));
        assertEquals("10", out.at("view.pageCache.org"));
        // on the deadline day itself the period is still last month's
        assertEquals(month(1, "yyyy-MM"), out.at("view.pageCache.period_10"));
        assertEquals(4, ((List<?>) out.at("view.clientCalls")).size());
        assertEquals(1, ((List<?>) out.at("view.notifications")).size());
    }

    @Test
    public void aDeadlineWithoutMonthAndDayMeansLastMonthAndALeadingWordIsSkipped() throws Exception {
        String deadline = new SimpleDateFormat("M月").format(new Date()) + "15日";
        // With the month-and-day prefix removed, the deadline becomes empty or just "15日", and
        // both still give last month.
        assertEquals(month(1, "yyyy-MM"), run("home", "\"" + deadline, "\"").at("view.pageCache.period_10"));
        assertEquals(month(1, "yyyy-MM"), run("home", "\"" + deadline, "\"15日").at("view.pageCache.period_10"));

        String firstDay = new SimpleDateFormat("M月").format(new Date()) + "1日";
        boolean firstDayToday = Calendar.getInstance().get(Calendar.DAY_OF_MONTH) == 1;
        // After the leading word 截止, the 1st of this month gives this month. When today is the
        // 1st, today is the deadline day, so the period is last month.
        assertEquals(month(firstDayToday ? 1 : 0, "yyyy-MM"), run("home", "\"" + deadline, "\"截止" + firstDay).at("view.pageCache.period_10"));
    }

    @Test
    public void aClearedOrgIsPutBackToTheCachedOne() throws Exception {
        // The org is set to 20 and then cleared, and clearing it brings back the cached org 10.
        RunFile out = run("home", "{\"propertyChanged\": \"org\", \"value\": 20}", "{\"propertyChanged\": \"org\", \"value\": null}");
        assertEquals(10L, out.at("model.org.id"));
    }

    @Test
    public void invoiceMenusOpenOnlyWithTheInvoiceServiceDeployed() throws Exception {
        RunFile out = run("menu");
        assertEquals(1, ((List<?>) out.at("view.notifications")).size());
        assertEquals(2, ((List<?>) out.at("view.forms")).size());

        // Registering the TitleServiceImpl of app sim in host_service removes the notice and opens
        // a third form.
        out = run("menu", "\"host_service\": []", "\"host_service\": [{\"id\": 9, \"app\": \"sim\", \"service\": \"TitleServiceImpl\"}]");
        assertTrue(((List<?>) out.at("view.notifications")).isEmpty());
        assertEquals(3, ((List<?>) out.at("view.forms")).size());
    }

    @Test
    public void invoiceCardCountsThisMonthsInvoicesOfTheHomeOrg() throws Exception {
        RunFile out = run("invoice-card");

        assertEquals("VIEW", out.at("view.status"));
        assertEquals(3, out.at("model.received_einvoice"));
        assertEquals(1, out.at("model.unreceived_einvoice"));
        assertEquals(5, out.at("model.received_paper_invoice"));
        assertEquals(2, out.at("model.unreceived_paper_invoice"));
        assertEquals(6, out.at("model.authed_invoice"));
        assertEquals(2, out.at("model.unauthed_invoice"));
    }

    @Test
    public void overviewCardShowsRateTaxAndChangeOfAGeneralTaxpayer() throws Exception {
        RunFile out = run("overview-card");

        assertEquals("13.00%", out.at("view.controls.sfl.text"));
        assertEquals("1.30", out.at("view.controls.depre_amount11.text"));
        assertEquals("1.50%", out.at("view.controls.tbbh1.text"));
        assertEquals("0.15万元", out.at("view.controls.tbbh2.text"));
    }

    @Test
    public void overviewCardOfASmallScaleTaxpayerReadsItsOwnReport() throws Exception {
        // The small-scale report entity, type and tax field replace the general ones. Rate and
        // amounts stay the same, but the change amount is shown without the 万元 unit.
        RunFile out = run("overview-card", "tcvat_ybnsr_zb", "tcvat_xgm_zb", "ybnsr", "xgmnsr", "ynsehj", "bqybtse");

        assertEquals("13.00%", out.at("view.controls.sfl.text"));
        assertEquals("1.30", out.at("view.controls.depre_amount11.text"));
        assertEquals("1.50%", out.at("view.controls.tbbh1.text"));
        assertEquals("0.15", out.at("view.controls.tbbh2.text"));
    }
}
