/*
 * Returns six-decimal field formats chosen only by the request's template number, with no
 * organization lookup. VAT202206-HUNAN gets HUNAN6 and VAT202206-HNGX gets HNGX6, compared
 * ignoring case. Any other number, or null, gives an empty map.
 */
package kd.taxc.tcvat.business.dynamicrow.precision.handle;

import com.google.common.collect.Sets;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import kd.taxc.bdtaxr.common.declare.model.request.DeclareRequestModel;
import kd.taxc.bdtaxr.common.util.metadata.domain.EntityField;
import kd.taxc.tcvat.business.dynamicrow.precision.PrecisionHandler;

public class TcvatZzsybnsrHNGXHandle implements PrecisionHandler {

	//6位的key
	private static final Set<String> HUNAN6 = Sets.newHashSet(
			"tcvat_ybnsr_trccfhdncp#2#hddhsl",
			"tcvat_ybnsr_trccfhdncp#1#hddhsl",
			"tcvat_ybnsr_gjncpzjxshd#2#dqxsncpsl");
	/**
	 * This set is HUNAN6 without gjncpzjxshd#2#dqxsncpsl, so that field gets no override under
	 * VAT202206-HNGX.
	 */
	private static final Set<String> HNGX6 = Sets.newHashSet(
			"tcvat_ybnsr_trccfhdncp#2#hddhsl",
			"tcvat_ybnsr_trccfhdncp#1#hddhsl");


	@Override
	public Map<String, EntityField> handle(DeclareRequestModel requestModel) {

		Map<String, EntityField> result = new HashMap<>();

		String templateNumber = requestModel.getTemplateNumber();

		//按模板编码VAT202206-HUNAN、VAT202206-HNGX取6位小数的key
		if ("VAT202206-HUNAN".equalsIgnoreCase(templateNumber)){
			result.putAll(CommonHandle.generateCustomEntity(HUNAN6, "#0.000000", 6));
		}else if ("VAT202206-HNGX".equalsIgnoreCase(templateNumber)){
			result.putAll(CommonHandle.generateCustomEntity(HNGX6, "#0.000000", 6));
		}

		return result;
	}
}
