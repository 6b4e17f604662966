/**
 * Mover counts a delay down to a finished flag and moves by its speed, reversing the x direction
 * when type is negative.
 */
class Mover extends Sprite {
	public int delay;
	int stepSize = 1;
	int layer = GameData.ROLE_NONE;
	public int type;
	boolean finished;


	/**
	 * Once delay reaches zero or below, finished is set and stays set until setFinished(false).
	 */
	public void countDown(int time) {
		delay -= time;

		if(delay<=0) {
			setFinished(true);
		}
	}

	public void setFinished(boolean state) {
		finished = state;
	}

	public boolean isFinished() {
		return finished;
	}


	public void move() {
		if(type<0) {
			posX += -speedX;
		} else {
			posX += speedX;
		}

		posY += speedY;
	}
}
