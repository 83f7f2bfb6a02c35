/*
 * Starts the device in landscape at 320 by 240; the game pauses on a warning whose first line is
 * text 167, and the fire key then ends the MIDlet.
 */
import static org.junit.Assert.*;

import org.junit.Test;

public class LandscapeTest {
   @Test
   public void landscapeStartShowsTheWarningAndAKeyExits() throws Exception {
      Emu.start(320, 240);
      assertTrue(Emu.waitFor(() -> GameWorld.warningLines != null && GameWorld.paused, 10000));
      assertTrue(GameWorld.unsupportedScreen);
      assertEquals(GameUtil.getString(167), GameWorld.warningLines.elementAt(0));
      GameUtil.canvas.keyPressed(-5);
      assertTrue(Emu.ended());
   }
}
