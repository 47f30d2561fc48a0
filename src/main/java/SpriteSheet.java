import javax.microedition.lcdui.Graphics;

public final class SpriteSheet {
    public byte[] frameSrcX;
    public byte[] frameSrcY;
    public short[] frameWidth;
    public short[] frameHeight;
    public byte[] cellOffsetX;
    public byte[] cellOffsetY;
    public short[] cellWidth;
    public short[] cellHeight;
    public byte[] cellPieceCount;
    public short[] cellPieceStart; // Start index into pieces

    public short[] pieceImage; // source frame index, or nested cell index when flag 4 is set
    public byte[] pieceOffsetX;
    public byte[] pieceOffsetY;
    public byte[] pieceFlags; // 1=mirror X, 2=mirror Y, 4=nested cell, 8=marker (not drawn)

    public byte[] frameCellCount;
    public short[] frameCellStart;
    public short[] stepCell;
    public short[] stepOffsetX; // X offset
    public short[] stepOffsetY; // Y offset
    public byte[] cellDuration;
    public byte[] cellFlags;

    public Sprite renderer;

    public int currentPalette; // support recoloring
    public int paletteOverride = -1;
    public int mirrorX = -1; // if != -1 then horizontally mirroring the image relative to this X position
    public boolean allocated;
    public static int effectParam = -1; // animation time passed to marker effects
    public byte animationMode = 0; // non-zero draws animation cells as a shrinking line effect
    public short flags;
    public short textureCount;
    public short cellCount;
    public short frameCount;

    /**
     * Allocate textures, offsets and pieces for this sprite.
     */
    public final void allocate(int usedTextures, int defineCount, int maxCelCount, int maxPieces, int maxAnimations) {
        allocated = true;

        frameSrcX = new byte[usedTextures];
        frameSrcY = new byte[usedTextures];
        frameWidth = new short[usedTextures];
        frameHeight = new short[usedTextures];

        cellOffsetX = new byte[defineCount];
        cellOffsetY = new byte[defineCount];
        cellWidth = new short[defineCount];
        cellHeight = new short[defineCount];
        cellPieceCount = new byte[defineCount];
        cellPieceStart = new short[defineCount];

        pieceImage = new short[maxPieces];
        pieceOffsetX = new byte[maxPieces];
        pieceOffsetY = new byte[maxPieces];
        pieceFlags = new byte[maxPieces];

        frameCellCount = new byte[maxCelCount];
        frameCellStart = new short[maxCelCount];

        stepOffsetX = new short[maxAnimations];
        stepOffsetY = new short[maxAnimations];
        cellDuration = new byte[maxAnimations];
        cellFlags = new byte[maxAnimations];
        stepCell = new short[maxAnimations];
    }

    // Free the buffers before they are reallocated by load
    private void releaseBuffers() {
        frameSrcX = null;
        frameSrcY = null;
        frameWidth = null;
        frameHeight = null;
        cellWidth = null;
        cellHeight = null;
        cellOffsetX = null;
        cellOffsetY = null;
        pieceImage = null;
        pieceOffsetX = null;
        pieceOffsetY = null;
        pieceFlags = null;
        frameCellCount = null;
        stepCell = null;
        stepOffsetX = null;
        stepOffsetY = null;
        cellDuration = null;
        cellFlags = null;
        cellPieceCount = null;
    }

    // Drop the renderer if it is no longer active
    private void dropUnusedRenderer() {
        if (renderer != null && !renderer.allocated) {
            renderer = null;
        }
    }

