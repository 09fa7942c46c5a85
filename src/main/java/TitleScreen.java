/*
 * Title menu with four states: 0 shows the cover and a frame cursor over six items, 1 pages
 * through three help images, 2 shows the about page and 3 toggles music. keyPressed moves between
 * states and starts actions, and paint draws whatever the current state needs. The music choice is
 * kept in the record store "SOUNDTANY" as record 1, whose first byte is 1 for on. The constructor
 * reads it into musicOn and SoundPlayer.soundOn. The state 3 toggle updates both and calls
 * saveSetting.
 */
import java.io.IOException;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

// 游戏启动时的主菜单界面，显示游戏Logo和主要操作选项
public final class TitleScreen extends Screen {
	private GameCanvas game;
	public SoundPlayer music = new SoundPlayer(0);
	private Image cover;
	private Image wordImage;
	
	private Image aboutBg;
	private Image modifImage;
	
	
	private int selected = 0;
	private int page = 0;
	private Image frame;
	public int cursorX;
	public int cursorY;
	public Image aboutText;
	public Image blackBar;
	public Image help1;
	public Image help2;
	public Image help3;

	public boolean musicOn = true;

	public TitleScreen(GameCanvas game)
	{
		this.game = game;
		try {
			// 加载封面和UI元素图片
			cover = Image.createImage("/res/cover1.png");
			wordImage = Image.createImage("/res/word.png");
			aboutBg = Image.createImage("/res/about.png");
			modifImage = Image.createImage("/res/modif.png");
			frame = Image.createImage("/res/kuang.png");
			cursorX = Screen.screenWidth / 2 + 12;
			cursorY = Screen.screenHeight / 4;
			state = 0;
			musicOn = true;
			
			// 读取音乐设置
			RecordStore rs = RecordStore.openRecordStore("SOUNDTANY", true);
			if (rs.getNumRecords() == 0) {
				byte[] rd = {1,0};
				rs.addRecord(rd, 0, 2);
			} else {
				byte[] rdd = rs.getRecord(1);
				if (rdd[0] == 1) {
					musicOn = true;
				} else {
					musicOn = false;
				}
			}
			rs.closeRecordStore();
			SoundPlayer.soundOn = musicOn;
		} catch (Exception ex) {
			ex.printStackTrace();

		}
		
	}
	
	 
	public final void enter() {
		
	}
	
