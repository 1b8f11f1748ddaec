/*
 * Code and message of a failure; fail wraps any Throwable as a ServerFailure.
 */
package shz.msg;

/**
 * 失败信息
 */
public interface FailureMsg {
    int code();

    String msg();

    static FailureMsg fail(Throwable t) {
        return new ServerFailure(t);
    }
}
