/**
 * A general: id is his index in CityScreen.generals, faction his faction (-1: none), city the
 * 1-based number of his city and template his unit type.
 */
public final class ItemData {
	public byte id;
	public String label;
	public byte power;
	public byte armor;
	public byte faction;
	public byte city;
	public UnitType template;

	public ItemData(byte id, String name, byte power, byte armor, byte faction, byte city, UnitType unitType)
	{
		this.id = id;
		this.label = name;
		this.power = power;
		this.armor = armor;
		this.faction = faction;
		this.city = city;
		this.template = unitType;
	} 
}
