/*
 * Checks the party menu's equipment rules on tiny hand-made tables, so each expected number traces
 * by hand. Before each test the shared static tables and playerData are replaced. A weapon's item
 * id is its row plus 7, an armour's its row plus 48, and a row's mask decides which classes may
 * use it.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import java.lang.reflect.Method;
import org.junit.Before;
import org.junit.Test;

/**
 * The equipment rules of the party menu on small made-up tables: findMatchingItems,
 * equipItem, autoEquip and GameCanvas's attack, accuracy, defence and evasion.
 */
public class EquipmentRulesTest {
   GameState2 party;
   PartyMember m0;
   PartyMember m1;

   @Before
   public void tables() {
      // Unset rows stay all zero, so row 0 means an empty slot.
      GameCanvas.weaponTable = new short[41][5];
      GameCanvas.armorTable = new short[41][8];
      weapon(1, 1, 4, 5);    // id 8, class 0
      weapon(5, 1, 10, 9);   // id 12, class 0
      weapon(33, 4, 7, 6);   // id 40, class 2
      armour(2, 5, 2, 0);    // id 50 body, classes 0 and 2
      armour(3, 1, 6, 3);    // id 51 heavy body, class 0
      armour(4, 5, 6, 0);    // id 52 light body, same defence, no penalty
      armour(17, 5, 1, 0);   // id 65 head
      armour(33, 0, 1, 0);   // id 81 accessory, nobody
      party = GameCanvas.playerData = new GameState2();
      m0 = party.members[0];
      m1 = party.members[1];
      m1.job = 2;
      // Strength 10 halves to a base attack of 5; speed 50 is member 0's evasion.
      m0.strength = m1.strength = 10;
      m0.speed = 50;
   }

   /**
    * Layout {0, 0, mask, attack, accuracy}; item id = row + 7.
    */
   static void weapon(int row, int mask, int attack, int accuracy) {
      GameCanvas.weaponTable[row] = new short[]{0, 0, (short)mask, (short)attack, (short)accuracy};
   }

   /**
    * Layout starts {mask, defence, evasion penalty}; item id = row + 48.
    */
   static void armour(int row, int mask, int defence, int penalty) {
      GameCanvas.armorTable[row] = new short[]{(short)mask, (short)defence, (short)penalty, 0, 0, 0, 0, 0};
   }

   /**
    * Pairs are new arrays written from slot 0; later slots keep what they held, so pairs from an
    * earlier bag call can remain.
    */
   void bag(int... pairs) {
      for(int index = 0; index < pairs.length; index += 2) {
         party.items[index / 2] = new short[]{(short)pairs[index], (short)pairs[index + 1]};
      }
   }

   /**
    * Takes the first GameScreen2 method of that name, private or not, and invokes it statically.
    */
   static Object call(String name, Object... args) throws Exception {
      for(Method method : GameScreen2.class.getDeclaredMethods()) {
         if (method.getName().equals(name)) {
            method.setAccessible(true);
            return method.invoke(null, args);
         }
      }

      throw new NoSuchMethodException(name);
   }

   static int[] ids(Object rows) {
      short[][] list = (short[][])rows;
      int[] ids = new int[list.length];
      for(int index = 0; index < ids.length; ++index) {
         ids[index] = list[index][0];
      }

      return ids;
   }

   @Test
   public void findMatchingItemsListsOnlyWhatTheClassMayUseInTheSlot() throws Exception {
      bag(8, 1, 40, 1, 51, 1, 52, 1, 81, 1, 2, 3, 65, 1);
      // Class 0 in slot 0 finds only 8: 40 is class 2 only, id 2 is no weapon, and 12 is absent.
      assertArrayEquals(new int[]{8}, ids(call("findMatchingItems", 0, 0)));
      assertArrayEquals(new int[]{40}, ids(call("findMatchingItems", 1, 0)));
      // Body slot 3: masks 1 and 5 both allow class 0; class 2 gets only 52.
      assertArrayEquals(new int[]{51, 52}, ids(call("findMatchingItems", 0, 3)));
      assertArrayEquals(new int[]{52}, ids(call("findMatchingItems", 1, 3)));
      assertArrayEquals(new int[]{65}, ids(call("findMatchingItems", 1, 1)));
      // The rows are the bag's own pairs; nothing usable gives null.
      assertSame(party.items[0], ((short[][])call("findMatchingItems", 0, 0))[0]);
      // Id 81's mask 0 allows nobody; nothing fits slot 2.
      assertNull(call("findMatchingItems", 0, 4));
      assertNull(call("findMatchingItems", 0, 2));
   }

   @Test
   public void equipItemSwapsTheOldPieceBackIntoTheBag() throws Exception {
      // No stack of the old piece: it takes the first empty slot, here the new piece's own.
      bag(2, 3, 12, 1);
      m0.weapon = 1;
      call("equipItem", 0, 0, (short)12);
      assertEquals(5, m0.weapon);
      assertArrayEquals(new short[]{8, 1}, party.items[1]);
      // A stack of the old piece grows by one.
      bag(2, 3, 8, 1, 12, 2);
      // The single 8 leaves slot 1 as {0, 0}; the 12 taken off makes slot 2 hold 3.
      call("equipItem", 0, 0, (short)8);
      assertEquals(1, m0.weapon);
      assertArrayEquals(new short[]{0, 0}, party.items[1]);
      assertEquals(3, party.items[2][1]);
      // Bare hands go nowhere; armour ids are offset by 48.
      bag(40, 1, 52, 1);
      call("equipItem", 1, 0, (short)40);
      call("equipItem", 1, 3, (short)52);
      assertEquals(33, m1.weapon);
      assertEquals(4, m1.body);
      assertEquals(-1, GameCanvas.findSlot(7));
      assertEquals(-1, GameCanvas.findSlot(48));
   }

