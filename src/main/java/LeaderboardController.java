/*
 * Runs the scores screen in one of two modes, chosen from SaveManager.onlineEnabled when the
 * controller is created: a local mode that keeps five named scores per stage on the device, and an
 * online mode that keeps unreported play totals and exchanges them with an HTTP service for ranked
 * tables. Both modes keep their progress in the static state and texts arrays, indexed by the IDX
 * constants. Event callbacks only record a request, either okRequested or a next dialog id. update
 * then rebuilds the dialog and handles the choice, and runPending leaves for another screen.
 * Online requests run on a worker thread that chains login, stats report and leaderboard download.
 */
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Graphics;

/**
 * The two modes share the same fields but use different dialog ids. Online builds ids -4 to -1 and
 * 3 to 8, and local builds 42, 44, 45 and 46. In both modes, ids 1 and 2 only set a screen for
 * runPending to open.
 */
public final class LeaderboardController implements GameScreen, Runnable {

    // Core engine references
    private boolean localMode = !SaveManager.onlineEnabled;
    /**
     * Engine that opens menus and screens and receives the key, update and command events this
     * controller does not handle itself.
     */
    private static GameEngine canvas;
    private static MenuController menuHost;
    /**
     * Source of the level table, of the MIDlet-Version property and of the formatting of score
     * values for display.
     */
    private static GameMIDlet midlet;
    // Command set rebuilt on each state change
    private static Command[] currentCommands;
    /**
     * Set by onCommand or onKeyDown and consumed by the next update call, so a selection is
     * handled on the update path after any pending dialog rebuild.
     */
    private static boolean okRequested;

    // Game configuration
    private static int[][] stageTable;
    /**
     * Indexed [table][row][column] with LEADERBOARD_ROWS + 1 rows: the extra sixth row receives
     * the entry pushed off fifth place when a new score is inserted.
     */
    private static int[][][] scoreTable;
    // Global state
    private static int[] state;
    // State indices:
    private static final int IDX_StageCount = 0;
    /**
     * Number of score columns per row: the width of a level table row minus its first entry, which
     * holds the stage name text id.
     */
    private static final int IDX_ScoreCols = 1;
    /**
     * Fields 2 to 5 are filled only from a getLeaderboard response; the total games and total
     * score appear on the player summary page.
     */
    private static final int IDX_Rank = 2;
    private static final int IDX_RankedPlayers = 3;
    private static final int IDX_TotalScore = 4;
    private static final int IDX_TotalGames = 5;
    private static final int IDX_ReportCount = 6; // reports sent with the current player key
    private static final int IDX_GamesPlayed = 7; // games played since the last report
    private static final int IDX_ScoreSum = 8; // score collected since the last report
    private static final int IDX_RequestType = 9; // index into endpoints, 0 = no request
    /**
     * Code read first from each response, where 0 means success. It is reset to 0 before each
     * request, so a request that fails before any code arrives keeps 0 here.
     */
    private static final int IDX_LastCode = 12;
    /**
     * Table shown by the leaderboard dialog. It is a stage index, or online after a download it
     * can also be StageCount for the overall table and StageCount + 1 for the player summary.
     */
    private static final int IDX_CurrentTable = 13;
    private static final int IDX_PromptText = 14; // text id of the current input prompt
    private static final int IDX_MessageNext = 15; // dialog shown after the message dialog
    /**
     * Menu item handed to canvas.setReturnScreen when runPending leaves for another screen.
     */
    private static final int IDX_ReturnItem = 16;
    /**
     * Dialog id that BACK and most CANCEL commands switch to; the dialog builders set it for the
     * dialog they show.
     */
    private static final int IDX_DialogReturnMenu = 17;
    /**
     * Id of the dialog now on screen; handleInput and handleLocalInput switch on it to interpret
     * OK.
     */
    private static final int IDX_CurrentDialog = 18;
    /**
     * Dialog to build on the next update; 0 means nothing is pending, and update resets it to 0
     * after the rebuild.
     */
    private static final int IDX_NextDialog = 19;
    /**
     * Screen id that runPending opens and then resets; 0 means stay on this screen.
     */
    private static final int IDX_PendingScreen = 20;
    /**
     * First and last table sent in a getLeaderboard request; initState sets them to cover every
     * stage.
     */
    private static final int IDX_FirstTable = 21;
    private static final int IDX_LastTable = 22;
    /**
     * Length of the state array; the largest index in use is 22.
     */
    private static final int IDX_TOTAL = 23;
    // Request types (indices into endpoints):
    private static final int STATE_CreateAccount = 1;
    private static final int STATE_Login = 2;
    private static final int STATE_ReportStats = 3;
    private static final int STATE_GetLeaderboard = 4;
    /**
     * Like Login, a successful CreateValidatedAccount or FindAccount reply carries a player key
     * and continues with a stats report.
     */
    private static final int STATE_CreateValidatedAccount = 5;
    private static final int STATE_FindAccount = 6;
    /**
     * Ranked rows kept and shown per table, and also the row count asked for in a getLeaderboard
     * request.
     */
    private static final int LEADERBOARD_ROWS = 5;
    // Text storage
    private static String[] texts;
    /**
     * Slots of the texts array. IDX_Error and IDX_MessageToUser are cleared by runPending, and
     * IDX_Message is cleared after each online dialog rebuild.
     */
    private static final int IDX_MessageToUser = 0;
    private static final int IDX_UserName = 1;
    private static final int IDX_PhoneNumber = 2;
    /**
     * Key returned by the server; an empty string means no account, which sets the main menu size
     * and sends onEnter to the account prompt.
     */
    private static final int IDX_PlayerKey = 3;
    private static final int IDX_Pin = 4;
    private static final int IDX_GameTitle = 5;
    private static final int IDX_PlayerID = 6;
    private static final int IDX_Locale = 7;
    private static final int IDX_Error = 10;
    private static final int IDX_Message = 11;
    /**
     * Game id, player id and the app version open every request body, in that order.
     */
    private static final int IDX_GameId = 12;
    private static final int IDX_OptIn = 13;
    // Network thread
    private static Thread worker;
    /**
     * When true, message dialog 8 offers only OK, so after account creation the player can only
     * continue to MessageNext.
     */
    private static boolean accountCreated;
    /**
     * True while browsing locally stored tables. A finished download sets it false, which adds the
     * overall table and the player summary to stage selection and to table cycling.
     */
    private static boolean viewSingleStage = true;
    // UI refresh flag
    private static boolean needsRefresh = true;
    // Leaderboard data from the server: [table][row][column]
    private static String[][][] leaderboardRows;
    // Per table: [0] rows, [1] columns, [2] and [3] values shown with text 162
    private static int[][] rowCounts;
    /**
     * Local mode only: the player name for each row of each stage, kept in step with the
     * scoreTable rows by insertScore.
     */
    private static String[][] scoreNames = null;
    /**
     * Local mode only: a copy of the last submitted score, sized to the score column count, which
     * name entry later inserts.
     */
    private static int[] pendingScore;
    /**
     * Local place of the last submitted score, 6 when it did not reach the top five; the parameter
     * of getScoreRow shadows this field.
     */
    private static int rank; // position in score table
    /**
     * True until buildStageText has shown the rank message once for the last submitted score.
     */
    private static boolean rankPending;
    /**
     * Service method names appended to serviceUrl and indexed by the STATE_ request constants;
     * index 0 is the empty entry for no request.
     */
    private static final String[] endpoints = { "", "createAccount", "login", "reportStats", "getLeaderBoard","createValidatedAccount", "findAccountByPhoneNumber" };
    /**
     * Base address of the service methods, built from SaveManager.serverUrl when the class is
     * initialized.
     */
    private static final String serviceUrl = SaveManager.serverUrl+"services/hybrid/";

