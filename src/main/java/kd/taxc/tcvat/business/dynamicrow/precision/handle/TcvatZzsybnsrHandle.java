/*
 * Builds decimal formats for the keys of the VAT202206 templates from the organization's tax
 * office and the template number. handle reads the office and parent office from the taxation main
 * record and returns an empty map when there is none. It then applies one base branch: six
 * decimals for keys624 and keys64 under JLSGJSWJ, otherwise four decimals for keys624. Three
 * overlays follow that act only for VAT202206-A and rewrite their keys to six decimals, with later
 * putAll calls replacing earlier entries.
 */
package kd.taxc.tcvat.business.dynamicrow.precision.handle;

import com.google.common.collect.Sets;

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

public class TcvatZzsybnsrHandle implements PrecisionHandler {
	private static final String JLSGJSWJ = "12200000000";
	//江西国家税务局
	private static final String JXSGJSWJ = "13600000000";
	private static final String AHSGJSWJ = "13400000000";
	//山东、河北省税务局
	private static final Set<String> SDHBSGJSWJ = Sets.newHashSet("13700000000", "11300000000");
	//4位或6位小数的key
	private static final Set<String> keys624 = Sets.newHashSet(
			"tcvat_ybnsr_trccfhdncp#1#qckcncpsl",
			"tcvat_ybnsr_trccfhdncp#2#qckcncpsl",
			"tcvat_ybnsr_trccfhdncp#1#dqgjncpsl",
			"tcvat_ybnsr_trccfhdncp#2#dqgjncpsl",
			"tcvat_ybnsr_trccfhdncp#1#dqxshwsl",
			"tcvat_ybnsr_trccfhdncp#2#dqxshwsl",
			"tcvat_ybnsr_gjncpzjxshd#2#dqxsncpsl",
			"tcvat_ybnsr_gjncpzjxshd#2#shsl",
			"tcvat_ybnsr_gjncpzjxshd#2#ncpgjsl",
			"tcvat_ybnsr_gjncpzjxshd#2#qckcncpsl",
			"tcvat_ybnsr_gjncpzjxshd#2#dqgjncpsl");

	//6位小数的key
	private static final Set<String> keys64 = Sets.newHashSet(
			"tcvat_ybnsr_trccfhdncp#1#hddhsl",
			"tcvat_ybnsr_trccfhdncp#2#hddhsl");

	//江西6位小数点
	private static final Set<String> key_JX6 = Sets.newHashSet(
			"tcvat_ybnsr_trccfhdncp#2#hddhsl",
			"tcvat_ybnsr_trccfhdncp#2#qckcncpsl",
			"tcvat_ybnsr_trccfhdncp#2#dqgjncpsl",
			"tcvat_ybnsr_trccfhdncp#2#dqxshwsl",
			"tcvat_ybnsr_gjncpzjxshd#2#dqxsncpsl",
			"tcvat_ybnsr_trccfhdncp#1#hddhsl",
			"tcvat_ybnsr_trccfhdncp#1#qckcncpsl",
			"tcvat_ybnsr_trccfhdncp#1#dqgjncpsl",
			"tcvat_ybnsr_trccfhdncp#1#dqxshwsl");

	//安徽6位小数点
	private static final Set<String> key_AH6 = Sets.newHashSet(
			"tcvat_ybnsr_trccfhdncp#2#hddhsl",
			"tcvat_ybnsr_trccfhdncp#1#hddhsl",
			"tcvat_ybnsr_trccfhdncp#2#qckcncpsl",
			"tcvat_ybnsr_trccfhdncp#1#qckcncpsl",
			"tcvat_ybnsr_trccfhdncp#2#dqgjncpsl",
			"tcvat_ybnsr_trccfhdncp#1#dqgjncpsl",
			"tcvat_ybnsr_trccfhdncp#2#dqxshwsl",
			"tcvat_ybnsr_trccfhdncp#1#dqxshwsl");

	//山东、河北6位小数点
	private static final Set<String> key_SDHB6 = Sets.newHashSet(
			"tcvat_ybnsr_gjncpzjxshd#2#shsl");

	@Override
	public Map<String, EntityField> handle(DeclareRequestModel requestModel) {

		Map<String, EntityField> result = new HashMap<>();

		Long orgId = requestModel.getOrgId();
		String templateNumber = requestModel.getTemplateNumber();

		TaxResult<DynamicObject> main = TaxcMainDataServiceHelper.queryTaxcMainByOrgId(orgId);
		// With no main data the result is empty even for VAT202206-A, because the template
		// overlays below need the office numbers.
		if (Objects.isNull(main.getData())) {
			return result;
		}

		String taxOffice = main.getData().getString("taxoffice.number");
		String sjTaxOffice = main.getData().getString("taxoffice.parent.number");


		//吉林6位小数，其他4位小数
		if (JLSGJSWJ.equals(taxOffice) || JLSGJSWJ.equals(sjTaxOffice)) {
			result.putAll(CommonHandle.generateCustomEntity(keys624, "#0.000000", 6));
			// keys64, the hddhsl rows, gets a format only here, unless a VAT202206-A overlay for
			// JXSGJSWJ, AHSGJSWJ or SDHBSGJSWJ adds it later; the SDHBSGJSWJ overlay does so
			// through key_JX6.
			result.putAll(CommonHandle.generateCustomEntity(keys64, "#0.000000", 6));
		} else {
			// Outside JLSGJSWJ, keys64 gets no entry from this branch, and keys624 is formatted
			// with four decimals.
			result.putAll(CommonHandle.generateCustomEntity(keys624, "#0.0000", 4));
		}

		//A版模板 VAT202206-A，江西6位小数点
		if ("VAT202206-A".equalsIgnoreCase(templateNumber) && (JXSGJSWJ.equals(taxOffice) || JXSGJSWJ.equals(sjTaxOffice))) {
			// The literal comes first in the test above, so a null template number simply fails
			// it. key_JX6 turns the eight trccfhdncp keys plus gjncpzjxshd#2#dqxsncpsl to six
			// decimals, while the other gjncpzjxshd keys of keys624 stay at four.
			result.putAll(CommonHandle.generateCustomEntity(key_JX6, "#0.000000", 6));
		}

		//A版模板 VAT202206-A，安徽6位小数点
		if ("VAT202206-A".equalsIgnoreCase(templateNumber) && (AHSGJSWJ.equals(taxOffice) || AHSGJSWJ.equals(sjTaxOffice))) {
			// key_AH6 holds only the eight trccfhdncp keys, so under AHSGJSWJ, unlike JXSGJSWJ,
			// gjncpzjxshd#2#dqxsncpsl keeps four decimals.
			result.putAll(CommonHandle.generateCustomEntity(key_AH6, "#0.000000", 6));
		}

		//A版模板 VAT202206-A，山东、河北六位小数点
		if ("VAT202206-A".equalsIgnoreCase(templateNumber) && (SDHBSGJSWJ.contains(taxOffice) || SDHBSGJSWJ.contains(sjTaxOffice))) {
			// This branch reuses key_JX6 and then adds key_SDHB6. For example, for VAT202206-A at
			// office 13700000000 with no JLSGJSWJ parent, gjncpzjxshd#2#shsl becomes "#0.000000"
			// while gjncpzjxshd#2#ncpgjsl stays "#0.0000". Under plain VAT202206 the same office
			// keeps every key at four decimals.
			result.putAll(CommonHandle.generateCustomEntity(key_JX6, "#0.000000", 6));
			result.putAll(CommonHandle.generateCustomEntity(key_SDHB6, "#0.000000", 6));
		}


		return result;
	}
}
