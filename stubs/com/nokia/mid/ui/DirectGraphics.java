// Stand-in for the Nokia UI API's DirectGraphics, which no registry serves: drawImage with a
// horizontal flip (8192) and counter-clockwise rotations of 90, 180 and 270 degrees, the flip
// applied first, done through MIDP 2's Graphics.drawRegion.
package com.nokia.mid.ui;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

public class DirectGraphics {
	public static final int FLIP_HORIZONTAL = 8192;
	// MIDP transforms for rotations of 0, 90, 180 and 270 degrees counter-clockwise, plain and
	// after a horizontal flip.
	private static final int[] PLAIN = { Sprite.TRANS_NONE, Sprite.TRANS_ROT270, Sprite.TRANS_ROT180, Sprite.TRANS_ROT90 };
	private static final int[] FLIPPED = { Sprite.TRANS_MIRROR, Sprite.TRANS_MIRROR_ROT270, Sprite.TRANS_MIRROR_ROT180,
			Sprite.TRANS_MIRROR_ROT90 };
	private final Graphics graphics;

	DirectGraphics(Graphics graphics) {
		this.graphics = graphics;
	}

	public void drawImage(Image image, int x, int y, int anchor, int manipulation) {
		int quarter = (manipulation & 0x1FFF) % 360 / 90;
		int transform = (manipulation & FLIP_HORIZONTAL) != 0 ? FLIPPED[quarter] : PLAIN[quarter];
		graphics.drawRegion(image, 0, 0, image.getWidth(), image.getHeight(), transform, x, y, anchor);
	}
}
