/*
 * Builds, for one declaration, a map from "row#field" keys to decimal EntityFields carrying a
 * display format, chosen by the tax office of the declaring organization. handle looks up the
 * organization's taxation main record, reads its office number and parent office number, and
 * compares each against the office-code constants. One base branch picks four or six decimals for
 * the common key sets. Independent overlays for AHSGJSWJ and SDHBSGJSWJ then rewrite their keys to
 * six decimals. Later putAll calls replace entries with the same key, so the order of these steps
 * decides the final format.
 */
package kd.taxc.tcvat.business.dynamicrow.precision.handle;

import com.google.common.collect.Sets;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.taxc.bdtaxr.common.declare.model.request.DeclareRequestModel;
import kd.taxc.bdtaxr.common.dto.TaxResult;
import kd.taxc.bdtaxr.common.helper.tctb.taxcmain.TaxcMainDataServiceHelper;
import kd.taxc.bdtaxr.common.util.metadata.domain.EntityField;
import kd.taxc.tcvat.business.dynamicrow.precision.PrecisionHandler;

public class NcpDgHandle implements PrecisionHandler {
	private static final String JLSGJSWJ = "12200000000";
	private static final String ZJSGJSWJ = "13300000000";
	private static final String AHSGJSWJ = "13400000000";
	//山东、河北省税务局
	private static final Set<String> SDHBSGJSWJ = Sets.newHashSet("13700000000","11300000000");
	//4位小数的key
	private static final Set<String> keys624 = Sets.newHashSet(
			"hyncpsldth#hy_actual_goods_sale_count",
			"hyncpsldth#hy_purch_sale_goods_count",
			"hyncpsldth#hy_self_product_sale_goods_count",
			"hyncpsldth#hy_accrued_input_tax_count",
			"hyncpsldth#hy_hyncp_count",

			"hyncpslhj#hy_actual_goods_sale_count",
			"hyncpslhj#hy_purch_sale_goods_count",
			"hyncpslhj#hy_self_product_sale_goods_count",
			"hyncpslhj#hy_accrued_input_tax_count",
			"hyncpslhj#hy_hyncp_count",

			"sjgdyhgdh#sjg_sl",
			"sjgdygdth#sjg_sl",
			"sjgbqxjgdh#sjg_sl",
			"sjgdehgdh#sjg_sl",
			"sjgdegdth#sjg_sl",
			"sjgqmhjgdh#sjg_sl",

			"gjzjxsdyggdh#gjzj_sl",
			"gjzjxsdygdth#gjzj_sl",
			"gjzjxsbqxjgdh#gjzj_sl",
			"gjzjxsdegdth#gjzj_sl",
			"gjzjxsgdh#gjzj_sl",
			"gjzjxsqmhjgdh#gjzj_sl",

			"jxsejsdgdth#jxse_dqxshwsl",
			"jxsejsdgxjgdh#jxse_dqxshwsl",
			"jxsedeggdh#jxse_dqxshwsl",
			"jxsejshjgdh#jxse_dqxshwsl");

	/**
	 * These keys get a format only in the JLSGJSWJ branch; under other offices they stay absent
	 * unless the AHSGJSWJ or SDHBSGJSWJ overlay adds them, since both of those sets also hold all
	 * four.
	 */
	private static final Set<String> keys64 = Sets.newHashSet(
			"hyncpsldth#hy_approval_loss",
			"hyncpsldth#hy_declare_loss",
			"jxsejsdgdth#jxse_sbdh",
			"jxsedeggdh#jxse_sbdh");

