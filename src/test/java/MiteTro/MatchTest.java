package MiteTro;

import static MiteTro.Phone.*;
import static org.junit.Assert.*;

import java.util.Set;

import org.junit.Test;

// Jobs 7 to 11: a match of ЦСКА (own goal at the bottom) against Локо, played with the keys
public class MatchTest {

  @Test
  public void aTurnSelectsMovesAndFacesPlayersThenTheOtherSidePlaysAndTheClockRuns() {
    // startMatch has already taken the kick-off facing, so ЦСКА's first turn opens with all four
    // actions and the default match length of 20.
    MainPRG g = startMatch(true);
    Team cska = g.teamByName("ЦСКА");
    Player kicker = cska.players[10], striker = cska.players[9], winger = cska.players[7];
    assertEquals(4, g.actionsLeft);
    assertEquals(20, g.timeLeft);

    // The kick-off is a pass from the centre
    passTo(8, 11);
    assertTrue(striker.hasBall);
    assertTrue(kicker.moved);
    assertEquals(3, g.actionsLeft);

    // The cursor walks to the left wing and the view follows it
    int offsetX = g.offsetX;
    cursorTo(3, 14);
    // The view keeps scrolling after the cursor stops, so offsetX is only compared once the scroll
    // has ended.
    waitUntil("scroll", () -> !g.scrolling);
    assertTrue(g.offsetX > offsetX);
    press(OK);
    assertEquals(7, g.selectedPlayer);
    // A player without the ball is offered only one entry.
    assertEquals(1, g.menuCount);
    choose("Двигаться");
    waitIn("runMove");
    // Counts mark the squares in reach: three squares up the column is in reach and four is not,
    // and the diagonal neighbour gets no count.
    assertEquals(1, g.moveCounts[3][14]);
    assertEquals(1, g.moveCounts[3][11]);
    assertEquals(0, g.moveCounts[3][10]);
    assertEquals(0, g.moveCounts[2][15]);
    cursorTo(3, 12);
    press(OK);
    waitIn("chooseFacing");
    // The winger already stands on his new square while his facing is still being chosen.
    assertTrue(winger.location.sameAs(new Position(3, 12)));
    press(LEFT);
    press(OK);
    waitOut("runMove");
    assertEquals(Player.DIR_LEFT, winger.facing);
    assertTrue(winger.moved);
    assertEquals(2, g.actionsLeft);
    assertEquals(-1, g.selectedPlayer);

    // 5 on a player who has moved, or on an opponent, selects nobody
    press(OK);
    assertEquals(-1, g.selectedPlayer);
    cursorTo(2, 7);
    press(OK);
    assertEquals(-1, g.selectedPlayer);

    // These two walks spend the last two of the four actions.
    walk(cska.players[4], 2, 13);
    walk(cska.players[5], 12, 13);
    // Four actions spent: Локо plays, then ЦСКА again with the clock one down
    answerUntil("ЦСКА's next turn", () -> g.timeLeft == 19 && !runs("switchTurn"));
    assertEquals(4, g.actionsLeft);
    for (Player p : cska.players)
      assertFalse(p.moved);
    leaveMatch();
  }

  @Test
  public void aPassThenAShotInRangeScoresAndLokoRestartsFromTheCentre() {
    MainPRG g = startMatch(true);
    Team cska = g.teamByName("ЦСКА"), loko = g.teamByName("Локо");
    Player striker = cska.players[9];
    // The striker waits ahead of the kick-off; Локо's keeper and a back have strayed
    striker.location.set(6, 5);
    loko.players[0].location.set(2, 1);
    loko.players[1].location.set(3, 3);

    passTo(6, 5);
    assertTrue(striker.hasBall);

    press(OK);
    assertEquals(9, g.selectedPlayer);
    choose("Удар");
    waitIn("runAction");
    assertTrue(g.moveCounts[6][0] > 0 && g.moveCounts[7][0] > 0 && g.moveCounts[8][0] > 0);
    cursorTo(6, 0);
    press(OK);
    waitIn("handleGoal");
    // Messages are answered until the goal handling returns with the restart set up.
    answerUntil("the restart", () -> !runs("handleGoal"));
    assertEquals(1, cska.goals);
    assertEquals(0, loko.goals);
    assertTrue(loko.players[10].hasBall);
    assertTrue(loko.players[10].location.sameAs(new Position(7, 10)));
    assertFalse(striker.hasBall);
    leaveMatch();
  }

