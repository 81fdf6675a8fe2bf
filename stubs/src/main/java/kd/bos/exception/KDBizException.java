// Stand-in for the Kingdee Cosmic platform class kd.bos.exception.KDBizException: a business error with a message.
package kd.bos.exception;

public class KDBizException extends KDException {
    public KDBizException(String message) {
        super(BosErrorCode.bOS, message);
    }
}