    // Load the whole sprite from the current data stream
    public final void load() {
        // When buffers were not preallocated by allocate, each array is created here with its
        // exact size; preallocated arrays must be at least as large as the counts read below, or
        // the loops overrun them.
        if (!allocated) {
            releaseBuffers();
        }
        // save flags
        flags = DataReader.readShort();
        // Flag bits pick the stream layout: 1/2 skip source X/Y, 4 and 8 widen the texture and
        // cell counts to shorts, 0x100-0x800 widen sizes, 0x20 enables step offsets, 0x40 piece
        // and step flags, 0x80 stored cell sizes, 0x1000/0x2000 widen step offsets.
        short msFlag = flags;
        // Number of image pieces
        if ((msFlag & 4) == 0) {
            textureCount = DataReader.readUnsignedByte();
        } else {
            textureCount = DataReader.readShort();
        }

        if (!allocated) {
            frameSrcX = new byte[textureCount];
            frameSrcY = new byte[textureCount];
            frameWidth = new short[textureCount];
            frameHeight = new short[textureCount];
        }

        // Top-left pixel of each piece in the source image
        for (int i = 0; i < textureCount; i++) {
            if ((msFlag & 1) == 0) {
                frameSrcX[i] = (byte) DataReader.readUnsignedByte(); // 0-255
            }
        }
        for (int i = 0; i < textureCount; i++) {
            if ((msFlag & 2) == 0) {
                frameSrcY[i] = (byte) DataReader.readUnsignedByte(); // 0-255
            }
        }

        // Width of each piece
        for (int i = 0; i < textureCount; i++) {
            if ((msFlag & 0x100) == 0) {
                // Unless flag 0x100 is set, the byte is narrowed to signed, so widths above 127
                // become negative; the same applies to cell sizes below.
                frameWidth[i] = (short) (byte) DataReader.readUnsignedByte();
            } else {
                frameWidth[i] = DataReader.readShort();
            }
        }
        // Height of each piece
        for (int i = 0; i < textureCount; i++) {
            if ((msFlag & 0x200) == 0) {
                frameHeight[i] = (short) (byte) DataReader.readUnsignedByte();
            } else {
                frameHeight[i] = DataReader.readShort();
            }
        }

        // Number of cells (cells are composed of 1 or more pieces)
        if ((msFlag & 8) == 0) {
            cellCount = DataReader.readUnsignedByte();
        } else {
            cellCount = DataReader.readShort();
        }
        if (!allocated) {
            cellOffsetX = new byte[cellCount];
            cellOffsetY = new byte[cellCount];
            cellWidth = new short[cellCount];
            cellHeight = new short[cellCount];
            cellPieceCount = new byte[cellCount];
        }
        // cell width & height
        if ((msFlag & 0x80) != 0) {
            for (int i = 0; i < cellCount; i++) {
                if ((msFlag & 0x400) == 0) {
                    cellWidth[i] = (short) (byte) DataReader.readUnsignedByte();
                } else {
                    cellWidth[i] = DataReader.readShort();
                }
            }
            for (int i = 0; i < cellCount; i++) {
                if ((msFlag & 0x800) == 0) {
                    cellHeight[i] = (short) (byte) DataReader.readUnsignedByte();
                } else {
                    cellHeight[i] = DataReader.readShort();
                }
            }
        }

        // cell's anchor X, Y
        for (int i = 0; i < (cellCount); i++) {
            cellOffsetX[i] = DataReader.readByte();
        }
        for (int i = 0; i < (cellCount); i++) {
            cellOffsetY[i] = DataReader.readByte();
        }

        int defPieceCnt = 0;
        if (!allocated) {
            cellPieceStart = new short[cellCount];
        }
        // Number of pieces in each cell
        for (int i = 0; i < cellCount; i++) {
            // Piece counts are prefix-summed into start indices. Example: counts 2, 0, 3 give
            // starts 0, 2, 2 and 5 pieces in total.
            cellPieceCount[i] = DataReader.readByte();
            cellPieceStart[i] = (short) defPieceCnt;
            defPieceCnt += cellPieceCount[i] & 255;
        }

        // Piece's flags
        if (!allocated) {
            pieceImage = new short[defPieceCnt];
            pieceOffsetX = new byte[defPieceCnt];
            pieceOffsetY = new byte[defPieceCnt];
            pieceFlags = new byte[defPieceCnt];
        }
        if ((msFlag & 0x40) != 0) {
            for (int i = 0; i < defPieceCnt; i++) {
                pieceFlags[i] = DataReader.readByte();
            }
        }
        // Piece's image
        for (int i = 0; i < defPieceCnt; i++) {
            pieceImage[i] = DataReader.readShort();
        }

        // Piece's offset X
        for (int i = 0; i < defPieceCnt; i++) {
            pieceOffsetX[i] = (byte) DataReader.readUnsignedByte();
        }
        // Piece's offset Y
        for (int i = 0; i < defPieceCnt; i++) {
            pieceOffsetY[i] = (byte) DataReader.readUnsignedByte();
        }

        // The frame count is always one unsigned byte, so at most 255 frames.
        frameCount = DataReader.readUnsignedByte(); // Number of frames
        if (!allocated) {
            frameCellCount = new byte[frameCount];
            frameCellStart = new short[frameCount];
        }
        int cel = 0;
        // Step counts are prefix-summed like piece counts; cel is the total number of animation
        // steps over all frames.
        for (int i = 0; i < frameCount; i++) {
            frameCellCount[i] = DataReader.readByte();
            frameCellStart[i] = (short) cel;
            cel += (frameCellCount[i]) & 255;
        }

        // Animation
        if (!allocated && cel > 0) {
            stepOffsetX = new short[cel];
            stepOffsetY = new short[cel];
            cellDuration = new byte[cel];
            cellFlags = new byte[cel];
            stepCell = new short[cel];
        }
        for (int i = 0; i < cel; i++) {
            // Step cell indices share flag 8 with the cell count, so they are as wide as the count
            // they index.
            if ((msFlag & 8) == 0) {
                stepCell[i] = DataReader.readUnsignedByte();
            } else {
                stepCell[i] = DataReader.readShort();
            }
        }
        for (int i = 0; i < cel; i++) {
            cellDuration[i] = DataReader.readByte();
            // A stored duration of 255 is read as 0, so that step is never shown by findStepIndex.
            if ((cellDuration[i] & 255) == 255) {
                cellDuration[i] = 0;
            }
        }
        if ((msFlag & 0x20) != 0) {
            for (int i = 0; i < cel; i++) {
                if ((msFlag & 0x1000) == 0) {
                    stepOffsetX[i] = DataReader.readByte();
                } else {
                    stepOffsetX[i] = DataReader.readShort();
                }
            }
            for (int i = 0; i < cel; i++) {
                if ((msFlag & 0x2000) == 0) {
                    stepOffsetY[i] = DataReader.readByte();
                } else {
                    stepOffsetY[i] = DataReader.readShort();
                }
            }
        }
        if ((msFlag & 0x40) != 0) {
            for (int i = 0; i < cel; i++) {
                cellFlags[i] = DataReader.readByte();
            }
        }
        // trailing byte, not used
        DataReader.readByte();

        // cell sizes not stored: compute them from the pieces
        if ((msFlag & 0x80) == 0) {
            // minX, minY, maxX and maxY are static, so they must be reset before each cell and
            // this pass is not reentrant across sheets.
            for (int i = 0; i < cellCount; i++) {
                minX = 1024;
                maxX = -1024;
                minY = 1024;
                maxY = -1024;
                computeBounds(i, 0, 0);
                // minX still 1024 means no drawable piece was found (empty cell or only markers),
                // so the stored width and height stay as they were.
                if (minX != 1024) {
                    cellWidth[i] = (short) (maxX - minX);
                    cellHeight[i] = (short) (maxY - minY);
                }
            }
        }
    }

