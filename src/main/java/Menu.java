/*
 * A grid menu of byte-encoded texts, drawn on a MIDP Graphics with row-major cell indexing.
 * setContent stores bounds and texts and resets selection; then computeLayout derives row height,
 * visible rows, columns and padding, and computeColumnOffsets and adjustCentering can refine the
 * result. Each frame, handleKeys moves the selection and returns a command, and paint draws the
 * frame, header, labels, cells, arrows, the blinking marker and the cursor. The static lastKeyTime
 * is shared by every menu, and bindStorage with saveState keeps the selection in
 * GameCanvas.slotValues when GameCanvas.optionValues[2] is 1.
 */
import javax.microedition.lcdui.Graphics;

public final class Menu
{
	public int left;
	public int top;
	public int width;
	public int height;
	public boolean framed;

	public boolean focused;
	public boolean visible;
	public boolean circular;
	public boolean atTop;
	public boolean atBottom;
	public boolean indented;
	public boolean scrollUpFlag;
	public boolean scrollDownFlag;
	public boolean headerPresent;
	public int borderColor;
	public byte[][] cellTexts;
	public byte[][] valueTexts;
	public byte[][] rowLabels;
	public int headerTextId;
	public int headerHeight;
	public int headerSpacing;
	public SpriteSheet iconSheet;
	public int[] iconIds;
	public int[] cellColors;
	public int[] columnOffsets;
	public int baseContentX;
	public int contentX;
	public int rightPadding;
	public int topPadding;
	public int extraPadding;
	public int rowsVisible;
	public int columns;
	public int rowHeight;
	public int columnWidth;
	public int itemInset;
	public int selected;
	public int storageSlot;
	public int markerIndex;
	public boolean selectionChanged;
	public int scrollOffset;
	public int shiftOffset;
	/**
	 * Static, so one 300 ms key-repeat gate covers every Menu instance.
	 */
	public static long lastKeyTime;

	/**
	 * A headerTextId of -1 means no header, and a storageSlot of -1 disables saving the selection.
	 */
	public Menu()
	{
		borderColor = 0x0A0AB4;
		headerPresent = true;
		indented = false;
		columnOffsets = null;
		headerTextId = -1;
		storageSlot = -1;
		headerSpacing = 10;
	}

	/**
	 * Clearing columnOffsets makes paint fall back to equal column widths until
	 * computeColumnOffsets runs again.
	 */
	public final void setBounds( int nLeft, int nTop, int nWidth, int nHeight )
	{
		left = nLeft;
		top = nTop;
		width = nWidth;
		height = nHeight;
		columnOffsets = null;
	}

	public final void setBoundsAndLayout( int nLeft, int nTop, int nWidth, int nHeight )
	{
		initLayout( nLeft, nTop, nWidth, nHeight, true );
	}

	/**
	 * Zeroing rowHeight and rowsVisible makes computeLayout derive both again, but columns and
	 * columnWidth keep their old values.
	 */
	private void initLayout( int nLeft, int nTop, int nWidth, int nHeight, boolean bCenter )
	{
		left = nLeft;
		top = nTop;
		width = nWidth;
		height = nHeight;

		rowHeight = 0;
		rowsVisible = rowHeight;

		columnOffsets = null;
		computeLayout( bCenter );
	}

	/**
	 * Layout is not computed here, so computeLayout must follow before paint or handleKeys.
	 * Setting lastKeyTime to now makes a key that is still held wait 300 ms before it moves the
	 * new selection.
	 */
	public final void setContent( int nLeft, int nTop, int nWidth, int nHeight, boolean bFramed, byte[][] abImages, byte[][] abLabels )
	{
		left = nLeft;
		top = nTop;
		width = nWidth;
		height = nHeight;

		framed = bFramed;
		cellTexts = abImages;
		rowLabels = abLabels;
		visible = true;

		itemInset = 4;
		markerIndex = -1;
		selected = 0;
		atBottom = ( atTop = false );
		scrollDownFlag = ( scrollUpFlag = false );
		lastKeyTime = System.currentTimeMillis();

		columnOffsets = null;
	}

