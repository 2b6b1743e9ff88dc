/*
 * Runs a turn-based football game on a 15 by 22 square board as a MIDlet. startApp starts a thread
 * whose run calls initGame, which loads images and the roster, reads progress flags from a record
 * store, shows the title screens and menus, and finally destroys the MIDlet. During a match,
 * playMatch loops: it redraws the field and hands turns between homeTeam and awayTeam, with human
 * input polled from the canvas key states through consumeKey and computer turns handled by aiTurn.
 * Moves, passes, crosses, shots and tackles all share the reachable, moveCounts and markers grids,
 * which an action fills through markReach, increaseMarkers and traceLine and must empty again
 * through clearGrid. Screen positions are kept in hundredths of a pixel and converted to squares
 * through the scroll offsets offsetX and offsetY. The match ends when switchTurn throws
 * TacticsException at zero time left; a home win against the computer then sets one flag byte per
 * club and difficulty, and writeSaveData stores it.
 */
package MiteTro;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.InvalidRecordIDException;
import javax.microedition.rms.RecordStoreException;
import javax.microedition.rms.RecordStoreNotOpenException;

/**
 * The lifecycle callbacks only create the canvas, start gameThread or set paused; everything else
 * runs on that thread. Drawing, input handling and the computer player all read and write the
 * instance fields below in turn, so the order of calls inside one frame matters.
 */
public class MainPRG extends MIDlet implements Runnable {
    private Display display;
    public PitchCanvas canvas;
    /**
     * Loaded from a text resource in showSplash, after the first loading screens and before any
     * menu is drawn. getValue is called with an index from 0 to 359 taken from the clock to bob
     * the ball, keeper badge, balloons and menu arrow, and to shape ball flights; abs and min are
     * used on board and pixel values.
     */
    public ResourceReader trig = new ResourceReader();
    /**
     * Opened by loadSaveData under one fixed store name. Its public store field is the underlying
     * RMS record store, which writeSaveData and closeStore use directly.
     */
    RecordStorage store = new RecordStorage();
    /**
     * One progress byte per club and difficulty, at index club * 3 + column (0 easy, 1 medium, 2
     * hard). The bytes are stored as the digit characters '0' and '1' and held in memory as 0 and
     * 1. selectTeam draws a cross or a check from them, and the win handler in chooseTeams sets
     * them.
     */
    byte[] flags;
    static final String VERSION = "004";
    public Thread gameThread;
    Runtime runtime;
    long freeMemory = 0, totalMemory = 0;

    /**
     * Counts startApp calls. Only the first call builds the display, canvas and game thread; a
     * later call, such as a resume after pauseApp, only sets paused.
     */
    public int startCount = 0;

    /**
     * Both teams are null outside a match; selectTeam creates them and chooseTeams releases them
     * and sets them back to null after the match.
     */
    private Team homeTeam = null, awayTeam = null;
    /**
     * The side whose turn it is; switchTurn swaps it, and drawScore marks it with the active-team
     * image.
     */
    private Team currentTeam = null;

    /**
     * Number of rounds in a match, cycled through 20, 50 and 99 by showOptions; playMatch copies
     * it into timeLeft.
     */
    int matchLength = 20;
    /**
     * actionsLeft counts down from actionsPerTurn as moves, passes and tackles are spent. Header
     * passes and header shots do not spend one, and a set piece sets it to 0 so that switchTurn
     * hands play over.
     */
    int timeLeft, actionsPerTurn = 4, actionsLeft;

    /**
     * Fixed table that loadRoster fills with 55 players, leaving room for 60; selectTeam passes it
     * with rosterSize to each Team it builds.
     */
    private Player[] roster = new Player[60];
    public int rosterSize;

    /**
     * Square under the blinking cursor, in board coordinates (column 0 to 14, row 0 to 21). Many
     * actions read their target or the selected player from it through selectedIndex.
     */
    Position cursor = new Position(1, 1);
    /**
     * Scroll offset of the board in whole pixels, held between the negative limit in clampOffset
     * and 0; square (c, r) is drawn at pixel c * 16 + offsetX, r * 16 + offsetY.
     */
    int offsetX = 0, offsetY = 0;
    /**
     * While scrolling is true, these hold the offsets being scrolled to and offsetX/offsetY hold
     * the offsets currently drawn; animateScroll moves the drawn values toward these by 4 pixels
     * per call.
     */
    int savedOffsetX = 0, savedOffsetY = 0;

    static final int BOARD_COLS = 15, BOARD_ROWS = 22;

    /**
     * Scratch mask that markReach and markGoalSquares set; increaseMarkers and decreaseMarkers
     * turn it into counts, and clearGrid bit 4 empties it.
     */
    boolean[][] reachable = new boolean[BOARD_COLS][BOARD_ROWS];
    /**
     * Set to 1 on each square of the traced line (see traceSquare) and drawn red. Squares set here
     * are the only ones runAction accepts as targets, and the only ones where playerAtPixel
     * reports a player.
     */
    int[][] markers = new int[BOARD_COLS][BOARD_ROWS];
    /**
     * Per-square count of reach marks. Squares above 0 are drawn blue and are the valid
     * destinations for runMove, aim squares for runAction and evaluation squares for the computer
     * player.
     */
    int[][] moveCounts = new int[BOARD_COLS][BOARD_ROWS];

    boolean vsComputer = true;
    /**
     * These numbers are used directly as weights in calcChance: a computer-controlled attacker
     * gains difficulty * 15 points, and a home tackle or shot against the computer is scaled by 4
     * / (4 + difficulty). For example, a 60 becomes 80 on easy and 34 on hard.
     */
    int DIFF_EASY = -1, DIFF_MEDIUM = 1, DIFF_HARD = 3;
    int difficulty = DIFF_EASY;
    boolean demoMode;

    /**
     * paused is only set in this class. enabled and active are not read here.
     */
    boolean paused = false, enabled = true, active = true;
    /**
     * ballLoose means the ball lies on ballPos with nobody on it. pendingAction means a set piece
     * is waiting to be taken with the menu resolveSquare prepared. headerTaken means a header
     * interrupted the current cross.
     */
    boolean scrolling = false, ballLoose = false, pendingAction = false, headerTaken = false;

    /**
     * Square of the ball. tagSquare sets it whenever the ball comes to rest, and findFreeSquare
     * never offers it as a free square.
     */
    Position ballPos = new Position(1, 1);
    /**
     * Position of the flying ball in hundredths of a pixel with the scroll offset removed, so that
     * drawFlyingBall can add the current offset back and the ball stays fixed to the pitch while
     * the view scrolls. ballOffset shifts only the ball sprite, not its shadow.
     */
    int animX, animY, ballOffset;

    /**
     * Player object used as the target when an action aims at an empty square, and as a reach
     * limit in assignMarker; its location and range are overwritten on each use.
     */
    Player dummyPlayer = new Player();

    /**
     * Index of the selected player in the shared index scheme: 0 to 10 for home players,
     * AWAY_OFFSET and above for away players, and -1 when nobody is selected.
     */
    int selectedPlayer = -1;
    /**
     * Labels of the menu on screen, at most six. handleMenuSelect, promptIntercept and
     * tryHeaderIntercept choose actions by comparing these strings, so a label's exact text is
     * what selects its action.
     */
    public String menuLabels[] = new String[6];
    int menuIndex = 0, menuCount = 0;

    static final int DIALOG_HALF_W = 40, TILE_SIZE = 16;
    static final int AWAY_OFFSET = 11;
    /**
     * Squares kept between a set-piece taker and other players. Throw-ins push players by one
     * less. Corners add 2 for the assignMarker call only, and setupFreeKick builds its wall at
     * exactly this distance.
     */
    int markDistance = 2;

    /**
     * Filled by addPressure while traceLine runs with flag 0x800, and subtracted from shot chances
     * in calcChance; calcChance sets it to 0 before each trace.
     */
    int pressure = 0;

    /**
     * These action codes double as layer bits for drawField: with one of them set, drawField shows
     * the chance panel for that action instead of the action menu.
     */
    static final int ACTION_PASS = 8;
    static final int ACTION_CROSS = 16;
    static final int ACTION_SHOT = 32;
    static final int ACTION_TACKLE = 64;

    /**
     * Bit 28 marks header actions. ACTION_HEADER_PASS is this bit plus ACTION_PASS and
     * ACTION_HEADER_SHOT is this bit plus ACTION_SHOT, so drawField(2 | kind) for a header shows
     * the plain pass or shot chance panel.
     */
    static final int ACTION_BASE = 268435456;
    static final int ACTION_HEADER_PASS = 268435464;
    static final int ACTION_HEADER_SHOT = 268435488;

    /**
     * Image slot numbers in the canvas image table; slots are filled by loadImage and freed by
     * releaseImage in the load and release methods below.
     */
    static final int IMG_FRAME_CORNER = 25;
    static final int IMG_SPEED_POINT = 27;
    static final int IMG_MENU_ARROW = 28;
    static final int IMG_BALOON_FRAME = 29;
    static final int IMG_BALOON_TEXT = 30;
    static final int IMG_FIELD_BACKDROP = 36;
    static final int IMG_BACKDROP = 37;
    static final int IMG_SQUARE_RED = 38;
    static final int IMG_SQUARE_BLUE = 39;
    static final int IMG_ORIENTATION = 40;
    static final int IMG_BALL = 45;
    static final int IMG_ROLE = 47;
    static final int IMG_TURNBOARD = 51;
    static final int IMG_CHARA_ENEMY = 52;
    static final int IMG_ACTIVE_TEAM = 53;
    static final int IMG_X = 54;
    static final int IMG_GOALKEEPER = 55;
    static final int IMG_TITLE = 56;
    static final int IMG_TITLE_TABLE = 60;
    static final int IMG_CURSOR_DIFF = 62;
    static final int IMG_DIFF_CROSS = 63;
    static final int IMG_DIFF_CHECK = 64;
    /**
     * The digits 0 to 9 use slots 69 to 78, so any number drawn with IMG_FONT_BASE + value must be
     * a single digit.
     */
    static final int IMG_FONT_BASE = 69;
    /**
     * Slots 80 to 84 hold the five club name images and slot 85 holds the locked image; team kit
     * ids in the 80s reuse the same slots during a match.
     */
    static final int IMG_TEAM_NAME_BASE = 80;
    /**
     * Team body images use slots from 90; loadMatchImages derives each file number as slot + 1 -
     * 90.
     */
    static final int IMG_CHARA_BASE = 90;
    /**
     * Set-piece kinds used as the phase in resolveSquare; 0 there means the ball is still in play.
     */
    static final int THROW_IN = 1;
    static final int GOAL_KICK = 2;
    static final int CORNER = 3;
    static final int FREE_KICK = 4;
    static final int PENALTY = 5;

    /**
     * Positions allocated once and reused by the computer player's searches in place of new
     * allocations. Each method that uses one resets it before use, so their values do not carry
     * over between calls.
     */
    Position bestSpot = new Position(), candidate = new Position();
    Position passLanding = new Position(), mateSpot = new Position(), bestMoveSpot = new Position();
    Position tackleSquare = new Position(-1, -1);
    Position savedSquare = new Position(), probeSquare = new Position();
    /**
     * Work array for evaluateTeam: its first four entries hold the best pass chances and its first
     * two the teammate support values.
     */
    int[] topScores = new int[20];

    Position savedLocation = new Position(), scoreProbe = new Position();
    Position repositionTarget = new Position(), repositionBest = new Position();
    Position repositionSaved = new Position(), repositionBall = new Position();
    Position repositionHome = new Position(), chaseTarget = new Position();

    /**
     * Entry point of gameThread; everything from the splash screen to exit happens inside
     * initGame.
     */
    public void run() {
        initGame();
    }

    /**
     * After pauseApp the platform may call startApp again; the counter ensures the canvas and
     * thread are created only once.
     */
    public void startApp() {
        startCount++;
        if (startCount < 2) {
            display = Display.getDisplay(this);
            canvas = new PitchCanvas(this);
            try {
                // A failure to show the canvas is ignored, and the game thread is started anyway.
                display.setCurrent(canvas);
            } catch (Exception e) {
            }
            gameThread = new Thread(this);
            gameThread.start();
        } else {
            paused = true;
        }
    }

    public void pauseApp() {
        // Only the flag is set here; the game thread keeps running.
        paused = true;
        notifyPaused();
    }

    public void destroyApp(boolean unconditional) {
        notifyDestroyed();
    }

    // actions: 1 left, 2 right, 3 up, 4 down, 5 fire, 6 back, 7 exit
    private boolean consumeKey(int action) {
        // Each action accepts several key codes. A matching key state is cleared so one press is
        // handled once.
        int leftKey = 3, rightKey = 4, upKey = 1, downKey = 2, fireKey = 53, backKey = 51;
        // The second code accepted for each direction (52, 54, 50, 56), fire code 53, back code 51
        // and exit code 35 are the character codes of the keys 4, 6, 2, 8, 5, 3 and # that
        // showControls lists. A call tests one action, so a screen that tests the same action
        // twice in one frame needs two presses to react twice.
        if (action == 1) {
            if (canvas.keyStates[leftKey]) {
                canvas.keyStates[leftKey] = false;
                return true;
            }
            if (canvas.keyStates[52]) {
                canvas.keyStates[52] = false;
                return true;
            }
        }
        if (action == 2) {
            if (canvas.keyStates[rightKey]) {
                canvas.keyStates[rightKey] = false;
                return true;
            }
            if (canvas.keyStates[54]) {
                canvas.keyStates[54] = false;
                return true;
            }
        }
        if (action == 3) {
            if (canvas.keyStates[upKey]) {
                canvas.keyStates[upKey] = false;
                return true;
            }
            if (canvas.keyStates[50]) {
                canvas.keyStates[50] = false;
                return true;
            }
        }
        if (action == 4) {
            if (canvas.keyStates[downKey]) {
                canvas.keyStates[downKey] = false;
                return true;
            }
            if (canvas.keyStates[56]) {
                canvas.keyStates[56] = false;
                return true;
            }
        }
        if (action == 5) {
            if (canvas.keyStates[5]) {
                canvas.keyStates[5] = false;
                return true;
            }
            if (canvas.keyStates[32]) {
                canvas.keyStates[32] = false;
                return true;
            }
            if (canvas.keyStates[13]) {
                canvas.keyStates[13] = false;
                return true;
            }
            if (canvas.keyStates[fireKey]) {
                canvas.keyStates[fireKey] = false;
                return true;
            }
            if (canvas.keyStates[53]) {
                canvas.keyStates[53] = false;
                return true;
            }
        }
        if (action == 6) {
            if (canvas.keyStates[backKey]) {
                canvas.keyStates[backKey] = false;
                return true;
            }
            if (canvas.keyStates[51]) {
                canvas.keyStates[51] = false;
                return true;
            }
            if (canvas.keyStates[10]) {
                canvas.keyStates[10] = false;
                return true;
            }
            if (canvas.keyStates[11]) {
                canvas.keyStates[11] = false;
                return true;
            }
            if (canvas.keyStates[12]) {
                canvas.keyStates[12] = false;
                return true;
            }
        }
        if (action == 7 && canvas.keyStates[35]) {
            canvas.keyStates[35] = false;
            return true;
        }
        return false;
    }

    boolean isComputerTeam(Team team) {
        // Only the away team is played by the computer, and only in a game against it.
        return team == awayTeam && vsComputer;
    }

    /**
     * Builds the fixed player table in order; each entry has a name and six small ratings.
     * selectTeam later gives Team eleven names from this table together with roster and
     * rosterSize.
     */
    public void loadRoster() {
        int idx = 0;
        roster[idx++] = new Player("Акинфеев", 2, 7, 2, 8, 3, 1);
        roster[idx++] = new Player("Березуцкий В.", 5, 7, 6, 9, 3, 2);
        roster[idx++] = new Player("Березуцкий А.", 6, 8, 6, 9, 2, 2);
        roster[idx++] = new Player("Игнашевич", 4, 5, 5, 7, 3, 2);
        roster[idx++] = new Player("Одиа", 7, 8, 7, 6, 4, 2);
        roster[idx++] = new Player("Шемберас", 6, 6, 6, 6, 3, 2);
        roster[idx++] = new Player("Дзагоев", 7, 8, 8, 7, 4, 3);
        roster[idx++] = new Player("Красич", 6, 6, 7, 6, 3, 3);
        roster[idx++] = new Player("Жирков", 7, 7, 8, 7, 4, 3);
        roster[idx++] = new Player("Вагнер Лав", 8, 2, 8, 5, 3, 4);
        roster[idx++] = new Player("Жо", 7, 3, 9, 6, 3, 4);
        roster[idx++] = new Player("Левенец", 3, 9, 7, 9, 3, 1);
        roster[idx++] = new Player("Асатиани", 5, 7, 5, 7, 2, 2);
        roster[idx++] = new Player("Сенников", 5, 7, 6, 5, 2, 2);
        roster[idx++] = new Player("Спахич", 3, 7, 5, 9, 3, 2);
        roster[idx++] = new Player("Янбаев", 6, 6, 6, 5, 3, 2);
        roster[idx++] = new Player("Гуренко", 7, 7, 6, 6, 3, 3);
        roster[idx++] = new Player("Билялетдинов", 6, 6, 6, 5, 3, 3);
        roster[idx++] = new Player("Кочиш", 6, 5, 6, 5, 3, 3);
        roster[idx++] = new Player("Торбинский", 8, 4, 8, 7, 4, 3);
        roster[idx++] = new Player("Одемвингие", 7, 3, 7, 5, 2, 4);
        roster[idx++] = new Player("Сычёв", 9, 5, 9, 9, 4, 4);
        roster[idx++] = new Player("Плетикоса", 2, 8, 4, 8, 2, 1);
        roster[idx++] = new Player("Ковач", 5, 7, 5, 7, 3, 2);
        roster[idx++] = new Player("Фатхи", 5, 8, 6, 5, 3, 2);
        roster[idx++] = new Player("Шишкин", 3, 9, 5, 9, 3, 2);
        roster[idx++] = new Player("Моцарт", 6, 6, 6, 5, 4, 3);
        roster[idx++] = new Player("Майдана", 7, 8, 8, 6, 4, 3);
        roster[idx++] = new Player("Быстров", 8, 5, 8, 4, 4, 3);
        roster[idx++] = new Player("Титов", 6, 5, 6, 5, 4, 3);
        roster[idx++] = new Player("Павленко", 7, 3, 8, 5, 3, 3);
        roster[idx++] = new Player("Павлюченко", 9, 3, 7, 9, 4, 4);
        roster[idx++] = new Player("Веллитон", 8, 3, 9, 7, 3, 4);
        roster[idx++] = new Player("Малафеев", 2, 7, 4, 8, 2, 1);
        roster[idx++] = new Player("Кржанац", 4, 9, 7, 9, 3, 2);
        roster[idx++] = new Player("Широков", 4, 7, 6, 5, 3, 2);
        roster[idx++] = new Player("Анюков", 6, 7, 5, 4, 3, 2);
        roster[idx++] = new Player("Ширл", 6, 6, 6, 5, 3, 2);
        roster[idx++] = new Player("Риксен", 7, 7, 6, 6, 3, 3);
        roster[idx++] = new Player("Тимощук", 7, 8, 7, 9, 4, 3);
        roster[idx++] = new Player("Файзуллин", 6, 5, 6, 5, 3, 3);
        roster[idx++] = new Player("Денисов", 6, 5, 9, 5, 3, 4);
        roster[idx++] = new Player("Погребняк", 9, 5, 8, 8, 3, 4);
        roster[idx++] = new Player("Аршавин", 9, 3, 6, 7, 3, 4);
        roster[idx++] = new Player("Orion", 2, 8, 4, 8, 2, 1);
        roster[idx++] = new Player("Kestrel", 5, 7, 5, 7, 3, 2);
        roster[idx++] = new Player("tundra", 3, 8, 6, 9, 3, 2);
        roster[idx++] = new Player("RDX", 5, 8, 7, 6, 3, 2);
        roster[idx++] = new Player("Zephyr", 6, 7, 7, 7, 4, 3);
        roster[idx++] = new Player("K.L.T.", 7, 7, 6, 6, 3, 3);
        roster[idx++] = new Player("Nimbus", 6, 7, 6, 8, 3, 3);
        roster[idx++] = new Player("GreyOwl", 7, 6, 9, 5, 3, 3);
        roster[idx++] = new Player("Quasar", 9, 7, 9, 8, 5, 4);
        roster[idx++] = new Player("Falcon", 9, 9, 9, 9, 4, 4);
        roster[idx++] = new Player("Juno", 9, 6, 7, 8, 5, 4);
        // Equals the number of entries added above, 55.
        rosterSize = idx;
    }

    void resetTeams() {
        // Home player 10 starts with the ball (tagSquare and claimLooseBall set the same flag), so
        // home kicks off.
        homeTeam.players[10].hasBall = true;
        // playDirection 1 defends the high rows (own half y >= 11, kick zone y >= 18) and attacks
        // row 0; playDirection 0 does the reverse. canShoot, scoringTeamAt, isInKickZone,
        // isOnOwnHalf and drawScore all read this field.
        homeTeam.playDirection = 1;
        awayTeam.playDirection = 0;
        // Facing 3 points toward higher rows (animateMove sets it when y grows), the end the away
        // side attacks.
        for (int i = 0; i < awayTeam.size; i++)
            awayTeam.players[i].facing = 3;
        homeTeam.setupKickoff();
        awayTeam.setupKickoff();
        // Home moves first; playMatch makes the home kickoff a pending set piece.
        currentTeam = homeTeam;
    }

    // mask bits: 1 clears markers, 2 clears moveCounts, 4 clears reachable
    void clearGrid(int mask) {
        // Callers pass 7 to wipe all three grids after an action. runAction clears only the
        // markers (1) each frame, so the blue reach in moveCounts survives while the red line is
        // traced again to the cursor.
        for (int col = 0; col < BOARD_COLS; col++)
            for (int row = 0; row < BOARD_ROWS; row++) {
                if ((mask & 2) != 0)
                    moveCounts[col][row] = 0;
                if ((mask & 1) != 0)
                    markers[col][row] = 0;
                if ((mask & 4) != 0)
                    reachable[col][row] = false;
            }
    }

    /**
     * Draws a centred dialog 80 pixels wide with the title image, a power bar filled to progress
     * percent and the loading image, then flushes. Every image coordinate passed to drawImageAt is
     * in hundredths of a pixel, hence the * 100.
     */
    void drawLoadingScreen(int progress) {
        int left = canvas.screenWidth / 2 - DIALOG_HALF_W;
        int top = canvas.screenHeight / 2 - 35;
        // Sets the canvas flag that animateMove tests before it redraws the field.
        canvas.ready = true;
        canvas.fillColorRect(0, 0, canvas.screenWidth, canvas.screenHeight, 0, 0, 0);
        drawFrame(left + 4, top, 72, 42);
        canvas.drawImageAt(IMG_TITLE, (left + 10) * 100, (top + 6) * 100);
        drawPowerBar(left, top + 42, progress);
        canvas.drawImageAt(IMG_FIELD_BACKDROP, (left + 7) * 100, (top + 51) * 100);
        canvas.flush();
    }

    /**
     * The frame-corner image is loaded before the first drawLoadingScreen because drawFrame draws
     * with it. The backdrop slot is loaded only for the loading screens and freed at the end.
     */
    void drawIntro() {
        collectGarbage();
        canvas.loadImage(IMG_FRAME_CORNER, "/pics/frame_corners.png");
        canvas.loadImage(IMG_FIELD_BACKDROP, "/pics/microforum_logo.png");
        drawLoadingScreen(10);
        canvas.loadImage(IMG_MENU_ARROW, "/pics/menu_arrow.png");
        canvas.loadImage(IMG_ACTIVE_TEAM, "/pics/scoreboard_activeteam.png");
        drawLoadingScreen(20);
        canvas.releaseImage(IMG_FIELD_BACKDROP);
    }

    /**
     * Called once from showSplash and again after every match, to reload what releaseTitleImages
     * freed. The loading image is loaded first so the progress screens at 30 to 80 percent can
     * show it.
     */
    void drawTitle() {
        collectGarbage();
        canvas.loadImage(IMG_FIELD_BACKDROP, "/pics/microforum_logo.png");
        canvas.loadImage(IMG_TITLE, "/pics/title_screen.png");
        drawLoadingScreen(30);
        canvas.loadImage(IMG_BACKDROP, "/pics/title_screen_backdrop.png");
        canvas.loadImage(IMG_TITLE_TABLE, "/pics/select_difficult_table.png");
        canvas.loadImage(IMG_CURSOR_DIFF, "/pics/cursor_select_difficult.png");
        drawLoadingScreen(40);
        canvas.loadImage(IMG_DIFF_CROSS, "/pics/select_difficult_cross.png");
        canvas.loadImage(IMG_DIFF_CHECK, "/pics/select_difficult_check.png");
        canvas.loadImage(IMG_TEAM_NAME_BASE, "/pics/team_name_1.png");
        canvas.loadImage(IMG_TEAM_NAME_BASE + 1, "/pics/team_name_2.png");
        canvas.loadImage(IMG_TEAM_NAME_BASE + 2, "/pics/team_name_3.png");
        drawLoadingScreen(60);
        canvas.loadImage(IMG_TEAM_NAME_BASE + 3, "/pics/team_name_4.png");
        canvas.loadImage(IMG_TEAM_NAME_BASE + 4, "/pics/team_name_5.png");
        canvas.loadImage(IMG_TEAM_NAME_BASE + 5, "/pics/team_locked.png");
        drawLoadingScreen(80);
        canvas.releaseImage(IMG_FIELD_BACKDROP);
    }

