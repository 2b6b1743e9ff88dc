package MiteTro;

/**
 * Positions here use x across 0 to 14 and y along 0 to 21; scores rows and columns follow the same
 * ranges.
 */
public class Team {



  public Player[] players;
  private Position[] positions;
  public short[][][] scores;
  public Position[] bestSpots;
  public short[] bestScores;
  public String name;
  public int size;
  public int teamId;
  public int kit;
  public int goals;
  public int playDirection;
  public static final int DIRECTION_UP = 0;
  public static final int DIRECTION_DOWN = 1;
  private static final int COLUMNS = 15;
  private static final int ROWS = 22;

  public Team() { }

  /**
   * Looks up each named player by matching allPlayers[j].name. A name with no match leaves
   * that slot null, and a later match overwrites an earlier one. The formation setup assumes at
   * least 11 players.
   */
  public Team(String f_name, String[] f_players, String formation, int id, int f_kit, Player[] allPlayers, int allPlayerSize) {
    name = f_name;

    size = f_players.length;
    teamId = id;
    kit =f_kit;
    players = new Player[size];
    positions = new Position[size];
    scores = new short[size][COLUMNS][ROWS];
    bestScores = new short[size];
    bestSpots = new Position[size];

    goals = 0;
    // Neither direction constant, so mirroring and goal selection behave as DIRECTION_DOWN until
    // set.
    playDirection = -1;

    for (int i = 0; i < size; i++) {
      positions[i] = new Position();
      bestSpots[i] = new Position();
      for (int j = 0; j < allPlayerSize; j++) {
        if (f_players[i].equals(allPlayers[j].name)) {
          players[i] = new Player();
          players[i].copyFrom(allPlayers[j]);
          players[i].squadName = name;
          players[i].teamNumber = teamId;
        }
      }
    }
    setFormation(formation);
  }

  private void mirror(Position position) {
    // Flips along the pitch length: y 20 becomes 1 and y 0 becomes 21.
    position.y = ROWS - position.y - 1;
  }

  private void mirrorPositions() {
    int i;

    for (i = 0; i < size; i++)
      mirror(players[i].location);
  }


  // Set the home positions for the given formation
  private void setFormation(String formation) {
    // Goalkeeper slot is set for every formation. An unknown formation string leaves the other
    // slots at 0,0.
    positions[0].set(7, 20);
    if (formation.equals("532")){
    positions[1].set(4, 17);
    positions[2].set(10, 17);
    positions[3].set(7, 15);
    positions[4].set(2, 14);
    positions[5].set(12, 14);
    positions[6].set(8, 11);
    positions[7].set(3, 9);
    positions[8].set(11, 8);
    positions[9].set(5, 6);
    positions[10].set(9, 4);}
   if (formation.equals("442")){
    positions[1].set(5, 17);
    positions[2].set(9, 17);
    positions[3].set(2, 15);
    positions[4].set(12, 15);
    positions[5].set(7, 13);
    positions[6].set(2, 10);
    positions[7].set(12, 10);
    positions[8].set(7, 8);
    positions[9].set(9, 5);
    positions[10].set(5, 4);}
    if (formation.equals("352")){
    positions[1].set(7, 17);
    positions[2].set(3, 17);
    positions[3].set(11, 17);
    positions[4].set(7, 13);
    positions[5].set(2, 11);
    positions[6].set(12, 11);
    positions[7].set(5, 8);
    positions[8].set(9, 8);
    positions[9].set(5, 4);
    positions[10].set(9, 4);}
    if (formation.equals("433")){
    positions[1].set(5, 17);
    positions[2].set(9, 17);
    positions[3].set(2, 16);
    positions[4].set(12, 16);
    positions[5].set(7, 11);
    positions[6].set(3, 11);
    positions[7].set(11, 11);
    positions[8].set(7, 6);
    positions[9].set(4, 4);
    positions[10].set(10, 4);}
    if (formation.equals("343")){
    positions[1].set(3, 17);
    positions[2].set(7, 17);
    positions[3].set(11, 17);
    positions[4].set(7, 13);
    positions[5].set(2, 10);
    positions[6].set(12, 10);
    positions[7].set(7, 8);
    positions[8].set(4, 4);
    positions[9].set(10, 4);
    positions[10].set(7, 4);}


  }


  // See if a player occupies the specified position
  public boolean hasPlayerAt(Position pos) {
    int i;

    for (i = 0; i < size; i++)
      if (players[i].location.sameAs(pos))
        return true;


    return false;
  }


  // Find the player nearest to the given position
  public Player nearestPlayer(Position pos) {
    int shortestRange;
    int i;
    Player closestPlayer;

    closestPlayer = null;
    // Distances of 40 or more never count, so this returns null if every player is that far away.
    // Ties keep the earlier player.
    shortestRange = 40;  // too big
    for (i = 0; i < size; i++)
      if (pos.distance(players[i].location) < shortestRange) {
        closestPlayer = players[i];
        shortestRange = pos.distance(players[i].location);
      }

    return closestPlayer;
  }


  // Find the (first) player with the ball on this team
  public Player getActivePlayer() {
    int i;


    for (i = 0; i < size; i++)
      if (players[i].hasBall)
        return players[i];

    return null;
  }


