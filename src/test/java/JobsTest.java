/*
 * Drives the running MIDlet through the helpers it inherits from Phone, one short test per player
 * task: first start, new game, playing and finishing levels, extras, game over with name entry,
 * leaving and continuing, saving across a restart, options, highscores, help, about and exit. Each
 * test starts its own suite with a memory or file record store and steps through screens with key
 * presses timed after a frame. It checks PuzzleCanvas fields directly, and often sets the board,
 * score or timer by hand to reach a case quickly. The file tests wipe the store first, then
 * restart the suite to see what survives.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.microemu.MIDletBridge;

/**
 * Ein kurzer Test je Aufgabe aus JOBS.md, durch das laufende MIDlet.
 */
public class JobsTest extends Phone {

	@Test
	public void firstStart() {
		// A fresh memory store opens on state 13, which toMenu treats as the language choice; DOWN
		// then SELECT sets language 1.
		start("memory");
		assertEquals(13, c.state);
		press(DOWN);
		press(SELECT);
		waitFor(() -> c.state == 30);
		assertEquals(1, c.language);
		// SELECT on state 30 without the DOWN that toMenu presses leaves music on, so a player
		// exists once the title (gameState 1) shows.
		press(SELECT);
		waitFor(() -> c.state == 10);
		assertTrue(c.musicOn);
		waitFor(() -> c.state == 2);
		assertEquals(1, c.gameState);
		waitFor(() -> c.musicPlayer.player != null);
		// With no game to continue the menu preselects entry 2; in leaveAndContinue, a paused game
		// makes it entry 1.
		press(SELECT);
		waitFor(() -> c.gameState == 2);
		assertEquals(2, c.menuSelection);
	}

	@Test
	public void newGame() {
		start("memory");
		toMenu();
		menu(2);
		waitFor(() -> c.state == 8);
		// State 8 opens with menuIconState[5] shown and [6] at -1. Two RIGHT presses bring
		// menuChoice to 3 and show [7], and LEFT back to 2 hides [7] again.
		assertTrue(c.menuIconState[5] > -1 && c.menuIconState[6] == -1);
		press(RIGHT);
		press(RIGHT);
		waitFor(() -> c.menuChoice == 3);
		assertTrue(c.menuIconState[7] > -1);
		press(LEFT);
		waitFor(() -> c.menuChoice == 2);
		assertEquals(-1, c.menuIconState[7]);
		// Confirming difficulty 2 starts level 1 with a readyTimer countdown and a goal of 25
		// bubbles, 7 types and 280 timer frames.
		press(SELECT);
		waitFor(() -> c.state == 1);
		assertTrue(c.readyTimer > 0);
		assertEquals(2, c.difficulty);
		assertEquals(1, c.level);
		assertEquals(7, c.bubbleTypes);
		assertEquals(25, c.remainingBubbles);
		assertEquals(280, c.timer);
	}

	@Test
	public void playLevel() {
		start("memory");
		toMenu();
		newGame(1);
		// The timer falls by one as frameCount rises by one, so their sum only grows by bonus
		// frames.
		int score = c.score, goal = c.remainingBubbles, time = c.timer + c.frameCount;
		playMove();
		calm();
		// One ROWS[0] swap pops at least three bubbles at 10 points each. Cascades can add more,
		// hence the lower bounds.
		assertTrue(c.score >= score + 30);
		assertTrue(c.remainingBubbles <= goal - 3);
		// Der Timer sinkt je Frame um 1; jede geplatzte Bubble gibt 10 Frames dazu.
		assertTrue(c.timer + c.frameCount >= time + 29);
		// board() reports -1 for an empty grid point, so this proves all 25 points were refilled.
		for (int[] column : board()) {
			for (int type : column) {
				assertTrue(type > -1);
			}
		}
	}

	@Test
	public void levelDone() {
		start("memory");
		toMenu();
		newGame(1);
		// 600 frames keep level 1 from timing out while moves repeat until dropTimer starts the
		// level change.
		c.timer = 600;
		while (c.dropTimer == 0) {
			playMove();
		}
		// One frame into the change, board() finds no bubble at any of the 25 points.
		frames(1);
		for (int[] column : board()) {
			assertArrayEquals(new int[] { -1, -1, -1, -1, -1 }, column);
		}
		int score = c.score;
		waitFor(() -> c.level == 2);
		frames(2);
		// Level 2 keeps the score and sets a goal of 30, 6 types and a timer just under 260 after
		// the two frames waited.
		assertEquals(30, c.remainingBubbles);
		assertTrue(c.timer <= 260 && c.timer > 250);
		assertEquals(score, c.score);
		assertEquals(6, c.bubbleTypes);
		// Ein Go beendet Level 2: Level 3 bringt eine Farbe mehr.
		calm();
		// Writing type 12 into the centre and selecting it ends level 2 long before its goal of 30
		// is met.
		int[][] g = board();
		g[2][2] = 12;
		setBoard(g);
		pick(2, 2);
		waitFor(() -> c.level == 3);
		frames(2);
		assertEquals(7, c.bubbleTypes);
	}

