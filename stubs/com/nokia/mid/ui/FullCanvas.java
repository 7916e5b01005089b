/*
 * Stand-in für die Nokia-UI-Klasse com.nokia.mid.ui.FullCanvas: keine Registry bietet die Nokia UI API an.
 * Nur das, was das Spiel braucht: eine Canvas im Vollbildmodus (MIDP 2.0), damit das Spiel den ganzen
 * Bildschirm hat und die Soft-Tasten (-6, -7) bei keyPressed ankommen.
 */
package com.nokia.mid.ui;

import javax.microedition.lcdui.Canvas;

/**
 * Unlike Nokia's FullCanvas, addCommand does not throw here.
 */
public abstract class FullCanvas extends Canvas {

	protected FullCanvas() {
		setFullScreenMode(true);
	}
}
