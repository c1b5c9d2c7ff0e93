// Stand-in for the phone's messaging API (WMA, javax.wireless.messaging), which no package
// registry serves. Only what SmsSender calls; close() comes from Connection.
package javax.wireless.messaging;

import java.io.IOException;
import javax.microedition.io.Connection;

public interface MessageConnection extends Connection {
    String TEXT_MESSAGE = "text";

    Message newMessage(String type);

    void send(Message message) throws IOException;
}
