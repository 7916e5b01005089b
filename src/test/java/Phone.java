import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.Random;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Startet die Suite in MicroEmulators Headless-Modus und bedient sie wie ein Spieler mit den Nokia-Tasten.
 */
public class Phone {
	/**
	 * Negative Nokia key codes; BACK is the right soft key.
	 */
	static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, SELECT = -5, BACK = -7;
	static File home;
	static SantasPuzzleParty midlet;
	static PuzzleCanvas c;

	static {
		try {
			// Der Datei-RecordStore liegt unter user.home; jeder Testlauf bekommt einen eigenen, leeren Ordner.
			home = Files.createTempDirectory("phone").toFile();
			// This must be set before MicroEmulator first reads user.home; the static block runs
			// before any start.
			System.setProperty("user.home", home.getPath());
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	/** Startet die Suite; rms ist "memory" oder "file" (bleibt über einen Neustart erhalten). */
	static void start(String rms) {
		// pendingKey is static and outlives the previous MIDlet, so a leftover key would reach the
		// new game.
		PuzzleCanvas.pendingKey = 0;
		Headless.main(new String[] { "--usesystemclassloader", "--rms", rms, "SantasPuzzleParty" });
		midlet = (SantasPuzzleParty) MIDletBridge.getCurrentMIDlet();
		c = midlet.canvas;
		// Zufall ohne spontane Schatztruhen, damit ein gebautes Feld bis zum Zug hält.
		c.random = new Random() {
			// Only the argument-free nextInt is covered; nextInt(bound) goes through next() and is
			// unchanged.
			public int nextInt() {
				int v = super.nextInt();
				return v % 22000 == 0 ? v + 1 : v;
			}
		};
	}

	/** Löscht den Datei-RecordStore aller Suiten. */
	static void wipeStore() {
		delete(new File(home, ".microemulator"));
	}

	static void delete(File f) {
		File[] files = f.listFiles();
		// listFiles gives null for a plain or missing file, which ends the recursion.
		for (int i = 0; files != null && i < files.length; i++) {
			delete(files[i]);
		}
		f.delete();
	}

	@After
	public void stop() throws Exception {
		c.quit();
		// A thread still alive after 5 seconds goes unreported.
		c.gameThread.join(5000);
	}

	static void waitFor(BooleanSupplier condition) {
		// Failure after 25 seconds names the current state.
		long end = System.currentTimeMillis() + 25000;
		while (!condition.getAsBoolean()) {
			assertTrue("time-out on screen " + c.state, System.currentTimeMillis() < end);
			sleep(5);
		}
	}

	static void sleep(int ms) {
		try {
			Thread.sleep(ms);
		} catch (InterruptedException e) {
			throw new RuntimeException(e);
		}
	}

	static void frames(int n) {
		for (int i = 0; i < n; i++) {
			int f = c.frameCount;
			// The isAlive check keeps this from hanging once the loop has ended.
			waitFor(() -> c.frameCount != f || !c.gameThread.isAlive());
		}
	}

	/** Wartet, bis das Feld drei Frames lang ruhig ist (Eingaben möglich) oder ein Levelwechsel läuft. */
	static void calm() {
		for (int n = 0; n < 3 && c.dropTimer == 0;) {
			frames(1);
			// A frame without keepRunning restarts the count, so three frames in a row are needed.
			n = c.keepRunning ? n + 1 : 0;
		}
	}

	/** Drückt eine Taste gleich nach einem Frame, damit sie sicher im nächsten gelesen wird. */
	static void press(int key) {
		frames(1);
		c.keyPressed(key);
		// pendingKey returns to 0 once the game has read the key, so presses never pile up.
		waitFor(() -> PuzzleCanvas.pendingKey == 0);
	}

	/** Sprachauswahl (falls gezeigt), Musik nein, Startbild, Titel: bis ins Hauptmenü. */
	static void toMenu() {
		if (c.state == 13) {
			press(SELECT);
		}
		waitFor(() -> c.state == 30);
		press(DOWN);
		press(SELECT);
		waitFor(() -> c.state == 2);
		press(SELECT);
		waitFor(() -> c.gameState == 2);
	}

	/** Wählt einen Menüeintrag mit hoch/runter und bestätigt ihn. */
	static void menu(int entry) {
		for (int i = 0; i < 20 && c.menuSelection != entry; i++) {
			press(c.menuSelection < entry ? DOWN : UP);
			frames(1);
		}
		press(SELECT);
		frames(2);
	}

	/** Neues Spiel der Schwierigkeit 1..3, bis das Feld ruhig ist. */
	static void newGame(int difficulty) {
		menu(2);
		for (int i = 1; i < difficulty; i++) {
			press(RIGHT);
		}
		press(SELECT);
		waitFor(() -> c.state == 1 && c.readyTimer == 0);
		calm();
	}

	static int at(int col, int row) {
		for (int i = 0; i < c.maxBubbles; i++) {
			// Cells lie 34 pixels apart; for example, column 2 and row 2 sit at 88, 89.
			if (c.bubbleType[i] > -1 && c.bubbleX[i] == 20 + 34 * col && c.bubbleY[i] == 21 + 34 * row) {
				return i;
			}
		}
		return -1;
	}

	static int[][] board() {
		int[][] g = new int[5][5];
		for (int x = 0; x < 5; x++) {
			for (int y = 0; y < 5; y++) {
				int i = at(x, y);
				g[x][y] = i < 0 ? -1 : c.bubbleType[i];
			}
		}
		return g;
	}

	/** Hält das Spiel an, setzt die Typen (Spalte, Zeile) und lässt es weiterlaufen. */
	static void setBoard(int[][] g) {
		waitFor(() -> c.dropTimer == 0);
		calm();
		c.paused = true;
		// Two frames let a frame already running finish before the types change.
		frames(2);
		for (int x = 0; x < 5; x++) {
			for (int y = 0; y < 5; y++) {
				// Every one of the 25 cells must hold a bubble, or at() gives -1 and the write
				// fails.
				c.bubbleType[at(x, y)] = g[x][y];
			}
		}
		c.paused = false;
	}

	/**
	 * Ein Feld ohne Reihe und ohne Zug; nur unten rechts stehen drei gleiche über Eck, damit das Spiel es nicht für
	 * festgefahren hält.
	 */
	static int[][] plainBoard() {
		int[][] g = new int[5][5];
		for (int x = 0; x < 5; x++) {
			for (int y = 0; y < 5; y++) {
				// Neighbours differ by 1 across, 3 down and 4 diagonally (mod 9), so no three
				// match.
				g[x][y] = (x + 3 * y) % 9;
			}
		}
		// (4,4) already holds 7, since (4 + 12) % 9 = 7.
		g[3][4] = 7;
		g[4][3] = 7;
		return g;
	}

	/** Führt die Hand mit den Pfeiltasten auf die Bubble und wählt sie. */
	static void pick(int col, int row) {
		int x = 20 + 34 * col, y = 21 + 34 * row;
		for (int i = 0; i < 30 && (c.cursorX != x || c.cursorY != y); i++) {
			calm();
			press(c.cursorX < x ? RIGHT : c.cursorX > x ? LEFT : c.cursorY < y ? DOWN : UP);
			frames(1);
		}
		calm();
		press(SELECT);
		frames(1);
	}

	/** Je Richtung: zwei Bubbles der Reihe, die dritte Stelle und ihr Nachbar, der dorthin getauscht wird. */
	static final int[][] ROWS = { { 0, 2, 1, 2, 2, 2, 3, 1 }, { 2, 0, 2, 1, 2, 2, 3, 2 }, { 0, 0, 1, 1, 2, 2, 2, 3 },
			{ 4, 0, 3, 1, 2, 2, 3, 3 } };

	/** Baut die Reihe r mit Typ 9 auf und tauscht; streak setzt die Zahl der Kettenreaktionen; liefert die Punkte. */
	static int swapRow(int[] r, int streak) {
		int[][] g = plainBoard();
		// Type 9 never occurs in plainBoard, so only the built row can match; ROWS[0] moves (3,1)
		// into (2,2) beside (0,2) and (1,2).
		g[r[0]][r[1]] = 9;
		g[r[2]][r[3]] = 9;
		g[r[6]][r[7]] = 9;
		setBoard(g);
		int score = c.score, goal = c.remainingBubbles;
		pick(r[6], r[7]);
		pick(r[4], r[5]);
		waitFor(() -> c.swapTimer > 0);
		// Set after the swap starts and before the bubbles pop, so the points use this streak.
		c.matchStreak = streak;
		waitFor(() -> c.remainingBubbles <= goal - 3);
		return c.score - score;
	}

	/** Spielt einen Zug auf einem gebauten Feld, auf dem das Spiel keine Bubble zum Go-Extra macht. */
	static void playMove() {
		calm();
		// A level change is running, so no move is made.
		if (c.dropTimer > 0) {
			return;
		}
		swapRow(ROWS[0], 0);
	}
}
