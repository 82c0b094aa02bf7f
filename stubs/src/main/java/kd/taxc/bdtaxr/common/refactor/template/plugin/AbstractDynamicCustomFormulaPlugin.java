// Tax-base module replacement: a plug-in that gives the formulas of a declaration's dynamic rows,
// keyed by the cell each formula fills.
package kd.taxc.bdtaxr.common.refactor.template.plugin;

import java.util.List;
import java.util.Map;

import kd.taxc.bdtaxr.common.refactor.formula.model.FormulaVo;
import kd.taxc.bdtaxr.common.tctb.common.vo.formula.DynamicRowModel;

public abstract class AbstractDynamicCustomFormulaPlugin {

    public abstract Map<String, FormulaVo> query(List<DynamicRowModel> dynList);
}
