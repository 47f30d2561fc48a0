/*
 * Drives the party menu screen as a per-frame state machine. update() reads keys, moves between
 * pages and changes the party data held in GameCanvas.playerData; the pages are the main list, the
 * item bag and key items, skills, equipment, status, party order, settings, help and a save
 * prompt. applyStateChange() runs the setup for a new state once, building menus lazily and laying
 * out member rows. paint() rebuilds a static layer in the back buffer only when a redraw flag is
 * set, then draws per-state overlays on top. Skill and item effects pass through state 26 (load),
 * 17 or 23 (play) and 18 or 24 (apply), with static fields carrying the member cursor, scroll
 * window, chosen skill or item and effect timing between calls.
 */
import javax.microedition.lcdui.Graphics;

public final class GameScreen2 extends GameCanvas {

   /**
    * Animation counter, advanced once per update and wrapped back to 0 at 100. Paint code uses
    * cursorFrameIndex % 2 to blink cursors on alternate frames, and cursorFrameIndex % 10 / 5 to
    * alternate the status marker between cells 18 and 19 every five frames.
    */
   public static int cursorFrameIndex = 0;
   /**
    * Pixel offsets of the two sliding sprites during the reorder animation in state 11. X grows to
    * 12 and back to 0; Y grows to the row distance between the two members.
    */
   public static int swapOffsetX;
   public static int swapOffsetY;
   /**
    * Step of the reorder animation: 0 slides out, 1 slides vertically, 2 slides back in, 3 swaps
    * the members, and 4 returns to the member list.
    */
   public static int swapPhase;
   /**
    * Index (0 to 3) of the party member the current page works on. In the reorder flow it is the
    * first member picked, and it is compared with slotBuffer[0], the second.
    */
   public static int selectedIndex;
   /**
    * Animation id per member, chosen by updateSlotSprites from status and HP. Every sprite painter
    * in this screen reads it, so all pages show the same pose for a member.
    */
   public static int[] memberFrames = new int[4];
   /**
    * Rows returned by findMatchingItems for the slot being changed. They are the bag's own arrays,
    * so the ids they show follow any later edits to the bag.
    */
   public static short[][] equipCandidates;
   /**
    * Frame counter of the running effect. State 26 sets it to 0 and states 17 and 23 advance it;
    * painters show frame effectFrame - 1, so the first frame drawn is 0.
    */
   public static int effectFrame;
   /**
    * Skill id (91, 92 or 93) that the item in bag slot markedSlot stands for while states 22 to 24
    * run.
    */
   public static int itemSkillId;
   /**
    * Job bit mask of the item shown on the card in state 13. paintItemCard writes it while drawing
    * the static layer, and paint reads it when choosing which member sprites animate.
    */
   public static int itemJobMask;
   /**
    * Indices into playerData.eventFlags, one per icon drawn in the main panel. A set flag gives
    * that icon the palette equal to its slot number; a clear flag gives palette 4.
    */
   public static byte[] slotKeyIndices = new byte[]{46, 45, 48, 47};
   /**
    * Height of the member list panel as passed to layoutScreen; rowHeight is the height of one
    * member row derived from it.
    */
   public static int listHeight;
   public static int rowHeight;
   /**
    * Scroll window over the four members: scrollTop is the first row shown and visibleRows is how
    * many rows fit. clampScroll keeps focusIndex inside this window.
    */
   public static int scrollTop = 0;
   public static int visibleRows = 4;
   /**
    * Member row that the scroll window must show. Each target-picking state copies slotBuffer[0]
    * into it before calling clampScroll.
    */
   public static int focusIndex = 0;
   /**
    * Menus of the skill pages. ensureSkillMenus creates them lazily, and applyLanguage and
    * releaseMenu set them to null so the next use builds them again.
    */
   public static Menu skillTabMenu;
   public static Menu skillGridMenu;
   public static Menu skillRowMenu;
   public static Menu clearConfirmMenu;
   /**
    * Main command list. Unlike the other menus, applyLanguage rebuilds it at once and keeps its
    * selected row.
    */
   public static Menu mainMenu;
   /**
    * Item page menus: the three tabs, the bag list and the key item list. initItemMenus builds all
    * three together whenever headerMenu is null.
    */
   public static Menu headerMenu;
   public static Menu itemListMenu;
   public static Menu keyItemMenu;
   /**
    * Equipment page menus: the command row, the five equipment slots and the candidate list, all
    * created lazily by ensureEquipMenus.
    */
   public static Menu equipCommandMenu;
   public static Menu equipSlotMenu;
   public static Menu candidateMenu;
   /**
    * Current attack, accuracy, defense and evasion texts, plus the preview values and colours that
    * paintStatTable draws beside them.
    */
   public static String[] statValues = new String[4];
   public static String[] enhancePreviewText = new String[4];
   public static int[] enhancePreviewColor = new int[4];
   /**
    * Page that state 10 opens once a member is chosen. handleMenuChoice sets it to the main menu
    * choice plus one.
    */
   public static int pendingState;
   /**
    * Effect request handed to state 26: effectNextState is the state to enter once loading is
    * done, effectAnimId the animation to load, and effectVariant its palette override (-1 for
    * none).
    */
   public static int effectNextState;
   public static int effectAnimId;
   public static int effectVariant;
   /**
    * Count of updates spent in state 26. The values 0, 1 and 2 drive loading, waiting and handing
    * over.
    */
   public static int effectStartTicks;
   /**
    * When set, paint rebuilds the static layer in the back buffer before drawing overlays, then
    * clears the flag.
    */
   public static boolean needsRedraw;
   /**
    * Frame height of the member sprite last drawn by paintUnitHeader. The skill pages place the
    * status marker at 35 - spriteHeight / 2 so it lines up with that sprite.
    */
   public static int spriteHeight = 0;

   static {
      int[] menuTextIds = {49, 50, 108, 109, 110, 104, 111};
      short[] hintIds = {21, 77, 127};
   }

   /**
    * Starts the screen on the main list. State -1 differs from nextState 0, so the next
    * applyStateChange runs the state-0 setup. initMainMenu runs first; applyLanguage then rebuilds
    * the main menu with its selection and drops the other menus so they are built afresh.
    */
   public final void onEnter() {
      state = -1;
      nextState = 0;
      GameCanvas.repaintNeeded = true;
      initMainMenu();
      applyLanguage();
   }

   /**
    * Drops every menu and the cached stat texts. onEnter and the lazy ensure and init calls
    * rebuild them the next time they are needed.
    */
   public final void releaseMenu() {
      skillTabMenu = null;
      skillGridMenu = null;
      skillRowMenu = null;
      clearConfirmMenu = null;
      mainMenu = null;
      headerMenu = null;
      itemListMenu = null;
      keyItemMenu = null;
      equipCommandMenu = null;
      equipSlotMenu = null;
      candidateMenu = null;
      for (int index = 0; index < 4; index++) {
         statValues[index] = null;
         enhancePreviewText[index] = null;
      }
   }

   /**
    * Chooses each member's animation; the first matching rule wins. Status bit 4 gives 31, bit 2
    * gives 42, bit 1 gives 32, HP at or under a tenth of max HP gives 31, and anything else gives
    * 30. For example, maxHp 95 makes the limit 95 / 10 = 9, so hp 9 gives 31 and hp 10 gives 30.
    * When markRedraw is set, any change requests a static layer redraw.
    */
   private static void updateSlotSprites(boolean markRedraw) {
      for (int index = 0; index < 4; index++) {
         int previousFrame = memberFrames[index];
         if ((GameCanvas.playerData.members[index].status & 4) != 0) {
            memberFrames[index] = 31;
         } else if ((GameCanvas.playerData.members[index].status & 2) != 0) {
            memberFrames[index] = 42;
         } else if ((GameCanvas.playerData.members[index].status & 1) != 0) {
            memberFrames[index] = 32;
         } else if (GameCanvas.playerData.members[index].hp <= GameCanvas.playerData.members[index].maxHp / 10) {
            memberFrames[index] = 31;
         } else {
            memberFrames[index] = 30;
         }
         if (previousFrame != memberFrames[index] && markRedraw) {
            needsRedraw = true;
         }
      }
   }

   // Shell sort by item id; empty slots are moved to the end.
   private static void sortItemSlots() {
      // Gaps follow the sequence 1, 4, 13, 40, ... (gap * 3 + 1). With 40 slots the growth loop
      // stops at 40, because 13 <= 40 / 3 but 40 is not. The pass with gap 40 then does nothing,
      // gaps 13, 4 and 1 run, and (1 - 1) / 3 ends the loop.
      int gap = 1;
      // Empty slots (count 0) get id 255 for the sort, so they compare above any smaller id and
      // sink to the end. The last loop turns them back to id 0.
      for (int index = 0; index < GameCanvas.playerData.items.length; index++) {
         if (GameCanvas.playerData.items[index][1] == 0) {
            GameCanvas.playerData.items[index][0] = 255;
         }
      }

      while (gap <= GameCanvas.playerData.items.length / 3) {
         gap = gap * 3 + 1;
      }

      while (gap > 0) {
         for (int index = gap; index < GameCanvas.playerData.items.length; index++) {
            short[] slot = GameCanvas.playerData.items[index];
            int position = index;
            // Insertion step over slots gap apart: rows whose id is at least the moving row's id
            // shift up by gap. Whole short[] rows move, so each id keeps its count.
            while (position > gap - 1 && GameCanvas.playerData.items[position - gap][0] >= slot[0]) {
               GameCanvas.playerData.items[position] = GameCanvas.playerData.items[position - gap];
               position -= gap;
            }
            GameCanvas.playerData.items[position] = slot;
         }
         gap = (gap - 1) / 3;
      }

      for (int index = 0; index < GameCanvas.playerData.items.length; index++) {
         if (GameCanvas.playerData.items[index][0] == 255) {
            GameCanvas.playerData.items[index][0] = 0;
         }
      }
   }

   /**
    * Decides whether a skill may be used from this screen, using the skill type in column 4 of
    * spellTable. Type 0 is always usable. Types 7 and 15 need someone who is not at full HP and
    * has neither status bit 1 nor bit 2 set. Type 8 needs the target to carry one of the status
    * bits listed in column 2. Every other type is refused.
    */
   private static boolean canUseSkill(int skillId, int target) {
      boolean usable = false;
      switch (GameCanvas.spellTable[skillId][4]) {
         case 0:
            usable = true;
            break;
         case 7:
         case 15:
            // When column 1 equals 16, the check looks only at the chosen target. Any other value
            // passes when any of the four members qualifies.
            if (GameCanvas.spellTable[skillId][1] == 16) {
               if (GameCanvas.playerData.members[target].hp != GameCanvas.playerData.members[target].maxHp
                     && (GameCanvas.playerData.members[target].status & 3) == 0) {
                  usable = true;
               }
            } else {
               for (int index = 0; index < 4; index++) {
                  if (GameCanvas.playerData.members[index].hp != GameCanvas.playerData.members[index].maxHp
                        && (GameCanvas.playerData.members[index].status & 3) == 0) {
                     usable = true;
                  }
               }
            }
            break;
         case 8:
            // Column 2 is a status mask. For example, a mask of 3 accepts a target with bit 1 or
            // bit 2 set.
            if ((GameCanvas.playerData.members[target].status & GameCanvas.spellTable[skillId][2]) != 0) {
               usable = true;
            }
            break;
         default:
            break;
      }
      return usable;
   }

   /**
    * Applies a skill or item skill after its animation has played, switching on spellTable column
    * 4 as canUseSkill does. Types other than 7, 8 and 15 change nothing. Points and items are not
    * spent here; state 16 spends points and state 24 takes the item.
    */
   private static void applySkillEffect(int skillId, int target) {
      switch (GameCanvas.spellTable[skillId][4]) {
         case 7: {
            char baseAmount = GameCanvas.spellTable[skillId][2];
            // The heal amount is the base from column 2 plus a random extra below the base. The
            // >>> 1 makes the random value non-negative before the %. A base of 30 gives 30 to 59.
            int amount = baseAmount + (GameCanvas.random.nextInt() >>> 1) % baseAmount;
            // When column 1 equals 16, only the target is healed. Otherwise every member without
            // status bit 1 or 2 gains the same amount. HP is capped at maxHp.
            if (GameCanvas.spellTable[skillId][1] == 16) {
               if ((GameCanvas.playerData.members[target].status & 3) == 0) {
                  GameCanvas.playerData.members[target].hp += amount;
                  if (GameCanvas.playerData.members[target].hp >= GameCanvas.playerData.members[target].maxHp) {
                     GameCanvas.playerData.members[target].hp = GameCanvas.playerData.members[target].maxHp;
                  }
               }
               return;
            }
            for (int index = 0; index < 4; index++) {
               if ((GameCanvas.playerData.members[index].status & 3) == 0) {
                  GameCanvas.playerData.members[index].hp += amount;
                  if (GameCanvas.playerData.members[index].hp >= GameCanvas.playerData.members[index].maxHp) {
                     GameCanvas.playerData.members[index].hp = GameCanvas.playerData.members[index].maxHp;
                  }
               }
            }
            return;
         }
         case 8: {
            // 255 minus the column 2 mask clears those bits, and also clears every bit above the
            // low eight. For a mask of 3 the result is 252, which removes bits 1 and 2 and keeps
            // bits 4 to 128.
            int mask = 255 - GameCanvas.spellTable[skillId][2];
            GameCanvas.playerData.members[target].status &= mask;
            // After the bits are cleared, skill 18 leaves the target at 1 HP and skill 29 at full
            // HP.
            if (skillId == 18) {
               GameCanvas.playerData.members[target].hp = 1;
            }
            if (skillId == 29) {
               GameCanvas.playerData.members[target].hp = GameCanvas.playerData.members[target].maxHp;
            }
            return;
         }
         case 15:
            if ((GameCanvas.playerData.members[target].status & 3) == 0) {
               GameCanvas.playerData.members[target].hp = GameCanvas.playerData.members[target].maxHp;
               // This branch only runs when bits 1 and 2 are already clear, so keeping only those
               // bits leaves status at 0: every status is removed.
               GameCanvas.playerData.members[target].status &= 3;
            }
            return;
         default:
            return;
      }
   }

   // Puts the old piece of equipment back into the item slots and takes the new one out.
   private static void equipItem(int memberIndex, int slot, short itemId) {
      // stored starts true when the slot is empty (value 0), since there is nothing to put back.
      // Otherwise it becomes true once a bag slot that already holds the old piece's id takes it.
      // Weapon values map to item ids by adding 7 and the other four slots by adding 48, so weapon
      // value 3 is item id 10.
      boolean stored = false;
      switch (slot) {
         case 0:
            if (GameCanvas.playerData.members[memberIndex].weapon == 0) {
               stored = true;
            }
            // One pass both returns and takes. A slot holding the old id gains one, and the slot
            // holding itemId loses one and is marked empty (id 0) when its count reaches 0.
            for (int index = 0; index < GameCanvas.playerData.items.length; index++) {
               if (GameCanvas.playerData.items[index][0] == GameCanvas.playerData.members[memberIndex].weapon + 7) {
                  GameCanvas.playerData.items[index][1]++;
                  stored = true;
               }
               if (GameCanvas.playerData.items[index][0] == itemId) {
                  GameCanvas.playerData.items[index][1]--;
                  if (GameCanvas.playerData.items[index][1] == 0) {
                     GameCanvas.playerData.items[index][0] = 0;
                  }
               }
            }
            // If no slot held the old id, the old piece goes into the first slot with count 0,
            // which may be the slot just emptied above. If there is no slot with count 0, the old
            // piece is not stored.
            if (!stored) {
               for (int index = 0; index < GameCanvas.playerData.items.length; index++) {
                  if (GameCanvas.playerData.items[index][1] == 0) {
                     GameCanvas.playerData.items[index][1]++;
                     GameCanvas.playerData.items[index][0] = (short) (GameCanvas.playerData.members[memberIndex].weapon + 7);
                     break;
                  }
               }
            }
            // The byte stored is itemId - 7. Callers that unequip pass 128 and then call
            // clearEquipSlot, which sets the slot back to 0.
            GameCanvas.playerData.members[memberIndex].weapon = (byte) (itemId - 7);
            return;
         // Slots 1 to 4 repeat the weapon steps on head, hands, body and accessory, each with the
         // offset 48 instead of 7.
         case 1:
            if (GameCanvas.playerData.members[memberIndex].head == 0) {
               stored = true;
            }
            for (int index = 0; index < GameCanvas.playerData.items.length; index++) {
               if (GameCanvas.playerData.items[index][0] == GameCanvas.playerData.members[memberIndex].head + 48) {
                  GameCanvas.playerData.items[index][1]++;
                  stored = true;
               }
               if (GameCanvas.playerData.items[index][0] == itemId) {
                  GameCanvas.playerData.items[index][1]--;
                  if (GameCanvas.playerData.items[index][1] == 0) {
                     GameCanvas.playerData.items[index][0] = 0;
                  }
               }
            }
            if (!stored) {
               for (int index = 0; index < GameCanvas.playerData.items.length; index++) {
                  if (GameCanvas.playerData.items[index][1] == 0) {
                     GameCanvas.playerData.items[index][1]++;
                     GameCanvas.playerData.items[index][0] = (short) (GameCanvas.playerData.members[memberIndex].head + 48);
                     break;
                  }
               }
            }
            GameCanvas.playerData.members[memberIndex].head = (byte) (itemId - 48);
            return;
         case 2:
            if (GameCanvas.playerData.members[memberIndex].hands == 0) {
               stored = true;
            }
            for (int index = 0; index < GameCanvas.playerData.items.length; index++) {
               if (GameCanvas.playerData.items[index][0] == GameCanvas.playerData.members[memberIndex].hands + 48) {
                  GameCanvas.playerData.items[index][1]++;
                  stored = true;
               }
               if (GameCanvas.playerData.items[index][0] == itemId) {
                  GameCanvas.playerData.items[index][1]--;
                  if (GameCanvas.playerData.items[index][1] == 0) {
                     GameCanvas.playerData.items[index][0] = 0;
                  }
               }
            }
            if (!stored) {
               for (int index = 0; index < GameCanvas.playerData.items.length; index++) {
                  if (GameCanvas.playerData.items[index][1] == 0) {
                     GameCanvas.playerData.items[index][1]++;
                     GameCanvas.playerData.items[index][0] = (short) (GameCanvas.playerData.members[memberIndex].hands + 48);
                     break;
                  }
               }
            }
            GameCanvas.playerData.members[memberIndex].hands = (byte) (itemId - 48);
            return;
         case 3:
            if (GameCanvas.playerData.members[memberIndex].body == 0) {
               stored = true;
            }
            for (int index = 0; index < GameCanvas.playerData.items.length; index++) {
               if (GameCanvas.playerData.items[index][0] == GameCanvas.playerData.members[memberIndex].body + 48) {
                  GameCanvas.playerData.items[index][1]++;
                  stored = true;
               }
               if (GameCanvas.playerData.items[index][0] == itemId) {
                  GameCanvas.playerData.items[index][1]--;
                  if (GameCanvas.playerData.items[index][1] == 0) {
                     GameCanvas.playerData.items[index][0] = 0;
                  }
               }
            }
            if (!stored) {
               for (int index = 0; index < GameCanvas.playerData.items.length; index++) {
                  if (GameCanvas.playerData.items[index][1] == 0) {
                     GameCanvas.playerData.items[index][1]++;
                     GameCanvas.playerData.items[index][0] = (short) (GameCanvas.playerData.members[memberIndex].body + 48);
                     break;
                  }
               }
            }
            GameCanvas.playerData.members[memberIndex].body = (byte) (itemId - 48);
            return;
         case 4:
            if (GameCanvas.playerData.members[memberIndex].accessory == 0) {
               stored = true;
            }
            for (int index = 0; index < GameCanvas.playerData.items.length; index++) {
               if (GameCanvas.playerData.items[index][0] == GameCanvas.playerData.members[memberIndex].accessory + 48) {
                  GameCanvas.playerData.items[index][1]++;
                  stored = true;
               }
               if (GameCanvas.playerData.items[index][0] == itemId) {
                  GameCanvas.playerData.items[index][1]--;
                  if (GameCanvas.playerData.items[index][1] == 0) {
                     GameCanvas.playerData.items[index][0] = 0;
                  }
               }
            }
            if (!stored) {
               for (int index = 0; index < GameCanvas.playerData.items.length; index++) {
                  if (GameCanvas.playerData.items[index][1] == 0) {
                     GameCanvas.playerData.items[index][1]++;
                     GameCanvas.playerData.items[index][0] = (short) (GameCanvas.playerData.members[memberIndex].accessory + 48);
                     break;
                  }
               }
            }
            GameCanvas.playerData.members[memberIndex].accessory = (byte) (itemId - 48);
            break;
         default:
            break;
      }
   }

