/*
 * Runs an interactive Sudoku grid on a full-screen MIDP GameCanvas. The user moves a selection
 * with the arrow keys, types digits 1–9, and empties a cell with 0 or Clear, while the soft keys
 * drive Solve, Cancel, Back, New and Exit through a confirmation overlay. Each entry is checked by
 * isAValidNumber, and a clash colours the conflicting row, column or square. Solving runs on its
 * own thread: it fills forced cells, then backtracks over the rest, storing every full solution as
 * a byte array and updating a progress estimate. View mode restores the chosen solution, and held
 * arrow keys step through solutions on a second thread. The soft key label strings also act as the
 * interaction state.
 */
package sudokusolver;

import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.midlet.MIDletStateChangeException;

public class SSCanvas extends GameCanvas implements Runnable {
	// Constants and variables
	private static final int /* Left soft key = */KEY_SOFT1 = -6,
			/* Right soft key = */KEY_SOFT2 = -7,
			/* "Clear" key: "C" = */KEY_CLEAR = -8;

	/**
	 * Bit flags tested with & in fillRect. A horizontal flag sets opacity per column, and a
	 * vertical flag then overrides it per pixel.
	 */
	private static final int /* From left to right = */GRADIENT_DIRECTION_LEFT_TO_RIGHT = 1,
			/* From right to left = */GRADIENT_DIRECTION_RIGHT_TO_LEFT = 2,
			/* From top to bottom = */GRADIENT_DIRECTION_TOP_TO_BOTTOM = 4,
			/* From bottom to top = */GRADIENT_DIRECTION_BOTTOM_TO_TOP = 8;

	/* Indexes into isKeyDown */
	private static final int KEY_LEFT = 0, KEY_RIGHT = 1,
			KEY_UP = 2, KEY_DOWN = 3;