	@Test
	public void extras() {
		start("memory");
		toMenu();
		newGame(1);
		// plainBoard has no row and no move, so each extra below acts alone.
		int[][] g = plainBoard();
		g[2][2] = 10;
		setBoard(g);
		int score = c.score, goal = c.remainingBubbles;
		pick(2, 2);
		waitFor(() -> c.remainingBubbles <= goal - 9);
		// Type 10 clears nine bubbles at 10 points each, giving exactly 90 and a goal lower by 9.
		assertEquals(score + 90, c.score);
		g = plainBoard();
		g[0][0] = 11;
		setBoard(g);
		// With the timer lowered to 100, selecting type 11 must lift it above 590.
		c.timer = 100;
		pick(0, 0);
		waitFor(() -> c.timer > 590);
		g = plainBoard();
		g[0][4] = 13;
		setBoard(g);
		pick(0, 4);
		waitFor(() -> c.comboTimer > 0);
		int jokerGoal = c.remainingBubbles;
		// While the comboTimer started by type 13 runs, selecting the single bubble at (3,3)
		// lowers the goal.
		pick(3, 3);
		waitFor(() -> c.remainingBubbles < jokerGoal);
		waitFor(() -> c.comboTimer == 0);
		calm();
		g = plainBoard();
		g[1][3] = 14;
		setBoard(g);
		c.timer = 300;
		pick(1, 3);
		// Type 14 can end as a higher timer, a level change or a running combo, so the wait
		// accepts each.
		waitFor(() -> c.timer > 590 || c.dropTimer > 0 || c.comboTimer > 0);
		waitFor(() -> c.comboTimer == 0);
		g = plainBoard();
		g[3][1] = 12;
		setBoard(g);
		int level = c.level;
		// Type 12 starts the level change at once: (0,0) is empty, then the level rises by one.
		pick(3, 1);
		waitFor(() -> c.dropTimer > 0);
		assertEquals(-1, at(0, 0));
		waitFor(() -> c.level == level + 1);
	}

	@Test
	public void gameOverAndHighscore() {
		start("memory");
		toMenu();
		newGame(1);
		// Row 0 of the table, used after newGame(1), is set to 300, 200 and 100. A score of 1230
		// then ranks first, shifting SECOND to slot 2 and dropping 100.
		c.highScores[0] = new int[] { 300, 200, 100 };
		c.nameLetters[0][0] = "FIRST   ".toCharArray();
		c.nameLetters[0][1] = "SECOND  ".toCharArray();
		c.score = 1230;
		c.timer = 1;
		// The timer keeps counting below zero after it runs out, and the wait lets it pass -8
		// before SELECT is read.
		waitFor(() -> c.levelOver && c.timer < -8);
		press(SELECT);
		waitFor(() -> c.state == 12);
		assertEquals(1, c.rankSlot);
		assertArrayEquals(new int[] { 1230, 300, 200 }, c.highScores[0]);
		assertEquals("SECOND  ", new String(c.nameLetters[0][2]));
		// The letters start as all A. UP makes letter 0 a B, RIGHT moves to letter 1, then UP, UP
		// and DOWN leave it at B, so BACK stores BBAAAAAA and opens the list (state 11).
		press(UP);
		press(RIGHT);
		press(UP);
		press(UP);
		press(DOWN);
		press(BACK);
		waitFor(() -> c.state == 11);
		assertEquals("BBAAAAAA", c.playerNames[0][0]);
		assertEquals("FIRST   ", c.playerNames[0][1]);
		press(BACK);
		waitFor(() -> c.state == 2);
		// This second game ends without a score set by hand, so it does not rank: BACK goes
		// straight to the menu and rankSlot reads 99.
		newGame(1);
		c.timer = 1;
		waitFor(() -> c.levelOver && c.timer < -8);
		press(BACK);
		waitFor(() -> c.state == 2);
		assertEquals(99, c.rankSlot);
	}

	@Test
	public void leaveAndContinue() {
		start("memory");
		toMenu();
		newGame(1);
		int[][] g = board();
		int score = c.score, goal = c.remainingBubbles;
		press(BACK);
		waitFor(() -> c.state == 2);
		// A paused game makes entry 1 the preselection; BACK from the menu resumes it just as
		// choosing entry 1 does later.
		assertTrue(c.hasContinue);
		assertEquals(1, c.menuSelection);
		press(BACK);
		waitFor(() -> c.state == 1);
		assertArrayEquals(g, board());
		assertEquals(score, c.score);
		assertEquals(goal, c.remainingBubbles);
		calm();
		press(BACK);
		waitFor(() -> c.state == 2);
		menu(1);
		waitFor(() -> c.state == 1);
		assertArrayEquals(g, board());
	}

