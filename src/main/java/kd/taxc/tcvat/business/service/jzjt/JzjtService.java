package kd.taxc.tcvat.business.service.jzjt;

import java.util.Objects;

import kd.bos.dataentity.entity.DynamicObject;
import kd.taxc.bdtaxr.common.dto.TaxResult;
import kd.taxc.bdtaxr.common.helper.tctb.taxcmain.TaxcMainDataServiceHelper;

/**
 * 即征即退服务
 */
public class JzjtService {

    /**
     * 组织的主管税务机关：取组织税务主数据的税务机关
     *
     * @return 税务机关id，组织无税务主数据或未设置税务机关时为null
     */
    public Long getTaxoffice(Long orgId) {
        TaxResult<DynamicObject> main = TaxcMainDataServiceHelper.queryTaxcMainByOrgId(orgId);
        if (Objects.isNull(main.getData()) || Objects.isNull(main.getData().getDynamicObject("taxoffice"))) {
            return null;
        }
        return main.getData().getDynamicObject("taxoffice").getLong("id");
    }
}
