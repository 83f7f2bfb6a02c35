import static org.junit.Assert.*;

import java.util.Arrays;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * The end of a story level: results, shop, next level and its autosave, retry, continue, the
 * scene-only levels 3 and 4, and the hard game over. Ordered: the tests share one running game.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class LevelEndTest {
   @BeforeClass
   public static void boot() throws Exception {
      Emu.toMainMenu();
   }

   // slot 2 as saveProgress writes it: stage, level, score, weapon, unlocks, difficulty, upgrades
   static int[] save() throws Exception {
      // Reads slot 2 in the order saveProgress writes it: six ints, then the upgrade array.
      GameUtil.beginLoad(2);
      int[] head = new int[6];
      for (int i = 0; i < 6; ++i) {
         head[i] = GameUtil.loadIn.readInt();
      }
      int[] upgrades = GameUtil.readIntArray();
      // copyOf pads with zeros from index 6, which the upgrades then fill.
      int[] all = Arrays.copyOf(head, 6 + upgrades.length);
      System.arraycopy(upgrades, 0, all, 6, upgrades.length);
      return all;
   }

   static boolean mainMenuOffers(int textId) throws Exception {
      int[] items = (int[])Flow.get(GameUtil.class, "items");
      // \b keeps id 3 from matching 13 or 30.
      return GameUtil.currentMenu == 0 && Arrays.toString(items).matches(".*\\b" + textId + "\\b.*");
   }

   // the pause menu's Main menu
   static void quit() throws Exception {
      // In play (state 13) a running input delay does not block the pause key.
      assertTrue(Emu.waitFor(() -> GameWorld.loader == null && (GameWorld.inputDelay <= 0 || GameWorld.state == 13), 3000));
      Emu.key(-7);
      // Menu 4 is the pause menu.
      assertEquals(4, GameUtil.currentMenu);
      Emu.choose(21);
      assertTrue(mainMenuOffers(3));
   }

   @Test
   public void a_winningShowsResultsThenTheShopThenTheNextLevelIsSaved() throws Exception {
      Flow.start(36, 12, 0);
      Flow.skipIntro();
      Player p = GameWorld.player;
      // the win's gift (script 2, op 40) draws among upgrades 5, 3, 0, 1 below their maximum
      p.upgradeLevels[5] = Player.upgradeTable[5][3];
      p.upgradeLevels[3] = Player.upgradeTable[3][3];
      p.upgradeLevels[0] = Player.upgradeTable[0][3];
      p.kills = 10;
      Flow.untilMenu(14);
      // Score equal to kills (10) shows the kills were added exactly once.
      assertEquals("kills banked once", p.kills, p.score);
      assertEquals(1, p.upgradeLevels[1]);
      Emu.key(-5);
      assertEquals(15, GameUtil.currentMenu);
      // Efficiency opens at the second stage; one purchase per won level: Fire power, not Shots
      int[] before = p.upgradeLevels.clone();
      Emu.key(-2);
      Emu.key(-2);
      Emu.key(-5);
      // Efficiency is not open on this stage, so choosing it leaves upgrade 4 unchanged.
      assertEquals(before[4], p.upgradeLevels[4]);
      Emu.key(-1);
      Emu.key(-1);
      Emu.key(-4);
      Emu.key(-5);
      assertEquals(before[1] + 1, p.upgradeLevels[1]);
      // The shop locks for a while after a purchase.
      assertTrue(Emu.waitFor(() -> !GameWorld.menuLocked, 3000));
      Emu.key(-2);
      Emu.key(-5);
      // The second purchase in the same won level is refused.
      assertEquals(before[3], p.upgradeLevels[3]);
      // the last cell goes on to level 1 and saves
      Emu.key(-2);
      Emu.key(-2);
      assertEquals(7, GameUtil.selectedItem);
      Emu.key(-5);
      // Level 1 runs as stage 5.
      assertTrue(Emu.waitFor(() -> GameWorld.state == 11 && GameWorld.level.stage == 5, 20000));
      // The same Player object carries on into the next level.
      assertSame(p, GameWorld.player);
      assertEquals(1, p.levelIndex);
      int[] saved = save();
      assertEquals(1, saved[1]);
      assertEquals(p.score, saved[2]);
      assertEquals(Arrays.toString(p.upgradeLevels), Arrays.toString(Arrays.copyOfRange(saved, 6, saved.length)));
   }

   @Test
   public void b_losingOffersRetryWhichReplaysTheLevel() throws Exception {
      Flow.skipIntro();
      Level lost = GameWorld.level;
      // Health 0 ends the level with the retry menu (16).
      GameWorld.player.setProperty(0, 0);
      Flow.untilMenu(16);
      Emu.key(-5);
      assertTrue(Emu.waitFor(() -> GameWorld.state == 11 && GameWorld.level != lost, 20000));
      assertEquals(5, GameWorld.level.stage);
      // The retry restores full health.
      assertEquals(100, GameWorld.player.healthPercent());
   }

   @Test
   public void c_quittingThenContinueResumesTheSavedLevel() throws Exception {
      // Read before the upgrade, so matching the save afterwards proves the upgrade was dropped.
      int[] saved = save();
      // progress after the save is not kept
      GameWorld.player.tryUpgrade(2);
      Flow.skipIntro();
      quit();
      assertTrue(mainMenuOffers(4));
      Emu.choose(4);
      assertTrue(Emu.waitFor(() -> GameWorld.state == 11, 20000));
      Player p = GameWorld.player;
      assertEquals(1, p.levelIndex);
      assertEquals(saved[2], p.score);
      assertEquals(Arrays.toString(Arrays.copyOfRange(saved, 6, saved.length)), Arrays.toString(p.upgradeLevels));
      assertEquals(5, GameWorld.level.stage);
   }

   @Test
   public void d_sceneLevelsCommitThemselvesAndTheEndLeavesByThePauseMenu() throws Exception {
      Flow.skipIntro();
      quit();
      // Level 3 is stage 11 and level 4 is stage 13.
      Flow.start(36, 13, 3);
      assertEquals(11, GameWorld.level.stage);
      // the interlude's dialog closes and the level commits itself: level 4 is saved and loads
      Flow.closeBoxesUntil(() -> GameWorld.level.stage == 13 && GameWorld.state == 11);
      assertEquals(4, save()[1]);
      // the ending's dialog is up: the right soft key opens the pause menu, not a skip
      assertTrue(Emu.waitFor(() -> GameWorld.boxVisible, 20000));
      quit();
      Emu.choose(4);
      assertTrue(Emu.waitFor(() -> GameWorld.state == 11, 20000));
      assertEquals(13, GameWorld.level.stage);
      assertFalse("no dialog left from before", GameWorld.boxVisible);
   }

   @Test
   public void e_aHardGameOverWipesTheSave() throws Exception {
      assertTrue(Emu.waitFor(() -> GameWorld.boxVisible, 20000));
      quit();
      // Difficulty text 14 is the one whose game over wipes the save.
      Flow.start(36, 14, 0);
      Flow.skipIntro();
      GameWorld.player.setProperty(0, 0);
      Flow.untilMenu(17);
      // Slot 2 is already gone while the game-over menu is shown, before any key.
      assertFalse(GameWorld.hasSave(2));
      Emu.key(-5);
      assertTrue(mainMenuOffers(3));
      // Without a save, Continue (text 4) is no longer offered.
      assertFalse(mainMenuOffers(4));
   }
}
