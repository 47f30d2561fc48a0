import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import org.junit.Test;

/**
 * New game: the slot list, the class list, name entry, the start key, the intro, then the party
 * menu with the chosen party.
 */
public class NewGameTest {
   @Test
   public void buildsThePartyFromTheChosenClassesAndNames() throws Exception {
      Harness.start();
      GameScreen title = DataReader.titleScreen;
      Harness.press(Harness.FIRE);
      Harness.waitState(title, 6);
      // Row 0 opens the class list; the third class replaces the first slot's.
      Harness.press(Harness.FIRE);
      Harness.waitState(title, 11);
      Harness.press(Harness.DOWN, 2);
      Harness.press(Harness.FIRE);
      Harness.waitState(title, 6);
      // Row 1 edits the first slot's name: up wraps A to Z, right adds a small a.
      Harness.press(Harness.DOWN);
      Harness.press(Harness.FIRE);
      Harness.waitState(title, 12);
      Harness.press(Harness.UP);
      Harness.press(Harness.RIGHT);
      Harness.press(Harness.FIRE);
      Harness.waitState(title, 6);
      // Back from the class list keeps the old class.
      Harness.press(Harness.DOWN);
      Harness.press(Harness.FIRE);
      Harness.waitState(title, 11);
      Harness.press(Harness.DOWN);
      Harness.press(Harness.RIGHT_SOFT);
      Harness.waitState(title, 6);
      Harness.digit(0);
      Harness.waitState(title, 9);
      while(DataReader.currentScreen == title) {
         Harness.press(Harness.FIRE);
      }

      assertSame(DataReader.menuScreen, DataReader.currentScreen);
      GameState2 party = GameCanvas.playerData;
      assertEquals(400, party.gold);
      int[] jobs = new int[]{2, 1, 4, 5};
      for(int member = 0; member < 4; ++member) {
         assertEquals(jobs[member], party.members[member].job);
         assertEquals(1, party.members[member].level);
         assertEquals(GameCanvas.jobStats[10 * jobs[member]], party.members[member].maxHp);
         assertEquals(party.members[member].maxHp, party.members[member].hp);
      }

      assertEquals("Za", DataReader.toText(party.members[0].name));
   }
}
