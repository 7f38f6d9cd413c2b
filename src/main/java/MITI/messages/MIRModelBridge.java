package MITI.messages;

/**
 * Messages shared by the bridges.
 */
public class MIRModelBridge {

    public static class BLIB {
        /**
         * Its one argument is logged as it is.
         */
        public static final Message DBG_DEBUG = new Message("%s");
    }
}
