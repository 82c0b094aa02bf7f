/*
 * Sums one field of an entity for an organization under an extra condition, using a single
 * aggregate query.
 */
package kd.taxc.tcvat.business.service.sql;

import java.math.BigDecimal;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.taxc.bdtaxr.common.taxdeclare.engine.EngineModel;

/**
 * 取数汇总查询
 */
public class SqlBuilder {

    /**
     * 组织在实体中满足规则条件的数据的字段合计
     */
    public static BigDecimal querySumTaxAmount(Long orgId, String field, String entity, EngineModel model, QFilter conditionFilter) {
        // The field name is spliced into the aggregate expression as given and aliased amount.
        // Both the org filter and conditionFilter must hold.
        DynamicObject sum = QueryServiceHelper.queryOne(entity, "sum(" + field + ") as amount", new QFilter[]{new QFilter("org", "=", orgId), conditionFilter});
        return sum == null ? BigDecimal.ZERO : sum.getBigDecimal("amount");
    }
}
