// Stand-in for the Kingdee Cosmic platform class kd.bos.exception.ErrorCode: an error code and its message pattern.
package kd.bos.exception;

import java.util.Objects;

public class ErrorCode {
    private final String code;
    private final String message;

    public ErrorCode(String code, String message) {
        this.code = code;
        this.message = message;
    }

    public String getMessage() {
        return message;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof ErrorCode && Objects.equals(code, ((ErrorCode) o).code);
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(code);
    }
}
