// Stand-in for the SMS network: MicroEmulator opens sms:// URLs through this
// class. A message is delivered by printing it on standard output.
package org.microemu.cldc.sms;

import java.io.IOException;

import javax.wireless.messaging.Message;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.TextMessage;

import org.microemu.microedition.io.ConnectionImplementation;

public class Connection implements MessageConnection, ConnectionImplementation {
  public javax.microedition.io.Connection openConnection(String name, int mode, boolean timeouts) {
    return new Connection();
  }

  public Message newMessage(String type) {
    return new TextMessage() {
      private String address, text;

      public String getAddress() {
        return address;
      }

      public void setAddress(String address) {
        this.address = address;
      }

      public String getPayloadText() {
        return text;
      }

      public void setPayloadText(String text) {
        this.text = text;
      }
    };
  }

  public void send(Message message) throws IOException {
    String address = message.getAddress();
    if (address == null || address.length() <= "sms://".length()) {
      throw new IOException("No number in " + address);
    }
    System.out.println("SMS to " + address + ": " + ((TextMessage) message).getPayloadText());
  }

  public void close() {
  }
}
