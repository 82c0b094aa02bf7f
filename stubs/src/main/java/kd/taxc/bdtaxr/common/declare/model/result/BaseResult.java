// Tax-base module replacement: a result carrying its data.
package kd.taxc.bdtaxr.common.declare.model.result;

public class BaseResult<T> {

    private T data;

    public BaseResult(T data) {
        this.data = data;
    }

    public T getData() {
        return data;
    }
}
