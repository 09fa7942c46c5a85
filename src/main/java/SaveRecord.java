/**
 * A plain holder. The first argument is stored in kind and the third in type, so the argument
 * order differs from the field order.
 */
public final class SaveRecord {
	public byte kind;
	public byte type;
	public String name;
	public short width;
	public short height;
	
	public int x;
	public int y;
	public int flag; 
	public byte morale;
	public short fuel;
	public short ammo;
	public byte blocks[];
	
	public SaveRecord(byte tp,String name,byte type,short w,short h,int x,int y,int f,byte morale,short fuel,short ammo,byte[] bl)
	{
		kind = tp;
		this.type = type;
		this.name = name;
		width = w;
		height = h;
		this.x = x;
		this.y = y;
		flag = f;
		this.morale = morale;
		this.fuel = fuel;
		this.ammo = ammo;
		blocks = bl;
	} 
}