  @Test
  public void aTackleFromTheMenuTakesTheBallAndSpendsOneAction() {
    // Two players, so Локо's turn is played with the keys too.
    MainPRG g = startMatch(false);
    Team cska = g.teamByName("ЦСКА"), loko = g.teamByName("Локо");
    Player tackler = cska.players[6], helper = cska.players[9], carrier = loko.players[8];

    // ЦСКА kicks off into the space before Локо's forward and closes in
    passTo(7, 9);
    // A pass to an empty square leaves the ball loose there.
    assertTrue(g.ballLoose);
    walk(helper, 8, 9);
    walk(tackler, 7, 10);
    walk(cska.players[8], 11, 12);
    // Локо takes the loose ball and plays on elsewhere
    answerUntil("Локо's turn", () -> g.actionsLeft == 4 && !runs("switchTurn"));
    // Walking onto the loose ball's square picks it up.
    walk(carrier, 7, 9);
    assertTrue(carrier.hasBall);
    assertFalse(g.ballLoose);
    walk(loko.players[3], 2, 6);
    walk(loko.players[4], 12, 6);
    walk(loko.players[5], 7, 5);
    answerUntil("ЦСКА's turn", () -> g.actionsLeft == 4 && !runs("switchTurn"));

    cursorTo(7, 10);
    press(OK);
    choose("Перехват");
    waitIn("runInterceptMenu");
    assertTrue(g.moveCounts[7][9] > 0);
    cursorTo(7, 9);
    press(OK);
    answerUntil("the tackle", () -> !runs("runInterceptMenu"));
    assertTrue(tackler.hasBall);
    assertFalse(carrier.hasBall);
    // The tackle spends one of the four actions.
    assertEquals(3, g.actionsLeft);
    leaveMatch();
  }

  @Test
  public void theComputerChasesALooseBallThenPlaysOnWithIt() {
    MainPRG g = startMatch(true);
    Team cska = g.teamByName("ЦСКА"), loko = g.teamByName("Локо");
    passTo(7, 9);
    assertTrue(g.ballLoose);
    // The pass and the three walks spend all four actions.
    walkWideMen(cska);
    Set<String> seen = answerUntil("ЦСКА's next turn", () -> g.timeLeft == 19 && !runs("switchTurn"));
    // Only the side with the ball attacks, so the chase won it
    assertTrue(seen.contains("aiChaseBall"));
    assertTrue(seen.contains("aiAttack"));
    assertTrue(seen.contains("aiTryPlay") || seen.contains("aiReposition"));
    leaveMatch();
  }

  @Test
  public void hashLeavesEarlyAndTheClockAtNaughtBlowsTheFinalWhistleBothBackToTheMenu() {
    MainPRG g = startMatch(false);
    leaveMatch();
    // Leaving the match drops the match images and loads the title image again.
    assertNull(g.canvas.bobImages[MainPRG.IMG_BALL]);
    assertNotNull(g.canvas.bobImages[MainPRG.IMG_TITLE]);

    startMatch(false);
    Team cska = g.teamByName("ЦСКА"), loko = g.teamByName("Локо");
    // With one unit left, the clock reaches 0 when the turn returns to ЦСКА after Локо's turn.
    g.timeLeft = 1;
    passTo(8, 11);
    walkWideMen(cska);
    answerUntil("Локо's turn", () -> g.actionsLeft == 4 && !runs("switchTurn"));
    walk(loko.players[3], 2, 6);
    walk(loko.players[4], 12, 6);
    walk(loko.players[5], 7, 5);
    walk(loko.players[6], 2, 8);
    Set<String> seen = answerUntil("main menu", Phone::atMainMenu);
    assertEquals(0, g.timeLeft);
    // The final whistle's message is shown from chooseTeams, not from inside the match.
    assertTrue(seen.contains("chooseTeams>showMessage"));
    assertNull(g.canvas.bobImages[MainPRG.IMG_BALL]);
    assertNotNull(g.canvas.bobImages[MainPRG.IMG_TITLE]);
  }
}
