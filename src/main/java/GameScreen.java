/*
 * Runs the title front end as a per-tick state machine: update reads keys and sets nextState, and
 * paint draws whatever state is current. Loading (states 0 and 1) calls advanceLoading once per
 * tick to load sprites, the data tables in loadGameData and the four save slots, then fades the
 * logo in and opens the main menu (24 and 25). From the menu, each choice branches to its own
 * screens: resume the suspended game (15 to 17), load a slot (13, 14, 16, 17), build a new party
 * (5, 6, 11, 12) with intro text (7, 9, 10), settings (29), help (26 to 28), the quit confirmation
 * (30) or special saves (31). Every path into play ends in state 18, which loads party sprites,
 * resets the new-party statics and makes update return 2. The screens share their data through
 * static fields, so screens that set fields must run before the screens that read them.
 */
import javax.microedition.lcdui.Graphics;

public final class GameScreen extends GameCanvas
{
    /**
     * Filled at loading step 6 and set to null in state 18. Cell 0 is drawn at the top centre of
     * the title and menu screens, and cell 1 at the bottom left of the menu.
     */
    public static SpriteSheet logo;
    /**
     * Alpha of the white veil over the logo in states 2 and 23, which starts at 254 and drops by 5
     * per tick. States 7 to 10 reuse it as the brightness of the blue fade-out, which starts at
     * 255 and drops by 6 per tick.
     */
    public static int fadeLevel;
    /**
     * Built once, on the first entry to state 24, and kept afterwards. Later entries only refresh
     * colours, bounds and selection.
     */
    public static Menu mainMenu;
    /**
     * Starts at 8 rows. It loses one row when DataReader.hasContinue is false and one more when
     * special saves are off.
     */
    public static int menuCount;
    public static int quitIndex;
    /**
     * Stays -1 when there is no continue row, so no menu index can match it.
     */
    public static int eraseContinueIndex;
    /**
     * When special saves are off, this index equals menuCount and so lies one past the last label.
     * For example, with continue it is 7 against 7 rows, and without continue it is 6 against 6.
     */
    public static int specialSavesIndex;
    /**
     * Holds two x,y points per party member, built by layoutPositions. The even index is the class
     * row and the odd index is the name row, and both points of a pair share the same y.
     */
    public static short[][] slotPositions = new short[8][2];
    /**
     * Holds one x,y point per class (six classes), computed in layoutPositions.
     */
    public static short[][] classPositions = new short[6][2];
    /**
     * Class id for each of the four party members; index k is member k.
     */
    public static short[] memberClasses = { 0, 1, 4, 5 };
    /**
     * Encoded name bytes for each member. The array is allocated when state 6 or 11 is first
     * entered.
     */
    public static byte[][] memberNames = null;
    /**
     * Maps each mapTiles index to the pack entry loaded into it, as used by loadGameData.
     */
    public static final int[] dataIndexes = { 7, 8, 6, 10, 9, 11 };
    /**
     * Recomputed on every entry to state 24 from slots 0 to 2. It greys out menu row 1 and blocks
     * loading when no slot holds a living leader.
     */
    public static boolean hasParty;
    /**
     * True when savedSlots[3] exists and its first member has nonzero hp. It controls menu row 0
     * in the same way hasParty controls row 1.
     */
    public static boolean hasSuspendedGame;
    /**
     * Paint draws visibleRows party rows, starting from member rowOffset modulo 4. layoutPositions
     * sets these to 4 and 0.
     */
    public static int visibleRows;
    public static int rowOffset;
    /**
     * Scroll window of the class list: visibleCount rows, starting at class firstVisible, each
     * rowHeight pixels tall.
     */
    public static int visibleCount;
    public static int firstVisible;
    public static int rowHeight;
    public static int rowOffsetY;
    /**
     * Encoded form of the name being typed; nameWidth is its pixel width, used to centre it in
     * drawNameEntry.
     */
    public static byte[] textBytes;
    /**
     * Six-character edit buffer. nameCursor indexes the last character in use, and editIndex is
     * the member whose name is being edited.
     */
    public static char[] inputChars;
    public static int nameWidth;
    public static int nameCursor;
    public static int editIndex;
    /**
     * Letter range the cursor character cycles through. It is uppercase at position 0 and
     * lowercase everywhere else.
     */
    public static char firstChar;
    public static char lastChar;
    /**
     * Built anew each time the special saves row is chosen.
     */
    public static Menu specialSavesMenu;
    /**
     * Row labels for the special saves menu. The chosen row index becomes pendingSlot in state 31.
     */
    public static String[] specialSaveNames;
    /**
     * Set by paint the first time the blinking prompt appears in state 23. Update accepts the
     * start key only after that.
     */
    public static boolean pressStartShown;
    /**
     * A 64x64 ARGB tile that drawTiledRgb stamps repeatedly. bufferColor is the colour it
     * currently holds, and it is reset to -1 whenever the buffer is allocated so the next call
     * refills it.
     */
    public static int[] pixelBuffer;
    public static int bufferColor;
    /**
     * Loading step, run by advanceLoading.
     */
    public static int initStep;
    /**
     * Row positions of the list shown now and of the slot list while the class list is open.
     */
    public short[][] currentPositions;
    /**
     * The slot list and its selected row, remembered while the class list is open. savedPositions
     * is non-null only during that time, and paint uses that to draw the blinking marker.
     */
    public short[][] savedPositions;
    public int savedIndex;
    /**
     * The save slot shown or chosen on the load screens, and the state Back returns to.
     */
    public static int loadSlotIndex;
    /**
     * Copied from loadSlotIndex when the confirmation's first row is accepted in state 17.
     */
    public static int chosenSlot;
    public int backState;
    /**
     * Cleared each time state 24 runs.
     */
    public static GameState2 specialSlot;

