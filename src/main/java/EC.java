import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

// The MIDlet: the program's start. It holds the one calculator canvas.
public final class EC extends MIDlet {
  static EC m_instance;
  static Display m_display;
  private CalculatorCanvas canvas;

  protected void startApp() {
    m_instance = this;
    m_display = Display.getDisplay(this);
    // A restart calls startApp again; the canvas made first is kept, with its state.
    if (canvas == null) {
      canvas = new CalculatorCanvas();
    }
    m_display.setCurrent(canvas);
  }

  protected void pauseApp() {
  }

  // Saves the state.
  protected void destroyApp(boolean unconditional) {
    canvas.releaseResources();
  }
}
