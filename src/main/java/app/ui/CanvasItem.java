/*
 * Holds one item drawn on a page: integer bounds, a selection flag, its draw colour, and the page,
 * viewer and name it belongs to. Selecting or deselecting the item also recolours it.
 */
package app.ui;

import java.awt.Color;
import java.awt.Rectangle;

public class CanvasItem {
  public Rectangle bounds;
  public boolean selected;
  public Color color = Color.BLACK;
  public int pageIndex;
  public ViewerFrame viewer;
  public PdfPagePanel page;
  public String name;
  
  public CanvasItem() {
    bounds = new Rectangle();
    selected = false;
  }
  
  /**
   * Rounds each value to the nearest int, so 10.5 becomes 11 and 2.4 becomes 2.
   */
  public void setBounds(double x, double y, double width, double height) {
      bounds.x = (int) Math.round(x);
      bounds.y = (int) Math.round(y);
      bounds.width = (int) Math.round(width);
      bounds.height = (int) Math.round(height);
  }
  
  public Rectangle getBounds() {
      return bounds;
  }
  
  /**
   * Selection overrides any colour set earlier with setColor.
   */
  public void setSelected(boolean selected) {
      this.selected = selected;
      if (selected) { color = Color.RED; }
          else { color = Color.BLACK; }
  }
  
  public void setColor(Color color) {
      this.color = color;
  }
}
