import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.io.ByteArrayInputStream;

import javax.microedition.lcdui.Image;

import org.junit.Test;

/**
 * Options (title entry 3): up/down wrap and scroll, left/right change a value, the language
 * rebuilds the menus, and leaving saves record 4, which the next start reads back.
 */
public class OptionsTest {
   @Test
   public void changedOptionsAreSavedAndReadBack() throws Exception {
      Harness.start();
      Harness.press(Harness.DOWN);
      Harness.press(Harness.FIRE);
      Harness.waitState(DataReader.titleScreen, 29);
      Harness.press(Harness.RIGHT);
      assertEquals(1, GameCanvas.optionValues[0]);
      Harness.press(Harness.UP);
      assertEquals(6, GameCanvas.selectedOption);
      assertEquals(GameCanvas.optionCount - GameCanvas.visibleOptions, GameCanvas.firstOption);
      // The language row, which has no description, paints.
      GameCanvas.paintSettings(Image.createImage(DataReader.screenWidth, DataReader.screenHeight).getGraphics());
      Harness.press(Harness.RIGHT);
      assertEquals(1, DataReader.language);
      Harness.press(Harness.DOWN);
      assertEquals(0, GameCanvas.selectedOption);
      assertEquals(0, GameCanvas.firstOption);
      Harness.press(Harness.RIGHT_SOFT);
      Harness.waitState(DataReader.titleScreen, 25);
      assertEquals("t145", DataReader.toText(GameScreen.mainMenu.cellTexts[2]));

      ByteArrayInputStream record = DataReader.openRecord(4);
      byte[] bytes = new byte[record.available()];
      record.read(bytes);
      assertArrayEquals(new byte[]{1, 0, 0, 0, 0, 1, 1}, bytes);
      // What the next start does: the values come back from record 4.
      GameCanvas.optionValues = new int[7];
      DataReader.setLanguage(0);
      GameCanvas.loadOptions();
      assertEquals(1, GameCanvas.optionValues[0]);
      assertEquals(1, GameCanvas.optionValues[6]);
      assertEquals(1, DataReader.language);
   }
}
