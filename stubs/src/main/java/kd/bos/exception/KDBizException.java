// Stand-in for the host platform's KDBizException: a business error with its message.
package kd.bos.exception;

public class KDBizException extends KDException {

    public KDBizException(String message) {
        super(message);
    }
}
