import static org.junit.Assert.*;

import java.util.Vector;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * Survival (mode 2, level 32) and boss rush (mode 3, level 33): each runs until the ship is lost,
 * ends on its results and lists its score on the high-scores page.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class ModesTest {
   @BeforeClass
   public static void boot() throws Exception {
      Emu.toMainMenu();
   }

   // the ship is lost: results (menu 14), then the main menu and its high-scores page
   static void endAndFindScore(int modeText) throws Exception {
      // Property 0 set to 0 loses the ship; the score is read only once the results menu 14 is
      // open.
      GameWorld.player.setProperty(0, 0);
      Flow.untilMenu(14);
      int score = GameWorld.player.score;
      // In these modes the score is the kill count.
      assertEquals(GameWorld.player.kills, score);
      // From the results, -5 leads back to the main menu 0.
      Emu.key(-5);
      assertEquals(0, GameUtil.currentMenu);
      Emu.choose(8);
      assertEquals(6, GameUtil.currentMenu);
      Vector lines = (Vector)Flow.get(GameUtil.class, "bodyLines");
      // The entry is the mode's text, ": " and the score, so after the single boss in b it ends in
      // ": 1".
      assertTrue(lines.contains(GameUtil.getString(modeText) + ": " + score));
      // Back out of the high-scores page.
      Emu.key(-7);
   }

   @Test
   public void a_survivalRampsUpEndlesslyThenEndsOnItsResults() throws Exception {
      Flow.start(5, 12, 0);
      assertEquals(32, GameWorld.player.levelIndex);
      // Survival always plays stage 16, whatever kind the level would have.
      assertEquals("kind forced", 16, GameWorld.level.stage);
      assertTrue(Emu.waitFor(() -> GameWorld.state == 13, 20000));
      // every 8 kills the spawn counters rise
      GameWorld.player.kills = 16;
      assertTrue(Emu.waitFor(() -> ((Integer)Flow.get(GameWorld.level, "tickCount")).intValue() == 2, 3000));
      assertEquals(3, ((int[])Flow.get(GameWorld.level, "levelCounters"))[0]);
      assertFalse(GameWorld.level.complete);
      // from 420 kills on, the counters of all 14 unit types rise, and the game goes on
      GameWorld.player.kills = 424;
      assertTrue(Emu.waitFor(() -> ((Integer)Flow.get(GameWorld.level, "tickCount")).intValue() > 3, 3000));
      assertTrue(((int[])Flow.get(GameWorld.level, "levelCounters"))[13] > 0);
      endAndFindScore(5);
   }

   @Test
   public void b_bossRushRotatesTheBossesThenEndsOnItsResults() throws Exception {
      Flow.start(6, 12, 0);
      assertEquals(33, GameWorld.player.levelIndex);
      assertEquals(15, GameWorld.level.stage);
      assertTrue(Emu.waitFor(() -> GameWorld.state == 13 && GameWorld.enemy.engaged, 20000));
      Enemy first = GameWorld.enemy;
      // The rotation starts with the first entry of Enemy.enemies.
      assertSame(Enemy.enemies[0], first);
      // the first boss is shot down: the damaged ship is restored and the next boss comes
      Vector parts = (Vector)Flow.get(first, "parts");
      for (int i = 0; i < parts.size(); ++i) {
         ((Turret)parts.elementAt(i)).hp = 0;
      }
      // Damaging the ship first makes the restore to 100% observable.
      GameWorld.player.setProperty(0, 40);
      assertTrue(Emu.waitFor(() -> GameWorld.enemy != first && GameWorld.enemy.engaged, 20000));
      assertSame(Enemy.enemies[1], GameWorld.enemy);
      assertEquals(100, GameWorld.player.healthPercent());
      assertEquals(1, GameWorld.player.kills);
      endAndFindScore(6);
   }

   @Test
   public void c_aBossShotDownDuringAVolleyFiresAgainWhenTheRotationBringsItBack() throws Exception {
      Flow.start(6, 12, 0);
      assertTrue(Emu.waitFor(() -> GameWorld.state == 13 && GameWorld.enemy.engaged, 20000));
      Enemy first = GameWorld.enemy;
      // a volley or radial burst holds its fire back (cooldown near the maximum); the ship takes no
      // damage meanwhile, since a lost ship stops the boss
      GameUtil.debugMode = true;
      // Volleys come only now and then, hence the 90 s wait.
      assertTrue(Emu.waitFor(() -> (Integer)Flow.get(first, "cooldown") > 1000000, 90000));
      Vector parts = (Vector)Flow.get(first, "parts");
      for (int i = 0; i < parts.size(); ++i) {
         ((Turret)parts.elementAt(i)).hp = 0;
      }
      assertTrue(Emu.waitFor(() -> GameWorld.enemy != first, 20000));
      // what the rotation does to it when it comes round again
      first.reset();
      // At 0 or below the boss fires again; a held-back cooldown would keep it silent.
      assertTrue((Integer)Flow.get(first, "cooldown") <= 0);
   }
}
