/**
 * The field-map screen is not part of this code. These are the two of its values that the other
 * screens set.
 */
public final class GameScreen3 {
   /**
    * Set by tickWarning when a timed message has gone.
    */
   public static boolean messageExpired;
   /**
    * Ticks to wait after the title music starts; playSound sets it to 10.
    */
   public static int cooldown;
}