	/**
	 * Out-of-range indexes are ignored, and the selection is left as it was.
	 */
	public final void selectIndex( int nIndex )
	{
		if ( cellTexts != null && nIndex >= 0 && nIndex < cellTexts.length )
		{
			selected = nIndex;
			clampScroll();
		}
	}

	public final void relayout()
	{
		computeLayout( true );
	}

	public final void computeLayout( boolean bCenter )
	{
		// The header is 0 high without a header text; otherwise it is headerSpacing plus 10 per unit
		// returned for the header text at width - 8.
		headerHeight = headerTextId == -1 ? 0 : headerSpacing + 10 * ( DataReader.countLines( DataReader.getText( headerTextId ), width - 8 ) );

		// A framed menu insets its content 4 pixels from the left, top and right.
		topPadding = baseContentX = framed ? 4 : 0;
		rightPadding = framed ? 4 : 0;

		contentX = baseContentX;
		// extraPadding survives only while row labels exist, and it moves unindented cells to the
		// right of those labels.
		if ( rowLabels == null )
			extraPadding = 0;

		if ( !indented )
			contentX += extraPadding;

		iconSheet = iconSheet == null ? GameCanvas.arrowSprite : iconSheet;

		// The 14-pixel inset leaves room to the left of each text for the cursor or an icon.
		itemInset = ( ( headerPresent ) || ( iconIds != null ) ) ? 14 : 0;

		// A fixed rowsVisible sets rowHeight. Otherwise rowHeight defaults to 10 (20 when
		// indented) and sets rowsVisible; for example, height 100 with no header and a frame gives
		// (100-0-8)/10 = 9 rows.
		if ( rowsVisible != 0 )
			rowHeight = ( height - headerHeight - 2 * topPadding ) / rowsVisible;
		else
		{
			if ( rowHeight == 0 )
			{
				rowHeight  = 10;

				if ( indented )
					rowHeight += 10;
			}

			rowsVisible = ( height - headerHeight - 2 * topPadding ) / rowHeight;
		}

		// With columns 0, columnWidth defaults to the full inner width, which yields one column.
		// Otherwise the width is split evenly: width 120 framed with 2 columns gives (120-4-4)/2 =
		// 56.
		if ( columns == 0 )
		{
			if ( columnWidth == 0 )
				columnWidth = width - contentX - rightPadding;

			columns = ( width - contentX - rightPadding ) / columnWidth;
		}
		else
			columnWidth = ( width - contentX - rightPadding ) / columns;

		if ( cellTexts == null )
			circular = false;
		else
		{
			// Only single-column lists wrap around at their ends.
			circular = columns == 1;
			// The row count uses integer division, so 5 cells in 2 columns count as 2 rows when
			// capping rowsVisible.
			rowsVisible = ( cellTexts.length / columns ) <= rowsVisible ? ( cellTexts.length / columns ) : rowsVisible;
		}

		clampScroll();

		// A single visible row is centred vertically by replacing topPadding.
		if ( bCenter && rowsVisible == 1 )
			topPadding = ( height - headerHeight ) / 2 - rowHeight / 2;
	}

	/**
	 * Each column is as wide as its widest text plus itemInset, and the remaining width is shared
	 * among the gaps; the offsets are running sums, with columns+1 entries so paint can read j+1.
	 * For example, width 120, no padding and widest texts 30 and 40 give a spacing of 50 and
	 * offsets 0, 80, 120.
	 */
	public final void computeColumnOffsets()
	{
		if ( columns <= 1 )
			return;

		if ( columnOffsets == null || columnOffsets.length != columns + 1 )
			columnOffsets = new int[columns + 1];

		int[] anTemp = new int[columns];
		for ( int i = columns - 1; i >= 0; i-- )
			anTemp[i] = 0;

		for ( int i = cellTexts.length - 1; i >= 0; i-- )
		{
			int nIndex = i % columns;
			int nTemp = DataReader.textWidth( cellTexts[i] ) + itemInset;
			if ( nTemp > anTemp[nIndex] )
				anTemp[nIndex] = nTemp;
		}

		int nTotal = 0;
		for ( int i = 0; i < columns; i++ )
			nTotal += anTemp[i];

		// without secondary images the spacing goes only between columns
		int nGaps = columns - 1;

		// With value texts, the last column also gets spacing, so its right edge reaches the full
		// width where the values are right-aligned.
		if ( valueTexts != null )
			nGaps = columns;

		int nSpacing = ( width - contentX - rightPadding - nTotal ) / nGaps;

		for ( int i = 0; i < nGaps; i++ )
			anTemp[i] += nSpacing;

		for ( int i = columns; i >= 1; i-- )
		{
			columnOffsets[i] = 0;
			for ( int j = 0; j < i; j++ )
				columnOffsets[i] += anTemp[j];
		}

		columnOffsets[0] = 0;
	}

