/*
 * Builds and runs a scrolling menu screen: forId parses the cached text of /menus.txt into item
 * records, lets the controller adjust them through updateMenu, and the game loop then calls
 * onShow, paint and onKeyPress. All items live in one Vector, and insert keeps every
 * non-selectable content item ahead of the first selectable row; cursor is an index into that
 * Vector. A key press either changes local state (cursor, scroll, toggle value), switches screens
 * through Display.setCurrent, or queues an action for the controller's action thread. The static
 * last field and each menu's previous link shown menus into a back chain.
 */
import java.io.InputStream;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

/**
 * A list of items: content (paragraphs, images) above selectable rows, plus two soft-key commands.
 * Predefined menus come from /menus.txt. Action 1 means "back" to the menu shown before this one.
 */
public class MenuScreen extends GameScreen {
   /** item kinds; arg is the action, the menu id to open, or the soft-key slot */
   private static final int TEXT = 0;
   private static final int ACTION = 1;
   private static final int TOGGLE = 2;
   private static final int OPEN = 3;
   private static final int EXIT = 4;
   private static final int SOFT = 5;
   private static final int MARGIN = 6;
   private static final int BACKGROUND = 0x000000;
   private static final int HIGHLIGHT = 0x304880;
   private static final int FOREGROUND = 0xFFFFFF;
   /**
    * Sprite ids drawn above and below the list, where a negative value means none; their heights
    * (metric 3) widen the top and bottom bands.
    */
   public static int titleId = -1;
   public static int footerId = -1;
   /**
    * Set by setController; while it is null, target falls back to GameController.instance.
    */
   private static GameController controller;
   /**
    * The menu most recently made current; onShow reads it as the back target and then replaces it.
    */
   private static MenuScreen last;
   /**
    * The whole of /menus.txt, read once; if it can't be read it becomes the empty string, and
    * forId then builds menus with no items.
    */
   private static String menuText;
   public int id;
   public int width;
   /**
    * Index into items, not a count of rows; it stays 0 while no selectable row exists.
    */
   public int cursor;
   /**
    * Pixels the content is shifted up; move keeps it between 0 and contentHeight minus the view
    * height.
    */
   public int scroll;
   private String title;
   /** each item is {Popup, int[]{kind, arg, toggle value}, String[] toggle value texts or null} */
   private final Vector items = new Vector();
   /**
    * A null label marks an unused slot, and its key then does nothing.
    */
   private final String[] softLabels = new String[2];
   private final int[] softActions = new int[2];
   /**
    * Back target for action 1, fixed on the first onShow.
    */
   private MenuScreen previous;
   /**
    * Limits the back-chain setup in onShow to the first time this instance is shown.
    */
   private boolean shown;

   public MenuScreen(String title, int id) {
      this.title = title;
      this.id = id;
      // Rows span the screen less MARGIN on each side, so a 176-pixel screen gives 164.
      this.width = GameScreen.screenWidth - 2 * MARGIN;
   }

   public static void setController(GameController c) {
      controller = c;
   }

   private static GameController target() {
      return controller != null?controller:GameController.instance;
   }

   /**
    * Builds menu id from /menus.txt. Lines after "menu id" up to the next "menu" line:
    * text t | item t action | open t menuId | toggle t action offText onText | exit t |
    * soft slot t action (t = text id).
    */
   public static MenuScreen forId(int id) {
      // The title stays empty unless updateMenu sets one through addText.
      final MenuScreen menu = new MenuScreen("", id);
      final String text = menuData();
      boolean inMenu = false;
      int start = 0;
      while(start < text.length()) {
         int end = text.indexOf('\n', start);
         if(end == -1) {
            end = text.length();
         }

         // Blank lines and lines whose first word starts with # are skipped.
         final String[] words = split(text.substring(start, end));
         start = end + 1;
         if(words.length == 0 || words[0].startsWith("#")) {
            continue;
         }

         final String key = words[0];
         if(key.equals("menu")) {
            // Only lines under a "menu" line with the matching id are used, so a second block with
            // the same id adds to the same menu.
            inMenu = Integer.parseInt(words[1]) == id;
            continue;
         }

         if(!inMenu) {
            continue;
         }

         // Every word after the keyword is parsed as an integer, so a non-numeric word throws
         // NumberFormatException; n[0] stays 0.
         final int[] n = new int[words.length];
         for(int i = 1; i < words.length; ++i) {
            n[i] = Integer.parseInt(words[i]);
         }

         if(key.equals("text")) {
            menu.add(new Popup(MathUtil.text(n[1]), menu.width, 2));
         } else if(key.equals("item")) {
            menu.add(new Popup(MathUtil.text(n[1]), menu.width, 3), n[2]);
         } else if(key.equals("open")) {
            menu.insert(new Popup(MathUtil.text(n[1]), menu.width, 3), OPEN, n[2], null);
         } else if(key.equals("exit")) {
            menu.insert(new Popup(MathUtil.text(n[1]), menu.width, 3), EXIT, 0, null);
         } else if(key.equals("toggle")) {
            // The toggle shows the text of n[3] while its value is 0 and n[4] while it is 1; the
            // value starts at 0.
            menu.insert(new Popup(MathUtil.text(n[1]), menu.width, 2), TOGGLE, n[2], new String[]{MathUtil.text(n[3]), MathUtil.text(n[4])});
         } else if(key.equals("soft")) {
            // Fills soft-key slot n[1] (0 or 1) instead of adding a row.
            menu.addItem(n[1], MathUtil.text(n[2]), n[3], -1);
         }
      }

      // The controller may add, remove or relabel items before the menu is shown.
      if(target() != null) {
         target().updateMenu(menu, id);
      }

      return menu;
   }