	/**
	 * The literal "jxsedeggdh#jxse_dqxshwsl" appears twice, and the set stores it once. Besides
	 * the quantity keys, this set adds the pjgmdj fields, which no other set in this class
	 * formats.
	 */
	private static final Set<String> zj_keys4 = Sets.newHashSet(
			"hyncpsldth#hy_actual_goods_sale_count",
			"hyncpslhj#hy_actual_goods_sale_count",
			"hyncpsldth#hy_purch_sale_goods_count",
			"hyncpslhj#hy_purch_sale_goods_count",
			"hyncpsldth#hy_self_product_sale_goods_count",
			"hyncpslhj#hy_self_product_sale_goods_count",
			"hyncpsldth#hy_accrued_input_tax_count",
			"hyncpslhj#hy_accrued_input_tax_count",
			"hyncpsldth#hy_hyncp_count",
			"hyncpslhj#hy_hyncp_count",

			"sjgdyhgdh#sjg_sl",
			"sjgdygdth#sjg_sl",
			"sjgbqxjgdh#sjg_sl",
			"sjgdehgdh#sjg_sl",
			"sjgdegdth#sjg_sl",
			"sjgqmhjgdh#sjg_sl",
			"sjgdyhgdh#sjg_pjgmdj",
			"sjgdygdth#sjg_pjgmdj",
			"sjgbqxjgdh#sjg_pjgmdj",
			"sjgdehgdh#sjg_pjgmdj",
			"sjgdegdth#sjg_pjgmdj",
			"sjgqmhjgdh#sjg_pjgmdj",

			"gjzjxsdyggdh#gjzj_sl",
			"gjzjxsdygdth#gjzj_sl",
			"gjzjxsbqxjgdh#gjzj_sl",
			"gjzjxsdegdth#gjzj_sl",
			"gjzjxsgdh#gjzj_sl",
			"gjzjxsqmhjgdh#gjzj_sl",
			"gjzjxsdyggdh#gjzj_pjgmdj",
			"gjzjxsdygdth#gjzj_pjgmdj",
			"gjzjxsbqxjgdh#gjzj_pjgmdj",
			"gjzjxsdegdth#gjzj_pjgmdj",
			"gjzjxsgdh#gjzj_pjgmdj",
			"gjzjxsqmhjgdh#gjzj_pjgmdj",

			"jxsejsdgdth#jxse_pjgmdj",
			"jxsedeggdh#jxse_pjgmdj",
			"jxsejsdgdth#jxse_dqxshwsl",
			"jxsejsdgxjgdh#jxse_dqxshwsl",
			"jxsedeggdh#jxse_dqxshwsl",
			"jxsedeggdh#jxse_dqxshwsl");

	private static final Set<String> ah_keys6 = Sets.newHashSet(
			"hyncpsldth#hy_actual_goods_sale_count",
			"hyncpslhj#hy_actual_goods_sale_count",
			"hyncpsldth#hy_purch_sale_goods_count",
			"hyncpslhj#hy_purch_sale_goods_count",
			"hyncpsldth#hy_self_product_sale_goods_count",
			"hyncpslhj#hy_self_product_sale_goods_count",
			"hyncpsldth#hy_accrued_input_tax_count",
			"hyncpslhj#hy_accrued_input_tax_count",
			"hyncpsldth#hy_approval_loss",
			"hyncpsldth#hy_declare_loss",
			"hyncpsldth#hy_hyncp_count",
			"hyncpslhj#hy_hyncp_count",

			"sjgdyhgdh#sjg_sl",
			"sjgdygdth#sjg_sl",
			"sjgbqxjgdh#sjg_sl",
			"sjgdehgdh#sjg_sl",
			"sjgdegdth#sjg_sl",
			"sjgqmhjgdh#sjg_sl",

			"gjzjxsdyggdh#gjzj_sl",
			"gjzjxsdygdth#gjzj_sl",
			"gjzjxsbqxjgdh#gjzj_sl",
			"gjzjxsdegdth#gjzj_sl",
			"gjzjxsgdh#gjzj_sl",
			"gjzjxsqmhjgdh#gjzj_sl",

			"jxsejsdgdth#jxse_sbdh",
			"jxsedeggdh#jxse_sbdh",
			"jxsejsdgdth#jxse_dqxshwsl",
			"jxsejsdgxjgdh#jxse_dqxshwsl",
			"jxsedeggdh#jxse_dqxshwsl",
			"jxsejshjgdh#jxse_dqxshwsl");

