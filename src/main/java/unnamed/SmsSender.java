package unnamed;

import javax.microedition.io.Connector;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.TextMessage;

/**
 * Sends one text message through the Wireless Messaging API on its own thread, then reports the
 * outcome to the handler as a CommandEvent from the given screen carrying the caller's data.
 */
public final class SmsSender extends Thread {

    /** Event type dispatched after the message was handed to the network. */
    public static final int SMS_SENT = 185;

    /** Event type dispatched when the message could not be sent. */
    public static final int SMS_FAILED = 186;

    private final String number;
    private final String text;
    private final ActionHandler handler;
    private final Screen screen;
    private final Object userData;

    public SmsSender(String number, String text, ActionHandler handler, Screen screen, Object userData) {
        this.number = number;
        this.text = text;
        this.handler = handler;
        this.screen = screen;
        this.userData = userData;
    }

    public final void run() {
        boolean sent = false;
        MessageConnection connection = null;
        try {
            connection = (MessageConnection) Connector.open("sms://" + number);
            TextMessage message = (TextMessage) connection.newMessage(MessageConnection.TEXT_MESSAGE);
            message.setPayloadText(text);
            connection.send(message);
            sent = true;
        } catch (Throwable e) {
            // IOException, SecurityException (user refused) or a bad number: reported below.
            sent = false;
        } finally {
            if (connection != null) {
                try {
                    connection.close();
                } catch (Exception ignored) {
                }
            }
        }
        if (handler != null) {
            handler.dispatch(new CommandEvent(screen, sent ? SMS_SENT : SMS_FAILED, null, userData));
        }
    }
}
