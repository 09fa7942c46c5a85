// 场景/界面抽象类，所有游戏界面都继承自此类
public abstract class Screen {
	public byte state;
	public int timer;
	/**
	 * Image names LoadingScreen passes to game.loadImage, one per frame, before calling enter on
	 * this screen.
	 */
	public String labels[];
	public static int screenWidth = 176;
	public static int screenHeight = 208;
	
	public abstract void enter();
	
	public abstract void exit();
	
	public abstract void keyPressed(int keycode);
	
	public abstract void paint();
	
	public abstract void pause();
	
}
