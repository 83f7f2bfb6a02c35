import static org.junit.Assert.*;

/**
 * Game flows shared by the scene, level-end and mode tests: a new game from the main menu, and
 * reading the game's private state.
 */
final class Flow {
   // the value of a field (declared anywhere up the class chain) of an object, or static of a class
   static Object get(Object o, String name) throws Exception {
      // A Class argument means a static field, read with a null receiver.
      Class c = o instanceof Class ? (Class)o : o.getClass();
      while (true) {
         try {
            java.lang.reflect.Field f = c.getDeclaredField(name);
            f.setAccessible(true);
            return f.get(o instanceof Class ? null : o);
         } catch (NoSuchFieldException e) {
            // If no class up the chain has the field, c becomes null and the next lookup throws
            // NullPointerException.
            c = c.getSuperclass();
         }
      }
   }

   // New game -> mode -> difficulty from the main menu; level is the hidden menu's level choice
   static void start(int modeText, int difficultyText, int level) throws Exception {
      java.lang.reflect.Field f = GameUtil.class.getDeclaredField("levelChoice");
      f.setAccessible(true);
      // Written before the menu walk, as a static on GameUtil.
      f.setInt(null, level);
      // Text 3 is New game.
      Emu.choose(3);
      Emu.choose(modeText);
      Emu.choose(difficultyText);
      assertTrue(Emu.waitFor(() -> GameWorld.state >= 11 && GameWorld.level != null, 20000));
   }

   // skips the intro with the right soft key and waits for play; returns the fly-in's frames
   static int skipIntro() throws Exception {
      // All three must hold before the skip key is pressed: loading finished, intro running, input
      // delay over.
      assertTrue(Emu.waitFor(() -> GameWorld.loader == null && GameWorld.state == 11 && GameWorld.inputDelay <= 0, 10000));
      Emu.key(-7);
      assertTrue(Emu.waitFor(() -> GameWorld.state == 12, 10000));
      // Counted from the start of state 12, so the result is the frames spent before play (state
      // 13).
      int start = GameWorld.frameCount;
      assertTrue(Emu.waitFor(() -> GameWorld.state == 13, 20000));
      return GameWorld.frameCount - start;
   }

   // closes the dialog boxes with the left soft key until cond holds
   static void closeBoxesUntil(Emu.Check cond) throws Exception {
      assertTrue(Emu.waitFor(() -> {
         // At most one key per poll, and only once the box takes input.
         if (GameWorld.boxVisible && GameWorld.inputDelay <= 0) {
            Emu.key(-6);
         }
         return cond.ok();
      }, 40000));
   }

   static void untilMenu(int id) throws Exception {
      closeBoxesUntil(() -> GameUtil.menuOpen && GameUtil.currentMenu == id);
   }
}
