/*
 * Launches at 240 by 320 and checks boot order: the loader thread in state 6, the sound question
 * at full progress, fire turning sound on, then the main menu in state 4.
 */
import static org.junit.Assert.*;

import org.junit.Test;

public class StartTest {
   @Test
   public void launchShowsTheLoaderThenTheSoundQuestionThenTheMainMenu() throws Exception {
      Emu.start(240, 320);
      // the boot load runs in state 6 on its own thread
      assertTrue(Emu.waitFor(() -> GameWorld.state == 6 && GameWorld.loader != null && GameWorld.loader.isAlive(), 5000));
      assertTrue(Emu.waitFor(() -> GameUtil.currentMenu == 5 && GameUtil.menuOpen, 10000));
      assertEquals(100, Loader.progress);
      // The result is not asserted; this only waits for the loader reference to clear before
      // answering.
      Emu.waitFor(() -> GameWorld.loader == null, 10000);
      Emu.key(-5);
      assertTrue("sound on", GameUtil.isOptionOn(0));
      assertEquals(2, GameWorld.state);
      assertTrue(Emu.waitFor(() -> GameWorld.state == 4 && GameUtil.menuOpen, 15000));
      assertEquals(0, GameUtil.currentMenu);
   }
}
