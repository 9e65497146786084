/*
 * Static toolkit for the game: it keeps screen metrics, input gates, fonts, timers, dialog and
 * text-box state in static fields, and supplies the drawing, text-wrapping, resource-loading and
 * tile-grid math built on them. Most drawing helpers read renderMode, set by setRenderMode, to
 * decide whether to add MapGameCanvas.offset and which clip to use, so the mode must be set before
 * drawing. Text flows from loadTextData's tables or caller strings into textBuffer, and
 * drawWrappedText pages through it while recording progress in textBoxes and the shared
 * textOverflow and textPageFull flags. The drop effect runs as startDrops, then drawDrops once per
 * frame until isDropsFinished, then stopDrops. Tile helpers convert between pixel and tile
 * positions for a plain grid (mode 0) or a staggered grid (mode 1), using mapTable and the shared
 * scratch points.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Random;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class Game {
	static MapGameCanvas canvas;

	/**
	 * Slots used in this class: [0] gates isActionPressed; [0] to [3] are zeroed together with
	 * MapGameCanvas.keyState. [4] and [5] serve as the clip width and height. [6] is the
	 * per-character slot width for soft-key labels and the advance for '_'. [7] is the line
	 * height. [8] is the centre x for drop side 3. [11] is the reference y for drawFadingText's
	 * shading.
	 */
	static int[] screenBounds = new int[50];
	static byte[] scratchBytes = new byte[40];
	/**
	 * resetState and clearTextBox both set [1] to true and [0] to false.
	 */
	static boolean[] flags = new boolean[30];

	static Font font;
	static Font smallFont;
	static Random random;

	static final int MODE_CLIP_SCREEN = 1;
	static final int MODE_CLIP_OFFSET = 2;
	/**
	 * With 1 (MODE_CLIP_SCREEN), coordinates are used as given and clipped to screenBounds[4] x
	 * [5]. With 2 (MODE_CLIP_OFFSET), MapGameCanvas.offset is added and the full screenSize is
	 * used. With any other value, the fill/draw helpers below draw nothing.
	 */
	static int renderMode;
	/**
	 * Shared stream that loadTextData and loadAnimations open, read in order and then set back to
	 * null; only one load can use it at a time.
	 */
	static DataInputStream input;
	static ByteArrayInputStream byteInput;
	static DataOutputStream output;
	static ByteArrayOutputStream byteOutput;

	/**
	 * Each glyph strip is driven through selectGlyph, setPosition and refresh or drawAt, so its
	 * width and height reflect the last selected glyph.
	 */
	static Actor digitFont;
	static Actor textFont;
	static Actor iconFont;
	static Actor leftKeyFont;
	static Actor rightKeyFont;
	static Actor timerFont;
	static Actor dialogFont;
	static Actor dropFont;

	public static long startTime;
	public static long lastTickTime;
	/**
	 * Count up or down through tickTimer; subSecond runs 0 to 59 and rolls into seconds at 60.
	 */
	public static int seconds;
	public static int subSecond;
	public static int frameIndex;
	public static boolean enabled = true;
	/**
	 * While active is false, updateTimer does nothing; activateIfMatches clears it only when the
	 * id equals targetId.
	 */
	public static boolean active;
	public static int targetId;
	public static int stateA;
	public static int stateB;
	public static int stateC;
	public static int stateD;
	public static int stateE;
	/**
	 * 0 means no dialog (drawDialog returns at once), 1 a message set by showMessage, 2 a prompt
	 * set by showPrompt.
	 */
	public static int dialogState;
	/**
	 * Rectangle that drawDialog hands to drawBox as the text area.
	 */
	public static Point viewport = new Point();
	public static boolean hasText;
	public static int backColor = 14540226;
	public static int textColor = 5790308;
	/**
	 * Per box (3 boxes) the slots hold [0] text length, [1] start index of the current page, [2]
	 * characters consumed on that page, [3]/[4] the text origin (box x+2, y+2), [5]/[6] the pen
	 * position, [7] the page index and [8] the width of the character being laid out.
	 */
	static int[][] textBoxes = new int[3][18];
	/**
	 * For each box, the character count of each page, indexed by page; 18 columns allow page
	 * indices 0 to 17.
	 */
	static int[][] textBoxWidths = new int[3][18];
	static boolean textWrapFlag;
	/**
	 * textOverflow and textPageFull are single flags shared by all boxes, so paging two boxes at
	 * once mixes their state.
	 */
	static boolean textOverflow;
	static boolean textPageFull;
	public static boolean dropsRunning;
	public static boolean dropsReversed;
	public static int dropTick;
	public static int dropTickStep;
	public static byte[] dropHeights;
	/**
	 * Column 0 is drawn at dropStartX and column i at dropStartX plus or minus dropStep*i.
	 * dropEndX, when positive, anchors a second mirrored set of columns.
	 */
	public static int dropStartX;
	public static int dropEndX;
	public static int dropSpeed;
	public static int dropStep;
	public static int dropFrame;
	public static int dropMaxHeight = 8;
	/**
	 * drawDrops clips to this rectangle while drawing, so it must be set before the effect runs.
	 */
	public static Point dropClip = new Point();
	public static int dropColor;

	// Prompt text: "press the left soft key to continue"
	static char[] CH_SER = {
		'\u8bf7', '\u6309', '\u5de6', '\u8f6f', '\u952e', '\u7ee7', '\u7eed'
	};
	/**
	 * Holds the dialog text that drawDialog wraps; showMessage and showPrompt replace it.
	 */
	static StringBuffer textBuffer = new StringBuffer();
	static StringBuffer titleBuffer = new StringBuffer();
	static StringBuffer subtitleBuffer = new StringBuffer();
	/**
	 * Scratch buffer reused by getStringAt and getCharsAt; each call overwrites it, but the String
	 * already returned stays intact.
	 */
	static StringBuffer stringBuffer = new StringBuffer();
	static char[] charTable;
	/**
	 * stringTable holds all strings back to back; string i spans stringOffsets[i] up to
	 * stringOffsets[i+1], so the offsets array has one more entry than stringCount.
	 */
	static char[] stringTable;
	static short[] charOffsets;
	static short[] stringOffsets;
	static int stringCount;
	static int charCount;
	/**
	 * Slot n holds /res/date/n.png once loadImages has loaded it; loading failures leave the slot
	 * null.
	 */
	static Image[] images = new Image[19];
	static int imageCount = 19;
	static int[] imageIndexTable;

	static Image logoImage;
	static int layoutX;
	static int layoutY;
	static int layoutW;
	static int layoutH;

	// PNG file signature and IEND chunk bytes
	static byte[] pngSignature = { -119, 80, 78, 71, 13, 10, 26, 10 };
	static byte[] pngTrailer = { 0, 0, 0, 0, 73, 69, 78, 68, -82, 66, 96, -126 };

	/**
	 * Each row lists image indices; every entry lies between 0 and 18, inside the 19 slots of
	 * images.
	 */
	static int[][] groupTable = {
		{5, 10, 11, 12, 13, 18},
		{0, 1, 3, 4, 5, 6, 7, 8, 11, 14, 15, 16, 17, 18},
		{0, 1, 3, 4, 5, 9, 11, 14, 15, 16, 17, 18},
		{0, 2, 3, 4, 5, 6, 7, 8, 11, 14, 15, 16, 17, 18},
		{0, 2, 3, 4, 5, 9, 11, 14, 15, 16, 17, 18},
		{0, 2, 5, 7, 9, 11, 15, 16, 17, 18}
	};

	static Animation[] animations;

	static int animationCount;

	/**
	 * As stepDirectionCardinal shows, DIR_0 to DIR_7 are eight directions in clockwise order,
	 * starting from decreasing y, on a screen where y grows downward. moveByAmount and
	 * isPointBeyondEdge use only 0 to 3, with their own diagonal meanings.
	 */
	public static final int DIR_0 = 0;
	public static final int DIR_1 = 1;
	public static final int DIR_2 = 2;
	public static final int DIR_3 = 3;
	public static final int DIR_4 = 4;
	public static final int DIR_5 = 5;
	public static final int DIR_6 = 6;
	public static final int DIR_7 = 7;

	public static final byte MOVE_0 = 0;
	public static final byte MOVE_1 = 1;
	public static final byte MOVE_2 = 2;
	public static final byte MOVE_3 = 3;
	public static final byte MOVE_4 = 4;
	public static final byte MOVE_5 = 5;
	public static final byte MOVE_6 = 6;
	public static final byte MOVE_7 = 7;
	public static final byte MOVE_8 = 8;

	/**
	 * Shared scratch points: setTileAndOffset fills tileCoord and tileOffset, and the tile helpers
	 * return resultTile itself, so each call overwrites the previous result.
	 */
	public static Point tileCoord = new Point();
	public static Point tileOffset = new Point();
	public static Point resultTile = new Point();

	public static int tileWidth = 32;
	public static int tileRows = 16;
	public static int tileCols = 16;
	public static int tileSize = 8;
	/**
	 * 16 rows of 32 bytes, read row by row from table.bin and indexed as mapTable[y][x].
	 */
	public static byte[][] mapTable = new byte[tileCols][tileWidth];

	// ==================== Core Utility Methods ====================

	static void setRenderMode(int mode) {
		renderMode = mode;
		if (MapGameCanvas.screenGraphics == null) {
			return;
		}
		if (mode == MODE_CLIP_SCREEN) {
			MapGameCanvas.screenGraphics.setClip(0, 0, screenBounds[4], screenBounds[5]);
		} else {
			MapGameCanvas.screenGraphics.setClip(0, 0, MapGameCanvas.screenSize.width, MapGameCanvas.screenSize.height);
		}
	}

	static DataInputStream openResource(String path) {
		// Paths are absolute resource paths resolved through the String class. A missing resource
		// gives a null stream, so the first read throws, and the loaders below catch that.
		return new DataInputStream("a".getClass().getResourceAsStream(path));
	}

	/**
	 * Reports whether the given action's key is held or was just pressed. It always returns false
	 * while screenBounds[0] is 0, which resetState and clearTextBox set, and for actions other
	 * than 0 to 3.
	 */
	public static final boolean isActionPressed(int action) {
		if (screenBounds[0] == 0) {
			return false;
		}
		switch (action) {
		case 0:
			return canvas.isKeyDown(4100) || MapGameCanvas.isKeyPressed(4100);
		case 1:
			return canvas.isKeyDown(8224) || MapGameCanvas.isKeyPressed(8224);
		case 2:
			return canvas.isKeyDown(16400) || MapGameCanvas.isKeyPressed(16400);
		case 3:
			return canvas.isKeyDown(32770) || MapGameCanvas.isKeyPressed(32770);
		}
		return false;
	}

	static int positiveMod(int dividend, int divisor) {
		// Java's % keeps the dividend's sign, so a negative remainder is lifted by one divisor.
		// Example: -7 % 3 = -1, and -1 + 3 = 2.
		int remainder = dividend % divisor;
		if (remainder >= 0) {
			return remainder;
		}
		return remainder + divisor;
	}

	/**
	 * Rounds toward negative infinity, unlike Java's / which truncates. Example: -7/3 truncates to
	 * -2; the remainder -1 is negative, so the result is -3.
	 */
	static int floorDiv(int dividend, int divisor) {
		if (dividend >= 0) {
			return dividend / divisor;
		}
		if (dividend % divisor < 0) {
			return dividend / divisor - 1;
		}
		return dividend / divisor;
	}

	// ==================== Math Utility Methods ====================

	static int randomInt(int bound) {
		// Shifting left then unsigned-right clears the sign bit, so the result lies in 0 to
		// bound-1. A bound of 0 throws ArithmeticException.
		return (random.nextInt() << 1 >>> 1) % bound;
	}

	static int randomRaw(int bound) {
		// nextInt may be negative, so this result ranges from -(bound-1) to bound-1.
		return random.nextInt() % bound;
	}

	/**
	 * Returns min when the range is empty or inverted; otherwise a value from min up to max-1.
	 */
	static int randomRange(int min, int max) {
		if (min >= max) {
			return min;
		}
		return min + randomInt(max - min);
	}

	static boolean isPointInCenteredRect(int px, int py, int cx, int cy, int w, int h) {
		return isPointInRect(px, py, cx - w / 2, cy - h / 2, w, h);
	}

	/**
	 * Inequalities are strict, so a point exactly on an edge is outside. Zero or negative sizes
	 * never contain a point.
	 */
	static boolean isPointInRect(int px, int py, int x, int y, int w, int h) {
		if (w > 0 && h > 0) {
			if (px > x && px < x + w && py > y && py < y + h) {
				return true;
			}
			return false;
		}
		return false;
	}

	static boolean isRectOverlapCentered(int x1, int y1, int w1, int h1, int x2, int y2, int w2, int h2) {
		return isRectOverlap(x1 - w1 / 2, y1 - h1 / 2, w1, h1, x2 - w2 / 2, y2 - h2 / 2, w2, h2);
	}

	/**
	 * Uses >=, so rectangles that only touch along an edge still count as overlapping.
	 */
	static boolean isRectOverlap(int x1, int y1, int w1, int h1, int x2, int y2, int w2, int h2) {
		if (x1 + w1 >= x2 && x2 + w2 >= x1 && y1 + h1 >= y2 && y2 + h2 >= y1) {
			return true;
		}
		return false;
	}

	static int packRgb(int r, int g, int b) {
		// Components are not masked, so each must already be in 0 to 255 or it spills into the
		// neighbouring channel.
		return r << 16 | g << 8 | b;
	}

	// ==================== Screen Drawing Methods ====================

	static void fillRoundRectAt(int x, int y, int w, int h, int color) {
		// Corner arcs are fixed at 2. Nothing is drawn unless renderMode is 1 or 2.
		MapGameCanvas.screenGraphics.setColor(color);
		switch (renderMode) {
		case MODE_CLIP_SCREEN:
			MapGameCanvas.screenGraphics.fillRoundRect(x, y, w, h, 2, 2);
			break;
		case MODE_CLIP_OFFSET:
			MapGameCanvas.screenGraphics.fillRoundRect(x + MapGameCanvas.offset.x, y + MapGameCanvas.offset.y, w, h, 2, 2);
			break;
		}
	}

	static void drawRoundRectAt(int x, int y, int w, int h, int color) {
		MapGameCanvas.screenGraphics.setColor(color);
		switch (renderMode) {
		case MODE_CLIP_SCREEN:
			MapGameCanvas.screenGraphics.drawRoundRect(x, y, w, h, 2, 2);
			break;
		case MODE_CLIP_OFFSET:
			MapGameCanvas.screenGraphics.drawRoundRect(x + MapGameCanvas.offset.x, y + MapGameCanvas.offset.y, w, h, 2, 2);
			break;
		}
	}

	static void fillRectAt(int x, int y, int w, int h, int color) {
		MapGameCanvas.screenGraphics.setColor(color);
		switch (renderMode) {
		case MODE_CLIP_SCREEN:
			MapGameCanvas.screenGraphics.fillRect(x, y, w, h);
			break;
		case MODE_CLIP_OFFSET:
			MapGameCanvas.screenGraphics.fillRect(x + MapGameCanvas.offset.x, y + MapGameCanvas.offset.y, w, h);
			break;
		}
	}

	static void drawRectAt(int x, int y, int w, int h, int color) {
		MapGameCanvas.screenGraphics.setColor(color);
		switch (renderMode) {
		case MODE_CLIP_SCREEN:
			MapGameCanvas.screenGraphics.drawRect(x, y, w, h);
			break;
		case MODE_CLIP_OFFSET:
			MapGameCanvas.screenGraphics.drawRect(x + MapGameCanvas.offset.x, y + MapGameCanvas.offset.y, w, h);
			break;
		}
	}

	/**
	 * Draws a bevelled frame: a fill, an inner and outer rectangle, and a doubled line along the
	 * right and bottom edges. The pressed and released states swap the colours of the rectangles
	 * and the edge lines.
	 */
	static void drawButtonFrame(Graphics graphics, int x, int y, int w, int h, boolean pressed) {
		if (pressed) {
			graphics.setColor(11184810);
			graphics.fillRect(x, y, w, h);
			graphics.setColor(4210752);
			graphics.drawRect(x + 1, y + 1, w - 2, h - 2);
			graphics.drawRect(x, y, w, h);
			graphics.setColor(14803425);
			graphics.drawLine(x + w - 1, y + 1, x + w - 1, y + h - 1);
			graphics.drawLine(x + w, y, x + w, y + h);
			graphics.drawLine(x + 1, y + h - 1, x + w - 1, y + h - 1);
			graphics.drawLine(x, y + h, x + w, y + h);
		} else {
			graphics.setColor(12500670);
			graphics.fillRect(x, y, w, h);
			graphics.setColor(14803425);
			graphics.drawRect(x + 1, y + 1, w - 2, h - 2);
			graphics.drawRect(x, y, w, h);
			graphics.setColor(4210752);
			graphics.drawLine(x + w - 1, y + 1, x + w - 1, y + h - 1);
			graphics.drawLine(x + w, y, x + w, y + h);
			graphics.drawLine(x + 1, y + h - 1, x + w - 1, y + h - 1);
			graphics.drawLine(x, y + h, x + w, y + h);
		}
	}

	static void drawSoftKeyLabel(Graphics graphics, int side, String label, boolean pressed) {
		// The button is one screenBounds[6]-wide slot per character plus one slot of padding. The
		// label starts half a slot in from the button's left edge.
		int slots = label.length() + 1;
		switch (side) {
		case 1:
			// Side 1 sits at the bottom-left corner; side 2 below sits flush with the right edge.
			// Any other side draws nothing.
			drawButtonFrame(graphics, 0, screenBounds[5] - screenBounds[7] - 4, screenBounds[6] * slots, screenBounds[7] + 4, pressed);
			graphics.setColor(0);
			// This also switches renderMode to MODE_CLIP_SCREEN, which stays in effect for later
			// drawing.
			drawOutlinedTextInMode(graphics, label, screenBounds[6] / 2, screenBounds[5] - screenBounds[7] - 2, 0, 0xff0000, 0xffff00, MODE_CLIP_SCREEN);
			break;
		case 2:
			drawButtonFrame(graphics, screenBounds[4] - screenBounds[6] * slots, screenBounds[5] - screenBounds[7] - 4, screenBounds[6] * slots, screenBounds[7] + 4, pressed);
			graphics.setColor(0);
			drawOutlinedTextInMode(graphics, label, screenBounds[4] - screenBounds[6] * slots + screenBounds[6] / 2, screenBounds[5] - screenBounds[7] - 2, 0, 0xff0000, 0xffff00, MODE_CLIP_SCREEN);
			break;
		}
	}

	static void drawText(Graphics graphics, String text, int x, int y, int anchor, int color) {
		if (renderMode == MODE_CLIP_OFFSET) {
			x += MapGameCanvas.offset.x;
			y += MapGameCanvas.offset.y;
		}
		graphics.setColor(color);
		graphics.setFont(font);
		graphics.drawString(text, x, y, anchor);
	}

	static void drawTextInMode(Graphics graphics, String text, int x, int y, int anchor, int color, int mode) {
		setRenderMode(mode);
		drawText(graphics, text, x, y, anchor, color);
	}

	static void drawOutlinedTextInMode(Graphics graphics, String text, int x, int y, int anchor, int color, int outlineColor, int mode) {
		setRenderMode(mode);
		drawOutlinedText(graphics, text, x, y, anchor, color, outlineColor);
	}

	/**
	 * Draws the text eight times in outlineColor, offset by one pixel in every direction, then
	 * once in color on top, giving a one-pixel outline.
	 */
	static void drawOutlinedText(Graphics graphics, String text, int x, int y, int anchor, int color, int outlineColor) {
		if (renderMode == MODE_CLIP_OFFSET) {
			x += MapGameCanvas.offset.x;
			y += MapGameCanvas.offset.y;
		}
		graphics.setColor(outlineColor);
		graphics.setFont(font);
		graphics.drawString(text, x - 1, y - 1, anchor);
		graphics.drawString(text, x, y - 1, anchor);
		graphics.drawString(text, x + 1, y - 1, anchor);
		graphics.drawString(text, x - 1, y, anchor);
		graphics.drawString(text, x + 1, y, anchor);
		graphics.drawString(text, x - 1, y + 1, anchor);
		graphics.drawString(text, x, y + 1, anchor);
		graphics.drawString(text, x + 1, y + 1, anchor);
		graphics.setColor(color);
		graphics.drawString(text, x, y, anchor);
	}

	/**
	 * Side 0, 1 and 2 select the left key, right key and icon strip. Position 2 places it 3 pixels
	 * from the left and position 3 flush right with 3 pixels of margin, both 2 pixels above the
	 * bottom. Other positions keep the current position.
	 */
	static void layoutSoftKeys(int side, int pos, boolean useScreenBounds) {
		int width;
		if (useScreenBounds) {
			width = screenBounds[4];
		} else {
			width = MapGameCanvas.screenSize.width;
		}
		int screenW = width;
		int height;
		if (useScreenBounds) {
			height = screenBounds[5];
		} else {
			height = MapGameCanvas.screenSize.height;
		}
		int screenH = height;
		switch (side) {
		case 0:
			switch (pos) {
			case 2:
				leftKeyFont.setPosition(3, screenH - leftKeyFont.height - 2);
				break;
			case 3:
				leftKeyFont.setPosition(screenW - 3 - leftKeyFont.width, screenH - leftKeyFont.height - 2);
				break;
			}
			break;
		case 1:
			switch (pos) {
			case 2:
				rightKeyFont.setPosition(3, screenH - rightKeyFont.height - 2);
				break;
			case 3:
				rightKeyFont.setPosition(screenW - 3 - rightKeyFont.width, screenH - rightKeyFont.height - 2);
				break;
			}
			break;
		case 2:
			switch (pos) {
			case 2:
				iconFont.setPosition(3, screenH - iconFont.height - 2);
				break;
			case 3:
				iconFont.setPosition(screenW - 3 - iconFont.width, screenH - iconFont.height - 2);
				break;
			}
			break;
		}
	}

	static void tickSoftKey(int side, int pos, boolean useScreenBounds) {
		layoutSoftKeys(side, pos, useScreenBounds);
		switch (side) {
		case 0:
			leftKeyFont.refresh();
			break;
		case 1:
			rightKeyFont.refresh();
			break;
		case 2:
			iconFont.refresh();
			break;
		}
	}

	/**
	 * The item and value arguments are passed straight through as the strip's x and y before it is
	 * redrawn.
	 */
	static void setSoftKeyItem(int side, int item, int value) {
		switch (side) {
		case 0:
			leftKeyFont.setPosition(item, value);
			leftKeyFont.refresh();
			break;
		case 1:
			rightKeyFont.setPosition(item, value);
			rightKeyFont.refresh();
			break;
		case 2:
			iconFont.setPosition(item, value);
			iconFont.refresh();
			break;
		}
	}

	/**
	 * align 0 puts the glyph's top-left at (x, y). 1 puts its right edge at x, 2 its bottom edge
	 * at y, and 3 both. The size used is that of the just-selected glyph.
	 */
	static void drawPhrase(int phrase, int x, int y, int align) {
		timerFont.selectGlyph(phrase);
		switch (align) {
		case 0:
			timerFont.setPosition(x, y);
			break;
		case 1:
			timerFont.setPosition(x - timerFont.width, y);
			break;
		case 2:
			timerFont.setPosition(x, y - timerFont.height);
			break;
		case 3:
			timerFont.setPosition(x - timerFont.width, y - timerFont.height);
			break;
		}
		timerFont.refresh();
	}

	// ==================== Timer / Digit Display Methods ====================

	static void resetTimer() {
		seconds = subSecond = 0;
		lastTickTime = 0L;
	}

	static void setTimer(int newSeconds, int newSubSecond) {
		seconds = newSeconds;
		subSecond = newSubSecond;
		lastTickTime = 0L;
	}

	/**
	 * Counting down, a zero subSecond borrows a second first: seconds=2, subSecond=0 becomes 1 and
	 * 59. At 0:00 both stay 0. Counting up, subSecond=59 becomes 0 and seconds goes up by one.
	 * frameIndex advances on every call.
	 */
	static void tickTimer(boolean down) {
		if (down) {
			if (subSecond == 0 && seconds > 0) {
				subSecond = 60;
				seconds = Math.max(0, seconds - 1);
			}
			subSecond = Math.max(0, subSecond - 1);
		} else {
			subSecond = Math.min(60, subSecond + 1);
			if (subSecond == 60) {
				subSecond = 0;
				seconds++;
			}
		}
		frameIndex++;
	}

	static int drawClock(int x, int y, int align, int mode) throws Exception {
		return drawTimeStamp(seconds, subSecond, x, y, align, mode);
	}

	/**
	 * Glyph 10 is drawn after the digits, and each helper returns the x where the next item should
	 * start, so the calls chain. For right alignment the order is reversed so the unit still ends
	 * up on the right.
	 */
	static int drawNumberWithUnit(int value, int digits, int x, int y, int align, int mode) throws Exception {
		int nextX = x;
		int drawn;
		if (align != 0 && align != 2) {
			// right-aligned: the unit glyph comes first, digits continue leftwards
			drawn = drawGlyph(10, nextX, y, align, mode);
			nextX = drawNumber(value, digits, drawn, y, align, mode);
		} else {
			drawn = drawNumber(value, digits, nextX, y, align, mode);
			nextX = drawGlyph(10, drawn, y, align, mode);
		}
		return nextX;
	}

	/**
	 * Draws two two-digit fields separated by glyph 11. Each field keeps only its lowest two
	 * digits, so 125 shows as 25.
	 */
	static int drawTimeStamp(int minutes, int subSeconds, int x, int y, int align, int mode) throws Exception {
		int nextX = x;
		int drawn;
		if (align != 0 && align != 2) {
			// right-aligned: drawn from the last field backwards
			drawn = drawNumber(subSeconds, 2, nextX, y, align, mode);
			nextX = drawGlyph(11, drawn, y, align, mode);
			drawn = drawNumber(minutes, 2, nextX, y, align, mode);
			nextX = drawn;
		} else {
			drawn = drawNumber(minutes, 2, nextX, y, align, mode);
			nextX = drawGlyph(11, drawn, y, align, mode);
			drawn = drawNumber(subSeconds, 2, nextX, y, align, mode);
			nextX = drawn;
		}
		return nextX;
	}

	/**
	 * Digits are taken least significant first into digitsArr, padded with zeros up to the
	 * requested count. Example: value 42, digits 3 gives [2,4,0], drawn left to right as 042. A
	 * negative count uses the decimal length of value instead. align 1 and 3 anchor the right edge
	 * at x, and 2 and 3 the bottom edge at y.
	 */
	static int drawNumber(int value, int digits, int x, int y, int align, int mode) throws Exception {
		int unusedIndex = 0;
		Object spare = null;
		int drawX = x;
		setRenderMode(mode);
		digitFont.selectGlyph(0);
		if (align == MODE_CLIP_OFFSET || align == 3) {
			y -= digitFont.height;
		}
		if (align == MODE_CLIP_SCREEN || align == 3) {
			drawX -= digitFont.width;
		}
		int length;
		int[] digitsArr;
		if (digits < 0) {
			length = String.valueOf(value).length();
			digitsArr = new int[length];
		} else {
			length = digits;
			digitsArr = new int[digits];
		}
		for (int i = 0; i < length; i++) {
			digitsArr[i] = value % 10;
			value /= 10;
		}
		switch (align) {
		case 0:
		case MODE_CLIP_OFFSET:
			// Left alignment walks from the most significant digit rightwards and returns the x
			// just past the last digit.
			for (int i = length - 1; i >= 0; i--) {
				digitFont.selectGlyph(digitsArr[i]);
				digitFont.drawAt(drawX, y, 0);
				drawX += digitFont.width;
			}
			break;
		case MODE_CLIP_SCREEN:
		case 3:
			// Right alignment walks from the least significant digit leftwards. The final add-back
			// makes the returned x the left edge of the leftmost digit, ready for the next item to
			// its left.
			for (int i = 0; i < length; i++) {
				digitFont.selectGlyph(digitsArr[i]);
				digitFont.drawAt(drawX, y, 0);
				drawX -= digitFont.width;
			}
			drawX += digitFont.width;
			break;
		}
		Object dummy = null;
		return drawX;
	}

	/**
	 * Only glyphs above 9 and below the strip's glyph count are drawn; otherwise x comes back
	 * unchanged. Left alignment returns the glyph's right edge and right alignment its left edge,
	 * matching drawNumber's chaining.
	 */
	static int drawGlyph(int glyph, int x, int y, int align, int mode) throws Exception {
		int drawX = x;
		if (glyph > 9 && glyph < digitFont.glyphs.count) {
			setRenderMode(mode);
			digitFont.selectGlyph(glyph);
			if (align == MODE_CLIP_OFFSET || align == 3) {
				y -= digitFont.height;
			}
			if (align == MODE_CLIP_SCREEN || align == 3) {
				drawX -= digitFont.width;
			}
			switch (align) {
			case 0:
			case MODE_CLIP_OFFSET:
				digitFont.selectGlyph(glyph);
				digitFont.drawAt(drawX, y, 0);
				drawX += digitFont.width;
				break;
			case MODE_CLIP_SCREEN:
			case 3:
				digitFont.selectGlyph(glyph);
				digitFont.drawAt(drawX, y, 0);
				break;
			}
			return drawX;
		}
		return drawX;
	}

	// ==================== Activation Methods ====================

	public static void activate(int id) {
		active = true;
	}

	/**
	 * Clears the active flag when id equals targetId, and does nothing when already inactive.
	 */
	public static void activateIfMatches(int id) {
		if (!active) {
			return;
		}
		if (id == targetId) {
			deactivate();
		}
	}

	public static void updateTimer() {
		if (!active) {
			return;
		}
		dropFont.refresh();
	}

	public static void deactivate() {
		active = false;
	}

	// ==================== Dialog Methods ====================

	public static void showMessage(String text, boolean paged) {
		dialogState = 1;
		dialogFont.selectGlyph(36);
		hasText = false;
		setBuffer(textBuffer, text);
	}

	public static void showPrompt(String text) {
		dialogState = 2;
		dialogFont.selectGlyph(36);
		hasText = false;
		setBuffer(textBuffer, text);
	}

	/**
	 * Fills the panel from the dialog strip's top edge down to the bottom of the screen in
	 * backColor, then draws the strip. Text is drawn only once hasText is true; message state then
	 * adds phrase 33 at the strip's anchor, and prompt state adds both soft keys.
	 */
	public static void drawDialog() {
		if (dialogState == 0) {
			return;
		}
		setRenderMode(MODE_CLIP_SCREEN);
		// A negative pendingTarget, as resetState sets, skips the HUD redraw.
		if (MapGameCanvas.pendingTarget >= 0) {
			MapGameCanvas.hud.refresh();
		}
		fillRectAt(0, dialogFont.bounds.y, screenBounds[4], screenBounds[5] - dialogFont.bounds.y, backColor);
		dialogFont.refresh();
		if (!hasText) {
			return;
		}
		drawBox(MapGameCanvas.screenGraphics, textBuffer, viewport.x, viewport.y, viewport.width, viewport.height, textColor, backColor, 2, false, textWrapFlag);
		switch (dialogState) {
		case 1:
			drawPhrase(33, dialogFont.anchorX, dialogFont.anchorY, 0);
			break;
		case 2:
			tickSoftKey(0, 3, true);
			tickSoftKey(1, 2, true);
			break;
		}
	}

	public static void resetState() {
		dialogState = 0;
		int[] array;
		array = screenBounds;
		int[] array2 = screenBounds;
		int[] array3 = screenBounds;
		int[] array4 = screenBounds;
		// Zeroes MapGameCanvas.keyState and screenBounds[0] to [3] together. With [0] at 0,
		// isActionPressed reports nothing until it is set again.
		int keyState = 0;
		MapGameCanvas.keyState = keyState;
		array[3] = (array2[2] = (array3[1] = (array4[0] = keyState)));
		flags[1] = true;
		flags[0] = false;
		MapGameCanvas.pendingTarget = -1;
	}

	// ==================== Text Box Methods ====================

	static void initTextBox(String text, int x, int y, int width, int height, int box, boolean paged) {
		// Resets the box to page 0 at the top-left of the given rectangle, inset by 2 pixels. The
		// shared overflow and full flags are cleared, so this must run before the first
		// drawWrappedText for the text.
		textBoxes[box][0] = text.length();
		textBoxes[box][1] = 0;
		textBoxes[box][2] = 0;
		textBoxes[box][3] = x + 2;
		textBoxes[box][4] = y + 2;
		textBoxes[box][5] = textBoxes[box][3];
		textBoxes[box][6] = textBoxes[box][4];
		textBoxes[box][7] = 0;
		textPageFull = false;
		textOverflow = false;
		textWrapFlag = paged;
	}

	static boolean isTextBoxFull(int box) {
		// True when the current page's start plus its character count reaches the text length,
		// meaning the last page is showing.
		return textBoxes[box][1] + textBoxWidths[box][textBoxes[box][7]] >= textBoxes[box][0];
	}

	/**
	 * Moves on only when the current page stopped at the bottom of the box and is not the last
	 * page. The new page starts where this one's characters ended, and the pen returns to the
	 * origin.
	 */
	static boolean advanceTextPage(int box) {
		if (!textPageFull && textOverflow) {
			textBoxes[box][1] += textBoxWidths[box][textBoxes[box][7]];
			textBoxes[box][7]++;
			textBoxes[box][2] = 0;
			textBoxes[box][5] = textBoxes[box][3];
			textBoxes[box][6] = textBoxes[box][4];
			textOverflow = false;
			return true;
		}
		return false;
	}

	/**
	 * Steps back one page by subtracting that earlier page's recorded length. Example: pages of 30
	 * and 25 characters, on page 1 (start 30): retreating gives page 0 and start 0. It refuses on
	 * page 0 or while the current page is still being revealed.
	 */
	static boolean retreatTextPage(int box) {
		if (textBoxes[box][7] == 0) {
			return false;
		}
		if (textOverflow) {
			textBoxes[box][7] = Math.max(textBoxes[box][7] - 1, 0);
			textBoxes[box][1] = Math.max(textBoxes[box][1] - textBoxWidths[box][textBoxes[box][7]], 0);
			textBoxes[box][2] = 0;
			textBoxes[box][5] = textBoxes[box][3];
			textBoxes[box][6] = textBoxes[box][4];
			textOverflow = false;
			return true;
		}
		return false;
	}

	static void clearTextBox(int box) {
		// Box 2 is the dialog box, so its text buffer is emptied too; other boxes only drop their
		// length.
		if (box == 2) {
			textBuffer.delete(0, textBuffer.length());
		}
		textBoxes[box][0] = 0;
		int[] array;
		array = screenBounds;
		int[] array2 = screenBounds;
		int[] array3 = screenBounds;
		int[] array4 = screenBounds;
		int keyState = 0;
		MapGameCanvas.keyState = keyState;
		array[3] = (array2[2] = (array3[1] = (array4[0] = keyState)));
		flags[1] = true;
		flags[0] = false;
	}

	// ==================== Box Drawing Methods ====================

	static void drawBox(Graphics graphics, StringBuffer buffer, int x, int y, int width, int height, int borderColor, int fillColor, int boxIndex, boolean filled, boolean paged) {
		// The clip is reset before and after, so the wrapped text may run outside the box but
		// never off the screen.
		graphics.setClip(0, 0, screenBounds[4], screenBounds[5]);
		if (filled) {
			graphics.setColor(fillColor);
			graphics.fillRoundRect(x, y, width, height, 10, 10);
			graphics.setColor(borderColor);
			graphics.drawRoundRect(x, y, width, height, 10, 10);
		}
		drawWrappedText(graphics, buffer, x, y, width, height, borderColor, boxIndex, paged);
		graphics.setClip(0, 0, screenBounds[4], screenBounds[5]);
	}

	/**
	 * Lays out the current page character by character and returns how many characters it
	 * consumed. In paged mode each call reveals one more character than the last, because the
	 * count is rebuilt from zero each time and end is one past it. Once the page has overflowed,
	 * the whole remainder is laid out up to the point where it stops again.
	 */
	static int drawWrappedText(Graphics graphics, StringBuffer buffer, int x, int y, int width, int height, int color, int boxIndex, boolean paged) {
		if (renderMode == MODE_CLIP_OFFSET) {
			x += MapGameCanvas.offset.x;
			y += MapGameCanvas.offset.y;
		}
		graphics.setFont(font);
		graphics.setColor(color);
		if (textOverflow) {
			paged = false;
		}
		textBoxes[boxIndex][5] = textBoxes[boxIndex][3];
		textBoxes[boxIndex][6] = textBoxes[boxIndex][4];
		int end;
		if (!paged) {
			end = textBoxes[boxIndex][0];
		} else if (textOverflow) {
			end = textBoxes[boxIndex][1] + textBoxes[boxIndex][2];
		} else {
			end = Math.min(textBoxes[boxIndex][1] + textBoxes[boxIndex][2] + 1, textBoxes[boxIndex][0]);
		}
		textBoxes[boxIndex][2] = 0;
		for (int pos = textBoxes[boxIndex][1]; pos < end; pos++) {
			char ch = buffer.charAt(pos);
			textBoxes[boxIndex][2]++;
			textBoxes[boxIndex][8] = font.charWidth(ch);
			// The character fits on the line and is not '^' (forced line break). '_' adds a blank
			// of screenBounds[6] without drawing. The punctuation listed is dropped when it would
			// start a line.
			if (textBoxes[boxIndex][5] <= x + width - 4 - textBoxes[boxIndex][8] && ch != '^') {
				if (ch != '_') {
					if (textBoxes[boxIndex][5] != textBoxes[boxIndex][3] || ch != ',' && ch != '\u3002' && ch != '!' && ch != '\uff01' && ch != '\uff0c') {
						// Characters wholly off screen are skipped but still advance the pen.
						// Anchor 20 is TOP|LEFT.
						if (isRectOverlap(textBoxes[boxIndex][5], textBoxes[boxIndex][6], textBoxes[boxIndex][8], screenBounds[7], 0, 0, screenBounds[4], screenBounds[5])) {
							graphics.drawChar(ch, textBoxes[boxIndex][5], textBoxes[boxIndex][6], 20);
						}
						textBoxes[boxIndex][5] += textBoxes[boxIndex][8];
					}
				} else {
					textBoxes[boxIndex][5] += screenBounds[6];
				}
			} else if (ch != ',' && ch != '\uff0c' && ch != '!' && ch != '\uff01' && ch != '.' && ch != '\u3002' && ch != ')') {
				// If another line would pass the bottom margin, the page ends here. The count
				// drops back so this character starts the next page.
				if (textBoxes[boxIndex][6] + screenBounds[7] * 2 > y + height - 4) {
					textOverflow = true;
					textBoxes[boxIndex][2]--;
					break;
				}
				textBoxes[boxIndex][5] = textBoxes[boxIndex][3];
				textBoxes[boxIndex][6] += screenBounds[7];
				if (ch == '_') {
					textBoxes[boxIndex][5] += screenBounds[6];
				} else if (ch != '^') {
					if (isRectOverlap(textBoxes[boxIndex][5], textBoxes[boxIndex][6], textBoxes[boxIndex][8], screenBounds[7], 0, 0, screenBounds[4], screenBounds[5])) {
						graphics.drawChar(ch, textBoxes[boxIndex][5], textBoxes[boxIndex][6], 20);
					}
					textBoxes[boxIndex][5] += textBoxes[boxIndex][8];
				}
			} else {
				textBoxes[boxIndex][5] += textBoxes[boxIndex][8];
			}
		}
		// The page length is recorded for advanceTextPage and retreatTextPage. Reaching the end of
		// the text also sets textOverflow, so a finished last page stops the typewriter reveal.
		textBoxWidths[boxIndex][textBoxes[boxIndex][7]] = textBoxes[boxIndex][2];
		textPageFull = isTextBoxFull(boxIndex);
		if (textPageFull) {
			textOverflow = true;
		}
		return textBoxes[boxIndex][2];
	}

	static void drawFadingText(Graphics graphics, String text, int x, int y, int width) {
		if (renderMode == MODE_CLIP_OFFSET) {
			x += MapGameCanvas.offset.x;
			y += MapGameCanvas.offset.y;
		}
		int length = text.length();
		graphics.setFont(font);
		int penX;
		int startX;
		startX = penX = x + 2;
		int penY = y + 2;
		int shade = Math.max(0, 255 - Math.abs(screenBounds[11] - penY) * 3);
		graphics.setColor(shade, shade, shade);
		for (int i = 0; i < length; i++) {
			char ch = text.charAt(i);
			int charWidth = font.charWidth(ch);
			if (penX <= x + width - 4 - charWidth && ch != '^') {
				if (ch != '_') {
					if (penX != startX || ch != ',' && ch != '\u3002' && ch != '!' && ch != '\uff01' && ch != '\uff0c') {
						if (isRectOverlap(penX, penY, charWidth, screenBounds[7], 0, 0, screenBounds[4], screenBounds[5])) {
							graphics.drawChar(ch, penX, penY, 20);
						}
						penX += charWidth;
					}
				} else {
					penX += screenBounds[6];
				}
			} else if (ch != ',' && ch != '\uff0c' && ch != '!' && ch != '\uff01' && ch != '.' && ch != '\u3002' && ch != ')') {
				penX = startX;
				penY += screenBounds[7];
				int shade2 = Math.max(0, 255 - Math.abs(screenBounds[11] - penY) * 3);
				graphics.setColor(shade2, shade2, shade2);
				if (ch == '_') {
					penX += screenBounds[6];
				} else if (ch != '^') {
					if (isRectOverlap(penX, penY, charWidth, screenBounds[7], 0, 0, screenBounds[4], screenBounds[5])) {
						graphics.drawChar(ch, penX, penY, 20);
					}
					penX += charWidth;
				}
			} else {
				penX += charWidth;
			}
		}
		// Sets repaintPending when the last line ends above y 30.
		if (penY < 30) {
			MapGameCanvas.repaintPending = true;
		}
	}

	// ==================== Drop Effect Methods ====================

	public static final void startDrops(int side, boolean reversed, int tickStep, int frame) {
		dropsRunning = true;
		dropTick = 0;
		dropTickStep = tickStep;
		dropFrame = 0;
		dropsReversed = reversed;
		dropColor = frame;
		switch (side) {
		case 0:
			dropHeights = new byte[22];
			dropStartX = 4;
			dropEndX = -1;
			dropStep = dropMaxHeight;
			break;
		case 1:
			dropHeights = new byte[22];
			dropStartX = screenBounds[4] - 4;
			dropEndX = -1;
			dropStep = -dropMaxHeight;
			break;
		case 2:
			dropHeights = new byte[11];
			dropStartX = 4;
			dropEndX = screenBounds[4] - 4;
			dropStep = -dropMaxHeight;
			break;
		case 3:
			dropHeights = new byte[11];
			dropStartX = screenBounds[8] - 4;
			dropEndX = screenBounds[8] + 4;
			dropStep = dropMaxHeight;
			break;
		}
		// Reversed drops start at full width and shrink by 2 per frame; otherwise they start empty
		// and grow by 2.
		if (reversed) {
			for (int i = 0; i < dropHeights.length; i++) {
				dropHeights[i] = (byte) dropMaxHeight;
			}
		} else {
			for (int i = 0; i < dropHeights.length; i++) {
				dropHeights[i] = 0;
			}
		}
		if (reversed) {
			dropSpeed = -2;
		} else {
			dropSpeed = 2;
		}
	}

	public static final void drawDrops() {
		if (!dropsRunning) {
			return;
		}
		if (!isDropsFinished()) {
			MapGameCanvas.screenGraphics.setClip(dropClip.x, dropClip.y, dropClip.width, dropClip.height);
			// Every column up to dropTick changes by dropSpeed, clamped to 0 to dropMaxHeight, so
			// columns start in turn and form a wave. Example: tickStep 1, growing, max 8: column 0
			// reaches 8 on frame 3 and column 21 on frame 24.
			for (int i = dropTick; i >= 0; i--) {
				if (i <= dropHeights.length - 1) {
					dropHeights[i] = (byte) Math.max(0, Math.min(dropMaxHeight, dropHeights[i] + dropSpeed));
				}
			}
			for (int i = 0; i < dropHeights.length; i++) {
				if (dropEndX > 0) {
					// Each column is a full-height bar as wide as its current height, centred on
					// its x position.
					fillRectAt(dropStartX - dropStep * i - (dropHeights[i] >> 1), 0, dropHeights[i], screenBounds[5], dropColor);
					fillRectAt(dropEndX + dropStep * i - (dropHeights[i] >> 1), 0, dropHeights[i], screenBounds[5], dropColor);
				} else {
					fillRectAt(dropStartX + dropStep * i - (dropHeights[i] >> 1), 0, dropHeights[i], screenBounds[5], dropColor);
				}
			}
			dropTick += dropTickStep;
			MapGameCanvas.screenGraphics.setClip(0, 0, screenBounds[4], screenBounds[5]);
		}
	}

	/**
	 * Only the last column is checked, because it is the last to start changing. Returns true when
	 * nothing is running, and drawDrops then stops drawing.
	 */
	public static final boolean isDropsFinished() {
		if (dropsRunning) {
			return dropSpeed < 0 && dropHeights[dropHeights.length - 1] <= 0 || dropSpeed > 0 && dropHeights[dropHeights.length - 1] >= dropMaxHeight;
		}
		return true;
	}

	public static final void stopDrops() {
		dropsRunning = false;
		dropHeights = null;
	}

	// ==================== String/Char Resource Methods ====================

	static void loadTextData() {
		// Layout of t.dat: a short length and chars for the title, the same for the subtitle, then
		// for the strings an int count, an int total char count and per entry an unsigned 16-bit
		// length followed by chars, then the same block for the char table. Offsets are stored as
		// shorts, so indexing relies on each table holding fewer than 32768 chars. Any exception
		// is ignored, which can leave the tables partly filled.
		try {
			input = openResource("/res/date/t.dat");
			short titleLength = input.readShort();
			titleBuffer.delete(0, titleBuffer.length());
			for (int i = 0; i < titleLength; i++) {
				titleBuffer.append(input.readChar());
			}
			short subtitleLength = input.readShort();
			subtitleBuffer.delete(0, subtitleBuffer.length());
			for (int i = 0; i < subtitleLength; i++) {
				subtitleBuffer.append(input.readChar());
			}
			stringCount = input.readInt();
			int stringDataLength = input.readInt();
			stringOffsets = new short[stringCount + 1];
			stringOffsets[0] = 0;
			stringTable = new char[stringDataLength];
			for (int i = 0; i < stringCount; i++) {
				int length = input.readShort() & 0xFFFF;
				for (int j = 0; j < length; j++) {
					stringTable[stringOffsets[i] + j] = input.readChar();
				}
				stringOffsets[i + 1] = (short) (stringOffsets[i] + length);
			}
			charCount = input.readInt();
			int charDataLength = input.readInt();
			charOffsets = new short[charCount + 1];
			charOffsets[0] = 0;
			charTable = new char[charDataLength];
			for (int i = 0; i < charCount; i++) {
				int length = input.readShort() & 0xFFFF;
				for (int j = 0; j < length; j++) {
					charTable[charOffsets[i] + j] = input.readChar();
				}
				charOffsets[i + 1] = (short) (charOffsets[i] + length);
			}
			input.close();
			input = null;
		} catch (Exception ex) {}
	}

	/**
	 * A negative index gives an empty string; an index at or beyond stringCount throws.
	 */
	static String getStringAt(int index) {
		stringBuffer.delete(0, stringBuffer.length());
		if (index < 0) {
			return stringBuffer.toString();
		}
		for (int i = stringOffsets[index]; i < stringOffsets[index + 1]; i++) {
			stringBuffer.append(stringTable[i]);
		}
		return stringBuffer.toString();
	}

	static String getCharsAt(int index) {
		stringBuffer.delete(0, stringBuffer.length());
		if (index < 0) {
			return stringBuffer.toString();
		}
		for (int i = charOffsets[index]; i < charOffsets[index + 1]; i++) {
			stringBuffer.append(charTable[i]);
		}
		return stringBuffer.toString();
	}

	static void setBuffer(StringBuffer buffer, String text) {
		buffer.delete(0, buffer.length());
		buffer.append(text);
	}

	static void setBufferFrom(StringBuffer buffer, StringBuffer source) {
		setBuffer(buffer, source.toString());
	}

	// ==================== Image Loading Methods ====================

	static void clearImages() {
		if (images == null || imageCount == 0) {
			return;
		}
		for (int i = 0; i < imageCount; i++) {
			images[i] = null;
		}
	}

	/**
	 * Clears all slots first, so only the listed indices are loaded afterwards. Each index must be
	 * below 19; a missing or bad file leaves its slot null without stopping the rest.
	 */
	static void loadImages(int[] indices) {
		clearImages();
		int length = indices.length;
		for (int i = 0; i < length; i++) {
			try {
				images[indices[i]] = Image.createImage("/res/date/" + indices[i] + ".png");
			} catch (Exception ex) {}
		}
	}

	// ==================== Byte Reading Methods ====================

	static int readInt32(byte[] bytes, int offset) {
		// Big-endian 32-bit read. Example: bytes 00 01 02 03 give 66051. The increments act on the
		// local copy of offset, so the caller's offset does not move.
		return ((bytes[offset++] & 0xFF) << 24) + ((bytes[offset++] & 0xFF) << 16) + ((bytes[offset++] & 0xFF) << 8) + (bytes[offset++] & 0xFF);
	}

	static int readUInt16(byte[] bytes, int offset) {
		// Big-endian unsigned 16-bit read. Example: bytes FF 10 give 65296, never a negative
		// value.
		return ((bytes[offset++] & 0xFF) << 8) + (bytes[offset++] & 0xFF);
	}

	// ==================== Animation Loading ====================

	public static void loadAnimations() {
		try {
			// ani.dat holds a short count followed by that many records. Each Animation reads its
			// own record from the shared stream, so the records must be read in file order. On
			// failure the trace is printed and later entries stay null.
			input = openResource("/res/date/ani.dat");
			animationCount = input.readShort();
			animations = new Animation[animationCount];
			for (int i = 0; i < animationCount; i++) {
				animations[i] = new Animation();
				animations[i].read(input);
			}
			input.close();
			input = null;
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	// ==================== Frame Drawing Methods ====================

	static boolean isMirrored(int transform) {
		if ((transform & 1) != 0) {
			return true;
		}
		return false;
	}

	/**
	 * Bit 4 wins over bit 8, which wins over bit 16, when several are set.
	 */
	static int rotationOf(int transform) {
		if ((transform & 4) != 0) {
			return 90;
		}
		if ((transform & 8) != 0) {
			return 180;
		}
		if ((transform & 16) != 0) {
			return 270;
		}
		return 0;
	}

	/**
	 * Draws a w by h region of images[imageIndex] whose source corner is (anchorX, anchorY),
	 * placed at (x+offsetX, y+offsetY). When mirror is set, the region is placed to the left of x
	 * instead. The transform's mirror bit is toggled by mirror. The transform values are OR-ed
	 * from the drawRegion constants: 2 for mirroring, and 5, 3 and 6 for 90, 180 and 270 degree
	 * rotation.
	 */
	static void drawRegionImage(int x, int y, int offsetX, int offsetY, int anchorX, int anchorY, int w, int h, int transform, int imageIndex, boolean mirror) {
		int flags = 0;
		int rotation = rotationOf(transform);
		boolean mirrored = isMirrored(transform);
		int drawW = w;
		if (mirror) {
			mirrored = !mirrored;
		}
		if (mirrored) {
			flags |= 2;
		}
		if (rotation != 0) {
			switch (rotation) {
			case 90:
				// A quarter turn swaps the drawn width, so mirrored placement uses h.
				drawW = h;
				flags |= 5;
				break;
			case 180:
				flags |= 3;
				break;
			case 270:
				drawW = h;
				flags |= 6;
				break;
			}
		}
		int drawX;
		if (mirror) {
			drawX = x - (offsetX + drawW);
		} else {
			drawX = x + offsetX;
		}
		int drawY = y + offsetY;
		switch (renderMode) {
		case MODE_CLIP_SCREEN:
			MapGameCanvas.screenGraphics.setClip(0, 0, screenBounds[4], screenBounds[5]);
			// Regions that miss the visible area are skipped, leaving the clip already reset to
			// the full screen.
			if (!isRectOverlap(0, 0, screenBounds[4], screenBounds[5], drawX, drawY, w, h)) {
				return;
			}
			break;
		case MODE_CLIP_OFFSET:
			drawX += MapGameCanvas.offset.x;
			drawY += MapGameCanvas.offset.y;
			MapGameCanvas.screenGraphics.setClip(MapGameCanvas.offset.x, MapGameCanvas.offset.y, MapGameCanvas.screenSize.width, MapGameCanvas.screenSize.height);
			if (!isRectOverlap(MapGameCanvas.offset.x, MapGameCanvas.offset.y, MapGameCanvas.screenSize.width, MapGameCanvas.screenSize.height, drawX, drawY, w, h)) {
				return;
			}
			break;
		}
		// Narrowing the clip to the target rectangle lets an untransformed region be drawn with
		// plain drawImage, shifting the whole image by the anchor. Only transformed regions need
		// drawRegion.
		MapGameCanvas.screenGraphics.clipRect(drawX, drawY, w, h);
		if (flags == 0) {
			MapGameCanvas.screenGraphics.drawImage(images[imageIndex], drawX - anchorX, drawY - anchorY, 20);
		} else {
			MapGameCanvas.screenGraphics.drawRegion(images[imageIndex], anchorX, anchorY, w, h, flags, drawX, drawY, 20);
		}
		MapGameCanvas.screenGraphics.setClip(0, 0, screenBounds[4], screenBounds[5]);
	}

	// ==================== Index Helpers ====================

	public static int leftChild(int index) {
		// Example: index 3 gives 7.
		return index * 2 + 1;
	}

	/**
	 * An odd index gives (index-1)>>1, e.g. 5 gives 2; an even index gives index>>1, e.g. 6 gives
	 * 3.
	 */
	public static int parentIndex(int index) {
		if ((index & 1) != 0) {
			return index - 1 >> 1;
		}
		return index >> 1;
	}

	// ==================== Tile System ====================

	public static void loadTable() {
		try {
			// table.bin must hold at least 16 x 32 bytes in row order. A short or missing file
			// leaves the remaining cells as they were and prints the trace.
			DataInputStream stream = openResource("/res/date/table.bin");
			for (int i = 0; i < tileCols; i++) {
				for (int j = 0; j < tileWidth; j++) {
					mapTable[i][j] = stream.readByte();
				}
			}
			stream.close();
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	public static void setTileAndOffset(int x, int y, int w, int h) {
		// Splits a pixel position into a cell and the offset inside it. Example: x -5 with w 32
		// gives cell -1 and offset 27. The offsets later index mapTable, so w must be at most 32
		// and h at most 16.
		tileCoord.x = floorDiv(x, w);
		tileCoord.y = floorDiv(y, h);
		tileOffset.x = positiveMod(x, w);
		tileOffset.y = positiveMod(y, h);
	}

	/**
	 * Walks position one step at a time: vertical steps first, then horizontal. The steps are
	 * counted down from target, so target ends at (0,0) and position is changed in place. In mode
	 * 1, vertical steps move two rows, so cell (3, 2) lands on (3, 4).
	 */
	public static Point moveTowardTarget(Point position, Point target, int mode) {
		while (target.y < 0) {
			position = stepTile(position, 0, mode);
			target.y++;
		}
		while (target.y > 0) {
			position = stepTile(position, 4, mode);
			target.y--;
		}
		while (target.x < 0) {
			position = stepTile(position, 6, mode);
			target.x++;
		}
		while (target.x > 0) {
			position = stepTile(position, 2, mode);
			target.x--;
		}
		return position;
	}

	public static Point stepDirection(Point position, Point target, int mode) {
		// mapTable values 0 to 3 pick the diagonal neighbour (DIR_1, DIR_3, DIR_5 or DIR_7) that
		// the in-cell offset falls into. Any other value leaves the position unchanged.
		switch (directionOf(target)) {
		case DIR_0:
			position = stepTile(position, DIR_1, mode);
			break;
		case DIR_1:
			position = stepTile(position, DIR_3, mode);
			break;
		case DIR_2:
			position = stepTile(position, DIR_5, mode);
			break;
		case DIR_3:
			position = stepTile(position, DIR_7, mode);
			break;
		}
		return position;
	}

	public static int directionOf(Point p) {
		return tableValue(p.x, p.y);
	}

	public static int tableValue(int x, int y) {
		return mapTable[y][x];
	}

	/**
	 * Mode 0 steps on a plain grid, mode 1 on a staggered grid; other modes return the position
	 * untouched.
	 */
	public static Point stepTile(Point position, int direction, int mode) {
		switch (mode) {
		case 0:
			position = stepDirectionCardinal(position, direction);
			break;
		case 1:
			position = stepByDirection(position, direction);
			break;
		}
		return position;
	}

	/**
	 * Converts a tile column and row to pixels: mode 0 gives the cell's top-left and mode 1 the
	 * centre of a staggered tile. The returned object is resultTile itself.
	 */
	public static Point tileAtPixel(int x, int y, int w, int h, int mode) {
		resultTile.reset();
		switch (mode) {
		case 0:
			resultTile = tileOrigin(x, y, w, h);
			break;
		case 1:
			resultTile = centerOfTile(x, y, w, h);
			break;
		}
		return resultTile;
	}

	/**
	 * Converts a pixel position to a tile. Mode 0 yields the plain cell. Mode 1 first moves to the
	 * coarse cell (even row), then uses the in-cell offset and mapTable to move onto the
	 * neighbouring staggered row when the point lies in a corner.
	 */
	public static Point tileAtPixelWithOffset(int x, int y, int w, int h, int mode) {
		resultTile.reset();
		setTileAndOffset(x, y, w, h);
		resultTile = moveTowardTarget(resultTile, tileCoord, mode);
		if (mode != 0) {
			resultTile = stepDirection(resultTile, tileOffset, mode);
		}
		return resultTile;
	}

	public static Point centerOfTile(int col, int row, int w, int h) {
		// Odd rows shift right by half a tile and rows are h/2 apart. Example: col 2, row 3, w 32,
		// h 16 gives (80, 24); adding half a tile gives the centre (96, 32).
		resultTile.x = col * w + (row & 1) * (w / 2);
		resultTile.y = row * (h / 2);
		resultTile.x += w / 2;
		resultTile.y += h / 2;
		return resultTile;
	}

	public static Point tileOrigin(int col, int row, int w, int h) {
		resultTile.x = col * w;
		resultTile.y = row * h;
		return resultTile;
	}

	public static Point stepDirectionCardinal(Point p, int direction) {
		switch (direction) {
		case DIR_0:
			p.y--;
			break;
		case DIR_1:
			p.x++;
			p.y--;
			break;
		case DIR_2:
			p.x++;
			break;
		case DIR_3:
			p.x++;
			p.y++;
			break;
		case DIR_4:
			p.y++;
			break;
		case DIR_5:
			p.x--;
			p.y++;
			break;
		case DIR_6:
			p.x--;
			break;
		case DIR_7:
			p.x--;
			p.y--;
			break;
		}
		return p;
	}

	/**
	 * On the staggered grid, a diagonal changes x only on the matching row parity. Example: (3,4)
	 * with DIR_1 becomes (3,3), and (3,3) with DIR_1 becomes (4,2). DIR_0 and DIR_4 move two rows,
	 * to the tile directly above or below.
	 */
	public static Point stepByDirection(Point p, int direction) {
		switch (direction) {
		case DIR_0:
			p.y -= 2;
			break;
		case DIR_1:
			p.x += p.y & 1;
			p.y--;
			break;
		case DIR_2:
			p.x++;
			break;
		case DIR_3:
			p.x += p.y & 1;
			p.y++;
			break;
		case DIR_4:
			p.y += 2;
			break;
		case DIR_5:
			p.x += (p.y & 1) - 1;
			p.y++;
			break;
		case DIR_6:
			p.x--;
			break;
		case DIR_7:
			p.x += (p.y & 1) - 1;
			p.y--;
			break;
		}
		return p;
	}

	/**
	 * Moves along four 2:1 diagonals, two x units per y unit. Example: DIR_0 with amount 3 adds 6
	 * to x and subtracts 3 from y. Other directions leave p unchanged.
	 */
	public static void moveByAmount(Point p, int direction, int amount) {
		switch (direction) {
		case DIR_0:
			p.x += amount << 1;
			p.y -= amount;
			break;
		case DIR_1:
			p.x += amount << 1;
			p.y += amount;
			break;
		case DIR_2:
			p.x -= amount << 1;
			p.y += amount;
			break;
		case DIR_3:
			p.x -= amount << 1;
			p.y -= amount;
			break;
		}
	}

	/**
	 * For the same four diagonals as moveByAmount, reports whether the point shifted by margin
	 * (doubled on x) is past limitX and limitY on both axes at once. Example for DIR_0: x +
	 * 2*margin > limitX and y - margin < limitY. Other directions return false.
	 */
	static boolean isPointBeyondEdge(int limitX, int limitY, int x, int y, int dir, int margin) {
		switch (dir) {
		case DIR_0:
			if (x + (margin << 1) > limitX && y - margin < limitY) {
				return true;
			}
			break;
		case DIR_1:
			if (x + (margin << 1) > limitX && y + margin > limitY) {
				return true;
			}
			break;
		case DIR_2:
			if (x - (margin << 1) < limitX && y + margin > limitY) {
				return true;
			}
			break;
		case DIR_3:
			if (x - (margin << 1) < limitX && y - margin < limitY) {
				return true;
			}
			break;
		}
		return false;
	}
}
