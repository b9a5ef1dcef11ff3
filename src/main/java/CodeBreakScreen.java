/*
 * Runs a code-breaking round in the style of Mastermind, where the player moves a cursor through a
 * colour palette and places pegs into the current board row, and each full row is scored against a
 * hidden code of distinct colours. keyPressed fills rows and calls checkGuess, which writes exact
 * and colour-match marks into the row and starts a timed reveal. update then advances the row,
 * deals a new code or ends the round, and paint draws the palette, up to four board rows and the
 * reveal from the same shared fields. start must run before paint or update, since it picks the
 * sprites and sizes the board.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class CodeBreakScreen extends ProgressPanel
{

	CodeBreakScreen(Diva diva)
	{
		super(diva);
	}


	/**
	 * Round states, held in the inherited state field: FADING_IN lasts one update, WAITING_SELECT
	 * takes key input, WAITING_PEGS plays the feedback reveal and SCORING shows the final rating.
	 */
	private static final int STATE_FADING_IN = 0;
	private static final int STATE_WAITING_SELECT = 1;
	private static final int STATE_WAITING_PEGS = 2;
	private static final int STATE_SCORING = 3;

	private int[] secretCode;
	/**
	 * Mark for each position of the current code: 2 exact, 1 colour present, 0 none. checkGuess
	 * never lowers an entry and only resetBoard clears it, so each entry keeps the best mark that
	 * position has reached across rows.
	 */
	private int[] feedbackMarks;

	private int colorCount;
	private int rowCount;
	private int pegCount;

	Sprite pegSprites;
	Sprite hintSprites;
	Sprite boardSprites;

	private int exactMatches;


	/**
	 * Counts down from 500 ms per peg during WAITING_PEGS and counts up from 0 during SCORING.
	 */
	private int timeLeft;
	/**
	 * One row per try, 2*pegCount wide: guessed colours first, then feedback marks (9 exact, 8
	 * match), with -1 for empty; the mark values double as peg sprite frames.
	 */
	private int[][] guesses;
	private int cursorColor;
	private int currentRow;
	private int pegIndex;
	/**
	 * Lowest board row drawn; paint shows at most four rows upward from it.
	 */
	private int firstVisibleRow;
	/**
	 * 1-based index of the code being broken; solving code number configValue(18) ends the round.
	 */
	private int attemptNumber;
	private boolean solved;


	public final void paint(Graphics g)
	{
		switch (state)
		{
			case STATE_SCORING:
				game.drawBackdrop(g, game.scrollX, false, false);
				g.setColor(30, 30, 70);
				// Dark band behind the rating sprite, one pixel taller than it at top and bottom.
				g.fillRect(0, game.baselineY - (hintSprites.getHeight()>>1) - 1, GameMIDlet.screenWidth, hintSprites.getHeight() + 2);
				hintSprites.paint(g, GameMIDlet.screenWidth >> 1, game.baselineY);
				break;

			default:
				g.setClip(0, 0, GameMIDlet.screenWidth, GameMIDlet.screenHeight);
				game.drawBackdrop(g, 0, false, true);

				Image img = Diva.images[11];
				for (int ix = 0; ix < GameMIDlet.screenWidth; ix += img.getWidth())
					g.drawImage(img, ix, GameMIDlet.screenHeight - img.getHeight(), Graphics.LEFT | Graphics.TOP);


				// Centres colorCount palette pegs; each draws a background frame (13 under the
				// cursor while selecting, else 12) and then its colour frame 2+i.
				int x = (GameMIDlet.screenWidth >> 1) - ((colorCount * pegSprites.getWidth()) >> 1) + pegSprites.getOffsetX();
				int y = GameMIDlet.screenHeight - pegSprites.getHeight() + pegSprites.getOffsetY() - 1;
				int pegw = pegSprites.getWidth();
				int pegh = pegSprites.getHeight();

				for (int i = 0; i < colorCount; i++)
				{
					if (i == cursorColor && state == STATE_WAITING_SELECT)
					{
						pegSprites.setFrame(13);
						pegSprites.paint(g, x, y);
					}
					else
					{
						pegSprites.setFrame(12);
						pegSprites.paint(g, x, y);
					}
					pegSprites.setFrame(2+i);
					pegSprites.paint(g, x, y);
					x += pegw;
				}

				// now draw the board: at most 4 rows visible
				int yi = Math.min((GameMIDlet.screenHeight>>1) + pegh, GameMIDlet.screenHeight - (pegh+1) - pegSprites.getOffsetY());

				// The first row drawn sits at yi and each later row one peg height higher, so the
				// current row climbs the board until update scrolls it.
				for (int t = firstVisibleRow; t < rowCount && (t - firstVisibleRow) != 4; t++)
				{
					// Centres the width of pegCount+1 pegs, leaving room on the right for the
					// feedback-hole sprite drawn after the guesses.
					int xi = (GameMIDlet.screenWidth>>1) - (((pegCount+1) * pegSprites.getWidth())>>1) + pegSprites.getOffsetX();

					game.drawNumber(g, xi-pegw, yi - (pegSprites.getOffsetY()>>1), t + 1, 0);

					// draw guesses
					for (int i = 0; i < pegCount; i++)
					{
						if (guesses[t][i] == -1)
							pegSprites.setFrame(1);
						else
							pegSprites.setFrame(2 + guesses[t][i]);

						pegSprites.paint(g, xi, yi);
						xi += pegw;
					}

					// draw empty holes
					boardSprites.paint(g, xi, yi);

					// draw feedbacks
					for (int j = 0; j < pegCount; j++)
					{
						boolean disp = false;

						// scroll through animation if we're at current row
						if (state == STATE_WAITING_PEGS && t == currentRow)
						{
							// Mark j appears once more than (j+1)*500 ms have passed, showing the
							// flying frame 10 for its first 200 ms. With pegCount 4, timeLeft
							// starts at 2000, mark 0 appears below 1500 and mark 3 below 0, so it
							// stays 500 ms before update moves on at -500.
							int timeElapsed = pegCount * 500 - timeLeft;
							if (timeElapsed > (j + 1) * 500 && guesses[t][pegCount + j] != -1)
							{
								disp = true;

								if ((timeElapsed - (j + 1) * 500) < 200)
									pegSprites.setFrame(10); // fly
								else
								{
									int offindex = j;
									if (offindex == 0 && guesses[t][pegCount + offindex] == 9)
										hintSprites.setFrame(1);
									else
								    if (offindex == 0)
									    hintSprites.setFrame(2);

									pegSprites.setFrame(guesses[t][pegCount + j]);
								}
							}
						}

						// Rows other than the one being revealed show all their stored marks at
						// once.
						if ((state == STATE_WAITING_PEGS && t != currentRow) || state != STATE_WAITING_PEGS)
						{
							if (guesses[t][pegCount + j] != -1)
							{
								disp = true;
								pegSprites.setFrame(guesses[t][pegCount + j]);
							}
						}

						// Mark positions come from columns 1 and 2 of the board sprite's point
						// table, relative to its offset.
						if (disp)
							pegSprites.paint(g, xi + boardSprites.getPoints()[j][1] - boardSprites.getOffsetX(), yi + boardSprites.getPoints()[j][2] - boardSprites.getOffsetY());
					}

					yi -= pegh;
				}
		}

		game.drawProgressBar(g, 10000);
	}

	final void update(int deltaTime, int scrollSpeed)
	{
		switch(state)
		{
			case STATE_FADING_IN:
				state = STATE_WAITING_SELECT;
				break;

			case STATE_WAITING_PEGS:
				timeLeft -= deltaTime;

				if (timeLeft < -500)
				{
					// The score is refreshed after every row from the accumulated feedbackMarks.
					computeScore();

					pegIndex = 0;
					currentRow++;

					// From row index 4 onward the view scrolls one row per new row, so the current
					// row stays the top visible one.
					if (currentRow > 3 && currentRow - 4 < rowCount)
						firstVisibleRow++;

					if (currentRow == 1 && game.firstRun)
						game.showMessage(ResourceLoader.getString(46));

					if (solved)
					{
						// Solving the last code ends the round with a row bonus; an earlier solve
						// deals a new code through resetBoard, which also zeroes currentRow and
						// the view and returns state to FADING_IN.
						if (attemptNumber == game.configValue(18))
						{
							timeLeft = 0;
							hintSprites.setFrame(0);
							state = STATE_SCORING;
							addTimeBonus();
							// The top score is 6000 from computeScore plus 4000 bonus, so percent
							// reaches 100.
							percent = score / 100;
						}
						else
						{
							resetBoard();
							attemptNumber++;
							solved = false;
						}
					}
					else
					{
						if (currentRow >= rowCount)
						{
							timeLeft = 0;
							hintSprites.setFrame(0);
							state = STATE_SCORING;
							computeScore();
							percent = score / 100;
						}
						else
							state = STATE_WAITING_SELECT;
					}

					hintSprites.setFrame(0);
				}
				break;

			case STATE_SCORING:
				// timeLeft is set to 0 when WAITING_PEGS hands over to SCORING, so this fires on
				// the first scoring update only.
				if (timeLeft == 0 && game.firstRun)
				{
					game.showMessage(ResourceLoader.getString(47));
				}
				timeLeft += deltaTime;
				// After one second the rating is picked once, since the frame check stops repeats:
				// frame 1 with particles from 6600, frame 1 from 3300, else frame 2.
				if (timeLeft > 2000)
					game.updateElapsed(deltaTime);
				else if (timeLeft > 1000 && hintSprites.frame == 0)
				{
					if (score >= 6600)
					{
						hintSprites.setFrame(1);
						game.spawnParticles(14);
					}
					else if (score >= 3300)
						hintSprites.setFrame(1);
					else
						hintSprites.setFrame(2);
				}
				break;

		}
		game.updateParticles(deltaTime);
	}



	/**
	 * currentRow counts only the final code's rows, because resetBoard zeroes it. With
	 * configValue(21) = 3, solving with currentRow 5 gives 4000 - 2*1000 = 2000.
	 */
	private void addTimeBonus()
	{
		// 4000 if the code was broken within the step-down row limit,
		// -1000 per row over that limit

		if (currentRow <= game.configValue(21))
			score += 4000;
		else
			score += (4000 - ((currentRow - game.configValue(21)) * 1000));
	}



	final void keyPressed(int keyCode)
	{
		// cheats, only 1 currently
		if (keyCode == 10 && game.cheatOn)
		{
			// State is already SCORING here, so the select switch below ignores this press.
			state = STATE_SCORING;
			score = 10000;
			percent = score / 100;
		}

		switch(state)
		{
			case STATE_WAITING_SELECT: //waiting for player selection
				switch (keyCode)
				{
					case 0:
						break;
					case 2: // rotate cursor
						cursorColor++;
						if (cursorColor >= colorCount)
							cursorColor = 0;
						break;
					case 4:
						break;
					case 6: // rotate cursor
						cursorColor--;
						if (cursorColor < 0)
							cursorColor = colorCount - 1;
						break;
					case 8: // place peg, allow no repeats
						// Refusing a colour already in the row keeps every row's colours distinct,
						// as in the secret code.
						boolean alreadyPlaced = false;
						for (int i = 0; i < pegCount; i++)
						{
							if (guesses[currentRow][i] == cursorColor)
							{
								alreadyPlaced = true;
								break;
							}
						}
						if (!alreadyPlaced)
						{
							guesses[currentRow][pegIndex] = cursorColor;
							pegIndex++;
							if (pegIndex == pegCount)
								checkGuess();
						}
						break;
					default:
						break;
				}
				break;
		}
	}


	/**
	 * With distinct colours on both sides, each non-exact guess matches at most one secret peg.
	 * Marks are stored exact first: secret [0,1,2,3] against guess [0,2,1,5] gives 9, 8, 8, with
	 * the last slot left -1.
	 */
	private void checkGuess()
	{
		int correctPeg = 0;
		int goodMatch = 0;

		for (int i = 0; i < pegCount; i++)
		{
			if (secretCode[i] == guesses[currentRow][i])
			{
				feedbackMarks[i] = 2;  // exact
				correctPeg++;
			}
			else
			{
				for (int j = 0; j < pegCount; j++)
				{
					if (secretCode[j] == guesses[currentRow][i])
					{
						if (feedbackMarks[i] == 0)
							feedbackMarks[i] = 1;  // match

						goodMatch++;
					}
				}
			}
		}

		for (int i = 0; i < correctPeg + (goodMatch); i++)
		{
			if (i < correctPeg)
				guesses[currentRow][pegCount + i] = 9; // exact (ring)
			else
				guesses[currentRow][pegCount + i] = 8; // match (bullet)
		}

		exactMatches = correctPeg;

		if (correctPeg == pegCount)
			solved = true;

		timeLeft = 500 * pegCount;  // feedback animation delay
		state = STATE_WAITING_PEGS;
	}


	final void start()
	{
		loadScreenAssets();

		hintSprites = game.sprite[0];
		pegSprites  = game.sprite[7];
		boardSprites = game.sprite[8];

		Diva.images[11].getHeight();

		// resetBoard needs pegCount no larger than colorCount, or its distinct-colour draw never
		// ends.
		pegCount = game.configValue(19);
		rowCount = 8;
		colorCount = game.configValue(20);

		resetBoard();

		attemptNumber = 1;
		pegIndex = 0;
		currentRow = 0;
		solved = false;

		if (game.firstRun)
			game.showMessage(ResourceLoader.getString(45));
		else
			game.showMessage(ResourceLoader.getString(104 + (game.nextRandom() % 5)));

		exactMatches = 0;
	}


	final void dispose()
	{
		// nothing
	}

	private void resetBoard()
	{
		guesses = new int[rowCount][pegCount<<1];

		for (int i = 0; i < rowCount; i++)
		{
			for (int j = 0; j < pegCount<<1; j++)
				guesses[i][j] = -1;
		}

		feedbackMarks = new int[pegCount];
		for (int i = 0; i < pegCount; i++)
			feedbackMarks[i] = 0;

		for (int i = 0; i < rowCount; i++)
		{
			for (int j = 0; j < pegCount<<1; j++)
				guesses[i][j] = -1;
		}

		// Cursor starts mid-palette: colorCount 6 gives colour 3.
		cursorColor = colorCount >> 1;
		currentRow = 0;
		firstVisibleRow = 0;

		secretCode = null;

		secretCode = new int[pegCount];
		int[] alreadyUsed = new int[colorCount];

		for (int i = 0; i < pegCount; i++)
			secretCode[i] = game.nextRandom() % 4;


		// pick distinct colors for the secret code
		for (int i = 0; i < pegCount; i++)
		{
			int color;
			// Draws again until it finds an unused colour.
			for (color = game.nextRandom() % colorCount; alreadyUsed[color] == 1; color = game.nextRandom() % colorCount) {}
			secretCode[i] = color;
			alreadyUsed[color] = 1;
		}

		state = STATE_FADING_IN;
	}


	private void computeScore()
	{
		int points = 0;
		int maxPts = 6000;
		// Each code is worth up to 6000/configValue(18). With pegCount 4 and configValue(18) 3,
		// pts is 250 and rowPts 2000; on the second code with marks summing to 5, score = 2000 +
		// 5*250 = 3250, counting earlier codes as fully solved.
		int pts = (maxPts / pegCount) / 2 / game.configValue(18);

		for (int i = 0; i < pegCount; i++)
		{
			if (feedbackMarks[i] == 1)
				points += 1;
			else if (feedbackMarks[i] == 2)
				points += 2;
		}

		int rowPts = pegCount * (pts * 2);
		score = ((attemptNumber - 1) * rowPts) + (points * pts);

		if (score > 6000)
			score = 6000;
	}
}
