/**
 * A whole game: the party, the bag, gold, play time and where the party stands. One is the live
 * state (GameCanvas.playerData); others are read from the save records to show and load them.
 */
public final class GameState2 {
   public PartyMember[] members = new PartyMember[4];
   /**
    * {id, count} pairs; an id of 0 is an empty slot.
    */
   public short[][] items = new short[64][2];
   public short[] keyItems = new short[20];
   public short mapId;
   public int gold;
   /**
    * Seconds played.
    */
   public int playTime;
   public int steps;
   /**
    * -1 for no location text, 0 for the area name, else a eventRows row.
    */
   public short eventId;
   public int[] position = new int[3];
   public int[] lastPosition = new int[3];
   public int[] spawnPosition = new int[3];
   public int[] returnPosition = new int[3];
   public short facing;
   public boolean[] flags = new boolean[64];
   public boolean[] eventFlags = new boolean[128];
   public short chapter;
   public short scene;
   public short[] variables = new short[36];
   public byte saveMode;
   public byte[] locationText;

   public GameState2() {
      for(int index = 0; index < this.members.length; ++index) {
         this.members[index] = new PartyMember();
      }

   }
}
