/*
 * Shows a scripted dialog read from a resource file. loadResource parses a header of label and
 * icon names, then one entry per line made of an action code and a text. layoutNext wraps the
 * current entry's text into RichText rows and groups them into pages. The caller calls paint every
 * frame, which draws the background, the frame from the static sharedIcon, an optional label and
 * icon, and the page being revealed. It calls nextPage on each confirm, which finishes the reveal,
 * then turns pages, then moves to the next entry, and returns true once entries run out.
 */
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class DialogBox
{
	private SpriteImage[] icons;
	/**
	 * One code per entry: -1 is a plain box, -2 is a box that shakes, and any other value indexes
	 * labels. Header labels come first, so a code below icons.length also has an icon.
	 */
	private byte[] actions;
	private String[] texts;
	private int pageIndex;
	private int itemIndex;
	private int rowX;
	private int labelX;
	private int iconY;
	private int topY;
	private int footerY;
	private int labelY;
	private int menuWidth;
	/**
	 * Pixels of the current row revealed so far; grows by scrollStep on each drawPage call until
	 * it passes rowWidth.
	 */
	private int scrollPos;
	private int rowWidth;
	private int rowIndex;
	private Image backgroundImage, bufferImage;
	/**
	 * The current entry's rows in pages of rowsPerPage slots; slots after the last row of the
	 * final page stay null.
	 */
	private RichText[][] pages;
	private int rowsPerPage;
	private int iconWidth, iconHeight;
	private boolean hasIcons;
	private Font font;
	private int lineHeight;
	private int scrollStep;
	/**
	 * True once every row of the current page is fully shown, either by the reveal or because
	 * nextPage skipped it.
	 */
	private boolean pageDone;
	private boolean hasBuffer;
	private boolean topAligned;
	private boolean iconLayout;
	private int flags;
	private int screenWidth;
	/**
	 * Frames of shaking left for a -2 entry; layoutNext sets it to 10 and paint counts it down.
	 */
	private byte shakeTicks;
	/**
	 * Distinct numbers found after '-' in entry lines, in the order first seen.
	 */
	private int[] selectedIds;

	/**
	 * Loads the dialog, sizes the box from the font and icons, prepares the optional background
	 * buffer and lays out the first entry. With the icon layout, the box height is the larger of
	 * three lines and icon plus one line, plus 7 pixels per side. For example, lineHeight 14 and a
	 * 24 pixel icon give max(42, 40) + 14 = 56, placed at 0 or at 320 - 56 = 264.
	 */
	public DialogBox(String resourceName, int rpp, boolean useBuffer, Image bgImage, boolean topAlign,
			boolean iconLayoutFlag) {
		this.texts = null;
		this.icons = null;
		this.actions = null;
		this.font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
		this.pages = null;
		this.lineHeight = (byte) (this.font.getHeight() + 1);
		this.shakeTicks = 0;
		this.extraIcons = null;
		this.selectedIds = null;
		this.state = 0;
		// White text and yellow labels, as 0xRRGGBB values.
		this.textColor = 16777215;
		this.selectedColor = 16776960;
		this.palette = new int[] { 0, 196864, 9065735, 16771927, 7755288, 10055967 };
		loadResource("/res/" + resourceName);
		this.iconLayout = iconLayoutFlag;
		if (this.hasIcons) {
			this.iconWidth = this.icons[0].getWidth();
			this.iconHeight = this.icons[0].getHeight();
		} else {
			this.iconLayout = false;
		}
		this.hasBuffer = useBuffer;
		this.rowsPerPage = rpp;
		this.backgroundImage = bgImage;
		this.topAligned = topAlign;
		this.flags = 0;
		this.screenWidth = 240;
		// The palette length, 6, serves as the margin inside the frame, and the label starts one
		// pixel past it.
		this.labelX = this.palette.length + 1;
		if (this.iconLayout) {
			int heightWithoutIcon = this.lineHeight * 3;
			int heightWithIcon = this.iconHeight + 2 + this.lineHeight;
			if (heightWithoutIcon >= heightWithIcon) {
				this.menuWidth = heightWithoutIcon + ((this.palette.length + 1) << 1);
				this.topY = this.topAligned ? 0 : 320 - this.menuWidth;
				this.footerY = this.topY + this.palette.length + 1;
			} else {
				this.menuWidth = heightWithIcon + ((this.palette.length + 1) << 1);
				this.topY = this.topAligned ? 0 : 320 - this.menuWidth;
				// When icon plus one line is taller than three lines, rows per page become the
				// number of lines that fit in that height. footerY then adds half the leftover
				// pixels to centre them.
				this.rowsPerPage = heightWithIcon / this.lineHeight;
				this.footerY = this.topY + this.palette.length + 1 + ((heightWithIcon % this.lineHeight) >> 1);
			}
			this.iconY = this.topY + this.palette.length;
		} else {
			this.menuWidth = ((this.palette.length + 1) << 1) + this.lineHeight * 3;
			this.topY = this.topAligned ? 0 : 320 - this.menuWidth;
			this.footerY = this.topY + this.palette.length + 1;
			// Without the icon layout, the icon sits just outside the box: below it when the box
			// is at the top, above it otherwise.
			this.iconY = this.topAligned ? this.menuWidth : 320 - this.menuWidth - this.iconHeight;
		}
		this.scrollStep = 6;
		if (this.hasBuffer) {
			// The buffer covers the screen above the box plus 5 pixels, or the whole screen for a
			// top box. It is filled black, then the background is drawn with anchor 20, top-left.
			this.bufferImage = Image.createImage(240, this.topAligned ? 320 : 320 - this.menuWidth + 5);
			Graphics bufferGraphics = this.bufferImage.getGraphics();
			bufferGraphics.setColor(0);
			bufferGraphics.fillRect(0, 0, this.bufferImage.getWidth(), this.bufferImage.getHeight());
			if (this.backgroundImage != null) {
				bufferGraphics.drawImage(this.backgroundImage, 0, 0, 20);
			}
		}
		// layoutNext increments first, so starting at -1 lays out entry 0.
		this.itemIndex = -1;
		layoutNext();
	}

	/**
	 * Returns a copy one element longer with value at the end; a null array gives a one-element
	 * array.
	 */
	private static final byte[] appendByte(byte[] array, int value) {
		if (array == null) {
			array = new byte[] { (byte) value };
		} else {
			byte[] grown = new byte[array.length + 1];
			for (int index = 0; index < grown.length - 1; index++) {
				grown[index] = array[index];
			}
			grown[grown.length - 1] = (byte) value;
			array = grown;
		}
		return array;
	}

	private static final RichText[] appendRow(RichText[] rows, RichText row) {
		if (rows == null) {
			rows = new RichText[] { row };
		} else {
			RichText[] grown = new RichText[rows.length + 1];
			for (int index = 0; index < grown.length - 1; index++) {
				grown[index] = rows[index];
			}
			grown[grown.length - 1] = row;
			rows = grown;
		}
		return rows;
	}

	/**
	 * Adds the number only if absent, so ids stay distinct. A digit run too long for int makes
	 * parseInt throw, and readEntry reports that as a failed read.
	 */
	private void addSelectedId(String s) {
		int id = Integer.parseInt(s);
		if (this.selectedIds == null) {
			this.selectedIds = new int[] { id };
			return;
		}
		for (int index = 0; index < this.selectedIds.length; index++) {
			if (this.selectedIds[index] == id) {
				return;
			}
		}
		int[] oldIds = this.selectedIds;
		this.selectedIds = new int[oldIds.length + 1];
		for (int index = 0; index < oldIds.length; index++) {
			this.selectedIds[index] = oldIds[index];
		}
		this.selectedIds[oldIds.length] = id;
	}

	/**
	 * Maps an entry's action column to a code: empty gives -1, "*" gives -2, and other text gives
	 * the index of an equal label, appending it to labels when new.
	 */
	private void addAction(String action) {
		if (action.compareTo("") == 0) {
			this.actions = appendByte(this.actions, -1);
			return;
		}
		if (action.compareTo("*") == 0) {
			this.actions = appendByte(this.actions, -2);
			return;
		}
		if (this.labels == null) {
			this.labels = Game.appendString(this.labels, action);
			this.actions = appendByte(this.actions, 0);
			return;
		}
		boolean found = false;
		for (byte index = 0; index < this.labels.length; index++) {
			if (action.compareTo(this.labels[index]) == 0) {
				found = true;
				this.actions = appendByte(this.actions, index);
				break;
			}
		}
		if (!found) {
			this.labels = Game.appendString(this.labels, action);
			this.actions = appendByte(this.actions, this.labels.length - 1);
		}
	}

	/**
	 * Wraps text into rows no wider than maxWidth, closing a row at each '\n' and wherever the
	 * next piece would overflow. Pieces are single characters, except that '-' followed by digits
	 * becomes one number piece, so "ab-12c" adds 'a', 'b', number 12 and 'c'. Null text gives
	 * null; empty text gives one empty row.
	 */
	private RichText[] layoutLines(String text, int maxWidth) {
		if (text == null) {
			return null;
		}
		RichText[] rows = null;
		char[] chars = text.toCharArray();
		int pos = 0;
		boolean done = false;
		RichText row = new RichText(this);
		RichText backup = new RichText(this);
		while (!done) {
			String piece;
			int j;
			while (!done) {
				if (pos >= chars.length || chars[pos] == '\n') {
					// Steps past the newline or the end, then closes the row; done is set once the
					// text is used up.
					pos++;
					if (pos >= chars.length) {
						done = true;
					}
					break;
				}
				// keep a copy of the row so the last piece can be undone if it overflows
				if (row.texts != null) {
					backup.texts = new String[row.texts.length];
					for (j = 0; j < row.texts.length; j++) {
						backup.texts[j] = row.texts[j];
					}
				}
				if (row.numbers != null) {
					backup.numbers = new int[row.numbers.length];
					for (j = 0; j < row.numbers.length; j++) {
						backup.numbers[j] = row.numbers[j];
					}
				}
				for (j = 0; j < row.isText.length; j++) {
					backup.isText[j] = row.isText[j];
				}
				backup.width = row.width;
				backup.last = row.last;
				// pos later advances over the whole '-' run, although addNumber receives only the
				// digits.
				if (chars[pos] == '-') {
					piece = "-";
					String digits = "";
					for (j = 1; (pos + j < chars.length) && (chars[(pos + j)] >= '0') && (chars[(pos + j)] <= '9'); j++) {
						digits = new StringBuffer().append(digits).append(chars[(pos + j)])
								.toString();
					}
					if (digits.compareTo("") != 0) {
						piece = new StringBuffer().append(piece).append(digits).toString();
						row.addNumber(digits);
					} else {
						row.addText(piece);
					}
				} else {
					piece = new StringBuffer().append(chars[pos]).append("").toString();
					row.addText(piece);
				}
				// On overflow the row reverts to its state before this piece and is closed. pos is
				// not advanced, so the piece starts the next row.
				if (row.measureWidth() > maxWidth) {
					row = backup;
					break;
				}
				pos += piece.length();
				if (pos >= chars.length) {
					done = true;
				}
			}
			// New objects are needed because the closed row, possibly the old backup, is now held
			// in rows.
			rows = appendRow(rows, row);
			row = new RichText(this);
			backup = new RichText(this);
		}
		return rows;
	}

	/**
	 * Draws the static frame image at anchor 20, top-left; sharedIcon starts null and is not
	 * assigned in this class.
	 */
	private static void drawFrame(Graphics graphics, int x, int y) {
		sharedIcon.draw(graphics, x, y, 20);
	}

	/**
	 * Draws the current page with rows lineHeight apart from y. During the reveal, earlier rows
	 * are drawn whole and the current row is clipped to scrollPos, which grows by 6 per call. For
	 * a 40 pixel row the clip reaches 36 on the seventh call, then scrollPos becomes 42 and the
	 * next row starts. The page is done after its last slot or at the first null one.
	 */
	private void drawPage(Graphics g, int y) {
		int i;

		g.setColor(this.textColor);
		if (this.pageDone) {
			for (i = 0; i < this.rowsPerPage; i++) {
				if (this.pages[this.pageIndex][i] != null) {
					this.pages[this.pageIndex][i].draw(g, this.rowX, y + i * this.lineHeight);
				}
			}
		} else {
			for (i = 0; (i < this.rowsPerPage) && (i != this.rowIndex); i++) {
				this.pages[this.pageIndex][i].draw(g, this.rowX, y + i * this.lineHeight);
			}
			// the current row is revealed progressively through the clip
			g.setClip(this.rowX, y + this.rowIndex * this.lineHeight, this.scrollPos, this.lineHeight);
			this.pages[this.pageIndex][this.rowIndex].draw(g, this.rowX, y + this.rowIndex * this.lineHeight);
			this.scrollPos += this.scrollStep;
			if (this.scrollPos > this.rowWidth) {
				this.rowIndex += 1;
				if (this.rowIndex >= this.rowsPerPage) {
					this.pageDone = true;
				} else {
					if (this.pages[this.pageIndex][this.rowIndex] == null) {
						this.pageDone = true;
					} else {
						this.rowWidth = this.pages[this.pageIndex][this.rowIndex].measureWidth();
						this.scrollPos = 0;
					}
				}
			}
		}
		// Restores the full 240 by 320 clip for later drawing.
		g.setClip(0, 0, 240, 320);
	}

	/**
	 * Call on each confirm. Returns true only when layoutNext finds no entry left; every other
	 * case returns false.
	 */
	public final boolean nextPage() {
		if (this.pageDone) {
			this.pageIndex += 1;
			if (this.pageIndex < this.pages.length) {
				this.pageDone = false;
				this.scrollPos = 0;
				this.rowIndex = 0;
				this.rowWidth = this.pages[this.pageIndex][this.rowIndex].measureWidth();
				return false;
			}
			return layoutNext();
		}
		this.pageDone = true;
		return false;
	}

	/**
	 * Reads one entry line as 16-bit chars: text before '|' is the action and text after it is the
	 * dialog text. '\r' ends the line, and the char after it is discarded. Each '-' digit run goes
	 * into selectedIds and stays in the text, and the char that stopped the run is handled on the
	 * next pass. Any exception, end of file included, sets failed[0] and returns what was read.
	 */
	private String[] readEntry(DataInputStream dis, boolean[] failed) {
		String[] parts = { "", "" };
		int column = 0;
		try {
			boolean readNext = true;
			int next = ' ';
			char ch;
			do {
				if (readNext) {
					ch = dis.readChar();
				} else {
					// reuse the character that ended the digit run
					ch = (char) next;
					readNext = true;
				}
				switch (ch) {
				case '|':
					column = 1;
					break;
				case '-':
					String digits = "";

					while (((next = dis.readChar()) >= '0') && (next <= '9')) {
						digits = new StringBuffer().append(digits).append((char) next).toString();
					}
					if (digits.compareTo("") != 0) {
						addSelectedId(digits);
					}
					parts[column] = new StringBuffer().append(parts[column]).append('-')
							.append(digits).toString();

					readNext = false;
					break;
				case '\r':
					break;
				default:
					if (ch != '\r') {
						parts[column] = new StringBuffer().append(parts[column]).append(ch).toString();
					}
					break;
				}
			}

			while (ch != '\r');
			dis.readChar();
		} catch (Exception exception) {
			failed[0] = true;
		}
		return parts;
	}

	/**
	 * Returns the current label's width, raised to iconWidth when the icon layout shows its icon.
	 * Also sets labelY, either below the icon and centred in the space left, or vertically centred
	 * in the box.
	 */
	private int measureLabel() {
		int i = font.stringWidth(labels[actions[itemIndex]]);
		if ((iconLayout) && (actions[itemIndex] < icons.length)) {
			if (i < iconWidth) {
				i = iconWidth;
			}
			this.labelY = (topY + palette.length + iconHeight
					+ ((menuWidth - ((palette.length + 1) << 1) - iconHeight - lineHeight) >> 1));
		} else {
			this.labelY = (topY + ((menuWidth - lineHeight) >> 1));
		}
		return i;
	}

	private void loadResource(String resPath) {
		InputStream inputStream = new Object().getClass().getResourceAsStream(resPath);
		if (inputStream == null) {
			// A missing dialog shows one empty box that the next confirm closes.
			System.out.println("Dialog :\"" + resPath + "\" load fail.");
			addAction("");
			texts = Game.appendString(texts, " ");
			return;
		}
		DataInputStream dataInputStream = new DataInputStream(inputStream);
		try {

			// The first char of the file is discarded before the header.
			dataInputStream.readChar();
			readHeader(dataInputStream);
			boolean[] error = new boolean[1];
			error[0] = false;
			while (!error[0]) {
				String[] entry = readEntry(dataInputStream, error);
				// The read that hits the end of the file yields an empty entry unless the last
				// line had no line break; an empty one is not kept.
				if (error[0] && entry[1].length() == 0) {
					break;
				}
				addAction(entry[0]);
				texts = Game.appendString(texts, entry[1]);
			}
			dataInputStream.close();
		} catch (IOException ioException) {
			return;
		}
	}

	/**
	 * Reads header lines of the form label|icon, each ended by '\r' and one more char, up to a '#'
	 * whose rest of line is skipped. A pair still open at '#' is kept only if its '|' was read.
	 * Labels and icon names are appended together, so icons[i] belongs to labels[i], and any
	 * header line sets hasIcons.
	 */
	private void readHeader(DataInputStream dataInputStream) {
		boolean readingLabel = true;
		String[] iconNames = null;
		String iconName = "";
		String label = "";
		try {
			char ch;
			do {
				ch = dataInputStream.readChar();
				switch (ch) {

				case '|':
					readingLabel = false;
					break;
				case '\r':
					readingLabel = true;
					dataInputStream.readChar();
					iconNames = Game.appendString(iconNames, iconName);
					this.labels = Game.appendString(this.labels, label);
					iconName = "";
					label = "";
					break;
				case '#':
					while (dataInputStream.readChar() != '\n') {
					}
					if (!readingLabel) {
						iconNames = Game.appendString(iconNames, iconName);
						this.labels = Game.appendString(this.labels, label);
					}
					break;
				default:
					if (readingLabel) {
						label = new StringBuffer().append(label).append(ch).toString();
					} else {
						iconName = new StringBuffer().append(iconName).append(ch).toString();
					}
					break;

				}
			} while (ch != '#');
			if (iconNames != null) {
				this.hasIcons = true;
				this.icons = new SpriteImage[iconNames.length];
				for (byte index = 0; index < this.icons.length; index++) {
					this.icons[index] = Game.loadSpriteDefault(iconNames[index]);
				}
				return;
			}
			this.hasIcons = false;
		} catch (Exception exception) {
			exception.printStackTrace();
			return;
		}
	}

	/**
	 * Moves to the next entry and splits its rows into pages, returning true when there is none.
	 * The page count rounds up: 5 rows at 3 per page give 2 pages, and the second holds rows 3 and
	 * 4 plus a null slot.
	 */
	private boolean layoutNext() {
		this.itemIndex += 1;
		if (this.itemIndex < this.actions.length) {
			switch (this.actions[this.itemIndex]) {
			// A shaking box starts its shake and then falls through to lay out like a plain box.
			case -2:
				this.shakeTicks = 10;
			case -1:
				this.pageIndex = 0;
				this.rowX = (this.palette.length + 2);
				this.scrollPos = 0;
				this.rowIndex = 0;
				this.pageDone = false;
				RichText[] rows;
				// Plain boxes use the full width less 8 pixels per side, 224, with text starting
				// at x 8.
				rows = layoutLines(this.texts[this.itemIndex], 240 - ((this.palette.length + 2) << 1));
				this.pages = new RichText[rows.length / this.rowsPerPage
						+ (rows.length % this.rowsPerPage == 0 ? 0 : 1)][this.rowsPerPage];
				int placed = 0;
				for (int page = 0; page < this.pages.length; page++) {
					for (int row = 0; row < this.rowsPerPage; row++) {
						this.pages[page][row] = rows[placed];
						placed++;

						// Stops once the rows are used up and starts the reveal with the first
						// row's width.
						if ((placed >= rows.length)) {
							this.rowWidth = this.pages[0][0].measureWidth();
							return false;
						}
					}
				}
				break;
			default:
				this.pageIndex = 0;
				// Labelled text starts after the label. For a 30 pixel label, rows start at 30 + 6
				// + 8 = 44 and may be 240 - 50 = 190 wide, which leaves 6 pixels on the right.
				int availableWidth = 240 - (measureLabel() + (this.palette.length << 1) + 8);
				this.rowX = (measureLabel() + this.palette.length + 8);
				this.scrollPos = 0;
				this.rowIndex = 0;
				this.pageDone = false;

				rows = layoutLines(this.texts[this.itemIndex], availableWidth);
				this.pages = new RichText[rows.length / this.rowsPerPage
						+ (rows.length % this.rowsPerPage == 0 ? 0 : 1)][this.rowsPerPage];
				placed = 0;
				for (int page = 0; page < this.pages.length; page++) {
					for (int row = 0; row < this.rowsPerPage; row++) {
						this.pages[page][row] = rows[placed];
						placed++;

						if ((placed >= rows.length)) {
							this.rowWidth = this.pages[0][0].measureWidth();
							return false;
						}
					}
				}
				break;
			}

			return false;
		}
		return true;
	}

	/**
	 * Each call also advances the reveal through drawPage, so it belongs in the per-frame loop.
	 */
	public final void paint(Graphics g) {
		SpriteImage.resetClip(g, 0, 0, 240, 320);
		if (this.hasBuffer) {
			this.bufferImage.getGraphics();
		}

		int shakeOffset;
		int action;
		switch (this.actions[this.itemIndex]) {
		case -2:
			if (this.hasBuffer) {
				g.drawImage(this.bufferImage, 0, 0, 20);
			} else if (this.backgroundImage != null) {
				g.drawImage(this.backgroundImage, 0, 0, 20);
			}

			// The frame rises 4 pixels on odd counts. The offset is taken before the countdown, so
			// on the last shaking frame the frame is raised but the text, tested after the
			// decrement, is not.
			shakeOffset = this.shakeTicks % 2 << 2;
			if (this.shakeTicks > 0) {
				this.shakeTicks -= 1;
			}
			drawFrame(g, 0, this.topY - shakeOffset);
			drawPage(g, this.shakeTicks > 0 ? this.footerY - shakeOffset : this.footerY);
			break;
		case -1:
			if (this.hasBuffer) {
				g.drawImage(this.bufferImage, 0, 0, 20);
			} else if (this.backgroundImage != null) {
				g.drawImage(this.backgroundImage, 0, 0, 20);
			}
			drawFrame(g, 0, this.topY);
			drawPage(g, this.footerY);
			break;
		default:
			if (this.hasBuffer) {
				g.drawImage(this.bufferImage, 0, 0, 20);
			} else if (this.backgroundImage != null) {
				g.drawImage(this.backgroundImage, 0, 0, 20);
			}
			drawFrame(g, 0, this.topY);
			action = this.actions[this.itemIndex];
			// Only header labels, whose index is below icons.length, have an icon, drawn at the
			// right edge.
			if ((this.hasIcons) && (action < this.icons.length) && (this.icons[action] != null))
				this.icons[action].draw(g, 240 - this.iconWidth, this.iconY, 20);
			g.setColor(this.selectedColor);
			g.drawString(this.labels[action], this.labelX, this.labelY, 20);

			drawPage(g, this.footerY);
		}
	}

	public SpriteImage[] extraIcons;

	public static SpriteImage sharedIcon = null;

	/**
	 * Returns the dialog's small plain system font.
	 */
	static Font getFont(DialogBox screen) {
		return screen.font;
	}

	/**
	 * Only the length of this array is used here, as a 6 pixel margin.
	 */
	private int[] palette;

	private int textColor;
	private int state;
	private int selectedColor;
	private String[] labels = null;
}
