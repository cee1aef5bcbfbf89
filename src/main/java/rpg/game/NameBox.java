package rpg.game;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;

/**
 * Edits hud.playerName, limited to 5 characters.
 */
public class NameBox extends TextBox implements CommandListener {
    BattleCanvas game;
    Command okCommand;
    Command cancelCommand;

    public NameBox(BattleCanvas game, String title) {
        super(title, "", 5, TextField.ANY);
        this.game = game;
        setString(this.game.hud.playerName);

        okCommand = new Command("\u786e\u8ba4", Command.OK, 1);
        addCommand(okCommand);

        cancelCommand = new Command("\u53d6\u6d88", Command.BACK, 2);
        addCommand(cancelCommand);

        setCommandListener(this);
    }

    /**
     * OK stores the text. Cancel restores the box from playerName, so reopening shows the last
     * accepted name. Both return the display to the canvas.
     */
    public void commandAction(Command cmd, Displayable d) {
        if (cmd == okCommand) {
            game.hud.playerName = getString();
            Display.getDisplay(game.midlet).setCurrent(game);
        } else if (cmd == cancelCommand) {
            setString(game.hud.playerName);
            Display.getDisplay(game.midlet).setCurrent(game);
        }
    }
}