    // Create or reuse the renderer and initialize it
    public final void loadRenderer(boolean direct) {
        // An inactive renderer is discarded so a new one is made instead of reusing it.
        dropUnusedRenderer();
        if (renderer == null) {
            renderer = new Sprite();
        }
        renderer.direct = direct;
        renderer.read();
    }

    // Bounds collected by computeBounds
    public static int minX, minY, maxX, maxY;

    // Extend the bounds with all pieces of the cell, following nested cells
    private void computeBounds(int cell, int offsetX, int offsetY) {
        for (int i = 0; i < (cellPieceCount[cell] & 255); i++) {
            int pieceImg = pieceImage[cellPieceStart[cell] + i];
            if ((pieceFlags[cellPieceStart[cell] + i] & 8) != 0) {    // not rendered
                continue;
            }

            if ((pieceFlags[cellPieceStart[cell] + i] & 4) != 0) {    // this piece is a nested cell
                computeBounds(pieceImg, offsetX - getCellOffsetX(pieceImg) + getPieceOffsetX(cell, i), offsetY - getCellOffsetY(pieceImg) + getPieceOffsetY(cell, i));
            } else {
                int x, y;

                if (minX > (x = offsetX + getPieceOffsetX(cell, i))) {
                    minX = x;
                }
                if (maxX < (x += frameWidth[pieceImg])) {
                    maxX = x;
                }

                if (minY > (y = offsetY + getPieceOffsetY(cell, i))) {
                    minY = y;
                }
                if (maxY < (y += frameHeight[pieceImg])) {
                    maxY = y;
                }
            }
        }
    }

