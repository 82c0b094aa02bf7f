/*
 * Runs the prepay project form from runs/prepay/project-form.json and checks the notices and model
 * values it produces. The tests cover the tax org refused by the licence, the fields the saved
 * ticks make required, the defaults and base project that get filled in, the tax org picker, and
 * imported rows. Each test changes the run file only through PrepayRun.set before running, so
 * every test starts from the same file.
 */
package kd.taxc.tcvat.formplugin.prepay;

import static kd.taxc.tcvat.formplugin.prepay.PrepayRun.change;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.junit.Test;

import host.RunFile;

public class ProjectFormPluginTest {

    private static List<Object> messages(RunFile out) {
        // Collects the message of each notification in order; tests compare the whole list, so an
        // extra or reordered notice fails them.
        return Arrays.asList(((List<?>) out.at("view.notifications")).stream().map(n -> ((Map<?, ?>) n).get("message")).toArray());
    }

    @Test
    public void aNewProjectGetsNoTaxOrgBecauseTheLicenceRefusesIt() throws Exception {
        RunFile out = PrepayRun.of("project-form").events().run();

        assertEquals(Collections.singletonList("请维护有许可的税务组织"), messages(out));
        assertNull(out.at("model.taxorg"));
        // With an empty org relation list the form stops on a different single notice instead of
        // the licence one.
        RunFile unrelated = PrepayRun.of("project-form").set("data.tctb_orgrelation", "[]").events().run();
        assertEquals(Collections.singletonList("请在业务单元协作中维护税务组织信息。"), messages(unrelated));
    }

    @Test
    public void theTicksOfASavedProjectSetWhatMustBeEntered() throws Exception {
        // Saved project 1 is opened by setting form to its entity and id. Its ticks map onto
        // required controls: cswhjss to zone, yhs to yhsratio and sljsjj to sljsjjbillingbasis.
        RunFile out = PrepayRun.of("project-form").set("data.tcvat_prepay_project_info", "[{'id': 1, 'cswhjss': true, 'yhs': false, 'sljsjj': true}]")
                .set("form", "{'entity': 'tcvat_prepay_project_info', 'id': 1}").events().run();

        assertEquals(true, out.at("view.controls.zone.mustInput"));
        assertEquals(false, out.at("view.controls.yhsratio.mustInput"));
        assertEquals(true, out.at("view.controls.sljsjjbillingbasis.mustInput"));
        assertEquals(false, out.at("view.controls.personalratio.mustInput"));
    }

    @Test
    public void fieldChangesSetTheTaxOrgTheContractRowsTheTicksAndTheBaseProject() throws Exception {
        // With form.lifecycle emptied and no events replaced, the run still fills tax org 11,
        // raises two notices in the order asserted, and fills the defaults and base project fields
        // checked below.
        RunFile out = PrepayRun.of("project-form").set("form.lifecycle", "[]").run();

        assertEquals(11L, out.at("model.taxorg.id"));
        assertEquals(Arrays.asList("当前组织没有应用许可。", "请维护有许可的税务组织"), messages(out));
        assertEquals(Collections.emptyList(), out.at("model.scontractentity"));
        assertEquals(true, out.at("view.controls.zone.mustInput"));
        assertEquals("0", out.at("model.yhstaxbasis"));
        assertEquals(false, out.at("view.controls.personalratio.mustInput"));
        assertEquals("0", out.at("model.cross"));
        assertEquals("0", out.at("model.split"));
        assertEquals("Tower", out.at("model.name"));
        assertEquals("1 Main St", out.at("model.address"));
        // Setting split to '1' adds one contract row, and clearing cswhjss makes zone optional
        // again, the reverse of the case above.
        RunFile split = PrepayRun.of("project-form").set("form.lifecycle", "[]").events(change("split", "'1'"), change("cswhjss", false)).run();
        assertEquals(1, ((List<?>) split.at("model.scontractentity")).size());
        assertEquals(false, split.at("view.controls.zone.mustInput"));
    }

    @Test
    public void theTaxOrgPickerIsRefusedByTheLicenceOrWithoutAnOrg() throws Exception {
        RunFile out = PrepayRun.of("project-form").set("form.lifecycle", "[]").events("{'beforeF7Select': 'taxorg'}").run();
        assertEquals("cancelled", out.at("view.f7.taxorg"));
        assertEquals(Collections.singletonList("请维护有许可的税务组织"), messages(out));

        // With form.data emptied there is no accounting org, so the picker gives the notice asking
        // for one instead of the licence notice.
        RunFile noOrg = PrepayRun.of("project-form").set("form.data", "{}").events("{'beforeF7Select': 'taxorg'}").run();
        assertEquals(Collections.singletonList("请先选择核算组织！"), messages(noOrg));
    }

    @Test
    public void anImportedProjectGetsNoTaxOrgBecauseTheLicenceRefusesIt() throws Exception {
        // Two imports: the first names no tax org and gets none, and the second brings taxorg X,
        // which is kept as imported.
        RunFile out = PrepayRun.of("project-form").set("form.lifecycle", "[]")
                .events("{'importData': {'org': {'number': 'ORG-A'}}}", "{'importData': {'org': {'number': 'ORG-A'}, 'taxorg': {'number': 'X'}}}").run();

        List<?> imported = (List<?>) out.at("view.imported");
        assertNull(((Map<?, ?>) imported.get(0)).get("taxorg"));
        assertEquals("X", ((Map<?, ?>) ((Map<?, ?>) imported.get(1)).get("taxorg")).get("number"));
    }
}