   private static synchronized String menuData() {
      if(menuText == null) {
         try {
            final InputStream in = MenuScreen.class.getResourceAsStream("/menus.txt");
            final StringBuffer buffer = new StringBuffer();
            int c;
            // Each byte becomes one char, so only single-byte characters come through unchanged.
            while((c = in.read()) != -1) {
               buffer.append((char)c);
            }

            in.close();
            menuText = buffer.toString();
         } catch (Exception e) {
            menuText = "";
         }
      }

      return menuText;
   }

   private static String[] split(String line) {
      final Vector words = new Vector();
      int pos = 0;
      while(pos < line.length()) {
         // Any char up to space, including tab and carriage return, separates words, so CRLF lines
         // split cleanly.
         if(line.charAt(pos) <= ' ') {
            ++pos;
            continue;
         }

         int end = pos;
         while(end < line.length() && line.charAt(end) > ' ') {
            ++end;
         }

         words.addElement(line.substring(pos, end));
         pos = end;
      }

      final String[] result = new String[words.size()];
      words.copyInto(result);
      return result;
   }

   /** non-selectable content; it goes above the selectable rows */
   public void add(Popup p) {
      this.insert(p, TEXT, 0, null);
   }

   /** selectable row sending action (-1: press soft key 0 instead) */
   public void add(Popup p, int action) {
      this.insert(p, ACTION, action, null);
   }

   /** selectable row that presses soft key slot */
   public void add(String label, int slot) {
      this.insert(new Popup(label, this.width, 3), SOFT, slot, null);
   }

   /**
    * Content goes just before the first selectable row once rows exist, and the cursor shifts so
    * it stays on the same row; all other items are appended. Example: with items [row A] and
    * cursor 0, adding text places it at 0 and moves the cursor to 1.
    */
   private void insert(Popup p, int kind, int arg, String[] values) {
      int at = this.items.size();
      final boolean hadRows = this.firstRow() < at;
      if(kind == TEXT && hadRows) {
         at = this.firstRow();
         if(this.cursor >= at) {
            ++this.cursor;
         }
      }

      this.items.insertElementAt(new Object[]{p, new int[]{kind, arg, 0}, values}, at);
      // The first selectable item added takes the cursor.
      if(kind != TEXT && !hadRows) {
         this.cursor = at;
      }
   }

   /** soft key slot (0 left, 1 right); k (3 on cancel commands) is not needed */
   public void addItem(int slot, String label, int action, int k) {
      this.softLabels[slot] = label;
      this.softActions[slot] = action;
   }

   public void addText(String s, int n) {
      this.title = s;
   }

   /**
    * A cursor above the removed index shifts down to stay on the same item; removing the cursor's
    * own item leaves it on whatever now fills that index.
    */
   public void clear(int index) {
      this.items.removeElementAt(index);
      if(this.cursor > index) {
         --this.cursor;
      }

      if(this.cursor < 0) {
         this.cursor = 0;
      }
   }

   /**
    * For a toggle this is 0 or 1 as flipped by onKeyPress; for other kinds it is only stored.
    */
   public int getValue(int index) {
      return this.data(index)[2];
   }

   public void setValue(int index, int v) {
      this.data(index)[2] = v;
   }

   /**
    * Replaces only the popup, keeping its width and style; kind, arg and toggle value are kept.
    */
   public void setValue(int index, String text) {
      final Object[] item = (Object[])this.items.elementAt(index);
      final Popup old = (Popup)item[0];
      item[0] = new Popup(text, old.width, old.style);
   }

   public void setSelected(int index) {
      this.cursor = index;
      this.showCursor();
   }

   /** puts the cursor on the n-th selectable row (0 = the first) */
   public void setCursor(int n) {
      // n counts down only on selectable items; with fewer than n+1 rows nothing changes.
      for(int i = 0; i < this.items.size(); ++i) {
         if(this.selectable(i) && n-- == 0) {
            this.setSelected(i);
            return;
         }
      }
   }

