import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * With the application property Special-Saves: on, the last title entry lists the 49 saves of
 * pack "ss"; picking one loads it and enters the game.
 */
public class SpecialSavesTest {
   @Test
   public void pickedSaveIsLoadedIntoTheGame() throws Exception {
      Harness.start("--propertiesjad", "special-saves.jad");
      assertTrue(DataReader.specialSaves);
      assertEquals(GameScreen.mainMenu.cellTexts.length - 1, GameScreen.specialSavesIndex);
      Harness.press(Harness.UP, 3);
      Harness.press(Harness.FIRE);
      Harness.waitState(DataReader.titleScreen, 31);
      assertEquals(49, GameScreen.specialSavesMenu.cellTexts.length);
      Harness.press(Harness.DOWN, 3);
      Harness.press(Harness.FIRE);
      Harness.waitState(DataReader.menuScreen, 0);
      assertEquals(4037, GameCanvas.playerData.gold);
      assertEquals("A3", DataReader.toText(GameCanvas.playerData.members[0].name));
      assertEquals(-1, GameCanvas.pendingSlot);
   }
}