    static
    {
        String[] sceneNames = { "C1-CORNELIA1", "C1-CORNELIA2", "C1-KINGSBRIDGE", "C1-MATOYAPRAVOKA", "C1-MATOYASCAVE",
                "C1-PRAVOKA", "C2-AFTERMYSTICKEY", "C2-ALDISEA", "C2-CHAOSSHRINEGETITEMS", "C2-CORNELIACASTLE3",
                "C2-DWARFCAVE2", "C2-DWARFCAVEAREA", "C2-ELFCASTLE", "C2-ELFCASTLE2", "C2-ELFLAND",
                "C2-MARSHCAVEAFTERBATTLES", "C2-MARSHCAVEAREA", "C2-MATOYASCAVE2", "C2-NORTHWESTCASTLE",
                "C3-EARTHCAVE1", "C3-EARTHCAVE1QUEST", "C3-EARTHCAVE2", "C3-MELMOND1", "C3-MELMOND2", "C3-MELMOND3",
                "C3-MELMONDAREA", "C3-SARDASCAVE", "C3-TITANSTUNNEL1", "C3-TITANSTUNNEL2", "C4-CRESCENTLAKE1",
                "C4-CRESCENTLAKE2", "C4-ELFLAND4", "C4-GURGUVOLCANO", "C4-GURGUVOLCANO1", "C4-ICECAVE1",
                "C4-ICECAVEAREA", "C4-RYUKHANDESERT", "C5-CARAVAN", "C5-CARDIAISLANDSCAVES1", "C5-CARDIAISLANDSCAVES2",
                "C5-GAIA1", "C5-GAIA2", "C5-LEFHEIN", "C5-ONRAC", "C5-ORDEAL", "C6-MELMONDV4", "C6-SEASHRINE1",
                "C6-SEASHRINE2", "C6-WATERFALL", "C7-CRESCENTLAKE", "C7-DWARFCAVE3", "C7-LEFEIN2", "C7-LUFENIA2",
                "C7-SKYCASTLE" };
        String[] checkpointNames = { "AFTERCROWN", "AFTER_YOU_OBTAIN_JOLT_TONIC", "AFTER_YOU_OBTAIN_MYSTIC_KEY",
                "AFTER_YOU_OBTAIN_ROZETA", "AFTER_YOU_OBTAIN_STAR_RUBY", "AFTER_YOU_OBTAIN_THE_CUBE", "BEFORE_AIR_SHIP",
                "BEFORE_FAIRY", "BEFORE_KRAKEN", "CORNELIA_BRIDGE", "CORNELIA_START", "CRESCENT_LAKE_V1",
                "EARTH_FIEND_IS_DEAD", "FIRE_FIEND_IS_DEAD", "NEARMARSHCAVE", "NEAR_ICE_CAVERN", "NEAR_MIRAGE_TOWER",
                "ONRAC_V1", "PRAVOKA", "TEMPLE_OF_FIENDS", "WATER_FIEND_IS_DEAD", "WIND_FIEND_IS_DEAD",
                "CHAOS_SHRINE-LICH", "CHAOS_SHRINE-MARILITH", "CHAOS_SHRINE-KRAKEN", "CHAOS_SHRINE-TIAMAT",
                "CHAOS_SHRINE-CHAOS" };
        // One label for each special save row, in menu order.
        specialSaveNames = new String[] { "CORNELIA V1", "BEFORE GARLAND", "BEFORE BRIDGE", "PRAVOKA V1", "ELFHEIM V1",
                "WESTERN KEEP V1", "MARSH CAVE V1", "WESTERN KEEP V2", "BEFORE JOLT TONIC", "BEFORE MYSTIC KEY",
                "BEFORE NITRO POWDER", "MOUNT DUERGAR V1", "MELMOND V1", "EARTH CAVE V1", "GIANTS CAVE V1",
                "BEFORE EARTH ROD", "EARTH CAVE V2", "BEFORE LICH NORM MODE CONTINUE", "MELMOND V2", "CRESCENT LAKE V1",
                "CITADEL OF TRIALS V1", "MOUNT GULG V1", "BEFORE MARILITH NORM MODE CONTINUE", "CAVERN OF ICE V1",
                "BEFORE LEVISTONE", "DRAGON CAVES V1", "GAIA V1", "CARAVAN", "ONRAC V1", "SUNKEN SHRINE V1 CONTINUE",
                "WATERFALL", "ONRAC V2", "SUNKEN SHRINE V2 CONTINUE", "BEFORE KRAKEN NORM MODE CONTINUE", "MELMOND V3",
                "LUFENIA V1", "MOUNT DUERGAR V2", "MIRAGE TOWER V1", "BEFORE TIAMAT NORM MODE CONTINUE",
                "CRESCENT LAKE V2", "CHAOS SHRINE PRESENT TRANSFORMATION", "BEFORE USING LUTE CONTINUE",
                "CHAOS SHRINE PAST2000", "BEFORE DEATH EYE CONTINUE", "BEFORE LICH HARD MODE CONTINUE",
                "BEFORE MARILITH HARD MODE CONTINUE", "BEFORE KRAKEN HARD MODE CONTINUE",
                "BEFORE TIAMAT HARD MODE CONTINUE", "BEFORE CHAOS CONTINUE" };
        // Marks pixelBuffer as not yet filled with a requested colour.
        bufferColor = -1;
    }

    /**
     * Scans slots 0 to 2 and keeps the living slot with the highest chapter. For example, chapters
     * 2, 5 and 5 with all leaders alive give index 2. When no slot qualifies, it returns 0.
     */
    private static int findBestSlot()
    {
        int best = 0;
        int bestChapter = 0;
        for (int i = 0; i < 3; i++)
            if ((savedSlots[i] != null) && (savedSlots[i].members[0].hp != 0) && (bestChapter <= savedSlots[i].chapter))
            {
                bestChapter = savedSlots[i].chapter;
                best = i;
            }
        return best;
    }

    /**
     * Opens pack "cp" and turns its entries into static tables. Each entry starts with a record
     * count read by readShort, followed by fixed-size records that are unpacked column by column.
     * The pack is closed before System.gc so the raw blocks can be collected.
     */
    private static void loadGameData()
    {
        DataReader.openPack("cp", 30, stageOffsets);

        byte[] block = DataReader.readEntry(0);
        int pos = 0;
        int count = DataReader.readShort(block, pos); pos += 2;
        itemTable = new char[count][3];
        for (int i = 0; i < count; i++)
        {
            // Each item record is 4 bytes: one short and then two unsigned bytes.
            itemTable[i][0] = (char)DataReader.readShort(block, pos); pos += 2;
            itemTable[i][1] = (char)(block[pos++] & 0xFF);
            itemTable[i][2] = (char)(block[pos++] & 0xFF);
        }
        block = DataReader.readEntry(1); pos = 0;
        count = DataReader.readShort(block, pos); pos += 2;
        // Each spell record is 13 bytes. The fields do not land in column order: the leading short
        // goes to column 10, the nine bytes go to columns 0, 1, 4, 2, 8, 5, 6, 7 and 3, and the
        // trailing short goes to column 9.
        spellTable = new char[count][11];
        for (int i = 0; i < count; i++)
        {
            spellTable[i][10] = (char)DataReader.readShort(block, pos); pos += 2;
            spellTable[i][0] = (char)(block[pos++] & 0xFF);
            spellTable[i][1] = (char)(block[pos++] & 0xFF);
            spellTable[i][4] = (char)(block[pos++] & 0xFF);
            spellTable[i][2] = (char)(block[pos++] & 0xFF);
            spellTable[i][8] = (char)(block[pos++] & 0xFF);
            spellTable[i][5] = (char)(block[pos++] & 0xFF);
            spellTable[i][6] = (char)(block[pos++] & 0xFF);
            spellTable[i][7] = (char)(block[pos++] & 0xFF);
            spellTable[i][3] = (char)(block[pos++] & 0xFF);
            spellTable[i][9] = (char)DataReader.readShort(block, pos); pos += 2;
        }
        block = DataReader.readEntry(2); pos = 0;
        count = DataReader.readShort(block, pos); pos += 2;
        // Each weapon record is 6 bytes: one short and then four unsigned bytes.
        weaponTable = new short[count][5];
        for (int i = 0; i < count; i++)
        {
            weaponTable[i][0] = (short)DataReader.readShort(block, pos); pos += 2;
            weaponTable[i][1] = (short)(block[pos++] & 0xFF);
            weaponTable[i][2] = (short)(block[pos++] & 0xFF);
            weaponTable[i][3] = (short)(block[pos++] & 0xFF);
            weaponTable[i][4] = (short)(block[pos++] & 0xFF);
        }
        block = DataReader.readEntry(3); pos = 0;
        count = DataReader.readShort(block, pos); pos += 2;
        // Each armor record is 9 bytes, with the single short stored in column 2.
        armorTable = new short[count][8];
        for (int i = 0; i < count; i++)
        {
            armorTable[i][0] = (short)(block[pos++] & 0xFF);
            armorTable[i][1] = (short)(block[pos++] & 0xFF);
            armorTable[i][2] = (short)DataReader.readShort(block, pos); pos += 2;
            armorTable[i][3] = (short)(block[pos++] & 0xFF);
            armorTable[i][4] = (short)(block[pos++] & 0xFF);
            armorTable[i][5] = (short)(block[pos++] & 0xFF);
            armorTable[i][6] = (short)(block[pos++] & 0xFF);
            armorTable[i][7] = (short)(block[pos++] & 0xFF);
        }
        // mapTiles[i] is filled from block dataIndexes[i], so the order of dataIndexes fixes
        // which table lands at which index. Index 0 reads block 7, index 2 reads block 6.
        for (int i = 0; i < dataIndexes.length; i++)
        {
            block = DataReader.readEntry(dataIndexes[i]); pos = 0;
            count = DataReader.readShort(block, pos); pos += 2;
            // Only five bytes per row are read; the sixth column is derived below.
            mapTiles[i] = new short[count][6];
            for (int j = 0; j < count; j++)
            {
                int nonZero = 0;
                for (int k = 0; k < 5; k++)
                {
                    mapTiles[i][j][k] = (short)(block[pos++] & 0xFF);
                    if (mapTiles[i][j][k] != 0)
                        nonZero++;
                }
                // last column holds the number of non-zero entries
                mapTiles[i][j][5] = (short)nonZero;
            }
        }
        block = DataReader.readEntry(12); pos = 0;
        count = DataReader.readShort(block, pos); pos += 2;
        // Glyph data is stored flat at 15 bytes per glyph, so glyph i starts at i * 15.
        fontData = new byte[count * 15];
        for (int i = 0; i < count; i++)
            for (int j = 0; j < 15; j++)
                fontData[i * 15 + j] = block[pos++];

        block = DataReader.readEntry(13); pos = 0;
        count = DataReader.readShort(block, pos); pos += 2;
        // Stored flat at 8 bytes per entry, so entry i starts at i * 8.
        fontHeight = new byte[count * 8];
        for (int i = 0; i < count; i++)
            for (int j = 0; j < 8; j++)
                fontHeight[i * 8 + j] = block[pos++];

        block = DataReader.readEntry(14); pos = 0;
        count = DataReader.readShort(block, pos); pos += 2;
        // Each entry is a pair of shorts (4 bytes).
        GameCanvas.cursorPos = new short[count][2];
        for (int i = 0; i < count; i++)
            for (int j = 0; j < 2; j++)
            {
                GameCanvas.cursorPos[i][j] = (short)DataReader.readShort(block, pos); pos += 2;
            }

        block = DataReader.readEntry(5); pos = 0;
        count = DataReader.readShort(block, pos); pos += 2;
        // Each entry is a 4-byte value read with readInt.
        expTable = new int[count];
        for (int i = 0; i < count; i++)
        {
            expTable[i] = DataReader.readInt(block, pos); pos += 4;
        }

        block = DataReader.readEntry(17); pos = 0;
        count = DataReader.readShort(block, pos); pos += 2;
        // Four unsigned bytes per entry; event rows below use two signed bytes.
        areaBounds = new short[count][4];
        for (int i = 0; i < count; i++)
            for (int j = 0; j < 4; j++)
                areaBounds[i][j] = (short)(block[pos++] & 0xFF);

        block = DataReader.readEntry(24); pos = 0;
        count = DataReader.readShort(block, pos); pos += 2;
        eventRows = new byte[count][2];
        for (int i = 0; i < count; i++)
            for (int j = 0; j < 2; j++)
                eventRows[i][j] = block[pos++];

        // Entry 25 is kept as the raw block, without a count header.
        jobStats = DataReader.readEntry(25);

        DataReader.closePack();
        System.gc();
    }

