/*
 * Stand-in for the phone's SMS: the "sms" connection handler that MicroEmulator opens for
 * Connector.open("sms://..."). It sits first on the classpath, before microemu-jsr-120's own
 * handler (which returns null), sends nothing and prints each message's address and text.
 */
package org.microemu.cldc.sms;

import java.io.IOException;
import java.util.Date;

import javax.wireless.messaging.Message;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.MessageListener;
import javax.wireless.messaging.TextMessage;

import org.microemu.cldc.ClosedConnection;

public class Connection
    implements MessageConnection, ClosedConnection
{
    private String address;

    public javax.microedition.io.Connection open(String name)
        throws IOException
    {
        address = name;
        return this;
    }

    public Message newMessage(String type)
    {
        return newMessage(type, address);
    }

    public Message newMessage(String type, final String to)
    {
        if (!TEXT_MESSAGE.equals(type))
            throw new IllegalArgumentException("only text messages: " + type);
        return new TextMessage()
        {
            private String messageAddress = to;
            private String text;

            public String getAddress()
            {
                return messageAddress;
            }

            public void setAddress(String addr)
            {
                messageAddress = addr;
            }

            public Date getTimestamp()
            {
                return null;
            }

            public String getPayloadText()
            {
                return text;
            }

            public void setPayloadText(String data)
            {
                text = data;
            }
        };
    }

    public int numberOfSegments(Message message)
    {
        // Always 1, whatever the text's length; under JSR 120 it gives the number of segments the
        // message needs, or 0 if it cannot be sent.
        return 1;
    }

    public Message receive()
        throws IOException
    {
        // Throws at once, where JSR 120's receive blocks until a message arrives.
        throw new IOException("the SMS stand-in receives no messages");
    }

    public void send(Message message)
        throws IOException
    {
        if (!(message instanceof TextMessage))
            throw new IOException("only text messages");
        System.out.println("SMS to " + message.getAddress() + ": " + ((TextMessage) message).getPayloadText());
    }

    /**
     * Ignores the listener; under JSR 120 it would be told of each incoming message.
     */
    public void setMessageListener(MessageListener listener)
    {
    }

    public void close()
    {
    }
}
