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

    // At kick-off no ЦСКА attacker stands on (5,2), so the pass is onside until the striker is put
    // there.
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
    // resolveSquare waits on 5 to close its message; the held key closes it at once.
    g.canvas.keyStates[OK] = true;
    g.resolveSquare(new Position(0, 12), "ЦСКА", false, false);
    assertTrue(taker.location.sameAs(new Position(0, 12)));
    assertTrue(taker.hasBall);
    // The taker gets a single pending play with no actions left.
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
    // The goal kick is taken from (8,1) wherever the ball crossed the line.
    assertTrue(loko.players[0].location.sameAs(new Position(8, 1)));
    assertTrue(loko.players[0].hasBall);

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
    // The penalty is taken from (7,18), one square out from ЦСКА's keeper.
    g.resolveSquare(new Position(7, 19), "ЦСКА", true, false);
    assertTrue(loko.players[10].location.sameAs(new Position(7, 18)));
    assertTrue(cska.players[0].location.sameAs(new Position(7, 20)));
    for (Team t : new Team[] {cska, loko})
      for (Player p : t.players) {
        assertEquals(p == loko.players[10], p.hasBall);
        assertTrue(p.location.y <= 18 || p == cska.players[0]);
      }
    assertArrayEquals(new String[] {"Удар"}, Arrays.copyOf(g.menuLabels, g.menuCount));
  }

  // Squares from a player to his nearest team-mate
  static int nearestMate(Team team, Player player) {
    // 100 only has to exceed any distance on the pitch.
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
    // The baseline is taken before any marking, so a leftover mark would change the later result.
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

  @Test
  public void chanceIsClampedAndFallsWithDistanceFacingAndTheComputersLevel() {
    MainPRG g = kickOff(false);
    Team cska = g.teamByName("ЦСКА"), loko = g.teamByName("Локо");
    Player keeper = cska.players[0], space = g.dummyPlayer;
    // ЦСКА's keeper (size 2, facing up) passes into space: 110, less 8 a square
    space.location.set(7, 17);
    // The keeper stands on (7,20): three squares to (7,17) gives 110 - 24 = 86.
    assertEquals(86, g.calcChance(keeper, space, 8));
    space.location.set(7, 16);
    assertEquals(78, g.calcChance(keeper, space, 8));
    // Sideways costs 15, behind 40
    space.location.set(8, 20);
    // One square sideways: 110 - 8 - 15 = 87; one square behind: 110 - 8 - 40 = 62.
    assertEquals(87, g.calcChance(keeper, space, 8));
    space.location.set(7, 21);
    assertEquals(62, g.calcChance(keeper, space, 8));
    // Never below 0, never above 100
    space.location.set(7, 30);
    assertEquals(0, g.calcChance(keeper, space, 8));
    assertEquals(100, g.calcChance(cska.players[10], cska.players[9], 8));

    // A shot on a clear line costs 10 a square: Вагнер Лав starts from 146
    Player striker = cska.players[9];
    loko.players[0].location.set(1, 1);
    loko.players[5].location.set(1, 8);
    space.location.set(7, 0);
    striker.location.set(7, 5);
    // Five squares to (7,0) gives 146 - 50 = 96, and six gives 86.
    assertEquals(96, g.calcChance(striker, space, 32));
    striker.location.set(7, 6);
    assertEquals(86, g.calcChance(striker, space, 32));

    // Against the computer, its passes gain 15 a level and ЦСКА's shots shrink by 4 / (4 + level)
    g = kickOff(true);
    loko = g.teamByName("Локо");
    striker = g.teamByName("ЦСКА").players[9];
    space = g.dummyPlayer;
    // Локо's keeper (size 7, facing down) passes ten squares: 160 - 80
    space.location.set(7, 11);
    assertEquals(65, g.calcChance(loko.players[0], space, 8));
    g.difficulty = g.DIFF_MEDIUM;
    assertEquals(95, g.calcChance(loko.players[0], space, 8));
    g.difficulty = g.DIFF_HARD;
    loko.players[0].location.set(1, 1);
    striker.location.set(7, 5);
    space.location.set(7, 0);
    // On hard the factor is 4 / 7; with integer division 96 * 4 / 7 = 54.
    assertEquals(96 * 4 / 7, g.calcChance(striker, space, 32));
  }

  @Test
  public void aPassStopsAtTheFirstOpponentAndACrossOffersHeadersAlongItsFlight() {
    MainPRG g = kickOff(false);
    Team loko = g.teamByName("Локо");
    Player kicker = g.teamByName("ЦСКА").players[10], blocker = loko.players[8];
    Position aim = new Position(7, 5);
    g.traceLine(kicker, aim, 8, 0x400);
    // The pass from (7,11) ends on the blocker's square (7,9), and traceLine moves the aim onto
    // him.
    assertEquals(1, g.markers[7][9]);
    assertEquals(0, g.markers[7][8]);
    assertEquals(0, g.markers[7][7]);
    assertTrue(blocker.blocking);
    assertTrue(aim.sameAs(blocker.location));

    // A cross from (7,11) to (7,2) passes over (7,8) two thirds of the way (a header chance) and
    // over (7,7) at 55% (none); an opponent at (7,10), within its last 15%, stops it
    g.endAction();
    g.traceLine(kicker, new Position(7, 2), 16, 0);
    assertTrue(blocker.interceptable);
    assertFalse(loko.players[5].interceptable);
    assertEquals(1, g.markers[7][2]);
    g.endAction();
    loko.players[9].location.set(7, 10);
    g.traceLine(kicker, new Position(7, 2), 16, 0);
    assertTrue(loko.players[9].blocking);
    assertEquals(0, g.markers[7][8]);
  }

  @Test
  public void aMissedPassLandsNearItsTargetAndTheBallIsLooseThereOrWithWhoeverStandsThere() throws Exception {
    MainPRG g = kickOff(false);
    Player passer = g.teamByName("ЦСКА").players[10], space = g.dummyPlayer;
    space.location.set(7, 14);
    Position landing = new Position();
    // The passer gives up the ball first, as a pass does before it lands.
    passer.hasBall = false;
    g.resolvePlay(0, 99, 8, passer, space, landing);
    assertTrue(Math.abs(landing.x - 7) <= 2 && Math.abs(landing.y - 14) <= 2);
    Player there = g.playerByIndex(g.playerAt(landing));
    if (there == null)
      assertTrue(g.ballLoose && g.ballPos.sameAs(landing));
    else
      assertTrue(there.hasBall);
  }

  @Test
  public void theTurnPassesAfterFourActionsAndTheClockAtNaughtEndsTheMatch() throws Exception {
    MainPRG g = kickOff(false);
    Team cska = g.teamByName("ЦСКА"), loko = g.teamByName("Локо");
    // A moved flag must survive while the turn stays and be cleared when it passes.
    cska.players[3].moved = true;
    g.actionsLeft = 1;
    // With an action left, false keeps the turn with ЦСКА.
    g.switchTurn(false);
    assertTrue(selects(g, cska.players[4]));
    assertFalse(selects(g, loko.players[4]));

    g.actionsLeft = 0;
    g.canvas.keyStates[OK] = true;
    g.switchTurn(false);
    assertEquals(4, g.actionsLeft);
    assertFalse(cska.players[3].moved);
    assertTrue(selects(g, loko.players[4]));
    // The clock does not drop when Локо's turn begins.
    assertEquals(20, g.timeLeft);

    g.actionsLeft = 0;
    g.canvas.keyStates[OK] = true;
    g.switchTurn(false);
    assertTrue(selects(g, cska.players[4]));
    assertEquals(19, g.timeLeft);

    g.timeLeft = 1;
    g.canvas.keyStates[OK] = true;
    // true hands the turn over with actions still left; the clock reaches 0 on the switch back to
    // ЦСКА, which ends the match by throwing.
    g.switchTurn(true);
    g.canvas.keyStates[OK] = true;
    try {
      g.switchTurn(true);
      fail("the match went on at 0");
    } catch (TacticsException end) {
      assertEquals(0, g.timeLeft);
    }
  }

  // Whether 5 on the player's square selects him: only the side whose turn it is can
  static boolean selects(MainPRG g, Player p) {
    // The selection is reset afterwards so each check starts with nobody selected.
    g.cursor.copyFrom(p.location);
    g.canvas.keyStates[OK] = true;
    g.checkPlayerSelect();
    boolean selected = g.selectedPlayer >= 0;
    g.selectedPlayer = -1;
    return selected;
  }

  @Test
  public void zenitOpensAfterTheFirstRoundOnEasyAndMediumAndSEclubAfterFourClubsOnEveryLevel() {
    MainPRG g = kickOff(true);
    assertEquals(3, clubsOpen(g));
    int[] firstRound = {0, 1, 3, 4, 6, 7};
    for (int i : firstRound)
      g.flags[i] = 1;
    assertTrue(g.firstRoundCleared());
    for (int i : firstRound) {
      g.flags[i] = 0;
      assertFalse(g.firstRoundCleared());
      g.flags[i] = 1;
    }
    assertFalse(g.allClubsCleared());
    assertEquals(4, clubsOpen(g));
    // SEclub's own wins are not needed
    for (int i = 0; i < 12; i++)
      g.flags[i] = 1;
    assertTrue(g.allClubsCleared());
    assertEquals(5, clubsOpen(g));
    // Clearing flag 11 alone closes SEclub again.
    g.flags[11] = 0;
    assertFalse(g.allClubsCleared());
  }

  // How many clubs the club list lets player 1 choose
  static int clubsOpen(MainPRG g) {
    g.canvas.keyStates[OK] = true;
    g.selectTeam(0, "", false);
    return g.menuCount;
  }

  @Test
  public void theComputerTacklesFromTheFirstFreeSquareBesideTheCarrierOnlyWhenLikelyEnough() throws Exception {
    MainPRG g = kickOff(true);
    g.difficulty = g.DIFF_MEDIUM;
    Player carrier = g.teamByName("ЦСКА").players[3], tackler = g.teamByName("Локо").players[1];
    carrier.location.set(5, 6);
    tackler.location.set(6, 4);
    // A threshold of 1000 is never reached, so the tackler neither tackles nor moves.
    assertEquals(0, g.aiTryTackle(carrier, tackler, 1000));
    assertTrue(tackler.location.sameAs(new Position(6, 4)));

    // In front of the carrier is taken, so he comes to the carrier's left (the next in turn)
    g.teamByName("Локо").players[2].location.set(5, 5);
    // The tackle shows messages that wait on 5 on this thread, so 5 is held throughout.
    holdingFive(g, () -> assertEquals(1, g.aiTryTackle(carrier, tackler, 90)));
    assertTrue(tackler.location.sameAs(new Position(6, 6)));
    assertTrue(tackler.hasBall);
    // kickOff set four actions, and the tackle spent one of Локо's.
    assertEquals(3, g.actionsLeft);
  }

  @Test
  public void theComputerWeighsTheOpenSquaresAroundTheCarrierWhenNoMateIsInReach() {
    MainPRG g = kickOff(true);
    // Moving every ЦСКА player but the carrier off the pitch leaves no mate in reach.
    for (Player p : g.teamByName("ЦСКА").players)
      if (!p.hasBall)
        p.location.set(-100, -100);
    assertTrue(g.evaluateTeam(false) > 0);
  }

  @Test
  public void theComputersPassStillReachesItsReceiverAfterAHeaderTookOverACross() throws Exception {
    MainPRG g = kickOff(true);
    Team cska = g.teamByName("ЦСКА"), loko = g.teamByName("Локо");
    g.canvas.keyStates[OK] = true;
    // true hands the turn to Локо, the computer.
    g.switchTurn(true);
    cska.players[10].hasBall = false;
    loko.players[5].hasBall = true;
    // As a header that took over ЦСКА's last cross leaves it
    g.headerTaken = true;
    holdingFive(g, () -> assertTrue(g.aiTryPlay(0, 8, false)));
    int carriers = 0;
    for (Team t : new Team[] {cska, loko})
      for (Player p : t.players)
        if (p.hasBall)
          carriers++;
    // Exactly one of the two must hold: a single carrier, or a loose ball with nobody carrying it.
    assertEquals(1, g.ballLoose ? carriers + 1 : carriers);
  }
}
