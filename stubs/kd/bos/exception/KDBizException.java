/* Stand-in of the host platform's API: a business error that aborts the operation. */
package kd.bos.exception;

public class KDBizException extends RuntimeException {

    public KDBizException(String message) {
        super(message);
    }
}
