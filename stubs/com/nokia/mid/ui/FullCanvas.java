// Stand-in for the phone maker's UI API (com.nokia.mid.ui), which no package registry serves.
// Written from its one caller: GameCanvas extends it and uses only what Canvas has.
package com.nokia.mid.ui;

import javax.microedition.lcdui.Canvas;

public abstract class FullCanvas extends Canvas {
}
