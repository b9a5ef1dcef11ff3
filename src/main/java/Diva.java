/*
 * Runs the game as a screen state machine in which update() advances the current screen and
 * paintScreen() draws it, and screen changes are requested by setting nextScreen. update() applies
 * that request on its next call through leaveScreen() and enterScreen(). enterScreen() sends
 * almost every target through loading screen 14, where advanceScreen() loads that screen's
 * sprites, reports progress and only then switches screen to the stored subScreen. A round plays
 * the three mini-game panels in stageOrder, adds their scores into venueScore, and then runs the
 * coin result (17), the reward (19 or 20), the star tally (18) and venue selection (15). Keys are
 * queued in onKeyDown, handled once per update through handleKeyInput and released by endKeyInput.
 * Progress persists through SaveManager in two records: "s" for slot data and "a" for the unlock
 * count.
 */
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

/**
 * Implements the GameScreen callbacks for GameMIDlet. All game state lives in instance fields
 * shared by the update, paint, key and command handlers, so a handler may only change a field that
 * the current screen's branch in update() and paintScreen() expects.
 */
public class Diva extends GameMIDlet implements GameScreen {

   // Key index meaning "no key"
   static final int NO_KEY = 12;
   /**
    * Returned unchanged by getLevelTable; it holds a single row.
    */
   static final int[][] levelTable = {
      new int[] {3, 124, 125}
   };
   /**
    * menuState value that runPending turns into a switch to the SMS screen.
    */
   private static final int constMenuSms = 3;
   /**
    * Holds -1 until updateSplash first runs and again after the splash ends, and 0 while the
    * splash is showing.
    */
   private int splashState = -1;
   /**
    * Absolute deadline for the splash, set to the caller's time plus 2000 ms.
    */
   private int splashTime = -1;
   /**
    * Set by any key press, including unmapped keys, so a key can end the splash before its
    * deadline.
    */
   private boolean splashInput = false;
   private Image imgSplash = null;
   private Image imgSplashBG = null;
   /**
    * paintSplash draws only while this is set; updateSplash sets it on every call that is still in
    * the splash.
    */
   private boolean dirty = false;
   /**
    * Pending menu action, where 1 is exit, 2 is the main menu and 3 is the SMS screen. runPending
    * consumes it and resets it to 0.
    */
   private int menuState = 0;
   private Command leftCommand = null;
   private Command rightCommand = null;
   private Image imgCommand = null;
   private boolean sound = true;
   /**
    * Current screen id. 14 is the loading screen, which stays current while subScreen's assets
    * load.
    */
   private int screen;
   /**
    * Nonzero requests a screen change, which update() applies at the start of its next call;
    * advanceScreen clears it.
    */
   private int nextScreen;
   /**
    * Target screen that loading screen 14 switches to once loadScreenAssets succeeds.
    */
   private int subScreen;
   /**
    * Set when a key was queued; update() then calls handleKeyInput once.
    */
   private boolean keyPress;
   /**
    * Key index handed to the panel or the venue selector; onKeyUp may replace it with a
    * neighbouring key still held.
    */
   private int repeatKey;
   private int keyCode;
   /**
    * Open when no queued key is waiting. onKeyDown accepts a key only while this is set, and
    * handleKeyInput reopens it.
    */
   private boolean input;
   /**
    * Set by onKeyUp so that endKeyInput runs at the end of the next update.
    */
   private boolean inputProcessing;
   /**
    * Number of keys currently held. It may run past 128, but entries are stored only below that
    * index.
    */
   private int queueKeys;
   private byte[] keyQueueArray;
   /**
    * 256 entries per full turn, so sin(64) is the peak and cos reads 64 entries ahead.
    */
   private int[] sin;
   private Random rand;
   public CodeBreakScreen codePanel;
   private PowerPanel powerPanel;
   private BubbleStage bubblePanel;
   /**
    * Panel for screens 10 to 12. enterScreen picks it and leaveScreen disposes of it and sets it
    * to null, so other screens see null here.
    */
   private ProgressPanel currentPanel;
   /**
    * Milliseconds gathered since the last panel update or repaint; the work runs once this passes
    * 30.
    */
   private int repaintTime;
   private boolean repaint;
   /**
    * Wall-clock time of the last panel update, used to give the panel a second, real elapsed time.
    */
   private long repaintDT;
   /**
    * Screen ids of the stages in play order; currentStage indexes it and finishStage advances it.
    */
   private int[] stageOrder;
   private int currentStage;
   /**
    * Fourteen particle slots. Each is null or an int[4] of x, y and a packed life/speed word.
    */
   private int[][] particles;
   public boolean dialogUp;
   private static int progress;
   public static boolean exitGame = false;
   /**
    * Thirty tuning rows of six columns, filled by loadConfig and read by configValue with the
    * count of bought venues as column.
    */
   private int[][] tuning;
   public boolean firstRun;
   /**
    * Index into sprite of the venue shown at rest on screen 15; during a slide it is the venue
    * sliding in.
    */
   private static int leftSpritePoint = 0;
   /**
    * Index into sprite of the neighbouring venue, which is drawn only while a slide is running.
    */
   private static int leftSprite = 1;
   Sprite trail;
   Sprite starMeter;
   Sprite ball;
   public int baselineY;
   public Sprite[] sprite;
   private Sprite ico;
   public static Image[] images;
   public static Sprite digits;
   /**
    * Backdrop scroll offset; wraps by adding screenWidth << 9 when it goes negative.
    */
   public int scrollX;
   /**
    * Slide offset in eighths of a pixel. Its sign gives the direction and 0 means no slide, and
    * painting uses shiftX >> 3.
    */
   private int shiftX;
   /**
    * Venue sprite resources indexed by the values in slotGroup, 0 to 8.
    */
   public int[] resourceID = { -2147483560, -2147483556, -2147483552, -2147483548, -2147483544, -2147483540, -1, -1, -1 };
   /**
    * Number of venues bought. It is also the tuning column, and venues below slots + 2 are
    * selectable.
    */
   public int slots;
   /**
    * Selected venue, 0 to 5.
    */
   public int venue;
   /**
    * Nonzero once the venue at that index has been bought.
    */
   private int[] slotStatus;
   /**
    * Reward drawn for a venue: 0x10000 or 0x20000 OR'd with the message number the reward screen
    * chose.
    */
   private int[] slotValue;
   /**
    * Maps a venue to its entry in resourceID and to its description string 35 + value.
    */
   public int[] slotGroup;
   public int stageTime;
   /**
    * Result points, 56 per coin, capped at 280 by updateElapsed, which makes five coins at most.
    */
   public int coinPoints;
   public int stars;
   /**
    * Star count when screen 18 was entered; starsTarget adds one star per full coin.
    */
   public int starsBefore;
   public int starsTarget;
   private int screenTime;
   private int subState;
   private int confirmState;
   private boolean starsExplained;
   private boolean gameStarted;
   /**
    * Flight time in ms for each of the five coins on screen 18. 0 is waiting, 1 to 1500 is flying,
    * and more than that is done or never used.
    */
   private int[] coinFlight;
   /**
    * Shift register holding the low four bits of the raw code of each of the last eight keys
    * pressed on screen 15.
    */
   private int cheat;
   
   public boolean cheatOn = false;
   
   /**
    * Count of venues bought across games, kept in record "a", which deleteSaves does not remove.
    */
   private int totalUnlocks;
   private int venueScore;
   /**
    * Chooses between two layouts and asset sets in many branches, such as coin stack versus coin
    * row and shuffle scheme.
    */
   boolean offer = true;
   /**
    * 0x7FFFFFFF while the bonus still drains into coins; afterwards the stageTime at which
    * draining ended.
    */
   private int stageEnd;

   public Diva() {
      imgCommand = ResourceLoader.loadImage(-2147483646);
   }

   /**
    * Prepares everything before the first screen. The slot arrays must exist before loadSettings
    * reads into them.
    */
   protected final void initGame() {
      // Slot 10 is set here and cleared only when loadSettings reads the whole settings record;
      // onEnter branches on it.
      SaveManager.setCount(10, 1);
      keyQueueArray = new byte[128];

      rand = new Random();

      // Sine table in 1.15 fixed point, built incrementally
      sin = new int[256];
      int j = 0;
      // Builds the table by rotating a (cos, sin) pair by 804/32768 radians per step, about 1/256
      // of a turn, with 32768 as the starting cosine; each stored entry is the sine doubled.
      int i = 32768;
      for(int l = 0; l < 128; l++) {
         sin[l] = j << 1;
         i -= (j * 804) >> 15;
         j += (i * 804) >> 15;
      }

      // The second half of the turn is the negated first half, so only 128 steps are generated.
      for(int l = 128; l < 256; l++)
         sin[l] = -sin[l - 128];

      codePanel = new CodeBreakScreen(this);
      powerPanel = new PowerPanel(this);
      bubblePanel = new BubbleStage(this);

      // Stages play in this order: screen 11 (code panel), 12 (bubble panel) and then 10 (power
      // panel).
      stageOrder = new int[3];
      stageOrder[0] = 11;
      stageOrder[1] = 12;
      stageOrder[2] = 10;

      // A failure loading the shared sprites is ignored, and the game goes on without them.
      try {
         Sprite.loadShared();
      } catch (Exception e) { }

      particles = new int[14][];
      loadConfig();

      slotStatus = new int[7];
      slotValue = new int[7];
      slotGroup = new int[7];

      loadSettings();
      loadGame();

      sprite = new Sprite[48];
      gameStarted = false;

      // Slots 12 and 13 are loaded once here; loadScreenAssets fills other slots per screen.
      images = new Image[17];
      images[12] = Sprite.loadImage(-1);
      images[13] = Sprite.loadImage(-1);

      sprite[32] = new Sprite(0, -1);
   }

   /**
    * Setting exitGame makes reportProgress return false, so any asset load in progress stops;
    * menuState 2 opens the menu on the next runPending.
    */
   protected final void quitToMenu() {
      exitGame = true;
      menuState = 2;
      soundPlayer.stop();
   }
   
   // This will simulate Exit button with needed cleanup.
   private void doExit() {
      soundPlayer.stop();
      menuState = 2;
   }

   /**
    * Reads record "s" in the exact order saveSettings writes it: two ints, seven bytes, seven
    * ints, seven bytes and a boolean. On any exception the fields already read stay changed and
    * slot 10 is set to 1; on success firstRun is cleared and slot 10 becomes 0.
    */
   protected final void loadSettings() {
      DataInputStream is = SaveManager.openReader("s");
      try {
         // Settings
         slots = is.readInt();
         stars = is.readInt();
         for (int i = 0; i < slotStatus.length; i++)
            slotStatus[i] = is.readByte();
         for (int i = 0; i < slotValue.length; i++)
            slotValue[i] = is.readInt();
         for (int i = 0; i < slotGroup.length; i++)
            slotGroup[i] = is.readByte();

         // Levels program
         firstRun = false;
         starsExplained = is.readBoolean();
         SaveManager.closeStreams();
         venueScore = 0;
         SaveManager.setCount(10, 0);
      } catch (Exception ex) {
         SaveManager.setCount(10, 1);
      }
   }

