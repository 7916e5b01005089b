import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
 * Das MIDlet: erzeugt die Spielfläche, zeigt sie an und startet die Spielschleife.
 */
public class SantasPuzzleParty extends MIDlet {
	PuzzleCanvas canvas;

	/**
	 * Beim ersten Start wird das Spiel aufgebaut; ein fortgesetztes MIDlet spielt einfach weiter.
	 */
	protected void startApp() {
		// startApp runs again after every resume, so the null check keeps a single canvas and a
		// single game loop.
		if (canvas == null) {
			canvas = new PuzzleCanvas(this);
			canvas.initGame();
			Display.getDisplay(this).setCurrent(canvas);
			canvas.start();
		}
	}

	protected void pauseApp() {
		canvas.onHidden();
	}

	/**
	 * Beendet die Spielschleife und meldet das MIDlet ab.
	 */
	protected void destroyApp(boolean unconditional) {
		canvas.quit();
		notifyDestroyed();
	}
}