    /**
     * Frees the title and club selection images before a match to make room for loadMatchImages.
     * Frame corners, menu arrow and active-team images stay loaded because match screens use them
     * too.
     */
    void releaseTitleImages() {
        canvas.releaseImage(IMG_TITLE);
        canvas.releaseImage(IMG_BACKDROP);
        canvas.releaseImage(IMG_TITLE_TABLE);
        canvas.releaseImage(IMG_CURSOR_DIFF);
        canvas.releaseImage(IMG_DIFF_CROSS);
        canvas.releaseImage(IMG_DIFF_CHECK);
        canvas.releaseImage(IMG_TEAM_NAME_BASE);
        canvas.releaseImage(IMG_TEAM_NAME_BASE + 1);
        canvas.releaseImage(IMG_TEAM_NAME_BASE + 2);
        canvas.releaseImage(IMG_TEAM_NAME_BASE + 3);
        canvas.releaseImage(IMG_TEAM_NAME_BASE + 4);
        canvas.releaseImage(IMG_TEAM_NAME_BASE + 5);
        collectGarbage();
    }

    /**
     * Each team's body image goes into the slot numbered by its teamId, and its file number is
     * derived from that slot: teamId 92 loads chara_body_3.png. The name image uses kit in the
     * same way from 80, so kit 81 loads team_name_2.png. Slot 3 holds the player info panel that
     * drawInfoPanel shows.
     */
    void loadMatchImages() {
        int homeBody = homeTeam.teamId;
        canvas.loadImage(homeBody, "/pics/chara_body_" + (homeBody + 1 - IMG_CHARA_BASE) + ".png");
        int awayBody = awayTeam.teamId;
        canvas.loadImage(awayBody, "/pics/chara_body_" + (awayBody + 1 - IMG_CHARA_BASE) + ".png");
        canvas.loadImage(3, "/pics/chara_info.png");
        canvas.loadImage(IMG_TURNBOARD, "/pics/turnboard.png");
        canvas.loadImage(IMG_CHARA_ENEMY, "/pics/chara_enemy.png");
        canvas.loadImage(IMG_SPEED_POINT, "/pics/speed_point.png");
        canvas.loadImage(IMG_X, "/pics/X.png");
        canvas.loadImage(IMG_GOALKEEPER, "/pics/goalkeeper_logo.png");
        canvas.loadImage(IMG_BALOON_FRAME, "/pics/baloon_frame.png");
        canvas.loadImage(IMG_BALOON_TEXT, "/pics/baloon_text.png");
        canvas.loadImage(IMG_ORIENTATION, "/pics/orientation_arrow.png");
        canvas.loadImage(IMG_SQUARE_RED, "/pics/square_red.png");
        canvas.loadImage(IMG_SQUARE_BLUE, "/pics/square_blue.png");
        canvas.loadImage(IMG_BALL, "/pics/ball.png");
        canvas.loadImage(IMG_ROLE, "/pics/role.png");
        for (int digit = 0; digit <= 9; digit++)
            canvas.loadImage(IMG_FONT_BASE + digit, "/fonts/font_02/" + digit + ".png");
        int homeName = homeTeam.kit;
        canvas.loadImage(homeName, "/pics/team_name_" + (homeName + 1 - IMG_TEAM_NAME_BASE) + ".png");
        int awayName = awayTeam.kit;
        canvas.loadImage(awayName, "/pics/team_name_" + (awayName + 1 - IMG_TEAM_NAME_BASE) + ".png");
    }

    /**
     * Frees exactly the match image slots loaded by loadMatchImages, including both teams' kit and
     * body slots, then runs garbage collection.
     */
    void releaseMatchImages() {
        canvas.releaseImage(3);
        canvas.releaseImage(IMG_TURNBOARD);
        canvas.releaseImage(IMG_CHARA_ENEMY);
        canvas.releaseImage(IMG_SPEED_POINT);
        canvas.releaseImage(IMG_X);
        canvas.releaseImage(IMG_GOALKEEPER);
        canvas.releaseImage(IMG_BALOON_FRAME);
        canvas.releaseImage(IMG_BALOON_TEXT);
        canvas.releaseImage(IMG_ORIENTATION);
        canvas.releaseImage(IMG_SQUARE_RED);
        canvas.releaseImage(IMG_SQUARE_BLUE);
        canvas.releaseImage(IMG_BALL);
        canvas.releaseImage(IMG_ROLE);
        canvas.releaseImage(homeTeam.kit);
        canvas.releaseImage(awayTeam.kit);
        canvas.releaseImage(homeTeam.teamId);
        canvas.releaseImage(awayTeam.teamId);
        for (int digit = 0; digit <= 9; digit++)
            canvas.releaseImage(IMG_FONT_BASE + digit);
        collectGarbage();
    }

    /**
     * Order matters: the buffer and border must exist before any loading screen, the trig table
     * must load before the menus animate, and loadRoster must run before selectTeam builds a team.
     */
    public void showSplash() {
        canvas.createBuffer();
        canvas.drawBorder();
        canvas.markStartTime();
        canvas.loadImage(IMG_TITLE, "/pics/title_screen.png");
        drawIntro();
        drawTitle();
        trig.load("/tabella_cos.txt");
        loadRoster();
        // Holds the last loading screen for two seconds by spinning on the clock before the
        // backdrop slot is freed.
        long startMillis = System.currentTimeMillis();
        while (System.currentTimeMillis() - startMillis < 2000) {
        }
        canvas.releaseImage(IMG_FIELD_BACKDROP);
    }

    /**
     * The clip is one pixel larger than the screen in each direction so the right and bottom edges
     * are included.
     */
    public void resetClip() {
        canvas.bufferGraphics.setClip(0, 0, canvas.screenWidth + 1, canvas.screenHeight + 1);
    }

    /**
     * Sprite sheets are strips of clipW-wide frames: the clip opens a clipW-wide window at x, and
     * the image is shifted left by clipW * frame pixels. Ball frame 3 with width 8 is drawn 24
     * pixels left. The clip stays set until resetClip.
     */
    public void drawClippedSprite(int img, int x, int y, int frame, int clipW) {
        canvas.bufferGraphics.setClip(x / 100, 0, clipW, canvas.screenHeight + 1);
        canvas.drawImageAt(img, x - clipW * frame * 100, y);
    }

    /**
     * Facing codes are 1 up (row falling), 2 right, 3 down and 4 left, as animateMove assigns
     * them; they map to sprite sheet rows 3, 2, 0 and 1. Any other value uses row 0.
     */
    int facingToSpriteRow(int facing) {
        if (facing == 1)
            return 3;
        if (facing == 2)
            return 2;
        if (facing == 3)
            return 0;
        if (facing == 4)
            return 1;
        return 0;
    }

    /**
     * Inverse of tileToPixelX: hundredths of a pixel become pixels, the scroll offset is removed,
     * then the result is divided by the 16-pixel tile. With offsetX -32, px 1600 gives (16 + 32) /
     * 16 = 3. Integer division truncates toward zero, so a point up to 15 pixels left of the board
     * still maps to column 0.
     */
    int toTileX(int px) {
        return (px / 100 - offsetX) / TILE_SIZE;
    }

    int toTileY(int px) {
        return (px / 100 - offsetY) / TILE_SIZE;
    }

    /**
     * Returns hundredths of a pixel for the top-left corner of a column under the current scroll;
     * offsetX -32 puts column 3 at 1600.
     */
    int tileToPixelX(int tile) {
        return (tile * TILE_SIZE + offsetX) * 100;
    }

    int tileToPixelY(int tile) {
        return (tile * TILE_SIZE + offsetY) * 100;
    }

    /**
     * Takes hundredths of a pixel and draws an 8 by 4 pixel black oval in whole pixels, with the
     * end columns only two pixels tall.
     */
    void drawShadow(int px, int py) {
        canvas.bufferGraphics.setColor(0, 0, 0);
        int x = px / 100, y = py / 100;
        canvas.bufferGraphics.fillRect(x + 1, y, 6, 4);
        canvas.bufferGraphics.drawLine(x, y + 1, x, y + 2);
        canvas.bufferGraphics.drawLine(x + 7, y + 1, x + 7, y + 2);
    }

    /**
     * Draws one player at a pixel position in hundredths, together with its carried ball, move
     * mark, keeper badge and status balloon. Callers that animate a player set blocked while they
     * redraw the field, so the static copy is skipped and only the moving one is drawn.
     */
    void drawPlayerSprite(Player player, int px, int py, int frameSpeed, int animSpeed) {
        int ballFrame = 0, bounce = 0, amplitude = 4;
        if (player.blocked)
            return;
        // The acting player blinks: the whole sprite is hidden on every other 800 ms period.
        if (player.acting && System.currentTimeMillis() / 800 % 2 == 0)
            return;
        // The position is snapped to a whole pixel so sprite and ball line up.
        int sx = px / 100 * 100, sy = py / 100 * 100;
        // A carried ball sits two pixels to the right when facing up or left and two pixels to the
        // left otherwise, and bounces by the table value at a clock-driven index times 5 (vertical
        // facings) or 4 (horizontal facings).
        if (player.hasBall) {
            ballFrame = (int) (System.currentTimeMillis() / animSpeed % 5);
            if (player.facing == 1 || player.facing == 4)
                sx += 200;
            if (player.facing == 3 || player.facing == 2)
                sx -= 200;
            if (player.facing == 1 || player.facing == 3)
                amplitude = 5;
            if (player.facing == 2 || player.facing == 4)
                amplitude = 4;
            bounce = trig.abs(trig.getValue((int) (System.currentTimeMillis() / 4 % 360)) * amplitude);
        }
        // When facing up, the ball is drawn before the body so the body covers it; for the other
        // facings it is drawn after the body further down.
        if (player.hasBall && player.facing == 1) {
            drawShadow(sx - 300, sy + 1700);
            drawClippedSprite(IMG_BALL, sx - 300, sy + 1300 - bounce, ballFrame, 8);
            resetClip();
        }
        int dirIndex = facingToSpriteRow(player.facing);
        int frame;
        // With a frame speed the walk cycle runs 0, 1, 2, 1 by mapping frame 3 back to 1;
        // frameSpeed 0 shows the standing frame 1.
        if (frameSpeed != 0) {
            frame = (int) (System.currentTimeMillis() / frameSpeed % 4);
            if (frame == 3)
                frame = 1;
        } else {
            frame = 1;
        }
        // The body image slot is taken from the player's teamNumber, and each facing row holds
        // three 16-pixel frames, so frame index = row * 3 + frame.
        drawClippedSprite(player.teamNumber, sx, sy, dirIndex * 3 + frame, 16);
        resetClip();
        if (player.hasBall && player.facing != 1) {
            if (player.facing == 2) {
                drawShadow(sx + 1000, sy + 1900);
                drawClippedSprite(IMG_BALL, sx + 1000, sy + 1500 - bounce, ballFrame, 8);
            }
            if (player.facing == 3) {
                drawShadow(sx + 900, sy + 2200);
                drawClippedSprite(IMG_BALL, sx + 900, sy + 1800 - bounce, ballFrame, 8);
            }
            if (player.facing == 4) {
                drawShadow(sx - 300, sy + 1900);
                drawClippedSprite(IMG_BALL, sx - 300, sy + 1500 - bounce, ballFrame, 8);
            }
            resetClip();
        }
        // A player that has already acted this turn shows a blinking X image.
        if (player.moved && System.currentTimeMillis() / 800 % 2 == 0)
            canvas.drawImageAt(IMG_X, sx, sy + 400);
        if (player.role == 1) {
            int bob = trig.getValue((int) (System.currentTimeMillis() / 4 % 360)) * 2;
            canvas.drawImageAt(IMG_GOALKEEPER, sx + 200, sy + 1300 + bob);
        }
        int wobble = trig.getValue((int) (System.currentTimeMillis() / 4 % 360)) * 3;
        // The balloon text image holds 6-pixel strips: the blocking text is strip 0, the passed
        // text strip 1 and the interceptable text strip 2. The 32 by 6 clip at sy - 1300 shows one
        // strip; a marked player with no other flag gets the empty balloon frame only.
        if (player.marked || player.interceptable || player.blocking || player.passed) {
            canvas.drawImageAt(IMG_BALOON_FRAME, sx - 800, sy - 1600 - wobble);
            canvas.bufferGraphics.setClip(sx / 100 - 8, (sy - wobble) / 100 - 13, 32, 6);
            if (player.interceptable)
                canvas.drawImageAt(IMG_BALOON_TEXT, sx - 800, sy - 1300 - 1200 - wobble);
            if (player.blocking)
                canvas.drawImageAt(IMG_BALOON_TEXT, sx - 800, sy - 1300 - wobble);
            if (player.passed)
                canvas.drawImageAt(IMG_BALOON_TEXT, sx - 800, sy - 1300 - 600 - wobble);
            resetClip();
        }
    }

    /**
     * Players stand 8 pixels above their square's top edge (-800) so the 16-pixel figure rises
     * above the tile; frame speed 0 shows the standing pose and the ball turns every 250 ms.
     */
    void drawPlayer(Player player) {
        drawPlayerSprite(player, tileToPixelX(player.location.x), tileToPixelY(player.location.y) - 800, 0, 250);
    }

    /**
     * Places the 8-pixel ball 4 pixels into the square, with its shadow 4 pixels lower; the ball
     * frame changes every speed milliseconds.
     */
    void drawBallAt(int px, int py, int speed) {
        int step = (int) (System.currentTimeMillis() / speed % 5);
        drawShadow(px + 400, py + 400 + 400);
        drawClippedSprite(IMG_BALL, px + 400, py + 400, step, 8);
        resetClip();
    }

    /**
     * The shadow stays at animY while the sprite is drawn at animY + ballOffset, so a large offset
     * shows the ball well apart from its shadow.
     */
    void drawFlyingBall() {
        int step = (int) (System.currentTimeMillis() / 250 % 5);
        drawShadow(animX + offsetX * 100, animY + 400 + offsetY * 100);
        drawClippedSprite(IMG_BALL, animX + offsetX * 100, animY + ballOffset + offsetY * 100, step, 8);
        resetClip();
    }

    void drawBall(int speed) {
        drawBallAt(tileToPixelX(ballPos.x), tileToPixelY(ballPos.y), speed);
    }

    /**
     * Drawing row by row lets lower sprites overlap the ones above them. A loose ball is drawn
     * before the players of its row, so a player on the same row covers it.
     */
    public void drawPlayers() {
        for (int row = 0; row < BOARD_ROWS; row++) {
            if (ballLoose && ballPos.y == row)
                drawBall(250);
            for (int idx = 0; idx < homeTeam.size; idx++)
                if (homeTeam.players[idx].location.y == row)
                    drawPlayer(homeTeam.players[idx]);
            for (int idx = 0; idx < awayTeam.size; idx++)
                if (awayTeam.players[idx].location.y == row)
                    drawPlayer(awayTeam.players[idx]);
        }
        resetClip();
    }

    /**
     * Returns the home index (0 to 10), the away index plus AWAY_OFFSET, or -1 for an empty square
     * or null. Later matches overwrite earlier ones, so if two players share a square the away
     * player wins.
     */
    int playerAt(Position square) {
        int found = -1;
        if (square == null)
            return -1;
        for (int idx = 0; idx < homeTeam.size; idx++)
            if (square.sameAs(homeTeam.players[idx].location))
                found = idx;
        for (int idx = 0; idx < awayTeam.size; idx++)
            if (square.sameAs(awayTeam.players[idx].location))
                found = idx + AWAY_OFFSET;
        return found;
    }

    int playerAt(int col, int row) {
        return playerAt(new Position(col, row));
    }

    int selectedIndex() {
        return playerAt(cursor);
    }

    /**
     * Finds the player whose acting flag is set, which runMove, runAction and runInterceptMenu set
     * on the player whose action is being aimed. Returns -1 when none is set.
     */
    int actingIndex() {
        int found = -1;
        for (int idx = 0; idx < homeTeam.size; idx++)
            if (homeTeam.players[idx].acting)
                found = idx;
        for (int idx = 0; idx < awayTeam.size; idx++)
            if (awayTeam.players[idx].acting)
                found = idx + AWAY_OFFSET;
        return found;
    }

    /**
     * Decodes the shared index: negative gives null, below AWAY_OFFSET is a home slot, anything
     * else is an away slot offset by AWAY_OFFSET.
     */
    Player playerByIndex(int index) {
        if (index < 0)
            return null;
        if (index < AWAY_OFFSET)
            return homeTeam.players[index];
        return awayTeam.players[index - AWAY_OFFSET];
    }

    /**
     * Shows the stats of the player under the cursor and returns false when the square is empty,
     * so drawField shows the score panel instead. The panel goes to the bottom when the cursor is
     * in the upper half of the screen and to the top otherwise, so it never covers the cursor.
     */
    boolean drawInfoPanel() {
        int px = 0;
        int index = selectedIndex();
        if (index < 0)
            return false;
        Player info = playerByIndex(index);
        int panelY;
        if (tileToPixelY(cursor.y) / 100 < canvas.screenHeight / 2)
            panelY = (canvas.screenHeight - 57) * 100;
        else
            panelY = 200;
        drawFrame(px / 100, panelY / 100, 73, 57);
        canvas.drawImageAt(3, px + 500, panelY + 1900);
        int textX = px + 5200, textY = panelY + 800;
        canvas.bufferGraphics.setClip(textX / 100, textY / 100, 19, 6);
        int roleOffset = 0;
        // The role strip is stacked in 6-pixel rows, one per role 1..4.
        if (info.role == 2)
            roleOffset = 600;
        if (info.role == 3)
            roleOffset = 1200;
        if (info.role == 4)
            roleOffset = 1800;
        canvas.drawImageAt(IMG_ROLE, textX + 300, textY - roleOffset);
        resetClip();
        // Players of the away side get the enemy badge; the squad is matched by team name.
        if (info.squadName.equals(awayTeam.name))
            canvas.drawImageAt(IMG_CHARA_ENEMY, px + 4400, panelY - 500);
        canvas.drawTextLeft(1, px + 600, panelY + 500, info.name);
        // Each rating is drawn as a single digit image from the font slots, so ratings are
        // expected in 0 to 9.
        canvas.drawImageAt(IMG_FONT_BASE + info.skill, px + 2500, panelY + 1800);
        canvas.drawImageAt(IMG_FONT_BASE + info.stamina, px + 2500, panelY + 3000);
        canvas.drawImageAt(IMG_FONT_BASE + info.size, px + 6200, panelY + 1800);
        canvas.drawImageAt(IMG_FONT_BASE + info.pace, px + 6200, panelY + 3000);
        // range is shown as a row of speed points 7 pixels apart.
        for (int k = 0; k < info.range; k++)
            canvas.drawImageAt(IMG_SPEED_POINT, px + 3200 + 700 * k, panelY + 4500);
        return true;
    }

    /**
     * Draws the menu panel on the right, 16 pixels per entry. Like the info panel it moves to the
     * bottom when the cursor is in the upper half, and it sits higher when there are more than
     * three entries so the taller box still fits. The arrow wobbles left and right beside entry
     * menuIndex.
     */
    void drawMenuBox() {
        int panelX = (canvas.screenWidth - 53) * 100;
        int panelY;
        if (tileToPixelY(cursor.y) / 100 < canvas.screenHeight / 2) {
            if (menuCount > 3)
                panelY = (canvas.screenHeight - 80) * 100;
            else
                panelY = (canvas.screenHeight - 64) * 100;
        } else
            panelY = 0;
        int baseY = panelY;
        drawFrame(panelX / 100, panelY / 100 + 4, 50, menuCount * 16 + 8);
        int textTop = panelY + 800;
        for (int k = 0; k < menuCount; k++)
            canvas.drawTextLeft(1, panelX + 500, textTop + 1600 * k + 300, menuLabels[k]);
        int arrowWobble = trig.getValue((int) (System.currentTimeMillis() / 2 % 360)) * 3;
        canvas.drawImageAt(IMG_MENU_ARROW, panelX - arrowWobble - 1400, baseY + 800 + 1600 * menuIndex);
    }

    boolean isMarked(Player p) {
        // A player counts as marked when an adjacent opponent (distance 1) has the ball.
        Team o = opponentTeam(p.squadName);
        for (int i = 0; i < o.size; i++)
            if (p.location.distance(o.players[i].location) == 1 && o.players[i].hasBall)
                return true;
        return false;
    }

    /**
     * Rebuilds the labels each frame from the selected player's state. A ball carrier gets move,
     * pass and cross, plus shot when a goal square is within getSkill; a player without the ball
     * gets move, plus intercept when isMarked finds an adjacent opponent with the ball.
     */
    void showActionMenu() {
        Player player = playerByIndex(selectedPlayer);
        if (player.hasBall) {
            menuLabels[0] = "Двигаться";
            menuLabels[1] = "Пас";
            menuLabels[2] = "Перевод";
            if (canShoot(player, player.getSkill())) {
                menuLabels[3] = "Удар";
                menuCount = 4;
            } else {
                menuCount = 3;
            }
        } else {
            menuLabels[0] = "Двигаться";
            if (isMarked(player)) {
                menuLabels[1] = "Перехват";
                menuCount = 2;
            } else
                menuCount = 1;
        }
        drawMenuBox();
    }

    /**
     * Offered while a cross is in flight and a header is possible: pass always, shot only when a
     * goal-mouth square is within pace / 2, and ignore last. drawField shows it through layer bit
     * 0x80; tryHeaderIntercept draws with 130, which is 0x80 | 2.
     */
    void showPassMenu() {
        Player player = playerByIndex(selectedIndex());
        menuLabels[0] = "Пас";
        int count = 1;
        if (canShoot(player, player.pace / 2)) {
            menuLabels[count] = "Удар";
            count++;
        }
        menuLabels[count] = "Игнор";
        menuCount = count + 1;
        drawMenuBox();
    }

    /**
     * Draws a 48-pixel goal at a pixel position in hundredths and skips it when it is off screen.
     * The outlined version adds a second bar 3 pixels down and a 12-pixel net; the other has
     * 20-pixel posts and net. The net is crossed diagonal lines every 4 pixels, clipped to the net
     * box.
     */
    void drawGoalNet(int px, int py, boolean outlined) {
        int x = px / 100, y = py / 100;
        if (!isOnScreen(x, y, x + 48, y + 32))
            return;
        canvas.bufferGraphics.setColor(255, 255, 255);
        int clipH;
        if (outlined) {
            clipH = 16;
            canvas.bufferGraphics.drawLine(x, y + 3, x + 48, y + 3);
        } else
            clipH = 20;
        canvas.bufferGraphics.drawLine(x, y, x + 48, y);
        canvas.bufferGraphics.drawLine(x, y, x, y + clipH);
        canvas.bufferGraphics.drawLine(x + 48, y, x + 48, y + clipH);
        if (outlined)
            clipH = 12;
        canvas.bufferGraphics.setClip(x, y, 48, clipH);
        // Starting the diagonals at -clipH lets lines that begin left of the box still cross its
        // left part.
        for (int sx = -clipH; sx < 48; sx += 4) {
            canvas.bufferGraphics.drawLine(sx + x, y, x + sx + clipH, y + clipH);
            canvas.bufferGraphics.drawLine(sx + x, y + clipH, x + sx + clipH, y);
        }
        resetClip();
        canvas.bufferGraphics.setColor(0, 0, 0);
    }