    // Get the total duration of the given frame
    public final int getFrameDuration(int frame) {
        int cellId = frameCellStart[frame];
        int dur = 0;
        for (int i = 0; i < (frameCellCount[frame] & 255); i++) {
            dur += (cellDuration[cellId + i] & 255);
        }
        return dur;
    }

    // Alias of paintCells(g, cell, x, y, mirror, true)
    public final void paint(Graphics g, int cell, int cx, int cy, int fmirror) {
        paintCells(g, cell, cx, cy, fmirror, true);
    }

    public boolean effectsEnabled = false;
    /**
     * The clip fields are static and shared by all sheets; -1 turns clipping off. The paint
     * effects set them and must reset them to -1 when done.
     */
    public static int clipOriginX = -1;
    public static int clipOriginY = -1;
    public static int clipWidth = -1;
    public static int clipHeight = -1;

    // Draw all pieces of a cell; when flag is false the position is the cell's top-left corner
    public final void paintCells(Graphics g, int cell, int cx, int cy, int fmirror, boolean flag) {
        if (cell < 0) {
            return;
        }

        // palette override
        if (paletteOverride != -1) {
            currentPalette = paletteOverride;
        }

        int sx;
        int sy;
        if (!flag) {
            cx += getCellOffsetX(cell);
            cy += getCellOffsetY(cell);
        }

        if ((fmirror & 1) == 0) {   // non-mirrored
            sx = cx - getCellOffsetX(cell);
        } else {
            sx = cx - cellWidth[cell] + getCellOffsetX(cell);
        }

        if ((fmirror & 2) == 0) {   // non-mirrored
            sy = cy - getCellOffsetY(cell);
        } else {
            sy = cy - cellHeight[cell] + getCellOffsetY(cell);
        }

        short defStart = cellPieceStart[cell];
        int defCount = (cellPieceCount[cell]) & 255;
        // Pieces are walked from last to first, so the first piece in the list is drawn on top,
        // and palette markers affect only pieces drawn after them.
        for (int i = defCount - 1; i >= 0; i--) {
            int pieceImg = pieceImage[defStart + i];
            if ((pieceFlags[defStart + i] & 8) != 0) {    // not rendered
                // A marker piece with X offset 100 selects the palette from its Y offset, unless
                // paletteOverride is set; any other X offset is an effect code for drawEffect.
                if (getPieceOffsetX(cell, i) == 100) {
                    if (paletteOverride == -1) {
                        currentPalette = getPieceOffsetY(cell, i);
                    }
                } else if (effectsEnabled) { // marker effects
                    drawEffect(g, (byte) getPieceOffsetX(cell, i), (byte) getPieceOffsetY(cell, i), effectParam);
                }
                continue;
            }
            {
                int pieceX;
                int pieceY;
                if ((fmirror & 1) == 0) {   // non-mirrored
                    pieceX = sx + getPieceOffsetX(cell, i);
                } else {
                    // When mirrored, the offset is measured from the right edge of the cell; a
                    // plain piece also moves left by its own width so its far edge lands where its
                    // near edge was.
                    pieceX = sx + cellWidth[cell] - getPieceOffsetX(cell, i);

                    // plain piece, adjust the rendered X position
                    if ((pieceFlags[defStart + i] & 4) == 0) {
                        pieceX -= frameWidth[pieceImg];
                    }
                }
                if ((fmirror & 2) == 0) {   // non-mirrored
                    pieceY = sy + getPieceOffsetY(cell, i);
                } else {
                    pieceY = sy + cellHeight[cell] - getPieceOffsetY(cell, i);

                    // plain piece, adjust the rendered Y position
                    if ((pieceFlags[defStart + i] & 4) == 0) {
                        pieceY -= frameHeight[pieceImg];
                    }
                }

                // XOR combines the caller's mirroring with the piece's own: a piece mirrored
                // inside a mirrored cell ends up unmirrored. The nested (4) and marker (8) bits
                // also pass into fmir, but only bits 1 and 2 are used further down.
                int fmir = fmirror ^ pieceFlags[defStart + i];
                if ((pieceFlags[defStart + i] & 4) == 0) {   // not cell per se
                    paintPiece(g, pieceImg, pieceX, pieceY, fmir);
                } else {
                    if ((pieceFlags[defStart + i] & 1) != 0) { // mirrored X
                        // A mirrored nested cell is drawn with its anchor reflected, so it shifts
                        // by 2*offset - width. Example: offset 5, width 20 gives pieceX += 10.
                        pieceX -= 2 * getCellOffsetX(pieceImg) - getCellWidth(pieceImg);
                    }
                    if ((pieceFlags[defStart + i] & 2) != 0) { // mirrored Y
                        pieceY -= 2 * getCellOffsetY(pieceImg) - getCellHeight(pieceImg);
                    }

                    paint(g, pieceImg, pieceX, pieceY, fmir);
                }
            }
        }
    }

