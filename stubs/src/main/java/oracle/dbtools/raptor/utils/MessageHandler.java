/* Stand-in for the maker's utilities: where informational messages go. */
package oracle.dbtools.raptor.utils;

public abstract class MessageHandler {
    private static MessageHandler handler;

    public static void setHandler(MessageHandler h) {
        handler = h;
    }

    public abstract void handleMessage(String message);
}
