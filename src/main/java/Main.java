import javax.microedition.lcdui.Display;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.midlet.MIDlet;

// The MIDlet that the phone starts: shows ReadPlay and plays on
public class Main extends MIDlet implements PlayerListener, Runnable {

	ReadPlay readplay = null;

	public void startApp() {
		if (readplay == null) {
			readplay = new ReadPlay(this);
			Display.getDisplay(this).setCurrent(readplay);
			// in the screen's thread, after the title: no paint meets start()
			Display.getDisplay(this).callSerially(new Runnable() {
				public void run() {
					readplay.start();
				}
			});
		}
	}

	public void pauseApp() {
		readplay.stop(); // stops the emulator thread
	}

	public void destroyApp(boolean unconditional) {
		if (readplay != null) {
			readplay.stop();
		}
	}

	void exit() {
		destroyApp(true);
		notifyDestroyed();
	}

	// a sound ended: the next one, in the screen's thread
	public void playerUpdate(Player p, String event, Object data) {
		if (event.equals(END_OF_MEDIA)) {
			Display.getDisplay(this).callSerially(this);
		}
	}

	public void run() {
		readplay.nextsound(true);
	}
}