    // Draw one image piece, applying mirroring and the clip area
    private void paintPiece(Graphics g, int piece, int x0, int y0, int flag) {
        byte trans;

        // Source rectangle in the image
        int sx = (frameSrcX[piece] & 255);
        int sy = (frameSrcY[piece] & 255);
        int w = frameWidth[piece];
        int h = frameHeight[piece];

        trans = 0;

        if (mirrorX != -1) {
            flag ^= 1;  // mirrored
            // Reflects the piece around mirrorX. Example: mirrorX 50, x0 10, w 8 gives x0 = 100 -
            // 10 - 8 = 82, and the mirror bit is flipped.
            x0 = 2 * mirrorX - x0 - w;
        }

        int px0 = 0, py0 = 0, h0 = h, w0 = w;
        if (clipHeight != -1) {
            // Vertical clipping first skips pieces fully outside the band, then trims the top by
            // py0 and moves the source Y down by the same amount, then trims the bottom.
            if (y0 >= (clipOriginY + clipHeight)) {
                return;
            }
            if ((y0 + h) <= clipOriginY) {
                return;
            }
            if (y0 < clipOriginY) {
                py0 = clipOriginY - y0;
                y0 += py0;
                h0 -= py0;
            }
            if ((y0 + h0) > (clipOriginY + clipHeight)) {
                h0 -= y0 + h0 - (clipOriginY + clipHeight);
            }
            if (h0 <= 0) {
                return;
            }
        }
        if (clipWidth != -1) {
            // Horizontal clipping trims only the left and right edges; there is no early skip, so
            // a piece fully past the right edge is rejected only when w0 drops to 0 or below.
            if (x0 < clipOriginX) {
                px0 = clipOriginX - x0;
                x0 += px0;
                w0 -= px0;
            }
            if ((x0 + w0) > (clipOriginX + clipWidth)) {
                w0 -= x0 + w0 - (clipOriginX + clipWidth);
            }
            if (w0 <= 0) {
                return;
            }
        }
        w = w0;
        h = h0;
        if ((flag & 1) != 0) {
            trans = 1;
        }
        if ((flag & 2) != 0) {
            trans |= 2;
        }

        renderer.selectFrame(currentPalette);
        // px0 and py0 move the source rectangle by the amount clipped away. Clipping is applied
        // before mirroring, so with trans set the trimmed edge comes from the other side of the
        // source image.
        renderer.paintClipped(g, sx + px0, sy + py0, w, h, trans, x0, y0, 0);
    }