    /**
     * Advances one tick and returns -1 to stay on this screen, or 2 once state 18 has handed off
     * to play. Every state change goes through nextState, so a screen set up in one tick runs its
     * input handling from the next tick.
     */
    public final int update()
    {
        // While GameScreen3.cooldown runs, no state logic happens. applyStateChange fires exactly
        // once, on the last tick before the count reaches zero.
        if (GameScreen3.cooldown > 0)
        {
            if (GameScreen3.cooldown == 1)
                applyStateChange();
            GameScreen3.cooldown--;
            return -1;
        }
        // Reused as the chosen index in the menu states and as the slot number in states 15 and
        // 16.
        int dir = 0;
        // Every 10th tick, flag (0,20) is set in states past loading, except 10 and 18, and only
        // while musicOn.
        if (state >= 2 && state != 10 && state != 18 && musicOn)
        {
            if (DataReader.frameCount % 10 == 0 && !isSoundPlaying(0, 20))
                playSound(0, 20);
        }
        switch (state)
        {
            case 0:
                // state is the current state and nextState is the state requested for a later
                // frame. Nearly every branch sets nextState and returns -1, meaning "stay on this
                // screen".
                nextState = 1;
                DataReader.setReady(true);
                initStep = 0;
                return -1;
            case 1:
                // advanceLoading returns true only at step 20, so loading takes 21 ticks.
                // layoutPositions then runs inside beginFadeIn, before any list screen can be
                // drawn.
                if (advanceLoading()) { beginFadeIn(); nextState = 2; }
                return -1;
            case 2:
            case 23:
                if (state == 23 && fadeLevel <= 0 && DataReader.pressed(32L, 32L) && pressStartShown)
                {
                    fadeLevel = 0;
                    nextState = 24;
                    return -1;
                }
                // The veil falls from 254 to 0 in 51 ticks: after 50 ticks it is at 4, and the
                // next tick clamps it from -1 to 0.
                if (fadeLevel > 0) { fadeLevel -= 5; if (fadeLevel < 0) fadeLevel = 0; return -1; }
                // State 2 goes straight to the menu when the fade ends, while state 23 waits for
                // the start key handled above.
                if (state == 2) { nextState = 24; }
                return -1;
            case 3:
            case 4:
            case 8:
            default:
                return -1;
            case 5:
                setSoftKeys(149, 150);
                // A fresh game state for the party being built. initParty fills its members when
                // the party is confirmed.
                playerData = new GameState2();
                currentPositions = slotPositions;
                nextState = 6;
                return -1;
            case 6:
            case 11:
                // The default names are picked lazily on first entry and dropped in state 18. memberClasses
                // gets reset there too, so both stay in step.
                if (memberNames == null)
                {
                    memberNames = new byte[4][];
                    for (int i = 0; i < 4; i++)
                        memberNames[i] = pickDefaultName(memberClasses[i]);
                }
                // Back leaves the slot list for the main menu. In the class list it returns to the
                // slot list with the remembered row, leaving the class unchanged.
                if (DataReader.pressed(532480L, 532480L))
                {
                    playSound(1, 8);
                    if (state == 6)
                    {
                        nextState = 24;
                    }
                    else
                    {
                        currentPositions = savedPositions;
                        selectedRow = savedIndex;
                        savedPositions = null;
                        nextState = 6;
                    }
                    return -1;
                }
                // Key mask 1 commits the party, and initParty moves on to the intro text.
                if (DataReader.pressed(1L, 1L)) { initParty(); return -1; }
                if (DataReader.pressed(131076L, 131136L) || DataReader.pressed(32784L, 32772L))
                {
                    playSound(1, 0);
                    selectedRow--;
                    // Wraps from the first row to the last: row 7 in the slot list or row 5 in the
                    // class list.
                    if (selectedRow < 0) selectedRow = currentPositions.length - 1;
                    if (state == 11) clampScroll();
                    return -1;
                }
                if (DataReader.pressed(262400L, 262160L) || DataReader.pressed(65600L, 65792L))
                {
                    playSound(1, 0);
                    selectedRow++;
                    // Wraps past the last row back to row 0.
                    if (currentPositions.length <= selectedRow) selectedRow = 0;
                    if (state == 11) clampScroll();
                    return -1;
                }
                if (DataReader.pressed(20512L, 20512L))
                {
                    playSound(1, 1);
                    if (state == 6)
                    {
                        // Even rows in the slot list pick a class and odd rows edit the name.
                        // selectedRow / 2 is the party slot, so rows 4 and 5 both refer to slot 2.
                        if (selectedRow % 2 == 0)
                        {
                            savedPositions = currentPositions;
                            savedIndex = selectedRow;
                            selectedRow = 0;
                            firstVisible = 0;
                            // clampScroll must run with selectedRow and firstVisible already reset,
                            // so the class list opens scrolled to the top.
                            clampScroll();
                            currentPositions = classPositions;
                            nextState = 11;
                        }
                        else
                        {
                            // Odd rows map to their member, so row 3 edits member 1's name.
                            beginNameEntry(selectedRow / 2);
                        }
                        return -1;
                    }
                    // In the class list, selectedRow is the class id. The name image is regenerated
                    // only when the class actually changes, so a name the player typed survives
                    // re-picking the same class.
                    if (memberClasses[savedIndex / 2] != (short)selectedRow)
                    {
                        memberClasses[savedIndex / 2] = (short)selectedRow;
                        memberNames[savedIndex / 2] = pickDefaultName(memberClasses[savedIndex / 2]);
                    }
                    currentPositions = savedPositions;
                    selectedRow = savedIndex;
                    savedPositions = null;
                    nextState = 6;
                    return -1;
                }
                return -1;
            case 7:
                // Sets fadeLevel to full so that state 10 can fade out from it. The intro text is
                // read while bank 2 is open, and the bank is closed right after.
                setSoftKeys(153, 152);
                fadeLevel = 255;
                DataReader.openBank(2);
                typedText = DataReader.getText(344);
                DataReader.closeBank(2);
                startIntroText();
                nextState = 9;
                repaintNeeded = true;
                return -1;
            case 9:
                if (DataReader.pressed(20512L, 20512L))
                {
                    // Select finishes the screen once all text is shown; until then it advances
                    // the text.
                    if (isAllDone()) nextState = 10;
                    else advanceTypedText();
                }
                else if (rightSoftKey == 152 && DataReader.pressed(532480L, 532480L))
                {
                    nextState = 10;
                }
                else
                {
                    tickTypedText();
                }
                // Once isAllDone is true, the right-hand image is dropped and repaintNeeded forces a
                // full repaint on the next paint.
                if (rightSoftKey == 152 && isAllDone())
                {
                    setSoftKeys(153, -1);
                    repaintNeeded = true;
                }
                return -1;
            case 10:
                // Fades from 255 to 0 in 43 ticks: 42 steps leave 3, and the next step clamps to
                // 0.
                fadeLevel -= 6;
                if (fadeLevel <= 0)
                {
                    fadeLevel = 0;
                    // Frees the overlay tile before play starts.
                    pixelBuffer = null;
                    stopSound(0);
                    setSoftKeys(-1, -1);
                    clearTypedText();
                    nextState = 18;
                }
                return -1;
            case 12:
                handleNameInput();
                return -1;
            case 13:
                selectedRow = loadSlotIndex;
                initPanelFrame();
                confirmMode = false;
                showHeader = false;
                for (int i = 0; i < 3; i++)
                    setPanel(savedSlots[i], i + 1, i != 0);
                setTitleData(DataReader.getText(308));
                setTextLine(DataReader.getText(144), false);
                initPanelLayout();
                setPanelIndex(selectedRow);
                setSoftKeys(149, 150);
                nextState = 14;
                return -1;
            case 14:
                int choice;
                // getActiveIndex returns -2 for back and -1 while nothing is chosen. Any other
                // value confirms the row in selectedRow.
                switch (choice = getActiveIndex())
                {
                    default:
                        // A slot whose leader has 0 hp cannot be chosen: it plays sound 8 and
                        // stays on the list.
                        if (savedSlots[selectedRow].members[0].hp != 0)
                        {
                            playSound(1, 1);
                            loadSlotIndex = selectedRow;
                            playerData = savedSlots[loadSlotIndex];
                            // Marks the loaded state with save mode 0, which state 18 then checks
                            // when clearing positions.
                            playerData.saveMode = 0;
                            nextState = 16;
                            return -1;
                        }
                        playSound(1, 8);
                        return -1;
                    case -2:
                        playSound(1, 8);
                        nextState = 24;
                        return -1;
                    case -1:
                        selectedRow = getPanelIndex();
                        return -1;
                }
            case 15:
            case 16:
                setSoftKeys(149, 150);
                initPanelFrame();
                confirmMode = true;
                dir = -1;
                // dir is -1 for the suspended game (15), otherwise the 1-based slot number shown
                // beside it.
                if (state == 16) dir = loadSlotIndex + 1;
                setPanel(playerData, dir, false);

                if (state == 15)
                {
                    showHeader = true;
                    setTitleData(DataReader.getText(147));
                    // backState records which screen Back returns to: 25 from the suspended game, 13
                    // from the slot list.
                    backState = 25;
                }
                else
                {
                    showHeader = false;
                    setTitleData(DataReader.getText(308));
                    setTextLine(DataReader.getText(307), false);
                    backState = 13;
                }
                initPanelLayout();
                setPanelIndex(0);
                // Both the local row and the list start on row 1, so the cursor does not open on
                // row 0, the row that accepts.
                selectedRow = 1;
                confirmList.selected = 1;
                nextState = 17;
                return -1;
            case 17:
                switch (confirmList.handleKeys())
                {
                    default:
                        selectedRow = confirmList.selected;
                        // Only row 0 accepts and goes on to play; any other row goes back to
                        // backState.
                        if (selectedRow == 0)
                        {
                            chosenSlot = loadSlotIndex;
                            playSound(1, 1);
                            setSoftKeys(-1, -1);
                            nextState = 18;
                            return -1;
                        }
                        playSound(1, 8);
                        nextState = backState;
                        return -1;
                    case -2:
                        playSound(1, 8);
                        nextState = backState;
                        return -1;
                    case -1:
                        if (confirmList.selectionChanged)
                            selectedRow = confirmList.selected;
                        return -1;
                }
            case 18:
                stopSound(0);
                stopSound(1);
                DataReader.setReady(true);
                logo = null;
                // Called with null and index 3, the index the menu reads as the suspended game.
                saveSlot(null, 3);
                // Each job has four consecutive sprite entries in pack "ch", starting at job * 4.
                // Member i gets sprite indexes i and 4 + i. For example, member 2 with job 5 loads
                // sprite 2 from entries 20 and 21 and sprite 6 from entries 22 and 23.
                DataReader.openPack("ch", 48, lineOffsets);
                PartyMember[] members = playerData.members;
                for (int i = 0; i < members.length; i++)
                {
                    System.gc();
                    short slot = members[i].job;
                    members[i].spriteIndex = 0 + i;
                    members[i].secondSpriteIndex = 4 + i;
                    loadSprite(members[i].spriteIndex, 0 + slot * 4, 1 + slot * 4);
                    loadSprite(members[i].secondSpriteIndex, 2 + slot * 4, 3 + slot * 4);
                }
                DataReader.closePack();
                // Clears the third coordinate of the current and last positions. For save modes 2
                // and 3 it also clears the matching spawn or return point.
                playerData.position[2] = 0;
                playerData.lastPosition[2] = 0;
                if (playerData.saveMode == 2)
                    playerData.spawnPosition[2] = 0;
                else if (playerData.saveMode == 3)
                    playerData.returnPosition[2] = 0;
                memberNames = null;
                // Restores the default class picks that the memberClasses initializer sets.
                memberClasses[0] = 0; memberClasses[1] = 1; memberClasses[2] = 4; memberClasses[3] = 5;
                nextState = 0;
                state = 0;
                // Returning 2 is the only exit from this screen. state is reset so the next
                // entry starts from state 0.
                return 2;
            case 24:
                setSoftKeys(149, -1);
                specialSlot = null;
                hasParty = false;
                for (int i = 0; i < 3; i++)
                {
                    // Stops at the first living slot; the result is false only if none of the
                    // three qualifies.
                    hasParty = (savedSlots[i] != null) && (savedSlots[i].members[0].hp != 0);
                    if (hasParty) break;
                }
                hasSuspendedGame = false;
                hasSuspendedGame = (savedSlots[3] != null) && (savedSlots[3].members[0].hp != 0);
                if (mainMenu == null)
                {
                    // Rows 0 to 4 are fixed: suspended game, load, new game, settings and help.
                    // The continue row, quit and special saves follow in that order. For example,
                    // without continue and with special saves, quit is at 5 and special saves at
                    // 6, for 7 rows.
                    quitIndex = 6;
                    specialSavesIndex = 7;
                    eraseContinueIndex = -1;
                    menuCount = 8;
                    if (DataReader.hasContinue())
                        eraseContinueIndex = 5;
                    else
                    {
                        menuCount--;
                        quitIndex = 5;
                        specialSavesIndex = 6;
                    }
                    if (!DataReader.specialSaves)
                        menuCount--;

                    byte[][] titleLabels = new byte[menuCount][];

                    titleLabels[3] = DataReader.getText(275);
                    titleLabels[4] = DataReader.getText(276);
                    titleLabels[0] = DataReader.getText(147);
                    titleLabels[1] = DataReader.getText(146);
                    titleLabels[2] = DataReader.getText(145);
                    if (DataReader.specialSaves)
                        titleLabels[specialSavesIndex] = DataReader.encode("SPECIAL SAVES");
                    if (eraseContinueIndex != -1)
                        titleLabels[eraseContinueIndex] = DataReader.getText(278);
                    titleLabels[quitIndex] = DataReader.getText(279);
                    mainMenu = new Menu();
                    mainMenu.setContent(0, 0, 0, 0, true, titleLabels, null);
                    mainMenu.focused = true;
                    // Always holds eight entries, whatever menuCount is. Rows 0 and 1 are set to 1
                    // below when they are unavailable.
                    mainMenu.cellColors = new int[8];
                }
                mainMenu.cellColors[0] = hasSuspendedGame ? 0 : 1;
                mainMenu.cellColors[1] = hasParty ? 0 : 1;
                mainMenu.rowsVisible = 0;
                // The menu is two thirds of the screen width, centred, starting at y 77. For
                // example, a screen 240 wide gives x 40 and width 160.
                mainMenu.setBounds((DataReader.screenWidth - 2 * DataReader.screenWidth / 3) / 2, 77, 2 * DataReader.screenWidth / 3, DataReader.screenHeight - 17 - 77 - 12 - 2);
                mainMenu.scrollOffset = 0;
                mainMenu.relayout();
                mainMenu.adjustCentering(true, true);
                // Moves the cursor off unavailable rows. With neither a suspended game nor a
                // party, it goes from 0 to 1 to 2.
                if (mainMenu.selected == 0 && !hasSuspendedGame)
                    mainMenu.selected++;
                if (mainMenu.selected == 1 && !hasParty)
                    mainMenu.selected++;
                mainMenu.clampScroll();
                nextState = 25;
                return -1;
            case 25:
                if ((dir = mainMenu.handleKeys()) >= 0)
                {
                    // Unavailable rows play sound 2 instead of sound 1 and then fall through to
                    // the switch, which ignores them.
                    if ((dir == 0 && !hasSuspendedGame) || (dir == 1 && !hasParty))
                        playSound(1, 2);
                    else
                        playSound(1, 1);
                    if (dir == eraseContinueIndex)
                    {
                        // Saves and clears, then stays on the menu without rebuilding it.
                        DataReader.saveGame();
                        DataReader.clearSlot();
                        return -1;
                    }
                    else if (dir == quitIndex)
                    {
                        // Builds the quit confirmation with the same bounds as the menu. Row 1 is
                        // preselected, and state 30 exits only on row 0.
                        initConfirmList();
                        confirmList.headerTextId = 306;
                        confirmList.selected = 1;
                        confirmList.rowsVisible = 2;
                        confirmList.columns = 1;
                        confirmList.setBoundsAndLayout((DataReader.screenWidth - 2 * DataReader.screenWidth / 3) / 2, 77, 2 * DataReader.screenWidth / 3, DataReader.screenHeight - 17 - 77 - 12 - 2);
                        confirmList.adjustCentering(true, true);
                        nextState = 30;
                        return -1;
                    }
                    else if (dir == specialSavesIndex)
                    {
                        // Rebuilt every time, full width, with one cell per label in
                        // specialSaveNames.
                        specialSavesMenu = new Menu();
                        specialSavesMenu.setBounds(0, 77, DataReader.screenWidth, DataReader.screenHeight - 17 - 77 - 12 - 2);
                        specialSavesMenu.cellTexts = new byte[specialSaveNames.length][];
                        for (int i = 0; i < specialSaveNames.length; i++)
                            specialSavesMenu.cellTexts[i] = DataReader.encode(specialSaveNames[i]);
                        specialSavesMenu.relayout();
                        specialSavesMenu.adjustCentering(true, true);
                        specialSavesMenu.visible = true;
                        specialSavesMenu.focused = true;
                        specialSavesMenu.framed = true;
                        specialSavesMenu.markerIndex = -1;
                        nextState = 31;
                        return -1;
                    }
                    switch (dir)
                    {
                        case 0:
                        {
                            if (hasSuspendedGame)
                            {
                                playerData = savedSlots[3];
                                nextState = 15;
                                return -1;
                            }
                            return -1;
                        }
                        case 1:
                        {
                            if (hasParty)
                            {
                                // Defaults the cursor to the living party with the most
                                // progress. On a tie, the later slot wins because of <=.
                                loadSlotIndex = findBestSlot();
                                nextState = 13;
                                return -1;
                            }
                            return -1;
                        }
                        case 2:
                        {
                            nextState = 5;
                            return -1;
                        }
                        case 3:
                        {
                            // Row 3 opens settings; state 29 returns to state 24 on back.
                            setSoftKeys(-1, 150);
                            nextState = 29;
                            selectedOption = 0;
                            openSettings();
                            return -1;
                        }
                        case 4:
                        {
                            nextState = 26;
                            return -1;
                        }
                        default:
                            return -1;
                    }
                }
                return -1;
            case 26:
                setSoftKeys(149, 150);
                if (helpTopicList == null)
                    createHelpMenu();
                helpTopicList.selected = 0;
                layoutHelpMenu();
                nextState = 27;
            // State 26 has no return, so the help list also handles keys on the same tick it is
            // laid out.
            case 27:
                if ((dir = helpTopicList.handleKeys()) >= 0)
                {
                    playSound(1, 1);
                    initPage(dir);
                    nextState = 28;
                    setSoftKeys(-1, 150);
                    return -1;
                }
                else if (dir == -2)
                {
                    playSound(1, 8);
                    nextState = 24;
                    return -1;
                }
                return -1;
            case 28:
                // Back from a help page returns to the topic list with the list laid out again.
                if (DataReader.pressed(532480L, 532480L))
                {
                    playSound(1, 8);
                    layoutHelpMenu();
                    nextState = 27;
                    setSoftKeys(149, 150);
                    return -1;
                }
                // Held keys are accepted as well as presses, so a held key scrolls one lineHeight
                // per tick.
                if (DataReader.held(262400L, 262160L) || DataReader.pressed(262400L, 262160L))
                {
                    // Down scrolls only while content extends past the visible area. Up scrolls
                    // only until pageScroll is back at 0.
                    if (pageScroll + pageHeight > DataReader.screenHeight - 17 - 18 - 10 - 10)
                    {
                        playSound(1, 0);
                        pageScroll -= DataReader.lineHeight;
                    }
                }
                else if (DataReader.held(131076L, 131136L) || DataReader.pressed(131076L, 131136L))
                {
                    if (pageScroll < 0)
                    {
                        playSound(1, 0);
                        pageScroll += DataReader.lineHeight;
                    }
                }
                return -1;
            case 29:
                // Sound channel 1 is stopped before the back sound plays.
                if (DataReader.pressed(532480L, 532480L))
                {
                    stopSound(1);
                    playSound(1, 8);
                    closeSettings();
                    nextState = 24;
                    return -1;
                }
                updateSettings();
                return -1;
            case 30:
                // Row 0 of the quit confirmation exits through DataReader.exit(5); any other row
                // returns to the main menu.
                if ((dir = confirmList.handleKeys()) >= 0)
                {
                    playSound(1, 1);
                    if (dir == 0)
                    {
                        DataReader.exit(5);
                        return -1;
                    }
                    nextState = 24;
                    return -1;
                }
                return -1;
            case 31:
                // Back returns to state 25, not 24, so the main menu is not rebuilt.
                if ((dir = specialSavesMenu.handleKeys()) == -2)
                {
                    nextState = 25;
                    return -1;
                }
                if (dir != -1)
                {
                    // The chosen row index is stored in pendingSlot before loadSlot(0) fills
                    // playerData, and play then starts through state 18.
                    pendingSlot = dir;
                    playerData = loadSlot(0);
                    nextState = 18;
                }
                return -1;
        }
    }