   /**
    * Lets the chosen member pick better gear from the bag. A weapon is equipped whenever
    * calcAttack with it beats the current getAttack, and an armour piece whenever calcDefense
    * beats getDefense, with calcEvasion breaking a tie. Each comparison is against the gear worn
    * at that moment, so one pass moves through upgrades in bag order. Members with job 8 or 2 then
    * drop a weapon that gives low attack and all armour that gives low defense.
    */
   private static void autoEquip(int memberIndex) {
      int[] compare = new int[2];
      short[][] candidates;
      if ((candidates = findMatchingItems(memberIndex, 0)) != null) {
         // The candidate rows are the bag's own arrays, so equipping one can change what a later
         // row holds; a row emptied here may receive the returned piece.
         for (int index = 0; index < candidates.length; index++) {
            if (GameCanvas.getAttack(memberIndex) < GameCanvas.calcAttack(memberIndex, (byte) (candidates[index][0] - 7))) {
               equipItem(memberIndex, 0, candidates[index][0]);
            }
         }
      }
      // Job 8 or 2, with level * 2 at or above the attack total, removes the weapon. For example,
      // level 10 with attack 20 unequips, while attack 21 keeps the weapon.
      if ((GameCanvas.playerData.members[memberIndex].job == 8 || GameCanvas.playerData.members[memberIndex].job == 2)
            && GameCanvas.playerData.members[memberIndex].level * 2 >= GameCanvas.getAttack(memberIndex)) {
         equipItem(memberIndex, 0, (short) 128);
         clearEquipSlot(0, memberIndex);
      }
      for (int slot = 1; slot <= 4; slot++) {
         short[][] slotCandidates;
         if ((slotCandidates = findMatchingItems(memberIndex, slot)) != null) {
            for (int index = 0; index < slotCandidates.length; index++) {
               compare[0] = GameCanvas.getDefense(memberIndex);
               compare[1] = GameCanvas.calcDefense(memberIndex, slot, (byte) (slotCandidates[index][0] - 48));
               // && binds tighter than ||, so evasion decides only when the two defense values are
               // equal.
               if (compare[0] < compare[1] || compare[0] == compare[1]
                     && GameCanvas.getEvasion(memberIndex) < GameCanvas.calcEvasion(memberIndex, slot, (byte) (slotCandidates[index][0] - 48))) {
                  equipItem(memberIndex, slot, slotCandidates[index][0]);
               }
            }
         }
      }
      // The same two jobs remove all four armour pieces when level is at or above the defense
      // total.
      if ((GameCanvas.playerData.members[memberIndex].job == 8 || GameCanvas.playerData.members[memberIndex].job == 2)
            && GameCanvas.playerData.members[memberIndex].level >= GameCanvas.getDefense(memberIndex)) {
         equipItem(memberIndex, 1, (short) 128);
         clearEquipSlot(1, memberIndex);
         equipItem(memberIndex, 2, (short) 128);
         clearEquipSlot(2, memberIndex);
         equipItem(memberIndex, 3, (short) 128);
         clearEquipSlot(3, memberIndex);
         equipItem(memberIndex, 4, (short) 128);
         clearEquipSlot(4, memberIndex);
      }
   }

   /**
    * Sets one equipment slot of a member to 0 (nothing worn) without touching the bag. Callers
    * first return the piece with equipItem(..., 128).
    */
   private static void clearEquipSlot(int slot, int memberIndex) {
      switch (slot) {
         case 0:
            GameCanvas.playerData.members[memberIndex].weapon = 0;
            return;
         case 1:
            GameCanvas.playerData.members[memberIndex].head = 0;
            return;
         case 2:
            GameCanvas.playerData.members[memberIndex].hands = 0;
            return;
         case 3:
            GameCanvas.playerData.members[memberIndex].body = 0;
            return;
         case 4:
            GameCanvas.playerData.members[memberIndex].accessory = 0;
            break;
         default:
            break;
      }
   }

   /**
    * Returns the bag slots whose id lies in the slot's range and whose column (weaponTable for
    * weapons, armorTable for the rest) shares a bit with the member's getMask(). The rows returned
    * are the bag's own short[] pairs, not copies. The result is null, not an empty array, when
    * nothing matches.
    */
   private static short[][] findMatchingItems(int memberIndex, int slot) {
      int count = 0;
      int[] matches = new int[40];
      int firstId = 0;
      int lastId = 0;
      // Item id ranges per slot: weapon 8 to 47, head 65 to 73, hands 74 to 80, body 49 to 64,
      // accessory 81 to 88.
      switch (slot) {
         case 0:
            firstId = 8;
            lastId = 47;
            break;
         case 1:
            firstId = 65;
            lastId = 73;
            break;
         case 2:
            firstId = 74;
            lastId = 80;
            break;
         case 3:
            firstId = 49;
            lastId = 64;
            break;
         case 4:
            firstId = 81;
            lastId = 88;
            break;
         default:
            break;
      }
      for (int index = 0; index < GameCanvas.playerData.items.length; index++) {
         // Weapons index weaponTable by id - 7 and read column 2; armour indexes armorTable by id
         // - 48 and reads column 0. Each value is a job mask tested against getMask(), so id 10
         // looks up weaponTable row 3. Rows with id 0 fall outside every range.
         if (GameCanvas.playerData.items[index][0] >= firstId && GameCanvas.playerData.items[index][0] <= lastId && (slot == 0
               ? (GameCanvas.weaponTable[GameCanvas.playerData.items[index][0] - 7][2] & GameCanvas.playerData.members[memberIndex].getMask()) != 0
               : (GameCanvas.armorTable[GameCanvas.playerData.items[index][0] - 48][0] & GameCanvas.playerData.members[memberIndex].getMask()) != 0)) {
            matches[count] = index;
            count++;
         }
      }
      if (count == 0) {
         return null;
      }
      short[][] result = new short[count][2];
      for (int index = 0; index < result.length; index++) {
         result[index] = GameCanvas.playerData.items[matches[index]];
      }
      return result;
   }

   /**
    * After the parent call, re-reads the language texts. The main menu is rebuilt at once with its
    * selected row kept, and the rest are set to null so the ensure and init methods build them
    * with the new texts the next time a page opens.
    */
   public final void applyLanguage() {
      super.applyLanguage();
      skillTabMenu = null;
      skillGridMenu = null;
      skillRowMenu = null;
      clearConfirmMenu = null;
      if (mainMenu != null) {
         int selected = mainMenu.selected;
         mainMenu = null;
         initMainMenu();
         mainMenu.selected = selected;
      }
      headerMenu = null;
      itemListMenu = null;
      keyItemMenu = null;
      equipCommandMenu = null;
      equipSlotMenu = null;
      candidateMenu = null;
   }

