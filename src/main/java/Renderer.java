import javax.microedition.lcdui.Graphics;

/**
 * The tile-map view. The tile art is missing, so each cell is a plain box whose grey follows its
 * tile index, with a darker line on its top and left edges; an overlay tile is a smaller outlined
 * box inset in the cell. The view is drawn straight from the live cell arrays on every render, so
 * nothing is cached: scrollTo, setViewport and redrawCell have nothing to rebuild.
 */
public final class Renderer {
   private final int viewW;
   private final int viewH;
   private final int cellW;
   private final int cellH;
   /** cells[row * mapW + col] is the tile index, -1 for none. */
   private final byte[] cells;
   /** Same layout as cells, -1 for none; null when the level has no overlay. */
   private final byte[] overlay;
   private final int mapW;
   private final int mapH;

   public Renderer(int viewW, int viewH, int cellW, int cellH, byte[] cells, byte[] overlay, byte mapW, byte mapH, boolean hasOverlay) {
      this.viewW = viewW;
      this.viewH = viewH;
      this.cellW = cellW;
      this.cellH = cellH;
      this.cells = cells;
      // Without the flag the array may be stale from an earlier level.
      this.overlay = hasOverlay ? overlay : null;
      this.mapW = mapW;
      this.mapH = mapH;
   }

   public void scrollTo(int cx, int cy) {
   }

   public void setViewport(int oldCx, int oldCy, int newCx, int newCy) {
   }

   public void redrawCell(int cx, int cy, int col, int row) {
   }

   /**
    * Draws the view centred at world pixel (cx, cy) with its top-left corner at screen (x, y).
    * World pixel wx lands on screen at wx - cx + viewW / 2 + x. Outside the map is black.
    */
   public void render(Graphics g, int cx, int cy, int x, int y) {
      int left = cx - (viewW >> 1);
      int top = cy - (viewH >> 1);
      g.setColor(0);
      g.fillRect(x, y, viewW, viewH);
      int c0 = Math.max(0, floorDiv(left, cellW));
      int c1 = Math.min(mapW - 1, floorDiv(left + viewW - 1, cellW));
      int r0 = Math.max(0, floorDiv(top, cellH));
      int r1 = Math.min(mapH - 1, floorDiv(top + viewH - 1, cellH));
      for (int r = r0; r <= r1; ++r) {
         for (int c = c0; c <= c1; ++c) {
            int sx = c * cellW - left + x;
            int sy = r * cellH - top + y;
            int tile = cells[r * mapW + c];
            if (tile >= 0) {
               int grey = shade(tile);
               g.setColor(grey, grey, grey);
               g.fillRect(sx, sy, cellW, cellH);
               g.setColor(grey >> 1, grey >> 1, grey >> 1);
               g.drawLine(sx, sy, sx + cellW - 1, sy);
               g.drawLine(sx, sy, sx, sy + cellH - 1);
            }
            if (overlay != null && overlay[r * mapW + c] >= 0) {
               int grey = 255 - shade(overlay[r * mapW + c]);
               int w = cellW - cellW / 4 * 2;
               int h = cellH - cellH / 4 * 2;
               g.setColor(grey, grey, grey);
               g.fillRect(sx + cellW / 4, sy + cellH / 4, w, h);
               g.setColor(0);
               g.drawRect(sx + cellW / 4, sy + cellH / 4, w - 1, h - 1);
            }
         }
      }
   }

   /** Grey 48..239, never black; neighbouring indices get far apart shades. */
   private static int shade(int tile) {
      return 48 + tile * 83 % 192;
   }

   private static int floorDiv(int a, int b) {
      return a >= 0 ? a / b : -((b - 1 - a) / b);
   }
}
