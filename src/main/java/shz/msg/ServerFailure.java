/*
 * Failure with the fixed code 500. Its message is the throwable's getMessage, captured at
 * construction, and may be null.
 */
package shz.msg;

/**
 * 服务端失败：code为500，msg为异常信息
 */
public class ServerFailure implements FailureMsg {
    private final String msg;

    public ServerFailure(Throwable t) {
        msg = t.getMessage();
    }

    public int code() {
        return 500;
    }

    public String msg() {
        return msg;
    }
}
