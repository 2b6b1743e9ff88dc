package MiteTro;

import static MiteTro.Phone.*;
import static org.junit.Assert.*;

import java.util.Arrays;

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
  public void setPiecesFollowTheSquareTheBallLeftBy() throws Exception {
    // Over the touchline: a throw-in by the nearest opponent, ties keeping the earlier player,
    // with a team-mate brought within two squares
    MainPRG g = kickOff(true);
    Team loko = g.teamByName("Локо");
    Player taker = loko.players[6];
    g.canvas.keyStates[OK] = true;
    g.resolveSquare(new Position(0, 12), "ЦСКА", false, false);
    assertTrue(taker.location.sameAs(new Position(0, 12)));
    assertTrue(taker.selected);
    assertEquals(0, g.actionsLeft);
    assertTrue(g.pendingAction);
    assertArrayEquals(new String[] {"Пас"}, Arrays.copyOf(g.menuLabels, g.menuCount));
    assertTrue(nearestMate(loko, taker) <= 2);

    // Over ЦСКА's goal line off ЦСКА: a corner for Локо, with ЦСКА's last man on the taker's flank
    g = kickOff(true);
    loko = g.teamByName("Локо");
    taker = loko.players[7];
    g.canvas.keyStates[OK] = true;
    g.resolveSquare(new Position(10, 21), "ЦСКА", false, false);
    assertTrue(taker.location.sameAs(new Position(14, 21)));
    assertEquals(Player.DIR_LEFT, taker.facing);
    assertTrue(g.teamByName("ЦСКА").players[10].location.sameAs(new Position(11, 20)));
    assertTrue(nearestMate(loko, taker) <= 4);
    assertArrayEquals(new String[] {"Пас", "Перевод"}, Arrays.copyOf(g.menuLabels, g.menuCount));

    // Over Локо's own goal line off ЦСКА: a goal kick by Локо's keeper
    g = kickOff(true);
    loko = g.teamByName("Локо");
    g.canvas.keyStates[OK] = true;
    g.resolveSquare(new Position(3, 0), "ЦСКА", false, false);
    assertTrue(loko.players[0].location.sameAs(new Position(8, 1)));
    assertTrue(loko.players[0].selected);

    // A foul outside the box: a free kick where it happened, a wall of ЦСКА players on the shot,
    // and the shot offered
    g = kickOff(true);
    Team cska = g.teamByName("ЦСКА");
    loko = g.teamByName("Локо");
    taker = loko.players[8];
    g.canvas.keyStates[OK] = true;
    g.resolveSquare(new Position(7, 15), "ЦСКА", true, false);
    assertTrue(taker.location.sameAs(new Position(7, 15)));
    assertEquals(cska.name, g.playerByIndex(g.playerAt(7, 17)).squadName);
    assertTrue(cska.players[0].location.sameAs(new Position(7, 20)));
    assertArrayEquals(new String[] {"Пас", "Перевод", "Удар"}, Arrays.copyOf(g.menuLabels, g.menuCount));

    // A foul in ЦСКА's box: a penalty by Локо's best player, the box cleared but for the keeper
    g = kickOff(true);
    cska = g.teamByName("ЦСКА");
    loko = g.teamByName("Локо");
    g.canvas.keyStates[OK] = true;
    g.resolveSquare(new Position(7, 19), "ЦСКА", true, false);
    assertTrue(loko.players[10].location.sameAs(new Position(7, 18)));
    assertTrue(cska.players[0].location.sameAs(new Position(7, 20)));
    for (Team t : new Team[] {cska, loko})
      for (Player p : t.players) {
        assertEquals(p == loko.players[10], p.selected);
        assertTrue(p.location.y <= 18 || p == cska.players[0]);
      }
    assertArrayEquals(new String[] {"Удар"}, Arrays.copyOf(g.menuLabels, g.menuCount));
  }

  // Squares from a player to his nearest team-mate
  static int nearestMate(Team team, Player player) {
    int nearest = 100;
    for (Player p : team.players)
      if (p != player)
        nearest = Math.min(nearest, p.location.distance(player.location));
    return nearest;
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
