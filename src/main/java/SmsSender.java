import java.io.IOException;

import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.TextMessage;

// Sends a text message in the background, then closes its connection.
final class SmsSender implements Runnable {
  MessageConnection connection;
  TextMessage message;

  public void run() {
    try {
      connection.send(message);
    } catch (IOException e) {
    } finally {
      try {
        connection.close();
      } catch (IOException e) {
      }
    }
  }
}
