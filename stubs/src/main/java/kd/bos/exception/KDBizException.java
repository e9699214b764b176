// Stand-in of the platform type kd.bos.exception.KDBizException, written from this module's calls.
package kd.bos.exception;

public class KDBizException extends KDException {
    public KDBizException(String message) {
        super(message);
    }
}
