import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import org.junit.Test;

/**
 * Quit, the last fixed title entry: no returns to the menu, yes ends the MIDlet through the host.
 */
public class QuitTest {
   @Test
   public void noReturnsAndYesEndsTheMidlet() throws Exception {
      Harness.start();
      Harness.press(Harness.DOWN, 3);
      assertEquals(GameScreen.quitIndex, GameScreen.mainMenu.selected);
      Harness.press(Harness.FIRE);
      Harness.waitState(DataReader.titleScreen, 30);
      assertEquals(1, GameCanvas.confirmList.selected);
      Harness.press(Harness.FIRE);
      Harness.waitState(DataReader.titleScreen, 25);
      Harness.ticks(6);
      Harness.press(Harness.FIRE);
      Harness.waitState(DataReader.titleScreen, 30);
      Harness.press(Harness.UP);
      // Pressed without Harness.press, which waits for ticks that no longer come.
      DataReader.display.callSerially(new Runnable() {
         public void run() {
            DataReader.instance.keyPressed(DataReader.instance.getKeyCode(Harness.FIRE));
         }
      });
      Harness.waitFor("the end", new Harness.Condition() {
         public boolean met() {
            return DataReader.destroyed;
         }
      });
      // The host no longer runs the MIDlet: no more ticks.
      int frames = DataReader.frameCount;
      Thread.sleep(300L);
      assertEquals(frames, DataReader.frameCount);
      assertFalse(org.microemu.MIDletBridge.getCurrentMIDlet() == DataReader.midlet);
   }
}
