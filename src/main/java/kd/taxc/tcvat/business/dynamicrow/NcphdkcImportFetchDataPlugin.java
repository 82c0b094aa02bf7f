/*
 * Backs a dynamic-row table with no data to fill back, so query always returns a new empty list.
 */
package kd.taxc.tcvat.business.dynamicrow;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.taxc.bdtaxr.common.refactor.template.plugin.AbstractDynamicListBasePlugin;
import kd.taxc.bdtaxr.common.vo.BussinessParamsVo;

/**
 * 农产品抵扣（20号令）-1-动态行-农产品抵扣-(反显)获取数据-导入获取 插件
 */
public class NcphdkcImportFetchDataPlugin extends AbstractDynamicListBasePlugin {

    @Override
    public List<Map<String, Object>> query(BussinessParamsVo params) {

        //该表格无需数据反写
        return new ArrayList<>();
    }
}
