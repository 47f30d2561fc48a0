/*
 * Drives the party menu by key presses on special save 1 and checks what each action does to the
 * shared game state in GameCanvas.playerData. One GameScreen2 is loaded for the whole class and
 * kept in a static field. Before each test, the back key brings it to the main list (state 0), so
 * every test starts there but sees any bag, map or flag changes earlier tests left. openTab is the
 * common entry: from the main list it opens the tab bar (state 12) and confirms a tab.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;

/**
 * Party menu: the main list, the item list (use, swap, sort, info card) and key items,
 * on special save 1 (classes 1, 2, 4, 5; D is poisoned).
 */
public class PartyItemsTest {
   /**
    * Static so the save is loaded only once; every test drives this same screen object.
    */
   static GameScreen2 menu;

   @Before
   public void toMainList() throws Exception {
      // Only the first test to run pays for the load.
      if (menu == null) {
         menu = SpecialSaves.load(1);
      }

      // Backs out of whatever sub-state the last test left open until the main list is showing.
      while(menu.state != 0) {
         Harness.press(Harness.RIGHT_SOFT);
      }
   }

   /**
    * FIRE on the main list opens the tab bar; RIGHT pressed tab times picks the tab. Tab 0 leads
    * to the item list (state 1) and tab 2 to key items (state 21).
    */
   static void openTab(int tab, int state) throws Exception {
      Harness.press(Harness.FIRE);
      Harness.waitState(menu, 12);
      Harness.press(Harness.RIGHT, tab);
      Harness.press(Harness.FIRE);
      Harness.waitState(menu, state);
   }

   @Test
   public void mainListMovesAndBackClosesTheMenu() throws Exception {
      // Kept so the test can tell a rebuilt main list from this one.
      final Menu list = GameScreen2.mainMenu;
      assertEquals(8, list.cellTexts.length);
      Harness.press(Harness.DOWN);
      assertEquals(1, list.selected);
      Harness.press(Harness.UP);
      Harness.press(Harness.RIGHT_SOFT);
      // Back returns 1: the engine reopens the menu, which builds a new main list.
      Harness.waitFor("the menu to close and open again", new Harness.Condition() {
         public boolean met() {
            return GameScreen2.mainMenu != null && GameScreen2.mainMenu != list;
         }
      });
      Harness.waitState(menu, 0);
   }

   @Test
   public void healingItemRaisesHpAndIsUsedUp() throws Exception {
      GameState2 party = GameCanvas.playerData;
      PartyMember hurt = party.members[1];
      int hp = hurt.hp;
      // Each bag slot is {item id, count}; findBagSlot gives the slot holding an id, or -1 once it
      // is gone.
      int slot = GameCanvas.findBagSlot(1);
      int count = party.items[slot][1];
      // Precondition from the save: member 1 is hurt, and at least two of item 1 exist, so one use
      // does not empty the slot.
      assertTrue(hp < hurt.maxHp && count > 1);
      openTab(0, 1);
      SpecialSaves.rowTo(GameScreen2.itemListMenu, slot);
      // The first confirm only marks the row; a second confirm on the same row uses it.
      Harness.press(Harness.FIRE);
      assertEquals(slot, GameCanvas.markedSlot);
      SpecialSaves.useOn(menu, 22, 1);
      // Item 1 is skill 91: base 30, so 30..59 more, up to the maximum.
      assertTrue(hurt.hp >= Math.min(hurt.maxHp, hp + 30) && hurt.hp <= Math.min(hurt.maxHp, hp + 59));
      assertEquals(count - 1, party.items[slot][1]);
      // Item 2 cures the poisoned D; the last one frees the slot and goes back to the list.
      party.items[GameCanvas.findBagSlot(2)][1] = 1;
      Harness.press(Harness.RIGHT_SOFT);
      Harness.waitState(menu, 1);
      SpecialSaves.rowTo(GameScreen2.itemListMenu, GameCanvas.findBagSlot(2));
      // Mark, then confirm on the same row, which opens the target cursor (state 22).
      Harness.press(Harness.FIRE, 2);
      Harness.waitState(menu, 22);
      SpecialSaves.pointAt(menu, 3);
      Harness.press(Harness.FIRE);
      Harness.waitState(menu, 1);
      assertEquals(0, party.members[3].status);
      assertEquals(-1, GameCanvas.findBagSlot(2));
   }