   /**
    * Writes the fields in the order loadSettings reads them; a change to one method's order must
    * be matched in the other. Write errors are ignored.
    */
   protected final void saveSettings() {
      DataOutputStream os = SaveManager.openWriter("s");
      try {
         // Settings
         os.writeInt(slots);
         os.writeInt(stars);
         for (int i = 0; i < slotStatus.length; i++)
            os.writeByte(slotStatus[i]);
         for (int i = 0; i < slotValue.length; i++)
            os.writeInt(slotValue[i]);
         for (int i = 0; i < slotGroup.length; i++)
            os.writeByte(slotGroup[i]);

         // Program
         os.writeBoolean(starsExplained);
         SaveManager.closeStreams();
      } catch (Exception ex) {
      }
   }

   /**
    * Record "a" holds only totalUnlocks, which lets the unlock count outlive a game reset.
    */
   protected final void saveGame() {
      DataOutputStream os = SaveManager.openWriter("a");
      try {
         os.writeInt(totalUnlocks);
         SaveManager.closeStreams();
      } catch (Exception ex) {
      }
   }

   protected final void loadGame() {
      // Load game
      DataInputStream is = SaveManager.openReader("a");
      try {
         totalUnlocks = is.readInt();
         SaveManager.closeStreams();
      } catch (Exception ex) {
      }
   }

   /**
    * Deletes only the settings record "s"; the unlock record "a" is kept.
    */
   private void deleteSaves() {
      try {
         RecordStore.deleteRecordStore("s");
      } catch (Exception ex) {
      }
   }

   /**
    * screenTime is reset because the splash letter fade in paintSplash is timed from it.
    */
   protected final void loadAssets() {
      // Splash
      imgSplash = ResourceLoader.loadImage(-2147483645);
      imgSplashBG = Sprite.loadImage(-1);
      screenTime = 0;
   }

   protected final void unloadAssets() {
      imgSplash = null;
      imgSplashBG = null;
   }

   /**
    * Returns true while the splash should stay up. The first call fixes a deadline 2000 ms after
    * t. When that deadline passes or a key was pressed, the state goes back to -1, so a later call
    * starts a new splash, and false is returned.
    */
   protected final boolean updateSplash(int x, int t) {
      boolean next = true;
      if (splashState == -1) {
         splashTime = t + 2000;
         splashState++;
         dirty = true;
      }
      if (splashState == 0) {
         if (splashTime < t || splashInput) {
            splashState = -1;
            next = false;
            splashInput = false;
            // Plays the jingle only when slot 3 is 0, the same test toggleSound uses for sound on.
            if (SaveManager.getSlotValue(3) == 0)
               soundPlayer.play(-2147483643, 1);
         }
         dirty = true;
      }
      return next;
   }

   /**
    * State 0 draws a white screen with the splash image centred, where anchor 3 is HCENTER |
    * VCENTER. State 1 draws a title whose letters fade in one at a time.
    */
   protected final void paintSplash(Graphics g) {
      if (dirty) {
         if (splashState == 0) {
            g.setClip(0, 0, screenWidth, screenHeight);
            g.setColor(0xFFFFFF);
            g.fillRect(0, 0, screenWidth, screenHeight);
            if (imgSplash != null) {
               g.drawImage(imgSplash, screenWidth >> 1, screenHeight >> 1, 3);
            }
         } else if (splashState == 1) {
            g.setClip(0, 0, screenWidth, screenHeight);
            g.setColor(0x000000);
            g.fillRect(0, 0, screenWidth, screenHeight);
            if (imgSplashBG != null)
               g.drawImage(imgSplashBG, screenWidth >> 1, screenHeight >> 1, 3);
            String s = ResourceLoader.getString(0);
            Font font = g.getFont();
            // Each letter is drawn 1 pixel closer than its width, so the starting x subtracts one
            // pixel per character to keep the tightened text centred.
            int x = (screenWidth >> 1) - ((font.stringWidth(s) - 1 * s.length()) >> 1);
            int y = (screenHeight >> 1) + (imgSplashBG.getHeight() >> 1);
            // The number of letters shown grows linearly over 2000 ms; for example, a 10-letter
            // title at 1000 ms shows 5 letters.
            int count = 0;
            if (screenTime < 2000)
               count = screenTime * s.length() / 2000;
            else
               count = s.length();
            // Letters fade in one after another
            for (int i = 0; i < count; i++) {
               // Letter i starts fading at i * ((2000 / length) >> 1) ms. With 10 letters that is
               // 100 ms apart, so at 1300 ms letter 3 has alpha 1000 and grey 127.
               int alpha = screenTime - i * ((2000 / s.length()) >> 1);
               if (alpha < 0)
                  alpha = 0;
               int c = 0;
               if (alpha < 2000)
                  c = (alpha * 255) / 2000;
               else
                  c = 255;
               g.setColor(c, c, c);
               g.drawString(""+ s.charAt(i), x, y, 20);
               x += font.charWidth(s.charAt(i)) - 1;
            }
         }
      }
   }
   
   /**
    * Per-frame driver. The order matters: a pending screen change is applied first, then any
    * queued key is handled, then the per-screen logic runs, and last the held-key state is
    * released.
    */
   public final void update(int delta_, int absT) {
      if (nextScreen != 0) {
         leaveScreen();
         enterScreen(nextScreen);
      }
      // handleKeyInput reopens input, so only one queued key is handled per update.
      if (keyPress)
         handleKeyInput();

      switch (screen) {
         case 2:
            DialogBox.updateDialog(0);
            break;
         case 3:
            DialogBox.updateDialog(0);
            // The message appears once, on the frame where screenTime first reaches 1000 ms.
            if (screenTime < 1000) {
               screenTime += delta_;
               if (screenTime >= 1000)
                  showMessage(ResourceLoader.getString(33));
            }
            break;
         case 10:
         case 11:
         case 12:
            repaintTime += delta_;
            // Panel updates are throttled to intervals of more than 30 ms. The panel receives the
            // gathered time, clamped to 200 ms, and the wall-clock time since its previous update.
            if (repaintTime > 30) {
               int dt = (int)(System.currentTimeMillis() - repaintDT);
               repaintDT = System.currentTimeMillis();

               if (repaintTime > 200)
                  repaintTime = 200;
               // The panel is frozen while a dialog is open, but the screen is still repainted so
               // the dialog is drawn.
               if (!dialogUp)
                  currentPanel.update(repaintTime, dt);
               repaint = true;
               repaintTime = 0;
            }
            break;
         case 14:
            advanceScreen();
            break;
         case 15:
            repaintTime += delta_;
            // subState 0 shows the intro after 1 s. subState 3 waits 2 s after a venue is
            // confirmed, then shows the tutorial (first run, subState 4) or starts the first
            // stage.
            if (subState == 0) {
               if (screenTime < 1000) {
                  screenTime += delta_;
                  if (screenTime >= 1000)
                     showMessage(ResourceLoader.getString(34));
               }
            } else if (subState == 3 && screenTime < 2000) {
               screenTime += delta_;
               if (screenTime >= 2000) {
                  if (firstRun) {
                     subState = 4;
                     showMessage(ResourceLoader.getString(44));
                  } else
                     nextScreen = stageOrder[currentStage];
               }
            }
            if (repaintTime > 30) {
               // Moves the slide by delta_ * 3 eighths of a pixel per repaint. For example, with
               // screenWidth 176 the slide ends after 1408 units, about ten repaints at 50 ms.
               if (shiftX != 0) {
                  int shift = delta_ * 3;
                  if (shiftX > 0) {
                     scrollX += shift;
                     shiftX += shift;
                  } else if (shiftX < 0) {
                     scrollX -= shift;
                     shiftX -= shift;
                  }
                  // Wrapping by screenWidth << 9 keeps scrollX non-negative.
                  if (scrollX < 0)
                     scrollX += screenWidth << 9;
                  // Once the slide passes one screen width (screenWidth << 3 eighths), the
                  // overshoot is taken back from scrollX and the slide stops.
                  if (Math.abs(shiftX) > (screenWidth << 3)) {
                     int abs = Math.abs(shiftX) - (screenWidth << 3);
                     if (shiftX > 0)
                        scrollX -= abs;
                     else if (shiftX < 0)
                        scrollX += abs;
                     shiftX = 0;
                  }
                  // Releases key input here as well, so a key held during the slide is cleared as
                  // the slide steps.
                  if (inputProcessing)
                     endKeyInput();
               }
               repaint = true;
               repaintTime = 0;
            }
            break;
         case 17:
            if (!dialogUp) {
               updateParticles(delta_);

               // On the frame that crosses 3 s, the venue sprite frame is chosen by coins earned:
               // 3 coins gives frame 1, 4 coins also spawns 7 particles, 5 coins spawns 14, and
               // fewer than 3 gives frame 2.
               if (screenTime <= 3000 && screenTime + delta_ > 3000) {
                  switch (coinPoints / 56) {
                     case 3:
                        sprite[leftSpritePoint].setFrame(1);
                        break;
                     case 4:
                        spawnParticles(7);
                        sprite[leftSpritePoint].setFrame(1);
                        break;
                     case 5:
                        spawnParticles(14);
                        sprite[leftSpritePoint].setFrame(1);
                        break;
                     default:
                        sprite[leftSpritePoint].setFrame(2);
                        break;
                  }
               }
               // At 4 s the venue score message appears; closing it arms confirmState in
               // onKeyAction.
               if (screenTime <= 4000 && screenTime + delta_ > 4000)
                  showMessage(ResourceLoader.getFormattedString(53,
                     new String[] { ""+ venueScore }));
               screenTime += delta_;
            }
            break;
         case 18:
            // Coin-to-star tally. The last coin flies first and each earlier coin starts once the
            // coin after it passes 750 ms. Starting a coin takes 56 points and adds a star.
            if (!dialogUp && screenTime < 3000) {
               // Index of the last coin. It is at least 0 only when starsTarget exceeds
               // starsBefore; the only route here, through screen 20, needs 168 points, which is
               // three coins.
               int j = starsTarget - starsBefore - 1;
               // For 168 points j is 2: coin 2 sets coinPoints to 112 and adds a star, then coins
               // 1 and 0 each take 56 as they start.
               if (coinFlight[j] <= 1500) {
                  if (coinFlight[j] == 0) {
                     coinPoints = j * 56;
                     stars++;
                     screenTime = 0;
                  }
                  coinFlight[j] += delta_;
               }
               // Coin k starts when coin k + 1 has flown more than 750 ms and points remain, so
               // the flights overlap by half.
               for (int k = 0; k < j; k++)
                  if (coinFlight[k + 1] > 750 && coinFlight[k] <= 1500) {
                     if (coinFlight[k] == 0 && coinPoints >= 56) {
                        coinPoints -= 56;
                        stars++;
                        screenTime = 0;
                     }
                     coinFlight[k] += delta_;
                  }
               // Reaching exactly 12, 18, 23 or 28 stars shows a message and blinks sprite 42
               // between two frames every 200 ms for 1.5 s; after that the higher frame is held.
               if (stars == 12 && screenTime < 1500 && stars > starsBefore) {
                  if (screenTime == 0) showMessage(ResourceLoader.getString(100));
                  sprite[42].setFrame(screenTime / 200 % 2);
               } else if (stars >= 12 && sprite[42].frame != 1)
                  sprite[42].setFrame(1);
               if (stars == 18 && screenTime < 1500 && stars > starsBefore) {
                  if (screenTime == 0) showMessage(ResourceLoader.getString(101));
                  sprite[42].setFrame(1+screenTime / 200 % 2);
               } else if (stars >= 18 && sprite[42].frame != 2)
                  sprite[42].setFrame(2);
               if (stars == 23 && screenTime < 1500 && stars > starsBefore) {
                  if (screenTime == 0) showMessage(ResourceLoader.getString(102));
                  sprite[42].setFrame(2+screenTime / 200 % 2);
               } else if (stars >= 23 && sprite[42].frame != 3)
                  sprite[42].setFrame(3);
               if (stars == 28 && screenTime < 1500 && stars > starsBefore) {
                  if (screenTime == 0) showMessage(ResourceLoader.getString(103));
                  sprite[42].setFrame(3+screenTime / 200 % 2);
               } else if (stars >= 28 && sprite[42].frame != 4)
                  sprite[42].setFrame(4);
               screenTime += delta_;
               // The summary appears after 3 s without a new coin. While points remain, screenTime
               // is reset after 1.5 s, so the summary waits for the last coin.
               if (screenTime >= 3000) {
                  int i = starTier();
                  showMessage(ResourceLoader.getFormattedString(98,
                     new String[] { ""+ stars })+"\\n\\n"+
                     ResourceLoader.getFormattedString(97,
                     new String[] { ""+ ResourceLoader.getString(88+i) }));
               } else if (screenTime > 1500 && coinPoints >= 56)
                  screenTime = 0;
               ball.update(delta_);
            }
            starMeter.update(delta_);
            break;
         case 21:
            // Ending screen without the top rank; after 3 s it shows a message chosen by tier,
            // starting at string 82 for tier 4.
            if (!dialogUp && menuState == 0 && screenTime < 3000) {
               screenTime += delta_;
               if (screenTime >= 3000) {
                  int i = starTier();
                  showMessage(ResourceLoader.getString(82+((i-4))));
               }
            }
            break;
         case 22:
            if (!dialogUp) {
               // Without offer, the message waits for sprite 43's animation to finish plus 1 s;
               // with offer it waits only 1 s.
               if (!offer) {
                  sprite[43].update(delta_);
                  
                  if (screenTime < (sprite[43].getDuration() + 1000)) {
                     screenTime += delta_;
                     if (screenTime >= (sprite[43].getDuration() + 1000))
                        showMessage(ResourceLoader.getString(86));
                  }
               } else {
                  if (screenTime < 1000) {
                     screenTime += delta_;
                     if (screenTime >= 1000)
                        showMessage(ResourceLoader.getString(86));
                  }
               }
            }
            break;
         default:
            break;
      }

      // Release pending inputs at the end of the update.
      if (inputProcessing) endKeyInput();
   }

