package kd.taxc.tcvat.business.dynamicrow.precision.handle;

/**
 * 增值税一般纳税人申报表浙江版（VAT202206-ZJ）精度：同VAT202206的规则
 */
public class TcvatZjHandle extends TcvatZzsybnsrHandle {
}
