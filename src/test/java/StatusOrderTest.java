import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Party menu rows 3 (status page) and 4 (order) with special save 3, whose member B is stone:
 * the status page still shows B, and the order swap slides two members past each other.
 */
public class StatusOrderTest {
   static GameScreen2 menu;

   @BeforeClass
   public static void enterParty() throws Exception {
      menu = SpecialSaves.load(3);
   }

   static void openRow(int row) throws Exception {
      EquipmentScreenTest.move(row - GameScreen2.mainMenu.selected);
      Harness.press(Harness.FIRE);
      Harness.waitState(menu, 10);
      EquipmentScreenTest.move(-menu.slotBuffer[0]);
   }

   @Test
   public void statusPageStepsThroughEveryMemberWithKeys1And3() throws Exception {
      openRow(3);
      Harness.press(Harness.FIRE);
      Harness.waitState(menu, 4);
      assertEquals(0, GameScreen2.selectedIndex);
      Harness.digit(3);
      assertEquals(1, GameScreen2.selectedIndex);
      Harness.digit(1);
      Harness.digit(1);
      assertEquals(3, GameScreen2.selectedIndex);
      Harness.digit(3);
      assertEquals(0, GameScreen2.selectedIndex);
      EquipmentScreenTest.backToMenu(2);
   }

   @Test
   public void orderSwapsTwoMembers() throws Exception {
      PartyMember a = GameCanvas.playerData.members[0];
      PartyMember d = GameCanvas.playerData.members[3];
      openRow(4);
      Harness.press(Harness.FIRE);
      Harness.waitState(menu, 5);
      // The stone member B cannot be the second pick.
      Harness.press(Harness.DOWN);
      Harness.press(Harness.FIRE);
      assertEquals(5, menu.state);
      Harness.press(Harness.DOWN, 2);
      Harness.press(Harness.FIRE);
      Harness.waitState(menu, 11);
      Harness.waitState(menu, 10);
      assertSame(d, GameCanvas.playerData.members[0]);
      assertSame(a, GameCanvas.playerData.members[3]);
      EquipmentScreenTest.backToMenu(1);
   }
}