    /**
     * Places the class rows and the slot rows from the screen size. Let A be the height left above
     * the help box minus 8, that is screenHeight - 16 - (5 * lineHeight + 8) - 16 - 8. For
     * example, screenHeight 320 with lineHeight 16 gives A = 192.
     */
    private static void layoutPositions()
    {
        int yOffset = 0;

        rowOffsetY = -3;
        // rowOffsetY ends up 0 here, and it is set to 0 again in the fallback below.
        if (rowOffsetY < 0) rowOffsetY = 0;

        // Six rows share A: 192 / 6 = 32, so all six classes fit.
        rowHeight = (DataReader.screenHeight - 17 + 1 - (5 * DataReader.lineHeight + 8) - 17 + 1 - 8 - rowOffsetY) / 6;
        visibleCount = 6;
        firstVisible = 0;
        // Rows shorter than 30 switch to fixed 27-pixel rows and a scrolling window. For example,
        // screenHeight 208 with lineHeight 14 gives A = 90, a row height of 15, and then (90 - 10)
        // / 27 = 2 visible rows.
        if (rowHeight < 30)
        {
            yOffset = 5;
            rowOffsetY = 0;
            rowHeight = 27;
            visibleCount = (DataReader.screenHeight - 17 + 1 - (5 * DataReader.lineHeight + 8) - 17 + 1 - 8 - 10) / rowHeight;
        }
        // Centres the visible rows in A. In the 208 example, 21 + 5 + (90 - 10 - 54) / 2 gives 39;
        // in the 320 example it gives 21.
        short posY = (short)(21 + yOffset + rowOffsetY + (DataReader.screenHeight - 17 + 1 - (5 * DataReader.lineHeight + 8) - 17 + 1 - 8 - 2 * yOffset - rowOffsetY - visibleCount * rowHeight) / 2);

        for (int i = 0; i < 6; i++)
        {
            int posX, width;
            if ((i & 1) == 0)
            {
                posX =  DataReader.screenWidth - DataReader.screenWidth / 2;
                width = DataReader.screenWidth / 2;
            }
            else
            {
                posX = DataReader.screenWidth - DataReader.screenWidth / 2;
                width = 2 * (DataReader.screenWidth / 2);
            }

            // For example, with screen width 240, even rows get x 160 and odd rows x 200. When the
            // list scrolls, every row uses x 180 instead.
            int x = (short)(posX + width / 3);
            if (visibleCount < 6)
                x = (short)(DataReader.screenWidth - DataReader.screenWidth / 2 + DataReader.screenWidth / 2 / 2);
            classPositions[i][0] = (short)x;
            classPositions[i][1] = posY;

            posY += rowHeight;
        }

        visibleRows = 4;
        rowOffset = 0;
        // Four slot rows split the height below the header; screenHeight 320 gives a step of 70
        // and a first y of 53.
        int rowStep = (DataReader.screenHeight - 17 + 1 - 18 - 4) / 4;
        posY = (short)(18 + (DataReader.screenHeight - 17 + 1 - 18 - 4) / 4 / 2);

        for (int i = 0; i < 8; i++)
        {
            int posX, width;
            if ((i & 1) == 0)
            {
                posX = 0;
                width = ((DataReader.screenWidth - DataReader.screenWidth / 2) / 3);
            }
            else
            {
                posX = 0 + (DataReader.screenWidth - DataReader.screenWidth / 2) / 3;
                width = 30;
            }

            // With screen width 240, the class point of each pair is at x 40 and the name point at
            // x 70.
            slotPositions[i][0] = (short)(posX + width);
            slotPositions[i][1] = posY;

            // posY advances only after the odd point, so both points of a pair share the same y.
            if ((i & 1) != 0)
                posY += rowStep;
        }
    }