   /**
    * Runs one frame of the menu state machine. It returns 0 to stay on this screen. Other values
    * are requests to the caller: 1 closes, 2 and 3 come from field skills 51 and 22, 4 follows
    * the save to record 3, and 5 to 7 come from items 4 to 6.
    */
   public final int update() {
      // Every tenth frame, restarts track 11 on channel 0 if music is on and the track has
      // stopped.
      if (GameCanvas.musicOn && DataReader.frameCount % 10 == 0 && !GameCanvas.isSoundPlaying(0, 11)) {
         GameCanvas.playSound(0, 11);
      }
      // A full redraw request from GameCanvas also rebuilds this screen's static layer.
      if (GameCanvas.fullRedraw) {
         needsRedraw = true;
      }
      cursorFrameIndex++;
      if (cursorFrameIndex >= 100) {
         cursorFrameIndex = 0;
      }
      // Refreshed every frame with redraw marking on, so a member whose status or HP changes gets
      // a new static layer.
      updateSlotSprites(true);
      switch (state) {
         // Main list: handleKeys returns -2 for cancel, which closes the screen through state 9,
         // -1 when nothing was chosen this frame, and otherwise the row picked.
         case 0: {
            int choice;
            if ((choice = mainMenu.handleKeys()) == -2) {
               GameCanvas.stopSound(1);
               GameCanvas.playSound(1, 8);
               nextState = 9;
               break;
            }
            if (choice != -1) {
               GameCanvas.playSound(1, 1);
               handleMenuChoice(choice);
            }
            break;
         }
         case 1:
            // In the item list, the first confirm marks a slot (markedSlot). Confirming the same
            // slot again uses it, and confirming a different slot swaps the two.
            switch (itemListMenu.handleKeys()) {
               // Cancel first clears a marked slot. Only when nothing is marked does it go back to
               // the tabs (state 12).
               case -2:
                  GameCanvas.stopSound(1);
                  GameCanvas.playSound(1, 8);
                  if (GameCanvas.markedSlot != -1) {
                     GameCanvas.markedSlot = -1;
                     itemListMenu.markerIndex = -1;
                     break;
                  }
                  nextState = 12;
                  GameCanvas.repaintNeeded = true;
                  break;
               case -1:
                  break;
               default:
                  GameCanvas.playSound(1, 1);
                  if (GameCanvas.markedSlot != -1) {
                     short itemId = GameCanvas.playerData.items[GameCanvas.markedSlot][0];
                     if (GameCanvas.markedSlot == itemListMenu.selected) {
                        // Ids 1 to 3 become item skills 91 to 93 and open target choice (22). Ids
                        // 4 to 6 are used at once and return 5 to 7 to the caller, but only when
                        // saveMode is 0 or 2 and mapId is 0; otherwise the error sound plays and
                        // the mark stays. Other non-zero ids open the item card (13), and an empty
                        // slot only plays the error sound.
                        if (itemId >= 1 && itemId <= 6) {
                           if (itemId == 1) {
                              itemSkillId = 91;
                           } else if (itemId == 2) {
                              itemSkillId = 92;
                           } else if (itemId == 3) {
                              itemSkillId = 93;
                           } else {
                              GameCanvas.repaintNeeded = true;
                              if (GameCanvas.playerData.saveMode != 0 && GameCanvas.playerData.saveMode != 2) {
                                 GameCanvas.playSound(1, 2);
                                 break;
                              }
                              if (GameCanvas.playerData.mapId != 0) {
                                 GameCanvas.playSound(1, 2);
                                 break;
                              }
                              if (itemId == 4) {
                                 takeItem(4, 1);
                                 GameCanvas.playSound(1, 1);
                                 return 5;
                              }
                              if (itemId == 5) {
                                 takeItem(5, 1);
                                 GameCanvas.playSound(1, 1);
                                 return 6;
                              }
                              if (itemId == 6) {
                                 takeItem(6, 1);
                                 GameCanvas.playSound(1, 1);
                                 return 7;
                              }
                           }
                           nextState = 22;
                        } else if (itemId != 0) {
                           nextState = 13;
                        } else {
                           GameCanvas.playSound(1, 2);
                        }
                     } else {
                        // The bag rows and the three parallel menu arrays are swapped together, so
                        // the list stays in step with the bag without a refill.
                        short[] slot = GameCanvas.playerData.items[itemListMenu.selected];
                        GameCanvas.playerData.items[itemListMenu.selected] = GameCanvas.playerData.items[GameCanvas.markedSlot];
                        GameCanvas.playerData.items[GameCanvas.markedSlot] = slot;
                        byte[] label = itemListMenu.cellTexts[itemListMenu.selected];
                        itemListMenu.cellTexts[itemListMenu.selected] = itemListMenu.cellTexts[GameCanvas.markedSlot];
                        itemListMenu.cellTexts[GameCanvas.markedSlot] = label;
                        byte[] countText = itemListMenu.valueTexts[itemListMenu.selected];
                        itemListMenu.valueTexts[itemListMenu.selected] = itemListMenu.valueTexts[GameCanvas.markedSlot];
                        itemListMenu.valueTexts[GameCanvas.markedSlot] = countText;
                        int icon = itemListMenu.iconIds[itemListMenu.selected];
                        itemListMenu.iconIds[itemListMenu.selected] = itemListMenu.iconIds[GameCanvas.markedSlot];
                        itemListMenu.iconIds[GameCanvas.markedSlot] = icon;
                        itemListMenu.markerIndex = -1;
                        GameCanvas.markedSlot = -1;
                     }
                     GameCanvas.repaintNeeded = true;
                     break;
                  }
                  GameCanvas.markedSlot = itemListMenu.selected;
                  itemListMenu.markerIndex = GameCanvas.markedSlot;
                  break;
            }
            break;
         case 2:
            // Skill grid: the press tested with mask 2 steps to the previous member and mask 8 to
            // the next, wrapping between 0 and 3. Each member switch refills and relays out the
            // skill menus for the new member.
            if (DataReader.pressed(2L, 2L)) {
               GameCanvas.playSound(1, 0);
               // skip members who cannot act
               do {
                  selectedIndex--;
                  if (selectedIndex < 0) {
                     selectedIndex = 3;
                  }
               } while ((GameCanvas.playerData.members[selectedIndex].status & 3) != 0);
               fillSkillMenus(state);
               layoutSkillMenus(state);
               GameCanvas.repaintNeeded = true;
               break;
            }
            if (DataReader.pressed(8L, 8L)) {
               GameCanvas.playSound(1, 0);
               do {
                  selectedIndex++;
                  if (selectedIndex > 3) {
                     selectedIndex = 0;
                  }
               } while ((GameCanvas.playerData.members[selectedIndex].status & 3) != 0);
               fillSkillMenus(state);
               layoutSkillMenus(state);
               GameCanvas.repaintNeeded = true;
               break;
            }
            switch (skillGridMenu.handleKeys()) {
               case -2:
                  // When optionValues[2] is 0, the skill cursor goes back to the first cell on cancel.
                  // Otherwise it is remembered.
                  if (GameCanvas.optionValues[2] == 0) {
                     skillGridMenu.selectIndex(0);
                  }
                  GameCanvas.stopSound(1);
                  GameCanvas.playSound(1, 8);
                  nextState = 14;
                  break;
               case -1:
                  break;
               default: {
                  // activeSkill is the member's skill in the chosen grid cell. On the use tab
                  // (skillTabMenu row 0) it needs spellTable column 0 other than 2, points left in
                  // that row, a non-zero id, and for skills 22 and 51 a map other than 0; these
                  // match the grey cells from fillFlags plus the id check. Skills 22 and 51 spend
                  // a point and leave the screen, while the rest go to target choice (16). On the
                  // other tab, any non-zero cell opens the clear prompt (15).
                  int row = skillGridMenu.getRow();
                  GameCanvas.activeSkill = GameCanvas.playerData.members[selectedIndex].skills[row][skillGridMenu.getColumn()];
                  if (skillTabMenu.selected == 0) {
                     if (GameCanvas.spellTable[GameCanvas.activeSkill][0] != 2
                           && GameCanvas.playerData.members[selectedIndex].points[row] != 0
                           && GameCanvas.activeSkill != 0
                           && (GameCanvas.playerData.mapId != 0 || GameCanvas.activeSkill != 22 && GameCanvas.activeSkill != 51)) {
                        GameCanvas.playSound(1, 1);
                        if (GameCanvas.activeSkill == 22) {
                           GameCanvas.playerData.members[selectedIndex].points[row]--;
                           return 3;
                        }
                        if (GameCanvas.activeSkill == 51) {
                           GameCanvas.playerData.members[selectedIndex].points[row]--;
                           return 2;
                        }
                        nextState = 16;
                        break;
                     }
                  } else if (GameCanvas.activeSkill != 0) {
                     GameCanvas.playSound(1, 1);
                     nextState = 15;
                     break;
                  }
                  GameCanvas.stopSound(1);
                  GameCanvas.playSound(1, 2);
                  break;
               }
            }
            break;
         case 3:
            // Unlike the skill screens, the equipment screen cycles through every member, including
            // those who cannot act.
            if (DataReader.pressed(2L, 2L)) {
               GameCanvas.playSound(1, 0);
               selectedIndex--;
               if (selectedIndex < 0) {
                  selectedIndex = 3;
               }
               fillEquipMenus(state);
               GameCanvas.repaintNeeded = true;
               break;
            }
            if (DataReader.pressed(8L, 8L)) {
               GameCanvas.playSound(1, 0);
               selectedIndex++;
               if (selectedIndex > 3) {
                  selectedIndex = 0;
               }
               fillEquipMenus(state);
               GameCanvas.repaintNeeded = true;
               break;
            }
            // On the command row, cancel returns to the member list (10).
            switch (equipCommandMenu.handleKeys()) {
               case -2:
                  GameCanvas.stopSound(1);
                  GameCanvas.playSound(1, 8);
                  nextState = 10;
                  GameCanvas.repaintNeeded = true;
                  break;
               case -1:
                  break;
               default:
                  GameCanvas.playSound(1, 1);
                  // Row 1 of the equipment header is automatic equip, which runs autoEquip twice and
                  // then refreshes the texts. Any other row moves into the equipment list (state
                  // 19).
                  if (equipCommandMenu.selected == 1) {
                     autoEquip(selectedIndex);
                     autoEquip(selectedIndex);
                     GameCanvas.repaintNeeded = true;
                     fillEquipMenus(state);
                     break;
                  }
                  nextState = 19;
                  break;
            }
            break;
         case 4:
            // Status page: only member switching and the key mask 532480, which goes back to the
            // member list (10), are handled.
            if (DataReader.pressed(532480L, 532480L)) {
               GameCanvas.stopSound(1);
               GameCanvas.playSound(1, 8);
               GameCanvas.repaintNeeded = true;
               nextState = 10;
               break;
            }
            if (DataReader.pressed(2L, 2L)) {
               GameCanvas.playSound(1, 0);
               selectedIndex--;
               if (selectedIndex < 0) {
                  selectedIndex = 3;
               }
               GameCanvas.repaintNeeded = true;
               break;
            }
            if (DataReader.pressed(8L, 8L)) {
               GameCanvas.playSound(1, 0);
               selectedIndex++;
               if (selectedIndex > 3) {
                  selectedIndex = 0;
               }
               GameCanvas.repaintNeeded = true;
            }
            break;
         // Party order: slotBuffer[0] is the second member. Confirming needs a member without
         // status bit 1 or 2 who differs from selectedIndex, and then starts the swap animation
         // (11) from zero offsets. The other two masks step slotBuffer[0] back or forward,
         // wrapping between 0 and 3.
         case 5:
            if (DataReader.pressed(532480L, 532480L)) {
               GameCanvas.stopSound(1);
               GameCanvas.playSound(1, 8);
               nextState = 10;
            } else {
               if (DataReader.pressed(20512L, 20512L)) {
                  if ((GameCanvas.playerData.members[slotBuffer[0]].status & 3) == 0 && selectedIndex != slotBuffer[0]) {
                     GameCanvas.playSound(1, 1);
                     swapOffsetX = 0;
                     swapOffsetY = 0;
                     swapPhase = 0;
                     nextState = 11;
                     break;
                  }
                  GameCanvas.stopSound(1);
                  GameCanvas.playSound(1, 2);
                  break;
               }
               if (DataReader.pressed(131076L, 131136L)) {
                  GameCanvas.playSound(1, 0);
                  if (slotBuffer[0] > 0) {
                     slotBuffer[0]--;
                  } else {
                     slotBuffer[0] = 3;
                  }
               } else if (DataReader.pressed(262400L, 262160L)) {
                  GameCanvas.playSound(1, 0);
                  if (slotBuffer[0] < 3) {
                     slotBuffer[0]++;
                  } else {
                     slotBuffer[0] = 0;
                  }
               }
            }
            // Keeps the scroll window on the cursor row on every frame of this state.
            focusIndex = slotBuffer[0];
            clampScroll();
            break;
         // Settings: GameCanvas.updateSettings handles input each frame until the key mask 532480,
         // which closes the settings and goes back to the main list.
         case 6:
            if (DataReader.pressed(532480L, 532480L)) {
               GameCanvas.playSound(1, 8);
               GameCanvas.closeSettings();
               nextState = 0;
               break;
            }
            GameCanvas.updateSettings();
            break;
         case 7:
            // The help topic list is built once and laid out on each entry. The case then falls
            // into 27 on the same frame.
            if (GameCanvas.helpTopicList == null) {
               GameCanvas.createHelpMenu();
            }
            GameCanvas.layoutHelpMenu();
            nextState = 27;
            // falls through
         case 27: {
            int choice;
            if ((choice = GameCanvas.helpTopicList.handleKeys()) >= 0) {
               GameCanvas.playSound(1, 1);
               GameCanvas.initPage(choice);
               nextState = 28;
            }
            if (choice == -2) {
               GameCanvas.playSound(1, 8);
               nextState = 0;
            }
            break;
         }
         case 8:
            GameCanvas.initPanelFrame();
            GameCanvas.confirmMode = true;
            GameCanvas.showHeader = false;
            GameCanvas.setPanel(GameCanvas.playerData, -1, false);
            GameCanvas.setTitleData(DataReader.getText(104));
            GameCanvas.setTextLine(DataReader.getText(105), false);
            GameCanvas.initPanelLayout();
            GameCanvas.setPanelIndex(0);
            Menu dialog = GameCanvas.confirmList;
            GameCanvas.selectedRow = 1;
            dialog.selected = 1;
            nextState = 25;
            break;
         // Stops channel 0 and returns 1 so the caller closes the screen. nextState 0 makes a
         // later return start at the main list.
         case 9:
            GameCanvas.stopSound(0);
            nextState = 0;
            return 1;
         case 10:
            if (DataReader.pressed(532480L, 532480L)) {
               GameCanvas.stopSound(1);
               GameCanvas.playSound(1, 8);
               nextState = 0;
            } else {
               if (DataReader.pressed(20512L, 20512L)) {
                  // Members with status bit 1 or 2 may still be picked for the equipment and status
                  // pages (pending states 3 and 4), but not for the other actions.
                  if ((GameCanvas.playerData.members[slotBuffer[0]].status & 3) != 0 && pendingState != 4 && pendingState != 3) {
                     GameCanvas.stopSound(1);
                     GameCanvas.playSound(1, 2);
                     break;
                  }
                  GameCanvas.playSound(1, 1);
                  // slotBuffer[0] is the member cursor; it becomes selectedIndex for the page
                  // named by pendingState.
                  selectedIndex = slotBuffer[0];
                  nextState = pendingState;
                  // Pending 2 (skills) opens the member's skill header (14) first, and pending 19
                  // becomes the equipment screen (3).
                  switch (nextState) {
                     case 2:
                        nextState = 14;
                        break;
                     case 19:
                        nextState = 3;
                        break;
                     default:
                        break;
                  }
                  break;
               }
               if (DataReader.pressed(131076L, 131136L)) {
                  GameCanvas.playSound(1, 0);
                  if (slotBuffer[0] > 0) {
                     slotBuffer[0]--;
                  } else {
                     slotBuffer[0] = 3;
                  }
               } else if (DataReader.pressed(262400L, 262160L)) {
                  GameCanvas.playSound(1, 0);
                  if (slotBuffer[0] < 3) {
                     slotBuffer[0]++;
                  } else {
                     slotBuffer[0] = 0;
                  }
               }
            }
            focusIndex = slotBuffer[0];
            clampScroll();
            break;
         // Reorder animation, one step per frame at 12 pixels. When the list scrolls (visibleRows
         // below 4), the slide is skipped by jumping to phase 3. Example, swapping rows 0 and 2
         // with rowHeight 40: phase 0 takes one frame, phase 1 runs 12, 24, ... 84, clamped to 80,
         // over 7 frames, phase 2 takes one frame, and then come the swap and the return to state
         // 10.
         case 11:
            if (visibleRows != 4 && swapPhase != 4) {
               swapPhase = 3;
               swapOffsetX = 0;
               swapOffsetY = 0;
            }
            switch (swapPhase) {
               case 0:
                  swapOffsetX += 12;
                  if (swapOffsetX >= 12) {
                     swapOffsetX = 12;
                     swapPhase = 1;
                  }
                  break;
               case 1:
                  swapOffsetY += 12;
                  if (swapOffsetY >= Math.abs(slotBuffer[0] - selectedIndex) * rowHeight) {
                     swapOffsetY = Math.abs(slotBuffer[0] - selectedIndex) * rowHeight;
                     swapPhase = 2;
                  }
                  break;
               case 2:
                  swapOffsetX -= 12;
                  if (swapOffsetX <= 0) {
                     swapOffsetX = 0;
                     swapPhase = 3;
                  }
                  break;
               case 3: {
                  // Phase 3 swaps the two PartyMember references, refreshes poses without a redraw
                  // flag and repaints the back buffer directly, so the next frames show the new
                  // order.
                  swapPhase = 4;
                  PartyMember swapped = GameCanvas.playerData.members[slotBuffer[0]];
                  GameCanvas.playerData.members[slotBuffer[0]] = GameCanvas.playerData.members[selectedIndex];
                  GameCanvas.playerData.members[selectedIndex] = swapped;
                  updateSlotSprites(false);
                  paintMenuPage(DataReader.bufferGraphics);
                  break;
               }
               case 4:
                  nextState = 10;
                  break;
               default:
                  break;
            }
            break;
         case 12:
            handleItemTabChoice(headerMenu.handleKeys());
            break;
         case 13:
            // Item card: only the key mask 532480 is read, and it returns to the bag list.
            if (DataReader.pressed(532480L, 532480L)) {
               GameCanvas.stopSound(1);
               GameCanvas.playSound(1, 8);
               nextState = 1;
            }
            break;
         case 14:
            // Skill tab row: member switching works as in state 2, including skipping members with
            // status bit 1 or 2.
            if (DataReader.pressed(2L, 2L)) {
               GameCanvas.playSound(1, 0);
               do {
                  selectedIndex--;
                  if (selectedIndex < 0) {
                     selectedIndex = 3;
                  }
               } while ((GameCanvas.playerData.members[selectedIndex].status & 3) != 0);
               fillSkillMenus(state);
               layoutSkillMenus(state);
               GameCanvas.repaintNeeded = true;
               break;
            }
            if (DataReader.pressed(8L, 8L)) {
               GameCanvas.playSound(1, 0);
               do {
                  selectedIndex++;
                  if (selectedIndex > 3) {
                     selectedIndex = 0;
                  }
               } while ((GameCanvas.playerData.members[selectedIndex].status & 3) != 0);
               fillSkillMenus(state);
               layoutSkillMenus(state);
               GameCanvas.repaintNeeded = true;
               break;
            }
            switch (skillTabMenu.handleKeys()) {
               case -2:
                  GameCanvas.stopSound(1);
                  GameCanvas.playSound(1, 8);
                  nextState = 10;
                  GameCanvas.repaintNeeded = true;
                  break;
               case -1:
                  // Moving along the tabs copies the tab's grid position into slotBuffer. Picking
                  // a tab enters the skill grid (2).
                  if (skillTabMenu.selectionChanged) {
                     skillTabMenu.getGridPosition(slotBuffer);
                  }
                  break;
               default:
                  skillTabMenu.getGridPosition(slotBuffer);
                  GameCanvas.playSound(1, 1);
                  nextState = 2;
                  break;
            }
            break;
         case 15:
            // Clear prompt: row 0 sets the chosen grid cell to skill 0, and either row returns to
            // the grid.
            switch (clearConfirmMenu.handleKeys()) {
               case -2:
                  break;
               case -1:
                  if (clearConfirmMenu.selectionChanged) {
                     clearConfirmMenu.getGridPosition(slotBuffer);
                  }
                  break;
               default:
                  GameCanvas.playSound(1, 1);
                  if (clearConfirmMenu.selected == 0) {
                     GameCanvas.playerData.members[selectedIndex].skills[skillGridMenu.getRow()][skillGridMenu.getColumn()] = 0;
                  }
                  nextState = 2;
                  break;
            }
            break;
         // Target choice for a skill. Confirming checks canUseSkill with the target in
         // slotBuffer[0], spends one point of the grid row and paints the static layer at once. It
         // then asks state 26 to load the effect from spellTable column 5 and play it in state 17;
         // skill 21 uses palette 1. A refused target gives the error sound.
         case 16:
            if (DataReader.pressed(532480L, 532480L)) {
               GameCanvas.stopSound(1);
               GameCanvas.playSound(1, 8);
               nextState = 2;
            } else if (DataReader.pressed(20512L, 20512L)) {
               if (canUseSkill(GameCanvas.activeSkill, slotBuffer[0])) {
                  GameCanvas.playerData.members[selectedIndex].points[skillGridMenu.getRow()]--;
                  paintStaticLayer(DataReader.bufferGraphics);
                  nextState = 26;
                  effectNextState = 17;
                  effectAnimId = GameCanvas.spellTable[GameCanvas.activeSkill][5];
                  effectVariant = -1;
                  effectStartTicks = 0;
                  if (GameCanvas.activeSkill == 21) {
                     effectVariant = 1;
                  }
               } else {
                  GameCanvas.stopSound(1);
                  GameCanvas.playSound(1, 2);
               }
            } else if (DataReader.pressed(131076L, 131136L)) {
               GameCanvas.playSound(1, 0);
               if (slotBuffer[0] > 0) {
                  slotBuffer[0]--;
               } else {
                  slotBuffer[0] = 3;
               }
            } else if (DataReader.pressed(262400L, 262160L)) {
               GameCanvas.playSound(1, 0);
               if (slotBuffer[0] < 3) {
                  slotBuffer[0]++;
               } else {
                  slotBuffer[0] = 0;
               }
            }
            focusIndex = slotBuffer[0];
            clampScroll();
            break;
         case 17:
            // effectFrame grows before the check, so the sheet is asked about the frame just
            // shown. Once the animation from column 6 reports it is finished, state 18 applies the
            // effect.
            effectFrame++;
            if (GameCanvas.effectSheet.isFrameFinished(GameCanvas.spellTable[GameCanvas.activeSkill][6], effectFrame)) {
               nextState = 18;
            }
            break;
         case 18:
            // After the effect is applied, target choice continues while the row still has points;
            // at 0 points it returns to the grid.
            applySkillEffect(GameCanvas.activeSkill, slotBuffer[0]);
            if (GameCanvas.playerData.members[selectedIndex].points[skillGridMenu.getRow()] != 0) {
               nextState = 16;
               break;
            }
            nextState = 2;
            break;
         // Equipment slot list: member switching here skips members with status bit 1 or 2, unlike
         // state 3.
         case 19:
            if (DataReader.pressed(2L, 2L)) {
               GameCanvas.playSound(1, 0);
               do {
                  selectedIndex--;
                  if (selectedIndex < 0) {
                     selectedIndex = 3;
                  }
               } while ((GameCanvas.playerData.members[selectedIndex].status & 3) != 0);
               fillEquipMenus(state);
               GameCanvas.repaintNeeded = true;
               break;
            }
            if (DataReader.pressed(8L, 8L)) {
               GameCanvas.playSound(1, 0);
               do {
                  selectedIndex++;
                  if (selectedIndex > 3) {
                     selectedIndex = 0;
                  }
               } while ((GameCanvas.playerData.members[selectedIndex].status & 3) != 0);
               fillEquipMenus(state);
               GameCanvas.repaintNeeded = true;
               break;
            }
            switch (equipSlotMenu.handleKeys()) {
               case -2:
                  // Cancel moves the slot cursor back to the first row before returning to the
                  // command row.
                  equipSlotMenu.selectIndex(0);
                  GameCanvas.stopSound(1);
                  GameCanvas.playSound(1, 8);
                  nextState = 3;
                  break;
               case -1:
                  // With the remove command (row 2) chosen, moving over slots refreshes the
                  // preview of the stats without that slot's piece.
                  if (equipCommandMenu.selected == 2 && equipSlotMenu.selectionChanged) {
                     fillStatTexts(state);
                  }
                  break;
               default:
                  // Header row 0 picks a replacement from the bag: the candidate list is kept in
                  // equipCandidates for state 20 and its painting. Row 2 removes the piece in the
                  // chosen slot, if there is one.
                  if (equipCommandMenu.selected == 0) {
                     equipCandidates = findMatchingItems(selectedIndex, equipSlotMenu.selected);
                     if (equipCandidates == null) {
                        GameCanvas.stopSound(1);
                        GameCanvas.playSound(1, 2);
                        break;
                     }
                     GameCanvas.playSound(1, 1);
                     nextState = 20;
                     candidateMenu.selected = 0;
                     break;
                  }
                  if (equipCommandMenu.selected == 2) {
                     // An empty slot (value 0) gives the error sound. Otherwise the piece goes
                     // back to the bag and the slot is cleared before the menu texts are
                     // refreshed.
                     boolean empty = false;
                     GameCanvas.repaintNeeded = true;
                     switch (equipSlotMenu.selected) {
                        case 0:
                           if (GameCanvas.playerData.members[selectedIndex].weapon == 0) {
                              empty = true;
                           }
                           break;
                        case 1:
                           if (GameCanvas.playerData.members[selectedIndex].head == 0) {
                              empty = true;
                           }
                           break;
                        case 2:
                           if (GameCanvas.playerData.members[selectedIndex].hands == 0) {
                              empty = true;
                           }
                           break;
                        case 3:
                           if (GameCanvas.playerData.members[selectedIndex].body == 0) {
                              empty = true;
                           }
                           break;
                        case 4:
                           if (GameCanvas.playerData.members[selectedIndex].accessory == 0) {
                              empty = true;
                           }
                           break;
                        default:
                           break;
                     }
                     if (!empty) {
                        GameCanvas.playSound(1, 1);
                        equipItem(selectedIndex, equipSlotMenu.selected, (short) 128);
                        clearEquipSlot(equipSlotMenu.selected, selectedIndex);
                        fillEquipMenus(state);
                     } else {
                        GameCanvas.playSound(1, 2);
                     }
                  }
                  break;
            }
            break;
         case 20:
            // Candidate list: moving refreshes the stat preview for the highlighted item.
            // Confirming equips it in the chosen slot and returns to the slot list, where
            // applyStateChange refills the menus.
            switch (candidateMenu.handleKeys()) {
               case -2:
                  GameCanvas.stopSound(1);
                  GameCanvas.playSound(1, 8);
                  nextState = 19;
                  break;
               case -1:
                  if (candidateMenu.selectionChanged) {
                     fillStatTexts(state);
                  }
                  break;
               default:
                  GameCanvas.playSound(1, 1);
                  // equipCandidates holds the bag's own slot arrays, so the id read here matches the
                  // bag at the time of selection.
                  equipItem(selectedIndex, equipSlotMenu.selected, equipCandidates[candidateMenu.selected][0]);
                  nextState = 19;
                  break;
            }
            break;
         case 21:
            // Key items use the same mark, use and swap scheme as the bag, but on
            // playerData.keyItems.
            switch (keyItemMenu.handleKeys()) {
               case -2:
                  GameCanvas.stopSound(1);
                  GameCanvas.playSound(1, 8);
                  if (GameCanvas.markedSlot != -1) {
                     GameCanvas.markedSlot = -1;
                     keyItemMenu.markerIndex = -1;
                     GameCanvas.repaintNeeded = true;
                     break;
                  }
                  nextState = 12;
                  break;
               case -1:
                  GameCanvas.repaintNeeded = true;
                  break;
               default:
                  GameCanvas.playSound(1, 1);
                  if (GameCanvas.markedSlot != -1) {
                     if (GameCanvas.markedSlot == keyItemMenu.selected) {
                        // Id 99 works only on map 3, at one of the four lastPosition tiles next to
                        // (19, 20), and only while event flag 40 is clear. Success sets the flag
                        // and leaves through state 9 (return 1). Ids 104, 90 and 100 follow the
                        // same pattern with flags 41, 42 and 44: 104 works anywhere, 90 on map 21
                        // at lastPosition (21, 18), and 100 on map 0 with position x 214 to 224
                        // and y 228 to 235. Any other key item gives the error sound.
                        if (GameCanvas.playerData.keyItems[keyItemMenu.selected] == 99) {
                           if (GameCanvas.playerData.mapId == 3
                                 && (GameCanvas.playerData.lastPosition[0] == 19 && GameCanvas.playerData.lastPosition[1] == 21
                                 || GameCanvas.playerData.lastPosition[0] == 19 && GameCanvas.playerData.lastPosition[1] == 19
                                 || GameCanvas.playerData.lastPosition[0] == 18 && GameCanvas.playerData.lastPosition[1] == 20
                                 || GameCanvas.playerData.lastPosition[0] == 20 && GameCanvas.playerData.lastPosition[1] == 20)
                                 && !GameCanvas.playerData.eventFlags[40]) {
                              GameCanvas.playerData.eventFlags[40] = true;
                              nextState = 9;
                           } else {
                              GameCanvas.stopSound(1);
                              GameCanvas.playSound(1, 2);
                           }
                        } else if (GameCanvas.playerData.keyItems[keyItemMenu.selected] == 104) {
                           if (!GameCanvas.playerData.eventFlags[41]) {
                              nextState = 9;
                              GameCanvas.playerData.eventFlags[41] = true;
                           } else {
                              GameCanvas.stopSound(1);
                              GameCanvas.playSound(1, 2);
                           }
                        } else if (GameCanvas.playerData.keyItems[keyItemMenu.selected] == 90) {
                           if (GameCanvas.playerData.mapId == 21 && GameCanvas.playerData.lastPosition[0] == 21
                                 && GameCanvas.playerData.lastPosition[1] == 18 && !GameCanvas.playerData.eventFlags[42]) {
                              GameCanvas.playerData.eventFlags[42] = true;
                              nextState = 9;
                           } else {
                              GameCanvas.stopSound(1);
                              GameCanvas.playSound(1, 2);
                           }
                        } else if (GameCanvas.playerData.keyItems[keyItemMenu.selected] == 100) {
                           if (GameCanvas.playerData.mapId == 0 && GameCanvas.playerData.position[0] >= 214
                                 && GameCanvas.playerData.position[0] <= 224 && GameCanvas.playerData.position[1] >= 228
                                 && GameCanvas.playerData.position[1] <= 235 && !GameCanvas.playerData.eventFlags[44]) {
                              GameCanvas.playerData.eventFlags[44] = true;
                              nextState = 9;
                           } else {
                              GameCanvas.stopSound(1);
                              GameCanvas.playSound(1, 2);
                           }
                        } else {
                           GameCanvas.stopSound(1);
                           GameCanvas.playSound(1, 2);
                        }
                        GameCanvas.repaintNeeded = true;
                        break;
                     }
                     // Swapping uses markerIndex, which holds the marked slot because it was set
                     // equal to markedSlot when the slot was marked.
                     short keyItem = GameCanvas.playerData.keyItems[keyItemMenu.selected];
                     GameCanvas.playerData.keyItems[keyItemMenu.selected] = GameCanvas.playerData.keyItems[keyItemMenu.markerIndex];
                     GameCanvas.playerData.keyItems[keyItemMenu.markerIndex] = keyItem;
                     byte[] label = keyItemMenu.cellTexts[keyItemMenu.selected];
                     keyItemMenu.cellTexts[keyItemMenu.selected] = keyItemMenu.cellTexts[keyItemMenu.markerIndex];
                     keyItemMenu.cellTexts[keyItemMenu.markerIndex] = label;
                     GameCanvas.repaintNeeded = true;
                     keyItemMenu.markerIndex = -1;
                     GameCanvas.markedSlot = -1;
                     break;
                  }
                  GameCanvas.markedSlot = keyItemMenu.selected;
                  keyItemMenu.markerIndex = GameCanvas.markedSlot;
                  break;
            }
            break;
         case 22:
            // Target choice for an item skill. It works like state 16 but uses itemSkillId, costs
            // no points here and plays the effect in state 23; item skill 93 uses palette 1. State
            // 24 takes the item.
            if (DataReader.pressed(532480L, 532480L)) {
               GameCanvas.stopSound(1);
               GameCanvas.playSound(1, 8);
               nextState = 1;
            } else if (DataReader.pressed(20512L, 20512L)) {
               if (canUseSkill(itemSkillId, slotBuffer[0])) {
                  nextState = 26;
                  effectNextState = 23;
                  effectAnimId = GameCanvas.spellTable[itemSkillId][5];
                  effectVariant = -1;
                  effectStartTicks = 0;
                  if (itemSkillId == 93) {
                     effectVariant = 1;
                  }
               } else {
                  GameCanvas.stopSound(1);
                  GameCanvas.playSound(1, 2);
               }
            } else if (DataReader.pressed(131076L, 131136L)) {
               GameCanvas.playSound(1, 0);
               if (slotBuffer[0] > 0) {
                  slotBuffer[0]--;
               } else {
                  slotBuffer[0] = 3;
               }
            } else if (DataReader.pressed(262400L, 262160L)) {
               GameCanvas.playSound(1, 0);
               if (slotBuffer[0] < 3) {
                  slotBuffer[0]++;
               } else {
                  slotBuffer[0] = 0;
               }
            }
            focusIndex = slotBuffer[0];
            clampScroll();
            break;
         case 23:
            effectFrame++;
            if (GameCanvas.effectSheet.isFrameFinished(GameCanvas.spellTable[itemSkillId][6], effectFrame)) {
               nextState = 24;
            }
            break;
         case 24:
            // Applies the effect, then takes one of the marked item. If some are left, target
            // choice continues and the count text is updated in place; at 0 the list row is
            // blanked and the bag list returns.
            applySkillEffect(itemSkillId, slotBuffer[0]);
            takeItem(GameCanvas.playerData.items[GameCanvas.markedSlot][0], 1);
            if (GameCanvas.playerData.items[GameCanvas.markedSlot][1] != 0) {
               nextState = 22;
               itemListMenu.valueTexts[GameCanvas.markedSlot] = DataReader.encode(String.valueOf(GameCanvas.playerData.items[GameCanvas.markedSlot][1]));
               break;
            }
            nextState = 1;
            itemListMenu.cellTexts[GameCanvas.markedSlot] = DataReader.encode("");
            itemListMenu.valueTexts[GameCanvas.markedSlot] = DataReader.encode("");
            break;
         case 25:
            // Save prompt: row 0 saves, while the other row or cancel returns to the main list.
            // Moving copies the row into GameCanvas.selectedRow for painting.
            switch (GameCanvas.confirmList.handleKeys()) {
               case -2:
                  GameCanvas.playSound(1, 8);
                  nextState = 0;
                  break;
               case -1:
                  if (GameCanvas.confirmList.selectionChanged) {
                     GameCanvas.selectedRow = GameCanvas.confirmList.selected;
                  }
                  break;
               default:
                  GameCanvas.selectedRow = GameCanvas.confirmList.selected;
                  if (GameCanvas.selectedRow == 0) {
                     // Setting state as well as nextState makes the dialog paint keep state 40
                     // from this frame on. State 40 then stops sound and saves to record 3 on the
                     // next update.
                     state = 40;
                     nextState = 40;
                     GameCanvas.setSoftKeys(-2, -2);
                     break;
                  }
                  GameCanvas.playSound(1, 8);
                  nextState = 0;
                  break;
            }
            break;
         case 26:
            // Effect loading takes three updates. At tick 0 the sheet is loaded and its palette
            // set, at tick 1 it waits, and at tick 2 effectFrame is reset and the state moves to
            // effectNextState.
            if (effectStartTicks == 0) {
               GameCanvas.effectSheet = GameCanvas.loadEffect(effectAnimId);
               GameCanvas.effectSheet.effectsEnabled = true;
               GameCanvas.effectSheet.paletteOverride = effectVariant;
            }
            if (effectStartTicks > 1) {
               effectFrame = 0;
               nextState = effectNextState;
            }
            effectStartTicks++;
            break;
         case 28:
            // Help page: the held masks scroll by lineHeight. One direction stops once pageScroll
            // + pageHeight is no longer above screenHeight - 55; the other stops at 0. With
            // screenHeight 208 the limit is 153.
            if (DataReader.pressed(532480L, 532480L)) {
               GameCanvas.playSound(1, 8);
               nextState = 7;
               break;
            }
            if (DataReader.held(262400L, 262160L)) {
               if (GameCanvas.pageScroll + GameCanvas.pageHeight > DataReader.screenHeight - 17 - 18 - 10 - 10) {
                  GameCanvas.playSound(1, 0);
                  GameCanvas.pageScroll -= DataReader.lineHeight;
               }
               break;
            }
            if (DataReader.held(131076L, 131136L) && GameCanvas.pageScroll < 0) {
               GameCanvas.playSound(1, 0);
               GameCanvas.pageScroll += DataReader.lineHeight;
            }
            break;
         case 40:
            // Stops both sound channels and the music, saves playerData to record 3 and returns 4.
            GameCanvas.stopSound(0);
            GameCanvas.stopSound(1);
            DataReader.stopMusic();
            GameCanvas.saveSlot(GameCanvas.playerData, 3);
            return 4;
         default:
            break;
      }
      // Any state change requests a repaint, except a move into state 10 from a state other than 5
      // or 11. applyStateChange still sets needsRedraw on every change.
      if (state != nextState && (nextState != 10 || state == 5 || state == 11)) {
         GameCanvas.repaintNeeded = true;
      }
      return 0;
   }

