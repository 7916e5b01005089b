/*
 * Runs a match-three bubble game and its menus on a fixed 176x208 canvas, keeping all state in
 * fields. A thread from start() repeats update, repaint and serviceRepaints, then sleeps
 * frameDelay ms until quitFlag is set. update turns the key code stored by keyPressed into
 * per-frame flags, then calls updateGame in state 1 and updateMenu otherwise. The board is a set
 * of parallel slot arrays where bubbleType -1 marks a free slot, and linkNeighbors rebuilds
 * bubbleNeighbors from exact pixel positions. Settings, high scores and one saved game share a
 * single 600-byte record, and initGame allocates the arrays that update and paint read, so it must
 * run first.
 */
import com.nokia.mid.ui.FullCanvas;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

class PuzzleCanvas extends FullCanvas implements Runnable {
	Thread gameThread;
	private SantasPuzzleParty midlet;
	/**
	 * Each matched bubble adds maxLevelTime/60, i.e. 10 timer ticks, and the clock extra refills
	 * to this value; the time bar is 60*timer/maxLevelTime pixels wide, so a full timer draws 60
	 * pixels.
	 */
	int maxLevelTime = 600; // maximale Restzeit eines Levels
	long timeLimit;
	int hasInput; // 1, wenn in diesem Frame eine Taste gedrückt war
	int bonusTimer;
	int confirmPressed; // rechte Soft-Taste / Zurück
	/**
	 * Used as rankSlot-1 to index the name row being edited, so the name-entry screen needs it in
	 * 1..3.
	 */
	int rankSlot; // 1=bester ... 3=schlechtester Highscore-Platz, 99=keiner
	int remainingBubbles; // noch aufzulösende Bubbles im Level
	/**
	 * findMatches sets it to 5, so bubbles wait five frames before falling into the gaps while
	 * explosions play.
	 */
	int idleCounter; // Wartezeit nach Matches, bevor wieder Bubbles fallen
	int savedBubbles;
	int canvasWidth;
	int canvasHeight;
	int gameState; // 1=Titelbild, 2=Hauptmenü sichtbar
	int fireRequested;
	int savedLevel;
	int savedSelection;
	int savedTimer;
	int savedScore;
	int menuOffset; // vertikaler Versatz der Menütexte
	int menuSelection; // für's Menügesteuere...
	int scrollOffset;
	int bubbleTypes; // Anzahl der Bubble-Farben im Level
	/**
	 * Set to 17 when a level is cleared; while above zero the cursor is parked off screen, and
	 * when updateGame counts it back to 0 the next level starts.
	 */
	int dropTimer; // Countdown bis zum nächsten Level
	/**
	 * Milliseconds the game thread sleeps after each update and paint.
	 */
	int frameDelay; // Wartezeit fürs updaten + peinten
	int frameCount; // zählt durchgelaufene Frames
	int shakeCount;
	int selectedA;
	int gridOffsetX;
	int cursorX;
	int cursorY;
	int pointsAdded;
	int comboTimer; // Joker: jeder Klick lässt die Bubble platzen
	int centerX; // Bildschirmmitte
	int gridOffsetY;
	int matchCounter;
	int selectedPage; // Seite der Hilfe bzw. Schwierigkeit der Highscores
	int difficulty; // Schwierigkeitsgrad 1..3
	int timer; // Restzeit
	int cursorStep;
	int menuPhase;
	int introTimer;
	int introFlag;
	int titleDelay; // startet die Titelmusik verzögert
	int score; // aktuell erreichter Score
	int matchStreak; // Anzahl der Match-Kettenreaktionen
	boolean quitFlag; // beendet die Spielschleife
	boolean levelOver; // Zeit abgelaufen
	boolean paused;
	boolean soundOn;
	boolean backgroundOn; // Hintergrundbild an/aus
	boolean hasFinished;
	boolean hasContinue; // laufendes Spiel vorhanden - Spiel fortführen
	boolean repaintNeeded; // Menübildschirm neu zeichnen
	boolean musicOn;
	boolean messageActive; // Punkte-Popup aktiv
	boolean flagA;
	boolean flagB;
	boolean flagC;
	boolean flagD;
	boolean flagE;
	boolean flagF;
	boolean flagG;
	boolean flagH;
	boolean flagI;
	boolean flagJ;
	boolean keepRunning; // Spielfeld ist ruhig, Eingaben möglich
	Image lineImage;
	Image backgroundImage;
	Image santaImage;
	Image logoImage;
	Image unusedImage;
	Image handImage;
	Image introImage;
	Image menuArrowImage;
	Image cursorImage;
	Image timerBarImage;
	Image readyImage;
	Image gameOverImage;
	Image greatImage;
	Image[] bubbleImages; // 10 Typen für Bubbles
	Image[] activeBubbleImages; // 10 Typen für hervorgehobene Bubbles
	Image[] explosionImages;
	Image[] extraImages;
	Image[] borderImages;
	int messageTimer; // Anzeigedauer des Statustextes
	int menuDelay;
	int hintTimer; // Anzeigedauer des Hinweises "kein Spielstand"
	/**
	 * Stored in the record's byte 3 as 10 for German and 11 for English; toggling with -language
	 * swaps between -1 and 1.
	 */
	int language; // Sprache: -1=Deutsch, 1=Englisch, 0=noch nicht gewählt
	String statusText;
	short unusedShort;
	/**
	 * Screens handled by this class: 1 game, 2 main menu, 4 help pages, 5 options, 8 difficulty
	 * choice, 9 title and version text, 10 intro picture, 11 high-score tables, 12 name entry, 13
	 * language choice, 30 music choice.
	 */
	int state; // aktueller Bildschirm
	int level; // eigentliches Spiellevel
	int cursorColumn; // Buchstabe bei der Namenseingabe
	int pageDirection; // 1=zurück, 2=vor
	int menuCommand; // gewählter Menüpunkt
	int startLevelIndex;
	int lastTickCount;
	int minTickCount;
	int unusedCounter;
	int menuChoice; // gewählte Schwierigkeit im Startmenü
	int swapsActive;
	int readyTimer; // für das "Ready?"
	short keyUp = 0;
	short keyDown = 0;
	short keyRight = 0;
	short keyLeft = 0;
	/**
	 * With the 2-pixel gap the grid pitch is 34 pixels; addBubble gets x = 34*column + 20, so
	 * column centres run 20, 54, 88, 122, 156, and y = 34*row + 14.
	 */
	int cellSize = 32;
	int bubbleHalf = 16; // Hälfte des Bubble-Durchmessers
	int gridColumns = 5;
	int gridRows = 5;
	int cellGap = 2; // Abstand zwischen Raster-Feldern
	int gridMargin = 4; // Horizontaler Versatz des Rasters links
	int gridTop = 14; // Vertikaler Versatz des Rasters oben
	int[] bubbleX;
	int[] bubbleY;
	int[] bubbleType;
	int[] bubbleVelX;
	int[] bubbleMoving; // 1, wenn die Bubble fällt
	int[] bubbleMatched; // 1, wenn die Bubble Teil eines Matches ist
	int[] bubbleDX; // Geschwindigkeit beim Austausch, X-Richtung
	int[] bubbleDY; // Geschwindigkeit beim Austausch, Y-Richtung
	int[] bubbleColumn; // Spalte der Bubble
	int[] bubbleAnim; // Animationszähler
	int[] levelBubbleX;
	int[] levelBubbleY;
	int[] levelBubbleType;
	int[] levelBubbleColumn;
	/**
	 * The second index is one of dirUp..dirDownRight below; -1 means no bubble at that offset.
	 */
	int[][] bubbleNeighbors; // 8 Nachbarn je Bubble
	int[] menuIconX;
	int[] menuIconY;
	int[] menuIconState;
	int swapBackStep; // Zurücktauschen nach einem Tausch ohne Match
	int maxBubbles = 100;
	/**
	 * Search start for addBubble and addBubbleAt; the search increments before testing, so after a
	 * reset to 0 the first slot taken is 1.
	 */
	int bubbleCount = 0;
	Random random;
	Random randomA;
	Random randomB;
	/**
	 * nextRandom reads indexes 1 to 998; loadRandomTable fills 0 to 998.
	 */
	int[] randomTable;
	int randomIndex = 0;
	int hintX;
	int hintY;
	int maxExplosions = 100;
	int[] explosionX;
	int[] explosionY;
	int[] explosionFrame;
	int[] explosionTimer;
	int explosionCount;
	int[] popupX; // Text-Popup bei Matches...
	int[] popupY;
	int[] popupTimer;
	String[] popupText;
	int maxPopups = 100;
	int popupCount;
	int maxMenuItems = 10;
	int[] menuItemX;
	int[] menuItemY;
	int[] menuItemTimer;
	int[] menuItemTarget;
	int[] menuItemSpeed;
	int[] menuItemStep;
	int menuItemCount;
	int frameCounter = 0;
	int playerCount = 1;
	int pendingCount;
	String[] strings; // Menütexte der gewählten Sprache
	String[] helpLines; // Hilfetexte der gewählten Sprache
	MusicPlayer musicPlayer; // Hintergrundmusik abspielen
	char[][][] nameLetters; // 3 Schwierigkeiten a 3 Highscores a 8 Buchstaben
	int[][] highScores; // 3 Schwierigkeiten a 3 Highscores
	String[][] playerNames;
	int swapA;
	int swapB;
	int swapState; // 1=erste Bubble wählen, 2=zweite Bubble wählen
	int swapTimer; // zählt die Pixel der Tausch-Animation
	int dirUp = 0; // Indizes in bubbleNeighbors
	int dirDown = 1;
	int dirLeft = 2;
	int dirRight = 3;
	int dirUpLeft = 4;
	int dirUpRight = 5;
	int dirDownLeft = 6;
	int dirDownRight = 7;
	int nameLength = 8; // Länge eines Highscore-Namens
	/**
	 * Live bubbles per column, kept in step by addBubble, addBubbleAt, popBubble, findMatches and
	 * linkNeighbors; the refill adds a bubble to any column below gridRows.
	 */
	int[] columnCounts; // Anzahl der Bubbles je Spalte
	static Image fontImage1;
	static Image fontImage2;
	static int fontHeight = 9;
	/**
	 * glyphTable[i][0] is the glyph's x offset in the font strip and [i][1] its width; i is the
	 * value charIndex returns.
	 */
	static int[][] glyphTable; // Position und Breite je Zeichen
	static final int ALIGN_LEFT = 0;
	static final int ALIGN_RIGHT = 1;
	static final int ALIGN_CENTER = 3;
	/**
	 * Written by keyPressed and keyReleased on the event thread, read and cleared once per frame
	 * by processInput on the game thread.
	 */
	static int pendingKey = 0;
	static int pendingAction = 0;

	/**
	 * The screen size is fixed here, not read from the canvas; centerX 88 is the anchor for
	 * centred text and menu icons.
	 */
	public PuzzleCanvas(SantasPuzzleParty p) {
		canvasWidth = 176;
		canvasHeight = 208;
		centerX = canvasWidth / 2;
		musicPlayer = new MusicPlayer();
		midlet = p;
	}

	public void onHidden() {
		this.hideNotify();
	}

	/**
	 * Lädt die Zufallstabelle aus einer Resource-Datei, z.B. "/rand.dat"
	 */
	private void loadRandomTable(String resourceName) {
		DataInputStream stream = new DataInputStream(this.getClass().getResourceAsStream(resourceName));
		try {
			// Fills entries 0 to 998; each read value is narrowed to a signed byte, so stored
			// values lie in -128..127 and the end of the stream leaves -1.
			for (int i = 0; i < 999; i++) {
				randomTable[i] = (byte) stream.read();
			}
			stream.close();
		} catch (IOException e) {
			e.printStackTrace();
			return;
		}
		System.gc();
	}

	/**
	 * Lädt eine PNG-Datei; liefert null, wenn sie nicht geladen werden kann.
	 */
	private Image loadImage(String name) {
		Image image = null;
		try {
			// The .png suffix is added here, so callers pass names such as "/icon3".
			image = Image.createImage(name + ".png");
		} catch (IOException e) {
		}
		return image;
	}

	/**
	 * Stufe 0 lädt alle Bilder, Stufe 1 gibt das Startbild wieder frei.
	 */
	private void loadImages(int stage) {
		System.gc();
		if (stage == 0) {
			greatImage = loadImage("/great");
			gameOverImage = loadImage("/gameover");
			readyImage = loadImage("/ready");
			lineImage = loadImage("/line");
			santaImage = loadImage("/santa");
			cursorImage = loadImage("/cursor");
			timerBarImage = loadImage("/zeit");
			menuArrowImage = loadImage("/menu_arrow");
			introImage = loadImage("/gamgo");
			logoImage = loadImage("/logo");
			handImage = loadImage("/hand");
			backgroundImage = loadImage("/background");
			// Index i-1 holds border i; paint uses 0..3 as the corners, 4 and 5 as the left and
			// right edges, 6 and 7 as the top and bottom edges.
			borderImages = new Image[8];
			for (int i = 1; i < 8 + 1; i++) {
				borderImages[i - 1] = loadImage("/border" + i);
			}
			// Index t holds the picture for bubble type t, plain and highlighted; types 0..9 are
			// the colours.
			bubbleImages = new Image[10];
			activeBubbleImages = new Image[10];
			for (int i = 1; i < 10 + 1; i++) {
				bubbleImages[i - 1] = loadImage("/icon" + i);
				activeBubbleImages[i - 1] = loadImage("/icon" + i + "a");
			}
			// The index is bubbleType minus 10: type 10 bomb, 11 clock, 12 go, 13 joker, 14 chest,
			// matching the cases in triggerBonus.
			extraImages = new Image[5];
			extraImages[0] = loadImage("/extra_bomb");
			extraImages[1] = loadImage("/extra_clock");
			extraImages[2] = loadImage("/extra_go");
			extraImages[3] = loadImage("/extra_joker");
			extraImages[4] = loadImage("/extra_treasurechest");
			// Six explosion frames, indexed by explosionFrame 0..5.
			explosionImages = new Image[6];
			for (int i = 1; i < 6 + 1; i++) {
				explosionImages[i - 1] = loadImage("/explo" + i);
			}
		}
		if (stage == 1) {
			introImage = null;
		}
		System.gc();
	}

	/** 
	 * Lädt font1.png und font2.png sowie aus font.dat Position und Breite der einzelnen Zeichen.
	 */
	public void loadFonts() {
		// Errors loading the two font images are swallowed, leaving the fields null.
		try {
			fontImage1 = Image.createImage("/font1.png");
			fontImage2 = Image.createImage("/font2.png");
		} catch (Exception e) {
		}
		try {
			// The first token is skipped, the second gives the glyph count, and each following
			// token describes one glyph in the order charIndex numbers them.
			InputStream stream = getClass().getResourceAsStream("/font.dat");
			readToken(stream);
			int value = Integer.parseInt(readToken(stream));
			glyphTable = new int[value][2];
			for (int i = 0; i < value; i++) {
				String result = readToken(stream);
				int len = result.length();
				int field = 0;
				int column = 0;
				int comma;
				// erster Wert jeder Zeile ist das Zeichen selbst
				for (int j = 0; j < len; j = comma + 1) {
					// Every field, the last one included, must end with a comma; the first field
					// is skipped and the next two become offset and width, so a token like
					// "X,12,6," yields {12, 6}. A field without a trailing comma makes indexOf
					// return -1, substring throws, and the catch ends loading.
					comma = result.indexOf(",", j);
					String letter = result.substring(j, comma);
					if (field > 0) {
						glyphTable[i][column++] = Integer.parseInt(letter);
					}
					field++;
				}
			}
			stream.close();
			return;
		} catch (Exception e) {
		}
	}

