/*
 * Tax-reduction item check-formula plugin that contributes no custom formulas: query ignores
 * dynList and returns a new empty map on every call.
 */
package kd.taxc.tcvat.business.dynamicrow.declare;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.taxc.bdtaxr.common.refactor.formula.model.FormulaVo;
import kd.taxc.bdtaxr.common.refactor.template.plugin.AbstractDynamicCustomFormulaPlugin;
import kd.taxc.bdtaxr.common.tctb.common.vo.formula.DynamicRowModel;

/**
 * 减税项目动态行校验公式插件
 */
public class TcvatJmxmCheckFormulaDynamicCustomFormulaPlugin extends AbstractDynamicCustomFormulaPlugin {

    @Override
    public Map<String, FormulaVo> query(List<DynamicRowModel> dynList) {
        return new HashMap<>();
    }
}