   /**
    * Runs on every update while screen is 14. If loadScreenAssets is stopped by exitGame, screen
    * stays 14 and the load is tried again on the next update.
    */
   private void advanceScreen() {
      // Music keeps playing into screens 2 and 3 and stops for every other target.
      if (subScreen != 2 && subScreen != 3)
         soundPlayer.stop();

      updateCommands();
      if (loadScreenAssets()) {
         // The switch to the target happens only after its assets are loaded, so paintScreen never
         // draws a screen with missing sprites.
         screen = subScreen;
         subScreen = nextScreen = 0;
         updateCommands();
         switch (screen) {
            case 2:
               showMessage(ResourceLoader.getString(32));
               break;
            case 10:
            case 11:
            case 12:
               dialogUp = false;
               stageTime = 0;
               currentPanel.start();
               break;
            case 15:
               baselineY = (screenHeight >> 1);
               break;
            case 17:
               baselineY = (screenHeight >> 1);
               sprite[leftSpritePoint].setFrame(0);
               break;
            case 18:
               // On the first run the stars are always explained. Otherwise the star message
               // appears only once per save, when at least three stars were held before, and
               // starsExplained is stored by saveSettings.
               if (firstRun) {
                  showMessage(ResourceLoader.getString(78));
                  break;
               }
               if (starsBefore >= 3) {
                  if (!starsExplained) showMessage(ResourceLoader.getString(99));
                  starsExplained = true;
                  break;
               }
               dialogUp = false;
               break;
            case 19: {
                  // Draws reward 0 to 7 and stores it with flag 0x20000, so onCommand can show the
                  // same text again for a bought venue; nextRandom is never negative, so the
                  // remainder is in range.
                  int result = nextRandom() % 8;
                  slotValue[venue] = 0x20000 | result;
                  showMessage(ResourceLoader.getString(70+result));
               }
               break;
            case 20: {
                  // Draws reward 0 to 8 and stores it with flag 0x10000; this screen follows a
                  // venue purchase.
                  int result = nextRandom() % 9;
                  slotValue[venue] = 0x10000 | result;
                  showMessage(ResourceLoader.getString(55+result));
               }
               break;
            case 21:
               updateStarFrame();
               break;
            case 22:
               if (!offer)
                  sprite[43].setAnimation(0, false, true);
               updateStarFrame();
               break;
            default:
               break;
         }
         // Music starts only once the new screen is current, because playScreenMusic chooses by
         // screen.
         playScreenMusic();
      }
   }

   // Star rank from the collected stars
   private int starTier() {
      if (stars >= 28)
         return 8;
      if (stars >= 25)
         return 7;
      if (stars >= 22)
         return 6;
      if (stars >= 18)
         return 5;
      if (stars >= 15)
         return 4;
      if (stars >= 12)
         return 3;
      if (stars >= 9)
         return 2;
      if (stars >= 6)
         return 1;
      return 0;
   }
   
   /**
    * Returns false as soon as reportProgress reports that exitGame is set; each checkpoint also
    * repaints the loading bar. Shared UI images load when offer is set or for screens 2, 15 and
    * 18; sprite slots are then filled for the target screen.
    */
   private boolean loadScreenAssets() {
      reportProgress(0);
      if (offer || subScreen == 2 || subScreen == 15 || subScreen == 18) {
         if (images == null)
            images = new Image[17];
         if (!reportProgress(11)) return false;
         digits = new Sprite(0, -2147483573);
         images[0] = Sprite.loadImage(-1);
         images[1] = Sprite.loadImage(-1);
         images[2] = Sprite.loadImage(-1);
         if (!reportProgress(22)) return false;
         images[3] = Sprite.loadImage(-1);
         images[4] = Sprite.loadImage(-1);
         images[5] = Sprite.loadImage(-2147483534);
         images[6] = Sprite.loadImage(-1);
         sprite[45] = new Sprite(0, -1);
         if (!reportProgress(43)) return false;

         // With offer, the frame and arrow images load only for screens that draw them; without
         // offer they always load.
         if (offer) {
            if (subScreen == 2 || subScreen == 3 || subScreen == 18 || subScreen == 21 || subScreen == 22 || subScreen == 15) {
               images[8] = Sprite.loadImage(-2147483530);
               images[11] = Sprite.loadImage(-1);
               images[14] = Sprite.loadImage(-2147483538);
               images[15] = Sprite.loadImage(-2147483536);
               images[16] = Sprite.loadImage(-1);
               sprite[46] = new Sprite(1, -2147483519);
               sprite[47] = new Sprite(1, -1);
            }
         } else {
            images[8] = Sprite.loadImage(-2147483530);
            images[11] = Sprite.loadImage(-1);
            images[14] = Sprite.loadImage(-2147483538);
            images[15] = Sprite.loadImage(-2147483536);
            images[16] = Sprite.loadImage(-1);
            sprite[46] = new Sprite(1, -2147483519);
            sprite[47] = new Sprite(1, -1);
         }
      }
      switch (subScreen) {
         case 2:
            if (!reportProgress(100)) return false;
            break;
         case 10:
            // The venue backdrop sprite in slot 0 depends on the selected venue's entry in
            // slotGroup.
            sprite[0] = new Sprite(0, resourceID[slotGroup[venue]]);
            sprite[15] = new Sprite(1, -2147483514);
            sprite[16] = new Sprite(1, -2147483508);
            sprite[17] = new Sprite(1, -2147483503);
            sprite[20] = new Sprite(1, -2147483501);
            sprite[19] = new Sprite(1, -2147483506);
            if (!reportProgress(50)) return false;
            sprite[18] = new Sprite(1, -2147483511);
            sprite[21] = new Sprite(1, -1);
            sprite[22] = new Sprite(1, -2147483526);
            sprite[23] = new Sprite(1, -2147483524);
            sprite[24] = new Sprite(1, -2147483523);
            sprite[25] = new Sprite(1, -2147483521);
            if (!reportProgress(66)) return false;
            sprite[26] = new Sprite(0, -2147483591);
            sprite[27] = new Sprite(0, -2147483589);
            sprite[28] = new Sprite(0, -2147483588);
            sprite[29] = new Sprite(0, -2147483587);
            sprite[30] = new Sprite(0, -2147483586);
            sprite[31] = new Sprite(0, -2147483594);
            sprite[32] = new Sprite(0, -1);
            sprite[33] = new Sprite(0, -1);
            if (!reportProgress(83)) return false;
            sprite[34] = new Sprite(0, -1);
            sprite[35] = new Sprite(0, -1);
            sprite[36] = new Sprite(0, -2147483596);
            sprite[37] = new Sprite(0, -2147483601);
            sprite[38] = new Sprite(0, -2147483602);
            sprite[39] = new Sprite(0, -2147483604);
            sprite[40] = new Sprite(0, -2147483606);
            sprite[41] = new Sprite(0, -1);
            if (!reportProgress(100)) return false;
            break;
         case 11:
            sprite[0] = new Sprite(0, resourceID[slotGroup[venue]]);
            if (!reportProgress(50)) return false;
            sprite[7] = new Sprite(0, -2147483625);
            if (!reportProgress(75)) return false;
            sprite[8] = new Sprite(1, -2147483528);
            if (!reportProgress(100)) return false;
            break;
         case 12:
            sprite[0] = new Sprite(0, resourceID[slotGroup[venue]]);
            sprite[44] = new Sprite(1, -1);
            if (!reportProgress(50)) return false;
            sprite[9] = new Sprite(0, -2147483617);
            sprite[10] = new Sprite(0, -2147483619);
            if (!reportProgress(66)) return false;
            sprite[11] = new Sprite(0, -2147483615);
            sprite[12] = new Sprite(0, -2147483613);
            if (!reportProgress(83)) return false;
            sprite[13] = new Sprite(0, -2147483611);
            sprite[14] = new Sprite(0, -2147483621);
            if (!reportProgress(100)) return false;
            break;
         case 15:
            ico = new Sprite(0, -2147483564);
            // Loads all six venue sprites into slots 0 to 5 for browsing, advancing the progress
            // from 50 to 100 in steps of 10.
            for (int k = 0; k < 6; k++) {
               sprite[0 + k] = new Sprite(0, resourceID[slotGroup[k]]);
               if (!reportProgress(50 + k * 10)) return false;
            }
            break;
         case 17:
            // Only the current venue's sprite is reloaded, into the slot paintScreen uses for
            // screen 17.
            sprite[leftSpritePoint] = new Sprite(0, resourceID[slotGroup[venue]]);
            break;
         case 18:
            starMeter = new Sprite(0, -2147483567);
            trail = new Sprite(1, -2147483500);
            ball = new Sprite(0, -1);
            sprite[42] = new Sprite(0, -1);
            // Sprite 43 exists only without offer, matching the offer checks in update and
            // paintScreen for screen 22.
            if (!offer)
               sprite[43] = new Sprite(0, -2147483568);
            break;
         case 21:
         case 22:
            sprite[42] = new Sprite(0, -1);
            break;
         default:
            break;
      }
      return true;
   }

