// Stand-in of the platform type kd.bos.exception.KDException, written from this module's calls.
package kd.bos.exception;

public class KDException extends RuntimeException {
    public KDException(String message) {
        super(message);
    }
}
