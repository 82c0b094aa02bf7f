// Tax-base module replacement: the tax main data (entity tctb_tax_main: taxorg, taxoffice,
// registeraddress, and the tax categories in categoryentryentity: taxtype, taxpayertype, deadline)
// read from the store.
package kd.taxc.bdtaxr.common.helper.tctb.taxcmain;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.taxc.bdtaxr.common.dto.TaxResult;

public class TaxcMainDataServiceHelper {

    public static final String ENTITY = "tctb_tax_main";

    private static List<DynamicObject> load(List<Long> orgIds, QFilter... more) {
        List<QFilter> filters = new ArrayList<>(Arrays.asList(more));
        filters.add(new QFilter("taxorg", "in", orgIds));
        return Arrays.asList(BusinessDataServiceHelper.load(ENTITY, "id", filters.toArray(new QFilter[0])));
    }

    public static TaxResult<Boolean> isTaxcMainByOrgId(Long orgId) {
        return TaxResult.ok(!load(Arrays.asList(orgId)).isEmpty());
    }

    /** Succeeds when the org's tax main data is enabled and audited. */
    public static TaxResult<Boolean> isTaxcMainByOrgIdAndIsTaxpayer(Long orgId) {
        boolean found = !load(Arrays.asList(orgId), new QFilter("enable", "=", "1"), new QFilter("status", "=", "C")).isEmpty();
        return new TaxResult<>(found, found, found ? null : "no audited tax main data");
    }

    /** The tax main data of the orgs with these numbers, whatever its status, which it gives as billstatus. */
    public static TaxResult<List<DynamicObject>> queryTaxcMainByOrgNumbersWithNoStatus(List<String> orgNumbers, Long taxationsysId) {
        List<DynamicObject> found = Arrays.asList(BusinessDataServiceHelper.load(ENTITY, "id",
                new QFilter[]{new QFilter("taxorg.number", "in", orgNumbers)}));
        found.forEach(taxcMain -> taxcMain.set("billstatus", taxcMain.getString("status")));
        return TaxResult.ok(found);
    }

    /** The orgs among these that have a VAT (zzs) category. */
    public static TaxResult<List<Long>> queryTaxcMainOrgIdsByOrgIdsForZzs(List<Long> orgIds) {
        List<Long> found = new ArrayList<>();
        queryTaxcMainZzsByOrgId(orgIds).getData().forEach(taxcMain -> found.add(taxcMain.getLong("taxorg.id")));
        return TaxResult.ok(found);
    }

    public static TaxResult<List<DynamicObject>> queryTaxcMainByOrgIds(List<Long> orgIds) {
        return TaxResult.ok(load(orgIds));
    }

    /** The tax main data of the orgs that have a VAT (zzs) category, with their VAT categories only and the org as orgid. */
    public static TaxResult<List<DynamicObject>> queryTaxcMainZzsByOrgId(List<Long> orgIds) {
        List<DynamicObject> found = load(orgIds, new QFilter("categoryentryentity.taxtype", "=", "zzs"));
        found.forEach(taxcMain -> taxcMain.getDynamicObjectCollection("categoryentryentity")
                .removeIf(category -> !"zzs".equals(category.getString("taxtype"))));
        found.forEach(taxcMain -> taxcMain.set("orgid", taxcMain.getDynamicObject("taxorg")));
        return TaxResult.ok(found);
    }

    /** The orgs, of these, that are general VAT taxpayers (a VAT category of taxpayer type ybnsr). */
    public static TaxResult<List<Long>> queryTaxcMainByOrgIdsAndIsTaxpayerAndIsYbnsr(List<Long> orgIds) {
        List<Long> ybnsr = new ArrayList<>();
        queryTaxcMainZzsByOrgId(orgIds).getData().stream()
                .filter(taxcMain -> taxcMain.getDynamicObjectCollection("categoryentryentity").stream()
                        .anyMatch(category -> "ybnsr".equals(category.getString("taxpayertype"))))
                .forEach(taxcMain -> ybnsr.add(taxcMain.getLong("taxorg.id")));
        return TaxResult.ok(ybnsr);
    }

    public static TaxResult<DynamicObject> queryTaxcMainByOrgId(Long orgId) {
        List<DynamicObject> found = load(Arrays.asList(orgId));
        return TaxResult.ok(found.isEmpty() ? null : found.get(0));
    }
}