    /**
     * Initializes engine references, state, and loads stored data.
     * @param m MIDlet reference
     * @param c Game engine
     * @param ms Menu controller
     */
    public final void initialize(GameMIDlet m, GameEngine c, MenuController ms) {
        // The references are static, so every instance shares the last ones passed here.
        midlet = m;
        canvas = c;
        menuHost = ms;
        // State and texts are replaced on each call, which discards any earlier dialog and request
        // state.
        state = new int[IDX_TOTAL];
        texts = new String[15];
        // Leaving this screen returns to the SCORES item of the main menu.
        state[IDX_ReturnItem] = MenuController.SCORES;
        state[IDX_PendingScreen] = 0;
        // Local mode stops after loading the device table, so online setup such as rowCounts and
        // the table range is not done.
        if(localMode) {
            loadLocalData();
            return;
        }
        initState();
    }

    /**
     * Inserts new scores into the table.
     * @param tableIndex index in score table, -1 only adds to the totals
     * @param scores scores to insert
     * @param playerName name of player
     * @return rank obtained (1-5, 6 = not in the top five)
     */
    public final int submitScore( int tableIndex, int[] scores, String playerName ) {
        // Local mode keeps a copy in pendingScore and always chooses dialog 44 to show the table.
        // It inserts the score under the name PLAYER only when the first column beats the fifth
        // row, so a tie with the fifth row stays out.
        if(localMode) {
            rankPending = true; //false after viewing score
            // Starts one past the last place; insertScore decrements rank for each row the score
            // beats, which gives its final place.
            rank = LEADERBOARD_ROWS+1;
            // pendingScore has one slot per score column, so scores must not be longer than that.
            for (int i = 0; i < scores.length; i++)
                pendingScore[i] = scores[i];

            state[IDX_CurrentTable] = tableIndex;
            if(pendingScore[0] > scoreTable[tableIndex][LEADERBOARD_ROWS-1][0]) {
                insertScore(pendingScore, "PLAYER");
                state[IDX_NextDialog] = 44;
            } else {
                state[IDX_NextDialog] = 44;
            }
            return rank;
        }
        // A table index of -1 only adds to the unreported totals sent by the next stats report,
        // and always returns 1.
        if(tableIndex==-1) {
            state[IDX_ScoreSum] += scores[0];
            state[IDX_GamesPlayed]++;
            saveScores();
            return 1;
        }

        //place in list
        for (int i = 0; i < LEADERBOARD_ROWS; i++){
            // Stops at the first row whose first column the new score beats, so a tie ranks below
            // older scores. Example: with first columns 90, 70, 50, 30, 10 and a score of 60, the
            // loop stops at row 2, rows 2 to 4 move to 3 to 5, and 3 is returned.
            if (scores[0] > scoreTable[tableIndex][i][0]) {
                // Each column is shifted and written separately, by value, so the table keeps its
                // own row arrays, unlike the reference moves in insertScore.
                for (int j = 0; j < state[IDX_ScoreCols]; j++) {
                    //a new score is entered, all below move 1 down the ladder.
                    for (int k = LEADERBOARD_ROWS; k > i; k--) {
                        scoreTable[tableIndex][k][j] = scoreTable[tableIndex][k - 1][j];
                    }
                    scoreTable[tableIndex][i][j] = scores[j];
                }
                // The table is saved and selected only when the score placed; otherwise nothing
                // changes and 6 is returned.
                saveScores();
                state[IDX_CurrentTable] = tableIndex;
                return i+1;
            }
        }
        return LEADERBOARD_ROWS+1;
    }

    // rebuilds the screen when a new dialog is pending, then handles the key
    public final void update(int elapsed, int time) {
        // Local mode rebuilds whenever a dialog is pending. Online mode also waits for
        // needsRefresh, which the worker sets only after its request loop ends, so its result
        // dialog normally appears once the thread finishes.
        if(localMode){
            if(state[IDX_NextDialog] != 0){
                updateLocalScreen();
                state[IDX_NextDialog] = 0;
            }
            // A selection is handled after any rebuild, and the engine gets no update on that
            // call.
            if (okRequested) {
                handleLocalInput();
                okRequested = false;
                return;
            }
            // Without a selection, the engine handles the tick.
            canvas.handleUpdate(elapsed, time);
            return;
        }
        // Rebuilding under the same lock as the worker's response handling keeps a dialog rebuild
        // from interleaving with the worker's state changes.
        if (state[IDX_NextDialog] != 0 && needsRefresh) {
            synchronized (this) {
                updateScreen();
                state[IDX_NextDialog] = 0;
            }
        }
        if (okRequested) {
            handleInput();
            okRequested = false;
            return;
        }
        canvas.handleUpdate(elapsed, time);
    }

    /**
     * Opens the screen chosen by a dialog id of 1 or 2, returning later to the ReturnItem entry of
     * the main menu; the field is cleared so the screen opens once.
     */
    public final void runPending() {
        if(localMode) {
            if (state[IDX_PendingScreen] != 0) {
                canvas.setReturnScreen(GameEngine.MENU, state[IDX_ReturnItem]);
                canvas.openScreen(state[IDX_PendingScreen]);
                state[IDX_PendingScreen] = 0;
                return;
            }
        }else if (state[IDX_PendingScreen] != 0) {
            //nullify board and cached strings
            leaderboardRows = null;
            texts[IDX_Error] = null;
            texts[IDX_MessageToUser] = null;
            //remove commands
            if (currentCommands != null) {
                // Removes this screen's commands from the menu host before the engine opens the
                // next screen.
                for (int i = 0; i < currentCommands.length; i++) {
                    menuHost.removeCommand(currentCommands[i]);
                }
            }
            currentCommands = null;

            canvas.setReturnScreen(GameEngine.MENU, state[IDX_ReturnItem]);
            canvas.openScreen(state[IDX_PendingScreen]);
            state[IDX_PendingScreen] = 0;
            // Asks for garbage collection after dropping the downloaded tables.
            System.gc();
        }
    }

    /**
     * Draws only the shared Dialog; all screen content is built on the update path.
     */
    public final void paintScreen(Graphics g, boolean hasFocus) {
        Dialog.draw(g);
    }

    /**
     * Online, every command marks the screen for refresh. In both modes OK is deferred to update
     * through okRequested.
     */
    public final void onCommand(Command cmd) {
        if(localMode) {
            switch (cmd.getCommandType()) {
                case Command.BACK:
                case Command.CANCEL:
                    // During local name entry, BACK and CANCEL go to the engine instead of leaving
                    // the dialog.
                    if(state[IDX_CurrentDialog] == 46) {
                        canvas.handleCommand(cmd);
                        return;
                    }
                    //fallback to menu
                    state[IDX_NextDialog] = state[IDX_DialogReturnMenu];
                    return;
                case Command.OK:
                    okRequested = true;
                    return;
                default:
                    return;
            }
        }
        switch (cmd.getCommandType()) {
            case Command.BACK:
                // BACK also resets the shown table to 0, so the next browse starts at the first
                // stage.
                state[IDX_CurrentTable] = 0;
                state[IDX_NextDialog] = state[IDX_DialogReturnMenu];
                break;
            case Command.CANCEL:
                // Outside text input (-4) and id -5, CANCEL abandons the dialog; inside them it
                // goes to the engine.
                if(state[IDX_CurrentDialog] != -4 && state[IDX_CurrentDialog] != -5) {
                    //go back to menu if stuck in a server request
                    if(worker!=null) {
                        // Dropping the worker reference makes the running thread fail its worker
                        // == currentThread checks, so it ends without writing results or touching
                        // the menu; the menu is re-enabled here instead.
                        worker = null;
                        menuHost.setActive(true);
                    }
                    state[IDX_NextDialog] = state[IDX_DialogReturnMenu];
                    break;
                }
                canvas.handleCommand(cmd);
                break;
            case Command.OK:
                okRequested = true;
                break;
            default:
                break;
        }
        needsRefresh = true;
    }

