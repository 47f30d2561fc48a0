import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * Party menu, magic, on special save 2: A class 2, B class 3 (white spells), C class 5
 * knocked out, D class 0.
 */
public class PartyMagicTest {
   static void cell(Menu grid, int row, int column) throws Exception {
      for(int presses = 0; grid.getRow() != row && presses < 8; ++presses) {
         Harness.press(Harness.DOWN);
      }

      for(int presses = 0; grid.getColumn() != column && presses < 3; ++presses) {
         Harness.press(Harness.RIGHT);
      }
   }

   @Test
   public void castForgetAndRefuse() throws Exception {
      GameScreen2 menu = SpecialSaves.load(2);
      PartyMember caster = GameCanvas.playerData.members[1];
      PartyMember hurt = GameCanvas.playerData.members[3];
      Harness.press(Harness.DOWN);
      Harness.press(Harness.FIRE);
      Harness.waitState(menu, 10);
      // The knocked-out C cannot open magic.
      SpecialSaves.pointAt(menu, 2);
      Harness.press(Harness.FIRE);
      assertEquals(10, menu.state);
      Harness.press(Harness.UP);
      Harness.press(Harness.FIRE);
      Harness.waitState(menu, 14);
      Harness.press(Harness.FIRE);
      Harness.waitState(menu, 2);
      assertEquals("L1 " + caster.points[0] + "/" + caster.maxPoints[0], DataReader.toText(GameScreen2.skillGridMenu.rowLabels[0]));
      // Keys 3 and 1 step through the members who can act, past C.
      Harness.digit(3);
      assertEquals(3, GameScreen2.selectedIndex);
      Harness.digit(1);
      assertEquals(1, GameScreen2.selectedIndex);
      // Skill 1 heals one member: 10..19 HP for one point of level 1.
      int hp = hurt.hp;
      int points = caster.points[0];
      SpecialSaves.useOn(menu, 16, 3);
      assertTrue(hurt.hp >= hp + 10 && hurt.hp <= hp + 19);
      assertEquals(points - 1, caster.points[0]);
      Harness.press(Harness.RIGHT_SOFT);
      Harness.waitState(menu, 2);
      // Skill 22 is greyed on the world map and refused.
      Menu grid = GameScreen2.skillGridMenu;
      cell(grid, 5, 1);
      assertEquals(22, caster.skills[5][1]);
      assertEquals(1, grid.cellColors[grid.selected]);
      points = caster.points[5];
      Harness.press(Harness.FIRE);
      assertEquals(2, menu.state);
      assertEquals(points, caster.points[5]);
      // Off the world map it leaves the menu for the field, for one point.
      GameCanvas.playerData.mapId = 3;
      Menu list = GameScreen2.mainMenu;
      Harness.press(Harness.FIRE);
      Harness.waitState(menu, 0);
      assertNotSame(list, GameScreen2.mainMenu);
      assertEquals(points - 1, caster.points[5]);
      // The forget tab asks yes or no, and yes clears the cell.
      SpecialSaves.rowTo(GameScreen2.mainMenu, 1);
      Harness.press(Harness.FIRE);
      Harness.waitState(menu, 10);
      SpecialSaves.pointAt(menu, 1);
      Harness.press(Harness.FIRE);
      Harness.waitState(menu, 14);
      Harness.press(Harness.RIGHT);
      Harness.press(Harness.FIRE);
      Harness.waitState(menu, 2);
      grid = GameScreen2.skillGridMenu;
      cell(grid, 5, 1);
      assertEquals(0, grid.cellColors[grid.selected]);
      Harness.press(Harness.FIRE);
      Harness.waitState(menu, 15);
      Harness.press(Harness.FIRE);
      Harness.waitState(menu, 2);
      assertEquals(0, caster.skills[5][1]);
   }
}