	/**
	 * Unlike ah_keys6, this set leaves out gjzjxsdyggdh, gjzjxsdygdth and gjzjxsbqxjgdh for
	 * gjzj_sl, so those keys keep the base format. For example, for office 13700000000 with no
	 * JLSGJSWJ or ZJSGJSWJ parent, gjzjxsdyggdh#gjzj_sl stays "#0.0000" from keys624, while
	 * gjzjxsgdh#gjzj_sl becomes "#0.000000".
	 */
	private static final Set<String> sdhb_keys6 = Sets.newHashSet(
			"hyncpsldth#hy_actual_goods_sale_count",
			"hyncpslhj#hy_actual_goods_sale_count",
			"hyncpsldth#hy_purch_sale_goods_count",
			"hyncpslhj#hy_purch_sale_goods_count",
			"hyncpsldth#hy_self_product_sale_goods_count",
			"hyncpslhj#hy_self_product_sale_goods_count",
			"hyncpsldth#hy_accrued_input_tax_count",
			"hyncpslhj#hy_accrued_input_tax_count",
			"hyncpsldth#hy_approval_loss",
			"hyncpsldth#hy_declare_loss",
			"hyncpsldth#hy_hyncp_count",
			"hyncpslhj#hy_hyncp_count",

			"sjgdyhgdh#sjg_sl",
			"sjgdygdth#sjg_sl",
			"sjgbqxjgdh#sjg_sl",
			"sjgdehgdh#sjg_sl",
			"sjgdegdth#sjg_sl",
			"sjgqmhjgdh#sjg_sl",

			"gjzjxsdegdth#gjzj_sl",
			"gjzjxsgdh#gjzj_sl",
			"gjzjxsqmhjgdh#gjzj_sl",

			"jxsejsdgdth#jxse_sbdh",
			"jxsedeggdh#jxse_sbdh",
			"jxsejsdgdth#jxse_dqxshwsl",
			"jxsejsdgxjgdh#jxse_dqxshwsl",
			"jxsedeggdh#jxse_dqxshwsl",
			"jxsejshjgdh#jxse_dqxshwsl");

	/**
	 * Each call queries the main data again and builds a fresh map, so nothing carries over
	 * between declarations.
	 */
	@Override
	public Map<String, EntityField> handle(DeclareRequestModel requestModel) {

		Map<String, EntityField> result = new HashMap<>();

		Long orgId = requestModel.getOrgId();

		TaxResult<DynamicObject> main = TaxcMainDataServiceHelper.queryTaxcMainByOrgId(orgId);
		// Returns an empty map rather than null when the organization has no taxation main data,
		// so callers get no format overrides.
		if (Objects.isNull(main.getData())){
			return result;
		}

		// Every branch checks both the office and its parent, so an organization whose parent
		// office has one of these codes gets the same formats as that code.
		String taxOffice = main.getData().getString("taxoffice.number");
		String sjTaxOffice = main.getData().getString("taxoffice.parent.number");

		//吉林6位小数，浙江及其他4位小数
		if (JLSGJSWJ.equals(taxOffice) || JLSGJSWJ.equals(sjTaxOffice)){
			// The quantities of keys624 get six decimals here, and keys64 as well.
			result.putAll(generateCustomEntity(keys624, "#0.000000"));
			result.putAll(generateCustomEntity(keys64, "#0.000000"));
		}else if (ZJSGJSWJ.equals(taxOffice) || ZJSGJSWJ.equals(sjTaxOffice)){
			// zj_keys4 and keys624 share the "#0.0000" format here, so the order of these two
			// calls does not change the result. keys624 still adds jxsejshjgdh#jxse_dqxshwsl,
			// which zj_keys4 lacks.
			result.putAll(generateCustomEntity(zj_keys4, "#0.0000"));
			result.putAll(generateCustomEntity(keys624, "#0.0000"));
		}else {
			// Any other office, including one with null numbers, falls through to four decimals
			// for keys624 only.
			result.putAll(generateCustomEntity(keys624, "#0.0000"));
		}

		//安徽六位小数点
		if (AHSGJSWJ.equals(taxOffice) || AHSGJSWJ.equals(sjTaxOffice)){
			// This runs after the base branch and does not exclude it, so for a matching office
			// its six-decimal entries replace four-decimal ones; e.g. hyncpsldth#hy_hyncp_count
			// goes from "#0.0000" to "#0.000000".
			result.putAll(generateCustomEntity(ah_keys6, "#0.000000"));
		}

		//山东、河北六位小数点
		if (SDHBSGJSWJ.contains(taxOffice) || SDHBSGJSWJ.contains(sjTaxOffice)){
			result.putAll(generateCustomEntity(sdhb_keys6, "#0.000000"));
		}
		return result;
	}

	/**
	 * Creates one new decimal EntityField per key, with an empty combo list and the given format,
	 * keyed by the same string so the caller's putAll replaces earlier entries for that field. An
	 * empty set yields an empty map.
	 */
	private Map<String,EntityField> generateCustomEntity(Set<String> keys, String precision){
		Map<String, EntityField> result = new HashMap<>(keys.size());
		for (String key : keys) {
			EntityField entityField = new EntityField();
			entityField.setFieldId(key);
			entityField.setFieldType("decimal");
			entityField.setComboItems(new ArrayList<>());
			entityField.setFormatStr(precision);
			result.put(key, entityField);
		}
		return result;
	}

}