	/** 
	 * Zeichnet einen Text mit dem Bitmap-Font; typ 1 wählt font1, sonst font2.
	 */
	public void drawText(Graphics graphics, String msg, int x, int y, int align, int typ) {
		// The clip is saved because drawGlyphs narrows it to each glyph; it is put back at the
		// end.
		int clipX = graphics.getClipX();
		int clipY = graphics.getClipY();
		int clipHeight = graphics.getClipHeight();
		int clipWidth = graphics.getClipWidth();
		String s = msg;
		if (align == ALIGN_CENTER) {
			int textWidth = 0;
			for (int charCounter = 0; charCounter < s.length(); charCounter++) {
				int glyph = charIndex(s.charAt(charCounter));
				int letterDistance;

				if (glyph != -1) {
					letterDistance = glyphTable[glyph][1];
				} else {
					letterDistance = 4;
				}
				// Each character advances by its width minus 1, and unknown characters by 3.
				// Example: two glyphs 6 wide give a width of 10, so the text starts 5 pixels left
				// of x.
				textWidth += letterDistance - 1;
			}
			x -= textWidth / 2;
			align = ALIGN_LEFT;
			drawGlyphs(graphics, s, align, x, y, typ);
		}
		if (align == ALIGN_LEFT) {
			drawGlyphs(graphics, s, align, x, y, typ);
		}
		if (align == ALIGN_RIGHT) {
			drawGlyphs(graphics, s, align, x, y, typ);
		}
		graphics.setClip(clipX, clipY, clipWidth, clipHeight);
	}

	/**
	 * Zeichnet die Glyphen links- (0) oder rechtsbündig (1) ab x.
	 */
	void drawGlyphs(Graphics g, String input, int align, int x, int y, int typ) {
		switch (align) {
		case ALIGN_LEFT:
			for (int i = 0; i < input.length(); i++) {
				int s1 = charIndex(input.charAt(i));

				if (s1 == -1) {
					x += 3;
				} else {
					int k1 = glyphTable[s1][0];
					int l1 = glyphTable[s1][1];
					// Each glyph is cut from the font strip by clipping to a width-by-9 box at x
					// and drawing the whole strip shifted left by the glyph's offset, so only that
					// glyph shows.
					g.setClip(x, y, l1, fontHeight);
					if (typ == 1) {
						g.drawImage(fontImage1, x - k1, y, Graphics.TOP | Graphics.LEFT);
					} else {
						g.drawImage(fontImage2, x - k1, y, Graphics.TOP | Graphics.LEFT);
					}
					// Advancing by width minus 1 lets neighbouring glyphs overlap by one pixel
					// column.
					x += l1 - 1;
				}
			}

			break;

		case ALIGN_RIGHT:
			// Right alignment walks the string backwards and moves x left before each glyph, so x
			// is the right edge of the text; e.g. a glyph 7 wide at x 153 is drawn from 147.
			for (int i = input.length() - 1; i > -1; i--) {
				int s1 = charIndex(input.charAt(i));
				if (s1 == -1) {
					// Unknown characters take 4 pixels here but 3 in the left-aligned case.
					x -= 4;
				} else {
					int k1 = glyphTable[s1][0];
					int l1 = glyphTable[s1][1];
					x -= l1 - 1;
					g.setClip(x, y, l1, fontHeight);
					if (typ == 1) {
						g.drawImage(fontImage1, x - k1, y, Graphics.TOP | Graphics.LEFT);
					} else {
						g.drawImage(fontImage2, x - k1, y, Graphics.TOP | Graphics.LEFT);
					}
				}
			}

			break;

		default:
			break;
		}
	}

	/**
	 * Liefert den Index eines Zeichens in der Glyphentabelle oder -1.
	 */
	public int charIndex(int in) {
		// Digits map to 0..9 and capital letters to 10..35 (e.g. 'K' is 75-55 = 20); a few
		// punctuation characters and lower-case 'c' get fixed slots 36..45, with '(' and ')'
		// keeping their own codes 40 and 41. Everything else, space included, returns -1 and is
		// drawn as a gap.
		int var = -1;
		switch (in) {
		case 33:
			var = 38;
			break;
		case 40:
			var = in;
			break;
		case 41:
			var = in;
			break;
		case 44:
			var = 36;
			break;
		case 46:
			var = 37;
			break;
		case 58:
			var = 39;
			break;
		case 60:
			var = 42;
			break;
		case 62:
			var = 43;
			break;
		case 64:
			var = 45;
			break;
		case 99:
			var = 44;
			break;
		default:
			break;
		}
		// The range checks run after the switch, but none of its cases lies in 48..57 or 65..90,
		// so they never override each other.
		if (in > 47 && in < 58) {
			var = in - 48;
		} else if (in > 64 && in < 91) { // 'A' folgt auf die Ziffern 0-9
			var = in - 55;
		}
		return var;
	}

	/**
	 * Setzt alle Werte einer Bubble zurück; bubbleType -1 bedeutet leerer Platz.
	 */
	private void resetBubble(int idx) {
		// A negative index is ignored, so callers may pass an unset selection index.
		if (idx > -1) {
			bubbleAnim[idx] = 0;
			bubbleType[idx] = -1;
			bubbleVelX[idx] = 0;
			bubbleX[idx] = 0;
			bubbleY[idx] = 0;
			bubbleMoving[idx] = 0;
			bubbleDX[idx] = 0;
			bubbleDY[idx] = 0;
			bubbleMatched[idx] = 0;
			bubbleColumn[idx] = -1;
			bubbleNeighbors[idx][0] = -1;
			bubbleNeighbors[idx][1] = -1;
			bubbleNeighbors[idx][2] = -1;
			bubbleNeighbors[idx][3] = -1;
			bubbleNeighbors[idx][4] = -1;
			bubbleNeighbors[idx][5] = -1;
			bubbleNeighbors[idx][6] = -1;
			bubbleNeighbors[idx][7] = -1;
		}
	}

	/**
	 * Zeigt kurzzeitig einen Hinweis in der Statuszeile an.
	 */
	private void showStatus(String value) {
		// While messageTimer is above zero paint shows the status in place of the time bar and
		// score; updateGame counts it down by one per frame.
		messageTimer = 16;
		statusText = value;
	}

	private void clearPopup(int idx) {
		popupX[idx] = 0;
		popupY[idx] = 0;
		// A timer of -1 marks the slot as free for showPopup and hides it in paint.
		popupTimer[idx] = -1;
		popupText[idx] = "";
	}

	private void clearExplosion(int idx) {
		// Frame -1 marks the slot as finished; updateGame and paint skip it.
		explosionFrame[idx] = -1;
		explosionTimer[idx] = -1;
		explosionX[idx] = 0;
		explosionY[idx] = 0;
	}

	private void clearMenuItem(int idx) {
		if (idx > -1) {
			menuItemTimer[idx] = -1;
			menuItemTarget[idx] = -1;
			menuItemX[idx] = 0;
			menuItemY[idx] = 0;
			menuItemSpeed[idx] = 0;
			menuItemStep[idx] = 0;
		}
	}

	/** Liest einen mit ';' abgeschlossenen Eintrag und überspringt den Zeilenumbruch. */
	private String readToken(InputStream in) {
		String res = "";
		String line = "";
		try {
			char c;
			do {
				// Reads one byte per character, so only single-byte text works; the ';' ends the
				// token and is not kept.
				c = (char) in.read();
				if (c != ';') {
					line = line + c;
				}
			} while (c != ';');
			res = line;
			// The two bytes after each ';' are dropped unread, so every entry must be followed by
			// a two-byte line end or the next token loses its first characters.
			in.read(); // CR
			in.read(); // LF
		} catch (Exception e) {
		}
		return res;
	}

	/**
	 * Lädt die Menütexte der Sprache (-1 = Deutsch, sonst Englisch).
	 */
	private void loadLanguage(int lang) {
		String s;
		// Any value other than -1, including 0 before a language is chosen, loads the English
		// file.
		if (lang == -1) {
			s = "/langDE.txt";
		} else {
			s = "/langEN.txt";
		}

		try {
			InputStream in = midlet.getClass().getResourceAsStream(s);
			// Fills strings[0..50] from text laid out like readToken's input: entry up to ';',
			// then two line-end bytes. An exception leaves the remaining entries as they were.
			for (int i = 0; i < 51; i++) {
				String line = "";
				char c;
				do {
					c = (char) in.read();
					if (c != ';') {
						line = line + c;
					}
				} while (c != ';');
				strings[i] = line;
				in.read(); // CR
				in.read(); // LF
			}
			in.close();
			return;
		} catch (Exception e) {
		}
	}

	/**
	 * Lädt die Hilfetexte der Sprache (-1 = Deutsch, sonst Englisch).
	 */
	private void loadHelp(int lang) {
		String s;
		if (lang == -1) {
			s = "/hilfeDE.txt";
		} else {
			s = "/hilfeEN.txt";
		}

		try {
			InputStream in = midlet.getClass().getResourceAsStream(s);
			// 120 entries are read; the help screen shows 13 per page over pages 1..9, so page p
			// uses entries (p-1)*13 to (p-1)*13+12, e.g. page 9 uses 104..116.
			for (int i = 0; i < 120; i++) {
				String line = "";
				char c;
				do {
					c = (char) in.read();
					if (c != ';') {
						line = line + c;
					}
				} while (c != ';');
				helpLines[i] = line;
				in.read(); // CR
				in.read(); // LF
			}
			in.close();
			return;
		} catch (Exception e) {
		}
	}

	/**
	 * Setzt die Standardwerte des Spiels und lädt Einstellungen, Texte und Grafiken.
	 */
	public void initGame() {
		titleDelay = 50;
		hintTimer = 0;
		messageTimer = 0;
		confirmPressed = 0;
		// Sized one above the 51 entries loadLanguage fills; helpLines likewise leaves room past
		// the 120 help lines.
		strings = new String[52];
		helpLines = new String[130];
		nameLetters = new char[3][3][nameLength];

		for (int a = 0; a < 3; a++) {
			for (int b = 0; b < 3; b++) {
				for (int c = 0; c < nameLength; c++) {
					nameLetters[a][b][c] = ' ';
				}
			}
		}
		highScores = new int[3][3];
		playerNames = new String[3][3];
		hasContinue = false;
		random = new Random();
		lastTickCount = Integer.MAX_VALUE;
		minTickCount = Integer.MIN_VALUE;
		// MAX_VALUE/400 is 5368709, so nextInt() divided by it lies in -400..400 and randomIndex
		// starts somewhere in 0..800 of the random table.
		randomIndex = random.nextInt() / (lastTickCount / 400) + 400;
		if (randomIndex < 0) {
			randomIndex = 0;
		}
		if (randomIndex > 999) {
			randomIndex = 999;
		}
		startLevelIndex = 1;
		repaintNeeded = false;
		timeLimit = 9223372036854L;
		randomTable = new int[1000];
		columnCounts = new int[17];
		menuIconX = new int[10];
		menuIconY = new int[10];
		menuIconState = new int[10];

		bubbleX = new int[maxBubbles];
		bubbleY = new int[maxBubbles];
		bubbleType = new int[maxBubbles];
		bubbleVelX = new int[maxBubbles];
		bubbleMoving = new int[maxBubbles];
		bubbleMatched = new int[maxBubbles];
		bubbleDX = new int[maxBubbles];
		bubbleDY = new int[maxBubbles];
		bubbleColumn = new int[maxBubbles];
		bubbleAnim = new int[maxBubbles];
		bubbleNeighbors = new int[maxBubbles][8];
		for (int i = 0; i < maxBubbles; i++) {
			resetBubble(i);
		}
		levelBubbleX = new int[maxBubbles];
		levelBubbleY = new int[maxBubbles];
		levelBubbleType = new int[maxBubbles];
		levelBubbleColumn = new int[maxBubbles];

		popupX = new int[maxPopups];
		popupY = new int[maxPopups];
		popupTimer = new int[maxPopups];
		popupText = new String[maxPopups];
		for (int i = 0; i < maxPopups; i++) {
			clearPopup(i);
		}
		explosionX = new int[maxExplosions];
		explosionY = new int[maxExplosions];
		explosionFrame = new int[maxExplosions];
		explosionTimer = new int[maxExplosions];
		for (int i = 0; i < maxExplosions; i++) {
			clearExplosion(i);
		}
		menuItemX = new int[maxMenuItems];
		menuItemY = new int[maxMenuItems];
		menuItemSpeed = new int[maxMenuItems];
		menuItemTimer = new int[maxMenuItems];
		menuItemTarget = new int[maxMenuItems];
		menuItemStep = new int[maxMenuItems];
		for (int i = 0; i < maxMenuItems; i++) {
			clearMenuItem(i);
		}
		frameDelay = 30;
		frameCount = 0;
		shakeCount = 0;
		quitFlag = false;
		fireRequested = 0;
		musicOn = true;
		savedLevel = 0;
		backgroundOn = true;
		// Must precede loadLanguage, since it reads language from the record; on a first run
		// language is 0, which loads the English texts.
		loadSaveRecord(1);
		loadLanguage(language);
		gridOffsetX = 24;
		gridOffsetY = 17;

		randomA = new Random();
		for (int j = 0; j < 11; j++) {
			randomA.nextLong();
		}
		loadFonts();
		// Fonts, images and the random table are loaded before the first screen is chosen, because
		// paint and nextRandom depend on them.
		loadImages(0);
		loadRandomTable("/rand.dat");
		randomB = new Random();
		for (int j = 0; j < 13; j++) {
			randomB.nextLong();
		}
		gameState = 1;
		// With no stored language the player picks one first (screen 13); otherwise the music
		// question (screen 30) comes next.
		if (language == 0) {
			setScreen(13); // Sprachauswahl
		} else {
			setScreen(30); // Musikauswahl
		}
	}

