/*
 * Boots to the main menu, starts a story game on level 1 through the hidden level choice, skips
 * the intro and finds a behaviour-1 map object. It then calls that object's private startAttack
 * ten times by reflection and records the lowest and highest delayTimer it sets.
 */
import static org.junit.Assert.*;

import java.lang.reflect.Method;

import org.junit.Test;

/**
 * Level 1's ground objects: the launcher (behaviour 1) starts its waves back to back, each with a
 * pause drawn between its type's fields 10 and 11.
 */
public class GroundTest {
   @Test
   public void aLauncherVariesThePauseBetweenItsWaves() throws Exception {
      Emu.toMainMenu();
      Flow.start(36, 12, 1);
      Flow.skipIntro();
      MapObject launcher = null;
      // Every sprite is scanned, and when several match, the last one found is the one tested.
      for (int i = 0; i < GameWorld.sprites.size(); ++i) {
         Object s = GameWorld.sprites.elementAt(i);
         if (s instanceof MapObject && (Integer)Flow.get(s, "behaviorType") == 1) {
            launcher = (MapObject)s;
         }
      }
      assertNotNull(launcher);
      GameUtil.debugMode = true;
      GameWorld.player.posX = launcher.posX;
      GameWorld.player.posY = launcher.posY;
      Method start = MapObject.class.getDeclaredMethod("startAttack");
      start.setAccessible(true);
      int low = Integer.MAX_VALUE;
      int high = Integer.MIN_VALUE;
      for (int i = 0; i < 10; ++i) {
         start.invoke(launcher);
         int delay = (Integer)Flow.get(launcher, "delayTimer");
         low = Math.min(low, delay);
         high = Math.max(high, delay);
      }
      assertTrue("pauses from " + low + " to " + high, high - low > 500);
   }
}
