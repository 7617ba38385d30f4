/*
 * Reaches each screen by firing the current screen's command with a given label, as a soft key
 * would, then checks what the screen shows and what it leaves on the canvas. The SMS test reads
 * standard output, where the SMS connection prints delivered messages. The exit test restarts the
 * MIDlet on the same record store to check that the state survives.
 */
import static org.junit.Assert.assertEquals;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.Arrays;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;

import org.junit.Test;

// The screens reached through the canvas's menu.
public class MenuScreensTest extends Phone {
  // Chooses the list's selected entry.
  private static void select(List list, int index) {
    // choose finds commands by label, so the list's own select command is fired through its label.
    list.setSelectedIndex(index, true);
    Phone.choose(List.SELECT_COMMAND.getLabel());
  }

  private static String text(Form form, int item) {
    StringItem stringItem = (StringItem) form.get(item);
    return stringItem.getLabel() != null ? stringItem.getLabel() : stringItem.getText();
  }

  @Test
  public void lastResultsNewestFirstLoadExportAndClear() {
    // Send 7 takes the root of each square, so the results are 1 to 10, then 1.5.
    for (int i = 1; i <= 10; i++) {
      Phone.type(Integer.toString(i * i));
      Phone.press(SEND, '7');
    }
    Phone.type("2#25");
    Phone.press(SEND, '7');
    List list = (List) Phone.choose("Last Results");
    // Eleven results give ten entries, newest first, so the oldest, 1, is gone.
    assertEquals(10, list.size());
    assertEquals("1.5", list.getString(0));
    assertEquals("10", list.getString(1));
    // Loading puts the entry in the display, which adds the trailing point.
    select(list, 1);
    assertEquals("10.", Phone.shows(canvas));
    Phone.choose("Last Results");
    assertEquals("1.5\n10\n9\n8\n7\n6\n5\n4\n3\n2\n", ((TextBox) Phone.choose("Export")).getString());
    Phone.choose("Back");
    Phone.choose("Last Results");
    Form empty = (Form) Phone.choose("Clear Results");
    assertEquals("There are no last results.", text(empty, 0));
    assertEquals(canvas, Phone.choose("Done"));
  }

  @Test
  public void importTakesTheTypedNumberOrKeepsTheOldOne() {
    TextBox box = (TextBox) Phone.choose("Export/Import");
    assertEquals("", box.getString());
    // The commas and the stray x still import as the number -1234.5.
    box.setString("-1,234.5x");
    Phone.choose("Done");
    assertEquals("-1,234.5", Phone.shows(canvas));
    box = (TextBox) Phone.choose("Export/Import");
    assertEquals("-1,234.5", box.getString());
    // Nine integer digits exceed the limit, so OK returns to the box and the display keeps its
    // number.
    box.setString("123456789");
    Phone.choose("Done");
    assertEquals("The number's integer part cannot be longer than 8 digits.", ((Alert) Phone.current()).getString());
    assertEquals(box, Phone.choose("OK"));
    assertEquals("-1,234.5", Phone.shows(canvas));
  }

  @Test
  public void smsSendsTheTextToTheNumber() throws Exception {
    // Output goes to a buffer while the test runs and is restored even if a step fails.
    PrintStream out = System.out;
    ByteArrayOutputStream printed = new ByteArrayOutputStream();
    System.setOut(new PrintStream(printed, true));
    try {
      Phone.type("126");
      Phone.choose("Export/Import");
      Phone.choose("SMS");
      Phone.choose("Send");
      // The message with no number is not sent, and the user is told so.
      for (int i = 0; i < 50 && !(Phone.current() instanceof Alert); i++) {
        Thread.sleep(100);
      }
      assertEquals("The message could not be sent.", ((Alert) Phone.current()).getString());
      assertEquals(canvas, Phone.choose("OK"));
      Phone.choose("Export/Import");
      Form form = (Form) Phone.choose("SMS");
      ((TextField) form.get(0)).setString("5550123");
      // With a number, Send returns to the canvas at once and the message prints later.
      assertEquals(canvas, Phone.choose("Send"));
      for (int i = 0; i < 50 && printed.size() == 0; i++) {
        Thread.sleep(100);
      }
    } finally {
      System.setOut(out);
    }
    assertEquals("SMS to sms://5550123: 126\n", printed.toString());
  }

  @Test
  public void keyMappingsAssignCancelAndRestore() {
    Phone.choose("Key Mappings");
    // Select picks Add, framed first; the Edit key leaves Percent for it.
    Phone.press(SELECT, EDIT);
    // Send picks Sub; Send again cancels.
    Phone.press(DOWN, SEND, SEND);
    Phone.choose("Done");
    // EDIT now adds and DOWN's mapping is unchanged, as the sums below confirm: 7 EDIT 2 gives 9
    // and 7 DOWN 2 gives 5.
    assertEquals(Arrays.asList("0.", "EDIT", "#", "7", "*", "2", "5", "8", "0"), Phone.screen(canvas).strings);
    assertEquals("9.", after('7', EDIT, '2', SELECT));
    assertEquals("5.", after('7', DOWN, '2', SELECT));
    Phone.choose("Key Mappings");
    Phone.choose("Restore Defaults");
    Phone.choose("Done");
    assertEquals("9.", after('7', UP, '2', SELECT));
    assertEquals("About", ((Form) Phone.choose("About")).getTitle());
  }

  @Test
  public void colorPaletteRecoloursTheCalculator() {
    List list = (List) Phone.choose("Color Palette");
    assertEquals(7, list.size());
    assertEquals("Green", list.getString(2));
    select(list, 2);
    // face is the colour of the second filled rectangle that Screen records.
    assertEquals(0x85B88D, Phone.screen(canvas).face);
  }

  @Test
  public void aboutShowsTheMidletAttributes() {
    Form about = (Form) Phone.choose("About");
    // The expected values are the MIDlet attributes from the manifest the emulator was started
    // with.
    assertEquals(Arrays.asList("Calculator", "1.0.0", "Calculator Developers"),
                 Arrays.asList(text(about, 0), text(about, 2), text(about, 4)));
  }

  @Test
  public void exitKeepsTheStateForTheNextStart() {
    // Memory 5; the result 3, with an addition pending.
    Phone.press('5', SEND, '2', '9', SEND, '7', UP);
    // A colour and an EDIT mapping are set too, for the restart to check.
    select((List) Phone.choose("Color Palette"), 2);
    Phone.choose("Key Mappings");
    Phone.press(SELECT, EDIT);
    Phone.choose("Done");
    Phone.choose("Exit");
    canvas = Phone.restart();
    assertEquals("3.", Phone.shows(canvas));
    assertEquals(0x85B88D, Phone.screen(canvas).face);
    // The stored result 3, the root of 9, is still listed.
    assertEquals("3", ((List) Phone.choose("Last Results")).getString(0));
    Phone.choose("Done");
    // The pending addition, with the Edit key, and the memory.
    assertEquals("4.", after('1', EDIT));
    assertEquals("5.", after(SEND, '5'));
  }
}
