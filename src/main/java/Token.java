class Token extends Sprite {
	int kind;
	public int damage;
	/**
	 * Stays -1 while the shot flies; a hit sets the frame of its hit effect, which counts down to
	 * 0. The above and below fields link tokens into a chain.
	 */
	public int hitFrame = -1;
	public Token above;
	public Token below;


	Token(int x, int y, int kind, int damage) {
		setPos(x,y);
		this.kind = kind;
		this.damage = damage;
	}
}