	private void saveSetting()
	{
		try
		{
			RecordStore rs = RecordStore.openRecordStore("SOUNDTANY", true);
			byte[] rd = {(byte) (musicOn ? 1 : 0),0};
			// Adds the record if the store is empty, otherwise overwrites record 1.
			if (rs.getNumRecords() == 0) rs.addRecord(rd, 0, 2); else
				rs.setRecord(1, rd, 0, 2);
			rs.closeRecordStore();
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		
	}

	public final void exit() {
		
	}

	public final void keyPressed(int keycode) {
		switch (state) {
		case 0://第一页
			if (keycode == -7) 
			{
				game.exit();
				return;
			}
			// Each left step moves the frame 18 px left and the selection up by one, from x 100 at
			// item 0 to x 10 at item 5. A further press keeps item 5 and sets x to 9.
			if (keycode == Canvas.KEY_NUM4 || keycode == -3) {
				cursorX -= 18;
				if (selected < 5) selected += 1; else {
					selected = 5;
					cursorX = 9;
				}
			}
			// Right steps mirror this; past item 0 the selection stays at 0 and x returns to 100.
			if (keycode == Canvas.KEY_NUM6 || keycode == -4) {
				cursorX += 18;
				if (selected > 0) selected -= 1; else {
					selected = 0;
					cursorX = Screen.screenWidth / 2 + 12;
				}
			}
			if (keycode == Canvas.KEY_NUM5 || keycode == -6 || keycode == -5) {
				switch (selected) {
					case 0://新游戏
						game.menuScene = new CityScreen(game);
						// Passing null as the outgoing screen means no exit call and no progress
						// bar while the city screen's images load.
						game.sceneManager.transitionTo(null, game.menuScene,true);
						music.play(0, true);
						break;
					case 1://读取进度
						game.menuScene = new CityScreen(game);
						// A failed load leaves the fresh CityScreen in game.menuScene, sets
						// game.noSaveData and stays in state 0.
						if (game.menuScene.loadGame())
						{
							game.menuScene.needsReload = true;
							game.sceneManager.transitionTo(null, game.menuScene, true);
							music.play(0, true);
						} else game.noSaveData = true;
						break;
					case 3://游戏说明
						state = 1;
						page = 0;
						break;
					case 4://关于
						state = 2;
						page = 0;
						break;
					case 2://音乐设置
						state = 3;
						break;
					case 5://退出
						game.exit();
						break;
				}
				return;
			}
			break;
		//case 1, game help
		case 1:
			if (keycode == -7) {
				//退回
				state = 0;
			}
			// Cycles pages 0, 1, 2 and back to 0.
			if (keycode == -6) page = (page + 1) % 3;
			break;
			
		case 2:
			if (keycode == -7) state = 0; else
			if (keycode == -6) page = (page + 1) % 3;
			break;
			
		case 3:
			if (keycode == -7) state = 0; else
			if (keycode == -6) {
				if (SoundPlayer.soundOn) {
					// Flips both flags together and persists the new value at once.
					musicOn = SoundPlayer.soundOn = false;
				} else musicOn = SoundPlayer.soundOn = true;
				saveSetting();
			}
			break;
		}
	}

	public final void paint() {
		
		switch (state) {
		case 0://第一页
			game.graphics.setColor(0xffffff);
			game.graphics.fillRect(0,0,screenWidth,screenHeight);
			game.drawImageClipped(0,0,cover.getWidth(),cover.getHeight(),0,0,cover);
			game.drawImageClipped(10, 60, wordImage.getWidth(), wordImage.getHeight(), 0, 0, wordImage);
			game.drawImageClipped(cursorX, cursorY, frame.getWidth(), frame.getHeight(), 0, 0, frame);
			break;
		
		case 1://帮助
			
			
			game.graphics.setColor(0);
			game.drawImageClipped(0, 0, aboutBg.getWidth(), aboutBg.getHeight(), 0, 0, aboutBg);
			if (page == 0)
			{
				if (help1 == null) {
					try {
						// Every lazily loaded image is dropped before this one loads, so only one
						// page's images stay referenced and turning pages reloads them.
						aboutText = help2 = help3 = help1 = blackBar = null;
						help1 = Image.createImage("/res/help01.png");
					} catch (IOException ex) {
						
					}
				}	
				game.drawImageClipped(0, 0, help1.getWidth(), help1.getHeight(), 0, 0, help1);
			}
			else if (page == 1)
			{
				if (help2 == null) {
					try {
						aboutText = help2 = help3 = help1 = blackBar = null;
						help2 = Image.createImage("/res/help02.png");
					} catch (IOException ex) {
						
					}
					
				}
				game.drawImageClipped(0, 0, help2.getWidth(), help2.getHeight(), 0, 0, help2);
			}
			else
			{
				if (help3 == null) {
					try {
						aboutText = help2 = help3 = help1 = blackBar = null;
						help3 = Image.createImage("/res/help03.png");
					} catch (IOException ex) {
						
					}
					
				}
				game.drawImageClipped(0, 0, help3.getWidth(), help3.getHeight(), 0, 0, help3);
			}
			
			break;
		case 2:
			game.graphics.setColor(0);
			game.drawImageClipped(0, 0, aboutBg.getWidth(), aboutBg.getHeight(), 0, 0, aboutBg);
			if (aboutText == null) {
				try {
					aboutText = help2 = help3 = help1 = blackBar = null;
					aboutText = Image.createImage("/res/about1.png");
					blackBar = Image.createImage("/res/black.png");
				} catch (IOException ex) {
					
				}
				
			}
			game.drawImageClipped(0, 0, aboutText.getWidth(), aboutText.getHeight(), 0, 0, aboutText);
			// The bar sits flush with the bottom of the 208 px screen: y is 208 minus its height.
			game.drawImageClipped(0, 208 - blackBar.getHeight(), blackBar.getWidth(), blackBar.getHeight(), 0, 0, blackBar);
			break;
		case 3:
			game.graphics.setColor(0);
			game.drawImageClipped(0, 0, modifImage.getWidth(), modifImage.getHeight(), 0, 0, modifImage);
			game.graphics.setColor(0xffffff);
			game.graphics.setFont(game.smallFont);
			// Text follows musicOn, so the prompt offers the opposite of the current setting.
			if (musicOn) {
				game.graphics.drawString("目前音乐设置: 开",8,70,0);
				game.graphics.drawString("是否关闭音乐?",8,85,0);
			} else {
				game.graphics.drawString("目前音乐设置: 关",8,70,0);
				game.graphics.drawString("是否打开音乐?",8,85,0);
			}
			break;
		}
	}
	public final void pause() {
	
	}
}