    /**
     * Builds all four members from memberClasses and memberNames at level 1. It sets the starting
     * coordinates, 400 gold and chapter 0, and chooses the intro text as the next state.
     */
    private void initParty()
    {
        nextState = 7;
        for (int i = 0; i < 4; i++)
        {
            playerData.members[i] = createMember(memberClasses[i]);
            playerData.members[i].job = memberClasses[i];
            playerData.members[i].name = memberNames[i];
            playerData.members[i].level = 1;
        }
        playerData.position[0] = 154;
        playerData.position[1] = 160;
        playerData.spawnPosition[0] = 211;
        playerData.spawnPosition[1] = 148;
        playerData.returnPosition[0] = 222;
        playerData.returnPosition[1] = 232;
        playerData.gold = 400;
        playerData.chapter = 0;
    }

    /**
     * Maps class ids 0 to 5 to the first of ten default names: 155, 165, 175, 205, 185 and 195.
     * Any other id keeps 155. For example, class 4 with a random remainder of 7 gives text 192.
     */
    private static byte[] pickDefaultName(int jobId)
    {
        int firstNameId = 155;
        switch (jobId)
        {
            case 0:
                firstNameId = 155;
                break;
            case 1:
                firstNameId = 165;
                break;
            case 2:
                firstNameId = 175;
                break;
            case 3:
                firstNameId = 205;
                break;
            case 4:
                firstNameId = 185;
                break;
            case 5:
                firstNameId = 195;
                break;
        }
        // Picks one of 10 consecutive default names for the class. The & 0x7fffffff keeps the modulo
        // non-negative.
        return DataReader.getText(firstNameId + (random.nextInt() & 0x7fffffff) % 10);
    }