	@Test
	public void saveExitAndLoad() throws Exception {
		// The file store lives under the temporary user.home that Phone sets, so wiping it removes
		// records from earlier tests.
		wipeStore();
		start("file");
		toMenu();
		menu(3);
		// Without a saved game, entry 3 stays on the menu and only starts hintTimer.
		assertTrue(c.hintTimer > 0);
		assertEquals(2, c.state);
		newGame(2);
		playMove();
		calm();
		c.score = 555550;
		press(BACK);
		waitFor(() -> c.state == 2);
		int[][] g = board();
		int level = c.level, timer = c.timer, goal = c.remainingBubbles;
		menu(5);
		// Joining the game thread lets the quit finish before the restart, which opens on state 30
		// rather than 13, so the language is not asked again.
		c.gameThread.join(5000);
		start("file");
		assertEquals(30, c.state);
		toMenu();
		// Beenden ohne laufendes Spiel schreibt den Record neu; der Spielstand bleibt.
		menu(5);
		c.gameThread.join(5000);
		start("file");
		toMenu();
		menu(3);
		// Entry 3 now restores the game. The timer may have lost up to 9 frames between capture
		// and saving.
		waitFor(() -> c.state == 1);
		assertArrayEquals(g, board());
		assertEquals(level, c.level);
		assertEquals(2, c.difficulty);
		assertEquals(7, c.bubbleTypes);
		assertEquals(555550, c.score);
		assertEquals(goal, c.remainingBubbles);
		assertTrue(c.timer <= timer && c.timer > timer - 10);
	}

	@Test
	public void options() {
		start("memory");
		toMenu();
		menu(4);
		// In the options (state 5), entry 1 toggles music, entry 2 the background and entry 3 the
		// language.
		waitFor(() -> c.state == 5);
		menu(1);
		assertTrue(c.musicOn);
		waitFor(() -> c.musicPlayer.player != null);
		menu(1);
		assertFalse(c.musicOn);
		// The player is already null right after menu(1), so turning music off releases it in the
		// same step.
		assertNull(c.musicPlayer.player);
		menu(2);
		assertFalse(c.backgroundOn);
		assertEquals("OPTIONEN", c.strings[3]);
		// Selecting language 1 reloads strings, so title 3 changes from OPTIONEN to OPTIONS.
		menu(3);
		assertEquals(1, c.language);
		assertEquals("OPTIONS", c.strings[3]);
		press(BACK);
		waitFor(() -> c.state == 2);
	}

	@Test
	public void highscores() {
		start("memory");
		toMenu();
		menu(4);
		menu(4);
		// Options entry 4 opens the list on page 0; before any game, its first name is
		// strings[43].
		waitFor(() -> c.state == 11);
		assertEquals(0, c.selectedPage);
		assertEquals(c.strings[43], c.playerNames[0][0]);
		press(RIGHT);
		press(RIGHT);
		press(RIGHT);
		// Three RIGHT presses stop at page 2, so the pages do not wrap.
		waitFor(() -> c.selectedPage == 2);
		press(LEFT);
		waitFor(() -> c.selectedPage == 1);
		press(BACK);
		waitFor(() -> c.state == 2);
	}

	@Test
	public void help() {
		start("memory");
		toMenu();
		menu(4);
		menu(5);
		waitFor(() -> c.state == 4);
		// Help is state 4, and its last page is reached after nine RIGHT presses from page 0.
		for (int i = 0; i < 9; i++) {
			press(RIGHT);
		}
		waitFor(() -> c.selectedPage == 9);
		press(LEFT);
		waitFor(() -> c.selectedPage == 8);
		press(BACK);
		waitFor(() -> c.state == 2);
	}

	@Test
	public void about() {
		start("memory");
		toMenu();
		menu(4);
		menu(6);
		waitFor(() -> c.state == 9);
		press(BACK);
		waitFor(() -> c.state == 2);
	}

	@Test
	public void settingsAndScoresKept() throws Exception {
		wipeStore();
		start("file");
		// This DOWN selects language 1 before toMenu's SELECT confirms it; toMenu's own DOWN then
		// turns music off.
		press(DOWN);
		toMenu();
		newGame(1);
		c.score = 987650;
		c.timer = 1;
		waitFor(() -> c.levelOver && c.timer < -8);
		press(SELECT);
		waitFor(() -> c.state == 12);
		// A single UP makes the stored name BAAAAAAA.
		press(UP);
		press(BACK);
		waitFor(() -> c.state == 11);
		press(BACK);
		waitFor(() -> c.state == 2);
		menu(4);
		menu(2);
		assertFalse(c.backgroundOn);
		press(BACK);
		waitFor(() -> c.state == 2);
		// stop() ends the thread just as the After hook does. The restarted suite then reads the
		// same file store: language, music, background and the top entry all survive.
		stop();
		start("file");
		assertEquals(30, c.state);
		assertEquals(1, c.language);
		assertEquals("OPTIONS", c.strings[3]);
		assertFalse(c.musicOn);
		assertFalse(c.backgroundOn);
		assertEquals(987650, c.highScores[0][0]);
		assertEquals("BAAAAAAA", new String(c.nameLetters[0][0]));
	}

	@Test
	public void exit() {
		start("memory");
		toMenu();
		menu(5);
		waitFor(() -> !c.gameThread.isAlive());
		// After entry 5, MicroEmulator no longer reports this MIDlet as current.
		assertNotSame(midlet, MIDletBridge.getCurrentMIDlet());
	}
}