   /**
    * Handles the tab row. Cancel returns to the main list, and moving with no change returns
    * without repainting. Row 1 sorts the bag and refills the list but stays on the tabs. Row 0
    * opens the bag list (1) and row 2 the key items (21), each clearing any mark and keeping the
    * chosen tab marked.
    */
   private void handleItemTabChoice(int choice) {
      switch (choice) {
         case -2:
            GameCanvas.stopSound(1);
            GameCanvas.playSound(1, 8);
            GameCanvas.repaintNeeded = true;
            nextState = 0;
            return;
         case -1:
            if (headerMenu.selectionChanged) {
               break;
            }
            return;
         default:
            headerMenu.getGridPosition(slotBuffer);
            GameCanvas.playSound(1, 1);
            if (choice == 1) {
               sortItemSlots();
               fillInventoryMenu();
               break;
            }
            GameCanvas.markedSlot = -1;
            if (choice == 0) {
               nextState = 1;
            } else if (choice == 2) {
               nextState = 21;
            }
            headerMenu.markerIndex = headerMenu.selected;
            break;
      }
      GameCanvas.repaintNeeded = true;
   }

   /**
    * Turns a main list row into a state by adding one. Rows giving 1, 6, 7 and 8 open directly: 1
    * becomes the item tabs (12), and 6 also opens the settings. Rows giving 2 to 5 first need a
    * member, so they go to the member list (10) and keep the target page in pendingState. For
    * example, row 1 gives pending 2, which state 10 turns into the skill tabs (14).
    */
   private void handleMenuChoice(int choice) {
      if (choice + 1 == 1 || choice + 1 == 8 || choice + 1 == 6 || choice + 1 == 7) {
         nextState = choice + 1;
         switch (nextState) {
            case 1:
               nextState = 12;
               break;
            case 6:
               GameCanvas.openSettings();
               return;
            default:
               break;
         }
         return;
      }
      nextState = 10;
      pendingState = choice + 1;
   }

   /**
    * Runs when nextState differs from state, before calling the parent's applyStateChange. It
    * requests a static redraw, sets the default soft keys 149 and 150, and prepares the menus of
    * the new state. Cases ending in a plain break (0 and 1) fall out of the switch into the bag
    * reset below; break itemSetup skips that reset. Leaving state 0 keeps the main row marked and
    * unfocused.
    */
   public final void applyStateChange() {
      if (state != nextState) {
         needsRedraw = true;
         GameCanvas.setSoftKeys(149, 150);
         itemSetup: {
            switch (nextState) {
               case 0:
                  // Menu pages use the full list height above the location bar. For example,
                  // screenHeight 208 gives 175, which fits four rows of 41.
                  layoutScreen(DataReader.screenHeight - 17 - 18 + 1 + 1);
                  mainMenu.markerIndex = -1;
                  mainMenu.focused = true;
                  mainMenu.clampScroll();
                  break;
               case 1:
                  break;
               case 2:
               case 14:
               case 15:
                  ensureSkillMenus();
                  resetSkillFlags();
                  // State 2 focuses the grid and marks the tab. State 14 focuses the tabs. State
                  // 15 focuses the clear prompt and marks both the tab and the grid column.
                  if (nextState == 2) {
                     skillGridMenu.focused = true;
                     skillTabMenu.markerIndex = skillTabMenu.selected;
                  } else if (nextState == 14) {
                     skillTabMenu.focused = true;
                  } else if (nextState == 15) {
                     GameCanvas.setSoftKeys(149, -1);
                     skillTabMenu.markerIndex = skillTabMenu.selected;
                     skillRowMenu.markerIndex = skillGridMenu.getColumn();
                     clearConfirmMenu.focused = true;
                  }
                  fillSkillMenus(nextState);
                  layoutSkillMenus(nextState);
                  // Arriving from the member list starts on tab 0; returning from the grid keeps
                  // the tab.
                  if (state == 10 && nextState == 14) {
                     skillTabMenu.selectIndex(0);
                  }
                  if (nextState != 15) {
                     // Each member's grid binds storage 1 + selectedIndex (1 to 4), which differs
                     // from 0, used by the main menu, and 5, used by the bag list.
                     skillGridMenu.bindStorage(1 + selectedIndex);
                  }
                  break itemSetup;
               case 3:
               case 19:
               case 20:
                  ensureEquipMenus();
                  resetEquipFlags();
                  if (nextState == 3) {
                     equipCommandMenu.focused = true;
                  } else if (nextState == 19) {
                     equipSlotMenu.focused = true;
                     equipCommandMenu.markerIndex = equipCommandMenu.selected;
                  } else if (nextState == 20) {
                     candidateMenu.focused = true;
                     candidateMenu.selected = 0;
                     equipCommandMenu.markerIndex = equipCommandMenu.selected;
                     equipSlotMenu.markerIndex = equipSlotMenu.selected;
                  }
                  fillEquipMenus(nextState);
                  layoutAndResetEquipMenus();
                  // Arriving from the member list selects the first command; returning from the
                  // slot list keeps the command.
                  if (state == 10 && nextState == 3) {
                     equipCommandMenu.selectIndex(0);
                  }
                  break itemSetup;
               case 4:
                  GameCanvas.setSoftKeys(-1, 150);
                  break itemSetup;
               case 6:
                  GameCanvas.setSoftKeys(-1, 150);
                  break itemSetup;
               case 9:
               case 11:
                  GameCanvas.setSoftKeys(-2, -2);
                  layoutScreen(DataReader.screenHeight - 17 - 18 + 1 + 1);
                  break itemSetup;
               case 10:
                  layoutScreen(DataReader.screenHeight - 17 - 18 + 1 + 1);
                  break itemSetup;
               case 12:
                  // The first time, the tab row is built together with all item menus; later
                  // entries only refill the bag texts.
                  if (headerMenu == null) {
                     initItemMenus();
                  } else {
                     fillInventoryMenu();
                  }
                  headerMenu.markerIndex = -1;
                  headerMenu.focused = true;
                  itemListMenu.focused = false;
                  keyItemMenu.focused = false;
                  itemListMenu.visible = true;
                  keyItemMenu.visible = false;
                  headerMenu.setBounds(0, 0, DataReader.screenWidth * 3 / 4, 20);
                  headerMenu.selected = 0;
                  headerMenu.relayout();
                  headerMenu.computeColumnOffsets();
                  // The bag list sits below the 20-pixel tab row and above the 38-pixel
                  // description frame.
                  itemListMenu.setBounds(0, 20, DataReader.screenWidth, DataReader.screenHeight - 17 - 20 - 38);
                  itemListMenu.rowsVisible = 0;
                  itemListMenu.rowHeight = 10;
                  itemListMenu.relayout();
                  if (itemListMenu.rowsVisible < itemListMenu.getRowCount()) {
                     itemListMenu.adjustCentering(true, false);
                  }
                  break itemSetup;
               case 13:
                  GameCanvas.setSoftKeys(-1, 150);
                  break itemSetup;
               case 17:
               case 23:
               // Effect states hide the soft keys, then share the target-panel layout with states
               // 16 and 22, which is shorter by the 28-pixel text frame. With screenHeight 208 the
               // height is 163, so (163 - 8) / 4 = 38 is too small, and 3 rows of 51 pixels are
               // used with scrolling.
               case 26:
                  GameCanvas.setSoftKeys(-2, -2);
                  // falls through
               case 16:
               case 22:
                  layoutScreen(DataReader.screenHeight - 17 - 28);
                  break itemSetup;
               case 21:
                  // Key items replace the bag list in the same area, and the tab row loses focus.
                  itemListMenu.visible = false;
                  keyItemMenu.visible = true;
                  headerMenu.focused = false;
                  keyItemMenu.focused = true;
                  keyItemMenu.clampScroll();
                  break itemSetup;
               case 28:
                  GameCanvas.setSoftKeys(-1, 150);
                  break itemSetup;
               default:
                  break itemSetup;
            }
            // states 0 and 1 also reset the item screen
            GameCanvas.markedSlot = -1;
            if (headerMenu == null) {
               initItemMenus();
            } else {
               fillInventoryMenu();
            }
            itemListMenu.visible = true;
            keyItemMenu.visible = false;
            headerMenu.focused = false;
            headerMenu.markerIndex = 0;
            itemListMenu.markerIndex = -1;
            itemListMenu.selected = 0;
            itemListMenu.focused = true;
            itemListMenu.setBounds(0, 20, DataReader.screenWidth, DataReader.screenHeight - 17 - 20 - 38);
            itemListMenu.rowsVisible = 0;
            itemListMenu.rowHeight = 10;
            itemListMenu.relayout();
            itemListMenu.clampScroll();
            if (itemListMenu.rowsVisible < itemListMenu.getRowCount()) {
               itemListMenu.adjustCentering(true, false);
            }
            itemListMenu.circular = false;
            headerMenu.setBounds(0, 0, DataReader.screenWidth * 3 / 4, 20);
            headerMenu.relayout();
            headerMenu.computeColumnOffsets();
            itemListMenu.bindStorage(5);
         }
         if (state == 0) {
            mainMenu.markerIndex = mainMenu.selected;
            mainMenu.focused = false;
         }
      }
      super.applyStateChange();
   }