    /**
     * Draws the pitch in pixel coordinates relative to the scroll offset, and skips any marking
     * that isOnScreen reports as off screen. Lines are drawn twice, one pixel apart, to make them
     * two pixels thick. Last come the top goal net and the blue and red squares from moveCounts
     * and markers, so those show above the pitch.
     */
    void drawPitch() {
        canvas.fillColorRect(0, 0, canvas.screenWidth, canvas.screenHeight, 85, 255, 17);
        // Eleven darker stripes, each one tile tall on every other row, cover the 22 rows.
        for (int stripe = 0; stripe < 11; stripe++) {
            canvas.bufferGraphics.setColor(85, 187, 17);
            int stripeY = offsetY + stripe * 2 * TILE_SIZE;
            if (stripeY < canvas.screenHeight && stripeY + TILE_SIZE >= 0)
                canvas.bufferGraphics.fillRect(0, stripeY, canvas.screenWidth, TILE_SIZE);
        }
        canvas.bufferGraphics.setColor(255, 255, 255);
        // The touch line rectangle starts one tile in from the board edge (16 pixels), so the
        // border squares lie outside the markings.
        int boxX = offsetX + 16, boxY = offsetY + 16, boxW = 207, boxH = 319;
        if (isOnScreen(boxX, boxY, boxX + boxW, boxY + boxH)) {
            canvas.bufferGraphics.drawRect(boxX, boxY, boxW, boxH);
            canvas.bufferGraphics.drawRect(boxX + 1, boxY + 1, boxW - 2, boxH - 2);
        }
        // 176 pixels is row 11, where the halves meet; isOnOwnHalf splits the board at the same
        // row.
        int midX = offsetX + 16, midY = offsetY + 176 - 1;
        if (midY < canvas.screenHeight && midY + 1 >= 0) {
            canvas.bufferGraphics.drawLine(Math.max(midX + 1, 0), midY, trig.min(midX + 208 - 1, canvas.screenWidth), midY);
            canvas.bufferGraphics.drawLine(Math.max(midX + 1, 0), midY + 1, trig.min(midX + 208 - 1, canvas.screenWidth),
                    midY + 1);
        }
        int circX = offsetX + 88, circY = offsetY + 144, circD = 64;
        if (isOnScreen(circX, circY, circX + circD, circY + boxH)) {
            canvas.bufferGraphics.drawArc(circX, circY, circD, circD, 0, 360);
            canvas.bufferGraphics.drawArc(circX + 1, circY + 1, circD - 2, circD - 2, 0, 360);
        }
        int areaX = offsetX + 64, areaY = offsetY + 16;
        int areaW = 111, areaH = 47;
        if (isOnScreen(areaX, areaY, areaX + areaW, areaY + areaH)) {
            canvas.bufferGraphics.drawRect(areaX, areaY, areaW, areaH);
            canvas.bufferGraphics.drawRect(areaX + 1, areaY + 1, areaW - 2, areaH - 2);
        }
        areaY += 272;
        if (isOnScreen(areaX, areaY, areaX + areaW, areaY + areaH)) {
            canvas.bufferGraphics.drawRect(areaX, areaY, areaW, areaH);
            canvas.bufferGraphics.drawRect(areaX + 1, areaY + 1, areaW - 2, areaH - 2);
        }
        int goalX = offsetX + 96 - 3, goalY = offsetY + 16;
        int goalW = 54, goalH = 16;
        if (isOnScreen(goalX, goalY, goalX + goalW, goalY + goalH)) {
            canvas.bufferGraphics.drawRect(goalX, goalY, goalW, goalH);
            canvas.bufferGraphics.drawRect(goalX + 1, goalY + 1, goalW - 2, goalH - 2);
        }
        goalY += 303;
        if (isOnScreen(goalX, goalY, goalX + goalW, goalY + goalH)) {
            canvas.bufferGraphics.drawRect(goalX, goalY, goalW, goalH);
            canvas.bufferGraphics.drawRect(goalX + 1, goalY + 1, goalW - 2, goalH - 2);
        }
        int spotX = offsetX + 119, spotY = offsetY + 47;
        int spotH = 2, spotW = 2;
        if (isOnScreen(spotX, spotY, spotX + spotW, spotY + spotH))
            canvas.bufferGraphics.drawRect(spotX, spotY, spotW, spotH);
        spotY += 256;
        if (isOnScreen(spotX, spotY, spotX + spotW, spotY + spotH))
            canvas.bufferGraphics.drawRect(spotX, spotY, spotW, spotH);
        int arcX = offsetX + 88, arcY = offsetY + 16 - 1;
        int arcH = 66, arcD = 66;
        if (isOnScreen(arcX, arcY, arcX + arcD, arcY + arcH)) {
            canvas.bufferGraphics.drawArc(arcX, arcY, arcD, arcD, 210, 120);
            canvas.bufferGraphics.drawArc(arcX + 1, arcY + 1, arcD - 2, arcD - 2, 210, 120);
        }
        arcY += 257;
        if (isOnScreen(arcX, arcY, arcX + arcD, arcY + arcH)) {
            canvas.bufferGraphics.drawArc(arcX, arcY, arcD, arcD, 30, 120);
            canvas.bufferGraphics.drawArc(arcX + 1, arcY + 1, arcD - 2, arcD - 2, 30, 120);
        }
        int cornerX = offsetX + 8, cornerY = offsetY + 8, cornerH = 16, cornerD = 16;
        if (isOnScreen(cornerX, cornerY, cornerX + cornerD, cornerY + cornerH))
            canvas.bufferGraphics.drawArc(cornerX, cornerY, cornerD, cornerD, 270, 90);
        cornerX += 206;
        if (isOnScreen(cornerX, cornerY, cornerX + cornerD, cornerY + cornerH))
            canvas.bufferGraphics.drawArc(cornerX, cornerY, cornerD, cornerD, 180, 90);
        cornerX = offsetX + 8;
        cornerY = offsetY + 328 - 1;
        if (isOnScreen(cornerX, cornerY, cornerX + cornerD, cornerY + cornerH))
            canvas.bufferGraphics.drawArc(cornerX, cornerY, cornerD, cornerD, 0, 90);
        cornerX += 206;
        if (isOnScreen(cornerX, cornerY, cornerX + cornerD, cornerY + cornerH))
            canvas.bufferGraphics.drawArc(cornerX, cornerY, cornerD, cornerD, 90, 90);
        canvas.bufferGraphics.setColor(0, 0, 0);
        // Only the top goal is drawn here, under the players; drawField draws the bottom goal
        // after the players.
        drawGoalNet(tileToPixelX(6), tileToPixelY(0), true);
        for (int col = 0; col < BOARD_COLS; col++)
            for (int row = 0; row < BOARD_ROWS; row++) {
                int cellX = tileToPixelX(col), cellY = tileToPixelY(row);
                if (isOnScreen(cellX / 100, cellY / 100, cellX / 100 + 16, cellY / 100 + 16)) {
                    if (moveCounts[col][row] > 0)
                        canvas.drawImageAt(IMG_SQUARE_BLUE, cellX, cellY);
                    if (markers[col][row] > 0)
                        canvas.drawImageAt(IMG_SQUARE_RED, cellX, cellY);
                }
            }
    }

    /**
     * Matches teams by name, so two teams with the same name would make these lookups ambiguous;
     * returns null when the name belongs to neither team.
     */
    Team opponentTeam(String teamName) {
        if (homeTeam.name.equals(teamName))
            return awayTeam;
        if (awayTeam.name.equals(teamName))
            return homeTeam;
        return null;
    }

    Team teamByName(String teamName) {
        if (homeTeam.name.equals(teamName))
            return homeTeam;
        if (awayTeam.name.equals(teamName))
            return awayTeam;
        return null;
    }

    /**
     * A square on row 11 or higher is on the home half of the direction 1 team and a square below
     * row 11 on that of the direction 0 team.
     */
    boolean isOnOwnHalf(Player player) {
        Team team = teamByName(player.squadName);
        if (player.location.y >= 11) {
            if (team.playDirection == 1)
                return true;
            return false;
        }
        if (team.playDirection == 0)
            return true;
        return false;
    }

    /**
     * Finds the player's slot by name and returns that slot's start position from the team, or
     * (-1, -1) when no player has that name.
     */
    Position getStartSquare(Player player) {
        Team team = teamByName(player.squadName);
        int idx = -1;
        for (int k = 0; k < team.size; k++)
            if (team.players[k].name.equals(player.name))
                idx = k;
        if (idx == -1)
            return new Position(-1, -1);
        return team.getStartPosition(idx);
    }

    /**
     * Returns a success percentage clamped to 0..100. Each action has a base formula from the
     * attacker's and target's ratings. Then come distance, facing, angle, pressure, marking,
     * tackle-support, goalkeeper and difficulty adjustments. For a pass with attacker size 6 and
     * target size 5: 60 + 15 + 90 = 165; 4 squares away gives -32 = 133; turned sideways gives -15
     * = 118; the result is clamped to 100.
     */
    int calcChance(Player attacker, Player target, int action) {
        int chance = 0;
        Position home = new Position();
        if (action == ACTION_PASS)
            chance = attacker.size * 10 + target.size * 3 + 90;
        if (action == ACTION_HEADER_PASS)
            chance = attacker.size * 5 + attacker.pace * 7 + target.size * 3 + 30;
        if (action == ACTION_CROSS)
            chance = attacker.size * 10 + target.size * 5 + 30;
        if (action == ACTION_SHOT)
            chance = attacker.skill * 12 + attacker.size * 5 + 10;
        if (action == ACTION_HEADER_SHOT)
            chance = attacker.skill * 5 + attacker.pace * 9 + attacker.size * 2 + 40;
        // A tackle is harder the further the tackler has drifted from its start row: 3 points per
        // row. Stamina 7 against size 6, three rows out, gives 100 + 10 - 9 = 101 before the other
        // adjustments.
        if (action == ACTION_TACKLE) {
            home.copyFrom(getStartSquare(attacker));
            chance = 100 + (attacker.stamina - target.size) * 10 - trig.abs(home.y - attacker.location.y) * 3;
        }
        int value = chance;
        int dist = attacker.location.distance(target.location);
        // Distance costs 8 points per square for passes and crosses and 10 for shots; tackles are
        // always at distance 1, so they pay nothing.
        if (action != ACTION_TACKLE) {
            if (action != ACTION_SHOT && action != ACTION_HEADER_SHOT)
                value -= dist * 8;
            else
                value -= dist * 10;
        }
        // getFacing returns 1 when the attacker already faces the target, 2 or 4 for a side and 3
        // for behind, which cost 0, 15 or 40 points.
        int facingA = getFacing(attacker, target.location);
        if (facingA == 4 || facingA == 2)
            value -= 15;
        if (facingA == 3)
            value -= 40;
        // The receiver's facing matters for passes and tackles, but not for shots or targets with
        // the name NULL. A tackle from the side or behind costs 20 or 40; a pass to a receiver
        // facing away costs 5 or 10.
        if (!target.name.equals("NULL") && action != ACTION_SHOT && action != ACTION_HEADER_SHOT) {
            int facingT = getFacing(target, attacker.location);
            if (action == ACTION_TACKLE) {
                if (facingT == 4 || facingT == 2)
                    value -= 20;
                if (facingT == 3)
                    value -= 40;
            } else {
                if (facingT == 4 || facingT == 2)
                    value -= 5;
                if (facingT == 3)
                    value -= 10;
            }
        }
        // Shots from a narrow angle lose sideDist * 10 / depth, where depth is the distance from
        // the nearer goal line in rows; shots within two rows of the line skip this. From column
        // 3, row 5: 4 * 10 / 5 = 8 points.
        if (action == ACTION_SHOT || action == ACTION_HEADER_SHOT) {
            int sideDist = trig.abs(attacker.location.x - 7);
            int depth;
            if (attacker.location.y < 11)
                depth = attacker.location.y;
            else
                depth = 22 - attacker.location.y;
            if (depth > 2)
                value -= sideDist * 10 / depth;
        }
        // traceLine with 2048 (0x800) only sums defender pressure along the shot line into
        // pressure; it does not mark or block squares.
        if (action == ACTION_SHOT || action == ACTION_HEADER_SHOT) {
            pressure = 0;
            traceLine(attacker, target.location, ACTION_SHOT, 2048);
            value -= pressure;
        }
        // Opponents marked by flagOpponentsAround (those next to the attacker) cost 10 points
        // each, for every action.
        Team opp = opponentTeam(attacker.squadName);
        for (int k = 0; k < opp.size; k++)
            if (opp.players[k].marked)
                value -= 10;
        // Teammates flagged passed by markPassedAround are next to the ball carrier, and each adds
        // 40 to a tackle.
        if (action == ACTION_TACKLE) {
            Team own = teamByName(attacker.squadName);
            for (int k = 0; k < own.size; k++)
                if (own.players[k].passed)
                    value += 40;
        }
        // A keeper tackling inside its own kick zone gains 40; tackling a keeper inside that
        // keeper's kick zone costs 40.
        if (action == ACTION_TACKLE) {
            if (teamByName(attacker.squadName).getGoalkeeper() == attacker
                    && isInKickZone(target.location, attacker.squadName)
                    && isInKickZone(attacker.location, attacker.squadName))
                value += 40;
            if (teamByName(target.squadName).getGoalkeeper() == target
                    && isInKickZone(target.location, target.squadName))
                value -= 40;
        }
        if (isComputerTeam(teamByName(attacker.squadName)))
            value += difficulty * 15;
        // Tackles and plain shots by home players are scaled down when the computer plays away: on
        // hard (3) a 70 becomes 70 * 4 / 7 = 40, on easy (-1) it becomes 93.
        if (isComputerTeam(awayTeam) && (action == ACTION_TACKLE || action == ACTION_SHOT) && teamByName(attacker.squadName) == homeTeam)
            value = value * 4 / (4 + difficulty);
        if (value < 0)
            return 0;
        if (value > 100)
            return 100;
        return value;
    }

    /**
     * Shows the chance panel for the square under the cursor. The acting player is the attacker,
     * and an empty square is targeted through dummyPlayer moved onto the cursor. Nothing is drawn
     * unless the cursor is on a square counted in moveCounts, or when no player is acting.
     */
    public void showActionResult(int action) {
        int panelX = (canvas.screenWidth - 53) * 100;
        Player player = playerByIndex(selectedIndex());
        if (player == null) {
            player = dummyPlayer;
            player.location.copyFrom(cursor);
        }
        if (moveCounts[player.location.x][player.location.y] == 0)
            return;
        Player other = playerByIndex(actingIndex());
        if (other == null)
            return;
        int chance = calcChance(other, player, action);
        int panelY;
        if (tileToPixelY(cursor.y) / 100 < canvas.screenHeight / 2)
            panelY = (canvas.screenHeight - 64) * 100;
        else
            panelY = 0;
        drawFrame(panelX / 100, panelY / 100, 50, 40);
        int textY = panelY + 700;
        if (action == ACTION_PASS)
            canvas.drawTextLeft(1, panelX + 400, textY, "Пас");
        if (action == ACTION_HEADER_PASS)
            canvas.drawTextLeft(1, panelX + 400, textY, "Пас головой");
        if (action == ACTION_CROSS)
            canvas.drawTextLeft(1, panelX + 400, textY, "Перевод");
        if (action == ACTION_SHOT)
            canvas.drawTextLeft(1, panelX + 400, textY, "Ударить");
        if (action == ACTION_HEADER_SHOT)
            canvas.drawTextLeft(1, panelX + 400, textY, "Удар головой");
        if (action == ACTION_TACKLE)
            canvas.drawTextLeft(1, panelX + 400, textY, "Перехват");
        canvas.drawTextLeft(1, panelX + 400, textY + 1600, "  " + chance + " %");
    }

    /**
     * The team attacking row 21 (direction 0) is listed first. The side whose turn it is gets the
     * active-team marker, and its name image is shifted right by 5 pixels to make room. Only the
     * last two digits of the goal count are drawn.
     */
    public void drawScore() {
        int x = 400, y;
        if (tileToPixelY(cursor.y) / 100 < canvas.screenHeight / 2)
            y = (canvas.screenHeight - 35) * 100;
        else
            y = 300;
        drawFrame(x / 100, y / 100, 64, 32);
        Team first, second;
        if (homeTeam.playDirection == 0) {
            first = homeTeam;
            second = awayTeam;
        } else {
            first = awayTeam;
            second = homeTeam;
        }
        int row1 = y + 600;
        if (first.name.equals(currentTeam.name)) {
            canvas.drawImageAt(IMG_ACTIVE_TEAM, x + 200, row1 + 200);
            canvas.drawImageAt(first.kit, x + 800, row1);
        } else
            canvas.drawImageAt(first.kit, x + 300, row1);
        // Only two digits of the goal count are drawn.
        if (first.goals >= 10)
            canvas.drawImageAt(IMG_FONT_BASE + first.goals / 10, x + 5000, row1 - 200);
        canvas.drawImageAt(IMG_FONT_BASE + first.goals % 10, x + 5500, row1 - 200);
        int row2 = row1 + 1200;
        if (second.name.equals(currentTeam.name)) {
            canvas.drawImageAt(IMG_ACTIVE_TEAM, x + 200, row2 + 200);
            canvas.drawImageAt(second.kit, x + 800, row2);
        } else
            canvas.drawImageAt(second.kit, x + 300, row2);
        if (second.goals >= 10)
            canvas.drawImageAt(IMG_FONT_BASE + second.goals / 10, x + 5000, row2 - 200);
        canvas.drawImageAt(IMG_FONT_BASE + second.goals % 10, x + 5500, row2 - 200);
    }

    /**
     * Shows timeLeft on the upper line and actionsLeft on the lower one; the turnboard image holds
     * two 6-pixel label strips, shown one per line through the clip.
     */
    void drawClock() {
        int x = (canvas.screenWidth - 48) * 100;
        int y;
        if (tileToPixelY(cursor.y) / 100 < canvas.screenHeight / 2)
            y = (canvas.screenHeight - 35) * 100;
        else
            y = 300;
        drawFrame(x / 100, y / 100, 45, 32);
        canvas.bufferGraphics.setClip(x / 100 + 3, y / 100 + 7, 27, 6);
        canvas.drawImageAt(IMG_TURNBOARD, x + 300, y + 700);
        canvas.bufferGraphics.setClip(x / 100 + 3, y / 100 + 19, 27, 6);
        canvas.drawImageAt(IMG_TURNBOARD, x + 300, y + 1300);
        resetClip();
        int row1 = y + 600;
        if (timeLeft >= 10)
            canvas.drawImageAt(IMG_FONT_BASE + timeLeft / 10, x + 3300, row1 - 200);
        // Negative values are reset to 0 before the units digit is drawn; this changes the field
        // itself, not only the display.
        if (timeLeft < 0)
            timeLeft = 0;
        canvas.drawImageAt(IMG_FONT_BASE + timeLeft % 10, x + 3800, row1 - 200);
        int row2 = row1 + 1200;
        if (actionsLeft >= 10)
            canvas.drawImageAt(IMG_FONT_BASE + actionsLeft / 10, x + 3300, row2 - 200);
        if (actionsLeft < 0)
            actionsLeft = 0;
        canvas.drawImageAt(IMG_FONT_BASE + actionsLeft % 10, x + 3800, row2 - 200);
    }

    /**
     * runtime is assigned at the start of initGame, so this must not be called earlier.
     */
    public void collectGarbage() {
        runtime.gc();
        freeMemory = runtime.freeMemory();
        totalMemory = runtime.totalMemory();
    }

    /**
     * Draws four corner brackets around the cursor square. They are spread apart by a table value
     * from the clock divided by 30, so they pulse in and out.
     */
    private void drawCursorBlink() {
        int radius = trig.abs(trig.getValue((int) (System.currentTimeMillis() / 7 % 360))) / 30;
        int cx = tileToPixelX(cursor.x) / 100, cy = tileToPixelY(cursor.y) / 100;
        int left = cx - radius, top = cy - radius;
        canvas.bufferGraphics.drawLine(left, top, left + 3, top);
        canvas.bufferGraphics.drawLine(left, top, left, top + 3);
        int right = cx + radius, top2 = cy - radius;
        canvas.bufferGraphics.drawLine(right + 12, top2, right + 15, top2);
        canvas.bufferGraphics.drawLine(right + 15, top2, right + 15, top2 + 4);
        int left2 = cx - radius, bottom = cy + radius;
        canvas.bufferGraphics.drawLine(left2, bottom + 12, left2, bottom + 15);
        canvas.bufferGraphics.drawLine(left2 + 0, bottom + 15, left2 + 3, bottom + 15);
        int right2 = cx + radius, bottom2 = cy + radius;
        canvas.bufferGraphics.drawLine(right2 + 15, bottom2 + 12, right2 + 15, bottom2 + 15);
        canvas.bufferGraphics.drawLine(right2 + 12, bottom2 + 15, right2 + 15, bottom2 + 15);
    }

    /**
     * Takes a rectangle in whole pixels and reports whether any part of it can be on screen;
     * drawing code uses it to skip markings outside the view.
     */
    private boolean isOnScreen(int x, int y, int right, int bottom) {
        return right > 0 && bottom > 0 && x <= canvas.screenWidth && y <= canvas.screenHeight;
    }

    /**
     * layers bits: 2 hides the action menu; 0x80 shows the pass menu; 0x100 the intercept prompt;
     * 0x200 hides the info and score panels; 8, 16, 32 and 64 show a chance panel. promptIntercept
     * draws with 258 (0x100 | 2), ball flights with 514 (0x200 | 2) and runInterceptMenu with 66
     * (64 | 2).
     */
    public void drawField(int layers) {
        canvas.ready = true;
        drawPitch();
        drawCursorBlink();
        drawPlayers();
        drawGoalNet(tileToPixelX(6), tileToPixelY(20) + 300, false);
        // The info panel takes priority; the score appears only when the cursor is on an empty
        // square.
        if ((layers & 0x200) == 0 && !drawInfoPanel())
            drawScore();
        // While a set piece is pending, the labels resolveSquare prepared are drawn unchanged;
        // otherwise showActionMenu rebuilds them for the selected player each frame. With no
        // player selected, the clock is shown instead.
        if (selectedPlayer >= 0) {
            if ((layers & ACTION_PASS) == 0 && (layers & ACTION_CROSS) == 0 && (layers & ACTION_SHOT) == 0 && (layers & 0x80) == 0
                    && (layers & 2) == 0) {
                if (!pendingAction)
                    showActionMenu();
                if (pendingAction)
                    drawMenuBox();
            }
        } else {
            drawClock();
        }
        if ((layers & 0x80) != 0)
            showPassMenu();
        if ((layers & 0x100) != 0)
            showInterceptPrompt();
        if ((layers & ACTION_PASS) != 0)
            showActionResult(ACTION_PASS);
        if ((layers & ACTION_CROSS) != 0)
            showActionResult(ACTION_CROSS);
        if ((layers & ACTION_SHOT) != 0)
            showActionResult(ACTION_SHOT);
        if ((layers & ACTION_TACKLE) != 0)
            showActionResult(ACTION_TACKLE);
    }

    /**
     * Only adds squares; squares set by earlier calls stay set until clearGrid(4).
     */
    void markReach(Position from, int radius) {
        Position probe = new Position(0, 0);
        for (int col = 0; col < BOARD_COLS; col++)
            for (int row = 0; row < BOARD_ROWS; row++) {
                probe.set(col, row);
                if (probe.distance(from) <= radius)
                    reachable[col][row] = true;
            }
    }

    /**
     * Adds one to the chosen grid (kind 1 moveCounts, kind 2 markers) on every square flagged in
     * reachable; decreaseMarkers undoes it, which prepareSquares uses to remove the inner circle
     * of a cross.
     */
    void increaseMarkers(int kind) {
        for (int col = 0; col < BOARD_COLS; col++)
            for (int row = 0; row < BOARD_ROWS; row++)
                if (reachable[col][row]) {
                    if (kind == 1)
                        moveCounts[col][row]++;
                    if (kind == 2)
                        markers[col][row]++;
                }
    }

    void decreaseMarkers(int kind) {
        for (int col = 0; col < BOARD_COLS; col++)
            for (int row = 0; row < BOARD_ROWS; row++)
                if (reachable[col][row]) {
                    if (kind == 1)
                        moveCounts[col][row]--;
                    if (kind == 2)
                        markers[col][row]--;
                }
    }

    /**
     * Ring numbers match facing codes: 1 above, 2 right, 3 below and 4 left of a 48-pixel box
     * around the player. The arrow image holds two 12-pixel states; the current facing shows the
     * lower state and blinks off one tick in three of 200 ms.
     */
    void drawFacingRings(int px, int py, int selected) {
        int ox = 0, oy = 0;
        for (int ring = 1; ring < 5; ring++) {
            if (ring == 1) {
                ox = 1800;
                oy = 200;
            }
            if (ring == 2) {
                ox = 3400;
                oy = 1800;
            }
            if (ring == 3) {
                ox = 1800;
                oy = 3400;
            }
            if (ring == 4) {
                ox = 200;
                oy = 1800;
            }
            // The 12 by 12 clip keeps only one arrow state visible at each ring position.
            canvas.bufferGraphics.setClip((px + ox) / 100, (py + oy) / 100, 12, 12);
            if (selected != ring) {
                canvas.drawImageAt(IMG_ORIENTATION, px + ox, py + oy);
            } else if (System.currentTimeMillis() / 200 % 3 != 0) {
                canvas.drawImageAt(IMG_ORIENTATION, px + ox, py + oy - 1200);
            }
        }
        resetClip();
    }

    /**
     * Loops until fire is pressed, setting facing from the direction keys: up 1, right 2, down 3,
     * left 4. The player is blocked while the field is drawn and then drawn alone, so it appears
     * above the rings.
     */
    void chooseFacing(Player player) {
        int done = 0;
        while (done == 0) {
            player.blocked = true;
            drawField(2);
            drawFacingRings(tileToPixelX(player.location.x) - 1600, tileToPixelY(player.location.y) - 1600,
                    player.facing);
            player.blocked = false;
            drawPlayer(player);
            canvas.flush();
            if (consumeKey(5))
                done = 1;
            if (consumeKey(3))
                player.facing = 1;
            if (consumeKey(2))
                player.facing = 2;
            if (consumeKey(4))
                player.facing = 3;
            if (consumeKey(1))
                player.facing = 4;
        }
    }

    /**
     * Counts occupied squares on a straight row or column segment, both ends included, so a mover
     * standing at from counts itself. Diagonal segments return 0.
     */
    int countBlockingSquares(Position from, Position to) {
        int count = 0;
        Position probe = new Position();
        if (from.x != to.x && from.y != to.y)
            return 0;
        if (from.x == to.x) {
            probe.x = from.x;
            int lo, hi;
            if (from.y > to.y) {
                lo = to.y;
                hi = from.y;
            } else {
                lo = from.y;
                hi = to.y;
            }
            for (int row = lo; row <= hi; row++) {
                probe.y = row;
                if (homeTeam.hasPlayerAt(probe) || awayTeam.hasPlayerAt(probe))
                    count++;
            }
        } else {
            probe.y = from.y;
            int lo, hi;
            if (from.x > to.x) {
                lo = to.x;
                hi = from.x;
            } else {
                lo = from.x;
                hi = to.x;
            }
            for (int col = lo; col <= hi; col++) {
                probe.x = col;
                if (homeTeam.hasPlayerAt(probe) || awayTeam.hasPlayerAt(probe))
                    count++;
            }
        }
        return count;
    }