   /**
    * Slot 3 being 0 means sound on. The jingle plays only when sound goes from off to on.
    */
   protected final void toggleSound() {
      boolean oldOnOff = sound;
      if (SaveManager.getSlotValue(3) == 0) sound = true;
      else sound = false;

      soundPlayer.setEnabled(sound);

      if (!oldOnOff && sound)
         soundPlayer.play(-2147483643, 1);
   }
   
   public final void onEnter() {
      clearKeys();
      exitGame = false;

      // Slot 10 is 1 when no full settings record has been read, or after an ending. With SMS
      // enabled, that routes to the SMS screen through menuState 3, using screen 200 as a blank
      // placeholder if no screen is current yet.
      if (SaveManager.getSlotValue(10) == 1) {
         if (SaveManager.smsEnabled) {
            soundPlayer.stop();
            if (screen == 0) nextScreen = 200;
            menuState = constMenuSms;
         }
      } else {
         // Slot 9 set means continue. The first time, this opens venue selection; later it
         // restores soft keys and any open dialog.
         if (SaveManager.getSlotValue(9) == 1) {
            soundPlayer.stop();
            if (!gameStarted) {
               nextScreen = 15;
               gameStarted = true;
               menuState = 0;

               playScreenMusic();
            } else {
               updateCommands();
               if (DialogBox.dialog_active)
                  showMessage(DialogBox.dialog_message);
               
               // Resetting the reference time keeps the first panel update after a pause from
               // receiving the whole pause as elapsed time.
               repaintDT = System.currentTimeMillis();
               menuState = 0;
               
               playScreenMusic();
            }
            SaveManager.setCount(10, 0);
            return;
         }
         // Any other entry starts a new game and deletes the saved settings, but not the unlock
         // count.
         resetGame();
         deleteSaves();
         SaveManager.setCount(10, 0);
         gameStarted = true;
         menuState = 0;
      }
   }

   /**
    * Plays nothing while sound is disabled. A loop count of -1 is passed for every track, and
    * screens without a case keep the current music.
    */
   public final void playScreenMusic() {
      if (soundPlayer.enabled) {
         // Which music goes where:
         switch (screen) {
            case 10:
               soundPlayer.play(-2147483640, -1);
               break;
            case 11:
               soundPlayer.play(-2147483642, -1);
               return;
            case 12:
               soundPlayer.play(-2147483641, -1);
               return;
            case 15:
            case 17:
            case 18:
            case 21:
            case 22:
               soundPlayer.play(-2147483639, -1);
               return;
            default:
               break;
         }
      }
   }

   // This is to reset game like it never happened. 
   private void resetGame() {
      nextScreen = 2;
      codePanel = null;
      powerPanel = null;
      bubblePanel = null;

      codePanel = new CodeBreakScreen(this);
      powerPanel = new PowerPanel(this);
      bubblePanel = new BubbleStage(this);

      venue = 0;
      currentStage = 0;

      coinPoints = 0;
      slots = 0;
      stars = 0;
      venueScore = 0;

      for (int k = 0; k < slotStatus.length; k++)
         slotStatus[k] = 0;
      for (int k = 0; k < slotValue.length; k++)
         slotValue[k] = 0;

      firstRun = true;
      starsExplained = false;

      // Without offer, order holds three groups of three. Twenty rounds of swaps stay inside each
      // group, then venues 0 to 5 take order[0], [3], [6], [1], [4] and [7], so each trio of
      // venues uses one entry from each group.
      if (!offer) {
         int[] order = new int[9];
         for (int k = 0; k < 9; k++) order[k] = k;

         // Shuffle only within each group of three
         for (int i = 0; i < 20; i++) {
            for (int nIndex = 0; nIndex < 3; nIndex++) {
               int a = nextRandom() % 3 + nIndex * 3;
               int b = nextRandom() % 3 + nIndex * 3;
               int tmp = order[a];
               order[a] = order[b];
               order[b] = tmp;
            }
         }
         for (int i = 0; i < 2; i++) {
            slotGroup[i * 3] = order[i];
            slotGroup[1 + i * 3] = order[3 + i];
            slotGroup[2 + i * 3] = order[6 + i];
         }
         return;
      }
      // With offer, the six venues take a permutation of 0 to 5 made by twenty random swaps.
      int[] order = new int[6];
      for (int k = 0; k < 6; k++) order[k] = k;

      for (int i = 0; i < 20; i++) {
         int a = nextRandom() % 6;
         int b = nextRandom() % 6;
         int tmp = order[a];
         order[a] = order[b];
         order[b] = tmp;
      }
      for (int k = 0; k < 6; k++)
         slotGroup[k] = order[k];
   }

   /**
    * Called outside update to carry out the action stored in menuState, which is then cleared.
    */
   public final void runPending() {
      switch(menuState) {
         case 1: {
            if (leftCommand != null) menu.removeCommand(leftCommand);
            menu.show(GameEngine.EXIT);
            break;
         }
         case 2: {
            if (leftCommand != null) menu.removeCommand(leftCommand);
            menu.show(GameEngine.MENU);
            break;
         }
         case constMenuSms:
            if (SaveManager.smsEnabled) {
               menu.removeCommand(leftCommand);
               // The SMS text is filled with the top ranking score and the unlock count.
               smsScreen.messageText = ResourceLoader.getFormattedString(122,
                  new String[] { ""+ ranking.getScoreRow(0, 0)[0],
                                 ""+ totalUnlocks });
               SaveManager.setNextScreen(GameEngine.SMS);
            }
            break;
         default:
            break;
      }
      menuState = 0;
   }
   
