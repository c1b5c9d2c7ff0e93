package org.microemu.cldc.sms;

import java.io.IOException;
import javax.wireless.messaging.Message;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.TextMessage;
import org.microemu.cldc.ClosedConnection;

/**
 * Test only. MicroEmulator's Connector opens "sms://..." through the class
 * org.microemu.cldc.sms.Connection (a ClosedConnection). Like the real machine it fails, unless a
 * test sets {@link #paid}: then the SMS is taken as sent and its number kept in {@link #sentTo}.
 */
public class Connection implements ClosedConnection, MessageConnection, TextMessage {
    public static volatile boolean paid;
    public static volatile String sentTo;

    public javax.microedition.io.Connection open(String name) throws IOException {
        if (!paid) {
            throw new IOException("no SMS network");
        }
        sentTo = name;
        return this;
    }

    public Message newMessage(String type) {
        return this;
    }

    public void setPayloadText(String text) {
    }

    public void send(Message message) {
    }

    public void close() {
    }
}
