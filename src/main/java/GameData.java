/**
 * Battle counters. The battle code is not part of this code; SpriteSheet's marker effect 2 reads
 * the current counter.
 */
public final class GameData {
   public static int[] counters = new int[8];
   public static int counterIndex;
}
