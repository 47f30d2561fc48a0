/*
 * Gives every game screen its shared state and helpers: a small stack of Menu items per screen
 * instance, and a static cache of SpriteSheet slots keyed by the pack entries they came from. It
 * also draws the help, options and save-slot screens, works out party stats and reads and writes
 * binary save records. Further helpers draw beveled panels, look up sine and cosine in a table,
 * control two sound channels and type out a paged block of text. Subclasses supply paint and
 * update, while most helpers are static and share fields such as playerData, the option arrays and
 * the panel lists. Setup calls must come first: initSheetCache before any sprite call, initPanelFrame
 * before paintActive, and startTypedText before tickTypedText or drawTypedText. saveSlot and loadSlot
 * write and read fields in one fixed order, and updateLocationText rebuilds each state's location
 * text, which is not stored.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.Random;

import javax.microedition.lcdui.Graphics;

/**
 * Subclasses implement paint and update. An instance keeps its own ordered list of Menu items, a
 * scroll position and a play-time timer, while every static field is shared by all screens.
 */
public abstract class GameCanvas {
   /**
    * The item whose handleKeys result selectedIndex returns. addItem and moveToFront set it, and
    * reset clears it.
    */
   public Menu focusedItem;
   /**
    * Fixed capacity of ten. The last filled entry is the frontmost item, because paintItems draws
    * in array order.
    */
   public Menu[] items = new Menu[10];
   public int itemCount;
   public boolean active;

   /**
    * Returns the screen to an empty, active state. Every slot is nulled, not just the count, so
    * dropped items can be collected.
    */
   public final void reset() {
      this.focusedItem = null;

      for(int index = 0; index < this.items.length; ++index) {
         this.items[index] = null;
      }

      this.itemCount = 0;
      this.active = true;
   }

   /**
    * Pushes the item on top and gives it focus. Precondition: fewer than ten items are held,
    * because the array is not grown and an eleventh call throws ArrayIndexOutOfBoundsException.
    */
   public final void addItem(Menu item) {
      this.items[this.itemCount] = item;
      this.focusedItem = item;
      ++this.itemCount;
   }

   /**
    * Later items draw over earlier ones. Nothing is painted while active is false.
    */
   public final void paintItems(Graphics g) {
      if (this.active) {
         for(int index = 0; index < this.itemCount; ++index) {
            this.items[index].paint(g);
         }

      }
   }

   /**
    * Passes through the focused Menu's handleKeys result, or -1 when nothing has focus.
    */
   public final int selectedIndex() {
      return this.focusedItem == null ? -1 : this.focusedItem.handleKeys();
   }

   /**
    * Marks the item visible. If it is not already last, every later entry shifts down one
    * place, the item is written into the last slot so it paints on top, and it takes focus.
    * Example: items A, B, C with B moved become A, C, B. If the item is already last or the list
    * is empty, only the flag changes and focus stays where it was.
    */
   public final void moveToFront(Menu item) {
      item.visible = true;
      if (this.itemCount != 0 && this.items[this.itemCount - 1] != item) {
         for(int index = 0; index < this.itemCount; ++index) {
            if (this.items[index] == item) {
               for(int next = index + 1; next < this.itemCount; ++next) {
                  this.items[next - 1] = this.items[next];
               }

               this.items[this.itemCount - 1] = item;
            }
         }

         this.focusedItem = item;
      }
   }

   public void onEnter() {
   }

   /**
    * The current state of the screen and the state requested for the next frame.
    */
   public int state;
   public int nextState;

   /**
    * Called by the engine after each update: the requested state becomes the current one.
    * Subclasses run their setup for the state being entered first, then call this.
    */
   public void applyStateChange() {
      this.state = this.nextState;
   }

   /**
    * Clears only the visible flag. List order and focus are unchanged.
    */
   public static void unfocus(Menu item) {
      item.visible = false;
   }

   /**
    * Sheets cached by slot number. sheetImageEntries, sheetFrameEntries and sheetPacks hold, per
    * slot, the image entry, the frame entry and the pack the sheet came from, and getSprite
    * compares all three to decide whether to reload.
    */
   public static SpriteSheet[] sheetCache;
   public static int[] sheetImageEntries;
   public static int[] sheetFrameEntries;
   public static String[] sheetPacks;
   public static byte[] templateData;

   /**
    * Sizes the 72-slot cache and preallocates slot 23 and slots 61 to 64, each with its own
    * renderer. These sheets report allocated, so releaseSlot keeps them and getSprite reuses them
    * instead of building new ones. Must run before any getSprite or release call, since those
    * index the arrays directly.
    */
   public static void initSheetCache() {
      sheetCache = new SpriteSheet[72];
      sheetImageEntries = new int[72];
      sheetFrameEntries = new int[72];
      sheetPacks = new String[72];
      sheetCache[23] = new SpriteSheet();
      sheetCache[23].allocate(59, 95, 13, 499, 143);
      sheetCache[23].renderer = new Sprite();
      sheetCache[23].renderer.allocate(5, 20, 5160);
      templateData = new byte[7056];

      for(int index = 0; index < 4; ++index) {
         sheetCache[61 + index] = new SpriteSheet();
         sheetCache[61 + index].allocate(4, 1, 0, 4, 0);
         sheetCache[61 + index].renderer = new Sprite();
         sheetCache[61 + index].renderer.allocate(4, 24, 0);
      }

   }

   public static SpriteSheet loadSprite(int slot, int imageEntry, int frameEntry) {
      return getSprite(slot, imageEntry, frameEntry);
   }

   /**
    * On a cache miss, a sheet that is not preallocated is dropped and garbage-collected before a
    * new one is built, so the old and new sheets are never held at once. A preallocated sheet is
    * kept and only has its mirror and animation mode reset. The image entry is opened for load and
    * the frame entry for loadRenderer, in that order. The three keys are then recorded so that a
    * repeat request returns the cached sheet. The pack match compares DataReader.currentPack by
    * reference.
    */
   public static SpriteSheet getSprite(int slot, int imageEntry, int frameEntry) {
      // Reuse the cached sheet when it was loaded from the same entries of the same pack.
      if (sheetCache[slot] != null && sheetImageEntries[slot] == imageEntry && sheetFrameEntries[slot] == frameEntry && sheetPacks[slot] == DataReader.currentPack) {
         return sheetCache[slot];
      } else {
         if (sheetCache[slot] == null || !sheetCache[slot].allocated) {
            sheetCache[slot] = null;
            System.gc();
            sheetCache[slot] = new SpriteSheet();
         }

         if (sheetCache[slot].allocated) {
            sheetCache[slot].mirrorX = -1;
            sheetCache[slot].animationMode = 0;
         }

         DataReader.openEntry(imageEntry);
         sheetCache[slot].load();
         DataReader.openEntry(frameEntry);
         sheetCache[slot].loadRenderer(false);
         sheetImageEntries[slot] = imageEntry;
         sheetFrameEntries[slot] = frameEntry;
         sheetPacks[slot] = DataReader.currentPack;
         return sheetCache[slot];
      }
   }

   /**
    * Releases the 29 slots 30 through 58, then requests one collection.
    */
   public static void releaseMenus() {
      for(int index = 0; index < 29; ++index) {
         releaseSlot(30 + index);
      }

      System.gc();
   }

   /**
    * Releases slots 61 to 64. Because initSheetCache preallocates them, only their keys are reset and
    * the sheets stay.
    */
   public static void releaseCaches() {
      for(int index = 0; index < 4; ++index) {
         releaseSlot(61 + index);
      }

      System.gc();
   }

   /**
    * Releases slots 10 through 21.
    */
   public static void releaseSlots() {
      for(int index = 0; index < 12; ++index) {
         releaseSlot(10 + index);
      }

      System.gc();
   }

   /**
    * Setting both keys to -1 makes getSprite reload the slot next time, even when the sheet object
    * is kept. Allocated sheets return early and stay for reuse, while others are nulled and a
    * collection is requested. An empty slot is left untouched.
    */
   public static void releaseSlot(int slot) {
      if (sheetCache[slot] != null) {
         sheetImageEntries[slot] = -1;
         sheetFrameEntries[slot] = -1;
         if (sheetCache[slot].allocated) {
            return;
         }

         sheetCache[slot] = null;
         System.gc();
      }

   }

   /**
    * Looks up the text bytes for the id and converts them to a String.
    */
   public static String getString(int id) {
      return DataReader.toText(DataReader.getText(id));
   }

   public static final int[] ladderSteps = new int[]{0, 4, 8, 12, 16, 20, 24, 26, 28};
   public static final int[] levelOffsets = new int[]{0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 12, 13, 14, 17, 19, 20};
   /**
    * Passed with pack "mg" to DataReader.openPack by loadEffect.
    */
   public static final int[] tileIndexes = new int[]{0, 2, 3, 8, 17, 18, 21, 24, 25, 27, 28, 29, 31, 33, 34, 35, 36, 37, 38, 39, 42, 43, 44, 45, 47, 50, 52, 55, 56, 57, 58, 61, 63, 67, 71, 74, 77, 79, 80};
   public static final int[] wordOffsets = new int[]{0, 9, 17, 27, 34, 41, 49, 55, 63, 71, 79, 87, 93, 99, 105, 107, 108, 109, 110, 111, 112, 113, 114, 115, 116};
   public static final int[] lineOffsets = new int[]{0, 5, 9, 13, 16, 19, 21, 24, 27, 31, 35, 37, 40, 44, 47, 48};
   public static final int[] charOffsets = new int[]{0, 9, 17, 27, 36, 45, 55, 58};
   public static final int[] bonusOffsets = new int[]{0, 6, 11, 16, 21, 25, 26};
   public static final int[] spriteOffsets = new int[]{0, 9, 11, 12, 13, 14, 17, 19, 20, 25, 28};
   public static final int[] stageOffsets = new int[]{0, 4, 12, 15, 28, 30};
   public static final int[] mapOffsets = new int[]{0, 1, 5, 8, 10, 16, 19, 23, 28, 32, 35, 43, 50, 55, 58, 61, 66, 69};
   /**
    * Passed with pack "ss" to DataReader.openPack when loadSlot reads a pending slot.
    */
   public static final int[] pageOffsets = new int[]{0, 5, 10, 15, 20, 25, 30, 35, 40, 45, 49};
   /**
    * Seeded from the clock when the class loads, so each run gets a different sequence.
    */
   public static Random random = new Random(System.currentTimeMillis());

   /**
    * Draws the pending message only while its timer runs, in a default-color box two thirds of the
    * screen wide. The box has a fixed height of two text lines plus 8 pixels of padding.
    */
   public static void paintWarning(Graphics g) {
      if (messageTimer > 0) {
         drawBoxText(g, 0, 0, 2 * DataReader.screenWidth / 3, 2 * DataReader.lineHeight + 8, messageData, -1);
      }

   }