   /**
    * Draws the current screen. Each branch that shows dialogs paints the dialog last and returns,
    * so nothing covers it.
    */
   public final void paintScreen(Graphics g, boolean force) {
      switch (screen) {
         case 2:
         case 19:
         case 20:
            drawBackdrop(g, 0, false, true);
            paintFrame(g);
            return;
         case 3: {
            images[16].getHeight();
            drawBackdrop(g, scrollX, false, false);
            g.setColor(82, 53, 75);
            g.fillRect(0, screenHeight >> 1, sprite[46].getWidth(), screenHeight);
            sprite[46].paint(g, screenWidth >> 1, screenHeight >> 1);
            for (int l = 0; l < screenHeight; l += images[8].getHeight()) {
               g.drawImage(images[8], 0 , l, 20);
               g.drawImage(images[8], screenWidth - images[8].getWidth(), l, 20);
            }
            if (dialogUp) {
               paintFrame(g);
               return;
            }
            break;
         }
         case 10:
         case 11:
         case 12:
            if (repaint) {
               currentPanel.paint(g);
               if (dialogUp)
                  paintFrame(g);
               repaint = false;
            }
            break;
         case 14:
            paintLoading(g);
            return;
         case 15:
            // Screen 15 is drawn only when update() has flagged a repaint, which happens about
            // every 30 ms.
            if (!repaint) break;
            drawBackdrop(g, scrollX, false, false);

            g.setColor(30, 30, 70);
            g.fillRect(0, baselineY - (sprite[0].getHeight() >> 1) - 1, screenWidth, sprite[0].getHeight() + 2);
            // During a slide, the outgoing venue moves by shiftX >> 3 and the incoming one is
            // drawn one screen width beside it, so they travel together.
            if (shiftX > 0) {
               sprite[leftSprite].paint(g, (screenWidth >> 1)+(shiftX >> 3), baselineY);
               sprite[leftSpritePoint].paint(g, (screenWidth >> 1)+(shiftX >> 3) - screenWidth, baselineY);
            } else if (shiftX < 0) {
               sprite[leftSprite].paint(g, (screenWidth >> 1)+(shiftX >> 3), baselineY);
               sprite[leftSpritePoint].paint(g, (screenWidth >> 1)+(shiftX >> 3) + screenWidth, baselineY);
            } else {
               sprite[leftSpritePoint].paint(g, (screenWidth >> 1)+(shiftX >> 3), baselineY);
               // Blinking arrows
               int mod = -2;
               // The side arrows blink by moving 2 pixels inward and back every 300 ms.
               if (screenTime / 300 % 2 == 1) mod = 0;
               Image i = images[14];
               g.drawImage(i, 0-mod, (screenHeight >> 1) - (i.getHeight() >> 1), 20);
               i = images[15];
               g.drawImage(i, screenWidth - i.getWidth()+mod, (screenHeight >> 1) - (i.getHeight() >> 1), 20);
            }
            // A bought venue shows icon frame 1 and a locked venue shows frame 0. The counter
            // below builds the number "(slots + 1)6", so slots 2 gives 36, which drawNumber type 3
            // shows as 3/6.
            if (slotStatus[venue] != 0) ico.setFrame(1);
            else if (venue >= slots + 2) ico.setFrame(0);
            if ((slotStatus[venue] != 0) || (venue >= slots + 2))
               ico.paint(g, screenWidth >> 1, screenHeight - ico.getHeight());
            // Complete / Total number counter
            drawNumber(g, 0, 1, Integer.parseInt(""+(slots+1) +""+ 6), 3);
            // Draws a small yellow square while the cheat mode is active.
            if (cheatOn) {
               g.setColor(0xFFFF00);
               g.fillRect(0, 0, 10, 10);
            }
            // A dialog should always be drawn last.
            if (dialogUp) {
               paintFrame(g);
               return;
            }
            break;
         case 17:
            drawBackdrop(g, scrollX, false, false);
            sprite[leftSpritePoint].paint(g, screenWidth >> 1, baselineY);
            drawCoins(g);
            // A dialog should always be drawn last.
            if (dialogUp) {
               paintFrame(g);
               return;
            }
            break;
         case 18: {
            images[16].getHeight();
            int v = screenHeight;
            drawBackdrop(g, scrollX, false, false);
            g.setColor(82, 53, 75);
            g.fillRect(0, screenHeight >> 1, sprite[46].getWidth(), screenHeight);
            sprite[46].paint(g, screenWidth >> 1, screenHeight >> 1);
            for (int l = 0; l < screenHeight; l += images[8].getHeight()) {
               g.drawImage(images[8], 0 , l, 20);
               g.drawImage(images[8], screenWidth - images[8].getWidth(), l, 20);
            }
            trail.paint(g, 0, v);
            if (starsBefore >= 3)
               sprite[42].paint(g, 0+(sprite[42].getOffsetX()), v-(sprite[42].getHeight()-sprite[42].getOffsetY()));
            g.setClip(0, 0, screenWidth, screenHeight);
            // Coins fly from their slots towards the trail point
            Image gold = images[3];
            int w = gold.getWidth();
            int x1mod = gold.getWidth() >> 1, y1mod = gold.getHeight() >> 1;
            int length = 5 * (w + 1);
            int xb = 0 + (trail.getWidth() >> 1);
            int yb = v - (trail.getHeight() >> 1);
            // Each flying coin moves in a straight line from its place in the centred row of five
            // to the centre of the trail, over 1500 ms.
            for (int k = 0; k < 5; k++) {
               if (coinFlight[k] > 0 && coinFlight[k] < 1500) {
                  // Coin k starts at the centre of the kth of five images spaced one pixel wider
                  // than the coin.
                  int xa = (screenWidth >> 1) - (length >> 1) + (w + 1) * k + x1mod;
                  int ya = 2 + y1mod;
                  int dx = xb - xa;
                  int dy = yb - ya;
                  int x1 = xa + dx * coinFlight[k] / 1500;
                  int y1 = ya + dy * coinFlight[k] / 1500;
                  // Adds a circular wobble of about 10 pixels radius, one turn per 768 ms of
                  // flight.
                  x1 += (sin(coinFlight[k] / 3) * 5) >> 15;
                  y1 += (cos(coinFlight[k] / 3) * 5) >> 15;
                  ball.paint(g, x1, y1);
                  // A second ball follows 200 ms behind the first, once the flight is past 100 ms.
                  if (coinFlight[k] > 100) {
                     int x2 = xa + dx * (coinFlight[k]-200) / 1500;
                     int y2 = ya + dy * (coinFlight[k]-200) / 1500;
                     x2 += (sin((coinFlight[k]-200) / 3) * 5) >> 15;
                     y2 += (cos((coinFlight[k]-200) / 3) * 5) >> 15;
                     ball.paint(g, x2, y2);
                  }
               }
            }
            // Star meter fills with the collected stars
            int visibility;
            // The meter shows stars out of 30. While a new star is being counted, one extra
            // thirtieth fills in over 1.5 s; for example, a 120-pixel meter with 10 stars fills 40
            // pixels.
            if (screenTime > 0 && screenTime < 1500 && stars < starsTarget) {
               if (starMeter.getWidth() > starMeter.getHeight()) {
                  int filled = stars * starMeter.getWidth() / 30 + screenTime * (starMeter.getWidth() / 30) / 1500;
                  visibility = starMeter.getWidth() - filled;
               } else {
                  visibility = stars * starMeter.getHeight() / 30 + screenTime * (starMeter.getHeight() / 30) / 1500;
               }
            } else if (starMeter.getWidth() > starMeter.getHeight()) {
               int filled = stars * starMeter.getWidth() / 30;
               visibility = starMeter.getWidth() - filled;
            } else {
               visibility = stars * starMeter.getHeight() / 30;
            }
            // A wide meter is clipped to its filled width from the left; a tall meter shows its
            // bottom part of the filled height.
            if (starMeter.getWidth() > starMeter.getHeight())
               g.setClip(0 - starMeter.getOffsetX(), 0, 0 - starMeter.getOffsetX() + starMeter.getWidth() - visibility, screenHeight);
            else
               g.setClip(0, v - starMeter.getOffsetY() + starMeter.getHeight() - visibility, screenWidth, visibility);
            starMeter.paint(g, 0, v);
            drawCoins(g);
            // A dialog should always be drawn last.
            if (dialogUp) {
               paintFrame(g);
               return;
            }
            break;
         }
         case 21:
            if (menuState == 0) {
               g.setClip(0, 0, screenWidth, screenHeight);
               images[16].getHeight();
               int v = screenHeight;
               if (offer) {
                  g.setColor(0x000000);
                  g.fillRect(0, 0, screenWidth, screenHeight);
               }
               drawBackdrop(g, scrollX, false, false);
               g.setColor(42, 37, 67);
               g.fillRect(0, 0, sprite[46].getWidth(), screenHeight);
               sprite[46].paint(g, 0, screenHeight);
               sprite[42].paint(g, 0+(sprite[42].getOffsetX()), v-(sprite[42].getHeight()-sprite[42].getOffsetY()));
               if (dialogUp) {
                  paintFrame(g);
                  return;
               }
            }
            break;
         case 22: {
            g.setClip(0, 0, screenWidth, screenHeight);
            images[16].getHeight();
            int v = screenHeight;
            if (offer) {
               g.setColor(0x000000);
               g.fillRect(0, 0, screenWidth, screenHeight);
            }
            drawBackdrop(g, scrollX, false, false);
            g.setColor(82, 53, 75);
            g.fillRect(0, screenHeight >> 1, sprite[46].getWidth(), screenHeight);
            sprite[46].paint(g, screenWidth >> 1, screenHeight >> 1);
            for (int l = 0; l < screenHeight; l += images[8].getHeight()) {
               g.drawImage(images[8], 0 , l, 20);
               g.drawImage(images[8], screenWidth - images[8].getWidth(), l, 20);
            }
            sprite[42].paint(g, 0+(sprite[42].getOffsetX()), v-(sprite[42].getHeight()-sprite[42].getOffsetY()));
            if (!offer)
               sprite[43].paint(g, 0, v);
            // A dialog should always be drawn last.
            if (dialogUp) {
               paintFrame(g);
               return;
            }
            break;
         }
         case 200:
            return;
         default:
            break;
      }
   }

   /**
    * Dialog frame: a purple rectangle inset 10 pixels at the sides and 30 at the top and bottom,
    * with a white interior, matching the area showMessage gives the dialog.
    */
   private void paintFrame(Graphics g) {
      g.setClip(10, 30, screenWidth - 20, screenHeight - 60);
      g.setColor(0xA963EB);
      g.fillRect(10, 30, screenWidth - 20, screenHeight - 60);
      g.setColor(0xFFFFFF);
      g.fillRect(11, 31, screenWidth - 20 - 2, screenHeight - 60 - 2);
      g.setClip(0, 0, screenWidth, screenHeight);
      DialogBox.updateDialog(0);
      DialogBox.drawDialog(g);
   }
   
   /**
    * Stores the percentage for paintLoading and forces an immediate repaint. It returns false once
    * exitGame is set, which stops the load in progress.
    */
   public static final boolean reportProgress(int p) {
      progress = p;
      GameMIDlet.getInstance().repaintNow();
      if (!exitGame)
         return true;
      return false;
   }
   
   // Loading screen
   private void paintLoading(Graphics g) {
      int x = screenWidth;
      int y = screenHeight >> 1;
      // The bar is two thirds of the screen width; with screenWidth 176 it is 117 pixels, and 50%
      // fills 57 pixels.
      int width = (screenWidth << 1) / 3;

      paintBackground(g);
      // Draw progress bar
      y -= 2;
      g.setColor(0xFFFFFF);
      g.drawRect((x >> 1) - (width >> 1), y, width, 5);
      g.fillRect((x >> 1) - (width >> 1) + 2, y + 2, progress * (width-3) / 100, 2);
   }

   /**
    * Dialog screens (2, 3, 19, 20) act on a key at once, and the loading screen ignores keys.
    * Every other screen queues the key for handleKeyInput.
    */
   public final void onKeyDown(int code_, int type) {
      int keyCode = mapKeyCode(code_, type);
      if (keyCode != NO_KEY) {
         switch (screen) {
            case 2:
            case 3:
            case 19:
            case 20:
               onKeyAction(keyCode);
               break;
            case 14:
               break;
            default:
               // Eight key presses fill the int, so the comparison sees only the low nibbles of
               // the last eight raw key codes.
               if (screen == 15) {
                  cheat <<= 4;
                  cheat |= (code_ & 0xF);
                  if (cheat == -1718147191) cheatOn = true;
               }
               // Queue the key while no other key is being processed.
               if (input) {
                  // Only one key is accepted until handleKeyInput reopens input; later presses
                  // while it is closed are not queued.
                  if (queueKeys < 0) queueKeys = 0;
                  if (queueKeys < 128) keyQueueArray[queueKeys] = (byte)keyCode;
                  queueKeys++;
                  input = false;
                  repeatKey = keyCode;
                  keyPress = true;
               }
               break;
         }
      }
      // Set for every key, including unmapped ones, so any key ends the splash.
      splashInput = true;
   }
   
   /**
    * Key 0 (up) pages a dialog back. Keys 4 (down) and 8 (fire) turn to the next page. Key 11
    * comes only from soft keys and closes the dialog at once.
    */
   private void onKeyAction(int keyCode) {
      if (keyCode != 4 && keyCode != 8 && keyCode != 11) {
         if (keyCode == 0)
            DialogBox.updateDialog(-1);
      } else {
         // Down or fire on a page before the last only turns the page; down on the last page does
         // nothing.
         if (!DialogBox.isLastPage() && keyCode != 11) {
            DialogBox.updateDialog(1);
            return;
         }
         // Closing a dialog moves each screen to its next step. Screen 15 uses subState and
         // screens 17 and 18 use confirmState, so only some closes change the screen.
         if (keyCode == 8 || keyCode == 11) {
            DialogBox.hideDialog();
            dialogUp = false;
            switch (screen) {
               case 2: nextScreen = 3; break;
               case 3: nextScreen = 15; break;
               // subState 0 (intro closed) starts browsing. subState 2 (venue description
               // confirmed) changes both venue sprites to frame 1 and starts the 2 s wait.
               // subState 4 (tutorial closed) starts the first stage.
               case 15:
                  if (subState == 0) {
                     subState = 1;
                     break;
                  }
                  if (subState == 2) {
                     sprite[leftSpritePoint].setFrame(1);
                     sprite[leftSprite].setFrame(1);
                     screenTime = 0;
                     subState = 3;
                     break;
                  }
                  if (subState == 4)
                     nextScreen = stageOrder[currentStage];
                  break;
               case 17:
                  // The first close only arms confirmState; the second decides the result and
                  // submits the score unless the cheat mode is on.
                  if (confirmState == 1) {
                     // 168 points is three coins, the minimum to buy the venue; that leads to the
                     // reward screen 20. Fewer leads to screen 19 and clears the round's progress.
                     if (coinPoints >= 168) {
                        slotStatus[venue] = 1;
                        totalUnlocks++;
                        saveGame();
                        slots++;
                        nextScreen = 20;
                     } else
                        nextScreen = 19;
                     if (nextScreen == 19)
                        resetLevelDetails();
                     if (!cheatOn)
                        ranking.submitScore(0, new int[] {venueScore, totalUnlocks}, "");
                     break;
                  }
                  confirmState = 1;
                  break;
               case 18:
                  // Ignored until the summary has appeared at 3 s. After the second close, all six
                  // venues bought ends the game (22 with at least 28 stars, else 21); otherwise
                  // progress is saved and browsing resumes.
                  if (screenTime >= 3000) {
                     if (confirmState == 1) {
                        if (slots == 6) {
                           if (stars >= 28) {
                              nextScreen = 22;
                              break;
                           }
                           nextScreen = 21;
                           break;
                        }
                        resetLevelDetails();
                        saveSettings();
                        firstRun = false;
                        nextScreen = 15;
                        break;
                     }
                     confirmState = 1;
                  }
                  break;
               case 19:
                  nextScreen = 15;
                  break;
               case 20:
                  nextScreen = 18;
                  break;
               // Both endings return to the menu, set slot 10 and delete the settings record, so
               // the next entry starts a new game.
               case 21:
               case 22:
                  menuState = 2;
                  SaveManager.setCount(10, 1);
                  deleteSaves();
                  break;
               default:
                  break;
            }
            updateCommands();
         }
      }
   }