    /* Accessors */

    /**
     * Get the X offset of a cell.
     */
    public final int getCellOffsetX(int d) {
        return cellOffsetX[d];
    }

    /**
     * Get the Y offset of a cell.
     */
    public final int getCellOffsetY(int d) {
        return cellOffsetY[d];
    }

    /**
     * Get the width of a cell.
     */
    public final int getCellWidth(int d) {
        return cellWidth[d];
    }

    /**
     * Get the height of a cell.
     */
    public final int getCellHeight(int d) {
        return cellHeight[d];
    }

    /**
     * Get the width of the cell shown at the given step of a frame.
     */
    public final int getFrameWidth(int d, int id) {
        return cellWidth[stepCell[frameCellStart[d] + id]];
    }

    /**
     * Get the height of the cell shown at the given step of a frame.
     */
    public final int getFrameHeight(int d, int id) {
        return cellHeight[stepCell[frameCellStart[d] + id]];
    }

    /**
     * Get the X offset of a piece within a cell.
     */
    public final int getPieceOffsetX(int d, int id) {
        int off = 0;

        // With flag 0x80 the stored piece offsets are relative to the cell centre, so half the
        // cell size is added; marker pieces keep their raw values because those carry effect
        // codes, not positions.
        if ((flags & 0x80) != 0 && (pieceFlags[cellPieceStart[d] + id] & 8) == 0) {
            off = cellWidth[d] / 2;
        }
        return pieceOffsetX[cellPieceStart[d] + id] + off;
    }

    /**
     * Get the Y offset of a piece within a cell.
     */
    public final int getPieceOffsetY(int d, int id) {
        int off = 0;

        if ((flags & 0x80) != 0 && (pieceFlags[cellPieceStart[d] + id] & 8) == 0) {
            off = cellHeight[d] / 2;
        }
        return pieceOffsetY[cellPieceStart[d] + id] + off;
    }

    /**
     * Tint one renderer frame.
     */
    public final void tintFrame(int amount, int scale, int factor, int frame) {
        renderer.applyTint(amount, scale, factor, frame, false);
    }

    /**
     * Tint the red channel of one renderer frame.
     */
    public final void tintFrameRed(int amount, int scale, int factor, int frame) {
        renderer.applyTint(amount, scale, factor, frame, true);
    }

    /**
     * Tint every renderer frame.
     */
    public final void tintAllFrames(int amount, int scale, int factor) {
        for (int i = 0; i < renderer.paletteCount; ++i) {
            renderer.applyTint(amount, scale, factor, i, false);
        }
    }

    /**
     * Run the effect of a marker piece.
     */
    private static void drawEffect(Graphics g, byte fx, byte fy, int effectParam) {
        switch (fx) {
            case 0:
                if (effectParam == 0) {
                    GameScreen.playSound(1, fy);
                    return;
                }
                break;
            case 1:
                // The same gray value goes into all three channels; fy is signed, so negative
                // values spread set bits across the color. The flash is drawn only on even
                // effectParam values.
                int val = (fy << 16) + (fy << 8) + fy;
                g.setColor(val);
                if (effectParam % 2 == 0) {
                    if (((GameScreen) DataReader.currentScreen).state == 5) {
                        g.fillRect(0, 0, DataReader.screenWidth, DataReader.screenHeight - 17 - 54);
                        return;
                    }
                    g.fillRect(0, 0, DataReader.screenWidth, DataReader.screenHeight);
                    return;
                }
                break;
            case 2:
                if (GameData.counters[GameData.counterIndex] >= 4) {
                    DataReader.triggerEvent(66);
                }
                break;
            default:
                break;
        }
    }

