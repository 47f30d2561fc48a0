import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * The title entry at eraseContinueIndex (text 278) is there while record 3 holds a suspended game; it
 * erases that game, and the menu is rebuilt without it and with Continue greyed.
 */
public class ContinueEntryTest {
   @Test
   public void entryErasesTheSuspendedGame() throws Exception {
      Harness.start("--propertiesjad", "special-saves.jad");
      assertEquals(-1, GameScreen.eraseContinueIndex);
      Harness.press(Harness.UP, 3);
      Harness.press(Harness.FIRE);
      Harness.press(Harness.FIRE);
      Harness.waitState(DataReader.menuScreen, 0);
      Harness.press(Harness.UP);
      Harness.press(Harness.FIRE);
      Harness.press(Harness.UP);
      Harness.press(Harness.FIRE);
      Harness.waitState(DataReader.titleScreen, 25);
      assertTrue(DataReader.hasContinue());
      assertEquals(5, GameScreen.eraseContinueIndex);
      assertEquals("T278", DataReader.toText(GameScreen.mainMenu.cellTexts[5]));
      Harness.ticks(6);
      Harness.press(Harness.DOWN, 5);
      Harness.press(Harness.FIRE);
      Harness.waitState(DataReader.titleScreen, 25);
      assertFalse(DataReader.hasContinue());
      assertEquals(0, DataReader.openRecord(3).available());
      assertEquals(-1, GameScreen.eraseContinueIndex);
      assertEquals(7, GameScreen.mainMenu.cellTexts.length);
      assertEquals(1, GameScreen.mainMenu.cellColors[0]);
   }
}
