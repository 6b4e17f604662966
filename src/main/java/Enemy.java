/**
 * Enemy is a Piece with next and prev links for a doubly linked chain.
 */
class Enemy extends Piece {
	Enemy next;
	Enemy prev;


	Enemy(int x, int y, int kind) {
		super(x,y,kind);
	}
}
