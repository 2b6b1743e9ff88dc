/*
 * Mutable grid coordinate. distance is Manhattan, the sum of the axis differences, and swap
 * exchanges coordinates in place, changing both objects.
 */
package MiteTro;

public class Position {
  public int x, y;

  public Position() {
    y = x = 0;
  }

  public Position(int x_position, int y_position) {
    x = x_position;
    y = y_position;
  }

  public Position(Position position) {
    x = position.x;
    y = position.y;
  }

  public void copyFrom(Position position) {
    x = position.x;
    y = position.y;
  }

  public void set(int x_position, int y_position) {
    x = x_position;
    y = y_position;
  }

  // See if co-ordinates are exactly the same
  public boolean sameAs(Position position) {
    return (x == position.x && y == position.y);
  }

  // Work out distance between real positions
  public int distance(Position position) {
    // From (2,3) to (5,1) this gives 3 + 2 = 5.
    return (Math.abs(x - position.x) + Math.abs(y - position.y));
  }

  // Swap two positions
  public void swap(Position position) {
    int temp;

    temp = position.x;
    position.x = x;
    x = temp;

    temp = position.y;
    position.y = y;
    y = temp;
  }


}
