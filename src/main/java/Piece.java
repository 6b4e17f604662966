/**
 * Piece is a sprite that moves down by default and records itself in gridSprites for kinds 0, 1, 2
 * and 100, using groupsF rows 0 to 3.
 */
class Piece extends Sprite {
	public int kind;

	Piece(int x, int y, int kind) {
		posX = x*scale;
		posY = y*scale;
		// 100 units per move() is 4 pixels at scale 25.
		speedY = 100;
		this.kind = kind;
	}

	public void move() {
		posX += speedX;
		posY += speedY;
	}


	public void occupyCells() {
		switch(kind) {
			case 0:
				GameData.placeSprite(GameData.groupsF[0], GameData.gridSprites, this, 96, 112);
				break;
			case 1:
				GameData.placeSprite(GameData.groupsF[1], GameData.gridSprites, this, 64, 64);
				break;
			case 2:
				GameData.placeSprite(GameData.groupsF[2], GameData.gridSprites, this, 96, 112);
				break;
			case 100:
				GameData.placeSprite(GameData.groupsF[3], GameData.gridSprites, this, 80, 112);
				break;
		}
	}

	/**
	 * Must run at the same position as occupyCells to clear the cells it set; other kinds do
	 * nothing.
	 */
	public void vacateCells() {
		switch(kind) {
			case 0:
				GameData.removeSprite(GameData.groupsF[0], GameData.gridSprites, this, 96, 112);
				break;
			case 1:
				GameData.removeSprite(GameData.groupsF[1], GameData.gridSprites, this, 64, 64);
				break;
			case 2:
				GameData.removeSprite(GameData.groupsF[2], GameData.gridSprites, this, 96, 112);
				break;
			case 100:
				GameData.removeSprite(GameData.groupsF[3], GameData.gridSprites, this, 80, 112);
				break;
		}
	}
}
