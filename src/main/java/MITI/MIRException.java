package MITI;

/**
 * Checked exception thrown when a file cannot be analyzed or read.
 */
public class MIRException extends Exception {

    private static final long serialVersionUID = 1L;

    /**
     * Only the message is kept, so callers put the cause's text into it.
     */
    public MIRException(String message) {
        super(message);
    }
}
