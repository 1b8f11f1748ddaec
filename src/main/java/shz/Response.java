/*
 * Immutable result holding a code, a message and data. fail copies the FailureMsg's code and
 * message and leaves data null. The getters expose the three fields.
 */
package shz;

import shz.msg.FailureMsg;

/**
 * 响应结果：code、msg及data
 */
public class Response<T> {
    private final int code;
    private final String msg;
    private final T data;

    public Response(int code, String msg, T data) {
        this.code = code;
        this.msg = msg;
        this.data = data;
    }

    public static <T> Response<T> fail(FailureMsg fail) {
        return new Response<>(fail.code(), fail.msg(), null);
    }

    public int getCode() {
        return code;
    }

    public String getMsg() {
        return msg;
    }

    public T getData() {
        return data;
    }
}
