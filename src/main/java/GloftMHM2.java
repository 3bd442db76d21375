/*
 * MIDlet entry point that creates one GameEngine, attaches it to this MIDlet and its Display, and
 * forwards the start and pause calls to it.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public final class GloftMHM2 extends MIDlet
{
   public static GloftMHM2 instance;
   private static GameMain engine = null;

   public GloftMHM2()
   {
      System.gc();
      instance = this;
      // engine is static, so a later construction keeps the engine that is already attached and
      // initialised.
      if(engine == null)
      {
         engine = new GameEngine();
         engine.attach(this, Display.getDisplay(this));
         engine.init();
      }
   }

   public final void startApp()
   {
      engine.start();
   }

   public final void pauseApp()
   {
      engine.pause();
   }

   public final void destroyApp(boolean unconditional)
   {
      if(GloftMHM2.engine != null)
      {
         GloftMHM2.engine = null;
      }
      notifyDestroyed();
   }
}
