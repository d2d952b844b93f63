/*
 * Stand-in for the Wireless Messaging API's TextMessage (JSR 120), which no package registry
 * serves: the interface only, with the member that the game calls.
 */
package javax.wireless.messaging;

public interface TextMessage extends Message {
    void setPayloadText(String data);
}
