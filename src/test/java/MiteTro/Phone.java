package MiteTro;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;
import java.util.function.BooleanSupplier;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Starts MiteTro in MicroEmulator with no window, as a phone starts it, and presses its keys the
 * way the canvas records them.
 */
class Phone {
  // Key codes as PitchCanvas.keyStates holds them: the arrows, 5, 3 and #
  static final int UP = 1, DOWN = 2, LEFT = 3, RIGHT = 4, OK = 53, BACK = 51, HASH = 35;

  /**
   * The game the emulator runs, driven through its key states from the test thread.
   */
  static MainPRG game;
  /**
   * A game loaded once; each kickOff game borrows its canvas, trig and runtime.
   */
  static MainPRG loaded;

  // Start the game as the host does; rms is "memory" or "file"
  static MainPRG start(String rms) {
    // The system class loader keeps the game on the test's own classes, so the cast below and the
    // field reads see the same MainPRG.
    Headless.main(new String[] {"--usesystemclassloader", "--rms", rms, "MiteTro.MainPRG"});
    game = (MainPRG) MIDletBridge.getCurrentMIDlet();
    waitIn("showAttractScreen");
    return game;
  }

  // The game at its main menu, started if none runs
  static MainPRG mainMenu() {
    // A game that has exited has a dead thread, so a new one is started and 5 leaves its attract
    // screen.
    if (game == null || !game.gameThread.isAlive()) {
      start("memory");
      press(OK);
    }
    waitUntil("main menu", Phone::atMainMenu);
    return game;
  }

  // From the main menu: Начать, the mode, ЦСКА against Локо, and the kick-off taken
  static MainPRG startMatch(boolean vsComputer) {
    MainPRG g = mainMenu();
    toClubList(vsComputer);
    press(OK);
    // The opponent list opens past ЦСКА, on Локо, so the 5 that follows takes Локо.
    waitUntil("opponent list", () -> g.menuIndex == 1);
    press(OK);
    takeKickOff();
    return g;
  }

  // From the main menu: Начать and the mode, to player 1's club list
  static void toClubList(boolean vsComputer) {
    press(OK);
    waitIn("selectMode");
    if (!vsComputer)
      press(DOWN);
    press(OK);
    waitIn("selectTeam");
  }

  // Close "Начать матч" and take the facing the kick-off taker is offered
  static void takeKickOff() {
    waitIn("playMatch");
    press(OK);
    waitIn("chooseFacing");
    press(OK);
    waitOut("chooseFacing");
  }

  // Arrows move the match cursor to a square
  static void cursorTo(int x, int y) {
    // Each direction loops until reached, so nothing depends on how far one press moves; columns
    // are done first, then rows.
    while (game.cursor.x < x)
      press(RIGHT);
    while (game.cursor.x > x)
      press(LEFT);
    while (game.cursor.y < y)
      press(DOWN);
    while (game.cursor.y > y)
      press(UP);
  }

  // Choose a menu entry by its label and press 5
  static void choose(String label) {
    // Only the first menuCount labels are live; entries beyond them may be left over from an
    // earlier menu.
    int i = Arrays.asList(game.menuLabels).subList(0, game.menuCount).indexOf(label);
    if (i < 0)
      throw new AssertionError(label + " not offered: " + Arrays.toString(Arrays.copyOf(game.menuLabels, game.menuCount)));
    // Only down is pressed, which relies on the menu wrapping from its last entry to its first.
    while (game.menuIndex != i)
      press(DOWN);
    press(OK);
  }

  // The player with the menu open passes to a square: one action
  static void passTo(int x, int y) {
    choose("Пас");
    waitIn("runAction");
    cursorTo(x, y);
    press(OK);
    waitOut("runAction");
  }

  // ЦСКА's wide men walk on from their kick-off squares: three actions
  static void walkWideMen(Team cska) {
    walk(cska.players[4], 2, 13);
    walk(cska.players[5], 12, 13);
    walk(cska.players[7], 3, 12);
  }

  // An own, unmoved player walks to a square and keeps his facing: one action
  static void walk(Player p, int x, int y) {
    cursorTo(p.location.x, p.location.y);
    press(OK);
    choose("Двигаться");
    waitIn("runMove");
    cursorTo(x, y);
    press(OK);
    waitIn("chooseFacing");
    press(OK);
    waitOut("runMove");
  }

  // Answer what the game waits on (5 closes a message or takes a facing) until done, noting the
  // game's methods seen on the way, and each call as "caller>callee"
  static Set<String> answerUntil(String what, BooleanSupplier done) {
    Set<String> seen = new HashSet<>();
    waitUntil(what, () -> {
      // The stack is sampled on each poll, so a method that starts and ends between polls goes
      // unseen.
      StackTraceElement[] stack = game.gameThread.getStackTrace();
      for (int i = 0; i < stack.length; i++) {
        seen.add(stack[i].getMethodName());
        // Index 0 is the innermost frame, so stack[i - 1] is the method that stack[i] called.
        if (i > 0)
          seen.add(stack[i].getMethodName() + ">" + stack[i - 1].getMethodName());
      }
      // 5 is held only while the game waits on a message or a facing; it is held for 20 ms so the
      // canvas sees it, then released.
      if (runs("showTimedMessage") || runs("chooseFacing")) {
        game.canvas.keyStates[OK] = true;
        sleep(20);
        game.canvas.keyStates[OK] = false;
      }
      return done.getAsBoolean();
    });
    return seen;
  }