    /**
     * Slot 11 of SaveManager acts as a one-shot flag: when it reads 1 it is reset to 0 and decides
     * the entry dialog.
     */
    public final void onEnter() {
        if(localMode) {
            // In local mode a set flag opens stage list 45 with no pending rank message; without
            // the flag, entering does nothing.
            if (SaveManager.getSlotValue(11) == 1) {
                rankPending = false;
                state[IDX_NextDialog] = 45;
                SaveManager.setSlotValue(11, 0);
                return;
            }
        }else{
            if (SaveManager.getSlotValue(11) == 1) {
                state[IDX_ReturnItem] = MenuController.SCORES;
                state[IDX_NextDialog] = -1;
                SaveManager.setSlotValue(11, 0);
            }
            //no account yet
            else if (texts[IDX_PlayerKey].equals("")) {
                // With no player key, text 155 is shown in message dialog 8, whose OK leads to
                // account choice -2.
                accountCreated = false;
                texts[IDX_Message] = ResourceLoader.getString(155);
                state[IDX_NextDialog] = 8;
                state[IDX_MessageNext] = -2;
            }else{
                // With an account, entering starts the online chain at the stats report, which
                // goes on to download the leaderboard.
                state[IDX_RequestType] = STATE_ReportStats;
                startWorker();
            }
            needsRefresh = true;
        }
    }

    /**
     * Only the select key, number 5 or FIRE, is handled here; other keys go to the engine.
     */
    public final void onKeyDown(int keyCode, int gameAction) {
        if(localMode) {
            // In local mode, every key during name entry and every non-select key goes to the
            // engine; select only acts on stage list 45 and is otherwise ignored.
            if ((keyCode != Canvas.KEY_NUM5 && gameAction != Canvas.FIRE) || state[IDX_CurrentDialog] == 46) {
                canvas.handleKeyDown(keyCode, gameAction);
                return;
            }
            if(state[IDX_CurrentDialog] == 45){
                okRequested = true;
                return;
            }
        }else{
            // Online, select acts as OK except during text input (-4) and id -5, where the engine
            // receives it.
            if ( (keyCode == Canvas.KEY_NUM5 || gameAction == Canvas.FIRE) && state[IDX_CurrentDialog]!=-4 && state[IDX_CurrentDialog]!=-5) {
                okRequested = true;
                return;
            }
            canvas.handleKeyDown(keyCode, gameAction);
        }
    }

    public final void onKeyUp(int keyCode, int gameAction) {
    }

    /**
     * Returns the table's own row array, not a copy, so a caller that writes into it changes the
     * stored scores. Index -1 returns a new one-element array holding the unreported score sum.
     */
    public final int[] getScoreRow(int index, int rank) {
        if(index == -1)
            return new int[]{state[IDX_ScoreSum]};

        return scoreTable[index][rank];
    }

    /**
     * Each call starts a new thread; since worker now points at it, any older thread stops at its
     * next currentThread check.
     */
    private void startWorker() {
        worker = new Thread(this);
        worker.start();
    }

    /**
     * Builds the JSON object from row 0 of each column, which is the best score only. Example with
     * two stages and one column whose best scores are 500 and 300:
     * {"T-0":{"key":"T-0-C-0","order":"d","table":[{"T-0-C-0":[500]}]},"T-1":{"key":"T-1-C-0","order":"d","table":[{"T-1-C-0":[300]}]}}.
     */
    private String buildScoresJson() {
        StringBuffer sb = new StringBuffer();
        sb.append("{");
        for (int stage = 0; stage < state[IDX_StageCount]; stage++) {
            if (stage > 0) {
                sb.append(",");
            }
            sb.append("\"T-").append(stage).append("\":{\"key\":\"T-").append(stage).append("-C-0\",\"order\":\"d\",\"table\":[");
            for (int col = 0; col < state[IDX_ScoreCols]; col++) {
                if (col > 0) {
                    sb.append(",");
                }
                sb.append("{\"T-").append(stage).append("-C-").append(col).append("\":[").append(scoreTable[stage][0][col]).append("]}");
            }
            sb.append("]}");
        }

        sb.append("}");
        return sb.toString();
    }

