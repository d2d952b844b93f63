import javax.microedition.io.Connector;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.TextMessage;

public final class BackgroundTask implements Runnable {
    public static String sourceName;
    public static String targetName;
    public static boolean done;
    public static byte result = 0;

    /**
     * Sends the text target to the number source by SMS. Returns 1 when the message went out, 2
     * when no connection could be opened and 3 when the send failed.
     */
    private static byte compute(String source, String target) {
        MessageConnection connection;
        try {
            connection = (MessageConnection) Connector.open(new StringBuffer("sms://").append(source).toString());
        } catch (Exception e) {
            return 2;
        }
        byte sent = 3;
        try {
            TextMessage message = (TextMessage) connection.newMessage(MessageConnection.TEXT_MESSAGE);
            message.setPayloadText(target);
            connection.send(message);
            sent = 1;
        } catch (Exception e) {
        }
        try {
            connection.close();
        } catch (Exception e) {
        }
        return sent;
    }

    public final void run() {
        // result reads 4 while compute runs; done turns true only afterwards.
        result = 4;
        result = compute(sourceName, targetName);
        done = true;
    }
}
