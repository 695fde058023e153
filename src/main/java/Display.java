import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

/**
 * The screen host: one full-screen canvas. A game loop applies screen changes, updates the current
 * screen and paints it into an off-screen image that is kept between frames. Actions run one at a
 * time, in order, on an action thread. Records are RecordStores holding one record each.
 */
public final class Display extends Canvas implements Runnable {
   static Display canvas;
   private static MIDlet midlet;
   private static final int[] KEYS = new int[]{1, 2, 3, 4, 7, 5, 6};
   private static volatile GameScreen shown;
   private static GameScreen next;
   private static boolean pending;
   private static final Vector actions = new Vector();
   private Image buffer;

   private Display() {
      this.setFullScreenMode(true);
      GameScreen.screenWidth = this.getWidth();
      GameScreen.screenHeight = this.getHeight();
      this.buffer = Image.createImage(GameScreen.screenWidth, GameScreen.screenHeight);
   }

   static void start(final MIDlet owner) {
      midlet = owner;
      canvas = new Display();
      javax.microedition.lcdui.Display.getDisplay(owner).setCurrent(canvas);
      new Thread(canvas).start();
      new Thread() {
         public void run() {
            while(true) {
               Object[] action;
               synchronized(actions) {
                  while(actions.isEmpty()) {
                     try {
                        actions.wait();
                     } catch (InterruptedException e) {
                        ;
                     }
                  }

                  action = (Object[])actions.elementAt(0);
                  actions.removeElementAt(0);
               }

               GameController.instance.onAction(((Integer)action[0]).intValue(), action[1]);
            }
         }
      }.start();
   }

   /**
    * The change is applied by the game loop, which then calls onShow on the new screen. Of
    * several calls between two frames the last one wins.
    */
   static void setCurrent(final GameScreen screen) {
      synchronized(actions) {
         next = screen;
         pending = true;
      }
   }

   static GameScreen current() {
      return shown;
   }

   static void queueAction(final int action, final Object source) {
      synchronized(actions) {
         actions.addElement(new Object[]{new Integer(action), source});
         actions.notify();
      }
   }

   static void refresh() {
      canvas.repaint();
   }

   static void exit() {
      GameController.instance.changeState(4);
      midlet.notifyDestroyed();
   }

   static byte[] readRecord(final String name) throws Exception {
      final RecordStore store = RecordStore.openRecordStore(name, false);

      try {
         return store.getRecord(1);
      } finally {
         store.closeRecordStore();
      }
   }

   static void writeRecord(final byte[] data, final String name) throws Exception {
      final RecordStore store = RecordStore.openRecordStore(name, true);

      try {
         if(store.getNumRecords() == 0) {
            store.addRecord(data, 0, data.length);
         } else {
            store.setRecord(1, data, 0, data.length);
         }
      } finally {
         store.closeRecordStore();
      }
   }

   public void run() {
      final Graphics graphics = this.buffer.getGraphics();
      long last = System.currentTimeMillis();

      while(true) {
         final long now = System.currentTimeMillis();
         synchronized(actions) {
            if(pending) {
               pending = false;
               shown = next;
               if(shown != null) {
                  shown.onShow();
               }
            }
         }

         final GameScreen screen = shown;
         if(screen != null) {
            screen.update((int)(now - last));
            screen.paint(graphics);
         }

         last = now;
         this.repaint();
         this.serviceRepaints();

         try {
            Thread.sleep(Math.max(5L, 40L - (System.currentTimeMillis() - now)));
         } catch (InterruptedException e) {
            ;
         }
      }
   }

   protected void paint(final Graphics graphics) {
      graphics.drawImage(this.buffer, 0, 0, 20);
   }

   protected void keyPressed(final int keyCode) {
      final GameScreen screen = shown;
      final int key = toKey(keyCode);
      if(screen != null && key != 0) {
         screen.onKeyPress(key);
      }
   }

   protected void keyReleased(final int keyCode) {
      final GameScreen screen = shown;
      final int key = toKey(keyCode);
      if(screen != null && key != 0) {
         screen.onKeyRelease(key);
      }
   }

   /**
    * Device key codes to the logical codes the screens read: 1-4 up, down, left, right, 5 and 6
    * the soft keys, 7 fire, 10-19 the digits 0-9, 20 star or pound.
    */
   private static int toKey(final int keyCode) {
      if(keyCode >= 48 && keyCode <= 57) {
         return keyCode - 38;
      } else if(keyCode == 35 || keyCode == 42) {
         return 20;
      } else {
         // MicroEmulator's codes: -1 to -4 the arrows, -5 select, -6 and -7 the soft keys
         return keyCode <= -1 && keyCode >= -7?KEYS[-keyCode - 1]:0;
      }
   }
}