	/**
	 * Lädt (mode 1) bzw. speichert (sonst) Einstellungen, Highscores und Spielstand im RecordStore.
	 */
	private void loadSaveRecord(int mode) {
		// Record layout: bytes 0-2 sound, music and background switches; 3 language code; 4-30
		// nine high scores of three bytes; 31-102 nine names of 8 characters; 150 savedLevel; 151
		// savedSelection; 152-153 timer; 154-156 score; 157-158 remaining bubbles; 159-308 the
		// board as 25 entries of x (2 bytes), y (2 bytes), type and column. All other bytes are
		// written as 0.
		int p = 0;
		int d = 0;
		RecordStore rs = null;
		try {
			try {
				// Opening without create fails on the first run, and the catch then creates the
				// store and adds a default record; in a new store the first record gets ID 1,
				// which getRecord(1) and setRecord(1) rely on.
				rs = RecordStore.openRecordStore("meins", false);
			} catch (Exception e) {
				System.out.println("Fehler beim RecordStore-Öffnen.");
				System.out.println("neues RecordStore angelegt");
				rs = RecordStore.openRecordStore("meins", true);
				// Defaults: all three switches on, no language, zero scores, names of spaces (32)
				// and no saved game.
				byte buffer[] = new byte[600];

				// Initialisierung des recordstore
				buffer[0] = 1; // soundOn
				buffer[1] = 1; // musicOn
				buffer[2] = 1; // backgroundOn
				buffer[3] = 0; // Sprache noch nicht gewählt
				for (int j = 4; j < 31; j++) {
					buffer[j] = 0; // Highscores
				}
				p = 31;
				for (int a = 0; a < 3; a++) {
					for (int b = 0; b < 3; b++) {
						for (int c = 0; c < nameLength; c++) {
							buffer[p] = 32;
							p++;
						}
					}
				}
				p = 150;
				buffer[p] = 0;
				p++; // savedLevel
				buffer[p] = 0;
				p++; // savedSelection
				buffer[p] = 0;
				p++;
				buffer[p] = 0;
				p++; // savedTimer
				buffer[p] = 0;
				p++;
				buffer[p] = 0;
				p++;
				buffer[p] = 0;
				p++; // savedScore
				buffer[p] = 0;
				p++;
				buffer[p] = 0;
				p++; // savedBubbles
				for (int z = 0; z < gridColumns * gridRows; z++) {
					buffer[p] = 0;
					p++;
					buffer[p] = 0;
					p++;
					buffer[p] = 0;
					p++;
					buffer[p] = 0;
					p++;
					buffer[p] = 0;
					p++;
					buffer[p] = 0;
					p++;
				}
				rs.addRecord(buffer, 0, buffer.length);
			}
			if (mode == 1) {
				byte[] recv = rs.getRecord(1);
				if (recv[0] == 0) {
					soundOn = false;
				} else {
					soundOn = true;
				}
				if (recv[1] == 0) {
					musicOn = false;
				} else {
					musicOn = true;
				}
				if (recv[2] == 0) {
					backgroundOn = false;
				} else {
					backgroundOn = true;
				}
				// Codes other than 0, 10 and 11 leave language unchanged.
				if (recv[3] == 0) {
					language = 0;
				}
				if (recv[3] == 10) {
					language = -1;
				} // Deutsch
				if (recv[3] == 11) {
					language = 1;
				}
				// Each score is stored divided by 10 as three base-128 digits. Example: 12340
				// becomes 1234 = 0*16384 + 9*128 + 82, stored as 0, 9, 82, and reads back as
				// 1234*10. Keeping each digit below 128 keeps the signed bytes non-negative.
				highScores[0][0] = (recv[4] * 128 * 128 + recv[5] * 128 + recv[6]) * 10;
				highScores[0][1] = (recv[7] * 128 * 128 + recv[8] * 128 + recv[9]) * 10;
				highScores[0][2] = (recv[10] * 128 * 128 + recv[11] * 128 + recv[12]) * 10;
				highScores[1][0] = (recv[13] * 128 * 128 + recv[14] * 128 + recv[15]) * 10;
				highScores[1][1] = (recv[16] * 128 * 128 + recv[17] * 128 + recv[18]) * 10;
				highScores[1][2] = (recv[19] * 128 * 128 + recv[20] * 128 + recv[21]) * 10;
				highScores[2][0] = (recv[22] * 128 * 128 + recv[23] * 128 + recv[24]) * 10;
				highScores[2][1] = (recv[25] * 128 * 128 + recv[26] * 128 + recv[27]) * 10;
				highScores[2][2] = (recv[28] * 128 * 128 + recv[29] * 128 + recv[30]) * 10;
				p = 31;
				for (int a = 0; a < 3; a++) {
					for (int b = 0; b < 3; b++) {
						for (int c = 0; c < nameLength; c++) {
							nameLetters[a][b][c] = (char) recv[p];
							p++;
						}
					}
				}
				p = 150;
				// savedLevel holds the difficulty and savedSelection the level number, as
				// startLevel(98) reads them back.
				savedLevel = recv[p];
				p++; // savedLevel
				savedSelection = recv[p];
				p++; // savedSelection
				// Two-byte values such as the timer use high*128 + low, e.g. 280 is stored as 2
				// and 24.
				savedTimer = recv[p] * 128 + recv[p + 1];
				p++;
				p++;
				savedScore = (recv[p] * 128 * 128 + recv[p + 1] * 128 + recv[p + 2]) * 10;
				p++;
				p++;
				p++;
				savedBubbles = recv[p] * 128 + recv[p + 1];
				p++; // savedBubbles
				p++;
				// p is 159 here; each entry takes 6 bytes, so the board ends at byte 308.
				for (int z = 0; z < gridColumns * gridRows; z++) {
					levelBubbleX[z] = recv[p] * 128 + recv[p + 1];
					p++;
					p++;
					levelBubbleY[z] = recv[p] * 128 + recv[p + 1];
					p++;
					p++;
					levelBubbleType[z] = recv[p];
					p++;
					levelBubbleColumn[z] = recv[p];
					p++;
				}
			} else {
				// Saving writes the whole record, so every field is taken from its current value;
				// the saved-game part comes from savedLevel and the other saved fields, not from
				// the live board.
				byte buffer[] = new byte[600];
				if (soundOn) {
					buffer[d] = 1;
				} else {
					buffer[d] = 0;
				}
				d++;
				if (musicOn) {
					buffer[d] = 1;
				} else {
					buffer[d] = 0;
				}
				d++;
				if (backgroundOn) {
					buffer[d] = 1;
				} else {
					buffer[d] = 0;
				}
				d++;
				// A language of 0 leaves byte 3 at 0, so the language question comes back on the
				// next start.
				if (language == -1) {
					buffer[d] = 10;
				} // Deutsch
				if (language == 1) {
					buffer[d] = 11;
				}
				d++;
				int wert;
				// Three base-128 digits only hold values below 128*128*128 = 2097152, i.e. scores
				// up to 20971510; a larger value does not fit the top byte.
				wert = (highScores[0][0] / 10);
				buffer[d] = (byte) (wert / 128 / 128);
				d++;
				buffer[d] = (byte) (wert / 128 % 128);
				d++;
				buffer[d] = (byte) (wert % 128);
				d++;
				wert = (highScores[0][1] / 10);
				buffer[d] = (byte) (wert / 128 / 128);
				d++;
				buffer[d] = (byte) (wert / 128 % 128);
				d++;
				buffer[d] = (byte) (wert % 128);
				d++;
				wert = (highScores[0][2] / 10);
				buffer[d] = (byte) (wert / 128 / 128);
				d++;
				buffer[d] = (byte) (wert / 128 % 128);
				d++;
				buffer[d] = (byte) (wert % 128);
				d++;
				wert = (highScores[1][0] / 10);
				buffer[d] = (byte) (wert / 128 / 128);
				d++;
				buffer[d] = (byte) (wert / 128 % 128);
				d++;
				buffer[d] = (byte) (wert % 128);
				d++;
				wert = (highScores[1][1] / 10);
				buffer[d] = (byte) (wert / 128 / 128);
				d++;
				buffer[d] = (byte) (wert / 128 % 128);
				d++;
				buffer[d] = (byte) (wert % 128);
				d++;
				wert = (highScores[1][2] / 10);
				buffer[d] = (byte) (wert / 128 / 128);
				d++;
				buffer[d] = (byte) (wert / 128 % 128);
				d++;
				buffer[d] = (byte) (wert % 128);
				d++;
				wert = (highScores[2][0] / 10);
				buffer[d] = (byte) (wert / 128 / 128);
				d++;
				buffer[d] = (byte) (wert / 128 % 128);
				d++;
				buffer[d] = (byte) (wert % 128);
				d++;
				wert = (highScores[2][1] / 10);
				buffer[d] = (byte) (wert / 128 / 128);
				d++;
				buffer[d] = (byte) (wert / 128 % 128);
				d++;
				buffer[d] = (byte) (wert % 128);
				d++;
				wert = (highScores[2][2] / 10);
				buffer[d] = (byte) (wert / 128 / 128);
				d++;
				buffer[d] = (byte) (wert / 128 % 128);
				d++;
				buffer[d] = (byte) (wert % 128);
				d++;
				p = 31;
				for (int a = 0; a < 3; a++) {
					for (int b = 0; b < 3; b++) {
						for (int c = 0; c < nameLength; c++) {
							buffer[p] = (byte) nameLetters[a][b][c];
							p++;
						}
					}
				}
				p = 150;
				buffer[p] = (byte) savedLevel;
				p++; // savedLevel
				buffer[p] = (byte) savedSelection;
				p++; // savedSelection
				buffer[p] = (byte) (savedTimer / 128);
				p++;
				buffer[p] = (byte) (savedTimer % 128);
				p++;
				buffer[p] = (byte) (savedScore / 10 / 128 / 128);
				p++;
				buffer[p] = (byte) (savedScore / 10 / 128 % 128);
				p++;
				buffer[p] = (byte) (savedScore / 10 % 128);
				p++;
				buffer[p] = (byte) (savedBubbles / 128);
				p++; // savedBubbles
				buffer[p] = (byte) (savedBubbles % 128);
				p++;
				// The saved board is written as 25 entries of 6 bytes each, mirroring the read side.
				for (int z = 0; z < gridColumns * gridRows; z++) {
					buffer[p] = (byte) (levelBubbleX[z] / 128);
					p++;
					buffer[p] = (byte) (levelBubbleX[z] % 128);
					p++;
					buffer[p] = (byte) (levelBubbleY[z] / 128);
					p++;
					buffer[p] = (byte) (levelBubbleY[z] % 128);
					p++;
					buffer[p] = (byte) levelBubbleType[z];
					p++;
					buffer[p] = (byte) levelBubbleColumn[z];
					p++;
				}
				// Replaces record 1 in place rather than adding a record.
				rs.setRecord(1, buffer, 0, buffer.length);
			}
		} catch (Exception ex) {
			System.out.println("Fehler beim RecordStore-Bearbeiten.");
		} finally {
			// Runs after a load, a save or a failure alike; rs is closed and dropped before gc.
			try {
				rs.closeRecordStore();
				rs = null;
				System.gc();
			} catch (Exception ex) {
				System.out.println("Fehler beim RecordStore-Schließen.");
			}
		}
	}

	public void start() {
		gameThread = new Thread(this);
		gameThread.start();
	}

	public void run() {
		// serviceRepaints waits for the pending paint, so each frame's paint finishes before the
		// next update; paint itself changes state on the intro screen, which depends on this
		// order.
		while (!quitFlag) {
			update();
			repaint();
			this.serviceRepaints();
			try {
				Thread.sleep(frameDelay);
			} catch (Exception e) {
			}
		}
		if (quitFlag) {
			// Once quit is requested the loop ends and the MIDlet is destroyed from this thread.
			midlet.destroyApp(false);
		}
	}

	public void quit() {
		quitFlag = true;
	}

	/**
	 * Trägt den Score in die Highscores der Schwierigkeit ein und wechselt zur Namenseingabe oder ins Hauptmenü.
	 */
	private void saveScore() {
		boolean highscore = false;
		rankSlot = 99;
		// Only scores strictly above the third place enter; ties don't. Example: a table of 500,
		// 300, 100 and a score of 400 gives rankSlot 3, then 2, but not 1, so 300 and its name
		// move to third and 400 takes second.
		if (score > highScores[difficulty - 1][2]) {
			highscore = true;
			rankSlot = 3;
			if (score > highScores[difficulty - 1][1]) {
				rankSlot = 2;
			}
			if (score > highScores[difficulty - 1][0]) {
				rankSlot = 1; // beste
			}
			// The new entry's name is not set here; setScreen(12) fills it with 'A's for editing.
			if (rankSlot == 3) {
				highScores[difficulty - 1][2] = score;
			}
			if (rankSlot == 2) {
				highScores[difficulty - 1][2] = highScores[difficulty - 1][1];
				for (int a = 0; a < nameLength; a++) {
					nameLetters[difficulty - 1][2][a] = nameLetters[difficulty - 1][1][a];
				}
				highScores[difficulty - 1][1] = score;
			}
			if (rankSlot == 1) {
				highScores[difficulty - 1][2] = highScores[difficulty - 1][1];
				for (int a = 0; a < nameLength; a++) {
					nameLetters[difficulty - 1][2][a] = nameLetters[difficulty - 1][1][a];
				}
				highScores[difficulty - 1][1] = highScores[difficulty - 1][0];
				for (int a = 0; a < nameLength; a++) {
					nameLetters[difficulty - 1][1][a] = nameLetters[difficulty - 1][0][a];
				}
				highScores[difficulty - 1][0] = score;
			}
		}
		levelOver = false;

		if (highscore) {
			setScreen(12);
		} // Namenseingabe
		else {
			setScreen(2);
			repaintNeeded = true;
		} // Hauptmenü
	}

	private void handleKeyAction() {
		// Called for the centre key, '5' and the left soft key; in menus the highlighted item
		// becomes the command updateMenu runs this frame.
		if (state > 1) {
			menuCommand = menuSelection;
		}
		if (state == 12) {
			confirmPressed = 1;
		}
		if (state == 8) {
			fireRequested = 1;
		}
		if (state == 1) {
			fireRequested = 1;
			// After game over the timer keeps falling to -10, so timer < -8 means at least nine
			// frames have passed before a key leaves the board.
			if (levelOver && timer < -8) {
				saveScore();
				repaintNeeded = true;
			}
		}
	}

	/** 
	 * Wertet die zuletzt gedrückte Taste aus (Nokia-Keycodes: -1 hoch, -2 runter, -3 links, -4 rechts, -5 Fire,
	 * -6/-7 Soft-Keys).
	 */
	public void processInput() {
		hasInput = 0;
		// pendingKey is cleared at the end of this method, so a press acts on one frame only;
		// holding a key doesn't repeat unless keyPressed arrives again.
		if (pendingKey != 0) {
			hasInput = 1;
			if (state != 1) {
				repaintNeeded = true;
			}
			keyLeft = 0;
			keyRight = 0;
			keyUp = 0;
			keyDown = 0;
			fireRequested = 0;
			// The codes are the MIDP game actions LEFT, RIGHT, DOWN and UP, the keypad keys 4, 6,
			// 8 and 2, and the Nokia arrow codes.
			if (pendingKey == 2 || pendingKey == 52 || pendingKey == -3) {
				keyLeft = 1;
			}
			if (pendingKey == 5 || pendingKey == 54 || pendingKey == -4) {
				keyRight = 1;
			}
			// In menus up and down move menuSelection right here; updateMenu clamps it to each
			// screen's range afterwards.
			if (pendingKey == 6 || pendingKey == 56 || pendingKey == -2) {
				keyDown = 1;
				if (state > 1) {
					menuSelection++;
				}
			}
			if (pendingKey == 1 || pendingKey == 50 || pendingKey == -1) {
				keyUp = 1;
				if (state > 1) {
					menuSelection--;
				}
			}
			if (pendingKey == 53 || pendingKey == -5 || pendingKey == -6) {
				handleKeyAction();
			}
			if (pendingKey == -7) {
				// Right soft key in the main menu with a paused game acts as the continue command.
				if (hasContinue && state == 2) {
					menuCommand = 1;
				}
				// In a calm running game it leaves for the main menu and marks the game as
				// resumable.
				if (!levelOver && !paused && state == 1 && keepRunning) {
					hasContinue = true;
					setScreen(2);
					repaintNeeded = true;
				} // zurück zum Hauptmenü
				// updateMenu sets keepRunning every menu frame, so on menu screens this key
				// becomes the back action.
				if (keepRunning) {
					confirmPressed = 1;
				}
				if (state == 1 && levelOver && timer < -8) {
					saveScore();
					repaintNeeded = true;
				}
			}
		}
		if (pendingKey == 0) {
			keyLeft = 0;
			keyRight = 0;
			keyUp = 0;
			keyDown = 0;
			fireRequested = 0;
			hasInput = 0;
		}
		pendingKey = 0;
	}

	public void keyPressed(int keyCode) {
		// Runs on the event thread and only records the code; the game thread acts on it in the
		// next processInput.
		pendingKey = keyCode;
		pendingAction = getGameAction(keyCode);
	}

	public void keyReleased(int keyCode) {
		pendingKey = 0;
		pendingAction = 0;
	}

