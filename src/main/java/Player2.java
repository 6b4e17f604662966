/**
 * Player2 is a Mover holding health and ammo whose position stays within x 0 to 175 and y 38 to
 * 207 through both setPos and move.
 */
class Player2 extends Mover {
	int health = 0;
	int ammo = 0;
	boolean invincible;
	int shotTimer = 0;
	int reloadTime = 10;
	public static final int STATE_NORMAL = 0;
	public static final int STATE_HIT = 1;

	Player2 (int x, int y, int type) {
		this.type = type;
		posX = x*scale;
		posY = y*scale;
	}


	/**
	 * Clamps in pixels before scaling, so setPos(200, 10) stores x 175 and y 38.
	 */
	public void setPos(int x, int y) {
		if(x>175) x=175;
		if(x<0) x=0;
		if(y>207) y=207;
		if(y<38) y=38;

		posX = x*scale;
		posY = y*scale;
	}


	public void setHealth(int health) {
		this.health = health;
	}

	public int getHealth() {
		return health;
	}

	public void setAmmo(int ammo) {
		this.ammo = ammo;
	}

	public int getAmmo() {
		return ammo;
	}


	public void move() {
		posX += speedX;
		posY += speedY;

		if(posX<0) posX=0;
		// Checks use scaled units with truncating division: posX 4400 gives 176 and is pulled back
		// to 4375, while posY 949 gives 37 and becomes 950.
		if(posX/scale>175) posX=175*scale;
		if(posY/scale<38) posY=38*scale;
		if(posY/scale>207) posY=207*scale;
	}


	public void setInvincible(boolean state) {
		invincible = state;
	}
}
