/*
 * Shows the game canvas and starts its thread when the platform starts the MIDlet, then stops that
 * thread before telling the platform the MIDlet has ended.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public final class GameMIDlet extends MIDlet {

	/**
	 * Created once in the constructor, so every startApp call shows the same canvas.
	 */
	private GameCanvas canvas;
	
	public GameMIDlet() {
		canvas = new GameCanvas(this);
	}
	
	//게임 생성
	public void startApp() {
		Display.getDisplay(this).setCurrent(canvas);
		canvas.startThread();
	}
	
	public void pauseApp() {
	}
	
	//게임 종료
	public void quitApp() {
		canvas.stopThread();
		Display.getDisplay(this).setCurrent(null);
		destroyApp(true);
	}
	
	//시스템 MIDlet 관리자에 종료를 통지
	public void destroyApp(boolean unconditional) {
		canvas.stopThread();
		notifyDestroyed();
	}

}
