/*
 * Runs the project-save scenario loaded through PrepayRun and checks the save outcome. As loaded,
 * the save fails with five validator messages, reported together in this order rather than
 * stopping at the first. With ids set to [1] it succeeds, and the saved ratios are compared with
 * compareTo so that a scale difference such as 0 against 0.00 does not fail the check.
 */
package kd.taxc.tcvat.opplugin.prepay;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.Map;

import org.junit.Test;

import host.RunFile;
import kd.taxc.tcvat.formplugin.prepay.PrepayRun;

public class ProjectSaveOpTest {

    @Test
    public void eachValidatorMessageRefusesTheSave() throws Exception {
        RunFile out = PrepayRun.of("project-save").run();

        assertFalse(out.success());
        assertEquals(Arrays.asList("已存在该编码，请重新输入", "请填写“附加税费项目所在地”。", "请配置组织取数关系", "当前税务组织未审核或不可用，无法执行当前操作。",
                "“合同有效期始”需早于“合同有效期止”。"), out.errors());
    }

    @Test
    public void aValidProjectIsSavedWithTheRatiosOfUntickedTaxesAtZero() throws Exception {
        RunFile out = PrepayRun.of("project-save").set("operation.ids", "[1]").run();

        assertTrue(out.success());
        Map<String, Object> saved = out.shown("tcvat_prepay_project_info").get(0);
        assertEquals(0, BigDecimal.ZERO.compareTo(new BigDecimal(saved.get("personalratio").toString())));
        assertEquals(0, BigDecimal.ZERO.compareTo(new BigDecimal(saved.get("ghjfratio").toString())));
        assertEquals(0, new BigDecimal("0.05").compareTo(new BigDecimal(saved.get("yhsratio").toString())));
    }
}