    /**
     * Slides a sprite between two pixel positions in hundredths, taking 1 ms per 4 hundredths: one
     * 16-pixel square (1600) takes 400 ms. Position is a per-mille blend of start and end by
     * elapsed time. Each frame redraws the field with the player blocked and then the moving
     * sprite.
     */
    void animateMove(Player player, int fromX, int fromY, int toX, int toY) {
        long length = (trig.abs(fromX - toX) + trig.abs(fromY - toY)) / 4;
        if (length == 0)
            return;
        if (fromX > toX)
            player.facing = 4;
        if (fromX < toX)
            player.facing = 2;
        // The vertical checks come last, so a diagonal move faces up or down.
        if (fromY > toY)
            player.facing = 1;
        if (fromY < toY)
            player.facing = 3;
        long startMillis = System.currentTimeMillis(), nowMillis;
        do {
            nowMillis = System.currentTimeMillis();
            // The weight (elapsed * 1000 / length) runs from 0 to 1000; after the last frame it
            // can pass 1000, which puts the sprite slightly past the end point.
            int stepX = (int) ((fromX * (1000 - (nowMillis - startMillis) * 1000 / length)
                    + toX * ((nowMillis - startMillis) * 1000 / length)) / 1000);
            int stepY = (int) ((fromY * (1000 - (nowMillis - startMillis) * 1000 / length)
                    + toY * ((nowMillis - startMillis) * 1000 / length)) / 1000);
            animateScroll();
            player.blocked = true;
            if (canvas.ready)
                drawField(2);
            player.blocked = false;
            drawPlayerSprite(player, stepX, stepY, 100, 50);
            canvas.flush();
        } while (nowMillis - startMillis < length);
    }

    /**
     * Moves along an L-shaped path: one straight leg, then the other. It picks the corner whose
     * two legs cross fewer occupied squares; on a tie it moves along the column first, then along
     * the row.
     */
    void animatePath(Player player, Position target) {
        Position from = player.location;
        Position mid = new Position();
        mid.x = target.x;
        mid.y = from.y;
        int costA = countBlockingSquares(from, mid) + countBlockingSquares(mid, target);
        mid.x = from.x;
        mid.y = target.y;
        if (costA < countBlockingSquares(from, mid) + countBlockingSquares(mid, target)) {
            mid.x = target.x;
            mid.y = from.y;
        } else {
            mid.x = from.x;
            mid.y = target.y;
        }
        animateMove(player, tileToPixelX(from.x), tileToPixelY(from.y) - 800, tileToPixelX(mid.x),
                tileToPixelY(mid.y) - 800);
        animateMove(player, tileToPixelX(mid.x), tileToPixelY(mid.y) - 800, tileToPixelX(target.x),
                tileToPixelY(target.y) - 800);
    }

    /**
     * Clears the outer ring of squares, leaving columns 1 to 13 and rows 1 to 20 as the only
     * targets.
     */
    void clearBorderFlags() {
        for (int col = 0; col < BOARD_COLS; col++) {
            reachable[col][0] = false;
            reachable[col][21] = false;
        }
        for (int row = 0; row < BOARD_ROWS; row++) {
            reachable[0][row] = false;
            reachable[14][row] = false;
        }
    }

    /**
     * Moves the cursor and scrolls only if it left the view, snapping it to the nearest edge
     * column or row. Width 176 shows 11 columns; cursor 13 with offsetX 0 gives offsetX = -14 * 16
     * + 176 = -48, so column 13 becomes the last full tile.
     */
    void centerOn(Position target) {
        cursor.copyFrom(target);
        if (cursor.x + offsetX / TILE_SIZE < 0)
            offsetX = -cursor.x * TILE_SIZE;
        if (cursor.x + offsetX / TILE_SIZE >= canvas.screenWidth / TILE_SIZE)
            offsetX = (-cursor.x - 1) * TILE_SIZE + canvas.screenWidth;
        if (cursor.y + offsetY / TILE_SIZE < 0)
            offsetY = -cursor.y * TILE_SIZE;
        if (cursor.y + offsetY / TILE_SIZE >= canvas.screenHeight / TILE_SIZE)
            offsetY = (-cursor.y - 1) * TILE_SIZE + canvas.screenHeight;
    }

    void showInterceptPrompt() {
        menuLabels[0] = "Перехват";
        menuLabels[1] = "Игнор";
        menuCount = 2;
        drawMenuBox();
    }

    /**
     * Picks up the ball only when it lies loose on this player's square; returns whether it did.
     */
    boolean claimLooseBall(Player player) {
        if (ballLoose && ballPos.sameAs(player.location)) {
            player.hasBall = true;
            ballLoose = false;
            return true;
        }
        return false;
    }

    /**
     * Runs the interactive move: marks squares within range (range - 1 when carrying the ball),
     * removes occupied and border squares, then waits for fire on a blue square or back. The grids
     * must be empty on entry, because markReach only adds.
     */
    void runMove() throws TacticsException {
        Player player = playerByIndex(selectedPlayer);
        int done = 0;
        if (player.hasBall)
            markReach(player.location, player.range - 1);
        else
            markReach(player.location, player.range);
        // Occupied squares are removed before the mover's own square is added back, so confirming
        // on the own square is accepted: the player only turns, and the move still costs an
        // action.
        for (int idx = 0; idx < homeTeam.size; idx++)
            reachable[homeTeam.players[idx].location.x][homeTeam.players[idx].location.y] = false;
        for (int idx = 0; idx < awayTeam.size; idx++)
            reachable[awayTeam.players[idx].location.x][awayTeam.players[idx].location.y] = false;
        clearBorderFlags();
        reachable[player.location.x][player.location.y] = true;
        increaseMarkers(1);
        while (done == 0) {
            player.acting = true;
            animateScroll();
            if (!scrolling)
                moveCursor(0);
            drawField(2);
            canvas.flush();
            // Grids are cleared before the walk so the blue squares disappear while the sprite
            // moves.
            if (consumeKey(5) && moveCounts[cursor.x][cursor.y] > 0) {
                clearGrid(7);
                player.acting = false;
                animatePath(player, cursor);
                player.location.copyFrom(cursor);
                claimLooseBall(player);
                chooseFacing(player);
                // Ending next to an opponent who has the ball opens the tackle prompt immediately;
                // otherwise the player is deselected and the view follows the player.
                if (isMarked(player)) {
                    promptIntercept(player);
                } else {
                    selectedPlayer = -1;
                    centerOn(player.location);
                }
                actionsLeft--;
                player.moved = true;
                done = 1;
            }
            // Back leaves without spending an action; the grids are still cleared below.
            if (consumeKey(6))
                done = 1;
        }
        clearGrid(7);
        player.acting = false;
    }

    /**
     * Returns the turn from the player's facing toward target: 1 ahead, 2 or 4 to the sides, 3
     * behind. Ties between |dx| and |dy| count as horizontal. A player facing up (1) with the
     * target to the right (dir 2) gives 2 - 1 + 1 = 2; with the target below (dir 3) it gives 3.
     */
    int getFacing(Player player, Position target) {
        int dx = player.location.x - target.x;
        int dy = player.location.y - target.y;
        int dir;
        if (trig.abs(dx) >= trig.abs(dy)) {
            if (dx < 0)
                dir = 2;
            else
                dir = 4;
        } else if (dy <= 0) {
            dir = 3;
        } else {
            dir = 1;
        }
        int turn = dir - player.facing + 1;
        if (turn <= 0)
            turn += 4;
        return turn;
    }

    /**
     * Returns 0 to 99 from the clock's milliseconds; callers succeed when chance > roll, so a
     * chance of 100 always succeeds and 0 never does.
     */
    int rollPercent() {
        return (int) (System.currentTimeMillis() % 100);
    }

    /**
     * Integer power by repeated multiplication; an exponent of 0 returns 1.
     */
    long pow(int base, int exp) {
        long result = 1L;
        for (int k = 0; k < exp; k++)
            result *= base;
        return result;
    }

    /**
     * Moves the ball with a quartic ease-out over one second. The remaining gap is delta * (1000 -
     * t)^4 / 10^12, computed as (delta / 1000) * ((1000 - t)^4 / 10^9). At t = 500 the second
     * factor is 62, so only about 6 percent of the distance remains.
     */
    void animateKick(Player player, Position target) {
        int seconds = 1;
        int fromX = tileToPixelX(player.location.x) + 800;
        int fromY = tileToPixelY(player.location.y) + 800;
        int toX = tileToPixelX(target.x) + 800;
        int toY = tileToPixelY(target.y) + 800;
        long dxTotal = toX - fromX;
        long dyTotal = toY - fromY;
        long intervalX, intervalY;
        // seconds is 1, so pow(seconds, 4) is 1 and the interval equals the full distance.
        if (dxTotal != 0)
            intervalX = dxTotal / pow(seconds, 4);
        else
            intervalX = 0L;
        if (dyTotal != 0)
            intervalY = dyTotal / pow(seconds, 4);
        else
            intervalY = 0L;
        long startMillis = System.currentTimeMillis();
        for (int t = 0; t < seconds * 1000; t = (int) (System.currentTimeMillis() - startMillis)) {
            int curX = toX - (int) (intervalX / 1000 * (pow(seconds * 1000 - t, 4) / 1000000000));
            int curY = toY - (int) (intervalY / 1000 * (pow(seconds * 1000 - t, 4) / 1000000000));
            animateScroll();
            player.kicking = true;
            drawField(2);
            player.kicking = false;
            drawClippedSprite(IMG_BALL, curX, curY, (int) (System.currentTimeMillis() / 250 % 5), 8);
            canvas.flush();
        }
    }

    /**
     * Reports a player only if the square under the pixel is on the traced line (markers set), so
     * animateCross reacts only to players on its path. Points outside the board give null.
     */
    Player playerAtPixel(int px, int py) {
        Position square = new Position();
        square.set(toTileX(px), toTileY(py));
        if (square.x >= 0 && square.y >= 0 && square.x < 15 && square.y < 22) {
            if (markers[square.x][square.y] > 0)
                return playerByIndex(playerAt(square));
            return null;
        }
        return null;
    }

    /**
     * Selects the player under the cursor (tryHeaderIntercept has just centred on it) and runs a
     * header pass. The grids are cleared first because runAction builds new ones.
     */
    boolean attemptHeaderPass(Player player) throws TacticsException {
        selectedPlayer = selectedIndex();
        clearGrid(7);
        return runAction(ACTION_HEADER_PASS);
    }

    /**
     * Waits until fire confirms intercept or ignore. Intercept runs the tackle and spends an
     * action. The player stays selected only if the tackle produced a set piece (pendingAction).
     */
    void promptIntercept(Player player) throws TacticsException {
        int done = 0;
        menuIndex = 0;
        while (done == 0) {
            moveMenuCursor();
            drawField(258);
            canvas.flush();
            if (consumeKey(5)) {
                if (menuLabels[menuIndex].equals("Перехват")) {
                    runInterceptMenu(true);
                    done = 1;
                }
                if (menuLabels[menuIndex].equals("Игнор"))
                    done = 1;
                menuIndex = 0;
                if (!pendingAction)
                    selectedPlayer = -1;
            }
        }
    }

    boolean attemptHeaderShot(Player player) throws TacticsException {
        selectedPlayer = selectedIndex();
        clearGrid(7);
        return runAction(ACTION_HEADER_SHOT);
    }

    /**
     * True only for away players in a game against the computer.
     */
    boolean isComputerPlayer(Player player) {
        if (vsComputer)
            for (int idx = 0; idx < awayTeam.size; idx++)
                if (player.equals(awayTeam.players[idx]))
                    return true;
        return false;
    }

    /**
     * Gives a human-controlled player on the cross path a chance of pace * 10 percent to head the
     * ball: pace 6 succeeds on a roll below 60. The menu then offers header pass, header shot or
     * ignore. Returns true when a header was played, which ends the cross.
     */
    boolean tryHeaderIntercept(Player player) throws TacticsException {
        int done = 0;
        player.interceptable = false;
        menuIndex = 0;
        // Computer players never head a cross; interceptable is cleared first so the same player
        // is not asked again during this flight.
        if (isComputerPlayer(player))
            return false;
        if (rollPercent() < player.pace * 10) {
            showMessage("Перехват головой", 1200);
            centerOn(player.location);
            while (done == 0) {
                moveMenuCursor();
                drawField(130);
                drawFlyingBall();
                resetClip();
                canvas.flush();
                if (consumeKey(5)) {
                    // If the header action is cancelled with back, runAction returns false and the
                    // menu loops again.
                    if (menuLabels[menuIndex].equals("Пас") && attemptHeaderPass(player))
                        return true;
                    if (menuLabels[menuIndex].equals("Удар") && attemptHeaderShot(player))
                        return true;
                    if (menuLabels[menuIndex].equals("Игнор"))
                        return false;
                }
            }
            return true;
        }
        return false;
    }

    /**
     * Moves the ball in a straight line for one second while ballOffset lifts it in an arc. The
     * table index runs from 90 at t = 0 through 180 at t = 500 to 270. Returns false if a header
     * was taken, true if the ball reached target.
     */
    boolean animateCross(Player player, Position target) throws TacticsException {
        int seconds = 1;
        int fromX = tileToPixelX(player.location.x) + 800;
        int fromY = tileToPixelY(player.location.y) + 800;
        int toX = tileToPixelX(target.x) + 800;
        int toY = tileToPixelY(target.y) + 800;
        long dxTotal = toX - fromX;
        long dyTotal = toY - fromY;
        long intervalX, intervalY;
        if (dxTotal != 0)
            intervalX = dxTotal / seconds;
        else
            intervalX = 0L;
        if (dyTotal != 0)
            intervalY = dyTotal / seconds;
        else
            intervalY = 0L;
        long startMillis = System.currentTimeMillis();
        for (int t = 0; t < seconds * 1000; t = (int) (System.currentTimeMillis() - startMillis)) {
            // The lift scales with 5 times the distance in squares, so longer crosses arc higher.
            ballOffset = trig.getValue(t / seconds * 18 / 100 + 90) * 5 * target.distance(player.location);
            animX = fromX + (int) (intervalX * t / 1000) - offsetX * 100;
            animY = fromY + (int) (intervalY * t / 1000) - offsetY * 100;
            animateScroll();
            player.kicking = true;
            drawField(514);
            player.kicking = false;
            drawFlyingBall();
            canvas.flush();
            // The ball's board position is tested each frame; a player flagged interceptable by
            // traceSquare on that square may head it.
            Player receiver = playerAtPixel(animX + offsetX * 100, animY + offsetY * 100);
            if (receiver != null && receiver.interceptable) {
                long elapsed = t;
                if (tryHeaderIntercept(receiver))
                    return false;
                // The start time is shifted so the flight resumes at the same t after the time
                // spent in the header menu.
                startMillis = System.currentTimeMillis() - elapsed;
            }
        }
        return true;
    }

    /**
     * Flags an opponent of teamName on the given square as marked, which costs 10 points per
     * marked player in calcChance. Squares off the board simply find no player.
     */
    void flagOpponentAt(int col, int row, String teamName) {
        Player target = playerByIndex(playerAt(col, row));
        if (target != null && !target.squadName.equals(teamName))
            target.marked = true;
    }

    void flagOpponentsAround(Position square, String teamName) {
        flagOpponentAt(square.x - 1, square.y, teamName);
        flagOpponentAt(square.x + 1, square.y, teamName);
        flagOpponentAt(square.x, square.y - 1, teamName);
        flagOpponentAt(square.x, square.y + 1, teamName);
    }

    /**
     * Handles one square of a traced line and returns false to stop the line there. Off-board
     * squares stop it. A plain pass stops at the first opponent. A cross stops at an opponent
     * within 15 percent of either end, and any player between 15 and 40 or 60 and 85 percent along
     * it becomes interceptable. Other kinds only mark squares.
     */
    boolean traceSquare(int col, int row, int kind, Position from, Position to, String teamName) {
        Position probe = new Position(col, row);
        if (col >= 0 && col <= 14 && row >= 0 && row <= 21) {
            // A zero-length line marks its only square and continues.
            if (from.distance(to) == 0) {
                markers[col][row] = 1;
                return true;
            }
            Player occupant = playerByIndex(playerAt(col, row));
            // progress is the percentage of the way along. traceLine may swap the ends, but the
            // bands are symmetric, so the result is the same. On a 10-square cross, an opponent 1
            // square out (10) blocks it and a player 3 out (30) can head it.
            int progress = from.distance(probe) * 100 / from.distance(to);
            if (occupant != null) {
                if (kind == ACTION_CROSS && (progress > 15 && progress < 40 || progress > 60 && progress < 85))
                    occupant.interceptable = true;
                if (!occupant.squadName.equals(teamName)) {
                    if (kind == ACTION_PASS) {
                        occupant.blocking = true;
                        return false;
                    }
                    if (kind == ACTION_CROSS && (progress <= 15 || progress >= 85)) {
                        occupant.blocking = true;
                        return false;
                    }
                }
            }
            markers[col][row] = 1;
            return true;
        }
        return false;
    }

    /**
     * A kick zone is columns 4 to 10 within four rows of the team's own goal line: rows 18 to 21
     * for direction 1 and rows 0 to 3 for direction 0.
     */
    boolean isInKickZone(Position square, String teamName) {
        Team team = teamByName(teamName);
        if (team.playDirection == 1 && square.y < 18)
            return false;
        if (team.playDirection == 0 && square.y > 3)
            return false;
        if (square.x >= 4 && square.x <= 10)
            return true;
        return false;
    }

    /**
     * Adds to pressure the weight of each defender on this square of a shot line (stamina * 2) or
     * on one of its four neighbours (stamina). A keeper inside its own kick zone counts double, so
     * a keeper with stamina 8 on the line adds 32.
     */
    void addPressure(int col, int row, Player shooter) {
        Team opp = opponentTeam(shooter.squadName);
        int total = 0;
        Position probe = new Position(col, row);
        for (int k = 0; k < opp.size; k++) {
            Player defender = opp.players[k];
            int weight;
            if (defender.role == 1 && isInKickZone(defender.location, defender.squadName))
                weight = 2;
            else
                weight = 1;
            probe.set(col, row);
            if (defender.location.sameAs(probe))
                total += defender.stamina * 2 * weight;
            probe.set(col - 1, row);
            if (defender.location.sameAs(probe))
                total += defender.stamina * weight;
            probe.set(col + 1, row);
            if (defender.location.sameAs(probe))
                total += defender.stamina * weight;
            probe.set(col, row - 1);
            if (defender.location.sameAs(probe))
                total += defender.stamina * weight;
            probe.set(col, row + 1);
            if (defender.location.sameAs(probe))
                total += defender.stamina * weight;
        }
        pressure += total;
    }

    // flag 0x800 adds pressure along the line, flag 0x400 stores the blocked square into target
    void traceLine(Player player, Position target, int kind, int lineFlags) {
        // Walks a line from the player's square to target, one step on the longer axis and a
        // per-mille slope on the other, rounded half away from zero. From (2,5) to (7,7) the slope
        // is 400 and the rows are 5, 5, 6, 6, 7, 7. The walk always starts at the player's end,
        // even when the ends are swapped.
        int reversed = 0;
        Position from = new Position(player.location);
        Position to = new Position(target);
        // The start square is marked before the zero-length return, so the player's own square is
        // always on the line.
        markers[from.x][from.y] = 1;
        int dx = trig.abs(from.x - to.x);
        int dy = trig.abs(from.y - to.y);
        if (dx == 0 && dy == 0)
            return;
        if (dx > dy) {
            // Division by to.x - from.x is safe here because dx > dy >= 0 means the columns
            // differ.
            int slope = (to.y - from.y) * 1000 / (to.x - from.x);
            if (from.x > to.x) {
                from.swap(to);
                reversed = 1;
            }
            int round;
            // ±500 makes the integer division by 1000 round to the nearest square instead of
            // truncating.
            if (from.y > to.y)
                round = -500;
            else
                round = 500;
            if (reversed == 0) {
                for (int s = 0; s <= dx; s++) {
                    int col = s + from.x;
                    int row = (slope * s + round) / 1000 + from.y;
                    if ((lineFlags & 0x800) != 0) {
                        addPressure(col, row, player);
                    } else if (!traceSquare(col, row, kind, from, to, player.squadName)) {
                        // With flag 0x400 the blocking square is written back into the caller's
                        // target, so a failed pass ends at the first defender on its path.
                        if ((lineFlags & 0x400) != 0)
                            target.set(col, row);
                        return;
                    }
                }
            } else {
                // When the ends were swapped, the loop counts down from dx so the walk still
                // starts at the player's square.
                for (int s = dx; s >= 0; s--) {
                    int col = s + from.x;
                    int row = (slope * s + round) / 1000 + from.y;
                    if ((lineFlags & 0x800) != 0) {
                        addPressure(col, row, player);
                    } else if (!traceSquare(col, row, kind, from, to, player.squadName)) {
                        if ((lineFlags & 0x400) != 0)
                            target.set(col, row);
                        return;
                    }
                }
            }
        } else {
            int slope = (to.x - from.x) * 1000 / (to.y - from.y);
            if (from.y > to.y) {
                from.swap(to);
                reversed = 1;
            }
            int round;
            if (from.x > to.x)
                round = -500;
            else
                round = 500;
            if (reversed == 0) {
                for (int s = 0; s <= dy; s++) {
                    int col = (slope * s + round) / 1000 + from.x;
                    int row = s + from.y;
                    if ((lineFlags & 0x800) != 0) {
                        addPressure(col, row, player);
                    } else if (!traceSquare(col, row, kind, from, to, player.squadName)) {
                        if ((lineFlags & 0x400) != 0)
                            target.set(col, row);
                        return;
                    }
                }
            } else {
                for (int s = dy; s >= 0; s--) {
                    int col = (slope * s + round) / 1000 + from.x;
                    int row = s + from.y;
                    if ((lineFlags & 0x800) != 0) {
                        addPressure(col, row, player);
                    } else if (!traceSquare(col, row, kind, from, to, player.squadName)) {
                        if ((lineFlags & 0x400) != 0)
                            target.set(col, row);
                        return;
                    }
                }
            }
        }
    }

    /**
     * Turns a clock roll into an offset of -99 to 99 squares, clamped to ±range and scaled by
     * scale / 200, plus one in its own direction so a nonzero roll moves at least one square.
     * Range 30, scale 6 and roll 80 give 61, clamped to 30, then 30 * 6 / 200 + 1 = 1.
     */
    int randomOffset(int range, int scale) {
        int sign = 0;
        int off = rollPercent() * 2 - 99;
        if (off < -range)
            off = -range;
        if (off > range)
            off = range;
        if (off < 0)
            sign = -1;
        if (off > 0)
            sign = 1;
        return off * scale / 200 + sign;
    }

    /**
     * Forces a square back onto the 15 by 22 board.
     */
    void clampSquare(Position square) {
        if (square.x < 0)
            square.x = 0;
        if (square.x >= 15)
            square.x = 14;
        if (square.y < 0)
            square.y = 0;
        if (square.y >= 22)
            square.y = 21;
    }

    /**
     * Scatters a missed pass or cross: a roll below 40 moves only the column, 40 to 80 only the
     * row, above 80 both. range is the margin of failure and the scale is the pass length, so bad
     * misses on long passes stray furthest. The result is kept on the board.
     */
    Position nudgeSquare(int range, Position from, Position to) {
        Position result = new Position(to);
        int roll = rollPercent();
        int dist = result.distance(from);
        if (roll < 40 || roll > 80) {
            int off = randomOffset(range, dist);
            result.x += off;
        }
        if (roll >= 40) {
            int off = randomOffset(range, dist);
            result.y += off;
        }
        clampSquare(result);
        return result;
    }

    /**
     * A missed shot drifts one column away from the centre column 7; a shot at column 7 goes two
     * columns right. The row is kept, so the ball stays on the goal line.
     */
    Position missedShotSquare(Position square) {
        Position result = new Position(square);
        if (result.x < 15 / 2)
            result.x--;
        if (result.x > 15 / 2)
            result.x++;
        if (result.x == 15 / 2)
            result.x += 2;
        return result;
    }

    void resetPlayers() {
        homeTeam.resetPlayers();
        awayTeam.resetPlayers();
    }

    /**
     * Clears all three grids and each player's per-action flags at the end of an action.
     */
    void endAction() {
        clearGrid(7);
        resetPlayers();
    }

    /**
     * Columns 6 to 8 on rows 0 and 21 are the goal mouths. Row 0 is attacked by the direction 1
     * team and row 21 by the direction 0 team, so the ball there scores for that team; any other
     * square returns null.
     */
    Team scoringTeamAt(Position square) {
        if (square.x >= 6 && square.x <= 8) {
            if (square.y == 0) {
                if (homeTeam.playDirection == 0)
                    return awayTeam;
                return homeTeam;
            }
            if (square.y == 21) {
                if (homeTeam.playDirection == 1)
                    return awayTeam;
                return homeTeam;
            }
            return null;
        }
        return null;
    }

    /**
     * Leaves the ball with whoever stands on the square, or loose on it.
     */
    void tagSquare(Position square) {
        ballPos.copyFrom(square);
        Player target = playerByIndex(playerAt(square));
        if (target == null)
            ballLoose = true;
        else
            target.hasBall = true;
    }

