import static org.junit.Assert.*;

import org.junit.Before;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * Story level 0 from the main menu: one game on Easy (a-k), then one on Hard (l, m). Ordered:
 * the tests share the running game.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class PlayTest {
   /**
    * The player shared by the ordered tests; null until a's game starts, so the frame check is
    * skipped then.
    */
   static Player p;

   // an exception on the game's thread stops the frames: the rest then fails at once
   @Before
   public void frames() throws Exception {
      final int frame = GameWorld.frameCount;
      assertTrue(p == null || Emu.waitFor(() -> GameWorld.frameCount > frame, 3000));
   }

   // New game -> Story -> difficulty, skip the intro, wait for play; returns the fly-in's frames
   static int play(int difficultyText) throws Exception {
      // Difficulty text 12 gives difficulty 0 (Easy) and 14 gives 2 (Hard), as a and l check.
      Flow.start(36, difficultyText, 0);
      int flyIn = Flow.skipIntro();
      p = GameWorld.player;
      return flyIn;
   }

   // two presses well within 250 ms
   static void twice(int key) throws Exception {
      GameUtil.canvas.keyPressed(key);
      GameUtil.canvas.keyReleased(key);
      GameUtil.canvas.keyPressed(key);
      GameUtil.canvas.keyReleased(key);
      // Two frames let the game handle both presses before the caller looks.
      Emu.frames(2);
   }

   // a cheat is typed on the pause screen that '0' opens; '0' closes it
   static void cheat(String digits) throws Exception {
      Emu.key('0');
      for (int i = 0; i < digits.length(); ++i) {
         Emu.key(digits.charAt(i));
      }
      Emu.key('0');
   }

   static int count(int actorType) {
      int n = 0;
      for (int i = 0; i < GameWorld.sprites.size(); ++i) {
         Object s = GameWorld.sprites.elementAt(i);
         // Only active actors of the given type are counted.
         n += s instanceof Actor && ((Actor)s).active && ((Actor)s).typeId == actorType ? 1 : 0;
      }
      return n;
   }

   // a live enemy on screen, at least px above the ship
   static Effect enemy(int px) throws Exception {
      final Effect[] found = new Effect[1];
      assertTrue(Emu.waitFor(() -> {
         for (int i = 0; i < GameWorld.sprites.size(); ++i) {
            Object s = GameWorld.sprites.elementAt(i);
            // Pixels become world units as px << 10 / 32, so 150 px is 4800. posY grows upward, so
            // a positive gap means above the ship. hitCount 0 means the enemy is already down.
            if (s instanceof Effect && ((Effect)s).hitCount > 0 && ((Effect)s).isOnScreen() && ((Effect)s).posY - p.posY > (px << 10) / 32) {
               found[0] = (Effect)s;
               return true;
            }
         }
         return false;
      }, 25000)); // a time stop (a pickup) holds new enemies back for 20 s
      return found[0];
   }

   // holds fire with the ship kept under an enemy until it is down (a dead one has no contact
   // damage); one that leaves the view or comes down to the ship first is given up
   static Effect shootDown() throws Exception {
      // Up to 8 enemies are tried before giving up.
      for (int tries = 0; tries < 8; ++tries) {
         Effect e = enemy(150);
         GameUtil.canvas.keyPressed(-5);
         Emu.waitFor(() -> {
            // The ship is moved under the enemy on every frame of the wait.
            p.posX = e.posX;
            return !e.active || e.hitCount == 0;
         }, 10000);
         GameUtil.canvas.keyReleased(-5);
         // Only a kill still at least 40 px (1280 units) above the ship counts, not one that
         // reached the ship.
         if (e.hitCount == 0 && e.posY - p.posY > (40 << 10) / 32) {
            return e;
         }
      }
      throw new AssertionError("no enemy shot down");
   }

   static int shots() {
      // The shot's actor type is field 101 of the ship's unit type plus upgrade level 3.
      return count(Effect.getField(p.unitType, 101) + p.upgradeLevels[3]);
   }

   @Test
   public void a_newGameReachesPlayAfterAShortFlyIn() throws Exception {
      Emu.toMainMenu();
      int flyIn = play(12);
      assertEquals(1, GameWorld.gameMode);
      assertEquals(0, GameWorld.difficulty);
      assertEquals(0, p.levelIndex);
      // the ship starts just below the view of the new level, not below the last camera
      assertTrue("fly-in frames " + flyIn, flyIn < 80);
   }

   @Test
   public void b_cheatsTypedOnThePauseScreenApply() throws Exception {
      // This code turns on debug mode, which makes damage have no effect.
      cheat("4636633");
      assertTrue(GameUtil.debugMode);
      int hp = p.healthPercent();
      p.applyDamage(50);
      assertEquals(hp, p.healthPercent());
      int score = p.score;
      // This code adds 999999 to the score and leaves the game unpaused.
      cheat("545563");
      assertEquals(score + 999999, p.score);
      assertFalse(GameWorld.paused);
   }

   @Test
   public void c_keysMoveFireAndStrike() throws Exception {
      int x = p.posX;
      Emu.key(-3);
      assertTrue("left", p.posX < x);
      x = p.posX;
      Emu.key('6');
      assertTrue("right", p.posX > x);
      int y = p.posY;
      Emu.key(-1);
      assertTrue("up: y grows upward", p.posY > y);
      y = p.posY;
      Emu.key(-2);
      assertTrue("down", p.posY < y);
      int shots = shots();
      GameUtil.canvas.keyPressed(-5);
      assertTrue("shots", Emu.waitFor(() -> shots() > shots, 2000));
      assertTrue("heat", p.heatPercent() > 0);
      GameUtil.canvas.keyReleased(-5);
      // levelConfig[3] is the strike's actor type; '7' adds exactly one.
      int strikes = count(GameWorld.levelConfig[3]);
      Emu.key('7');
      assertEquals(strikes + 1, count(GameWorld.levelConfig[3]));
      // with the camera held at the map's right end, as a scene's op 5 holds it, the ship stops at
      // the left edge of the view
      Sprite mark = new Sprite();
      // mapWidth << 10 places the mark at the map's right end.
      mark.posX = GameWorld.level.mapWidth << 10;
      GameWorld.setCameraTarget(mark, true);
      GameUtil.canvas.keyPressed(-3);
      Emu.frames(40);
      GameUtil.canvas.keyReleased(-3);
      assertTrue(GameWorld.cameraX > 0);
      // The ship keeps at least half of data[94] pixels, in world units, from the view's left
      // edge.
      assertTrue("on screen", p.posX - GameWorld.cameraX >= (GameUtil.data[94] >> 1 << 10) / 32);
      GameWorld.setCameraTarget(null, false);
      // Put the ship back where it was.
      p.posX = x;
   }

   @Test
   public void d_aDoublePressDashesRamsAndLoopsToTheEnd() throws Exception {
      int x = p.posX;
      twice(-3);
      assertTrue(p.isManeuvering());
      assertTrue(Emu.waitFor(() -> !p.isManeuvering(), 3000));
      // A dash must cover more than three single steps.
      assertTrue("a dash goes further than a step", x - p.posX > 3 * p.moveStep());
      int scroll = GameWorld.level.targetScroll;
      twice(-1);
      // The ram raises targetScroll by 40 while it runs.
      assertEquals(scroll + 40, GameWorld.level.targetScroll);
      // the ram plays its animation twice; the loop has three phases
      assertTrue(Emu.waitFor(() -> !p.isManeuvering(), 3000));
      assertEquals(scroll, GameWorld.level.targetScroll);
      twice(-2);
      // The ship is hidden while it loops.
      assertFalse(p.visible);
      assertTrue(Emu.waitFor(() -> !p.isManeuvering(), 3000));
      assertTrue(p.visible);
      // the ram took the ship up the view: back down to the lowest line
      GameUtil.canvas.keyPressed(-2);
      Emu.frames(60);
      GameUtil.canvas.keyReleased(-2);
   }

   @Test
   public void e_thePadSteersAndALiftFires() throws Exception {
      int w = GameWorld.width;
      int h = GameWorld.height;
      int x = p.posX;
      // A touch 40 px left of centre and 35 px above the bottom steers left without firing;
      // lifting it fires a burst.
      GameUtil.canvas.pointerPressed(w / 2 - 40, h - 35);
      Emu.frames(4);
      assertTrue(p.posX < x);
      assertFalse(p.isFiring());
      GameUtil.canvas.pointerReleased(w / 2 - 40, h - 35);
      assertTrue("a burst", Emu.waitFor(() -> p.isFiring(), 2000));
      int y = p.posY;
      // above the dead zone, nearer the centre column than the pad's height: up
      GameUtil.canvas.pointerPressed(w / 2 + 10, h - 66);
      Emu.frames(4);
      assertTrue(p.posY > y);
      GameUtil.canvas.pointerReleased(w / 2 + 10, h - 66);
      // Let the release be handled before the next test.
      Emu.frames(3);
   }

   @Test
   public void f_pauseStopsTheUpdatesAndResumeRestartsThem() throws Exception {
      // scrollPos is private; its change shows whether the map moves.
      java.lang.reflect.Field scroll = Level.class.getDeclaredField("scrollPos");
      scroll.setAccessible(true);
      Emu.key('0');
      assertTrue(GameWorld.paused);
      int y = scroll.getInt(GameWorld.level);
      Emu.frames(5);
      assertEquals("the map stands still", y, scroll.getInt(GameWorld.level));
      // A tap resumes the game.
      Emu.tap(120, 100);
      assertFalse(GameWorld.paused);
      assertTrue(scroll.getInt(GameWorld.level) > y);
      // Hiding the canvas pauses, as when the application goes to the background.
      GameUtil.canvas.hideNotify();
      assertTrue(GameWorld.paused);
      Emu.key('0');
      assertFalse(GameWorld.paused);
      // a frame more than 3 s after the last one: the application was suspended
      GameWorld.lastRunTime = System.currentTimeMillis() - 4000;
      Emu.frames(2);
      assertTrue(GameWorld.paused);
      Emu.key('0');
      assertFalse(GameWorld.paused);
   }

   @Test
   public void g_anEnemyShotDownDiesAndCounts() throws Exception {
      int kills = p.kills;
      shootDown();
      assertTrue(p.kills > kills);
      p.kills = 0; // level 0 ends at 10 kills, and the tests up to k need it going on
   }

   @Test
   public void h_aDroppedPickupAppliesWhenTaken() throws Exception {
      int chance = GameWorld.level.dropChance; // the drop chance
      // At 100 every kill drops a pickup.
      GameWorld.level.dropChance = 100;
      final Actor[] pickup = new Actor[1];
      // an enemy that spins out of the view drops nothing
      for (int kills = 0; kills < 3 && pickup[0] == null; ++kills) {
         shootDown();
         Emu.waitFor(() -> {
            for (int i = 0; i < GameWorld.sprites.size(); ++i) {
               Object s = GameWorld.sprites.elementAt(i);
               // until its delay ends, a shot's position is relative to the enemy that dropped it,
               // and stays so (out of view) when that enemy is gone by then
               if (s instanceof Actor && ((Actor)s).active && (((Actor)s).typeId == 20 || ((Actor)s).typeId == 21) && (Integer)Flow.get(s, "moveDelay") <= 0 && ((Actor)s).isInView()) {
                  pickup[0] = (Actor)s;
                  // out of its way as it drifts down, toward the middle of the map
                  p.posX = pickup[0].posX + (pickup[0].posX < GameWorld.level.mapWidth << 9 ? 3072 : -3072);
                  return true;
               }
            }
            return false;
         }, 3000);
      }
      assertNotNull(pickup[0]);
      GameWorld.level.dropChance = chance;
      // Reset the kills again so level 0 does not end.
      p.kills = 0;
      assertTrue("one pickup at a time", p.pickupPending);
      Emu.frames(3);
      GameWorld.messageTextId = 0; // a banner of an earlier pickup
      // a buff shows its banner (141-147)
      assertTrue(Emu.waitFor(() -> {
         p.posX = pickup[0].posX;
         p.posY = pickup[0].posY;
         return GameWorld.messageTextId >= 141 && GameWorld.messageTextId <= 147;
      }, 3000));
      // the banner comes up inside the pickup's end, a moment before it goes inactive
      assertTrue(Emu.waitFor(() -> !pickup[0].active, 1000));
   }

   @Test
   public void i_anOverheatedGunStaysLockedWhileFireIsHeld() throws Exception {
      java.lang.reflect.Field heat = Player.class.getDeclaredField("heat");
      heat.setAccessible(true);
      heat.setInt(p, 990); // near the limit of 1000, instead of ten seconds of fire
      GameUtil.canvas.keyPressed(-5);
      assertTrue(Emu.waitFor(() -> p.overheated, 3000));
      // Once overheated, the reading holds at 95.
      assertEquals("the lamp is steady", 95, p.heatPercent());
      Emu.frames(2);
      int shots = shots();
      Emu.frames(6);
      assertFalse(p.isFiring());
      // While locked, no new shots appear.
      assertTrue(shots() <= shots);
      GameUtil.canvas.keyReleased(-5);
   }

   @Test
   public void j_weaponKeysNeedWeaponsThenSwitchAndOpenMenu42() throws Exception {
      Emu.key('#');
      // Without weapons, '#' opens nothing.
      assertFalse(GameUtil.menuOpen);
      // two weapons: the open panel stacks slot 0, then slot 1 above it, and a tap picks the one
      // drawn in its row
      p.unlockWeapon(0);
      p.unlockWeapon(1);
      // Row height and the panel's top come from the data table; each tap hits the middle of a
      // row.
      int row = GameUtil.data[32 * 100 + 15];
      int top = GameWorld.height - GameUtil.data[28 * 100 + 70];
      Emu.tap(2, top - row / 2);
      assertTrue(RaceHud.panelOpen);
      Emu.tap(2, top - row - row / 2);
      assertFalse(RaceHud.panelOpen);
      assertEquals(1, p.weaponIndex);
      cheat("27833228");
      // 63 has six bits set: every weapon unlocked.
      assertEquals(63, p.unlockMask);
      int weapon = p.weaponIndex;
      Emu.key('3');
      // '3' goes to the next slot and '1' back.
      assertEquals(p.nextSlot(weapon), p.weaponIndex);
      Emu.key('1');
      assertEquals(weapon, p.weaponIndex);
      Emu.key('#');
      assertTrue(GameUtil.menuOpen);
      assertEquals(42, GameUtil.currentMenu);
      Emu.frames(3);
      // '*' closes menu 42.
      Emu.key('*');
      assertFalse(GameUtil.menuOpen);
   }

   @Test
   public void k_atZeroHpTheLevelIsLostAndMenu16Opens() throws Exception {
      // Debug mode is off again so the damage can kill.
      GameUtil.debugMode = false;
      p.applyDamage(10000);
      assertTrue(Emu.waitFor(() -> GameWorld.state == 16, 3000));
      // the retry scene's box, closed with the left soft key
      assertTrue(Emu.waitFor(() -> GameWorld.boxVisible, 5000));
      Emu.frames(10);
      Emu.key(-6);
      assertTrue(Emu.waitFor(() -> GameWorld.state == 10 && GameUtil.menuOpen, 5000));
      assertEquals(16, GameUtil.currentMenu);
      Emu.key(-7);
      // Back from menu 16 leads to state 4.
      assertEquals(4, GameWorld.state);
   }

   @Test
   public void l_hardRaisesEnemyHealthAndDamageTaken() throws Exception {
      play(14);
      assertEquals(2, GameWorld.difficulty);
      Effect e = enemy(0);
      java.lang.reflect.Field health = Effect.class.getDeclaredField("health");
      java.lang.reflect.Field type = Effect.class.getDeclaredField("typeIndex");
      health.setAccessible(true);
      type.setAccessible(true);
      // Hard gives enemies 225% of their base health, so base 40 becomes 90.
      assertEquals(Effect.getField(type.getInt(e), 8) * 225 / 100, health.getInt(e));
      int hp = p.healthPercent();
      p.applyDamage(10);
      // On Hard, 10 damage costs 15 percent.
      assertEquals(hp - 15, p.healthPercent());
   }

   @Test
   public void m_killsReachingTheGoalWinOnceNoEnemyIsInView() throws Exception {
      GameUtil.debugMode = true; // no death while the view clears
      enemy(0);
      p.kills = 10; // level 0's goal
      Emu.frames(2);
      assertTrue(GameWorld.level.complete);
      assertEquals(13, GameWorld.state);
      // State 15 is the win that follows play state 13.
      Emu.waitFor(() -> GameWorld.state != 13, 20000);
      assertEquals(15, GameWorld.state);
      assertTrue(Emu.waitFor(() -> GameWorld.boxVisible, 5000));
      Emu.frames(10);
      Emu.key(-6);
      assertTrue(Emu.waitFor(() -> GameWorld.state == 10 && GameUtil.menuOpen, 5000));
      assertEquals(14, GameUtil.currentMenu);
   }
}