   /**
    * Clears only the round's progress; stars, bought venues and rewards stay.
    */
   private void resetLevelDetails() {
      currentStage = 0;
      coinPoints = 0;
      venueScore = 0;
   }

   /**
    * Each key release with a mapped code lowers the held count. Setting inputProcessing makes
    * update() release input at the end of its next call.
    */
   public final void onKeyUp(int code_, int type) {
      keyCode = mapKeyCode(code_, type);
      inputProcessing = true;
      if (keyCode != NO_KEY) {
         // With more than one key held, the released key is taken out of the queue and repeatKey
         // moves to its neighbour, so handleKeyInput acts on a key still held.
         if (queueKeys > 1) {
            // Remove the released key from the queue and repeat the neighbouring one
            int j = 0;
            for (int k = 0; k < queueKeys; k++) {
               keyQueueArray[j] = keyQueueArray[k];
               if (keyCode == keyQueueArray[j]) {
                  if (k == queueKeys - 1)
                     repeatKey = keyQueueArray[k - 1] & 0xFF;
                  else
                     repeatKey = keyQueueArray[j + 1] & 0xFF;
               } else {
                  j++;
               }
            }
            input = false;
            keyPress = true;
         }
         queueKeys--;
      }
   }

   /**
    * Soft-key handling. The right soft key usually closes the open dialog through the key 11 path
    * of onKeyAction.
    */
   public final void onCommand(Command c) {
      switch (screen) {
         case 14:
            // Cancelling the load sets exitGame, which makes the next reportProgress stop the
            // load, and opens the menu.
            if (c == leftCommand) {
               exitGame = true;
               doExit();
               return;
            }
            break;
         case 15:
            if (c == leftCommand) {
               // Back on a venue description returns to browsing; back at any other time leaves to
               // the menu.
               if (subState == 2) {
                  DialogBox.hideDialog();
                  dialogUp = false;
                  subState = 1;
                  updateCommands();
                  return;
               }
               updateCommands();
               doExit();
               return;
            }
            if (c == rightCommand) {
               // During the intro the right soft key only closes the dialog, and only once it has
               // appeared at 1 s.
               if (subState == 0 && screenTime >= 1000) {
                  if (dialogUp) {
                     onKeyAction(11);
                     return;
                  }
                  break;
               }
               if (subState == 1) {
                  if (dialogUp) {
                     onKeyAction(11);
                     return;
                  }
                  // Venues from slots + 2 on are locked and show only a notice.
                  if (venue >= slots + 2) {
                     showMessage(ResourceLoader.getString(120));
                     return;
                  }
                  // A bought venue shows its stored reward again: the 0x10000 flag selects string
                  // 55 plus the number and the 0x20000 flag selects string 70 plus the number.
                  if (slotStatus[venue] != 0) {
                     int result = slotValue[venue];
                     String txt = ResourceLoader.getString(119);
                     if ((result & 0x10000) != 0) {
                        txt += ResourceLoader.getString(55+(result & 0xFFFF));
                     } else if ((result & 0x20000) != 0) {
                        txt += ResourceLoader.getString(70+(result & 0xFFFF));
                     }
                     
                     showMessage(txt);
                     updateCommands();
                     return;
                  }
                  // A free venue shows its description and a Back command; closing the description
                  // with OK moves subState from 2 to 3 in onKeyAction.
                  showMessage(ResourceLoader.getString(35+slotGroup[venue]));

                  if (leftCommand != null) {
                     menu.removeCommand(leftCommand);
                     leftCommand = null;
                  }
                  leftCommand = new Command(ResourceLoader.getString(7), Command.BACK, 1);
                  menu.addCommand(leftCommand, null);
                  
                  subState = 2;
                  return;
               }
               if ((subState == 2 || subState == 4) && dialogUp) {
                  onKeyAction(11);
                  return;
               }
            }
            break;
         case 17:
         case 18:
            if (c == leftCommand) {
               doExit();
               return;
            }
            // On screens 17 and 18 the right soft key goes through onKeyAction even when no dialog
            // is shown.
            if (c == rightCommand) {
               onKeyAction(11);
               return;
            }
            break;
         default:
            if (c == leftCommand) {
               doExit();
               return;
            }
            if (c == rightCommand && dialogUp)
               onKeyAction(11);
            break;
      }
   }
   
   public final int[][] getLevelTable() {
      return levelTable;
   }

   /**
    * Format 3 prefixes the number with a comma and a space; any other format gives the bare
    * number.
    */
   public final String formatLabel(int i, int format, int num) {
      if (format == 3)
         return ", "+ num;
      else
         return ""+ num;
   }

   /**
    * Resets the key queue to empty and accepts the next key press.
    */
   private void clearKeys() {
      input = true;
      keyPress = false;
      repeatKey = NO_KEY;
      queueKeys = 0;
   }

   // Maps raw key codes and game actions to the internal key indices
   private int mapKeyCode(int code_, int type) {
      // Keypad keys map to direction indices clockwise from up: 2 is 0, 3 is 1, 6 is 2, 9 is 3, 8
      // is 4, 7 is 5, 4 is 6 and 1 is 7. 5 and fire give 8, star gives 9 and pound gives 10, and
      // 11 is left for soft-key confirms.
      switch (code_) {
         case Canvas.KEY_POUND: return 10;
         case Canvas.KEY_STAR: return 9;
         case Canvas.KEY_NUM1: return 7;
         case Canvas.KEY_NUM2: return 0;
         case Canvas.KEY_NUM3: return 1;
         case Canvas.KEY_NUM4: return 6;
         case Canvas.KEY_NUM5: return 8;
         case Canvas.KEY_NUM6: return 2;
         case Canvas.KEY_NUM7: return 5;
         case Canvas.KEY_NUM8: return 4;
         case Canvas.KEY_NUM9: return 3;
         default: {
            switch (type) {
               case Canvas.UP:
                  return 0;
               case Canvas.LEFT:
                  return 6;
               case Canvas.RIGHT:
                  return 2;
               case Canvas.DOWN:
                  return 4;
               case Canvas.FIRE:
                  return 8;
               default:
                  return NO_KEY;
            }
         }
      }
   }

   // Draw title
   protected final void paintBackground(Graphics g) {
      g.setClip(0, 0, screenWidth, screenHeight);
      // Main background
      g.setColor(0xDE1971);
      g.fillRect(0, 0, screenWidth, screenHeight);
      paintGradient(g);
      // The title sprite hangs from the top edge by its own vertical offset.
      sprite[32].paint(g, screenWidth >> 1, sprite[32].getOffsetY());
   }
   
   /**
    * Fills 12-pixel bands from y = 30 down, stepping each colour channel separately. The divisor
    * (screenHeight - 30) / 12 is zero below a height of 42, which would throw.
    */
   public final void paintGradient(Graphics g) {
      // Vertical gradient in bands of 12 pixels
      final int colorStart = 0xDE1971;
      final int colorEnd = 0x3A000E;
      
      int current = colorStart;
      // Each channel's difference is divided by the band count and masked back into its own byte
      // before the three are combined.
      int step = (((colorEnd & 0xFF0000) - (current & 0xFF0000))/((screenHeight-30)/12) & 0xFF0000 |
                   ((colorEnd & 0x00FF00) - (current & 0x00FF00))/((screenHeight-30)/12) & 0x00FF00 |
                   ((colorEnd & 0x0000FF) - (current & 0x0000FF))/((screenHeight-30)/12) & 0x0000FF);
      for (int i = 30; i < screenHeight; i += 12) {
         g.setColor(current);
         g.fillRect(0, i, screenWidth, 12);
         current += step;
      }
   }

   /**
    * Every target except 14 passes through the loading screen: screen becomes 14 and subScreen
    * holds the target. Screens 10 to 12 also select their panel here.
    */
   private void enterScreen(int screen) {
      this.screen = screen;
      nextScreen = 0;

      switch (screen) {
         case 10:
            currentPanel = powerPanel;
            this.screen = 14;
            subScreen = 10;
            break;
         case 11:
            currentPanel = codePanel;
            this.screen = 14;
            subScreen = 11;
            break;
         case 12:
            currentPanel = bubblePanel;
            this.screen = 14;
            subScreen = 12;
            break;
         case 14:
            break;
         case 15:
            this.screen = 14;
            subScreen = 15;

            for (int i = 0; i < 14; i++) particles[i] = null;
            screenTime = 0;
            if (firstRun) subState = 0;
            else subState = 1;
            // Start on the first unlocked slot that is not bought yet
            venue = 0;
            // Browsing starts on the first selectable venue not yet bought, or on venue 0 if there
            // is none.
            for (int i = 0; i < 6; i++)
               if (slotStatus[i] == 0 && i < (slots + 2)) {
                  venue = i;
                  break;
               }

            // The neighbour sprite is the next venue, wrapping 5 to 0, as after a move to the
            // left.
            switch (venue) {
               case 0: leftSpritePoint = 0; leftSprite = 1; break;
               case 1: leftSpritePoint = 1; leftSprite = 2; break;
               case 2: leftSpritePoint = 2; leftSprite = 3; break;
               case 3: leftSpritePoint = 3; leftSprite = 4; break;
               case 4: leftSpritePoint = 4; leftSprite = 5; break;
               case 5: leftSpritePoint = 5; leftSprite = 0; break;
               default: break;
            }
            break;
         case 17:
            screenTime = 0;
            confirmState = 0;
            this.screen = 14;
            subScreen = 17;
            break;
         case 18:
            screenTime = 0;
            confirmState = 0;
            // One star per full coin; for example, 168 points gives three stars.
            starsBefore = stars;
            starsTarget = starsBefore + coinPoints / 56;
            coinFlight = null;
            coinFlight = new int[5];
            // Coins beyond the earned count are set past 1500 ms, so update treats them as
            // finished and paintScreen never draws them; with three coins, slots 3 and 4 get 1501.
            for (int i = 4; i > starsTarget - starsBefore - 1; i--)
               coinFlight[i] = 1500 + 1;
            this.screen = 14;
            subScreen = 18;
            break;
         default:
            screenTime = 0;
            this.screen = 14;
            subScreen = screen;
            break;
      }

      repaint = true;
      repaintDT = System.currentTimeMillis();
   }