   /**
    * Builds the three item menus once: three tabs from texts 129 to 131 across three quarters of
    * the width, the bag list filled from playerData.items, and the key item list of 20 rows.
    */
   private void initItemMenus() {
      headerMenu = new Menu();
      byte[][] tabLabels = new byte[3][];
      tabLabels[0] = DataReader.getText(129);
      tabLabels[1] = DataReader.getText(130);
      tabLabels[2] = DataReader.getText(131);
      headerMenu.setContent(0, 0, DataReader.screenWidth * 3 / 4, 20, true, tabLabels, null);
      headerMenu.columns = 3;
      headerMenu.relayout();
      headerMenu.computeColumnOffsets();
      itemListMenu = new Menu();
      itemListMenu.setContent(0, 20, DataReader.screenWidth, DataReader.screenHeight - 17 - 20 - 38, true, null, null);
      fillInventoryMenu();
      itemListMenu.columns = 1;
      itemListMenu.relayout();
      if (itemListMenu.rowsVisible < itemListMenu.getRowCount()) {
         itemListMenu.adjustCentering(true, false);
      }
      keyItemMenu = new Menu();
      keyItemMenu.setContent(0, 20, DataReader.screenWidth, DataReader.screenHeight - 17 - 20 - 38, true, null, null);
      fillKeyItemMenu();
      keyItemMenu.columns = 1;
      keyItemMenu.relayout();
   }

   /**
    * Rebuilds the list texts from the bag. An icon value of 255 in itemTable column 2 means no icon
    * (-1). Resource 347 + 2*id is the item's label.
    */
   private static void fillInventoryMenu() {
      int count = GameCanvas.playerData.items.length;
      int[] icons = new int[count];
      byte[][] labels = new byte[count][];
      byte[][] counts = new byte[count][];
      for (int index = 0; index < count; index++) {
         char icon;
         if ((icon = GameCanvas.itemTable[GameCanvas.playerData.items[index][0]][2]) != '\u00ff') {
            icons[index] = icon;
         } else {
            icons[index] = -1;
         }
         // Rows with count 0 show blank label and count texts.
         if (GameCanvas.playerData.items[index][1] != 0) {
            labels[index] = DataReader.getText(347 + 2 * GameCanvas.playerData.items[index][0]);
            counts[index] = DataReader.encode(String.valueOf(GameCanvas.playerData.items[index][1]));
         } else {
            labels[index] = DataReader.encode("");
            counts[index] = DataReader.encode("");
         }
      }
      itemListMenu.cellTexts = labels;
      itemListMenu.iconIds = icons;
      itemListMenu.valueTexts = counts;
   }

   /**
    * Key items have a fixed 20 rows. Id 0 gives a blank row; any other id gives its name text 347
    * + 2 * id.
    */
   private static void fillKeyItemMenu() {
      byte[][] labels = new byte[20][];
      for (int index = 0; index < 20; index++) {
         if (GameCanvas.playerData.keyItems[index] != 0) {
            labels[index] = DataReader.getText(347 + 2 * GameCanvas.playerData.keyItems[index]);
         } else {
            labels[index] = DataReader.encode("");
         }
      }
      keyItemMenu.cellTexts = labels;
   }

   private static void paintMainMenu(Graphics graphics) {
      mainMenu.paint(graphics);
   }

   /**
    * Draws a frame in two layers. The static layer is redrawn into the back buffer only when
    * needsRedraw, fullRedraw or repaintNeeded is set. The back buffer is copied to the screen for
    * every state except 6, 7, 8, 9, 27 and 28, which draw full screens of their own. The switch
    * then adds what changes per frame: menus with moving cursors, blinking markers and effect
    * frames.
    */
   public final void paint(Graphics graphics) {
      if (needsRedraw || GameCanvas.fullRedraw || GameCanvas.repaintNeeded) {
         DataReader.bufferGraphics.setClip(0, 0, DataReader.screenWidth, DataReader.screenHeight);
         paintStaticLayer(DataReader.bufferGraphics);
         needsRedraw = false;
         GameCanvas.fullRedraw = false;
         GameCanvas.repaintNeeded = false;
      }
      if (state != 7 && state != 27 && state != 28 && state != 6 && state != 8 && state != 9) {
         graphics.drawImage(DataReader.backBuffer, 0, 0, 0);
      }
      switch (state) {
         case 0:
            paintMainMenu(graphics);
            return;
         case 1:
            paintTabs(graphics);
            // Text 348 + 2 * id is an item's description, next to its name at 347 + 2 * id. Skills
            // use 576 + 2 * id for names and 577 + 2 * id for descriptions.
            DataReader.drawWrappedId(graphics, 348 + 2 * GameCanvas.playerData.items[itemListMenu.selected][0], 4,
                  DataReader.screenHeight - 17 - 38, DataReader.screenWidth - 8, 38, 0, 6);
            return;
         case 2:
            skillTabMenu.paint(graphics);
            skillGridMenu.paint(graphics);
            DataReader.drawWrappedId(graphics,
                  577 + 2 * GameCanvas.playerData.members[selectedIndex].skills[skillGridMenu.getRow()][skillGridMenu.getColumn()], 4,
                  DataReader.screenHeight - 17 - 28, DataReader.screenWidth - 8, 28, 0, 6);
            paintStatusMarker(graphics, selectedIndex, 17, 35 - spriteHeight / 2);
            return;
         case 3:
            paintEquipScreen(graphics, false);
            paintStatusMarker(graphics, selectedIndex, 20, 25);
            return;
         case 4:
            paintStatusMarker(graphics, selectedIndex, 10, 5);
            return;
         case 5:
            paintMainMenu(graphics);
            // The first chosen member's cursor blinks and sits 2 pixels right and 2 pixels up; the
            // second member's cursor stays steady.
            if (cursorFrameIndex % 2 == 0) {
               paintCursor(graphics, selectedIndex, 2, -2);
            }
            paintCursor(graphics, slotBuffer[0], 0, 0);
            paintScrollArrows(graphics, true);
            return;
         case 6:
            GameCanvas.paintSettings(graphics);
            return;
         case 10:
            paintMainMenu(graphics);
            paintCursor(graphics, slotBuffer[0], 0, 0);
            paintScrollArrows(graphics, true);
            return;
         case 11:
            // The texts were drawn into the back buffer with rowParts 2 (no sprites). Each frame
            // copies that buffer and draws every visible sprite with its offsets. Phase 4 draws
            // nothing extra.
            if (swapPhase != 4) {
               if (GameCanvas.fullRedraw) {
                  paintMainPanel(DataReader.bufferGraphics, 2);
                  GameCanvas.fullRedraw = false;
               }
               graphics.setClip(0, 0, DataReader.screenWidth, DataReader.screenHeight);
               graphics.drawImage(DataReader.backBuffer, 0, 0, 20);
               for (int index = 0; index < 4; index++) {
                  if (index >= scrollTop && index < scrollTop + visibleRows) {
                     int x = 13;
                     int y = 4 + (index - scrollTop) * rowHeight + 10;
                     // the two swapped members slide out, past each other and back in
                     if (selectedIndex < slotBuffer[0]) {
                        if (selectedIndex != index) {
                           if (slotBuffer[0] == index) {
                              x = 13 - swapOffsetX;
                              y -= swapOffsetY;
                           }
                        } else {
                           x = 13 + swapOffsetX;
                           y += swapOffsetY;
                        }
                     } else if (selectedIndex > slotBuffer[0]) {
                        if (selectedIndex == index) {
                           x = 13 + swapOffsetX;
                           y -= swapOffsetY;
                        } else if (slotBuffer[0] == index) {
                           x = 13 - swapOffsetX;
                           y += swapOffsetY;
                        }
                     }
                     GameCanvas.sheetCache[GameCanvas.playerData.members[index].spriteIndex].paintAnimatedAt(graphics, memberFrames[index], 0, x, y, true);
                  }
               }
            }
            break;
         case 12:
            paintTabs(graphics);
            if (headerMenu.selected == 1) {
               DataReader.drawWrappedId(graphics, 106, 4, DataReader.screenHeight - 17 - 38, DataReader.screenWidth - 8, 38, 0, 6);
               return;
            }
            break;
         case 13:
            headerMenu.paint(graphics);
            for (int index = 0; index < 4; index++) {
               // Four equal columns, each centred on a member. With screenWidth 176, (176 - 8) / 8
               // = 21 gives x values of 25, 67, 109 and 151.
               int x = 4 + (2 * index + 1) * (DataReader.screenWidth - 8) / 8;
               graphics.setColor(16777215);
               DataReader.drawBytes(graphics, GameCanvas.playerData.members[index].name, x, 42, 17);
               graphics.setColor(658100);
               SpriteSheet sheet = GameCanvas.sheetCache[GameCanvas.playerData.members[index].spriteIndex];
               // Negative half the cell width plus the cell's X offset centres the first cell on
               // x.
               int offset = -(sheet.getCellWidth(0) >> 1) + sheet.getCellOffsetX(0);
               // itemJobMask comes from paintItemCard for the item being shown. Members whose mask
               // shares a bit with it play animation 41.
               if ((GameCanvas.playerData.members[index].getMask() & itemJobMask) != 0) {
                  sheet.paintAnimatedAt(graphics, 41, cursorFrameIndex, x + offset, 52, true);
               } else {
                  sheet.paintAtPosition(graphics, 0, x + offset, 52);
               }
            }
            break;
         case 14:
            skillTabMenu.paint(graphics);
            paintStatusMarker(graphics, selectedIndex, 17, 35 - spriteHeight / 2);
            return;
         case 15:
            skillTabMenu.paint(graphics);
            skillRowMenu.paint(graphics);
            clearConfirmMenu.paint(graphics);
            DataReader.drawWrappedId(graphics, 577 + (GameCanvas.activeSkill << 1), 4, DataReader.screenHeight - 17 - 28,
                  DataReader.screenWidth - 8, 28, 0, 6);
            paintStatusMarker(graphics, selectedIndex, 17, 35 - spriteHeight / 2);
            return;
         case 16:
            // Cursors are drawn only while no state change is pending. A single-target skill
            // (column 1 is 16) shows one cursor; any other skill shows blinking cursors on every
            // row.
            if (state == nextState) {
               if (GameCanvas.spellTable[GameCanvas.activeSkill][1] == 16) {
                  paintCursor(graphics, slotBuffer[0], 0, 0);
                  return;
               }
               if (cursorFrameIndex % 2 == 0) {
                  for (int index = 0; index < 4; index++) {
                     paintCursor(graphics, index, -2, -2);
                  }
               }
            }
            break;
         case 17: {
            // Skills 18 and 29, the two that set HP in applySkillEffect, draw the focused member
            // alone with the effect over it. The member is centred horizontally a quarter of the
            // way down the screen, and the static layer for these skills is a cleared screen.
            if (GameCanvas.activeSkill != 18 && GameCanvas.activeSkill != 29) {
               paintSkillEffect(graphics, GameCanvas.activeSkill, effectFrame - 1);
               paintScrollArrows(graphics, false);
               return;
            }
            SpriteSheet sheet = GameCanvas.sheetCache[GameCanvas.playerData.members[focusIndex].spriteIndex];
            char effectId = GameCanvas.spellTable[GameCanvas.activeSkill][6];
            int left = (DataReader.screenWidth - sheet.getFrameWidth(memberFrames[focusIndex], 0)) / 2 - 13;
            int top = DataReader.screenHeight / 4;
            int spriteY = top + 4 + 10;
            sheet.paintAnimatedAt(graphics, memberFrames[focusIndex], 0, left + 13, spriteY, true);
            GameCanvas.effectSheet.paintAnimated(graphics, effectId, effectFrame - 1, left + 23, top + 40);
            return;
         }
         case 19: {
            paintEquipHeader(graphics, selectedIndex);
            paintMemberSwitchHints(graphics, 30);
            paintEquipScreen(graphics, false);
            PartyMember member = GameCanvas.playerData.members[selectedIndex];
            int descriptionId = -1;
            // The description id is built as in the bag: 348 + 2 * (slot value + 7) for the weapon
            // and + 48 for armour.
            switch (equipSlotMenu.selected) {
               case 0:
                  if (member.weapon != -1) {
                     descriptionId = 348 + 2 * (member.weapon + 7);
                  }
                  break;
               case 1:
                  if (member.head != -1) {
                     descriptionId = 348 + 2 * (member.head + 48);
                  }
                  break;
               case 2:
                  if (member.hands != -1) {
                     descriptionId = 348 + 2 * (member.hands + 48);
                  }
                  break;
               case 3:
                  if (member.body != -1) {
                     descriptionId = 348 + 2 * (member.body + 48);
                  }
                  break;
               case 4:
                  if (member.accessory != -1) {
                     descriptionId = 348 + 2 * (member.accessory + 48);
                  }
                  break;
               default:
                  break;
            }
            if (descriptionId != -1) {
               GameCanvas.drawPanelFrameColor(graphics, 0, DataReader.screenHeight - 17 - 28, DataReader.screenWidth, 28, 658100);
               DataReader.drawWrappedId(graphics, descriptionId, 4, DataReader.screenHeight - 17 - 28, DataReader.screenWidth - 8, 28, 0, 6);
            }
            paintStatusMarker(graphics, selectedIndex, 20, 25);
            return;
         }
         case 20:
            clearScreen(graphics);
            paintEquipHeader(graphics, selectedIndex);
            paintEquipScreen(graphics, true);
            paintStatusMarker(graphics, selectedIndex, 20, 25);
            return;
         case 22:
            // Same cursor rule as state 16, keyed on the item skill.
            if (GameCanvas.spellTable[itemSkillId][1] == 16) {
               paintCursor(graphics, slotBuffer[0], 0, 0);
            } else if (cursorFrameIndex % 2 == 0) {
               for (int index = 0; index < 4; index++) {
                  paintCursor(graphics, index, -2, -2);
               }
            }
            paintScrollArrows(graphics, true);
            return;
         case 23:
            paintSkillEffect(graphics, itemSkillId, effectFrame - 1);
            paintScrollArrows(graphics, false);
            return;
         case 25:
         case 40:
            // The save prompt and the saving state draw through GameCanvas on top of the static
            // layer from paintStaticLayer.
            GameCanvas.paintActive(graphics);
            return;
         case 27:
            GameCanvas.paintHelpMenu(graphics);
            return;
         case 28:
            GameCanvas.paintPage(graphics);
            return;
         default:
            break;
      }
   }

   private static void clearScreen(Graphics graphics) {
      graphics.setColor(0);
      graphics.fillRect(0, 0, DataReader.screenWidth, DataReader.screenHeight);
   }

   /**
    * Draws the parts of the current state that change only on input into the given graphics,
    * normally the back buffer. States without their own case return with nothing drawn. State 18,
    * and state 17 for skills other than 18 and 29, leave the switch and draw the skill target
    * panel with dim arrows below.
    */
   private void paintStaticLayer(Graphics graphics) {
      switch (state) {
         case 0:
            paintMenuPage(graphics);
            return;
         case 2:
            clearScreen(graphics);
            paintUnitHeader(graphics, selectedIndex);
            paintMemberSwitchHints(graphics, 30);
            GameCanvas.drawPanelFrameColor(graphics, 0, DataReader.screenHeight - 17 - 28, DataReader.screenWidth, 28, 658100);
            return;
         case 3:
            clearScreen(graphics);
            paintEquipHeader(graphics, selectedIndex);
            paintMemberSwitchHints(graphics, 30);
            return;
         case 4:
            clearScreen(graphics);
            paintStatusPage(graphics, selectedIndex);
            paintMemberSwitchHints(graphics, 25);
            return;
         case 5:
            paintMenuPage(graphics);
            return;
         case 9:
            return;
         case 10:
            paintMenuPage(graphics);
            return;
         case 11:
            paintMainPanel(graphics, 2);
            return;
         case 13:
            clearScreen(graphics);
            // markedSlot is the bag slot being shown. paintItemCard also sets itemJobMask for the
            // sprites that paint draws.
            paintItemCard(graphics, GameCanvas.playerData.items[GameCanvas.markedSlot][0]);
            GameCanvas.drawPanelFrame(graphics, 0, 38, DataReader.screenWidth, 38);
            return;
         case 14:
            clearScreen(graphics);
            paintUnitHeader(graphics, selectedIndex);
            paintMemberSwitchHints(graphics, 30);
            skillGridMenu.paint(graphics);
            return;
         case 15:
            clearScreen(graphics);
            paintSkillClearPanel(graphics, selectedIndex);
            GameCanvas.drawPanelFrameColor(graphics, 0, DataReader.screenHeight - 17 - 28, DataReader.screenWidth, 28, 658100);
            return;
         case 16:
            clearScreen(graphics);
            paintSkillTargetPanel(graphics, selectedIndex);
            paintScrollArrows(graphics, true);
            return;
         case 17:
            if (GameCanvas.activeSkill != 18 && GameCanvas.activeSkill != 29) {
               break;
            }
            clearScreen(graphics);
            return;
         case 18:
            break;
         case 21:
            clearScreen(graphics);
            paintTabs(graphics);
            DataReader.drawWrappedId(graphics, 348 + 2 * GameCanvas.playerData.keyItems[keyItemMenu.selected], 4,
                  DataReader.screenHeight - 17 - 38, DataReader.screenWidth - 8, 38, 0, 6);
            return;
         case 22:
            clearScreen(graphics);
            paintItemTargetPanel(graphics);
            return;
         case 23:
         case 24:
            clearScreen(graphics);
            paintItemTargetPanel(graphics);
            return;
         case 25:
         case 40:
            clearScreen(graphics);
            GameCanvas.paintMain(graphics);
            return;
         case 26:
            return;
         default:
            return;
      }
      clearScreen(graphics);
      paintSkillTargetPanel(graphics, selectedIndex);
      paintScrollArrows(graphics, false);
   }