   /**
    * Called once per tick. When the countdown reaches zero, the message is dropped, a repaint is
    * requested and GameScreen3.messageExpired is set. A timer already at zero does nothing.
    */
   public static void tickWarning() {
      if (messageTimer > 0) {
         --messageTimer;
         if (messageTimer == 0) {
            messageData = null;
            repaintNeeded = true;
            GameScreen3.messageExpired = true;
         }
      }

   }

   /**
    * Replaces any current message. ticks is the number of tickWarning calls it stays up, so the
    * toggles below show theirs for ten ticks.
    */
   public static void setMessage(byte[] message, int ticks) {
      messageData = message;
      messageTimer = ticks;
   }

   /**
    * Flips option 3 between its two values and shows the option name and new value. The two audio
    * flags are then derived from the label the new value selects. With the labels {305, 297, 301,
    * 287, 304}, value 0 picks 297, giving musicChannelOn true and soundOn false, while value 1 picks
    * 301 and turns both off. A channel being switched off is stopped first, and music is stopped
    * too when the first flag goes off.
    */
   public static void toggleAudio() {
      optionValues[3] = (optionValues[3] + 1) % 2;
      setMessage(DataReader.encode(getString(optionLabels[3][0]) + ":\n" + getString(optionLabels[3][1 + 2 * optionValues[3]])), 10);
      boolean firstOn = optionLabels[3][1 + optionValues[3] * 2] == 299 || optionLabels[3][1 + optionValues[3] * 2] == 297;
      boolean secondOn = optionLabels[3][1 + optionValues[3] * 2] == 299 || optionLabels[3][1 + optionValues[3] * 2] == 298;
      if (!firstOn) {
         stopSound(0);
      }

      if (!secondOn) {
         stopSound(1);
      }

      if (!firstOn) {
         DataReader.stopMusic();
      }

      // The flags are stored before setAudio runs, and playSound reads them later to decide which
      // channel may play.
      musicChannelOn = firstOn;
      soundOn = secondOn;
      DataReader.setAudio(musicChannelOn, soundOn, false);
   }

   /**
    * Flips option 4, shows it for ten ticks and applies vibration, with a short buzz when it turns
    * on. All seven options are then saved at once through saveOptions.
    */
   public static void toggleVibration() {
      optionValues[4] = 1 - optionValues[4];
      setMessage(DataReader.encode(getString(optionLabels[4][0]) + ":\n" + getString(optionLabels[4][1 + 2 * optionValues[4]])), 10);
      DataReader.setVibration(optionValues[4] == 1);
      if (optionValues[4] == 1) {
         DataReader.vibrate(66);
      }

      saveOptions();
   }

   public static int tickCounter;
   /**
    * The bag or key-item row marked by a first confirm in the party menu, -1 for none, and the
    * spell chosen in its grid.
    */
   public static int markedSlot = -1;
   public static int activeSkill;
   /**
    * Set when the whole screen must be drawn again, for example after the MIDlet was hidden.
    */
   public static boolean fullRedraw;
   public int scrollPos;
   public int scrollTarget;
   public static boolean musicOn;
   /**
    * Set by several helpers to ask the owner for a repaint. Nothing in this class clears it.
    */
   public static boolean repaintNeeded;
   public static int selectedRow;
   /**
    * While above zero, paintSettings draws nothing and paintSoftKeys leaves out its labels. The options
    * screen sets it to 2 when option 6 changes.
    */
   public static int transitionTimer;
   /**
    * The live game state. The stat helpers, the timer and the inventory methods all read and write
    * it.
    */
   public static GameState2 playerData = new GameState2();
   public static byte[] fontData;
   public static byte[] fontHeight;
   public static char[][] itemTable;
   public static char[][] spellTable;
   public static short[][] weaponTable;
   public static short[][] armorTable;
   public static short[][][] mapTiles = new short[6][][];
   public static short[][] cursorPos = new short[7][2];
   public static int[] expTable;
   /**
    * Rows of inclusive {left, top, right, bottom} rectangles that updateLocationText tests against.
    * The last row is also the forced area for maps 61 to 65.
    */
   public static short[][] areaBounds;
   public static int spareValue;

   /**
    * Draws text by id and passes the anchor straight through to DataReader.
    */
   public static void drawTextById(Graphics g, int textId, int x, int y, int anchor) {
      DataReader.drawTextId(g, textId, x, y, anchor);
   }

   public static void drawText(Graphics g, String text, int x, int y, int anchor) {
      DataReader.drawBytes(g, DataReader.encode(text), x, y, anchor);
   }

   /**
    * Anchor 20 is Graphics.TOP | Graphics.LEFT.
    */
   public static void drawTextDefault(Graphics g, String text, int x, int y) {
      drawText(g, text, x, y, 20);
   }

   public static void drawTextByIdDefault(Graphics g, int textId, int x, int y) {
      drawTextById(g, textId, x, y, 20);
   }

   public abstract void paint(Graphics g);

   public abstract int update();

   /**
    * Jumps straight to the target with no easing.
    */
   public void syncScroll() {
      if (this.scrollPos != this.scrollTarget) {
         this.scrollPos = this.scrollTarget;
      }

   }

   /**
    * Per-event rows read by updateLocationText. Element 0 is an offset from text 1098, and element 1
    * is a signed number whose sign chooses the text.
    */
   public static byte[][] eventRows;

   /**
    * Fills state.locationText and does nothing when eventId is -1. Event 0 names the area that
    * contains the position, and any other event builds a text from its eventRows row. Bank 13 is
    * opened for the lookups and closed on both branches.
    */
   public static void updateLocationText(GameState2 state) {
      if (state.eventId != -1) {
         DataReader.openBank(13);
         short eventId = state.eventId;
         int posX = state.position[0];
         int posY = state.position[1];
         short mapId = state.mapId;
         int area = 0;
         if (eventId == 0) {
            // Pick the area name from the box that contains the current position.
            for(int box = 0; box < areaBounds.length; ++box) {
               if (areaBounds[box][0] <= posX && areaBounds[box][1] <= posY && areaBounds[box][2] >= posX && areaBounds[box][3] >= posY) {
                  area = box;
               }

               if (mapId >= 61 && mapId <= 65) {
                  area = areaBounds.length - 1;
               }

               if (170 <= posX && 35 <= posY && 220 >= posX && 90 >= posY && area != 23 && mapId >= 29 && mapId <= 33) {
                  area = 24;
               }
            }

            state.locationText = DataReader.getText(1098 + area);
            DataReader.closeBank(13);
         } else {
            // Example: a row {3, -5} sets parameter 7 to text 1101 and parameter 8 to "5", then
            // picks text 1128. A row {3, 0} just picks text 1101.
            DataReader.setParam(7, 1098 + eventRows[eventId][0]);
            DataReader.setParamText(8, "" + (eventRows[eventId][1] > 0 ? eventRows[eventId][1] : -eventRows[eventId][1]));
            state.locationText = DataReader.getText(eventRows[eventId][1] < 0 ? 1128 : (eventRows[eventId][1] > 0 ? 1129 : 1098 + eventRows[eventId][0]));
            DataReader.closeBank(13);
         }

      }
   }

   /**
    * While true, updateTimer adds real time to playerData.playTime.
    */
   public boolean timerRunning;
   public long timerStart;
   /**
    * Milliseconds not yet credited as whole seconds, carried from one call to the next.
    */
   public long timerElapsed;

   /**
    * Restarts the measurement from now and discards any carried fraction, whether the timer is
    * starting or stopping.
    */
   public final void setTimerRunning(boolean running) {
      this.timerRunning = running;
      this.timerStart = System.currentTimeMillis();
      this.timerElapsed = 0L;
   }

   /**
    * Credits whole seconds of elapsed wall time to the play time and carries the leftover
    * milliseconds. Example: 400 ms carried plus 1700 ms since the last call credits 2 seconds and
    * carries 100 ms. A gap of zero, a negative gap or one of 30 seconds or more adds nothing. The
    * start time is reset either way, so a paused app or a clock change is not counted.
    */
   public final void updateTimer() {
      if (this.timerRunning) {
         long delta = System.currentTimeMillis() - this.timerStart;
         if (0L < delta && delta < 30000L) {
            int seconds = (int)((delta + this.timerElapsed) / 1000L);
            playerData.playTime += seconds;
            // Play time is capped at 99:59.
            if (playerData.playTime > 359940) {
               playerData.playTime = 359940;
            }

            this.timerElapsed += delta - (long)(seconds * 1000);
         }

         this.timerStart = System.currentTimeMillis();
      }

   }

   /**
    * Hours are not padded, minutes have two digits and seconds are dropped, so 3725 gives "1:02".
    */
   public static String formatTime(int seconds) {
      int hours = seconds / 3600;
      int minutes = seconds / 60 - hours * 60;
      return hours + ":" + minutes / 10 + minutes % 10;
   }

   /**
    * Item ids 0 to 88 are stored in playerData.items as {id, count} pairs, and key item ids 89 to
    * 105 in keyItems. Every other id adds gold. Returns false when the item has no room.
    */
   public final boolean giveItem(int id, int amount) {
      int slot;
      if (isItemId(id)) {
         if ((slot = findBagSlot(id)) != -1) {
            // Copies the party has equipped, as counted by countMatches, count against the limit.
            // With 97 in stock and two equipped, the add is refused; otherwise the count rises and
            // is clamped to 99.
            if (playerData.items[slot][1] + countMatches(id) > 98) {
               return false;
            }

            playerData.items[slot][1] += amount;
            if (playerData.items[slot][1] > 99) {
               playerData.items[slot][1] = 99;
            }

            return true;
         }

         // A slot whose id is 0 counts as empty, so a new item takes the first such slot.
         if ((slot = findBagSlot(0)) != -1) {
            playerData.items[slot][0] = (short)id;
            playerData.items[slot][1] = (short)amount;
            return true;
         }
      } else {
         if (!isKeyItemId(id)) {
            // Amounts -1 and -2 stand for fixed sums of 45000 and 65000. Gold is capped at 999999.
            if (amount == -1) {
               playerData.gold += 45000;
            } else if (amount == -2) {
               playerData.gold += 65000;
            } else {
               playerData.gold += amount;
            }

            if (999999 < playerData.gold) {
               playerData.gold = 999999;
            }

            return true;
         }

         // A key item is held at most once, so adding one already held still returns true.
         if ((slot = findKeyItemSlot(id)) != -1) {
            return true;
         }

         if ((slot = findKeyItemSlot(0)) != -1) {
            playerData.keyItems[slot] = (short)id;
            return true;
         }
      }

      return false;
   }