	/**
	 * Wechselt zum angegebenen Bildschirm und setzt die Menüwerte zurück.
	 */
	private void setScreen(int screen) {
		// Every screen change resets selection, paging and pending commands, so the key press that
		// caused the change is not carried into the new screen.
		messageTimer = 0;
		confirmPressed = 0;
		fireRequested = 0;
		repaintNeeded = true;
		menuSelection = 1;
		scrollOffset = 0;
		pageDirection = 2;
		frameCount = 0;
		menuCommand = 0;
		hintX = 0;
		hintY = 0;
		selectedPage = 1;
		menuChoice = 1;
		// The main menu starts on item 2 and on item 1 only when there is a game to continue,
		// since item 1 is continue.
		if (screen == 2) {
			menuSelection = 2;
			if (hasContinue) {
				menuSelection = 1;
			}
		}
		if (screen == 10) { // Startbild
			introTimer = 0;
			introFlag = 0;
		}
		if (screen == 12) { // Namenseingabe
			cursorColumn = 0;
			selectedPage = difficulty;
			for (int a = 0; a < nameLength; a++) {
				// The name-entry screen needs rankSlot 1..3 and difficulty 1..3; the new entry
				// starts as eight 'A's.
				nameLetters[difficulty - 1][rankSlot - 1][a] = 'A';
			}
		}
		if (screen == 4) {
			menuSelection = 3;
		}
		if (screen == 13) {
			menuSelection = 1;
		}
		if (screen == 30) {
			menuSelection = 1;
		}
		// The difficulty screen opens with the layout for choice 1: six icons, five at y 120 with
		// x 24, 56, 88, 120, 152 and the sixth at x 88, y 155, one per colour used at level 1.
		if (screen == 8) {
			menuSelection = 3;
			menuChoice = 1;
			for (int i = 0; i < 10; i++) {
				menuIconState[i] = -1;
			}
			for (int i = 0; i < 6; i++) {
				menuIconState[i] = 1;
				if (i < 5) { // erste Zeile 5 Plätze
					menuIconY[i] = 120;
					menuIconX[i] = centerX - 2 * cellSize + i * cellSize;
				} else { // zweite Zeile
					menuIconY[i] = 155;
					menuIconX[i] = centerX - 0 * cellSize + (i - 5) * cellSize;
				}
			}
		}
		// difficulty is 0 before any game, so the page is clamped to 0.
		if (screen == 11) {
			selectedPage = difficulty - 1;
			if (selectedPage < 0) {
				selectedPage = 0;
			}
			for (int z = 0; z < 3; z++) {
				for (int z2 = 0; z2 < 3; z2++) {
					playerNames[z][z2] = "";
					for (int i = 0; i < nameLength; i++) {
						playerNames[z][z2] = playerNames[z][z2] + nameLetters[z][z2][i];
					}
					// A name of eight spaces is shown as strings[43] instead.
					if (playerNames[z][z2].equals("        ")) {
						playerNames[z][z2] = strings[43];
					}
				}
			}
		}
		// state changes last, after the screen-specific setup above.
		state = screen;
	}

	/** Fügt eine Bubble oberhalb des Spielfelds ein, von wo sie herunterfällt. */
	private void addBubble(int x, int y, int type, int column) {
		do {
			bubbleCount++;
		} while (bubbleType[bubbleCount] > -1 && bubbleCount < maxBubbles);
		bubbleType[bubbleCount] = type;
		bubbleX[bubbleCount] = x;
		// New bubbles start 34*7 = 238 pixels above the given y and are marked moving, so they
		// fall into place; e.g. the top row from buildLevel, y 14, starts at -224.
		bubbleY[bubbleCount] = y - (cellSize + 1) * (gridRows + 2);
		bubbleMoving[bubbleCount] = 1;
		bubbleMatched[bubbleCount] = 0;
		bubbleDX[bubbleCount] = 0;
		bubbleDY[bubbleCount] = 0;
		bubbleAnim[bubbleCount] = 0;
		bubbleColumn[bubbleCount] = column;
		// The column is counted when the bubble is created, so the refill sees it as filled before
		// the bubble lands.
		columnCounts[column]++;
	}

	private void addBubbleAt(int x, int y, int type, int column) {
		do {
			bubbleCount++;
		} while (bubbleType[bubbleCount] > -1 && bubbleCount < maxBubbles);
		bubbleType[bubbleCount] = type;
		bubbleX[bubbleCount] = x;
		// Placed exactly at the given position and not moving, as used to restore a saved board.
		bubbleY[bubbleCount] = y;
		bubbleMoving[bubbleCount] = 0;
		bubbleMatched[bubbleCount] = 0;
		bubbleDX[bubbleCount] = 0;
		bubbleDY[bubbleCount] = 0;
		bubbleColumn[bubbleCount] = column;
		columnCounts[column]++;
		bubbleAnim[bubbleCount] = 0;
	}

	private void showPopup(int x, int y, String msg) {
		do {
			popupCount++;
		} while (popupTimer[popupCount] > -1 && popupCount < maxPopups);
		// A timer of 5 keeps the score text visible for five frames while updateGame moves it up a
		// pixel per frame.
		popupTimer[popupCount] = 5;
		popupX[popupCount] = x;
		popupY[popupCount] = y;
		popupText[popupCount] = msg;
		messageActive = true;
	}

	private void addExplosion(int x, int y) {
		do {
			explosionCount++;
		} while (explosionFrame[explosionCount] > 0 && explosionCount < maxExplosions);
		// Frame 0 starts the six-picture animation; updateGame advances one picture per update and
		// frees the slot after frame 5.
		explosionFrame[explosionCount] = 0;
		explosionX[explosionCount] = x;
		explosionY[explosionCount] = y;
		explosionTimer[explosionCount] = 0;
	}

	private void addMenuItem(int x, int y, int target) {
		do {
			menuItemCount++;
		} while (menuItemTimer[menuItemCount] > 0 && menuItemCount < maxMenuItems);
		menuItemTimer[menuItemCount] = 0;
		menuItemX[menuItemCount] = x;
		menuItemY[menuItemCount] = y;
		menuItemSpeed[menuItemCount] = -4;
		menuItemTarget[menuItemCount] = target;
	}

	/**
	 * Liefert den nächsten Wert der Zufallstabelle, der nicht größer als indexMax ist, minus 1.
	 */
	private int nextRandom(int indexMax) {
		// Walks the table circularly over indexes 1..998, skipping entries above indexMax, and
		// returns the first accepted entry minus 1; e.g. with indexMax 6 and next entries 9 and 4
		// it skips 9 and returns 3. The position persists between calls, so any extra call shifts
		// all later results.
		int value;
		do {
			if (randomIndex < 998) {
				randomIndex++;
			} else {
				randomIndex = 1;
			}
			value = randomTable[randomIndex];
		} while (value > indexMax);
		return value - 1;
	}

	/**
	 * Two passes over every pair of slots. The first drops bubbles sharing a position; the second
	 * links each live bubble to bubbles at exact offsets of 34 pixels, so a bubble halfway through
	 * a swap gets no links. Callers relink after any position change before reading
	 * bubbleNeighbors.
	 */
	private void linkNeighbors() {
		// doppelt belegte Plätze entfernen
		for (int i = 0; i < maxBubbles; i++) {
			if (bubbleType[i] > -1) {
				for (int j = 0; j < maxBubbles; j++) {
					// When two live bubbles share a position, the one with the higher index is
					// dropped and its column count is reduced, which keeps columnCounts in step
					// with the board.
					if (bubbleType[j] > -1 && j != i && bubbleX[i] == bubbleX[j] && bubbleY[i] == bubbleY[j]) {
						if (i > j) {
							columnCounts[bubbleColumn[i]]--;
							resetBubble(i);
						} else {
							columnCounts[bubbleColumn[j]]--;
							resetBubble(j);
						}
					}
				}
			}
		}
		// dann verknüpfen
		for (int i = 0; i < maxBubbles; i++) {
			// All eight links are cleared first so indexes of freed slots don't survive.
			if (bubbleType[i] > -1) {
				bubbleNeighbors[i][dirDown] = -1;
				bubbleNeighbors[i][dirUp] = -1;
				bubbleNeighbors[i][dirLeft] = -1;
				bubbleNeighbors[i][dirRight] = -1;
				bubbleNeighbors[i][dirUpLeft] = -1;
				bubbleNeighbors[i][dirUpRight] = -1;
				bubbleNeighbors[i][dirDownLeft] = -1;
				bubbleNeighbors[i][dirDownRight] = -1;
				for (int j = 0; j < maxBubbles; j++) {
					if (bubbleType[j] > -1) {
						// Nachbarn liegen eine Zelle plus Abstand (34 Pixel) entfernt; y wächst nach unten.
						if (bubbleX[i] == bubbleX[j] && bubbleY[i] == bubbleY[j] - cellSize - cellGap) {
							bubbleNeighbors[i][dirDown] = j;
						}
						if (bubbleX[i] == bubbleX[j] && bubbleY[i] == bubbleY[j] + cellSize + cellGap) {
							bubbleNeighbors[i][dirUp] = j;
						}
						if (bubbleX[i] == bubbleX[j] - cellSize - cellGap && bubbleY[i] == bubbleY[j]) {
							bubbleNeighbors[i][dirRight] = j;
						}
						if (bubbleX[i] == bubbleX[j] + cellSize + cellGap && bubbleY[i] == bubbleY[j]) {
							bubbleNeighbors[i][dirLeft] = j;
						}
						// Diagonals: a bubble at x+34, y+34 is down-right, since y grows downward.
						if (bubbleX[i] == bubbleX[j] - cellSize - cellGap && bubbleY[i] == bubbleY[j] - cellSize - cellGap) {
							bubbleNeighbors[i][dirDownRight] = j;
						}
						if (bubbleX[i] == bubbleX[j] + cellSize + cellGap && bubbleY[i] == bubbleY[j] - cellSize - cellGap) {
							bubbleNeighbors[i][dirDownLeft] = j;
						}
						if (bubbleX[i] == bubbleX[j] - cellSize - cellGap && bubbleY[i] == bubbleY[j] + cellSize + cellGap) {
							bubbleNeighbors[i][dirUpRight] = j;
						}
						if (bubbleX[i] == bubbleX[j] + cellSize + cellGap && bubbleY[i] == bubbleY[j] + cellSize + cellGap) {
							bubbleNeighbors[i][dirUpLeft] = j;
						}
					}
				}
			}
		}
	}

	private void buildLevel(int newDifficulty, int types) {
		bubbleTypes = types;
		for (int i = 0; i < maxBubbles; i++) {
			resetBubble(i);
		}
		for (int x = 0; x < gridColumns; x++) {
			for (int y = 0; y < gridRows; y++) {
				// nextInt() % types lies in -(types-1)..types-1; negating folds it to 0..types-1,
				// e.g. 0..5 for six colours.
				int tmp = random.nextInt() % types;
				if (tmp < 0) {
					tmp = -tmp;
				}
				addBubble(x * (cellSize + cellGap) + bubbleHalf + gridMargin, (cellSize + cellGap) * y + gridTop, tmp, x);
			}
		}
		linkNeighbors();
		// All bubbles are shifted by the same 238 pixels, so their links already match the final
		// grid and lines can be re-rolled before anything lands.
		while (rerollMatches()) {
		}
		// The cursor stays off screen until updateGame puts it on slot 1 once the board is
		// playable.
		cursorX = -10;
		cursorY = -10;
		swapA = 1;
	}

	/** Baut das gespeicherte Spielfeld wieder auf. */
	private void rebuildLevel() {
		int types = bubbleTypes;
		for (int i = 0; i < maxBubbles; i++) {
			resetBubble(i);
		}
		for (int i2 = 0; i2 < gridColumns * gridRows; i2++) {
			// The result is dropped; the call only advances the shared table position.
			nextRandom(types);
			// All 25 saved entries are restored, not moving, at their saved pixel positions.
			addBubbleAt(levelBubbleX[i2], levelBubbleY[i2], levelBubbleType[i2], levelBubbleColumn[i2]);
		}
		linkNeighbors();
		while (rerollMatches()) {
		}
		cursorX = -10;
		cursorY = -10;
		swapA = 1;
	}

	/**
	 * Empties the board, effects and popups and rewinds the slot search counters to 0.
	 */
	private void clearAll() {
		bubbleCount = 0;
		popupCount = 0;
		for (int i = 0; i < maxBubbles; i++) {
			resetBubble(i);
		}
		for (int i = 0; i < maxMenuItems; i++) {
			clearMenuItem(i);
		}
		for (int i = 1; i < maxExplosions; i++) {
			clearExplosion(i);
		}
		for (int i = 1; i < maxPopups; i++) {
			clearPopup(i);
		}
	}

	/**
	 * Startet ein Level.
	 * 
	 * @param newDifficulty
	 *            Schwierigkeit 1..3; 99 setzt das laufende Spiel fort, 98 lädt den gespeicherten Spielstand
	 * @param newLevel
	 *            Nummer des Levels
	 * @param resetScore
	 *            1 setzt den Score auf 0
	 */
	private void startLevel(int newDifficulty, int newLevel, int resetScore) {
		keepRunning = false;
		idleCounter = 0;
		level = newLevel;
		hasContinue = false;
		flagI = true;
		rankSlot = 99;
		boolean loadLevel = true;
		swapsActive = 0;
		// 99 resumes the paused game: board, timer and score stay as they are and only state
		// becomes 1.
		if (newDifficulty == 99) {
			loadLevel = false;
		}
		// 98 restores the stored game; savedSelection is the level and savedLevel the difficulty.
		if (newDifficulty == 98) {
			loadLevel = false;
			clearAll();
			level = savedSelection;
			difficulty = savedLevel;
			remainingBubbles = savedBubbles;
			timer = savedTimer;
			score = savedScore;
			frameCount = 0;
			hasFinished = false;
			levelOver = false;
			paused = false;
			selectedA = -1;
			swapA = -1;
			swapB = -1;
			swapState = 0;
			swapTimer = 0;
			swapBackStep = 0;
			swapsActive = 0;
			for (int i3 = 0; i3 < 17; i3++) {
				columnCounts[i3] = 0;
			}
			// Colours grow by one every three levels from 6, 7 or 8 and stop at 10; e.g.
			// difficulty 2 at level 7 gives 7+2 = 9.
			if (difficulty == 1) {
				bubbleTypes = 6 + level / 3;
			}
			if (difficulty == 2) {
				bubbleTypes = 7 + level / 3;
			}
			if (difficulty == 3) {
				bubbleTypes = 8 + level / 3;
			}
			if (bubbleTypes > 10) {
				bubbleTypes = 10;
			}
			rebuildLevel();
			comboTimer = 0;
			dropTimer = 0;
			messageActive = false;
			showStatus(strings[11] + " " + remainingBubbles + " " + strings[12]);
		}
		if (loadLevel) {
			clearAll();
			difficulty = newDifficulty;
			// Level n needs 5n+20 pops: 25 at level 1, 45 at level 5.
			remainingBubbles = newLevel * 5 + 20;
			frameCount = 0;
			// Start time is 300 minus 20 per level with a floor of 200, so level 1 gets 280 and
			// every level from 5 on gets 200.
			timer = maxLevelTime / 2 - newLevel * 20;
			if (timer < maxLevelTime / 3) {
				timer = maxLevelTime / 3;
			}
			level = newLevel;
			hasFinished = false;
			levelOver = false;
			paused = false;
			selectedA = -1;
			swapA = -1;
			swapB = -1;
			swapState = 0;
			swapTimer = 0;
			swapBackStep = 0;
			menuDelay = 0;
			swapsActive = 0;
			for (int a = 0; a < 17; a++) {
				columnCounts[a] = 0;
			}
			if (newDifficulty == 1) {
				bubbleTypes = 6 + level / 3;
			}
			if (newDifficulty == 2) {
				bubbleTypes = 7 + level / 3;
			}
			if (newDifficulty == 3) {
				bubbleTypes = 8 + level / 3;
			}
			if (bubbleTypes > 10) {
				bubbleTypes = 10;
			}
			buildLevel(newDifficulty, bubbleTypes);
			comboTimer = 0;
			// Moving to the next level passes 0 so the score carries over; the difficulty screen
			// passes 1.
			if (resetScore == 1) {
				score = 0;
			}
			messageActive = false;
			dropTimer = 0;
			// The ready picture and level text show for 20 frames before play starts.
			readyTimer = 20;
		}
		// state is set directly, not through setScreen, so menu fields keep their values.
		state = 1;
	}

