import static org.junit.Assert.*;

import java.util.Vector;

import org.junit.Test;

/**
 * Level 2: the fortress (boss record 0: core and two wings) with its intro (script 6) and row-1
 * scene (script 7), the shield phase, and the win.
 */
public class BossTest {
   static Enemy boss;

   /**
    * Reads a private field by reflection; the field must hold an Integer or the cast throws.
    */
   static int intField(Object o, String name) throws Exception {
      return ((Integer)Flow.get(o, name)).intValue();
   }

   static Turret part(int i) throws Exception {
      // Index 0 is the core; 1 and 2 are the wings.
      return (Turret)((Vector)Flow.get(boss, "parts")).elementAt(i);
   }

   // fires with the ship kept under the boss until cond holds
   static void shootUntil(Emu.Check cond, long ms) throws Exception {
      GameUtil.canvas.keyPressed(-5);
      assertTrue(Emu.waitFor(() -> {
         // Set again on every poll so the ship stays lined up as the boss moves.
         GameWorld.player.posX = boss.posX;
         return cond.ok();
      }, ms));
      GameUtil.canvas.keyReleased(-5);
   }

   @Test
   public void theFortressFightsLosesItsPartsAndDies() throws Exception {
      Emu.toMainMenu();
      Flow.start(36, 12, 2);
      // the intro's letterbox (op 3) is in when the camera moves to the boss (op 5)
      assertTrue(Emu.waitFor(() -> GameWorld.cameraTarget != null && GameWorld.cameraTarget == GameWorld.enemy, 30000));
      assertEquals(GameUtil.data[2855], intField(GameWorld.level, "barHeight"));
      Flow.closeBoxesUntil(() -> GameWorld.state == 13);
      boss = GameWorld.enemy;
      GameUtil.debugMode = true;
      assertEquals(0, intField(GameWorld.level, "barHeight"));
      // the barrage (behaviour 4) pauses after its fan (state 103), then leaves down (state 4)
      assertTrue(Emu.waitFor(() -> intField(boss, "behavior") == 4 && intField(boss, "stateIndex") == 103, 180000));
      // First waits for the pair to change, then asserts the new pair, so 103 must lead straight
      // to state 4 of the same behaviour.
      assertTrue(Emu.waitFor(() -> intField(boss, "behavior") != 4 || intField(boss, "stateIndex") != 103, 10000));
      assertEquals(4, intField(boss, "behavior"));
      assertEquals(4, intField(boss, "stateIndex"));
      // among its actions (fan, homing missile), the radial burst fires two rings of 15
      assertTrue(Emu.waitFor(() -> intField(boss, "actionId") == 9, 180000));
      // A set, so a projectile seen on many polls counts once: two rings of 15 make 30.
      java.util.HashSet burst = new java.util.HashSet();
      assertTrue(Emu.waitFor(() -> {
         // Vector.toArray copies under the vector's lock, so the game thread may change sprites
         // while this scans.
         Object[] all = GameWorld.sprites.toArray();
         for (int i = 0; i < all.length; ++i) {
            if (all[i] instanceof Actor && ((Actor)all[i]).typeId == GameWorld.levelConfig[18]) {
               burst.add(all[i]);
            }
         }
         return intField(boss, "actionId") != 9;
      }, 10000));
      assertEquals(30, burst.size());
      // without its wings the fortress is at half: row 1 and its scene (state 14, banner 72)
      part(1).hp = part(2).hp = 1;
      shootUntil(() -> GameWorld.state == 14, 90000);
      assertTrue(Emu.waitFor(() -> GameWorld.messageTextId == 72 && GameWorld.state == 14, 5000));
      assertNotNull(Flow.get(boss, "shield"));
      assertTrue(Emu.waitFor(() -> GameWorld.state == 13, 10000));
      // the core falls once the wings are gone; then the boss hides behind its shield generator
      part(0).hp = 1;
      shootUntil(() -> intField(boss, "behavior") == 6 && intField(boss, "stateIndex") == 0, 90000);
      MapObject shield = (MapObject)Flow.get(boss, "shield");
      assertTrue(shield.present);
      // (height << 10) / 32 equals height * 32: with height 320 the bound is cameraY + 10240.
      assertTrue("placed above the view", shield.posY > GameWorld.cameraY + (GameWorld.height << 10) / 32);
      // two strikes ('7') on the generator destroy it
      assertTrue(Emu.waitFor(() -> {
         // Strikes only while the generator is on screen; otherwise the poll only checks its
         // health.
         if (shield.isOnScreen()) {
            GameWorld.player.posX = shield.posX;
            GameWorld.player.posY = shield.posY;
            Emu.key(55);
         }
         return shield.health <= 0;
      }, 40000));
      // it scrolls away, the boss comes back with its parts partly mended and dies
      assertTrue(Emu.waitFor(() -> intField(boss, "behavior") != 6, 40000));
      assertEquals(0, boss.getAlivePercent());
      // Back to 1 hit point each, so the mended parts fall quickly.
      part(0).hp = part(1).hp = part(2).hp = 1;
      shootUntil(() -> !boss.engaged, 90000);
      assertTrue(Emu.waitFor(() -> GameWorld.state == 15, 5000));
      Flow.untilMenu(14);
   }
}
