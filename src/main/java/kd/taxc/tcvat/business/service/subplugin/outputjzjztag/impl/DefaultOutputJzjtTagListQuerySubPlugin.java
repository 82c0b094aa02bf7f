/*
 * Supplies the default query columns for the output-tag list. It appends 21 field names and 21
 * matching data types to the two lists carried on the args object. Every other hook in the
 * interface keeps its no-op default.
 */
package kd.taxc.tcvat.business.service.subplugin.outputjzjztag.impl;

import java.util.Arrays;

import kd.bos.algo.DataType;
import kd.taxc.tcvat.business.service.subplugin.inputjzjztag.args.BeforeQuerySetFieldsAndDataTypesArgs;
import kd.taxc.tcvat.business.service.subplugin.outputjzjztag.IOutputJzjtTagListQuerySubPlugin;

/**
 * @Description 销项标签列表查询子插件默认实现
 */
public class DefaultOutputJzjtTagListQuerySubPlugin implements IOutputJzjtTagListQuerySubPlugin {

	/**
	 * 设置查询字段和字段类型
	 */
	@Override
	public void beforeQuerySetFieldsAndDataTypes(BeforeQuerySetFieldsAndDataTypesArgs beforeQuerySetFieldsAndDataTypesArgs) {
		// The names go after whatever the list already holds, so any entries added earlier stay
		// ahead of these.
		beforeQuerySetFieldsAndDataTypesArgs.getFieldNameList().addAll(Arrays.asList("id",
				"field_subid",
				"field_mainid",
				"field_taxorg",
				"field_baseinvoicetype",
				"field_invoiceno",
				"field_invoicecode",
				"field_buyername",
				"field_issuetime",
				"field_invoicestatus",
				"field_goodsname",
				"field_specification",
				"field_taxrate",
				"field_currency",
				"field_amount",
				"field_tax",
				"field_jzjtsign",
				"field_signedtax",
				"field_jzjtproduct",
				"field_signtime",
				"field_operator"));
		// Types pair with names by position, so both lists must keep the same length and order:
		// the 15th name, field_amount, gets BigDecimalType and the 20th, field_signtime, gets
		// TimestampType. Adding a column means adding its type at the same index.
		beforeQuerySetFieldsAndDataTypesArgs.getDataTypeList().addAll(Arrays.asList(DataType.StringType,
				DataType.StringType,
				DataType.StringType,
				DataType.StringType,
				DataType.StringType,
				DataType.StringType,
				DataType.StringType,
				DataType.StringType,
				DataType.StringType,
				DataType.StringType,
				DataType.StringType,
				DataType.StringType,
				DataType.StringType,
				DataType.StringType,
				DataType.BigDecimalType,
				DataType.BigDecimalType,
				DataType.StringType,
				DataType.BigDecimalType,
				DataType.StringType,
				DataType.TimestampType,
				DataType.StringType));
	}

}