	/** Menüsteuerung aller Bildschirme außer dem Spiel. */
	private void updateMenu() {
		// Set every menu frame so the right soft key counts as back in processInput.
		keepRunning = true;
		if (hintTimer > 0) {
			hintTimer--;
			repaintNeeded = true;
		}
		if (menuSelection < 1) {
			menuSelection = 1;
		}
		if (state == 2) {
			// While the title picture shows, commands are dropped, so the first key only reveals
			// the menu.
			if (gameState == 1) {
				menuCommand = 0;
			}
			if (hasInput == 1 && gameState == 1) {
				gameState = 2;
			}
			// titleDelay starts at 50 and stays there; the intro screen sets it to 0 when music is
			// on, and two frames later the title music starts once.
			if (titleDelay < 5) {
				titleDelay++;
			}
			if (titleDelay == 2) {
				musicPlayer.play("/title.mid", 127);
			}
			if (menuSelection > 5) {
				menuSelection = 5;
			}
			if (!hasContinue && menuSelection < 2) {
				menuSelection = 2;
			}
			// Items: 1 continue, 2 difficulty screen, 3 load the stored game, 4 options, 5 store
			// any running game and quit.
			if (menuCommand == 1) {
				flagD = true;
				if (hasContinue) {
					startLevel(99, level, 0);
				}
			}
			if (menuCommand == 2) {
				flagD = true;
				setScreen(8);
			}
			if (menuCommand == 3) {
				flagD = true;
				// savedSelection is the stored level, so 0 means nothing is stored and a hint
				// shows for 10 frames.
				if (savedSelection > 0) {
					startLevel(98, savedSelection, 0);
				} else {
					hintTimer = 10;
					repaintNeeded = true;
				}
			}
			if (menuCommand == 4) {
				flagD = true;
				setScreen(5);
			}
			if (menuCommand == 5) {
				// The running game is copied into the saved fields before the record is written;
				// without one, the earlier saved game is written back as it was.
				if (hasContinue) {
					savedLevel = difficulty;
					savedSelection = level;
					savedScore = score;
					savedTimer = timer;
					savedBubbles = remainingBubbles;
					// Only live bubbles are kept, in index order, as the saved board.
					int z = 0;
					for (int i = 0; i < maxBubbles; i++) {
						if (bubbleType[i] > -1) {
							levelBubbleX[z] = bubbleX[i];
							levelBubbleY[z] = bubbleY[i];
							levelBubbleType[z] = bubbleType[i];
							levelBubbleColumn[z] = bubbleColumn[i];
							z++;
						}
					}
				}
				// Written even with no running game, which also stores the current settings.
				loadSaveRecord(2);
				quitFlag = true;
			}
		}
		if (state == 4) {
			menuCommand = 0;
			if (keyLeft == 1) {
				pageDirection = 1;
				menuCommand = 1;
				keyLeft = 0;
			}
			if (keyRight == 1) {
				pageDirection = 2;
				menuCommand = 2;
				keyRight = 0;
			}
			// Help pages run 1..9.
			if (menuCommand == 1 && selectedPage > 1) {
				selectedPage--;
			}
			if (confirmPressed == 1) {
				flagD = true;
				setScreen(2);
			}
			if (menuCommand == 2 && selectedPage < 9) {
				selectedPage++;
			}
		}
		if (state == 5) {
			if (menuSelection > 6) {
				menuSelection = 6;
			}
			if (menuCommand == 1) {
				musicOn = !musicOn;
				menuCommand = 0;
				if (!musicOn) {
					musicPlayer.play(null, 0);
				} else {
					musicPlayer.play("/title.mid", 127);
				}
			}
			if (menuCommand == 2) {
				backgroundOn = !backgroundOn;
				menuCommand = 0;
			}
			if (menuCommand == 3) {
				// Negation swaps -1 and 1, and the texts reload at once.
				language = -language;
				loadLanguage(language);
				menuCommand = 0;
			}
			if (menuCommand == 4) {
				flagD = true;
				setScreen(11);
			}
			if (menuCommand == 5) {
				flagD = true;
				loadHelp(language);
				setScreen(4);
			}
			if (menuCommand == 6) {
				flagD = true;
				setScreen(9);
			}
			// Leaving the options writes the settings to the record.
			if (confirmPressed == 1) {
				if (!musicOn) {
					flagD = true;
				}
				loadSaveRecord(2);
				setScreen(2);
			}
		}
		// Repainted every frame because the icons blink.
		if (state == 8) {
			repaintNeeded = true;
			menuCommand = 0;
			boolean layoutChanged = false;
			if (keyLeft == 1) {
				pageDirection = 1;
				menuCommand = 1;
				keyLeft = 0;
				layoutChanged = true;
			}
			if (keyRight == 1) {
				pageDirection = 2;
				menuCommand = 2;
				keyRight = 0;
				layoutChanged = true;
			}
			if (menuCommand == 1 && menuChoice > 1) {
				menuChoice--;
			}
			if (menuCommand == 2 && menuChoice < 3) {
				menuChoice++;
			}
			// Fire starts level 1 of the chosen difficulty with a reset score.
			if (fireRequested == 1) {
				startLevel(menuChoice, 1, 1);
			}
			if (confirmPressed == 1) {
				flagD = true;
				setScreen(2);
			}
			// The icon count follows the colours at level 1: 6, 7 or 8. For 7 the second row x
			// values are 88-32+16 = 72 and 104; for 8 they are 56, 88 and 120.
			if (layoutChanged) {
				for (int i = 0; i < 10; i++) {
					menuIconState[i] = -1;
				}
				if (menuChoice == 1) {
					for (int i = 0; i < 6; i++) {
						menuIconState[i] = 1;
						if (i < 5) {
							menuIconY[i] = 120;
							menuIconX[i] = centerX - 2 * cellSize + i * cellSize;
						} else {
							menuIconY[i] = 155;
							menuIconX[i] = centerX - 0 * cellSize + (i - 5) * cellSize;
						}
					}
				}
				if (menuChoice == 2) {
					for (int i = 0; i < 7; i++) {
						menuIconState[i] = 1;
						if (i < 5) {
							menuIconY[i] = 120;
							menuIconX[i] = centerX - 2 * cellSize + i * cellSize;
						} else {
							menuIconY[i] = 155;
							menuIconX[i] = centerX - 1 * cellSize + (i - 5) * cellSize + bubbleHalf;
						}
					}
				}
				if (menuChoice == 3) {
					for (int i = 0; i < 8; i++) {
						menuIconState[i] = 1;
						if (i < 5) {
							menuIconY[i] = 120;
							menuIconX[i] = centerX - 2 * cellSize + i * cellSize;
						} else {
							menuIconY[i] = 155;
							menuIconX[i] = centerX - 1 * cellSize + (i - 5) * cellSize;
						}
					}
				}
			}
			// zufälliges Aufblinken der Bubbles
			for (int i = 0; i < 10; i++) {
				// When nextRandom(10) returns 1 an icon is set to 4 and counted down at once, so
				// it shows its highlighted picture for three frames (3, 2, 1).
				if (menuIconState[i] > -1) {
					if (nextRandom(10) == 1) {
						menuIconState[i] = 4;
					}
					if (menuIconState[i] > 0) {
						menuIconState[i]--;
					}
				}
			}
		}
		if (state == 9) {
			menuSelection = 1;
			if (confirmPressed == 1) {
				flagD = true;
				setScreen(2);
			}
		}
		if (state == 10) {
			menuSelection = 0;
		}
		if (state == 11) {
			if (confirmPressed == 1) {
				flagD = true;
				setScreen(2);
			}
			menuCommand = 0;
			if (keyLeft == 1) {
				pageDirection = 1;
				menuCommand = 1;
				keyLeft = 0;
			}
			if (keyRight == 1) {
				pageDirection = 2;
				menuCommand = 2;
				keyRight = 0;
			}
			// High-score pages are the difficulties 0..2.
			if (menuCommand == 1 && selectedPage > 0) {
				selectedPage--;
			}
			if (menuCommand == 2 && selectedPage < 2) {
				selectedPage++;
			}
		}
		if (state == 12) {
			if (keyLeft == 1 && cursorColumn > 0) {
				cursorColumn--;
				keyLeft = 0;
			}
			if (keyRight == 1 && cursorColumn < nameLength - 1) {
				cursorColumn++;
				keyRight = 0;
			}
			// Up turns a space into 'A' and steps letters up to 'Z', where it stops; down steps
			// back to 'A' and then to space, which stays.
			if (keyUp == 1) {
				keyUp = 0;
				if (nameLetters[difficulty - 1][rankSlot - 1][cursorColumn] == ' ') {
					nameLetters[difficulty - 1][rankSlot - 1][cursorColumn] = 'A';
				} else if (nameLetters[difficulty - 1][rankSlot - 1][cursorColumn] < 'Z') {
					nameLetters[difficulty - 1][rankSlot - 1][cursorColumn]++;
				}
			}
			if (keyDown == 1) {
				keyDown = 0;
				if (nameLetters[difficulty - 1][rankSlot - 1][cursorColumn] == ' ') {
					nameLetters[difficulty - 1][rankSlot - 1][cursorColumn] = ' ';
				} else if (nameLetters[difficulty - 1][rankSlot - 1][cursorColumn] == 'A') {
					nameLetters[difficulty - 1][rankSlot - 1][cursorColumn] = ' ';
				} else {
					nameLetters[difficulty - 1][rankSlot - 1][cursorColumn]--;
				}
			}
			// Confirming stores the name and shows the high-score table.
			if (confirmPressed == 1) {
				flagD = true;
				loadSaveRecord(2);
				setScreen(11);
				repaintNeeded = true;
			}
		}
		// The chosen language is written to the record at once.
		if (state == 13) {
			if (menuSelection > 2) {
				menuSelection = 2;
			}
			if (menuCommand == 1) {
				language = -1;
				loadLanguage(language);
				loadSaveRecord(2);
				repaintNeeded = true;
				setScreen(30);
			}
			if (menuCommand == 2) {
				language = 1;
				loadLanguage(language);
				loadSaveRecord(2);
				repaintNeeded = true;
				setScreen(30);
			}
		}
		if (state == 30) {
			if (menuSelection > 2) {
				menuSelection = 2;
			}
			if (menuCommand == 1) {
				musicOn = true;
				repaintNeeded = true;
				setScreen(10);
			}
			if (menuCommand == 2) {
				musicOn = false;
				repaintNeeded = true;
				setScreen(10);
			}
		}
		// Commands are cleared at the end so each acts for one frame.
		menuCommand = 0;
	}

	private void clearMatchFlags() {
		for (int i = 0; i < maxBubbles; i++) {
			if (bubbleType[i] > -1) {
				bubbleMatched[i] = 0;
			}
		}
	}

	/** Sucht Dreierreihen, lässt sie platzen und vergibt Punkte; liefert true, wenn ein Match gefunden wurde. */
	private boolean findMatches() {
		clearMatchFlags();
		boolean matchFoundEvent = false;

		// Each resting bubble is tested as the middle of four lines (horizontal, vertical, two
		// diagonals); three equal types flag all three. A run of four has two middles, so all four
		// are flagged, and extras match too when three of one kind line up.
		for (int i = 0; i < maxBubbles; i++) {
			if (bubbleType[i] <= -1 || bubbleMoving[i] != 0) {
				continue;
			}
			if (bubbleNeighbors[i][dirLeft] > -1 && bubbleNeighbors[i][dirRight] > -1 && bubbleMoving[bubbleNeighbors[i][dirLeft]] == 0
					&& bubbleMoving[bubbleNeighbors[i][dirRight]] == 0 && bubbleType[i] == bubbleType[bubbleNeighbors[i][dirLeft]]
					&& bubbleType[i] == bubbleType[bubbleNeighbors[i][dirRight]]) {
				bubbleMatched[i] = 1;
				bubbleMatched[bubbleNeighbors[i][dirLeft]] = 1;
				bubbleMatched[bubbleNeighbors[i][dirRight]] = 1;
				matchFoundEvent = true;
			}
			if (bubbleNeighbors[i][dirUp] > -1 && bubbleNeighbors[i][dirDown] > -1 && bubbleMoving[bubbleNeighbors[i][dirUp]] == 0
					&& bubbleMoving[bubbleNeighbors[i][dirDown]] == 0 && bubbleType[i] == bubbleType[bubbleNeighbors[i][dirUp]]
					&& bubbleType[i] == bubbleType[bubbleNeighbors[i][dirDown]]) {
				bubbleMatched[i] = 1;
				bubbleMatched[bubbleNeighbors[i][dirUp]] = 1;
				bubbleMatched[bubbleNeighbors[i][dirDown]] = 1;
				matchFoundEvent = true;
			}
			if (bubbleNeighbors[i][dirUpLeft] > -1 && bubbleNeighbors[i][dirDownRight] > -1 && bubbleMoving[bubbleNeighbors[i][dirUpLeft]] == 0
					&& bubbleMoving[bubbleNeighbors[i][dirDownRight]] == 0 && bubbleType[i] == bubbleType[bubbleNeighbors[i][dirUpLeft]]
					&& bubbleType[i] == bubbleType[bubbleNeighbors[i][dirDownRight]]) {
				bubbleMatched[i] = 1;
				bubbleMatched[bubbleNeighbors[i][dirUpLeft]] = 1;
				bubbleMatched[bubbleNeighbors[i][dirDownRight]] = 1;
				matchFoundEvent = true;
			}
			if (bubbleNeighbors[i][dirUpRight] > -1 && bubbleNeighbors[i][dirDownLeft] > -1 && bubbleMoving[bubbleNeighbors[i][dirUpRight]] == 0
					&& bubbleMoving[bubbleNeighbors[i][dirDownLeft]] == 0 && bubbleType[i] == bubbleType[bubbleNeighbors[i][dirUpRight]]
					&& bubbleType[i] == bubbleType[bubbleNeighbors[i][dirDownLeft]]) {
				bubbleMatched[i] = 1;
				bubbleMatched[bubbleNeighbors[i][dirUpRight]] = 1;
				bubbleMatched[bubbleNeighbors[i][dirDownLeft]] = 1;
				matchFoundEvent = true;
			}
		}
		if (matchFoundEvent) {
			for (int i = 0; i < maxBubbles; i++) {
				if (bubbleType[i] > -1) {
					if (bubbleMatched[i] > 0) {
						// matchStreak is reset on fire by updateGame and raised after each
						// matching pass; e.g. a second chain of three flagged bubbles gives 3*20 =
						// 60 points.
						int rMul = 10;
						// A streak of 0 gives 10 points per bubble, 1 gives 20, 2 gives 30, 3
						// gives 40, 4 gives 50, 5 gives 60, and 6 or more gives 10 again.
						if (matchStreak == 1) {
							rMul = 20;
						}
						if (matchStreak == 2) {
							rMul = 30;
						}
						if (matchStreak == 3) {
							rMul = 40;
						}
						if (matchStreak == 4) {
							rMul = 50;
						}
						if (matchStreak == 5) {
							rMul = 60;
						}
						showPopup(bubbleX[i], bubbleY[i], "" + rMul);
						score += rMul;
						columnCounts[bubbleColumn[i]]--;
						remainingBubbles--;
						addExplosion(bubbleX[i], bubbleY[i]);
						resetBubble(i);
						// Each removed bubble adds 10 ticks up to the cap of 600, except after
						// game over.
						if (!levelOver) {
							timer += maxLevelTime / 60;
						}
						if (timer > maxLevelTime) {
							timer = maxLevelTime;
						}
					}
					if (remainingBubbles > 0) {
						showStatus(strings[11] + " " + remainingBubbles + " " + strings[12]);
					}
					// Freezes falling for five frames so explosions and popups play first.
					idleCounter = 5;
				}
			}
		}
		// Velocities are zeroed so no swap keeps moving after a match.
		if (matchFoundEvent) {
			for (int a = 0; a < maxBubbles; a++) {
				if (bubbleType[a] > -1) {
					bubbleDX[a] = 0;
					bubbleDY[a] = 0;
				}
			}
		}
		if (matchFoundEvent) {
			matchStreak++;
		}
		// Tausch mit Match: Tausch-Modus auflösen
		if (swapTimer > 0 && matchFoundEvent) {
			// A swap that produced a line ends here: both bubbles stop and the selection resets.
			bubbleDX[swapA] = 0;
			bubbleDY[swapA] = 0;
			bubbleDX[swapB] = 0;
			bubbleDY[swapB] = 0;
			swapTimer = 0;
			swapState = 1;
			swapB = -1;
			swapA = -1;
		}
		// Tausch ohne Match: zurücktauschen
		if (!matchFoundEvent && swapTimer == 999) {
			// swapTimer 999 means animateSwap finished the 34-pixel move; without a line the
			// velocities reverse and animateSwapBack returns both bubbles.
			swapBackStep = 1;
			swapTimer = 0;
			bubbleDX[swapA] = -bubbleDX[swapA];
			bubbleDY[swapA] = -bubbleDY[swapA];
			bubbleDX[swapB] = -bubbleDX[swapB];
			bubbleDY[swapB] = -bubbleDY[swapB];
		}
		return matchFoundEvent;
	}

