/*
 * Stand-in for the Wireless Messaging API's Message (JSR 120), which no package registry serves:
 * the interface only; the phone's runtime implements it.
 */
package javax.wireless.messaging;

public interface Message {
}