   private int[] data(int index) {
      return (int[])((Object[])this.items.elementAt(index))[1];
   }

   private Popup popup(int index) {
      return (Popup)((Object[])this.items.elementAt(index))[0];
   }

   private boolean selectable(int index) {
      return index >= 0 && index < this.items.size() && this.data(index)[0] != TEXT;
   }

   /**
    * Index of the first selectable item, or items.size() when there is none.
    */
   private int firstRow() {
      int i = 0;
      while(i < this.items.size() && !this.selectable(i)) {
         ++i;
      }

      return i;
   }

   /**
    * Runs each time the menu becomes current, but the back target is chosen only the first time.
    */
   public void onShow() {
      if(!this.shown) {
         this.shown = true;
         this.previous = last;
         // Coming back to a menu id already in the chain (options -> language -> options) goes
         // back where that one went.
         for(MenuScreen m = last; m != null; m = m.previous) {
            // The loop goes on after a match, so the oldest matching menu in the chain decides;
            // menus with a negative id never match.
            if(m.id == this.id && this.id >= 0) {
               this.previous = m.previous;
            }
         }
      }

      // Set on every show, also when coming back, so a menu shown again becomes the back target of
      // the next one.
      last = this;
   }

   /**
    * Logical keys from Display: 1 to 4 the arrows, 5 and 6 the soft keys, 7 fire. Left and right
    * only flip toggles, while fire also runs the other kinds.
    */
   public void onKeyPress(int key) {
      switch(key) {
      case 1:
      case 2:
         this.move(key == 1?-1:1);
         break;
      case 3:
      case 4:
         if(this.selectable(this.cursor) && this.data(this.cursor)[0] == TOGGLE) {
            final int[] d = this.data(this.cursor);
            d[2] = 1 - d[2];
            this.send(d[1]);
         }
         break;
      case 5:
      case 6:
         this.softKey(key - 5);
         break;
      case 7:
         if(this.selectable(this.cursor)) {
            final int[] d = this.data(this.cursor);
            switch(d[0]) {
            case TOGGLE:
               d[2] = 1 - d[2];
               this.send(d[1]);
               break;
            case OPEN:
               // A fresh menu is built each time; its onShow makes this one its previous.
               Display.setCurrent(forId(d[1]));
               break;
            case EXIT:
               Display.exit();
               break;
            case SOFT:
               this.softKey(d[1]);
               break;
            // Only ACTION rows reach here, since TEXT items are never selectable.
            default:
               if(d[1] == -1) {
                  this.softKey(0);
               } else {
                  this.send(d[1]);
               }
            }
         }
         break;
      default:
         break;
      }
   }

   private void softKey(int slot) {
      if(this.softLabels[slot] != null) {
         this.send(this.softActions[slot]);
      }
   }

   private void send(int action) {
      // With no previous menu, back goes to menu 0; a previous menu with a negative id is shown
      // again as the same object. Actions other than 1 go to the action thread with this menu as
      // source, and negative ones are dropped.
      if(action == 1) {
         // A predefined menu is built again, so texts follow a language chosen meanwhile.
         Display.setCurrent(this.previous == null?forId(0):this.previous.id >= 0?forId(this.previous.id):this.previous);
      } else if(action >= 0) {
         Display.queueAction(action, this);
      }
   }

   /**
    * Up/down: to the next selectable row if it is on screen, else scroll a line while there is more
    * content that way, else to the row anyway.
    */
   private void move(int dir) {
      // Skips content items in direction dir; next ends out of range when no row lies that way.
      int next = this.cursor + dir;
      while(next >= 0 && next < this.items.size() && !this.selectable(next)) {
         next += dir;
      }

      final int top = this.top();
      final int view = this.bottom() - top;
      final int max = Math.max(0, this.contentHeight() - view);
      final boolean found = next >= 0 && next < this.items.size();
      // rowY is relative to the content, so the row is fully visible when its top minus scroll is
      // at least 0 and its bottom minus scroll is at most view.
      if(found && this.rowY(next) - this.scroll >= 0 && this.rowY(next) + this.popup(next).height - this.scroll <= view) {
         this.cursor = next;
      } else if(dir < 0 && this.scroll > 0 || dir > 0 && this.scroll < max) {
         // Scrolls one font line, clamped to 0..max; with scroll 30, max 40 and a 16-pixel line,
         // moving down gives 40.
         this.scroll = Math.max(0, Math.min(max, this.scroll + dir * Popup.font.getHeight()));
      } else if(found) {
         // At the scroll limit with the row still partly hidden, setSelected jumps to it and
         // showCursor scrolls it into view.
         this.setSelected(next);
      }
   }