    /**
     * Continues the ball from where the cross was headed (animX and animY) for one second, keeping
     * the height reached (baseOffset) while the table index runs from 135 to 270. It draws the
     * ball only; tagSquare afterwards hands the ball over.
     */
    void animateHeaderPass(Player player, Position target) throws TacticsException {
        int seconds = 1;
        Player receiver = null;
        int fromX = tileToPixelX(player.location.x) + 800;
        int fromY = tileToPixelY(player.location.y) + 800;
        int toX = tileToPixelX(target.x) + 800;
        int toY = tileToPixelY(target.y) + 800;
        long dxTotal = toX - fromX;
        long dyTotal = toY - fromY;
        long intervalX, intervalY;
        if (dxTotal != 0)
            intervalX = dxTotal / seconds;
        else
            intervalX = 0L;
        if (dyTotal != 0)
            intervalY = dyTotal / seconds;
        else
            intervalY = 0L;
        long startMillis = System.currentTimeMillis();
        int startX = animX + offsetX * 100;
        int startY = animY + offsetY * 100;
        int baseOffset = ballOffset + 353 * target.distance(player.location);
        for (int t = 0; t < seconds * 1000; t = (int) (System.currentTimeMillis() - startMillis)) {
            ballOffset = trig.getValue(t / seconds * 135 / 1000 + 135) * 5 * target.distance(player.location)
                    + baseOffset;
            animX = startX + (int) (intervalX * t / 1000) - offsetX * 100;
            animY = startY + (int) (intervalY * t / 1000) - offsetY * 100;
            animateScroll();
            drawField(514);
            drawFlyingBall();
            canvas.flush();
            if (receiver != null && receiver.interceptable) {
                long elapsed = t;
                if (tryHeaderIntercept(receiver))
                    return;
                startMillis = System.currentTimeMillis() - elapsed;
            }
        }
    }

    /**
     * Flies the ball past the goal line by as many rows as the target lies inside it: row 2
     * becomes -2 and row 19 becomes 23, while goal squares on rows 0 and 21 stay put. This changes
     * the caller's target. The first keeper passed inside its own kick zone gets one save attempt.
     */
    void animateShot(Player player, Position target) {
        int seconds = 1;
        int saveTried = 0;
        Position probe = new Position();
        int rise;
        if (target.y < 11) {
            int over = trig.abs(target.y);
            target.y = -over;
            rise = over * 10;
        } else {
            int over = trig.abs(21 - target.y);
            target.y = 21 + over;
            rise = over * 10;
        }
        int fromX = tileToPixelX(player.location.x) + 800;
        int fromY = tileToPixelY(player.location.y) + 800;
        int toX = tileToPixelX(target.x) + 800;
        int toY = tileToPixelY(target.y) + 800;
        long dxTotal = toX - fromX;
        long dyTotal = toY - fromY;
        long intervalX, intervalY;
        if (dxTotal != 0)
            intervalX = dxTotal / seconds;
        else
            intervalX = 0L;
        if (dyTotal != 0)
            intervalY = dyTotal / seconds;
        else
            intervalY = 0L;
        long startMillis = System.currentTimeMillis();
        for (int t = 0; t < seconds * 1000; t = (int) (System.currentTimeMillis() - startMillis)) {
            ballOffset = trig.getValue(t / seconds * 18 / 100 + 90) * 2 * target.distance(player.location)
                    + rise * t / (seconds * 10);
            animX = fromX + (int) (intervalX * t / 1000) - offsetX * 100;
            animY = fromY + (int) (intervalY * t / 1000) - offsetY * 100;
            animateScroll();
            player.kicking = true;
            drawField(514);
            player.kicking = false;
            drawFlyingBall();
            canvas.flush();
            probe.set(toTileX(animX + offsetX * 100), toTileY(animY + offsetY * 100));
            Player keeper = playerByIndex(playerAt(probe));
            // Role 1 is the role drawPlayerSprite marks with the goalkeeper image; saveTried
            // limits each shot to one save roll.
            if (keeper != null && saveTried == 0 && keeper.role == 1
                    && isInKickZone(keeper.location, keeper.squadName)) {
                saveTried = 1;
                int saveChance;
                try {
                    // Save chance is keeper stamina * 10 divided by the keeper's distance from the
                    // shooter: stamina 8 at 4 squares gives 20 percent. Distance 0 throws on the
                    // division and falls back to the undivided value.
                    saveChance = keeper.stamina * 10 / probe.distance(player.location);
                } catch (Exception e) {
                    saveChance = keeper.stamina * 10;
                }
                if (saveChance > rollPercent()) {
                    showMessage("Удар блокирован", 1200);
                    // A save overwrites the caller's target with the keeper's square, so tagSquare
                    // gives the keeper the ball and scoringTeamAt finds no goal.
                    target.set(probe.x, probe.y);
                    return;
                }
            }
        }
    }

    /**
     * Like animateHeaderPass but toward the goal, with the same mirroring of the target row as
     * animateShot and no save check.
     */
    void animateHeaderShot(Player player, Position target) {
        int seconds = 1;
        if (target.y < 11) {
            int over = trig.abs(target.y);
            target.y = -over;
        } else {
            int over = trig.abs(21 - target.y);
            target.y = 21 + over;
        }
        int fromX = tileToPixelX(player.location.x) + 800;
        int fromY = tileToPixelY(player.location.y) + 800;
        int toX = tileToPixelX(target.x) + 800;
        int toY = tileToPixelY(target.y) + 800;
        long dxTotal = toX - fromX;
        long dyTotal = toY - fromY;
        long intervalX, intervalY;
        if (dxTotal != 0)
            intervalX = dxTotal / seconds;
        else
            intervalX = 0L;
        if (dyTotal != 0)
            intervalY = dyTotal / seconds;
        else
            intervalY = 0L;
        long startMillis = System.currentTimeMillis();
        int startX = animX + offsetX * 100;
        int startY = animY + offsetY * 100;
        int baseOffset = ballOffset + 353 * target.distance(player.location);
        for (int t = 0; t < seconds * 1000; t = (int) (System.currentTimeMillis() - startMillis)) {
            ballOffset = trig.getValue(t / seconds * 135 / 1000 + 135) * 5 * target.distance(player.location)
                    + baseOffset;
            animX = startX + (int) (intervalX * t / 1000) - offsetX * 100;
            animY = startY + (int) (intervalY * t / 1000) - offsetY * 100;
            animateScroll();
            player.kicking = true;
            drawField(514);
            player.kicking = false;
            drawFlyingBall();
            canvas.flush();
        }
    }

    /**
     * True if any of the three goal-mouth squares (columns 6 to 8) on the opponent's goal line is
     * within range. The goal is row 0 unless the opponent has direction 1, in which case it is row
     * 21. From (7,4) with range 4, square (7,0) qualifies.
     */
    boolean canShoot(Player player, int range) {
        Position goal = new Position(7, 0);
        if (opponentTeam(player.squadName).playDirection == 1)
            goal.y = 21;
        if (player.location.distance(goal) <= range)
            return true;
        goal.x = 6;
        if (player.location.distance(goal) <= range)
            return true;
        goal.x = 8;
        if (player.location.distance(goal) <= range)
            return true;
        return false;
    }

    /**
     * Flags in reachable the goal-mouth squares that canShoot would accept, so shots can only aim
     * there.
     */
    void markGoalSquares(Player player, int range) {
        Position goal = new Position(7, 0);
        if (opponentTeam(player.squadName).playDirection == 1)
            goal.y = 21;
        if (player.location.distance(goal) <= range)
            reachable[goal.x][goal.y] = true;
        goal.x = 6;
        if (player.location.distance(goal) <= range)
            reachable[goal.x][goal.y] = true;
        goal.x = 8;
        if (player.location.distance(goal) <= range)
            reachable[goal.x][goal.y] = true;
    }

    void prepareTeams() {
        homeTeam.resetForPenalty();
        awayTeam.resetForPenalty();
    }

    /**
     * Moves every player but the two given out of the penalty end: rows 0 to 3 go to the first
     * free row of 4, 5, 6, and rows 18 to 21 go to 17, 16, 15, keeping the column. A player with
     * no free square stays where it is.
     */
    void clearPenaltyArea(int side, Team team, Player keepA, Player keepB) {
        Position tmp = new Position();
        for (int k = 0; k < team.size; k++) {
            int placed = 0;
            if (team.players[k] != keepA && team.players[k] != keepB) {
                Position sq = team.players[k].location;
                if (side == 0 && sq.y < 4) {
                    for (int j = 0; j < 3 && placed == 0; j++) {
                        tmp.set(sq.x, j + 4);
                        Player occupant = playerByIndex(playerAt(tmp));
                        if (occupant == null || occupant == keepA || occupant == keepB) {
                            sq.copyFrom(tmp);
                            placed = 1;
                        }
                    }
                }
                if (side == 1 && sq.y > 17) {
                    for (int j = 0; j < 3 && placed == 0; j++) {
                        tmp.set(sq.x, 17 - j);
                        Player occupant = playerByIndex(playerAt(tmp));
                        if (occupant == null || occupant == keepA || occupant == keepB) {
                            sq.copyFrom(tmp);
                            placed = 1;
                        }
                    }
                }
            }
        }
    }

    /**
     * Applies the same clearing to both teams, since attackers and defenders alike must leave the
     * area for a penalty.
     */
    void clearPenaltyArea(int side, Player keepA, Player keepB) {
        clearPenaltyArea(side, homeTeam, keepA, keepB);
        clearPenaltyArea(side, awayTeam, keepA, keepB);
    }

    /**
     * Moves each outfield player closer than radius to from onto the nearest free square further
     * away. Goalkeepers (role 1) are put back on their goal line instead: (7,1) for direction 0,
     * (7,20) for direction 1. except, normally the taker, is not moved.
     */
    void pushAway(Position from, int radius, Player except, Team team) {
        Position saved = new Position();
        for (int k = 0; k < team.size; k++) {
            if (team.players[k] != except) {
                int role = team.players[k].role;
                if (role != 1) {
                    Position sq = team.players[k].location;
                    saved.copyFrom(sq);
                    if (sq.distance(from) < radius)
                        sq.copyFrom(findFreeSquare(saved.x, saved.y, from, radius));
                } else if (team.playDirection == 0) {
                    team.players[k].location.set(7, 1);
                } else {
                    team.players[k].location.set(7, 20);
                }
            }
        }
    }

    void pushAwayAll(Position from, int radius, Player except) {
        pushAway(from, radius, except, homeTeam);
        pushAway(from, radius, except, awayTeam);
    }

    /**
     * If no teammate of target stands within markDistance, the nearest one is moved toward target.
     * dummyPlayer gets that teammate's square and a range of the gap minus markDistance, and
     * findNearestFree uses it for its reach test. A gap of 6 with distance 2 gives range 4; the
     * teammate's formation square breaks ties.
     */
    void assignMarker(Team team, Player target) {
        Player nearest = null;
        for (int k = 0; k < team.size; k++) {
            Player other = team.players[k];
            if (other != target && target.location.distance(other.location) <= markDistance)
                return;
        }
        int bestDist = 1000;
        for (int k = 0; k < team.size; k++) {
            Player other = team.players[k];
            if (other != target) {
                int dist = target.location.distance(other.location);
                if (dist < bestDist) {
                    bestDist = dist;
                    nearest = other;
                }
            }
        }
        // The search assumes the team has a player other than target, so nearest is found.
        dummyPlayer.range = target.location.distance(nearest.location) - markDistance;
        dummyPlayer.location.copyFrom(nearest.location);
        nearest.location.copyFrom(findNearestFree(target.location, dummyPlayer, team.formationSquareOf(nearest)));
    }

    /**
     * Builds a defensive wall for the side facing the free kick. Shot lines are traced from the
     * taker to every goal square within skill. Every empty square at exactly markDistance from the
     * taker that a line crosses then receives the defender nearest the far goal row. Finally the
     * keeper goes back on its line.
     */
    void setupFreeKick(Player taker) {
        Team team = opponentTeam(taker.squadName);
        Position probe = new Position();
        Position wallSquare = new Position();
        Position goal = new Position();
        clearGrid(1);
        clearGrid(4);
        markGoalSquares(taker, taker.getSkill());
        // The keeper covers the post nearer the taker: column 6, 7 or 8 by the taker's side.
        goal.x = 7;
        if (taker.location.x < 7)
            goal.x--;
        if (taker.location.x > 7)
            goal.x++;
        if (team.playDirection == 1)
            goal.y = 21;
        else
            goal.y = 0;
        // The keeper is parked off the board during the search so no wall square is taken by it.
        Player keeper = team.getGoalkeeper();
        keeper.location.set(-100, -100);
        probe.x = 0;
        while (probe.x < 15) {
            probe.y = 0;
            if (reachable[probe.x][probe.y])
                traceLine(taker, probe, ACTION_SHOT, 0);
            probe.y = 21;
            if (reachable[probe.x][probe.y])
                traceLine(taker, probe, ACTION_SHOT, 0);
            probe.x++;
        }
        // wallSquare is the goal row at the other end; nearestPlayer(wallSquare) takes the
        // defender closest to it.
        wallSquare.copyFrom(goal);
        if (wallSquare.y == 0)
            wallSquare.y = 21;
        else if (wallSquare.y == 21)
            wallSquare.y = 0;
        probe.x = 1;
        while (probe.x < 14) {
            probe.y = 1;
            while (probe.y < 21) {
                if (probe.distance(taker.location) == markDistance && playerAt(probe) == -1
                        && markers[probe.x][probe.y] != 0)
                    team.nearestPlayer(wallSquare).location.copyFrom(probe);
                probe.y++;
            }
            probe.x++;
        }
        clearGrid(1);
        clearGrid(4);
        // The keeper returns to its post column on the goal row, clamped to rows 1 to 20 so it
        // stays on the interior.
        keeper.location.copyFrom(goal);
        if (keeper.location.y < 1)
            keeper.location.y = 1;
        if (keeper.location.y > 20)
            keeper.location.y = 20;
    }

    /**
     * Puts the defending side's player in slot 10 near the post on the corner's side: column 3 for
     * a left corner and 11 for a right one, on the corner's row clamped to 1 to 20.
     */
    void placeCornerMarker(Player taker) {
        Position square = new Position(taker.location);
        Team team = opponentTeam(taker.squadName);
        if (square.y < 1)
            square.y = 1;
        if (square.y > 20)
            square.y = 20;
        if (square.x < 7)
            square.x = 3;
        if (square.x > 7)
            square.x = 11;
        team.players[10].location.copyFrom(square);
    }

    // sets up a set piece (penalty, free kick, throw-in, goal kick or corner) for the side opposing teamName
    void resolveSquare(Position target, String teamName, boolean foul, boolean kickoff) throws TacticsException {
        // teamName is the side that committed the foul or played the ball out; opp takes the set
        // piece. Checks run in order and later ones override earlier ones: target (0,0) first
        // matches the throw-in, then the row-0 check turns it into a goal kick or a corner.
        Team own = teamByName(teamName);
        Team opp = opponentTeam(teamName);
        int facing = 1;
        Player taker = null;
        Position spot = new Position();
        int phase = 0;
        // A foul on the interior becomes a penalty inside the fouling side's kick zone and a free
        // kick anywhere else, taken at that square by opp's nearest player.
        if (foul && target.x > 0 && target.x < 14 && target.y > 0 && target.y < 21) {
            // For a penalty the fouling side's keeper faces the spot on its goal line, the area is
            // cleared, and the top-rated player of the other side takes it.
            if (isInKickZone(target, teamName)) {
                showMessage("Пенальти", 2000);
                phase = PENALTY;
                Player keeper = own.getGoalkeeper();
                taker = opp.getTopRatedPlayer();
                if (target.y < 11) {
                    clearPenaltyArea(0, taker, keeper);
                    spot.set(7, 3);
                    facing = 1;
                    keeper.location.set(7, 1);
                    keeper.facing = 3;
                } else {
                    clearPenaltyArea(1, taker, keeper);
                    spot.set(7, 18);
                    facing = 3;
                    keeper.location.set(7, 20);
                    keeper.facing = 1;
                }
            } else {
                showMessage("Свободный", 800);
                phase = FREE_KICK;
                spot.copyFrom(target);
                taker = opp.nearestPlayer(spot);
                taker.location.copyFrom(spot);
            }
        }
        // Columns 0 and 14 are the side lines; the throw-in taker faces into the board.
        if (target.x == 0) {
            showMessage("Удар", 1200);
            phase = THROW_IN;
            facing = 2;
        }
        if (target.x == 14) {
            showMessage("Удар", 1200);
            phase = THROW_IN;
            facing = 4;
        }
        // Out over row 0: a goal kick if opp defends that end (direction 0), otherwise a corner
        // from the near corner square. The same applies to row 21 for direction 1 below.
        if (target.y <= 0) {
            if (opp.playDirection == 0) {
                showMessage("От ворот", 1200);
                spot.set(8, 1);
                phase = GOAL_KICK;
                facing = 3;
            } else if (target.x > 7) {
                showMessage("Угловой", 1200);
                spot.set(14, 0);
                phase = CORNER;
                facing = 4;
            } else {
                showMessage("Угловой", 1200);
                spot.set(0, 0);
                phase = CORNER;
                facing = 2;
            }
        }
        if (target.y >= 21) {
            if (opp.playDirection == 1) {
                showMessage("От ворот", 1200);
                spot.set(8, 20);
                phase = GOAL_KICK;
                facing = 1;
            } else if (target.x > 7) {
                showMessage("Угловой", 1200);
                spot.set(14, 21);
                phase = CORNER;
                facing = 4;
            } else {
                showMessage("Угловой", 1200);
                spot.set(0, 21);
                phase = CORNER;
                facing = 2;
            }
        }
        // Phase 0 means the square is in play and no foul was given, so the ball simply stays
        // there.
        if (phase == 0)
            return;
        // Moved marks are cleared, so every player may act again after the restart.
        homeTeam.clearMoved();
        awayTeam.clearMoved();
        if (phase == THROW_IN) {
            spot.copyFrom(target);
            taker = opp.nearestPlayer(spot);
        }
        if (phase == GOAL_KICK)
            taker = opp.getGoalkeeper();
        if (phase == CORNER)
            taker = opp.nearestPlayer(spot);
        // A kickoff or penalty places players itself; other restarts push players away from the
        // spot, by one square less for throw-ins.
        if (!kickoff && phase != PENALTY) {
            if (phase == THROW_IN)
                pushAwayAll(spot, markDistance - 1, taker);
            else
                pushAwayAll(spot, markDistance, taker);
        }
        // Ends the current turn so the next switchTurn gives play to the team taking the set
        // piece.
        actionsLeft = 0;
        if (phase == THROW_IN) {
            taker.location.copyFrom(spot);
            taker.facing = facing;
        }
        // A player standing on the goal-kick spot is moved to the nearest free square first.
        if (phase == GOAL_KICK) {
            Player occupant = playerByIndex(playerAt(spot));
            taker.location.copyFrom(spot);
            taker.facing = facing;
            if (occupant != null)
                occupant.location = findFreeSquare(spot.x, spot.y, null, 0);
        }
        if (phase == CORNER) {
            taker.location.copyFrom(spot);
            taker.facing = facing;
        }
        if (phase == PENALTY) {
            prepareTeams();
            taker.location.copyFrom(spot);
            taker.facing = facing;
        }
        // Free kicks get a wall. Corners get a teammate near the taker at the wider distance, plus
        // a defender at the near post. Other restarts only get the nearby teammate.
        if (phase != PENALTY) {
            if (phase == FREE_KICK)
                setupFreeKick(taker);
            if (phase == CORNER) {
                markDistance += 2;
                assignMarker(opp, taker);
                markDistance -= 2;
                placeCornerMarker(taker);
            } else {
                assignMarker(opp, taker);
            }
        }
        // The set-piece menu offers pass, plus cross unless it is a throw-in or a penalty; a
        // penalty offers only the shot. A free kick within the taker's skill range of goal adds
        // the shot as the third entry and rebuilds the wall.
        menuIndex = 0;
        menuLabels[0] = "Пас";
        menuCount = 1;
        if (phase != THROW_IN && phase != PENALTY) {
            menuLabels[1] = "Перевод";
            menuCount = 2;
        }
        if (phase == PENALTY) {
            menuLabels[0] = "Удар";
            menuCount = 1;
        }
        if (phase == FREE_KICK && canShoot(taker, taker.skill)) {
            menuLabels[2] = "Удар";
            menuCount = 3;
            setupFreeKick(taker);
        }
        // Centring the cursor on the taker makes selectedIndex select it. tagSquare also puts
        // ballPos under the taker.
        centerOn(taker.location);
        selectedPlayer = selectedIndex();
        taker.hasBall = true;
        ballLoose = false;
        tagSquare(taker.location);
        // Human takers choose a facing before the kick; penalties keep the facing set above.
        if (phase != PENALTY && !isComputerTeam(opp))
            chooseFacing(taker);
        // drawField keeps these labels while this is set, handleMenuSelect refuses to cancel, and
        // runAction skips marking opponents.
        pendingAction = true;
    }

    /**
     * Searches outward ring by ring, up to distance 19, over the interior squares for one that is
     * empty and does not hold the ball. When avoid is given, the square must also be further than
     * minDist from it. Returns a new Position each call, or (-1, -1) when nothing qualifies.
     */
    Position findFreeSquare(int col, int row, Position avoid, int minDist) {
        Position origin = new Position(col, row);
        Position probe = new Position(0, 0);
        for (int ring = 0; ring < 20; ring++) {
            probe.x = 1;
            while (probe.x < 14) {
                probe.y = 1;
                while (probe.y < 21) {
                    if (origin.distance(probe) == ring && playerByIndex(playerAt(probe)) == null
                            && !ballPos.sameAs(probe)) {
                        if (avoid == null)
                            return probe;
                        if (avoid.distance(probe) > minDist)
                            return probe;
                    }
                    probe.y++;
                }
                probe.x++;
            }
        }
        return new Position(-1, -1);
    }

    /**
     * Moves any player left on the border ring onto the nearest free interior square, starting the
     * search from the nearest interior column or row.
     */
    void clampTeam(Team team) {
        for (int k = 0; k < team.size; k++) {
            Position sq = team.players[k].location;
            if (sq.x < 1)
                sq.copyFrom(findFreeSquare(1, sq.y, null, 0));
            if (sq.x > 13)
                sq.copyFrom(findFreeSquare(13, sq.y, null, 0));
            if (sq.y < 1)
                sq.copyFrom(findFreeSquare(sq.x, 1, null, 0));
            if (sq.y > 20)
                sq.copyFrom(findFreeSquare(sq.x, 20, null, 0));
        }
    }

    void clampAllPlayers() {
        clampTeam(homeTeam);
        clampTeam(awayTeam);
    }

    /**
     * team is the defending side. Returns true if any player of the other side, except player,
     * stands where team.isOffside reports offside. Names are compared to leave out player.
     */
    boolean hasOffsideOpponent(Team team, Player player) {
        Team opp = opponentTeam(team.name);
        for (int k = 0; k < opp.size; k++)
            if (team.isOffside(opp.players[k].location) && !player.name.equals(opp.players[k].name))
                return true;
        return false;
    }

    /**
     * Tests the square itself and the rows directly above and below it against team.isOffside.
     */
    boolean isOffsideAround(Position square, Team team) {
        Position probe = new Position();
        probe.copyFrom(square);
        if (team.isOffside(probe))
            return true;
        probe.y--;
        if (team.isOffside(probe))
            return true;
        probe.y++;
        probe.y++;
        if (team.isOffside(probe))
            return true;
        return false;
    }

    /**
     * A pass counts as offside only when the receiving area is offside and some other attacker is
     * offside too.
     */
    boolean isOffsidePass(Position square, Team team, Player player) {
        return isOffsideAround(square, team) && hasOffsideOpponent(team, player);
    }

    /**
     * Fills moveCounts with the squares an action may target: passes and crosses by their range,
     * header passes by pace / 2, shots only the goal squares within skill (pace / 2 for headers).
     * Borders are removed except for shots and crosses, and the player's own square is never a
     * target.
     */
    void prepareSquares(Player player, int kind) {
        if (kind == ACTION_PASS)
            markReach(player.location, player.getPassRange());
        if (kind == ACTION_HEADER_PASS)
            markReach(player.location, player.pace / 2);
        if (kind == ACTION_CROSS)
            markReach(player.location, player.getCrossRange());
        if (kind == ACTION_SHOT)
            markGoalSquares(player, player.getSkill());
        if (kind == ACTION_HEADER_SHOT)
            markGoalSquares(player, player.pace / 2);
        if (kind != ACTION_SHOT && kind != ACTION_CROSS)
            clearBorderFlags();
        reachable[player.location.x][player.location.y] = false;
        increaseMarkers(1);
        // Crosses must go further than two squares: the inner radius is marked and subtracted
        // again, so a cross range of 6 leaves a ring from distance 3 to 6.
        if (kind == ACTION_CROSS) {
            clearGrid(4);
            markReach(player.location, 2);
            decreaseMarkers(1);
        }
    }

