import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;

import org.junit.Test;

/**
 * The engine's jobs on the title screen: sound and its toggle key, vibration and its toggle key,
 * the soft-key bar and the timed message, pause and resume, and a stopped tick loop.
 */
public class EngineTest {
   /**
    * Paints the engine's screen as the host does and reads one pixel.
    */
   static int pixel(final int x, final int y) throws Exception {
      final Image image = Image.createImage(DataReader.screenWidth, DataReader.screenHeight);
      final int[] rgb = new int[1];
      DataReader.display.callSerially(new Runnable() {
         public void run() {
            DataReader.instance.paint(image.getGraphics());
            image.getRGB(rgb, 0, 1, x, y, 1, 1);
         }
      });
      Harness.ticks(2);
      return rgb[0] & 16777215;
   }

   @Test
   public void runsTheTitleScreenThroughAllItsEngineJobs() throws Exception {
      Harness.start();
      // The title music plays on channel 0 while option 3 allows it; the star key turns both
      // channels off with a message, and back on.
      Harness.ticks(12);
      assertTrue(GameCanvas.isSoundPlaying(0, 20));
      assertEquals(149, GameCanvas.leftSoftKey);
      int bar = pixel(DataReader.screenWidth / 2, DataReader.screenHeight - 8);
      Harness.press(Canvas.KEY_STAR);
      assertEquals(1, GameCanvas.optionValues[3]);
      assertFalse(GameCanvas.musicChannelOn);
      assertTrue(GameCanvas.messageTimer > 0);
      assertEquals(bar, pixel(5, 12));
      Harness.ticks(12);
      assertEquals(0, GameCanvas.messageTimer);
      assertFalse(GameCanvas.isSoundPlaying(0, 20));
      Harness.press(Canvas.KEY_STAR);
      Harness.ticks(12);
      assertTrue(GameCanvas.isSoundPlaying(0, 20));
      // The pound key switches vibration and saves the options to record 4.
      Harness.press(Canvas.KEY_POUND);
      assertTrue(DataReader.vibration);
      assertEquals(1, GameCanvas.optionValues[4]);
      assertEquals(1, DataReader.openRecord(4).available() == 7 ? readByte(4, 4) : -1);
      // Pausing stops the loop and the sound; starting again goes on where it was.
      final FinalFantasy midlet = (FinalFantasy) DataReader.midlet;
      DataReader.display.callSerially(new Runnable() {
         public void run() {
            midlet.pauseApp();
         }
      });
      Thread.sleep(300L);
      int frame = DataReader.frameCount;
      Thread.sleep(500L);
      assertEquals(frame, DataReader.frameCount);
      assertFalse(GameCanvas.isSoundPlaying(0, 20));
      DataReader.display.callSerially(new Runnable() {
         public void run() {
            midlet.startApp();
         }
      });
      Harness.ticks(12);
      assertEquals(25, DataReader.titleScreen.state);
      assertTrue(GameCanvas.isSoundPlaying(0, 20));
      // The left soft key confirms the title menu's entry, the right one goes back.
      Harness.press(Harness.LEFT_SOFT);
      Harness.waitState(DataReader.titleScreen, 6);
      Harness.press(Harness.RIGHT_SOFT);
      Harness.waitState(DataReader.titleScreen, 25);
   }

   @Test(timeout = 5000L)
   public void aTickLoopStoppedBeforeItRunsEnds() {
      TickLoop loop = new TickLoop(DataReader.instance);
      loop.running = false;
      loop.run();
   }

   static int readByte(int record, int index) {
      java.io.ByteArrayInputStream in = DataReader.openRecord(record);
      in.skip(index);
      return in.read();
   }
}