    // Check if the given time has reached the end of the frame
    public final boolean isFrameFinished(int frame, int elapsedTime) {
        if (frame >= frameCount) {
            return false;
        }
        if (elapsedTime >= getFrameDuration(frame)) {
            return true;
        }
        return false;
    }

    // Draw a cell without mirroring
    public final void paintAtPosition(Graphics g, int id, int x, int y) {
        paintCells(g, id, x, y, 0, true);
    }

    // Draw a cell in horizontal strips shifted along a wave
    public final void paintWave(Graphics g, int cell, int cx, int cy, int time, int speed, int magnitude, int yInterval) {

        clipWidth = getCellWidth(cell) - getCellOffsetX(cell);
        // Rounds up so a last partial strip is still drawn. Example: height 25, interval 10 gives
        // 3 strips of 10, 10 and 5.
        int totalHeight = getCellHeight(cell), numRepeats = totalHeight / yInterval;
        if ((totalHeight % yInterval) != 0) {
            numRepeats++;
        }

        for (int i = 0; i < numRepeats; i++) {
            clipHeight = yInterval;
            if (clipHeight > (totalHeight - i * yInterval)) {
                clipHeight = totalHeight - i * yInterval;
            }
            // Each strip is shifted sideways along the sine wave; magnitude is divided by 1000,
            // matching the scale of GameScreen.sinTable.
            clipOriginX = cx + magnitude * GameScreen.sinTable(speed * (time + cy + i)) / 1000;
            clipOriginY = cy + i * yInterval;

            paintCells(g, cell, clipOriginX, cy, 0, false);
        }

        clipOriginX = -1;
        clipOriginY = -1;
        clipWidth = -1;
        clipHeight = -1;
    }

    // Draw a cell either with its lower rows scattered line by line, or repeated in bands
    public final void paintWrapped(Graphics g, int cell, int cx, int cy, int splitPos, int imgPos, boolean repeat) {
        clipWidth = getCellWidth(cell) - getCellOffsetX(cell);
        int totalHeight = getCellHeight(cell);

        if (repeat) {
            // Past position 10 the whole cell jitters 2 pixels left or right, depending on whether
            // imgPos is even or odd.
            if (imgPos > 10) {
                if (imgPos % 2 == 0) {
                    cx += 2;
                } else {
                    cx -= 2;
                }
            }

            // Rows above tempHeight are drawn as one block; up to 30 rows below it are drawn one
            // pixel high, alternating right and left by i pixels.
            int tempHeight = totalHeight - imgPos;

            if (tempHeight > 0) {
                clipOriginX = cx;
                clipOriginY = cy;
                clipHeight = tempHeight;
                paintCells(g, cell, cx, cy, 0, true);
            }

            for (int i = 0; i < 30; i++) {

                if ((tempHeight + i) < totalHeight) {
                    if ((tempHeight + i) >= 0) {

                        clipOriginY = cy + i + tempHeight;
                        clipHeight = 1;
                        if (i % 2 == 0) {   // even lines shift to the right
                            clipOriginX = cx + i;
                            paintCells(g, cell, cx + i, cy, 0, true);
                        } else {
                            clipOriginX = cx - i;
                            paintCells(g, cell, cx - i, cy, 0, true);
                        }
                    }
                }
            }
        } else {
            int temp = getPieceOffsetY(cell, 0) - getCellOffsetY(cell);
            clipOriginX = cx;
            clipHeight = imgPos;

            // Adds one extra band to cover any remainder; the clip height is reduced when a band
            // would extend past the cell.
            int j = totalHeight / splitPos + 1;
            for (int i = 0; i < j; i++) {
                if (totalHeight < (getCellOffsetY(cell) + clipHeight + splitPos * i)) {
                    clipHeight = getCellOffsetY(cell) + clipHeight + splitPos * i - totalHeight - 1;
                }

                clipOriginY = cy + temp + splitPos * i;
                paintCells(g, cell, cx, cy, 0, true);
            }
        }

        clipOriginX = -1;
        clipOriginY = -1;
        clipWidth = -1;
        clipHeight = -1;
    }

