import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Graphics;

public interface GameScreen {
    public void onShow();

    public void onHide();

    public void onPress(int x, int y);

    public void paintScreen(Graphics g, boolean animate);

    public void onDrag(int x, int y);

    public void onRelease(int x, int y);

    public void onCommand(Command cmd);
}
