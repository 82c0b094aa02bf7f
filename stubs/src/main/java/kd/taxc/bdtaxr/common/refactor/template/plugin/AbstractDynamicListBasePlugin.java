// Tax-base module replacement: a dynamic-row fetch plug-in; the declaration form fills a dynamic
// row group with the rows (cell key "entity#field" to value) that query returns.
package kd.taxc.bdtaxr.common.refactor.template.plugin;

import java.util.List;
import java.util.Map;

import kd.taxc.bdtaxr.common.vo.BussinessParamsVo;

public abstract class AbstractDynamicListBasePlugin {

    public abstract List<Map<String, Object>> query(BussinessParamsVo bussinessParamsVo);
}