    /**
     * The text area is the screen less 8 pixels on each axis, and less 17 more at the bottom for
     * the soft key bar.
     */
    private static void startIntroText()
    {
        startTypedText(DataReader.screenWidth - 8, DataReader.screenHeight - 8 - 17);
    }

    /**
     * Only even steps do work, so one step of work is spread over every other tick. Each call
     * advances initStep, and the result is true only on the call that runs step 20.
     */
    public static boolean advanceLoading()
    {
        boolean done = false;
        switch (initStep)
        {
            case 0: DataReader.openPack("c", 28, ladderSteps); break;
            case 2: arrowSprite = getSprite(27, 0, 1); break;
            case 4: cursorSprite = loadSprite(28, 2, 3); break;
            case 6: logo = loadSprite(71, 12, 13); break;
            case 8: portraitSprite = getSprite(29, 16, 17); break;
            case 10: DataReader.closePack(); break;
            // Tables are loaded only if itemTable is still null, so running through loading again
            // does not reload them.
            case 14: if (itemTable == null) loadGameData(); break;
            case 18:
                savedSlots = new GameState2[4];
                for (int i = 0; i < savedSlots.length; i++)
                    savedSlots[i] = loadSlot(i);
                break;
            case 20: done = true; break;
        }
        initStep++;
        return done;
    }

    /**
     * Computes row positions before the first list screen can be drawn, then starts the logo veil
     * just below fully opaque.
     */
    public static void beginFadeIn()
    {
        layoutPositions();
        fadeLevel = 254;
    }

