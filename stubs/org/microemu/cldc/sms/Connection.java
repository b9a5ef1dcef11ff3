package org.microemu.cldc.sms;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import javax.wireless.messaging.Message;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.MessageListener;
import javax.wireless.messaging.TextMessage;

import org.microemu.cldc.ClosedConnection;

/**
 * Stand-in for the phone's text messaging: the "sms://NUMBER" connection that MicroEmulator looks up
 * for Connector.open. There is no phone network here, so a sent message goes nowhere: it is shown on
 * standard output ("SMS to NUMBER: TEXT") and kept in {@link #sent}. A message without a number fails.
 */
public class Connection implements MessageConnection, ClosedConnection {

    /** Every message sent while the phone runs: "NUMBER: TEXT". */
    public static final List<String> sent = new ArrayList<String>();

    private String address;

    public javax.microedition.io.Connection open(String name) throws IOException {
        address = name;
        return this;
    }

    public Message newMessage(String type) {
        return newMessage(type, address);
    }

    public Message newMessage(String type, String to) {
        Text message = new Text();
        message.setAddress(to);
        return message;
    }

    public int numberOfSegments(Message message) {
        return ((TextMessage) message).getPayloadText().length() / 160 + 1;
    }

    public Message receive() throws IOException {
        throw new IOException("this phone receives no messages");
    }

    public void send(Message message) throws IOException {
        String number = message.getAddress() == null ? "" : message.getAddress().substring("sms://".length());
        if (number.isEmpty()) {
            throw new IOException("no number");
        }
        String text = ((TextMessage) message).getPayloadText();
        synchronized (sent) {
            sent.add(number + ": " + text);
        }
        System.out.println("SMS to " + number + ": " + text);
    }

    public void setMessageListener(MessageListener listener) throws IOException {
        throw new IOException("this phone receives no messages");
    }

    public void close() {
    }

    static final class Text implements TextMessage {
        private String address;
        private String text;

        public String getAddress() {
            return address;
        }

        public void setAddress(String address) {
            this.address = address;
        }

        public Date getTimestamp() {
            return null;
        }

        public String getPayloadText() {
            return text;
        }

        public void setPayloadText(String text) {
            this.text = text;
        }
    }
}