    /**
     * Sends one request per loop pass. A successful reply sets the next request type, so one
     * thread runs login, stats report and leaderboard download in turn. It stops when the type is
     * 0 or the thread is no longer the worker.
     */
    public final void run() {
        HttpConnection conn = null;
        DataInputStream reg = null;
        ByteArrayOutputStream byteStream = null;
        DataOutputStream ds = null;

        texts[IDX_Error] = null;
        // Connecting dialog 3, whose only command is Cancel, is requested here, and menuHost stays
        // inactive until the worker ends or is cancelled.
        state[IDX_NextDialog] = 3;
        menuHost.setActive(false);
        // a cancelled request is no longer the worker: it ends without touching the state
        while (state[IDX_RequestType] != 0 && worker == Thread.currentThread()) {
            try {
                // Cleared per request so that an exception before the code arrives is not taken
                // for an account error.
                state[IDX_LastCode] = 0;
                conn = (HttpConnection) Connector.open( serviceUrl + endpoints[state[IDX_RequestType]] );
                conn.setRequestMethod(HttpConnection.POST);
                conn.setRequestProperty("Content-Type", "application/octet-stream");
                // Accept-Language carries text 176, which is also written as the language field of
                // account creation.
                conn.setRequestProperty("Accept-Language", ResourceLoader.getString(176));

                // use a ByteArrayOutputStream for the data IO
                byteStream = new ByteArrayOutputStream();
                // The body is built in memory first, so its length is known for Content-Length
                // before the connection's output stream is opened.
                ds = new DataOutputStream(byteStream);

                // Every body starts with game id, player id and the MIDlet-Version property as UTF
                // strings; the fields after them depend on the request type.
                ds.writeUTF(texts[IDX_GameId]);
                ds.writeUTF(texts[IDX_PlayerID]);
                ds.writeUTF(midlet.getAppProperty("MIDlet-Version"));
                switch(state[IDX_RequestType]){
                    case STATE_CreateAccount:
                    case STATE_CreateValidatedAccount:
                        ds.writeUTF(texts[IDX_UserName]);
                        ds.writeUTF(texts[IDX_PhoneNumber]);
                        ds.writeUTF(ResourceLoader.getString(176));
                        ds.writeUTF(texts[IDX_Locale]);
                        ds.writeUTF(texts[IDX_GameTitle]);
                        ds.writeUTF(texts[IDX_OptIn]);
                        break;
                    case STATE_Login:
                        ds.writeUTF(texts[IDX_UserName]);
                        ds.writeUTF(texts[IDX_Pin]);
                        ds.writeUTF(texts[IDX_GameTitle]);
                        break;
                    case STATE_ReportStats:
                        // The report sends the key, the report counter, the games and score since
                        // the last report, and the best scores as JSON.
                        ds.writeUTF(texts[IDX_PlayerKey]);
                        ds.writeInt(state[IDX_ReportCount]);
                        ds.writeInt(state[IDX_GamesPlayed]);
                        ds.writeInt(state[IDX_ScoreSum]);
                        ds.writeUTF(buildScoresJson());
                        break;
                    case STATE_GetLeaderboard:
                        ds.writeUTF(texts[IDX_PlayerKey]);
                        // Asks for LEADERBOARD_ROWS rows for tables FirstTable to LastTable; the
                        // constant 1 between them is sent as it stands.
                        ds.writeInt(LEADERBOARD_ROWS);
                        ds.writeInt(1);
                        ds.writeInt(state[IDX_FirstTable]);
                        ds.writeInt(state[IDX_LastTable]);
                        break;
                    default:
                        break;
                }

                try {
                    ds.close();
                } catch (IOException e) {
                }

                // A ByteArrayOutputStream still returns its bytes after being closed, so the
                // length is taken from the finished body.
                conn.setRequestProperty("Content-Length", "" + byteStream.toByteArray().length);

                // open up output stream and send the data
                ds = conn.openDataOutputStream();
                ds.write(byteStream.toByteArray());
                try {
                    byteStream.close();
                } catch (IOException e) {
                }

                try {
                    ds.close();
                } catch (IOException e) {
                }

                // open up input stream and get response
                reg = conn.openDataInputStream();
                // Response handling holds the same lock as the online dialog rebuild, and a thread
                // cancelled while waiting leaves its reply unread.
                synchronized (this) {
                    if (worker == Thread.currentThread()) {
                        state[IDX_LastCode] = reg.readInt();

                        // A code of 0 means success; any other code is followed by an error
                        // message string.
                        if(state[IDX_LastCode] == 0) {
                            //done successfully
                            switch(state[IDX_RequestType]){
                                // Account creation ends the chain: it saves, then shows the
                                // success message built from text 153 and the user name, and its
                                // OK returns to the main menu.
                                case STATE_CreateAccount:
                                    saveScores();
                                    accountCreated = true;
                                    state[IDX_MessageNext] = -1;
                                    state[IDX_NextDialog] = 8;
                                    texts[IDX_Message] = ResourceLoader.getFormattedString(153, new String[]{texts[IDX_UserName]});
                                    state[IDX_RequestType] = 0;
                                    break;
                                case STATE_Login:
                                case STATE_CreateValidatedAccount:
                                case STATE_FindAccount:
                                    // A returned key restarts the report counter at 1, and the
                                    // chain continues with a stats report in the same thread.
                                    state[IDX_ReportCount] = 1;
                                    texts[IDX_PlayerKey] = reg.readUTF();
                                    saveScores();
                                    state[IDX_RequestType] = STATE_ReportStats;
                                    break;
                                case STATE_ReportStats:
                                    // After a report, the unreported totals restart at 0 and the
                                    // counter rises before the leaderboard is requested.
                                    state[IDX_GamesPlayed] = 0;
                                    state[IDX_ScoreSum] = 0;
                                    state[IDX_ReportCount]++;
                                    saveScores();
                                    state[IDX_RequestType] = STATE_GetLeaderboard;
                                    break;
                                case STATE_GetLeaderboard:
                                {
                                    // The header holds the message to the user, total games, total
                                    // score, rank and ranked players; after it comes one block per
                                    // table for as long as a true boolean precedes it.
                                    texts[IDX_MessageToUser] = reg.readUTF();
                                    state[IDX_TotalGames] = reg.readInt();
                                    state[IDX_TotalScore] = reg.readInt();
                                    state[IDX_Rank] = reg.readInt();
                                    state[IDX_RankedPlayers] = reg.readInt();
                                    int dataRowIndex = 0;
                                    // One slot per stage plus the overall table, rows up to
                                    // LEADERBOARD_ROWS + 1, and columns up to score columns + 2,
                                    // where columns 0 and 1 hold rank and name.
                                    leaderboardRows = new String[state[IDX_StageCount] + 1][LEADERBOARD_ROWS + 1][state[IDX_ScoreCols] + 2];
                                    //one block per table while the server sends true
                                    while (reg.readBoolean()) {
                                        // A reply with more blocks, rows or columns than these
                                        // arrays hold throws IOException, which the catch below
                                        // turns into error dialog 7.
                                        if (dataRowIndex >= leaderboardRows.length || dataRowIndex >= rowCounts.length) {
                                            throw new IOException();
                                        }
                                        int rowTotal = reg.readInt();
                                        int colTotal = reg.readInt();
                                        if (rowTotal < 0 || rowTotal > leaderboardRows[dataRowIndex].length
                                                || colTotal < 0 || colTotal > leaderboardRows[dataRowIndex][0].length) {
                                            throw new IOException();
                                        }
                                        rowCounts[dataRowIndex][0] = rowTotal;
                                        rowCounts[dataRowIndex][1] = colTotal;
                                        // The two extra values are read into [3] and then [2], and
                                        // are later filled into text 162 in the order [2], [3].
                                        rowCounts[dataRowIndex][3] = reg.readInt();
                                        rowCounts[dataRowIndex][2] = reg.readInt();

                                        // Each cell arrives as a UTF string, row by row; cells
                                        // beyond colTotal and rows beyond rowTotal stay null.
                                        for (int i = 0; i < rowCounts[dataRowIndex][0]; i++) {
                                            for (int j = 0; j < rowCounts[dataRowIndex][1]; j++) {
                                                leaderboardRows[dataRowIndex][i][j] = reg.readUTF();
                                            }
                                        }
                                        dataRowIndex++;
                                    }
                                    //all done, show the leaderboard
                                    saveScores();
                                    // Clearing viewSingleStage adds the overall table and the
                                    // player summary, which stage selection -3 then offers.
                                    viewSingleStage = false;
                                    state[IDX_NextDialog] = -3;
                                    state[IDX_RequestType] = 0;
                                    break;
                                }
                                default:
                                    state[IDX_RequestType] = 0;
                                    break;
                            }
                        }else{
                            // The server error text is kept in IDX_Error and copied into the
                            // message for error dialog 7.
                            texts[IDX_Error] = reg.readUTF();
                            state[IDX_NextDialog] = 7;
                            texts[IDX_Message] = texts[IDX_Error];
                            state[IDX_RequestType] = 0;
                        }
                    }
                }
            } catch (Exception e) {
                synchronized (this) {
                    if (worker == Thread.currentThread()) {
                        //account or authentication check failed, forget the account
                        if (state[IDX_LastCode] == 100 || state[IDX_LastCode]==200) {
                            // When an exception follows a code of 100 or 200, the stored key and
                            // pin are cleared and saved, so the next entry goes to the account
                            // prompt again.
                            texts[IDX_PlayerKey] = "";
                            texts[IDX_Pin] = "";
                            saveScores();
                        }
                        // IDX_Error is null when no server message was read; error dialog 7 then
                        // shows its heading with an empty message.
                        state[IDX_NextDialog] = 7;
                        texts[IDX_Message] = texts[IDX_Error];
                        state[IDX_RequestType] = 0;
                    }
                }
            }

            // Both closes ignore every exception, including those from the null references left
            // when opening failed.
            try {
                reg.close();
            } catch (Exception e) {
            }
            reg = null;
            try {
                conn.close();
            } catch (Exception e) {
            }
            conn = null;
        }
        // Only the thread that is still the worker restores the menu and requests the refresh that
        // shows the result dialog.
        if (worker == Thread.currentThread()) {
            worker = null;
            menuHost.setActive(true);
            needsRefresh = true;
            Dialog.close(0);
        }
        System.gc();
    }

    /**
     * Online setup: default texts and table sizes from the level table, then loadScores overwrites
     * the saved fields. When no record can be read, the defaults stay.
     */
    private void initState() {
        texts[IDX_MessageToUser] = "";
        texts[IDX_Message] = "";
        texts[IDX_PlayerKey] = "";
        texts[IDX_UserName] = "";
        // Fixed game id and opt-in values sent in requests.
        texts[IDX_GameId] = "83";
        texts[IDX_OptIn] = "yes";
        texts[IDX_GameTitle] = ""+SaveManager.title;
        texts[IDX_PlayerID] = ""+SaveManager.playerId;
        // The locale string joins texts 176 and 177 with a hyphen.
        texts[IDX_Locale] = ResourceLoader.getString(176)+"-"+ResourceLoader.getString(177);
        // Each level table row holds a stage name text id followed by one label text id per score
        // column; row 0 sizes every table.
        stageTable = midlet.getLevelTable();
        state[IDX_StageCount] = stageTable.length;
        // first column is the stage name
        state[IDX_ScoreCols] = stageTable[0].length -1;
        scoreTable = new int[state[IDX_StageCount]][LEADERBOARD_ROWS +1][state[IDX_ScoreCols]];

        // One count row per stage plus the overall table: [0] holds rows received, [1] columns
        // received, and [2] and [3] the values shown with text 162.
        rowCounts = new int[state[IDX_StageCount] + 1][4];
        state[IDX_FirstTable] = 0;
        state[IDX_LastTable] = state[IDX_StageCount]-1;

        loadScores();
    }

