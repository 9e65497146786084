/*
 * Loads a sprite's tables from a stream of 16-bit values and draws frames through
 * GameScreen.drawRotatedImage; load must run before the other methods. partData keeps five shorts
 * per image piece, and sequenceData keeps four shorts per frame for each piece placed. indexLists
 * lists the frame numbers of each sequence. AnimationPlayer turns a sequence and a step into a
 * frame with getIndex and draws it with drawSequence.
 */
import java.io.DataInputStream;

public class SpriteData {
	int partCount;
	int groupCount;
	int sequenceCount;
	short[] partData;
	short[][] sequenceData;
	short[][] indexLists;

	/**
	 * Each table is a count followed by that many records, so the stream order must match exactly.
	 * A negative count makes the array allocation throw.
	 */
	void load(final DataInputStream dataStream) throws Exception {
		this.partCount = dataStream.readShort();
		this.partData = new short[this.partCount * 5];
		for (int i = 0; i < this.partCount; ++i) {
			this.partData[i * 5] = dataStream.readShort();
			this.partData[i * 5 + 1] = dataStream.readShort();
			this.partData[i * 5 + 2] = dataStream.readShort();
			this.partData[i * 5 + 3] = dataStream.readShort();
			this.partData[i * 5 + 4] = dataStream.readShort();
		}
		this.groupCount = dataStream.readShort();
		this.sequenceData = new short[this.groupCount][];
		for (int i = 0; i < this.groupCount; ++i) {
			final short count = dataStream.readShort();
			this.sequenceData[i] = new short[count * 4];
			for (int j = 0; j < count; ++j) {
				this.sequenceData[i][j * 4] = dataStream.readShort();
				this.sequenceData[i][j * 4 + 1] = dataStream.readShort();
				this.sequenceData[i][j * 4 + 2] = dataStream.readShort();
				this.sequenceData[i][j * 4 + 3] = dataStream.readShort();
			}
		}
		this.sequenceCount = dataStream.readShort();
		this.indexLists = new short[this.sequenceCount][];
		for (int i = 0; i < this.sequenceCount; ++i) {
			final short count = dataStream.readShort();
			this.indexLists[i] = new short[count];
			for (int j = 0; j < count; ++j) {
				this.indexLists[i][j] = dataStream.readShort();
			}
		}
	}

	/**
	 * Returns -1 for an unknown sequence or for a step past its end, and AnimationPlayer treats -1
	 * as nothing to draw.
	 */
	public int getIndex(final int row, final int col) {
		if (row < 0 || row >= this.sequenceCount) {
			return -1;
		}
		if (col < 0 || col >= this.indexLists[row].length) {
			return -1;
		}
		return this.indexLists[row][col];
	}

	public void drawSequence(final int startX, final int startY, final int sequenceIndex, final boolean flipped)
			throws Exception {
		final short[] sequence = this.sequenceData[sequenceIndex];
		for (int i = 0; i < sequence.length; i += 4) {
			// Masking with 0xffff reads these fields unsigned, so a stored -1 becomes 65535. posX,
			// posY and mode stay signed, so offsets may be negative.
			final int partIndex = sequence[i] & 0xffff;
			final short posX = sequence[i + 1];
			final short posY = sequence[i + 2];
			final short mode = sequence[i + 3];
			final int imgID = this.partData[partIndex * 5] & 0xffff;
			final int srcX = this.partData[partIndex * 5 + 1] & 0xffff;
			final int srcY = this.partData[partIndex * 5 + 2] & 0xffff;
			final int width = this.partData[partIndex * 5 + 3] & 0xffff;
			final int height = this.partData[partIndex * 5 + 4] & 0xffff;
			try {
				GameScreen.drawRotatedImage(startX, startY, posX, posY, srcX, srcY, width, height, mode, imgID, flipped);
			} catch (Exception ex) {
				System.out.println("imgID = " + imgID);
				throw ex;
			}
		}
	}

}