   /**
    * Draws the full status page. The left side shows the header with sprite, name, job and level,
    * then HP and the eight level point pairs. The right side shows the primary stats, the derived
    * totals and the five worn pieces. Text ids follow the member list: 26 + job for the job name
    * and 347 + 2 * id for each piece.
    */
   private static void paintStatusPage(Graphics graphics, int memberIndex) {
      PartyMember member = GameCanvas.playerData.members[memberIndex];
      GameCanvas.drawPanelFrame(graphics, 0, 0, DataReader.screenWidth, 48);
      GameCanvas.drawPanelFrame(graphics, DataReader.screenWidth - 60, 0, 60, 20);
      GameCanvas.drawPanelFrame(graphics, 0, 48, 62, DataReader.screenHeight - 17 - 48);
      GameCanvas.drawPanelFrame(graphics, 62, 48, DataReader.screenWidth - 62, DataReader.screenHeight - 17 - 48);
      GameCanvas.drawTextById(graphics, 109, DataReader.screenWidth - 60 + 30, 10, 3);
      GameCanvas.sheetCache[member.spriteIndex].paintAnimatedAt(graphics, memberFrames[memberIndex], 0, 10, 5, true);
      DataReader.drawBytes(graphics, member.name, 44, 5, 20);
      GameCanvas.drawTextByIdDefault(graphics, 26 + member.job, 44, 15);
      GameCanvas.drawTextDefault(graphics, GameCanvas.getString(41) + member.level, 89, 5);
      GameCanvas.drawTextById(graphics, 40, 4, 52, 20);
      GameCanvas.drawText(graphics, member.hp + "/" + member.maxHp, 53, 52, 24);
      GameCanvas.drawTextByIdDefault(graphics, 42, 4, 62);
      for (int level = 0; level < 8; level++) {
         GameCanvas.drawText(graphics, GameCanvas.getString(41) + (level + 1) + "...", 9, 72 + level * 10, 20);
         GameCanvas.drawText(graphics, member.points[level] + "/" + member.maxPoints[level], 53, 72 + level * 10, 24);
      }
      GameCanvas.drawTextById(graphics, 112, 44, 25, 20);
      GameCanvas.drawText(graphics, "" + member.exp, DataReader.screenWidth - 20, 25, 24);
      GameCanvas.drawTextById(graphics, 113, 44, 35, 20);
      // Below level 50 the figure shown is expTable[level - 1] minus exp; at level 50, text 116 is
      // shown instead.
      if (member.level < 50) {
         GameCanvas.drawText(graphics, "" + (GameCanvas.expTable[member.level - 1] - member.exp), DataReader.screenWidth - 20, 35, 24);
      } else {
         GameCanvas.drawTextById(graphics, 116, DataReader.screenWidth - 20, 35, 24);
      }
      GameCanvas.drawText(graphics, GameCanvas.getString(114) + "...", 69, 52, 20);
      // Stat values are right-aligned 3 pixels left of the middle of the right panel, and the
      // derived totals 7 pixels inside its right edge.
      GameCanvas.drawText(graphics, member.strength + "", 62 + (DataReader.screenWidth - 62) / 2 - 3, 52, 24);
      GameCanvas.drawTextDefault(graphics, GameCanvas.getString(115) + "...", 69, 62);
      GameCanvas.drawText(graphics, member.stamina + "", 62 + (DataReader.screenWidth - 62) / 2 - 3, 62, 24);
      GameCanvas.drawTextDefault(graphics, GameCanvas.getString(117) + "...", 69, 72);
      GameCanvas.drawText(graphics, member.intellect + "", 62 + (DataReader.screenWidth - 62) / 2 - 3, 72, 24);
      GameCanvas.drawTextDefault(graphics, GameCanvas.getString(118) + "...", 69, 82);
      GameCanvas.drawText(graphics, member.agility + "", 62 + (DataReader.screenWidth - 62) / 2 - 3, 82, 24);
      GameCanvas.drawTextDefault(graphics, GameCanvas.getString(119) + "...", 69, 92);
      GameCanvas.drawText(graphics, member.spirit + "", 62 + (DataReader.screenWidth - 62) / 2 - 3, 92, 24);
      GameCanvas.drawText(graphics, GameCanvas.getString(120) + "...", 62 + (DataReader.screenWidth - 62) / 2 + 3, 52, 20);
      GameCanvas.drawText(graphics, GameCanvas.getAttack(memberIndex) + "", 62 + (DataReader.screenWidth - 62) - 4 - 3, 52, 24);
      GameCanvas.drawText(graphics, GameCanvas.getString(121) + "...", 62 + (DataReader.screenWidth - 62) / 2 + 3, 62, 20);
      GameCanvas.drawText(graphics, GameCanvas.getAccuracy(memberIndex) + "", 62 + (DataReader.screenWidth - 62) - 4 - 3, 62, 24);
      GameCanvas.drawText(graphics, GameCanvas.getString(122) + "...", 62 + (DataReader.screenWidth - 62) / 2 + 3, 72, 20);
      GameCanvas.drawText(graphics, GameCanvas.getDefense(memberIndex) + "", 62 + (DataReader.screenWidth - 62) - 4 - 3, 72, 24);
      GameCanvas.drawText(graphics, GameCanvas.getString(123) + "...", 62 + (DataReader.screenWidth - 62) / 2 + 3, 82, 20);
      GameCanvas.drawText(graphics, GameCanvas.getEvasion(memberIndex) + "", 62 + (DataReader.screenWidth - 62) - 4 - 3, 82, 24);
      GameCanvas.drawTextById(graphics, 124, 69, 105, 20);
      GameCanvas.drawTextById(graphics, 125, 69, 115, 20);
      GameCanvas.drawTextById(graphics, 126, 69, 125, 20);
      GameCanvas.drawTextById(graphics, 127, 69, 135, 20);
      GameCanvas.drawTextById(graphics, 128, 69, 145, 20);
      GameCanvas.drawTextById(graphics, 347 + 2 * (member.weapon + 7), 99, 105, 20);
      GameCanvas.drawTextById(graphics, 347 + 2 * (member.head + 48), 99, 115, 20);
      GameCanvas.drawTextById(graphics, 347 + 2 * (member.hands + 48), 99, 125, 20);
      GameCanvas.drawTextById(graphics, 347 + 2 * (member.body + 48), 99, 135, 20);
      GameCanvas.drawTextById(graphics, 347 + 2 * (member.accessory + 48), 99, 145, 20);
      int[] icons = new int[5];
      icons[0] = GameCanvas.itemTable[member.weapon + 7][2];
      icons[1] = GameCanvas.itemTable[member.head + 48][2];
      icons[2] = GameCanvas.itemTable[member.hands + 48][2];
      icons[3] = GameCanvas.itemTable[member.body + 48][2];
      icons[4] = GameCanvas.itemTable[member.accessory + 48][2];
      for (int slot = 0; slot < 5; slot++) {
         // Icon 255 from itemTable column 2 means no icon, as in the bag list.
         if (icons[slot] != 255) {
            GameCanvas.arrowSprite.paintAtPosition(graphics, icons[slot], 89, 105 + slot * 10 + 2);
         }
      }
   }

   /**
    * Draws the blinking status marker at (x, y) when the member has status bit 4; cell 18 or 19
    * alternates every five frames.
    */
   private static void paintStatusMarker(Graphics graphics, int memberIndex, int x, int y) {
      if ((GameCanvas.playerData.members[memberIndex].status & 4) != 0) {
         GameCanvas.cursorSprite.paintAtPosition(graphics, 18 + cursorFrameIndex % 10 / 5, x, y);
      }
   }

   /**
    * Draws the card for one bag item: the tab header, the name and count of the row selected in
    * the bag list, the description, and a 3 by 4 grid of job names dimmed when itemJobMask lacks
    * their bit. The icon and count come from itemListMenu.selected, while the description uses
    * itemId. State 13 passes the marked slot, which equals the selection when the card opens.
    */
   private static void paintItemCard(Graphics graphics, int itemId) {
      graphics.setColor(0);
      graphics.fillRect(0, 0, DataReader.screenWidth, DataReader.screenHeight);
      // Weapon ids 7 to 47 read their job mask from weaponTable column 2, and ids 48 and up from
      // armorTable column 0. Ids below 7 keep the previous itemJobMask.
      if (itemId >= 7 && itemId < 48) {
         itemJobMask = GameCanvas.weaponTable[itemId - 7][2];
      } else if (itemId >= 48) {
         itemJobMask = GameCanvas.armorTable[itemId - 48][0];
      }
      GameCanvas.drawPanelFrame(graphics, DataReader.screenWidth * 3 / 4, 0, DataReader.screenWidth - DataReader.screenWidth * 3 / 4, 20);
      GameCanvas.drawPanelFrameColor(graphics, 0, DataReader.screenHeight - 17 - 38, DataReader.screenWidth, 38, 658100);
      GameCanvas.drawTextById(graphics, 49, DataReader.screenWidth * 3 / 4 + (DataReader.screenWidth - DataReader.screenWidth * 3 / 4) / 2, 10, 3);
      DataReader.drawWrappedId(graphics, 348 + 2 * itemId, 4, DataReader.screenHeight - 17 - 38, DataReader.screenWidth - 8, 38, 0, 6);
      GameCanvas.drawPanelFrame(graphics, 0, 20, DataReader.screenWidth, 18);
      GameCanvas.drawPanelFrame(graphics, 0, 38, DataReader.screenWidth, 38);
      GameCanvas.drawPanelFrame(graphics, 0, 76, DataReader.screenWidth, DataReader.screenHeight - 17 - 38 - 20 - 18 - 38);
      int slot = itemListMenu.selected;
      char icon;
      if ((icon = GameCanvas.itemTable[GameCanvas.playerData.items[slot][0]][2]) != '\u00ff') {
         GameCanvas.arrowSprite.paintAtPosition(graphics, icon, 15 - GameCanvas.arrowSprite.getCellWidth(icon) - 1, 26);
      }
      if (GameCanvas.playerData.items[slot][1] > 0) {
         GameCanvas.drawTextByIdDefault(graphics, 347 + 2 * GameCanvas.playerData.items[slot][0], 15, 24);
         GameCanvas.drawText(graphics, "" + GameCanvas.playerData.items[slot][1], 2 * (DataReader.screenWidth / 3), 24, 24);
      }
      // job flags: bits 0-5 and 8-13, dimmed when the job cannot use the item
      for (int flag = 0; flag < 12; flag++) {
         // Example: flag 7 uses bit 256 << 1 = 512, column 7 % 3 = 1 and row 7 / 3 = 2, so y = 80
         // + 24 = 104. Its name is text 26 + 7, the same id used for job 7 elsewhere.
         int bit = 1 << flag;
         if (flag >= 6) {
            bit = 256 << flag - 6;
         }
         int x = flag % 3 * DataReader.screenWidth / 3 + DataReader.screenWidth / 6;
         int y = 80 + flag / 3 * 12;
         DataReader.setTextColor((itemJobMask & bit) != 0 ? 0 : 1);
         GameCanvas.drawTextById(graphics, 26 + flag, x, y, 17);
      }
      DataReader.setTextColor(0);
   }

   /**
    * Static layer for item targets: the member list panel at listHeight, the item's name at the
    * top right, text 134 with the count below it, the description frame, and every member row
    * fully drawn.
    */
   private void paintItemTargetPanel(Graphics graphics) {
      GameCanvas.drawPanelFrame(graphics, 0, 0, DataReader.screenWidth - DataReader.screenWidth / 3 + 3, listHeight);
      GameCanvas.drawPanelFrame(graphics, DataReader.screenWidth - DataReader.screenWidth / 3, 0, DataReader.screenWidth / 3, 20);
      GameCanvas.drawPanelFrame(graphics, DataReader.screenWidth - DataReader.screenWidth / 3, 20, DataReader.screenWidth / 3, 20);
      GameCanvas.drawPanelFrame(graphics, DataReader.screenWidth - DataReader.screenWidth / 3, 40, DataReader.screenWidth / 3, DataReader.screenHeight - 17 - 28 - 40);
      GameCanvas.drawPanelFrameColor(graphics, 0, DataReader.screenHeight - 17 - 28, DataReader.screenWidth, 28, 658100);
      DataReader.drawWrappedId(graphics, 347 + 2 * GameCanvas.playerData.items[GameCanvas.markedSlot][0],
            DataReader.screenWidth - DataReader.screenWidth / 3 + 4, 0, DataReader.screenWidth / 3 - 8, 20, 0, 3);
      DataReader.drawWrappedId(graphics, 348 + 2 * GameCanvas.playerData.items[GameCanvas.markedSlot][0], 4,
            DataReader.screenHeight - 17 - 28, DataReader.screenWidth - 8, 28, 0, 6);
      GameCanvas.drawTextById(graphics, 134, DataReader.screenWidth - DataReader.screenWidth / 3 + 4, 30, 6);
      GameCanvas.drawText(graphics, "" + GameCanvas.playerData.items[GameCanvas.markedSlot][1],
            DataReader.screenWidth - DataReader.screenWidth / 3 + 4 + (DataReader.screenWidth / 3 - 8), 30, 10);
      for (int index = 0; index < 4; index++) {
         paintUnitRow(graphics, index, -1);
      }
      paintScrollArrows(graphics, false);
   }

   /**
    * Static layer for skill targets, keyed by the skill in the grid cell. It draws the skill's
    * name and icon (13 for ids 1 to 32, 14 from 33), its description and all member rows. It also
    * draws the caster's sprite, name and level, and the points of the skill's row.
    */
   private void paintSkillTargetPanel(Graphics graphics, int memberIndex) {
      GameCanvas.drawPanelFrame(graphics, 0, 0, DataReader.screenWidth - DataReader.screenWidth / 3 + 3, listHeight);
      GameCanvas.drawPanelFrame(graphics, DataReader.screenWidth - DataReader.screenWidth / 3, 0, DataReader.screenWidth / 3, 20);
      GameCanvas.drawPanelFrame(graphics, DataReader.screenWidth - DataReader.screenWidth / 3, 20, DataReader.screenWidth / 3, DataReader.screenHeight - 17 - 28 - 20);
      GameCanvas.drawPanelFrameColor(graphics, 0, DataReader.screenHeight - 17 - 28, DataReader.screenWidth, 28, 658100);
      byte skillId = GameCanvas.playerData.members[memberIndex].skills[skillGridMenu.getRow()][skillGridMenu.getColumn()];
      GameCanvas.drawTextById(graphics, 576 + 2 * skillId, DataReader.screenWidth - DataReader.screenWidth / 3 + DataReader.screenWidth / 3 / 2 + 4, 10, 3);
      DataReader.drawWrappedId(graphics, 577 + 2 * skillId, 4, DataReader.screenHeight - 17 - 28, DataReader.screenWidth - 8, 28, 0, 6);
      if (skillId >= 1 && skillId < 33) {
         GameCanvas.arrowSprite.paintAtPosition(graphics, 13, DataReader.screenWidth - DataReader.screenWidth / 3 + 4, 8);
      }
      if (skillId >= 33) {
         GameCanvas.arrowSprite.paintAtPosition(graphics, 14, DataReader.screenWidth - DataReader.screenWidth / 3 + 4, 8);
      }
      for (int index = 0; index < 4; index++) {
         paintUnitRow(graphics, index, -1);
      }
      GameCanvas.sheetCache[GameCanvas.playerData.members[memberIndex].spriteIndex].paintAnimatedAt(graphics, memberFrames[memberIndex], 0,
            DataReader.screenWidth - DataReader.screenWidth / 3 + 4, 24, true);
      DataReader.drawBytes(graphics, GameCanvas.playerData.members[memberIndex].name, DataReader.screenWidth - DataReader.screenWidth / 3 + 4, 46, 20);
      GameCanvas.drawText(graphics, GameCanvas.getString(41) + GameCanvas.playerData.members[memberIndex].level,
            DataReader.screenWidth - DataReader.screenWidth / 3 + 4, 56, 20);
      GameCanvas.drawTextById(graphics, 42, DataReader.screenWidth - DataReader.screenWidth / 3 + 4, 66, 20);
      GameCanvas.drawText(graphics, GameCanvas.getString(41) + (skillGridMenu.getRow() + 1) + "... ",
            DataReader.screenWidth - DataReader.screenWidth / 3 + 4, 76, 20);
      GameCanvas.drawText(graphics,
            "" + GameCanvas.playerData.members[memberIndex].points[skillGridMenu.getRow()] + "/"
            + GameCanvas.playerData.members[memberIndex].maxPoints[skillGridMenu.getRow()],
            DataReader.screenWidth - DataReader.screenWidth / 3 + DataReader.screenWidth / 3 - 4, 76, 24);
   }

   /**
    * Draws one effect frame. When spellTable column 1 equals 8 it is drawn on every visible member
    * row; otherwise only on focusIndex's row. Rows start 40 pixels down and step by rowHeight.
    */
   private static void paintSkillEffect(Graphics graphics, int skillId, int frame) {
      char effectId = GameCanvas.spellTable[skillId][6];
      if (GameCanvas.spellTable[skillId][1] == 8) {
         for (int index = 0; index < 4; index++) {
            if (index >= scrollTop && index < scrollTop + visibleRows) {
               GameCanvas.effectSheet.paintAnimated(graphics, effectId, frame, 23, 40 + (index - scrollTop) * rowHeight);
            }
         }
      } else {
         GameCanvas.effectSheet.paintAnimated(graphics, effectId, frame, 23, 40 + (focusIndex - scrollTop) * rowHeight);
      }
   }

   /**
    * Draws the two member-switch arrows with key labels 28 and 29 at the given y, one at each side
    * of the screen.
    */
   private static void paintMemberSwitchHints(Graphics graphics, int y) {
      GameCanvas.arrowSprite.paintAtPosition(graphics, 20, 4, y);
      DataReader.drawBytes(graphics, DataReader.keyLabel(28), 12, y + 5 + 1, 10);
      GameCanvas.arrowSprite.paintAtPosition(graphics, 21, DataReader.screenWidth - 4 - 11, y);
      DataReader.drawBytes(graphics, DataReader.keyLabel(29), DataReader.screenWidth - 4 - 11 + 3, y + 5 + 1, 6);
   }