   @Test
   public void autoEquipTakesTheBestAndBreaksDefenceTiesByEvasion() throws Exception {
      // Attack 10 puts 12 above 8; 51 and 52 tie at defence 6, and 52's penalty 0 wins.
      bag(8, 1, 12, 1, 51, 1, 52, 1, 65, 1);
      call("autoEquip", 0);
      assertEquals(5, m0.weapon);
      assertEquals(4, m0.body);
      assertEquals(17, m0.head);
      assertEquals(1, party.items[GameCanvas.findSlot(8)][1]);
      assertEquals(1, party.items[GameCanvas.findSlot(51)][1]);
      assertEquals(-1, GameCanvas.findSlot(12));
   }

   @Test
   public void autoEquipLeavesJob2UnarmedWhileTheLevelIsWorthMore() throws Exception {
      bag(40, 1, 52, 1);
      // At level 1 the unarmed 2 is below 5 + 7 and the bare defence 1 is below 6, so both pieces
      // go on.
      m1.level = 1;
      call("autoEquip", 1);
      assertEquals(33, m1.weapon);
      assertEquals(4, m1.body);
      // level 20: 40 >= 5 + 7 attack and 20 >= 6 defence, so everything goes back.
      m1.level = 20;
      call("autoEquip", 1);
      assertEquals(0, m1.weapon);
      assertEquals(0, m1.body);
      assertEquals(0, m1.head);
      assertEquals(1, party.items[GameCanvas.findSlot(40)][1]);
      assertEquals(1, party.items[GameCanvas.findSlot(52)][1]);
   }

   @Test
   public void attackAndAccuracy() {
      // Row 5 adds attack 10 to the base 5 and accuracy 9 to the attack field 20, which is the
      // accuracy base; the calc versions use the given row instead, so row 1 gives 5 + 4 and 20 +
      // 5.
      m0.weapon = 5;
      m0.attack = 20;
      assertEquals(5 + 10, GameCanvas.getAttack(0));
      assertEquals(5 + 4, GameCanvas.calcAttack(0, (byte)1));
      assertEquals(20 + 9, GameCanvas.getAccuracy(0));
      assertEquals(20 + 5, GameCanvas.calcAccuracy(0, (byte)1));
      // Half the strength, at least 1.
      m0.strength = 1;
      assertEquals(1 + 10, GameCanvas.getAttack(0));
      assertEquals(1, GameCanvas.calcAttack(0, (byte)0));
      // Jobs 2 and 8 fight unarmed with twice their level.
      m1.level = 7;
      assertEquals(14, GameCanvas.calcAttack(1, (byte)0));
      // Armed with row 33, job 2 uses 5 + 7 instead of twice its level.
      assertEquals(5 + 7, GameCanvas.calcAttack(1, (byte)33));
      m1.job = 8;
      assertEquals(14, GameCanvas.getAttack(1));
   }

   @Test
   public void defenceAndEvasionWithASubstitutedPiece() {
      // Body row 3 gives defence 6 and penalty 3, and head row 17 gives defence 1; the calc
      // versions put the given row in slot 3 (body) or 1 (head), so body row 2 gives 2 + 1.
      m0.body = 3;
      m0.head = 17;
      assertEquals(6 + 1, GameCanvas.getDefense(0));
      assertEquals(2 + 1, GameCanvas.calcDefense(0, 3, (byte)2));
      assertEquals(6, GameCanvas.calcDefense(0, 1, (byte)0));
      assertEquals(50 - 3, GameCanvas.getEvasion(0));
      // Body row 4 has no penalty; dropping only the head keeps the body's 3.
      assertEquals(50, GameCanvas.calcEvasion(0, 3, (byte)4));
      assertEquals(50 - 3, GameCanvas.calcEvasion(0, 1, (byte)0));
      // Job 2 wearing nothing has its level as defence, unless a piece is swapped in.
      m1.level = 9;
      assertEquals(9, GameCanvas.getDefense(1));
      assertEquals(6, GameCanvas.calcDefense(1, 3, (byte)4));
      m0.job = 8;
      m0.level = 4;
      m0.body = m0.head = 0;
      assertEquals(4, GameCanvas.getDefense(0));
   }

   @Test
   public void countMatchesCountsWearersOfThatPiece() {
      // Row 5 is id 12 and body row 4 is id 52.
      m0.weapon = m1.weapon = 5;
      party.members[2].body = 4;
      assertEquals(2, GameCanvas.countMatches(12));
      assertEquals(1, GameCanvas.countMatches(52));
      assertEquals(0, GameCanvas.countMatches(65));
      assertEquals(0, GameCanvas.countMatches(2));
   }
}