    /**
     * Shows the goal message for seven seconds and adds the goal, then both teams return to the
     * kickoff formation with the conceding side's slot 10 holding the ball. The restart reuses
     * resolveSquare's foul handling at that square, with kickoff set so nobody is pushed away.
     */
    void handleGoal(Team team) throws TacticsException {
        showMessage("ГОЛ!!!", 7000);
        team.goals++;
        Team other = opponentTeam(team.name);
        other.players[10].hasBall = true;
        homeTeam.setupKickoff();
        awayTeam.setupKickoff();
        ballLoose = false;
        resolveSquare(other.players[10].location, team.name, true, true);
    }

    boolean resolvePlay(int chance, int roll, int kind, Player attacker, Player target, Position out)
            throws TacticsException {
        // Succeeds when chance > roll. On success the ball flies to the chosen square; on failure
        // the landing square is scattered and cut short at the first blocking defender. Returns
        // false only when offside gives the other side a set piece, in which case the caller must
        // skip finishAction.
        if (chance > roll) {
            clearGrid(2);
            // Offside is checked before the ball moves; the free kick is taken at the intended
            // receiver's square.
            Team opp = opponentTeam(attacker.squadName);
            if ((kind == ACTION_PASS || kind == ACTION_HEADER_PASS || kind == ACTION_CROSS)
                    && isOffsidePass(target.location, opp, attacker)) {
                showMessage("Вне игры", 1500);
                clearGrid(7);
                resolveSquare(target.location, attacker.squadName, true, false);
                return false;
            }
            if (kind == ACTION_PASS)
                animateKick(attacker, target.location);
            // A header during the cross makes animateCross return false, and headerTaken then
            // keeps tagSquare and finishAction from handing the ball out a second time.
            if (kind == ACTION_CROSS)
                headerTaken = !animateCross(attacker, target.location);
            if (kind == ACTION_HEADER_PASS)
                animateHeaderPass(attacker, target.location);
            if (kind == ACTION_SHOT)
                animateShot(attacker, target.location);
            if (kind == ACTION_HEADER_SHOT)
                animateHeaderShot(attacker, target.location);
            endAction();
            if (!headerTaken)
                tagSquare(target.location);
            out.copyFrom(target.location);
        } else {
            if (kind == ACTION_PASS)
                showMessage("Неточный пас", 1200);
            if (kind == ACTION_CROSS)
                showMessage("Неточный перевод", 1200);
            // roll - chance is the margin of failure: with chance 70 and roll 85, the scatter is
            // capped at 15 squares.
            if (kind != ACTION_SHOT && kind != ACTION_HEADER_SHOT)
                out.copyFrom(nudgeSquare(roll - chance, attacker.location, target.location));
            else
                out.copyFrom(missedShotSquare(target.location));
            resetPlayers();
            // Flag 1024 (0x400) writes the first blocking square back into out, so the miss lands
            // on the defender in the way.
            traceLine(attacker, out, kind, 1024);
            clearGrid(7);
            clearGrid(2);
            Team opp = opponentTeam(attacker.squadName);
            // A miss is offside only when its landing square is offside; the other attackers are
            // not checked.
            if ((kind == ACTION_PASS || kind == ACTION_HEADER_PASS || kind == ACTION_CROSS) && opp.isOffside(out)) {
                showMessage("Вне игры", 1500);
                clearGrid(7);
                resolveSquare(out, attacker.squadName, true, false);
                return false;
            }
            if (kind == ACTION_PASS)
                animateKick(attacker, out);
            if (kind == ACTION_CROSS)
                headerTaken = !animateCross(attacker, out);
            if (kind == ACTION_HEADER_PASS)
                animateHeaderPass(attacker, out);
            if (kind == ACTION_SHOT)
                animateShot(attacker, out);
            if (kind == ACTION_HEADER_SHOT)
                animateHeaderShot(attacker, out);
            endAction();
            if (!headerTaken)
                tagSquare(out);
        }
        return true;
    }

    /**
     * Spends the action for everything except headers, then restarts play if the ball left the
     * field. A shot into a goal mouth scores before that check.
     */
    void finishAction(Player player, Position target, int kind) throws TacticsException {
        if (kind != ACTION_HEADER_SHOT && kind != ACTION_HEADER_PASS) {
            actionsLeft--;
            player.moved = true;
        }
        // With foul false, resolveSquare only reacts to border squares, so a pass that stays on
        // the interior keeps play running.
        if (kind != ACTION_SHOT && kind != ACTION_HEADER_SHOT) {
            if (!headerTaken)
                resolveSquare(target, player.squadName, false, false);
        } else {
            Team goalTeam = scoringTeamAt(target);
            if (goalTeam != null)
                handleGoal(goalTeam);
            else if (!headerTaken)
                resolveSquare(target, player.squadName, false, false);
        }
    }

    /**
     * Interactive aiming for pass, cross, shot and both headers. Each frame the line from the
     * player to the cursor is traced again, and fire is accepted only on a red square. Returns
     * true when an action was played, false when cancelled or ruled offside.
     */
    boolean runAction(int kind) throws TacticsException {
        Player player = playerByIndex(selectedPlayer);
        Position out = new Position();
        int done = 0;
        int confirmed = 1;
        headerTaken = false;
        prepareSquares(player, kind);
        player.acting = true;
        while (done == 0) {
            // Only markers are cleared each frame, so the blue reach prepared once by
            // prepareSquares stays visible.
            clearGrid(1);
            if (!pendingAction)
                flagOpponentsAround(player.location, player.squadName);
            // The line is traced only while the cursor is on a blue square, so red squares, and so
            // accepted targets, always lie inside the reach.
            if (moveCounts[cursor.x][cursor.y] > 0)
                traceLine(player, cursor, kind, 0);
            animateScroll();
            if (!scrolling)
                moveCursor(0);
            drawField(2 | kind);
            if (kind == ACTION_HEADER_PASS || kind == ACTION_HEADER_SHOT)
                drawFlyingBall();
            canvas.flush();
            // An empty target square is aimed at through dummyPlayer; since dummyPlayer's location
            // is not moved here, calcChance measures to wherever it was last placed.
            if (consumeKey(5) && markers[cursor.x][cursor.y] > 0) {
                Player receiver = playerByIndex(selectedIndex());
                if (receiver == null)
                    receiver = dummyPlayer;
                player.acting = false;
                if (!pendingAction)
                    flagOpponentsAround(player.location, player.squadName);
                pendingAction = false;
                int chance = calcChance(player, receiver, kind);
                int roll = rollPercent();
                player.hasBall = false;
                // On offside the set piece has already been set up, so the method returns before
                // finishAction and before the grids are cleared here.
                if (!resolvePlay(chance, roll, kind, player, receiver, out))
                    return false;
                done = 1;
                confirmed = 1;
                // Border squares are not legal resting places, so players pushed there by the play
                // are moved back in.
                clampAllPlayers();
                if (!pendingAction) {
                    centerOn(receiver.location);
                    selectedPlayer = -1;
                }
            }
            // Back re-centres on the player and leaves without spending an action.
            if (consumeKey(6)) {
                centerOn(player.location);
                done = 1;
                confirmed = 0;
            }
            // Per-action player flags are cleared every frame; flagOpponentsAround sets the marked
            // flags again on the next pass.
            resetPlayers();
        }
        endAction();
        menuIndex = 0;
        player.acting = false;
        if (confirmed == 0)
            return false;
        finishAction(player, out, kind);
        return true;
    }

    /**
     * Flags teammates of teamName next to the ball carrier as passed; each one adds 40 to the
     * tackle chance and shows the passed balloon.
     */
    void markPassedAt(int col, int row, String teamName) {
        Player target = playerByIndex(playerAt(col, row));
        if (target != null && target.squadName.equals(teamName))
            target.passed = true;
    }

    void markPassedAround(Position square, String teamName) {
        markPassedAt(square.x - 1, square.y, teamName);
        markPassedAt(square.x + 1, square.y, teamName);
        markPassedAt(square.x, square.y - 1, teamName);
        markPassedAt(square.x, square.y + 1, teamName);
    }

    /**
     * Draws a centred 120 by 24 message box at pixel (x, y) and blocks until durationMs have
     * passed or fire or back is pressed. It spins on the clock, so nothing else runs meanwhile.
     */
    void showTimedMessage(String text, int x, int y, int durationMs) {
        int done = 0;
        resetClip();
        drawFrame(x - 60, y - 12, 120, 24);
        canvas.drawTextCentered(0, x * 100, (y - 6) * 100, text);
        canvas.flush();
        long startMillis = System.currentTimeMillis();
        while (done == 0 && System.currentTimeMillis() - startMillis < durationMs) {
            if (consumeKey(5))
                done = 1;
            if (consumeKey(6))
                done = 1;
        }
    }

    void showMessage(String text, int durationMs) {
        showTimedMessage(text, canvas.screenWidth / 2, canvas.screenHeight / 2, durationMs);
    }

    /**
     * Draws a rounded bar 80 by 21 pixels at pixel (x, y), filled to percent of its 72-pixel
     * interior (50 gives 36 pixels), then flushes the buffer at once.
     */
    void drawPowerBar(int x, int y, int percent) {
        resetClip();
        drawFrame(x, y, 80, 21);
        x += 2;
        y += 5;
        canvas.bufferGraphics.setColor(238, 170, 0);
        canvas.bufferGraphics.fillRect(x + 2, y, 72, 1);
        canvas.bufferGraphics.fillRect(x + 1, y + 1, 74, 1);
        canvas.bufferGraphics.fillRect(x, y + 2, 76, 2);
        canvas.bufferGraphics.setColor(255, 204, 51);
        canvas.bufferGraphics.fillRect(x + 2, y + 2, 72, 1);
        canvas.bufferGraphics.fillRect(x + 1, y + 3, 74, 1);
        canvas.bufferGraphics.setColor(255, 238, 153);
        canvas.bufferGraphics.fillRect(x, y + 7, 76, 2);
        canvas.bufferGraphics.fillRect(x + 1, y + 9, 74, 1);
        canvas.bufferGraphics.fillRect(x + 2, y + 10, 72, 1);
        canvas.bufferGraphics.setColor(255, 204, 51);
        canvas.bufferGraphics.fillRect(x + 1, y + 7, 74, 1);
        canvas.bufferGraphics.fillRect(x + 2, y + 8, 72, 1);
        canvas.fillColorRect(x + 2, y + 2, percent * 72 / 100, 6, 121, 0, 0);
        canvas.flush();
    }

    void showPowerBar(int percent) {
        drawPowerBar(canvas.screenWidth / 2 - 40, canvas.screenHeight / 2 - 10, percent);
    }

    /**
     * Chance, in percent against a clock roll, that a failed tackle on this carrier is a foul:
     * stamina * 8 in its own half, skill * 10 elsewhere. Stamina 7 at home gives 56.
     */
    int getFoulChance(Player player) {
        if (isOnOwnHalf(player))
            return player.stamina * 8;
        return player.skill * 10;
    }

    // returns 1 on success, 2 on failure, 3 on a foul
    int resolveTackle(Player attacker, Player defender) throws TacticsException {
        // A successful tackle moves the ball between the two players directly, without tagSquare.
        if (calcChance(attacker, defender, ACTION_TACKLE) > rollPercent()) {
            showMessage("Перехват удался", 1200);
            attacker.hasBall = true;
            defender.hasBall = false;
            return 1;
        }
        showMessage("Перехват не удался", 1200);
        // A foul gives a set piece to the carrier's side at the carrier's square; resolveSquare
        // ends the turn by setting actionsLeft to 0.
        if (getFoulChance(defender) > rollPercent()) {
            showMessage("Фол", 1500);
            resolveSquare(defender.location, attacker.squadName, true, false);
            return 3;
        }
        // A plain failure deselects the tackler and marks it as having acted.
        selectedPlayer = -1;
        attacker.moved = true;
        return 2;
    }

    /**
     * Runs the tackle prompt against the opponent next to the player who has the ball; if there is
     * none it returns at once. Only the carrier's square becomes a valid target, and fire there
     * resolves the tackle. consumeAction decides whether an action is spent.
     */
    void runInterceptMenu(boolean consumeAction) throws TacticsException {
        Player player = playerByIndex(selectedPlayer);
        Player carrier = null;
        Team opp = opponentTeam(player.squadName);
        int done = 0;
        for (int idx = 0; idx < opp.size; idx++)
            if (player.location.distance(opp.players[idx].location) == 1 && opp.players[idx].hasBall)
                carrier = opp.players[idx];
        if (carrier == null)
            return;
        reachable[carrier.location.x][carrier.location.y] = true;
        increaseMarkers(1);
        player.acting = true;
        while (done == 0) {
            // Flags are set again every frame because the loop ends with resetPlayers. The tackler
            // itself stands next to the carrier, so its own passed flag is cleared to keep it out
            // of its own 40-point bonus.
            markPassedAround(carrier.location, player.squadName);
            player.passed = false;
            animateScroll();
            if (!scrolling)
                moveCursor(0);
            drawField(66);
            canvas.flush();
            if (consumeKey(5) && moveCounts[cursor.x][cursor.y] > 0) {
                player.acting = false;
                resolveTackle(player, carrier);
                done = 1;
                if (consumeAction)
                    actionsLeft--;
            }
            if (consumeKey(6)) {
                selectedPlayer = -1;
                done = 1;
            }
            resetPlayers();
        }
        // During a pending set piece the view stays on the taker.
        if (!pendingAction)
            centerOn(player.location);
        clearGrid(7);
        player.acting = false;
        menuIndex = 0;
    }

    /**
     * Fire selects the player under the cursor. It is rejected if it belongs to the team not on
     * turn or has already acted. Fire on an empty square gives -1.
     */
    void checkPlayerSelect() {
        if (consumeKey(5)) {
            selectedPlayer = selectedIndex();
            Player player = playerByIndex(selectedPlayer);
            if (player != null) {
                if (player.squadName != currentTeam.name)
                    selectedPlayer = -1;
                if (player.moved)
                    selectedPlayer = -1;
            }
        }
    }

    void moveCursorOnly() {
        moveCursor(0);
    }

    /**
     * Keeps the board covering the screen: offsets run from 0 down to minus the hidden columns or
     * rows times 16. A 176 by 208 screen shows 11 by 13 squares, so offsetX goes down to -64 and
     * offsetY to -144.
     */
    void clampOffset() {
        int minX = -(15 - canvas.screenWidth / 16);
        int minY = -(22 - canvas.screenHeight / 16);
        if (offsetX > 0)
            offsetX = 0;
        if (offsetY > 0)
            offsetY = 0;
        if (offsetX < minX * 16)
            offsetX = minX * 16;
        if (offsetY < minY * 16)
            offsetY = minY * 16;
    }

    // mode bit 1 restricts the cursor to squares with moveCounts set
    void moveCursor(int mode) {
        // The offsets are saved so that any scroll caused by this call can be turned into the
        // animation at the end.
        savedOffsetX = offsetX;
        savedOffsetY = offsetY;
        // The view scrolls one tile when the cursor passes into the outer third of the screen; 11
        // columns give margins at columns 3 and 7 of the view.
        int leftMargin = canvas.screenWidth / 16 / 3;
        int rightMargin = canvas.screenWidth / 16 * 2 / 3;
        int topMargin = canvas.screenHeight / 16 / 3;
        int bottomMargin = (canvas.screenHeight / 16 * 2 + 1) / 3;
        if (consumeKey(1) && cursor.x > 0) {
            // With mode bit 1, a step onto a square without moveCounts is refused; the early
            // return also skips the scroll animation for that frame.
            if ((mode & 1) != 0 && moveCounts[cursor.x - 1][cursor.y] == 0)
                return;
            cursor.x--;
            if (cursor.x + offsetX / 16 < leftMargin)
                offsetX += 16;
            clampOffset();
        }
        if (consumeKey(2) && cursor.x < 14) {
            if ((mode & 1) != 0 && moveCounts[cursor.x + 1][cursor.y] == 0)
                return;
            cursor.x++;
            if (cursor.x + offsetX / 16 > rightMargin)
                offsetX -= 16;
            clampOffset();
        }
        if (consumeKey(3) && cursor.y > 0) {
            if ((mode & 1) != 0 && moveCounts[cursor.x][cursor.y - 1] == 0)
                return;
            cursor.y--;
            if (cursor.y + offsetY / 16 < topMargin)
                offsetY += 16;
            clampOffset();
        }
        if (consumeKey(4) && cursor.y < 21) {
            if ((mode & 1) != 0 && moveCounts[cursor.x][cursor.y + 1] == 0)
                return;
            cursor.y++;
            if (cursor.y + offsetY / 16 > bottomMargin)
                offsetY -= 16;
            clampOffset();
        }
        // If the view moved, the old and new offsets are swapped: drawing stays at the old offset
        // and animateScroll slides toward the new one.
        if (savedOffsetX != offsetX || savedOffsetY != offsetY) {
            scrolling = true;
            int tmpX = savedOffsetX;
            savedOffsetX = offsetX;
            offsetX = tmpX;
            int tmpY = savedOffsetY;
            savedOffsetY = offsetY;
            offsetY = tmpY;
        }
    }

    /**
     * Moves through the club list with wrap-around while steering around the club home has already
     * taken. Going down past it skips to the next club, or wraps to the first when the next one is
     * locked (the same unlock tests selectTeam uses for menuCount). Going up past it steps back
     * once more; from the first club it wraps to the last.
     */
    void handleClubSelect() {
        if (consumeKey(4)) {
            if (menuIndex + 1 < menuCount)
                menuIndex++;
            else
                menuIndex = 0;
            // Before home has chosen, every club up to menuCount can be selected.
            if (homeTeam != null) {
                if (menuIndex == 0 && homeTeam.name == "ЦСКА")
                    menuIndex++;
                if (menuIndex == 1 && homeTeam.name == "Локо")
                    menuIndex++;
                if (menuIndex == 2 && homeTeam.name == "Спартак") {
                    if (firstRoundCleared())
                        menuIndex++;
                    else
                        menuIndex = 0;
                }
                if (menuIndex == 3 && homeTeam.name == "Зенит") {
                    if (allClubsCleared())
                        menuIndex++;
                    else
                        menuIndex = 0;
                }
                if (menuIndex == 4 && homeTeam.name == "SEclub")
                    menuIndex = 0;
            }
        }
        if (consumeKey(3)) {
            if (menuIndex > 0)
                menuIndex--;
            else
                menuIndex = menuCount - 1;
            if (homeTeam != null) {
                if (menuIndex == 0 && homeTeam.name == "ЦСКА")
                    menuIndex = menuCount - 1;
                if (menuIndex == 1 && homeTeam.name == "Локо")
                    menuIndex--;
                if (menuIndex == 2 && homeTeam.name == "Спартак")
                    menuIndex--;
                if (menuIndex == 3 && homeTeam.name == "Зенит")
                    menuIndex--;
                if (menuIndex == 4 && homeTeam.name == "SEclub")
                    menuIndex--;
            }
        }
    }

    /**
     * Steps the highlighted entry with up and down, wrapping at both ends of menuCount.
     */
    void moveMenuCursor() {
        if (consumeKey(4)) {
            if (menuIndex + 1 < menuCount)
                menuIndex++;
            else
                menuIndex = 0;
        }
        if (consumeKey(3)) {
            if (menuIndex > 0)
                menuIndex--;
            else
                menuIndex = menuCount - 1;
        }
    }

    /**
     * Dispatches the selected menu entry by its label text. Back deselects the player unless a set
     * piece is pending, since a pending set piece must be taken.
     */
    public void handleMenuSelect() throws TacticsException {
        int handled = 0;
        moveMenuCursor();
        if (consumeKey(6) && !pendingAction) {
            selectedPlayer = -1;
            menuCount = 0;
            menuIndex = 0;
        }
        // handled stops a later label test from also matching after one has run in this press.
        if (consumeKey(5)) {
            if (menuLabels[menuIndex].equals("Двигаться") && handled == 0) {
                runMove();
                handled = 1;
            }
            if (menuLabels[menuIndex].equals("Пас") && handled == 0) {
                runAction(ACTION_PASS);
                handled = 1;
            }
            if (menuLabels[menuIndex].equals("Перевод") && handled == 0) {
                runAction(ACTION_CROSS);
                handled = 1;
            }
            if (menuLabels[menuIndex].equals("Удар") && handled == 0) {
                runAction(ACTION_SHOT);
                handled = 1;
            }
            if (menuLabels[menuIndex].equals("Перехват") && handled == 0) {
                runInterceptMenu(true);
            }
        }
    }

    /**
     * With a player selected, the menu is handled; otherwise a fire press may select one, and if
     * nothing is selected the cursor moves. A frame therefore either selects or moves the cursor,
     * never both.
     */
    public void handleTurn() throws TacticsException {
        if (selectedPlayer >= 0)
            handleMenuSelect();
        if (selectedPlayer < 0) {
            checkPlayerSelect();
            if (selectedPlayer < 0)
                moveCursorOnly();
        }
    }

    /**
     * Moves the drawn offsets 4 pixels toward the saved targets per call. moveCursor changes
     * offsets by 16, so one step takes four frames; scrolling stops when both offsets arrive.
     */
    void animateScroll() {
        int speed = 4;
        if (!scrolling)
            return;
        if (offsetX < savedOffsetX)
            offsetX += speed;
        if (offsetX > savedOffsetX)
            offsetX -= speed;
        if (offsetY < savedOffsetY)
            offsetY += speed;
        if (offsetY > savedOffsetY)
            offsetY -= speed;
        if (savedOffsetX == offsetX && savedOffsetY == offsetY)
            scrolling = false;
    }

    /**
     * Hands the turn over once actions are spent or when forced, refilling actions and clearing
     * the moved marks of the side that just played. timeLeft counts rounds and drops only when
     * play returns to home, so a match of 20 lasts 20 home turns and 20 away turns.
     */
    void switchTurn(boolean forced) throws TacticsException {
        if (actionsLeft <= 0 || forced) {
            actionsLeft = actionsPerTurn;
            currentTeam.clearMoved();
            if (currentTeam == homeTeam) {
                currentTeam = awayTeam;
                showMessage(awayTeam.name + " ходит", 1200);
            } else {
                currentTeam = homeTeam;
                showMessage(homeTeam.name + " ходит", 1200);
                timeLeft--;
                // In demo mode the MIDlet ends after ten rounds.
                if (demoMode && matchLength - timeLeft > 10) {
                    showMessage("End of DEMO", 3000);
                    notifyDestroyed();
                }
                // Reaching 0 throws TacticsException, which chooseTeams catches as full time.
                if (timeLeft == 0)
                    throw new TacticsException();
            }
        }
    }

    /**
     * Scores the board as if player held the ball: hasBall is moved from the active player to
     * player for the duration of scoreMove, then moved back. scoreMove is low when the attack is
     * strong, so 1000 - score gives a higher value for a better position.
     */
    int scoreSelection(Player player) {
        Player active = activePlayer();
        if (player != active) {
            active.hasBall = false;
            player.hasBall = true;
        }
        int score = scoreMove();
        if (player != active) {
            active.hasBall = true;
            player.hasBall = false;
        }
        return 1000 - score;
    }

    /**
     * Finds where mate should move to receive a pass. It searches rings of squares around the
     * passer from the longest pass distance inward, keeping empty squares mate can reach with a
     * pass chance above 30. The distance term is the same for every square, so the chance decides:
     * lower scores win. Returns (0, 0) if no ring has a candidate.
     */
    Position findBestSpot(Player player) {
        Player active = activePlayer();
        Position target = bestSpot;
        Position cand = candidate;
        Team team = teamByName(active.squadName);
        target.set(0, 0);
        cand.set(0, 0);
        prepareSquares(active, ACTION_PASS);
        for (int dist = active.getPassRange(); dist > 0; dist--) {
            int bestValue = 10000;
            for (int col = 1; col < 14; col++)
                for (int row = 1; row < 21; row++) {
                    cand.set(col, row);
                    // A chance of 30 or less scores 10001, which never beats the starting 10000,
                    // so such squares are never picked.
                    if (cand.distance(active.location) == dist && playerAt(cand) == -1
                            && cand.distance(player.location) <= player.getRange()) {
                        int chance = evaluateSquare(cand.x, cand.y, ACTION_PASS);
                        int score;
                        // A chance of 80 adds 5 - 4 = 1 to the distance term.
                        if (chance > 30)
                            score = team.distanceToGoal(player) + (5 - chance / 20);
                        else
                            score = 10001;
                        if (score < bestValue) {
                            bestValue = score;
                            target.copyFrom(cand);
                        }
                    }
                }
            if (bestValue != 10000) {
                clearGrid(7);
                return target;
            }
        }
        clearGrid(7);
        return target;
    }

