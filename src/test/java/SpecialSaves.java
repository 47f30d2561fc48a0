/**
 * Loads special save n from the title's last entry, the way a person picks it, and waits for the
 * party menu's main list.
 */
public final class SpecialSaves {
   public static GameScreen2 load(int n) throws Exception {
      Harness.start("--propertiesjad", "special-saves.jad");
      // The title's cursor starts on row 2 (new game); the last row is the special saves.
      while(GameScreen.mainMenu.selected < GameScreen.specialSavesIndex) {
         Harness.press(Harness.DOWN);
      }

      Harness.press(Harness.FIRE);
      Harness.waitState(DataReader.titleScreen, 31);
      Harness.press(Harness.DOWN, n);
      Harness.press(Harness.FIRE);
      Harness.waitFor("the party menu", new Harness.Condition() {
         public boolean met() {
            return DataReader.currentScreen == DataReader.menuScreen && DataReader.menuScreen != null;
         }
      });
      Harness.waitState(DataReader.menuScreen, 0);
      Harness.ticks(6);
      return DataReader.menuScreen;
   }

   /**
    * Presses up or down until the member cursor of the target states is on the member.
    */
   public static void pointAt(GameScreen2 menu, int member) throws Exception {
      for(int presses = 0; menu.slotBuffer[0] != member && presses < 4; ++presses) {
         Harness.press(Harness.DOWN);
      }
   }

   /**
    * Confirms the item or spell chosen, points it at the member and waits until the member's HP
    * has changed and the menu is back in the state.
    */
   public static void useOn(GameScreen2 menu, int state, int member) throws Exception {
      final PartyMember target = GameCanvas.playerData.members[member];
      final int hp = target.hp;
      Harness.press(Harness.FIRE);
      Harness.waitState(menu, state);
      pointAt(menu, member);
      Harness.press(Harness.FIRE);
      Harness.waitFor("the heal", new Harness.Condition() {
         public boolean met() {
            return target.hp != hp;
         }
      });
      Harness.waitState(menu, state);
   }

   /**
    * Presses down until the list's cursor is on the row.
    */
   public static void rowTo(Menu list, int row) throws Exception {
      for(int presses = 0; list.selected != row && presses < 64; ++presses) {
         Harness.press(Harness.DOWN);
      }
   }
}
