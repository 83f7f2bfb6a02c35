/*
 * Runs in name order against one MIDlet booted once to the main menu, so each test leaves the
 * menus where the next one expects them. The tests cover going back through the menu stack, a
 * stored option, the scores page, taps and soft-key areas, the hidden menu and help scrolling.
 * Exit comes last because it ends the MIDlet.
 */
import static org.junit.Assert.*;

import java.util.Vector;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MenuTest {
   @BeforeClass
   public static void boot() throws Exception {
      Emu.toMainMenu();
   }

   // the y of item i's middle in a list menu
   static int itemY(int i) {
      // A list menu fits seven rows into its content height; with a content height of 280, each
      // row is 40 high and item 1's middle lies at scrollY plus 60.
      int itemHeight = GameUtil.contentHeight / 7;
      return GameUtil.scrollY + i * itemHeight + itemHeight / 2;
   }

   @Test
   public void a_backReturnsThroughTheStack() throws Exception {
      Emu.choose(7);
      assertEquals(3, GameUtil.currentMenu);
      Emu.key(-2);
      // Back from the second item of menu 3 returns to the main menu with item 7 still selected
      // and the menu stack empty.
      Emu.key(-7);
      assertEquals(0, GameUtil.currentMenu);
      assertEquals(GameUtil.getString(7), Emu.label());
      assertTrue(GameUtil.menuStack.isEmpty());
      // the main menu has nothing to go back to
      Emu.key(-7);
      assertEquals(0, GameUtil.currentMenu);
      assertTrue(GameUtil.menuOpen);
   }

   @Test
   public void b_anOptionIsKeptAcrossARestart() throws Exception {
      Emu.choose(7);
      Emu.key(-2);
      Emu.key(-5);
      assertFalse(GameUtil.isOptionOn(1));
      Emu.key(-7);
      // what the next start does before the menus open
      GameUtil.options[1] = true;
      GameUtil.loadAllData();
      assertFalse(GameUtil.isOptionOn(1));
      assertFalse("sound was answered no", GameUtil.isOptionOn(0));
   }

   @Test
   public void c_scoresAreSavedAndShown() throws Exception {
      GameWorld.gameMode = 2;
      GameWorld.player = Player.create();
      GameWorld.player.score = 1234;
      GameWorld.recordScore();
      // Zeroing the best score before the reload means the 1234 shown on the page must come from
      // storage.
      GameWorld.bestSurvivalScore = 0;
      GameUtil.loadAllData();
      Emu.choose(8);
      assertEquals(6, GameUtil.currentMenu);
      java.lang.reflect.Field f = GameUtil.class.getDeclaredField("bodyLines");
      f.setAccessible(true);
      assertTrue(((Vector)f.get(null)).contains(GameUtil.getString(5) + ": 1234"));
      // The fire key on this page clears the records, so the best score stays 0 even after a
      // reload.
      Emu.key(-5);
      assertEquals(0, GameWorld.bestSurvivalScore);
      GameUtil.loadAllData();
      assertEquals(0, GameWorld.bestSurvivalScore);
      Emu.key(-7);
   }

   @Test
   public void d_tapsSelectAndChooseAndTheSoftKeyAreasAct() throws Exception {
      assertEquals(0, GameUtil.currentMenu);
      Emu.tap(120, itemY(1));
      assertEquals(3, GameUtil.currentMenu);
      // the right soft-key area is Back
      Emu.tap(GameWorld.width - 5, GameWorld.height - 5);
      assertEquals(0, GameUtil.currentMenu);
      Emu.tap(5, GameWorld.height - 5);
      assertEquals("the left soft key chooses the selected item", 3, GameUtil.currentMenu);
      Emu.key(-7);
   }

   @Test
   public void e_tenTapsInTheCornerOpenTheHiddenMenu() throws Exception {
      // Ten taps at the top-left corner open the hidden menu 52, and its first item toggles debug
      // mode.
      for (int i = 0; i < 10; ++i) {
         Emu.tap(5, 5);
      }
      assertEquals(52, GameUtil.currentMenu);
      boolean debug = GameUtil.debugMode;
      Emu.key(-5);
      assertEquals(!debug, GameUtil.debugMode);
      Emu.key(-7);
      assertEquals(0, GameUtil.currentMenu);
   }

   @Test
   public void f_helpScrollsByDragAndKeys() throws Exception {
      Emu.choose(9);
      assertEquals(9, GameUtil.currentMenu);
      int top = GameUtil.scrollY;
      Emu.key(-2);
      assertTrue(GameUtil.scrollY < top);
      Emu.key(-1);
      assertEquals(top, GameUtil.scrollY);
      GameUtil.canvas.pointerPressed(120, 200);
      Emu.frames(2);
      GameUtil.canvas.pointerDragged(120, 150);
      Emu.frames(2);
      GameUtil.canvas.pointerReleased(120, 150);
      Emu.frames(2);
      // A 50-pixel drag upward lowers scrollY by exactly 50.
      assertEquals(top - 50, GameUtil.scrollY);
      Emu.key(-7);
   }

   @Test
   public void g_exitEndsTheMidlet() throws Exception {
      Emu.choose(11);
      assertTrue(Emu.waitFor(Emu::ended, 5000));
   }
}