	/**
	 * Horizontal centring applies only to one-column lists. With 100 pixels available and a widest
	 * text of 40, contentX moves by 30, columnWidth shrinks by 30, and shiftOffset is left at 15.
	 */
	public final void adjustCentering( boolean bCenterVertically, boolean bCenterHorizontally )
	{
		if ( bCenterHorizontally )
		{
			shiftOffset = 0;

			if ( columns == 1 && cellTexts != null )
			{
				int nAvail = width - contentX - rightPadding;
				int nMax = 0;

				for ( int i = 0; i < cellTexts.length; i++ )
				{
					int nTemp = DataReader.textWidth( cellTexts[i] );
					if ( nTemp > nMax )
						nMax = nTemp;
				}

				if ( headerPresent )
					nMax += itemInset;

				shiftOffset = ( nAvail - nMax ) / 2;

				contentX += shiftOffset;
				columnWidth -= shiftOffset;
				shiftOffset /= 2;
			}
		}

		if ( bCenterVertically )
		{
			// Half of the unused height beneath the visible rows is added to the top padding.
			int nAvail = height - 2 * topPadding - headerHeight;
			int nUsed = rowsVisible * rowHeight;
			topPadding += ( nAvail - nUsed ) / 2;
		}
	}

	/**
	 * scrollOffset counts rows. It is first capped so the last page stays full, then moved so the
	 * selected row is visible; for example, with one column, 4 visible rows and selected 9, it
	 * becomes 9-3 = 6.
	 */
	public final void clampScroll()
	{
		if ( cellTexts != null )
		{
			if ( scrollOffset > cellTexts.length / columns - rowsVisible )
				scrollOffset = cellTexts.length / columns - rowsVisible;
		}
		else
			scrollOffset = 0;

		if ( selected < scrollOffset * columns )
		{
			scrollOffset = selected / columns;
			if ( scrollOffset < 0 )
				scrollOffset = 0;
		}

		if ( selected >= ( scrollOffset + rowsVisible ) * columns )
		{
			scrollOffset = selected / columns - (rowsVisible - 1);
			if ( scrollOffset < 0 )
				scrollOffset = 0;
		}
	}

