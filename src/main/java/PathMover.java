/**
 * PathMover is a Mover steered along a list of {x, y} speed points and recorded in gridBullets.
 * type must be set before configure, which picks delay and timeout from its absolute value, and
 * setPath must supply a bit mask, a pattern and the points before advance runs. Each advance call
 * reads one mask bit to decide whether to step to the next point. occupyGrid and vacateCells map
 * the same absolute type to a footprint, so a negative type mirrors motion in Mover.move but uses
 * the same cells.
 */
class PathMover extends Mover {
	int tick;
	int[][] pathPoints;
	int pathIndex;
	int phase = -1;
	long flags;
	long pattern;
	int timeout;

	public PathMover tail;
	public PathMover head;
	public int count;


	PathMover(int x, int y) {
		posX = x*scale;
		posY = y*scale;
	}

	public void configure() {
		// A negative type gets the same settings as its positive counterpart; unlisted types keep
		// delay and timeout at 0.
		switch(Math.abs(type)) {
			case 1:
			case 2:
			case 3:
				delay = 200;
				timeout = 15;
				break;
			case 4:
			case 5:
				delay = 800;
				timeout = 15;
				break;
			case 6:
				timeout = 20;
				delay = 1200;
				break;
			case 101:
				delay = 10000;
				timeout = 5;
				break;
			case 102:
				delay = 15000;
				timeout = 5;
				break;
			case 103:
				delay = 20000;
				timeout = 5;
				break;
		}
	}


	/**
	 * pathPoints must hold at least one point; speed starts from point 0 but pathIndex and tick
	 * are not reset, so a reused mover continues from its old index.
	 */
	public void setPath(long flags, long pattern, int[][] pathPoints) {
		this.flags = flags;
		this.pattern = pattern;
		this.pathPoints = pathPoints;

		speedX = this.pathPoints[0][0];
		speedY = this.pathPoints[0][1];
	}


	// bit number 'tick' of flags decides whether to step to the next path point
	public void advance() {
		// With pattern 0 the index stops at the last point, and further set bits keep that point.
		if(pattern==0) {
			// Flags 5 (binary 101) step at tick 0 and tick 2 but not tick 1. A long shift uses
			// only the low six bits of tick, so the bits repeat after tick 63.
			if( (flags>>tick) % 2==1 && pathIndex<pathPoints.length-1) {
				pathIndex++;
			}

			speedX = pathPoints[pathIndex][0];
			speedY = pathPoints[pathIndex][1];

		} else if(pattern == -1) {
			// With pattern -1 the path loops: when the index reaches the last point, index and
			// tick return to 0, so point 0's speed is applied in its place.
			if( (flags>>tick) % 2==1) {
				pathIndex++;
			}

			if(pathIndex==pathPoints.length-1) {
				pathIndex = 0;
				tick = 0;
			}

			speedX = pathPoints[pathIndex][0];
			speedY = pathPoints[pathIndex][1];
		}

		// tick rises on every call, including for other patterns, which leave speed unchanged.
		tick++;
	}


	/**
	 * Each type's cell list and footprint must match vacateCells exactly, or cells keep a stale
	 * reference. Unlisted types touch nothing.
	 */
	public void occupyGrid() {
		switch(Math.abs(type)) {
			case 1:
				GameData.placeSprite(GameData.groupsE[0], GameData.gridBullets, this, 20, 24);
				break;
			case 2:
				GameData.placeSprite(GameData.groupsE[1], GameData.gridBullets, this, 16, 24);
				break;
			case 3:
				GameData.placeSprite(GameData.groupsE[2], GameData.gridBullets, this, 24, 32);
				break;
			case 4:
				GameData.placeSprite(GameData.groupsE[3], GameData.gridBullets, this, 42, 60);
				break;
			case 5:
				GameData.placeSprite(GameData.groupsE[4], GameData.gridBullets, this, 32, 52);
				break;
			case 6:
				GameData.placeSprite(GameData.groupsE[5], GameData.gridBullets, this, 52, 68);
				break;
			case 101:
				GameData.placeSprite(GameData.groupsD[0], GameData.gridBullets, this, 76, 92);
				break;
			case 102:
				GameData.placeSprite(GameData.groupsD[1], GameData.gridBullets, this, 92, 96);
				break;
			case 103:
				GameData.placeSprite(GameData.groupsD[2], GameData.gridBullets, this, 76, 84);
				break;
		}
	}

	/**
	 * Recomputes cells from the current position and type, so call it before either changes after
	 * occupyGrid.
	 */
	public void vacateCells() {
		switch(Math.abs(type)) {
			case 1:
				GameData.removeSprite(GameData.groupsE[0], GameData.gridBullets, this, 20, 24);
				break;
			case 2:
				GameData.removeSprite(GameData.groupsE[1], GameData.gridBullets, this, 16, 24);
				break;
			case 3:
				GameData.removeSprite(GameData.groupsE[2], GameData.gridBullets, this, 24, 32);
				break;
			case 4:
				GameData.removeSprite(GameData.groupsE[3], GameData.gridBullets, this, 42, 60);
				break;
			case 5:
				GameData.removeSprite(GameData.groupsE[4], GameData.gridBullets, this, 32, 52);
				break;
			case 6:
				GameData.removeSprite(GameData.groupsE[5], GameData.gridBullets, this, 52, 68);
				break;
			case 101:
				GameData.removeSprite(GameData.groupsD[0], GameData.gridBullets, this, 76, 92);
				break;
			case 102:
				GameData.removeSprite(GameData.groupsD[1], GameData.gridBullets, this, 92, 96);
				break;
			case 103:
				GameData.removeSprite(GameData.groupsD[2], GameData.gridBullets, this, 76, 84);
				break;
		}
	}
}