	/** Würfelt Bubbles neu aus, solange beim Aufbau schon Dreierreihen bestehen. */
	private boolean rerollMatches() {
		// Unlike findMatches it ignores the moving flag, since during buildLevel every bubble is
		// still falling.
		boolean result = false;
		for (int i = 0; i < maxBubbles; i++) {
			if (bubbleType[i] > -1) {
				if (bubbleNeighbors[i][dirLeft] > -1 && bubbleNeighbors[i][dirRight] > -1
						&& bubbleType[i] == bubbleType[bubbleNeighbors[i][dirLeft]]
						&& bubbleType[i] == bubbleType[bubbleNeighbors[i][dirRight]]) {
					result = true;
				}
				if (bubbleNeighbors[i][dirUp] > -1 && bubbleNeighbors[i][dirDown] > -1
						&& bubbleType[i] == bubbleType[bubbleNeighbors[i][dirUp]]
						&& bubbleType[i] == bubbleType[bubbleNeighbors[i][dirDown]]) {
					result = true;
				}
				if (bubbleNeighbors[i][dirUpLeft] > -1 && bubbleNeighbors[i][dirDownRight] > -1
						&& bubbleType[i] == bubbleType[bubbleNeighbors[i][dirUpLeft]]
						&& bubbleType[i] == bubbleType[bubbleNeighbors[i][dirDownRight]]) {
					result = true;
				}
				if (bubbleNeighbors[i][dirUpRight] > -1 && bubbleNeighbors[i][dirDownLeft] > -1
						&& bubbleType[i] == bubbleType[bubbleNeighbors[i][dirUpRight]]
						&& bubbleType[i] == bubbleType[bubbleNeighbors[i][dirDownLeft]]) {
					result = true;
				}
				// result stays true for the rest of the pass, so from the first line found onward
				// every live bubble in slot order gets a new type from nextRandom; callers repeat
				// passes until one finds no line.
				if (result) {
					bubbleType[i] = nextRandom(bubbleTypes);
				}
			}
		}
		return result;
	}

	private void animateSwap() {
		// swapTimer 999 is the finished marker that findMatches waits for.
		if (swapTimer > 0 && swapTimer != 999) {
			// Each call moves both bubbles one pixel and updateGame calls four times per frame;
			// timer values 1..34 give 34 moves, the full pitch, in about nine frames.
			if (swapTimer < cellSize + cellGap + 1) {
				swapTimer++;
				bubbleX[swapA] += bubbleDX[swapA];
				bubbleY[swapA] += bubbleDY[swapA];
				bubbleX[swapB] += bubbleDX[swapB];
				bubbleY[swapB] += bubbleDY[swapB];
				keepRunning = false;
			} else {
				// Columns are exchanged so bubbleColumn follows the new x; the column counts stay
				// right since each column gives and takes one bubble.
				int column = bubbleColumn[swapA];
				bubbleColumn[swapA] = bubbleColumn[swapB];
				bubbleColumn[swapB] = column;
				swapTimer = 999;
				linkNeighbors();
			}
		}
	}

	private void animateSwapBack() {
		// Uses the reversed velocities from findMatches for the same 34 moves, then clears the
		// swap.
		if (swapBackStep > 0) {
			if (swapBackStep < cellSize + cellGap + 1) {
				swapBackStep++;
				bubbleX[swapA] += bubbleDX[swapA];
				bubbleY[swapA] += bubbleDY[swapA];
				bubbleX[swapB] += bubbleDX[swapB];
				bubbleY[swapB] += bubbleDY[swapB];
				keepRunning = false;
			} else {
				// The column swap is undone together with the positions, so columnCounts still
				// matches each bubble's column.
				int column = bubbleColumn[swapA];
				bubbleColumn[swapA] = bubbleColumn[swapB];
				bubbleColumn[swapB] = column;
				bubbleDX[swapA] = 0;
				bubbleDY[swapA] = 0;
				bubbleDX[swapB] = 0;
				bubbleDY[swapB] = 0;
				swapTimer = 0;
				swapBackStep = 0;
				swapState = 1;
				swapB = -1;
				linkNeighbors();
			}
		}
	}

	/** Lässt eine Bubble platzen und gibt 10 Punkte. */
	private void popBubble(int idx) {
		// Free slots and -1 are ignored, so triggerBonus can pop a slot already cleared without
		// effect.
		if (idx > -1 && bubbleType[idx] > -1) {
			showPopup(bubbleX[idx], bubbleY[idx], "10");
			score += 10;
			// Colours and the bomb (10) reduce the remaining count; the clock, go, joker and chest
			// (11..14) don't.
			if (bubbleType[idx] <= 10) {
				remainingBubbles--;
				showStatus(strings[11] + " " + remainingBubbles + " " + strings[12]);
			}
			addExplosion(bubbleX[idx], bubbleY[idx]);
			columnCounts[bubbleColumn[idx]]--;
			resetBubble(idx);
		}
	}

	/** Löst ein Extra aus; liefert dessen Typ oder 0 bei einer normalen Bubble. */
	private int triggerBonus(int idx) {
		int result = 0;
		if (bubbleType[idx] == 10) { // Bombe: alle Nachbarn platzen
			result = 10;
			// Links are rebuilt first so the eight neighbours reflect the current board.
			linkNeighbors();
			int u = bubbleNeighbors[idx][dirUp];
			if (u > -1) {
				popBubble(u);
			}
			int d = bubbleNeighbors[idx][dirDown];
			if (d > -1) {
				popBubble(d);
			}
			int l = bubbleNeighbors[idx][dirLeft];
			if (l > -1) {
				popBubble(l);
			}
			int r = bubbleNeighbors[idx][dirRight];
			if (r > -1) {
				popBubble(r);
			}
			int ul = bubbleNeighbors[idx][dirUpLeft];
			if (ul > -1) {
				popBubble(ul);
			}
			int ur = bubbleNeighbors[idx][dirUpRight];
			if (ur > -1) {
				popBubble(ur);
			}
			int dl = bubbleNeighbors[idx][dirDownLeft];
			if (dl > -1) {
				popBubble(dl);
			}
			int dr = bubbleNeighbors[idx][dirDownRight];
			if (dr > -1) {
				popBubble(dr);
			}
		}
		if (bubbleType[idx] == 11) { // Uhr: Zeit auffüllen
			result = 11;
			timer = maxLevelTime;
			showStatus(strings[16]);
		}
		// The pop loop also clears idx itself, so the final popBubble(idx) finds a free slot and
		// does nothing.
		if (bubbleType[idx] == 12) { // Go: Level beenden
			result = 12;
			dropTimer = 17;
			for (int z = 0; z < maxBubbles; z++) {
				if (bubbleType[z] > -1) {
					popBubble(z);
				}
			}
			showStatus(strings[17]);
		}
		// For 100 frames every fire pops the bubble under the cursor.
		if (bubbleType[idx] == 13) { // Joker
			result = 13;
			showStatus(strings[18]);
			messageTimer = 100;
			comboTimer = 100;
		}
		if (bubbleType[idx] == 14) { // Schatztruhe: zufälliges Extra
			result = 14;
			// 0..2 after folding the sign; 0 acts like the clock, 1 like Go, 2 like the joker.
			int s = random.nextInt() % 3;
			if (s < 0) {
				s = -s;
			}
			if (s == 0) {
				timer = maxLevelTime;
				showStatus(strings[16]);
			}
			if (s == 1) {
				dropTimer = 17;
				for (int z = 0; z < maxBubbles; z++) {
					if (bubbleType[z] > -1) {
						popBubble(z);
					}
				}
				showStatus(strings[17]);
			}
			if (s == 2) {
				showStatus(strings[18]);
				messageTimer = 100;
				comboTimer = 100;
			}
		}
		// Any extra is used up; a plain colour returns 0 and stays, which lets updateGame treat
		// the press as a swap selection.
		if (result > 0) {
			popBubble(idx);
		}
		return result;
	}

	/**
	 * True when bubble tmp has a same-type neighbour in a direction other than tmp2; skipping tmp2
	 * leaves out the partner checkStuck already counted.
	 */
	private boolean hasSameNeighbor(int tmp, int tmp2) {
		boolean r2 = false;
		for (int d1 = 0; d1 < 8; d1++) {
			if (d1 != tmp2 && bubbleNeighbors[tmp][d1] > -1 && bubbleType[tmp] == bubbleType[bubbleNeighbors[tmp][d1]]) {
				r2 = true;
			}
		}
		return r2;
	}

	/**
	 * Looks at the bubble on the far side of tmp from direction tmp2 and returns false when it has
	 * a neighbour of tmp's type; direction tmp2 is skipped because from that bubble it points back
	 * at tmp. Returns true when no such bubble exists.
	 */
	private boolean isIsolated(int tmp, int tmp2) {
		boolean no_opposite_neighbor = true;
		int tmp3 = -1;
		// Starts at 1 (dirDown), but each of the eight directions overwrites it below.
		int tmp4 = 1;
		if (tmp2 == dirLeft) {
			tmp4 = dirRight;
		}
		if (tmp2 == dirRight) {
			tmp4 = dirLeft;
		}
		if (tmp2 == dirUp) {
			tmp4 = dirDown;
		}
		if (tmp2 == dirDown) {
			tmp4 = dirUp;
		}
		if (tmp2 == dirUpLeft) {
			tmp4 = dirDownRight;
		}
		if (tmp2 == dirUpRight) {
			tmp4 = dirDownLeft;
		}
		if (tmp2 == dirDownRight) {
			tmp4 = dirUpLeft;
		}
		if (tmp2 == dirDownLeft) {
			tmp4 = dirUpRight;
		}
		if (bubbleNeighbors[tmp][tmp4] > -1) {
			tmp3 = bubbleNeighbors[tmp][tmp4];
		}
		if (tmp3 > -1) {
			boolean oppositeNeighborHasSameNeighbor = false;
			for (int d2 = 0; d2 < 8; d2++) {
				if (d2 != tmp2 && bubbleNeighbors[tmp3][d2] > -1 && bubbleType[tmp] == bubbleType[bubbleNeighbors[tmp3][d2]]) {
					oppositeNeighborHasSameNeighbor = true;
				}
			}
			if (oppositeNeighborHasSameNeighbor) {
				no_opposite_neighbor = false;
			}
			return no_opposite_neighbor;
		}
		return no_opposite_neighbor;
	}

	/**
	 * Prüft, ob kein Zug mehr möglich ist.
	 */
	private boolean checkStuck() {
		// Scans every adjacent pair of equal type whose partner isn't moving; a pair counts as a
		// possible move when hasSameNeighbor or a negated isIsolated holds. The result stays true
		// only when no pair counts.
		boolean b1 = true;
		for (int b = 0; b < maxBubbles; b++) {
			if (bubbleType[b] > -1) {
				for (int d1 = 0; d1 < 8; d1++) {
					if (bubbleNeighbors[b][d1] > -1 && bubbleMoving[bubbleNeighbors[b][d1]] == 0
							&& bubbleType[b] == bubbleType[bubbleNeighbors[b][d1]] && (hasSameNeighbor(b, d1) || !isIsolated(b, d1))) {
						b1 = false;
					}
				}
			}
		}
		return b1;
	}

