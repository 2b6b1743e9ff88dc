package MiteTro;

import static MiteTro.Phone.*;
import static org.junit.Assert.*;

import org.junit.Test;
import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;

// Jobs 2 to 6: the menus before a match, each played from the main menu and back to it
public class MenuTest {

  @Test
  public void mainMenuMovesWithUpAndDownAndOpensWithFive() {
    MainPRG g = mainMenu();
    assertEquals(4, g.menuCount);
    assertArrayEquals(new String[] {"Начать", "Опции", "Об игре", "Выход"}, java.util.Arrays.copyOf(g.menuLabels, 4));
    // Up from the first entry wraps to the last.
    press(UP);
    assertEquals(3, g.menuIndex);
    // Down from the last entry wraps to the first.
    press(DOWN);
    assertEquals(0, g.menuIndex);
    press(DOWN);
    press(DOWN);
    assertEquals(2, g.menuIndex);
    press(OK);
    waitIn("showCredits");
    press(OK);
    waitUntil("main menu", Phone::atMainMenu);
    // The main menu reopens on its first entry.
    assertEquals(0, g.menuIndex);

    // A full keyboard's letter (code 100) is dropped, and the phone still takes the key after it
    DisplayAccess host = MIDletBridge.getMIDletAccess().getDisplayAccess();
    host.keyPressed('d');
    // '8' moves down here, so index 1 proves the key after the letter got through.
    host.keyPressed('8');
    waitUntil("the key after the letter", () -> g.menuIndex == 1);
    // This puts the index back on 0, because mainMenu reuses the running game for the next test.
    press(UP);
  }

  @Test
  public void optionsCycleTheMatchLengthShowTheKeysAndGoBack() {
    MainPRG g = mainMenu();
    press(DOWN);
    press(OK);
    waitIn("showOptions");
    // The loop walks up to the match-length entry from whichever entry the options open on.
    while (g.menuIndex != 0)
      press(UP);
    // The length cycles 20, 50, 99 and back to 20, and it is left at 20 because MatchTest expects
    // a clock of 20.
    assertEquals(20, g.matchLength);
    press(OK);
    assertEquals(50, g.matchLength);
    press(OK);
    assertEquals(99, g.matchLength);
    press(OK);
    assertEquals(20, g.matchLength);
    press(DOWN);
    press(OK);
    waitIn("showControls");
    press(BACK);
    waitOut("showControls");
    press(DOWN);
    press(OK);
    waitUntil("main menu", Phone::atMainMenu);
  }

  @Test
  public void creditsCloseWithFiveOrThree() {
    mainMenu();
    for (int key : new int[] {OK, BACK}) {
      press(DOWN);
      press(DOWN);
      press(OK);
      waitIn("showCredits");
      press(key);
      waitUntil("main menu", Phone::atMainMenu);
    }
  }

  @Test
  public void modeChoosesTheComputerOrASecondPlayer() {
    MainPRG g = mainMenu();
    toClubList(false);
    assertFalse(g.vsComputer);
    press(BACK);
    waitUntil("main menu", Phone::atMainMenu);
    toClubList(true);
    assertTrue(g.vsComputer);
    press(BACK);
    waitUntil("main menu", Phone::atMainMenu);
  }

  @Test
  public void clubsSkipTheHomeClubAndLockedOnesAndTakeADifficulty() {
    MainPRG g = mainMenu();
    toClubList(true);
    // Only ЦСКА, Локо and Спартак are open; Зенит and SEclub are locked
    assertEquals(3, g.menuCount);
    press(UP);
    assertEquals(2, g.menuIndex);
    press(DOWN);
    assertEquals(0, g.menuIndex);
    // 5 on the first entry takes ЦСКА.
    press(OK);
    // The opponent's list starts past ЦСКА, and up from Локо wraps past it to Спартак
    waitUntil("opponent list", () -> g.menuIndex == 1);
    press(UP);
    assertEquals(2, g.menuIndex);
    press(DOWN);
    assertEquals(1, g.menuIndex);
    // Difficulty starts on easy; right and left step through the levels and wrap at both ends.
    assertEquals(g.DIFF_EASY, g.difficulty);
    press(RIGHT);
    assertEquals(g.DIFF_MEDIUM, g.difficulty);
    press(RIGHT);
    assertEquals(g.DIFF_HARD, g.difficulty);
    press(RIGHT);
    assertEquals(g.DIFF_EASY, g.difficulty);
    press(LEFT);
    assertEquals(g.DIFF_HARD, g.difficulty);
    press(OK);
    takeKickOff();
    assertEquals(90, g.teamByName("ЦСКА").teamId);
    assertEquals(91, g.teamByName("Локо").teamId);
    leaveMatch();

    // 3 in the club list goes back to the main menu
    toClubList(true);
    press(BACK);
    waitUntil("main menu", Phone::atMainMenu);
  }
}
