/**
 * One member of the party. createMember makes a new one from a class entry, and loadSlot and
 * saveSlot read and write every field in a fixed order.
 */
public final class PartyMember {
   public short job;
   public byte status;
   public byte level;
   public int exp;
   public short maxHp;
   public short hp;
   public byte[] name;
   /**
    * Spell points per spell level: the most the member can hold and what is left.
    */
   public byte[] maxPoints = new byte[8];
   public byte[] points = new byte[8];
   /**
    * Three learnt spell ids per spell level; 0 is an empty cell.
    */
   public byte[][] skills = new byte[8][3];
   public byte strength;
   public byte agility;
   public byte stamina;
   public byte intellect;
   public byte spirit;
   public short attack;
   public short speed;
   public short magic;
   /**
    * Equipped pieces: the weapon indexes weaponTable, the others armorTable; 0 is none.
    */
   public byte weapon;
   public byte head;
   public byte hands;
   public byte body;
   public byte accessory;
   /**
    * Sprite cache slots of the member's two character sheets, set when the game starts.
    */
   public int spriteIndex;
   public int secondSpriteIndex;

   /**
    * The member's class bit in the job masks of weapons and armour: classes 0 to 5 use bits 0 to
    * 5, classes 6 to 11 bits 8 to 13.
    */
   public int getMask() {
      return this.job < 6 ? 1 << this.job : 256 << this.job - 6;
   }
}
