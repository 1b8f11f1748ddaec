/*
 * Unchecked exception wrapping another throwable; of returns an existing PRException as is, so it
 * is never wrapped twice.
 */
package shz;

/**
 * 非受检异常，包装其它异常
 */
public class PRException extends RuntimeException {

    public PRException(Throwable cause) {
        super(cause);
    }

    public static PRException of(Throwable cause) {
        return cause instanceof PRException ? (PRException) cause : new PRException(cause);
    }
}