    // Rebuilds the online dialog and its commands for the pending dialog
    private void updateScreen() {
        // Old commands are removed before the switch builds a new set for the pending dialog.
        if (currentCommands != null) {
            // remove old commands
            for (int i = 0; i < currentCommands.length; i++) {
                menuHost.removeCommand(currentCommands[i]);
            }
        }
        currentCommands = null;
        int dialogTitleIndex = 0;

        switch (state[IDX_NextDialog]) {
            case -4: // text input
                // Text input: prompts 149 and 150 store a user name and start from the stored one,
                // prompt 172 stores a phone number and starts from text 171 plus
                // SaveManager.phoneNumber, and any other prompt starts empty.
                Dialog.show(null, ResourceLoader.getString(state[IDX_PromptText]), 0, 0, 0, -1, -1, null);
                currentCommands = new Command[]{
                            new Command(ResourceLoader.getString(5), Command.OK, 1),
                            new Command(ResourceLoader.getString(7), Command.BACK, 1)
                        };
                if (state[IDX_PromptText] != 149 && state[IDX_PromptText] != 150) {
                    if (state[IDX_PromptText] == 172) {
                        SaveManager.setLabel(0, ResourceLoader.getString(171) + (SaveManager.phoneNumber == null ? "" : SaveManager.phoneNumber));
                        canvas.showMenu(3, 1, currentCommands);
                    } else {
                        SaveManager.setLabel(0, "");
                        canvas.showMenu(3, 1, currentCommands);
                    }
                } else {
                    SaveManager.setLabel(0, texts[IDX_UserName]);
                    canvas.showMenu(3, 0, currentCommands);
                }
                state[IDX_DialogReturnMenu] = -1;
                break;
            case -3: // stage selection
            {
                // Stage selection lists every stage, plus the overall and summary entries after a
                // download; selectedItem is set to the current table.
                int itemCount = viewSingleStage ? state[IDX_StageCount] : state[IDX_StageCount] + 2;
                currentCommands = new Command[]{
                            new Command(ResourceLoader.getString(4), Command.OK, 1),
                            new Command(ResourceLoader.getString(7), Command.BACK, 1)
                        };
                Dialog.show(itemCount, null, ResourceLoader.getString(138), 0, 0, 0, -1, -1, SaveManager.dialogFooter);
                for (int i = 0; i < state[IDX_StageCount]; i++) {
                    Dialog.addItem(i, null, ResourceLoader.getString(stageTable[i][0]), 0);
                }
                if (!viewSingleStage) {
                    Dialog.addItem(state[IDX_StageCount], null, ResourceLoader.getString(165), 0);
                    Dialog.addItem(state[IDX_StageCount] + 1, null, ResourceLoader.getString(166), 0);
                }
                canvas.showMenu(0, itemCount, currentCommands);
                SaveManager.selectedItem = state[IDX_CurrentTable];
                state[IDX_DialogReturnMenu] = -1;
                break;
            }
            case -2: // account choice
                currentCommands = new Command[]{
                            new Command(ResourceLoader.getString(4), Command.OK, 1),
                            new Command(ResourceLoader.getString(7), Command.BACK, 1)
                        };
                // Account choice: item 0 leads to account creation and item 1 to login, as
                // handleInput shows.
                Dialog.show(2, null, ResourceLoader.getString(138), 0, 0, 0, -1, -1, null);
                Dialog.addItem(0, null, ResourceLoader.getString(156), 0);
                Dialog.addItem(1, null, ResourceLoader.getString(157), 0);
                canvas.showMenu(0, 2, currentCommands);
                SaveManager.selectedItem = 0;
                state[IDX_DialogReturnMenu] = -1;
                break;
            case -1: // main menu
            {
                // one more item when an account exists
                int myDialogItemCount = !texts[IDX_PlayerKey].equals("") ? 4 : 3;
                currentCommands = new Command[]{
                            new Command(ResourceLoader.getString(4), Command.OK, 1),
                            new Command(ResourceLoader.getString(7), Command.BACK, 1)
                        };
                // Items are 0 browse tables, 1 update online, 2 account, and info last. With no
                // key the count is 3, and the info item is added at the same index 2 as the
                // account item.
                Dialog.show(myDialogItemCount, null, ResourceLoader.getString(138), 0, 0, 0, -1, -1, SaveManager.dialogFooter);
                Dialog.addItem(0, null, ResourceLoader.getString(139), 0);
                Dialog.addItem(1, null, ResourceLoader.getString(141), 0);
                Dialog.addItem(2, null, ResourceLoader.getString(144) + " (" + texts[IDX_UserName] + ")", 0);
                Dialog.addItem(myDialogItemCount-1, null, ResourceLoader.getString(142), 0);
                canvas.showMenu(0, myDialogItemCount, currentCommands);
                SaveManager.selectedItem = 0;
                // BACK from the main menu goes to id 2, which makes runPending open screen 2.
                state[IDX_DialogReturnMenu] = 2;
                break;
            }
            case 1:
                // Ids 1 and 2 only set the screen that runPending opens next.
                state[IDX_PendingScreen] = 1;
                break;
            case 2:
                state[IDX_PendingScreen] = 2;
                break;
            case 3: // connecting
                dialogTitleIndex = 145;
                texts[IDX_Message] = ResourceLoader.getString(146);
                state[IDX_DialogReturnMenu] = -1;
                currentCommands = new Command[]{
                            new Command(ResourceLoader.getString(8), Command.CANCEL, 1)
                        };
                break;
            case 4: // leaderboard
                dialogTitleIndex = currentTitleId();
                texts[IDX_Message] = buildStatusText();
                // With at most one stage in local browsing there is no next table, so only BACK is
                // offered. Otherwise OK cycles the tables and BACK returns to stage selection -3.
                if (state[IDX_StageCount] <= 1 && viewSingleStage) {
                    currentCommands = new Command[]{
                                new Command(ResourceLoader.getString(7), Command.BACK, 1)
                            };
                    state[IDX_DialogReturnMenu] = -1;
                    break;
                }
                currentCommands = new Command[]{
                            new Command(ResourceLoader.getString(167), Command.OK, 1),
                            new Command(ResourceLoader.getString(7), Command.BACK, 1)
                        };
                state[IDX_DialogReturnMenu] = -3;
                break;
            case 5: // forget account
                dialogTitleIndex = 163;
                state[IDX_DialogReturnMenu] = -1;
                texts[IDX_Message] = ResourceLoader.getString(164);
                currentCommands = new Command[]{
                            new Command(ResourceLoader.getString(5), Command.OK, 1),
                            new Command(ResourceLoader.getString(7), Command.BACK, 1)
                        };
                break;
            case 6: // info
                dialogTitleIndex = 142;
                texts[IDX_Message] = ResourceLoader.getFormattedString(143, new String[]{ResourceLoader.getString(0)});
                currentCommands = new Command[]{
                            new Command(ResourceLoader.getString(7), Command.BACK, 1)
                        };
                state[IDX_DialogReturnMenu] = -1;
                break;
            case 7: // error
                dialogTitleIndex = 147;
                if (texts[IDX_Message] == null) {
                    texts[IDX_Message] = "";
                }
                // The error text follows text 148 and a line break.
                texts[IDX_Message] = ResourceLoader.getString(148) + "\\n\\n" + texts[IDX_Message];
                state[IDX_DialogReturnMenu] = -1;
                currentCommands = new Command[]{
                            new Command(ResourceLoader.getString(7), Command.BACK, 1)
                        };
                break;
            case 8: // message
                dialogTitleIndex = 154;
                // BACK on a message leaves the scores screen through id 2, while OK goes to
                // MessageNext in handleInput.
                state[IDX_DialogReturnMenu] = 2;
                if (accountCreated) {
                    currentCommands = new Command[]{
                                new Command(ResourceLoader.getString(5), Command.OK, 1)
                            };
                    break;
                }
                currentCommands = new Command[]{
                            new Command(ResourceLoader.getString(5), Command.OK, 1),
                            new Command(ResourceLoader.getString(7), Command.BACK, 1)
                        };
                break;
            default:
                break;
        }

        // Negative ids end with Dialog.close(0) after their own setup. Positive ids other than 2
        // get a text dialog titled by dialogTitleIndex, with texts[IDX_Message] as its body.
        if (state[IDX_NextDialog] < 0) {
            Dialog.close(0);
        } else if (state[IDX_NextDialog] != 2) {
            canvas.showMenu(1, 1, currentCommands);
            Dialog.show(null, ResourceLoader.getString(dialogTitleIndex), 0, 0, 0, -1, -1, null);
            Dialog.setText(texts[IDX_Message]);
        }
        // The message is cleared after use, so a later dialog shows no stale text unless its
        // sender sets the message again.
        texts[IDX_Message] = "";
        state[IDX_CurrentDialog] = state[IDX_NextDialog];
        needsRefresh = false;
    }

