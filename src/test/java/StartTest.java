import static org.junit.Assert.assertEquals;

import java.util.Arrays;

import org.junit.Test;

public class StartTest {
  @Test
  public void theHostStartsTheCalculatorOnItsCanvas() throws Exception {
    // The calculator is started directly, without the Phone base class's @Before.
    CalculatorCanvas canvas = Phone.start();
    // The display, then the shortcut labels of the keys that have no glyph.
    assertEquals(Arrays.asList("0.", "#", "EDIT", "7", "*", "2", "5", "8", "0"), Phone.screen(canvas).strings);
  }
}
