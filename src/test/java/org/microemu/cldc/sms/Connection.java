package org.microemu.cldc.sms;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import javax.microedition.io.ConnectionNotFoundException;
import javax.wireless.messaging.Message;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.TextMessage;

import org.microemu.cldc.ClosedConnection;

/**
 * The tests' "sms://" connection, which MicroEmulator looks up by its scheme. It refuses to open,
 * as on a phone without the service, unless a test turns sending on; then it records each text.
 */
public class Connection implements ClosedConnection, MessageConnection {
    public static boolean sending;
    public static final List<String> sent = new ArrayList<String>();
    private String address;

    public javax.microedition.io.Connection open(String name) throws IOException {
        if (!sending) {
            throw new ConnectionNotFoundException(name);
        }
        Connection connection = new Connection();
        connection.address = name;
        return connection;
    }

    public Message newMessage(String type) {
        return new Text();
    }

    public void send(Message message) {
        sent.add(address + " " + ((Text) message).text);
    }

    public void close() {
    }

    private static final class Text implements TextMessage {
        private String text;

        public void setPayloadText(String data) {
            text = data;
        }
    }
}
