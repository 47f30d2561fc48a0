/*
 * Calls GameCanvas's save, options and scroll helpers directly, without menu navigation. A loaded
 * game is changed at edge values, saved to slot 2 and read back from the record store. A null save
 * blanks the slot. Option records of seven and of three bytes are written to record 4, and
 * clampRow's window is checked on four cases.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;

import org.junit.Test;

/**
 * The rules under load, continue and options: the save record round trip, the options record,
 * and the options rows' scroll window.
 */
public class SaveRulesTest {
   @Test
   public void saveSlotAndLoadSlotRoundTrip() throws Exception {
      Harness.start();
      // pendingSlot 5 decides what loadSlot(0) returns here; the checks for the name D5 and gold
      // 6037 depend on it.
      GameCanvas.pendingSlot = 5;
      GameState2 game = GameCanvas.loadSlot(0);
      // Negative values and the last flag index check that sign and range survive the record
      // format.
      game.mapId = -1;
      game.variables[35] = -2;
      game.eventFlags[127] = true;
      game.position[2] = 4;
      GameCanvas.saveSlot(game, 2);
      // Read from the record store, not from the cache.
      GameCanvas.cacheLoaded[2] = false;
      GameState2 back = GameCanvas.loadSlot(2);
      assertEquals("D5", DataReader.toText(back.members[3].name));
      assertEquals(game.members[3].exp, back.members[3].exp);
      assertEquals(game.members[2].skills[7][2], back.members[2].skills[7][2]);
      assertEquals(game.items[63][0], back.items[63][0]);
      assertEquals(game.keyItems[19], back.keyItems[19]);
      assertEquals(6037, back.gold);
      assertEquals(-1, back.mapId);
      // eventId is not touched by the test, so 3 comes from the loaded game.
      assertEquals(3, back.eventId);
      assertEquals(-2, back.variables[35]);
      assertTrue(back.eventFlags[127]);
      // A value saved as position comes back as lastPosition.
      assertEquals(4, back.lastPosition[2]);
      assertEquals(DataReader.toText(game.locationText), DataReader.toText(back.locationText));

      // A null save writes an empty game, so member 0 reads back with 0 HP.
      GameCanvas.saveSlot(null, 2);
      GameCanvas.cacheLoaded[2] = false;
      assertEquals(0, GameCanvas.loadSlot(2).members[0].hp);
   }

   @Test
   public void loadSaveTakesOnlyASevenByteRecord() throws Exception {
      Harness.start();
      ByteArrayOutputStream record = new ByteArrayOutputStream();
      record.write(new byte[]{1, 1, 1, 1, 1, 0, 0});
      DataReader.writeRecord(4, record);
      // Starting from all zeros makes every value that is restored visible.
      GameCanvas.optionValues = new int[7];
      GameCanvas.loadOptions();
      // Option 3 is not restored.
      assertEquals("[1, 1, 1, 0, 1, 0, 0]", java.util.Arrays.toString(GameCanvas.optionValues));
      record.reset();
      // A three-byte record is not taken as options; only entry 5 differs afterwards, and it ends
      // at 1.
      record.write(new byte[]{0, 0, 0});
      DataReader.writeRecord(4, record);
      GameCanvas.loadOptions();
      assertEquals("[1, 1, 1, 0, 1, 1, 0]", java.util.Arrays.toString(GameCanvas.optionValues));
   }

   @Test
   public void clampRowKeepsTheSelectedRowInView() {
      // With 4 rows visible, first 3 shows rows 3..6, the lowest window that still holds row 6.
      GameCanvas.visibleOptions = 4;
      GameCanvas.firstOption = 0;
      GameCanvas.selectedOption = 6;
      GameCanvas.clampRow();
      assertEquals(3, GameCanvas.firstOption);
      GameCanvas.selectedOption = 1;
      GameCanvas.clampRow();
      assertEquals(1, GameCanvas.firstOption);
      // A window starting at 5 does not hold row 4; it ends at 3, showing rows 3..6.
      GameCanvas.firstOption = 5;
      GameCanvas.selectedOption = 4;
      GameCanvas.clampRow();
      assertEquals(3, GameCanvas.firstOption);
      // A 7-row window from 2 already holds row 4, so it stays.
      GameCanvas.visibleOptions = 7;
      GameCanvas.firstOption = 2;
      GameCanvas.clampRow();
      assertEquals(2, GameCanvas.firstOption);
   }
}
