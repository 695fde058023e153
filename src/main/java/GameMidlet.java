import javax.microedition.midlet.MIDlet;

/**
 * The MIDlet: creates the controller and the screen host, and hands the life cycle to
 * changeState (1 start, 2 pause, 3 resume, 4 exit).
 */
public final class GameMidlet extends MIDlet {
   private GameController controller;

   protected void startApp() {
      if(this.controller != null) {
         this.controller.changeState(3);
         return;
      }

      this.controller = new GameController();
      Display.start(this);
      // changeState(1) waits for actions and screen changes, so it runs on its own thread.
      new Thread() {
         public void run() {
            GameMidlet.this.controller.changeState(1);
         }
      }.start();
   }

   protected void pauseApp() {
      this.controller.changeState(2);
   }

   protected void destroyApp(final boolean unconditional) {
      this.controller.changeState(4);
   }
}
