// Tax-base module replacement: the kind of a tax refund message.
package kd.taxc.bdtaxr.common.mq.taxrefund;

public enum TaxRefundMQType {
    TAX_REFUND
}