	/**
	 * Ein Frame der Spiellogik.
	 */
	private void updateGame() {
		// Slot search counters restart from 0 each frame, so new bubbles, popups and effects fill
		// the lowest free slots from 1 upward.
		bubbleCount = 0;
		popupCount = 0;
		explosionCount = 0;
		menuItemCount = 0;
		matchCounter = 0;
		// keepRunning ends the frame true only when nothing moves; each animation below sets it
		// false, and processInput uses it to allow leaving for the menu.
		keepRunning = false;
		if (readyTimer > 0) {
			readyTimer--;
		}
		// Nothing below, the clock included, runs until the ready countdown ends.
		if (readyTimer == 0) {
			if (!levelOver && !paused) {
				if (idleCounter > 0) {
					idleCounter--;
				}
				// alle Bubbles aufgelöst: Level geschafft
				if (remainingBubbles <= 0 && dropTimer == 0) {
					// Level cleared: the rest of the board pops, adding to the score, and 17
					// frames later the next level starts.
					dropTimer = 17;
					for (int i = 0; i < maxBubbles; i++) {
						if (bubbleType[i] > -1) {
							popBubble(i);
						}
					}
					showStatus(strings[19]);
				}
				// While the joker runs its status is forced each frame with a short timer, so it
				// vanishes when the joker ends.
				if (comboTimer > 0) {
					comboTimer--;
					showStatus(strings[18]);
					messageTimer = 2;
				}
				if (dropTimer > 0) {
					dropTimer--;
					cursorX = -40;
					cursorY = -40;
					swapA = -1;
					swapB = -1;
					keepRunning = false;
					if (dropTimer == 0) {
						startLevel(difficulty, level + 1, 0);
					}
				}
				if (swapState > 0 && dropTimer == 0) {
					keepRunning = true;
					// kein Zug mehr möglich: zufällige Bubbles werden zu Go-Extras
					if (frameCount % 50 == 0 && checkStuck()) {
						// Checked every 50 frames; nextInt() % 20 == 1 holds for about one value
						// in 40, so on a stuck board roughly one bubble in 40 turns into a Go
						// extra per check.
						for (int i = 0; i < maxBubbles; i++) {
							if (bubbleType[i] > -1 && random.nextInt() % 20 == 1) {
								addExplosion(bubbleX[i], bubbleY[i]);
								bubbleType[i] = 12;
							}
						}
					}
				} else {
					keepRunning = false;
				}
				// Cursor moves are kept inside the 5x5 nameLetters, one cell plus gap (34 pixels) per key
				// press.
				if (swapState > 0) {
					// Bounds: left only while cursorX > 25, right only while < 151, up only while
					// cursorY > 34, down only while < 147; e.g. from x 20 the cursor can't move
					// left.
					if (keyLeft == 1 && cursorX > gridMargin + bubbleHalf + 5) {
						cursorX -= cellSize + cellGap;
					}
					if (keyRight == 1 && cursorX < canvasWidth - bubbleHalf - gridMargin - 5) {
						cursorX += cellSize + cellGap;
					}
					if (keyUp == 1 && cursorY > cellSize + 2) {
						cursorY -= cellSize + cellGap;
					}
					if (keyDown == 1 && cursorY < (gridRows - 1) * cellSize + gridRows + gridTop) {
						cursorY += cellSize + cellGap;
					}
					// Without fire, the bubble under the cursor is highlighted for this frame.
					if (fireRequested == 0) {
						for (int b = 0; b < maxBubbles; b++) {
							if (bubbleType[b] > -1 && cursorX == bubbleX[b] && cursorY == bubbleY[b]) {
								bubbleAnim[b] = 2;
							}
						}
					}

					// erste Bubble
					int result = 0;
					// matchStreak resets on each fire, so the next chain scores from 10 per
					// bubble.
					if (swapTimer == 0 && swapBackStep == 0 && fireRequested == 1) {
						matchStreak = 0;
						for (int a = 0; a < maxBubbles; a++) {
							if (bubbleType[a] > -1 && cursorX == bubbleX[a] && cursorY == bubbleY[a]) {
								swapA = a;
								if (comboTimer > 0) {
									popBubble(a);
								}
								result = triggerBonus(a);
							}
						}
						// For a plain bubble the first press only selects it: it moves to swapB
						// and fireRequested is cleared so the second-bubble block doesn't run in
						// the same frame.
						if (comboTimer == 0 && result == 0 && swapState == 1) {
							swapB = swapA;
							swapState = 2;
							fireRequested = 0;
						}
					}

					// zweite Bubble
					if (swapTimer == 0 && swapBackStep == 0 && dropTimer == 0 && fireRequested == 1 && swapState == 2) {
						System.out.println(result);
						if (result > 0) {
							swapB = -1;
							swapA = -1;
							fireRequested = 0;
						}
						if (result == 0) {
							// swapB is the first choice and swapA the bubble just pressed; if it
							// is none of the eight neighbours, including pressing the same bubble
							// twice, the selection is dropped.
							if (bubbleNeighbors[swapB][dirLeft] != swapA && bubbleNeighbors[swapB][dirRight] != swapA
									&& bubbleNeighbors[swapB][dirUp] != swapA && bubbleNeighbors[swapB][dirDown] != swapA
									&& bubbleNeighbors[swapB][dirUpLeft] != swapA && bubbleNeighbors[swapB][dirUpRight] != swapA
									&& bubbleNeighbors[swapB][dirDownLeft] != swapA && bubbleNeighbors[swapB][dirDownRight] != swapA) {
								swapB = -1;
								swapState = 0;
							} else {
								// Both get opposite unit velocities toward each other's place;
								// e.g. with swapA right of swapB, swapB gets dx 1 and swapA dx -1,
								// and diagonals combine both axes.
								swapTimer = 1;
								if (bubbleNeighbors[swapB][dirLeft] == swapA) {
									bubbleDX[swapB] = -1;
									bubbleDX[swapA] = 1;
								}
								if (bubbleNeighbors[swapB][dirRight] == swapA) {
									bubbleDX[swapB] = 1;
									bubbleDX[swapA] = -1;
								}
								if (bubbleNeighbors[swapB][dirDown] == swapA) {
									bubbleDY[swapB] = 1;
									bubbleDY[swapA] = -1;
								}
								if (bubbleNeighbors[swapB][dirUp] == swapA) {
									bubbleDY[swapB] = -1;
									bubbleDY[swapA] = 1;
								}
								if (bubbleNeighbors[swapB][dirUpLeft] == swapA) {
									bubbleDX[swapB] = -1;
									bubbleDX[swapA] = 1;
									bubbleDY[swapB] = -1;
									bubbleDY[swapA] = 1;
								}
								if (bubbleNeighbors[swapB][dirUpRight] == swapA) {
									bubbleDX[swapB] = 1;
									bubbleDX[swapA] = -1;
									bubbleDY[swapB] = -1;
									bubbleDY[swapA] = 1;
								}
								if (bubbleNeighbors[swapB][dirDownLeft] == swapA) {
									bubbleDX[swapB] = -1;
									bubbleDX[swapA] = 1;
									bubbleDY[swapB] = 1;
									bubbleDY[swapA] = -1;
								}
								if (bubbleNeighbors[swapB][dirDownRight] == swapA) {
									bubbleDX[swapB] = 1;
									bubbleDX[swapA] = -1;
									bubbleDY[swapB] = 1;
									bubbleDY[swapA] = -1;
								}
							}
						}
					}
					// Key flags are used up here so no key acts twice.
					keyLeft = 0;
					keyRight = 0;
					keyDown = 0;
					keyUp = 0;
					fireRequested = 0;
				}
				// Four one-pixel steps per frame, then a match check between the forward and
				// backward phases.
				if (swapsActive > 0 && dropTimer == 0) {
					animateSwap();
					animateSwap();
					animateSwap();
					animateSwap();
					findMatches();
					animateSwapBack();
					animateSwapBack();
					animateSwapBack();
					animateSwapBack();
				}
				// Derived each frame: 2 while a first bubble is held, else 1; the falling step
				// below can set it to 0 for this frame.
				if (swapB > -1) {
					swapState = 2;
				} else {
					swapState = 1;
				}
				// Kugeln nach unten fallen lassen
				if (idleCounter == 0 && swapTimer == 0 && swapBackStep == 0 && swapState != 3) {
					// Falling runs only when no swap is in motion and the idle pause is over;
					// links are rebuilt first so dirDown reflects the last move.
					linkNeighbors();
					for (int a = 0; a < maxBubbles; a++) {
						if (bubbleType[a] > -1) {
							bubbleMoving[a] = 1;
							// unterste Reihe erreicht
							if (bubbleY[a] > (cellSize + cellGap) * (gridRows - 1) + gridTop) {
								bubbleMoving[a] = 0;
							}
						}
					}
					for (int a = 0; a < maxBubbles; a++) {
						// Slot dirDown holds the bubble directly below, so a bubble resting on
						// another one stops falling.
						if (bubbleType[a] > -1 && bubbleNeighbors[a][dirDown] > -1) {
							bubbleMoving[a] = 0;
						}
					}
					// Falling bubbles drop a whole 34-pixel step per frame and block selection for
					// that frame.
					for (int i1 = 0; i1 < maxBubbles; i1++) {
						if (bubbleType[i1] > -1) {
							if (bubbleMoving[i1] == 1) {
								bubbleY[i1] += cellSize + cellGap;
								swapState = 0;
								bubbleAnim[i1] = 2;
								keepRunning = false;
							}
							// nextInt() % 500 == 0 holds for roughly one value in 500, giving an
							// occasional sparkle.
							if (random.nextInt() % 500 == 0) {
								bubbleAnim[i1] = 4;
							}
							// During the joker each highlight is re-rolled with nextRandom every
							// frame, so the board flickers.
							if (comboTimer > 0) {
								if (nextRandom(10) > 5) {
									bubbleAnim[i1] = 2;
								} else {
									bubbleAnim[i1] = 0;
								}
							}
							if (bubbleAnim[i1] > 0) {
								bubbleAnim[i1]--;
							}
							// Roughly one chance in 22000 per resting, unselected bubble per frame
							// to become a treasure chest.
							if (i1 != swapA && i1 != swapB && bubbleMoving[i1] == 0 && random.nextInt() % 22000 == 0) {
								addExplosion(bubbleX[i1], bubbleY[i1]);
								bubbleType[i1] = 14;
							}
						}
					}
					if (swapB > -1) {
						bubbleAnim[swapB] = 1;
					}
					if (swapA > -1) {
						bubbleAnim[swapA] = 1;
					}
					// Spalten mit fehlenden Bubbles auffüllen
					if (dropTimer == 0 && frameCount % 2 == 0) {
						// Every second frame each column short of gridRows gets one new bubble
						// starting above the board.
						for (int x = 0; x < gridColumns; x++) {
							if (columnCounts[x] < gridRows) {
								int tmp = random.nextInt() % bubbleTypes;
								if (tmp < 0) {
									tmp = -tmp;
								}
								// About one new bubble in 60 becomes an extra 10..13 (bomb, clock,
								// Go or joker); the chest only comes from the random change above.
								if (random.nextInt() % 60 == 0) {
									int s = random.nextInt() % 4;
									if (s < 0) {
										s = -s;
									}
									tmp = s + 10;
								}
								addBubble(x * (cellSize + cellGap) + bubbleHalf + gridMargin, (cellSize + cellGap) * (gridRows - 1) + gridTop,
										tmp, x);
							}
						}
					}
				}
				// The first time the board is playable, swap handling is switched on and the
				// cursor is put on slot 1.
				if (swapState == 1 && swapsActive == 0) {
					swapsActive = 1;
					cursorX = bubbleX[1];
					cursorY = bubbleY[1];
				}
			}
			messageActive = false;
			// Popup timers count down while the text rises one pixel per frame; finished slots are
			// cleared.
			for (int i = 0; i < maxPopups; i++) {
				if (popupTimer[i] > -1) {
					messageActive = true;
					popupTimer[i]--;
					popupY[i]--;
					keepRunning = false;
				} else {
					clearPopup(i);
				}
			}
			if (messageTimer > 0) {
				messageTimer--;
			}
			for (int i = 0; i < maxExplosions; i++) {
				if (explosionFrame[i] > -1) {
					keepRunning = false;
					if (explosionFrame[i] < 5) {
						explosionFrame[i]++;
					} else {
						explosionFrame[i] = -1;
					}
				}
			}
			// Zeit runterzählen, auf Ende prüfen
			if (timer > -10) {
				// The timer falls one per frame and stops at -10, which gives the game-over screen
				// the countdown handleKeyAction waits on.
				timer--;
			}
			// Game over needs the timer to reach exactly 0 while no level change is pending.
			if (timer == 0 && !paused && dropTimer == 0) {
				levelOver = true;
				showStatus(strings[10]);
				if (timer == 0) {
					flagJ = true;
				}
			}
			// After game over bubbles sparkle at random: nextInt() % 10 > 5 holds for remainders
			// 6..9, about one value in five.
			if (levelOver) {
				cursorX = -40;
				cursorY = -40;
				swapA = -1;
				swapB = -1;
				messageTimer = 0;
				for (int a = 0; a < maxBubbles; a++) {
					if (bubbleType[a] > -1) {
						if (random.nextInt() % 10 > 5) {
							bubbleAnim[a] = 4;
						}
						if (bubbleAnim[a] > 0) {
							bubbleAnim[a]--;
						}
					}
				}
			}
		}
		if (flagC) {
			fireRequested = 0;
		}
	}

	/**
	 * Counts the item's timer up to maxValue and then sets it to resetValue; with 0 and 3 it
	 * cycles 0, 1, 2, 3, 0.
	 */
	private void updateMenuItem(int idx, int resetValue, int maxValue) {
		if (menuItemTimer[idx] < maxValue) {
			menuItemTimer[idx]++;
		} else {
			menuItemTimer[idx] = resetValue;
		}
	}

	/**
	 * Clears the one-frame flags before each update, so a flag set during a frame lasts only until
	 * the next.
	 */
	private void resetFlags() {
		flagA = false;
		flagE = false;
		flagH = false;
		flagB = false;
		flagG = false;
		flagF = false;
		flagC = false;
		flagD = false;
		flagI = false;
		flagJ = false;
	}

	private void update() {
		// Input is read first so the key flags are ready for the logic; frameCount then rises, and
		// the game uses it for refills on even frames and stuck checks every 50.
		processInput();
		resetFlags();
		frameCount++;
		if (state == 1) {
			updateGame();
		} else {
			updateMenu();
		}
	}

