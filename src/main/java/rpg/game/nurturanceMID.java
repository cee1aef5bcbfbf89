package rpg.game;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
 * MIDlet entry point. It owns the single BattleCanvas and forwards lifecycle calls to it.
 */
public class nurturanceMID extends MIDlet {
    BattleCanvas canvas;

    /**
     * 标识游戏是否首次启动
     * <p>
     * 当设置为 true 时，表示游戏开始首次运行
     * 当设置为 false 时，表示游戏已经运行过至少一次
     */
    boolean firstStart;
    volatile boolean exiting = false;

    public nurturanceMID() {
        firstStart = true;
        canvas = new BattleCanvas(this);
    }


    /**
     * Lets the canvas stop its thread before the MIDlet is destroyed.
     */
    protected void destroyApp(boolean c) {
        canvas.stopThread();
    }

    /**
     * Stops the game loop, cleans up and tells the system the MIDlet is done.
     */
    public void exitGame() {
        // The loop has ended here. Without a thread the host has already destroyed the MIDlet.
        if (canvas.gameThread == null) {
            return;
        }
        // notifyDestroyed() does not call destroyApp(), so it is called here first to stop the
        // canvas thread.
        destroyApp(false);
        notifyDestroyed();
    }


    /**
     * Forwards the pause to the canvas.
     */
    protected void pauseApp() {
        canvas.hideNotify();
    }


    /**
     * Shows the canvas; on the first start the canvas thread is started,
     * on later starts the canvas's showNotify() method is called.
     */
    protected void startApp() {
        exiting = false;
        // Later startApp calls follow pauseApp. They resume through showNotify() instead of
        // starting a second thread, and leave the display as it is: setting the current canvas
        // again makes the host hide it after the show.
        if (firstStart) {
            Display.getDisplay(this).setCurrent(canvas);
            canvas.startThread();
            firstStart = false;
        } else {
            canvas.showNotify();
        }
    }
}
