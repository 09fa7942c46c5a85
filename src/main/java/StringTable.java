/*
 * Loads all game text from /res/1.txt in the constructor, reading UTF records strictly in file
 * order, since nothing in the file labels them. readStrings hands one record to
 * GameCanvas.splitString with "$". readTable splits a record on "," and each piece again on "$",
 * giving rows of entries. A second resource, /res/verify.bin, then supplies hiddenList through the
 * same reader field.
 */
import java.io.DataInputStream;
import java.io.IOException;

public final class StringTable {
	public GameCanvas game;
	public DataInputStream reader;
	
	/**
	 * Each faction's prestige at the start of a game.
	 */
	public static final byte startPrestige[] = {0,0,0,0,0,0,0};
	
	public String[][] phase0Menu;
	public String[][] phase1Menu;
	public String[][] phase2Menu;
	public String[][] factions;
	public String[] leaders;
	public String[] agricultureText;
	public String[] names3;
	public String[] texts;
	public String[] coverHint;
	public String[] unitTypeNames;
	public String[] phaseNames;
	public String[] notices;
	public String[] eventTexts;
	public String[] strengthTexts;
	public String agricultureResult;
	public String[] commerceText;
	public String commerceResult;
	public String[] trainText;
	public String trainPrompt;
	public String trainResult;
	public String[] prestigeText;
	public String prestigeResult;
	public String[] recruitText;
	public String[] recruitResults;
	public String[] hiddenList;
	
	public String[] pickButtons;
	public String[] infoButtons;
	public String[] chooseButtons;
	public String[] battleMenu;
	public String[] systemMenu;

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
			// The discarded first record must still be read so that this record and every later
			// one land in the right field.
			phase0Menu = readTable();
			phase1Menu = readTable();
			phase2Menu = readTable();
			factions = readTable();

			leaders = readStrings();		
			agricultureText = readStrings();
			names3 = readStrings();
			texts = readStrings();
			coverHint = readStrings();

			unitTypeNames = readStrings();
			phaseNames = readStrings();
			notices = readStrings();
			eventTexts = readStrings();
		
			strengthTexts = readStrings();

			
			// Single strings are read with readUTF directly, so inserting or removing one record
			// here shifts every field after it.
			agricultureResult = reader.readUTF();
			commerceText = readStrings();
			commerceResult = reader.readUTF();
			trainText = readStrings();
			trainPrompt = reader.readUTF();
			trainResult = reader.readUTF();
			prestigeText = readStrings();
			prestigeResult = reader.readUTF();
			recruitText = readStrings();
			recruitResults = readStrings();

			

			pickButtons = readStrings();
			infoButtons = readStrings();
			chooseButtons = readStrings();	
			
			battleMenu = readStrings();
			
			systemMenu = readStrings();
			
			// The final entry of both menus is replaced after loading, so that label never comes
			// from the file.
			systemMenu[systemMenu.length-1] = "回主菜单";
			battleMenu[battleMenu.length-1] = "回主菜单";

			helpText = reader.readUTF();
			
			//菜单
			menuLabels = readTable();
			menuItems = readTable();
			
			reader.close();
			// readStrings reads through the reader field, so reassigning it redirects the next
			// call to this file.
			reader = new DataInputStream(this.getClass().getResourceAsStream("/res/verify.bin"));
			hiddenList = readStrings(); 
			reader.close();
		} catch (Exception ex)
		{
			// A failure leaves every field not yet assigned as null, and the constructor still
			// returns normally.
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