   /**
    * Takes an item or key item and returns true when it was found. A count that drops below 1
    * frees the slot by setting its id to 0; the count itself is left as it is. Ids outside both
    * ranges subtract from gold with no floor.
    */
   public final boolean takeItem(int id, int amount) {
      int slot;
      if (isItemId(id)) {
         if ((slot = findBagSlot(id)) != -1) {
            playerData.items[slot][1] -= amount;
            if (playerData.items[slot][1] < 1) {
               playerData.items[slot][0] = 0;
            }

            return true;
         }
      } else if (isKeyItemId(id)) {
         if ((slot = findKeyItemSlot(id)) != -1) {
            playerData.keyItems[slot] = 0;
            return true;
         }
      } else {
         playerData.gold -= amount;
      }

      return false;
   }

   /**
    * Linear scan where the first match wins. An id of 0 finds the first empty item slot.
    */
   public static int findBagSlot(int id) {
      for(int slot = 0; slot < playerData.items.length; ++slot) {
         if (playerData.items[slot][0] == id) {
            return slot;
         }
      }

      return -1;
   }

   /**
    * Same scan over key items. An id of 0 finds the first free key slot.
    */
   public static int findKeyItemSlot(int id) {
      for(int slot = 0; slot < playerData.keyItems.length; ++slot) {
         if (playerData.keyItems[slot] == id) {
            return slot;
         }
      }

      return -1;
   }

   /**
    * Inclusive range 89 to 105.
    */
   public static boolean isKeyItemId(int id) {
      boolean result = false;
      if (89 <= id && id <= 105) {
         result = true;
      }

      return result;
   }

   /**
    * Inclusive range 0 to 88. giveItem and takeItem treat ids in neither range as gold.
    */
   public static boolean isItemId(int id) {
      boolean result = false;
      if (0 <= id && id <= 88) {
         result = true;
      }

      return result;
   }

   /**
    * Set by startEffect to the slot-23 cache sheet, which is the same object getSprite returns for
    * that slot.
    */
   public static SpriteSheet effectSheet;

   /**
    * Loads the sheet for the level, then resets its animation, mirror and palette override and
    * turns marker effects on. The sheet is the shared slot-23 object, so these settings reach every
    * holder of it.
    */
   public static void startEffect(int level) {
      effectSheet = loadEffect(level);
      effectSheet.animationMode = 0;
      effectSheet.effectsEnabled = true;
      effectSheet.mirrorX = -1;
      effectSheet.paletteOverride = -1;
   }

   /**
    * Opens pack "mg" and loads image entry 2*level and frame entry 2*level+1 into slot 23, so
    * level 3 uses entries 6 and 7. The pack is then closed. A repeat call for the same level
    * returns the cached sheet while the pack reference matches.
    */
   public static SpriteSheet loadEffect(int level) {
      DataReader.openPack("mg", 80, tileIndexes);
      SpriteSheet sheet = loadSprite(23, 0 + 2 * level, 1 + 2 * level);
      DataReader.closePack();
      System.gc();
      return sheet;
   }

   /**
    * Draws the 17-pixel bar at the bottom only when at least one label id is set. leftSoftKey labels
    * the left edge and rightSoftKey the right, each left out when negative, and both are hidden while
    * transitionTimer runs.
    */
   public static void paintSoftKeys(Graphics g) {
      if (leftSoftKey != -1 || rightSoftKey != -1) {
         drawPanelFrame(g, 0, DataReader.screenHeight - 17, DataReader.screenWidth, 17);
         if (transitionTimer <= 0) {
            int labelY = DataReader.screenHeight - 8;
            if (leftSoftKey >= 0) {
               drawTextById(g, leftSoftKey, 4, labelY, 6);
            }

            int rightX = DataReader.screenWidth - 4;
            if (rightSoftKey >= 0) {
               drawTextById(g, rightSoftKey, rightX, labelY, 10);
            }

         }
      }
   }

   /**
    * Text id of the left bottom-bar label, or -1 for none. Set by setSoftKeys, as is rightSoftKey.
    */
   public static int leftSoftKey;
   public static int rightSoftKey;
   public static byte[] messageData;
   /**
    * Ticks left for messageData. Zero means no message is shown.
    */
   public static int messageTimer;
   public static int spareCounter;
   public static int spareIndex;
   public static int spareOffset;
   public static int spareLimit;

   public static void setSoftKeys(int leftLabel, int rightLabel) {
      leftSoftKey = leftLabel;
      rightSoftKey = rightLabel;
   }

   /**
    * Resolves the text id and draws it the way drawBoxText does.
    */
   public static void drawBox(Graphics g, int x, int y, int width, int height, int textId, int color) {
      drawBoxText(g, x, y, width, height, DataReader.getText(textId), color);
   }

   /**
    * A height of -1 sizes the box to the wrapped text. Lines are counted at width-8, with at least
    * one line, so three lines at a lineHeight of 10 give 38. A color of -1 uses the default frame
    * color. The text sits 4 pixels inside every edge.
    */
   public static void drawBoxText(Graphics g, int x, int y, int width, int height, byte[] text, int color) {
      int lines;
      if (height == -1) {
         if ((lines = DataReader.countLines(text, width - 8)) == 0) {
            lines = 1;
         }

         height = 8 + DataReader.lineHeight * lines;
      }

      if (color == -1) {
         drawPanelFrame(g, x, y, width, height);
      } else {
         drawPanelFrameColor(g, x, y, width, height, color);
      }

      DataReader.drawWrapped(g, text, x + 4, y + 4, width - 8, height - 8, 0, 3);
   }

   /**
    * Centers the label in the box, and a height of -1 means one line plus padding. When arrowCell
    * is not -1, that cell is drawn 3 pixels left of the centered label's left edge and centered
    * vertically. This is why the label width is measured first.
    */
   public static void drawLabelBox(Graphics g, int x, int y, int width, int height, int textId, int arrowCell) {
      if (height == -1) {
         height = 8 + DataReader.lineHeight;
      }

      drawPanelFrame(g, x, y, width, height);
      int labelWidth = DataReader.textWidthId(textId);
      DataReader.drawTextId(g, textId, x + width / 2, y + height / 2, 3);
      if (arrowCell != -1) {
         arrowSprite.paintAtPosition(g, arrowCell, x + (width - labelWidth) / 2 - arrowSprite.getCellWidth(arrowCell) - 3, y + (height - arrowSprite.getCellHeight(arrowCell) >> 1));
      }

   }

   public static SpriteSheet titleItem;
   public static SpriteSheet menuItem;
   /**
    * paintPage and paintSettings draw its cell 16 at the top of a scrolling area and cell 15 at the
    * bottom.
    */
   public static SpriteSheet arrowSprite;
   public static SpriteSheet cursorSprite;
   public static SpriteSheet dialogItem;
   public static SpriteSheet portraitSprite;
   public static SpriteSheet[] effectSprites;
   public static SpriteSheet dialogPanel;
   /**
    * Drives the splash animation. Its low bit picks the frame, and each step moves the panel 4
    * pixels right.
    */
   public static int menuIndex;

   /**
    * Clears the screen to black and draws text 51 with trailing dots near the bottom left. The
    * animated dialogPanel, if loaded, is drawn 20 pixels above it.
    */
   public static void paintSplash(Graphics g) {
      g.setClip(0, 0, DataReader.screenWidth, DataReader.screenHeight);
      g.setColor(0);
      g.fillRect(0, 0, DataReader.screenWidth, DataReader.screenHeight);
      g.setColor(16777215);
      // One to three dots, cycling with the frame counter.
      String dots = ".";
      // A frameCount & 3 of 0 gives one dot, 1 gives two, and 2 or 3 give three.
      if ((DataReader.frameCount & 3) >= 1) {
         dots = dots + ".";
      }

      if ((DataReader.frameCount & 3) >= 2) {
         dots = dots + ".";
      }

      drawText(g, getString(51) + dots, 10, DataReader.screenHeight - 20, 16);
      if (dialogPanel != null) {
         dialogPanel.paintAnimated(g, 3, menuIndex & 1, 10 + menuIndex * 4, DataReader.screenHeight - 40);
      }

   }

   public static Menu helpTopicList;
   public static Menu confirmList;
   /**
    * Text ids of the ten help topics. initPage and paintPage index both this array and pageLabels
    * with the same page number.
    */
   public static final int[] menuLabels = new int[]{224, 225, 226, 227, 228, 229, 230, 231, 232, 233};

   /**
    * Creates helpTopicList if needed and fills it with the ten topic labels. The list sits between the
    * 18-pixel title bar and the 17-pixel bottom bar, with 10-pixel rows and focus on.
    */
   public static void createHelpMenu() {
      if (helpTopicList == null) {
         helpTopicList = new Menu();
      }

      byte[][] labels = new byte[menuLabels.length][];

      for(int index = 0; index < menuLabels.length; ++index) {
         labels[index] = DataReader.getText(menuLabels[index]);
      }

      helpTopicList.setContent(0, 18, DataReader.screenWidth, DataReader.screenHeight - 17 - 18, true, labels, null);
      helpTopicList.rowHeight = 10;
      helpTopicList.rowsVisible = 0;
      helpTopicList.focused = true;
      helpTopicList.relayout();
      helpTopicList.adjustCentering(true, true);
   }

   /**
    * Lays an existing list out again in the same area. Does nothing before createHelpMenu has created
    * it.
    */
   public static void layoutHelpMenu() {
      if (helpTopicList != null) {
         helpTopicList.setBoundsAndLayout(0, 18, DataReader.screenWidth, DataReader.screenHeight - 17 - 18);
         helpTopicList.adjustCentering(true, true);
      }
   }

   /**
    * Draws a black background, the title bar with text 276 in its right 40-pixel box, and then the
    * list. helpTopicList must exist, so createHelpMenu has to run first.
    */
   public static void paintHelpMenu(Graphics g) {
      g.setClip(0, 0, DataReader.screenWidth, DataReader.screenHeight);
      g.setColor(0);
      g.fillRect(0, 0, DataReader.screenWidth, DataReader.screenHeight);
      drawPanelFrame(g, DataReader.screenWidth - 40, 0, 40, 18);
      drawPanelFrame(g, 0, 0, DataReader.screenWidth - 40, 18);
      DataReader.drawTextId(g, 276, DataReader.screenWidth - 40 + 20, 9, 3);
      helpTopicList.paint(g);
   }

   public static int pageIndex;
   public static int pageScroll;
   public static int pageHeight;
   /**
    * Up to 18 rows of {text id, top, bottom} for the current page.
    */
   public static int[][] pageRows = new int[18][3];
   public static int pageRowCount;
   public static final int[][] pageLabels = new int[][]{{234}, {235}, {236}, {237}, {238}, {239}, {250, 253}, {261, 322, 262, 322, 263, 265, 267, 322, 270, 322, 268, 269, 322, 271}, {272}, {273}};
   /**
    * Raw bytes of save records 0 to 3, filled by loadSlot and saveSlot. cacheLoaded marks a
    * slot as read even when its record was empty and its bytes are null.
    */
   public static byte[][] cachedBytes = new byte[4][];
   public static boolean[] cacheLoaded = new boolean[4];
   public static int[] slotValues = new int[10];

