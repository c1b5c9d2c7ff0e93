// Stand-in for the phone's messaging API (WMA, javax.wireless.messaging), which no package
// registry serves. Only what SmsSender calls.
package javax.wireless.messaging;

public interface TextMessage extends Message {
    void setPayloadText(String text);
}