   /**
    * Clears the screen, then draws the tab row, both item lists and the description frame; text 49
    * heads the top right box.
    */
   private static void paintTabs(Graphics graphics) {
      graphics.setColor(0);
      graphics.fillRect(0, 0, DataReader.screenWidth, DataReader.screenHeight);
      headerMenu.paint(graphics);
      itemListMenu.paint(graphics);
      keyItemMenu.paint(graphics);
      GameCanvas.drawPanelFrame(graphics, DataReader.screenWidth * 3 / 4, 0, DataReader.screenWidth - DataReader.screenWidth * 3 / 4, 20);
      GameCanvas.drawPanelFrameColor(graphics, 0, DataReader.screenHeight - 17 - 38, DataReader.screenWidth, 38, 658100);
      GameCanvas.drawTextById(graphics, 49, DataReader.screenWidth * 3 / 4 + (DataReader.screenWidth - DataReader.screenWidth * 3 / 4) / 2, 10, 3);
   }

   private void paintMenuPage(Graphics graphics) {
      paintMainPanel(graphics, -1);
   }

   /**
    * Draws the main list page: the member list panel, the location bar, a box with steps, play
    * time and gold, four icons, the main menu and each member row. rowParts is passed to
    * paintUnitRow: -1 draws every part, and 2 draws only the texts, which the reorder animation
    * uses while it draws sprites itself.
    */
   private void paintMainPanel(Graphics graphics, int rowParts) {
      clearScreen(graphics);
      GameCanvas.drawPanelFrame(graphics, 0, 0, DataReader.screenWidth - DataReader.screenWidth / 3 + 3, listHeight);
      GameCanvas.drawPanelFrame(graphics, 0, DataReader.screenHeight - 17 - 18 + 1, DataReader.screenWidth, 18);
      GameCanvas.drawPanelFrame(graphics, DataReader.screenWidth - DataReader.screenWidth / 3, DataReader.screenHeight - 17 - 18 + 1 - 30 + 1, DataReader.screenWidth / 3, 30);
      GameCanvas.drawPanelFrame(graphics, DataReader.screenWidth - DataReader.screenWidth / 3, DataReader.screenHeight - 17 - 18 + 1 - 30 + 1 - 36 + 1, DataReader.screenWidth / 3, 36);
      GameCanvas.drawTextById(graphics, 44, DataReader.screenWidth - DataReader.screenWidth / 3 + 4, DataReader.screenHeight - 17 - 18 + 1 - 30 + 1 - 36 + 1 + 4, 20);
      GameCanvas.drawTextById(graphics, 43, DataReader.screenWidth - DataReader.screenWidth / 3 + 4, DataReader.screenHeight - 17 - 18 + 1 - 30 + 1 - 36 + 1 + 4 + 10, 20);
      // Label 45 is swapped for 46 when it would not fit next to the gold figure in a box whose
      // inner width is screenWidth / 3 - 8.
      int goldLabel = 45;
      if (DataReader.textWidthId(45) + DataReader.textWidth(DataReader.encode("" + GameCanvas.playerData.gold)) > DataReader.screenWidth / 3 - 8) {
         goldLabel = 46;
      }
      GameCanvas.drawTextById(graphics, goldLabel, DataReader.screenWidth - DataReader.screenWidth / 3 + 4, DataReader.screenHeight - 17 - 18 + 1 - 30 + 1 - 36 + 1 + 4 + 20, 20);
      GameCanvas.drawText(graphics, "" + GameCanvas.playerData.steps,
            DataReader.screenWidth - DataReader.screenWidth / 3 + 4 + (DataReader.screenWidth / 3 - 8), DataReader.screenHeight - 17 - 18 + 1 - 30 + 1 - 36 + 1 + 4, 24);
      GameCanvas.drawText(graphics, GameCanvas.formatTime(GameCanvas.playerData.playTime),
            DataReader.screenWidth - DataReader.screenWidth / 3 + 4 + (DataReader.screenWidth / 3 - 8), DataReader.screenHeight - 17 - 18 + 1 - 30 + 1 - 36 + 1 + 4 + 10, 24);
      GameCanvas.drawText(graphics, "" + GameCanvas.playerData.gold,
            DataReader.screenWidth - DataReader.screenWidth / 3 + 4 + (DataReader.screenWidth / 3 - 8), DataReader.screenHeight - 17 - 18 + 1 - 30 + 1 - 36 + 1 + 4 + 20, 24);
      mainMenu.paint(graphics);
      DataReader.drawWrapped(graphics, GameCanvas.playerData.locationText, 4, DataReader.screenHeight - 17 - 18 + 1, DataReader.screenWidth - 8, 18, 0, 3);
      for (int slot = 0; slot < 4; slot++) {
         if (GameCanvas.playerData.eventFlags[slotKeyIndices[slot]]) {
            GameCanvas.cursorSprite.paletteOverride = slot;
         } else {
            GameCanvas.cursorSprite.paletteOverride = 4;
         }
         // The icons are centred in the box. With screenWidth 176, the spare width 176 / 3 - 8 -
         // 36 = 14 gives a step of 14 / 5 + 9 = 11 and an indent of (14 - 6) / 2 = 4, so the icons
         // start at x 126, 137, 148 and 159.
         GameCanvas.cursorSprite.paint(graphics, 0,
               DataReader.screenWidth - DataReader.screenWidth / 3 + 4
               + (DataReader.screenWidth / 3 - 8 - 36 - 3 * ((DataReader.screenWidth / 3 - 8 - 36) / 5)) / 2
               + slot * ((DataReader.screenWidth / 3 - 8 - 36) / 5 + 9),
               DataReader.screenHeight - 17 - 18 + 1 - 30 + 1 + 15 - 10, 0);
         // The palette override is reset so other uses of cursorSprite draw with their own
         // colours.
         GameCanvas.cursorSprite.paletteOverride = -1;
         paintUnitRow(graphics, slot, rowParts);
      }
      paintScrollArrows(graphics, false);
      GameCanvas.repaintNeeded = false;
   }

   /**
    * Draws the cursor for a member row only when the row is inside the scroll window; y is 17
    * pixels below the row's name line.
    */
   private static void paintCursor(Graphics graphics, int memberIndex, int offsetX, int offsetY) {
      if (memberIndex >= scrollTop && memberIndex < scrollTop + visibleRows) {
         int row = memberIndex - scrollTop;
         GameCanvas.cursorSprite.paintAtPosition(graphics, 0, 4 + offsetX, 4 + row * rowHeight + 10 + 7 + offsetY);
      }
   }

   // parts: bit 1 draws the sprite, bit 2 the texts, bit 4 the status marker
   private static void paintUnitRow(Graphics graphics, int memberIndex, int parts) {
      // Rows outside the scroll window draw nothing. From y = 4 + row * rowHeight the lines sit 10
      // pixels apart: name and job, then level and HP, then the eight point pairs in two lines of
      // four, 18 pixels apart.
      if (memberIndex >= scrollTop && memberIndex < scrollTop + visibleRows) {
         int row = memberIndex - scrollTop;
         if ((parts & 2) != 0) {
            GameCanvas.drawText(graphics, GameCanvas.getString(26 + GameCanvas.playerData.members[memberIndex].job), 45, 4 + row * rowHeight, 20);
            GameCanvas.drawText(graphics, GameCanvas.getString(41) + GameCanvas.playerData.members[memberIndex].level, 33, 4 + row * rowHeight + 10, 20);
            DataReader.drawBytes(graphics, GameCanvas.playerData.members[memberIndex].name, 4, 4 + row * rowHeight, 20);
            GameCanvas.drawTextById(graphics, 40, 64, 4 + row * rowHeight + 10, 20);
            GameCanvas.drawText(graphics, GameCanvas.playerData.members[memberIndex].hp + "/" + GameCanvas.playerData.members[memberIndex].maxHp,
                  77, 4 + row * rowHeight + 10, 20);
            GameCanvas.drawTextById(graphics, 42, 33, 4 + row * rowHeight + 20, 20);
            for (int level = 0; level < 4; level++) {
               GameCanvas.drawText(graphics,
                     GameCanvas.playerData.members[memberIndex].points[level] + "/" + GameCanvas.playerData.members[memberIndex].maxPoints[level],
                     46 + level * 18, 4 + row * rowHeight + 20, 20);
               GameCanvas.drawText(graphics,
                     GameCanvas.playerData.members[memberIndex].points[level + 4] + "/" + GameCanvas.playerData.members[memberIndex].maxPoints[level + 4],
                     46 + level * 18, 4 + row * rowHeight + 30, 20);
            }
         }
         if ((parts & 1) != 0) {
            GameCanvas.sheetCache[GameCanvas.playerData.members[memberIndex].spriteIndex].paintAnimatedAt(graphics, memberFrames[memberIndex], 0, 13,
                  4 + row * rowHeight + 10, true);
         }
         if ((parts & 4) != 0 && (GameCanvas.playerData.members[memberIndex].status & 4) != 0) {
            GameCanvas.cursorSprite.paintAtPosition(graphics, 18 + cursorFrameIndex % 10 / 5, 5, row * rowHeight + 10 + 5);
         }
      }
   }

   /**
    * Keeps focusIndex inside the window. The top is first limited to 4 - visibleRows, then moved
    * up or down to reach the focus. With 3 rows, focus 3 and top 0, the top becomes 3 - 2 = 1. A
    * changed top requests a static redraw, since the rows are drawn in the back buffer.
    */
   private static void clampScroll() {
      if (visibleRows == 4) {
         scrollTop = 0;
         return;
      }
      int previousTop = scrollTop;
      if (scrollTop > 4 - visibleRows) {
         scrollTop = 4 - visibleRows;
      }
      if (focusIndex < scrollTop) {
         scrollTop = focusIndex;
      }
      if (focusIndex > scrollTop + (visibleRows - 1)) {
         scrollTop = focusIndex - (visibleRows - 1);
      }
      if (scrollTop != previousTop) {
         needsRedraw = true;
      }
   }

   /**
    * The arrows show only when rows scroll. highlighted uses cells 16 and 15, otherwise 31 and 30;
    * they sit at the top and bottom of the list panel's right edge.
    */
   private static void paintScrollArrows(Graphics graphics, boolean highlighted) {
      if (visibleRows == 4) {
         return;
      }
      int offset = 0;
      if (!highlighted) {
         offset = 15;
      }
      GameCanvas.arrowSprite.paintCells(graphics, 16 + offset, DataReader.screenWidth - DataReader.screenWidth / 3 + 3 - 6 - 3, 0, 0, false);
      GameCanvas.arrowSprite.paintCells(graphics, 15 + offset, DataReader.screenWidth - DataReader.screenWidth / 3 + 3 - 6 - 3, listHeight - 5, 0, false);
   }

   /**
    * Lays out the member list for the menu pages, then builds the eight-row main list from fixed
    * text ids in the top right third, above the info boxes. handleMenuChoice maps the row index
    * returned by handleKeys to states.
    */
   private static void initMainMenu() {
      layoutScreen(DataReader.screenHeight - 17 - 18 + 1 + 1);
      byte[][] labels = new byte[8][];
      labels[0] = DataReader.getText(49);
      labels[1] = DataReader.getText(50);
      labels[2] = DataReader.getText(108);
      labels[3] = DataReader.getText(109);
      labels[4] = DataReader.getText(110);
      labels[5] = DataReader.getText(275);
      labels[6] = DataReader.getText(276);
      labels[7] = DataReader.getText(104);
      mainMenu = new Menu();
      mainMenu.bindStorage(0);
      mainMenu.setContent(DataReader.screenWidth - DataReader.screenWidth / 3, 0, DataReader.screenWidth / 3,
            DataReader.screenHeight - 17 - 18 + 1 - 30 + 1 - 36 + 1 + 1, true, labels, null);
      mainMenu.rowsVisible = 0;
      mainMenu.relayout();
      mainMenu.focused = true;
      mainMenu.adjustCentering(true, false);
   }

   /**
    * Fits the four member rows into height - 8 pixels. When a quarter of that is above 40, all
    * four rows show; otherwise as many 40-pixel rows as fit are shown, stretched to fill the
    * space. Example: height 175 gives 41 per row and 4 rows, while height 163 gives 38, so 155 /
    * 40 = 3 rows of 51. Scrolling is clamped afterwards.
    */
   private static void layoutScreen(int height) {
      listHeight = height;
      visibleRows = 4;
      rowHeight = (height - 8) / 4;
      if (rowHeight <= 40) {
         visibleRows = (height - 8) / 40;
         rowHeight = (height - 8) / visibleRows;
      }
      clampScroll();
   }

   /**
    * Draws the skill page header: the text 50 box at the right, the name, HP with max HP padded to
    * three characters, job and level beside them, and the sprite vertically centred on y 35. The
    * sprite height is kept in spriteHeight for the marker that paint draws.
    */
   private static void paintUnitHeader(Graphics graphics, int memberIndex) {
      PartyMember member = GameCanvas.playerData.members[memberIndex];
      GameCanvas.drawPanelFrame(graphics, DataReader.screenWidth - (DataReader.screenWidth - (5 * DataReader.screenWidth >> 3)), 0,
            DataReader.screenWidth - (5 * DataReader.screenWidth >> 3), 20);
      GameCanvas.drawPanelFrame(graphics, 0, 20, DataReader.screenWidth, 30);
      GameCanvas.drawTextById(graphics, 50, DataReader.screenWidth - (DataReader.screenWidth - (5 * DataReader.screenWidth >> 3))
            + (DataReader.screenWidth - (5 * DataReader.screenWidth >> 3)) / 2, 10, 3);
      DataReader.drawBytes(graphics, member.name, DataReader.screenWidth / 2 + 5 - 3 - 50, 26, 4);
      GameCanvas.drawTextById(graphics, 40, DataReader.screenWidth / 2 + 5 - 3 - 50, 36, 4);
      String maxHpText;
      // left-pad to three characters
      for (maxHpText = "" + member.maxHp; maxHpText.length() < 3; maxHpText = " " + maxHpText) {
      }
      GameCanvas.drawText(graphics, member.hp + "/" + maxHpText, DataReader.screenWidth / 2 + 5 - 3, 36, 8);
      GameCanvas.drawTextById(graphics, 26 + member.job, DataReader.screenWidth / 2 + 5 + 3, 36, 4);
      GameCanvas.drawText(graphics, GameCanvas.getString(41) + member.level, DataReader.screenWidth / 2 + 5 + 3, 26, 4);
      spriteHeight = GameCanvas.sheetCache[member.spriteIndex].getFrameHeight(memberFrames[memberIndex], 0);
      GameCanvas.sheetCache[member.spriteIndex].paintAnimatedAt(graphics, memberFrames[memberIndex], 0, 17, 35 - spriteHeight / 2, true);
      GameCanvas.drawPanelFrameColor(graphics, 0, DataReader.screenHeight - 17 - 28, DataReader.screenWidth, 28, 658100);
   }

   /**
    * Clear prompt layer: the header, then the skill's name (576 + 2 * id) and text 133 in the
    * panel under the one-row skill menu.
    */
   private static void paintSkillClearPanel(Graphics graphics, int memberIndex) {
      paintUnitHeader(graphics, memberIndex);
      GameCanvas.drawPanelFrame(graphics, 0, 78, DataReader.screenWidth, DataReader.screenHeight - 17 - 28 - 78);
      GameCanvas.drawTextByIdDefault(graphics, 576 + 2 * GameCanvas.activeSkill, 20, 88);
      GameCanvas.drawTextByIdDefault(graphics, 133, 20, 108);
   }

   /**
    * Creates only the skill menus that are missing. The grid holds 8 rows of 3 cells (24), and the
    * row menu holds 1 row of 3 for the clear prompt. The tabs use texts 129 and 132 and the prompt
    * uses 38 and 39; in state 15, row 0 of the prompt clears the cell.
    */
   private static void ensureSkillMenus() {
      if (skillTabMenu == null) {
         skillTabMenu = new Menu();
         skillTabMenu.setContent(0, 0, 5 * DataReader.screenWidth >> 3, 20, true, null, null);
         skillTabMenu.cellTexts = new byte[][]{DataReader.getText(129), DataReader.getText(132)};
      }
      if (skillGridMenu == null) {
         skillGridMenu = new Menu();
         skillGridMenu.setContent(0, 50, DataReader.screenWidth, DataReader.screenHeight - 17 - 28 - 50, true, null, null);
         skillGridMenu.rowLabels = new byte[8][];
         skillGridMenu.cellTexts = new byte[24][];
         skillGridMenu.iconIds = new int[24];
         skillGridMenu.cellColors = new int[24];
      }
      if (clearConfirmMenu == null) {
         clearConfirmMenu = new Menu();
         clearConfirmMenu.setContent(DataReader.screenWidth - 50, 78, 50, 35, true, null, null);
         clearConfirmMenu.cellTexts = new byte[][]{DataReader.getText(38), DataReader.getText(39)};
      }
      if (skillRowMenu == null) {
         skillRowMenu = new Menu();
         skillRowMenu.setContent(0, 50, DataReader.screenWidth, 28, true, null, null);
         skillRowMenu.rowLabels = new byte[1][];
         skillRowMenu.cellTexts = new byte[3][];
         skillRowMenu.iconIds = new int[3];
         skillRowMenu.cellColors = new int[3];
      }
   }

   /**
    * Sets bounds and columns. The tab row is always set; then either the full grid is set, or, in
    * mode 15, the single row and the prompt to its right.
    */
   private static void layoutSkillMenuBounds(int mode) {
      skillTabMenu.setBounds(0, 0, 5 * DataReader.screenWidth >> 3, 20);
      skillTabMenu.columns = 2;
      if (mode != 15) {
         skillGridMenu.setBounds(0, 50, DataReader.screenWidth, DataReader.screenHeight - 17 - 28 - 50);
         skillGridMenu.extraPadding = 30;
         skillGridMenu.indented = true;
         skillGridMenu.columns = 3;
      } else {
         skillRowMenu.setBounds(0, 50, DataReader.screenWidth, 28);
         skillRowMenu.extraPadding = 30;
         skillRowMenu.indented = true;
         skillRowMenu.columns = 3;
         clearConfirmMenu.setBounds(DataReader.screenWidth - 50, 78, 50, 35);
         clearConfirmMenu.columns = 1;
      }
   }

