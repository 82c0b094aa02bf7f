/*
 * Wraps lookups on the agricultural-product stock calculation entity and on the two product-name
 * entities, using filters supplied by the caller.
 */
package kd.taxc.tcvat.business.dao.ncp;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class NcpkcStandardDao {

    /**
     * 农产品库存算表
     */
    public static final String NCPKC_STANDARD_ENTRY = "tcvat_ncpkc_standard";

    /**
     * 农产品名称表
     */
    public static final String NCPKC_PRODUCT_ENTRY = "tcvat_product_name";

    /**
     * 货运农产品名称表
     */
    public static final String NCPKC_HYNCP_ENTRY = "tcvat_hyncp_name";

    /**
     *
     * @description 根据条件查询农产品库存算表对象
     */
    public DynamicObject queryOneNcpkcStandardData(QFilter[] qFilters) {
        // Returns the first matching row only, and exposes the unit id and product name under the
        // aliases unitId and cpmcName.
        return QueryServiceHelper.queryOne(NCPKC_STANDARD_ENTRY, "number,qty,rate,unit.id as unitId,cpmc.name cpmcName,startdate,enddate", qFilters);
    }

    /**
     *
     * @description 根据业务字段查询农产品名称表对象是否存在
     */
    public boolean existsProductName(QFilter[] qFilters) {
        // True when at least one product-name row meets the filters.
        return QueryServiceHelper.exists(NCPKC_PRODUCT_ENTRY, qFilters);
    }

    /**
     *
     * @description 根据业务字段查询货运农产品名称表对象是否存在
     */
    public boolean existsHyncpName(QFilter[] qFilters) {
        return QueryServiceHelper.exists(NCPKC_HYNCP_ENTRY, qFilters);
    }
}
