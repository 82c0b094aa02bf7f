package kd.taxc.tcvat.business.service.subplugin.outputjzjztag;

import java.util.Collection;
import java.util.List;
import java.util.Map;

import kd.bos.algo.DataType;
import kd.bos.entity.report.FilterInfo;
import kd.bos.orm.query.QFilter;
import kd.taxc.tcvat.business.service.subplugin.inputjzjztag.args.AfterQueryDataSetFieldDataArgs;
import kd.taxc.tcvat.business.service.subplugin.inputjzjztag.args.BeforeQuerySetFieldsAndDataTypesArgs;

/**	 
 * @Description 销项标签列表查询子插件
 */
public interface IOutputJzjtTagListQuerySubPlugin {

	/**
	 * 设置查询字段和字段类型
	 */
	default void beforeQuerySetFieldsAndDataTypes(BeforeQuerySetFieldsAndDataTypesArgs beforeQuerySetFieldsAndDataTypesArgs) {}

	/**
	 * 数据处理回调
	 */
	default void afterQueryDataSetFieldData(AfterQueryDataSetFieldDataArgs afterQueryDataArgs) {}

	/**
	 * 数据处理回调
	 */
	default void afterQueryDataSetFieldDataBatch(Collection<List<Object>> dataList, List<String> fieldNameList, List<DataType> dataTypeList) {}

	/**
	 * 设置其他条件
	 */
	default void AfterFillQueryFilters(FilterInfo filterInfo, Map<String, List<QFilter>> tabNumber, List<QFilter> extFilterList) {}

}
