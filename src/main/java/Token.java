class Token extends Sprite {
	int kind;
	public int group;
	/**
	 * Stays -1 until a slot is assigned. The above and below fields link tokens into a chain.
	 */
	public int slot = -1;
	public Token above;
	public Token below;


	Token(int x, int y, int kind, int group) {
		setPos(x,y);
		this.kind = kind;
		this.group = group;
	}
}
