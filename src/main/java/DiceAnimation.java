/*
 * Animates a die moving across a black screen. Each render call advances a frame counter, and at
 * fixed counter values the die jumps to the next waypoint and gets a new velocity aimed at the
 * following one. Between jumps the die moves a tenth of that velocity per frame. A 44 by 39 window
 * of a backdrop image is shown at the die's position, with the die drawn on top.
 */
import java.util.Random;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class DiceAnimation {
  private Image frameImage;
  
  private Image[] dieFrames = new Image[3];
  
  private int width;
  
  private int height;
  
  private int x = 0;
  
  private int y = 180;
  
  private int step;
  
  private int tick = 0;
  
  /**
   * Shared by all instances; render adds a tenth of each component to x and y every frame, with
   * integer division truncating toward zero.
   */
  private static int[] velocity = new int[2];
  
  /**
   * X values are read at step*2 and Y values at 14 + step*2; the value after each is the target.
   */
  private static int[] waypoints = new int[] { 
      0, 40, 18, 101, 67, 67, 23, 88, 46, 79, 
      132, 69, 60, 98, 180, 124, 0, 48, 153, 108, 
      39, 0, 60, 119, 143, 156, 13, 75 };
  
  static {
    new Random();
  }
  
  public DiceAnimation(int width, int height) {
    this.width = width;
    this.height = height;
    this.x = 0;
    this.y = 0;
    this.step = 0;
    loadImages();
  }
  
  private void advanceTick() {
    // The counter stops at 251, so the die frame tick % 3 then stays fixed while the last velocity
    // keeps moving the die.
    if (this.tick < 251)
      this.tick++; 
  }
  
  public final void render(Graphics g) {
    advanceTick();
    // The seven distinct trigger ticks move step from 0 to 6, which keeps every index read below
    // 28, the table's length.
    if (this.tick == 1 || this.tick == 15 || this.tick == 25 || this.tick == 35 || this.tick == 35 || this.tick == 45 || this.tick == 55 || this.tick == 65) {
      this.x = waypoints[this.step * 2];
      this.y = waypoints[14 + this.step * 2];
      // At step 0 the die starts at (0,180) and aims at (40,124). The y gap of 56 exceeds the x
      // gap of 40, so the result is (6,-9) times 5, which is (30,-45). The die then moves 3 pixels
      // right and 4 pixels up per frame.
      velocity = computeVelocity(waypoints[this.step * 2], waypoints[14 + this.step * 2], waypoints[this.step * 2 + 1], waypoints[14 + this.step * 2 + 1], 5);
      this.step++;
    } 
    g.setColor(0);
    g.fillRect(0, 0, this.width, this.height);
    g.setColor(16777215);
    this.x += velocity[0] / 10;
    this.y += velocity[1] / 10;
    g.setClip(this.x, this.y, 44, 39);
    g.drawImage(this.frameImage, 0, 0, 0);
    g.setClip(0, 0, this.width, this.height);
    g.drawImage(this.dieFrames[this.tick % 3], this.x, this.y, 0);
  }
  
  private void loadImages() {
    try {
      this.frameImage = Image.createImage("/m.dz");
      for (byte b = 0; b < 3; b++)
        this.dieFrames[b] = Image.createImage("/die" + b + ".dz"); 
    } catch (Exception exception) {
      System.out.println("image err");
    } 
  }
  
  // Step toward the target: the longer axis moves by 9, the other proportionally, both multiplied by scale.
  public final int[] computeVelocity(int fromX, int fromY, int toX, int toY, int scale) {
    int[] result;
    int dx = 0;
    int dy = 0;
    // Each proportional branch divides by the larger gap, so the divisor is never zero. Equal
    // gaps, including identical points, give 9 on both axes.
    if (Math.abs(fromX - toX) > Math.abs(fromY - toY)) {
      if (toX < fromX) {
        dx = -9;
      } else {
        dx = 9;
      } 
      if (toY < fromY) {
        dy = -Math.abs(fromY - toY) * 9 / Math.abs(fromX - toX);
      } else {
        dy = Math.abs(fromY - toY) * 9 / Math.abs(fromX - toX);
      } 
    } else if (Math.abs(fromX - toX) < Math.abs(fromY - toY)) {
      if (toY < fromY) {
        dy = -9;
      } else {
        dy = 9;
      } 
      if (toX < fromX) {
        dx = -Math.abs(fromX - toX) * 9 / Math.abs(fromY - toY);
      } else {
        dx = Math.abs(fromX - toX) * 9 / Math.abs(fromY - toY);
      } 
    } else {
      if (toY < fromY) {
        dy = -9;
      } else {
        dy = 9;
      } 
      if (toX < fromX) {
        dx = -9;
      } else {
        dx = 9;
      } 
    } 
    return result = new int[] { dx * scale, dy * scale };
  }
}
