/*
 * Shows a progress bar while a screen's images load, one per frame. transitionTo calls exit on the
 * outgoing screen and takes the image count from next.labels. It then makes itself
 * game.currentScene and zeroes timer, which counts loaded images. Each paint draws the bar only
 * when there was an outgoing screen and autoAdvance is set, then loads one image. When none
 * remain, it enters the next screen and hands it the scene slot.
 */
import javax.microedition.lcdui.Graphics;

// 继承自Screen，用于在切换场景时显示加载进度条
public final class LoadingScreen extends Screen {
	public GameCanvas game;
	public int total;
	
	public Screen current;
	public Screen next;
	public boolean autoAdvance;
	
	public LoadingScreen(GameCanvas g)
	{
		game = g;
	}
	
	public final void enter() {
		
	}
	
	public final boolean transitionTo(Screen current, Screen next, boolean autoAdvance) {
		if (next == null) return false;
		this.current = current;
		this.next = next;
		this.autoAdvance = autoAdvance;
		if (this.current != null) this.current.exit();
		total = (next.labels != null ? next.labels.length : 0);
		game.currentScene = this;
		timer = 0;
		return true;
	}
	
	private boolean loadNextAsset() {
		if (timer < total) {
			game.loadImage(next.labels[timer]);
			timer++;
			return true;
		} else return false;
	}
	
	//绘制
	public final void paint() {
		if (total > 0){
			if (current != null && autoAdvance) drawProgress(timer, total);
		}
		if (!loadNextAsset()) finish();
	}
	
	public final void exit() {
		
	}
	
	public final void pause() {
		
	}

	public final void keyPressed(int keycode) {
		
	}

	private void drawProgress(int loaded, int count) {
		Graphics g = game.graphics;
		int x = (Screen.screenWidth - 140) / 2;
		
		g.setColor(4,31,48);
		g.fillRect(0, 0, Screen.screenWidth, Screen.screenHeight);
		
		g.setColor(0xffffff);
		g.fillRect(x, 104, 140, 6);
		
		g.setColor(4,31,48);
		g.fillRect(x + 1, 105, 138, 4);
		
		g.setColor(0xb76134);
		// Fill width scales the 136 px inner bar, so 2 of 4 images loaded gives 68 px.
		g.fillRect(x + 2, 106, (136 * loaded) / count, 2);
	}
	
	private void finish() {
		if (next != null) {
			next.enter();
			game.currentScene = next;
		}
	}
}