	public final void paint( Graphics g )
	{
		if ( !visible )
			return;

		// the marker blinks while a marker index is set
		boolean markerVisible = false;
		// The marker is shown for two of every four frames.
		if ( markerIndex != -1 )
			markerVisible = DataReader.frameCount % 4 < 2;

		// scrollVert is the vertical offset of text within a row: half a row, or a quarter when
		// indented, where indented rows also add 10.
		int scrollVert = rowHeight / 2;
		if ( indented )
			scrollVert = rowHeight / 4;

		if ( framed )
			GameCanvas.drawPanelFrameColor( g, left, top, width, height, borderColor );

		DataReader.setTextColor( 0 );

		if ( headerTextId != -1 )
		{
			int nTemp = 4;
			DataReader.drawWrappedId( g, headerTextId, left + nTemp, top + topPadding, width - 8, headerHeight, 0, 17 );
		}

		int nX;
		int nY;
		int nIndex;

		if ( rowLabels != null )
		{
			nX = left + baseContentX;
			nY = top + topPadding + headerHeight;

			for ( int i = 0; i < rowsVisible; i++ )
			{
				// Row labels are indexed by row, starting at the top visible row.
				nIndex = scrollOffset;
				byte[] abImage = rowLabels[nIndex + i];
				DataReader.drawBytes( g, abImage, nX, nY + i * rowHeight + scrollVert, 6 );
			}
		}

		nX = left + contentX + itemInset;

		if ( cellTexts != null )
		{
			int nTemp1 = focused ? 16 : 31;
			int nTemp2 = focused ? 15 : 30;

			if ( canScrollUp() )
				GameCanvas.arrowSprite.paintCells( g, nTemp1, left + 9 * width / 10, top, 0, false );

			if ( canScrollDown() )
				GameCanvas.arrowSprite.paintCells( g, nTemp2, left + 9 * width / 10, top + height - 5, 0, false );

			// Cells are walked row-major from the first cell of the top visible row.
			nIndex = columns * scrollOffset;

			int nHeight = 0;
			for ( int i = 0; i < rowsVisible; i++ )
			{
				nHeight = top + topPadding + headerHeight + i * rowHeight + ( indented ? 10 : 0 );

				for ( int j = 0; j < columns; j++ )
				{
					int nLeft = j * columnWidth;
					int nRight = ( j + 1 ) * columnWidth;
					if ( columnOffsets != null )
					{
						nLeft = columnOffsets[j];
						nRight = columnOffsets[j + 1];
					}

					// The per-cell colour persists to later cells, so it is reset to 0 after the
					// loop.
					if ( cellColors != null )
						DataReader.setTextColor( cellColors[nIndex] );

					if ( cellTexts[nIndex] != null )
						DataReader.drawBytes( g, cellTexts[nIndex], nX + nLeft, nHeight + scrollVert, 6 );

					if ( valueTexts != null && valueTexts[nIndex] != null )
					{
						int nRightX = left + contentX + nRight;
						DataReader.drawBytes( g, valueTexts[nIndex], nRightX, nHeight + scrollVert, 10 );
					}

					if ( iconIds != null && iconIds[nIndex] != -1 )
					{
						// The icon is drawn one pixel to the left of the cell text and centred
						// vertically on the text line.
						iconSheet.paintCells( g, iconIds[nIndex], ( nX + nLeft ) - iconSheet.getCellWidth( iconIds[nIndex] ) - 1, ( nHeight + scrollVert - iconSheet.getCellHeight( iconIds[nIndex] ) / 2 ), 0, false );
					}

					nIndex++;
				}
			}

			if ( markerVisible )
			{
				int nTemp = markerIndex / columns - scrollOffset;
				int nCol = markerIndex % columns;
				int nTemp4 = nCol * columnWidth;

				if ( columnOffsets != null )
					nTemp4 = columnOffsets[nCol];

				if ( nTemp >= 0 && nTemp < rowsVisible )
				{
					// The marker is drawn 2 pixels right and 2 pixels above where the selection
					// cursor would be.
					int nTemp5 = left + contentX + nTemp4 + 2;
					GameCanvas.cursorSprite.paintCells( g, 0, nTemp5, top + topPadding + headerHeight + nTemp * rowHeight + scrollVert + ( indented ? 10 : 0 ) - 5 - 2, 0, false );
				}
			}

			if ( focused )
			{
				int nTemp = selected / columns - scrollOffset;
				int nCol = selected % columns;

				if ( nTemp >= 0 && nTemp < rowsVisible )
				{
					int nTemp4 = nCol * columnWidth;
					if ( columnOffsets != null )
						nTemp4 = columnOffsets[nCol];

					int nTemp5 = left + contentX + nTemp4;
					GameCanvas.cursorSprite.paintCells( g, 0, nTemp5, top + topPadding + headerHeight + nTemp * rowHeight + scrollVert + ( indented ? 10 : 0 ) - 5, 0, false );
				}
			}

			DataReader.setTextColor( 0 );
		}
	}