	public void paint(Graphics graphics) {
		graphics.setColor(0, 0, 0);
		graphics.setClip(0, 0, canvasWidth, canvasHeight);
		// The intro advances inside paint: after 30 paints it arms the music delay when music is
		// on and switches to the main menu.
		if (state == 10) {
			if (introFlag == 0) {
				graphics.setColor(0, 0, 0);
				graphics.fillRect(0, 0, canvasWidth, canvasHeight);
				graphics.drawImage(introImage, centerX - introImage.getWidth() / 2, (canvasHeight - introImage.getHeight()) / 2, 0);
				if (introTimer < 30) {
					introTimer++;
				} else {
					if (musicOn) {
						titleDelay = 0;
					}
					setScreen(2);
				}
			}
		}
		if (state == 1) {
			graphics.fillRect(0, 0, canvasWidth, canvasHeight);
			if (backgroundOn) {
				graphics.drawImage(backgroundImage, 0, 0, 0);
			}
		}
		if (state == 1) {
			// Colours (0..9) use the plain or highlighted picture by bubbleAnim; extras use
			// extraImages[type-10].
			for (int i = 0; i < maxBubbles; i++) {
				if (bubbleType[i] > -1) {
					if (bubbleType[i] < 10) {
						if (bubbleAnim[i] == 0) {
							graphics.drawImage(bubbleImages[bubbleType[i]], bubbleX[i] - bubbleHalf, bubbleY[i] - bubbleHalf, 0);
						} else {
							graphics.drawImage(activeBubbleImages[bubbleType[i]], bubbleX[i] - bubbleHalf, bubbleY[i] - bubbleHalf, 0);
						}
					} else {
						graphics.drawImage(extraImages[bubbleType[i] - 10], bubbleX[i] - bubbleHalf, bubbleY[i] - bubbleHalf, 0);
					}
				}
			}
			// The frame marks the first selected bubble.
			if (swapState > 0 && swapB > -1) {
				graphics.drawImage(cursorImage, bubbleX[swapB] - bubbleHalf - 1, bubbleY[swapB] - bubbleHalf - 1, 0);
			}
			for (int i = 0; i < maxExplosions; i++) {
				if (explosionFrame[i] > -1) {
					graphics.drawImage(explosionImages[explosionFrame[i]], explosionX[i] - bubbleHalf, explosionY[i] - bubbleHalf, 0);
				}
			}
			// The screen is framed with 22-pixel border pieces: edges at x 0 and 174 and at y 0
			// and 206, with the corners drawn on top.
			for (int i = 1; i < 9; i++) {
				graphics.drawImage(borderImages[4], 0, 22 * i, 0);
				graphics.drawImage(borderImages[5], canvasWidth - 2, 22 * i, 0);
			}
			for (int i = 1; i < 8; i++) {
				graphics.drawImage(borderImages[6], 22 * i, 0, 0);
				graphics.drawImage(borderImages[7], 22 * i, canvasHeight - 2, 0);
			}
			graphics.drawImage(borderImages[0], 0, 0, 0);
			graphics.drawImage(borderImages[1], 0, canvasHeight - 22, 0);
			graphics.drawImage(borderImages[2], canvasWidth - 22, 0, 0);
			graphics.drawImage(borderImages[3], canvasWidth - 22, canvasHeight - 22, 0);
			graphics.drawImage(menuArrowImage, 158, 198, 0);
		}
		if (state == 1) {
			if (!paused && !levelOver) {
				frameCounter = 58 * timer / maxLevelTime;
			}
			if (readyTimer > 0) {
				drawText(graphics, strings[13] + " " + level, centerX, 135, 3, 1);
				drawText(graphics, strings[20] + " " + remainingBubbles + " " + strings[21], centerX, 150, 3, 1);
			}
			int barX = 23;
			int barY = 189;
			// The bar is drawn clipped to 60*timer/600 pixels, e.g. 28 pixels for a timer of 280;
			// a width of 0 or less draws nothing.
			int barWidth = 60 * timer / maxLevelTime;
			// Bar and score give way to the status text while messageTimer runs; the score is
			// right-aligned to x 153.
			if (messageTimer == 0) {
				if (barWidth > 0) {
					graphics.setClip(barX, barY, barWidth, 7);
					graphics.drawImage(timerBarImage, barX, barY, 0);
				}
				drawText(graphics, "" + score, 153, 189, 1, 1);
			}
			// The status shows during calm play, or for the Go message even while the level
			// changes; == compares references, which matches because showStatus keeps the same
			// String object from strings.
			if ((!levelOver && dropTimer == 0 && readyTimer == 0 || statusText == strings[17]) && messageTimer > 0) {
				drawText(graphics, statusText, centerX, 189, 3, 1);
			}
			graphics.setClip(0, 0, canvasWidth, canvasHeight);
			graphics.drawImage(lineImage, 10, 177, 0);
			if (swapState > 0) {
				graphics.drawImage(handImage, cursorX, cursorY, 0);
			}
			for (int i = 0; i < maxPopups; i++) {
				if (popupTimer[i] > -1) {
					drawText(graphics, popupText[i], popupX[i], popupY[i] - 4, 3, 1);
				}
			}
			if (levelOver) {
				graphics.drawImage(gameOverImage, centerX - gameOverImage.getWidth() / 2, 75, 0);
			}
			if (dropTimer > 0) {
				graphics.drawImage(greatImage, centerX - greatImage.getWidth() / 2, 75, 0);
			}
			if (readyTimer > 0) {
				graphics.drawImage(readyImage, centerX - readyImage.getWidth() / 2, 55, 0);
			}
		}
		// Menu screens are drawn only when repaintNeeded is set, and it is cleared at the end, so
		// frames without a change paint nothing for them.
		if (repaintNeeded) {
			if (state != 1 && state != 10) {
				graphics.drawImage(backgroundImage, 0, 0, 0);
				if (gameState == 1) {
					graphics.drawImage(santaImage, 16, 78, 0);
				}
				for (int i = 1; i < 9; i++) {
					graphics.drawImage(borderImages[4], 0, 22 * i, 0);
					graphics.drawImage(borderImages[5], canvasWidth - 2, 22 * i, 0);
				}
				for (int i = 1; i < 8; i++) {
					graphics.drawImage(borderImages[6], 22 * i, 0, 0);
					graphics.drawImage(borderImages[7], 22 * i, canvasHeight - 2, 0);
				}
				graphics.drawImage(borderImages[0], 0, 0, 0);
				graphics.drawImage(borderImages[1], 0, canvasHeight - 22, 0);
				graphics.drawImage(borderImages[2], canvasWidth - 22, 0, 0);
				graphics.drawImage(borderImages[3], canvasWidth - 22, canvasHeight - 22, 0);
				// The soft-key arrow is hidden in the main menu when there is no game to continue.
				if (state != 2 || hasContinue) {
					graphics.drawImage(menuArrowImage, 158, 198, 0);
				}
				if (state != 10 && state != 4 && state != 8 && state != 13) {
					graphics.drawImage(logoImage, 11, 10, 0);
					if (hasContinue) {
						drawText(graphics, strings[9], centerX, 7, 3, 2);
					}
				}
			}
			// Without a game to continue the four items sit at y 123 to 153; with one, five items
			// sit at y 118 to 158.
			if (state == 2) {
				if (gameState == 1) {
					drawText(graphics, strings[50], centerX, 197, 3, 2);
				} else {
					if (!hasContinue) {
						menuOffset = 73;
						if (menuSelection == 2) {
							drawText(graphics, strings[1], centerX, 50 + menuOffset, 3, 2);
						} else {
							drawText(graphics, strings[1], centerX, 50 + menuOffset, 3, 1);
						}
						if (menuSelection == 3) {
							drawText(graphics, strings[2], centerX, 60 + menuOffset, 3, 2);
						} else {
							drawText(graphics, strings[2], centerX, 60 + menuOffset, 3, 1);
						}
						if (menuSelection == 4) {
							drawText(graphics, strings[3], centerX, 70 + menuOffset, 3, 2);
						} else {
							drawText(graphics, strings[3], centerX, 70 + menuOffset, 3, 1);
						}
						if (menuSelection == 5) {
							drawText(graphics, strings[5], centerX, 80 + menuOffset, 3, 2);
						} else {
							drawText(graphics, strings[5], centerX, 80 + menuOffset, 3, 1);
						}
						if (hintTimer > 0) {
							drawText(graphics, strings[22], centerX, 30 + menuOffset, 3, 2);
						}
					} else {
						menuOffset = 68;
						if (menuSelection == 1) {
							drawText(graphics, strings[0], centerX, 50 + menuOffset, 3, 2);
						} else {
							drawText(graphics, strings[0], centerX, 50 + menuOffset, 3, 1);
						}
						if (menuSelection == 2) {
							drawText(graphics, strings[1], centerX, 60 + menuOffset, 3, 2);
						} else {
							drawText(graphics, strings[1], centerX, 60 + menuOffset, 3, 1);
						}
						if (menuSelection == 3) {
							drawText(graphics, strings[2], centerX, 70 + menuOffset, 3, 2);
						} else {
							drawText(graphics, strings[2], centerX, 70 + menuOffset, 3, 1);
						}
						if (menuSelection == 4) {
							drawText(graphics, strings[3], centerX, 80 + menuOffset, 3, 2);
						} else {
							drawText(graphics, strings[3], centerX, 80 + menuOffset, 3, 1);
						}
						if (menuSelection == 5) {
							drawText(graphics, strings[6], centerX, 90 + menuOffset, 3, 2);
						} else {
							drawText(graphics, strings[6], centerX, 90 + menuOffset, 3, 1);
						}
						if (hintTimer > 0) {
							drawText(graphics, strings[22], centerX, 30 + menuOffset, 3, 2);
						}
					}
					drawText(graphics, strings[7], centerX, 197, 3, 2);
				}
			} else if (state != 3 && state != 6) {
				if (state == 4) {
					drawText(graphics, strings[4], centerX, 15, 3, 2);
					menuOffset = 20;
					// Page p shows helpLines (p-1)*13 to (p-1)*13+12 at 11-pixel spacing from y
					// 40.
					for (int i = 0; i < 13; i++) {
						drawText(graphics, helpLines[i + (selectedPage - 1) * 13], 3, 20 + 11 * i + menuOffset, 0, 1);
					}
					String s1 = "";
					if (language == -1) {
						s1 = "DIE EXTRAS";
					}
					if (language == 1) {
						s1 = "THE EXTRAS";
					}
					// Pages 8 and 9 add the extra pictures beside their help lines.
					if (selectedPage == 8) {
						drawText(graphics, s1, centerX, 20 + menuOffset, 3, 1);
						graphics.drawImage(extraImages[0], 5, 41 + menuOffset, 0);
						graphics.drawImage(extraImages[1], 5, 80 + menuOffset, 0);
						graphics.drawImage(extraImages[2], 5, 118 + menuOffset, 0);
					}
					if (selectedPage == 9) {
						drawText(graphics, s1, centerX, 20 + menuOffset, 3, 1);
						graphics.drawImage(extraImages[3], 5, 53 + menuOffset, 0);
						graphics.drawImage(extraImages[4], 5, 114 + menuOffset, 0);
					}
					if (selectedPage > 1) {
						if (pageDirection == 1) {
							drawText(graphics, "<<", 40, 193, 0, 2);
						} else {
							drawText(graphics, "<<", 40, 193, 0, 1);
						}
					}
					drawText(graphics, strings[15] + " " + selectedPage, centerX, 193, 3, 1);
					if (selectedPage < 9) {
						if (pageDirection == 2) {
							drawText(graphics, ">>", 136, 193, 1, 2);
						} else {
							drawText(graphics, ">>", 136, 193, 1, 1);
						}
					}
				} else if (state == 5) {
					menuOffset = 30;
					drawText(graphics, strings[3], centerX, 100, 3, 1);
					drawText(graphics, strings[30], 13, 90 + menuOffset, 0, menuSelection == 1 ? 2 : 1);
					drawText(graphics, strings[31], 13, 100 + menuOffset, 0, menuSelection == 2 ? 2 : 1);
					drawText(graphics, strings[28], 13, 110 + menuOffset, 0, menuSelection == 3 ? 2 : 1);
					if (musicOn) {
						drawText(graphics, strings[32], 163, 90 + menuOffset, 1, menuSelection == 1 ? 2 : 1);
					} else {
						drawText(graphics, strings[33], 163, 90 + menuOffset, 1, menuSelection == 1 ? 2 : 1);
					}
					if (backgroundOn) {
						drawText(graphics, strings[32], 163, 100 + menuOffset, 1, menuSelection == 2 ? 2 : 1);
					} else {
						drawText(graphics, strings[33], 163, 100 + menuOffset, 1, menuSelection == 2 ? 2 : 1);
					}
					if (language == -1) {
						drawText(graphics, strings[24], 163, 110 + menuOffset, 1, menuSelection == 3 ? 2 : 1);
					} else {
						drawText(graphics, strings[25], 163, 110 + menuOffset, 1, menuSelection == 3 ? 2 : 1);
					}
					drawText(graphics, strings[8], 13, 120 + menuOffset, 0, menuSelection == 4 ? 2 : 1);
					drawText(graphics, strings[4], 13, 130 + menuOffset, 0, menuSelection == 5 ? 2 : 1);
					drawText(graphics, strings[14], 13, 140 + menuOffset, 0, menuSelection == 6 ? 2 : 1);
				} else if (state == 8) {
					drawText(graphics, strings[1], centerX, 25, 3, 2);
					for (int i = 0; i < 10; i++) {
						if (menuIconState[i] > -1) {
							if (menuIconState[i] == 0) {
								graphics.drawImage(bubbleImages[i], menuIconX[i] - bubbleHalf, menuIconY[i] - bubbleHalf, 0);
							} else {
								graphics.drawImage(activeBubbleImages[i], menuIconX[i] - bubbleHalf, menuIconY[i] - bubbleHalf, 0);
							}
						}
					}
					if (menuChoice == 1) {
						drawText(graphics, strings[36] + " " + strings[37], centerX, 50, 3, 2);
						drawText(graphics, strings[34], centerX, 70, 3, 1);
						drawText(graphics, "6 " + strings[35], centerX, 80, 3, 1);
					}
					if (menuChoice == 2) {
						drawText(graphics, strings[36] + " " + strings[38], centerX, 50, 3, 2);
						drawText(graphics, strings[34], centerX, 70, 3, 1);
						drawText(graphics, "7 " + strings[35], centerX, 80, 3, 1);
					}
					if (menuChoice == 3) {
						drawText(graphics, strings[36] + " " + strings[39], centerX, 50, 3, 3);
						drawText(graphics, strings[34], centerX, 70, 3, 1);
						drawText(graphics, "8 " + strings[35], centerX, 80, 3, 1);
					}
					if (pageDirection == 1) {
						drawText(graphics, "<<", 40, 193, 0, 2);
						drawText(graphics, ">>", 136, 193, 1, 1);
					} else {
						drawText(graphics, "<<", 40, 193, 0, 1);
						drawText(graphics, ">>", 136, 193, 1, 2);
					}
					// frameCount%4/2 gives 0, 0, 1, 1, so START switches font every two frames.
					drawText(graphics, "START", centerX, 193, 3, frameCount % 4 / 2 + 1);
				} else if (state == 9) {
					drawText(graphics, strings[14], centerX, 100, 3, 2);
					menuOffset = 70;
					drawText(graphics, "SANTASPUZZLEPARTY", centerX, 48 + menuOffset, 3, 1);
					drawText(graphics, "(V1.0)", centerX, 60 + menuOffset, 3, 1);
					drawText(graphics, "(C) 2005 PUZZLESTUDIO", centerX, 72 + menuOffset, 3, 1);
					drawText(graphics, strings[41], centerX, 86 + menuOffset, 3, 2);
					drawText(graphics, "SUPPORT@PUZZLESTUDIO.EXAMPLE", centerX, 98 + menuOffset, 3, 1);
					drawText(graphics, "WWW.PUZZLESTUDIO.EXAMPLE", centerX, 110 + menuOffset, 3, 1);
				} else if (state == 11) {
					drawText(graphics, strings[8], centerX, 100, 3, 2);
					drawText(graphics, strings[40], centerX, 115, 3, 1);
					// strings[37..39] name the difficulties, the same texts the difficulty screen
					// appends to strings[36].
					drawText(graphics, strings[37 + selectedPage], centerX, 125, 3, 1);
					menuOffset = 80;
					drawText(graphics, "1. " + playerNames[selectedPage][0], 11, 60 + menuOffset, 0, 1);
					drawText(graphics, "" + highScores[selectedPage][0], 165, 60 + menuOffset, 1, 1);
					drawText(graphics, "2. " + playerNames[selectedPage][1], 11, 72 + menuOffset, 0, 1);
					drawText(graphics, "" + highScores[selectedPage][1], 165, 72 + menuOffset, 1, 1);
					drawText(graphics, "3. " + playerNames[selectedPage][2], 11, 84 + menuOffset, 0, 1);
					drawText(graphics, "" + highScores[selectedPage][2], 165, 84 + menuOffset, 1, 1);
					if (pageDirection == 1) {
						drawText(graphics, "<<", 40, 193, 0, 2);
					} else {
						drawText(graphics, "<<", 40, 193, 0, 1);
					}
					if (pageDirection == 2) {
						drawText(graphics, ">>", 136, 193, 1, 2);
					} else {
						drawText(graphics, ">>", 136, 193, 1, 1);
					}
				} else if (state == 12) {
					drawText(graphics, strings[44], centerX, 100, 3, 1);
					drawText(graphics, strings[40], centerX, 120, 3, 1);
					// selectedPage equals difficulty (1..3) here, so this also picks
					// strings[37..39].
					drawText(graphics, strings[36 + selectedPage], centerX, 135, 3, 2);
					drawText(graphics, strings[23] + " " + rankSlot, centerX, 150, 3, 1);
					menuOffset = 20;
					for (int i = 0; i < nameLength; i++) {
						// Letter centres are 12 pixels apart from x 45, so the eighth sits at 129;
						// spaces show as underscores.
						int letterX = centerX - 36 + i * 12 - 7;
						char c;
						if (nameLetters[difficulty - 1][rankSlot - 1][i] == ' ') {
							c = '_';
						} else {
							c = nameLetters[difficulty - 1][rankSlot - 1][i];
						}
						if (cursorColumn == i) {
							drawText(graphics, "" + c, letterX, 170, 3, 2);
						} else {
							drawText(graphics, "" + c, letterX, 170, 3, 1);
						}
					}
				} else if (state == 13) {
					graphics.setColor(255, 255, 255);
					graphics.fillRect(0, 0, canvasWidth, canvasHeight);
					drawText(graphics, strings[26], centerX, 85, 3, 1);
					drawText(graphics, strings[27], centerX, 95, 3, 1);
					drawText(graphics, strings[24], centerX, 110, 3, menuSelection == 1 ? 2 : 1);
					drawText(graphics, strings[25], centerX, 120, 3, menuSelection == 2 ? 2 : 1);
				} else if (state == 30) {
					graphics.setColor(255, 255, 255);
					graphics.fillRect(0, 0, canvasWidth, canvasHeight);
					drawText(graphics, strings[46], centerX, 85, 3, 1);
					drawText(graphics, strings[47], centerX, 95, 3, 1);
					drawText(graphics, strings[48], centerX, 110, 3, menuSelection == 1 ? 2 : 1);
					drawText(graphics, strings[49], centerX, 120, 3, menuSelection == 2 ? 2 : 1);
				}
			}
			// Cleared so menu screens stay untouched until the next change.
			repaintNeeded = false;
		}
	}
}
