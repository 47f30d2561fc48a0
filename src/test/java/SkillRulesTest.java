import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Method;
import org.junit.Before;
import org.junit.Test;

/**
 * The skill rules of the party menu: canUseSkill, applySkillEffect and the
 * greyed cells of the grid (fillFlags), on a made-up skill table.
 */
public class SkillRulesTest {
   PartyMember[] members;

   @Before
   public void party() {
      GameCanvas.playerData = new GameState2();
      members = GameCanvas.playerData.members;
      for(int index = 0; index < 4; ++index) {
         members[index].maxHp = 100;
         members[index].hp = 100;
      }

      // Columns: 0 kind (2 = battle only), 1 target (16 = one member), 2 base or status mask,
      // 4 type.
      GameCanvas.spellTable = new char[96][11];
      row(1, 0, 16, 10, 7);
      row(2, 0, 8, 8, 7);
      row(3, 0, 16, 4, 8);
      row(18, 0, 16, 1, 8);
      row(29, 0, 16, 1, 8);
      row(31, 0, 16, 0, 15);
      row(35, 2, 16, 0, 3);
   }

   static void row(int id, int kind, int target, int value, int type) {
      char[] row = GameCanvas.spellTable[id];
      row[0] = (char)kind;
      row[1] = (char)target;
      row[2] = (char)value;
      row[4] = (char)type;
   }

   static Object call(String name, Class<?>[] types, Object... args) throws Exception {
      Method method = GameScreen2.class.getDeclaredMethod(name, types);
      method.setAccessible(true);
      return method.invoke(null, args);
   }

   static boolean canUse(int skill, int target) throws Exception {
      return (Boolean)call("canUseSkill", new Class<?>[]{int.class, int.class}, skill, target);
   }

   static void apply(int skill, int target) throws Exception {
      call("applySkillEffect", new Class<?>[]{int.class, int.class}, skill, target);
   }

   @Test
   public void canUseSkillByType() throws Exception {
      assertTrue(canUse(33, 0));
      // Heal one: the target must be hurt and able to act.
      assertFalse(canUse(1, 0));
      members[0].hp = 50;
      assertTrue(canUse(1, 0));
      members[0].status = 1;
      assertFalse(canUse(1, 0));
      assertFalse(canUse(31, 0));
      // Heal all: one hurt member who can act is enough, whoever the cursor is on.
      assertFalse(canUse(2, 3));
      members[2].hp = 99;
      assertTrue(canUse(2, 3));
      assertTrue(canUse(31, 2));
      // Cure: the target must carry a bit of column 2.
      assertFalse(canUse(3, 1));
      members[1].status = 4;
      assertTrue(canUse(3, 1));
      assertFalse(canUse(35, 2));
   }

   @Test
   public void applySkillEffectByType() throws Exception {
      // Heal one: base 10 plus 0..9, up to maxHp; a knocked-out member is left alone.
      members[0].hp = 50;
      apply(1, 0);
      assertTrue(members[0].hp >= 60 && members[0].hp <= 69);
      members[0].hp = 95;
      apply(1, 0);
      assertEquals(100, members[0].hp);
      members[1].hp = 0;
      members[1].status = 1;
      apply(1, 1);
      assertEquals(0, members[1].hp);
      // Heal all: one roll for every member who can act.
      members[2].hp = 10;
      members[3].hp = 20;
      apply(2, 0);
      assertEquals(members[2].hp + 10, members[3].hp);
      assertTrue(members[2].hp >= 18 && members[2].hp <= 25);
      assertEquals(0, members[1].hp);
      // Cure clears only the listed bits; 18 then sets 1 HP and 29 full HP.
      members[2].status = 6;
      apply(3, 2);
      assertEquals(2, members[2].status);
      apply(18, 1);
      assertEquals(0, members[1].status);
      assertEquals(1, members[1].hp);
      members[1].status = 1;
      apply(29, 1);
      assertEquals(0, members[1].status);
      assertEquals(100, members[1].hp);
      // Full restore: HP and every status, unless bit 1 or 2 is set.
      members[3].status = 4;
      apply(31, 3);
      assertEquals(100, members[3].hp);
      assertEquals(0, members[3].status);
      int stone = members[2].hp;
      apply(31, 2);
      assertEquals(stone, members[2].hp);
      assertEquals(2, members[2].status);
      // Other types do nothing.
      members[0].hp = 5;
      apply(35, 0);
      assertEquals(5, members[0].hp);
   }

   @Test
   public void greyedCellsOnTheUseTabOnly() throws Exception {
      PartyMember caster = members[0];
      caster.skills[0] = new byte[]{1, 35, 3};
      caster.skills[5] = new byte[]{21, 22, 0};
      caster.skills[4] = new byte[]{51, 18, 0};
      java.util.Arrays.fill(caster.points, (byte)1);
      caster.points[0] = 2;
      caster.points[7] = 0;
      caster.skills[7] = new byte[]{29, 0, 31};
      Menu grid = new Menu();
      grid.rowLabels = new byte[8][];
      grid.cellColors = new int[24];
      Class<?>[] types = new Class<?>[]{Menu.class, int.class, int.class, int.class, boolean.class};
      call("fillFlags", types, grid, 0, 8, 0, true);
      int[] greyed = new int[24];
      greyed[1] = 1;
      greyed[12] = 1;
      greyed[16] = 1;
      greyed[21] = greyed[22] = greyed[23] = 1;
      assertArrayEquals(greyed, grid.cellColors);
      assertEquals("L1 2/0", DataReader.toText(grid.rowLabels[0]));
      // Off the world map the field skills may be used.
      GameCanvas.playerData.mapId = 3;
      call("fillFlags", types, grid, 0, 8, 0, true);
      assertEquals(0, grid.cellColors[12] + grid.cellColors[16]);
      call("fillFlags", types, grid, 0, 8, 0, false);
      assertArrayEquals(new int[24], grid.cellColors);
   }
}
