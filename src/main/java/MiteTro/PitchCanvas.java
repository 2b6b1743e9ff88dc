/*
 * Drawing goes into an off-screen image and reaches the screen only when flush is called.
 * createBuffer sizes that image to the canvas and must run before any draw call, since every
 * drawing method writes through bufferGraphics. The ready flag gates drawImageAt, drawBorder,
 * fillColorRect, paint and flush, while the two text methods draw whether or not it is set.
 * Positions passed to drawImageAt and the text methods are in hundredths of a pixel, whereas
 * fillColorRect takes plain pixels. Key presses stay latched in keyStates until clearKeys resets
 * them.
 */
package MiteTro;

import com.nokia.mid.ui.FullCanvas;

import java.io.IOException;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class PitchCanvas extends FullCanvas {

  /**
   * Slots for loaded images, filled by loadImage and drawn by drawImageAt by index, so valid
   * indices run from 0 to 99.
   */
  public Image[] bobImages = new Image[100];
  public int screenWidth, screenHeight;
  public int canvasWidth, canvasHeight;
  /**
   * Off-screen image the same size as the canvas, and null until createBuffer runs.
   */
  public Image buffer;
  public Graphics bufferGraphics;
  public boolean ready;
  /**
   * Indexed by the absolute key code; keyPressed drops codes whose magnitude is 100 or more.
   */
  public boolean[] keyStates = new boolean[100];
  public long startTime;


  /**
   * Image.createImage throws before the assignment, so on IOException the slot keeps its previous
   * value and the caller gets no sign of failure beyond the printed message.
   */
  public void loadImage(int index, String imageFile) {
    try { bobImages[index] = Image.createImage(imageFile);
          System.out.println("LoadBob Successful: " + imageFile);
        }
    catch (IOException e) {System.out.println("LoadBob Failed: " + imageFile);}
  }

  public void releaseImage(int index) {
    bobImages[index] = null;
  }

  public void clearKeys() {
    for (int i = 0; i <= keyStates.length - 1; i++) {
      try {keyStates[i] = false;}
      catch(NullPointerException e) {}
    }
  }


  public PitchCanvas(MainPRG owner){
  }

  // Ready the canvas for input: no key counts as pressed yet
  public void initDisplay() {
    clearKeys();
  }


  /*
   * Create storage bitmap for screen buffering
   */
  public void createBuffer() {
    canvasWidth = getWidth();
    canvasHeight = getHeight();
    screenWidth = canvasWidth;
    screenHeight = canvasHeight;
    System.out.println(canvasWidth);
    System.out.println(canvasHeight);
    buffer = Image.createImage( canvasWidth, canvasHeight );
    bufferGraphics = buffer.getGraphics();

  }

  /*
   * Bob optimised text
   */
  public void drawTextLeft(int textFont, int tx, int ty, String text) {
    bufferGraphics.setFont(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL));
    // Integer division turns hundredths into pixels, so tx 1250 draws at x 12 and any fraction is
    // dropped.
    bufferGraphics.drawString(text, tx/100, ty/100, Graphics.TOP|Graphics.LEFT );

  }
  public void drawTextCentered(int textFont, int tx, int ty, String text) {
    bufferGraphics.setFont(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL));
    bufferGraphics.drawString(text, tx/100, ty/100, Graphics.TOP|Graphics.HCENTER);
  }


  /**
   * Coordinates are in hundredths of a pixel: ix 350 and iy 1299 place the image's top-left corner
   * at (3, 12).
   */
  public void drawImageAt(int imageNumber, int ix,int iy) {
    //
    // draw one of the images we have previously loaded
    //
    if (ready)
      bufferGraphics.drawImage( bobImages[imageNumber], ix/100, iy/100,
                                       Graphics.TOP|Graphics.LEFT );
  }

  protected void paint( Graphics g ) {
    if (ready == true) {
     //
     // Clip to the canvas area
     //
     g.clipRect( 0,0,canvasWidth,canvasHeight );
     g.setClip( 0,0,canvasWidth,canvasHeight );

     // Draw the buffer image into the screen Graphics
     g.drawImage( buffer, 0, 0, Graphics.TOP|Graphics.LEFT );
    }
  }


  /**
   * A negative code and its positive counterpart share one slot, so -5 and 5 both set
   * keyStates[5], and the flag stays true until clearKeys.
   */
  protected void keyPressed(int keyCode) {
      if (Math.abs(keyCode) < keyStates.length)
        keyStates[Math.abs(keyCode)] = true;
  }

  protected void keyReleased(int keyCode) {
      // Key releases are ignored
  }


  public void markStartTime() {
      startTime = System.currentTimeMillis();
  }

  /**
   * repaint queues a paint of the whole canvas and serviceRepaints waits for it to run, so the
   * buffer is on screen when flush returns.
   */
  public void flush(){
    if (ready == true) {
      repaint( 0, 0, canvasWidth,canvasHeight );
      serviceRepaints();
    }

  }


  // Draw a black border around the screen
  public void drawBorder()
  {
    // Each fillRect draws a one-pixel strip along one edge: on a 176 by 208 canvas the bottom
    // strip sits at y 207 and the right strip at x 175.
    if (ready == true) {
      bufferGraphics.setColor(0,0,0);
      bufferGraphics.fillRect(0,0,canvasWidth,1);
      bufferGraphics.fillRect(0,canvasHeight-1,canvasWidth,1);
      bufferGraphics.fillRect(0,0,1,canvasHeight);
      bufferGraphics.fillRect(canvasWidth-1,0,1,canvasHeight);
    }

  }

 /**
  * Plain pixel coordinates, not hundredths; each colour component goes to Graphics.setColor, which
  * takes 0 to 255.
  */
 public void fillColorRect(int px, int py, int pw, int ph, int rCol,int gCol,int bCol){
      if (ready == true) {
	      bufferGraphics.setColor(rCol,gCol,bCol);
	      bufferGraphics.fillRect(px,py,pw,ph);
      }

 }


}
