/*
 * Implements a keypad calculator on an MIDP canvas. Each key press is normalized and then either
 * typed as a digit into the display buffers or looked up in keyMappings and run through
 * performOperation, which combines the shown value with accumulator via applyPendingOperation and
 * writes results back through showResult. The shown value is kept as text (integer digits,
 * fraction digits and sign) and is turned into a FixedPoint long only when an operation needs it.
 * A mode field switches the canvas between normal input, choosing an operation with the arrow
 * keys, and waiting for a key to assign as that operation's shortcut. Menu commands open LCDUI
 * screens for recent results, export/import, SMS sending, palette choice and the about page.
 * State, mappings, palette and results are written to a record store on hide and on release, and
 * read back in the constructor.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.Screen;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.TextMessage;

/**
 * Acts as its own command listener, so every screen it opens reports back here, and commandAction
 * tells the screens apart by command and title.
 */
public final class CalculatorCanvas extends Canvas implements CommandListener {
  // Color palette.
  private int backgroundColor    = 0xA0A3E2, highlightColor = shadeColor(backgroundColor, -34),
              shadowColor = shadeColor(backgroundColor, -68);
  /**
   * Index of the chosen color in palette, 0 to 6; it is saved and restored with the rest of the
   * state.
   */
  private byte paletteIndex;
  // The last entry is replaced by the system highlight color when the canvas is shown.
  private final int[] palette    = {0xA0A3E2, 0xC789B5, 0x85B88D, 0xB58B66, 0xACACAC, 0xFFFFFF, 0xA0A3E2};
  // Operation n (counted from 1) is named operationNames[n - 1].
  private final String[] operationNames = {"Add", "Sub", "Multiply", "Divide", "Equal", "Clear", "Decimal",
                                           "Percent", "Square root", "Sign", "Mem. Save", "Mem. Load", "Mem. Add",
                                           "Mem. Clear", "Focus"};
  /**
   * Vertical strip of 8x8 glyphs that drawKeyIcon draws from; it stays null if the resource can't
   * be read.
   */
  private Image glyphImage;

  // entryState: 1 = the next digit starts a new number, 2 = digits are appended.
  // pendingState: 1 = no operation pending, 2 = an operation waits for its operand.
  // mode: 1 = normal input, 2 = choosing an operation, 3 = waiting for a shortcut key.
  private byte entryState, pendingState, mode, selectedIndex;
  /**
   * Both hold values from FixedPoint.parse: accumulator is the left operand of the pending
   * operation, and memory is the memory register.
   */
  private long accumulator, memory;
  /**
   * Text of the shown value without separators or sign. keyPressed, parseInput and loadState keep
   * it to at most 8 integer and 6 fraction digits, and reset puts a single '0' in integerDigits.
   */
  private StringBuffer integerDigits, fractionDigits;
  /**
   * Operation number whose glyph shows in the small box under the display, or 0 for none;
   * applyPendingOperation reads it to pick the arithmetic.
   */
  private byte lastOperation;
  private Font displayFont;
  private int displayFontHeight;
  private Font labelFont;
  private int labelFontHeight;
  /**
   * Set once the decimal operation is used, so later digits go to fractionDigits; a digit that
   * starts a new number clears it.
   */
  private boolean decimalEntered;
  /**
   * Either 1 or -1, kept apart from the digits; formatValue and formatDisplay put a minus in front
   * when it is -1.
   */
  private byte sign;
  /**
   * Maps a key code to an operation number, both stored as Byte; every non-digit key in normal
   * input is looked up here.
   */
  private Hashtable keyMappings;
  // Name of the key assigned to each operation, or null if there is none.
  private String[] keyLabels;
  // Glyph of the key assigned to each operation, or -1; the last is the Focus key's.
  private byte[] keyGlyphs;
  /**
   * Columns of buttons painted below the display; the constructor sets it to 3.
   */
  private int columnCount;
  /**
   * Any value above 0 makes the constructor add one column to columnCount.
   */
  private int extraRowCount;
  // Number of buttons in each column representing keys in the keypad.
  private int buttonsPerColumn;
  private final String[] operationHelpLines = {
    "Use the arrow keys to choose", "the operation, then press Green",
    "key to define the shortcut key."};
  private final String[] shortcutHelpLines = {
    "Press the shortcut key to assign", "it or press the Green key to", "cancel."};

  private final Command exitCommand = new Command("Exit", Command.EXIT, 1);
  private final Command exportImportCommand = new Command("Export/Import", Command.SCREEN, 3);
  private final Command exportCommand = new Command("Export", Command.SCREEN, 3);
  private final Command doneCommand = new Command("Done", Command.BACK, 1);
  private final Command cancelCommand = new Command("Cancel", Command.CANCEL, 1);
  private final Command keyMappingsCommand = new Command("Key Mappings", Command.SCREEN, 4);
  private final Command restoreDefaultsCommand = new Command("Restore Defaults", Command.SCREEN, 2);
  private final Command lastResultsCommand = new Command("Last Results", Command.SCREEN, 2);
  private final Command clearResultsCommand = new Command("Clear Results", Command.SCREEN, 3);
  private final Command colorPaletteCommand = new Command("Color Palette", Command.SCREEN, 4);
  private final Command aboutCommand = new Command("About", Command.SCREEN, 5);
  private final Command backCommand = new Command("Back", Command.BACK, 1);
  private final Command smsCommand = new Command("SMS", "Send as SMS", Command.SCREEN, 3);
  private final Command sendCommand = new Command("Send", "Send message", Command.SCREEN, 3);
  /**
   * decimalSeparator splits integer and fraction digits in every value that is formatted or
   * parsed; groupSeparator only appears in formatDisplay's output.
   */
  private char decimalSeparator = '.', groupSeparator = ',';
  /**
   * True while key mappings are being edited; paint then shows help text in place of the display,
   * and Done in commandAction ends this mode.
   */
  private boolean inShortcutEdit;
  /**
   * Recent results as Long values, newest at index 0, with at most 10 entries (see showResult).
   */
  private Vector results;
  /**
   * Text box captured by openSmsForm; sendSms takes the message text from it.
   */
  private TextBox messageBox;

