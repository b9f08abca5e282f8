/*
 * Acts as the MIDlet entry point: the constructor registers itself with GameApp and takes the
 * initial screen, startApp re-shows the last screen and resumes the game only when that is the
 * initial screen, and run executes one background task chosen by GameApp.threadId.
 */
import javax.microedition.lcdui.Displayable;
import javax.microedition.midlet.MIDlet;

public class AOEasian extends MIDlet implements Runnable {
   private static boolean started = false;
   private static GameCanvas initialScreen;
   private static Displayable currentScreen;


   public AOEasian() {
      GameApp.midlet = this;
      currentScreen = initialScreen = GameApp.initDevice();
   }

   public void destroyApp(boolean unconditional) {}

   public void pauseApp() {
      GameApp.pause(true);
   }

   /**
    * Null is ignored, and the display is switched only when d is not already shown.
    */
   public void setCurrent(Displayable d) {
      if(d != null) {
         currentScreen = d;
         if(GameApp.display.getCurrent() != d) {
            GameApp.display.setCurrent(d);
         }

      }
   }

   public void startApp() {
      setCurrent(currentScreen);
      if(currentScreen == initialScreen) {
         GameApp.resume();
      }

   }

   public void run() {
      // sleepMode stays raised while a task runs; on every exit path it is lowered and the threads
      // slot is cleared, with exceptions swallowed and other throwables rethrown.
      ++GameApp.sleepMode;

      try {
         switch(GameApp.threadId) {
         case 0:
            MenuController.loadLevels();
            break;
		 case 2:
            this.platformRequest((String)GameApp.threadArgs[0]);
            RandomUtils.sleep(100L);
            this.notifyDestroyed();
            break;
         case 3:
            this.notifyDestroyed();
            break;
         case 4:
            GameController.finishLoading();
         }
      } catch (Exception e) {
         --GameApp.sleepMode;
         GameApp.threads[GameApp.threadId] = null;
         return;
      } catch (Throwable t) {
         --GameApp.sleepMode;
         GameApp.threads[GameApp.threadId] = null;
         throw t;
      }

      --GameApp.sleepMode;
      GameApp.threads[GameApp.threadId] = null;
   }
}
