// Tax-base module replacement: the result of a tax-base service call.
package kd.taxc.bdtaxr.common.dto;

public class TaxResult<T> {

    private boolean success;
    private T data;
    private String message;

    public TaxResult() {
    }

    public TaxResult(boolean success, T data, String message) {
        this.success = success;
        this.data = data;
        this.message = message;
    }

    public static <T> TaxResult<T> ok(T data) {
        return new TaxResult<>(true, data, null);
    }

    public boolean isSuccess() {
        return success;
    }

    public T getData() {
        return data;
    }

    public String getMessage() {
        return message;
    }
}
