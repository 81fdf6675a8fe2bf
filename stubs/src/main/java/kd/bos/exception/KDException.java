// Stand-in for the Kingdee Cosmic platform class kd.bos.exception.KDException: unchecked platform exception with an error code.
package kd.bos.exception;

import java.util.IllegalFormatException;

public class KDException extends RuntimeException {
    private final ErrorCode errorCode;

    public KDException(ErrorCode code, Object... args) {
        this(null, code, args);
    }

    public KDException(Throwable cause, ErrorCode code, Object... args) {
        super(message(code, args), cause);
        this.errorCode = code;
    }

    private static String message(ErrorCode code, Object[] args) {
        try {
            return code == null ? null : String.format(code.getMessage(), args);
        } catch (IllegalFormatException e) {
            return code.getMessage();
        }
    }

    public ErrorCode getErrorCode() {
        return errorCode;
    }
}