    /**
     * Tries one computer play. A shot aims at the goal square with the best chance; a pass picks
     * the teammate with the best combined score. If no receiver is found and more than two actions
     * remain, a teammate is moved into a passing position instead. Returns true only when a play
     * was made.
     */
    boolean aiTryPlay(int threshold, int kind, boolean forced) throws TacticsException {
        int bestChance = 0, bestScore = 0;
        Team attackTeam = currentTeam;
        Team defTeam = opponentTeam(attackTeam.name);
        Player receiver = null;
        Position landing = passLanding;
        Position spot = mateSpot;
        Position moveSpot = bestMoveSpot;
        landing.set(0, 0);
        spot.set(0, 0);
        moveSpot.set(0, 0);
        clearGrid(7);
        Player active = activePlayer();
        // For shots the target is dummyPlayer placed on the best goal square.
        if (kind == ACTION_SHOT) {
            prepareSquares(active, kind);
            receiver = dummyPlayer;
            for (int col = 0; col < 15; col++) {
                for (int row = 0; row < 22; row++) {
                    if (moveCounts[col][row] != 0) {
                        int chance = evaluateSquare(col, row, kind);
                        if (chance > bestChance) {
                            bestChance = chance;
                            receiver.location.set(col, row);
                        }
                    }
                    prepareSquares(active, kind);
                }
            }
        }
        if (kind == ACTION_PASS || kind == ACTION_CROSS) {
            int currentValue = scoreSelection(active);
            for (int idx = 0; idx < attackTeam.size; idx++) {
                Player mate = attackTeam.players[idx];
                prepareSquares(active, kind);
                kind = ACTION_PASS;
                if (moveCounts[mate.location.x][mate.location.y] != 0) {
                    int value = scoreSelection(mate);
                    int chance = evaluateSquare(mate.location.x, mate.location.y, kind);
                    int score;
                    // A receiver must clear the threshold, stand onside and improve on the current
                    // position. Threshold 0 accepts anyone. Score = position value + 2 * chance +
                    // 5 * distanceToGoal.
                    if (chance >= threshold && !defTeam.isOffside(mate.location) && value > currentValue
                            || threshold == 0)
                        score = value + chance * 2 + attackTeam.distanceToGoal(mate) * 5;
                    else
                        score = 0;
                    // Passing backwards or sideways (no gain in distanceToGoal) is disallowed when
                    // forced and penalised at high thresholds.
                    if (attackTeam.distanceToGoal(active) <= attackTeam.distanceToGoal(mate)) {
                        if (forced)
                            score = 0;
                        else if (threshold > 10)
                            score -= 20;
                    }
                    if (score > bestScore) {
                        bestScore = score;
                        receiver = mate;
                        bestChance = chance;
                    }
                }
            }
            // Moving a teammate into a passing spot returns false, so the caller goes on to other
            // options.
            if (receiver == null && actionsLeft > 2) {
                int limit = 1000;
                Player mover = null;
                for (int idx = 0; idx < attackTeam.size; idx++) {
                    Player mate = attackTeam.players[idx];
                    if (mate != active && !mate.moved) {
                        int dist = mate.location.distance(active.location);
                        if (dist <= active.getPassRange() + mate.getRange() && dist < limit) {
                            spot.copyFrom(findBestSpot(mate));
                            if (!spot.sameAs(new Position())) {
                                moveSpot.copyFrom(spot);
                                mover = mate;
                            }
                        }
                    }
                }
                if (mover != null) {
                    movePlayer(mover, moveSpot);
                    return false;
                }
                return false;
            }
        }
        if (receiver == null)
            return false;
        // A receiver below the threshold is abandoned and the grids are cleared.
        if (bestChance < threshold) {
            endAction();
            return false;
        }
        // The play goes through the same resolvePlay and finishAction path as a human play, with
        // the view scrolled to the receiver.
        selectedPlayer = -1;
        int roll = rollPercent();
        active.hasBall = false;
        scrollTo(receiver.location);
        pendingAction = false;
        headerTaken = false;
        resetClip();
        resolvePlay(bestChance, roll, kind, active, receiver, landing);
        clampAllPlayers();
        finishAction(active, landing, kind);
        endAction();
        return true;
    }

    /**
     * Takes a pending set piece for the computer. It reads which options resolveSquare put in the
     * menu, then tries a shot at a quarter of the threshold and a pass at the full threshold,
     * lowering the threshold from 100 to 0 in steps of 10 until one succeeds.
     */
    void aiSetPiece() throws TacticsException {
        int options = 0;
        for (int k = 0; k < menuCount; k++) {
            if (menuLabels[k].equals("Пас"))
                options |= ACTION_PASS;
            if (menuLabels[k].equals("Перевод"))
                options |= ACTION_CROSS;
            if (menuLabels[k].equals("Удар"))
                options |= ACTION_SHOT;
        }
        menuCount = 0;
        // menuCount is cleared first so drawField shows no set-piece menu while the computer
        // plays.
        for (int threshold = 100; threshold >= 0; threshold -= 10) {
            if ((options & ACTION_SHOT) != 0 && aiTryPlay(threshold / 4, ACTION_SHOT, false))
                return;
            if ((options & ACTION_PASS) != 0 && aiTryPlay(threshold, ACTION_PASS, false))
                return;
        }
    }

    /**
     * Spends the computer's actions while it has the ball: set piece first, then a shot or pass if
     * the active player has not acted, otherwise a repositioning move. The turn ends as soon as
     * the ball is lost or a play is made, and when nothing useful can be moved.
     */
    void aiAttack() throws TacticsException {
        Team team = currentTeam;
        boolean forced = true;
        resetClip();
        while (actionsLeft > 0) {
            if (pendingAction) {
                aiSetPiece();
                pendingAction = false;
            }
            if (!team.hasBall())
                return;
            if (!activePlayer().moved) {
                // More actions left make the computer pickier: 4 actions give 90 for a pass and 45
                // for a shot, 1 action gives 45 and 22.
                int threshold = actionsLeft * 15 + 30;
                if (aiTryPlay(threshold / 2, ACTION_SHOT, forced))
                    return;
                if (aiTryPlay(threshold, ACTION_PASS, forced))
                    return;
                if (!team.hasBall())
                    return;
            }
            // aiReposition returns false when no move improves the position, and the remaining
            // actions are dropped.
            if (!aiReposition()) {
                actionsLeft = 0;
                return;
            }
        }
    }

    /**
     * Tries a tackle on the carrier from a free interior square next to it that the tackler can
     * reach, checking the front, left, back and right squares in that order. The chance is worked
     * out from that square and facing, then the tackler is restored. Returns 0 for no attempt,
     * otherwise resolveTackle's result.
     */
    int aiTryTackle(Player carrier, Player tackler, int threshold) throws TacticsException {
        Position step = tackleSquare;
        Position saved = savedSquare;
        int found = 0;
        step.set(-1, -1);
        saved.set(0, 0);
        for (int side = 0; side < 4 && found == 0; side++) {
            if (side == 0)
                step = carrier.getFrontSquare();
            if (side == 1)
                step = carrier.getLeftSquare();
            if (side == 2)
                step = carrier.getBackSquare();
            if (side == 3)
                step = carrier.getRightSquare();
            if (tackler.canReach(step) && playerAt(step) == -1 && step.x > 0 && step.y > 0 && step.x < 14
                    && step.y < 21)
                found = 1;
        }
        if (found == 0)
            return 0;
        // Location and facing are saved so the trial placement can be undone before deciding.
        saved.copyFrom(tackler.location);
        int oldFacing = tackler.facing;
        tackler.location.copyFrom(step);
        tackler.faceTowards(carrier.location);
        int chance = calcChance(tackler, carrier, ACTION_TACKLE);
        int foulChance = getFoulChance(carrier);
        tackler.location.copyFrom(saved);
        tackler.facing = oldFacing;
        // The attempt is skipped when the chance is under the threshold and either the foul risk
        // is high or the chance is below half the threshold. At threshold 90, chance 70 with foul
        // chance 20 is skipped, because 20 > 10.
        if (chance < threshold && (foulChance > 100 - threshold || chance < threshold / 2))
            return 0;
        // movePlayer spends the action; a tackler already on the square spends it directly.
        if (!step.sameAs(tackler.location))
            movePlayer(tackler, step);
        else
            actionsLeft--;
        tackler.faceTowards(carrier.location);
        int result = resolveTackle(tackler, carrier);
        if (result != 1 && !step.sameAs(tackler.location))
            tackler.moved = true;
        return result;
    }

    /**
     * Returns the chance of playing kind from the active player to the square, or 0 when the
     * traced line does not reach it. Opponents next to the active player are flagged for the
     * calculation and cleared afterwards, so the marking penalty counts without leaving flags
     * behind.
     */
    int evaluateSquare(int col, int row, int kind) {
        Position probe = probeSquare;
        Player active = activePlayer();
        probe.set(col, row);
        Player target = playerByIndex(playerAt(probe));
        if (target == null) {
            target = dummyPlayer;
            target.location.copyFrom(probe);
        }
        // Only markers are cleared, so moveCounts from the caller's prepareSquares still limits
        // the loops that call this.
        clearGrid(1);
        traceLine(active, target.location, kind, 0);
        if (markers[probe.x][probe.y] <= 0)
            return 0;
        flagOpponentsAround(active.location, active.squadName);
        int value = calcChance(active, target, kind);
        clearGrid(1);
        resetPlayers();
        return value;
    }

    /**
     * Returns the current team's active player, or the opponent's when the current team has none,
     * which is how the defending computer finds the attacker.
     */
    Player activePlayer() {
        Player player = currentTeam.getActivePlayer();
        if (player == null)
            player = opponentTeam(currentTeam.name).getActivePlayer();
        return player;
    }

    /**
     * Best shot chance from the active player over the goal squares, times 10, giving 0 to 1000.
     * With scoringPass true the caller has already prepared the grids, and only markers are
     * cleared so its moveCounts survive.
     */
    int evaluateBoard(boolean scoringPass) {
        int best = 0;
        Player active = activePlayer();
        if (!scoringPass)
            prepareSquares(active, ACTION_SHOT);
        for (int col = 0; col < 15; col++)
            for (int row = 0; row < 22; row++)
                if (moveCounts[col][row] != 0) {
                    int value = evaluateSquare(col, row, ACTION_SHOT);
                    if (value > best)
                        best = value;
                }
        if (!scoringPass)
            clearGrid(7);
        else
            clearGrid(1);
        return best * 10;
    }

    /**
     * Replaces the smallest entry of scores with value when value is larger, and reports whether
     * it did.
     */
    boolean insertTopScore(int value, int[] scores) {
        int minVal = scores[0], minIdx = 0;
        for (int k = 1; k < scores.length; k++)
            if (scores[k] < minVal) {
                minVal = scores[k];
                minIdx = k;
            }
        if (value > minVal) {
            scores[minIdx] = value;
            return true;
        }
        return false;
    }

    /**
     * Measures passing options for the active player on a scale up to 1000. It samples every
     * fourth diagonal square in pass reach and keeps the best four chances; their average times 10
     * is the spread. Up to two teammates in reach add skill * chance / 5 each as support. Result =
     * (3 * spread + 7 * support) / 10.
     */
    int evaluateTeam(boolean scoringPass) {
        Player active = activePlayer();
        Team team = teamByName(active.squadName);
        int slots = 4;
        int maxPlaced = 2;
        int[] scores = topScores;
        if (!scoringPass)
            prepareSquares(active, ACTION_PASS);
        for (int k = 0; k < slots; k++)
            scores[k] = 0;
        // Sampling only squares where (col + row) % 4 == 0 cuts the evaluation work to about a
        // quarter.
        for (int col = 1; col < 14; col++)
            for (int row = 1; row < 21; row++)
                if (moveCounts[col][row] != 0 && (col + row) % 4 == 0) {
                    int value = evaluateSquare(col, row, ACTION_PASS);
                    int placed = 0;
                    for (int s = 0; s < slots && placed == 0; s++)
                        if (insertTopScore(value, scores))
                            placed = 1;
                }
        int sumTop = 0;
        for (int k = 0; k < slots; k++)
            sumTop += scores[k];
        // Top chances 80, 70, 60 and 50 sum to 260, giving a spread of 650.
        int spread = sumTop * 10 / slots;
        for (int k = 0; k < 10; k++)
            scores[k] = 0;
        int placedCount = 0;
        for (int k = 0; k < team.size && placedCount < maxPlaced; k++) {
            Player mate = team.players[k];
            // A player whose location is off the grid throws on the array access and is skipped.
            try {
                if (moveCounts[mate.location.x][mate.location.y] != 0) {
                    int value = evaluateSquare(mate.location.x, mate.location.y, ACTION_PASS);
                    scores[placedCount] = mate.skill * value / 5;
                    if (placedCount < maxPlaced)
                        placedCount++;
                }
            } catch (ArrayIndexOutOfBoundsException e) {
            }
        }
        int support = 0;
        for (int k = 0; k < placedCount; k++)
            support += scores[k];
        // Support is capped at 1000; two teammates of skill 7 with chance 60 give 84 each, 168 in
        // total. With the spread of 650 above, the result is (1950 + 1176) / 10 = 312.
        if (support > 1000)
            support = 1000;
        if (!scoringPass)
            clearGrid(7);
        else
            clearGrid(1);
        return (spread * 3 + support * 7) / 10;
    }

    /**
     * Scores the board from the side without the ball: 1000 minus three fifths of the shot value
     * and two fifths of the pass value, clamped to 1..999. Shot 600 and pass 312 give 1000 - 484 =
     * 516. The clamp keeps later ratios from dividing by 0.
     */
    int scoreMove() {
        int shotValue = evaluateBoard(false);
        int passValue = evaluateTeam(false);
        int value = 1000 - (shotValue * 3 / 5 + passValue * 2 / 5);
        resetPlayers();
        if (value == 1000)
            value = 999;
        if (value == 0)
            value = 1;
        return value;
    }

    /**
     * Reads the best square and score that computeMoveScores stored for this player's slot, found
     * by name; computeMoveScores must have run for the current board.
     */
    int bestMoveFor(Player player, Position out) {
        int idx = -1;
        Team team = teamByName(player.squadName);
        for (int k = 0; k < team.size; k++)
            if (team.players[k].name.equals(player.name))
                idx = k;
        out.copyFrom(team.bestSpots[idx]);
        return team.bestScores[idx];
    }

    /**
     * Precomputes, for each defender and square, the board score if that defender stood there. The
     * power bar shows progress from 0 to 50 and 50 to 100 percent across the two passes. Pass 1
     * stores the attacker's shot value per square; pass 2 combines it with the pass value.
     * team.computeBestSpots then ranks the results for bestMoveFor.
     */
    void computeMoveScores() {
        Team team = currentTeam;
        Position saved = savedLocation;
        Position probe = scoreProbe;
        Player active = activePlayer();
        saved.set(0, 0);
        probe.set(0, 0);
        showPowerBar(5);
        // In pass 1 moveCounts holds only goal squares, which evaluateBoard(true) searches for the
        // best shot.
        prepareSquares(active, ACTION_SHOT);
        for (int i = 0; i < team.size; i++) {
            if (i % 3 == 0 || i < 3)
                showPowerBar(i * 50 / team.size);
            Player player = team.players[i];
            if (!player.moved) {
                saved.copyFrom(player.location);
                for (int col = 1; col < 14; col++)
                    for (int row = 1; row < 21; row++) {
                        probe.set(col, row);
                        // Only empty squares the defender can reach are evaluated; the defender is
                        // moved there for the evaluation and put back.
                        if (player.canReach(probe) && playerAt(probe) == -1) {
                            player.location.copyFrom(probe);
                            team.scores[i][col][row] = (short) evaluateBoard(true);
                            player.location.copyFrom(saved);
                        } else {
                            team.scores[i][col][row] = 0;
                        }
                    }
            }
        }
        clearGrid(7);
        prepareSquares(active, ACTION_PASS);
        for (int col = 1; col < 14; col++)
            for (int row = 1; row < 21; row++) {
                // Squares in pass reach where the attacker's pass chance is below 60 are removed
                // from moveCounts, so pass 2 scores only squares the attacker could pass to well.
                if (evaluateSquare(col, row, ACTION_PASS) < 60 && moveCounts[col][row] != 0)
                    reachable[col][row] = true;
                else
                    reachable[col][row] = false;
            }
        decreaseMarkers(1);
        for (int i = 0; i < team.size; i++) {
            if (i % 3 == 0)
                showPowerBar(i * 50 / team.size + 50);
            Player player = team.players[i];
            saved.copyFrom(player.location);
            for (int col = 0; col < 15; col++)
                for (int row = 0; row < 22; row++) {
                    probe.set(col, row);
                    // A square is scored only if it lies within the attacker's pass range, the
                    // defender can reach it, it is empty and still counted in moveCounts; every
                    // other entry is set to 0.
                    if (active.location.distance(probe) <= active.getPassRange() && player.canReach(probe)
                            && playerAt(probe) == -1 && !player.moved && moveCounts[probe.x][probe.y] != 0) {
                        player.location.copyFrom(probe);
                        short shotValue = team.scores[i][col][row];
                        int passValue = evaluateTeam(true);
                        // The combined score uses the same 3/5 and 2/5 weights as scoreMove;
                        // higher values mean the defender there hurts the attack more.
                        team.scores[i][col][row] = (short) (1000 - (shotValue * 3 / 5 + passValue * 2 / 5));
                        player.location.copyFrom(saved);
                    } else {
                        team.scores[i][col][row] = 0;
                    }
                }
        }
        clearGrid(7);
        team.computeBestSpots();
        resetPlayers();
    }

    /**
     * Moves one away player toward a formation spot that follows the ball, if doing so does not
     * make the away side's position worse. Returns false when no player qualifies, which callers
     * treat as nothing left to do.
     */
    boolean aiReposition() {
        int bestScore = 0;
        Team away = this.awayTeam;
        Team opp = opponentTeam(away.name);
        Player best = null;
        Position target = repositionTarget;
        Position bestSquare = repositionBest;
        Position saved = repositionSaved;
        Position ballSquare = repositionBall;
        Position home = repositionHome;
        target.set(0, 0);
        bestSquare.set(0, 0);
        saved.set(0, 0);
        ballSquare.set(0, 0);
        home.set(0, 0);
        int withBall;
        // With the ball, positions are compared with scoreSelection; without it, with scoreMove.
        // Both are higher when the away side is better off.
        if (this.awayTeam.hasBall())
            withBall = 1;
        else
            withBall = 0;
        Player active = activePlayer();
        if (active == null)
            ballSquare.copyFrom(ballPos);
        else
            ballSquare.copyFrom(active.location);
        for (int i = 0; i < away.size; i++) {
            Player player = away.players[i];
            if (i % 3 == 0)
                showPowerBar(i * 100 / away.size);
            if (!player.moved) {
                // Outfield home rows are squeezed toward row 10 by two thirds, then shifted a
                // third of the ball's offset from row 10. Start row 16 with the ball on row 4
                // gives 6 * 2 / 3 + 10 = 14, minus 2 = 12.
                home.copyFrom(away.getStartPosition(i));
                if (player.role != 1) {
                    home.y = (home.y - 10) * 2 / 3 + 10;
                    home.y += (ballSquare.y - 10) / 3;
                    if (home.y <= 0)
                        home.y = 1;
                    if (home.y >= 21)
                        home.y = 20;
                }
                // The target is the reachable free square nearest that home spot.
                target.copyFrom(findNearestFree(home, player, home));
                int score;
                // Targets where the opponent would call the player offside are scored 0.
                if (opp.isOffside(target)) {
                    score = 0;
                } else {
                    int travel = player.location.distance(home);
                    // A player already within one square of its spot stays put.
                    if (travel <= 1) {
                        score = 0;
                    } else {
                        int toBall = player.location.distance(ballSquare);
                        int toTarget = player.location.distance(target);
                        int before;
                        if (withBall == 0)
                            before = scoreMove();
                        else
                            before = scoreSelection(active);
                        saved.copyFrom(player.location);
                        player.location.copyFrom(target);
                        int after;
                        if (withBall == 0)
                            after = scoreMove();
                        else
                            after = scoreSelection(active);
                        player.location.copyFrom(saved);
                        // A move must keep at least 99 percent of the current score. Longer trips,
                        // greater distance from the ball and getting closer to the ball then add
                        // points. before is never 0 because scoreMove is clamped to at least 1.
                        if (travel > 1 && after * 100 / before >= 99)
                            score = travel * 5 + after * 100 / before + toBall * 5 + (toBall - toTarget) * 10;
                        else
                            score = 0;
                        // The ball carrier is held back while more actions remain and pushed
                        // forward on the last action.
                        if (player == active) {
                            if (actionsLeft > 1)
                                score -= 20;
                            else
                                score += 10;
                        }
                        // The keeper is moved only if its gain beats the others by 30 points.
                        if (player == away.getGoalkeeper())
                            score -= 30;
                    }
                }
                if (score > bestScore) {
                    bestScore = score;
                    best = player;
                    bestSquare.copyFrom(target);
                }
            }
        }
        if (best != null) {
            resetPlayers();
            movePlayer(best, bestSquare);
        }
        if (best == null)
            return false;
        return true;
    }

    /**
     * Spends the computer's actions while defending. First every unmoved player may try a tackle
     * at the current threshold; otherwise the player with the best precomputed move beating
     * scoreMove + margin moves and the scores are recomputed. After each failed round the
     * threshold drops by 20 and the margin by 40.
     */
    void aiDefend() throws TacticsException {
        Team team = currentTeam;
        Team opp = opponentTeam(team.name);
        int threshold = 90;
        int margin = 150;
        Position square = new Position(0, 0);
        int giveUp = 0;
        // Move scores must exist before bestMoveFor is used below.
        computeMoveScores();
        while (actionsLeft > 0) {
            int acted = 0;
            for (int i = 0; i < team.size && !team.hasBall(); i++) {
                Player player = team.players[i];
                if (!player.moved) {
                    int result = aiTryTackle(opp.getActivePlayer(), player, threshold);
                    if (result != 0)
                        acted = 1;
                    // Winning the ball or conceding a foul ends the defending turn.
                    if (result == 1 || result == 3)
                        return;
                }
                if (actionsLeft == 0)
                    return;
            }
            if (acted == 0) {
                int bestValue = 1;
                int bestIndex = -1;
                int needed = scoreMove() + margin;
                for (int i = 0; i < team.size; i++) {
                    if (!team.players[i].moved) {
                        int value = bestMoveFor(team.players[i], square);
                        if (value > bestValue) {
                            bestValue = value;
                            bestIndex = i;
                        }
                    }
                }
                // bestValue starts at 1, so a player is moved only when its score beats both 1 and
                // scoreMove + margin.
                if (bestValue > needed) {
                    bestMoveFor(team.players[bestIndex], square);
                    movePlayer(team.players[bestIndex], square);
                    resetPlayers();
                    if (actionsLeft != 0)
                        computeMoveScores();
                    acted = 1;
                }
            }
            if (acted == 0) {
                threshold -= 20;
                margin -= 40;
                // From 90 and 150 the fourth failed round reaches 10 and -10, which gives up.
                if (threshold <= 20 || margin <= 0)
                    giveUp = 1;
            }
            resetPlayers();
            if (giveUp != 0) {
                // After giving up, players are repositioned until actions run out or nothing
                // qualifies, and any remaining actions are dropped.
                while (actionsLeft > 0 && aiReposition()) {
                }
                actionsLeft = 0;
                return;
            }
            if (actionsLeft == 0)
                return;
        }
    }

    /**
     * Picks the empty interior square the player can reach that is nearest target. Distance to
     * target counts 100 times, so secondary only breaks ties. Returns (-1, -1) when no square is
     * reachable.
     */
    Position findNearestFree(Position target, Player player, Position secondary) {
        int best = 10000;
        Position probe = new Position(0, 0);
        Position result = new Position(-1, -1);
        for (int col = 1; col < 14; col++)
            for (int row = 1; row < 21; row++) {
                probe.set(col, row);
                int score;
                if (player.canReach(probe) && playerAt(probe) == -1)
                    score = probe.distance(target) * 100 + probe.distance(secondary);
                else
                    score = 10000;
                if (score < best) {
                    best = score;
                    result.copyFrom(probe);
                }
            }
        return result;
    }

    /**
     * Centres the view on a square, then clamps: with 11 columns, square 7 gives offsetX = -(7 -
     * 5) * 16 = -32.
     */
    void scrollTo(Position square) {
        int cols = canvas.screenWidth / 16;
        int rows = canvas.screenHeight / 16;
        offsetX = -(square.x - cols / 2) * 16;
        offsetY = -(square.y - rows / 2) * 16;
        clampOffset();
    }

    /**
     * Shows the view at the player, walks the L-shaped path, then commits the move: the new
     * square, the moved mark, the cursor and one spent action.
     */
    void movePlayer(Player player, Position target) {
        scrollTo(player.location);
        animatePath(player, target);
        player.location.copyFrom(target);
        player.moved = true;
        centerOn(target);
        actionsLeft--;
    }

    /**
     * Sends one unmoved player toward a loose ball. Among those who can reach it, the one closest
     * to its own start position goes onto the ball. If none can reach it, the player with the
     * smallest gap between distance and range moves as near as it can. The move then picks up the
     * ball if it landed on it.
     */
    void aiChaseBall() {
        Team team = currentTeam;
        int best = -1;
        int bestDist = 1000;
        Position target = chaseTarget;
        target.set(0, 0);
        for (int i = 0; i < team.size; i++) {
            Player player = team.players[i];
            if (player.canReach(ballPos) && !player.moved) {
                int dist = player.location.distance(team.getStartPosition(i));
                if (best < 0) {
                    bestDist = dist;
                    best = i;
                } else if (dist < bestDist) {
                    bestDist = dist;
                    best = i;
                }
            }
        }
        // Player 0 seeds the gap search even if it has already moved; later players are considered
        // only if unmoved.
        if (best == -1) {
            Player first = team.players[0];
            int gap = ballPos.distance(first.location) - first.range;
            best = 0;
            for (int i = 1; i < team.size; i++) {
                Player player = team.players[i];
                if (!player.moved) {
                    int playerGap = ballPos.distance(player.location) - player.range;
                    if (playerGap < gap) {
                        gap = playerGap;
                        best = i;
                    }
                }
            }
            target.copyFrom(findNearestFree(ballPos, team.players[best], team.getStartPosition(best)));
        } else {
            target.copyFrom(ballPos);
        }
        movePlayer(team.players[best], target);
        claimLooseBall(team.players[best]);
    }