  /**
   * Order matters here. The digit buffers must exist before reset and loadState write into them,
   * loadState must run after reset so stored values replace the defaults, and loadKeyLabels comes
   * last so the labels match the restored mappings.
   */
  public CalculatorCanvas() {
    displayFont = Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_BOLD, Font.SIZE_LARGE);
    labelFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL);

    results = new Vector(10);
    keyMappings = new Hashtable();
    initKeyMappings();

    addMenuCommands();
    setCommandListener(this);
    integerDigits = new StringBuffer(8);
    fractionDigits = new StringBuffer(6);
    displayFontHeight = displayFont.getHeight();
    labelFontHeight = labelFont.getHeight();
    reset(true);
    try {
      glyphImage = Image.createImage("/glyphs.png");
    } catch (IOException e) {
    }
    mode = 1;
    buttonsPerColumn = 5;
    columnCount = 2;
    extraRowCount = 4;
    // With 5 buttons per column and 14 operations, the three columns hold 5, 5 and 4 buttons.
    if (extraRowCount > 0) {
      columnCount++;
    }
    loadState();
    loadKeyLabels();
  }

  /**
   * Saves first, because saveState needs the buffers that are dropped afterwards; once
   * integerDigits is null, paint and saveState both return at once.
   */
  public final void releaseResources() {
    saveState();
    glyphImage = null;
    displayFont = null;
    integerDigits = null;
    fractionDigits = null;
    labelFont = null;
    keyLabels = null;
    results = null;
    keyMappings = null;
  }

  // Default shortcuts: key code -> operation.
  private void initKeyMappings() {
    // Clearing first lets Restore Defaults discard user mappings before the defaults are put back.
    keyMappings.clear();
    putKeyMapping(-8, 6);
    putKeyMapping(-10, 15);
    putKeyMapping(Canvas.KEY_STAR, 10);
    putKeyMapping(Canvas.KEY_POUND, 7);
    putKeyMapping(-1, 1);
    putKeyMapping(-2, 2);
    putKeyMapping(-3, 3);
    putKeyMapping(-4, 4);
    putKeyMapping(-5, 5);
    putKeyMapping(-50, 8);
    putKeyMapping(Canvas.KEY_NUM7, 9);
    putKeyMapping(Canvas.KEY_NUM2, 11);
    putKeyMapping(Canvas.KEY_NUM5, 12);
    putKeyMapping(Canvas.KEY_NUM8, 13);
    putKeyMapping(Canvas.KEY_NUM0, 14);
  }

  /**
   * Adds the six normal-mode menu commands; enterShortcutMode removes them, and the Done branch of
   * commandAction calls this to bring them back.
   */
  private void addMenuCommands() {
    addCommand(exitCommand);
    addCommand(lastResultsCommand);
    addCommand(keyMappingsCommand);
    addCommand(exportImportCommand);
    addCommand(colorPaletteCommand);
    addCommand(aboutCommand);
  }

  /**
   * Rebuilds the display data for each operation: index i holds the key of operation i + 1.
   * getKeyName can throw for a code the device doesn't know, and then the label stays null and
   * that button shows no key. Slot 14 is filled from key code -10 whatever the mappings hold.
   */
  private void loadKeyLabels() {
    keyLabels = new String[14];
    keyGlyphs = new byte[15];
    for (int i = 0; i < 14; i++) {
      byte keyCode = findKeyByValue(i + 1);
      if (keyCode != 0) {
        try {
          keyGlyphs[i] = keyCodeToGlyph(keyCode);
          String keyName = getKeyName(keyCode);
          // Trims a trailing " key" so labels stay short in the narrow button column.
          if (keyName.endsWith(" key")) {
            keyName = keyName.substring(0, keyName.length() - 4);
          }
          keyLabels[i] = keyName;
        } catch (RuntimeException e) {
        }
      }
    }
    keyGlyphs[14] = keyCodeToGlyph(-10);
  }

  /**
   * Persists whenever the canvas leaves the screen, so the state is stored before the application
   * is paused or stopped.
   */
  public final void hideNotify() {
    saveState();
  }

  /**
   * Refreshes the System entry with the host's current highlight color, then re-applies the
   * palette so a chosen System entry picks up the new value.
   */
  public final void showNotify() {
    palette[6] = EC.m_display.getColor(Display.COLOR_HIGHLIGHTED_BACKGROUND);
    setPalette(paletteIndex);
  }

  /**
   * Both parts are narrowed to byte, so key codes and operation numbers are kept in 8 bits;
   * lookups elsewhere build Byte keys the same way.
   */
  private void putKeyMapping(int key, int value) {
    keyMappings.put(new Byte((byte) key), new Byte((byte) value));
  }

  /**
   * Reverse lookup by scanning the table; returns the first key found for the operation, or 0 when
   * no key maps to it.
   */
  private byte findKeyByValue(int value) {
    for (Enumeration enumeration = keyMappings.keys(); enumeration.hasMoreElements();) {
      Byte key = (Byte) enumeration.nextElement();
      Byte keyValue = (Byte) keyMappings.get(key);
      if (keyValue.byteValue() == value) {
        return key.byteValue();
      }
    }
    return 0;
  }

  /**
   * Paints in two layers. The top shows the number display with boxes for the last operation,
   * memory and Focus key, or help lines while mappings are edited. Below come the 14 operation
   * buttons, each with its glyph and the glyph or name of its shortcut key. In modes 2 and 3 the
   * selected button is framed, and in mode 2 outside editing its name appears in a box beside it.
   */
  public final void paint(Graphics g) {
    // After releaseResources the buffers are gone and there is nothing to paint.
    if (integerDigits == null) {
      return;
    }
    int w = getWidth(),
        h = getHeight();
    g.setColor(0xFFFFFF);
    g.fillRect(0, 0, w, h);
    g.setColor(backgroundColor);
    g.fillRect(1, 1, w - 2, h - 2);
    int fontHeight = displayFontHeight;

    if (!inShortcutEdit) {
      // Paint the display area.
      drawBox(g, 4, 4, w - 8, fontHeight + 4, 0xFFFFFF);

      g.setFont(displayFont);
      String displayStr = formatDisplay();
      // Drops characters from the end until the text fits, so fraction digits disappear before
      // integer digits.
      while (displayFont.stringWidth(displayStr) > w - 15) {
        displayStr = displayStr.substring(0, displayStr.length() - 1);
      }
      g.drawString(displayStr, w - 8, 9, Graphics.TOP | Graphics.RIGHT);

      drawBox(g, 4, fontHeight + 6 + 2, 13, 13, 0xFFFFFF);
      // Button i shows glyph i, so operation n has glyph index n - 1.
      if (lastOperation != 0) {
        drawKeyIcon(g, lastOperation - 1, 7, fontHeight + 9 + 2);
      }
      drawBox(g, 17, fontHeight + 6 + 2, 13, 13, 0xFFFFFF);
      if (memory != 0L) {
        drawKeyIcon(g, 14, 20, fontHeight + 9 + 2);
      }
      drawBox(g, 40, fontHeight + 12, 13, 13, 0xFFFFFF);
      drawKeyIcon(g, 15, 43, fontHeight + 15);
      g.setFont(labelFont);
      drawFocusGlyph(g, 60, 14, fontHeight);
    } else {
      g.setFont(labelFont);
      g.setColor(0x000000);
      String[] textLines = mode == 2 ? operationHelpLines : shortcutHelpLines;
      for (int i = 0; i < textLines.length; i++) {
        g.drawString(textLines[i], 4, 4 + i * labelFontHeight, Graphics.TOP | Graphics.LEFT);
      }
    }
    // Each column is a third of the width minus 2: with a width of 240 that is 78, so columns
    // start at x offsets 0, 78 and 156.
    int columnWidth = w / 3 - 2;
    int x = 0;
    int selY = 0;
    int selX = 0;
    int i = 0;
    // i counts buttons across columns, so button i sits in column i / buttonsPerColumn and row i %
    // buttonsPerColumn; button 12 is in column 2, row 2.
    for (int column = 0; column < columnCount && i < 14; column++) {
      for (int j = 0; j < buttonsPerColumn && i < 14; j++, i++) {
        drawBox(g, 4 + x, fontHeight + 31 + j * 18, 13, 13, 0xFFFFFF);
        drawKeyIcon(g, i, 7 + x, fontHeight + 34 + j * 18);
        String keyLabel = keyLabels[i];
        if (keyLabel != null) {
          byte glyph = keyGlyphs[i];
          // A key with its own glyph shows that glyph; otherwise the key's name is drawn.
          if (glyph != -1) {
            drawKeyIcon(g, glyph, 22 + x, fontHeight + 34 + j * 18);
          } else if (Character.isDigit(keyLabel.charAt(0))) {
            // Digits only work as shortcuts after the Focus key.
            drawFocusGlyph(g, 22 + x, 33 + j * 18, fontHeight);
            g.drawString(keyLabel, 35 + x, fontHeight + 33 + j * 18, Graphics.TOP | Graphics.LEFT);
          } else {
            g.drawString(keyLabel, 22 + x, fontHeight + 33 + j * 18, Graphics.TOP | Graphics.LEFT);
          }
        }
        // Remembers where the selected button sits so it can be framed after the loop.
        if ((mode == 2 || mode == 3) && i == selectedIndex) {
          selY = j;
          selX = x;
        }
      }
      x += columnWidth;
    }
    if (mode == 2 || mode == 3) {
      g.setFont(labelFont);
      g.setColor(0x000000);
      // Frame the selected key.
      g.drawRect(5 + selX, fontHeight + 32 + selY * 18, 11, 11);

      if (!inShortcutEdit && mode == 2) {
        // Paint a box with the selected operation's name, to the right or to
        // the left of the selected key depending on its column.
        int width = labelFont.stringWidth(operationNames[selectedIndex]) + 6;
        int selXName;
        // A button in the left half gets the name box to its right, starting at selX + 22;
        // otherwise the box is placed so it ends at the button's left edge.
        if (selX < w / 2) {
          selXName = 22 + selX;
        } else {
          selXName = selX - width;
        }
        drawBox(g, selXName, fontHeight + 31 + selY * 18, 6 + labelFont.stringWidth(operationNames[selectedIndex]), labelFontHeight + 4, 0xFFFFDD);
        g.setColor(0x000000);
        g.drawString(operationNames[selectedIndex], selXName + 4, fontHeight + 35 + selY * 18,
                     Graphics.TOP | Graphics.LEFT);
      }
    }
  }

  // Draws the Focus key's glyph.
  private void drawFocusGlyph(Graphics g, int x, int y, int offset) {
    drawKeyIcon(g, keyGlyphs[14], x, offset + y + 1);
  }

  /**
   * Builds the shown text from the sign, the digits grouped in threes, the decimal separator and
   * the fraction digits; the separator is included even when there are no fraction digits.
   */
  private String formatDisplay() {
    // Format the integer part by putting the group separator between each
    // group of three digits, starting from the end.
    StringBuffer intPart = integerDigits;
    int len = intPart.length(), commaCount = len / 3;
    // No separator goes before the first group, so a length that is a multiple of three needs one
    // fewer: 6 digits make "123,456" with one separator, 7 make "1,234,567" with two.
    if (len % 3 == 0) {
      commaCount--;
    }
    StringBuffer groupedDigits = new StringBuffer(len + commaCount);
    groupedDigits.setLength(len + commaCount);
    // Copies from the last digit backwards, with i counting copied digits; before every third one
    // a separator is written first.
    for (int src = len - 1, dest = groupedDigits.length() - 1, i = 0; src >= 0; i++) {
      if (i != 0 && i % 3 == 0) {
        groupedDigits.setCharAt(dest--, groupSeparator);
      }
      groupedDigits.setCharAt(dest, intPart.charAt(src--));
      dest--;
    }
    return  ((sign < 0) ? "-" : "") + groupedDigits +
            decimalSeparator + fractionDigits;
  }

  // Makes the given color darker or lighter, depending on the value of d.
  private static int shadeColor(int rgb, int d) {
    // Adds d to each 8-bit channel and clamps it to 0..255: 0xA0A3E2 with -34 gives channels 126,
    // 129 and 192, which is 0x7E81C0.
    int r = ((rgb & 0xff0000) >> 16) + d, g = ((rgb & 0x00ff00) >> 8) + d,
        b = (rgb & 0x0000ff) + d;
    r = (r < 0) ? 0 : (r > 255 ? 255 : r);
    g = (g < 0) ? 0 : (g > 255 ? 255 : g);
    b = (b < 0) ? 0 : (b > 255 ? 255 : b);
    return (r << 16) | (g << 8) | b;
  }

  /**
   * Draws two colored outlines offset down and to the right, then a filled box with a black edge
   * on top of them, so only the parts outside the fill stay visible.
   */
  private void drawBox(Graphics g, int x, int y, int w, int h,
                                                    int fillColor) {
    g.setColor(highlightColor);
    g.drawRect(x + 4, y + 4, w - 2, h - 2);
    g.setColor(shadowColor);
    g.drawRect(x + 2, y + 2, w - 1, h - 1);
    g.setColor(fillColor);
    g.fillRect(x, y, w, h);
    g.setColor(0x000000);
    g.drawRect(x, y, w, h);
  }

  /**
   * True only when the integer part is exactly "0"; the fraction and the sign are not examined.
   */
  private boolean isZeroDisplay() {
    return integerDigits.length() == 1 && integerDigits.charAt(0) == '0';
  }

  /**
   * Sets the entry back to "0". A full reset, or a clear while the display already shows 0, also
   * drops the pending operation, so pressing Clear twice clears everything. decimalEntered is left
   * alone; the next digit in entry state 1 clears it.
   */
  private void reset(boolean isFullReset) {
    if (isFullReset || isZeroDisplay()) {
      pendingState = 1;
      lastOperation = 0;
    }
    entryState = 1;
    integerDigits.setLength(1);
    integerDigits.setCharAt(0, '0');
    fractionDigits.setLength(0);
    sign = 1;
  }

  /**
   * In mode 1, digits edit the entry and other keys run their mapped operation. In mode 2, arrows
   * move the selection and FIRE runs or picks it. In mode 3, the pressed key becomes the shortcut
   * of the selected operation. Every path ends in repaint.
   */
  public final void keyPressed(int keyCode) {
    keyCode = normalizeKey(keyCode);
    if (mode == 1) {
      if (keyCode >= '0' && keyCode <= '9') {
        char digit = (char) keyCode;
        switch (entryState) {
          // The first digit after an operation replaces the whole entry and clears the decimal
          // flag and the sign.
          case 1:
            integerDigits.setLength(1);
            integerDigits.setCharAt(0, digit);
            fractionDigits.setLength(0);
            decimalEntered = false;
            sign = 1;
            entryState++;
            break;

          case 2:
            if (decimalEntered) {
              // Beyond 6 fraction digits or 8 integer digits the key is refused with an error
              // sound.
              if (fractionDigits.length() < 6) {
                fractionDigits.append(digit);
              } else {
                AlertType.ERROR.playSound(Display.getDisplay(EC.m_instance));
              }
            } else if (isZeroDisplay()) {
              integerDigits.setCharAt(0, digit);
            } else if (integerDigits.length() < 8) {
              integerDigits.append(digit);
            } else {
              AlertType.ERROR.playSound(Display.getDisplay(EC.m_instance));
            }
            break;
        }
      } else {
        Byte operationByte = (Byte) keyMappings.get(new Byte((byte) keyCode));
        if (operationByte != null) {
          performOperation(operationByte.byteValue());
        }
      }
    } else if (mode == 2) {
      if (!handleCancelKey(keyCode)) {
        // While editing mappings every key navigates. Outside editing, a digit leaves choose mode
        // and runs its own mapping, which is how digit shortcuts work after the Focus key.
        if (inShortcutEdit || keyCode < '0' || keyCode > '9') {
          switch (getGameAction(keyCode)) {
            case Canvas.UP:
              selectedIndex--;
              break;

            case Canvas.LEFT:
              // Left and right jump a whole column, because buttons are numbered down each column.
              selectedIndex -= buttonsPerColumn;
              break;

            case Canvas.RIGHT:
              selectedIndex += buttonsPerColumn;
              break;

            case Canvas.DOWN:
              selectedIndex++;
              break;

            case Canvas.FIRE:
              // While editing, FIRE runs Focus, which moves to mode 3 to wait for the new key;
              // otherwise it leaves choose mode and runs the selected operation.
              if (inShortcutEdit) {
                performOperation(15);
              } else {
                mode = 1;
                performOperation(selectedIndex + 1);
              }
              break;
          }
          // Wraps the selection into 0..13: index 12 moved right becomes 17 and wraps to 0, and
          // index 2 moved left becomes -3 and wraps to 13.
          if (selectedIndex < 0) {
            selectedIndex = 13;
          } else if (selectedIndex > 13) {
            selectedIndex = 0;
          }
        } else {
          mode = 1;
          Byte operationByte = (Byte) keyMappings.get(new Byte((byte) keyCode));
          if (operationByte != null) {
            performOperation(operationByte.byteValue());
          }
        }
      }
    } else if (mode == 3) {
      if (!handleCancelKey(keyCode)) {
        // Operation numbers are one higher than their button index.
        int operation = selectedIndex + 1;
        byte oldKeyCode = findKeyByValue(operation);
        // Removes the operation's old key first, so each operation keeps one key, and then any old
        // use of the new key, so each key runs one operation.
        keyMappings.remove(new Byte(oldKeyCode));
        // If the new key code was already assigned to another operation, remove
        // the mapping.
        keyMappings.remove(new Byte((byte) keyCode));
        putKeyMapping(keyCode, operation);
        loadKeyLabels();
        // Focus from mode 3 returns to mode 2 so the next operation can be chosen.
        performOperation(15);
      }
    }
    repaint();
  }

  // Performs the Focus operation if the key is mapped to it.
  private boolean handleCancelKey(int keyCode) {
    // The Focus key is checked first in modes 2 and 3, so it leaves choose mode or cancels a
    // pending assignment instead of navigating or being assigned.
    Byte operationByte = (Byte) keyMappings.get(new Byte((byte) keyCode));
    if (operationByte != null && operationByte.byteValue() == 15) {
      performOperation(operationByte.byteValue());
      return true;
    }
    return false;
  }

  /**
   * Runs operation n, named operationNames[n - 1]. Binary operations store the shown value in
   * accumulator and wait for the second operand, and Equal or Percent completes them. Memory and
   * square-root operations set entryState to 1, so the next digit starts a new number.
   */
  private void performOperation(int operation) {
    switch (operation) {
      case 1:
      case 2:
      case 3:
      case 4:
        // Chaining after a percent: 200, multiply, 10, percent shows 20 while accumulator still
        // holds 200; pressing Add then sets up an addition that is applied at once and shows 220.
        if (lastOperation == 8 && entryState == 1 && (operation == 1 || operation == 2)) {
          pendingState = 2;
          entryState = 2;
          // After a percent, the new operation applies to the percentage.
          lastOperation = (byte) operation;
        }
        // The first operator only arms the pending state. Later ones compute the previous
        // operation if digits were typed since; otherwise they only swap the operator, so 5 + 3 ×
        // shows 8 while 5 + × just replaces + with ×.
        if (pendingState == 1) {
          pendingState++;
        } else {
          if (entryState == 2) {
            applyPendingOperation();
          }
        }
        switch (operation) {
          case 1:
            lastOperation = 1;
            break;

          case 2:
            lastOperation = 2;
            break;

          case 3:
            lastOperation = 3;
            break;

          case 4:
            lastOperation = 4;
            break;
        }
        // The shown value, which may be a fresh result, becomes the left operand.
        accumulator = FixedPoint.parse(formatValue());
        entryState = 1;
        break;

      case 5:
      case 8:
        // Without a pending operation, Equal and Percent only end the entry. Percent keeps
        // lastOperation at 8 so a following Add or Sub can chain from it.
        if (pendingState == 2) {
          if (operation == 8) {
            lastOperation = 8;
          }
          applyPendingOperation();
        }
        pendingState = 1;
        entryState = 1;
        if (operation != 8) {
          lastOperation = 5;
        }
        break;

      case 6:
        reset(false);
        break;

      case 7:
        // After an operation, Decimal starts a new number "0."; in the middle of an entry it only
        // sends later digits to the fraction.
        decimalEntered = true;
        if (entryState == 1) {
          entryState++;
          if (!isZeroDisplay()) {
            integerDigits.setLength(1);
            integerDigits.setCharAt(0, '0');
            fractionDigits.setLength(0);
            sign = 1;
          }
        }
        break;

      case 9:
        if (sign < 0) {
          // The check reads the sign of the shown text, so a negative value never reaches
          // FixedPoint.sqrt.
          EC.m_display.setCurrent(new Alert("Error", "Square root of a negative number is undefined in real numbers.", null, AlertType.ERROR), this);
          break;
        }
        showResult(FixedPoint.sqrt(FixedPoint.parse(formatValue())));
        entryState = 1;
        break;

      case 10:
        // Zero keeps a positive sign, so "-0" is never shown.
        if (!isZeroDisplay()) {
          sign *= -1;
        }
        break;

      case 11:
        memory = FixedPoint.parse(formatValue());
        entryState = 1;
        break;

      case 12:
        showResult(memory);
        entryState = 1;
        break;

      case 13:
        memory = FixedPoint.add(memory, FixedPoint.parse(formatValue()));
        entryState = 1;
        break;

      case 14:
        memory = 0L;
        entryState = 1;
        break;

      case 15:
        // Focus cycles the modes: from normal input or waiting for a key it goes to choosing; from
        // choosing while editing mappings it goes to waiting for a key; from choosing otherwise it
        // goes back to normal input.
        if (mode == 1 || mode == 3) {
          mode = 2;
        } else {
          if (mode == 2 && inShortcutEdit) {
            mode = 3;
          } else {
            mode = 1;
          }
        }
        break;
    }
    repaint();
  }

  /**
   * Combines accumulator with the shown operand according to lastOperation and shows the result.
   * An overflow or a division error resets everything and shows an alert that returns to the
   * canvas.
   */
  private void applyPendingOperation() {
    long operand = FixedPoint.parse(formatValue());
    long result = 0L;
    switch (lastOperation) {
      case 1:
        result = FixedPoint.add(accumulator, operand);
        break;

      case 2:
        result = FixedPoint.sub(accumulator, operand);
        break;

      case 3:
      case 8:
        try {
          // The operand signs predict the sign of the product: 3 and -4 give -1, so a positive
          // nonzero product then means an overflow.
          byte initSign = (byte) (signOf(accumulator) * signOf(operand));
          result = FixedPoint.mul(accumulator, operand);
          // A changed sign means the product overflowed; a zero product has no sign.
          if (result != 0L && initSign != signOf(result)) {
            throw new ArithmeticException();
          }
          if (lastOperation == 8) {
            // Percent is the product divided by 100: 200 and 10 give 2000, then 20.
            result = FixedPoint.div(result, FixedPoint.fromLong(100L));
          }
        } catch (ArithmeticException e) {
          reset(true);
          EC.m_display.setCurrent(new Alert("Error", "Result too large to display.", null, AlertType.ERROR), this);
          return;
        }
        break;

      case 4:
        try {
          result = FixedPoint.div(accumulator, operand);
        } catch (ArithmeticException e) {
          reset(true);
          Display.getDisplay(EC.m_instance).setCurrent(new Alert("Error", "Division by Zero", null, AlertType.ERROR), this);
          return;
        }
        break;
    }
    showResult(result);
  }

  /**
   * Records and shows a result. The history is cut to 9 entries before the newest is inserted at
   * the front, so it never holds more than 10. The sign is split off, and the magnitude's text
   * with 6 decimals refills the digit buffers.
   */
  private void showResult(long result) {
    if (results.size() > 9) {
      results.setSize(9);
    }
    results.insertElementAt(new Long(result), 0);
    sign = signOf(result);
    setDisplayFromString(FixedPoint.toString(FixedPoint.abs(result), 6));
  }

  /**
   * Reads from the right. Trailing zeros are skipped until the first other character, then
   * fraction digits are collected up to the decimal separator, and the rest goes to the integer
   * part: "12.500000" gives 12 and 5, "3.000000" gives 3 with an empty fraction, and "100.0" gives
   * 100.
   */
  private void setDisplayFromString(String newDisplay) {
    integerDigits.setLength(0);
    fractionDigits.setLength(0);
    StringBuffer dest = fractionDigits;
    boolean isZero = true;
    // First fill the fraction part beginning from the end of the decimal
    // number, skipping trailing zeros, then the integer part.
    for (int i = newDisplay.length() - 1; i >= 0; i--) {
      char digit = newDisplay.charAt(i);
      if (isZero && digit != '0') {
        isZero = false;
      }
      if (!isZero) {
        if (digit == decimalSeparator) {
          dest = integerDigits;
        } else {
          dest.insert(0, digit);
        }
      }
    }
  }

  /**
   * Zero is handled first and counts as positive; after that, max(n, 0) is 0 only for a negative
   * n.
   */
  private static byte signOf(long n) {
    return (n == 0L) ? 1 :
           (byte) ((FixedPoint.max(n, 0L) == 0L) ? -1 : 1);
  }

  /**
   * Plain text for FixedPoint.parse: sign, digits and separator, without group separators, for
   * example "-12.5", or "7." when there are no fraction digits.
   */
  private String formatValue() {
    return  ((sign < 0) ? "-" : "") + integerDigits +
            decimalSeparator + fractionDigits;
  }

  /**
   * Handles commands from the canvas and from every screen it opens. Done, Cancel and Back end
   * mapping edit or import from the Export/Import box, and then return to the calculator.
   */
  public final void commandAction(Command command, Displayable d) {
    EC app = EC.m_instance;
    if (command == doneCommand || command == cancelCommand ||
        command == backCommand) {
      // importFromBox shows an alert and rethrows; catching the exception here skips
      // setCurrent(this), so the alert stays up and then returns to the text box.
      try {
        if (inShortcutEdit) {
          inShortcutEdit = false;
          removeCommand(doneCommand);
          removeCommand(restoreDefaultsCommand);
          removeCommand(colorPaletteCommand);
          addMenuCommands();
          mode = 1;
          repaint();
        } else if ("Export/Import".equals(((Screen) d).getTitle())) {
          importFromBox(d);
        }
        EC.m_display.setCurrent(this);
      } catch (RuntimeException e) {
      }
    } else if (command == smsCommand) {
      openSmsForm(d);
    } else if (command == sendCommand) {
      sendSms(d);
    } else if (command == exitCommand) {
      app.destroyApp(false);
      app.notifyDestroyed();
    } else if (command == exportImportCommand) {
      showExportImport();
    } else if (command == keyMappingsCommand) {
      enterShortcutMode();
    } else if (command == restoreDefaultsCommand) {
      initKeyMappings();
      loadKeyLabels();
      repaint();
    } else if (command == lastResultsCommand) {
      showLastResults();
    } else if (command == clearResultsCommand) {
      // An emptied history makes showLastResults show its no-results form instead of the list.
      results.setSize(0);
      showLastResults();
    } else if (command == aboutCommand) {
      showAbout();
    } else if (command == colorPaletteCommand) {
      showColorPalette();
    } else if (command == exportCommand) {
      exportResults(d);
    } else if (command == List.SELECT_COMMAND) {
      // The palette list and the results list both use SELECT_COMMAND and are told apart by title;
      // choosing a result loads it into the display.
      List list = (List) d;
      if ("Color Palette".equals(list.getTitle())) {
        setPalette(list.getSelectedIndex());
      } else {
        parseInput(list.getString(list.getSelectedIndex()));
      }
      EC.m_display.setCurrent(this);
    }
  }

  /**
   * parent is the Export/Import or Export text box whose command was chosen. Its text is shown
   * below a phone-number field, which is item 0 that sendSms reads, and the box is kept in
   * messageBox.
   */
  private void openSmsForm(Displayable parent) {
    messageBox = (TextBox) parent;
    Form smsForm = new Form("Send as SMS");
    smsForm.append(new TextField("To: ", "", 30, TextField.PHONENUMBER));
    smsForm.append(messageBox.getString());
    smsForm.addCommand(sendCommand);
    smsForm.addCommand(cancelCommand);
    smsForm.setCommandListener(this);
    EC.m_display.setCurrent(smsForm);
  }

  /**
   * messageBox must already be set by openSmsForm. If opening the connection or building the
   * message fails, any opened connection is closed and an alert is shown that returns to the form.
   */
  private void sendSms(Displayable smsForm) {
    Form form = (Form) smsForm;
    MessageConnection conn = null;
    try {
      String number = ((TextField) form.get(0)).getString();
      conn = (MessageConnection) Connector.open("sms://" + number);
      TextMessage message = (TextMessage) conn.newMessage("text");
      message.setAddress("sms://" + number);
      message.setPayloadText(messageBox.getString());
      // The message is sent in the background.
      SmsSender sender = new SmsSender();
      sender.connection = conn;
      sender.message = message;
      // The calculator shows first, so that a failed send's alert comes over it.
      EC.m_display.setCurrent(this);
      (new Thread(sender)).start();
    } catch (Throwable e) {
      // Not sent: the form stays, to correct the number or cancel.
      try {
        if (conn != null) {
          conn.close();
        }
      } catch (IOException ce) {
      }
      EC.m_display.setCurrent(new Alert("Error", "The message could not be sent.", null, AlertType.ERROR), form);
    }
  }

  /**
   * Fills the form from the MIDlet descriptor's name, version and vendor properties, with blank
   * items separating the groups.
   */
  private void showAbout() {
    Form form = new Form("About");
    MIDlet app = EC.m_instance;
    form.append(setItemLayout(new StringItem(app.getAppProperty("MIDlet-Name"), null),
                              Item.LAYOUT_NEWLINE_AFTER));
    form.append(new StringItem("Version: ", null));
    form.append(setItemLayout(new StringItem(null, app.getAppProperty("MIDlet-Version")),
                              Item.LAYOUT_NEWLINE_AFTER));
    form.append(setItemLayout(new StringItem(null, " "), Item.LAYOUT_NEWLINE_AFTER));
    form.append(setItemLayout(new StringItem(app.getAppProperty("MIDlet-Vendor"), null),
                              Item.LAYOUT_NEWLINE_AFTER));
    form.append(setItemLayout(new StringItem("author@mail.example", null), Item.LAYOUT_NEWLINE_AFTER));
    form.append(setItemLayout(new StringItem(null, " "), Item.LAYOUT_NEWLINE_AFTER));
    form.append(setItemLayout(new StringItem("MathFP 2.0.6", "jScience Technologies"),
                              Item.LAYOUT_NEWLINE_AFTER));
    form.addCommand(backCommand);
    form.setCommandListener(this);
    EC.m_display.setCurrent(form);
  }

  /**
   * Returns the item so that each append can be written as one expression.
   */
  private static Item setItemLayout(Item item, int layout) {
    item.setLayout(layout);
    return item;
  }

  /**
   * The index must be in 0..6; the highlight and shadow colors are derived again from the new
   * background.
   */
  private void setPalette(int index) {
    paletteIndex = (byte) index;
    backgroundColor = palette[paletteIndex];
    highlightColor = shadeColor(backgroundColor, -34);
    shadowColor = shadeColor(backgroundColor, -68);
  }

  /**
   * Entries are listed in palette order, so the selected list index goes straight to setPalette.
   */
  private void showColorPalette() {
    List list = new List("Color Palette", List.IMPLICIT);
    list.append("Blue", createSwatch(palette[0]));
    list.append("Purple", createSwatch(palette[1]));
    list.append("Green", createSwatch(palette[2]));
    list.append("Brown", createSwatch(palette[3]));
    list.append("Gray", createSwatch(palette[4]));
    list.append("White", createSwatch(palette[5]));
    list.append("System", createSwatch(palette[6]));
    list.setSelectedIndex(paletteIndex, true);
    list.addCommand(List.SELECT_COMMAND);
    list.addCommand(cancelCommand);
    list.setCommandListener(this);
    EC.m_display.setCurrent(list);
  }

  private static Image createSwatch(int color) {
    int width = EC.m_display.getBestImageWidth(Display.LIST_ELEMENT),
        height = EC.m_display.getBestImageHeight(Display.LIST_ELEMENT);
    // A host with no best size answers 0: use a small square then.
    Image swatch = Image.createImage(width > 0 ? width : 12, height > 0 ? height : 12);
    Graphics g = swatch.getGraphics();
    g.setColor(color);
    g.fillRect(0, 0, swatch.getWidth(), swatch.getHeight());
    g.setColor(0x000000);
    g.drawRect(1, 0, swatch.getWidth() - 3, swatch.getHeight() - 1);
    // Return an immutable copy.
    return Image.createImage(swatch);
  }

  /**
   * Shows the history as a list, with trailing zeros and then a dangling separator removed from
   * each number: "12.500000" shows as "12.5" and "3.000000" as "3". With no results, a form with a
   * note is shown instead; Done returns from either.
   */
  private void showLastResults() {
    Displayable display;
    if (results.size() > 0) {
      List list = new List("Last Results", List.IMPLICIT);
      display = list;
      StringBuffer buffer = new StringBuffer(20);
      for (int i = 0, len = results.size(); i < len; i++) {
        String resultStr = FixedPoint.toString(((Long) results.elementAt(i)).longValue(), 6);
        buffer.setLength(0);
        buffer.append(resultStr);
        while (buffer.charAt(buffer.length() - 1) == '0') {
          buffer.setLength(buffer.length() - 1);
        }
        if (buffer.charAt(buffer.length() - 1) == decimalSeparator) {
          buffer.setLength(buffer.length() - 1);
        }
        list.append(buffer.toString(), null);
      }
      list.addCommand(List.SELECT_COMMAND);
      list.addCommand(exportCommand);
      list.addCommand(clearResultsCommand);
    } else {
      display = new Form("Last Results", new Item[] {
                          new StringItem(null, "There are no last results.")});
    }
    display.addCommand(doneCommand);
    display.setCommandListener(this);
    EC.m_display.setCurrent(display);
  }

  /**
   * Swaps the menu to Done, Restore Defaults and Color Palette, and enters choose mode with
   * inShortcutEdit set, so FIRE leads to key assignment instead of running the operation.
   */
  private void enterShortcutMode() {
    inShortcutEdit = true;
    mode = 2;
    removeCommand(exitCommand);
    removeCommand(exportImportCommand);
    removeCommand(keyMappingsCommand);
    removeCommand(lastResultsCommand);
    removeCommand(colorPaletteCommand);
    removeCommand(aboutCommand);
    addCommand(doneCommand);
    addCommand(restoreDefaultsCommand);
    addCommand(colorPaletteCommand);
    repaint();
  }

  /**
   * Opens an editable box holding the shown value, or nothing when it is 0. The trailing separator
   * is removed, so "1,234." becomes "1,234"; the group separators stay and parseInput skips them
   * when the box is read back.
   */
  private void showExportImport() {
    String currentValue;
    if (isZeroDisplay()) {
      currentValue = "";
    } else {
      currentValue = formatDisplay();
      if (currentValue.charAt(currentValue.length() - 1) == decimalSeparator) {
        currentValue = currentValue.substring(0, currentValue.length() - 1);
      }
    }
    // Constraint 0 is TextField.ANY, which allows free text.
    Displayable display = new TextBox("Export/Import", currentValue, 32767, 0);
    display.addCommand(smsCommand);
    display.addCommand(doneCommand);
    display.setCommandListener(this);
    EC.m_display.setCurrent(display);
  }

  /**
   * Copies every list entry, one per line, into a box that can also be sent as SMS.
   */
  private void exportResults(Displayable listDisplay) {
    StringBuffer buffer = new StringBuffer();
    List list = (List) listDisplay;
    for (int i = 0; i < list.size(); i++) {
      buffer.append(list.getString(i));
      buffer.append('\n');
    }
    Displayable display = new TextBox("Export", buffer.toString(), 32767, 0);
    display.addCommand(smsCommand);
    display.addCommand(backCommand);
    display.setCommandListener(this);
    EC.m_display.setCurrent(display);
  }

  /**
   * On a failed parse the alert is set to return to this text box, and the exception is passed on
   * for commandAction to catch.
   */
  private void importFromBox(Displayable textBox) {
    String value = ((TextBox) textBox).getString();
    try {
      parseInput(value);
    } catch (RuntimeException e) {
      EC.m_display.setCurrent(new Alert("Information", "The number's integer part cannot be longer than 8 digits.", null, AlertType.INFO), textBox);
      throw e;
    }
  }

  /**
   * Keeps digits, the first decimal separator, and a minus only when nothing has been kept yet, so
   * "-1,234.5x6" becomes "-1234.56". Text with none of these leaves the display unchanged. An
   * integer part longer than 8 digits restores the old value and throws; a longer fraction is cut
   * to 6 digits.
   */
  private void parseInput(String value) {
    StringBuffer buffer = new StringBuffer(value.length());
    boolean decimalAdded = false;
    for (int i = 0; i < value.length(); i++) {
      char currentChar = value.charAt(i);
      if (Character.isDigit(currentChar)) {
        buffer.append(currentChar);
      } else if (!decimalAdded && currentChar == decimalSeparator) {
        buffer.append(currentChar);
        decimalAdded = true;
      } else if (currentChar == '-' && buffer.length() == 0) {
        buffer.append(currentChar);
      }
    }
    if (buffer.length() > 0) {
      String oldInteger = integerDigits.toString();
      String oldFraction = fractionDigits.toString();
      byte oldSign = sign;
      // A whole number gets ".0" so setDisplayFromString finds a separator: "42" becomes "42.0"
      // and shows as 42.
      if (!decimalAdded) {
        buffer.append(".0");
      }
      if (buffer.charAt(0) == '-') {
        sign = -1;
        buffer.deleteCharAt(0);
      } else {
        sign = 1;
      }
      // ".5" becomes "0.5" so the integer part isn't empty.
      if (buffer.charAt(0) == decimalSeparator) {
        buffer.insert(0, '0');
      }
      setDisplayFromString(buffer.toString());
      if (integerDigits.length() > 8) {
        integerDigits.setLength(0);
        integerDigits.append(oldInteger);
        fractionDigits.setLength(0);
        fractionDigits.append(oldFraction);
        sign = oldSign;
        throw new RuntimeException();
      }
      if (fractionDigits.length() > 6) {
        fractionDigits.setLength(6);
      }
    }
  }

  // Draws the 8x8 glyph with the given index from the glyph strip.
  private void drawKeyIcon(Graphics g, int iconId, int left, int top) {
    // Clips to the 8x8 cell and shifts the strip up by 8 pixels per index, so glyph n comes from
    // rows 8n to 8n + 7; the clip is then reset to the whole canvas for later drawing.
    g.clipRect(left, top, 8, 8);
    g.drawImage(glyphImage, left, top - iconId * 8, Graphics.TOP | Graphics.LEFT);
    g.setClip(0, 0, getWidth(), getHeight());
  }

  // Returns a key's user-readable name, with fixed names for the arrow keys,
  // '#' and '*'.
  public final String getKeyName(int keyCode) {
    // Overrides Canvas.getKeyName and is used by loadKeyLabels for the button labels; other codes
    // fall back to the device's own names.
    switch (keyCode) {
      case Canvas.KEY_POUND:
        return "#";

      case Canvas.KEY_STAR:
        return "*";

      case -1:
        return "Up";

      case -3:
        return "Left";

      case -2:
        return "Down";

      case -4:
        return "Right";

      default:
        return super.getKeyName(keyCode);
    }
  }

  /**
   * Writes the state in a fixed order that loadState reads back field by field, so any change must
   * be made in both. Counts are written as single bytes. The data goes into the first record of
   * store "s", which is added when the store is empty and overwritten otherwise; failures are
   * ignored.
   */
  private void saveState() {
    if (integerDigits == null) {
      return;
    }
    try {
      ByteArrayOutputStream baos = new ByteArrayOutputStream();
      DataOutputStream dos = new DataOutputStream(baos);
      byte[] b;
      try {
        dos.writeByte(entryState);
        dos.writeByte(pendingState);
        dos.writeByte(selectedIndex);
        dos.writeLong(accumulator);
        dos.writeLong(memory);
        dos.writeUTF(integerDigits.toString());
        dos.writeUTF(fractionDigits.toString());
        dos.writeByte(lastOperation);
        dos.writeBoolean(decimalEntered);
        dos.writeByte(sign);
        // Save the custom palette set by the user.
        dos.writeByte(paletteIndex);
        // Save the key mappings.
        dos.writeByte(keyMappings.size());
        for (Enumeration enumeration = keyMappings.keys(); enumeration.hasMoreElements();) {
          Byte key = (Byte) enumeration.nextElement();
          Byte keyValue = (Byte) keyMappings.get(key);
          dos.writeByte(key.byteValue());
          dos.writeByte(keyValue.byteValue());
        }
        dos.writeByte(results.size());
        for (int i = 0, len = results.size(); i < len; i++) {
          dos.writeLong(((Long) results.elementAt(i)).longValue());
        }
      } finally {
        // The stream is flushed before its bytes are taken from the buffer.
        dos.flush();
        b = baos.toByteArray();
        dos.close();
      }
      RecordStore rs = RecordStore.openRecordStore("s", true);
      try {
        RecordEnumeration re = rs.enumerateRecords(null, null, false);
        if (!re.hasNextElement()) {
          rs.addRecord(b, 0, b.length);
        } else {
          rs.setRecord(re.nextRecordId(), b, 0, b.length);
        }
      } finally {
        rs.closeRecordStore();
      }
    } catch (Exception e) {
    }
  }

  /**
   * Reads the first record of store "s", if there is one, in the order saveState writes it; an
   * empty store keeps the defaults. Digit strings are cut to the entry limits. Any failure falls
   * back to reset(true), which clears the entry and the pending operation, while fields read
   * before the failure keep their values.
   */
  private void loadState() {
    try {
      RecordStore rs = RecordStore.openRecordStore("s", true);
      byte[] b;
      try {
        RecordEnumeration re = rs.enumerateRecords(null, null, false);
        if (!re.hasNextElement()) {
          return;
        }
        b = re.nextRecord();
      } finally {
        rs.closeRecordStore();
      }
      ByteArrayInputStream bais = new ByteArrayInputStream(b);
      DataInputStream dis = new DataInputStream(bais);
      try {
        entryState = dis.readByte();
        pendingState = dis.readByte();
        selectedIndex = dis.readByte();
        accumulator = dis.readLong();
        memory = dis.readLong();
        integerDigits.setLength(0);
        integerDigits.append(dis.readUTF());
        if (integerDigits.length() > 8) {
          integerDigits.setLength(8);
        }
        fractionDigits.setLength(0);
        fractionDigits.append(dis.readUTF());
        if (fractionDigits.length() > 6) {
          fractionDigits.setLength(6);
        }
        lastOperation = dis.readByte();
        decimalEntered = dis.readBoolean();
        sign = dis.readByte();
        // Applies the stored palette index at once, which also recomputes the box colors.
        setPalette(dis.readByte());
        byte numKeys = dis.readByte();
        keyMappings.clear();
        for (int i = 0; i < numKeys; i++) {
          keyMappings.put(new Byte(dis.readByte()), new Byte(dis.readByte()));
        }
        byte numResults = dis.readByte();
        // setSize makes room for numResults entries, which setElementAt then fills in stored
        // order, newest first.
        results.setSize(numResults);
        for (int i = 0; i < numResults; i++) {
          results.setElementAt(new Long(dis.readLong()), i);
        }
      } finally {
        dis.close();
      }
    } catch (Exception e) {
      reset(true);
    }
  }

  /**
   * Returns the glyph index for keys that have their own image, or -1 so that paint draws the
   * key's name instead.
   */
  private static byte keyCodeToGlyph(int keyCode) {
    switch (keyCode) {
      case -1:
        return 16;

      case -2:
        return 17;

      case -3:
        return 18;

      case -4:
        return 19;

      case -8:
        return 5;

      case -5:
        return 20;

      case -10:
        return 21;

      default:
        return -1;
    }
  }

  // Maps the letter keys of a QWERTY keyboard that are laid out like a phone
  // keypad to the matching keypad keys.
  private static int normalizeKey(int keyCode) {
    // Runs before the mode dispatch, so these letters type digits, trigger mapped shortcuts, and
    // are assigned as shortcuts under their keypad codes.
    switch (keyCode) {
      case 'b': return '8';
      case 'f': return '4';
      case 'g': return '5';
      case 'h': return '6';
      case 'j': return '#';
      case 'm': return '0';
      case 'n': return '9';
      case 'r': return '1';
      case 't': return '2';
      case 'u': return '*';
      case 'v': return '7';
      case 'y': return '3';
    }
    return keyCode;
  }
}
