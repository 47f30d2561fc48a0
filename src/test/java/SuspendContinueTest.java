import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * Suspend (party menu row 7) writes the live game to record 3 and returns to the title, where
 * Continue (entry 0) loads it back with the same members, gold and play time.
 */
public class SuspendContinueTest {
   @Test
   public void suspendThenContinueKeepsTheGame() throws Exception {
      Harness.start("--propertiesjad", "special-saves.jad");
      assertEquals(1, GameScreen.mainMenu.cellColors[0]);
      SpecialSaves.load(0);
      // Something the player changed: the first two members swapped, some gold spent.
      PartyMember first = GameCanvas.playerData.members[0];
      GameCanvas.playerData.members[0] = GameCanvas.playerData.members[1];
      GameCanvas.playerData.members[1] = first;
      GameCanvas.playerData.gold = 123;
      int time = GameCanvas.playerData.playTime;

      Harness.press(Harness.UP);
      Harness.press(Harness.FIRE);
      Harness.waitState(DataReader.menuScreen, 25);
      // No (the default) returns to the menu.
      Harness.press(Harness.FIRE);
      Harness.waitState(DataReader.menuScreen, 0);
      Harness.press(Harness.FIRE);
      Harness.press(Harness.UP);
      Harness.press(Harness.FIRE);
      Harness.waitState(DataReader.titleScreen, 25);
      assertTrue(DataReader.hasContinue());
      assertEquals(0, GameScreen.mainMenu.cellColors[0]);
      assertEquals(0, GameScreen.mainMenu.selected);

      GameCanvas.playerData = new GameState2();
      Harness.press(Harness.FIRE);
      Harness.waitState(DataReader.titleScreen, 17);
      Harness.press(Harness.UP);
      Harness.press(Harness.FIRE);
      Harness.waitState(DataReader.menuScreen, 0);
      GameState2 game = GameCanvas.playerData;
      assertEquals("B0", DataReader.toText(game.members[0].name));
      assertEquals("A0", DataReader.toText(game.members[1].name));
      assertEquals(123, game.gold);
      assertTrue(game.playTime >= time);
      assertEquals(3, game.items[0][1]);
      // The suspended game is used up.
      assertEquals(0, DataReader.openRecord(3).available());
   }
}
