import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.Before;
import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.app.Headless;
import org.microemu.device.ui.CommandUI;

// Runs the calculator on MicroEmulator, headless in this JVM, and works it as
// the phone's keys and soft keys do. The tests extend it.
abstract class Phone {
  /**
   * Negative codes stand for the keys that have no character, while character keys are pressed as
   * their own codes.
   */
  static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, SELECT = -5, CLEAR = -8, SEND = -10, EDIT = -50;
  CalculatorCanvas canvas;

  @Before
  public void startTheCalculator() throws Exception {
    canvas = start();
  }

  String after(int... keyCodes) {
    press(keyCodes);
    return shows(canvas);
  }

  // A new emulator, with an empty record store.
  static CalculatorCanvas start() throws Exception {
    if (EC.m_instance != null) {
      // Else the emulator ends the last MIDlet, which saves its state, in the new store.
      MIDletBridge.getMIDletAccess(EC.m_instance).destroyApp(true);
    }
    // --usesystemclassloader makes the tests and the MIDlet share classes, so EC.m_instance here
    // is the running one.
    Headless.main(new String[] {"--usesystemclassloader", "--device", "org/microemu/device/default/calculator.xml",
                                "--propertiesjad", "target/classes/META-INF/MANIFEST.MF", "EC"});
    return (CalculatorCanvas) current();
  }

  // Starts the MIDlet again on the same emulator and record store.
  static CalculatorCanvas restart() {
    ((Common) MIDletBridge.getMicroEmulator()).initMIDlet(true);
    return (CalculatorCanvas) current();
  }

  private static DisplayAccess display() {
    return MIDletBridge.getMIDletAccess().getDisplayAccess();
  }

  // The screen shown once the events sent so far have been handled.
  static Displayable current() {
    // callSerially runs after the events queued before it, and three rounds let events queued by
    // those handlers run too.
    for (int i = 0; i < 3; i++) {
      final Object done = new Object();
      // The lock is held before the call, so the notify cannot come before the wait.
      synchronized (done) {
        display().getDisplay().callSerially(new Runnable() {
          public void run() {
            synchronized (done) {
              done.notify();
            }
          }
        });
        try {
          // Each round waits at most five seconds, and a timeout goes on without failing.
          done.wait(5000);
        } catch (InterruptedException e) {
          throw new RuntimeException(e);
        }
      }
    }
    return display().getCurrent();
  }

  static void press(int... keyCodes) {
    for (int keyCode : keyCodes) {
      // Each key is pressed and then released, as a real key is.
      display().keyPressed(keyCode);
      display().keyReleased(keyCode);
    }
    // This waits until the keys are handled, so the caller reads the updated screen.
    current();
  }

  static void type(String keys) {
    for (int i = 0; i < keys.length(); i++) {
      // A char widens to its code, so '5' is key code 53.
      press(keys.charAt(i));
    }
  }

  // Chooses the current screen's command with this label, as a soft key does.
  static Displayable choose(String label) {
    Vector commands = display().getCurrentUI().getCommandsUI();
    for (int i = 0; i < commands.size(); i++) {
      Command command = ((CommandUI) commands.elementAt(i)).getCommand();
      if (command.getLabel().equals(label)) {
        // The command is handled as a soft key press on the screen shown now, and the screen after
        // it is returned.
        display().commandAction(command, current());
        return current();
      }
    }
    throw new AssertionError("no command " + label + " on " + current());
  }

  // What the canvas paints.
  static Screen screen(CalculatorCanvas canvas) {
    Screen screen = new Screen();
    // The canvas paints into a recorder, not the device, so reading it changes nothing on screen.
    canvas.paint(screen);
    return screen;
  }

  // The number in the calculator's display.
  static String shows(CalculatorCanvas canvas) {
    // The display's number is the first string painted.
    return (String) screen(canvas).strings.elementAt(0);
  }

  // Records the strings painted, and the colour of the calculator's face.
  static final class Screen extends Graphics {
    final Vector strings = new Vector();
    int face, color, fills, icons;

    public void setColor(int rgb) {
      color = rgb;
    }

    public void fillRect(int x, int y, int width, int height) {
      // The second filled rectangle is taken as the face, in the colour set last before it.
      if (++fills == 2) {
        face = color;
      }
    }

    public void drawString(String s, int x, int y, int anchor) {
      strings.addElement(s);
    }

    public void drawRect(int x, int y, int width, int height) {
    }

    public void setFont(Font font) {
    }

    public void clipRect(int x, int y, int width, int height) {
    }

    public void setClip(int x, int y, int width, int height) {
    }

    public void drawImage(Image image, int x, int y, int anchor) {
      // Each image drawn counts as an icon, such as the memory indicator.
      icons++;
    }
  }
}
