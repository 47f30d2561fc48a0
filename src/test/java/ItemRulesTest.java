/*
 * Tests GameScreen2's bag rules on an empty GameState2, made before each test and set as the
 * shared playerData. sortItemSlots is private and reached by reflection; takeItem runs on a new
 * GameScreen2 and draws on bag items, key items and gold.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Method;
import org.junit.Before;
import org.junit.Test;

/**
 * The bag rules of the party menu: sortItemSlots and takeItem.
 */
public class ItemRulesTest {
   GameState2 party;

   @Before
   public void bag() {
      party = GameCanvas.playerData = new GameState2();
   }

   @Test
   public void sortOrdersByIdWithEmptySlotsLast() throws Exception {
      short[][] items = party.items;
      // {7, 0} has count 0 and is dropped as empty; slot 63 is sorted in too.
      short[][] start = new short[][]{{5, 1}, {0, 0}, {30, 2}, {7, 0}, {1, 9}, {2, 3}};
      for(int slot = 0; slot < start.length; ++slot) {
         items[slot] = start[slot];
      }

      items[63] = new short[]{3, 1};
      // getDeclaredMethod with no parameter types finds the no-argument sortItemSlots, and
      // setAccessible allows the private call.
      Method sort = GameScreen2.class.getDeclaredMethod("sortItemSlots");
      sort.setAccessible(true);
      sort.invoke(null);
      int[] ids = new int[]{1, 2, 3, 5, 30};
      for(int slot = 0; slot < ids.length; ++slot) {
         assertEquals(ids[slot], items[slot][0]);
      }

      // The pairs themselves move, and a slot whose count is 0 is empty (its id becomes 0).
      assertSame(start[4], items[0]);
      assertSame(start[2], items[4]);
      for(int slot = ids.length; slot < items.length; ++slot) {
         assertEquals(0, items[slot][0]);
      }
   }

   @Test
   public void removeStatTakesItemsKeyItemsAndGold() {
      GameScreen2 screen = new GameScreen2();
      party.items[2] = new short[]{9, 3};
      party.items[4] = new short[]{1, 1};
      // Taking 2 of 3 leaves the id with 1.
      assertTrue(screen.takeItem(9, 2));
      assertEquals(9, party.items[2][0]);
      assertEquals(1, party.items[2][1]);
      // A count below 1 frees the slot.
      assertTrue(screen.takeItem(1, 1));
      assertEquals(0, party.items[4][0]);
      assertEquals(-1, GameCanvas.findBagSlot(1));
      assertFalse(screen.takeItem(40, 1));
      party.keyItems[3] = 104;
      // An id in keyItems is cleared there, so a second take finds nothing.
      assertTrue(screen.takeItem(104, 1));
      assertEquals(0, party.keyItems[3]);
      assertFalse(screen.takeItem(104, 1));
      party.gold = 10;
      // Id 200 draws on gold: 10 - 25 leaves -15, and the call returns false.
      assertFalse(screen.takeItem(200, 25));
      assertEquals(-15, party.gold);
   }
}