  // # leaves the match for the title and the main menu
  static void leaveMatch() {
    // The key is not waited on; answerUntil closes any messages that stand between the match and
    // the main menu.
    game.canvas.keyStates[HASH] = true;
    answerUntil("main menu", Phone::atMainMenu);
  }

  /**
   * A second game on the running phone, driven on the test's own thread: loaded as the game loads
   * (once), then ЦСКА against Локо chosen in the club lists and set up for the kick-off.
   */
  static MainPRG kickOff(boolean vsComputer) {
    if (loaded == null) {
      // The emulator has to be running before a MainPRG can be built outside it.
      start("memory");
      loaded = new MainPRG();
      loaded.canvas = new PitchCanvas(loaded);
      loaded.runtime = Runtime.getRuntime();
      loaded.showSplash();
    }
    // Each call builds a fresh game, but the shared canvas means key states are shared with every
    // other kickOff game.
    MainPRG g = new MainPRG();
    g.canvas = loaded.canvas;
    g.trig = loaded.trig;
    g.runtime = loaded.runtime;
    g.loadRoster();
    // All-zero flags mean no wins, so only the base clubs are open.
    g.flags = new byte[15];
    g.vsComputer = vsComputer;
    // With 5 held, selectTeam takes the entry it opens on: ЦСКА for player 1, and Локо for player
    // 2, whose list starts past ЦСКА.
    g.canvas.keyStates[OK] = true;
    g.selectTeam(0, "", false);
    g.canvas.keyStates[OK] = true;
    g.selectTeam(1, "", vsComputer);
    g.loadMatchImages();
    g.resetTeams();
    // The clock and the actions are set as at the start of a turn.
    g.actionsLeft = g.actionsPerTurn;
    g.timeLeft = g.matchLength;
    return g;
  }

  // At the main menu itself, not in a screen it opened
  static boolean atMainMenu() {
    // showMainMenu stays on the stack while the screens it opens run, so those have to be ruled
    // out.
    return runs("showMainMenu") && !runs("chooseTeams") && !runs("showOptions") && !runs("showCredits");
  }

  interface Play {
    void run() throws Exception;
  }

  // Play on the test's own thread with 5 held down, so messages close and facings are taken at once
  static void holdingFive(MainPRG g, Play play) throws Exception {
    // The game clears a key once it has taken it, so the thumb sets 5 again every 2 ms.
    Thread thumb = new Thread(() -> {
      while (!Thread.currentThread().isInterrupted()) {
        g.canvas.keyStates[OK] = true;
        try {
          Thread.sleep(2);
        } catch (InterruptedException e) {
          return;
        }
      }
    });
    thumb.start();
    try {
      play.run();
    } finally {
      // Stopping the thumb and clearing 5 here keeps a later press from being seen as still held.
      thumb.interrupt();
      thumb.join();
      g.canvas.keyStates[OK] = false;
    }
  }

  /**
   * Matches by method name alone, in any class.
   */
  static boolean runs(String method) {
    for (StackTraceElement e : game.gameThread.getStackTrace())
      if (e.getMethodName().equals(method))
        return true;
    return false;
  }

  // Wait until the game thread is inside the named method
  static void waitIn(String method) {
    waitUntil(method, () -> runs(method));
  }

  // Wait until the game thread has left the named method
  static void waitOut(String method) {
    waitUntil("out of " + method, () -> !runs(method));
  }

  static void waitUntil(String what, BooleanSupplier done) {
    // This gives up after a minute, or at once if the game thread has ended, and shows where the
    // game is stuck.
    long end = System.currentTimeMillis() + 60000;
    while (!done.getAsBoolean()) {
      if (System.currentTimeMillis() > end || !game.gameThread.isAlive())
        throw new AssertionError("never reached " + what + ": " + Arrays.toString(game.gameThread.getStackTrace()));
      sleep(5);
    }
  }

  // Press a key, wait until the game has taken it, and give it a few frames as a thumb does
  static void press(int key) {
    long end = System.currentTimeMillis() + 60000;
    // The game clears keyStates[key] when it takes the key, and that is what the loop waits for.
    game.canvas.keyStates[key] = true;
    while (game.canvas.keyStates[key]) {
      if (System.currentTimeMillis() > end || !game.gameThread.isAlive())
        throw new AssertionError("key " + key + " never taken: " + Arrays.toString(game.gameThread.getStackTrace()));
      sleep(5);
    }
    // The pause keeps a following press of the same key from being taken as one hold.
    sleep(40);
  }

  static void sleep(int ms) {
    try {
      Thread.sleep(ms);
    } catch (InterruptedException e) {
      throw new AssertionError(e);
    }
  }
}