  // Find the first player whose role is 1, the goalkeeper
  public Player getGoalkeeper() {
    int i;


    for (i = 0; i < size; i++)
      if (players[i].role == 1)
        return players[i];

    return null;
  }


  // Returns the player with the highest skill
  public Player getTopRatedPlayer() {
    int i, bestForm;

    if (size == 0)
      return null;

    bestForm = 0;
    // Starts at 1 because slot 0 is the initial best. Ties keep the lower index.
    for (i = 1; i < size; i++)
      if (players[i].skill > players[bestForm].skill)
        bestForm = i;

    return players[bestForm];
  }


  // Just reset this team's player-status flags
  public void resetPlayers() {
    int i;

    for (i = 0; i < size; i++)
      players[i].resetFlags(); 
  }


  public void resetForPenalty() {
    int i;


    for (i = 0; i < size; i++)
      players[i].hasBall = false;
  }


  public void clearMoved() {
    int i;

    for (i = 0; i < size; i++)
      players[i].moved = false;
  }


  // See if at most one player is level with or beyond the given position
  boolean isOffside(Position pos) {
    int i, playerId;

    playerId = -1;
    if (playDirection == DIRECTION_DOWN) {
      for (i = 0; i < size; i++)
        if (players[i].location.y >= pos.y) {
          if (playerId != -1)
            return false;
          playerId = i;
        }
    } else {
      for (i = 0; i < size; i++)
        if (players[i].location.y <= pos.y) {
          if (playerId != -1)
            return false;
          playerId = i;
        }
    }


    return true;
  }


  // See if any player has the ball
  public boolean hasBall() {
    int i;

    for (i = 0; i < size; i++)
      if (players[i].hasBall)
        return true;

    return false;
  }



  public void setupKickoff() {
    int i, j, end;
    Position pos, middle;

    middle = new Position(7, 11);

    // Goal keeper starts on his goal line
    players[0].location.copyFrom(positions[0]);

    // If the last player has the ball, he and player 9 take the kickoff from the centre
    if (players[10].hasBall) {
      players[9].location.set(8, 11);
      players[10].location.set(7, 11);
      end = 9;
    } else
      end = 11;


    // Fit other players up logically in their own areas
    for (i = 1; i < end; i++) {
      pos = players[i].location;
      pos.copyFrom(positions[i]);

      if (pos.y < 11) {
        // Pulls forward positions back toward the own half: y 4 gives 22 - 12 = 10. Defensive
        // slots move one square back.
        pos.y = ROWS - ((ROWS - pos.y) * 2 / 3);
      } else
        pos.y++;

      // On the front line of our side
      if (pos.y < 11)
        pos.y = 11;

      // Keep away from the centre spot
      if (pos.distance(middle) < 2)
        pos.y += (2-pos.distance(middle));
    }

    // Don't line the players up on the same square
    for(i = 1; i < end; i++)
      for(j = 1; j < end; j++)
        if (players[i].location.sameAs(players[j].location) && i != j)
          players[j].location.x++;

    // Swap players down to other end if necessary
    if (playDirection == DIRECTION_UP)
      mirrorPositions();
  }


  // Return a fixed starting position for a given player
  Position getStartPosition(int i) {
    Position pos;

    // Returns a copy, so mirroring never alters the stored home position.
    pos = new Position(positions[i]);

    // Players starting on their own side...
    if (playDirection == DIRECTION_UP)
      mirror(pos);

    return pos;
  }


  // Return team's starting position for a given player
  Position formationSquareOf(Player focalPlayer) {
    int i;


    for (i = 0; i < size; i++)
      if (focalPlayer == players[i])
        return getStartPosition(i);

    // A player not on this team gets a fresh 0,0 position.
    return new Position();
  }


  // Find the highest scoring square for each player
  void computeBestSpots() {
    int i, j, k;

    for (i = 0; i < size; i++) {
      // Only strictly positive scores win. If all inner scores are 0 or less, bestSpots keeps its
      // previous value.
      bestScores[i] = 0;
      // Ignore invalid border row
      for (j = 1; j < COLUMNS-1; j++)
        for (k = 1; k < ROWS-1; k++)
          if (scores[i][j][k] > bestScores[i]) {
            bestScores[i] = scores[i][j][k];
            bestSpots[i].set(j, k);
          }
    }
  }


  // Distance from opponent's goal
  int distanceToGoal(Player player1) {
    Position goal;

    // Work out end of pitch to calculate distance from
    goal = new Position(7, 0);
    // Goal y is 0 for downward or unset play and 21 for upward play; x 7 is the middle column.
    if (playDirection == DIRECTION_UP)
      goal.y = ROWS-1;

    return goal.distance(player1.location);
  }


  protected void release() {
    // Loops over size, so it must run only once; afterwards the arrays are null.
    for (int i = 0; i < size; i++) {
                positions[i] = null;
                bestSpots[i] = null;
                players[i] = null;
      	      }
    players = null;
    positions = null;

    scores = null;
    bestScores = null;
    bestSpots = null;

  }



}
