/*
 * Lays out, draws and navigates one horizontal row of menu items held in static state, so setup
 * must run before draw or handleKey. setup spaces the items evenly across the panel, handleKey
 * moves the selection left or right, and draw shows every label or, in other modes, only the
 * selected label with icons for the rest.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class MenuBar {
  private static String[] labels;
  private static int[] icons;
  public static int selected;
  private static int mode;
  private static int itemSpacing;
  private static int startX;
  
  public static final void setup(int displayMode, String[] itemLabels, int[] itemIcons, int options) {
    mode = displayMode;
    labels = itemLabels;
    icons = itemIcons;
    selected = 0;
    int labelWidth = MainCanvas.font.stringWidth(itemLabels[0]);
    int gap;
    // Every item is spaced using the first label's width. For a panel width of 176, a label width
    // of 30 and three items, gap = (176-6-90)/4 = 20, so the items start at 23, 73 and 123.
    itemSpacing = labelWidth + (gap = (MainCanvas.panelWidth - 6 - labelWidth * itemLabels.length) / (itemLabels.length + 1));
    startX = gap + 3;
  }
  
  public static final void draw(Graphics g, boolean showHelpBackground) {
    int screenWidth = MainCanvas.panelWidth;
    int screenHeight = MainCanvas.panelHeight;
    if (showHelpBackground) {
      drawBackground(g);
    } else {
      MainCanvas.drawPanel(g, 0, 0, screenWidth, screenHeight, true);
      g.setColor(14058175);
      g.drawLine(1, MainCanvas.fontHeight + 8, screenWidth - 2, MainCanvas.fontHeight + 8);
    }
    for (int k = 0; k < labels.length; k++)
      if (mode == 0) {
        int baseY;
        int color;
        // In mode 0 the selected label is drawn 2 pixels higher and in white.
        if (selected == k) {
          baseY = 4;
          color = 16777215;
        } else {
          baseY = 6;
          color = 6711405;
        }
        g.setColor(color);
        g.drawString(labels[k], startX + k * itemSpacing, baseY + 5, 20);
      } else if (selected == k) {
        g.drawString(labels[k], startX + k * itemSpacing, 6, 20);
      } else {
        MainCanvas.manSprites.draw(g, icons[k], startX + k * itemSpacing, 5);
      }   
  }
  
  public static final boolean handleKey(int gameAction) {
    // Actions 2 and 5 are the MIDP LEFT and RIGHT game actions. The method returns true only when
    // the selection actually moves.
    if (gameAction == 2 && selected > 0) {
      selected--;
      return true;
    } 
    if (gameAction == 5 && selected < labels.length - 1) {
      selected++;
      return true;
    } 
    return false;
  }
  
  public static final void drawBackground(Graphics g) {
    try {
      // The image is loaded again on every call, and a failed load leaves the background undrawn.
      g.drawImage(Image.createImage("/imghelp.dz"), 0, 0, 0);
    } catch (Exception exception) {}
  }
}
