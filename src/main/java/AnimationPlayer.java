/**
 * Steps through one animation sequence of a SpriteData and draws its current frame. init picks the
 * sprite from the static screen's spriteData table, and startSequence loads that sequence's list
 * of frames. Every drawFrame call draws the current frame at the given point, shifted up by the
 * anchor, and then advances one step. Playback stops on the last frame and sets finished; rewind
 * starts it over.
 */
public class AnimationPlayer {
	SpriteData sprite;
	/**
	 * Frame number handed to SpriteData.drawSequence; -1 means the player is empty and draws
	 * nothing.
	 */
	int currentFrame;
	int sequenceIndex;
	int frameStep;
	int frameCount;
	boolean finished;
	boolean flipped;
	boolean visible;
	int type;
	BoundingBox bounds;
	int state;
	int spriteIndex;
	static GameScreen screen; // 默认初始化是空的
	int frameWidth;

	public AnimationPlayer() {
		this.sprite = null;
		this.finished = false;
		this.flipped = false;
		this.visible = true;
		this.bounds = new BoundingBox();
	}

	public AnimationPlayer(int type, int sequenceIndex) {
		this();
		this.init(type, sequenceIndex);
	}

	void clearReferences() {
		this.bounds = null;
		this.sprite = null;
	}

	void init(int type, int sequenceIndex) {
		this.type = type;
		// Negative arguments record the id but load no sequence data, and drawFrame draws nothing.
		if (type < 0 || sequenceIndex < 0) {
			this.currentFrame = -1;
			return;
		}
		// Types below 20 use their own sprite slot, except 15, which shares slot 6. Types from 20
		// up map to slots starting at 15, so type 22 gives slot 17, and they also set state to 1.
		if (type < 20) {
			if (this.type == 15) {
				this.spriteIndex = 6;
			} else {
				this.spriteIndex = type;
			}
		} else {
			this.state = 1;
			this.spriteIndex = 15 + (this.type - 20);
		}
		this.sprite = screen.spriteData[this.spriteIndex];
		this.startSequence(sequenceIndex);
	}

	void startSequence(final int startFrame) {
		this.finished = false;
		if (startFrame < 0) {
			this.sequenceIndex = -1;
			this.frameCount = 0;
			this.frameStep = -1;
			this.currentFrame = -1;
		} else {
			this.sequenceIndex = startFrame;
			this.frameCount = this.sprite.indexLists[this.sequenceIndex].length;
			this.frameStep = 0;
			this.currentFrame = this.sprite.getIndex(this.sequenceIndex, this.frameStep);
		}
	}

	boolean isCurrent(final int checkFrame) {
		return checkFrame == this.sequenceIndex;
	}

	void setOrigin(final int x, final int y) {
		this.bounds.setOrigin(x, y);
	}

	void recordState(final int state) {
		this.state = state;
	}

	void setVisible(final int visible) {
		this.visible = (visible != 0);
	}

	void setFlipped(final int isFlipped) {
		this.flipped = (isFlipped != 0);
	}

	public void draw() {
		try {
			this.drawFrame(this.bounds.originX, this.bounds.originY, this.bounds.anchor);
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	public void drawFrame(final int startX, final int startY, final int anchor) throws Exception {
		if (this.currentFrame < 0) {
			return;
		}
		if (this.visible) {
			try {
				this.sprite.drawSequence(startX, startY - anchor, this.currentFrame, this.flipped);
			} catch (Exception ex) {
				System.out.println("Type = " + this.type);
			}
		}
		// Runs even when invisible, so a hidden player keeps stepping.
		this.advanceFrame();
	}

	int advanceFrame() {
		if (this.frameStep >= 0 && this.currentFrame >= 0) {
			++this.frameStep;
			// Playback holds on the last frame rather than looping: with 3 entries, step 2 goes to
			// 3, is pulled back to 2, and finished is set.
			if (this.frameStep >= this.frameCount) {
				--this.frameStep;
				this.finished = true;
			}
			this.currentFrame = this.sprite.getIndex(this.sequenceIndex, this.frameStep);
			return this.currentFrame;
		}
		this.frameCount = 0;
		this.frameStep = -1;
		this.currentFrame = -1;
		this.finished = true;
		return this.currentFrame;
	}

	void rewind() {
		this.currentFrame = this.sprite.getIndex(this.sequenceIndex, this.frameStep = 0);
		this.finished = false;
	}

}