   /**
    * Rebuilds the soft keys from nothing for the current screen and its substate; the loading
    * screen gets none.
    */
   private void updateCommands() {
      if (leftCommand != null) { menu.removeCommand(leftCommand); leftCommand = null; }
      if (rightCommand != null) { menu.removeCommand(rightCommand); rightCommand = null; }

      switch (screen) {
         case 14:
            return;
         case 15:
            // Browsing gets Back always, and an OK command only in subState 1, labelled by whether
            // a dialog is open.
            leftCommand = new Command("", Command.BACK, 1);
            if (subState == 1) {
               if (dialogUp) {
                  rightCommand = new Command(ResourceLoader.getString(5), Command.OK, 1);
                  menu.addCommand(rightCommand, null);
               } else {
                  rightCommand = new Command(ResourceLoader.getString(31), Command.OK, 1);
                  menu.addCommand(rightCommand, null);
               }
            }
            menu.addCommand(leftCommand, imgCommand);
            break;
         case 17:
         case 18:
            // Screens 17 and 18 show OK only after the first dialog close has set confirmState to
            // 1.
            if (confirmState == 0) {
               leftCommand = new Command("", Command.BACK, 1);
               menu.addCommand(leftCommand, imgCommand);
               return;
            }
            if (confirmState == 1) {
               rightCommand = new Command(ResourceLoader.getString(5), Command.OK, 1);
               menu.addCommand(rightCommand, null);
               leftCommand = new Command("", Command.BACK, 1);
               menu.addCommand(leftCommand, imgCommand);
               return;
            }
            break;
         default:
            leftCommand = new Command("", Command.BACK, 1);
            menu.addCommand(leftCommand, imgCommand);
            return;
      }
   }

   private void leaveScreen() {
      switch (screen) {
         case 10:
         case 11:
         case 12:
            if (currentPanel != null) {
               currentPanel.dispose();
               currentPanel = null;
            }
            break;
         default:
            break;
      }
      
      // With offer, cached sprites are dropped on every screen change.
      if (offer)
         Sprite.clearCache();
   }

   /**
    * Handles the single queued key from onKeyDown. A panel screen sends it to the open dialog
    * first, otherwise to the panel; screen 15 uses left and right to pick a venue.
    */
   public final void handleKeyInput() {
      keyPress = false;
      input = true;
      if (repeatKey != -1) {
         if (currentPanel != null) {
            if (dialogUp) {
               onKeyAction(repeatKey);
               return;
            }
            // Cheat keys during stages: star adds a tenth of the stage's target score and pound
            // sets the score to the target.
            if (cheatOn && repeatKey == 9) {
               int j = 0;
               switch (screen) {
                  case 10: j = configValue(24)/10; break;
                  case 12: j = configValue(1)/10; break;
                  default: break;
               }
               currentPanel.score += j;
            } else if (cheatOn && repeatKey == 10) {
               switch (screen) {
                  case 10: currentPanel.score = configValue(24); break;
                  case 12: currentPanel.score = configValue(1); break;
                  default: break;
               }
            }
            currentPanel.keyPressed(repeatKey);
            return;
         }
         switch (screen) {
            case 15:
               if (dialogUp) {
                  onKeyAction(repeatKey);
                  return;
               }
               if (subState == 1) {
                  // A move is accepted only when no slide is running. Right moves to the next
                  // venue, wrapping 5 to 0, and the old venue slides out to the left.
                  if (repeatKey == 2 && shiftX == 0) {
                     venue++;
                     if (venue >= 6) venue = 0;
                     switch (venue) {
                        case 0: leftSpritePoint = 0; leftSprite = 5; break;
                        case 1: leftSpritePoint = 1; leftSprite = 0; break;
                        case 2: leftSpritePoint = 2; leftSprite = 1; break;
                        case 3: leftSpritePoint = 3; leftSprite = 2; break;
                        case 4: leftSpritePoint = 4; leftSprite = 3; break;
                        case 5: leftSpritePoint = 5; leftSprite = 4; break;
                        default: break;
                     }
                     shiftX = -1;
                  }
                  // Left moves to the previous venue, wrapping 0 to 5, and the slide runs to the
                  // right.
                  if (repeatKey == 6 && shiftX == 0) {
                     venue--;
                     if (venue < 0) venue = 5;
                     switch (venue) {
                        case 0: leftSpritePoint = 0; leftSprite = 1; break;
                        case 1: leftSpritePoint = 1; leftSprite = 2; break;
                        case 2: leftSpritePoint = 2; leftSprite = 3; break;
                        case 3: leftSpritePoint = 3; leftSprite = 4; break;
                        case 4: leftSpritePoint = 4; leftSprite = 5; break;
                        case 5: leftSpritePoint = 5; leftSprite = 0; break;
                        default: break;
                     }
                     shiftX = 1;
                  }
               }
               break;
            default:
               if (dialogUp) {
                  onKeyAction(repeatKey);
                  return;
               }
               break;
         }
      }
   }

   /**
    * Clears the queue only after handleKeyInput has reopened input and no key is still held.
    */
   public final void endKeyInput() {
      if (input) {
         if (queueKeys <= 0)
            clearKeys();
         inputProcessing = false;
      }
   }

   /**
    * Masks to 28 bits, so the value is never negative and remainders stay in range.
    */
   public final int nextRandom() {
      return rand.nextInt() & 0x0FFFFFFF;
   }

   /**
    * Angles use 256 units per turn; the mask wraps negative and large angles into the table.
    */
   public final int sin(int angle) {
      return sin[angle & 0x00FF];
   }

   /**
    * Cosine reads a quarter turn (64 units) ahead in the sine table.
    */
   public final int cos(int angle) {
      return sin[(angle + 64) & 0x00FF];
   }

   /**
    * A stage calls this with stageTime starting at 0. After 1 s the bonus percent drains into
    * coins; when it is empty, stageEnd is fixed and each stage shows its closing messages before
    * finishStage.
    */
   public final void updateElapsed(int delta) {
      // stageTime 0 marks a new stage, so the bonus drain starts over.
      if (stageTime == 0)
         stageEnd = 0x7FFFFFFF;
      if (stageEnd < 0x7FFFFFFF) {
         switch (screen) {
            case 10:
               if (stageTime < stageEnd + 1000 && stageTime + delta >= stageEnd + 1000) {
                  showMessage(ResourceLoader.getString(87));
               }
               stageTime += delta;
               if (stageTime > stageEnd + 2000)
                  finishStage();
               break;
            case 11:
               // On the first run the code stage shows two tutorial messages at 1 s and 2 s after
               // the drain ends; otherwise it shows one of five random remarks and finishes at 2
               // s.
               if (stageTime < stageEnd + 1000 && stageTime + delta >= stageEnd + 1000) {
                  if (firstRun) {showMessage(ResourceLoader.getString(48));}
                  else {showMessage(ResourceLoader.getString(109 + nextRandom() % 5));}
               }
               if (stageTime < stageEnd + 2000 && stageTime + delta >= stageEnd + 2000) {
                  if (firstRun) {showMessage(ResourceLoader.getString(49));}
                  else {finishStage();}
               }
               stageTime += delta;
               if (stageTime > stageEnd + 3000)
                  finishStage();
               break;
            case 12:
               if (stageTime < stageEnd + 1000 && stageTime + delta >= stageEnd + 1000) {
                  if (firstRun) {showMessage(ResourceLoader.getString(51));}
                  else {showMessage(ResourceLoader.getString(114 + nextRandom() % 5));}
               }
               stageTime += delta;
               if (stageTime > stageEnd + 2000)
                  finishStage();
               break;
            default:
               stageTime += delta;
               if (stageTime > stageEnd + 1000)
                  finishStage();
               break;
         }
      } else
         stageTime += delta;

      // Convert the remaining bonus into coins
      if (stageTime > 1000 && stageEnd == 0x7FFFFFFF) {
         // Each call moves delta >> 4 percent into coin points; for example, 32 ms moves 2. Points
         // stop at 280, five coins.
         if (currentPanel.percent > 0) {
            int mod = delta >> 4;
            currentPanel.percent -= mod;
            if (currentPanel.percent <= 0) {
               currentPanel.percent = 0;
               stageEnd = stageTime;
            }
            if (coinPoints < 280) {
               coinPoints += mod;
               if (coinPoints > 280) coinPoints = 280;
            }
         } else {
            stageEnd = stageTime;
         }
      }
   }

   /**
    * Draws digits with the sprite frames 0 to 9, plus frame 10 for '%' and frame 11 for '/'. num
    * must not be negative, or parsing the '-' throws.
    */
   public final void drawNumber(Graphics g, int x, int y, int num, int specialType) {
      String text;
      // Type 2 shows whole seconds as at least two digits, centred on screen; for example, 7400 ms
      // shows 07.
      if (specialType == 2) {
         int time = num / 1000;
         if (time < 10)
            text = "0" + time;
         else
            text = ""+ time;
         x = (screenWidth >> 1) - ((text.length() * digits.getWidth()) >> 1);
         y = (screenHeight >> 1) - (digits.getHeight() >> 1);
      } else if (specialType == 1) {
         text = Integer.toString(num) + "%";
      } else if (specialType == 3) {
         // Type 3 puts a slash between the first two digits and centres the result horizontally;
         // for example, 36 shows 3/6.
         String s = Integer.toString(num);
         text = s.charAt(0) + "/" + s.charAt(1);
         x = (screenWidth >> 1) - ((text.length() * digits.getWidth()) >> 1);
      } else {
         text = Integer.toString(num);
      }
      
      for (int i = 0; i < text.length(); i++) {
         char c = text.charAt(i);
         if (c == '%')
            digits.setFrame(10);
         else if (c == '/')
            digits.setFrame(11);
         else
            digits.setFrame(Integer.parseInt("" + c));
         digits.paint(g, x + digits.getOffsetX(), y + digits.getOffsetY());
         // Moves right by the width stored in the first frame's entry at index 3.
         x += digits.getFrames()[0][3];
      }
   }

   /**
    * While stageTime is 0 it shows the score as a percent of max, with the bar clipped to the
    * score; for example, max 5000 and score 2500 shows 50%. After the stage it shows the remaining
    * bonus percent.
    */
   public final void drawProgressBar(Graphics g, int max) {
      int x, y;
      x = y = 0;

      if (stageTime == 0) {
         int percentValue = currentPanel.score * 100 / max;
         if (percentValue > 100) percentValue = 100;
         if (!offer) {
            Image bar0 = images[0];
            x = (screenWidth >> 1) - (bar0.getWidth() >> 1);
            y = 2;
            g.drawImage(bar0, x, y, 20);
            Image bar1 = images[1];
            y += 1;
            x = (screenWidth >> 1) - (bar1.getWidth() >> 1);
            int width = bar1.getWidth() * currentPanel.score / max;
            g.setClip(x, y, width, bar1.getHeight());
            g.drawImage(bar1, x, y, 20);
            g.setClip(x, y, bar1.getWidth(), bar1.getHeight());
            Image bar2 = images[2];
            x += width - (bar2.getWidth() >> 1);
            y += 1;
            g.drawImage(bar2, x, y, 20);
            // Percent counter
            x = (screenWidth >> 1) + (bar1.getWidth() >> 1);
         }
         if (offer) {
            x = screenWidth - (3 * digits.getWidth());
            y = 1;
         }
         g.setClip(0, 0, screenWidth, screenHeight);
         drawNumber(g, x, y, percentValue, 1);
      } else {
         if (!offer) {
            Image bar1 = images[3];
            int height = bar1.getHeight();
            bar1.getWidth();
            Image bar0 = images[0];
            x = (screenWidth >> 1) - (bar0.getWidth() >> 1);
            // After the stage the bar slides down by the coin image height over the first second.
            y = (stageTime < 1000) ? (2 + (height * stageTime) / 1000) + 2 : 2 + height + 2;
            if (currentPanel.percent >= 0) {
               g.drawImage(bar0, x, y, 20);
               Image bar1r = images[1];
               y++;
               x = (screenWidth >> 1) - (bar1r.getWidth() >> 1);
               g.setClip(x, y, (currentPanel.percent * bar1r.getWidth()) / 100, bar1r.getHeight());
               g.drawImage(bar1r, x, y, 20);
               g.setClip(x, y, bar1r.getWidth(), bar1r.getHeight() + 1);
               Image bar2 = images[2];
               x += ((currentPanel.percent * bar1r.getWidth()) / 100 - (bar2.getWidth() >> 1));
               y++;
               g.drawImage(bar2, x, y, 20);
               // Percent counter
               g.setClip(0, 0, screenWidth, screenHeight);
               x = (screenWidth >> 1) + (bar1r.getWidth() >> 1);
               drawNumber(g, x, y, currentPanel.percent, 1);
            }
         }
         if (offer) {
            int finalX = screenWidth - (3 * digits.getWidth());
            int width = images[5].getWidth();
            // With offer, the percent counter slides left by the coin image width over the first
            // second.
            x = (stageTime < 1000) ? finalX - (width * stageTime) / 1000 : finalX - width;
            y = 1;
            drawNumber(g, x, y, currentPanel.percent, 1);
         }
         if (stageTime > 1000)
            drawCoins(g);
      }
      g.setClip(0, 0, screenWidth, screenHeight);
   }

