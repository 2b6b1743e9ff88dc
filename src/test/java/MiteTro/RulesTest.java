package MiteTro;

import static MiteTro.Phone.*;
import static org.junit.Assert.*;

import org.junit.Test;

// The rules the jobs rest on, played on a second game at kick-off: ЦСКА (home, own goal at the
// bottom) against Локо (the computer, own goal at the top)
public class RulesTest {

  @Test
  public void offsideNeedsFewerThanTwoDefendersLevelOrBehindAndAnAttackerThere() {
    MainPRG g = kickOff(true);
    Team cska = g.teamByName("ЦСКА"), loko = g.teamByName("Локо");
    Player carrier = cska.players[10], striker = cska.players[9];
    // Локо's keeper is alone on row 1; its back line stands on row 3
    assertTrue(loko.isOffside(new Position(5, 2)));
    assertFalse(loko.isOffside(new Position(5, 3)));
    // ЦСКА's keeper is alone on row 20; its back line stands on row 18
    assertTrue(cska.isOffside(new Position(7, 19)));
    assertFalse(cska.isOffside(new Position(7, 18)));

    assertFalse(g.isOffsidePass(new Position(5, 2), loko, carrier));
    striker.location.set(5, 2);
    assertTrue(g.isOffsidePass(new Position(5, 2), loko, carrier));
    assertTrue(g.isOffsidePass(new Position(4, 1), loko, carrier));
    assertFalse(g.isOffsidePass(new Position(5, 5), loko, carrier));
  }

  @Test
  public void throwInGoesToTheNearestOpponentAndTiesKeepTheEarlierPlayer() throws Exception {
    MainPRG g = kickOff(true);
    Team loko = g.teamByName("Локо");
    // (2,7) and (5,10) are both 7 squares from the throw-in spot
    Player nearest = loko.players[6];
    g.canvas.keyStates[OK] = true;
    g.resolveSquare(new Position(0, 12), "ЦСКА", false, false);
    assertTrue(nearest.location.sameAs(new Position(0, 12)));
    assertTrue(nearest.selected);
    assertEquals(0, g.actionsLeft);
    assertTrue(g.pendingAction);
    assertEquals(1, g.menuCount);
    assertEquals("Пас", g.menuLabels[0]);
  }

  @Test
  public void playersFlaggedWhileTheComputerWeighsAPassAreClearedAfterwards() {
    MainPRG g = kickOff(true);
    Team cska = g.teamByName("ЦСКА"), loko = g.teamByName("Локо");
    Player carrier = cska.players[10], receiver = cska.players[6];
    int before = g.calcChance(carrier, receiver, 8);
    // A Локо player beside the carrier is marked while a pass is weighed
    loko.players[10].location.set(6, 11);
    g.evaluateSquare(receiver.location.x, receiver.location.y, 8);
    for (Player p : loko.players)
      assertFalse(p.marked);
    loko.players[10].location.set(5, 10);
    assertEquals(before, g.calcChance(carrier, receiver, 8));

    // A cross marks header chances and blockers along its line, and the action's end clears them
    loko.players[8].location.set(7, 6);
    g.traceLine(carrier, new Position(7, 5), 16, 0);
    g.endAction();
    for (Player p : loko.players)
      assertFalse(p.interceptable || p.blocking);
  }
}