    // Set a renderer palette color from a color scaled by alpha
    public final void setScaledColor(int frame, int index, int rgb, int alpha) {
        // Each channel is scaled by alpha/255 and the result forced opaque. Example: 0xFF8040 with
        // alpha 128 gives 0xFF80401F... per channel 127, 64, 32.
        rgb = 0xFF000000 + (((rgb >> 16) & 255) * (alpha) / 255 << 16)
                + (((rgb >> 8) & 255) * (alpha) / 255 << 8)
                + ((rgb & 255) * (alpha) / 255);
        renderer.setPaletteColor(frame, index, rgb);
    }

    // Get the index of the step shown at the given time within a frame, or -1
    private int findStepIndex(int frame, int time, boolean repeat) {
        // A zero total duration returns -1, which also keeps the modulo below from dividing by
        // zero.
        int dur = getFrameDuration(frame), cellIndex = 0, i;
        if (dur == 0) {
            return -1;
        }

        if (repeat) {
            // Negative times wrap forward into [0, dur) when looping; without looping, times
            // outside the frame draw nothing.
            while (time < 0) {
                time += dur;
            }
            time %= dur;
        } else if (time < 0 || time >= dur) {
            return -1;
        }

        for (i = 0; i < (frameCellCount[frame] & 255); i++) {
            if (time < (cellDuration[frameCellStart[frame] + i] & 255)) {
                return cellIndex;
            }
            cellIndex++;
            time -= cellDuration[frameCellStart[frame] + i] & 255;
        }

        // Not reached for a valid time, because time < dur always ends the loop earlier.
        return cellIndex;
    }

    // Draw the step of an animation frame shown at the given time, looping
    public final void paintAnimated(Graphics g, int frame, int time, int x0, int y0) {
        paintAnimatedAt(g, frame, time, x0, y0, true);
    }

    // Draw the step of an animation frame shown at the given time
    public final void paintAnimatedAt(Graphics g, int frame, int time, int x0, int y0, boolean repeat) {
        int idx = findStepIndex(frame, time, repeat);
        if (idx < 0) {
            return;
        }

        // effectParam carries the animation time into marker effects for this draw only, and goes
        // back to -1 after it.
        SpriteSheet.effectParam = time;
        int cellIdx = frameCellStart[frame] + idx;

        if (animationMode != 0) // line effect
        {
            int ani = stepCell[cellIdx];
            int j = x0 + stepOffsetX[cellIdx];
            int k = y0 + stepOffsetY[cellIdx];
            int fmirror = cellFlags[cellIdx];
            // The loop draws the cell in 2-pixel rows from the bottom up, each shifted right by
            // half the row's distance from the bottom, so the cell narrows into a line.
            int width = getCellHeight(ani), height = getCellOffsetY(ani);
            clipHeight = 2;

            for (int i = width; i >= 0; i -= clipHeight) {
                clipOriginY = k - height + i;

                if (clipOriginY > -clipHeight) {
                    paint(g, ani, j + width / 2 - i / 2, k, fmirror);
                }
            }

            clipHeight = -1;
            clipOriginY = -1;
        } else {
            paint(g, stepCell[cellIdx], x0 + stepOffsetX[cellIdx], y0 + stepOffsetY[cellIdx], cellFlags[cellIdx]);
        }

        SpriteSheet.effectParam = -1;
    }
}
