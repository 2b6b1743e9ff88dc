/*
 * Starts the game through the Phone harness, checks what loading built (trig table, roster,
 * cleared flags, images), then pauses and resumes it and expects the attract screen to still run
 * and OK to reach the main menu.
 */
package MiteTro;

import static MiteTro.Phone.*;
import static org.junit.Assert.*;

import org.junit.Test;

// Job 1: the host starts the game; it loads and reaches the attract screen
public class StartTest {

  @Test
  public void startLoadsEverythingThenWaitsForFiveAndSurvivesPauseAndResume() {
    MainPRG g = start("memory");
    // Values read as cosine times 100 by degree, so 135 gives -71.
    assertEquals(100, g.trig.getValue(0));
    assertEquals(0, g.trig.getValue(90));
    assertEquals(-71, g.trig.getValue(135));
    assertEquals(-100, g.trig.getValue(180));
    assertEquals(100, g.trig.getValue(360));
    assertEquals(55, g.rosterSize);
    assertArrayEquals(new byte[15], g.flags);
    assertNotNull(g.canvas.bobImages[MainPRG.IMG_FRAME_CORNER]);
    assertNotNull(g.canvas.bobImages[MainPRG.IMG_TITLE]);
    assertNotNull(g.canvas.bobImages[MainPRG.IMG_TEAM_NAME_BASE + 5]);

    g.pauseApp();
    g.startApp();
    // The resume after pauseApp counts as a second start.
    assertEquals(2, g.startCount);
    assertTrue(runs("showAttractScreen"));
    press(OK);
    waitUntil("main menu", Phone::atMainMenu);
  }
}
