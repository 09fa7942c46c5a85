// 兵种数据类，按类型初始化各项属性
public final class UnitType {
	public byte kind;
	public int value;
	public byte count;
	public byte range;
	public byte radius;
	public byte delay;

	public UnitType(byte type, int value)
	{
		this.kind = type;
		this.value = value;	
		// Only kinds 20, 22 and 24 get stats here; any other kind keeps count, range, radius and
		// delay at zero.
		switch (type) {
		
		case 20: count = 2; range = 30; radius = 30; delay = 10; break;		
		case 22: count = 1; range = 30; radius = 20; delay = 40; break;
		case 24: count = 10; range = 120; radius = 50; delay = 0; break;
		}
	}
}
