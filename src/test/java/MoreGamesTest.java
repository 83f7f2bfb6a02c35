import static org.junit.Assert.*;

import java.lang.reflect.Field;
import javax.microedition.lcdui.Image;

import org.junit.Test;

public class MoreGamesTest {
   // the page shown; painted off screen first, since a throw in the frame's own paint only prints
   private static int page() throws Exception {
      GameWorld.moreGamesPanel.paint(Image.createImage(GameWorld.width, GameWorld.height).getGraphics());
      // selectedIndex is private, so it is read by reflection.
      Field f = MoreGamesPanel.class.getDeclaredField("selectedIndex");
      f.setAccessible(true);
      return f.getInt(GameWorld.moreGamesPanel);
   }

   @Test
   public void mainMenuOpensThePanelWhichPagesBothWaysAndBackReturns() throws Exception {
      Emu.toMainMenu();
      Emu.choose(99);
      // Choice 99 opens the panel as state 5 with the menu closed.
      assertEquals(5, GameWorld.state);
      assertFalse(GameUtil.menuOpen);
      assertEquals(0, page());
      Emu.key(-4);
      assertEquals(1, page());
      Emu.frames(3); // a second press of the same key within 250 ms is a double press
      Emu.key(-4);
      // With two pages, right from page 1 wraps to 0.
      assertEquals("right wraps", 0, page());
      Emu.key(-3);
      assertEquals("left wraps", 1, page());
      // Back (-7) reopens the main menu 0.
      Emu.key(-7);
      assertTrue(GameUtil.menuOpen);
      assertEquals(0, GameUtil.currentMenu);
   }
}
