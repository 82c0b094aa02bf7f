/*
 * Checks that TemplateNumberEnum.getPrecisionHandler maps template numbers to handler classes, and
 * that a handler given a DeclareRequestModel with an org id returns a map from cell keys to
 * EntityField formats. The @Before method clears Store and seeds one tax main record per org, so
 * each test starts from that seed. The formats helper builds the request and calls the handler.
 * The format helper reads the format string of one key, or null when the key is absent. One test
 * runs the same lookup through a run file instead of a direct call.
 */
package kd.taxc.tcvat.business.dynamicrow.precision;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;

import com.alibaba.fastjson.JSON;

import host.Json;
import host.RunFile;
import host.Store;
import kd.taxc.bdtaxr.common.declare.model.request.DeclareRequestModel;
import kd.taxc.bdtaxr.common.util.metadata.domain.EntityField;
import kd.taxc.tcvat.business.dynamicrow.precision.handle.NcpDgHandle;
import kd.taxc.tcvat.business.dynamicrow.precision.handle.TaxRefundHandle;
import kd.taxc.tcvat.business.dynamicrow.precision.handle.TcvatZjHandle;
import kd.taxc.tcvat.business.dynamicrow.precision.handle.TcvatZzsybnsrHNGXHandle;

/** The framework picks a handler by template number and asks it for the cell formats of the org (its tax office). */
public class TemplateNumberEnumTest {

    /** Orgs 1 Jilin, 2 Zhejiang, 3 Anhui, 4 under Shandong, 5 Jiangxi, 6 Beijing; 7 without tax main data. */
    @Before
    public void seedTaxMainData() {
        // Store is emptied first so that records saved by an earlier test cannot change which
        // office an org id resolves to.
        Store.clear();
        // Index i holds the office of org i + 1, so the six numbers cover orgs 1 to 6 and org 7
        // gets no record.
        String[] offices = {"12200000000", "13300000000", "13400000000", "13701000000", "13600000000", "11100000000"};
        for (int i = 0; i < offices.length; i++) {
            // Each record is built from single-quoted JSON and turned into tctb_tax_main by
            // Json.toObject. The parent number is 13700000000 for offices starting with 137 and
            // 10000000000 otherwise, so org 4 is the only org whose parent differs.
            Store.save(Json.toObject("tctb_tax_main", JSON.parseObject("{'taxorg': {'id': " + (i + 1) + "}, 'taxoffice': {'number': '" + offices[i]
                    + "', 'parent': {'number': '" + (offices[i].startsWith("137") ? "13700000000" : "10000000000") + "'}}}")));
        }
    }

    /**
     * The same template number is put on the request and used to pick the handler, and extend
     * params is an empty map rather than null.
     */
    private static Map<String, EntityField> formats(String templateNumber, long orgId) {
        DeclareRequestModel request = new DeclareRequestModel();
        request.setOrgId(orgId);
        request.setTemplateNumber(templateNumber);
        request.setExtendParams(new HashMap<>());
        // getPrecisionHandler gives null for an unmapped number (VAT2019 below), so calling this
        // helper with such a number throws NullPointerException.
        return TemplateNumberEnum.getPrecisionHandler(templateNumber).handle(request);
    }

    private static String format(Map<String, EntityField> formats, String key) {
        // containsKey is checked first so that a missing cell yields null instead of a
        // NullPointerException from getFormatStr, which lets tests assert absence with assertNull.
        return formats.containsKey(key) ? formats.get(key).getFormatStr() : null;
    }

    @Test
    @SuppressWarnings("unchecked")
    public void aRunGoesFromTheTemplateNumberToTheFormatsOfTheOrgsTaxOffice() throws Exception {
        // The run file is read as UTF-8 text and run by RunFile; its value at returned.1 is the
        // format map, which is why the cast is unchecked.
        RunFile out = RunFile.run(new String(Files.readAllBytes(Paths.get("runs/ncp/precision-lookup.json")), StandardCharsets.UTF_8));
        // the A template gives Shandong six decimals where VAT202206 gives four
        assertEquals("#0.000000", format((Map<String, EntityField>) out.at("returned.1"), "tcvat_ybnsr_gjncpzjxshd#2#shsl"));
    }

