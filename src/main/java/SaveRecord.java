/**
 * A city. The first argument is stored in kind (its 1-based number) and the third in level (the
 * owning faction, -1: none), so the argument order differs from the field order. size is the gold,
 * checksum the food, padding and count the city's x and y on the map screen in pixels, and data
 * the 1-based numbers of its neighbours.
 */
public final class SaveRecord {
	public byte kind;
	public byte level;
	public String name;
	public short width;
	public short height;
	
	public int size;
	public int checksum;
	public int flag; 
	public byte offset;
	public short padding;
	public short count;
	public byte data[];
	
	public SaveRecord(byte tp,String name,byte type,short w,short h,int x,int y,int f,byte morale,short fuel,short ammo,byte[] bl)
	{
		kind = tp;
		this.level = type;
		this.name = name;
		width = w;
		height = h;
		this.size = x;
		this.checksum = y;
		flag = f;
		this.offset = morale;
		this.padding = fuel;
		this.count = ammo;
		data = bl;
	} 
}
