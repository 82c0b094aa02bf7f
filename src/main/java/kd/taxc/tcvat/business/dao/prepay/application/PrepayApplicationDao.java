/*
 * Reads prepayment deduction application bills. It can return the deduction entries of one bill by
 * number, a bill id by declaration number, or the total already deducted for one invoice across
 * all bills.
 */
package kd.taxc.tcvat.business.dao.prepay.application;

import java.math.BigDecimal;
import java.util.Objects;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 预抵扣申报基础信息表操作封装
 */
public class PrepayApplicationDao {
    // 增值税预抵扣申请申报
    public static final String TCVAT_PREPAY_APPLICATION = "tcvat_prepay_application";

    /**
     * 根据单据编号查询预抵扣申报基础信息表 抵减单信息
     */
    public DynamicObjectCollection loadApDeductEntityByBillno(String billno) {
        DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingle(TCVAT_PREPAY_APPLICATION,
                "deductentry.dinvoiceid, " +
                        "deductentry.dtotaldeduct," +
                        "deductentry.dcurrentdeduct," +
                        "deductentry.davaildeduct",
                new QFilter[]{new QFilter("billno", "=", billno)});
		// A bill number that matches nothing yields an empty collection rather than null, so
		// callers can loop without a check.
		if(Objects.isNull(dynamicObject)){
			return new DynamicObjectCollection();
		}
        return dynamicObject.getDynamicObjectCollection("deductentry");
    }

    public DynamicObject queryOneIdByDeclarenumber(String declareNumber) {
        return QueryServiceHelper.queryOne(TCVAT_PREPAY_APPLICATION, "id", new QFilter[]{new QFilter("declarenumber", "=", declareNumber)});
    }

    /**
     *
     * @param dinvoiceid 发票id，增票是明细id
     */
    public BigDecimal getTotaldeduct(Long dinvoiceid) {
        QFilter filter = new QFilter("deductentry.dinvoiceid", "=", dinvoiceid);
        DynamicObjectCollection query = QueryServiceHelper.query(TCVAT_PREPAY_APPLICATION, "deductentry.dcurrentdeduct", new QFilter[]{filter});
        // Sums dcurrentdeduct over every matching entry row, starting from BigDecimal.ZERO, so no
        // rows give zero. For example, entries of 100 and 50 give 150.
        return query.stream().map(o -> o.getBigDecimal("deductentry.dcurrentdeduct")).reduce(BigDecimal.ZERO, BigDecimal::add);
    }

}
