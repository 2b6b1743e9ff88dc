package MiteTro;

import static MiteTro.Phone.*;
import static org.junit.Assert.*;

import java.io.File;


import org.junit.Test;

// Jobs 12 and 13: progress kept in the phone's record store, and leaving the game
public class ProgressTest {

  @Test
  public void aWinOverTheComputerIsRecordedUnlocksZenitAndOutlivesARestart() {
    // The file record store lives under this directory; deleting it makes the game start with no
    // saved wins.
    deleteTree(new File(System.getProperty("user.home"), ".microemulator"));
    MainPRG g = start("file");
    press(OK);
    waitUntil("main menu", Phone::atMainMenu);
    assertArrayEquals(new byte[15], g.flags);
    // Earlier wins: ЦСКА and Спартак on easy and medium, Локо on easy
    for (int i : new int[] {0, 1, 3, 6, 7})
      g.flags[i] = 1;

    toClubList(true);
    press(OK);
    waitUntil("opponent list", () -> g.menuIndex == 1);
    press(RIGHT);
    assertEquals(g.DIFF_MEDIUM, g.difficulty);
    press(OK);
    takeKickOff();
    Team cska = g.teamByName("ЦСКА");
    // A 2-0 lead with one clock unit left means the match ends after Локо's turn.
    cska.goals = 2;
    g.timeLeft = 1;
    passTo(8, 11);
    walkWideMen(cska);
    answerUntil("main menu", Phone::atMainMenu);
    // Record 1 holds the flags as digits; flag 4 is now set by this win over Локо on medium.
    assertEquals("110110110000000", g.store.readRecord(1));

    // The main menu reopens on its first entry, so up wraps to Выход.
    press(UP);
    press(OK);
    waitUntil("the end", () -> !g.gameThread.isAlive());

    // A new start on the file store reads the flags back from record 1.
    MainPRG again = start("file");
    assertEquals(1, again.flags[4]);
    assertEquals(0, again.flags[5]);
    press(OK);
    waitUntil("main menu", Phone::atMainMenu);
    toClubList(true);
    // Зенит is open now: up from ЦСКА wraps to it
    assertEquals(4, again.menuCount);
    press(UP);
    assertEquals(3, again.menuIndex);
    press(DOWN);
    press(OK);
    waitUntil("opponent list", () -> again.menuIndex == 1);
    press(DOWN);
    // Локо's row on the difficulty table: a tick for medium, a cross for hard
    assertEquals(0xff009900, pixelSoon(again, 112, 141, 0xff009900));
    assertEquals(0xffcc0000, pixelSoon(again, 134, 141, 0xffcc0000));
    press(BACK);
    waitUntil("main menu", Phone::atMainMenu);
  }

  @Test
  public void exitClosesTheRecordStoreAndEndsTheGame() {
    MainPRG g = mainMenu();
    press(UP);
    assertEquals("Выход", g.menuLabels[g.menuIndex]);
    press(OK);
    waitUntil("the end", () -> !g.gameThread.isAlive());
    assertEquals(-1, g.store.getRecordCount());
  }

  // The colour at a screen point, waiting up to a second for the one expected as frames redraw
  static int pixelSoon(MainPRG g, int x, int y, int expected) {
    int[] rgb = new int[1];
    for (int i = 0; i < 100; i++) {
      // One pixel is read from the off-screen buffer, up to 100 times at 10 ms apart; the last
      // colour read is returned so a failure shows it.
      g.canvas.buffer.getRGB(rgb, 0, 1, x, y, 1, 1);
      if (rgb[0] == expected)
        break;
      sleep(10);
    }
    return rgb[0];
  }

  static void deleteTree(File f) {
    // listFiles gives null for a plain file, which ends the recursion; a directory is deleted only
    // after its contents.
    File[] inside = f.listFiles();
    if (inside != null)
      for (File c : inside)
        deleteTree(c);
    f.delete();
  }
}