   /**
    * Stacks the chosen page's texts from top to bottom, records each row's extent and scrolls back
    * to the top. Example: two texts wrapping to 2 and 3 lines at a lineHeight of 10 give rows [0,
    * 20] and [20, 50] and a pageHeight of 50. Pages with more than 18 texts keep only the first
    * 18.
    */
   public static void initPage(int page) {
      pageIndex = page;
      pageScroll = 0;
      pageHeight = 0;
      pageRowCount = pageLabels[pageIndex].length;
      if (pageRowCount > 18) {
         pageRowCount = 18;
      }

      // Each row keeps its text id and its top and bottom offsets.
      for(int row = 0; row < pageRowCount; ++row) {
         pageRows[row][0] = pageLabels[pageIndex][row];
         pageRows[row][1] = pageHeight;
         pageHeight += DataReader.countLinesId(pageRows[row][0], DataReader.screenWidth - 18) * DataReader.lineHeight;
         pageRows[row][2] = pageHeight;
      }

   }

   /**
    * Draws the frame and title bar, then clips to a viewport at y 28 that is 18 pixels narrower
    * than the screen and screenHeight-55 tall. pageScroll is added to every row, so it is zero or
    * negative when scrolled, and a page shorter than the viewport is centered vertically. Only
    * rows overlapping the viewport are drawn, each limited to the space left below its top.
    */
   public static void paintPage(Graphics g) {
      g.setClip(0, 0, DataReader.screenWidth, DataReader.screenHeight);
      g.setColor(0);
      g.fillRect(0, 0, DataReader.screenWidth, DataReader.screenHeight);
      drawPanelFrame(g, 0, 18, DataReader.screenWidth, DataReader.screenHeight - 17 - 18);
      drawPanelFrame(g, DataReader.screenWidth - 40, 0, 40, 18);
      drawPanelFrame(g, 0, 0, DataReader.screenWidth - 40, 18);
      DataReader.drawTextId(g, 276, DataReader.screenWidth - 40 + 20, 9, 3);
      DataReader.drawTextId(g, menuLabels[pageIndex], 0 + (DataReader.screenWidth - 40) / 2, 9, 3);
      g.setClip(9, 28, DataReader.screenWidth - 18, DataReader.screenHeight - 17 - 18 - 10 - 10);
      int baseY = pageScroll + 28;
      if (pageHeight < DataReader.screenHeight - 17 - 18 - 10 - 10) {
         baseY += (DataReader.screenHeight - 17 - 18 - 10 - 10 - pageHeight) / 2;
      }

      int rowTop = 0;
      int rowBottom = 0;

      for(int row = 0; row < pageRowCount; ++row) {
         rowTop = pageRows[row][1] + baseY;
         rowBottom = pageRows[row][2] + baseY;
         if (rowBottom > 28 && rowTop < 28 + (DataReader.screenHeight - 17 - 18 - 10 - 10)) {
            DataReader.drawWrappedId(g, pageRows[row][0], 9, rowTop, DataReader.screenWidth - 18, 28 + (DataReader.screenHeight - 17 - 18 - 10 - 10) - rowTop, 0, 20);
         }
      }

      g.setClip(0, 0, DataReader.screenWidth, DataReader.screenHeight);
      // The top marker shows whenever the page is scrolled at all. The bottom marker shows while
      // content still reaches past the viewport.
      if (arrowSprite != null) {
         if (pageScroll < 0) {
            arrowSprite.paintCells(g, 16, 9 + (DataReader.screenWidth - 18 - 6) / 2, 23, 0, false);
         }

         if (pageScroll + pageHeight > DataReader.screenHeight - 17 - 18 - 10 - 10) {
            arrowSprite.paintCells(g, 15, 9 + (DataReader.screenWidth - 18 - 6) / 2, 28 + (DataReader.screenHeight - 17 - 18 - 10 - 10), 0, false);
         }

      }
   }

   /**
    * Current value of each option, 0 or 1 since every optionMax is 1. Index 6 also selects the
    * entry of DataReader.languageIds.
    */
   public static int[] optionValues = new int[7];
   public static int[] optionMax = new int[]{1, 1, 1, 1, 1, 1, 1};
   /**
    * Maps screen rows to option indexes. With the identity order, options show in stored order.
    */
   public static int[] optionMap = new int[]{0, 1, 2, 3, 4, 5, 6};
   public static int optionCount = 7;
   /**
    * For each option: the name text id, then a value text and its description for each value, so
    * value v uses entries 1+2v and 2+2v. Option 6 has only its name, because paintSettings shows a
    * language name as its value.
    */
   public static int[][] optionLabels = new int[][]{{280, 285, 289, 284, 288}, {281, 287, 291, 286, 290}, {328, 329, 330, 331, 332}, {305, 297, 301, 287, 304}, {282, 287, 293, 286, 292}, {283, 287, 295, 286, 294}, {277}};
   /**
    * The selected row. visibleOptions is how many rows fit, and firstOption is the first row shown.
    */
   public static int selectedOption;
   public static int visibleOptions;
   public static int firstOption;
   public int[] slotBuffer = new int[2];
   public static int scoreTotal;
   public int lastScore;
   public short[][] keyTable;
   public short[][] keyTable2;
   public int pendingScore;

   /**
    * Handles one frame of options input, testing four key groups in order and acting on the first
    * that matches. Up and down move the selection with wraparound, so up from row 0 goes to the
    * last row, and clampRow keeps it visible. Left and right step the value down or up, wrapping
    * between 0 and its max. Option 3 then recomputes and applies the two audio flags, option 4
    * applies vibration with a short buzz, and option 6 starts a two-frame transition. Every
    * accepted key also plays channel 1 entry 0.
    */
   public static void updateSettings() {
      int next;
      if (DataReader.pressed(131076L, 131136L)) {
         if (selectedOption > 0) {
            playSound(1, 0);
            next = selectedOption;
         } else {
            playSound(1, 0);
            next = optionCount;
         }

         selectedOption = next - 1;
         clampRow();
      } else if (DataReader.pressed(262400L, 262160L)) {
         if (selectedOption < optionCount - 1) {
            playSound(1, 0);
            next = selectedOption + 1;
         } else {
            playSound(1, 0);
            next = 0;
         }

         selectedOption = next;
         clampRow();
      } else if (DataReader.pressed(32784L, 32772L)) {
         --optionValues[optionMap[selectedOption]];
         if (optionValues[optionMap[selectedOption]] < 0) {
            optionValues[optionMap[selectedOption]] = optionMax[optionMap[selectedOption]];
         }

         if (optionMap[selectedOption] == 3) {
            musicChannelOn = optionLabels[3][1 + optionValues[3] * 2] == 299 || optionLabels[3][1 + optionValues[3] * 2] == 297;
            soundOn = optionLabels[3][1 + optionValues[3] * 2] == 299 || optionLabels[3][1 + optionValues[3] * 2] == 298;
            DataReader.setAudio(musicChannelOn, soundOn, false);
         }

         if (optionMap[selectedOption] == 4) {
            DataReader.setVibration(optionValues[4] == 1);
            if (optionValues[4] == 1) {
               DataReader.vibrate(66);
            }
         }

         if (optionMap[selectedOption] == 6) {
            transitionTimer = 2;
         }

         playSound(1, 0);
      } else {
         if (!DataReader.pressed(65600L, 65792L)) {
            return;
         }

         ++optionValues[optionMap[selectedOption]];
         if (optionValues[optionMap[selectedOption]] > optionMax[optionMap[selectedOption]]) {
            optionValues[optionMap[selectedOption]] = 0;
         }

         if (optionMap[selectedOption] == 3) {
            musicChannelOn = optionLabels[3][1 + optionValues[3] * 2] == 299 || optionLabels[3][1 + optionValues[3] * 2] == 297;
            soundOn = optionLabels[3][1 + optionValues[3] * 2] == 299 || optionLabels[3][1 + optionValues[3] * 2] == 298;
            DataReader.setAudio(musicChannelOn, soundOn, false);
         }

         if (optionMap[selectedOption] == 4) {
            DataReader.setVibration(optionValues[4] == 1);
            if (optionValues[4] == 1) {
               DataReader.vibrate(66);
            }
         }

         if (optionMap[selectedOption] == 6) {
            transitionTimer = 2;
         }

         playSound(1, 0);
      }

   }

   /**
    * Leaving the options screen saves the values to record 4.
    */
   public static void closeSettings() {
      saveOptions();
   }

   /**
    * Counts the 25-pixel option rows that fit between the bars after margins, resets the window to
    * the top and clamps it. For a screenHeight of 208 that gives (208-85)/25 = 4 rows, never more
    * than optionCount.
    */
   public static void openSettings() {
      firstOption = 0;
      visibleOptions = (DataReader.screenHeight - 17 - 30 - 20 - 8 - 5 - 5) / 25;
      visibleOptions = visibleOptions <= optionCount ? visibleOptions : optionCount;
      clampRow();
   }

   /**
    * Scrolls the window just far enough to keep the selected row visible, after first pulling it
    * back if it runs past the last option. Example: with 7 options and 4 visible from firstOption 0,
    * selecting row 5 moves firstOption to 2. Does nothing when every option fits.
    */
   public static void clampRow() {
      if (visibleOptions < optionCount) {
         if (firstOption + visibleOptions > optionCount) {
            firstOption = optionCount - visibleOptions;
         }

         if (selectedOption < firstOption) {
            firstOption = selectedOption;
         } else if (selectedOption > firstOption + (visibleOptions - 1)) {
            firstOption = selectedOption - (visibleOptions - 1);
         }

      }
   }