	/**
	 * Fonts are created once and shared by every paint. statusBarHeight below is sized from
	 * messageFont.
	 */
	private static final Font messageFont = Font.getFont(Font.FACE_SYSTEM,
			Font.STYLE_PLAIN, Font.SIZE_SMALL),
			menuFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD,
					Font.SIZE_MEDIUM), confirmMessageFont = Font.getFont(
					Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_SMALL),
			confirmTitleFont = Font.getFont(Font.FACE_SYSTEM,
					Font.STYLE_BOLD | Font.STYLE_ITALIC, Font.SIZE_MEDIUM);

	/**
	 * Cells in even-numbered 3x3 squares get the light pair and odd ones get the dark pair, which
	 * gives a checkerboard of blocks. The selected-cell colours carry an 0x88 alpha byte.
	 */
	private final int cellLightColor1 = 0xCED3F7, cellLightColor2 = 0xBDC4F6,
			cellDarkColor1 = 0xBBB3EC, cellDarkColor2 = 0xACA1EB,
			backgroundColor = 0xAD93F5, statusBarColor = 0x894EE1,
			menuBarColor = 0x342359, menuCommandColor = 0x894EE1,
			progressBarColor1 = 0x894EE1, progressBarColor2 = 0x782CBF,
			selectedCellBackgroundColor1 = 0x88EFE106,
			selectedCellBackgroundColor2 = 0x88E7D906,
			selectedCellForegroundColor = 0xAD93F5,
			enteredNumbersColor = 0x342359, determinedNumbersColor = 0xC63333,
			testingNumbersColor = 0x934EE1, solvedNumbersColor = 0x934EE1,
			confirmBackColor = 0x9900AB, confirmMessageColor = 0xCED3F7,
			confirmTitleColor = 0xBBB3EC;

	/**
	 * Height in pixels of the fading strip that paintConfirmMessage draws above the confirmation
	 * band.
	 */
	private final int confirmGradientSize = 10;

	private final int selectedCellGrowSize = 0;

	private final int selectedCellArcSize = 8;

	/**
	 * Gap between cells inside a 3x3 square; sizeChanged and calculatePosOfCells both depend on
	 * it.
	 */
	private final int cellRectSmallGapSize = 1;

	/**
	 * Wider gap around and between 3x3 squares. There are four such gaps across the grid, against
	 * six small ones.
	 */
	private final int cellRectBigGapSize = 2;

	private final int leftGap = 1, rightGap = 1, topGap = 1, bottomGap = 1;

	/**
	 * With details shown, a full repaint during the search happens at most once per 200 ms.
	 */
	private final long solvingProgressShowTimeInterval = 200;

	/**
	 * Without details, the progress bar is redrawn only after progress grows by at least 0.01,
	 * which means about 100 redraws per search.
	 */
	private final double solvingProgressShowValueInterval = 0.01;

	/**
	 * Left and right move through the solutions one at a time.
	 */
	private final int resultsViewHorizontalIncrementValue = 1;

	/**
	 * Up and down jump ten solutions at a time, wrapping around solutionCounter.
	 */
	private final int resultsViewVerticalIncrementValue = 10;

	/**
	 * An arrow key must stay down this many milliseconds before viewResultsFastly starts
	 * repeating.
	 */
	private final int resultViewFastNavigationDelay = 1000;

	private final boolean selectedCellIsOpaque = false;

	/**
	 * Fraction of the canvas height used for the menu bar. For a height of 320 it gives
	 * (int)(22.4) = 22 pixels.
	 */
	private final float menuBarHeightFactor = 0.07f;

	private int locationIndicatorColor1 = 0xF9CF5D, conflictIndicatorColor1 = 0xF96666,
			locationIndicatorColor2 = 0xFCBA07,
			conflictIndicatorColor2 = 0xEF2525;

	/**
	 * These are doubles because the estimate is a product of possible-value counts, which quickly
	 * passes the range of int. For example, 50 empty cells with 4 candidates each give 4^50, about
	 * 1.27e30.
	 */
	private double numOfStatusesMustCheck /* Estimated number of statuses */,
			numOfStatusesChecked = 0 /* Actual number of statuses checked */;

	/**
	 * lastProgressValue is the progress at the last progress-bar redraw, compared against
	 * solvingProgressShowValueInterval.
	 */
	private double progressValue = 0, lastProgressValue = progressValue;

	/**
	 * Time of the last full repaint during the search. It is set after each solution and after
	 * each throttled detail repaint.
	 */
	private long lastSolutionShowTime;

	/**
	 * The soft key handlers compare these label texts, so the current labels decide what each soft
	 * key does. The last* copies hold the labels that were hidden while a confirmation is open.
	 */
	private String menuBarSOFT1CommandText = "Exit",
			menuBarSOFT2CommandText = "Solve",
			lastMenuBarSOFT1CommandText = null,
			lastMenuBarSOFT2CommandText = null,
			/* Message displayed to the status bar */
			statusBarMessageText = null, confirmTitleText = null,
			confirmMessageText = null;

	/**
	 * inputEnabled is false while solving and while a dialog is open. lastInputEnabled is its
	 * value saved by showConfirm. inViewMode is true while solutions are being browsed.
	 */
	private boolean inputEnabled = true, inViewMode = false,
			lastInputEnabled = false,
			/* Whether testing values are painted while solving */
			showSolvingProgressDetails = false,
			/* An error reason has been shown clearly and it is not closed */
			errorReasonHighlighted = false,
			/* Whether current confirmation dialog box is shown */
			showConfirm = false,
			/* Set to stop the running solver */
			solverThreadCanceled = false;

	/* Current dimemsions of the SSCanvas */
	private int width, height,
			/* Vertical margin of the status bar text */
			statusBarVerticalInset = 6,
			/* Status bar height: one line of message text */
			statusBarHeight = messageFont.getHeight() + 2
					* statusBarVerticalInset, menuBarHeight;

	/**
	 * Both stay null until sizeChanged runs, and paintCells needs cellsRect.
	 */
	private Rectangle clientRect = null, cellsRect = null;

	/**
	 * Cells are stored row by row, so the cell at row r, column c has index r*9+c.
	 */
	private Cell[] cells = new Cell[9 * 9];

	/** Copy of all cells' value, which is in the order of cell indexes. */
	private byte[] cellsValuesCopy = new byte[9 * 9];

	/**
	 * The empty cells in the order of cell indexes. <code>null</code> until
	 * they are collected while solving.
	 */
	private Cell[] emptyCells = null;

	/**
	 * These scratch arrays are reused and returned by getRowValues, getColumnValues and
	 * get3x3SquareValues, so each call overwrites the previous result.
	 */
	byte[] rowValuesArray = new byte[9], columnValuesArray = new byte[9],
			squareValuesArray = new byte[9];

	/**
	 * Scratch arrays filled and returned by getRowCells, getColumnCells and get3x3SquareCells,
	 * with the same overwrite rule.
	 */
	Cell[] rowCellsArray = new Cell[9], columnCellsArray = new Cell[9],
			squareCellsArray = new Cell[9];

	/** Pressed state of the direction keys, used for fast result navigation */
	boolean[] isKeyDown = new boolean[4];

	/** Solver thread */
	private Thread solverThread = null;

	/**
	 * Holds the hold-to-repeat thread while it runs. viewResultsFastly sets it back to null when
	 * it ends, so a later press can start a new one.
	 */
	private Thread resultViewerThread = null;

	/** Number of solutions found. */
	private int solutionCounter;

	/** Color of message displayed on the status bar. */
	private int statusBarMessageColor = cellLightColor1,
			statusBarMessageShadowColor = menuBarColor;

	/**
	 * enteredValues and determinedValues hold Short codes from getCellInfoCode.
	 * solvedValuesCollections holds one byte[] per solution, laid out in emptyCells order.
	 */
	Vector enteredValues = new Vector(), determinedValues = new Vector(),
			solvedValuesCollections = new Vector();

	/** Index of the selected cell */
	private byte selectedCellIndex = 0;

	/**
	 * Index into solvedValuesCollections of the solution on display. The navigation code keeps it
	 * in 0..solutionCounter-1.
	 */
	private int currentResultViewIndex = 0;

	private SSMidlet parentMidlet = null;

	/**
	 * suppressKeyEvents goes to GameCanvas. The midlet is kept so that exit can call destroyApp on
	 * it.
	 */
	public SSCanvas(boolean suppressKeyEvents, SSMidlet parentMidlet) {
		super(suppressKeyEvents);

		this.parentMidlet = parentMidlet;

		initialize();
	}

	private void initialize() {
		setFullScreenMode(true);

		initializeCells();
	}

	/**
	 * Gives all 81 cells their index, their block colour by 3x3 square parity, an empty value and
	 * the empty type.
	 */
	private void initializeCells() {
		for (byte i = 0; i < cells.length; i++) {
			cells[i] = new Cell(i, this, 0, 0);

			byte rowIndex = getCellRowIndex(i);
			byte columnIndex = getCellColumnIndex(i);
			byte unit3x3index = get3x3SquareIndex(rowIndex, columnIndex);

			cells[i].originalBackgroundColor1 = (unit3x3index % 2 == 0) ? cellLightColor1
					: cellDarkColor1;
			cells[i].originalBackgroundColor2 = (unit3x3index % 2 == 0) ? cellLightColor2
					: cellDarkColor2;

			cells[i].currentBackgroundColor1 = cells[i].originalBackgroundColor1;
			cells[i].currentBackgroundColor2 = cells[i].originalBackgroundColor2;

			cells[i].value = 0;

			cells[i].type = Cell.TYPE_NONE_VALUE;
		}
	}

	/**
	 * Saves the input flag and both soft key labels, then shows the dialog options on the soft
	 * keys. hideConfirm puts the saved labels back. Input stays off while the dialog is open.
	 */
	private void showConfirm(String title, String message,
			String leftOptionString, String rightOptionString) {
		lastInputEnabled = inputEnabled;
		inputEnabled = false;

		confirmTitleText = title;
		confirmMessageText = message;
		showConfirm = true;

		lastMenuBarSOFT1CommandText = menuBarSOFT1CommandText;
		lastMenuBarSOFT2CommandText = menuBarSOFT2CommandText;
		menuBarSOFT1CommandText = leftOptionString;
		menuBarSOFT2CommandText = rightOptionString;

		repaintCanvas();
	}

	/**
	 * Input is restored only if it is still off. If the solver thread re-enabled input while the
	 * dialog was open, it stays on instead of going back to the saved false.
	 */
	private void hideConfirm() {
		showConfirm = false;

		menuBarSOFT1CommandText = lastMenuBarSOFT1CommandText;
		menuBarSOFT2CommandText = lastMenuBarSOFT2CommandText;

		repaintCanvas();

		if (!inputEnabled)
			inputEnabled = lastInputEnabled;
	}

	/**
	 * Skips the selected cell so that a highlight never replaces the selection colours that
	 * paintCells gives it.
	 */
	private void setCellColor(byte rowIndex, byte columnIndex, int color1,
			int color2) {
		byte cellIndex = getCellIndex(rowIndex, columnIndex);

		if (cellIndex != selectedCellIndex) {
			cells[cellIndex].currentBackgroundColor1 = color1;
			cells[cellIndex].currentBackgroundColor2 = color2;
		}
	}

	private void setRowColor(byte rowIndex, int color1, int color2) {
		for (byte i = 0; i < 9; i++) {
			byte columnIndex = i;
			byte cellIndex = getCellIndex(rowIndex, columnIndex);

			if (cellIndex != selectedCellIndex) {
				cells[cellIndex].currentBackgroundColor1 = color1;
				cells[cellIndex].currentBackgroundColor2 = color2;
			}
		}
	}

	private void setColumnColor(byte columnIndex, int color1, int color2) {
		for (byte i = 0; i < 9; i++) {
			byte rowIndex = i;
			byte cellIndex = getCellIndex(rowIndex, columnIndex);

			if (cellIndex != selectedCellIndex) {
				cells[cellIndex].currentBackgroundColor1 = color1;
				cells[cellIndex].currentBackgroundColor2 = color2;
			}
		}
	}

	/**
	 * The square's first row and column come from squareIndex. For example, square 5 starts at row
	 * (5/3)*3 = 3 and column (5%3)*3 = 6.
	 */
	private void set3x3SquareColor(byte squareIndex, int color1, int color2) {
		byte baseRow = (byte) ((squareIndex / 3) * 3);
		byte baseColumn = (byte) ((squareIndex % 3) * 3);
		byte cellIndex;

		for (byte i = baseRow; i < baseRow + 3; i++) {
			for (byte j = baseColumn; j < baseColumn + 3; j++) {
				cellIndex = getCellIndex(i, j);

				if (cellIndex != selectedCellIndex) {
					cells[cellIndex].currentBackgroundColor1 = color1;
					cells[cellIndex].currentBackgroundColor2 = color2;
				}
			}
		}
	}

	private CellIndexes getCellIndexes(Cell cell) {
		return new CellIndexes(getCellRowIndex(cell.index),
				getCellColumnIndex(cell.index));
	}

	/**
	 * Converts a position inside a row, column or square into grid coordinates. For square 5 with
	 * inner index 7, the row is 3+7/3 = 5 and the column is 6+7%3 = 7. An unknown location type
	 * leaves the result untouched.
	 */
	private void getCellIndexes(Location location, byte locationInnerIndex,
			CellIndexes resultCellIndexes) {
		if (Location.TYPE_OF_ROW == location.type) {
			resultCellIndexes.rowIndex = location.index;
			resultCellIndexes.columnIndex = locationInnerIndex;
		} else if (Location.TYPE_OF_COLUMN == location.type) {
			resultCellIndexes.rowIndex = locationInnerIndex;
			resultCellIndexes.columnIndex = location.index;
		} else if (Location.TYPE_OF_3X3_SQUARE == location.type) {
			resultCellIndexes.rowIndex = (byte) ((location.index / 3) * 3 + (locationInnerIndex / 3));
			resultCellIndexes.columnIndex = (byte) ((location.index % 3) * 3 + (locationInnerIndex % 3));
		}
	}

	/**
	 * Same as the three-argument form, but allocates a new CellIndexes object for the result.
	 */
	private CellIndexes getCellIndexes(Location location,
			byte locationInnerIndex) {
		CellIndexes cellIndexes = new CellIndexes();

		getCellIndexes(location, locationInnerIndex, cellIndexes);

		return cellIndexes;
	}

	/**
	 * Undoes every highlight, including the selection colours that paintCells wrote into the
	 * selected cell.
	 */
	private void resetCellBackgroundColors() {
		for (int i = 0; i < cells.length; i++) {
			cells[i].currentBackgroundColor1 = cells[i].originalBackgroundColor1;
			cells[i].currentBackgroundColor2 = cells[i].originalBackgroundColor2;
		}
	}

	/**
	 * Checks the row, the column and the square separately. For each unit that already holds the
	 * value, it tints the whole unit and then marks both the new cell and the clashing cell.
	 * getIndexOfElement gives a column for a row, a row for a column, and an inner index for a
	 * square.
	 */
	private void highLightErrorReason(byte rowIndex, byte columnIndex,
			byte value) {
		// Show row conflict reason
		byte duplicatedCellIndex = getIndexOfElement(Location.TYPE_OF_ROW,
				rowIndex, value);

		if (duplicatedCellIndex >= 0) {
			setRowColor(rowIndex, locationIndicatorColor1,
					locationIndicatorColor2);
			setCellColor(rowIndex, columnIndex, conflictIndicatorColor1,
					conflictIndicatorColor2);
			// In a row, the inner index found by getIndexOfElement is the column of the duplicate.
			setCellColor(rowIndex, duplicatedCellIndex,
					conflictIndicatorColor1, conflictIndicatorColor2);
		}

		// Show column conflict reason
		duplicatedCellIndex = getIndexOfElement(Location.TYPE_OF_COLUMN,
				columnIndex, value);

		if (duplicatedCellIndex >= 0) {
			setColumnColor(columnIndex, locationIndicatorColor1,
					locationIndicatorColor2);
			setCellColor(rowIndex, columnIndex, conflictIndicatorColor1,
					conflictIndicatorColor2);
			// In a column, the inner index is the row of the duplicate.
			setCellColor(duplicatedCellIndex, columnIndex,
					conflictIndicatorColor1, conflictIndicatorColor2);
		}

		// Show 3x3 Square conflict reason
		byte squareIndex = get3x3SquareIndex(rowIndex, columnIndex);

		duplicatedCellIndex = getIndexOfElement(Location.TYPE_OF_3X3_SQUARE,
				squareIndex, value);

		if (duplicatedCellIndex >= 0) {
			set3x3SquareColor(squareIndex, locationIndicatorColor1,
					locationIndicatorColor2);

			setCellColor(rowIndex, columnIndex, conflictIndicatorColor1,
					locationIndicatorColor2);

			// A square's inner index has to be mapped back to a row and column before the
			// duplicate can be coloured.
			CellIndexes cellIndexes = getCellIndexes(new Location(
					Location.TYPE_OF_3X3_SQUARE, squareIndex),
					duplicatedCellIndex);
			setCellColor(cellIndexes.rowIndex, cellIndexes.columnIndex,
					conflictIndicatorColor1, conflictIndicatorColor2);
		}
		setMessage("This is not a valid position!");
		errorReasonHighlighted = true;
	}

	/**
	 * For example, cell 43 is in row 43/9 = 4 and column 43%9 = 7.
	 */
	byte getCellRowIndex(byte cellIndex) {
		return (byte) (cellIndex / 9);
	}

	byte getCellColumnIndex(byte cellIndex) {
		return (byte) (cellIndex % 9);
	}

	/**
	 * Inverse of the two methods above: row 4, column 7 gives 4*9+7 = 43.
	 */
	private byte getCellIndex(byte rowIndex, byte columnIndex) {
		return (byte) (rowIndex * 9 + columnIndex);
	}

	private Cell getCell(byte rowIndex, byte columnIndex) {
		return cells[getCellIndex(rowIndex, columnIndex)];
	}

	/**
	 * For example, row 4, column 7 lies in square (4/3)*3 + 7/3 = 5. Coordinates outside 0–8
	 * return -1.
	 */
	public byte get3x3SquareIndex(byte rowIndex, byte columnIndex) {
		if (rowIndex >= 0 && rowIndex < 9 && columnIndex >= 0
				&& columnIndex < 9) {
			return (byte) ((rowIndex / 3) * 3 + (columnIndex / 3));
		} else {
			return -1;
		}
	}

	/**
	 * Builds an ARGB pixel array of width*height and draws it with drawRGB, processing alpha. For
	 * a gradient, the computed opacity is added to the colour's own alpha byte.
	 */
	private void fillRect(Graphics g, int x, int y, int width, int height,
			int color, boolean hasGradient, int direction) {
		int[] colors = new int[width * height];

		// Calculate opacity factor based on gradient direction
		int opacity = 0xFF;

		for (int i = 0; i < width; i++) {
			if (hasGradient) {
				if ((direction & GRADIENT_DIRECTION_LEFT_TO_RIGHT) != 0) {
					// Opacity falls from 255 in the first column towards 255/width in the last
					// column.
					opacity = (int) (((float) (width - i) / width) * 0xFF);
				} else if ((direction & GRADIENT_DIRECTION_RIGHT_TO_LEFT) != 0) {
					opacity = (int) (((float) (i + 1) / width) * 0xFF);
				}
			}

			for (int j = 0; j < height; j++) {
				int pixelColor = color;

				if (hasGradient) {
					if ((direction & GRADIENT_DIRECTION_BOTTOM_TO_TOP) != 0) {
						// Opacity rises from 255/height in the top row to 255 in the bottom row.
						// For an 18-pixel strip, the top row gets (int)(1/18*255) = 14.
						opacity = (int) (((float) (j + 1) / height) * 0xFF);
					} else if ((direction & GRADIENT_DIRECTION_TOP_TO_BOTTOM) != 0) {
						opacity = (int) (((float) (height - j) / height) * 0xFF);
					}

					// The shift is signed, so an alpha byte of 0x80 or more comes out negative. A
					// result below zero is clamped to 0.
					int curOpacity = (pixelColor & 0xFF000000) >> 24;
					int newOpacity = curOpacity + opacity;

					if (newOpacity < 0) {
						newOpacity = 0;
					}

					pixelColor = pixelColor & 0x00FFFFFF;
					pixelColor += newOpacity << 24;
				}

				colors[j * width + i] = pixelColor;
			}
		}

		g.drawRGB(colors, 0, width, x, y, width, height, true);
	}

	private void paintBackground(Graphics g) {
		g.setColor(backgroundColor);
		g.fillRect(0, 0, width, height);
	}

	/**
	 * The grid area is filled with the menu bar colour first, so the gaps left between cells
	 * appear as grid lines.
	 */
	private void paintCells(Graphics g) {
		/* Paint a clientRect to make gaps between cells look like lines */
		g.setColor(menuBarColor);
		g.fillRect(cellsRect.x, cellsRect.y, cellsRect.width, cellsRect.height);

		Cell cell = null;

		for (int i = 0; i < cells.length; i++) {
			cell = cells[i];

			// Empty cells draw no value. Testing values from the search are drawn only while
			// details are switched on with the # key.
			boolean paintForeground = (cell.type != Cell.TYPE_NONE_VALUE && (showSolvingProgressDetails || cell.type != Cell.TYPE_TESTING_VALUE));

			cell.paint(g, paintForeground, 0, 0);
		}

		// The selected cell is painted again last, with the selection colours and a two-pixel dark
		// frame, so nothing covers it. The frame is skipped while solving and in view mode.
		if (selectedCellIndex >= 0 && inputEnabled && !inViewMode) {
			cells[selectedCellIndex].currentBackgroundColor1 = selectedCellBackgroundColor1;
			cells[selectedCellIndex].currentBackgroundColor2 = selectedCellBackgroundColor2;

			cells[selectedCellIndex].paintBackground(g, Cell.size, Cell.size);

			cells[selectedCellIndex].paintForeground(g);

			g.setColor(menuBarColor);

			g.drawRect(cells[selectedCellIndex].x - 2,
					cells[selectedCellIndex].y - 2, Cell.size + 3, Cell.size + 3);
			g.drawRect(cells[selectedCellIndex].x - 3,
					cells[selectedCellIndex].y - 3, Cell.size + 5, Cell.size + 5);
		}
	}

	private void paintProgressBar(Graphics g) {
		// progressValue runs from 0 to 1. For a width of 240 and progress 0.25, the first 60
		// pixels get the darker colour and the rest get the lighter one.
		int progressWidth = (int) (width * progressValue);

		g.setColor(progressBarColor2);
		g.fillRect(0, height - menuBarHeight - statusBarHeight, progressWidth,
				statusBarHeight);

		g.setColor(progressBarColor1);
		g.fillRect(progressWidth, height - menuBarHeight - statusBarHeight,
				width - progressWidth, statusBarHeight);
	}

	private void paintStatusBar(Graphics g) {
		paintProgressBar(g);

		if (statusBarMessageText != null) {
			g.setFont(messageFont);

			int messageWidth = messageFont.stringWidth(statusBarMessageText);
			// The message is centred horizontally. Its bottom edge sits statusBarVerticalInset
			// pixels above the menu bar, with a one-pixel shadow drawn first.
			int x = (width - messageWidth) / 2;
			int y = (height - menuBarHeight) - statusBarVerticalInset;

			g.setColor(statusBarMessageShadowColor);
			g.drawString(statusBarMessageText, x + 1, y + 1, Graphics.BOTTOM
					| Graphics.LEFT);

			g.setColor(statusBarMessageColor);
			g.drawString(statusBarMessageText, x, y, Graphics.BOTTOM
					| Graphics.LEFT);

			/* Paint two triangles */
			if (inViewMode && solutionCounter > 1) {
				// The two arrows sit 4 pixels outside the text on each side and are
				// statusBarHeight/3 tall. They show that left and right switch between solutions.
				int triangleLeftGap = 4;
				int triangleRightGap = 4;

				int leftTriangleXPos = (width - messageWidth) / 2
						- triangleLeftGap;
				int rightTriangleXPos = width - (width - messageWidth) / 2
						+ triangleRightGap;
				int triangleYPos = (height - menuBarHeight) - statusBarHeight
						/ 2;
				int triangleHeight = statusBarHeight / 3;
				int triangleWidth = triangleHeight;

				g.setColor(backgroundColor);
				g.fillTriangle(leftTriangleXPos - triangleWidth, triangleYPos,
						leftTriangleXPos, triangleYPos - triangleHeight / 2,
						leftTriangleXPos, triangleYPos + triangleHeight / 2);
				g.fillTriangle(rightTriangleXPos + triangleWidth, triangleYPos,
						rightTriangleXPos, triangleYPos + triangleHeight / 2,
						rightTriangleXPos, triangleYPos - triangleHeight / 2);
			}
		}
	}

	private void paintMenuBar(Graphics g) {
		g.setColor(menuBarColor);
		g.fillRect(0, height - menuBarHeight, width, menuBarHeight);

		// Adds a strip three insets tall above the bar that fades from nearly transparent at its
		// top to the bar colour at its bottom.
		int gradientHeight = statusBarVerticalInset * 3;
		fillRect(g, 0, (height - menuBarHeight - gradientHeight), width,
				gradientHeight, menuBarColor, true,
				GRADIENT_DIRECTION_BOTTOM_TO_TOP);

		g.setColor(menuCommandColor);
		g.setFont(menuFont);

		g.drawString(menuBarSOFT1CommandText, 2, getHeight() - 2,
				Graphics.BOTTOM | Graphics.LEFT);
		g.drawString(menuBarSOFT2CommandText, getWidth() - 2, getHeight() - 2,
				Graphics.BOTTOM | Graphics.RIGHT);
	}

	/**
	 * Draws a translucent band from 30 pixels above the status bar down to the menu bar, so the
	 * message covers the status text. A 10-pixel fade sits above the band.
	 */
	private void paintConfirmMessage(Graphics g) {
		if (showConfirm) {
			int messageBottom = (height - menuBarHeight) - statusBarHeight;

			/* Define the rectangle */
			int x = 0, y = messageBottom - 30, rectWidth = width, rectHeight = height
					- menuBarHeight - y;

			int backColor = 0xBB9900CD;

			fillRect(g, x, y, rectWidth, rectHeight, backColor, false, 0);
			fillRect(g, x, y - confirmGradientSize, rectWidth,
					confirmGradientSize, backColor, true,
					GRADIENT_DIRECTION_BOTTOM_TO_TOP);

			/* Paint the message */
			g.setColor(confirmMessageColor);
			g.setFont(confirmMessageFont);

			g.drawString(confirmMessageText, rectWidth / 2, y + rectHeight / 2,
					Graphics.BASELINE | Graphics.HCENTER);
		}
	}

	/**
	 * The layers are painted from back to front. The confirmation band covers the status bar, and
	 * the menu bar is painted last so its labels stay on top.
	 */
	public synchronized void paint(Graphics g) {
		super.paint(g);

		paintBackground(g);

		paintCells(g);

		paintStatusBar(g);

		paintConfirmMessage(g);

		paintMenuBar(g);
	}

	/**
	 * Redraws only the bottom bars and requests just the status strip, which is far cheaper than a
	 * full repaint during the search.
	 */
	private void repaintProgressBar() {
		Graphics g = getGraphics();

		paintStatusBar(g);

		paintConfirmMessage(g);

		paintMenuBar(g);

		repaint(0, height - menuBarHeight - statusBarHeight, width,
				statusBarHeight);
	}

	/**
	 * Requests the repaint without waiting for it: endSolving waits for the solver thread on the
	 * key event thread, which a waiting flushGraphics would need.
	 */
	private void repaintCanvas() {
		paint(getGraphics());
		repaint();
	}

	/**
	 * Each coordinate is the outer gap, plus whole blocks of three cells with their extra block
	 * gap, plus cells within the block. With a cell size of 20, column 4 gives x = 2 + 1*(3*21+1)
	 * + 1*21 = 87 past cellsRect.x.
	 */
	private void calculatePosOfCells() {
		/* Calculate coordinates */
		// gV: Gap between child cells in the inner
		// gM: Gaps that used to seperate 3x3 squares
		short gV, gM;

		gV = cellRectSmallGapSize;
		gM = cellRectBigGapSize;

		for (int i = 0; i < cells.length; i++) {
			cells[i].x = (short) (cellsRect.x
					+ gM
					+ (i % 9) / 3
					* (3 * (Cell.size + gV)
							+ (gM - gV)) + (i % 9) % 3 * (Cell.size + gV));
			cells[i].y = (short) (cellsRect.y
					+ gM
					+ (i / 9) / 3
					* (3 * (Cell.size + gV)
							+ (gM - gV)) + (i / 9) % 3 * (Cell.size + gV));
		}
	}

	/**
	 * Recomputes the bar heights, the client area, the cell size and the centred grid square, then
	 * places the cells. It must run before the grid is painted.
	 */
	protected void sizeChanged(int w, int h) {
		super.sizeChanged(w, h);

		width = w;
		height = h;
		statusBarHeight = messageFont.getHeight() + 2
				* statusBarVerticalInset;
		menuBarHeight = (int) (menuBarHeightFactor * h);

		int clientWidth = w - leftGap - rightGap;
		int clientHeight = h - topGap - bottomGap - statusBarHeight
				- menuBarHeight;
		clientRect = new Rectangle(leftGap, topGap, clientWidth, clientHeight);

		/* cellsRect is the square area that holds all the cells */
		int maxClientSize = Math.min(clientWidth, clientHeight);

		// The six small gaps and four big gaps are taken off the shorter client side before
		// dividing by 9. For a side of 238, this gives (238-6-8)/9 = 24, and the grid is 9*24+14 =
		// 230 pixels, centred with 4 pixels on each side.
		Cell.size = (short) ((maxClientSize - cellRectSmallGapSize * 6 - cellRectBigGapSize * 4) / 9);
		int cellsRectSize = 9 * Cell.size + cellRectSmallGapSize * 6
				+ cellRectBigGapSize * 4;
		cellsRect = new Rectangle(clientRect.x
				+ (clientRect.width - cellsRectSize) / 2, clientRect.y
				+ (clientRect.height - cellsRectSize) / 2, cellsRectSize,
				cellsRectSize);

		calculatePosOfCells();
	}

	private void selectCell(byte cellIndex) {
		selectedCellIndex = cellIndex;
	}

	/**
	 * Returns one of the shared scratch arrays, or null for an unknown location type.
	 */
	private Cell[] getLocationCells(Location location) {
		Cell[] result = null;

		if (Location.TYPE_OF_ROW == location.type) {
			result = getRowCells(location.index);
		} else if (Location.TYPE_OF_COLUMN == location.type) {
			result = getColumnCells(location.index);
		} else if (Location.TYPE_OF_3X3_SQUARE == location.type) {
			result = get3x3SquareCells(location.index);
		}

		return result;
	}

	/**
	 * Copies the values into a new array, so later scratch-array calls do not change this result.
	 */
	private byte[] getLocationValues(Location location) {
		Cell[] locCells = getLocationCells(location);

		byte[] result = new byte[locCells.length];

		for (byte i = 0; i < result.length; i++)
			result[i] = locCells[i].value;

		return result;
	}

	/**
	 * Fills squareCellsArray row by row from the square's top-left cell. An index outside 0–8
	 * returns null.
	 */
	private Cell[] get3x3SquareCells(byte squareIndex) {
		if (squareIndex >= 0 && squareIndex < 9) {
			byte baseRow = (byte) ((squareIndex / 3) * 3);
			byte baseColumn = (byte) ((squareIndex % 3) * 3);

			for (byte i = baseRow, k = 0; i < baseRow + 3; i++) {
				for (byte j = baseColumn; j < baseColumn + 3; j++) {
					squareCellsArray[k++] = getCell(i, j);
				}
			}

			return squareCellsArray;
		}

		return null;
	}

	/**
	 * The list of values starts from the left-top cell of the 3x3 square and
	 * ends at the right-bottom one.
	 */
	public byte[] get3x3SquareValues(byte squareIndex) {
		Cell[] sqCells = get3x3SquareCells(squareIndex);

		for (byte i = 0; i < squareValuesArray.length; i++) {
			squareValuesArray[i] = sqCells[i].value;
		}

		return squareValuesArray;
	}

	/**
	 * @param newValues
	 *            The list of values starts from the left-top cell of the
	 *            square and ends at the right-bottom one.
	 */
	public void set3x3SquareValues(byte squareIndex, byte[] newValues) {
		// squareIndex must be 0–8. Values are written directly, without validation and without
		// changing the cell type or colour.
		Cell[] sqCells = get3x3SquareCells(squareIndex);

		for (byte i = 0; i < sqCells.length; i++) {
			sqCells[i].value = newValues[i];
		}

	}

	private Cell[] getRowCells(byte rowIndex) {
		if (rowIndex >= 0 && rowIndex < 9) {
			for (byte j = 0; j < 9; j++) {
				rowCellsArray[j] = getCell(rowIndex, j);
			}

			return rowCellsArray;
		}

		return null;
	}

	/**
	 * The returned array is shared and is overwritten by the next getRowValues call.
	 */
	public byte[] getRowValues(byte rowIndex) {
		Cell[] rowCells = getRowCells(rowIndex);

		for (byte i = 0; i < rowValuesArray.length; i++) {
			rowValuesArray[i] = rowCells[i].value;
		}

		return rowValuesArray;
	}

	/**
	 * Writes the values directly and skips isAValidNumber.
	 */
	public void setRowValues(byte rowIndex, byte[] newValues) {
		Cell[] rowCells = getRowCells(rowIndex);

		for (byte i = 0; i < rowCells.length; i++) {
			rowCells[i].value = newValues[i];
		}
	}

	private Cell[] getColumnCells(byte columnIndex) {
		if (columnIndex >= 0 && columnIndex < 9) {
			for (byte i = 0; i < 9; i++) {
				columnCellsArray[i] = getCell(i, columnIndex);
			}

			return columnCellsArray;
		}

		return null;
	}

	/**
	 * The returned array is shared and is overwritten by the next getColumnValues call.
	 */
	public byte[] getColumnValues(byte columnIndex) {
		Cell[] columnCells = getColumnCells(columnIndex);

		for (byte i = 0; i < columnValuesArray.length; i++) {
			columnValuesArray[i] = columnCells[i].value;
		}

		return columnValuesArray;
	}

	public void setColumnValues(byte columnIndex, byte[] newValues) {
		Cell[] columnCells = getColumnCells(columnIndex);

		for (byte i = 0; i < columnCells.length; i++) {
			columnCells[i].value = newValues[i];
		}
	}

	/**
	 * 
	 * @return <code>true</code> if all the empty cells now are filled with some
	 *         valid values. <code>false</code> otherwise.
	 */
	public boolean isCompleted() {
		// Only checks that no cell holds 0. Validity of the values is not re-checked here.
		for (byte i = 0; i < cells.length; i++) {
			if (cells[i].value == 0)
				return false;
		}

		return true;
	}

	/**
	 * Stores the text only. It appears on the next paint of the status bar.
	 */
	private void setMessage(String message) {
		statusBarMessageText = message;
	}

	private void indicateInvalidValue(byte rowIndex, byte columnIndex,
			byte value) {
		highLightErrorReason(rowIndex, columnIndex, value);
		setMessage("This is not a valid position!");
	}

	/**
	 * On success, the foreground colour marks who set the value: the user or the determination
	 * rule. On a clash, the cell is left unchanged and the conflict is highlighted. A value of 0
	 * always passes, so it clears the cell.
	 */
	public boolean setCellValue(byte rowIndex, byte columnIndex, byte value,
			boolean isManually) {
		if (isAValidNumber(rowIndex, columnIndex, value)) {
			if (isManually) {
				getCell(rowIndex, columnIndex).currentForegroundColor = enteredNumbersColor;
			} else {
				getCell(rowIndex, columnIndex).currentForegroundColor = determinedNumbersColor;
			}

			getCell(rowIndex, columnIndex).value = value;

			return true;
		} else {
			indicateInvalidValue(rowIndex, columnIndex, value);

			return false;
		}
	}

	/**
	 * Returns the inner index (0–8) of the first cell in the unit holding elementValue, or -1 if
	 * none does. For square 4, inner index 5 maps to row 3+5/3 = 4 and column 3+5%3 = 5.
	 */
	private byte getIndexOfElement(byte locationType, byte locationIndex,
			byte elementValue) {
		byte value = 0;

		for (byte i = 0; i < 9; i++) {
			switch (locationType) {
			case Location.TYPE_OF_ROW:
				value = getCell(locationIndex, i).value;
				break;

			case Location.TYPE_OF_COLUMN:
				value = getCell(i, locationIndex).value;
				break;

			case Location.TYPE_OF_3X3_SQUARE:
				// baseRowIndex + (i / 3)
				byte baseRowIndex = (byte) ((locationIndex / 3) * 3);
				// baseColumnIndex + (i % 3)
				byte baseColumnIndex = (byte) ((locationIndex % 3) * 3);
				byte rowIndex = (byte) (baseRowIndex + i / 3);
				byte columnIndex = (byte) (baseColumnIndex + i % 3);

				value = getCell(rowIndex, columnIndex).value;

			default:
				break;
			}

			if (value == elementValue) {
				return i;
			}
		}

		return -1;
	}

	/**
	 * Zero always passes because it empties the cell. If the cell already holds the value, the
	 * scan is skipped, since it would find the cell itself.
	 */
	public boolean isAValidNumber(byte rowIndex, byte columnIndex, byte value) {
		if (value == 0) {
			return true;
		}

		byte squareIndex = get3x3SquareIndex(rowIndex, columnIndex);

		if (getCell(rowIndex, columnIndex).value != value) {
			if (getIndexOfElement(Location.TYPE_OF_ROW, rowIndex, value) >= 0
					|| getIndexOfElement(Location.TYPE_OF_COLUMN, columnIndex,
							value) >= 0
					|| getIndexOfElement(Location.TYPE_OF_3X3_SQUARE,
							squareIndex, value) >= 0) {
				return false;
			}
		}

		return true;
	}

	/**
	 * When the value is accepted, possible values are recalculated for the cell's row, column and
	 * square. The cell type becomes entered, or empty again for 0.
	 */
	public boolean setSelectedCellValue(byte value) {
		if (selectedCellIndex >= 0) {
			Cell selectedCell = cells[selectedCellIndex];

			CellIndexes selectedCellIndexes = getCellIndexes(selectedCell);

			boolean isValueEntered = setCellValue(selectedCellIndexes.rowIndex,
					selectedCellIndexes.columnIndex, value, true);

			if (isValueEntered) {
				/* Calculate all possible values one more time */
				calculatePossibleValues(selectedCellIndex);

				if (value > 0) {
					selectedCell.type = Cell.TYPE_ENTERED_VALUE;

					selectedCell.currentForegroundColor = enteredNumbersColor;
				} else {
					selectedCell.type = Cell.TYPE_NONE_VALUE;
				}
			}

			return isValueEntered;
		}

		return true;
	}

	private void exit() {
		try {
			parentMidlet.destroyApp(true);
		} catch (MIDletStateChangeException ex) {
			ex.printStackTrace();
		}
	}

	/**
	 * In view mode, this steps back one solution with wrap-around: with 5 solutions, index 0 goes
	 * to 4. solutionCounter is at least 1 there, because enterViewMode only sets inViewMode when
	 * solutions exist.
	 */
	private void leftKeyPressed() {
		isKeyDown[KEY_LEFT] = true;

		if (inputEnabled) {

			if (inViewMode) {
				currentResultViewIndex = (currentResultViewIndex - resultsViewHorizontalIncrementValue
						+ solutionCounter)
						% solutionCounter;
				showCurrentResult();
				// Starts the hold-to-repeat thread, which ends by itself if the key is released
				// within resultViewFastNavigationDelay.
				startViewingResults();
			} else {
				// Moves one cell back in index order, so cell 0 wraps to cell 80. The value is at
				// most 161 before the modulo, so the byte cast is exact.
				byte nextSelectedCellIndex = (byte) ((selectedCellIndex - 1 + cells.length) % cells.length);

				selectCell(nextSelectedCellIndex);

				// When editing, any move turns the right soft key back into Solve unless the grid
				// is full.
				if (!isCompleted()) {
					menuBarSOFT2CommandText = "Solve";
				}
			}
		}
	}

	private void rightKeyPressed() {
		isKeyDown[KEY_RIGHT] = true;

		if (inputEnabled) {

			if (inViewMode) {
				currentResultViewIndex = (currentResultViewIndex + resultsViewHorizontalIncrementValue)
						% solutionCounter;
				showCurrentResult();
				startViewingResults();
			} else {
				// Moves one cell forward in index order, so cell 80 wraps to cell 0.
				byte nextSelectedCellIndex = (byte) ((selectedCellIndex + 1 + cells.length) % cells.length);

				selectCell(nextSelectedCellIndex);

				if (!isCompleted()) {
					menuBarSOFT2CommandText = "Solve";
				}
			}
		}
	}

	private void upKeyPressed() {
		isKeyDown[KEY_UP] = true;

		if (inputEnabled) {
			if (inViewMode) {
				// Up jumps ten solutions forward. With 3 solutions at index 1, this gives (1+10)%3
				// = 2.
				currentResultViewIndex = (currentResultViewIndex + resultsViewVerticalIncrementValue)
						% solutionCounter;
				showCurrentResult();
				startViewingResults();
			} else {
				byte nextSelectedCellIndex;

				// Wraps from the top-left cell to the right-bottom
				// one
				if (selectedCellIndex == 0) {
					nextSelectedCellIndex = (byte) (cells.length - 1);
				} else {
					// Moving up from row 0 adds 80, which lands in the previous column of the last
					// row. For example, cell 3 goes to 3-9+80 = 74, row 8 column 2.
					nextSelectedCellIndex = (byte) (selectedCellIndex - 9);

					if (nextSelectedCellIndex < 0)
						nextSelectedCellIndex += (cells.length - 1);
				}

				selectCell(nextSelectedCellIndex);

				if (!isCompleted()) {
					menuBarSOFT2CommandText = "Solve";
				}
			}
		}
	}

	/**
	 * Down jumps ten solutions back in view mode. When editing, it moves one row down.
	 */
	private void downKeyPressed() {
		isKeyDown[KEY_DOWN] = true;

		if (inputEnabled) {
			if (inViewMode) {
				currentResultViewIndex = (currentResultViewIndex - resultsViewVerticalIncrementValue + solutionCounter)
						% solutionCounter;
				// Reached when the step of 10 exceeds solutionCounter, because adding it once then
				// still leaves a negative value. For example, 3 solutions at index 0 give
				// (0-10+3)%3 = -1 in Java, and the second wrap turns it into 2.
				if (currentResultViewIndex < 0) {
					currentResultViewIndex = (currentResultViewIndex + solutionCounter)
							% solutionCounter;
				}

				showCurrentResult();
				startViewingResults();
			} else {
				byte nextSelectedCellIndex;

				// Wraps from the right-bottom cell to the top-left
				// one
				if (selectedCellIndex == cells.length - 1) {
					// Cell 80 is handled separately, because subtracting 80 from 89 would land on
					// cell 9 instead of cell 0.
					nextSelectedCellIndex = 0;
				} else {
					// Moving down from row 8 subtracts 80, landing in the next column of row 0.
					// For example, cell 75 goes to 84-80 = 4.
					nextSelectedCellIndex = (byte) (selectedCellIndex + 9);

					if (nextSelectedCellIndex > (cells.length - 1))
						nextSelectedCellIndex -= (cells.length - 1);
				}

				selectCell(nextSelectedCellIndex);

				if (!isCompleted()) {
					menuBarSOFT2CommandText = "Solve";
				}
			}
		}
	}

	/**
	 * Shows the selected cell's possible values as a comma-separated status message, for example
	 * "1, 4, 7". An empty list shows an empty string.
	 */
	private void showPossibleValues() {
		if (selectedCellIndex >= 0) {
			Cell cell = cells[selectedCellIndex];
			String str = new String();

			Vector pv = cell.getPossibleValues();
			int pvSize = pv.size();

			for (int i = 0; i < pvSize; i++) {
				str += String.valueOf(pv.elementAt(i));

				if (i < pvSize - 1) {
					str += ", ";
				}
			}

			setMessage(str);
		}
	}

	private void toggleSolvingProgressDetailsShowingStatus() {
		showSolvingProgressDetails = !showSolvingProgressDetails;

		repaintCanvas();
	}

	/**
	 * At the start of each press, highlights are removed, and the status message is cleared unless
	 * solutions are being browsed.
	 */
	protected void keyPressed(int keyCode) {
		/*
		 * If has not entered view mode, then clean up the status bar at first
		 * time. The global variable statusBarMessageText just used to record all
		 * messages to be displayed on the status bar. It will simply be painted
		 * on the status bar.
		 */
		if (!errorReasonHighlighted && inputEnabled) {
			resetCellBackgroundColors();

			if (!inViewMode)
				setMessage(null);
		}

		/* To avoid repeated detection */
		if (getGameAction(keyCode) == Canvas.LEFT && keyCode != KEY_NUM4) {
			leftKeyPressed();

		} else if (getGameAction(keyCode) == Canvas.RIGHT
				&& keyCode != KEY_NUM6) {
			rightKeyPressed();

		} else if (getGameAction(keyCode) == Canvas.UP && keyCode != KEY_NUM2) {
			upKeyPressed();
		} else if (getGameAction(keyCode) == Canvas.DOWN && keyCode != KEY_NUM8) {
			downKeyPressed();
		} else if (keyCode == KEY_POUND) {
			toggleSolvingProgressDetailsShowingStatus();
		} else if (keyCode == KEY_STAR) {
			showPossibleValues();
		} else if (keyCode >= KEY_NUM1 && keyCode <= KEY_NUM9) {
			// KEY_NUM0 to KEY_NUM9 are consecutive codes, so subtracting KEY_NUM0 gives the digit.
			// Entering a value that completes the grid switches the right soft key to Back.
			if (inputEnabled && !inViewMode
					&& setSelectedCellValue((byte) (keyCode - KEY_NUM0))) {
				if (isCompleted()) {
					menuBarSOFT2CommandText = "Back";
					setMessage("Problem solved successfully.");
				} else {
					menuBarSOFT2CommandText = "Solve";
				}
			}
		} else if (keyCode == KEY_NUM0 || keyCode == KEY_CLEAR) {
			if (inputEnabled && !inViewMode) {
				setSelectedCellValue((byte) 0);
				menuBarSOFT2CommandText = "Solve";
				setMessage(null);
			}
		} else if (keyCode == KEY_SOFT1) {
			softKey1Pressed();
		} else if (keyCode == KEY_SOFT2) {
			softKey2Pressed();
		}

		if (errorReasonHighlighted)
			errorReasonHighlighted = false;

		// Skipped while solving or while a dialog is open. The solver thread and the dialog
		// methods do their own repaints.
		if (inputEnabled)
			repaintCanvas();
	}

	/**
	 * Clears the flags that viewResultsFastly polls to decide whether to keep stepping.
	 */
	protected void keyReleased(int keyCode) {
		/* To avoid repeated detection */
		if (getGameAction(keyCode) == Canvas.LEFT && keyCode != KEY_NUM4) {
			isKeyDown[KEY_LEFT] = false;
		} else if (getGameAction(keyCode) == Canvas.RIGHT
				&& keyCode != KEY_NUM6) {
			isKeyDown[KEY_RIGHT] = false;
		} else if (getGameAction(keyCode) == Canvas.UP && keyCode != KEY_NUM2) {
			isKeyDown[KEY_UP] = false;
		} else if (getGameAction(keyCode) == Canvas.DOWN && keyCode != KEY_NUM8) {
			isKeyDown[KEY_DOWN] = false;
		}
	}

	/**
	 * Snapshot taken before each determination pass, so areValuesEqual can tell when a pass
	 * changed nothing.
	 */
	private void storeCellsValuesCopy() {
		for (byte i = 0; i < cells.length; i++) {
			cellsValuesCopy[i] = cells[i].value;
		}
	}

	/**
	 * Counts the empty cells of the location that could still take value. A result of 1 means that
	 * cell is the only place for it.
	 */
	private int getLocationValidPositionsNo(Location location, byte value) {
		byte counter = 0;

		byte[] values = getLocationValues(location);

		CellIndexes resultCellIndexes = new CellIndexes();

		for (byte i = 0; i < values.length; i++) {
			getCellIndexes(location, i, resultCellIndexes);

			/* Cell value has not been determined */
			if (getCell(resultCellIndexes.rowIndex, resultCellIndexes.columnIndex).value == 0
					&& isAValidNumber(resultCellIndexes.rowIndex,
							resultCellIndexes.columnIndex, value)) {
				counter++;
			}
		}

		return counter;
	}

	/**
	 * Steps through rows 0–8, then columns 0–8, then squares 0–8, and returns false after square
	 * 8. Each branch reads location before writing resultLocation, so the same object can be
	 * passed as both.
	 */
	private boolean getNextLocation(Location location, Location resultLocation) {
		if (location.index < 8) {
			resultLocation.type = location.type;
			resultLocation.index = (byte) (location.index + 1);
		} else {
			if (Location.TYPE_OF_ROW == location.type) {
				resultLocation.type = Location.TYPE_OF_COLUMN;
				resultLocation.index = 0;
			} else if (Location.TYPE_OF_COLUMN == location.type) {
				resultLocation.type = Location.TYPE_OF_3X3_SQUARE;
				resultLocation.index = 0;
			} else if (Location.TYPE_OF_3X3_SQUARE == location.type) {
				return false;
			}
		}

		return true;
	}

	/**
	 * Compares all 81 positions, so array1 and array2 must each have at least 81 entries.
	 */
	private boolean areValuesEqual(byte[] array1, Cell[] array2) {
		for (byte i = 0; i < cells.length; i++) {
			if (array1[i] != array2[i].value) {
				return false;
			}
		}

		return true;
	}

	/**
	 * Solve a Sudoku based on the most simple rule. Inner use.
	 * 
	 * @return <code>true</code> if all the empty cells have been filled
	 *         separately and correctly. <code>false</code> otherwise.
	 */
	private boolean solveDeterminableCells() {
		Location location = new Location();
		CellIndexes cellIndexes = new CellIndexes();

		while (!isCompleted()) {
			/* Check rows, columns, 3x3 squares */
			location.type = Location.TYPE_OF_ROW;
			location.index = 0;

			/* Store all the cells value */
			storeCellsValuesCopy();

			Cell cell = null;

			do {
				for (byte i = 0; i < 9; i++) {
					getCellIndexes(location, i, cellIndexes);

					/* Check all integers from 1 to 9 */
					for (byte k = 1; k <= 9; k++) {
						cell = getCell(cellIndexes.rowIndex,
								cellIndexes.columnIndex);

						// All three tests must hold: the cell is empty, k does not clash, and no
						// other empty cell in this unit accepts k.
						if (cell.value == 0
								&& isAValidNumber(cellIndexes.rowIndex,
										cellIndexes.columnIndex, k)
								&& 1 == getLocationValidPositionsNo(location, k)) {
							if (setCellValue(cellIndexes.rowIndex,
									cellIndexes.columnIndex, k, false)) {
								// Neighbours' possible values are refreshed at once, so later
								// checks in the same pass see the new value. The value is also
								// recorded as determined so that view mode can restore it.
								calculatePossibleValues(cell.index);
								storeDeterminedValue(cell.index);
							}
						}
					}
				}
			} while (getNextLocation(location, location));

			// A pass that placed nothing means the rule is stuck. Returning false sends solve on
			// to backtracking, with at least one empty cell left.
			if (areValuesEqual(cellsValuesCopy, cells)) {
				return false;
			}
		}

		return true;
	}

	/**
	 * An index of -1 recalculates every cell. Otherwise only cells sharing the changed cell's row,
	 * column or square are recalculated, which is 21 cells including itself.
	 */
	private void calculatePossibleValues(byte changedCellIndex) {
		byte r1 = 0;
		byte c1 = 0;
		byte s1 = 0;

		byte r2 = 0;
		byte c2 = 0;
		byte s2 = 0;

		if (changedCellIndex != -1) {
			r1 = getCellRowIndex(changedCellIndex);
			c1 = getCellColumnIndex(changedCellIndex);
			s1 = get3x3SquareIndex(r1, c1);
		}

		for (byte i = 0; i < cells.length; i++) {
			if (changedCellIndex != -1) {
				r2 = getCellRowIndex(i);
				c2 = getCellColumnIndex(i);
				s2 = get3x3SquareIndex(r2, c2);
			}

			if (changedCellIndex == -1
					|| (changedCellIndex != -1 && (r1 == r2 || c1 == c2 || s1 == s2))) {
				cells[i].calculatePossibleValues();
			}
		}
	}

	/**
	 * Collects the empty cells in index order and stores them in the emptyCells field. This order
	 * is the layout of every solved byte array.
	 */
	private Cell[] getEmptyCells() {
		Vector result = new Vector();

		for (int i = 0; i < cells.length; i++) {
			if (cells[i].value == 0)
				result.addElement(cells[i]);
		}

		emptyCells = new Cell[result.size()];
		result.copyInto(emptyCells);

		return (emptyCells);
	}

	private byte[] getCellsValues(Cell[] cells) {
		byte[] result = new byte[cells.length];

		for (int i = 0; i < result.length; i++) {
			result[i] = cells[i].value;
		}

		return (result);
	}

	/**
	 * Writes through setValue, so it restores the snapshot taken by getCellsValues.
	 */
	private void setCellsValues(Cell[] cells, byte[] values) {
		for (int i = 0; i < values.length; i++) {
			cells[i].setValue(values[i]);
		}
	}

	/**
	 * Estimates the search size from curEmptyCellIndex on as the product of the candidate counts.
	 * Remaining cells with 2, 3 and 2 candidates give 12.
	 */
	private double calculateNumOfStatuses(Cell[] emptyCells, int curEmptyCellIndex) {
		double r = 1;

		for (int i = curEmptyCellIndex; i < emptyCells.length; i++) {
			r *= emptyCells[i].possibleValues.size();
		}
		return (r);
	}

	/**
	 * Depth-first backtracking over emptyCells. Each level tries the cell's candidates that do not
	 * clash, recurses into the next cell, and restores all empty-cell values afterwards. Reaching
	 * the last cell with a valid value counts one solution.
	 */
	private int check(Cell[] emptyCells, final int curEmptyCellIndex) {
		// Checked on entry to every level, so once canceled each nested call returns at once and
		// the recursion unwinds.
		if (solverThreadCanceled)
			return solutionCounter;

		Cell cell = emptyCells[curEmptyCellIndex];
		byte[] lastCellsValuesMemory;

		int emptyCellsNo = emptyCells.length;

		Vector possibleValues = cell.getPossibleValues();
		int possibleValuesNo = possibleValues.size();

		byte possibleValue;

		CellIndexes cellIndexes = getCellIndexes(cell);

		// Marked as testing so that paintCells hides its value unless details are switched on.
		cell.type = Cell.TYPE_TESTING_VALUE;

		// Go through all possible values
		for (int i = 0; i < possibleValuesNo; i++) {
			possibleValue = ((Byte) (possibleValues.elementAt(i)))
					.byteValue();

			// The candidate list was computed before the search, so each value is re-checked
			// against the cells assigned at the levels above.
			if (isAValidNumber(cellIndexes.rowIndex, cellIndexes.columnIndex,
					possibleValue)) {
				// Snapshots every empty cell, so restoring after the branch also undoes all values
				// set at deeper levels.
				lastCellsValuesMemory = getCellsValues(emptyCells);

				cell.currentForegroundColor = solvedNumbersColor;
				cell.setValue(possibleValue);

				if (curEmptyCellIndex == emptyCellsNo - 1) {
					numOfStatusesChecked += 1;

					solutionFound();

					repaintCanvas();

					lastSolutionShowTime = System.currentTimeMillis();
				} else {
					check(emptyCells, curEmptyCellIndex + 1);
				}

				setCellsValues(emptyCells, lastCellsValuesMemory);
			} else {
				// A clashing candidate cuts off its whole subtree. That subtree's estimated size
				// is added, so progress still moves towards 1.
				numOfStatusesChecked += calculateNumOfStatuses(emptyCells,
						curEmptyCellIndex + 1);
			}

			progressValue = numOfStatusesChecked
					/ numOfStatusesMustCheck;

			// With details, the whole grid is repainted at most every 200 ms. Otherwise only the
			// bar is redrawn, and only after a gain of at least 0.01.
			if (showSolvingProgressDetails
					&& (System.currentTimeMillis() - lastSolutionShowTime >= solvingProgressShowTimeInterval)) {
				repaintCanvas();

				lastSolutionShowTime = System.currentTimeMillis();
			} else {
				if ((progressValue - lastProgressValue) >= solvingProgressShowValueInterval) {
					repaintProgressBar();

					lastProgressValue = progressValue;
				}
			}
		}

		return solutionCounter;
	}

	/**
	 * Solve the Sudoku problem by checking the values of the empty cells.
	 * 
	 * @return the number of solutions found
	 */
	private int check(Cell[] emptyCells) {
		numOfStatusesMustCheck = calculateNumOfStatuses(emptyCells, 0);
		numOfStatusesChecked = 0;

		return check(emptyCells, 0);
	}

	/**
	 * Packs the index and value into one short, with the value in the low four bits. Cell 40
	 * holding 7 gives 40*16+7 = 647. The largest code, 80*16+9 = 1289, fits easily.
	 */
	private short getCellInfoCode(byte cellIndex) {
		return (short) ((cellIndex << 4) /* 2*2*2*2 = 16 */
				+ cells[cellIndex].value);
	}

	/**
	 * Nothing is stored while emptyCells is null, which is the case when determination alone
	 * solved the grid.
	 */
	private void storeSolvedValues() {
		if (emptyCells != null) {
			byte[] solvedValues = new byte[emptyCells.length];

			for (byte i = 0; i < emptyCells.length; i++) {
				solvedValues[i] = emptyCells[i].value;

				emptyCells[i].type = Cell.TYPE_SOLVED_VALUE;
			}

			solvedValuesCollections.addElement(solvedValues);
		}
	}

	private void storeDeterminedValue(byte cellIndex) {
		cells[cellIndex].type = Cell.TYPE_DETERMINED_VALUE;

		short valueInfo = getCellInfoCode(cellIndex);

		determinedValues.addElement(new Short(valueInfo));
	}

	private void storeEnteredValues() {
		for (byte i = 0; i < cells.length; i++) {
			if (cells[i].value > 0) {
				cells[i].type = Cell.TYPE_ENTERED_VALUE;

				short valueInfo = getCellInfoCode(i);

				enteredValues.addElement(new Short(valueInfo));
			}
		}
	}

	/**
	 * Counts the solution, stores its values and updates the status text, for example "Solving...
	 * [ 2 solutions ]".
	 */
	private void solutionFound() {
		solutionCounter++;

		storeSolvedValues();

		setMessage(new StringBuffer("Solving... [ ")
				.append(solutionCounter)
				.append(" ")
				.append("solution")
				.append(solutionCounter > 1 ? "s" : "")
				.append(" ]").toString());
	}

	/**
	 * @return <code>true</code> if every cell still has possible values.
	 *         <code>false</code> otherwise.
	 */
	private boolean isSolvable() {
		for (byte i = 0; i < cells.length; i++) {
			/* It is not solvable if any cell lacks possible values */
			if (cells[i].possibleValues.isEmpty()) {
				return false;
			}
		}

		return true;
	}

	/**
	 * By default, the color is the same as the entered numbers until their type
	 * are determined.
	 */
	private void indicateEnteredNumbers() {
		for (byte i = 0; i < cells.length; i++) {
			if (cells[i].value > 0) {
				cells[i].currentForegroundColor = enteredNumbersColor;
			}
		}
	}

	/**
	 * Clears the previous results and records the entered values. It then applies the
	 * determination rule and backtracks only if that rule leaves empty cells. Returns the number
	 * of solutions found.
	 */
	public int solve() {
		/* Reset solutionCounter at the start */
		solutionCounter = 0;
		// Reset first, so a grid solved by determination alone stores no solved arrays.
		emptyCells = null;

		indicateEnteredNumbers();

		// is solvable?
		if (!isSolvable())
			return 0;

		enteredValues.removeAllElements();
		determinedValues.removeAllElements();
		solvedValuesCollections.removeAllElements();

		storeEnteredValues();

		calculatePossibleValues((byte) -1);

		// Solve Sudoku at first
		if (solveDeterminableCells()) {
			solutionFound();
			repaintCanvas();

			return solutionCounter;
		} else {
			repaintCanvas();
		}

		emptyCells = getEmptyCells();

		return check(emptyCells);
	}

	/**
	 * The cancel flag is cleared before the thread starts. solverThread is assigned before start,
	 * so the identity test in run matches the new thread.
	 */
	private void startSolving() {
		solverThreadCanceled = false;

		if (solverThread == null) {
			solverThread = new Thread(this);
			solverThread.start();
		}
	}

	public void startViewingResults() {
		if (resultViewerThread == null) {
			resultViewerThread = new Thread(this);
			resultViewerThread.start();
		}
	}

	/**
	 * Runs on the solver thread. Clearing solverThread lets a later Solve start a new thread, and
	 * re-enabling input returns the keys to the user.
	 */
	private void solveAndShowSolutions() {
		solve();

		// Mark the empty cells as solved
		if (emptyCells != null) {
			for (int i = 0; i < emptyCells.length; i++)
				emptyCells[i].type = Cell.TYPE_SOLVED_VALUE;
		}

		enterViewMode();

		solverThread = null;

		inputEnabled = true;

		repaintCanvas();
	}

	/**
	 * Polls every 10 ms for up to one second and ends the thread if every arrow key is released.
	 * After that it keeps stepping and repainting for as long as a key stays down.
	 */
	private void viewResultsFastly() {
		long viewerThreadStartTime = System.currentTimeMillis();

		while (System.currentTimeMillis() - viewerThreadStartTime < resultViewFastNavigationDelay) {
			try {
				Thread.sleep(10);
			} catch (InterruptedException ex) {
				ex.printStackTrace();
			}

			if (!isKeyDown[KEY_LEFT] && !isKeyDown[KEY_RIGHT]
					&& !isKeyDown[KEY_UP] && !isKeyDown[KEY_DOWN]) {
				resultViewerThread = null;

				return;
			}
		}

		while (true) {

			if (isKeyDown[KEY_LEFT]) {
				currentResultViewIndex = (currentResultViewIndex
						- resultsViewHorizontalIncrementValue + solutionCounter)
						% solutionCounter;
			} else if (isKeyDown[KEY_RIGHT]) {
				currentResultViewIndex = (currentResultViewIndex + resultsViewHorizontalIncrementValue)
						% solutionCounter;
			} else if (isKeyDown[KEY_UP]) {
				currentResultViewIndex = (currentResultViewIndex + resultsViewVerticalIncrementValue)
						% solutionCounter;
			} else if (isKeyDown[KEY_DOWN]) {
				// Precedence takes 10 % solutionCounter before subtracting, which keeps the sum
				// non-negative. With 3 solutions at index 0, 10%3 = 1 and (0-1+3)%3 = 2.
				currentResultViewIndex = (currentResultViewIndex
						- resultsViewVerticalIncrementValue % solutionCounter + solutionCounter)
						% solutionCounter;
			} else {
				resultViewerThread = null;

				break;
			}

			showCurrentResult();

			repaintCanvas();
		}
	}

	/**
	 * Runs either the solver or the fast result viewer, depending on the
	 * current thread.
	 */
	public void run() {
		Thread currentThread = Thread.currentThread();

		if (currentThread == solverThread) {
			solveAndShowSolutions();
		} else if (currentThread == resultViewerThread) {
			viewResultsFastly();
		}
	}

	/**
	 * The field is copied first, because the solver thread sets solverThread to null as it
	 * finishes. The cancel flag makes check return at every level, so the join can complete.
	 */
	public void endSolving() {
		Thread thread = solverThread;

		if (thread != null) {
			solverThreadCanceled = true;

			try {
				thread.join();

				solverThread = null;
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * While a dialog is open, the labels go into the saved slots, because hideConfirm restores
	 * those right after reset.
	 */
	private void reset() {
		for (int i = 0; i < cells.length; i++)
			cells[i].initialize();

		setMessage(null);

		if (showConfirm) {
			lastMenuBarSOFT1CommandText = "Exit";
		} else {
			menuBarSOFT1CommandText = "Exit";
		}

		if (showConfirm) {
			lastMenuBarSOFT2CommandText = "Solve";
		} else {
			menuBarSOFT2CommandText = "Solve";
		}

		selectedCellIndex = 0;

		progressValue = 0;

		inViewMode = false;
	}

	private void restoreEnteredValues() {
		int enteredValuesSize = enteredValues.size();

		for (int i = 0; i < enteredValuesSize; i++) {
			short cellInfo = ((Short) enteredValues.elementAt(i)).shortValue();
			// Decodes a getCellInfoCode value: 647>>4 = 40 gives the cell, and 647&15 = 7 gives
			// the value.
			byte cellIndex = (byte) (cellInfo >> 4);
			byte cellValue = (byte) (cellInfo & 15); /* 2*2*2*2-1 = 15 */

			cells[cellIndex].value = cellValue;

			/* Set new color to indicate that entered values has been found */
			cells[cellIndex].currentForegroundColor = enteredNumbersColor;
		}
	}

	private void restoreDeterminedValues() {
		int determinedValuesSize = determinedValues.size();

		for (int i = 0; i < determinedValuesSize; i++) {
			short cellInfo = ((Short) determinedValues.elementAt(i))
					.shortValue();
			byte cellIndex = (byte) (cellInfo >> 4);
			byte cellValue = (byte) (cellInfo & 15); /* 2*2*2*2-1 = 15 */

			cells[cellIndex].value = cellValue;

			/* Set new color to indicate that determined values has been found */
			cells[cellIndex].currentForegroundColor = determinedNumbersColor;
		}
	}

	/**
	 * Writes the chosen solution back into the empty cells, using the emptyCells order in which it
	 * was stored.
	 */
	private void restoreCurrentSolvedValues() {
		if (solvedValuesCollections.size() > 0) {
			byte[] solvedValues = (byte[]) solvedValuesCollections
					.elementAt(currentResultViewIndex);

			for (int i = 0; i < solvedValues.length; i++) {
				emptyCells[i].value = solvedValues[i];

				/*
				 * Set new color to indicate that all of the empty cells has
				 * been checked one by one
				 */
				emptyCells[i].currentForegroundColor = solvedNumbersColor;
			}
		}
	}

	/**
	 * A single solution gets a fixed message. Several solutions show their position, for example
	 * "Completed [ 2 of 5 ]", or start with "Canceled" if the search was stopped.
	 */
	private void showCurrentResult() {
		restoreCurrentSolvedValues();

		if (solutionCounter == 1) {
			setMessage("Problem solved successfully.");
		} else {
			String message = (solverThreadCanceled) ? "Canceled" : "Completed";

			setMessage(new StringBuffer(message).append(" [ ")
					.append(currentResultViewIndex + 1).append(" ")
					.append("of").append(" ").append(solutionCounter)
					.append(" ]").toString());
		}
	}

	/**
	 * While a confirmation is open, labels go to the saved slots so that hideConfirm shows them.
	 * This happens when the search ends during the Cancel dialog.
	 */
	private void enterViewMode() {
		if (solutionCounter == 0) {
			if (showConfirm) {
				lastMenuBarSOFT2CommandText = "New";
			} else {
				menuBarSOFT2CommandText = "New";
			}

			setMessage("Cannot find any solution.");
		} else {
			// Now, in view mode
			inViewMode = true;

			// Restore determined and entered values
			restoreEnteredValues();
			restoreDeterminedValues();

			showCurrentResult();

			if (showConfirm) {
				lastMenuBarSOFT2CommandText = "Back";
			} else {
				menuBarSOFT2CommandText = "Back";
			}
		}

		// A canceled search keeps its partial progress bar. A finished one clears it.
		if (!solverThreadCanceled)
			progressValue = 0;
	}

	/**
	 * The left soft key confirms Cancel and Reset, but in the Exit dialog it is the No option.
	 * Outside a dialog it only opens the Exit dialog.
	 */
	private void softKey1Pressed() {
		if (showConfirm) {
			if (confirmTitleText.equals("Cancel Solving")) {
				if (menuBarSOFT1CommandText.equals("Yes")) {
					// Waits for the solver thread before restoring the labels, so the labels it
					// set during the dialog are the ones restored.
					endSolving();

					hideConfirm();

					if (solutionCounter == 0) {
						setMessage("Canceled [ No solutions ]");
					} else {
						enterViewMode();
					}

					inputEnabled = true;
				}
			} else if (confirmTitleText.equals("Exit Program")) {
				if (menuBarSOFT1CommandText.equals("No")) {
					hideConfirm();
				}
			} else if (confirmTitleText.equals("Reset")) {
				if (menuBarSOFT1CommandText.equals("Yes")) {
					reset();

					hideConfirm();
				}
			}
		} else if (menuBarSOFT1CommandText.equals("Exit")) {
			showConfirm("Exit Program", "Do you want to exit?", "No", "Yes");
		}
	}

	/**
	 * The right soft key is Yes in the Exit dialog and No in the other two. Outside a dialog, its
	 * label selects Solve, Cancel, New or Back.
	 */
	private void softKey2Pressed() {
		if (showConfirm) {
			if (confirmTitleText.equals("Exit Program")) {
				if (menuBarSOFT2CommandText.equals("Yes")) {
					exit();
				}
			} else if (confirmTitleText.equals("Cancel Solving")) {
				if (menuBarSOFT2CommandText.equals("No")) {
					hideConfirm();
				}
			} else if (confirmTitleText.equals("Reset")) {
				if (menuBarSOFT2CommandText.equals("No")) {
					hideConfirm();
				}
			}
		} else if (menuBarSOFT2CommandText.equals("Solve")) {
			// Input is turned off before the thread starts, so arrow and digit keys cannot change
			// cells during the search.
			inputEnabled = false;

			menuBarSOFT2CommandText = "Cancel";
			setMessage("Solving...");

			repaintCanvas();

			startSolving();
		} else if (menuBarSOFT2CommandText.equals("Cancel")) {
			showConfirm("Cancel Solving", "Cancel solving progress?", "Yes",
					"No");
		} else if (menuBarSOFT2CommandText.equals("New")) {
			showConfirm("Reset", "Clear all the cells?", "Yes", "No");
		} else if (menuBarSOFT2CommandText.equals("Back")) {
			// Leaving view mode keeps the shown values in the cells. The label becomes New when
			// the grid is full.
			inViewMode = false;
			currentResultViewIndex = 0;

			progressValue = 0;

			setMessage(null);

			if (isCompleted()) {
				menuBarSOFT2CommandText = "New";
			} else {
				menuBarSOFT2CommandText = "Solve";
			}
		}
	}
}
