package MITI.messages;

/**
 * A message of a group, such as MIRFlatFile.MBI_FLAT. Logging writes one line to standard error.
 */
public class Message {

    /** The text, with a %s for each argument. */
    private final String text;

    public Message(String text) {
        this.text = text;
    }

    public void log(Object... args) {
        // Each %s takes the next argument; fewer arguments than %s throw
        // MissingFormatArgumentException, and extra ones are ignored.
        System.err.println(String.format(text, args));
    }

    /** Logs the message followed by the throwable that caused it. */
    public void log(Throwable throwable, Object... args) {
        System.err.println(String.format(text, args) + ": " + throwable);
    }
}
