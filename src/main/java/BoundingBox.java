/**
 * Holds an origin, a size and a vertical anchor offset, which AnimationPlayer subtracts from the y
 * it draws at. It also offers setters, origin equality tests and a point outcode test.
 */
public class BoundingBox {
	int originX;
	int originY;
	int width;
	int height;
	int anchor;
	/**
	 * Single-bit flags, so outcodeOf can combine one horizontal side and one vertical side in one
	 * value.
	 */
	public static final int OUT_TOP = 1;
	public static final int OUT_RIGHT = 2;
	public static final int OUT_BOTTOM = 4;
	public static final int OUT_LEFT = 8;

	public BoundingBox() {
		this.anchor = 0;
		this.height = 0;
		this.width = 0;
		this.originY = 0;
		this.originX = 0;
	}

	void setBounds(final int left, final int top, final int width, final int height) {
		this.originX = left;
		this.originY = top;
		this.width = width;
		this.height = height;
	}

	void copyOriginFrom(final BoundingBox sourceBox) {
		this.setOrigin(sourceBox.originX, sourceBox.originY);
	}

	void setOrigin(final int left, final int top) {
		this.originX = left;
		this.originY = top;
	}

	void setSize(final int width, final int height) {
		this.width = width;
		this.height = height;
	}

	void setAnchor(final int anchor) {
		this.anchor = anchor;
	}

	void reset() {
		this.anchor = 0;
		this.height = 0;
		this.width = 0;
		this.originY = 0;
		this.originX = 0;
	}

	public boolean isSameOrigin(final BoundingBox otherBox) {
		return this.isAt(otherBox.originX, otherBox.originY);
	}

	public boolean isAt(final int left, final int top) {
		return this.originX == left && this.originY == top;
	}

	/**
	 * Edges are inclusive, so a point at originX + width is inside. With origin (10, 10) and size
	 * 20 by 20, the point (5, 40) gives OUT_LEFT | OUT_BOTTOM = 12.
	 */
	public int outcodeOf(final int x, final int y) {
		int code = 0;
		if (x < this.originX) {
			code |= OUT_LEFT;
		} else if (x > this.originX + this.width) {
			code |= OUT_RIGHT;
		}
		if (y < this.originY) {
			code |= OUT_TOP;
		} else if (y > this.originY + this.height) {
			code |= OUT_BOTTOM;
		}
		return code;
	}
}
