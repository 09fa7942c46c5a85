/*
 * Reads a stage grid from /res/<id>.sta, which the constructor opens. loadMap reads a width byte
 * and a height byte and skips two bytes. It then reads one byte per slot, row by row, into a
 * height-by-width SlotInfo array. close releases the stream.
 */
import java.io.DataInputStream;

public final class StageLoader {
	private int stageID;
	private DataInputStream reader;
	public int width = 0;
	public int height = 0;

	public StageLoader(int id)
	{
		this.stageID = id;	
		reader = new DataInputStream(this.getClass().getResourceAsStream("/res/" + stageID + ".sta"));		
	}
	
	public final SlotInfo[][] loadMap()
	{
		SlotInfo[][] map = null;
		
		try
		{
			width = reader.readByte();	
			height = reader.readByte();
			reader.readByte();
			reader.readByte();
			map = new SlotInfo[height][width];
			for (int i = 0; i < height; i++)
			{
				for (int j = 0; j < width; j++)
				{
					map[i][j] = new SlotInfo(reader.readByte());
				}
			}
		} catch (Exception ex)
		{
			
		}
		// A read error returns null or a partly filled grid.
		return map;	
	}	
	
	public final void close()
	{
		try {
			if (reader != null) reader.close();
		} catch (Exception ex) {
			
		}
	}

}