   /**
    * Mode 15 shows only the grid row being cleared; the grid's getRow picks which of the member's
    * rows fills skillRowMenu.
    */
   private static void fillSkillMenus(int mode) {
      if (mode != 15) {
         fillSkillMenu(skillGridMenu, 0, 8, selectedIndex);
         // Cells are greyed only on the use tab (skillTabMenu row 0). The second tab can act on
         // any cell.
         fillFlags(skillGridMenu, 0, 8, selectedIndex, skillTabMenu.selected == 0);
         return;
      }
      int row = skillGridMenu.getRow();
      fillSkillMenu(skillRowMenu, row, row + 1, selectedIndex);
      fillFlags(skillRowMenu, row, row + 1, selectedIndex, false);
   }

   private static void resetSkillMenus(int mode) {
      skillTabMenu.columns = 2;
      skillTabMenu.rowsVisible = 0;
      skillTabMenu.rowHeight = 0;
      skillTabMenu.relayout();
      if (mode != 15) {
         skillGridMenu.rowsVisible = 0;
         skillGridMenu.rowHeight = 0;
         skillGridMenu.relayout();
         return;
      }
      skillRowMenu.rowsVisible = 0;
      skillRowMenu.rowHeight = 0;
      skillRowMenu.relayout();
      clearConfirmMenu.rowsVisible = 0;
      clearConfirmMenu.rowHeight = 0;
      clearConfirmMenu.relayout();
      clearConfirmMenu.adjustCentering(true, true);
   }

   /**
    * Bounds are set before the reset calls relayout.
    */
   private static void layoutSkillMenus(int mode) {
      layoutSkillMenuBounds(mode);
      resetSkillMenus(mode);
   }

   private static void resetSkillFlags() {
      skillGridMenu.focused = false;
      skillGridMenu.markerIndex = -1;
      skillTabMenu.focused = false;
      skillTabMenu.markerIndex = -1;
   }

   /**
    * Fills three cells per skill row from firstRow up to endRow. Each cell gets the name text 576
    * + 2 * id and icon 13 for ids 1 to 32, 14 for 33 and up, or none for 0. rowLabels is indexed
    * by cell / 3, so the first filled row lands at label 0. A label reads like L3 2/5 for row
    * index 2 with 2 of 5 points.
    */
   private static void fillSkillMenu(Menu menu, int firstRow, int endRow, int memberIndex) {
      int cell = 0;
      for (int row = firstRow; row < endRow; row++) {
         menu.rowLabels[cell / 3] = DataReader.encode("L" + (row + 1) + " " + GameCanvas.playerData.members[memberIndex].points[row]
               + "/" + GameCanvas.playerData.members[memberIndex].maxPoints[row]);
         for (int column = 0; column < 3; column++) {
            byte skillId = GameCanvas.playerData.members[memberIndex].skills[row][column];
            menu.cellTexts[cell] = DataReader.getText(576 + 2 * skillId);
            if (skillId >= 1 && skillId < 33) {
               menu.iconIds[cell] = 13;
            } else if (skillId >= 33) {
               menu.iconIds[cell] = 14;
            } else {
               menu.iconIds[cell] = -1;
            }
            cell++;
         }
      }
   }

   /**
    * Colours each cell 1 when disableUnusable is set and any of these hold: the row has no points,
    * the skill is 22 or 51 on map 0, or spellTable column 0 is 2. Otherwise the colour is 0. It
    * writes the same row labels as fillSkillMenu.
    */
   private static void fillFlags(Menu menu, int firstRow, int endRow, int memberIndex, boolean disableUnusable) {
      int cell = 0;
      for (int row = firstRow; row < endRow; row++) {
         menu.rowLabels[cell / 3] = DataReader.encode("L" + (row + 1) + " " + GameCanvas.playerData.members[memberIndex].points[row]
               + "/" + GameCanvas.playerData.members[memberIndex].maxPoints[row]);
         for (int column = 0; column < 3; column++) {
            byte skillId = GameCanvas.playerData.members[memberIndex].skills[row][column];
            if (disableUnusable && (GameCanvas.playerData.members[memberIndex].points[row] == 0
                  || GameCanvas.playerData.mapId == 0 && (skillId == 22 || skillId == 51)
                  || GameCanvas.spellTable[skillId][0] == 2)) {
               menu.cellColors[cell] = 1;
            } else {
               menu.cellColors[cell] = 0;
            }
            cell++;
         }
      }
   }

   /**
    * Equipment header: the text 108 box at the top right, a frame down to the candidate area, the
    * name and job at y 25, HP (max padded to three characters) and level at the left, and the
    * sprite.
    */
   private static void paintEquipHeader(Graphics graphics, int memberIndex) {
      GameCanvas.drawPanelFrame(graphics, DataReader.screenWidth - (DataReader.screenWidth - (3 * DataReader.screenWidth >> 2)), 0,
            DataReader.screenWidth - (3 * DataReader.screenWidth >> 2), 20);
      GameCanvas.drawTextById(graphics, 108, DataReader.screenWidth - (DataReader.screenWidth - (3 * DataReader.screenWidth >> 2))
            + (DataReader.screenWidth - (3 * DataReader.screenWidth >> 2)) / 2, 10, 3);
      PartyMember member = GameCanvas.playerData.members[memberIndex];
      GameCanvas.drawPanelFrame(graphics, 0, 20, DataReader.screenWidth, DataReader.screenHeight - 17 - 28 - 48 - 20);
      DataReader.drawBytes(graphics, member.name, DataReader.screenWidth / 2 - 5, 25, 24);
      GameCanvas.drawTextById(graphics, 26 + member.job, DataReader.screenWidth / 2 + 5, 25, 20);
      String maxHpText;
      // left-pad to three characters
      for (maxHpText = "" + member.maxHp; maxHpText.length() < 3; maxHpText = " " + maxHpText) {
      }
      GameCanvas.drawText(graphics, GameCanvas.getString(40) + " " + member.hp + "/" + maxHpText, 4, 52, 20);
      GameCanvas.drawText(graphics, GameCanvas.getString(41) + member.level, 4, 62, 20);
      GameCanvas.sheetCache[member.spriteIndex].paintAnimatedAt(graphics, memberFrames[memberIndex], 0, 20, 25, true);
   }

   /**
    * Creates the equipment menus that are missing. The commands use texts 108, 135 and 136, and
    * update uses rows 0, 1 and 2 for picking, automatic equip and removing. The five-slot list,
    * labelled 124 to 128, sits beside the sprite, and the candidate list sits left of the stat
    * table.
    */
   private static void ensureEquipMenus() {
      if (equipCommandMenu == null) {
         equipCommandMenu = new Menu();
         equipCommandMenu.setContent(0, 0, 3 * DataReader.screenWidth >> 2, 20, true, null, null);
         equipCommandMenu.cellTexts = new byte[][]{DataReader.getText(108), DataReader.getText(135), DataReader.getText(136)};
      }
      if (equipSlotMenu == null) {
         equipSlotMenu = new Menu();
         equipSlotMenu.setContent(56, 52, DataReader.screenWidth - 56, 20 + (DataReader.screenHeight - 17 - 28 - 48 - 20) - 52 - 4, false,
               null, null);
         equipSlotMenu.rowLabels = new byte[5][];
         equipSlotMenu.cellTexts = new byte[5][];
         equipSlotMenu.iconIds = new int[5];
         byte[][] slotNames = equipSlotMenu.rowLabels;
         slotNames[0] = DataReader.getText(124);
         slotNames[1] = DataReader.getText(125);
         slotNames[2] = DataReader.getText(126);
         slotNames[3] = DataReader.getText(127);
         slotNames[4] = DataReader.getText(128);
      }
      if (candidateMenu == null) {
         candidateMenu = new Menu();
         candidateMenu.setContent(0, DataReader.screenHeight - 17 - 28 - 48, DataReader.screenWidth - 2 * DataReader.screenWidth / 5, 48, true,
               null, null);
      }
   }

   private static void layoutEquipMenus() {
      equipCommandMenu.setBounds(0, 0, 3 * DataReader.screenWidth >> 2, 20);
      equipCommandMenu.columns = 3;
      equipSlotMenu.setBounds(56, 52, DataReader.screenWidth - 56, 20 + (DataReader.screenHeight - 17 - 28 - 48 - 20) - 52 - 4);
      equipSlotMenu.extraPadding = 20;
      equipSlotMenu.rowsVisible = 0;
      equipSlotMenu.rowHeight = 10;
      equipSlotMenu.columns = 1;
      candidateMenu.setBounds(0, DataReader.screenHeight - 17 - 28 - 48, DataReader.screenWidth - 2 * DataReader.screenWidth / 5, 48);
      candidateMenu.columns = 1;
      candidateMenu.rowsVisible = 0;
      candidateMenu.rowHeight = 10;
   }

   /**
    * Fills the current attack, accuracy, defense and evasion with a trailing *, then the preview
    * column. In the slot list with the remove command, it previews the slot left empty; in the
    * candidate list, it previews the highlighted item; elsewhere the preview is blank.
    */
   private static void fillStatTexts(int mode) {
      statValues[0] = GameCanvas.getAttack(selectedIndex) + "*";
      statValues[1] = GameCanvas.getAccuracy(selectedIndex) + "*";
      statValues[2] = GameCanvas.getDefense(selectedIndex) + "*";
      statValues[3] = GameCanvas.getEvasion(selectedIndex) + "*";
      if (mode == 19 && equipCommandMenu.selected == 2) {
         computeStatDeltas(selectedIndex, equipSlotMenu.selected, -1);
         return;
      }
      if (mode == 20) {
         computeStatDeltas(selectedIndex, equipSlotMenu.selected, candidateMenu.selected);
         return;
      }
      enhancePreviewText[0] = "";
      enhancePreviewText[1] = "";
      enhancePreviewText[2] = "";
      enhancePreviewText[3] = "";
   }

   /**
    * Slot labels use text 347 + 2 * id, with weapon + 7 and armour + 48. An empty slot (0) gets no
    * icon.
    */
   private static void fillEquipSlotMenu() {
      byte[][] labels = equipSlotMenu.cellTexts;
      PartyMember member = GameCanvas.playerData.members[selectedIndex];
      labels[0] = DataReader.getText(347 + 2 * (member.weapon + 7));
      labels[1] = DataReader.getText(347 + 2 * (member.head + 48));
      labels[2] = DataReader.getText(347 + 2 * (member.hands + 48));
      labels[3] = DataReader.getText(347 + 2 * (member.body + 48));
      labels[4] = DataReader.getText(347 + 2 * (member.accessory + 48));
      int[] icons = equipSlotMenu.iconIds;
      icons[0] = member.weapon == 0 ? -1 : GameCanvas.itemTable[member.weapon + 7][2];
      icons[1] = member.head == 0 ? -1 : GameCanvas.itemTable[member.head + 48][2];
      icons[2] = member.hands == 0 ? -1 : GameCanvas.itemTable[member.hands + 48][2];
      icons[3] = member.body == 0 ? -1 : GameCanvas.itemTable[member.body + 48][2];
      icons[4] = member.accessory == 0 ? -1 : GameCanvas.itemTable[member.accessory + 48][2];
   }

   /**
    * Outside state 20 the candidate list is emptied, so it has texts only while a candidate is
    * being chosen.
    */
   private static void updateCandidateMenu(int mode) {
      if (mode == 20) {
         fillCandidateMenu();
         return;
      }
      candidateMenu.iconIds = null;
      candidateMenu.cellTexts = null;
   }

   /**
    * Relays out the three equipment menus with row height 10 for the two lists; the candidate list
    * uses computeLayout rather than relayout.
    */
   private static void resetEquipMenus() {
      equipCommandMenu.columns = 3;
      equipCommandMenu.rowsVisible = 0;
      equipCommandMenu.rowHeight = 0;
      equipCommandMenu.relayout();
      equipCommandMenu.computeColumnOffsets();
      equipSlotMenu.rowsVisible = 0;
      equipSlotMenu.rowHeight = 10;
      equipSlotMenu.relayout();
      candidateMenu.rowsVisible = 0;
      candidateMenu.rowHeight = 10;
      candidateMenu.computeLayout(false);
   }

   /**
    * Refreshes everything that depends on selectedIndex: the stats, the slot labels and the
    * candidate list.
    */
   private static void fillEquipMenus(int mode) {
      fillStatTexts(mode);
      fillEquipSlotMenu();
      updateCandidateMenu(mode);
   }

   private static void layoutAndResetEquipMenus() {
      layoutEquipMenus();
      resetEquipMenus();
   }

   private static void resetEquipFlags() {
      candidateMenu.focused = false;
      candidateMenu.markerIndex = -1;
      equipSlotMenu.focused = false;
      equipSlotMenu.markerIndex = -1;
      equipCommandMenu.focused = false;
      equipCommandMenu.markerIndex = -1;
   }

   /**
    * Draws four rows 10 pixels apart: the label at the left, the current value right-aligned at
    * middle, and the preview right-aligned at the right edge in its colour. With screenWidth 176
    * the panel is 70 wide, left is 110, right is 172 and middle is 110 + 20 + 42 / 2 = 151.
    */
   private static void paintStatTable(Graphics graphics) {
      int textY = DataReader.screenHeight - 17 - 28 - 48 + 4;
      int panelY = DataReader.screenHeight - 17 - 28 - 48;
      GameCanvas.drawPanelFrame(graphics, DataReader.screenWidth - 2 * DataReader.screenWidth / 5, panelY, 2 * DataReader.screenWidth / 5, 48);
      int left = DataReader.screenWidth - 2 * DataReader.screenWidth / 5 + 4;
      int right = DataReader.screenWidth - 2 * DataReader.screenWidth / 5 + 2 * DataReader.screenWidth / 5 - 4;
      int middle = left + 20 + (right - left - 20) / 2;
      GameCanvas.drawTextByIdDefault(graphics, 120, left, textY);
      GameCanvas.drawTextByIdDefault(graphics, 121, left, textY + 10);
      GameCanvas.drawTextByIdDefault(graphics, 122, left, textY + 20);
      GameCanvas.drawTextByIdDefault(graphics, 123, left, textY + 30);
      for (int stat = 0; stat < 4; stat++) {
         DataReader.setTextColor(0);
         GameCanvas.drawText(graphics, statValues[stat], middle, textY + stat * 10, 24);
         byte[] preview = DataReader.encode(enhancePreviewText[stat]);
         DataReader.setTextColor(enhancePreviewColor[stat]);
         DataReader.drawBytes(graphics, preview, right, textY + stat * 10, 24);
      }
      // The text colour is reset so later text draws in colour 0.
      DataReader.setTextColor(0);
   }

   /**
    * Draws the equipment page overlay. The slot list is drawn last, over the other parts. The
    * candidate description appears only when showDescription is set, as in state 20.
    */
   private static void paintEquipScreen(Graphics graphics, boolean showDescription) {
      equipCommandMenu.paint(graphics);
      candidateMenu.paint(graphics);
      paintStatTable(graphics);
      GameCanvas.drawPanelFrameColor(graphics, 0, DataReader.screenHeight - 17 - 28, DataReader.screenWidth, 28, 658100);
      // The candidate text is shown only while the selection is a valid index into equipCandidates.
      if (showDescription && equipCandidates != null && candidateMenu.selected >= 0 && candidateMenu.selected < equipCandidates.length) {
         DataReader.drawWrappedId(graphics, 348 + 2 * equipCandidates[candidateMenu.selected][0], 4, DataReader.screenHeight - 17 - 28,
               DataReader.screenWidth - 8, 28, 0, 6);
      }
      equipSlotMenu.paint(graphics);
   }

   // Colour 3 marks a worse value, colour 2 a better one.
   private static void computeStatDeltas(int memberIndex, int slot, int candidateIndex) {
      // candidateIndex -1 previews an empty slot: piece value 0 is passed to calcAttack and
      // calcAccuracy for the weapon, or to calcDefense and calcEvasion for armour. Only the two
      // stats of the slot's kind change; the other two repeat the current values in colour 0.
      // Example: attack 20 with a candidate giving 25 shows 25 in colour 2.
      short itemId = candidateIndex == -1 ? (short) -1 : equipCandidates[candidateIndex][0];
      int attack = GameCanvas.getAttack(memberIndex);
      int accuracy = GameCanvas.getAccuracy(memberIndex);
      int defense = GameCanvas.getDefense(memberIndex);
      int evasion = GameCanvas.getEvasion(memberIndex);
      int newAttack = attack;
      int newAccuracy = accuracy;
      int newDefense = defense;
      int newEvasion = evasion;
      int evasionColor = 0;
      int defenseColor = 0;
      int accuracyColor = 0;
      int attackColor = 0;
      if (slot == 0) {
         int weapon = itemId != -1 ? itemId - 7 : 0;
         newAttack = GameCanvas.calcAttack(memberIndex, (byte) weapon);
         newAccuracy = GameCanvas.calcAccuracy(memberIndex, (byte) weapon);
         attackColor = newAttack < attack ? 3 : newAttack > attack ? 2 : 0;
         accuracyColor = newAccuracy < accuracy ? 3 : newAccuracy > accuracy ? 2 : 0;
      } else {
         int armor = itemId != -1 ? itemId - 48 : 0;
         newDefense = GameCanvas.calcDefense(memberIndex, slot, (byte) armor);
         newEvasion = GameCanvas.calcEvasion(memberIndex, slot, (byte) armor);
         defenseColor = newDefense < defense ? 3 : newDefense > defense ? 2 : 0;
         evasionColor = newEvasion < evasion ? 3 : newEvasion > evasion ? 2 : 0;
      }
      enhancePreviewText[0] = newAttack + "";
      enhancePreviewColor[0] = attackColor;
      enhancePreviewText[1] = newAccuracy + "";
      enhancePreviewColor[1] = accuracyColor;
      enhancePreviewText[2] = newDefense + "";
      enhancePreviewColor[2] = defenseColor;
      enhancePreviewText[3] = newEvasion + "";
      enhancePreviewColor[3] = evasionColor;
   }

   /**
    * Builds one row per candidate, with the name text 347 + 2 * id and the icon from itemTable
    * column 2, where 255 means no icon.
    */
   private static void fillCandidateMenu() {
      byte[][] labels = new byte[equipCandidates.length][];
      int[] icons = new int[equipCandidates.length];
      for (int index = 0; index < equipCandidates.length; index++) {
         short itemId = equipCandidates[index][0];
         char icon = GameCanvas.itemTable[itemId][2];
         labels[index] = DataReader.getText(347 + 2 * itemId);
         icons[index] = icon != '\u00ff' ? (int) icon : -1;
      }
      candidateMenu.cellTexts = labels;
      candidateMenu.iconIds = icons;
   }
}
