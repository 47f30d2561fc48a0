/*
 * Holds one palette-indexed or PNG image with up to fifteen palettes, treated as frames, and draws
 * it with a chosen palette, optional flips and tinting. read parses either a byte array or the
 * DataReader stream: type 32 is raw indexes, type 48 is run-length indexes stored as type 32 with
 * compressed set, and type 0 is PNG data whose palette bytes are swapped per frame. Direct sprites
 * decode pixels into the static scratch buffer on every paint and draw them with drawRGB; other
 * sprites cache an Image per frame, or only slot 0 when shared. A currentFrame of -1 means nothing
 * is selected, and painting then selects frame 0 first.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class Sprite
{
    // Transform values of the MIDP game API (horizontal and vertical flip)
    private static final int TRANS_MIRROR = 2;
    private static final int TRANS_MIRROR_ROT180 = 1;
    
    /**
     * Palette indexes, one byte per pixel, or run bytes when compressed, or the whole PNG file for
     * type 0; decoding reads it from dataOffset.
     */
    public byte[] pixels;
    /**
     * Per-frame copies of the rowLength bytes at PNG offset 33; row 0 is taken from the PNG
     * itself.
     */
    public byte[][] paletteRows;
    /**
     * Palette used by direct painting: colors[currentFrame] after selectFrame, or a tinted or
     * inverted copy.
     */
    public int[] activePalette;
    /**
     * ARGB palettes indexed [frame][index]; tinting and inverting leave them as they were.
     */
    public int[][] colors;
    public int currentFrame;
    public int runCount;
    public int runShift;
    public int runMask;
    public int pixelCount;
    /**
     * Start of this sprite's data inside pixels, added to every stream write and decode read; no
     * method of this class sets it.
     */
    public int dataOffset;
    /**
     * Cached frame images for non-direct sprites, one per palette, or a single slot when shared.
     */
    public Image[] images;
    public int paletteSize;
    
    public int width, height;
    /**
     * direct decodes on every paint instead of caching images; allocated makes stream reads reuse
     * colors and pixels; shared keeps one cached image for all frames.
     */
    public boolean compressed, direct, allocated, shared;
    
	/**
	 * 0 for PNG data, 32 for indexed pixels; 48 in the data is stored as 32 with compressed set.
	 */
	public byte type;
    public int paletteCount;
    public int dataLength;
    public int rowLength;
    
    /**
     * Output buffer shared by every sprite; any decode overwrites what the previous one left
     * there.
     */
    public static int[] scratch;
    public static int scratchSize;
    
    /**
     * Presizes the shared buffer so decodeFrame need not grow it, and call System.gc, while
     * painting.
     */
    public static void setScratchSize(int size)
    {
		scratch = new int[size];
        scratchSize = size;
    }
    
    /**
     * direct and shared must be set before read, since read sizes images from them.
     */
    public Sprite()
    {
		this.currentFrame = -1;
        this.activePalette = null;
        this.direct = true;
    }
    
    /**
     * Stream reads into this sprite then fill these arrays instead of making new ones, so they
     * must be at least as large as the data read.
     */
    public final void allocate(int frames, int colors, int pixels)
    {
		this.allocated = true;
        this.colors = new int[frames][colors];
		if (pixels > 0)
        {
			this.pixels = new byte[pixels];
        }
    }
    
    /**
     * Layout: palette size byte (0 means 256), then paletteCount palettes of little-endian ARGB
     * ints, then 16-bit width and height, then pixel bytes.
     */
    private void readFromBytes(byte[] buffer, int offset, boolean compress)
    {
        this.paletteSize = (buffer[offset++] & 255);
        if (this.paletteSize == 0)
            this.paletteSize = 256;
        this.colors = new int[this.paletteCount][this.paletteSize];
        for (int i = 0; i < this.paletteCount; ++i)
        {
            for (int j = 0; j < this.paletteSize; ++j)
            {
                // Little-endian: bytes 10 20 30 FF give 0xFF302010.
                this.colors[i][j] = ((buffer[offset] & 255)) | (((buffer[offset + 1] & 255)) << 8) | (((buffer[offset + 2] & 255)) << 16) | (((buffer[offset + 3] & 255)) << 24);
                offset += 4;
            }
        }
        this.width = ((((buffer[offset] & 255)) | (((buffer[offset + 1] & 255)) << 8)));
        this.height = ((((buffer[offset + 2] & 255)) | (((buffer[offset + 3] & 255)) << 8)));
        offset += 4;
        this.compressed = compress;
        int pixelCount = this.width * this.height;
        if (compress)
        {
            // In compressed data this count is the number of run bytes, not pixels, so only that
            // many bytes are copied.
            pixelCount = ((((buffer[offset] & 255)) | (((buffer[offset + 1] & 255)) << 8)));
            offset += 2;
            this.runCount = pixelCount;
            // bits needed for a palette index; the remaining high bits hold the run length
            int colorCount = this.paletteSize - 1;
            // paletteSize 16: 15 needs 4 bits, so runShift is 4 and runMask 0xF, and byte 0x53 is
            // a run of 6 pixels of color 3; with 256 colors runShift is 8 and every run is one
            // pixel.
            for (this.runShift = 0; colorCount != 0; colorCount >>= 1)
            {
                ++this.runShift;
            }
            this.runMask = 0;
            for (int runShift = this.runShift; runShift != 0; --runShift)
            {
                this.runMask = (this.runMask << 1) + 1;
            }
        }
        this.pixels = new byte[pixelCount];
        for (int i = 0; i < pixelCount; ++i)
        {
            this.pixels[i] = buffer[offset];
            ++offset;
        }
    }
	
	/**
	 * Same layout as readFromBytes but read through DataReader; an allocated sprite refills its
	 * existing arrays, with pixels written from dataOffset.
	 */
	private void readFromStream(boolean compress)
    {
		this.paletteSize = DataReader.readUnsignedByte();
        if (this.paletteSize == 0)
			this.paletteSize = 256;
        if (!this.allocated)
			this.colors = new int[this.paletteCount][this.paletteSize];
        for (int i = 0; i < this.paletteCount; ++i)
        {
			for (int j = 0; j < this.paletteSize; ++j)
            {
				this.colors[i][j] = DataReader.readInt();
            }
        }
        this.width = DataReader.readUnsignedShort();
		this.height = DataReader.readUnsignedShort();
        this.compressed = compress;
		this.pixelCount = this.width * this.height;
        if (compress)
        {
			this.pixelCount = DataReader.readUnsignedShort();
            this.runCount = this.pixelCount;
            int i;
			for (i = this.paletteSize - 1, this.runShift = 0; i != 0; i >>= 1)
            {
				++this.runShift;
            }
            this.runMask = 0;
			for (i = this.runShift; i != 0; --i)
            {
				this.runMask = (this.runMask << 1) + 1;
            }
        }
        if (!this.allocated)
			this.pixels = new byte[this.pixelCount];
        for (int i = 0; i < this.pixelCount; ++i)
        {
			this.pixels[this.dataOffset + i] = DataReader.readByte();
        }
    }
    
    /**
     * Decodes the full frame with its stored palette into an alpha image, into slot 0 when shared;
     * direct sprites keep no images, so it returns at once.
     */
    private void rebuildImage(int frame)
    {
		if (this.direct)
        {
			return;
        }
        final int[] rgb = this.decodeFrame(0, 0, this.width, this.height, 0, this.colors[frame]);
		if (this.shared)
        {
			this.images[0] = Image.createRGBImage(rgb, this.width, this.height, true);
        }
		else
        {
			this.images[frame] = Image.createRGBImage(rgb, this.width, this.height, true);
        }
		System.gc();
    }
    
    /**
     * Expands the w by h window at x,y into ARGB values from palette and returns the shared
     * scratch array, whose first w*h entries are valid until the next decode.
     */
    private int[] decodeFrame(int x, int y, int w, int h, int flags, int[] palette)
    {
        final int size = w * h;
        // The buffer only grows; a smaller request reuses the larger one.
        if (Sprite.scratchSize < size)
        {
            Sprite.scratch = new int[size];
            Sprite.scratchSize = size;
            System.gc();
        }
        final int[] scratch = Sprite.scratch;
        int offset = y * this.width + x;
        int out = 0;
        int width = this.width;
        if (this.compressed)
        {
			// each byte holds a run length (high bits) and a palette index (low bits)
			int runStart = 0;
			while (0 >= offset + w)
            {
				offset += width;
            }
            // Example, width 4 and window x 1, w 2, h 2: offset starts at 1, positions 1 and 2 are
            // written, position 3 reaches offset+w and moves offset to 5, positions 3 and 4 are
            // skipped, 5 and 6 are written, and after that out equals size.
            for (int i = 0; i < this.runCount; ++i)
            {
                final int runLength = ((this.pixels[this.dataOffset + i] & 255) >> this.runShift) + 1;
                final int colorIndex = this.pixels[this.dataOffset + i] & this.runMask;
                // Runs ending before the current window row are passed over whole, though runStart
                // still counts their length.
                if (runStart + runLength >= offset)
                {
                    int pos;
                    for (int j = 0; j < runLength; ++j)
                    {
						pos = runStart + j;
						// Reaching the row's end moves the window one sprite row down before the
						// bounds test, so this position can begin the next row.
						if (pos == offset + w) 
						{
							offset += width;
						}
                        // Rows below the window's h rows are not written.
                        if (pos < offset || pos >= offset + w || out == size)
                        {
							continue;
                        }
                        // The same flips as the raw branch below, placed by row and column.
                        final int row = out / w, col = out++ % w;
                        scratch[(((flags & 0x2) != 0x0) ? h - 1 - row : row) * w + (((flags & 0x1) != 0x0) ? w - 1 - col : col)] = palette[colorIndex];
                    }
                }
                runStart += runLength;
            }
        }
		else
        {
			// flag 2 flips vertically, flag 1 flips horizontally
			if ((flags & 0x2) != 0x0)
            {
				offset += width * (h - 1);
                width = -width;
            }
            // With flag 2 and h 3, offset starts two rows down and width is negated, so rows are
            // read bottom to top; with flag 1 each row is read from its right end.
            for (int row = 0; row < h; ++row, offset += width)
            {
				for (int col = 0; col < w; ++col)
                {
                    final int value = ((flags & 0x1) == 0x0) ? this.pixels[this.dataOffset + offset + col] : this.pixels[this.dataOffset + offset + w - col - 1];
                    final int index = value & 0xFF;
                    scratch[out++] = palette[index];
                }
            }
        }
        return scratch;
    }
    
    /**
     * Draws an already clipped source rectangle at dx,dy; drawRGB takes no anchor, so anchor
     * counts only for cached images.
     */
    private void paintRegion(Graphics g, int x, int y,int w, int h, int flags, int dx, int dy, int anchor)
    {
        if (this.direct)
        {
			g.drawRGB(this.decodeFrame(x, y, w, h, flags, this.activePalette), 0, w, dx, dy, w, h, true);
        }
        else
        {
            int frame = this.currentFrame;
            if (this.shared)
            {
                frame = 0;
            }
            int transform = 0;
			// Both flags give transform 3, the 180-degree rotation, which equals flipping both
			// ways.
			if ((flags & 0x1) != 0x0)
            {
				transform = Sprite.TRANS_MIRROR;
            }
			if ((flags & 0x2) != 0x0)
            {
				transform |= Sprite.TRANS_MIRROR_ROT180;
            }
            g.drawRegion(this.images[frame], x, y, w, h, transform, dx, dy, anchor);
        }
    }
    
    /**
     * Index -1 is ignored. For a direct sprite whose activePalette is colors[frame], the change
     * shows at once; cached sprites rebuild the image, and a shared one gets currentFrame -1 so
     * the next selectFrame rebuilds slot 0.
     */
    public final void setPaletteColor(int frame, int index, int color)
    {
		if (index == -1)
        {
			return;
        }
		if (this.direct)
        {
			this.clearFrame(frame);
            this.colors[frame][index] = color;
        }
		else
        {
			this.clearFrame(frame);
            this.colors[frame][index] = color;
            this.rebuildImage(frame);
        }
		if (this.shared)
        {
			this.currentFrame = -1;
        }
    }
    
    // value + amount * scale * factor, clamped to 0..255
    public static int clampChannel(int value, int amount, int scale, int factor)
    {
		final int result;
		// Example: 200 + 2 * 10 * 3 = 260 gives 255; a negative amount can go below 0, giving 0.
		if ((result = value + amount * scale * factor) > 255)
        {
			return 255;
        }
		if (result < 0)
        {
			return 0;
        }
		return result;
    }
    
    /**
     * Out-of-range frames are ignored. The stored palette stays unchanged; direct sprites get a
     * tinted activePalette, and cached ones rebuild their image from a tinted copy.
     */
    public final void applyTint(int amount, int scale, int factor, int frame, boolean redOnly)
    {
		if (frame < 0 || frame >= this.paletteCount)
			return;
        if (this.direct)
        {
            // The tint lasts until selectFrame points activePalette back at colors[frame].
            this.activePalette = new int[this.paletteSize];
            for (int i = 0; i < this.paletteSize; ++i)
            {
                final int red = clampChannel((this.colors[frame][i] & 0xFF0000) >> 16, amount, scale, factor);
                // Alpha is kept. Example: 0xFF102030 with amount 1, scale 16, factor 1 gives
                // 0xFF203040, or 0xFF202030 with redOnly.
                if (redOnly)
				{
					this.activePalette[i] = ((this.colors[frame][i]) & ~0xFF0000) + (red << 16);
				}
				else
				{
                    this.activePalette[i] = ((this.colors[frame][i]) & ~0xFFFFFF) + (red << 16) + (clampChannel(((this.colors[frame][i] & 0xFF00) >> 8), amount, scale, factor) << 8) + clampChannel(((this.colors[frame][i])& 0xFF), amount, scale, factor);
                }
            }
        }
		else
        {
            // The tinted image replaces the cached slot, so selectFrame finds it present, or the
            // shared frame current, and keeps it until a rebuild.
            this.clearFrame(frame);
            final int[] tinted = new int[this.paletteSize];
			for (int j = 0; j < this.paletteSize; ++j)
            {
                final int red = clampChannel((this.colors[frame][j] & 0xFF0000) >> 16, amount, scale, factor);
                if (redOnly)
				{
					tinted[j] = ((this.colors[frame][j]) & ~0xFF0000) + (red << 16);
				}
				else
				{
					tinted[j] = ((this.colors[frame][j]) & ~0xFFFFFF) + (red << 16) + (clampChannel(((this.colors[frame][j] & 0xFF00) >> 8), amount, scale, factor) << 8) + clampChannel(((this.colors[frame][j]) & 0xFF), amount, scale, factor);
                }
            }
            final int[] rgb = this.decodeFrame(0, 0, this.width, this.height, 0, tinted);
            if (this.shared)
            {
				this.images[0] = Image.createRGBImage(rgb, this.width, this.height, true);
            }
			else
            {
				this.images[frame] = Image.createRGBImage(rgb, this.width, this.height, true);
            }
            System.gc();
        }
        // Slot 0 of a shared sprite now holds this frame tinted, so it becomes the current one.
        if (this.shared)
        {
			this.currentFrame = frame;
        }
    }
    
    /**
     * Flips red, green and blue and keeps alpha. Direct sprites get an inverted activePalette;
     * cached ones are rebuilt from a briefly inverted colors[frame], which is then restored.
     */
    public final void invertFrame(int frame)
    {
		if (this.direct)
        {
			this.activePalette = new int[this.paletteSize];
			for (int i = 0; i < this.paletteSize; ++i)
            {
				this.activePalette[i] = (this.colors[frame][i] ^ 0xFFFFFF);
            }
        }
		else
        {
			this.clearFrame(frame);
        }
        // The copy lets the palette be restored once rebuildImage has read the inverted values.
        final int[] saved = new int[this.paletteSize];
		for (int j = 0; j < this.paletteSize; ++j)
        {
			saved[j] = this.colors[frame][j];
            this.colors[frame][j] ^= 0xFFFFFF;
        }
        this.rebuildImage(frame);
		for (int k = 0; k < this.paletteSize; ++k)
        {
			this.colors[frame][k] = saved[k];
        }
		if (this.shared)
        {
			this.currentFrame = frame;
        }
    }
    
    /**
     * Header byte: low 4 bits are the palette count, bits 4 to 6 the type, so 0x33 gives 3
     * palettes of run-length data. Other type values read nothing more.
     */
    public final void read(byte[] buffer, int offset)
    {
		this.paletteCount = buffer[offset] & 0xF;
        this.type = (byte)(buffer[offset] & 0x70);
		if (this.type == 32)
        {
			this.readFromBytes(buffer, offset + 1, false);
        }
		else if (this.type == 48)
        {
			this.type = 32;
            this.readFromBytes(buffer, offset + 1, true);
        }
		if (!this.direct)
        {
			this.images = new Image[this.shared ? 1 : this.paletteCount];
        }
		if (this.type == 0)
        {
			// Type 0 header: 32-bit little-endian PNG length and 16-bit palette block length, then
			// the PNG bytes, then one block per extra palette.
			this.dataLength = (((buffer[offset + 1] & 255)) | (((buffer[offset + 2] & 255)) << 8) | (((buffer[offset + 3] & 255)) << 16) | (((buffer[offset + 4] & 255)) << 24));
            this.rowLength = ((((buffer[offset + 5] & 255)) | (((buffer[offset + 6] & 255)) << 8)));
            offset += 7;
            this.pixels = new byte[this.dataLength];
			for (int i = 0; i < this.dataLength; ++i)
            {
				this.pixels[i] = (byte)(buffer[offset] & 255);
                ++offset;
            }
            // image width and height from the PNG header
            this.width = ((this.pixels[18] & 255) << 8) | (this.pixels[19] & 255);
            // Both fields are big-endian; only their low 16 bits, bytes 18-19 and 22-23, are kept.
            this.height = ((this.pixels[22] & 255) << 8) | (this.pixels[23] & 255);
			if (this.paletteCount > 1)
            {
				// Byte 33 is where the chunk after the 8-byte signature and the 25-byte IHDR chunk
				// begins.
				this.paletteRows = new byte[this.paletteCount][this.rowLength];
				for (int i = 0; i < this.rowLength; ++i)
                {
					this.paletteRows[0][i] = this.pixels[33 + i];
                }
				for (int i = 1; i < this.paletteCount; ++i)
                {
					for (int j = 0; j < this.rowLength; ++j)
                    {
						this.paletteRows[i][j] = (byte)(buffer[offset] & 255);
                        ++offset;
                    }
                }
            }
        }
		// With one palette the frame is selected, and for cached sprites built, right away.
		if (this.paletteCount == 1)
        {
			this.selectFrame(0);
        }
    }
    
    public final void read()
    {
		this.paletteCount = DataReader.readByte();
        this.type = (byte)(this.paletteCount & 0x70);
		this.paletteCount &= 0xF;
		// A reused preallocated sprite drops its old selection, so the new data is used on the
		// next select.
		if (this.allocated)
        {
			this.currentFrame = -1;
            this.activePalette = null;
        }
		if (this.type == 32)
        {
			this.readFromStream(false);
        }
		else if (this.type == 48)
        {
			this.type = 32;
            this.readFromStream(true);
        }
		if (!this.direct)
        {
			this.images = new Image[this.shared ? 1 : this.paletteCount];
        }
		if (this.type == 0)
        {
			this.dataLength = DataReader.readInt();
            this.rowLength = DataReader.readUnsignedShort();
            this.pixels = DataReader.readBytes(this.dataLength);
            this.width = ((this.pixels[18] & 255) << 8) | (this.pixels[19] & 255);
            this.height = ((this.pixels[22] & 255) << 8) | (this.pixels[23] & 255);
			if (this.paletteCount > 1)
            {
				this.paletteRows = new byte[this.paletteCount][];
                this.paletteRows[0] = new byte[this.rowLength];
				for (int i = 0; i < this.rowLength; ++i)
                {
					this.paletteRows[0][i] = this.pixels[33 + i];
                }
				for (int i = 1; i < this.paletteCount; ++i)
                {
					this.paletteRows[i] = DataReader.readBytes(this.rowLength);
                }
            }
        }
		if (this.paletteCount == 1)
        {
			this.selectFrame(0);
        }
    }
    
    /**
     * Frames at or past paletteCount are ignored. Cached sprites build the image first: a shared
     * one whenever the frame changes, others only when that slot is empty.
     */
    public final void selectFrame(int frame)
    {
		if (frame >= this.paletteCount)
        {
			return;
        }
        if (!this.direct)
        {
			boolean needed;
			if (this.shared)
            {
				needed = (this.currentFrame != frame);
            }
            else
            {
				needed = (this.images[frame] == null);
            }
            if (needed)
            {
				this.prepareFrame(frame);
            }
        }
        this.currentFrame = frame;
        // A PNG-type sprite keeps its palettes in paletteRows and has no colors to point at.
        if (this.colors != null)
        {
            this.activePalette = this.colors[frame];
        }
    }
	
    /**
     * Indexed sprites decode only when needed; PNG sprites always decode again after copying the
     * frame's palette block in, which leaves pixels holding that frame's palette.
     */
    public final void prepareFrame(int frame)
    {
		if (this.direct)
        {
			return;
        }
		if (frame >= this.paletteCount)
        {
			return;
        }
		if (this.type == 32)
        {
            boolean needed;
			if (this.shared)
            {
				needed = (this.currentFrame != frame);
            }
            else
            {
				needed = (this.images[frame] == null);
            }
            if (needed)
            {
				this.rebuildImage(frame);
            }
            return;
        }
        // swap the frame's palette bytes into the PNG data
        if (this.paletteCount > 1)
        {
			for (int i = 0; i < this.rowLength; ++i)
            {
				this.pixels[33 + i] = this.paletteRows[frame][i];
            }
        }
        if (this.shared)
        {
			this.images[0] = Image.createImage(this.pixels, 0, this.dataLength);
        }
		else
        {
			this.images[frame] = Image.createImage(this.pixels, 0, this.dataLength);
        }
    }
	
	/**
	 * Direct sprites go through paintClipped, which paints only type 32, so PNG data shows only in
	 * cached sprites.
	 */
	public final void paintAt(Graphics graphics, int x, int y, int anchor)
	{
        if (this.currentFrame == -1)
        {
			this.selectFrame(0);
        }
        if (this.direct)
        {
			this.paintClipped(graphics, 0, 0, this.width, this.height, 0, x, y, anchor);
        }
		else
        {
			final int index = this.shared ? 0 : this.currentFrame;
            graphics.drawImage(this.images[index], x, y, anchor);
        }
    }
    
    /**
     * Example, width 16, x -4, w 10: w becomes 6 and x 0. A rectangle wholly outside the sprite
     * returns without drawing.
     */
    public final void paintClipped(Graphics g, int x, int y, int w, int h, int flags, int dx, int dy, int anchor)
    {
		if (this.currentFrame == -1)
        {
			this.selectFrame(0);
        }
        if (x >= this.width)
        {
			return;
        }
        if (y >= this.height)
        {
			return;
        }
        if (x + w <= 0)
        {
			return;
        }
        if (y + h <= 0)
        {
			return;
        }
        if (x < 0)
        {
			w += x;
            x = 0;
        }
        if (y < 0)
        {
			h += y;
            y = 0;
        }
		if (x + w >= this.width)
        {
			w = this.width - x;
        }
		if (y + h >= this.height)
        {
			h = this.height - y;
        }
        if (this.type == 32)
        {
			this.paintRegion(g, x, y, w, h, flags, dx, dy, anchor);
        }
    }
	
	/**
	 * Invalidating the current frame makes a shared sprite rebuild slot 0 on the next selectFrame,
	 * and the next paint select frame 0.
	 */
	public final void clearFrame(int frame)
    {
		if (frame >= this.paletteCount)
        {
			return;
        }
        if (this.currentFrame == frame)
        {
			this.currentFrame = -1;
        }
    }
}
