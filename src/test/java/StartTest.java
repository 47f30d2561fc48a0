import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * The host starts the MIDlet: loading, the logo and the title menu, whose cursor moves.
 */
public class StartTest {
   @Test
   public void reachesTheTitleMenuAndMovesItsCursor() throws Exception {
      Harness.start();
      Menu menu = GameScreen.mainMenu;
      assertNotNull(menu);
      // Continue, load, new game, options, help, quit: no saves, so the first two are greyed.
      assertEquals(6, menu.cellTexts.length);
      assertEquals(1, menu.cellColors[0]);
      assertEquals(1, menu.cellColors[1]);
      assertEquals(2, menu.selected);
      assertTrue(GameCanvas.itemTable != null && GameCanvas.arrowSprite != null && GameCanvas.cursorSprite != null);
      Harness.press(Harness.DOWN);
      assertEquals(3, menu.selected);
      Harness.press(Harness.UP, 2);
      assertEquals(1, menu.selected);
   }
}
