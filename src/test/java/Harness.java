import javax.microedition.lcdui.Canvas;

/**
 * Starts the MIDlet in MicroEmulator's headless host, as a phone would, and presses its keys.
 * Each test class runs in a JVM of its own (see pom.xml), so every class starts a fresh MIDlet
 * with an empty record store.
 */
public final class Harness {
   public static final int UP = Canvas.UP;
   public static final int DOWN = Canvas.DOWN;
   public static final int LEFT = Canvas.LEFT;
   public static final int RIGHT = Canvas.RIGHT;
   public static final int FIRE = Canvas.FIRE;
   public static final int LEFT_SOFT = -6;
   public static final int RIGHT_SOFT = -7;

   public static boolean started;

   /**
    * Starts the host once, with the given arguments after the MIDlet's name, and waits for the
    * title menu.
    */
   public static void start(String... extra) throws Exception {
      if (!started) {
         started = true;
         final String[] args = new String[5 + extra.length];
         args[0] = "--rms";
         args[1] = "memory";
         args[2] = "--appclassloader";
         args[3] = "system";
         args[4] = "FinalFantasy";
         System.arraycopy(extra, 0, args, 5, extra.length);
         new Thread(new Runnable() {
            public void run() {
               org.microemu.app.Headless.main(args);
            }
         }).start();
      }

      waitFor("the title menu", new Condition() {
         public boolean met() {
            return DataReader.frameCount > 0 && DataReader.currentScreen == DataReader.titleScreen && DataReader.titleScreen != null && DataReader.titleScreen.state == 25;
         }
      });
      ticks(6);
   }

   public interface Condition {
      boolean met();
   }

   public static void waitFor(String what, Condition condition) throws Exception {
      long end = System.currentTimeMillis() + 20000L;
      while(!condition.met()) {
         if (System.currentTimeMillis() > end) {
            throw new AssertionError("timed out waiting for " + what);
         }

         Thread.sleep(20L);
      }
   }

   /**
    * Waits until n more ticks have run.
    */
   public static void ticks(int n) throws Exception {
      final int until = DataReader.frameCount + n;
      waitFor(n + " ticks", new Condition() {
         public boolean met() {
            return DataReader.frameCount >= until;
         }
      });
   }

   /**
    * Presses and releases a game action (UP .. FIRE) or a key code, on the display thread as the
    * host does, with ticks in between.
    */
   public static void press(int key) throws Exception {
      final int keyCode = key > 0 && key <= Canvas.FIRE ? DataReader.instance.getKeyCode(key) : key;
      DataReader.display.callSerially(new Runnable() {
         public void run() {
            DataReader.instance.keyPressed(keyCode);
         }
      });
      ticks(2);
      DataReader.display.callSerially(new Runnable() {
         public void run() {
            DataReader.instance.keyReleased(keyCode);
         }
      });
      // A menu set up by this key ignores keys for its first 300 ms.
      ticks(6);
   }

   public static void press(int keyCode, int times) throws Exception {
      for(int index = 0; index < times; ++index) {
         press(keyCode);
      }
   }

   public static void digit(int digit) throws Exception {
      press(Canvas.KEY_NUM0 + digit);
   }

   /**
    * Waits for the screen to reach the state.
    */
   public static void waitState(final GameCanvas screen, final int state) throws Exception {
      waitFor("state " + state, new Condition() {
         public boolean met() {
            return DataReader.currentScreen == screen && screen.state == state;
         }
      });
   }
}