    /**
     * Dispatches the computer turn: attack with the ball, chase a loose ball, otherwise defend.
     */
    void aiTurn() throws TacticsException {
        if (currentTeam.hasBall())
            aiAttack();
        else if (ballLoose)
            aiChaseBall();
        else
            aiDefend();
    }

    /**
     * Sets up the kickoff: teams in formation, clock and actions full, the view on the centre
     * square (7,11), and a pending set piece with pass and cross offered to the player there. The
     * loop then alternates redraw, turn hand-over and one human or computer step. The exit key
     * leaves normally; full time leaves through TacticsException.
     */
    void playMatch() throws TacticsException {
        int done = 0;
        resetTeams();
        timeLeft = matchLength;
        actionsLeft = actionsPerTurn;
        ballLoose = false;
        clearGrid(7);
        // centerOn moves the cursor and scrollTo then centres the view on it.
        centerOn(new Position(7, 11));
        scrollTo(cursor);
        pendingAction = true;
        selectedPlayer = selectedIndex();
        menuIndex = 0;
        menuLabels[0] = "Пас";
        menuLabels[1] = "Перевод";
        menuCount = 2;
        drawField(2);
        showMessage("Начать матч", 2000);
        // The kickoff taker chooses a facing before play starts, whichever side is human.
        chooseFacing(playerByIndex(selectedIndex()));
        System.gc();
        while (done == 0) {
            animateScroll();
            drawField(0);
            canvas.flush();
            // Hand-over is checked before each step, so a step that spends the last action passes
            // the turn on the next frame.
            switchTurn(false);
            // Human input is ignored while the view is still scrolling, so a key press cannot act
            // on a square that is not yet shown.
            if (isComputerTeam(currentTeam))
                aiTurn();
            else if (!scrolling)
                handleTurn();
            if (consumeKey(7))
                done = 1;
        }
    }

    /**
     * Tiles the backdrop every 24 by 16 pixels, lowering every other column by 8 pixels, and
     * slides it 1 pixel per 100 ms with a period of 96 pixels. Tiles entirely above or left of the
     * screen are skipped.
     */
    void drawCrowdBackground() {
        long nowMillis = System.currentTimeMillis();
        int startX = -(int) (nowMillis / 100 % 96);
        for (int y = -(int) (nowMillis / 100 % 96) - 32; y < canvas.screenHeight; y += 16) {
            int even = 1;
            for (int x = startX; x < canvas.screenWidth; x += 24) {
                if (x + 48 >= 0 && y + 48 >= 0) {
                    if (even != 0)
                        canvas.drawImageAt(IMG_BACKDROP, x * 100, y * 100);
                    else
                        canvas.drawImageAt(IMG_BACKDROP, x * 100, (y + 8) * 100);
                }
                even = even == 0 ? 1 : 0;
            }
        }
    }

    /**
     * Draws menuCount labels 16 pixels apart in a frame at (x, y), in hundredths. The Register
     * entry blinks, hidden one tick in three of 200 ms, and the arrow appears only when asked for.
     */
    void drawOptionList(int x, int y, boolean showArrow) {
        int baseY = y;
        drawFrame(x / 100, (y + 400) / 100, 50, 8 + menuCount * 16);
        int textY = y + 800;
        for (int k = 0; k < menuCount; k++) {
            if (menuLabels[k] != "Register" || System.currentTimeMillis() / 200 % 3 > 0)
                canvas.drawTextLeft(1, x + 500, textY + 300, menuLabels[k]);
            textY += 1600;
        }
        if (showArrow) {
            int wobble = trig.getValue((int) (System.currentTimeMillis() / 2 % 360)) * 3;
            canvas.drawImageAt(IMG_MENU_ARROW, x - wobble - 1400, baseY + 800 + 1600 * menuIndex);
        }
    }

    /**
     * Draws the title image in a 72 by 42 frame centred horizontally, one sixteenth of the screen
     * height from the top.
     */
    void drawMenuBackground() {
        int x = canvas.screenWidth / 2 - 36;
        int y = canvas.screenHeight / 16;
        drawFrame(x, y, 72, 42);
        canvas.drawImageAt(IMG_TITLE, (x + 6) * 100, (y + 6) * 100);
    }

    /**
     * Draws a box in whole pixels: the four 8-pixel corner images, a filled body and two-pixel top
     * and bottom edges in lighter and darker shades. The colour is set back to black at the end
     * for later drawing.
     */
    void drawFrame(int x, int y, int w, int h) {
        canvas.drawImageAt(IMG_FRAME_CORNER, x * 100, y * 100);
        canvas.drawImageAt(IMG_FRAME_CORNER, (x + w - 8) * 100, y * 100);
        canvas.drawImageAt(IMG_FRAME_CORNER, x * 100, (y + h - 8) * 100);
        canvas.drawImageAt(IMG_FRAME_CORNER, (x + w - 8) * 100, (y + h - 8) * 100);
        canvas.bufferGraphics.setColor(255, 204, 51);
        canvas.bufferGraphics.fillRect(x + 4, y + 2, w - 8, h - 4);
        canvas.bufferGraphics.fillRect(x, y + 4, 4, h - 8);
        canvas.bufferGraphics.fillRect(x + w - 4, y + 4, 4, h - 8);
        canvas.bufferGraphics.setColor(255, 238, 153);
        canvas.bufferGraphics.fillRect(x + 6, y, w - 12, 2);
        canvas.bufferGraphics.setColor(238, 170, 0);
        canvas.bufferGraphics.fillRect(x + 6, y + h - 2, w - 12, 2);
        canvas.bufferGraphics.setColor(0, 0, 0);
    }

    /**
     * Redraws a fixed credits text panel over the moving backdrop until fire or back is pressed.
     */
    void showCredits() {
        int done = 0;
        while (done == 0) {
            drawCrowdBackground();
            drawFrame(canvas.screenWidth / 2 - 60, canvas.screenHeight / 2 - 60, 120, 120);
            int textX = (canvas.screenWidth / 2 - 60 + 6) * 100;
            int textY = (canvas.screenHeight / 2 - 60 + 5) * 100;
            canvas.drawTextLeft(0, textX, textY, "Менеджер проекта");
            textY += 1600;
            canvas.drawTextLeft(0, textX + 900, textY, "Dario Fenwick");
            textY += 1600 + 1000;
            canvas.drawTextLeft(0, textX, textY, "Перевод/модификация:");
            textY += 1600;
            canvas.drawTextLeft(0, textX, textY, "Orion");
            textY += 1600;
            canvas.drawTextLeft(0, textX, textY, "Графика/программ.");
            textY += 1600;
            canvas.drawTextLeft(0, textX + 900, textY, "Paolo Verdani");
            textY += 1600;
            canvas.flush();
            if (consumeKey(5))
                done = 1;
            if (consumeKey(6))
                done = 1;
        }
    }

    /**
     * Shows the key layout that consumeKey checks: 2, 8, 4 and 6 move, 5 confirms, 3 goes back and
     * # exits.
     */
    void showControls() {
        int done = 0;
        while (done == 0) {
            drawCrowdBackground();
            drawFrame(canvas.screenWidth / 2 - 60, canvas.screenHeight / 2 - 60, 120, 120);
            int textX = (canvas.screenWidth / 2 - 60 + 6) * 100;
            int textY = (canvas.screenHeight / 2 - 60 + 5) * 100;
            canvas.drawTextLeft(0, textX, textY, "Управление");
            textY += 1600 + 1000;
            canvas.drawTextLeft(0, textX, textY, "2 - Вверх");
            canvas.drawTextLeft(0, textX + 6000, textY, "5 - OK");
            textY += 1600;
            canvas.drawTextLeft(0, textX, textY, "8 - Вниз");
            canvas.drawTextLeft(0, textX + 6000, textY, "3 - Назад");
            textY += 1600;
            canvas.drawTextLeft(0, textX, textY, "4 - Влево");
            canvas.drawTextLeft(0, textX + 6000, textY, "# - Выход");
            canvas.drawTextLeft(0, textX, textY + 1600, "6- Вправо");
            canvas.flush();
            if (consumeKey(5))
                done = 1;
            if (consumeKey(6))
                done = 1;
        }
    }

    /**
     * Draws two lists each frame: the current match length beside the entries, then the entries
     * themselves. Fire on the first entry cycles the length 20, 50, 99, 20; the second opens the
     * controls screen; the third returns.
     */
    void showOptions() {
        int done = 0;
        while (done == 0) {
            drawCrowdBackground();
            drawMenuBackground();
            // The first list borrows menuLabels for one entry, so the real entries must be written
            // again before the second list is drawn.
            menuLabels[0] = "" + matchLength;
            menuCount = 1;
            drawOptionList((canvas.screenWidth / 2) * 100, (canvas.screenHeight - 80) * 100, false);
            menuLabels[0] = "Ходов";
            menuLabels[1] = "Клавиши";
            menuLabels[2] = "Назад";
            menuCount = 3;
            drawOptionList((canvas.screenWidth / 2 - 50) * 100, (canvas.screenHeight - 80) * 100, true);
            canvas.flush();
            moveMenuCursor();
            if (consumeKey(5)) {
                if (menuIndex == 0) {
                    if (matchLength == 20)
                        matchLength = 50;
                    else if (matchLength == 50)
                        matchLength = 99;
                    else
                        matchLength = 20;
                }
                if (menuIndex == 1)
                    showControls();
                if (menuIndex == 2)
                    done = 1;
            }
        }
    }

    /**
     * Chooses between playing the computer and a second human; fire sets vsComputer and returns
     * true.
     */
    boolean selectMode() {
        int done = 0;
        menuLabels[0] = "VsКомп";
        menuLabels[1] = "VsИгрок";
        menuCount = 2;
        while (done == 0) {
            drawCrowdBackground();
            drawMenuBackground();
            drawOptionList((canvas.screenWidth / 2 - 25) * 100, (canvas.screenHeight - 80) * 100, true);
            canvas.flush();
            moveMenuCursor();
            if (consumeKey(5)) {
                switch (menuIndex) {
                case 0:
                    vsComputer = true;
                    done = 1;
                    break;
                case 1:
                    vsComputer = false;
                    done = 1;
                    break;
                case 2:
                    return false;
                default:
                    break;
                }
            }
        }
        return true;
    }

    /**
     * Lets one side pick a club. side 0 fills homeTeam, any other value fills awayTeam. Returns
     * false if back is pressed. With showDifficulty, a column of difficulty marks per club is
     * shown, and left and right cycle the difficulty.
     */
    boolean selectTeam(int side, String title, boolean showDifficulty) {
        int done = 0;
        Team chosen = null;
        menuIndex = 0;
        // If home already has the first club, the cursor starts on the second.
        if (homeTeam != null && homeTeam.name == "ЦСКА")
            menuIndex = 1;
        // The fourth club unlocks when firstRoundCleared is true and the fifth when
        // allClubsCleared is true; locked rows show the locked image.
        menuCount = 5;
        if (!allClubsCleared())
            menuCount = 4;
        if (!firstRoundCleared())
            menuCount = 3;
        while (done == 0) {
            drawCrowdBackground();
            int boxX = canvas.screenWidth / 2 - 60;
            int boxY = canvas.screenHeight / 10 - 12;
            drawFrame(boxX, boxY, 120, 24);
            canvas.drawTextCentered(0, (boxX + 60) * 100, (boxY + 12 - 6) * 100, title);
            int listY = canvas.screenHeight - 100;
            int listX;
            if (showDifficulty)
                listX = canvas.screenWidth / 2 - 56;
            else
                listX = canvas.screenWidth / 2 - 24;
            drawFrame(listX, listY, 48, 68);
            if (showDifficulty)
                canvas.drawImageAt(IMG_TITLE_TABLE, (listX + 48) * 100, (listY - 12) * 100);
            listY += 6;
            for (int row = 0; row < 5; row++) {
                if (showDifficulty) {
                    for (int col = 0; col < 3; col++) {
                        // Flag index row * 3 + col: a check marks a club already beaten at that
                        // difficulty.
                        if (flags[row * 3 + col] == 0)
                            canvas.drawImageAt(IMG_DIFF_CROSS, (listX + 55 + 22 * col) * 100, (listY + row * 12) * 100);
                        else
                            canvas.drawImageAt(IMG_DIFF_CHECK, (listX + 55 + 22 * col) * 100, (listY + row * 12) * 100);
                    }
                }
                if (menuIndex == row) {
                    canvas.drawImageAt(IMG_ACTIVE_TEAM, (listX + 2) * 100, (listY + 2 + row * 12) * 100);
                    canvas.drawImageAt(IMG_TEAM_NAME_BASE + row, (listX + 8) * 100, (listY + row * 12) * 100);
                    // The difficulty cursor sits in column 0, 1 or 2 (22 pixels apart) and blinks,
                    // shown two ticks in three of 500 ms.
                    if (showDifficulty && System.currentTimeMillis() / 500 % 3 < 2) {
                        if (difficulty == DIFF_EASY)
                            canvas.drawImageAt(IMG_CURSOR_DIFF, (listX + 49) * 100, (listY - 1 + row * 12) * 100);
                        if (difficulty == DIFF_MEDIUM)
                            canvas.drawImageAt(IMG_CURSOR_DIFF, (listX + 49 + 22) * 100, (listY - 1 + row * 12) * 100);
                        if (difficulty == DIFF_HARD)
                            canvas.drawImageAt(IMG_CURSOR_DIFF, (listX + 49 + 44) * 100, (listY - 1 + row * 12) * 100);
                    }
                } else if (row < menuCount) {
                    canvas.drawImageAt(IMG_TEAM_NAME_BASE + row, (listX + 3) * 100, (listY + row * 12) * 100);
                } else {
                    canvas.drawImageAt(IMG_TEAM_NAME_BASE + 5, (listX + 3) * 100, (listY + row * 12) * 100);
                }
            }
            if (showDifficulty) {
                // Left cycles easy to hard to medium to easy; right cycles the other way.
                if (consumeKey(1)) {
                    if (difficulty == DIFF_EASY)
                        difficulty = DIFF_HARD;
                    else if (difficulty == DIFF_MEDIUM)
                        difficulty = DIFF_EASY;
                    else
                        difficulty = DIFF_MEDIUM;
                }
                if (consumeKey(2)) {
                    if (difficulty == DIFF_EASY)
                        difficulty = DIFF_MEDIUM;
                    else if (difficulty == DIFF_MEDIUM)
                        difficulty = DIFF_HARD;
                    else
                        difficulty = DIFF_EASY;
                }
            }
            canvas.flush();
            handleClubSelect();
            if (consumeKey(5))
                done = 1;
            if (consumeKey(6))
                return false;
        }
        // Each club is built from eleven fixed names, a formation string and its body image slot
        // (90 to 94) and name image slot (80 to 84).
        switch (menuIndex) {
        case 0: {
            String[] names = { "Акинфеев", "Березуцкий В.", "Березуцкий А.", "Игнашевич", "Одиа", "Шемберас",
                    "Дзагоев", "Красич", "Жирков", "Вагнер Лав", "Жо" };
            chosen = new Team("ЦСКА", names, "532", 90, 80, roster, rosterSize);
            break;
        }
        case 1: {
            String[] names = { "Левенец", "Асатиани", "Сенников", "Спахич", "Янбаев", "Гуренко", "Билялетдинов",
                    "Кочиш", "Торбинский", "Одемвингие", "Сычёв" };
            chosen = new Team("Локо", names, "442", 91, 81, roster, rosterSize);
            break;
        }
        case 2: {
            String[] names = { "Плетикоса", "Ковач", "Фатхи", "Шишкин", "Моцарт", "Майдана", "Быстров", "Титов",
                    "Павленко", "Павлюченко", "Веллитон" };
            chosen = new Team("Спартак", names, "352", 92, 82, roster, rosterSize);
            break;
        }
        case 3: {
            String[] names = { "Малафеев", "Кржанац", "Широков", "Анюков", "Ширл", "Риксен", "Тимощук",
                    "Файзуллин", "Денисов", "Погребняк", "Аршавин" };
            chosen = new Team("Зенит", names, "433", 93, 83, roster, rosterSize);
            break;
        }
        case 4: {
            String[] names = { "Orion", "Kestrel", "tundra", "RDX", "Zephyr", "K.L.T.", "Nimbus", "GreyOwl",
                    "Quasar", "Falcon", "Juno" };
            chosen = new Team("SEclub", names, "343", 94, 84, roster, rosterSize);
            break;
        }
        default:
            break;
        }
        if (side == 0)
            homeTeam = chosen;
        else
            awayTeam = chosen;
        return true;
    }

    /**
     * True once the first three clubs have been beaten on easy and medium, flags 0, 1, 3, 4, 6 and
     * 7; this unlocks the fourth club.
     */
    boolean firstRoundCleared() {
        return flags[0] == 1 && flags[1] == 1 && flags[3] == 1 && flags[4] == 1 && flags[6] == 1 && flags[7] == 1;
    }

    /**
     * True once the first four clubs have been beaten on every difficulty, flags 0 to 11; this
     * unlocks the fifth club.
     */
    boolean allClubsCleared() {
        for (int i = 0; i < 12; i++)
            if (flags[i] == 0)
                return false;
        return true;
    }

    /**
     * Runs one match from mode and club selection to cleanup. Cancelling the second choice
     * releases the first team. Title images are swapped for match images before play and reloaded
     * afterwards, whether the match ended at full time or by the exit key.
     */
    void chooseTeams() {
        if (!selectMode())
            return;
        if (vsComputer) {
            if (!selectTeam(0, "Игрок1 выбирает", false))
                return;
            // Cancelling the opponent releases the already chosen home team so the next attempt
            // starts clean.
            if (!selectTeam(1, "Выберете соперника", true)) {
                homeTeam.release();
                homeTeam = null;
                return;
            }
        } else {
            if (!selectTeam(0, "Игрок1 выбирает", false))
                return;
            if (!selectTeam(1, "Игрок2 выбирает", false)) {
                homeTeam.release();
                homeTeam = null;
                return;
            }
        }
        // Title images are freed before the match images are loaded so both sets are never in
        // memory at once.
        releaseTitleImages();
        loadMatchImages();
        try {
            playMatch();
        } catch (TacticsException ex) {
            // Full time: the result messages are shown and, after a home win against the computer,
            // progress is recorded.
            showMessage("Финальный свисток", 5000);
            if (awayTeam.goals == homeTeam.goals)
                showMessage("Ничья", 5000);
            if (awayTeam.goals > homeTeam.goals)
                showMessage(awayTeam.name + " победил", 5000);
            if (awayTeam.goals < homeTeam.goals)
                showMessage(homeTeam.name + " победил", 5000);
            // The flag set is club * 3 + difficulty column: beating the third club on hard sets
            // flags[8]. The unlock messages appear only when the win crosses a threshold that was
            // not reached before.
            if (vsComputer && homeTeam.goals > awayTeam.goals) {
                boolean firstBefore = firstRoundCleared();
                boolean allBefore = allClubsCleared();
                if (awayTeam.name == "ЦСКА") {
                    if (difficulty == DIFF_EASY)
                        flags[0] = 1;
                    if (difficulty == DIFF_MEDIUM)
                        flags[1] = 1;
                    if (difficulty == DIFF_HARD)
                        flags[2] = 1;
                }
                if (awayTeam.name == "Локо") {
                    if (difficulty == DIFF_EASY)
                        flags[3] = 1;
                    if (difficulty == DIFF_MEDIUM)
                        flags[4] = 1;
                    if (difficulty == DIFF_HARD)
                        flags[5] = 1;
                }
                if (awayTeam.name == "Спартак") {
                    if (difficulty == DIFF_EASY)
                        flags[6] = 1;
                    if (difficulty == DIFF_MEDIUM)
                        flags[7] = 1;
                    if (difficulty == DIFF_HARD)
                        flags[8] = 1;
                }
                if (awayTeam.name == "Зенит") {
                    if (difficulty == DIFF_EASY)
                        flags[9] = 1;
                    if (difficulty == DIFF_MEDIUM)
                        flags[10] = 1;
                    if (difficulty == DIFF_HARD)
                        flags[11] = 1;
                }
                if (awayTeam.name == "SEclub") {
                    if (difficulty == DIFF_EASY)
                        flags[12] = 1;
                    if (difficulty == DIFF_MEDIUM)
                        flags[13] = 1;
                    if (difficulty == DIFF_HARD)
                        flags[14] = 1;
                }
                if (firstRoundCleared() && !firstBefore)
                    showMessage("Зенит открыт", 5000);
                if (allClubsCleared() && !allBefore)
                    showMessage("SEclub открыт", 5000);
                writeSaveData();
            }
        }
        // Both teams are released and cleared after every match, so selectTeam starts from null
        // next time.
        releaseMatchImages();
        homeTeam.release();
        awayTeam.release();
        homeTeam = null;
        awayTeam = null;
        collectGarbage();
        drawTitle();
    }

    /**
     * Loops the main menu until exit. Start runs chooseTeams, options opens showOptions and about
     * opens showCredits, each resetting the cursor afterwards. Demo mode inserts the Register
     * entry, which does nothing, so exit moves from index 3 to 4.
     */
    void showMainMenu() {
        int done = 0;
        while (done == 0) {
            menuLabels[0] = "Начать";
            menuLabels[1] = "Опции";
            menuLabels[2] = "Об игре";
            if (demoMode) {
                menuLabels[3] = "Register";
                menuLabels[4] = "Выход";
                menuCount = 5;
            } else {
                menuLabels[3] = "Выход";
                menuCount = 4;
            }
            drawCrowdBackground();
            drawMenuBackground();
            // The list is raised by one row per entry so it stays on screen with four or five
            // entries.
            drawOptionList((canvas.screenWidth / 2 - 25) * 100, (canvas.screenHeight - (menuCount + 1) * 16) * 100,
                    true);
            canvas.flush();
            moveMenuCursor();
            if (consumeKey(5)) {
                if (menuIndex == 0) {
                    chooseTeams();
                    menuIndex = 0;
                }
                if (menuIndex == 1) {
                    showOptions();
                    menuIndex = 0;
                }
                if (menuIndex == 2) {
                    showCredits();
                    menuIndex = 0;
                }
                if (menuIndex == 3 && demoMode)
                    menuIndex = 0;
                if (menuIndex == 3 && !demoMode || menuIndex == 4)
                    done = 1;
            }
        }
    }

    /**
     * Waits for fire on the title screen; the prompt shows for two seconds in every three.
     */
    void showAttractScreen() {
        int done = 0;
        canvas.ready = true;
        do {
            drawCrowdBackground();
            drawMenuBackground();
            if (System.currentTimeMillis() / 1000 % 3 != 0) {
                drawFrame(canvas.screenWidth / 2 - 60, canvas.screenHeight / 8 * 7 - 12, 120, 24);
                canvas.drawTextCentered(0, canvas.screenWidth / 2 * 100, (canvas.screenHeight / 8 * 7 - 6) * 100,
                        "Нажмите 5 для начала");
            }
            canvas.flush();
            if (consumeKey(5))
                done = 1;
        } while (done == 0);
    }

    /**
     * Opens the progress store and, when it is empty, adds a record of fifteen zero digits. It
     * reads a record, keeping the default string if the read throws. The characters are converted
     * to bytes 0 and 1 by subtracting 48 ('0').
     */
    void loadSaveData() {
        String data = "000000000000000";
        if (store.open("TacticsSoccerData")) {
            if (store.getRecordCount() == 0)
                store.saveRecord("", "000000000000000");
            try {
                int nextRecordID = store.store.getNextRecordID();
                data = store.readRecord(nextRecordID);
            } catch (Exception e) {
            }
            flags = data.getBytes();
            for (int i = 0; i < flags.length; i++)
                flags[i] -= 48;
        }
    }

    /**
     * Stores the progress flags in record 1. Nothing is written if the store does not answer
     * getNextRecordID, and exceptions from the write are swallowed.
     */
    void writeSaveData() {
        int recordId;
        try {
            store.store.getNextRecordID();
            recordId = 1;
        } catch (Exception ex) {
            return;
        }
        try {
            try {
                try {
                    // The bytes are turned back into digit characters for storage and then back
                    // into 0 and 1, so the in-memory flags keep their usual form.
                    for (int i = 0; i < flags.length; i++)
                        flags[i] += 48;
                    store.store.setRecord(recordId, flags, 0, flags.length);
                    for (int i = 0; i < flags.length; i++)
                        flags[i] -= 48;
                } catch (RecordStoreNotOpenException ex) {
                }
            } catch (InvalidRecordIDException ex) {
            }
        } catch (RecordStoreException ex) {
        }
    }

    /**
     * Closes the store on exit; any error is ignored.
     */
    void closeStore() {
        try {
            store.store.closeRecordStore();
        } catch (Exception e) {
        }
    }

    /**
     * Runs the whole program in order: runtime first because collectGarbage needs it, then display
     * setup, splash and loading, saved progress, the title prompt and the main menu. After the
     * menu exits, the store is closed and the MIDlet destroys itself.
     */
    public void initGame() {
        runtime = Runtime.getRuntime();
        collectGarbage();
        canvas.initDisplay();
        showSplash();
        loadSaveData();
        demoMode = false;
        showAttractScreen();
        showMainMenu();
        closeStore();
        notifyDestroyed();
    }
}
