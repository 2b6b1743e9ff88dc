/*
 * Holds a footballer's ratings, grid location and status flags, along with geometry measured from
 * the way the player faces. The DIR_ constants in facing drive the four square methods, which copy
 * location and step one square, and faceTowards picks facing from a target. copyFrom copies field
 * by field, writing the coordinates into this player's own Position, so the copy moves
 * independently of its source. resetFlags clears only a per-turn subset of the flags between
 * turns.
 */
package MiteTro;

public class Player {

  // Basic fields
  public String name;
  public int skill;
  public int stamina;
  public int size;
  public int pace;
  public int range;
  public int role;
  /**
   * facing should hold one of these four; any other value matches no branch, so each square method
   * returns the player's own square.
   */
  public static final int DIR_UP = 1;
  public static final int DIR_RIGHT = 2;
  public static final int DIR_DOWN = 3;
  public static final int DIR_LEFT = 4;
  public int facing;

  public int teamNumber;   // ID of team
  public Position location;

  public String squadName;

  // Status flags
  public boolean moved;
  public boolean hasBall;
  public boolean marked;
  public boolean blocked;
  public boolean tackled;
  public boolean passed;
  public boolean shot;
  public boolean dribbling;
  public boolean fouled;
  public boolean injured;
  public boolean booked;
  public boolean acting;
  public boolean kicking;
  public boolean interceptable;
  public boolean blocking;

  public Player() {
    role=0;
    range = 0;
    pace = 0;
    size = 0;
    stamina = 0;
    skill = 0;
    teamNumber = 0;
    location = new Position();
    facing = DIR_UP;       // default
    // The literal text "NULL", not a null reference, so comparisons by name still work.
    name = "NULL";
    moved = false;
    hasBall = false;
    blocked = false;
    tackled = false;
    passed = false;
    shot = false;
    dribbling = false;
    fouled = false;
    injured = false;
    booked = false;
    acting = false;
    kicking = false;
    interceptable = false;
    blocking = false;
  }

  /**
   * The last argument is stored as role, which getGoalkeeper tests for 1.
   */
  public Player(String player_name, int skill_level, int stam, int f_size, int d_pace, int long_range, int formation_player_pos) {
    name =player_name;
    skill = skill_level;
    stamina = stam;
    size = f_size;
    pace = d_pace;
    role = formation_player_pos;
    range = long_range;
    location = new Position();
    facing = DIR_UP;       // default
    teamNumber = 0;
    moved = false;
    hasBall = false;
    marked = false;
    blocked = false;
    tackled = false;
    passed = false;
    shot = false;
    dribbling = false;
    fouled = false;
    injured = false;
    booked = false;
    acting = false;
    kicking = false;
    interceptable = false;
    blocking = false;
  }

  // Reset per-turn flags
  public void resetFlags() {
    // moved, hasBall, blocked, tackled, booked, acting and kicking are left untouched, so they
    // carry over from turn to turn.
    marked = false;
    interceptable = false;
    blocking = false;
    passed = false;
    shot = false;
    dribbling = false;
    fouled = false;
    injured = false;
  }

  // Assign all fields of new player, rather than reference it
  public void copyFrom(Player p) {
    name = p.name;
    skill = p.skill;
    stamina = p.stamina;
    size = p.size;
    pace = p.pace;
    role = p.role;
    range = p.range;
    location.copyFrom(p.location);
    facing = p.facing;
    teamNumber = p.teamNumber;
    moved = p.moved;
    hasBall = p.hasBall;
    marked = p.marked;
    blocked = p.blocked;
    tackled = p.tackled;
    passed = p.passed;
    shot = p.shot;
    dribbling = p.dribbling;
    fouled = p.fouled;
    injured = p.injured;
    booked = p.booked;
    acting = p.acting;
    kicking = p.kicking;
    interceptable = p.interceptable;
    blocking = p.blocking;
  }

  // See whether the given position is within the player's range
  public boolean canReach(Position location) {
    // Range is counted in Manhattan steps through Position.distance: from (3,4) to (5,7) is 5,
    // reachable only when range is at least 5, and range 0 reaches only the player's own square.
    return (this.location.distance(location) <= range);
  }
  // Return square directly in front of player.
  public Position getFrontSquare() {
    // Facing DIR_UP from (7,11) gives (7,10), because y decreases going up.
    Position p = new Position(location);

    if(facing == DIR_UP)
      p.y--;
    if(facing == DIR_RIGHT)
      p.x++;
    if(facing == DIR_DOWN)
      p.y++;
    if(facing == DIR_LEFT)
      p.x--;

    return p;
  }

  // Return square to left of player.
  public Position getLeftSquare() {
    // Traced: facing DIR_UP from (7,11) gives (8,11), and facing DIR_RIGHT gives (7,12).
    Position p = new Position(location);

    if(facing == DIR_LEFT)
      p.y--;
    if(facing == DIR_UP)
      p.x++;
    if(facing == DIR_RIGHT)
      p.y++;
    if(facing == DIR_DOWN)
      p.x--;

    return p;
  }

  // Return square directly behind player.
  public Position getBackSquare() {
    Position p = new Position(location);

    if(facing == DIR_DOWN)
      p.y--;
    if(facing == DIR_LEFT)
      p.x++;
    if(facing == DIR_UP)
      p.y++;
    if(facing == DIR_RIGHT)
      p.x--;

    return p;
  }

  // Return square to right of player.
  public Position getRightSquare() {
    // Traced: facing DIR_UP from (7,11) gives (6,11), and facing DIR_RIGHT gives (7,10).
    Position p = new Position(location);

    if(facing == DIR_RIGHT)
      p.y--;
    if(facing == DIR_DOWN)
      p.x++;
    if(facing == DIR_LEFT)
      p.y++;
    if(facing == DIR_UP)
      p.x--;

    return p;
  }

  private int abs(int value) {
    if (value > 0)
      return value;
    else
      return -value;
  }

  // Work out how to turn to face a given position
  public void faceTowards(Position position) {
    // The differences run from this player toward the target, so a negative x means the target has
    // the larger x. A tie goes horizontal: from (5,5) toward (7,3), x is -2 and y is 2, so facing
    // becomes DIR_RIGHT. A target on the same square gives DIR_LEFT.
    int x = location.x - position.x;
    int y = location.y - position.y;
    if (abs(x) >= abs(y))
      if (x < 0)
        facing = DIR_RIGHT;
      else
        facing = DIR_LEFT;
    else
      if (y < 0)
        facing = DIR_DOWN;
      else
        facing = DIR_UP;
  }

  // Return how far the player can cross the ball
  public int getCrossRange() {
    // Integer division: size 5 gives 5/2+2 = 4, and getPassRange for the same size gives 6, always
    // two more than the cross range.
    return size/2+2;
  }

  // Return how far the player can pass the ball
  public int getPassRange() {
    return size/2+4;
  }

  public int getSkill(){
    return skill;
  }
  public int getRange() {
    return range;
  }
}