   /**
    * Draws nothing while transitionTimer runs. Otherwise it draws a title bar split at two thirds,
    * a list panel and a 30-pixel help bar above the bottom bar. visibleOptions rows of 25 pixels,
    * starting at firstOption, are then centered vertically in the list panel, each showing the
    * option name and its current value.
    */
   public static void paintSettings(Graphics g) {
      if (transitionTimer <= 0) {
         g.setColor(0);
         g.fillRect(0, 0, DataReader.screenWidth, DataReader.screenHeight);
         drawPanelFrame(g, 0, 0, DataReader.screenWidth * 2 / 3, 20);
         drawPanelFrame(g, DataReader.screenWidth * 2 / 3, 0, DataReader.screenWidth - DataReader.screenWidth * 2 / 3, 20);
         drawPanelFrame(g, 0, 20, DataReader.screenWidth, DataReader.screenHeight - 17 - 30 - 20);
         drawPanelFrame(g, 0, DataReader.screenHeight - 17 - 30, DataReader.screenWidth, 30);
         drawTextById(g, 137, 0 + DataReader.screenWidth * 2 / 3 / 2, 10, 3);
         drawTextById(g, 111, DataReader.screenWidth * 2 / 3 + (DataReader.screenWidth - DataReader.screenWidth * 2 / 3) / 2, 10, 3);
         int labelY = 29 + (DataReader.screenHeight - 17 - 30 - 20 - 8 - visibleOptions * 25 - 5 - 5) / 2;
         int valueY = labelY + 10;
         int slot = firstOption;

         for(int row = 0; row < visibleOptions; ++slot) {
            int option = optionMap[slot];
            drawTextById(g, optionLabels[option][0], 0 + DataReader.screenWidth / 2, labelY + row * 25, 17);
            // Option 6 shows the name of the selected language. Other options show value text
            // 1+2v.
            String value = option == 6 ? DataReader.toText(DataReader.languageNames[DataReader.languageIds[optionValues[6]]]) : getString(optionLabels[option][1 + (optionValues[option] << 1)]);
            // The selected row gets angle brackets, a cursor 12 pixels left of the bracketed text
            // and its description wrapped into the help bar.
            if (slot == selectedOption) {
               byte[] encoded = DataReader.encode(value = "<" + value + ">");
               cursorSprite.paintAtPosition(g, 0, 0 + DataReader.screenWidth / 2 - (DataReader.textWidth(encoded) >> 1) - 12, valueY + row * 25);
               // Option 6 has no description texts, so its help bar stays empty.
               if (option != 6) {
                  DataReader.drawWrappedId(g, optionLabels[option][2 + (optionValues[option] << 1)], 4, DataReader.screenHeight - 17 - 30 + 4, DataReader.screenWidth - 8, 22, 0, 6);
               }
            }

            drawText(g, value, 0 + DataReader.screenWidth / 2, valueY + row * 25, 17);
            ++row;
         }

         // Scroll markers appear only when some options are off screen.
         if (visibleOptions < optionCount && arrowSprite != null) {
            arrowSprite.paintCells(g, 16, (DataReader.screenWidth - 6) / 2, 24, 0, false);
            int bottomY = 20 + (DataReader.screenHeight - 17 - 30 - 20) - 4 - 5;
            arrowSprite.paintCells(g, 15, (DataReader.screenWidth - 6) / 2, bottomY, 0, false);
         }

      }
   }

   /**
    * Creates confirmList once, with two rows from texts 38 and 39. Later calls keep the existing
    * list.
    */
   public static void initConfirmList() {
      if (confirmList == null) {
         confirmList = new Menu();
         confirmList.setContent(0, 0, 0, 0, true, null, null);
         confirmList.cellTexts = new byte[2][];
         confirmList.cellTexts[0] = DataReader.getText(38);
         confirmList.cellTexts[1] = DataReader.getText(39);
         confirmList.rowsVisible = 2;
         confirmList.columns = 1;
         confirmList.focused = true;
      }

   }

   /**
    * Height of one text line plus DataReader's padding.
    */
   public static int panelHeight() {
      return DataReader.lineHeight + DataReader.textPadding();
   }

   /**
    * Applies the language chosen by option 6 and drops every cached menu so each is rebuilt in
    * that language; confirmList is recreated at once. The location text of the current state and of
    * any saved slot state is then looked up again, because those texts come from text ids.
    */
   public void applyLanguage() {
      DataReader.setLanguage(DataReader.languageIds[optionValues[6]]);
      GameScreen.mainMenu = null;
      helpTopicList = null;
      confirmList = null;
      initConfirmList();
      slotList = null;
      updateLocationText(playerData);
      if (savedSlots != null) {
         for(int index = 0; index < 4; ++index) {
            if (savedSlots[index] != null) {
               updateLocationText(savedSlots[index]);
            }
         }

      }
   }

   /**
    * Speed with current gear, through calcEvasion with slot 0 so no piece is swapped.
    */
   public static final int getEvasion(int member) {
      return calcEvasion(member, 0, (byte)0);
   }

   /**
    * Speed minus the column-2 values of the four worn armor pieces. A slot of 1 to 4 swaps gear in
    * for head, hands, body or accessory so a change can be previewed; for example, slot 3 with
    * gear 5 uses armorTable[5] in place of the body piece. Piece ids index armorTable directly, so
    * id 0 is a real row.
    */
   public static int calcEvasion(int member, int slot, byte gear) {
      short base = playerData.members[member].speed;
      byte head = slot == 1 ? gear : playerData.members[member].head;
      byte hands = slot == 2 ? gear : playerData.members[member].hands;
      byte body = slot == 3 ? gear : playerData.members[member].body;
      byte accessory = slot == 4 ? gear : playerData.members[member].accessory;
      return base - (armorTable[body][2] + armorTable[head][2] + armorTable[hands][2] + armorTable[accessory][2]);
   }

   public static final int getDefense(int member) {
      return calcDefense(member, 0, (byte)0);
   }

   /**
    * Sum of column 1 of the four pieces, with the same slot substitution. A member with job 2 or 8
    * wearing nothing at all gets their level instead.
    */
   public static int calcDefense(int member, int slot, byte gear) {
      byte head = slot == 1 ? gear : playerData.members[member].head;
      byte hands = slot == 2 ? gear : playerData.members[member].hands;
      byte body = slot == 3 ? gear : playerData.members[member].body;
      byte accessory = slot == 4 ? gear : playerData.members[member].accessory;
      return (playerData.members[member].job == 2 || playerData.members[member].job == 8) && body == 0 && head == 0 && hands == 0 && accessory == 0 ? playerData.members[member].level : armorTable[body][1] + armorTable[head][1] + armorTable[hands][1] + armorTable[accessory][1];
   }

   public static final int getAccuracy(int member) {
      return calcAccuracy(member, playerData.members[member].weapon);
   }

   /**
    * Attack plus column 4 of the weapon's weaponTable row.
    */
   public static int calcAccuracy(int member, byte weapon) {
      return playerData.members[member].attack + weaponTable[weapon][4];
   }

   public static final int getAttack(int member) {
      return calcAttack(member, playerData.members[member].weapon);
   }

   /**
    * Half the strength, at least 1, plus column 3 of the weapon row, so strength 9 with a column
    * value of 6 gives 4 + 6 = 10. A member with job 2 or 8 and weapon 0 gets twice their level
    * instead.
    */
   public static int calcAttack(int member, byte weapon) {
      int bonus;
      if (playerData.members[member].job != 2 && playerData.members[member].job != 8 || weapon != 0) {
         int base;
         if ((base = playerData.members[member].strength / 2) <= 0) {
            base = 1;
         }

         bonus = base + weaponTable[weapon][3];
      } else {
         bonus = playerData.members[member].level * 2;
      }

      return bonus;
   }

   /**
    * Bitwise OR of column 4 of the four worn pieces.
    */
   public static final int getArmorFlags(int member) {
      return armorTable[playerData.members[member].body][4] | armorTable[playerData.members[member].head][4] | armorTable[playerData.members[member].hands][4] | armorTable[playerData.members[member].accessory][4];
   }

   /**
    * Ten bytes per entry, read by createMember.
    */
   public static byte[] jobStats;

   /**
    * Builds a new member from entry index, with hp and the first point pool filled to their
    * maxima. The bytes are signed, so a stored value above 127 comes out negative.
    */
   public static PartyMember createMember(int index) {
      PartyMember member = new PartyMember();
      int offset = 10 * index;
      member.maxHp = jobStats[offset++];
      member.strength = jobStats[offset++];
      member.agility = jobStats[offset++];
      member.stamina = jobStats[offset++];
      member.intellect = jobStats[offset++];
      member.spirit = jobStats[offset++];
      member.attack = jobStats[offset++];
      member.speed = jobStats[offset++];
      member.magic = jobStats[offset++];
      member.maxPoints[0] = jobStats[offset];
      member.hp = member.maxHp;
      member.points[0] = member.maxPoints[0];
      return member;
   }

   /**
    * Same search as findBagSlot.
    */
   public static int findSlot(int id) {
      for(int slot = 0; slot < playerData.items.length; ++slot) {
         if (playerData.items[slot][0] == id) {
            return slot;
         }
      }

      return -1;
   }

   /**
    * Maps an item id to an equipment kind and counts how many of the four members wear it. Weapons
    * are ids 8 to 47, with weapon = id - 7. Head is 65 to 73, hands 74 to 80, body 49 to 64 and
    * accessory 81 to 88, all with piece = id - 48. Example: id 50 matches members whose body is 2.
    * Ids in no range return 0.
    */
   public static int countMatches(int id) {
      int kind = -1;
      int count = 0;
      if (id >= 8 && id <= 47) {
         kind = 0;
      } else if (id >= 65 && id <= 73) {
         kind = 1;
      } else if (id >= 74 && id <= 80) {
         kind = 2;
      } else if (id >= 49 && id <= 64) {
         kind = 3;
      } else if (id >= 81 && id <= 88) {
         kind = 4;
      }

      // Count the party members that have this piece equipped.
      for(int member = 0; member < 4; ++member) {
         switch(kind) {
         case 0:
            if (playerData.members[member].weapon + 7 != id) {
               continue;
            }
            break;
         case 1:
            if (playerData.members[member].head + 48 != id) {
               continue;
            }
            break;
         case 2:
            if (playerData.members[member].hands + 48 != id) {
               continue;
            }
            break;
         case 3:
            if (playerData.members[member].body + 48 != id) {
               continue;
            }
            break;
         case 4:
            if (playerData.members[member].accessory + 48 != id) {
               continue;
            }
            break;
         default:
            continue;
         }

         ++count;
      }

      return count;
   }

   /**
    * Fills inside a 3-pixel margin, with width and height shrunk by 6 so the fill stays clear of
    * the border lines.
    */
   public static void fillPanel(Graphics g, int x, int y, int width, int height, int color) {
      g.setColor(color);
      g.fillRect(x + 4 - 1, y + 4 - 1, width - 6, height - 6);
   }

   public static void fillPanelDefault(Graphics g, int x, int y, int width, int height) {
      fillPanel(g, x, y, width, height, 658100);
   }

   public static void drawPanelFrame(Graphics g, int x, int y, int width, int height) {
      drawPanelFrameColor(g, x, y, width, height, 658100);
   }

   public static void drawPanelFrameRgb(Graphics g, int x, int y, int width, int height, int red, int green, int blue) {
      drawPanelFrameColor(g, x, y, width, height, packRgb(red, green, blue));
   }

