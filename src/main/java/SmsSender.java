import java.io.IOException;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.TextMessage;

// Sends a text message in the background, then closes its connection.
// A failed send is shown in an alert.
final class SmsSender implements Runnable {
  /**
   * Both fields must be set before the thread starts, because run reads them.
   */
  MessageConnection connection;
  TextMessage message;

  public void run() {
    try {
      connection.send(message);
    } catch (Exception e) {
      // Not sent: the user is told, over the screen shown now.
      EC.m_display.setCurrent(new Alert("Error", "The message could not be sent.", null, AlertType.ERROR));
    } finally {
      // Closed whether or not the send worked; a failed close is ignored.
      try {
        connection.close();
      } catch (IOException e) {
      }
    }
  }
}
