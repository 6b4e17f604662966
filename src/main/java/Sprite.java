/**
 * Sprite keeps position and speed in units of 1/scale pixel; getCol and getRow convert back by
 * integer division.
 */
class Sprite {
	int posX;
	int posY;
	int speedX;
	int speedY;
	boolean active;
	int[] data;

	int scale = 25;

	public void setPos(int x, int y) {
		posX = x*scale;
		posY = y*scale;
	}

	public int getCol() {
		return posX/scale;
	}

	public int getRow() {
		return posY/scale;
	}


	public boolean isActive() {
		return active;
	}

	public void setActive(boolean active) {
		this.active = active;
	}


	/**
	 * Adds raw units, not pixels: translate(25, 0) moves one pixel at scale 25.
	 */
	public void translate(int x, int y) {
		posX += x;
		posY += y;
	}


	public void activate() {
		setActive(true);
	}

	public void deactivate() {
		setActive(false);
	}


	public void setData(int[] data) {
		this.data = data;
	}

	public int[] getData() {
		return data;
	}
}
