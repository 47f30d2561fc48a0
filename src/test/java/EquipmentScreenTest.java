/*
 * Drives the equipment screen of the party menu by key presses on the running MIDlet, with special
 * save 0 loaded once for the class. The tests share that party, so each reads the values it needs
 * before acting and compares against them afterwards. openHeader reaches a member's header row
 * with cursor moves relative to where the cursor is, and backToMenu returns to the main menu, so
 * the tests can run in any order.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Party menu row 2 with special save 0 (classes 0, 1, 3, 4): equip a better weapon, optimum,
 * remove. Each test starts and ends on the main menu.
 */
public class EquipmentScreenTest {
   /**
    * Runs once; equipment changes stay in playerData for later tests.
    */
   @BeforeClass
   public static void enterParty() throws Exception {
      SpecialSaves.load(0);
   }

   /** Main menu row 2, member m, then the header row. */
   static void openHeader(int member, int headerRow) throws Exception {
      // Moving by the difference from the current row works wherever an earlier test left the
      // cursor.
      move(2 - GameScreen2.mainMenu.selected);
      Harness.press(Harness.FIRE);
      Harness.waitState(DataReader.menuScreen, 10);
      // In the member list (state 10) the cursor is counted from slotBuffer[0].
      move(member - DataReader.menuScreen.slotBuffer[0]);
      Harness.press(Harness.FIRE);
      Harness.waitState(DataReader.menuScreen, 3);
      assertEquals(member, GameScreen2.selectedIndex);
      Harness.press(Harness.RIGHT, headerRow);
   }

   static void move(int rows) throws Exception {
      // Zero rows presses nothing; the sign picks the direction.
      Harness.press(rows > 0 ? Harness.DOWN : Harness.UP, Math.abs(rows));
   }

   static void backToMenu(int times) throws Exception {
      Harness.press(Harness.RIGHT_SOFT, times);
      Harness.waitState(DataReader.menuScreen, 0);
   }

   static int count(int id) {
      int slot = GameCanvas.findSlot(id);
      return slot == -1 ? 0 : GameCanvas.playerData.items[slot][1];
   }

   @Test
   public void equipsABetterWeaponAndPutsTheOldOneBack() throws Exception {
      PartyMember a = GameCanvas.playerData.members[0];
      // Weapon row to item id: add 7.
      int oldId = a.weapon + 7;
      int oldCount = count(oldId);
      int attack = GameCanvas.getAttack(0);
      openHeader(0, 0);
      Harness.press(Harness.FIRE);
      Harness.waitState(DataReader.menuScreen, 19);
      Harness.press(Harness.FIRE);
      Harness.waitState(DataReader.menuScreen, 20);
      // Read before confirming, so the worn row can be checked against it.
      short newId = GameScreen2.equipCandidates[0][0];
      // The preview column shows the rise in the "better" colour.
      assertEquals(2, GameScreen2.enhancePreviewColor[0]);
      Harness.press(Harness.FIRE);
      Harness.waitState(DataReader.menuScreen, 19);
      assertEquals(newId - 7, a.weapon);
      assertTrue(GameCanvas.getAttack(0) > attack);
      assertEquals(oldCount + 1, count(oldId));
      // The stat column marks the new attack with an asterisk.
      assertEquals(GameCanvas.getAttack(0) + "*", GameScreen2.statValues[0]);
      backToMenu(3);
   }

   @Test
   public void optimumPicksTheStrongestWeaponAndArmour() throws Exception {
      PartyMember b = GameCanvas.playerData.members[1];
      int defence = GameCanvas.getDefense(1);
      int best = GameCanvas.getAttack(1);
      for(int slot = 0; slot < GameCanvas.playerData.items.length; ++slot) {
         int id = GameCanvas.playerData.items[slot][0];
         // Weapons are ids 8..47; starting from the current attack covers a bag with nothing
         // stronger than what is worn.
         if (id >= 8 && id <= 47 && (GameCanvas.weaponTable[id - 7][2] & b.getMask()) != 0) {
            best = Math.max(best, GameCanvas.calcAttack(1, (byte)(id - 7)));
         }
      }
      openHeader(1, 1);
      Harness.press(Harness.FIRE);
      // Optimum acts on one FIRE and stays in state 3.
      assertEquals(3, DataReader.menuScreen.state);
      assertEquals(best, GameCanvas.getAttack(1));
      assertTrue(GameCanvas.getDefense(1) > defence);
      backToMenu(2);
   }

   @Test
   public void removePutsThePieceBackIntoTheBag() throws Exception {
      PartyMember c = GameCanvas.playerData.members[2];
      int oldId = c.weapon + 7;
      int oldCount = count(oldId);
      openHeader(2, 2);
      Harness.press(Harness.FIRE);
      Harness.waitState(DataReader.menuScreen, 19);
      // The first FIRE opened state 19; this one removes the weapon.
      Harness.press(Harness.FIRE);
      assertEquals(0, c.weapon);
      assertEquals(oldCount + 1, count(oldId));
      // Nothing left to remove: refused.
      Harness.press(Harness.FIRE);
      assertEquals(0, c.weapon);
      assertEquals(oldCount + 1, count(oldId));
      backToMenu(3);
   }
}