   @Test
   public void swapSortAndInfoCard() throws Exception {
      short[][] items = GameCanvas.playerData.items;
      short first = items[0][0];
      short third = items[2][0];
      openTab(0, 1);
      Harness.press(Harness.FIRE);
      Harness.press(Harness.DOWN, 2);
      Harness.press(Harness.FIRE);
      assertEquals(third, items[0][0]);
      assertEquals(first, items[2][0]);
      assertEquals(-1, GameCanvas.markedSlot);
      Harness.press(Harness.RIGHT_SOFT);
      Harness.waitState(menu, 12);
      // Tab 1 sorts in place and leaves the tab bar open.
      Harness.press(Harness.RIGHT);
      Harness.press(Harness.FIRE);
      assertEquals(12, menu.state);
      int used = 0;
      // Used slots must hold strictly rising ids, with every empty slot (id 0) after them.
      while(used < items.length && items[used][0] != 0) {
         assertTrue(used == 0 || items[used - 1][0] < items[used][0]);
         ++used;
      }

      for(int slot = used; slot < items.length; ++slot) {
         assertEquals(0, items[slot][0]);
      }

      // Row text comes from text entry 347 + 2 × id, so id 3 reads entry 353.
      assertEquals(DataReader.toText(DataReader.getText(347 + 2 * items[0][0])), DataReader.toText(GameScreen2.itemListMenu.cellTexts[0]));
      // Confirming a weapon twice opens its card with the classes that may use it.
      Harness.press(Harness.LEFT);
      Harness.press(Harness.FIRE);
      Harness.waitState(menu, 1);
      int weapon = 0;
      // The list is sorted now, so this finds the first slot with an id of 8 or more, which the
      // test treats as a weapon.
      while(items[weapon][0] < 8) {
         ++weapon;
      }

      SpecialSaves.rowTo(GameScreen2.itemListMenu, weapon);
      Harness.press(Harness.FIRE, 2);
      Harness.waitState(menu, 13);
      // Two extra ticks let the card fill itemJobMask before it is read.
      Harness.ticks(2);
      // weaponTable rows are indexed by id − 7 (id 8 is row 1); column 2 is the class mask.
      assertEquals(GameCanvas.weaponTable[items[weapon][0] - 7][2], GameScreen2.itemJobMask);
      Harness.press(Harness.RIGHT_SOFT);
      Harness.waitState(menu, 1);
   }

   @Test
   public void itemsFourToSixLeaveTheMenuOnlyOnTheWorldMap() throws Exception {
      GameState2 party = GameCanvas.playerData;
      int slot = GameCanvas.findBagSlot(4);
      // Map 1 is not the world map, so the use below is refused: the state stays 1 and the count
      // stays 1.
      party.mapId = 1;
      openTab(0, 1);
      SpecialSaves.rowTo(GameScreen2.itemListMenu, slot);
      Harness.press(Harness.FIRE, 2);
      assertEquals(1, menu.state);
      assertEquals(1, party.items[slot][1]);
      // On map 0 a single confirm uses the item, which closes and reopens the menu and consumes
      // the last one.
      party.mapId = 0;
      Menu list = GameScreen2.mainMenu;
      Harness.press(Harness.FIRE);
      Harness.waitState(menu, 0);
      assertNotSame(list, GameScreen2.mainMenu);
      assertEquals(-1, GameCanvas.findBagSlot(4));
   }

   @Test
   public void keyItemsSwapAndFireOnce() throws Exception {
      short[] keys = GameCanvas.playerData.keyItems;
      // Tab 2 opens the key item list; all 20 rows are shown whether or not they are filled.
      openTab(2, 21);
      assertEquals(20, GameScreen2.keyItemMenu.cellTexts.length);
      short first = keys[0];
      short second = keys[1];
      Harness.press(Harness.FIRE);
      Harness.press(Harness.DOWN);
      Harness.press(Harness.FIRE);
      assertEquals(second, keys[0]);
      assertEquals(first, keys[1]);
      int slot = 0;
      // Finds key item 104, which sets event flag 41 when used.
      while(keys[slot] != 104) {
         ++slot;
      }

      SpecialSaves.rowTo(GameScreen2.keyItemMenu, slot);
      Menu list = GameScreen2.mainMenu;
      Harness.press(Harness.FIRE, 2);
      Harness.waitState(menu, 0);
      assertNotSame(list, GameScreen2.mainMenu);
      assertTrue(GameCanvas.playerData.eventFlags[41]);
      // The second use buzzes and stays on the list.
      openTab(2, 21);
      SpecialSaves.rowTo(GameScreen2.keyItemMenu, slot);
      Harness.press(Harness.FIRE, 2);
      assertEquals(21, menu.state);
   }
}
