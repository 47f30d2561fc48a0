import javax.microedition.lcdui.Graphics;

public final class GameScreen extends GameCanvas
{
    public static SpriteSheet logo;
    public static int fadeLevel;
    public static Menu mainMenu;
    public static int menuCount;
    public static int quitIndex;
    public static int optionIndex;
    public static int specialSavesIndex;
    public static short[][] slotPositions = new short[8][2];
    public static short[][] partyPositions = new short[6][2];
    public static short[] mapIds = { 0, 1, 4, 5 };
    public static byte[][] mapNames = (byte[][])null;
    public static final int[] dataIndexes = { 7, 8, 6, 10, 9, 11 };
    public static boolean hasParty;
    public static boolean hasReserveMember;
    public static int visibleRows;
    public static int rowOffset;
    public static int visibleCount;
    public static int firstVisible;
    public static int rowHeight;
    public static int rowOffsetY;
    public static byte[] textBytes;
    public static char[] inputChars;
    public static int nameWidth;
    public static int cursorPos;
    public static int editIndex;
    public static char firstChar;
    public static char lastChar;
    public static Menu helpMenu;
    public static String[] helpTexts;
    public static boolean pressStartShown;
    public static int[] pixelBuffer;
    public static int bufferColor;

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
        helpTexts = new String[] { "CORNELIA V1", "BEFORE GARLAND", "BEFORE BRIDGE", "PRAVOKA V1", "ELFHEIM V1",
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
        bufferColor = -1;
    }

    public final void startNewGame()
    {
        DataReader.setMode(4);
        playMusic(71);
    }

    private static int findBestSlot()
    {
        int best = 0;
        int bestExp = 0;
        for (int i = 0; i < 3; i++)
            if ((partyMembers[i] != null) && (partyMembers[i].members[0].hp != 0) && (bestExp <= partyMembers[i].exp))
            {
                bestExp = partyMembers[i].exp;
                best = i;
            }
        return best;
    }