   /**
    * Shows the earned whole coins: with offer as part of a five-coin stack, without offer as a row
    * followed by one more image.
    */
   public final void drawCoins(Graphics g) {
      int x = 0, y = 0, width, height, offX, offY;

      if (offer) {
         Image i = images[5];
         height = i.getHeight();
         width = i.getWidth();
         int max = 5;
         int finalHeight = max * height;
         // Points are rounded down to whole coins; for example, 170 points gives 168, which
         // reveals three fifths of the stack.
         int mod = (coinPoints / 56) * 56;
         x = screenWidth - 2 - width;
         y = 2;
         g.setClip(x, 2, width, (mod*finalHeight) / 280);
         for (int j = 0; j < max; j++) {
            g.drawImage(i, x, y, 20);
            y += height;
         }
      }
      if (!offer) {
         Image gold = images[3];
         int size = gold.getWidth();
         offX = ((gold.getWidth()-images[5].getWidth()) >> 1);
         offY = ((gold.getHeight()-images[5].getHeight()) >> 1);
         Image coin = images[5];
         // The row is centred as if all five coins were present, so coins stay in place as more
         // are earned.
         x = (screenWidth >> 1) - ((5 * (size + 1)) >> 1);
         y = 2;
         for (int k = 0; k < coinPoints / 56; k++) {
            g.drawImage(coin, x + offX, y + offY, 20);
            x += size + 1;
         }
         g.drawImage(images[6], x + offX, y + offY, 20);
      }

      g.setClip(0, 0, screenWidth, screenHeight);
   }

   /**
    * Fills the screen, draws the gradient and sprite 47 at both edges. The tiles at the bottom are
    * drawn only when drawLevelHuds is set, starting right of the screen and stepping left by the
    * tile width.
    */
   public final void drawBackdrop(Graphics g, int constantX, boolean drawLevelHuds, boolean drawSuperior) {
      // Paint backdrop
      int x, y;
      x = y = 0;
      g.setClip(0, 0, screenWidth, screenHeight);
      g.setColor(0xDE1971);
      g.fillRect(0, 0, screenWidth, screenHeight);
      paintGradient(g);
      sprite[47].paint(g, sprite[47].getOffsetX(), 0);
      sprite[47].paint(g, screenWidth - sprite[47].getOffsetX(), 0);
      
      Image backdropTile = images[11];
      if (drawLevelHuds)
         y = screenHeight - images[11].getHeight();
      if (drawLevelHuds) {
         // Tile the backdrop from the right edge, shifted by constantX
         for (x = (constantX >> 3) + screenWidth; x > -backdropTile.getWidth(); x -= backdropTile.getWidth())
            g.drawImage(backdropTile, x, y, 20);
      }
   }

   /**
    * Ends the current stage. With online play enabled it submits a time-based score unless the
    * cheat mode is on, then adds the stage score and moves to the next stage, or to result screen
    * 17 after the last one.
    */
   public final void finishStage() {
      if (SaveManager.onlineEnabled) {
         int resultScore = 0;
         int time = 0;
         switch (screen) {
            case 10:
               // The power and bubble stages scale the score by a two-hundredth of the stage
               // target; a target below 200 makes that divisor zero.
               resultScore = currentPanel.score / (configValue(24) / 200);
               time = configValue(22);
               break;
            case 11:
               resultScore = currentPanel.score / 50;
               time = 30000;
               break;
            case 12:
               resultScore = currentPanel.score / (configValue(1) / 200);
               time = configValue(0);
               break;
            default:
               break;
         }

         // For example, time 30000 and resultScore 40 give 66 - 210000 / 4560 = 66 - 46 = 20.
         // Integer division applies at each step.
         int finalScore = time / 450 - 7 * time / (3600 + 24 * resultScore);

         if (!cheatOn)
            ranking.submitScore(-1, new int[] {finalScore}, "");
      }
      venueScore += currentPanel.score;

      currentStage++;
      if (currentStage >= stageOrder.length) {
         nextScreen = 17;
         return;
      }
      nextScreen = stageOrder[currentStage];
   }

   /**
    * Clears all slots, then fills from slot 0 until max particles exist. A max of 0 or more than
    * 14 fills all 14.
    */
   public final void spawnParticles(int max) {
      int count = 0;
      for (int i = 0; i < 14; i++)
         particles[i] = null;
      for (int i = 0; i < 14; i++) {
         count++;
         particles[i] = new int[4];
         // x is random across the screen in 8.8 fixed point.
         particles[i][0] = (nextRandom() % screenWidth) << 8;
         particles[i][1] = 0;
         // The low byte stores 0 to 9, read back as horizontal speed -5 to 4. Bits 16 and up store
         // a life of 3000 to 5999 ms, and the vertical speed byte stays 0.
         particles[i][2] |= ((nextRandom()) % 10) << 0;
         particles[i][2] |= ((3000 + (nextRandom()) % 3000)) << 16;
         if (count == max) return;
      }
   }

   /**
    * Moves each live particle and drains its life by delta, removing it when the life would drop
    * below 0.
    */
   public final void updateParticles(int delta) {
      for (int i = 0; i < 14; i++) {
         if (particles[i] != null) {
            // Packed data: life in the high 16 bits, vertical speed and horizontal speed in the low bytes
            int life = (particles[i][2] & ~0xFFFF) >> 16;
            int speedX = ((particles[i][2] & 0x000000FF) >> 0) - 5;
            int speedY = (particles[i][2] & 0x0000FF00) >> 8;
            int t = (life & 0x0000FFFF) - delta;
            if (t < 0) {
               particles[i] = null;
            } else {
               // The fall speed grows as life drains; for example, at 3000 ms left it is the
               // stored speed plus 10.
               int fall = speedY + (6000 - t) / 300;
               particles[i][0] += speedX * delta;
               particles[i][1] += fall * delta;
               particles[i][2] &= 0x0000FFFF;
               particles[i][2] |= t << 16;
            }
         }
      }
   }

   /**
    * Replaces any OK command with a fresh one and opens the dialog inside the white area of
    * paintFrame; dialogUp then freezes panels and routes keys to onKeyAction.
    */
   public final void showMessage(String msg) { 
      if (rightCommand != null) { 
         menu.removeCommand(rightCommand); 
         rightCommand = null; 
      } 
      rightCommand = new Command(ResourceLoader.getString(5), Command.OK, 1);
      menu.addCommand(rightCommand, null); 
      DialogBox.showDialog(11, 31, screenWidth - 20 - 2, screenHeight - 60 - 2, 0, 1, new int[] { 0xFF000000, 0, 0 });
      DialogBox.updateDialog(msg);
      dialogUp = true;
   }

   /**
    * Reads unsigned bytes into thirty rows of six. Rows 0 to 17 come from the first stream, rows
    * 18 to 21 from the second and rows 22 to 29 from the third. A failing stream leaves its unread
    * rows null.
    */
   public final void loadConfig() {
      tuning = new int[30][];
      // Reward
      try {
         DataInputStream dis = ResourceLoader.openStream(-2147483499);
         for (int z = 0; z < 18; z++) {
            tuning[z] = new int[6];
            for (int i = 0; i < 6; i++) {
               // Rows 0, 14 and 16 are scaled by 1000, row 1 by 100 and row 10 by 10; the rest are
               // raw 0 to 255.
               if (z == 0 || z == 14 || z == 16)
                  tuning[z][i] = (dis.readByte() & 0x000000FF)*1000;
               else {
                  if (z == 1)
                     tuning[z][i] = (dis.readByte() & 0x000000FF)*100;
                  else if (z == 10)
                     tuning[z][i] = (dis.readByte() & 0x000000FF) * 10;
                  else
                     tuning[z][i] = dis.readByte() & 0x000000FF;
               }
            }
         }
         dis.close();
      } catch (Exception ex) {
      }
      // Video
      try {
         // Rows 18 to 21 are stored raw.
         DataInputStream dis = ResourceLoader.openStream(-2147483498);
         for (int z = 18; z < 22; z++) {
            tuning[z] = new int[6];
            for (int i = 0; i < 6; i++) {
               tuning[z][i] = dis.readByte() & 0x000000FF;
            }
         }
         dis.close();
      } catch (Exception ex) {
      }
      // Offer tuning table
      try {
         // Rows 22 and 24 are scaled by 1000 and row 25 by 10.
         DataInputStream dis = ResourceLoader.openStream(-2147483497);
         for (int z = 22; z < 30; z++) {
            tuning[z] = new int[6];
            for (int i = 0; i < 6; i++) {
               if (z == 22)
                  tuning[z][i] = (dis.readByte() & 0x000000FF)*1000;
               else if (z == 24)
                  tuning[z][i] = (dis.readByte() & 0x000000FF)*1000;
               else if (z == 25)
                  tuning[z][i] = (dis.readByte() & 0x000000FF)*10;
               else
                  tuning[z][i] = dis.readByte() & 0x000000FF;
            }
         }
         dis.close();
      } catch (Exception ex) {
      }
   }
   
   /**
    * Picks the value for the current number of bought venues, so stage tuning changes as venues
    * are bought.
    */
   public final int configValue(int cRow) {
      return tuning[cRow][slots];
   }
   
   /**
    * Uses the same 12, 18, 23 and 28 thresholds as the tally blinking. Below 12 stars the frame is
    * left as it is.
    */
   private void updateStarFrame() {
      if (stars >= 28)
         sprite[42].setFrame(4);
      else if (stars >= 23)
         sprite[42].setFrame(3);
      else if (stars >= 18)
         sprite[42].setFrame(2);
      else if (stars >= 12)
         sprite[42].setFrame(1);
   }
}
