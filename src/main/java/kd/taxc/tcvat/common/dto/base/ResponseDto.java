/*
 * Result wrapper whose success flag, payload and message are fixed at construction. success is a
 * Boolean object, so it may be null, and unboxing a null would throw.
 */
package kd.taxc.tcvat.common.dto.base;

/**
 * 服务结果：是否成功、数据与提示信息
 */
public class ResponseDto<T> {

    private Boolean success;

    private T data;

    private String message;

    public ResponseDto(Boolean success, T data, String message) {
        this.success = success;
        this.data = data;
        this.message = message;
    }

    public Boolean getSuccess() {
        return success;
    }

    public T getData() {
        return data;
    }

    public String getMessage() {
        return message;
    }
}
