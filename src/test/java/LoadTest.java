import static org.junit.Assert.assertEquals;

import org.junit.Test;

/**
 * Load (title entry 1) lists records 0..2, starts on the living slot with the most progress,
 * refuses an empty slot and loads the chosen one into the game.
 */
public class LoadTest {
   @Test
   public void loadsASaveWrittenBySaveSlot() throws Exception {
      Harness.start("--propertiesjad", "special-saves.jad");
      assertEquals(1, GameScreen.mainMenu.cellColors[1]);
      SpecialSaves.load(0);
      GameState2 game = GameCanvas.playerData;
      game.chapter = 1;
      game.gold = 555;
      GameCanvas.saveSlot(game, 0);
      game.chapter = 3;
      game.gold = 777;
      GameCanvas.saveSlot(game, 2);
      // Suspend, so the title reads the records again.
      Harness.press(Harness.UP);
      Harness.press(Harness.FIRE);
      Harness.press(Harness.UP);
      Harness.press(Harness.FIRE);
      Harness.waitState(DataReader.titleScreen, 25);
      assertEquals(0, GameScreen.mainMenu.cellColors[1]);
      // The rebuilt menu ignores keys for 300 ms.
      Harness.ticks(6);
      Harness.press(Harness.DOWN);
      Harness.press(Harness.FIRE);
      Harness.waitState(DataReader.titleScreen, 14);
      assertEquals(2, GameCanvas.slotList.selected);
      Harness.press(Harness.LEFT);
      Harness.press(Harness.FIRE);
      assertEquals(14, DataReader.titleScreen.state);
      Harness.press(Harness.LEFT);
      Harness.press(Harness.FIRE);
      Harness.waitState(DataReader.titleScreen, 17);
      Harness.press(Harness.UP);
      Harness.press(Harness.FIRE);
      Harness.waitState(DataReader.menuScreen, 0);
      assertEquals(555, GameCanvas.playerData.gold);
      assertEquals("A0", DataReader.toText(GameCanvas.playerData.members[0].name));
   }
}
