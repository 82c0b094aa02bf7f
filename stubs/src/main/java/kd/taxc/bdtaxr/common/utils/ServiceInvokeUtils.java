// Tax-base module replacement: calls into the other tax applications' services. The tax main
// service of tctb answers from the store; an unknown tctb service answers a failed result. The tpo
// application's preset-rule download is replaced in stubs (kd.taxc.tpo); any other tpo service gives
// no result, which its callers take as no answer.
package kd.taxc.bdtaxr.common.utils;

import java.util.List;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.taxc.bdtaxr.common.dto.TaxResult;
import kd.taxc.bdtaxr.common.helper.tctb.taxcmain.TaxcMainDataServiceHelper;
import kd.taxc.tpo.PresetRuleService;

public class ServiceInvokeUtils {

    @SuppressWarnings("unchecked")
    public static TaxResult<List<DynamicObject>> invokeTaxcTctbServiceWithObj(String entity, String fields, String service, String method, Object[] args) {
        if ("TaxcMainMService".equals(service) && "queryTaxcMainZzsByOrgId".equals(method)) {
            return TaxResult.ok(TaxcMainDataServiceHelper.queryTaxcMainZzsByOrgId((List<Long>) args[0]).getData().stream()
                    .filter(taxcMain -> args[1].equals(taxcMain.getLong("taxationsys"))).collect(Collectors.toList()));
        }
        return new TaxResult<>(false, null, "tctb " + service + "." + method + " is not available here");
    }

    @SuppressWarnings({"rawtypes", "unchecked", "unused"})
    public static TaxResult invokeTaxcTpoService(Class<?> resultType, String service, String method, Object[] args) {
        if ("PresetRuleService".equals(service) && "downloadRule".equals(method)) {
            return PresetRuleService.downloadRule((List<Long>) args[0], (Long) args[1], (String) args[2]);
        }
        return null;
    }
}
