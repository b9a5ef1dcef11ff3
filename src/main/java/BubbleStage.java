/*
 * Runs a timed mini-game around a round image at the screen centre. The image drops in, then balls
 * fly in from twelve evenly spaced slots and stop on a ring, and the player reverses a rotating
 * sweep to strike a resting ball under it. The inherited state steps through drop-in (0), a
 * message countdown (1), play (2), fling-out (3) and result (4). update advances the state, paint
 * draws the matching scene, and keyPressed acts only during play. Balls live in five rows, each
 * with a pool of sprites and with parallel position, velocity and slot arrays that spawnBall and
 * removeBall keep packed. Positions, velocities, sweep and speed are 16.16 fixed point, and angles
 * use a 256-step circle, so slot s sits at angle s*256/12.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class BubbleStage extends ProgressPanel {

    /**
     * Board image; its width sets halfWidth, quarterWidth and radius, and its height sets the
     * drop-in start row and rest row.
     */
    private Image sprite;
    /**
     * Milliseconds spent in the current state; play ends once it passes configValue(0), and
     * fling-out ends after 1750.
     */
    private int timer;
    /**
     * Ring radius in pixels where incoming balls stop; balls spawn at twice this distance from the
     * centre.
     */
    private static int radius;
    private static int halfWidth;
    private static int quarterWidth;
    /**
     * Sweep angle in 16.16; readers use only the integer part masked to 0..255, so the angle
     * wraps.
     */
    private int sweep;
    /**
     * Signed sweep rate in 16.16 angle units per second; the sign gives the direction, and every
     * key 8 press flips it.
     */
    private int speed;
    private int centerX;
    private int centerY;
    /**
     * While set, the board shakes. In state 0 it also halts the fall after landing; in play it
     * clears after 250 ms if special is set, otherwise after 750 ms.
     */
    private boolean busy;
    private boolean special;
    private int waitTicks;
    /**
     * Counts the speed-ups applied by advanceRound, capped at 9; each row-0 hit spends one to slow
     * the sweep again.
     */
    private int reloads;
    private int shift;
    /**
     * Shuffled permutation of the 12 slots; findFreeSlot walks it from a random offset so new
     * balls appear in varied slots.
     */
    private int[] order;
    /**
     * Per row, the active sprites packed below activeCounts[row]; xPos, yPos, xVel, yVel and
     * slotIndex share this indexing.
     */
    private Sprite[][] activeBalls;
    /**
     * Per row, a stack of idle sprites with poolCounts[row] as its top; spawnBall pops from it and
     * removeBall pushes back.
     */
    private Sprite[][] ballPool;
    private int[] activeCounts;
    private int[] poolCounts;
    /**
     * Ball centres in 16.16 pixels; drawing shifts them right by 16.
     */
    private int[][] xPos;
    private int[][] yPos;
    private int[][] xVel;
    private int[][] yVel;
    /**
     * Slot 0..11 each ball belongs to; no two active balls share a slot, because spawnBall only
     * takes slots that findFreeSlot reports as unused in every row.
     */
    private int[][] slotIndex;
    /**
     * Top edge of the image during the drop-in, in 16.16 pixels.
     */
    private int rowY;
    /**
     * Top edge, in 16.16 pixels, at which the image is vertically centred; the drop ends here.
     */
    private int restY;
    /**
     * Vertical velocity of the drop in 16.16 pixels per second.
     */
    private int gravity;
    private String[] messages;
    /**
     * Absolute angle swept since the last reversal, in 16.16; key 8 resets it.
     */
    private int distance;
    private boolean hintVisible;
    /**
     * Milliseconds in the result state; drives the cannon reaction, the target slide and the call
     * to game.updateElapsed after 4500.
     */
    private int stageTimer;
    Sprite cannon;
    Sprite target;
    private int hudY;
    /**
     * Counted down by elapsed time during play, and zeroed by row-0 and row-1 hits.
     */
    private int cooldown;
    private int rounds;
    /**
     * Row 2 to 4 hits since the last round change or layout; reaching configValue(6) calls
     * advanceRound.
     */
    private int combo;
    /**
     * Extra row-0 balls per wave; each row-1 hit raises it while configValue(3) plus bonus is
     * under 8.
     */
    private int bonus;

    BubbleStage(Diva diva) {
        super(diva);
        this.hintVisible = true;
    }

    /**
     * Resets all stage state and creates the ball arrays; this must run before update or paint.
     */
    final void start() {
        this.sprite = Sprite.loadImage(-2147483532);
        this.halfWidth = this.sprite.getWidth() >> 1;
        this.quarterWidth = this.sprite.getWidth() >> 2;
        this.state = 0;
        this.timer = 0;
        this.sweep = 0;
        // Initial sweep rate is configValue(5) angle units per second, moved into 16.16.
        this.speed = this.game.configValue(5) << 16;
        this.centerX = GameMIDlet.screenWidth >> 1;
        this.centerY = GameMIDlet.screenHeight >> 1;
        this.busy = false;
        this.reloads = 0;
        this.shift = 0;
        this.score = 0;
        // Five rows of twelve entries; every pool starts full and no ball is active.
        this.activeBalls = new Sprite[5][12];
        this.ballPool = new Sprite[5][12];
        this.activeCounts = new int[5];
        this.poolCounts = new int[5];
        this.xPos = new int[5][12];
        this.yPos = new int[5][12];
        this.xVel = new int[5][12];
        this.yVel = new int[5][12];
        this.slotIndex = new int[5][12];
        for (int k = 0; k < 12; k++) {
            // Every pool entry of a row refers to game.sprite[9 + row], with its animation reset.
            this.ballPool[0][k] = game.sprite[9];
            this.ballPool[1][k] = game.sprite[10];
            this.ballPool[2][k] = game.sprite[11];
            this.ballPool[3][k] = game.sprite[12];
            this.ballPool[4][k] = game.sprite[13];
            this.ballPool[0][k].setAnimation(0, false, true);
            this.ballPool[1][k].setAnimation(0, false, true);
            this.ballPool[2][k].setAnimation(0, false, true);
            this.ballPool[3][k].setAnimation(0, false, true);
            this.ballPool[4][k].setAnimation(0, false, true);
            this.poolCounts[0]++;
            this.poolCounts[1]++;
            this.poolCounts[2]++;
            this.poolCounts[3]++;
            this.poolCounts[4]++;
        }
        // Example: a 100-pixel-wide image and a 10-pixel ball sprite give radius 50 - 10 = 40, so
        // balls spawn 80 pixels out and stop 40 pixels out.
        this.radius = this.halfWidth - game.sprite[11].getWidth();
        this.order = new int[12];
        for (int k = 0; k < 12; k++) {
            this.order[k] = k;
        }
        // 100 random pair swaps of the identity order; a draw of two equal indices is skipped.
        for (int k = 0; k < 100; k++) {
            int first = game.nextRandom() % 12;
            int second = game.nextRandom() % 12;
            if (first != second) {
                int tmp = this.order[first];
                this.order[first] = this.order[second];
                this.order[second] = tmp;
            }
        }
        // Subtraction binds before the shift, so this is (30 - height) << 16, which puts the
        // bottom of the image at y = 30 under the TOP|HCENTER anchor.
        this.rowY = 30 - this.sprite.getHeight() << 16;
        this.restY = (GameMIDlet.screenHeight - this.sprite.getHeight() >> 1) << 16;
        // This is -25 << 16, i.e. 25 pixels per second upward.
        this.gravity = -1638400;
        this.distance = 0;
        this.cannon = game.sprite[0];
        this.target = game.sprite[14];
        this.updateMeter();
        // The vertical centre plus half the cannon height: (screenHeight + cannonHeight) / 2.
        this.hudY = GameMIDlet.screenHeight + this.cannon.getHeight() >> 1;
        this.cooldown = 0;
        this.rounds = 0;
        this.combo = 0;
        this.bonus = 0;
    }

    /**
     * Drops the ball arrays and slot order; start must run again before the stage is used.
     */
    final void dispose() {
        this.activeBalls = null;
        this.ballPool = null;
        this.activeCounts = null;
        this.poolCounts = null;
        this.xPos = null;
        this.yPos = null;
        this.xVel = null;
        this.yVel = null;
        this.slotIndex = null;
        this.order = null;
    }

    /**
     * Advances the stage by elapsed milliseconds; the second argument is not read.
     */
    final void update(int elapsed, int unusedKey) {
        switch (state) {
            case 0:
                if (!busy) {
                    // Velocity is shifted down 8 bits before the multiply and back up after, to
                    // keep the product in int range; e.g. at -25 px/s over 50 ms, the top moves up
                    // 1.25 pixels.
                    rowY += elapsed * (gravity >> 8) / 1000 << 8;
                    // 102400 << 8 equals 400 << 16, an acceleration of 400 pixels per second
                    // squared.
                    gravity += elapsed * 102400 / 1000 << 8;
                }
                // An overshoot clamps to the rest row and starts the landing shake; from the next
                // frame on, rowY equals restY and waitTicks times the pause.
                if (rowY > restY) {
                    rowY = restY;
                    busy = true;
                    waitTicks = 0;
                } else if (rowY == restY) {
                    waitTicks += elapsed;
                    // After 500 ms at rest, the first wave spawns and play begins.
                    if (waitTicks > 500) {
                        busy = false;
                        if (game.firstRun) {
                            game.showMessage(ResourceLoader.getString(50));
                        }
                        // Spawns configValue(3) row-0 balls and configValue(2) balls in row 2 plus
                        // rounds; spawnBall silently drops any request that finds no pool sprite
                        // or free slot.
                        for (int n = 0; n < game.configValue(3); n++) {
                            spawnBall(0);
                        }
                        for (int n = 0; n < game.configValue(2); n++) {
                            spawnBall(2);
                        }
                        timer = 0;
                        state = 2;
                    }
                }
                break;
            // Waits 2400 ms while renderRound shows a new message every 600 ms, then spawns a wave
            // as state 0 does.
            case 1:
                timer += elapsed;
                if (timer > 2400) {
                    for (int n = 0; n < game.configValue(3); n++) {
                        spawnBall(0);
                    }
                    for (int n = 0; n < game.configValue(2); n++) {
                        spawnBall(2);
                    }
                    timer = 0;
                    state = 2;
                }
                break;
            case 2:
                timer += elapsed;
                // Time is up: each ball is sent outward along its slot angle tilted by 32 units,
                // an eighth of a turn.
                if (timer > game.configValue(0)) {
                    for (int row = 0; row < 5; row++) {
                        for (int ball = 0; ball < activeCounts[row]; ball++) {
                            aimBall(row, ball, (slotIndex[row][ball] << 8) / 12 + 32);
                        }
                    }
                    timer = 0;
                    state = 3;
                    break;
                }

                sweep += speed * elapsed / 1000;
                if (cooldown > 0) {
                    cooldown -= elapsed;
                }
                // Adds the absolute swept angle whatever the sign of speed.
                if (speed > 0) {
                    distance += speed * elapsed / 1000;
                } else {
                    distance -= speed * elapsed / 1000;
                }
                updateBalls(elapsed);
                for (int row = 0; row < 5; row++) {
                    for (int ball = 0; ball < activeCounts[row]; ball++) {
                        // Only moving balls are stepped; a resting ball has both velocities at
                        // zero, which is how findBall recognises a target.
                        if (xVel[row][ball] != 0 || yVel[row][ball] != 0) {
                            int oldDx = (xPos[row][ball] >> 16) - centerX;
                            int oldDy = (yPos[row][ball] >> 16) - centerY;
                            xPos[row][ball] += xVel[row][ball] * elapsed / 1000;
                            yPos[row][ball] += yVel[row][ball] * elapsed / 1000;
                            int newDx = (xPos[row][ball] >> 16) - centerX;
                            int newDy = (yPos[row][ball] >> 16) - centerY;
                            int oldDist = oldDx * oldDx + oldDy * oldDy;
                            int newDist;
                            // A ball still closing on the centre stops once inside the ring and is
                            // snapped to its exact slot point.
                            if ((newDist = newDx * newDx + newDy * newDy) < oldDist && newDist < radius * radius) {
                                xPos[row][ball] = computeTargetX(slotIndex[row][ball]);
                                yPos[row][ball] = computeTargetY(slotIndex[row][ball]);
                                xVel[row][ball] = 0;
                                yVel[row][ball] = 0;
                            }
                            // A ball moving away is kept until it is over twice the radius out,
                            // then returns to its pool; ball-- revisits the index that removeBall
                            // shifted into place.
                            if (newDist > oldDist && newDist > (radius << 1) * (radius << 1)) {
                                removeBall(row, ball);
                                ball--;
                            }
                        }
                    }
                }
                // The nested tests break while the shake should go on: with special it ends after
                // 250 ms, otherwise after 750 ms.
                if (busy) {
                    waitTicks += elapsed;
                    if (!special || waitTicks <= 250) {
                        if (special || waitTicks <= 750) {
                            break;
                        }
                    }
                    busy = false;
                }
                break;
            case 3:
                timer += elapsed;
                // percent is score as a share of configValue(1), capped at 100; e.g. 450 of 300
                // gives 150, which is clamped to 100.
                if (timer > 1750) {
                    stageTimer = 0;
                    percent = score * 100 / game.configValue(1);
                    if (percent > 100) {
                        percent = 100;
                    }
                    cannon.setAnimation(0);
                    state = 4;
                    break;
                }

                updateBalls(elapsed);
                for (int row = 0; row < 5; row++) {
                    for (int ball = 0; ball < activeCounts[row]; ball++) {
                        // Every ball moves here, including any still at rest with zero velocity.
                        xPos[row][ball] += xVel[row][ball] * elapsed / 1000;
                        yPos[row][ball] += yVel[row][ball] * elapsed / 1000;
                    }
                }
                if (busy) {
                    waitTicks += elapsed;
                    if (!special || waitTicks <= 250) {
                        if (special || waitTicks <= 750) {
                            break;
                        }
                    }
                    busy = false;
                }
                break;
            case 4:
                stageTimer += elapsed;
                // Before 1000 ms nothing is chosen; from then until 4500 ms the cannon reaction is
                // picked while its animation is still 0; after 4500 ms elapsed time goes to
                // game.updateElapsed.
                if (stageTimer > 4500) {
                    game.updateElapsed(elapsed);
                } else if (stageTimer > 1000 && cannon.animation == 0) {
                    // Thirds of configValue(1) pick the reaction; e.g. with 300, a score of 200 or
                    // more gets animation 1 and particles, 100 to 199 gets animation 1, and less
                    // gets animation 2.
                    int third = game.configValue(1) / 3;
                    if (score >= third * 2) {
                        cannon.setAnimation(1);
                        game.spawnParticles(14);
                    } else if (score >= third) {
                        cannon.setAnimation(1);
                    } else {
                        cannon.setAnimation(2);
                    }
                }
                game.updateParticles(elapsed);
                break;
        }
    }

    /**
     * Steps the animation of each ball whose animation is above 0; a finished row-0 animation
     * removes the ball, and ball-- keeps the loop on the entry that shifted down.
     */
    private void updateBalls(int elapsed) {
        for (int row = 0; row < 5; row++) {
            for (int ball = 0; ball < activeCounts[row]; ball++) {
                if (activeBalls[row][ball].animation > 0) {
                    if (row == 0 && activeBalls[row][ball].isFinished()) {
                        removeBall(row, ball);
                        ball--;
                    } else {
                        activeBalls[row][ball].update(elapsed);
                    }
                }
            }
        }
    }

    /**
     * Keys reach handleKey only during play.
     */
    final void keyPressed(int key) {
        switch (state) {
            case 2:
                handleKey(key);
            default:
                break;
        }
    }

    final void paint(Graphics graphics) {
        graphics.setClip(0, 0, GameMIDlet.screenWidth, GameMIDlet.screenHeight);
        // setColor(int) keeps only the low 24 bits, so the screen is cleared to black.
        graphics.setColor(0xFF000000);
        graphics.fillRect(0, 0, GameMIDlet.screenWidth, GameMIDlet.screenHeight);
        switch (state) {
            case 0:
                renderDrop(graphics);
                break;
            case 1:
                renderRound(graphics);
                break;
            case 2:
                renderPlay(graphics);
                game.drawProgressBar(graphics, game.configValue(1));
                break;
            case 3:
                renderBackground(graphics);
                break;
            case 4:
                game.drawBackdrop(graphics, game.scrollX, false, false);
                graphics.setColor(30, 30, 70);
                // A band centred on baselineY, one pixel taller than the cannon above and below.
                graphics.fillRect(0, game.baselineY - (cannon.getHeight() >> 1) - 1, GameMIDlet.screenWidth, cannon.getHeight() + 2);
                // Before 3000 ms the target's x follows a sine of (stageTimer - 1500) / 24, an
                // argument running from -62 to 62, scaled by half of three quarters of the width;
                // after that it rests at three quarters of the width.
                int travel = (GameMIDlet.screenWidth >> 1) + (GameMIDlet.screenWidth >> 2), width = travel;
                if (stageTimer < 3000) {
                    travel = game.sin((stageTimer - 1500) / 24) * (width >> 1) >> 15;
                }
                game.drawProgressBar(graphics, game.configValue(1));
                cannon.paint(graphics, GameMIDlet.screenWidth >> 1, game.baselineY);
                target.paint(graphics, travel, hudY);
                break;
        }
    }

    /**
     * Draws the image with its top at rowY; after landing, while busy, it jitters vertically by up
     * to 3 pixels.
     */
    private void renderDrop(Graphics graphics) {
        graphics.setClip(0, 0, GameMIDlet.screenWidth, GameMIDlet.screenHeight);
        graphics.setColor(0xFFDE1971);
        graphics.fillRect(0, 0, GameMIDlet.screenWidth, GameMIDlet.screenHeight);
        game.paintGradient(graphics);
        int i = 0;
        if (this.busy) {
            i = game.nextRandom() % 7 - 3;
        }
        graphics.drawImage(this.sprite, this.centerX, (this.rowY >> 16) + i, 17);
    }

    /**
     * Shows the image at its rest row and picks the message at index timer / 600.
     */
    private void renderRound(Graphics graphics) {
        graphics.setClip(0, 0, GameMIDlet.screenWidth, GameMIDlet.screenHeight);
        graphics.setColor(0xFFDE1971);
        graphics.fillRect(0, 0, GameMIDlet.screenWidth, GameMIDlet.screenHeight);
        game.paintGradient(graphics);
        graphics.drawImage(this.sprite, this.centerX, this.restY >> 16, 17);
        String str = this.messages[this.timer / 600];
        int i = graphics.getFont().stringWidth(str);
        int j = graphics.getFont().getHeight();
    }

    /**
     * The shake offset is up to 1 pixel for special hits and up to 3 otherwise, and it moves the
     * board, the balls and the aim line together.
     */
    private void renderPlay(Graphics graphics) {
        graphics.setClip(0, 0, GameMIDlet.screenWidth, GameMIDlet.screenHeight);
        graphics.setColor(0xFFDE1971);
        graphics.fillRect(0, 0, GameMIDlet.screenWidth, GameMIDlet.screenHeight);
        game.paintGradient(graphics);
        int i = 0;
        int j = 0;
        if (this.busy) {
            int k;
            if (this.special) {
                k = 3;
                i = game.nextRandom() % k - 1;
                j = game.nextRandom() % k - 1;
            } else {
                k = 7;
                i = game.nextRandom() % k - 3;
                j = game.nextRandom() % k - 3;
            }
        }
        // Anchor 3 is HCENTER|VCENTER, which centres the image on the point.
        graphics.drawImage(this.sprite, this.centerX + i, this.centerY + j, 3);
        drawBalls(graphics, i, j);
        drawAim(graphics, i, j);
        drawGauge(graphics, this.timer, game.configValue(0));
    }

    private void renderBackground(Graphics g) {
        g.setClip(0, 0, GameMIDlet.screenWidth, GameMIDlet.screenHeight);
        g.setColor(0xFFDE1971);
        g.fillRect(0, 0, GameMIDlet.screenWidth, GameMIDlet.screenHeight);
        this.game.paintGradient(g);
        g.drawImage(this.sprite, this.centerX, this.centerY, 3);
        this.drawBalls(g, 0, 0);
    }

    /**
     * Draws the aim spoke at the sweep angle, from halfWidth out in to quarterWidth; with k = 1
     * only n = 0 runs, so the angle is the sweep angle itself.
     */
    private void drawAim(Graphics graphics, int offsetX, int offsetY) {
        int n = 0;
        boolean forward = this.speed > 0;
        int direction = forward ? -1 : 1;
        int i = 0xFF380D18;
        int j = 0xFFA62049;
        int k = 1;
        int base = this.sweep;
        for (n = 0; n < k; n++) {
            int angle = n * direction + (base >> 16) & 0xFF;
            int color = n * (j - i) / k + i;
            graphics.setColor(color & 0xFF380D18);
            graphics.drawLine(this.toScreenX(angle), this.toScreenY(angle), this.toTrailX(angle), this.toTrailY(angle));
        }
    }

    /**
     * Paints each active ball at its 16.16 position turned into pixels, plus the shake offset.
     */
    private void drawBalls(Graphics graphics, int x, int y) {
        for (int i = 0; i < 5; i++) {
            for (int j = 0; j < this.activeCounts[i]; j++) {
                this.activeBalls[i][j].paint(graphics, (this.xPos[i][j] >> 16) + x, (this.yPos[i][j] >> 16) + y);
            }
        }
    }

    /**
     * Shows the remaining play time, limit minus timer in milliseconds, at the board centre.
     */
    private void drawGauge(Graphics g, int timer, int limit) {
        game.drawNumber(g, centerX, centerY, limit - timer, 2);
    }

    /**
     * Key 4 toggles hintVisible, key 8 reverses the sweep and strikes, and key 10 skips to the
     * result when game.cheatOn is set.
     */
    private void handleKey(int key) {
        int slot = 0;
        switch (key) {
            case 4:
                this.hintVisible = !this.hintVisible;
                return;
            case 8:
                // The reversal comes before the search, so the look-ahead step follows the new
                // direction.
                this.speed *= -1;
                this.distance = 0;
                int hit = -1;
                int angle = this.sweep;
                int tries = 0;
                // Look at the current angle, then one step further along the new direction
                while (tries < 2) {
                    // angleToSlot gives -1 in the gaps between slot windows, and findBall accepts
                    // only a ball resting in that slot.
                    if ((slot = angleToSlot(angle)) >= 0) {
                        hit = findBall(slot);
                        if (hit != -1) {
                            break;
                        }
                    }
                    // 8 units is about 11 degrees of the 256-step circle.
                    angle += (this.speed > 0 ? 8 : -8) << 16;
                    tries++;
                }
                if (hit != -1) {
                    int row = hit >> 16;
                    int ball = hit & 0xFFFF;
                    switch (row) {
                        // A row-0 hit shakes without special, spends one speed-up to slow the
                        // sweep by configValue(9), and flings every ball outward through
                        // layoutBalls.
                        case 0:
                            if (this.cooldown > 0) {
                                this.cooldown = 0;
                            }
                            this.updateMeter();
                            this.busy = true;
                            this.special = false;
                            this.waitTicks = 0;
                            if (this.reloads > 0) {
                                this.reloads--;
                                if (this.speed > 0) {
                                    this.speed -= game.configValue(9) << 16;
                                } else {
                                    this.speed += game.configValue(9) << 16;
                                }
                            }
                            this.cannon.setAnimation(2);
                            this.layoutBalls();
                            break;
                        // A row-1 hit scales score by configValue(7) / 10, e.g. 200 with 15
                        // becomes 300, and makes later waves carry more row-0 balls.
                        case 1:
                            this.busy = true;
                            this.special = true;
                            this.waitTicks = 0;
                            int bounceAngle;
                            // The ball is aimed 24 units behind the sweep's new direction; with
                            // speed exactly 0 it goes along the sweep angle.
                            if (this.speed > 0) {
                                bounceAngle = (this.sweep >> 16) - 24;
                            } else if (this.speed < 0) {
                                bounceAngle = (this.sweep >> 16) + 24;
                            } else {
                                bounceAngle = this.sweep >> 16;
                            }
                            aimBall(1, ball, bounceAngle);
                            this.score = this.score * game.configValue(7) / 10;
                            this.updateMeter();
                            this.cooldown = 0;
                            if (game.configValue(3) + this.bonus < 8) {
                                this.bonus++;
                            }
                            this.cannon.setAnimation(1);
                            this.layoutBalls();
                            break;
                        case 2:
                        case 3:
                        case 4:
                            this.busy = true;
                            this.special = true;
                            this.waitTicks = 0;
                            // Points come from configValue(11), (12) or (13) for rows 2, 3 and 4,
                            // shifted left by shift.
                            this.score += game.configValue(11 + (row - 2)) << this.shift;
                            this.updateMeter();
                            int aimAngle;
                            if (this.speed > 0) {
                                aimAngle = (this.sweep >> 16) - 24;
                            } else if (this.speed < 0) {
                                aimAngle = (this.sweep >> 16) + 24;
                            } else {
                                aimAngle = this.sweep >> 16;
                            }
                            aimBall(row, ball, aimAngle);
                            this.combo++;
                            // Enough hits advance the round; otherwise a single replacement ball
                            // joins the current row.
                            if (this.combo >= game.configValue(6)) {
                                this.advanceRound();
                                break;
                            }

                            this.spawnBall(2);
                    }
                }
                return;
            case 10:
                // Jumps straight to the result with a full score, so percent becomes 100.
                if (game.cheatOn) {
                    this.stageTimer = 0;
                    this.state = 4;
                    this.score = game.configValue(1);
                    this.percent = (this.score * 100 / game.configValue(1));
                    if (this.percent > 100) {
                        this.percent = 100;
                    }
                }
                break;
        }
    }

    /**
     * Maps score to target animation 0..11; e.g. a score of 150 against configValue(1) of 300
     * gives 150 * 11 / 300 = 5.
     */
    private void updateMeter() {
        int k = score * 11 / game.configValue(1);
        if (k > 11) {
            k = 11;
        }
        this.target.setAnimation(k);
    }

    /**
     * Resets rounds and combo, then aims each ball outward along its slot angle plus 32, the same
     * fling used when time runs out.
     */
    private void layoutBalls() {
        this.rounds = 0;
        this.combo = 0;
        for (int row = 0; row < 5; row++) {
            for (int ball = 0; ball < this.activeCounts[row]; ball++) {
                aimBall(row, ball, (slotIndex[row][ball] << 8) / 12 + 32);
            }
        }
    }

    /**
     * Runs when removeBall finds no active ball left; resets the cannon and spawns a wave that
     * includes bonus extra row-0 balls.
     */
    private void spawnWave() {
        cannon.setAnimation(0);
        for (int n = 0; n < game.configValue(3) + bonus; n++) {
            spawnBall(0);
        }
        for (int n = 0; n < game.configValue(2); n++) {
            spawnBall(2);
        }
    }

    /**
     * Speeds the sweep by configValue(8) in its current direction for the first nine calls, then
     * removes balls from rows 2 to 4. Because spawnBall adds rounds to row 2, rounds 1 and 2
     * refill rows 3 and 4, and round 3 spawns a single row-1 ball instead.
     */
    private void advanceRound() {
        if (reloads < 9) {
            reloads++;
            if (speed > 0) {
                speed += game.configValue(8) << 16;
            } else {
                speed -= game.configValue(8) << 16;
            }
        }
        for (int row = 2; row <= 4; row++) {
            for (int ball = 0; ball < 12; ball++) {
                if (activeCounts[row] > 0) {
                    removeBall(row, ball);
                }
            }
        }
        rounds++;
        if (rounds != 3) {
            for (int n = 0; n < game.configValue(2); n++) {
                spawnBall(2);
            }
        } else {
            spawnBall(1);
        }
        combo = 0;
    }

    /**
     * Places a ball at twice the ring radius on a free slot and sends it toward the centre at 150
     * times the sine and cosine values. Does nothing when the row's pool is empty or all 12 slots
     * are held.
     */
    private void spawnBall(int row) {
        if (row == 2) {
            row += rounds;
        }
        if (poolCounts[row] == 0) {
            return;
        }
        int slot;
        if ((slot = findFreeSlot()) >= 0) {
            int ball = activeCounts[row];
            // Pops the top of the row's pool into the next active index.
            activeBalls[row][ball] = ballPool[row][--poolCounts[row]];
            activeCounts[row]++;
            slotIndex[row][ball] = slot;
            xPos[row][ball] = computeStartX(slot);
            yPos[row][ball] = computeStartY(slot);
            // Slot to angle; e.g. slot 3 gives 768 / 12 = 64, a quarter turn.
            int angle = (slot << 8) / 12;
            xVel[row][ball] = -game.sin(angle) * 150;
            yVel[row][ball] = game.cos(angle) * 150;
            activeBalls[row][ball].setAnimation(0);
        }
    }

    /**
     * Walks the shuffled order from a random offset and returns the first slot that no active ball
     * in any row holds, or -1 when all 12 are taken.
     */
    private int findFreeSlot() {
        int start = game.nextRandom() % 12;
        for (int k = 0; k < 12; k++) {
            int candidate = order[(k + start) % 12];
            boolean free = true;
            for (int row = 0; row < 5; row++) {
                for (int ball = 0; ball < activeCounts[row]; ball++) {
                    if (slotIndex[row][ball] == candidate) {
                        free = false;
                        break;
                    }
                }
                if (!free) {
                    break;
                }
            }
            if (free) {
                return candidate;
            }
        }
        return -1;
    }

    /**
     * Sets the velocity along the angle, with signs opposite to spawnBall's, so a ball aimed at
     * its own slot angle moves away from the centre.
     */
    private void aimBall(int row, int ball, int angle) {
        xVel[row][ball] = game.sin(angle) * 150;
        yVel[row][ball] = -game.cos(angle) * 150;
    }

    /**
     * Pushes the sprite back on its pool and shifts later entries down by one, so active entries
     * stay packed and in order; callers looping forward must step back one index.
     */
    private void removeBall(int row, int ball) {
        ballPool[row][poolCounts[row]] = activeBalls[row][ball];
        poolCounts[row]++;
        for (int k = ball + 1; k < activeCounts[row]; k++) {
            activeBalls[row][k - 1] = activeBalls[row][k];
            xPos[row][k - 1] = xPos[row][k];
            yPos[row][k - 1] = yPos[row][k];
            xVel[row][k - 1] = xVel[row][k];
            yVel[row][k - 1] = yVel[row][k];
            slotIndex[row][k - 1] = slotIndex[row][k];
        }
        activeCounts[row]--;
        int total = 0;
        for (int r = 0; r < 5; r++) {
            for (int k = 0; k < activeCounts[r]; k++) {
                total++;
            }
        }
        // Once no ball is left in any row, a new wave starts at once.
        if (total == 0) {
            spawnWave();
        }
    }

    /**
     * Spawn point at twice the radius along the slot angle; the shift applies after centreX is
     * added, giving 16.16.
     */
    private int computeStartX(int slot) {
        int radiusX2 = radius * 2;
        int angle = (slot << 8) / 12;
        return (game.sin(angle) * radiusX2 >> 16) + centerX << 16;
    }

    private int computeStartY(int slot) {
        int radiusX2 = radius * 2;
        int angle = (slot << 8) / 12;
        return (-game.cos(angle) * radiusX2 >> 16) + centerY << 16;
    }

    /**
     * Rest point on the ring at radius, in 16.16; stopping balls are snapped here.
     */
    private int computeTargetX(int slot) {
        int r = radius;
        int angle = (slot << 8) / 12;
        return (game.sin(angle) * r >> 16) + centerX << 16;
    }

    private int computeTargetY(int slot) {
        int r = radius;
        int angle = (slot << 8) / 12;
        return (-game.cos(angle) * r >> 16) + centerY << 16;
    }

    /**
     * Pixel point at halfWidth from the centre along the angle, the outer end of the aim spoke;
     * the trail methods use quarterWidth for the inner end.
     */
    private int toScreenX(int angle) {
        return (game.sin(angle) * this.halfWidth >> 16) + this.centerX;
    }

    private int toScreenY(int angle) {
        return (-game.cos(angle) * this.halfWidth >> 16) + this.centerY;
    }

    private int toTrailX(int angle) {
        return (game.sin(angle) * this.quarterWidth >> 16) + this.centerX;
    }

    private int toTrailY(int angle) {
        return (-game.cos(angle) * this.quarterWidth >> 16) + this.centerY;
    }

    /**
     * Maps the sweep's 0..255 angle to the slot whose centre s*256/12 lies within 10 units, with
     * slot 0 taking 247..255 and 0..10. E.g. 30 falls in slot 1 (centre 21, window 12..31), while
     * 32 lies between windows and gives -1.
     */
    private int angleToSlot(int angle) {
        int a8 = angle >> 16 & 0xff;
        if (a8 > 246 || a8 <= 10) {
            return 0;
        }
        for (int slot = 1; slot < 12; slot++) {
            int center = (slot << 8) / 12;
            if (a8 > center - 10 && a8 <= center + 10) {
                return slot;
            }
        }
        return -1;
    }

    // Returns the row in the high 16 bits and the ball index in the low 16 bits
    private int findBall(int slot) {
        // Rows are scanned from 0 upward, so the lowest row holding a resting ball in the slot
        // wins.
        for (int row = 0; row < 5; row++) {
            for (int ball = 0; ball < activeCounts[row]; ball++) {
                if (slotIndex[row][ball] == slot && xVel[row][ball] == 0 && yVel[row][ball] == 0) {
                    return row << 16 | ball & 0xffff;
                }
            }
        }
        return -1;
    }
}
