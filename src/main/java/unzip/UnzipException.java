package unzip;

/**
 * Thrown when a downloaded country archive can not be unpacked.
 */
public class UnzipException extends Exception {
    public UnzipException(Throwable cause) {
        super(cause);
    }
}
