import javax.microedition.lcdui.Graphics;

// A stage of a venue, played as screen 10, 11 or 12 of Diva: its score, and its percent of the target
// that Diva counts into coins.
public abstract class ProgressPanel {

    protected Diva game;
    public int state;
    public int score;
    public int percent;

    ProgressPanel(Diva game) {
        this.game = game;
    }

    abstract void start();

    abstract void update(int elapsed, int time);

    abstract void paint(Graphics g);

    abstract void keyPressed(int key);

    abstract void dispose();

    // Makes sure of the images that every stage draws: the ground tile along the bottom
    final void loadScreenAssets() {
        // Loaded only once. loadImage gives the blank placeholder on failure, which is not null,
        // so a failure is not retried.
        if (Diva.images[11] == null) {
            Diva.images[11] = Sprite.loadImage(-1);
        }
    }
}
