/*
 * Stand-in for the phone's SMS network, a device that is not rebuilt here. It is not part of the
 * MIDlet: MicroEmulator registers it for the "sms" scheme when started with
 * "--impl sms.SmsNetwork". Its message connections make binary messages and, on send, print the
 * address and the payload in hex on standard output instead of sending anything.
 */
package sms;

import java.io.IOException;
import java.util.Date;
import java.util.Map;

import javax.microedition.io.Connection;
import javax.wireless.messaging.BinaryMessage;
import javax.wireless.messaging.Message;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.MessageListener;

import org.microemu.microedition.ImplFactory;
import org.microemu.microedition.ImplementationInitialization;
import org.microemu.microedition.io.ConnectorAdapter;

public class SmsNetwork extends ConnectorAdapter implements ImplementationInitialization {

    public void registerImplementation(Map parameters) {
        ImplFactory.registerGCF("sms", this);
    }

    public void notifyMIDletStart() {
    }

    public void notifyMIDletDestroyed() {
    }

    public Connection open(final String name, int mode, boolean timeouts) {
        return new MessageConnection() {
            public Message newMessage(String type) {
                return newMessage(type, name);
            }

            public Message newMessage(String type, String address) {
                return new Binary(address);
            }

            public void send(Message message) {
                StringBuffer hex = new StringBuffer();
                byte[] payload = ((BinaryMessage) message).getPayloadData();
                for (int i = 0; i < payload.length; i++) {
                    hex.append(Integer.toHexString(0x100 | (payload[i] & 0xFF)).substring(1).toUpperCase());
                }
                System.out.println("SMS to " + message.getAddress() + ": " + hex);
            }

            public int numberOfSegments(Message message) {
                return 1;
            }

            public Message receive() throws IOException {
                throw new IOException("The stand-in receives no messages");
            }

            public void setMessageListener(MessageListener listener) {
            }

            public void close() {
            }
        };
    }

    static class Binary implements BinaryMessage {
        private String address;
        private byte[] payload;

        Binary(String address) {
            this.address = address;
        }

        public String getAddress() {
            return address;
        }

        public void setAddress(String address) {
            this.address = address;
        }

        public Date getTimestamp() {
            return null;
        }

        public byte[] getPayloadData() {
            return payload;
        }

        public void setPayloadData(byte[] payload) {
            this.payload = payload;
        }
    }
}
