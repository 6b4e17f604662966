/**
 * Marker is a sprite that records itself as one cell of gridMarkers with a 16-by-16 footprint for
 * types 0 to 2, and moves by its speed each call.
 */
class Marker extends Sprite {
	int type;

	public Marker nextMarker;
	public Marker prevMarker;

	/**
	 * Pixels are stored times scale; scale is already 25 here because Sprite's field initializer
	 * runs before this body.
	 */
	Marker(int x, int y, int type) {
		posX = x*scale;
		posY = y*scale;
		this.type = type;
	}


	public void move() {
		posX += speedX;
		posY += speedY;
	}


	/**
	 * Types outside 0 to 2 leave the grid untouched, and vacateGrid mirrors this.
	 */
	public void occupyGrid() {
		switch(type) {
			case 0:
				GameData.placeSprite(new int[] {0}, GameData.gridMarkers, this, 16, 16);
				break;
			case 1:
				GameData.placeSprite(new int[] {0}, GameData.gridMarkers, this, 16, 16);
				break;
			case 2:
				GameData.placeSprite(new int[] {0}, GameData.gridMarkers, this, 16, 16);
				break;
		}
	}

	public void vacateGrid() {
		switch(type) {
			case 0:
				GameData.removeSprite(new int[] {0}, GameData.gridMarkers, this, 16, 16);
				break;
			case 1:
				GameData.removeSprite(new int[] {0}, GameData.gridMarkers, this, 16, 16);
				break;
			case 2:
				GameData.removeSprite(new int[] {0}, GameData.gridMarkers, this, 16, 16);
				break;
		}
	}
}
