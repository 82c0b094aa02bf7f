// Tax-base module replacement: what happened to the objects of a tax refund message.
package kd.taxc.bdtaxr.common.mq.taxrefund;

public enum TaxRefundMQEvent {
    UPDATE
}
