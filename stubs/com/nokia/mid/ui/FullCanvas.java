// Stand-in for com.nokia.mid.ui.FullCanvas of the Nokia UI API, which a Nokia phone
// provides and no registry serves: a canvas that covers the whole screen.
package com.nokia.mid.ui;

import javax.microedition.lcdui.Canvas;

public abstract class FullCanvas extends Canvas {
    protected FullCanvas() {
        setFullScreenMode(true);
    }
}