    /**
     * Keeps the selection inside the visible class window. For example, with visibleCount 4 and
     * selectedRow 5, firstVisible becomes 2.
     */
    private static void clampScroll()
    {
        // Does nothing when all six classes fit. For example, with visibleCount 2 and firstVisible
        // 0, wrapping up to row 5 sets firstVisible to 4.
        if (visibleCount < 6)
        {
            if (firstVisible + visibleCount > 6)
                firstVisible = 6 - visibleCount;
            if (selectedRow < firstVisible)
                firstVisible = selectedRow;
            else if (selectedRow > firstVisible + (visibleCount - 1))
                firstVisible = selectedRow - (visibleCount - 1);
        }
    }

    /**
     * On entry to the main menu from any other state, the right soft key is cleared before the
     * parent class applies the change. That covers returns from screens that showed soft key 150.
     */
    public final void applyStateChange()
    {
        if (state != nextState && nextState == 25)
        {
            setSoftKeys(149, -1);
        }
        super.applyStateChange();
    }

    public final void paint(Graphics g)
    {
        switch (state)
        {
            case 1:
                paintSplash(g);
                return;
            case 2:
            case 23:
                g.setColor(16777215);
                g.fillRect(0, 0, DataReader.screenWidth, DataReader.screenHeight);
                logo.paintAtPosition(g, 0, DataReader.screenWidth / 2, 10);
                if (fadeLevel > 0)
                {
                    // The veil is white with fadeLevel as its alpha. For example, 254 gives
                    // 0xFEFFFFFF, which nearly hides the logo cell it is drawn over.
                    int c = 16777215 | fadeLevel << 24;
                    drawTiledRgb(g, DataReader.screenWidth / 2 - logo.getCellOffsetX(0), 10 - logo.getCellOffsetY(0), logo.getCellWidth(0), logo.getCellHeight(0), c);
                }
                if (state == 23 && fadeLevel == 0)
                {
                    // The prompt is visible for 8 of every 16 frames.
                    if (DataReader.frameCount % 16 < 8)
                    {
                        DataReader.setTextColor(4);
                        drawTextById(g, 148, DataReader.screenWidth / 2, DataReader.screenHeight * 5 / 6, 3);
                        DataReader.setTextColor(0);
                        pressStartShown = true;
                    }
                }
                return;
            case 6:
            case 11:
            {
                drawNewPartyBackground(g);
                if (memberNames != null)
                {
                    for (int i = 0; i < visibleRows; i++)
                    {
                        // With rowOffset 0 and visibleRows 4, the members are drawn in order 0 to
                        // 3. The portrait cell is the member's class id.
                        int idx = (rowOffset + i) % 4;
                        portraitSprite.paintAtPosition(g, memberClasses[idx], slotPositions[2 * i][0] - 10, slotPositions[2 * i][1] - 10);
                        DataReader.drawBytes(g, memberNames[idx], slotPositions[2 * i + 1][0] - 7, slotPositions[2 * i + 1][1], 6);
                    }
                }
                switch (state)
                {
                    case 6:
                    {
                        // The help text is 220 on class rows and 222 on name rows, placed inside
                        // the box at the bottom right.
                        DataReader.drawWrappedId(g, selectedRow % 2 == 0 ? 220 : 222, DataReader.screenWidth - DataReader.screenWidth / 2 + 4, DataReader.screenHeight - 17 + 1 - (5 * DataReader.lineHeight + 8) + 4, DataReader.screenWidth / 2 - 8, 5 * DataReader.lineHeight + 8 - 8, 0, 3);
                        break;
                    }
                    case 11:
                    {
                        // In the class list, the help text id is 138 plus the highlighted class.
                        DataReader.drawWrappedId(g, 138 + selectedRow, DataReader.screenWidth - DataReader.screenWidth / 2 + 4, DataReader.screenHeight - 17 + 1 - (5 * DataReader.lineHeight + 8) + 4, DataReader.screenWidth / 2 - 8, 5 * DataReader.lineHeight + 8 - 8, 0, 3);
                        break;
                    }
                }
                int rowOff = -5;
                if (state == 11)
                {
                    // This reduces to -firstVisible * rowHeight, which scrolls the cursor with the
                    // list. For example, firstVisible 2 with a row height of 27 shifts it up 54
                    // pixels.
                    rowOff += -firstVisible * rowHeight - rowOffsetY + 5;
                }
                // blinking marker on the slot picked before entering the class list
                if (savedPositions != null && DataReader.frameCount % 4 < 2)
                {
                    // Turns the remembered member back into its even row to read that row's y.
                    int idx = (savedIndex / 2 - rowOffset) * 2;
                    cursorSprite.paintAtPosition(g, 0, savedPositions[savedIndex][0] - 24, savedPositions[idx][1] - 5);
                }
                // In the slot list, y is taken from the pair's even row, which shares its y with
                // the odd row. In the class list, the selected row is used directly.
                int idx2 = (selectedRow / 2 - rowOffset) * 2;
                if (state == 11)
                    idx2 = selectedRow;
                cursorSprite.paintAtPosition(g, 0, currentPositions[selectedRow][0] - 24, currentPositions[idx2][1] + rowOff);
                return;
            }
            case 7:
                drawPanelFrame(g, 0, 0, DataReader.screenWidth, DataReader.screenHeight - 17);
                return;
            case 9:
            {
                Graphics bg = DataReader.bufferGraphics;
                // The panel and background are redrawn only when repaintNeeded is set. Otherwise
                // drawTypedText draws over the existing back buffer, which is then copied to the
                // screen with the TOP|LEFT anchor (20).
                if (repaintNeeded)
                {
                    bg.setColor(0);
                    bg.setClip(0, 0, DataReader.screenWidth, DataReader.screenHeight);
                    bg.fillRect(0, 0, DataReader.screenWidth, DataReader.screenHeight);
                    drawPanelFrame(bg, 0, 0, DataReader.screenWidth, DataReader.screenHeight - 17);
                }
                bg.setClip(0, 0, DataReader.screenWidth, DataReader.screenHeight);
                drawTypedText(bg, repaintNeeded, 4, 4);
                g.setClip(0, 0, DataReader.screenWidth, DataReader.screenHeight);
                g.drawImage(DataReader.backBuffer, 0, 0, 20);
                repaintNeeded = false;
                return;
            }
            case 10:
                // The colour goes from (10, 10, 232) at level 255 down to black at 0.
                g.setColor(packRgb(10 * fadeLevel / 255, 10 * fadeLevel / 255, 232 * fadeLevel / 255));
                g.fillRect(0, 0, DataReader.screenWidth, DataReader.screenHeight);
                return;
            case 12:
                drawNameEntry(g);
                return;
            case 13:
                return;
            case 14:
                paintMain(g);
                paintActive(g);
                return;
            case 17:
                paintMain(g);
                paintActive(g);
                return;
            case 18:
                paintSplash(g);
                return;
            case 25:
            case 30:
                g.setColor(16777215);
                g.fillRect(0, 0, DataReader.screenWidth, DataReader.screenHeight);
                logo.paintAtPosition(g, 0, DataReader.screenWidth / 2, 10);
                (state == 30 ? confirmList : mainMenu).paint(g);
                logo.paintAtPosition(g,  1, 0, DataReader.screenHeight - 17);
                return;
            case 27:
                paintHelpMenu(g);
                return;
            case 28:
                paintPage(g);
                return;
            case 29:
                paintSettings(g);
                return;
            case 31:
                specialSavesMenu.paint(g);
                return;
            default:
                return;
        }
    }

