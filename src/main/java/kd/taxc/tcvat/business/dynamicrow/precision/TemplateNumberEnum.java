/*
 * Maps each declaration template number to a template type and a PrecisionHandler that supplies
 * per-field decimal formats for that template. Each constant builds its own handler instance when
 * the enum loads. getPrecisionHandler is the lookup that picks one of these handlers by template
 * number.
 */
package kd.taxc.tcvat.business.dynamicrow.precision;

import kd.taxc.tcvat.business.dynamicrow.precision.handle.NcpDgHandle;
import kd.taxc.tcvat.business.dynamicrow.precision.handle.TaxRefundHandle;
import kd.taxc.tcvat.business.dynamicrow.precision.handle.TcvatHljnmHandle;
import kd.taxc.tcvat.business.dynamicrow.precision.handle.TcvatZjHandle;
import kd.taxc.tcvat.business.dynamicrow.precision.handle.TcvatZzsybnsrHNGXHandle;
import kd.taxc.tcvat.business.dynamicrow.precision.handle.TcvatZzsybnsrHandle;

public enum TemplateNumberEnum {

	/**
	 * 模板编码，模板类型，行列精度
	 */
	VAT202206("VAT202206","zzsybnsr", new TcvatZzsybnsrHandle()),
	VAT202206_A("VAT202206-A","zzsybnsr", new TcvatZzsybnsrHandle()),
	/**
	 * This constant and VAT202206_HNGX both get a TcvatZzsybnsrHNGXHandle, which reads the
	 * template number again to choose its key set.
	 */
	VAT202206_HUNAN("VAT202206-HUNAN","zzsybnsr", new TcvatZzsybnsrHNGXHandle()),
	VAT202206_HNGX("VAT202206-HNGX","zzsybnsr", new TcvatZzsybnsrHNGXHandle()),
	VAT202206_B("VAT202206-B","zzsybnsr", new TcvatHljnmHandle()),
	VAT202206_ZJ("VAT202206-ZJ","zzsybnsr", new TcvatZjHandle()),

	NCP_HDKC_DG("NCP_HDKC_DG","ncpdg", new NcpDgHandle()),
	TDSSQB("TDSSQB","tcvat_taxrefund", new TaxRefundHandle()),
	;

	TemplateNumberEnum(String number, String type, PrecisionHandler handle) {
		this.number = number;
		this.type = type;
		this.handle = handle;
	}

	String number;
	String type;
	PrecisionHandler handle;

	/**
	 * Scans the constants in declaration order and returns the handler of the first whose number
	 * equals the argument ignoring case; e.g. "vat202206-a" yields the TcvatZzsybnsrHandle of
	 * VAT202206_A. An unmatched number returns null, and a null argument throws
	 * NullPointerException.
	 */
	public static PrecisionHandler getPrecisionHandler(String number){
		for(TemplateNumberEnum value: TemplateNumberEnum.values()){
			if(number.equalsIgnoreCase(value.getNumber())){
				return value.getHandle();
			}
		}

		return null;
	}

	public String getNumber() {
		return number;
	}

	/**
	 * The setters change fields of the single shared constant, so every later getPrecisionHandler
	 * call sees the change.
	 */
	public void setNumber(String number) {
		this.number = number;
	}

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

	public PrecisionHandler getHandle() {
		return handle;
	}

	public void setHandle(PrecisionHandler handle) {
		this.handle = handle;
	}
}
