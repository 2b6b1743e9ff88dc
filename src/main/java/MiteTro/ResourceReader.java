package MiteTro;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

public class ResourceReader {

  // Values we get from resource
  int[] values = new int[361];
  char current;
  Class resourceClass = getClass();

  public int getValue(int index) {
    return values[index];
  }

  /*
   * Read a '#'-terminated resource of space separated numbers,
   * keeping the first number of each pair.
   */
  public void load(String resourceName) {
    InputStream inStream;
    DataInputStream dataStream;
    String buffer;
    int i;
    boolean readNumber;

    // Open up a stream to the file
    inStream = resourceClass.getResourceAsStream(resourceName);
    dataStream = new DataInputStream(inStream);

    // Read in values, ignoring spaces etc.
    i = 0;
    readNumber = true;
    // Read first character
    buffer = "";
    try {
      // If the stream ends, read returns -1, which casts to char 65535 and is never '#'. A
      // resource without '#' therefore loops forever, and a missing resource makes the stream
      // fail.
      current = (char)dataStream.read();
    }
    catch (IOException e) {
    }
    while(current != '#') {
      // Skip to number
      while ((current == ' ') & (current != '#'))
        try {
          current = (char)dataStream.read();
        }
        catch (Exception  e) {
        }

      // Read number
      buffer = "";
      while ((current != ' ') & (current != '#')) {
        buffer += current;
        try {
          current = (char)dataStream.read();
        }
        catch (Exception   e) {
        }
      }

      // Of the input "5 9 7 3 #", values 5 and 7 are kept. A token that fails to parse still
      // counts toward the pairing.
      try {
        if (readNumber) {
          values[i] = Integer.parseInt(buffer);
          readNumber = false;
        } else {
          readNumber = true;
          i++;
        }
      }

      catch (NumberFormatException e) {
      }
    }
    try {
      dataStream.close();
    }
    catch (IOException e) {
    }
  }
  // Return the absolute value of a number
  public int abs(int value) {
    return (value >= 0) ? value : -value;
  }
  // Return the minimum of two numbers
  public int min(int a, int b) {
    return (a < b) ? a : b;
  }


}