   /** scrolls so that the cursor row is on screen */
   private void showCursor() {
      // A cursor past the end, as in an empty menu, is left alone.
      if(this.cursor >= this.items.size()) {
         return;
      }

      final int view = this.bottom() - this.top();
      final int y = this.rowY(this.cursor);
      if(y < this.scroll) {
         this.scroll = y;
      } else if(y + this.popup(this.cursor).height > this.scroll + view) {
         this.scroll = y + this.popup(this.cursor).height - view;
      }
   }

   /**
    * Sums the item heights plus a 2-pixel gap for each item before index; heights 16 and 32 give
    * rowY(2) = 52.
    */
   private int rowY(int index) {
      int y = 0;
      for(int i = 0; i < index; ++i) {
         y += this.popup(i).height + 2;
      }

      return y;
   }

   /**
    * Includes the gap after the last item.
    */
   private int contentHeight() {
      return this.rowY(this.items.size());
   }

   private int top() {
      // The title band is the title sprite's height, raised to a font line plus 4 when a title
      // string is set.
      int y = titleId >= 0?MathUtil.getValue(titleId, 3):0;
      if(this.title.length() > 0) {
         y = Math.max(y, Popup.font.getHeight() + 4);
      }

      return y;
   }

   private int bottom() {
      // The footer band is at least a font line plus 4, leaving room for the soft-key labels drawn
      // there.
      final int h = Popup.font.getHeight() + 4;
      return GameScreen.screenHeight - (footerId >= 0?Math.max(h, MathUtil.getValue(footerId, 3)):h);
   }

   private static void drawTopLeft(Graphics g, int x, int y, int id) {
      // drawFrame draws relative to the anchor, so adding the anchor puts the box's top-left
      // corner at (x, y).
      MathUtil.drawFrame(x + MathUtil.getValue(id, 4), y + MathUtil.getValue(id, 5), id, g);
   }

   public void paint(Graphics g) {
      final int w = GameScreen.screenWidth;
      final int h = GameScreen.screenHeight;
      final int top = this.top();
      final int bottom = this.bottom();
      final int lineHeight = Popup.font.getHeight();
      g.setClip(0, 0, w, h);
      g.setColor(BACKGROUND);
      g.fillRect(0, 0, w, h);
      if(titleId >= 0) {
         drawTopLeft(g, (w - MathUtil.getValue(titleId, 2)) / 2, 0, titleId);
      }

      g.setFont(Popup.font);
      g.setColor(FOREGROUND);
      if(this.title.length() > 0) {
         g.drawString(this.title, w / 2, (top - lineHeight) / 2, Graphics.TOP | Graphics.HCENTER);
      }

      // The controller can draw its own scene for each menu id after the title and before the
      // list.
      if(target() != null) {
         target().paint(g, this.id);
      }

      // Short content sits at the bottom of the free area, under the title scene.
      final int view = bottom - top;
      final int total = this.contentHeight();
      // Content shorter than the view ignores scroll: with view 200 and total 120, the first item
      // starts at bottom - 120.
      int y = total < view?bottom - total:top - this.scroll;
      // The clip keeps scrolled rows out of the title and footer bands.
      g.setClip(0, top, w, view);
      for(int i = 0; i < this.items.size(); ++i) {
         final Popup p = this.popup(i);
         final int[] d = this.data(i);
         if(i == this.cursor && d[0] != TEXT) {
            g.setColor(HIGHLIGHT);
            // The highlight reaches 2 pixels past the row on each side and 1 pixel above and
            // below.
            g.fillRect(MARGIN - 2, y - 1, this.width + 4, p.height + 2);
         }

         g.setColor(FOREGROUND);
         p.drawContent(g, MARGIN, y);
         if(d[0] == TOGGLE) {
            g.setFont(Popup.font);
            // The toggle's text is right-aligned at the row's right edge and chosen by its value,
            // 0 or 1.
            g.drawString(((String[])((Object[])this.items.elementAt(i))[2])[d[2]], MARGIN + this.width, y, Graphics.TOP | Graphics.RIGHT);
         }

         y += p.height + 2;
      }

      // The clip is reset so the footer and soft labels draw outside the list area.
      g.setClip(0, 0, w, h);
      if(footerId >= 0) {
         drawTopLeft(g, (w - MathUtil.getValue(footerId, 2)) / 2, h - MathUtil.getValue(footerId, 3), footerId);
      }

      g.setFont(Popup.font);
      g.setColor(FOREGROUND);
      if(this.softLabels[0] != null) {
         g.drawString(this.softLabels[0], 2, h - 2, Graphics.BOTTOM | Graphics.LEFT);
      }

      if(this.softLabels[1] != null) {
         g.drawString(this.softLabels[1], w - 2, h - 2, Graphics.BOTTOM | Graphics.RIGHT);
      }
   }
}
