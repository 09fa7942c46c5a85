import java.io.DataInputStream;
import java.io.IOException;

/**
 * Reads UTF strings from the resource in a fixed order. Every read must stay in the same sequence
 * as the file, or all later fields shift.
 */
public final class StringTable {
	public GameCanvas game;
	public DataInputStream reader;
	
	/**
	 * Within a string, '$' separates list items. A table splits on ',' into rows, then each row
	 * splits on '$', so "a$b,c" becomes {{a,b},{c}}.
	 */
	public static final byte key[] = {0,0,0,0,0,0,0};
	
	public String[][] rows1;
	public String[][] rows2;
	public String[][] rows3;
	public String[][] rows4;
	public String[] names1;
	public String[] names2;
	public String[] names3;
	public String[] texts;
	public String[] names5;
	public String[] names6;
	public String[] names7;
	public String[] names8;
	public String[] names9;
	public String[] names10;
	public String title;
	public String[] names11;
	public String subtitle;
	public String[] names12;
	public String author;
	public String footer;
	public String[] names13;
	public String aboutText;
	public String[] names14;
	public String[] names15;
	public String[] names16;
	
	public String[] names17;
	public String[] names18;
	public String[] names19;
	public String[] names20;
	public String[] names21;

	public String helpText;
	public String[][] menuLabels;
	public String[][] menuItems;

	public StringTable(GameCanvas g) {
		game = g;
		
		try
		{		
			reader = new DataInputStream(this.getClass().getResourceAsStream("/res/1.txt"));		

			// 第一组字符串读取后不使用
			readStrings();
			rows1 = readTable();
			rows2 = readTable();
			rows3 = readTable();
			rows4 = readTable();

			names1 = readStrings();		
			names2 = readStrings();
			names3 = readStrings();
			texts = readStrings();
			names5 = readStrings();

			names6 = readStrings();
			names7 = readStrings();
			names8 = readStrings();
			names9 = readStrings();
		
			names10 = readStrings();

			
			title = reader.readUTF();
			names11 = readStrings();
			subtitle = reader.readUTF();
			names12 = readStrings();
			author = reader.readUTF();
			footer = reader.readUTF();
			names13 = readStrings();
			aboutText = reader.readUTF();
			names14 = readStrings();
			names15 = readStrings();

			

			names17 = readStrings();
			names18 = readStrings();
			names19 = readStrings();	
			
			names20 = readStrings();
			
			names21 = readStrings();
			
			// The last entry of both menus is replaced with a fixed return-to-main-menu label.
			names21[names21.length-1] = "回主菜单";
			names20[names20.length-1] = "回主菜单";

			helpText = reader.readUTF();
			
			//菜单
			menuLabels = readTable();
			menuItems = readTable();
			
			// Switches the stream to a second resource. If anything throws earlier, this and every
			// later field stay null.
			reader.close();
			reader = new DataInputStream(this.getClass().getResourceAsStream("/res/verify.bin"));
			names16 = readStrings(); 
			reader.close();
		} catch (Exception ex)
		{
			System.out.println("error" + ex);
		}
	}
	
	
	private String[] readStrings() throws IOException
	{
		String line = reader.readUTF();
		return GameCanvas.splitString(line,"$");


	}
	
	private String[][] readTable() throws IOException {
		String line = reader.readUTF();
		
		String[] s = GameCanvas.splitString(line,",");

		String[][] table = new String[s.length][];
		for (int i = 0; i < table.length; i++)
			table[i] = GameCanvas.splitString(s[i], "$");
		
		return table;
	}

}
