/*
 * Declares the callbacks a screen implements: runPending, entering, per-frame update, painting,
 * key down and up, and commands.
 */
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Graphics;

public interface GameScreen {
    public void runPending();

    public void onEnter();

    public void update(int elapsed, int time);

    public void paintScreen(Graphics g, boolean animate);

    public void onKeyDown(int code, int action);

    public void onKeyUp(int code, int action);

    public void onCommand(Command cmd);
}