    // handles the selection made in the current online dialog
    private void handleInput() {
        // Only sets the next dialog or starts a request; the following update builds the result.
        int choice = SaveManager.selectedItem;
        switch (state[IDX_CurrentDialog]) {
            case -4: // text input
                // Prompt chains: 149 name, then 151 pin, then login; 150 name, then 172 phone,
                // then account creation. Each answer is read from label 0.
                switch (state[IDX_PromptText]) {
                    case 149:
                        texts[IDX_UserName] = SaveManager.getLabel(0);
                        state[IDX_NextDialog] = -4;
                        state[IDX_PromptText] = 151;
                        break;
                    case 150:
                        texts[IDX_UserName] = SaveManager.getLabel(0);
                        state[IDX_NextDialog] = -4;
                        state[IDX_PromptText] = 172;
                        break;
                    case 151:
                        texts[IDX_Pin] = SaveManager.getLabel(0);
                        state[IDX_RequestType] = STATE_Login;
                        startWorker();
                        break;
                    case 172:
                        texts[IDX_PhoneNumber] = SaveManager.getLabel(0);
                        state[IDX_RequestType] = STATE_CreateAccount;
                        startWorker();
                        break;
                    default:
                        break;
                }
                break;
            case -3: // stage selection
                state[IDX_NextDialog] = 4;
                state[IDX_CurrentTable] = choice;
                break;
            case -2: // account choice
                // Choice 1 leads through a message to the login prompts. Choice 0 first clears the
                // stored key, pin, phone and report counter, then leads to the creation prompts.
                if (choice == 1) {
                    state[IDX_NextDialog] = 8;
                    texts[IDX_Message] = ResourceLoader.getString(161);
                    state[IDX_MessageNext] = -4;
                    state[IDX_PromptText] = 149;
                    break;
                }
                state[IDX_ReportCount] = 0;
                texts[IDX_Pin] = "";
                texts[IDX_PlayerKey] = "";
                texts[IDX_PhoneNumber] = "";
                saveScores();
                state[IDX_NextDialog] = 8;
                texts[IDX_Message] = ResourceLoader.getString(173);
                state[IDX_MessageNext] = -4;
                state[IDX_PromptText] = 150;
                break;
            case -1: // main menu
                // Choice 0 browses local tables and skips stage selection when there is only one
                // stage; choice 1 updates online, or asks for an account first.
                if (choice == 0) {
                    viewSingleStage = true;
                    if (state[IDX_StageCount] > 1) {
                        state[IDX_NextDialog] = -3;
                        break;
                    }
                    state[IDX_NextDialog] = 4;
                    break;
                }
                if (choice == 1) {
                    if (texts[IDX_PlayerKey].equals("")) {
                        accountCreated = false;
                        texts[IDX_Message] = ResourceLoader.getString(155);
                        state[IDX_NextDialog] = 8;
                        state[IDX_MessageNext] = -2;
                        break;
                    }
                    state[IDX_RequestType] = STATE_ReportStats;
                    startWorker();
                    break;
                }
                // Choice 2 is the account entry only when a key exists; otherwise index 2 is info,
                // like the last item of the larger menu.
                if (choice == 2 && !texts[IDX_PlayerKey].equals("")) {
                    state[IDX_NextDialog] = 5;
                    break;
                }
                state[IDX_NextDialog] = 6;
                break;
            case 4: // leaderboard, show the next table
                // Cycles the tables: local browsing wraps after the last stage, while after a
                // download it also visits StageCount (overall) and StageCount + 1 (summary). With
                // 3 stages the order is 0, 1, 2, 3, 4, then 0.
                state[IDX_CurrentTable]++;
                if (state[IDX_CurrentTable] >= state[IDX_StageCount] && viewSingleStage ||
                        state[IDX_CurrentTable] >= state[IDX_StageCount] + 2) {
                    state[IDX_CurrentTable] = 0;
                }
                state[IDX_NextDialog] = 4;
                break;
            case 5: // forget account
                // Forgetting keeps the user name and the unreported totals but clears the key, the
                // pin and the counter.
                state[IDX_ReportCount] = 0;
                texts[IDX_Pin] = "";
                texts[IDX_PlayerKey] = "";
                saveScores();
                state[IDX_NextDialog] = -1;
                break;
            case 8: // message
                // A message's OK continues to the dialog its sender stored in MessageNext.
                state[IDX_NextDialog] = state[IDX_MessageNext];
                break;
            default:
                break;
        }
        needsRefresh = true;
    }

    /**
     * Title for the leaderboard dialog: the stage name, text 165 for the overall table, or 166 for
     * the summary.
     */
    private int currentTitleId() {
        if (state[IDX_CurrentTable] < state[IDX_StageCount]) {
            return stageTable[state[IDX_CurrentTable]][0];
        }
        if (state[IDX_CurrentTable] == state[IDX_StageCount]) {
            return 165;
        }
        return 166;
    }