   /**
    * Fills the inner area, then draws a beveled border: black diagonal corners and inner rules,
    * grey corner touches, a dark outer edge, light corner pixels and a white inner line. Width and
    * height drop by one first, so x+width and y+height land on the last column and row inside the
    * box.
    */
   public static void drawPanelFrameColor(Graphics g, int x, int y, int width, int height, int color) {
      fillPanel(g, x, y, width, height, color);
      --width;
      --height;
      g.setColor(0);
      g.drawLine(x, y + 2, x + 2, y);
      g.drawLine(x, y + 3, x + 3, y);
      g.drawLine(x + width, y + 2, x - 2 + width, y);
      g.drawLine(x + width, y + 3, x - 3 + width, y);
      g.drawLine(x + width, y - 2 + height, x - 2 + width, y + height);
      g.drawLine(x + width, y - 3 + height, x - 3 + width, y + height);
      g.drawLine(x, y - 2 + height, x + 2, y + height);
      g.drawLine(x, y - 3 + height, x + 3, y + height);
      g.drawLine(x + 3, y + 2, x - 3 + width, y + 2);
      g.drawLine(x + 3, y - 2 + height, x - 3 + width, y - 2 + height);
      g.drawLine(x + 2, y + 3, x + 2, y - 3 + height);
      g.drawLine(x - 2 + width, y + 3, x - 2 + width, y - 3 + height);
      g.setColor(8421504);
      g.drawLine(x + 1, y + 2, x + 2, y + 1);
      g.drawLine(x - 1 + width, y + 2, x - 2 + width, y + 1);
      g.drawLine(x - 1 + width, y - 2 + height, x - 2 + width, y - 1 + height);
      g.drawLine(x + 1, y - 2 + height, x + 2, y - 1 + height);
      g.setColor(2631720);
      g.drawLine(x + 4, y, x - 4 + width, y);
      g.drawLine(x + 4, y + height, x - 4 + width, y + height);
      g.drawLine(x, y + 4, x, y - 4 + height);
      g.drawLine(x + width, y + 4, x + width, y - 4 + height);
      g.setColor(12895428);
      g.fillRect(x + 2, y + 2, 1, 1);
      g.fillRect(x - 2 + width, y + 2, 1, 1);
      g.fillRect(x - 2 + width, y - 2 + height, 1, 1);
      g.fillRect(x + 2, y - 2 + height, 1, 1);
      g.setColor(16777215);
      g.drawLine(x + 3, y + 1, x - 3 + width, y + 1);
      g.drawLine(x + 3, y - 1 + height, x - 3 + width, y - 1 + height);
      g.drawLine(x + 1, y + 3, x + 1, y - 3 + height);
      g.drawLine(x - 1 + width, y + 3, x - 1 + width, y - 3 + height);
   }

   /**
    * Example: packRgb(255, 128, 0) gives 0xFF8000. Components above 255 spill into their
    * neighbors.
    */
   public static final int packRgb(int red, int green, int blue) {
      return red << 16 | green << 8 | blue;
   }

   /**
    * Reads a GameState2 from one of three sources. A pending entry of pack "ss" is used when
    * pendingSlot is set, otherwise the cached bytes of the slot, otherwise the record store, whose
    * bytes are copied into the cache. A missing or empty source yields a default state. Fields are
    * read in exactly the order saveSlot writes them, and pendingSlot is cleared at the end so it
    * applies to one load only.
    */
   public static GameState2 loadSlot(int slot) {
      ByteArrayInputStream stream = null;
      if (pendingSlot != -1) {
         DataReader.openPack("ss", 49, pageOffsets);
         byte[] data = DataReader.readEntry(pendingSlot);
         stream = new ByteArrayInputStream(data);
         DataReader.closePack();
      } else if (cacheLoaded[slot]) {
         if (cachedBytes[slot] != null) {
            stream = new ByteArrayInputStream(cachedBytes[slot]);
         }
      } else {
         if ((stream = DataReader.openRecord(slot)) != null && stream.available() > 0) {
            int size = stream.available();
            cachedBytes[slot] = new byte[size];

            for(int index = 0; index < size; ++index) {
               cachedBytes[slot][index] = (byte)(stream.read() & 255);
            }

            stream = new ByteArrayInputStream(cachedBytes[slot]);
         }

         // Marked loaded even when the record was missing, so an empty slot is not read again.
         cacheLoaded[slot] = true;
      }

      GameState2 state = new GameState2();
      if (stream != null && stream.available() > 0) {
         PartyMember[] members = state.members;

         for(int index = 0; index < members.length; ++index) {
            int nameId = readInt(stream);
            members[index].job = readShort(stream);
            members[index].status = (byte)(stream.read() & 255);
            members[index].level = (byte)(stream.read() & 255);
            members[index].exp = readInt(stream);
            members[index].maxHp = readShort(stream);
            members[index].hp = readShort(stream);
            // A non-negative id picks stored text nameId + 155. saveSlot always writes -1, so its
            // records take the inline branch.
            if (nameId != -1) {
               members[index].name = DataReader.getText(nameId + 155);
            } else {
               // A name id of -1 means the name follows as length-prefixed characters.
               int length = stream.read();
               String name = "";

               for(int character = 0; character < length; ++character) {
                  name = name + (char)(stream.read() & 255);
               }

               members[index].name = DataReader.encode(name);
            }

            for(int skill = 0; skill < 8; ++skill) {
               members[index].maxPoints[skill] = (byte)(stream.read() & 255);
               members[index].points[skill] = (byte)(stream.read() & 255);
               members[index].skills[skill][0] = (byte)(stream.read() & 255);
               members[index].skills[skill][1] = (byte)(stream.read() & 255);
               members[index].skills[skill][2] = (byte)(stream.read() & 255);
            }

            members[index].strength = (byte)(stream.read() & 255);
            members[index].agility = (byte)(stream.read() & 255);
            members[index].stamina = (byte)(stream.read() & 255);
            members[index].intellect = (byte)(stream.read() & 255);
            members[index].spirit = (byte)(stream.read() & 255);
            members[index].attack = readShort(stream);
            members[index].speed = readShort(stream);
            members[index].magic = readShort(stream);
            members[index].weapon = (byte)(stream.read() & 255);
            members[index].head = (byte)(stream.read() & 255);
            members[index].hands = (byte)(stream.read() & 255);
            members[index].body = (byte)(stream.read() & 255);
            members[index].accessory = (byte)(stream.read() & 255);
         }

         short[][] items = state.items;

         int index;
         for(index = 0; index < items.length; ++index) {
            items[index][0] = (short)(stream.read() & 255);
            items[index][1] = (short)(stream.read() & 255);
         }

         short[] keyItems = state.keyItems;

         for(index = 0; index < keyItems.length; ++index) {
            keyItems[index] = (short)(stream.read() & 255);
         }

         // mapId and eventId are read as signed bytes, so a stored 255 comes back as -1.
         state.mapId = (short)((byte)stream.read());
         state.gold = readInt(stream);
         state.playTime = readInt(stream);
         state.steps = readInt(stream);
         state.eventId = (short)((byte)stream.read());
         state.position[0] = stream.read() & 255;
         state.position[1] = stream.read() & 255;
         state.position[2] = stream.read() & 255;
         state.lastPosition[0] = stream.read() & 255;
         state.lastPosition[1] = stream.read() & 255;
         // Not stored; it copies position[2].
         state.lastPosition[2] = state.position[2];
         state.spawnPosition[0] = stream.read() & 255;
         state.spawnPosition[1] = stream.read() & 255;
         state.spawnPosition[2] = stream.read() & 255;
         state.returnPosition[0] = stream.read() & 255;
         state.returnPosition[1] = stream.read() & 255;
         state.returnPosition[2] = stream.read() & 255;
         state.facing = (short)stream.read();
         boolean[] flags = state.flags;

         // Only a byte of exactly 1 sets a flag. Any other value leaves it false.
         for(index = 0; index < flags.length; ++index) {
            if (stream.read() == 1) {
               flags[index] = true;
            }
         }

         flags = state.eventFlags;

         for(index = 0; index < flags.length; ++index) {
            if (stream.read() == 1) {
               flags[index] = true;
            }
         }

         state.chapter = (short)(stream.read() & 255);
         state.scene = (short)(stream.read() & 255);

         for(index = 0; index < 36; ++index) {
            state.variables[index] = readShort(stream);
         }

         state.saveMode = (byte)stream.read();
      }

      System.gc();
      // The location text is rebuilt here rather than read from the record.
      updateLocationText(state);
      pendingSlot = -1;
      return state;
   }

   /**
    * Reads the 7-byte options record 4. Any other length, or no record, sets option 5 to 1 and
    * keeps the other values. Option 3 is not restored even though saveOptions writes it. The
    * stored language is applied right away.
    */
   public static void loadOptions() {
      ByteArrayInputStream stream;
      if ((stream = DataReader.openRecord(4)) != null && stream.available() != 0) {
         if (stream.available() != 7) {
            optionValues[5] = 1;
         } else {
            for(int index = 0; index < 7; ++index) {
               int value = stream.read();
               if (index != 3) {
                  optionValues[index] = value;
               }
            }

            DataReader.setLanguage(DataReader.languageIds[optionValues[6]]);
            System.gc();
         }
      } else {
         optionValues[5] = 1;
      }
   }

   /**
    * Writes the state in the layout loadSlot reads, refreshing its location first. Names are
    * always stored inline as id -1, a length byte and one byte per char, so only the low byte of
    * each char survives. Single-byte fields keep their low 8 bits. The record is written and the
    * cache updated, so the next load of the slot reads these bytes. A null state writes an empty
    * record and caches null.
    */
   public static void saveSlot(GameState2 state, int slot) {
      ByteArrayOutputStream stream = new ByteArrayOutputStream(1000);
      if (state != null) {
         updateLocationText(state);
         PartyMember[] members = state.members;

         for(int index = 0; index < members.length; ++index) {
            writeInt(-1, stream);
            writeShort(members[index].job, stream);
            stream.write(members[index].status);
            stream.write(members[index].level);
            writeInt(members[index].exp, stream);
            writeShort(members[index].maxHp, stream);
            writeShort(members[index].hp, stream);
            String name = DataReader.toText(members[index].name);
            stream.write((byte)name.length());

            for(int character = 0; character < name.length(); ++character) {
               stream.write((byte)name.charAt(character));
            }

            for(int skill = 0; skill < 8; ++skill) {
               stream.write(members[index].maxPoints[skill]);
               stream.write(members[index].points[skill]);
               stream.write(members[index].skills[skill][0]);
               stream.write(members[index].skills[skill][1]);
               stream.write(members[index].skills[skill][2]);
            }

            stream.write(members[index].strength);
            stream.write(members[index].agility);
            stream.write(members[index].stamina);
            stream.write(members[index].intellect);
            stream.write(members[index].spirit);
            writeShort(members[index].attack, stream);
            writeShort(members[index].speed, stream);
            writeShort(members[index].magic, stream);
            stream.write(members[index].weapon);
            stream.write(members[index].head);
            stream.write(members[index].hands);
            stream.write(members[index].body);
            stream.write(members[index].accessory);
         }

         short[][] items = state.items;

         int index;
         for(index = 0; index < items.length; ++index) {
            stream.write(items[index][0]);
            stream.write(items[index][1]);
         }

         short[] keyItems = state.keyItems;

         for(index = 0; index < keyItems.length; ++index) {
            stream.write(keyItems[index]);
         }

         stream.write(state.mapId);
         writeInt(state.gold, stream);
         writeInt(state.playTime, stream);
         writeInt(state.steps, stream);
         stream.write(state.eventId);
         stream.write(state.position[0]);
         stream.write(state.position[1]);
         stream.write(state.position[2]);
         stream.write(state.lastPosition[0]);
         stream.write(state.lastPosition[1]);
         stream.write(state.spawnPosition[0]);
         stream.write(state.spawnPosition[1]);
         stream.write(state.spawnPosition[2]);
         stream.write(state.returnPosition[0]);
         stream.write(state.returnPosition[1]);
         stream.write(state.returnPosition[2]);
         stream.write(state.facing);
         boolean[] flags = state.flags;

         for(index = 0; index < flags.length; ++index) {
            stream.write(flags[index] ? 1 : 0);
         }

         flags = state.eventFlags;

         for(index = 0; index < flags.length; ++index) {
            stream.write(flags[index] ? 1 : 0);
         }

         stream.write(state.chapter);
         stream.write(state.scene);

         for(index = 0; index < 36; ++index) {
            writeShort(state.variables[index], stream);
         }

         stream.write(state.saveMode);
      }

      DataReader.writeRecord(slot, stream);
      System.gc();
      cacheLoaded[slot] = true;
      cachedBytes[slot] = state == null ? null : stream.toByteArray();
   }

