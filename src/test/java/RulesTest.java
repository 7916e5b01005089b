/*
 * Checks the board rules that the task tests rely on, using the same Phone helpers. It covers a
 * row of three in each of four directions, a swap without a row being undone, and chain points
 * rising with matchStreak. It also checks that a stuck board gains a Go bubble and that every menu
 * and help text, in both languages, uses only characters from the font table.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * Die Regeln, auf denen die Aufgaben ruhen: Reihen, Kettenpunkte, festgefahrenes Feld, Texte und Schrift.
 */
public class RulesTest extends Phone {
	@Test
	public void rowsInFourDirectionsAndSwapBack() {
		start("memory");
		toMenu();
		newGame(1);
		for (int[] r : ROWS) {
			// ROWS[0] sets type 9 at (0,2), (1,2) and (3,1), then swaps (3,1) into (2,2) to finish
			// row 2: three pops at 10 points give 30.
			assertEquals(30, swapRow(r, 0));
		}
		int[][] g = plainBoard();
		setBoard(g);
		int score = c.score, goal = c.remainingBubbles;
		pick(2, 2);
		pick(3, 2);
		// Swapping (2,2) with (3,2) on plainBoard forms no row, so the swap is undone and the
		// board, score and goal stay unchanged.
		waitFor(() -> c.swapBackStep > 0);
		calm();
		assertArrayEquals(g, board());
		assertEquals(score, c.score);
		assertEquals(goal, c.remainingBubbles);
	}

	@Test
	public void chainPoints() {
		start("memory");
		toMenu();
		newGame(1);
		c.timer = 600;
		for (int streak = 0; streak < 6; streak++) {
			// Points per bubble grow with the streak: streak s gives 3 × 10 × (s + 1), so streak 2
			// gives 90.
			assertEquals(3 * 10 * (streak + 1), swapRow(ROWS[0], streak));
		}
	}

	@Test
	public void stuckBoardTurnsIntoGo() {
		start("memory");
		toMenu();
		newGame(1);
		// Nur zwei gleiche Paare am Rand, und kein Zug ergibt eine Reihe.
		int[][] g = plainBoard();
		// (1,0) becomes 0 beside the 0 at (0,0), and (4,4) becomes 8, so the 7s at (3,4) and (4,3)
		// lose their third.
		g[1][0] = 0;
		g[4][4] = 8;
		setBoard(g);
		c.timer = 600;
		waitFor(() -> {
			for (int[] column : board()) {
				for (int type : column) {
					if (type == 12) {
						return true;
					}
				}
			}
			return false;
		});
	}

	@Test
	public void textsUseTheFontTable() {
		start("memory");
		// Each glyph has a positive width, and its offset plus width fits within fontImage1.
		assertEquals(46, PuzzleCanvas.glyphTable.length);
		for (int[] glyph : PuzzleCanvas.glyphTable) {
			assertTrue(glyph[1] > 0 && glyph[0] + glyph[1] <= PuzzleCanvas.fontImage1.getWidth());
		}
		toMenu();
		menu(4);
		menu(5);
		waitFor(() -> c.state == 4);
		assertFontCharacters();
		press(BACK);
		waitFor(() -> c.state == 2);
		menu(4);
		menu(3);
		menu(5);
		waitFor(() -> c.state == 4);
		assertEquals(1, c.language);
		// The same check runs again after options entry 3 has switched to language 1.
		assertFontCharacters();
	}

	/** Alle 51 Menütexte und 120 Hilfezeilen sind gelesen und bestehen aus Zeichen des Fonts. */
	static void assertFontCharacters() {
		for (int i = 0; i < 120; i++) {
			String s = c.helpLines[i] + (i < 51 ? c.strings[i] : "");
			for (int j = 0; j < s.length(); j++) {
				// A space needs no glyph; any other character must have a charIndex above -1.
				assertTrue(s, s.charAt(j) == ' ' || c.charIndex(s.charAt(j)) > -1);
			}
		}
	}
}
