import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Starts the MIDlet as the emulator does, in MicroEmulator's headless device with the system
 * class loader (so a test sees the game's statics), and drives it with keys and taps.
 */
public final class Emu {
   public interface Check {
      boolean ok() throws Exception;
   }

   public static void start(int width, int height) {
      // The system class loader makes the game's statics the same ones this test class reads.
      Headless.main(new String[]{"--resizableDevice", "" + width, "" + height, "--usesystemclassloader", "GameUtil"});
   }

   /**
    * The check runs at least once and then every 5 ms. A timeout returns false instead of
    * throwing, and a check that throws ends the wait with that exception.
    */
   public static boolean waitFor(Check check, long ms) throws Exception {
      long end = System.currentTimeMillis() + ms;
      while (!check.ok()) {
         if (System.currentTimeMillis() > end) {
            return false;
         }
         Thread.sleep(5);
      }
      return true;
   }

   public static void frames(int n) throws Exception {
      // The target is counted from now. The wait gives up after 10 s without reporting it.
      final int until = GameWorld.frameCount + n;
      waitFor(() -> GameWorld.frameCount >= until, 10000);
   }

   private static long lastKey = 0;

   // two presses of a key within 250 ms make a double press, so single presses are spaced out
   public static void key(int code) throws Exception {
      // A 10 ms margin over 250: a last press at 1000 ms and now at 1100 ms sleeps 160 ms.
      Thread.sleep(Math.max(0, lastKey + 260 - System.currentTimeMillis()));
      lastKey = System.currentTimeMillis();
      GameUtil.canvas.keyPressed(code);
      // Two frames each way, so the game sees the press and the release on separate frames.
      frames(2);
      GameUtil.canvas.keyReleased(code);
      frames(2);
   }

   public static void tap(int x, int y) throws Exception {
      GameUtil.canvas.pointerPressed(x, y);
      frames(2);
      GameUtil.canvas.pointerReleased(x, y);
      frames(2);
   }

   /** Boots, answers the sound question with No, skips the splashes: the main menu is open. */
   public static void toMainMenu() throws Exception {
      start(240, 320);
      waitFor(() -> GameUtil.currentMenu == 5 && GameWorld.loader == null, 20000);
      key(-2);
      key(-5);
      waitFor(() -> {
         if (GameWorld.state == 2) {
            GameUtil.canvas.keyPressed(53);
         }
         return GameWorld.state == 4 && GameUtil.menuOpen;
      }, 20000);
   }

   /** Chooses the main-menu item that shows text id, by keys. */
   public static void choose(int textId) throws Exception {
      // Stops after 12 moves. If no label matches, it chooses whatever is selected then.
      for (int i = 0; i < 12 && !GameUtil.getString(textId).equals(label()); ++i) {
         key(-2);
      }
      key(-5);
   }

   // the label of the selected item, as the menu paints it
   public static String label() throws Exception {
      java.lang.reflect.Method m = GameUtil.class.getDeclaredMethod("itemLabel", int.class);
      java.lang.reflect.Field f = GameUtil.class.getDeclaredField("items");
      m.setAccessible(true);
      f.setAccessible(true);
      // items holds the ids that itemLabel turns into the painted text.
      return (String)m.invoke(null, ((int[])f.get(null))[GameUtil.selectedItem]);
   }

   public static boolean ended() {
      return MIDletBridge.getMIDletContext(GameUtil.instance) == null;
   }
}
