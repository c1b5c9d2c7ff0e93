import javax.microedition.io.Connector;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.TextMessage;

/**
 * Sends one text SMS through the phone's messaging API on a thread of its own. The status is
 * shared by the class: 1 while sending, 2 once sent, 0 when sending failed.
 */
public class SmsSender implements Runnable {
    private static volatile int status;

    private String number;
    // The service code the message carries as its text.
    private byte code;

    public SmsSender(String number, byte code) {
        this.number = number;
        this.code = code;
    }

    public static int getStatus() {
        return status;
    }

    public void send() {
        status = 1;
        new Thread(this).start();
    }

    public void run() {
        try {
            MessageConnection connection = (MessageConnection) Connector.open("sms://" + number);
            TextMessage message = (TextMessage) connection.newMessage(MessageConnection.TEXT_MESSAGE);
            message.setPayloadText(String.valueOf(code));
            connection.send(message);
            connection.close();
            status = 2;
        } catch (Exception e) {
            status = 0;
        }
    }
}
