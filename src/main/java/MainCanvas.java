/*
 * Shows the startup splash screens and then hands over to GameScreen. The constructor fills
 * GameScreen's shared screen metrics, scatters star positions, makes this canvas current and
 * starts a thread whose run loop repaints about every 83 ms. Each paint performs one step of a
 * stage counter: a centred image, then two more images, loading the logo, the animated logo with a
 * progress bar, and a loading message. The last step frees its images, stops the loop and
 * constructs GameScreen.
 */
import com.nokia.mid.ui.FullCanvas;

import java.util.Random;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class MainCanvas extends FullCanvas implements Runnable {
	private int stage;
	private Image[] splashImages;
	private int logoWidth;
	private int logoHeight;
	private int logoX;
	private int slideLimit;
	private int[] sparkX;
	private int[] sparkY;
	private int scanOffset;
	/**
	 * Countdown in paints; the first two stages each last frameDelay = 9 paints.
	 */
	private int stepTimer;
	private final int frameDelay;
	private boolean running;
	private int progress; // 进度条
	private int progressBarOffset;

	public MainCanvas() {
		this.sparkX = new int[16];
		this.sparkY = new int[16];
		this.splashImages = new Image[4];
		this.scanOffset = 0;
		this.stepTimer = 0;
		this.frameDelay = 9;
		this.running = true;
		this.progress = 0;
		initScreenConstants();
		this.progressBarOffset = 15;
		this.stepTimer = this.frameDelay;
		loadSplash(0);
		this.stage = 0;
		GameScreen.random = new Random(System.currentTimeMillis());
		// Uses keyStates[4] and [5] as screen width and height, so initScreenConstants must
		// already have run. The first 12 sparks take their y from a third of the height.
		for (int i = 0; i < 12; ++i) {
			this.sparkX[i] = GameScreen.randomInt(GameScreen.keyStates[4]);
			this.sparkY[i] = GameScreen.randomInt(GameScreen.keyStates[5] / 3);
		}
		for (int i = 12; i < 16; ++i) {
			this.sparkX[i] = GameScreen.randomInt(GameScreen.keyStates[4]);
			this.sparkY[i] = GameScreen.randomInt(GameScreen.keyStates[5] * 2 / 3);
			// Decrementing i repeats this slot, so each of the last four sparks is redrawn until
			// its y is at least half the height, which is 64 on a 128-pixel screen.
			if (this.sparkY[i] < GameScreen.keyStates[5] / 2) {
				--i;
			}
		}
		Display.getDisplay(GMIDlet.instance).setCurrent(this);
		new Thread(this).start();
	}

	/**
	 * A failed load is ignored and leaves the slot as it was.
	 */
	void loadSplash(final int index) {
		try {
			this.splashImages[index] = Image.createImage("/res/sp" + index + ".png");
		} catch (Exception ex) {
		}
	}

	void releaseImages() {
		for (int i = 0; i < 4; ++i) {
			if (this.splashImages[i] != null) {
				this.splashImages[i] = null;
			}
		}
	}

	private void advanceProgress() {
		// Stage 3 starts with progress 0 and counts up to 33. The next call sees 33 > 32, resets
		// progress and moves on, so the intro lasts 34 paints.
		if (this.progress > 32) {
			this.progress = 0;
			++this.stage;
			this.stepTimer = 0;
		} else {
			++this.progress;
		}
	}

	private void drawIntro(final Graphics g) {
		g.setColor(0);
		g.fillRect(0, 0, GameScreen.keyStates[4], GameScreen.keyStates[5]);
		for (int i = 0; i < GameScreen.keyStates[5] / 2; ++i) {
			g.setColor(i, i, Math.min(255, i * 5));
			g.drawLine(0, i * 2 + GameScreen.keyStates[5] / 2, GameScreen.keyStates[4],
					i * 2 + GameScreen.keyStates[5] / 2);
			g.drawLine(0, i * 2 + GameScreen.keyStates[5] / 2 + 1, GameScreen.keyStates[4],
					i * 2 + GameScreen.keyStates[5] / 2 + 1);
		}
		// logoHeight is half the image height, and the clip shows one logo-sized window. This draw
		// therefore shows the upper half, and the later draw placed logoHeight higher shows the
		// lower half over it and the band.
		g.setClip(this.logoX, GameScreen.keyStates[5] / 3, this.logoWidth, this.logoHeight);
		g.drawImage(this.splashImages[3], this.logoX, GameScreen.keyStates[5] / 3, 0);
		// Drawing for j from 0 to 2 on both sides of scanOffset makes a band five pixels wide that
		// moves 7 pixels per frame up to slideLimit.
		for (int j = 0; j < 3; ++j) {
			g.setColor(255 - j * 20, 255 - j * 20, 140 - j * 30);
			g.drawLine(this.scanOffset + j + this.logoX, GameScreen.keyStates[5] / 3, this.scanOffset + j + this.logoX,
					GameScreen.keyStates[5] / 3 + this.logoHeight - 5);
			g.drawLine(this.scanOffset - j + this.logoX, GameScreen.keyStates[5] / 3, this.scanOffset - j + this.logoX,
					GameScreen.keyStates[5] / 3 + this.logoHeight - 5);
		}
		g.drawImage(this.splashImages[3], this.logoX, GameScreen.keyStates[5] / 3 - this.logoHeight, 0);
		g.setClip(0, 0, GameScreen.keyStates[4], GameScreen.keyStates[5]);
		this.scanOffset = Math.min(this.scanOffset + 7, this.slideLimit);
		g.setColor(16777215);
		for (int i = 0; i < 16; ++i) {
			this.drawStar(g, this.sparkX[i], this.sparkY[i], 1);
		}
		final int bigSpark = GameScreen.randomInt(16);
		this.drawStar(g, this.sparkX[bigSpark], this.sparkY[bigSpark], 2);
		g.setColor(14998532);
		g.drawRoundRect((GameScreen.keyStates[4] - 101) / 2, GameScreen.keyStates[5] - this.progressBarOffset, 101, 6, 2,
				2);
		// Segments sit 3 pixels apart, starting 2 pixels inside the 101-pixel frame. At progress
		// 33 the last segment, k = 32, covers offsets 98 and 99.
		for (int k = 0; k < this.progress; ++k) {
			g.setColor(250 - k * 7, 150 + k * 3, k * 3);
			g.fillRect((GameScreen.keyStates[4] - 101) / 2 + 3 * k + 2, GameScreen.keyStates[5] - this.progressBarOffset + 2,
					2, 3);
		}
		g.setClip(0, 0, GameScreen.keyStates[4], GameScreen.keyStates[5]);
	}

	private void drawStar(final Graphics g, final int x, final int y, final int size) {
		// Size 1 plots one pixel; size 2 draws a 5-pixel cross with a 3-by-3 box; other sizes draw
		// nothing.
		if (size == 1) {
			g.drawLine(x, y, x, y);
		} else if (size == 2) {
			g.drawLine(x - size, y, x + size, y);
			g.drawLine(x, y - size, x, y + size);
			g.drawRect(x - 1, y - 1, size, size);
		}
	}

	protected void paint(final Graphics g) {
		switch (this.stage) {
		case 0: {
			g.setColor(16777215);
			g.fillRect(0, 0, GameScreen.keyStates[4], GameScreen.keyStates[5]);
			// Anchor 3 is HCENTER | VCENTER, which centres the image on the screen; 17 in stage 1
			// is TOP | HCENTER.
			g.drawImage(this.splashImages[0], GameScreen.keyStates[4] / 2, GameScreen.keyStates[5] / 2, 3);
			this.stepTimer = Math.max(0, this.stepTimer - 1);
			if (this.stepTimer == 0) {
				this.releaseImages();
				this.loadSplash(1);
				this.loadSplash(2);
				this.stepTimer = this.frameDelay;
				++this.stage;
				break;
			}
			break;
		}
		case 1: {
			g.setColor(16777215);
			g.fillRect(0, 0, GameScreen.keyStates[4], GameScreen.keyStates[5]);
			g.drawImage(this.splashImages[1], GameScreen.keyStates[8], GameScreen.keyStates[11] - 40, 17);
			g.drawImage(this.splashImages[2], GameScreen.keyStates[8], GameScreen.keyStates[11] + 20, 17);
			this.stepTimer = Math.max(0, this.stepTimer - 1);
			if (this.stepTimer == 0) {
				this.releaseImages();
				++this.stage;
				break;
			}
			break;
		}
		case 2: {
			// This stage draws nothing; it only loads the logo and sets the intro geometry used by
			// stage 3.
			this.loadSplash(3);
			this.logoWidth = this.splashImages[3].getWidth();
			this.logoHeight = this.splashImages[3].getHeight() / 2;
			this.logoX = (GameScreen.keyStates[4] - this.logoWidth) / 2;
			this.slideLimit = this.logoWidth - 4;
			this.stepTimer = this.frameDelay;
			this.stage++; // 绘制菜单logo
			this.progress = 0;
			break;
		}
		case 3: {
			this.drawIntro(g);
			this.advanceProgress();
			return;
		}
		case 4: {
			g.setColor(0);
			g.fillRect(0, 0, GameScreen.keyStates[4], GameScreen.keyStates[5]);
			g.setColor(65280);
			g.setFont(GameScreen.gameFont);
			// The loading text is painted one frame before stage 5 builds GameScreen.
			g.drawString("数据载入中...", GameScreen.keyStates[8], GameScreen.keyStates[5] - 20, 17);
			this.stage++;
			break;
		}
		case 5: {
			this.stage++;
			// 进入主游戏界面
			this.releaseImages();
			this.splashImages = null;
			this.sparkX = null;
			this.sparkY = null;
			// Clearing running ends the run loop once its current frame wait finishes.
			this.running = false;
			System.gc();
			new GameScreen();
			break;
		}
		}
	}

	public void run() {
		while (this.running) {
			Thread.yield();
			long time = System.currentTimeMillis();
			requestRepaint();
			long f;
			do {
				// 每帧至少等待 83 毫秒
				System.gc();
				Thread.yield();
			} while ((f = System.currentTimeMillis() - time) < 83L && f >= 0L);
		}
	}

	public void requestRepaint() {
		this.repaint();
		this.serviceRepaints();
	}

	protected void initScreenConstants() {
		GameScreen.gameFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL);
		GameScreen.random = new Random(System.currentTimeMillis());
		for (int i = 0; i < 20; ++i) {
			GameScreen.keyStates[i] = 0;
		}
		for (int i = 0; i < 10; ++i) {
			GameScreen.keyFlags[i] = false;
		}
		// With the 128-by-128 screen set here, integer division makes the derived entries 64, 42
		// and 85 horizontally and the same vertically.
		GameScreen.keyStates[4] = 128; // 直接手机分辨率
		GameScreen.keyStates[5] = 128;
		GameScreen.keyStates[6] = 12;
		GameScreen.keyStates[7] = 12;
		// 中心
		GameScreen.keyStates[8] = GameScreen.keyStates[4] / 2;
		GameScreen.keyStates[9] = GameScreen.keyStates[4] / 3;
		GameScreen.keyStates[10] = GameScreen.keyStates[4] * 2 / 3;
		// 垂直
		GameScreen.keyStates[11] = GameScreen.keyStates[5] / 2;
		GameScreen.keyStates[12] = GameScreen.keyStates[5] / 3;
		GameScreen.keyStates[13] = GameScreen.keyStates[5] * 2 / 3;
	}

}