    @Test
    public void theHandlerComesByTemplateNumberWhateverItsCase() {
        // The lower-case spelling of the number that the last test uses in upper case.
        assertTrue(TemplateNumberEnum.getPrecisionHandler("ncp_hdkc_dg") instanceof NcpDgHandle);
        assertTrue(TemplateNumberEnum.getPrecisionHandler("VAT202206-HNGX") instanceof TcvatZzsybnsrHNGXHandle);
        assertTrue(TemplateNumberEnum.getPrecisionHandler("VAT202206-ZJ") instanceof TcvatZjHandle);
        assertTrue(TemplateNumberEnum.getPrecisionHandler("TDSSQB") instanceof TaxRefundHandle);
        // A template number without a handler gives null rather than an exception.
        assertNull(TemplateNumberEnum.getPrecisionHandler("VAT2019"));
    }

    @Test
    public void vatQuantitiesHaveSixDecimalsInJilinAndFourElsewhere() {
        // For org 1 the scale of the field agrees with the six zeros of its format string.
        Map<String, EntityField> jilin = formats("VAT202206", 1);
        assertEquals("#0.000000", format(jilin, "tcvat_ybnsr_trccfhdncp#1#hddhsl"));
        assertEquals(6, jilin.get("tcvat_ybnsr_gjncpzjxshd#2#shsl").getScale());
        Map<String, EntityField> beijing = formats("VAT202206", 6);
        assertEquals("#0.0000", format(beijing, "tcvat_ybnsr_gjncpzjxshd#2#shsl"));
        // For org 6 the shsl cell has four decimals and the hddhsl cell is absent, so the key set
        // differs by org, not only the formats.
        assertNull(format(beijing, "tcvat_ybnsr_trccfhdncp#1#hddhsl"));
        // Org 7 has no tax main record, and the handler then returns an empty map rather than null
        // or an exception.
        assertTrue(formats("VAT202206", 7).isEmpty());
    }

    @Test
    public void theATemplateHasSixDecimalsInJiangxiAnhuiShandongAndHebei() {
        assertEquals("#0.000000", format(formats("VAT202206-A", 5), "tcvat_ybnsr_trccfhdncp#1#hddhsl"));
        assertEquals("#0.000000", format(formats("VAT202206-A", 3), "tcvat_ybnsr_trccfhdncp#2#dqxshwsl"));
        // For org 3 under the A template, the trccfhdncp cell has six decimals but shsl has four,
        // so the rule applies per cell.
        assertEquals("#0.0000", format(formats("VAT202206-A", 3), "tcvat_ybnsr_gjncpzjxshd#2#shsl"));
        // Org 4 gets six decimals under VAT202206-A but four under plain VAT202206, so the format
        // of one cell depends on both the template and the org.
        Map<String, EntityField> shandong = formats("VAT202206-A", 4);
        assertEquals("#0.000000", format(shandong, "tcvat_ybnsr_gjncpzjxshd#2#shsl"));
        assertEquals("#0.0000", format(formats("VAT202206", 4), "tcvat_ybnsr_gjncpzjxshd#2#shsl"));
    }

    @Test
    public void hunanAndHngxTemplatesHaveTheirOwnSixDecimalCells() {
        // These counts use org 7, which has no tax main record, yet they are not empty, unlike
        // VAT202206 for org 7.
        assertEquals(3, formats("VAT202206-HUNAN", 7).size());
        assertEquals(2, formats("VAT202206-HNGX", 7).size());
        // TDSSQB maps to TaxRefundHandle but yields no formats even for org 1, which has a record.
        assertTrue(formats("TDSSQB", 1).isEmpty());
    }

    @Test
    public void agriculturalDraftCellsFollowTheirProvince() {
        // Keys here are table and field joined by #. The cells of sjgdyhgdh differ by org: six
        // decimals on sjg_sl for org 1, four on sjg_pjgmdj for org 2, and no cell at all for org
        // 6.
        Map<String, EntityField> jilin = formats("NCP_HDKC_DG", 1);
        assertEquals("#0.000000", format(jilin, "jxsedeggdh#jxse_sbdh"));
        assertEquals("#0.000000", format(jilin, "sjgdyhgdh#sjg_sl"));
        assertEquals("#0.0000", format(formats("NCP_HDKC_DG", 2), "sjgdyhgdh#sjg_pjgmdj"));
        assertNull(format(formats("NCP_HDKC_DG", 6), "sjgdyhgdh#sjg_pjgmdj"));
        assertEquals("#0.000000", format(formats("NCP_HDKC_DG", 3), "hyncpsldth#hy_hyncp_count"));
        // Besides its format, the EntityField carries a field type, here decimal.
        assertEquals("decimal", formats("NCP_HDKC_DG", 4).get("sjgdyhgdh#sjg_sl").getFieldType());
    }
}