   /**
    * Writes all seven option values as one byte each to record 4, the layout loadOptions expects.
    */
   public static void saveOptions() {
      ByteArrayOutputStream stream = new ByteArrayOutputStream(7);

      for(int index = 0; index < 7; ++index) {
         stream.write((byte)optionValues[index]);
      }

      DataReader.writeRecord(4, stream);
      System.gc();
   }

   /**
    * Holds up to three states for the stat panel. In append mode the state goes after the last one
    * and is ignored once three are set; otherwise everything is cleared and the state becomes the
    * only entry.
    */
   public static void setPanel(GameState2 state, int id, boolean append) {
      int index = 0;
      if (append) {
         if (panelCount == 3) {
            return;
         }

         index = panelCount++;
      } else {
         clearPanels();
         panelCount = 1;
      }

      panels[index] = state;
      panelIds[index] = id;
   }

   public static void clearPanels() {
      for(int index = 0; index < 3; ++index) {
         panels[index] = null;
      }

   }

   public static int panelCount;
   public static GameState2[] panels = new GameState2[3];
   public static int[] panelIds = new int[3];
   public static byte[] titleData;

   /**
    * Same scheme as setPanel, with up to ten text lines.
    */
   public static void setTextLine(byte[] line, boolean append) {
      int index = 0;
      if (append) {
         if (lineCount == 10) {
            return;
         }

         index = lineCount++;
      } else {
         clearTextLines();
         lineCount = 1;
      }

      textLines[index] = line;
   }

   public static void clearTextLines() {
      for(int index = 0; index < 10; ++index) {
         textLines[index] = null;
      }

      lineCount = 0;
   }

   /**
    * Chooses confirmList and the in-game layout when true. showHeader chooses the header layout.
    */
   public static boolean confirmMode;
   public static boolean showHeader;
   public static Menu slotList;
   /**
    * Pack entry for the next loadSlot, or -1 for none.
    */
   public static int pendingSlot = -1;

   /**
    * Each of the four member columns is a quarter of screenWidth-26, so a 176-pixel screen gives
    * 37. In game, the text area ends 78 pixels above the bottom bar. confirmList then sits either
    * below the header and stat panel or in a 60-pixel column on the right. Out of game, the
    * save-slot list is a 28-pixel row under the title bar.
    */
   public static void initPanelLayout() {
      panelTop = 78;
      panelWidth = DataReader.screenWidth - 18 - 8;
      panelWidth /= 4;
      Menu target;
      if (confirmMode) {
         panelY = DataReader.screenHeight - 17 - 78;
         confirmList.headerTextId = -1;
         if (confirmList == null) {
            return;
         }

         int left;
         int top;
         int width;
         int bottom;
         int topEdge;
         if (showHeader) {
            confirmList.rowsVisible = 2;
            confirmList.columns = 1;
            target = confirmList;
            left = 0;
            top = 28 + panelTop;
            width = DataReader.screenWidth;
            bottom = DataReader.screenHeight - 17;
            topEdge = 28 + panelTop;
         } else {
            confirmList.rowsVisible = 2;
            confirmList.columns = 1;
            target = confirmList;
            left = DataReader.screenWidth - 60;
            top = 28;
            width = 60;
            bottom = panelY;
            topEdge = 28;
         }

         target.setBoundsAndLayout(left, top, width, bottom - topEdge);
         confirmList.adjustCentering(true, true);
      } else {
         panelY = 28;
         if (slotList == null) {
            return;
         }

         slotList.setBoundsAndLayout(0, 28, DataReader.screenWidth, 28);
         slotList.adjustCentering(true, false);
      }

   }

   /**
    * Draws the state in panels[panel] as a 78-pixel block centered vertically. Each member column
    * shows name, portrait, max HP and level, followed by location and gold, then play time and
    * steps. A state whose first member has hp 0 shows text 47 centered instead.
    */
   public static void drawStatPanel(Graphics g, int panel, int x, int y, int width, int height) {
      if (panel < panelCount) {
         drawPanelFrame(g, x, y, width, height);
         GameState2 state = panels[panel];
         int top = y + 4 + (height - 78) / 2;
         int left = x + 4;
         int columnStep = panelWidth + 6;
         if (state.members[0].hp != 0) {
            for(int member = 0; member < 4; ++member) {
               int columnX = left + member * columnStep;
               portraitSprite.paintAtPosition(g, state.members[member].job, columnX + (panelWidth - portraitSprite.getCellWidth(state.members[member].job)) / 2, top + 10);
               DataReader.drawBytes(g, state.members[member].name, columnX + panelWidth / 2, top, 1);
               drawTextById(g, 40, columnX, top + 30, 20);
               DataReader.drawNumber(g, state.members[member].maxHp, columnX + panelWidth, top + 30, 8);
               drawTextById(g, 41, columnX, top + 40, 20);
               DataReader.drawNumber(g, state.members[member].level, columnX + panelWidth, top + 40, 8);
            }

            DataReader.drawBytes(g, state.locationText, left, top + 50, 20);
            drawText(g, getString(44) + " " + state.gold, width - 4, top + 50, 8);
            drawTextDefault(g, getString(43) + " " + formatTime(state.playTime), left, top + 60);
            drawText(g, state.steps + " " + getString(45), width - 4, top + 60, 8);
         } else {
            drawTextById(g, 47, x + width / 2, y + height / 2, 3);
         }

      }
   }

   /**
    * Draws the title bar and, under it, the first panel, panelTop pixels high.
    */
   public static void paintHeader(Graphics g) {
      drawPanelFrame(g, 0, 0, DataReader.screenWidth, 28);
      DataReader.drawBytes(g, titleData, DataReader.screenWidth / 2, 14, 3);
      drawStatPanel(g, 0, 0, 28, DataReader.screenWidth, panelTop);
   }

   /**
    * Clears the screen, then draws either the header layout or the layout below. That layout has
    * the title box on the right and a text box panelY high with the text lines centered
    * vertically, above the stat panel for the slot selected in slotList. Out of game the stat
    * panel starts 28 pixels lower, leaving room for slotList.
    */
   public static void paintMain(Graphics g) {
      g.setColor(0);
      g.fillRect(0, 0, DataReader.screenWidth, DataReader.screenHeight);
      if (showHeader) {
         paintHeader(g);
      } else {
         drawPanelFrame(g, DataReader.screenWidth - 60, 0, 60, 28);
         if (titleData != null) {
            DataReader.drawBytes(g, titleData, DataReader.screenWidth - 60 + 30, 14, 3);
         }

         int textWidth = DataReader.screenWidth - 60;
         if (confirmMode) {
            textWidth = DataReader.screenWidth - 60;
         }

         drawPanelFrameColor(g, 0, 0, textWidth, panelY, 658100);
         int textHeight = 0;

         int line;
         for(line = 0; line < lineCount; ++line) {
            textHeight += DataReader.countLines(textLines[line], textWidth - 8) * DataReader.lineHeight;
         }

         int lineY = 4 + (panelY - 8 - textHeight) / 2;

         for(line = 0; line < lineCount; ++line) {
            DataReader.drawWrapped(g, textLines[line], 4, lineY, textWidth - 8, DataReader.screenHeight, 0, 20);
            lineY += DataReader.countLines(textLines[line], textWidth - 8) * DataReader.lineHeight;
         }

         int panelTopY = 0 + panelY;
         if (!confirmMode) {
            panelTopY += 28;
         }

         int panelHeight = DataReader.screenHeight - 17 - panelTopY;
         drawStatPanel(g, slotList.selected, 0, panelTopY, DataReader.screenWidth, panelHeight);
      }
   }

   /**
    * Paints confirmList in game and slotList otherwise. The chosen list must already exist.
    */
   public static void paintActive(Graphics g) {
      Menu list = confirmMode ? confirmList : slotList;
      list.paint(g);
   }

   public static void setTitleData(byte[] title) {
      titleData = title;
   }

   /**
    * Ensures confirmList exists and creates slotList once, with three slot labels side by side.
    */
   public static void initPanelFrame() {
      initConfirmList();
      if (slotList == null) {
         slotList = new Menu();
         slotList.setContent(0, 0, 0, 0, true, null, null);
         slotList.cellTexts = new byte[3][];
         slotList.cellTexts[0] = DataReader.encode(getString(85) + " 1");
         slotList.cellTexts[1] = DataReader.encode(getString(85) + " 2");
         slotList.cellTexts[2] = DataReader.encode(getString(85) + " 3");
         slotList.rowsVisible = 1;
         slotList.columns = 3;
         slotList.focused = true;
      }

   }

   /**
    * Ignores indexes that have no panel set.
    */
   public static void setPanelIndex(int index) {
      if (index < panelCount) {
         slotList.selected = index;
      }
   }

   public static int getPanelIndex() {
      return slotList.selected;
   }

   /**
    * Returns slotList's key result out of game, and -1 in game.
    */
   public static int getActiveIndex() {
      int index = -1;
      if (!confirmMode) {
         index = slotList.handleKeys();
      }

      return index;
   }

   public static int panelY;
   public static int panelWidth;
   public static int panelTop;
   public static int lineCount;
   public static byte[][] textLines = new byte[10][];
   public static GameState2[] savedSlots;
   public int slotIndex;

