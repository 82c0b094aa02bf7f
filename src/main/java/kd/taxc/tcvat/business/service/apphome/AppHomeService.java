/*
 * Finds the province and city of an administrative division by walking parent links up to the top
 * division.
 */
package kd.taxc.tcvat.business.service.apphome;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * 应用首页服务
 */
public class AppHomeService {

    /**
     * 行政区划所在的省和市：沿上级区划向上，最上级为省，省的下一级为市（区划本身是省时市为空）
     * @return provinceid、cityid
     */
    public static Map<String, Object> getProvinceAndCityid(long adminDivisionId) {
        Long provinceId = null;
        Long cityId = null;
        DynamicObject division = BusinessDataServiceHelper.loadSingle(adminDivisionId, "bd_admindivision");
        while (division != null) {
            // Each step moves the previous node into cityId. For a district under a city under a
            // province, the loop ends with provinceId set to the province and cityId to the city.
            // An id that loads nothing leaves both null.
            cityId = provinceId;
            provinceId = division.getLong("id");
            DynamicObject parent = division.getDynamicObject("parent");
            // Each parent is loaded on its own, and the loop ends at a division with no parent.
            division = parent == null ? null : BusinessDataServiceHelper.loadSingle(parent.getPkValue(), "bd_admindivision");
        }
        Map<String, Object> result = new HashMap<>(2);
        result.put("provinceid", provinceId);
        result.put("cityid", cityId);
        return result;
    }
}
