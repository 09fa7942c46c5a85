/**
 * A plain holder. The constructor takes y before x.
 */
public final class ItemData {
	public byte type;
	public String name;
	public byte code;
	public byte extra;
	public byte y;
	public byte x;
	public UnitType unitType;

	public ItemData(byte tp, String name, byte code, byte extra, byte y, byte x, UnitType unitType)
	{
		this.type = tp;
		this.name = name;
		this.code = code;
		this.extra = extra;
		this.y = y;
		this.x = x;
		this.unitType = unitType;
	} 
}
