/*
 * Appends each sent message as an address/text pair to the shared SENT vector and prints it;
 * unlike a real SMS connection, nothing is transmitted.
 */
package org.microemu.cldc.sms;

import java.io.IOException;
import java.util.Date;
import java.util.Vector;

import javax.wireless.messaging.Message;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.TextMessage;

import org.microemu.microedition.io.ConnectionImplementation;

/**
 * Stand-in for a phone's SMS stack: MicroEmulator's Connector opens "sms://..." URLs through the
 * class org.microemu.cldc.<protocol>.Connection. Nothing is sent; each message is recorded in
 * SENT as {address, text} and printed.
 */
public class Connection implements ConnectionImplementation, MessageConnection {

    public static final Vector SENT = new Vector();

    private String url;

    public javax.microedition.io.Connection openConnection(String name, int mode, boolean timeouts) throws IOException {
        Connection c = new Connection();
        c.url = name;
        return c;
    }

    public Message newMessage(String type) {
        return newMessage(type, url);
    }

    public Message newMessage(String type, String address) {
        // Only text messages are accepted; binary messages, which the messaging specification
        // allows, are rejected.
        if (!TEXT_MESSAGE.equals(type)) {
            throw new IllegalArgumentException("only text messages: " + type);
        }
        final String[] fields = { address, null };
        return new TextMessage() {
            public String getAddress() { return fields[0]; }
            public void setAddress(String addr) { fields[0] = addr; }
            public Date getTimestamp() { return null; }
            public String getPayloadText() { return fields[1]; }
            public void setPayloadText(String data) { fields[1] = data; }
        };
    }

    public void send(Message msg) throws IOException {
        if (msg.getAddress() == null) {
            throw new IOException("no address");
        }
        String[] record = { msg.getAddress(), ((TextMessage) msg).getPayloadText() };
        SENT.addElement(record);
        System.out.println("SMS to " + record[0] + ": " + record[1]);
    }

    public void close() {
    }
}