    /**
     * Draws the party-creation layout: the header with text 217, the help box and the class panel,
     * with the visible classes shifted up by the scroll.
     */
    private static void drawNewPartyBackground(Graphics g)
    {
        g.setColor(0);
        g.fillRect(0, 0, DataReader.screenWidth, DataReader.screenHeight);
        drawPanelFrame(g, 0, 0, DataReader.screenWidth, DataReader.screenHeight - 17 + 1);
        drawPanelFrame(g, 0, 0, DataReader.screenWidth, 18);
        drawTextById(g, 217, 0 + DataReader.screenWidth / 2, 9, 3);
        drawPanelFrameColor(g, DataReader.screenWidth - DataReader.screenWidth / 2, DataReader.screenHeight - 17 + 1 - (5 * DataReader.lineHeight + 8), DataReader.screenWidth / 2, 5 * DataReader.lineHeight + 8, 658100);
        drawPanelFrame(g, DataReader.screenWidth - DataReader.screenWidth / 2, 17, DataReader.screenWidth / 2, DataReader.screenHeight - 17 + 1 - (5 * DataReader.lineHeight + 8) - 17 + 1);
        for (int i = 0; i < visibleCount; i++)
        {
            int y = classPositions[i + firstVisible][1] - firstVisible * rowHeight - rowOffsetY;
            portraitSprite.paintAtPosition(g, i + firstVisible, classPositions[i + firstVisible][0] - 7, y);
            // Class names are texts 26 to 31, drawn 17 pixels below each portrait.
            drawTextById(g, 26 + i + firstVisible, classPositions[i + firstVisible][0], y + 17, 17);
        }
        // When the list scrolls, cursor cells 16 and 15 are drawn at the top and bottom of the
        // class panel.
        if (visibleCount < 6)
        {
            int x = DataReader.screenWidth - DataReader.screenWidth / 2 + 4 + (DataReader.screenWidth / 2 - 8) / 2;
            
            cursorSprite.paintCells(g, 16, x - 3, 21, 0, false);
            int y = 17 + (DataReader.screenHeight - 17 + 1 - (5 * DataReader.lineHeight + 8) - 17 + 1) - 4 - 5;
            
            cursorSprite.paintCells(g, 15, x - 3, y, 0, false);
        }
    }

    /**
     * Covers a rectangle with the colour by stamping the 64x64 buffer tile by tile, trimming the
     * last column and row. For example, a 100 x 70 area uses 2 columns of width 64 and 36 and 2
     * rows of height 64 and 6. Refilling the buffer happens only when the colour changes.
     */
    public static void drawTiledRgb(Graphics g, int x, int y, int w, int h, int color)
    {
        if (pixelBuffer == null)
        {
            pixelBuffer = new int[4096];
            bufferColor = -1;
        }
        if (bufferColor != color)
        {
            for (int i = 0; i < 4096; i++)
                pixelBuffer[i] = color;
            bufferColor = color;
        }
        int cols = w / 64 + 1;
        int rows = h / 64 + 1;
        int posX = x;
        int posY = 0;
        int tileW = 64;
        int tileH = 64;
        for (int col = 0; col < cols; col++)
        {
            if (x + w < posX + tileW)
                tileW = x + w - posX;
            posY = y;
            tileH = 64;
            for (int row = 0; row < rows; row++)
            {
                if (y + h < posY + tileH)
                    tileH = y + h - posY;
                g.drawRGB(pixelBuffer, 0, 64, posX, posY, tileW, tileH, true);
                posY += 64;
            }
            posX += 64;
        }
    }

    /**
     * Renders the slot screen into the back buffer with every other line blacked out. This creates
     * the frozen backdrop for name entry. It sets state to 6 so paint draws that screen.
     */
    private void drawScanlineBackground()
    {
        DataReader.bufferGraphics.setClip(0, 0, DataReader.screenWidth, DataReader.screenHeight);
        DataReader.bufferGraphics.setColor(0);
        DataReader.bufferGraphics.fillRect(0, 0, DataReader.screenWidth, DataReader.screenHeight);
        state = 6;
        paint(DataReader.bufferGraphics);
        DataReader.bufferGraphics.setColor(0);
        for (int i = 0; i < DataReader.screenHeight; i += 2)
            DataReader.bufferGraphics.drawLine(0, i, DataReader.screenWidth, i);
        // Adds the box with text 324 above the soft key bar, 78 pixels tall, to the frozen image.
        drawBox(DataReader.bufferGraphics, 0, DataReader.screenHeight - 78 - 17, DataReader.screenWidth, 78, 324, 658100);
    }

    /**
     * Starts a one-letter name "A" for the given member, without loading the current name. The
     * frozen slot screen is drawn first because drawScanlineBackground sets state itself, and
     * nextState 12 is set only after that.
     */
    private void beginNameEntry(int slot)
    {
        drawScanlineBackground();
        editIndex = slot;
        nextState = 12;
        nameCursor = 0;
        inputChars = new char[6];
        for (int i = 0; i < 6; i++)
            inputChars[i] = ' ';
        setSoftKeys(149, 150);
        updateCharRange();
        inputChars[0] = firstChar;
        updateNameString();
    }

    private static void updateCharRange()
    {
        if (nameCursor == 0)
        {
            firstChar = 'A';
            lastChar = 'Z';
        }
        else
        {
            firstChar = 'a';
            lastChar = 'z';
        }
    }

    private static void updateNameString()
    {
        // Only the first nameCursor + 1 characters are encoded. For example, with the buffer "Ab"
        // and the cursor at 1, it encodes "Ab".
        textBytes = DataReader.encode(new String(inputChars, 0, nameCursor + 1));
        nameWidth = DataReader.textWidth(textBytes);
    }

    private void handleNameInput()
    {
        // This mask deletes: it blanks the current character and steps back, but never below
        // position 0.
        if (DataReader.pressed(32784L, 32772L))
        {
            if (nameCursor > 0)
            {
                inputChars[nameCursor] = ' ';
                nameCursor--;
                updateCharRange();
                updateNameString();
            }
        }
        else if (DataReader.pressed(65600L, 65792L))
        {
            // Another letter is appended, starting at firstChar, only while fewer than six are in
            // use.
            if ((nameCursor < 5) && (inputChars[nameCursor] != ' '))
            {
                nameCursor++;
                updateCharRange();
                inputChars[nameCursor] = firstChar;
                updateNameString();
            }
        }
        else if (DataReader.pressed(131076L, 131136L))
        {
            // Letters wrap within the range: going below 'A' gives 'Z', and above 'z' gives 'a'.
            inputChars[nameCursor]--;
            if (inputChars[nameCursor] < firstChar)
                inputChars[nameCursor] = lastChar;
            updateNameString();
        }
        else if (DataReader.pressed(262400L, 262160L))
        {
            inputChars[nameCursor]++;
            if (inputChars[nameCursor] > lastChar)
                inputChars[nameCursor] = firstChar;
            updateNameString();
        }
        // Select stores the typed name and back discards it; both return to the slot list. Any
        // other key stays in name entry.
        if (DataReader.pressed(20512L, 20512L))
            memberNames[editIndex] = DataReader.encode(new String(inputChars, 0, nameCursor + 1));
        else if (!DataReader.pressed(532480L, 532480L))
            return;
        nextState = 6;
    }

    private static void drawNameEntry(Graphics g)
    {
        // Draws the frozen image from drawScanlineBackground and then the name centred in a box
        // half the screen wide at a quarter of its height.
        g.drawImage(DataReader.backBuffer, 0, 0, 0);
        int x = (DataReader.screenWidth - DataReader.screenWidth / 2) / 2 + DataReader.screenWidth / 2 / 2 - nameWidth / 2;
        drawPanelFrame(g, (DataReader.screenWidth - DataReader.screenWidth / 2) / 2, DataReader.screenHeight / 4, DataReader.screenWidth / 2, 28);
        int cursorCol = nameCursor;
        // For 4 of every 8 frames the cursor column is one to the left, which makes it blink.
        if (DataReader.frameCount % 8 < 4)
            cursorCol--;
        DataReader.drawTextCursor(g, textBytes, x, DataReader.screenHeight / 4 + 14, 0, cursorCol, 6);
    }
}
