/**
 * A city: number is its 1-based number, owner the owning faction (-1: none), x and y its place on
 * the map screen in pixels and neighbours the 1-based numbers of its neighbours. The third argument
 * is the owner, so the argument order differs from the field order.
 */
public final class SaveRecord {
	public byte number;
	public byte owner;
	public String name;
	public short agriculture;
	public short commerce;
	
	public int gold;
	public int food;
	public int turns; 
	public byte offset;
	public short x;
	public short y;
	public byte neighbours[];
	
	public SaveRecord(byte number,String name,byte owner,short agriculture,short commerce,int gold,int food,int turns,byte offset,short x,short y,byte[] neighbours)
	{
		this.number = number;
		this.owner = owner;
		this.name = name;
		this.agriculture = agriculture;
		this.commerce = commerce;
		this.gold = gold;
		this.food = food;
		this.turns = turns;
		this.offset = offset;
		this.x = x;
		this.y = y;
		this.neighbours = neighbours;
	} 
}