	/**
	 * Returns -1 for no command, the selected index on fire, or -2 on back, and back wins if both
	 * are pressed. Because each move updates the shared lastKeyTime, at most one move happens per
	 * 300 ms even with several directions held.
	 */
	public final int handleKeys()
	{
		if ( cellTexts == null )
			return -1;

		// While input is inactive, zeroing lastKeyTime lets the next press act at once.
		if ( !DataReader.isInputActive() )
			lastKeyTime = 0L;

		int nOldSelected = selected;
		atTop = false;
		atBottom = false;

		int nCount = cellTexts.length;

		// up
		if ( DataReader.held( 131076L, 131136L ) )
		{
			if ( System.currentTimeMillis() - lastKeyTime >= 300L )
			{
				lastKeyTime = System.currentTimeMillis();
				GameCanvas.playSound( 1, 0 );

				// Wrapping: selected 0 in a 5-item list becomes -1+5 = 4.
				if ( circular )
				{
					selected -= columns;

					if ( selected < 0 )
						selected += nCount;
				}
				else
				{
					// atTop and atBottom tell the caller that a move past the edge was refused.
					if ( selected >= columns )
						selected -= columns;
					else
						atTop = true;
				}

				saveState();
				clampScroll();
			}
		}

		// down
		if ( DataReader.held( 262400L, 262160L ) )
		{
			if ( System.currentTimeMillis() - lastKeyTime >= 300L )
			{
				lastKeyTime = System.currentTimeMillis();
				GameCanvas.playSound( 1, 0 );

				if ( circular )
				{
					selected += columns;
					if ( selected >= nCount )
						selected -= nCount;
				}
				else
				{
					if ( selected < cellTexts.length - columns )
						selected += columns;
					else
						atBottom = true;
				}

				saveState();
				clampScroll();
			}
		}

		// left
		if ( DataReader.held( 32784L, 32772L ) && columns > 1 )
		{
			if ( System.currentTimeMillis() - lastKeyTime >= 300L )
			{
				lastKeyTime = System.currentTimeMillis();
				GameCanvas.playSound( 1, 0 );

				// Left wraps within the row: with 3 columns, selected 3 gives nRow 3, moves to 2
				// and then wraps to 5.
				int nRow = ( selected / columns ) * columns;
				selected--;
				if ( selected < nRow )
					selected += columns;

				saveState();
			}
		}

		// right
		if ( DataReader.held( 65600L, 65792L ) && columns > 1 )
		{
			if ( System.currentTimeMillis() - lastKeyTime >= 300L )
			{
				lastKeyTime = System.currentTimeMillis();

				GameCanvas.playSound( 1, 0 );

				// Right wraps within the row: with 3 columns, selected 5 gives nRow 5, moves to 6
				// and then wraps to 3.
				int nRow = ( selected / columns + 1 ) * columns - 1;
				selected++;

				if ( selected > nRow )
					selected -= columns;

				saveState();
			}
		}

		selectionChanged = selected != nOldSelected;

		int nCmd = -1;
		// fire
		if ( DataReader.pressed( 20512L, 20512L ) )
			nCmd = selected;

		// back
		if ( DataReader.pressed( 532480L, 532480L ) )
			nCmd = -2;

		return nCmd;
	}

	/**
	 * anPos needs at least two entries, which receive the row and then the column.
	 */
	public final void getGridPosition( int[] anPos )
	{
		anPos[0] = selected / columns;
		anPos[1] = selected % columns;
	}

	public final int getRow()
	{
		return ( selected / columns );
	}

	public final int getColumn()
	{
		return ( selected % columns );
	}

	public final int getRowCount()
	{
		if ( cellTexts == null )
			return 0;

		return ( cellTexts.length / columns );
	}

	public final void bindStorage( int nStorageSlot )
	{
		storageSlot = nStorageSlot;

		if ( GameCanvas.optionValues[2] == 1 && storageSlot != -1 )
			selectIndex( GameCanvas.slotValues[storageSlot] );
	}

	public final void saveState()
	{
		if ( GameCanvas.optionValues[2] == 1 && storageSlot != -1 )
			GameCanvas.slotValues[storageSlot] = selected;
	}

	private boolean canScrollUp()
	{
		// A circular list taller than its view shows both arrows all the time.
		return ( circular && rowsVisible < getRowCount() ) || scrollUpFlag || scrollOffset > 0;
	}

	private boolean canScrollDown()
	{
		return ( circular && rowsVisible < getRowCount() ) || scrollDownFlag || ( scrollOffset + rowsVisible ) * columns < cellTexts.length;
	}
}
