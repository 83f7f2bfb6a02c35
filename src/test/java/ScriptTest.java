import static org.junit.Assert.*;

import java.util.Vector;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * Level 0's intro, script 0: title card, fly-by, dialogs on both sides, tutorial steps with their
 * key-hint markers, then the fly-in to play. Ordered: a skips it, b plays it through.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class ScriptTest {
   @BeforeClass
   public static void boot() throws Exception {
      Emu.toMainMenu();
   }

   static int hintKeys() throws Exception {
      // hintKeys is a private static of RaceHud.
      return ((Integer)Flow.get(RaceHud.class, "hintKeys")).intValue();
   }

   static Vector scripts() throws Exception {
      return (Vector)Flow.get(ScriptRunner.class, "sequences");
   }

   @Test
   public void a_skippingTheIntroInADialogGivesThePlayerControl() throws Exception {
      Flow.start(36, 12, 0);
      assertTrue(Emu.waitFor(() -> GameWorld.boxVisible, 30000));
      // Back (-7) during a dialog skips the intro.
      Emu.key(-7);
      assertTrue(Emu.waitFor(() -> GameWorld.state == 13, 20000));
      Player p = GameWorld.player;
      assertFalse("the dialog went with the scene", GameWorld.boxVisible);
      // After a skip, script events are off.
      assertFalse(p.eventsEnabled);
      assertTrue("every control after the fly-in", p.hasControl(-1));
      int x = p.posX;
      Emu.key(-3);
      assertTrue(p.posX < x);
   }

   @Test
   public void b_theIntroRunsItsScriptToTheEnd() throws Exception {
      // quit through the pause menu, then a new game plays the intro
      Emu.key(-7);
      // Choice 21 on the pause menu quits the game.
      Emu.choose(21);
      Flow.start(36, 12, 0);
      assertTrue("title card", Emu.waitFor(() -> ((Integer)Flow.get(GameWorld.level, "phase")).intValue() == 2, 5000));
      // the fly-by leaves the screen, then the left dialog and the right one
      assertTrue(Emu.waitFor(() -> GameWorld.boxVisible, 40000));
      // The left dialog uses portrait 236 on side 0, the right one 238 on side 1.
      assertEquals(236, GameWorld.boxPortrait);
      assertEquals(0, GameWorld.boxSide);
      Emu.key(-6);
      assertTrue(Emu.waitFor(() -> GameWorld.boxVisible, 5000));
      assertEquals(238, GameWorld.boxPortrait);
      assertEquals(1, GameWorld.boxSide);
      Emu.key(-6);
      // op 99 waits for a move with the marker on the move keys (op 36) and a banner (op 39)
      assertTrue(Emu.waitFor(() -> GameWorld.player.eventsEnabled, 5000));
      Emu.frames(20);
      // State 11 holds while the script waits for a key.
      assertEquals(11, GameWorld.state);
      assertEquals(1, hintKeys());
      assertNotNull(GameWorld.messageLines);
      Emu.key(-3);
      Emu.frames(3);
      assertEquals("marker off (op 36 0,0)", 0, hintKeys());
      assertEquals(11, GameWorld.state);
      // the next step waits for fire, then the script ends and the fly-in starts
      GameUtil.canvas.keyPressed(-5);
      assertTrue(Emu.waitFor(() -> GameWorld.state == 12, 5000));
      GameUtil.canvas.keyReleased(-5);
      // Once the script ends, no sequences are left.
      assertTrue(scripts().isEmpty());
      assertFalse(GameWorld.player.eventsEnabled);
      assertTrue(Emu.waitFor(() -> GameWorld.state == 13, 10000));
   }
}
