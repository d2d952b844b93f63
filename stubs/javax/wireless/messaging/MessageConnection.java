/*
 * Stand-in for the Wireless Messaging API's MessageConnection (JSR 120), which no package
 * registry serves: the interface only, with the members that the game calls. The phone's runtime
 * hands out the implementation for Connector.open("sms://...").
 */
package javax.wireless.messaging;

import java.io.IOException;

import javax.microedition.io.Connection;

public interface MessageConnection extends Connection {
    String TEXT_MESSAGE = "text";

    Message newMessage(String type);

    void send(Message msg) throws IOException;
}
