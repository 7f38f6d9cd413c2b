/*
 * Keeps the flat file bridge's message texts; each %s is filled in order from the arguments given
 * when the message is logged.
 */
package MITI.messages;

/**
 * Messages of the flat file bridge.
 */
public class MIRFlatFile {

    public static class MBI_FLAT {
        public static final Message MSG_FILE_IO_ERROR = new Message("Cannot read file %s: %s");
        public static final Message MSG_CSV_TXT_HEADER_IS_INVALID = new Message("The header of file %s is invalid");
    }
}
