/*
 * Runs NcpkcStandardDao methods in the test host against one fixed data set. The set holds a unit,
 * a product name, a consumed-farm-product name, and standard S-01, which references unit 31 and
 * product 41 by id. call wraps a single list of filters as the only argument and returns the
 * method's return value as is.
 */
package kd.taxc.tcvat.business.dao.ncp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;

import host.RunFile;

public class NcpkcStandardDaoTest {

    /**
     * The standard holds only the ids of its unit and product, so the names checked later must be
     * looked up.
     */
    private static final String DATA = "'bos_unit': [{'id': 31, 'name': 'kg'}], 'tcvat_product_name': [{'id': 41, 'number': 'P-01', 'name': 'Cheese'}],"
            + " 'tcvat_hyncp_name': [{'id': 71, 'number': 'H-01', 'name': 'Milk'}],"
            + " 'tcvat_ncpkc_standard': [{'id': 700, 'number': 'S-01', 'qty': 1.25, 'rate': 0.09, 'unit': {'id': 31}, 'cpmc': {'id': 41}}]";

    private static Object call(String method, String filters) throws Exception {
        return RunFile.run("{'user': 1, 'org': 10, 'data': {" + DATA + "}, 'plugin': 'kd.taxc.tcvat.business.dao.ncp.NcpkcStandardDao',"
                + " 'call': {'method': '" + method + "', 'args': [[" + filters + "]]}}").value("returned");
    }

    @Test
    public void theStandardComesWithItsUnitIdAndProductName() throws Exception {
        // Filters by number, so this finds S-01.
        RunFile out = RunFile.run("{'user': 1, 'org': 10, 'data': {" + DATA + "}, 'plugin': 'kd.taxc.tcvat.business.dao.ncp.NcpkcStandardDao',"
                + " 'call': {'method': 'queryOneNcpkcStandardData', 'args': [[{'field': 'number', 'value': 'S-01'}]]}}");

        // The unit reference comes back flattened to the plain id 31.
        assertEquals(31L, out.at("returned.unitId"));
        // The product reference 41 is resolved to its name, Cheese.
        assertEquals("Cheese", out.at("returned.cpmcName"));
        // An unknown number returns null rather than throwing.
        assertNull(call("queryOneNcpkcStandardData", "{'field': 'number', 'value': 'S-02'}"));
    }

    @Test
    public void productAndConsumedProductNamesAreLookedUpInTheirOwnEntities() throws Exception {
        assertEquals(true, call("existsProductName", "{'field': 'name', 'value': 'Cheese'}"));
        // Milk exists only in tcvat_hyncp_name, so the product-name lookup, which reads its own
        // entity, returns false.
        assertEquals(false, call("existsProductName", "{'field': 'name', 'value': 'Milk'}"));
        assertEquals(true, call("existsHyncpName", "{'field': 'name', 'value': 'Milk'}"));
    }
}
