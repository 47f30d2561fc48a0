import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * Help (title entry 4): a topic opens its page, which scrolls only while content reaches past the
 * view; back returns to the topics, then to the menu.
 */
public class HelpTest {
   @Test
   public void pageScrollsWithinItsContent() throws Exception {
      Harness.start();
      Harness.press(Harness.DOWN, 2);
      Harness.press(Harness.FIRE);
      Harness.waitState(DataReader.titleScreen, 27);
      Harness.press(Harness.DOWN, 7);
      Harness.press(Harness.FIRE);
      Harness.waitState(DataReader.titleScreen, 28);
      assertEquals(7, GameCanvas.pageIndex);
      int view = DataReader.screenHeight - 17 - 18 - 10 - 10;
      assertTrue(GameCanvas.pageHeight > view);
      hold(Harness.DOWN);
      assertTrue(GameCanvas.pageScroll < 0);
      assertTrue(GameCanvas.pageScroll + GameCanvas.pageHeight <= view);
      assertTrue(GameCanvas.pageScroll + GameCanvas.pageHeight + DataReader.lineHeight > view);
      hold(Harness.UP);
      assertEquals(0, GameCanvas.pageScroll);
      Harness.press(Harness.RIGHT_SOFT);
      Harness.waitState(DataReader.titleScreen, 27);
      Harness.press(Harness.RIGHT_SOFT);
      Harness.waitState(DataReader.titleScreen, 25);
   }

   /**
    * Holds the key down long enough for the page to scroll to its end.
    */
   private static void hold(int key) throws Exception {
      final int keyCode = DataReader.instance.getKeyCode(key);
      DataReader.display.callSerially(new Runnable() {
         public void run() {
            DataReader.instance.keyPressed(keyCode);
         }
      });
      Harness.ticks(40);
      DataReader.display.callSerially(new Runnable() {
         public void run() {
            DataReader.instance.keyReleased(keyCode);
         }
      });
      Harness.ticks(2);
   }
}
