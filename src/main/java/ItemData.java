/**
 * A general: kind is his index in CityScreen.generals, agility his faction (-1: none), range the
 * 1-based number of his city and template his unit type.
 */
public final class ItemData {
	public byte kind;
	public String label;
	public byte power;
	public byte armor;
	public byte agility;
	public byte range;
	public UnitType template;

	public ItemData(byte tp, String name, byte code, byte extra, byte y, byte x, UnitType unitType)
	{
		this.kind = tp;
		this.label = name;
		this.power = code;
		this.armor = extra;
		this.agility = y;
		this.range = x;
		this.template = unitType;
	} 
}