    /**
     * Local browsing lists the five stored rows; a downloaded stage or the overall table lists the
     * received rows; any index past StageCount gives the player summary.
     */
    private String buildStatusText() {
        StringBuffer info = new StringBuffer("");
        if (viewSingleStage){
            //local scores of the current table
            for (int i = 0; i < LEADERBOARD_ROWS; i++) {
                info.append(i + 1);
                info.append(". ");
                for (int j = 0; j < state[IDX_ScoreCols]; j++) { // loop through cols
                    info.append(" ");
                    // Each value is passed to midlet.formatLabel together with its table and
                    // column index.
                    info.append(midlet.formatLabel(state[IDX_CurrentTable], j, scoreTable[state[IDX_CurrentTable]][i][j]));
                    info.append(" ");
                }
                info.append("\\n");
            }
            if(state[IDX_ScoreCols]>1) {
                info.append("\\n");
                info.append(ResourceLoader.getString(168));
                info.append("\\n");
                // The column label ids follow the stage name id in the level table row, at
                // positions 1 to ScoreCols.
                for(int i = 1; i<=state[IDX_ScoreCols]; i++ ) {
                    info.append("  ");
                    info.append(ResourceLoader.getString(stageTable[state[IDX_CurrentTable]][i]));
                }
            }
            info.append("\\n\\n");
            info.append(ResourceLoader.getString(158));
            info.append(": ");
            info.append(state[IDX_ScoreSum]);
        } else if (state[IDX_CurrentTable] < state[IDX_StageCount]) {
            for (int i = 0; i < rowCounts[state[IDX_CurrentTable]][0]; i++) {
                // Received cells 0 and 1 are printed as rank and name, and cells from 2 on as
                // values.
                info.append(leaderboardRows[state[IDX_CurrentTable]][i][0]);
                info.append(". ");
                info.append(leaderboardRows[state[IDX_CurrentTable]][i][1]);
                info.append(": ");
                for (int j = 2; j < rowCounts[state[IDX_CurrentTable]][1]; j++) { // loop through cols
                    try{
                        // Numeric cells go through formatLabel; a cell that does not parse as an
                        // integer is printed as received.
                        info.append(midlet.formatLabel(state[IDX_CurrentTable], j, Integer.parseInt(leaderboardRows[state[IDX_CurrentTable]][i][j])));
                    }catch (NumberFormatException e) {
                        info.append(leaderboardRows[state[IDX_CurrentTable]][i][j]);
                    }
                }
                info.append("\\n");
            }
            if(state[IDX_ScoreCols]>1) {
                info.append(ResourceLoader.getString(168));
                info.append("\\n");
                for(int i = 1; i<=state[IDX_ScoreCols]; i++ ) {
                    info.append("  ");
                    info.append(ResourceLoader.getString(stageTable[state[IDX_CurrentTable]][i]));
                }
            }
            info.append("\\n\\n");
            info.append(ResourceLoader.getFormattedString(162,
                    new String[]{"" + rowCounts[state[IDX_CurrentTable]][2], "" + rowCounts[state[IDX_CurrentTable]][3]}));
            info.append("\\n\\n");
            info.append(texts[IDX_MessageToUser]);
        //overall table
        } else if (state[IDX_CurrentTable] == state[IDX_StageCount]) {
            for (int i = 0; i < rowCounts[state[IDX_CurrentTable]][0]; i++) {
                info.append(leaderboardRows[state[IDX_CurrentTable]][i][0]);
                info.append(". ");
                info.append(leaderboardRows[state[IDX_CurrentTable]][i][1]);
                info.append(": ");
                for (int j = 2; j < rowCounts[state[IDX_CurrentTable]][1]; j++) { // loop through cols
                    try{
                        info.append(midlet.formatLabel(state[IDX_CurrentTable], j, Integer.parseInt(leaderboardRows[state[IDX_CurrentTable]][i][j])));
                    }catch (NumberFormatException e) {
                        info.append(leaderboardRows[state[IDX_CurrentTable]][i][j]);
                    }
                }
                info.append("\\n");
            }
            info.append("\\n");
            // The overall table uses the extra rowCounts slot at index StageCount.
            info.append(ResourceLoader.getFormattedString(162,
                    new String[]{"" + rowCounts[state[IDX_StageCount]][2], "" + rowCounts[state[IDX_StageCount]][3]}));
            info.append("\\n\\n");
            info.append(texts[IDX_MessageToUser]);
        } else {
            //player summary
            info.append(ResourceLoader.getString(169));
            info.append(": ");
            info.append(texts[IDX_UserName]);
            info.append("\\n\\n");
            // The summary shows the user name and the server totals of games and score.
            info.append(ResourceLoader.getString(0));
            info.append(" ");
            info.append(ResourceLoader.getString(159));
            info.append(": ");
            info.append(state[IDX_TotalGames]);
            info.append("\\n");
            info.append(ResourceLoader.getString(160));
            info.append(": ");
            info.append(state[IDX_TotalScore]);
            info.append("\\n\\n");
            info.append(texts[IDX_MessageToUser]);
        }
        return info.toString();
    }

    /**
     * Sizes the local tables from the level table, with at least one score column even when rows
     * hold only a stage name, then loads the saved record or creates one.
     */
    private void loadLocalData() {
        stageTable = midlet.getLevelTable();
        scoreNames = new String[stageTable.length][LEADERBOARD_ROWS+1];
        int cols = stageTable[0].length - 1;
        if(cols == 0) cols = 1;
        pendingScore = new int[cols];
        scoreTable = new int[stageTable.length][LEADERBOARD_ROWS + 1][cols];

        //if no scores are stored, create an empty table
        try {
            DataInputStream dataStream = SaveManager.openReader("ml");

            // With no saved record, every row gets the name PLAYER and zero scores, and the empty
            // tables are saved at once.
            if (dataStream == null) {
                SaveManager.closeStreams();
                texts[IDX_UserName] = "PLAYER";
                for (int stage = 0; stage < scoreTable.length; stage++) {
                    for (int row = 0; row < scoreTable[stage].length; row++) {
                        scoreNames[stage][row] = "PLAYER";
                        for (int col = 0; col < scoreTable[stage][row].length; col++) {
                            scoreTable[stage][row][col] = 0;
                        }
                    }
                }
                saveScores();
                return;
            }
            // The probe stream is closed before loadScores opens the record again.
            dataStream.close();
            SaveManager.closeStreams();
            loadScores();
            return;
        } catch (Exception e) {
            // Any failure leaves the tables as allocated.
            return;
        }
    }

    // Builds the local dialog for the pending dialog
    private void updateLocalScreen() {
        // Local dialogs are 45 for the stage list, 46 for name entry, 42 for a browsed table and
        // 44 for the table after a submitted score.
        if (currentCommands != null) {
            // remove old commands
            for (int i = 0; i < currentCommands.length; i++) {
                menuHost.removeCommand(currentCommands[i]);
            }
            currentCommands = null;
        }

        if (state[IDX_NextDialog] == 45) {
            //list stages as menu
            if (stageTable.length != 1) {
                int nstagemenu = stageTable.length;
                Dialog.show(nstagemenu, null, ResourceLoader.getString(191), 0, 0, 0, -1, -1, null);
                for (int i = 0; i < nstagemenu; i++) {
                    Dialog.addItem(i, null, ResourceLoader.getString(stageTable[i][0]), 0);
                }
                state[IDX_DialogReturnMenu] = 2;
                currentCommands = new Command[]{
                            new Command(ResourceLoader.getString(4), Command.OK, 1),
                            new Command(ResourceLoader.getString(7), Command.BACK, 1)
                        };
                canvas.showMenu(0, nstagemenu, currentCommands);
            } else {
                //single stage, show its scores directly
                state[IDX_CurrentTable] = 0;
                // With one stage the list is skipped: the call recurses once with id 42, and this
                // outer call then finishes with the same id.
                state[IDX_NextDialog] = 42;
                updateLocalScreen();
            }
        } else if (state[IDX_NextDialog] == 46) {
            //name entry
            Dialog.show(null, ResourceLoader.getString(193), 0, 0, 0, -1, -1, null);
            SaveManager.setLabel(0, texts[IDX_UserName]);
            currentCommands = new Command[]{
                        new Command(ResourceLoader.getString(5), Command.OK, 1)
                    };
            canvas.showMenu(3, 0, currentCommands);
        } else if (state[IDX_NextDialog] == 42) {
            // Dialogs 42 and 44 show the same table text; they differ only in where BACK goes,
            // which is set below for 42.
            state[IDX_DialogReturnMenu] = 2;
            Dialog.show(null, ResourceLoader.getString(stageTable[state[IDX_CurrentTable]][0]), 0, 0, 0, -1, -1, "");
            Dialog.setText(buildStageText());
            currentCommands = new Command[]{
                        new Command(ResourceLoader.getString(7), Command.BACK, 1)
                    };
            canvas.showMenu(1, 1, currentCommands);
        } else if (state[IDX_NextDialog] == 44) {
            state[IDX_DialogReturnMenu] = 2;
            Dialog.show(null, ResourceLoader.getString(stageTable[state[IDX_CurrentTable]][0]), 0, 0, 0, -1, -1, "");
            Dialog.setText(buildStageText());
            currentCommands = new Command[]{
                        new Command(ResourceLoader.getString(7), Command.BACK, 1)
                    };
            canvas.showMenu(1, 1, currentCommands);
        }

        // BACK from a browsed table returns to the stage list when there are several stages;
        // otherwise it leaves the screen through id 2.
        if (state[IDX_NextDialog] == 42) {
            if (stageTable.length != 1) {
                state[IDX_DialogReturnMenu] = 45;
            } else {
                state[IDX_DialogReturnMenu] = 2;
            }
        }
        if (state[IDX_NextDialog] == 2) {
            state[IDX_PendingScreen] = 2;
        }
        if (state[IDX_NextDialog] == 1) {
            state[IDX_PendingScreen] = 1;
        }
        state[IDX_CurrentDialog] = state[IDX_NextDialog];
    }