   /**
    * Big-endian, high byte first. readInt reverses it.
    */
   public static void writeInt(int value, ByteArrayOutputStream stream) {
      stream.write(value >>> 24 & 255);
      stream.write(value >>> 16 & 255);
      stream.write(value >>> 8 & 255);
      stream.write(value >>> 0 & 255);
   }

   /**
    * Example: bytes 0, 0, 1, 44 give 300.
    */
   public static int readInt(ByteArrayInputStream stream) {
      return (stream.read() << 24) + (stream.read() << 16) + (stream.read() << 8) + (stream.read() << 0);
   }

   public static void writeShort(short value, ByteArrayOutputStream stream) {
      stream.write(value >>> 8 & 255);
      stream.write(value >>> 0 & 255);
   }

   /**
    * The cast to short restores the sign, so bytes 0xFF, 0xFE give -2.
    */
   public static short readShort(ByteArrayInputStream stream) {
      return (short)((stream.read() << 8) + (stream.read() << 0));
   }

   // Sine of 0..90 degrees in thousandths.
   private static short[] angleTable = new short[]{0, 17, 34, 52, 69, 87, 104, 121, 139, 156, 173, 190, 207, 225, 241, 258, 275, 292, 309, 325, 342, 358, 374, 390, 406, 422, 438, 454, 469, 484, 500, 515, 529, 544, 559, 573, 587, 601, 615, 629, 642, 656, 669, 682, 694, 707, 719, 731, 743, 754, 766, 777, 788, 798, 809, 819, 829, 838, 848, 857, 866, 874, 882, 891, 898, 906, 913, 920, 927, 933, 939, 945, 951, 956, 961, 965, 970, 974, 978, 981, 984, 987, 990, 992, 994, 996, 997, 998, 999, 999, 1000};

   /**
    * Brings the angle into 0 to 359 and folds it onto the table's quarter wave. Example: 30 gives
    * angleTable[30] = 500, and 210 gives -500.
    */
   public static int sinTable(int angle) {
      while(angle < 0) {
         angle += 360;
      }

      return 180 > angle % 360 ? angleTable[90 - Math.abs(90 - angle % 180)] : -angleTable[90 - Math.abs(90 - angle % 180)];
   }

   /**
    * The table index is the distance from 90 within the half turn, and the sign is negative from
    * 90 to 270. Example: 60 gives 500, and 180 gives -1000.
    */
   public static int cosTable(int angle) {
      while(angle < 0) {
         angle += 360;
      }

      return angleTable[Math.abs(90 - angle % 180)] * (90 <= angle % 360 && 270 >= angle % 360 ? -1 : 1);
   }

   public static boolean soundOn;
   public static boolean musicChannelOn;
   /**
    * Sound codes for channel 0, indexed by entry.
    */
   public static int[] musicCodes = new int[]{32768, 32769, 32770, 32771, 32772, 32773, 32774, 32775, 32776, 32777, 32778, 32779, 32780, 32781, 32782, 32783, 32784, 32785, 32786, 32787, 32788, 32789};
   /**
    * Codes for channel 1. An entry of -1 means there is nothing to play.
    */
   public static int[] effectCodes = new int[]{-1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1};

   public static int getSoundCode(int channel, int index) {
      return channel == 0 ? musicCodes[index] : effectCodes[index];
   }

   /**
    * Plays one entry on a channel, channel 0 only when musicChannelOn and channel 1 only when soundOn.
    * If the entry is not already playing, every channel-0 sound is stopped first, and entry 0 also
    * sets GameScreen3.cooldown to 10. The code is then played with 1 for looping entries and -1
    * otherwise, unless it is -1.
    */
   public static void playSound(int channel, int index) {
      if ((channel != 0 || musicChannelOn) && (channel != 1 || soundOn)) {
         int code = getSoundCode(channel, index);
         // Only a few entries of channel 0 loop; the rest play once.
         boolean looping = true;
         if (channel == 0 && index != 0 && index != 19 && index != 16 && index != 18) {
            looping = false;
         }

         boolean playing = isSoundPlaying(channel, index);
         if (!playing) {
            if (channel == 0) {
               stopSound(0);
            }

            if (channel == 0 && index == 0) {
               GameScreen3.cooldown = 10;
            }

            if (code != -1) {
               DataReader.play(code, looping ? 1 : -1);
            }

         }
      }
   }

   /**
    * True only when the entry has a code and DataReader reports it playing.
    */
   public static boolean isSoundPlaying(int channel, int index) {
      boolean playing = false;
      int code;
      if ((code = getSoundCode(channel, index)) != -1) {
         playing = DataReader.isPlaying(code);
      }

      return playing;
   }

   /**
    * Stops every playing code on the channel: 22 entries for channel 0, 60 for channel 1.
    */
   public static void stopSound(int channel) {
      if (channel == 0) {
         for(int index = 0; index < 22; ++index) {
            if (musicCodes[index] != -1 && DataReader.isPlaying(musicCodes[index]) && musicCodes[index] != -1) {
               DataReader.stop(musicCodes[index]);
            }
         }
      } else {
         for(int index = 0; index < 60; ++index) {
            if (effectCodes[index] != -1 && DataReader.isPlaying(effectCodes[index]) && effectCodes[index] != -1) {
               DataReader.stop(effectCodes[index]);
            }
         }
      }

   }

   /**
    * Whole lines per page.
    */
   private static int linesPerPage;
   /**
    * Total lines in the laid-out text.
    */
   private static int totalLines;
   /**
    * Line currently being typed out.
    */
   private static int lineIndex;
   private static int typedPage;
   private static int pageTotal;
   private static long lastTick;
   /**
    * Offset in typedText up to which text is revealed.
    */
   private static int revealedEnd;
   private static int blockWidth;
   private static int blockHeight;
   public static byte[] typedText;
   /**
    * The revealed text changed and drawTypedText has not drawn it yet. tickTypedText advances only while
    * this is false.
    */
   public static boolean dirty;
   public static short[] lineTable;
   /**
    * First line of each page, followed by totalLines as the end marker.
    */
   public static int[] pageStarts;

   /**
    * Starts typing out typedText inside a block of the given size, from the first page with
    * nothing revealed. The layout is recomputed only when the size changes or none exists.
    * Example: 7 lines with room for three per page give pageTotal 3 and pageStarts {0, 3, 6, 7}.
    * Does nothing when typedText is null.
    */
   public static void startTypedText(int width, int height) {
      if (typedText == null) {
         return;
      }

      dirty = true;
      repaintNeeded = true;
      lineIndex = 0;
      typedPage = 0;
      revealedEnd = 0;
      if (blockWidth != width || blockHeight != height || lineTable == null) {
         blockWidth = width;
         blockHeight = height;
         // From index 3 on, each line holds its end offset and its width.
         lineTable = DataReader.layoutLines(typedText, width);
         totalLines = (lineTable.length - 3) / 2;
         // Example: a height of 35 at a lineHeight of 10 gives 3 lines per page.
         linesPerPage = height / DataReader.lineHeight;
         pageTotal = (totalLines + linesPerPage - 1) / linesPerPage;
         pageStarts = new int[pageTotal + 1];
         pageStarts[pageTotal] = totalLines;

         for(int page = 0; page < pageTotal; ++page) {
            pageStarts[page] = page * linesPerPage;
         }

      }
   }

   /**
    * Reveals two more characters whenever more than 100 ms have passed since the last step,
    * counted either way so a clock that goes back still counts. When progress passes the current
    * line's end offset, it is set just past that end and the next line starts. Advances only after
    * the last change has been drawn, and stops once the current page is fully shown.
    */
   public static void tickTypedText() {
      if (!dirty) {
         if (!isPageRevealed()) {
            long now;
            if (((now = System.currentTimeMillis()) - lastTick > 0L ? now - lastTick : -(now - lastTick)) > 100L) {
               revealedEnd += 2;
               lastTick = now;
            }

            int entry = 2 * lineIndex + 3;
            if (revealedEnd > lineTable[entry]) {
               revealedEnd = lineTable[entry] + 1;
               ++lineIndex;
            }

            dirty = true;
         }

         if (lineIndex >= totalLines) {
            lineIndex = totalLines;
         }

      }
   }

   /**
    * If the page is still typing, it is revealed at once by jumping to the next page's first line.
    * If it is complete and another page follows, that page starts. Either way, progress moves to
    * just past the end of the line before lineIndex.
    */
   public static void advanceTypedText() {
      if (typedPage < pageTotal) {
         if (!isPageRevealed()) {
            lineIndex = pageStarts[typedPage + 1];
         } else if (typedPage < pageTotal - 1) {
            lineIndex = pageStarts[++typedPage];
         }

         revealedEnd = lineTable[2 * (lineIndex - 1) + 3] + 1;
         repaintNeeded = true;
         dirty = true;
      }
   }

   /**
    * Draws either everything revealed on the page or only the line being typed, at that line's
    * row. Text shorter than a page is centered vertically, and each line is centered horizontally
    * by its width. Each line runs from one past the previous line's end to its own end.
    */
   public static void drawTypedText(Graphics g, boolean wholePage, int x, int y) {
      int first = lineIndex;
      int last = lineIndex;
      int start = 0;
      if (wholePage) {
         first = pageStarts[typedPage];
      }

      // Keeps the last line on the current page once lineIndex has moved to the next page's first
      // line.
      if (last >= pageStarts[typedPage + 1]) {
         last = pageStarts[typedPage + 1] - 1;
      }

      if (totalLines < linesPerPage) {
         y += (blockHeight - totalLines * DataReader.lineHeight) / 2;
      }

      if (last >= first) {
         if (!wholePage) {
            y += DataReader.lineHeight * (first - pageStarts[typedPage]);
         }

         if (first != 0) {
            start = lineTable[2 * (first - 1) + 3] + 1;
         }

         int lineY = y;
         g.setClip(0, 0, DataReader.screenWidth, DataReader.screenHeight);

         for(int line = first; line <= last; ++line) {
            int entry = line * 2 + 3;
            int lineX = x + (blockWidth - lineTable[entry + 1]) / 2;
            int end = lineTable[entry];
            // The line being typed out is cut at the current progress.
            if (line == last && end > revealedEnd) {
               end = revealedEnd;
            }

            DataReader.drawRange(g, typedText, lineX, lineY, start, end, 20);
            lineY += DataReader.lineHeight;
            start = lineTable[entry] + 1;
         }

         dirty = false;
      } else {
         dirty = false;
      }

   }

   /**
    * True when the current page is fully revealed.
    */
   public static boolean isPageRevealed() {
      return lineIndex >= pageStarts[typedPage + 1];
   }

   /**
    * True when every line is revealed.
    */
   public static boolean isAllDone() {
      return lineIndex >= totalLines;
   }

   /**
    * Drops the text and layout. A blockWidth of 0 makes the next startTypedText lay the text out
    * again.
    */
   public static void clearTypedText() {
      pageStarts = null;
      lineTable = null;
      typedText = null;
      blockWidth = 0;
   }
}
