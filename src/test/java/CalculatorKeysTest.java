/*
 * Presses the calculator's keys through Phone, on a fresh emulator for each test, and checks the
 * first painted string (the number display) or an alert's text. Digits go as their char codes;
 * arrows, Select, Clear, Send and Edit go as Phone's negative codes.
 */
import static org.junit.Assert.assertEquals;

import javax.microedition.lcdui.Alert;

import org.junit.Test;

// The calculator's keys, pressed with the phone's key codes.
public class CalculatorKeysTest extends Phone {
  private String after(String keys) {
    Phone.type(keys);
    return Phone.shows(canvas);
  }

  // The alert's text; OK dismisses it.
  private static String alert() {
    // The cast also checks that an alert is showing.
    String text = ((Alert) Phone.current()).getString();
    Phone.choose("OK");
    return text;
  }

  @Test
  public void enteringANumber() {
    assertEquals("12,345.5", after("12345#5"));
    assertEquals("-12,345.5", after("*"));
    Phone.press(CLEAR);
    // The ninth digit is dropped because the integer part holds 8 digits.
    assertEquals("12,345,678.", after("123456789"));
    Phone.press(CLEAR);
    assertEquals("0.123456", after("#1234567"));
    Phone.press(CLEAR);
    // QWERTY letters laid out like the keypad: r t = 1 2, j = #, y = 3, u = *.
    assertEquals("-12.3", after("rtjyu"));
  }

  @Test
  public void arithmeticChainsApplyThePendingOperation() {
    // Each operator key applies the pending one: DOWN subtracts, UP adds, LEFT multiplies and
    // RIGHT divides, so the chain ends with 16 / 3 = 5.333333.
    assertEquals("5.", after('7', DOWN, '2', UP));
    assertEquals("6.", after('1', SELECT));
    assertEquals("8.", after('5', UP, '3', LEFT));
    assertEquals("16.", after('2', RIGHT));
    assertEquals("5.333333", after('3', SELECT));
  }

  @Test
  public void divisionByZeroAndAnOverflowingProductAlertAndClear() {
    // After the alert the display is 0 and no operation stays pending, so 3 Select shows just 3.
    Phone.press('8', RIGHT, '0', SELECT);
    assertEquals("Division by Zero", alert());
    assertEquals("0.", Phone.shows(canvas));
    assertEquals("3.", after('3', SELECT));
    Phone.type("99999999");
    Phone.press(LEFT);
    Phone.type("99999999");
    Phone.press(SELECT);
    assertEquals("Result too large to display.", alert());
    assertEquals("0.", Phone.shows(canvas));
  }

  @Test
  public void clearClearsTheEntryThenThePendingOperation() {
    // One Clear drops only the entry 7 and keeps 5 +, so 3 gives 8; two Clears drop both.
    assertEquals("0.", after('5', UP, '7', CLEAR));
    assertEquals("8.", after('3', SELECT));
    assertEquals("0.", after('5', UP, CLEAR, CLEAR));
    assertEquals("3.", after('3', SELECT));
  }

  @Test
  public void percentOfTheProductAndOfTheSum() {
    assertEquals("20.", after('2', '0', '0', LEFT, '1', '0', EDIT));
    // After a sum, EDIT shows 10% of 200 as the operand and keeps the addition, which UP
    // completes: 200 + 20 = 220.
    assertEquals("20.", after('2', '0', '0', UP, '1', '0', EDIT));
    assertEquals("220.", after(UP));
  }

  @Test
  public void squareRootToSixPlacesAndOfANegativeNumber() {
    // Send enters focus mode, where 7 takes the square root, and results are cut to six places.
    assertEquals("3.", after('9', SEND, '7'));
    assertEquals("1.414213", after('2', SEND, '7'));
    Phone.press('4', '*', SEND, '7');
    assertEquals("Square root of a negative number is undefined in real numbers.", alert());
  }

  @Test
  public void memorySaveAddLoadClearWithItsIndicator() {
    int icons = Phone.screen(canvas).icons;
    // Send 2 stores 5, Send 8 adds 3, Send 5 loads 8 and Send 0 clears; memory in use paints one
    // more image, and clearing removes it.
    Phone.press('5', SEND, '2', '3', SEND, '8');
    assertEquals(icons + 1, Phone.screen(canvas).icons);
    assertEquals("8.", after(CLEAR, SEND, '5'));
    Phone.press(SEND, '0');
    assertEquals(icons, Phone.screen(canvas).icons);
    assertEquals("0.", after(SEND, '5'));
  }

  @Test
  public void focusModeChoosesAnOperationByFrameOrShortcut() {
    Phone.press('9', SEND);
    assertEquals("Add", Phone.screen(canvas).strings.lastElement());
    Phone.press(DOWN);
    assertEquals("Sub", Phone.screen(canvas).strings.lastElement());
    assertEquals("5.", after(SELECT, '4', SELECT));
    // Send leaves focus mode: 7 is a digit again.
    assertEquals("7.", after(SEND, SEND, '7'));
  }
}