    // handles the selection made in the current local dialog
    private void handleLocalInput() {
        // Stage list OK shows the chosen table. Name entry OK stores the typed name, inserts
        // pendingScore under it into the current table, and shows dialog 44.
        int choice = SaveManager.selectedItem;
        switch (state[IDX_CurrentDialog]) {
            case 45:
                state[IDX_CurrentTable] = choice;
                state[IDX_NextDialog] = 42;
                return;
            case 46:
                state[IDX_NextDialog] = 44;
                texts[IDX_UserName] = SaveManager.getLabel(0);
                insertScore(pendingScore, texts[IDX_UserName]);
                break;
            default:
                break;
        }
    }

    /**
     * Text for one local table: an optional rank line, column labels when there are two or more
     * score columns, then five numbered rows.
     */
    private String buildStageText() {
        StringBuffer info = new StringBuffer();
        //ranked among top5
        if( rank<=LEADERBOARD_ROWS && rankPending) {
            // The rank line appears once after a submission: text 186 with the place when the
            // score is in the top five, otherwise text 187 with 5; rankPending is cleared below.
            info.append(ResourceLoader.getFormattedString(186,
                new String[]{""+rank})+"\\n");
        }else if( rankPending){
            info.append(ResourceLoader.getFormattedString(187,
                    new String[]{"5"})+"\\n");
        }
        //Only create header labels if needed
        if(stageTable[state[IDX_CurrentTable]].length >2) {
            info.append("  ");
            for( int j = 1; j<stageTable[state[IDX_CurrentTable]].length; j++ ) {
                info.append(ResourceLoader.getString(stageTable[state[IDX_CurrentTable]][j]) +"  ");
            }
            info.append("\\n");
        }
        //display list
        for (int i = 0; i < LEADERBOARD_ROWS; i++) {
            info.append((i + 1) + ".");
            for (int j = 0; j < scoreTable[state[IDX_CurrentTable]][i].length; j++) { // loop through cols
                info.append(
                    "  " + midlet.formatLabel(state[IDX_CurrentTable], j, scoreTable[state[IDX_CurrentTable]][i][j])
                );
            }
            // No line break follows the last row.
            if(i<LEADERBOARD_ROWS-1)
                info.append("\\n");
        }
        rankPending = false;
        return info.toString();
    }

    /**
     * Walks up from the fifth row, moving each beaten row down one slot by reference and
     * decrementing rank, and places the score below the first row it does not beat. Example: with
     * first columns 90, 70, 50, 30, 10 and a score of 60, rows 4, 3 and 2 move down, rank goes
     * from 6 to 3, and the score lands in row 2. The spare sixth row takes the displaced entry.
     */
    private void insertScore(int[] scores,String label) {
        // The copy keeps later changes to the caller's array out of the table.
        int[] myScore = new int[scores.length];
        for (int i = 0; i < scores.length; i++)
            myScore[i] = scores[i];
        boolean done = false;
        for (int i = LEADERBOARD_ROWS-1; i >= 0; i--){
            if (scores[0] > scoreTable[state[IDX_CurrentTable]][i][0] && done == false) {
                // Row arrays move by reference, so rows i and i+1 share one array until the next
                // pass or the insertion replaces row i.
                scoreTable[state[IDX_CurrentTable]][i + 1] = scoreTable[state[IDX_CurrentTable]][i];
                scoreNames[state[IDX_CurrentTable]][i + 1] = scoreNames[state[IDX_CurrentTable]][i];
                rank--; //shift 1 down

                //insert
                if(i==0) {
                    scoreTable[state[IDX_CurrentTable]][i] = myScore;
                    scoreNames[state[IDX_CurrentTable]][i] = label;
                    done = true;
                }
            }
            // A tie is not a beat, so an equal score goes below the existing one.
            if (scores[0]<= scoreTable[state[IDX_CurrentTable]][i][0] && done == false) {
                scoreTable[state[IDX_CurrentTable]][i + 1] = myScore;
                scoreNames[state[IDX_CurrentTable]][i + 1] = label;
                done = true;
            }
        }
        saveScores();
    }

    /**
     * Reads the record in the exact order saveScores writes it. A read failure, including a
     * missing record, is swallowed and leaves the remaining fields as they were.
     */
    private void loadScores() {
        try {
            DataInputStream dataStream = SaveManager.openReader("ml");
            // Local record: the user name, then for each stage five rows, each a name followed by
            // its score columns.
            if (localMode) {
                texts[IDX_UserName] = dataStream.readUTF();
                //names and scores
                for (int stage = 0; stage < stageTable.length; stage++) {
                    for (int row = 0; row < LEADERBOARD_ROWS; row++) {
                        scoreNames[stage][row] = dataStream.readUTF();
                        for (int col = 0; col < scoreTable[stage][row].length; col++) {
                            scoreTable[stage][row][col] = dataStream.readInt();
                        }
                    }
                }
            } else {
                // Online record: the report counter, the games and score since the last report,
                // the user name, the player key, then LEADERBOARD_ROWS + 1 rows of score columns
                // for every stage.
                state[IDX_ReportCount] = dataStream.readInt();
                state[IDX_GamesPlayed] = dataStream.readInt();
                state[IDX_ScoreSum] = dataStream.readInt();
                texts[IDX_UserName] = dataStream.readUTF();
                texts[IDX_PlayerKey] = dataStream.readUTF();

                for (int i = 0; i < state[IDX_StageCount]; i++) {
                    for (int j = 0; j < scoreTable[0].length; j++) {
                        for (int k = 0; k < state[IDX_ScoreCols]; k++) {
                            scoreTable[i][j][k] = dataStream.readInt();
                        }
                    }
                }
            }
            dataStream.close();
            SaveManager.closeStreams();
            return;
        } catch (Exception e) {
            return;
        }
    }

    /**
     * Rewrites the whole record each time; write errors are ignored, so a failed save leaves the
     * in-memory state unchanged and unreported.
     */
    private void saveScores() {
        try {
            DataOutputStream scoreStream = SaveManager.openWriter("ml");
            if (localMode) {
                scoreStream.writeUTF(texts[IDX_UserName]);
                //names and scores
                for (int stage = 0; stage < stageTable.length; stage++) {
                    for (int row = 0; row < LEADERBOARD_ROWS; row++) {
                        scoreStream.writeUTF(scoreNames[stage][row]);
                        for (int col = 0; col < scoreTable[stage][row].length; col++) {
                            scoreStream.writeInt(scoreTable[stage][row][col]);
                        }
                    }
                }
            } else {
                scoreStream.writeInt(state[IDX_ReportCount]);
                scoreStream.writeInt(state[IDX_GamesPlayed]);
                scoreStream.writeInt(state[IDX_ScoreSum]);
                scoreStream.writeUTF(texts[IDX_UserName]);
                scoreStream.writeUTF(texts[IDX_PlayerKey]);
                for (int i = 0; i < state[IDX_StageCount]; i++) {
                    for (int j = 0; j < scoreTable[0].length; j++) {
                        for (int k = 0; k < state[IDX_ScoreCols]; k++) {
                            scoreStream.writeInt(scoreTable[i][j][k]);
                        }
                    }
                }
            }
            scoreStream.close();
            SaveManager.closeStreams();
            return;
        } catch (Exception e) {
            return;
        }
    }
}
