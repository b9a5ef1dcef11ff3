/*
 * Runs the power stage in two states: 0 while prompts are played and 1 for the result. start
 * resets the counters and picks a prompt. update counts down the prompt and the stage, and when
 * the stage ends finish turns the score into a capped percent of the target. In state 1 the singer
 * reacts after one second, and after two seconds each frame's time goes to the game's
 * updateElapsed.
 */
import javax.microedition.lcdui.Graphics;

// The power stage: a key is shown (up, right, down, left or fire); pressing it before its time runs
// out scores, the more the quicker. A wrong key costs points. The stage's time ends it.
public final class PowerPanel extends ProgressPanel {

    private int timer;
    private int prompt;
    private int promptTime;
    private int resultTimer;
    private Sprite singer;

    PowerPanel(Diva diva) {
        super(diva);
    }

    final void start() {
        this.state = 0;
        this.score = 0;
        this.percent = 0;
        this.timer = 0;
        this.resultTimer = 0;
        this.singer = game.sprite[0];
        this.singer.setAnimation(0);
        this.nextPrompt();
        if (game.firstRun) {
            game.showMessage(ResourceLoader.getString(52));
        }
    }

    final void dispose() {
        this.singer = null;
    }

    // The key shown is Diva's key prompt * 2 (0 up, 2 right, 4 down, 6 left, 8 fire), by sprite 15 + prompt
    private void nextPrompt() {
        // Each new prompt gets the full time of config 25; an unanswered one is replaced without a
        // penalty.
        this.prompt = game.nextRandom() % 5;
        this.promptTime = game.configValue(25);
    }

    final void update(int elapsed, int unusedTime) {
        switch (state) {
            case 0:
                timer += elapsed;
                promptTime -= elapsed;
                if (promptTime <= 0) {
                    nextPrompt();
                }
                if (timer >= game.configValue(22)) {
                    finish();
                }
                break;
            case 1:
                resultTimer += elapsed;
                if (resultTimer > 2000) {
                    game.updateElapsed(elapsed);
                } else if (resultTimer > 1000 && singer.animation == 0) {
                    // Target 300 gives thirds of 100: a score of 200 or more gets animation 1 and
                    // particles 14, 100 to 199 gets animation 1, and less gets animation 2.
                    int third = game.configValue(24) / 3;
                    if (score >= third * 2) {
                        singer.setAnimation(1);
                        game.spawnParticles(14);
                    } else if (score >= third) {
                        singer.setAnimation(1);
                    } else {
                        singer.setAnimation(2);
                    }
                }
                break;
        }
        game.updateParticles(elapsed);
    }

    private void finish() {
        state = 1;
        resultTimer = 0;
        // Score 150 of target 300 gives 50; a score beyond the target is held at 100.
        percent = score * 100 / game.configValue(24);
        if (percent > 100) {
            percent = 100;
        }
        singer.setAnimation(0);
    }

    final void keyPressed(int key) {
        if (state != 0) {
            return;
        }
        if (key == 10 && game.cheatOn) {
            score = game.configValue(24);
            finish();
            return;
        }
        // Only even keys 0 to 8 count; odd ones and any above 8 do nothing.
        if (key > 8 || (key & 1) != 0) {
            return;
        }
        // Hit points 10, prompt time 1000 ms and 500 ms left give 10 * 1500 / 1000 = 15.
        if (key == prompt * 2) {
            // between the points for a hit and twice that, by the time left
            score += game.configValue(23) * (game.configValue(25) + promptTime) / game.configValue(25);
            nextPrompt();
        } else {
            score -= game.configValue(26);
            if (score < 0) {
                score = 0;
            }
        }
    }

    final void paint(Graphics graphics) {
        int w = GameMIDlet.screenWidth;
        int h = GameMIDlet.screenHeight;
        game.drawBackdrop(graphics, game.scrollX, false, false);
        graphics.setColor(30, 30, 70);
        graphics.fillRect(0, (h >> 1) - (singer.getHeight() >> 1) - 1, w, singer.getHeight() + 2);
        singer.paint(graphics, w >> 1, h >> 1);
        if (state == 0) {
            game.sprite[15 + prompt].paint(graphics, w >> 1, h >> 2);
            graphics.setColor(0xFFFFFF);
            // The bar starts a quarter in, half the screen wide, and shrinks with the prompt's
            // time left.
            graphics.fillRect(w >> 2, (h >> 2) + 12, (w >> 1) * promptTime / game.configValue(25), 3);
            // Seconds left in the stage, truncated.
            game.drawNumber(graphics, 2, 2, (game.configValue(22) - timer) / 1000, 0);
        }
        game.drawProgressBar(graphics, game.configValue(24));
    }
}