    private static void loadGameData()
    {
        // Opens the "cp" archive and reads its blocks in a fixed order. Each block starts with a
        // 2-byte record count followed by fixed-size records. The field order inside a record must
        // match the file exactly, because pos only advances and a single misread shifts every
        // later field.
        DataReader.loadData("cp", 30, keys);

        byte[] block = DataReader.readBlock(0);
        int pos = 0;
        int count = DataReader.readShort(block, pos); pos += 2;
        itemTable = new char[count][3];
        for (int i = 0; i < count; i++)
        {
            // Item record is 4 bytes: a 16-bit value, then two unsigned bytes. The & 0xFF keeps
            // bytes above 127 from turning negative, so 200 stays 200 instead of -56.
            itemTable[i][0] = (char)DataReader.readShort(block, pos); pos += 2;
            itemTable[i][1] = (char)(block[pos++] & 0xFF);
            itemTable[i][2] = (char)(block[pos++] & 0xFF);
        }
        block = DataReader.readBlock(1); pos = 0;
        count = DataReader.readShort(block, pos); pos += 2;
        spellTable = new char[count][11];
        for (int i = 0; i < count; i++)
        {
            // Spell record is 13 bytes. The fields are stored out of column order (10, 0, 1, 4, 2,
            // 8, 5, 6, 7, 3, 9), so the column indexes here, not the file order, decide what
            // callers read.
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
        block = DataReader.readBlock(2); pos = 0;
        count = DataReader.readShort(block, pos); pos += 2;
        weaponTable = new short[count][5];
        for (int i = 0; i < count; i++)
        {
            weaponTable[i][0] = (short)DataReader.readShort(block, pos); pos += 2;
            weaponTable[i][1] = (short)(block[pos++] & 0xFF);
            weaponTable[i][2] = (short)(block[pos++] & 0xFF);
            weaponTable[i][3] = (short)(block[pos++] & 0xFF);
            weaponTable[i][4] = (short)(block[pos++] & 0xFF);
        }
        block = DataReader.readBlock(3); pos = 0;
        count = DataReader.readShort(block, pos); pos += 2;
        armorTable = new short[count][8];
        for (int i = 0; i < count; i++)
        {
            // Armor record is 9 bytes: two single bytes, a 16-bit value in column 2, then five
            // more single bytes.
            armorTable[i][0] = (short)(block[pos++] & 0xFF);
            armorTable[i][1] = (short)(block[pos++] & 0xFF);
            armorTable[i][2] = (short)DataReader.readShort(block, pos); pos += 2;
            armorTable[i][3] = (short)(block[pos++] & 0xFF);
            armorTable[i][4] = (short)(block[pos++] & 0xFF);
            armorTable[i][5] = (short)(block[pos++] & 0xFF);
            armorTable[i][6] = (short)(block[pos++] & 0xFF);
            armorTable[i][7] = (short)(block[pos++] & 0xFF);
        }
        // statTable[i] is filled from block dataIndexes[i], so the order of dataIndexes fixes
        // which table lands at which index. Index 0 reads block 7, index 2 reads block 6.
        for (int i = 0; i < dataIndexes.length; i++)
        {
            block = DataReader.readBlock(dataIndexes[i]); pos = 0;
            count = DataReader.readShort(block, pos); pos += 2;
            statTable[i] = new short[count][6];
            for (int j = 0; j < count; j++)
            {
                // Each row is 5 bytes. Column 5 is derived after reading, so a row of 3, 0, 7, 0,
                // 1 stores 3 there.
                int nonZero = 0;
                for (int k = 0; k < 5; k++)
                {
                    statTable[i][j][k] = (short)(block[pos++] & 0xFF);
                    if (statTable[i][j][k] != 0)
                        nonZero++;
                }
                // last column holds the number of non-zero entries
                statTable[i][j][5] = (short)nonZero;
            }
        }
        block = DataReader.readBlock(12); pos = 0;
        count = DataReader.readShort(block, pos); pos += 2;
        // Flattened to count*15 bytes. Row i starts at offset i*15.
        sizeTable = new byte[count * 15];
        for (int i = 0; i < count; i++)
            for (int j = 0; j < 15; j++)
                sizeTable[i * 15 + j] = block[pos++];

        block = DataReader.readBlock(13); pos = 0;
        count = DataReader.readShort(block, pos); pos += 2;
        byteTable = new byte[count * 8];
        for (int i = 0; i < count; i++)
            for (int j = 0; j < 8; j++)
                byteTable[i * 8 + j] = block[pos++];

        block = DataReader.readBlock(14); pos = 0;
        count = DataReader.readShort(block, pos); pos += 2;
        pairTable = new short[count][2];
        for (int i = 0; i < count; i++)
            for (int j = 0; j < 2; j++)
            {
                pairTable[i][j] = (short)DataReader.readShort(block, pos); pos += 2;
            }

        block = DataReader.readBlock(5); pos = 0;
        count = DataReader.readShort(block, pos); pos += 2;
        intTable = new int[count];
        for (int i = 0; i < count; i++)
        {
            // Entries here are 4-byte ints, so pos moves by 4, not 2.
            intTable[i] = DataReader.readInt(block, pos); pos += 4;
        }

        block = DataReader.readBlock(17); pos = 0;
        count = DataReader.readShort(block, pos); pos += 2;
        shortTable = new short[count][4];
        for (int i = 0; i < count; i++)
            for (int j = 0; j < 4; j++)
                shortTable[i][j] = (short)(block[pos++] & 0xFF);

        block = DataReader.readBlock(24); pos = 0;
        count = DataReader.readShort(block, pos); pos += 2;
        byteTable2 = new byte[count][2];
        for (int i = 0; i < count; i++)
            for (int j = 0; j < 2; j++)
                byteTable2[i][j] = block[pos++];

        // Block 25 is kept raw rather than parsed into a table.
        dataBlock = DataReader.readBlock(25);

        // Releases the archive and asks for collection only after every block has been read.
        // Blocks must not be read after this call.
        DataReader.release();
        System.gc();
    }

    public final int update()
    {
        // While countdown runs, no state logic happens. onStopPending fires exactly once, on the
        // last tick before the count reaches zero.
        if (countdown > 0)
        {
            if (countdown == 1)
                onStopPending();
            countdown--;
            return -1;
        }
        int dir = 0;
        // Every 10th tick, flag (0,20) is set in states past loading, except 10 and 18, and only
        // while running.
        if (mapData >= 2 && mapData != 10 && mapData != 18 && running)
        {
            if (DataReader.tickCount % 10 == 0 && !isFlagSet(0, 20))
                setFlag(0, 20);
        }
        switch (mapData)
        {
            case 0:
                // mapData is the current state and hasInput is the state requested for a later
                // frame. Nearly every branch sets hasInput and returns -1, meaning "stay on this
                // screen".
                hasInput = 1;
                DataReader.setReady(true);
                initStep = 0;
                return -1;
            case 1:
                // advanceLoading does one step per frame. Only when it reports done do the fade-in
                // start and the title state (2) begin.
                if (advanceLoading()) { beginFadeIn(); hasInput = 2; }
                return -1;
            case 2:
            case 23:
                // On the press-start screen (23), input is accepted only after the fade finishes
                // and the blinking prompt has been drawn at least once.
                if (mapData == 23 && fadeLevel <= 0 && DataReader.pressed(32L, 32L) && pressStartShown)
                {
                    fadeLevel = 0;
                    hasInput = 24;
                    return -1;
                }
                // The fade drops by 5 per frame, so from 254 it takes 51 frames to reach 0.
                if (fadeLevel > 0) { fadeLevel -= 5; if (fadeLevel < 0) fadeLevel = 0; return -1; }
                if (mapData == 2) { hasInput = 24; }
                return -1;
            case 3:
            case 4:
            case 8:
            default:
                return -1;
            case 5:
                setImages(149, 150);
                party = new GameState2();
                currentPositions = slotPositions;
                hasInput = 6;
                return -1;
            case 6:
            case 11:
                // The name images are built lazily on first entry and dropped in state 18. mapIds
                // gets reset there too, so both stay in step.
                if (mapNames == null)
                {
                    mapNames = new byte[4][];
                    for (int i = 0; i < 4; i++)
                        mapNames[i] = loadMapNameImage(mapIds[i]);
                }
                // Back: from the slot list (6) it returns to the main menu. From the class list
                // (11) it restores the slot list saved on entry without changing the class.
                if (DataReader.pressed(532480L, 532480L))
                {
                    setFlag(1, 8);
                    if (mapData == 6)
                    {
                        hasInput = 24;
                    }
                    else
                    {
                        currentPositions = savedPositions;
                        selIndex = savedIndex;
                        savedPositions = (short[][])null;
                        hasInput = 6;
                    }
                    return -1;
                }
                if (DataReader.pressed(1L, 1L)) { initParty(); return -1; }
                if (DataReader.pressed(131076L, 131136L) || DataReader.pressed(32784L, 32772L))
                {
                    setFlag(1, 0);
                    selIndex--;
                    // Selection wraps at both ends of whichever position table is active.
                    if (selIndex < 0) selIndex = currentPositions.length - 1;
                    if (mapData == 11) clampScroll();
                    return -1;
                }
                if (DataReader.pressed(262400L, 262160L) || DataReader.pressed(65600L, 65792L))
                {
                    setFlag(1, 0);
                    selIndex++;
                    if (currentPositions.length <= selIndex) selIndex = 0;
                    if (mapData == 11) clampScroll();
                    return -1;
                }
                if (DataReader.pressed(20512L, 20512L))
                {
                    setFlag(1, 1);
                    if (mapData == 6)
                    {
                        // Even rows in the slot list pick a class and odd rows edit the name.
                        // selIndex / 2 is the party slot, so rows 4 and 5 both refer to slot 2.
                        if (selIndex % 2 == 0)
                        {
                            savedPositions = currentPositions;
                            savedIndex = selIndex;
                            selIndex = 0;
                            firstVisible = 0;
                            // clampScroll must run with selIndex and firstVisible already reset,
                            // so the class list opens scrolled to the top.
                            clampScroll();
                            currentPositions = partyPositions;
                            hasInput = 11;
                        }
                        else
                        {
                            beginNameEntry(selIndex / 2);
                        }
                        return -1;
                    }
                    // In the class list, selIndex is the class id. The name image is regenerated
                    // only when the class actually changes, so a name the player typed survives
                    // re-picking the same class.
                    if (mapIds[savedIndex / 2] != (short)selIndex)
                    {
                        mapIds[savedIndex / 2] = (short)selIndex;
                        mapNames[savedIndex / 2] = loadMapNameImage(mapIds[savedIndex / 2]);
                    }
                    currentPositions = savedPositions;
                    selIndex = savedIndex;
                    savedPositions = (short[][])null;
                    hasInput = 6;
                    return -1;
                }
                return -1;
            case 7:
                setImages(153, 152);
                fadeLevel = 0;
                DataReader.setBank(2);
                // Bank selection must come before readBlockSize so the text is read from bank 2.
                screenOffset = DataReader.readBlockSize(344);
                DataReader.setBank2(2);
                layoutStatusBar();
                hasInput = 9;
                specialFlag = true;
                return -1;
            case 9:
                if (DataReader.pressed(20512L, 20512L))
                {
                    if (canAct()) hasInput = 10;
                    else moveUp();
                }
                else if (rightImageId == 152 && DataReader.pressed(532480L, 532480L))
                {
                    hasInput = 10;
                }
                else
                {
                    moveDown();
                }
                // Once canAct is true, the right-hand image is dropped and specialFlag forces a
                // full repaint on the next render.
                if (rightImageId == 152 && canAct())
                {
                    setImages(153, -1);
                    specialFlag = true;
                }
                return -1;
            case 10:
                // The fade-out drops by 6 per frame. The switch to 18 happens only once it reaches
                // 0, after the pixel buffer and layer are freed.
                fadeLevel -= 6;
                if (fadeLevel <= 0)
                {
                    fadeLevel = 0;
                    pixelBuffer = null;
                    resetLayer(0);
                    setImages(-1, -1);
                    endFrame();
                    hasInput = 18;
                }
                return -1;
            case 12:
                handleNameInput();
                return -1;
            case 13:
                selIndex = savedIndex2;
                refreshOverlay();
                hasMenuA = false;
                hasMenuB = false;
                // Only the first line is drawn without the flag (i != 0 is false for i = 0).
                for (int i = 0; i < 3; i++)
                    addMenuLine(partyMembers[i], i + 1, i != 0);
                addMenuTitle(DataReader.readBlockSize(308));
                addMenuText(DataReader.readBlockSize(144), false);
                finishMenus();
                setSelection(selIndex);
                setImages(149, 150);
                hasInput = 14;
                return -1;
            case 14:
                int choice;
                switch (choice = pollChoice())
                {
                    default:
                        // Only a slot whose first member is alive can be loaded. A dead slot just
                        // plays the error sound.
                        if (partyMembers[selIndex].members[0].hp != 0)
                        {
                            setFlag(1, 1);
                            savedIndex2 = selIndex;
                            party = partyMembers[savedIndex2];
                            party.state = 0;
                            hasInput = 16;
                            return -1;
                        }
                        setFlag(1, 8);
                        return -1;
                    case -2:
                        setFlag(1, 8);
                        hasInput = 24;
                        return -1;
                    case -1:
                        selIndex = getSelection();
                        return -1;
                }
            case 15:
            case 16:
                setImages(149, 150);
                refreshOverlay();
                hasMenuA = true;
                dir = -1;
                // dir is -1 for the reserve party (15), otherwise the 1-based slot number shown
                // beside it.
                if (mapData == 16) dir = savedIndex2 + 1;
                addMenuLine(party, dir, false);

                if (mapData == 15)
                {
                    hasMenuB = true;
                    addMenuTitle(DataReader.readBlockSize(147));
                    // backState records which screen Back returns to: 25 from the reserve view, 13
                    // from the slot list.
                    backState = 25;
                }
                else
                {
                    hasMenuB = false;
                    addMenuTitle(DataReader.readBlockSize(308));
                    addMenuText(DataReader.readBlockSize(307), false);
                    backState = 13;
                }
                finishMenus();
                setSelection(0);
                selIndex = 1;
                menuLayer.state = 1;
                hasInput = 17;
                return -1;
            case 17:
                switch (menuLayer.pollChoice())
                {
                    default:
                        // Item 0 confirms the load. Any other item behaves like Back.
                        selIndex = menuLayer.state;
                        if (selIndex == 0)
                        {
                            chosenSlot = savedIndex2;
                            setFlag(1, 1);
                            setImages(-1, -1);
                            hasInput = 18;
                            return -1;
                        }
                        setFlag(1, 8);
                        hasInput = backState;
                        return -1;
                    case -2:
                        setFlag(1, 8);
                        hasInput = backState;
                        return -1;
                    case -1:
                        if (menuLayer.flag2)
                            selIndex = menuLayer.state;
                        return -1;
                }
            case 18:
                resetLayer(0);
                resetLayer(1);
                DataReader.setReady(true);
                logo = null;
                clearMenu((GameState2)null, 3);
                // Character sprites are loaded while the "ch" archive is open. GC runs before each
                // member to keep peak memory low.
                DataReader.loadData("ch", 48, gold);
                Member[] members = party.members;
                for (int i = 0; i < members.length; i++)
                {
                    System.gc();
                    short slot = members[i].slot;
                    // Member i uses sprite slots i and 4+i. Each class occupies 4 consecutive
                    // image ids starting at slot*4.
                    members[i].posA = 0 + i;
                    members[i].posB = 4 + i;
                    loadSprite(members[i].posA, 0 + slot * 4, 1 + slot * 4);
                    loadSprite(members[i].posB, 2 + slot * 4, 3 + slot * 4);
                }
                DataReader.release();
                party.statA[2] = 0;
                party.statB[2] = 0;
                if (party.kind == 2)
                    party.statC[2] = 0;
                else if (party.kind == 3)
                    party.statD[2] = 0;
                mapNames = (byte[][])null;
                // Restores the default class picks that the mapIds initializer sets.
                mapIds[0] = 0; mapIds[1] = 1; mapIds[2] = 4; mapIds[3] = 5;
                hasInput = 0;
                mapData = 0;
                // Returning 2 is the only exit from this screen. mapData is reset so the next
                // entry starts from state 0.
                return 2;
            case 24:
                setImages(149, -1);
                specialSlot = null;
                hasParty = false;
                for (int i = 0; i < 3; i++)
                {
                    // hasParty becomes true if any of the first three saved parties has a living
                    // leader.
                    hasParty = (partyMembers[i] != null) && (partyMembers[i].members[0].hp != 0);
                    if (hasParty) break;
                }
                hasReserveMember = false;
                hasReserveMember = (partyMembers[3] != null) && (partyMembers[3].members[0].hp != 0);
                if (mainMenu == null)
                {
                    // Menu layout with a continue save and special saves: 0-4 fixed, 5 options, 6
                    // quit, 7 special saves. Without a continue save, quit and special saves each
                    // move up by one. Without special saves, the last entry is cut. The menu is
                    // built once and then reused.
                    quitIndex = 6;
                    specialSavesIndex = 7;
                    optionIndex = -1;
                    menuCount = 8;
                    if (DataReader.hasContinue())
                        optionIndex = 5;
                    else
                    {
                        menuCount--;
                        quitIndex = 5;
                        specialSavesIndex = 6;
                    }
                    if (!DataReader.specialSaves)
                        menuCount--;

                    // menuCount sizes the label array, so the index assignments above must stay
                    // consistent with the decrements.
                    byte[][] stateLabels = new byte[menuCount][];

                    stateLabels[3] = DataReader.readBlockSize(275);
                    stateLabels[4] = DataReader.readBlockSize(276);
                    stateLabels[0] = DataReader.readBlockSize(147);
                    stateLabels[1] = DataReader.readBlockSize(146);
                    stateLabels[2] = DataReader.readBlockSize(145);
                    if (DataReader.specialSaves)
                        stateLabels[specialSavesIndex] = DataReader.readText("SPECIAL SAVES");
                    if (optionIndex != -1)
                        stateLabels[optionIndex] = DataReader.readBlockSize(278);
                    stateLabels[quitIndex] = DataReader.readBlockSize(279);
                    mainMenu = new Menu();
                    mainMenu.setup(0, 0, 0, 0, true, stateLabels, (byte[][])null);
                    mainMenu.flagB = true;
                    mainMenu.itemFlags = new int[8];
                }
                // An item flag of 1 marks that entry as unavailable.
                mainMenu.itemFlags[0] = hasReserveMember ? 0 : 1;
                mainMenu.itemFlags[1] = hasParty ? 0 : 1;
                mainMenu.count = 0;
                // The menu is two-thirds of the screen wide and centred. On a 240-wide screen that
                // gives x = 40 and width = 160.
                mainMenu.layout((DataReader.screenWidth - 2 * DataReader.screenWidth / 3) / 2, 77, 2 * DataReader.screenWidth / 3, DataReader.screenHeight - 17 - 77 - 12 - 2);
                mainMenu.scroll = 0;
                mainMenu.reset();
                mainMenu.setActive(true, true);
                // Skips unavailable entries 0 and 1 so the cursor starts on a usable item.
                if (mainMenu.state == 0 && !hasReserveMember)
                    mainMenu.state++;
                if (mainMenu.state == 1 && !hasParty)
                    mainMenu.state++;
                mainMenu.finish();
                hasInput = 25;
                return -1;
            case 25:
                if ((dir = mainMenu.pollChoice()) >= 0)
                {
                    // Disabled entries still get through here but play sound 2. The switch below
                    // then does nothing for them.
                    if ((dir == 0 && !hasReserveMember) || (dir == 1 && !hasParty))
                        setFlag(1, 2);
                    else
                        setFlag(1, 1);
                    // The option, quit and special-save indexes move around with the menu layout,
                    // so they are checked before the fixed switch cases.
                    if (dir == optionIndex)
                    {
                        DataReader.saveGame();
                        DataReader.clearSlot();
                        return -1;
                    }
                    else if (dir == quitIndex)
                    {
                        layoutMenus();
                        menuLayer.titleId = 306;
                        menuLayer.state = 1;
                        menuLayer.count = 2;
                        menuLayer.style = 1;
                        menuLayer.place((DataReader.screenWidth - 2 * DataReader.screenWidth / 3) / 2, 77, 2 * DataReader.screenWidth / 3, DataReader.screenHeight - 17 - 77 - 12 - 2);
                        menuLayer.setActive(true, true);
                        hasInput = 30;
                        return -1;
                    }
                    else if (dir == specialSavesIndex)
                    {
                        helpMenu = new Menu();
                        helpMenu.layout(0, 77, DataReader.screenWidth, DataReader.screenHeight - 17 - 77 - 12 - 2);
                        helpMenu.items = new byte[helpTexts.length][];
                        for (int i = 0; i < helpTexts.length; i++)
                            helpMenu.items[i] = DataReader.readText(helpTexts[i]);
                        helpMenu.reset();
                        helpMenu.setActive(true, true);
                        helpMenu.flagC = true;
                        helpMenu.flagB = true;
                        helpMenu.flagA = true;
                        helpMenu.cursor = -1;
                        hasInput = 31;
                        return -1;
                    }
                    switch (dir)
                    {
                        case 0:
                        {
                            if (hasReserveMember)
                            {
                                party = partyMembers[3];
                                hasInput = 15;
                                return -1;
                            }
                            return -1;
                        }
                        case 1:
                        {
                            if (hasParty)
                            {
                                // Defaults the cursor to the living party with the most
                                // experience. On a tie, the later slot wins because of <=.
                                savedIndex2 = findBestSlot();
                                hasInput = 13;
                                return -1;
                            }
                            return -1;
                        }
                        case 2:
                        {
                            hasInput = 5;
                            return -1;
                        }
                        case 3:
                        {
                            setImages(-1, 150);
                            hasInput = 29;
                            mapIndex = 0;
                            enterMap();
                            return -1;
                        }
                        case 4:
                        {
                            hasInput = 26;
                            return -1;
                        }
                        default:
                            return -1;
                    }
                }
                return -1;
            case 26:
                setImages(149, 150);
                // There is no break, on purpose: after setup, control falls into 27 and polls in
                // the same frame.
                if (pendingMenu == null)
                    createPendingMenu();
                pendingMenu.state = 0;
                showPending();
                hasInput = 27;
            case 27:
                if ((dir = pendingMenu.pollChoice()) >= 0)
                {
                    setFlag(1, 1);
                    applyPick(dir);
                    hasInput = 28;
                    setImages(-1, 150);
                    return -1;
                }
                else if (dir == -2)
                {
                    setFlag(1, 8);
                    hasInput = 24;
                    return -1;
                }
                return -1;
            case 28:
                if (DataReader.pressed(532480L, 532480L))
                {
                    setFlag(1, 8);
                    showPending();
                    hasInput = 27;
                    setImages(149, 150);
                    return -1;
                }
                if (DataReader.held(262400L, 262160L) || DataReader.pressed(262400L, 262160L))
                {
                    // Down scrolls only while content extends past the visible area. Up scrolls
                    // only until scrollPos is back at 0.
                    if (scrollPos + scrollExtent > DataReader.screenHeight - 17 - 18 - 10 - 10)
                    {
                        setFlag(1, 0);
                        scrollPos -= DataReader.lineHeight;
                    }
                }
                else if (DataReader.held(131076L, 131136L) || DataReader.pressed(131076L, 131136L))
                {
                    if (scrollPos < 0)
                    {
                        setFlag(1, 0);
                        scrollPos += DataReader.lineHeight;
                    }
                }
                return -1;
            case 29:
                if (DataReader.pressed(532480L, 532480L))
                {
                    resetLayer(1);
                    setFlag(1, 8);
                    endMapSelect();
                    hasInput = 24;
                    return -1;
                }
                runMapSelect();
                return -1;
            case 30:
                if ((dir = menuLayer.pollChoice()) >= 0)
                {
                    setFlag(1, 1);
                    if (dir == 0)
                    {
                        DataReader.exit(5);
                        return -1;
                    }
                    hasInput = 24;
                    return -1;
                }
                return -1;
            case 31:
                if ((dir = helpMenu.pollChoice()) == -2)
                {
                    hasInput = 25;
                    return -1;
                }
                if (dir != -1)
                {
                    selectedMap = dir;
                    // Special saves load into party slot 0 and go through the same loading state
                    // (18) as a normal load.
                    party = getPartyAt(0);
                    hasInput = 18;
                }
                return -1;
        }
    }

    private static void layoutPositions()
    {
        int yOffset = 0;

        // The clamp to 0 makes the vertical offset 0 whatever constant is assigned.
        rowOffsetY = -3;
        if (rowOffsetY < 0) rowOffsetY = 0;

        // Available height for the class list is the space between the header and the info box. It
        // is split into 6 rows.
        rowHeight = (DataReader.screenHeight - 17 + 1 - (5 * DataReader.lineHeight + 8) - 17 + 1 - 8 - rowOffsetY) / 6;
        visibleCount = 6;
        firstVisible = 0;
        // When rows would be shorter than 30, a fixed 27 px height is used and only as many rows
        // as fit are shown, which turns the list into a scrolling one.
        if (rowHeight < 30)
        {
            yOffset = 5;
            rowOffsetY = 0;
            rowHeight = 27;
            visibleCount = (DataReader.screenHeight - 17 + 1 - (5 * DataReader.lineHeight + 8) - 17 + 1 - 8 - 10) / rowHeight;
        }
        // Centres the visible rows vertically within the available area.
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

            int x = (short)(posX + width / 3);
            // When the list scrolls, every entry uses one centred x.
            if (visibleCount < 6)
                x = (short)(DataReader.screenWidth - DataReader.screenWidth / 2 + DataReader.screenWidth / 2 / 2);
            partyPositions[i][0] = (short)x;
            partyPositions[i][1] = posY;

            posY += rowHeight;
        }

        visibleRows = 4;
        rowOffset = 0;
        // The slot list has 4 rows, each taking 2 consecutive entries: the even one for the class
        // icon and the odd one for the name.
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

            slotPositions[i][0] = (short)(posX + width);
            slotPositions[i][1] = posY;

            if ((i & 1) != 0)
                posY += rowStep;
        }
    }

    /**
     * Builds a new party from the chosen classes and names and sets the fixed starting stats and
     * gold.
     */
    private void initParty()
    {
        hasInput = 7;
        for (int i = 0; i < 4; i++)
        {
            party.members[i] = getPartyMember(mapIds[i]);
            party.members[i].slot = mapIds[i];
            party.members[i].name = mapNames[i];
            party.members[i].level = 1;
        }
        party.statA[0] = 154;
        party.statA[1] = 160;
        party.statC[0] = 211;
        party.statC[1] = 148;
        party.statD[0] = 222;
        party.statD[1] = 232;
        party.gold = 400;
        party.progress = 0;
    }

    private static byte[] loadMapNameImage(int bodyType)
    {
        int imgId = 155;
        switch (bodyType)
        {
            case 0:
                imgId = 155;
                break;
            case 1:
                imgId = 165;
                break;
            case 2:
                imgId = 175;
                break;
            case 3:
                imgId = 205;
                break;
            case 4:
                imgId = 185;
                break;
            case 5:
                imgId = 195;
                break;
        }
        // Picks one of 10 consecutive name images for the class. The & 0x7fffffff keeps the modulo
        // non-negative.
        return DataReader.readBlockSize(imgId + (0 + (DataReader.random.nextInt() & 0x7fffffff) % 10));
    }

    private static void layoutStatusBar()
    {
        setViewport(DataReader.screenWidth - 8, DataReader.screenHeight - 8 - 17);
    }

    public static boolean advanceLoading()
    {
        boolean done = false;
        // Each step runs on every other call, so odd steps are idle frames. The loader reports
        // done at step 20.
        switch (initStep)
        {
            case 0: DataReader.loadData("c", 28, keysA); break;
            case 2: fontA = loadFont(27, 0, 1); break;
            case 4: fontB = loadSprite(28, 2, 3); break;
            case 6: logo = loadSprite(71, 12, 13); break;
            case 8: fontC = loadFont(29, 16, 17); break;
            case 10: DataReader.release(); break;
            // Game tables are loaded only once per run.
            case 14: if (itemTable == null) loadGameData(); break;
            case 18:
                partyMembers = new GameState2[4];
                for (int i = 0; i < partyMembers.length; i++)
                    partyMembers[i] = getPartyAt(i);
                break;
            case 20: done = true; break;
        }
        initStep++;
        return done;
    }

    public static void beginFadeIn()
    {
        layoutPositions();
        fadeLevel = 254;
    }

    /**
     * Keeps the selection inside the visible class window. For example, with visibleCount 4 and
     * selIndex 5, firstVisible becomes 2.
     */
    private static void clampScroll()
    {
        if (visibleCount < 6)
        {
            if (firstVisible + visibleCount > 6)
                firstVisible = 6 - visibleCount;
            if (selIndex < firstVisible)
                firstVisible = selIndex;
            else if (selIndex > firstVisible + (visibleCount - 1))
                firstVisible = selIndex - (visibleCount - 1);
        }
    }

    public final void onStop()
    {
        // When leaving the main menu state, the left image is restored.
        if (mapData != hasInput && hasInput == 25)
        {
            setImages(149, -1);
        }
        super.onStop();
    }

    public final void render(Graphics g)
    {
        int dir = 0;
        switch (mapData)
        {
            case 1:
                drawLoading(g);
                return;
            case 2:
            case 23:
                g.setColor(16777215);
                g.fillRect(0, 0, DataReader.screenWidth, DataReader.screenHeight);
                logo.paintAtPosition(g, 0, DataReader.screenWidth / 2, 10);
                if (fadeLevel > 0)
                {
                    // Fade overlay is white with an alpha of fadeLevel, so 254 is nearly opaque
                    // and 0 is fully clear.
                    int c = 16777215 | fadeLevel << 24;
                    drawTiledRgb(g, DataReader.screenWidth / 2 - logo.getCellOffsetX(0), 10 - logo.getCellOffsetY(0), logo.getCellWidth(0), logo.getCellHeight(0), c);
                }
                if (mapData == 23 && fadeLevel == 0)
                {
                    // The prompt blinks, shown for 8 ticks out of every 16.
                    if (DataReader.tickCount % 16 < 8)
                    {
                        DataReader.setColorMode(4);
                        drawTextAt(g, 148, DataReader.screenWidth / 2, DataReader.screenHeight * 5 / 6, 3);
                        DataReader.setColorMode(0);
                        pressStartShown = true;
                    }
                }
                return;
            case 6:
            case 11:
            {
                drawMapBackground(g);
                if (mapNames != null)
                {
                    for (int i = 0; i < visibleRows; i++)
                    {
                        int idx = (rowOffset + i) % 4;
                        fontC.paintAtPosition(g, mapIds[idx], slotPositions[2 * i][0] - 10, slotPositions[2 * i][1] - 10);
                        DataReader.drawText(g, mapNames[idx], slotPositions[2 * i + 1][0] - 7, slotPositions[2 * i + 1][1] + 0, 6);
                    }
                }
                switch (mapData)
                {
                    case 6:
                    {
                        DataReader.drawRegion(g, selIndex % 2 == 0 ? 220 : 222, DataReader.screenWidth - DataReader.screenWidth / 2 + 4, DataReader.screenHeight - 17 + 1 - (5 * DataReader.lineHeight + 8) + 4, DataReader.screenWidth / 2 - 8, 5 * DataReader.lineHeight + 8 - 8, 0, 3);
                        break;
                    }
                    case 11:
                    {
                        DataReader.drawRegion(g, 138 + selIndex, DataReader.screenWidth - DataReader.screenWidth / 2 + 4, DataReader.screenHeight - 17 + 1 - (5 * DataReader.lineHeight + 8) + 4, DataReader.screenWidth / 2 - 8, 5 * DataReader.lineHeight + 8 - 8, 0, 3);
                        break;
                    }
                }
                int rowOff = -5;
                if (mapData == 11)
                {
                    rowOff += -firstVisible * rowHeight - rowOffsetY + 5;
                }
                // blinking marker on the slot picked before entering the class list
                if (savedPositions != null && DataReader.tickCount % 4 < 2)
                {
                    // The blinking marker stays on the slot picked before the class list opened,
                    // so it stays visible while a class is chosen.
                    int idx = (savedIndex / 2 - rowOffset) * 2;
                    pointer.paintAtPosition(g, 0, savedPositions[savedIndex][0] - 24, savedPositions[idx][1] - 5);
                }
                int idx2 = (selIndex / 2 - rowOffset) * 2;
                if (mapData == 11)
                    idx2 = selIndex;
                pointer.paintAtPosition(g, 0, currentPositions[selIndex][0] - 24, currentPositions[idx2][1] + rowOff);
                return;
            }
            case 7:
                paintTop(g, 0, 0, DataReader.screenWidth, DataReader.screenHeight - 17);
                return;
            case 9:
            {
                Graphics bg = DataReader.bufferGraphics;
                if (specialFlag)
                {
                    bg.setColor(0);
                    bg.setClip(0, 0, DataReader.screenWidth, DataReader.screenHeight);
                    bg.fillRect(0, 0, DataReader.screenWidth, DataReader.screenHeight);
                    paintTop(bg, 0, 0, DataReader.screenWidth, DataReader.screenHeight - 17);
                }
                bg.setClip(0, 0, DataReader.screenWidth, DataReader.screenHeight);
                drawScrollText(bg, specialFlag, 4, 4);
                g.setClip(0, 0, DataReader.screenWidth, DataReader.screenHeight);
                g.drawImage(DataReader.backBuffer, 0, 0, 20);
                specialFlag = false;
                return;
            }
            case 10:
                g.setColor(rgb(10 * fadeLevel / 255, 10 * fadeLevel / 255, 232 * fadeLevel / 255));
                g.fillRect(0, 0, DataReader.screenWidth, DataReader.screenHeight);
                return;
            case 12:
                drawNameEntry(g);
                return;
            case 13:
                return;
            case 14:
                paintMenus(g);
                paintStatus(g);
                return;
            case 17:
                paintMenus(g);
                paintStatus(g);
                return;
            case 18:
                drawLoading(g);
                return;
            case 25:
            case 30:
                g.setColor(16777215);
                g.fillRect(0, 0, DataReader.screenWidth, DataReader.screenHeight);
                logo.paintAtPosition(g, 0, DataReader.screenWidth / 2, 10);
                (mapData == 30 ? menuLayer : mainMenu).paint(g);
                logo.paintAtPosition(g,  1, 0, DataReader.screenHeight - 17);
                return;
            case 27:
                paintPending(g);
                return;
            case 28:
                paintScroll(g);
                return;
            case 29:
                paintMapSelect(g);
                return;
            case 31:
                helpMenu.paint(g);
                return;
            default:
                return;
        }
    }

    private static void drawMapBackground(Graphics g)
    {
        g.setColor(0);
        g.fillRect(0, 0, DataReader.screenWidth, DataReader.screenHeight);
        paintTop(g, 0, 0, DataReader.screenWidth, DataReader.screenHeight - 17 + 1);
        paintTop(g, 0, 0, DataReader.screenWidth, 18);
        drawTextAt(g, 217, 0 + DataReader.screenWidth / 2, 9, 3);
        paintTopFilled(g, DataReader.screenWidth - DataReader.screenWidth / 2, DataReader.screenHeight - 17 + 1 - (5 * DataReader.lineHeight + 8), DataReader.screenWidth / 2, 5 * DataReader.lineHeight + 8, 658100);
        paintTop(g, DataReader.screenWidth - DataReader.screenWidth / 2, 17, DataReader.screenWidth / 2, DataReader.screenHeight - 17 + 1 - (5 * DataReader.lineHeight + 8) - 17 + 1);
        for (int i = 0; i < visibleCount; i++)
        {
            // Rows are shifted up by the scroll amount so the first visible entry draws at the
            // top.
            int y = partyPositions[i + firstVisible][1] - firstVisible * rowHeight - rowOffsetY;
            fontC.paintAtPosition(g, i + firstVisible, partyPositions[i + firstVisible][0] - 7, y);
            drawTextAt(g, 26 + i + firstVisible, partyPositions[i + firstVisible][0], y + 17, 17);
        }
        // Arrows show that the list scrolls.
        if (visibleCount < 6)
        {
            int x = DataReader.screenWidth - DataReader.screenWidth / 2 + 4 + (DataReader.screenWidth / 2 - 8) / 2;
            
            cursorSprite.paint(g, 16, x - 3, 21, 0, false);
            int y = 17 + (DataReader.screenHeight - 17 + 1 - (5 * DataReader.lineHeight + 8) - 17 + 1) - 4 - 5;
            
            cursorSprite.paint(g, 15, x - 3, y, 0, false);
        }
    }

    /**
     * Fills a w by h area with one ARGB colour, using a reused 64x64 buffer tiled across the area.
     * The buffer is refilled only when the colour changes.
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
        // One extra tile per axis covers the remainder. For w = 130 that gives 3 columns, with the
        // last trimmed to 2 px.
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
     * the frozen backdrop for name entry. It sets mapData to 6 so render draws that screen.
     */
    private void drawScanlineBackground()
    {
        DataReader.bufferGraphics.setClip(0, 0, DataReader.screenWidth, DataReader.screenHeight);
        DataReader.bufferGraphics.setColor(0);
        DataReader.bufferGraphics.fillRect(0, 0, DataReader.screenWidth, DataReader.screenHeight);
        mapData = 6;
        render(DataReader.bufferGraphics);
        DataReader.bufferGraphics.setColor(0);
        for (int i = 0; i < DataReader.screenHeight; i += 2)
            DataReader.bufferGraphics.drawLine(0, i, DataReader.screenWidth, i);
        drawTextBox(DataReader.bufferGraphics, 0, DataReader.screenHeight - 78 - 17, DataReader.screenWidth, 78, 324, 658100);
    }

    private void beginNameEntry(int slot)
    {
        drawScanlineBackground();
        editIndex = slot;
        hasInput = 12;
        cursorPos = 0;
        inputChars = new char[6];
        for (int i = 0; i < 6; i++)
            inputChars[i] = ' ';
        setImages(149, 150);
        updateCharRange();
        // The name starts as one capital letter. Later positions are limited to lowercase.
        inputChars[0] = firstChar;
        updateNameString();
    }

    private static void updateCharRange()
    {
        if (cursorPos == 0)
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
        // Only the characters up to the cursor form the name.
        textBytes = DataReader.readText(new String(inputChars, 0, cursorPos + 1));
        nameWidth = DataReader.measure(textBytes);
    }

    private void handleNameInput()
    {
        if (DataReader.pressed(32784L, 32772L))
        {
            if (cursorPos > 0)
            {
                inputChars[cursorPos] = ' ';
                cursorPos--;
                updateCharRange();
                updateNameString();
            }
        }
        else if (DataReader.pressed(65600L, 65792L))
        {
            // The cursor can advance only past a filled character, and at most to position 5, the
            // sixth of six.
            if ((cursorPos < 5) && (inputChars[cursorPos] != ' '))
            {
                cursorPos++;
                updateCharRange();
                inputChars[cursorPos] = firstChar;
                updateNameString();
            }
        }
        else if (DataReader.pressed(131076L, 131136L))
        {
            // Letters wrap within the allowed range, so going up from 'Z' gives 'A'.
            inputChars[cursorPos]--;
            if (inputChars[cursorPos] < firstChar)
                inputChars[cursorPos] = lastChar;
            updateNameString();
        }
        else if (DataReader.pressed(262400L, 262160L))
        {
            inputChars[cursorPos]++;
            if (inputChars[cursorPos] > lastChar)
                inputChars[cursorPos] = firstChar;
            updateNameString();
        }
        // Confirm stores the name and Back discards it. Either way, control returns to the slot
        // list.
        if (DataReader.pressed(20512L, 20512L))
            mapNames[editIndex] = DataReader.readText(new String(inputChars, 0, cursorPos + 1));
        else if (!DataReader.pressed(532480L, 532480L))
            return;
        hasInput = 6;
    }

    private static void drawNameEntry(Graphics g)
    {
        g.drawImage(DataReader.backBuffer, 0, 0, 0);
        int x = (DataReader.screenWidth - DataReader.screenWidth / 2) / 2 + DataReader.screenWidth / 2 / 2 - nameWidth / 2;
        paintTop(g, (DataReader.screenWidth - DataReader.screenWidth / 2) / 2, DataReader.screenHeight / 4, DataReader.screenWidth / 2, 28);
        int cursorCol = cursorPos;
        // The cursor blinks by moving back one column for 4 of every 8 ticks.
        if (DataReader.tickCount % 8 < 4)
            cursorCol--;
        DataReader.drawTextCursor(g, textBytes, x, DataReader.screenHeight / 4 + 14, 0, cursorCol, 6);
    }
}
