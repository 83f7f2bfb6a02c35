/*
 * Drives one enemy ship type through a series of stages, each with its own behaviors, attacks and
 * optional shield. loadAll or the single-type constructor reads type records from a stream through
 * readFrom, which fills the stage table, the turret list and the mount points. spawn must run
 * before update or paint, because it sets the size, computes spanHeight and registers the enemy
 * with the world. Each update checks for destruction and for crossing the next stage's threshold,
 * then steps the current behavior or action, moves, and attacks on a cooldown while on screen.
 * paint draws the overlay, the tethers between mounts and the body or action animation.
 */
import java.io.DataInputStream;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public final class Enemy extends Sprite
{
  /**
   * Type table filled by loadAll; it holds at most seven entries, and later records in the stream
   * are skipped.
   */
  public static Enemy[] enemies;
  public static int current;

  /**
   * Sprite record index: width and height come from entries 4 and 5 of its 15-entry block in
   * GameUtil.data, and paint draws it when no action animation is set.
   */
  private int bodySpriteId = -1;
  /**
   * Negative means no overlay; otherwise paint draws it offset by half the depth on both axes,
   * before the tethers and the body.
   */
  private int overlayId;
  /**
   * Speed used while patrolling, in the barrage and in the sweep; pursue, hover and dive double
   * it.
   */
  private int baseSpeed = 0;
  /**
   * Percent of spanHeight the enemy must be above the view's bottom edge before patrol starts
   * weaving or barrage stops.
   */
  private int sightPercent;

  // 17 values per stage
  private int[] stageData = null;

  /**
   * Turret children in stream order; their hp sums give the alive percent, and paint takes them in
   * order for the tether mounts.
   */
  private Vector parts = null;
  // 5 values per mount point: x, y, type, mode, spread
  private int[] mounts = null;

  /**
   * Time left before the next attack while on screen; volley and burst actions set it to
   * Integer.MAX_VALUE so no attack fires during them.
   */
  private int cooldown = 0;

  /**
   * Set by the first spawn, after which spawn only repositions; reset clears it.
   */
  public boolean spawned = false;
  /**
   * Guards the kill count, so a destroyed enemy adds one kill rather than one per update.
   */
  public boolean engaged = false;

  /**
   * Row into stageData; it stays -1 until the first advanceStage, and runCurrentBehavior does
   * nothing while it is -1.
   */
  private int stage = -1;
  /**
   * Set when the alive percent falls to the next row's threshold; once the current behavior
   * finishes, advanceStage runs instead of pickBehavior.
   */
  private boolean reachedEnd = false;
  /**
   * Set together with reachedEnd and cleared in advanceStage; while it is set, hits no longer
   * lower the shield's health.
   */
  public boolean nearEnd = false;

  /**
   * Values 0 to 5 follow the weights in stage entries 5 to 10, and 6 is the shield escort; -1
   * means none, which makes runCurrentBehavior report it as finished.
   */
  private int behavior = -1;
  /**
   * Step within the behavior; steps numbered 100 or more are the ones during which
   * runCurrentBehavior may start an action.
   */
  private int stateIndex = -1;
  private int stateTimer = 0;

  /**
   * True when the current stage gives weight to any of actions 7 to 9.
   */
  private boolean hasActions = false;
  /**
   * 7 runs fireVolley, 8 launchMissile and 9 radialBurst; -1 means none. While an action runs, the
   * behavior step is paused.
   */
  private int actionId = -1;
  private int actionState = -1;
  private int actionTimer = 0;
  /**
   * Time until the next contact damage; 0 means the next touch damages at once.
   */
  private int contactTimer = 0;
  private int turnTimer = 0;
  /**
   * Interval between fans during the volley's firing phase, taken from the shot type's sprite
   * data.
   */
  private int reloadTimer = 0;
  /**
   * Counts down while no action runs; once it drops below zero during a step numbered 100 or more,
   * an action is drawn.
   */
  private int fireTimer;

  /**
   * Arc state for sweepState: target and current angle, direction (1 counts up), a fixed offset,
   * radius and centre in world units, passes left, and degrees moved per update.
   */
  private int sweepTarget;
  private int sweepAngle;
  private int sweepDir;
  private int sweepStep;
  private int sweepRadius;
  private int sweepCenterX;
  private int sweepCenterY;
  private int sweepPasses;
  private int sweepAngleStep;

  /**
   * Created from a level template by advanceStage when the stage's entry 15 is positive. While
   * non-null it changes what the alive and health percents measure.
   */
  private MapObject shield;
  /**
   * Set to 250 on each hit and counted down during the escort.
   */
  private int flashTimer;
  /**
   * Counts shield releases; at 2 or more, pickBehavior stops keeping the escort through
   * shieldActive.
   */
  private int shieldBreaks;
  private int energyTimer;
  /**
   * Set when an escort begins; together with fewer than two breaks it makes pickBehavior stay in
   * the escort.
   */
  private boolean shieldActive;

  /**
   * Gun animations read with the type: the fan one drives volley turrets, the burst one the radial
   * burst, and the fire one the plain attack. Each may be null.
   */
  private TileAnimation fanAnim;
  private TileAnimation burstAnim;
  private TileAnimation fireAnim;
  /**
   * Set through property 3; while true, the patrol weave timer does not count down.
   */
  private boolean holdWeave = false;

  /**
   * Vertical extent from computeBounds that scales sightPercent in the patrol and barrage entry
   * checks.
   */
  private int spanHeight;

  /**
   * Stream layout: an ignored short, a type count, then for each type a size short followed by its
   * record. Only the first seven records are parsed and the rest are skipped by size, so each size
   * must match what readFrom consumes. An exception is printed and leaves later entries null.
   */
  public static final void loadAll(DataInputStream stream)
  {
    try {
      stream.readShort();
      int typeCount = stream.readShort();
      enemies = new Enemy[7];
      current = 0;
      for (int i = 0; i < typeCount; i++) {
        int size = stream.readShort();
        if (i < enemies.length) {
          enemies[i] = new Enemy();
          enemies[i].readFrom(stream, i);
        } else {
          stream.skipBytes(size);
        }
      }
    } catch (Exception ex) {
      ex.printStackTrace();
    }
  }

  /**
   * Used by loadAll, which fills the fields through readFrom.
   */
  private Enemy()
  {
  }

  /**
   * Reads the same layout as loadAll but parses only the record at typeIndex, skipping all others
   * by their size; an index at or past the count leaves the enemy unparsed.
   */
  public Enemy(DataInputStream stream, int typeIndex)
  {
    try {
      stream.readShort();
      int typeCount = stream.readShort();
      for (int i = 0; i < typeCount; i++) {
        int size = stream.readShort();
        if (i == typeIndex)
          readFrom(stream, typeIndex);
        else
          stream.skipBytes(size);
      }
    } catch (Exception ex) {
      ex.printStackTrace();
    }
  }

  /**
   * A call on an already spawned enemy only re-places it and resets its headings. The full path
   * sets size and bounds and registers the enemy once.
   */
  public final void spawn(int sides, int initialAngle)
  {
    if (spawned) {
      placeAround(sides);
      angle = initialAngle;
      rotation = 180;
      return;
    }
    depth = 45;
    // Sprite pixels convert to world units: shifting left by 10 and dividing by 32 multiplies by
    // 32, so a 40-pixel sprite gets a width of 1280.
    width = (GameUtil.data[bodySpriteId * 15 + 4] << 10) / 32;
    height = (GameUtil.data[bodySpriteId * 15 + 5] << 10) / 32;
    // computeBounds must run after width and height are set and before placement, since it caches
    // spanHeight used by the sight checks in the state machines.
    computeBounds();
    placeAround(sides);
    angle = initialAngle;
    rotation = 180;
    // Registration happens only on this first-spawn path, so the world receives the enemy once.
    GameWorld.addPendingSprite(this);
    visible = true;
    faction = true;
    spawned = true;
    engaged = true;
    Turret.linkChildren(this, parts);
  }

  /**
   * Record layout: an ignored byte and short, body and overlay ids, four gun animation ids as
   * bytes, base speed, sight percent, then the stage rows, turrets and mount points, each preceded
   * by a one-byte count.
   */
  private final void readFrom(DataInputStream stream, int typeIndex)
  {
    try {
      stream.readByte();
      stream.readShort();
      bodySpriteId = stream.readShort();
      overlayId = stream.readShort();
      int defaultGun = stream.readByte();
      int leftGunId = stream.readByte();
      int rightGunId = stream.readByte();
      int rearGunId = stream.readByte();
      defaultAction = TileAnimation.create(defaultGun);
      action = defaultAction;
      fanAnim = TileAnimation.create(leftGunId);
      burstAnim = TileAnimation.create(rightGunId);
      fireAnim = TileAnimation.create(rearGunId);
      baseSpeed = stream.readShort();
      sightPercent = stream.readShort();
      speed = 0;
      // Mount offsets are rotated by this angle once here; paint and attack rotate them again by
      // the current rotation.
      int spawnAngle = getSpawnAngle(bodySpriteId);
      int moveCount = stream.readByte();
      // Row layout: 0 is the alive threshold for entering this stage, 1 the shots per mount per
      // attack, 2 and 3 the attack cooldown range, 5 to 10 the behavior weights, 11 to 13 the
      // action weights, 14 contact damage, 15 the shield and 16 the script id.
      stageData = new int[moveCount * 17];
      for (int i = 0; i < moveCount; i++) {
        int row = i * 17;
        stageData[row + 0] = stream.readByte();
        stageData[row + 1] = stream.readByte();
        stageData[row + 2] = stream.readShort();
        stageData[row + 3] = stream.readShort();
        for (int j = 4; j < 16; j++)
          stageData[row + j] = stream.readByte();
        // Stored one higher than the script id, so a stored 0 becomes -1 and advanceStage starts
        // no script.
        stageData[row + 16] = stream.readShort() - 1;
        // Preloads what a stage will use: the shield template when entry 15 is set, the missile
        // actor when action 8 has weight, and a unit when barrage (entry 9) has weight.
        if (stageData[row + 15] > 0)
          MapObject.loadResources(GameWorld.levelConfig[27]);
        if (stageData[row + 12] > 0)
          Actor.preloadActor(GameWorld.levelConfig[17]);
        if (stageData[row + 9] > 0)
          GameWorld.preloadUnit(15);
      }
      int partCount = stream.readByte();
      parts = new Vector(partCount);
      for (int i = 0; i < partCount; i++)
        parts.addElement(Turret.fromStream(stream, this));
      int segmentCount = stream.readByte();
      mounts = new int[segmentCount * 5];
      for (int i = 0; i < segmentCount; i++) {
        int row = i * 5;
        mounts[row + 0] = stream.readByte();
        mounts[row + 1] = stream.readByte();
        mounts[row + 2] = stream.readByte();
        mounts[row + 3] = stream.readByte();
        mounts[row + 4] = stream.readByte();
        int rot[] = GameUtil.rotate(mounts[row + 0], mounts[row + 1], spawnAngle);
        mounts[row + 0] = rot[0];
        mounts[row + 1] = rot[1];
        // Preloads each mount's shot type so attack and the fans can spawn it later.
        Actor.preloadActor(mounts[row + 2]);
      }
      GameUtil.setImageNeeds(bodySpriteId, 1);
      if (overlayId >= 0) {
        GameUtil.setImageNeeds(overlayId, 1);
      }
      TileAnimation.preloadAnimation(defaultGun, 0);
      TileAnimation.preloadAnimation(leftGunId, 0);
      TileAnimation.preloadAnimation(rightGunId, 0);
      TileAnimation.preloadAnimation(rearGunId, 0);
    } catch (Exception ex) {
      ex.printStackTrace();
    }
  }

  /**
   * Movement-only update: no behavior, stage or attack logic runs here.
   */
  public final void tick()
  {
    boolean onScreen = isOnScreen();
    updateWobble();
    // With this flag set, the enemy moves even at zero speed. Once it is off screen it is parked
    // at x -5120, which is 160 pixels left of 0 at 32 units per pixel. Subtracting the flag works
    // only because the test found the bit set.
    if ((flags & FLAG_FORCE_RESPAWN) == FLAG_FORCE_RESPAWN) {
      // A true result from move ends the path: the enemy switches to angled mode, drops its
      // parent, stops and wakes scripts waiting on 104.
      if (move(speedToUnits(speed))) {
        mode = MODE_ANGLED;
        parent = null;
        speed = 0;
        ScriptRunner.resumeWait(104, this);
      }
      if (!onScreen) {
        posX = -5120;
        flags -= FLAG_FORCE_RESPAWN;
        ScriptRunner.resumeWait(100, this);
      }
    }
    else {
      // Without the scripted flag the enemy moves only while speed is positive, so a zero
      // speed keeps it still.
      if ((speed > 0) && (move(speedToUnits(speed)))) {
        mode = MODE_ANGLED;
        parent = null;
        speed = 0;
        ScriptRunner.resumeWait(104, this);
      }
    }
    if (onScreen) {
      ScriptRunner.resumeWait(101, this);
    }
    burn(20);
    advanceAction();
  }

  /**
   * Per-frame AI update. When both the alive and health percent are zero or below, the enemy is
   * treated as destroyed and the player's kills rise once, guarded by engaged.
   */
  public final void update()
  {
    int alive;
    // For an unshielded enemy, health is Integer.MIN_VALUE, so only turret hp decides destruction.
    // With a shield, alive is the shield's percent and health is the turrets' percent, and both
    // must reach zero.
    if (((alive = getAlivePercent()) <= 0) && (getHealthPercent() <= 0)) {
      if (engaged) {
        GameWorld.player.kills += 1;
      }
      engaged = false;
      burn(20);
      return;
    }
    // The threshold is read from the next row: while stage is -1 that is row 0, so a row-0
    // threshold of 100 enters stage 0 on the first update. In the last stage there is no next row,
    // and reachedEnd is never set again.
    int stageCount = stageData.length / 17;
    if (stage + 1 < stageCount) {
      int next = (stage + 1) * 17;
      if (alive <= stageData[(next + 0)]) {
        reachedEnd = true;
        nearEnd = true;
      }
    }
    // While the player is dead, the enemy freezes, with no behavior, movement or firing.
    if (GameWorld.player.isDead()) {
      return;
    }
    // A finished behavior hands over to advanceStage if a threshold was crossed; otherwise a new
    // behavior is drawn.
    if (runCurrentBehavior()) {
      if (reachedEnd)
        advanceStage();
      else
        pickBehavior();
    }
    if (move(speedToUnits(speed))) {
      mode = MODE_ANGLED;
      parent = null;
      ScriptRunner.resumeWait(104, this);
    }
    if (isOnScreen()) {
      // The cooldown drops by 60 only while on screen; after each attack a new one is drawn
      // between stage entries 2 and 3.
      cooldown -= 60;
      if (cooldown <= 0) {
        attack();
        int base = stage * 17;
        cooldown = GameUtil.randomRange(stageData[(base + 2)], stageData[(base + 3)]);
      }
    }
    advanceAction();
  }

  public final void paint(Graphics g)
  {
    updateScreenPos();
    // The frame index for the current rotation is packed into the flags above the low four bits.
    if (overlayId >= 0) {
      int flags2 = 0;
      flags2 |= (GameWorld.getFrame(rotation, overlayId) << 4);
      GameUtil.drawFrame(g, screenX + (depth >> 1), screenY + (depth >> 1), overlayId, 0, flags2);
    }
    // Resets the clip to the whole view before the tethers are drawn.
    g.setClip(0, 0, GameWorld.width, GameWorld.height);
    int partIndex = 0;
    // Mounts whose type equals levelConfig[31] are tethers. Each takes the next turret from parts
    // in order and draws to the following mount entry, which the extra step at the end of the loop
    // then skips. A turret with no hp draws nothing but still uses up its slot.
    for (int seg = 0; seg < mounts.length; seg += 5) {
      int segType;
      if ((segType = mounts[(seg + 2)]) != GameWorld.levelConfig[31])
        continue;
      Turret turret = (Turret)parts.elementAt(partIndex);
      partIndex++;
      if (turret.hp > 0) {
        int[] rot;
        // Turret wobble is in world units, and multiplying by 32 then shifting right by 10 divides
        // it by 32 to get pixels.
        int sx = (rot = GameUtil.rotate(mounts[(seg + 0)], mounts[(seg + 1)], rotation))[0] + (turret.wobbleX * 32 >> 10);
        int sy = rot[1] + (turret.wobbleY * 32 >> 10);
        int sx2 = (rot = GameUtil.rotate(mounts[(seg + 5 + 0)], mounts[(seg + 5 + 1)], rotation))[0];
        int sy2 = rot[1];
        // Three lines, the centre in one colour and one pixel to either side in another, make a
        // three-pixel-wide tether.
        g.setColor(GameWorld.colors[32]);
        g.drawLine(screenX + sx, screenY + sy, screenX + sx2, screenY + sy2);
        g.setColor(GameWorld.colors[33]);
        g.drawLine(screenX + sx + 1, screenY + sy, screenX + sx2 + 1, screenY + sy2);
        g.drawLine(screenX + sx - 1, screenY + sy, screenX + sx2 - 1, screenY + sy2);
      }
      seg += 5;
    }

    // A running action animation replaces the body sprite.
    if (action != null) {
      action.draw(g, screenX, screenY);
    } else {
      int flags2 = 0;
      flags2 |= (GameWorld.getFrame(rotation, bodySpriteId) << 4);
      GameUtil.drawFrame(g, screenX, screenY, bodySpriteId, 0, flags2);
    }
  }

  public final void destroy()
  {
    addFlag(1);
  }

  /**
   * Property 1 sets speed, 2 sets faction true when the value is 1, and 3 sets holdWeave true when
   * the value is 1; other ids are ignored.
   */
  public final void setProperty(int property, int value)
  {
    switch (property) {
      case 2: faction = (value == 1); break;
      case 1: speed = value; break;
      case 3: holdWeave = (value == 1); break;
    }
  }

  /**
   * With a shield this is the shield's percent. Otherwise it is turret hp over max hp, rounded
   * down but raised to 1 while any hp remains, so 1 of 200 gives 1, not 0.
   */
  public final int getAlivePercent()
  {
    if (shield != null) {
      return shield.getHealthPercent();
    }
    int curHp;
    int pct;
    if (((pct = (curHp = sumParts(false)) * 100 / sumParts(true))) == 0 && (curHp > 0))
      return 1;
    return pct;
  }

  /**
   * For shielded enemies this returns the turrets' percent, with the same lift to 1 used in
   * getAlivePercent.
   */
  public final int getHealthPercent()
  {
    if (shield != null) {
      int curHp;
      int pct;
      if (((pct = (curHp = sumParts(false)) * 100 / sumParts(true))) == 0 && (curHp > 0)) {
        return 1;
      }
      return pct;
    }
    // Integer.MIN_VALUE marks that there is no shield, so the health test in update always passes
    // as depleted for unshielded enemies.
    return Integer.MIN_VALUE;
  }

  /**
   * Counts a break, hides the shield and lowers stateTimer; the escort step ends once stateTimer
   * reaches 0.
   */
  public final void release()
  {
    shieldBreaks += 1;
    shield.present = false;
    stateTimer -= 1;
  }

  private final void detachShield()
  {
    // A count of 2 stops pickBehavior from keeping the escort through shieldActive.
    shieldBreaks = 2;
    shield.temporary = false;
  }

  public final void onHitBy(Sprite attacker)
  {
    // Hits lower the shield's health only before the stage threshold is crossed, and at zero the
    // shield is detached.
    if (!nearEnd) {
      shield.health -= attacker.hitCount;
      if (shield.health <= 0) {
        detachShield();
      }
    }
    flashTimer = 250;
    int minX = attacker.posX - attacker.width;
    int maxX = attacker.posX + attacker.width;
    int minY = attacker.posY - attacker.height;
    int maxY = attacker.posY + attacker.height;
    // Three particles spawn at random points in the attacker's box, one layer above the shield,
    // with the seventh argument drawn below 750, then 500, then 250.
    for (int i = 2; i >= 0; i--) {
      Actor.spawn(GameUtil.randomRange(minX, maxX), GameUtil.randomRange(minY, maxY),
        GameWorld.levelConfig[7], null, 180, 1,
        GameUtil.randomInt(250 + i * 250), -1, shield.depth + 1, null, false, null);
    }
    GameUtil.playSound(23);
  }

  public final boolean hasShield()
  {
    if (shield != null) {
      return true;
    }
    return false;
  }

  public final void deactivate()
  {
    active = false;
    int n = parts.size();
    for (int i = 0; i < n; i++) {
      Turret turret = (Turret)parts.elementAt(i);
      turret.deactivate();
    }
  }

  /**
   * Patrol: wait hidden for 1 to 2 s, enter, advance until sightPercent of spanHeight above the
   * bottom edge, weave sideways for 2 to 4 s, then leave past the bottom. Returns true only when
   * finished or at an unknown step.
   */
  private final boolean patrolState()
  {
    switch (stateIndex) {
      case -1:
        behavior = 0;
        stateIndex = 0;
        // Timers drop by 60 per update, so 1000 runs out after 17 updates (1000 - 17 * 60 = -20).
        stateTimer = GameUtil.randomRange(1000, 2000);
        posX = -5120;
        return false;
      case 0:
        stateTimer -= 60;
        if (stateTimer <= 0) {
          placeAround(256);
          rotation = 180;
          angle = 180;
          speed = baseSpeed;
          stateIndex = 1;
        }
        return false;
      case 1:
        speed = baseSpeed;
        int screenY;
        // Negative screen-bottom offset compares the distance from the view bottom against
        // sightPercent of spanHeight; for example a height of 100 at 40 percent stops at 40
        // pixels.
        if (-(screenY = ((posY - GameWorld.cameraY) * 32 >> 10) - GameWorld.height) >= (spanHeight * sightPercent / 100)) {
          stateIndex = 102;
          stateTimer = GameUtil.randomRange(2000, 4000);
          turnTimer = 500;
          // A random side picks heading 90 or 270 for the weave.
          int side = GameUtil.randomInt(2);
          if (side == 0)
            angle = 90;
          else
            angle = 270;
        }
        return false;
      case 3:
        speed = baseSpeed;
        // Finished once posY passes cameraY by the view height plus the body height in world
        // units: a 320-pixel view and a 40-pixel body give 11520.
        if (posY > GameWorld.cameraY + (GameWorld.height + GameUtil.data[(bodySpriteId * 15 + 5)] << 10) / 32) {
          stateTimer = 0;
          stateIndex = -1;
          behavior = -1;
          speed = 0;
          return true;
        }
        return false;
      case 102:
        speed = baseSpeed;
        int cx;
        // With holdWeave set the weave timer is frozen, so the weave ends only on a stage
        // change or when leaving the bottom.
        if (!holdWeave) {
          stateTimer -= 60;
        }
        // The weave lasts while its timer is positive, no threshold is crossed and the enemy has
        // not passed the bottom.
        if ((stateTimer > 0) && (!reachedEnd) && (posY <= GameWorld.cameraY + (GameWorld.height + GameUtil.data[(bodySpriteId * 15 + 5)] << 10) / 32)) {
          // posX shifted right by 10 is compared with mapWidth, so mapWidth counts 1024-unit
          // cells.
          cx = posX >> 10;
          turnTimer -= 60;
          // The weave turns every 500 ms or whenever x leaves the map width held in level.mapWidth,
          // heading back toward the centre.
          if ((turnTimer <= 0) || (cx < 0) || (cx > GameWorld.level.mapWidth)) {
            if (cx < GameWorld.level.mapWidth >> 1)
              angle = 90;
            else
              angle = 270;
            turnTimer = 500;
          }
        } else {
          // The leaving heading is drawn from -20 to 20 degrees and wrapped, so -15 becomes 345.
          if ((cx = GameUtil.randomRange(-20, 20)) < 0)
            cx += 360;
          angle = cx;
          stateIndex = 3;
        }
        return false;
    }
    return true;
  }

  /**
   * Same entry as patrol but at double speed; it ends once the enemy is above cameraY and off
   * screen.
   */
  private final boolean pursueState() {
    switch (stateIndex) {
      case -1:
        stateTimer = GameUtil.randomRange(1000, 2000);
        behavior = 1;
        stateIndex = 0;
        posX = -5120;
        return false;
      case 0:
        stateTimer -= 60;
        if (stateTimer <= 0) {
          placeAround(256);
          rotation = 180;
          angle = 180;
          speed = (baseSpeed << 1);
          stateIndex = 1;
        }
        return false;
      case 1:
        speed = (baseSpeed << 1);
        if ((posY < GameWorld.cameraY) && (!isOnScreen())) {
          stateTimer = 0;
          stateIndex = -1;
          behavior = -1;
          speed = 0;
          return true;
        }
        return false;
    }
    return true;
  }

  /**
   * Enters through placeAround(3) at double speed. The heading depends on which half of the view
   * the enemy appears in: 140 to 160 on the left half, 200 to 220 on the right.
   */
  private final boolean hoverState() {
    switch (stateIndex) {
      case -1:
        stateTimer = GameUtil.randomRange(1000, 2000);
        behavior = 2;
        stateIndex = 0;
        posX = -5120;
        return false;
      case 0:
        stateTimer -= 60;
        if (stateTimer <= 0) {
          placeAround(3);
          // Half the view width converts to world units by shifting left by 10 and dividing by 32.
          if (posX < GameWorld.cameraX + ((GameWorld.width >> 1) << 10) / 32)
            angle = GameUtil.randomRange(140, 160);
          else
            angle = GameUtil.randomRange(200, 220);
          rotation = 180;
          speed = (baseSpeed << 1);
          stateIndex = 1;
        }
        return false;
      case 1:
        speed = (baseSpeed << 1);
        if ((posY < GameWorld.cameraY) && (!isOnScreen())) {
          stateTimer = 0;
          stateIndex = -1;
          behavior = -1;
          speed = 0;
          return true;
        }
        return false;
    }
    return true;
  }

  /**
   * Enters with heading 0 at double speed and ends once posY passes cameraY plus the view height;
   * unlike patrol, the body height is not added.
   */
  private final boolean diveState() {
    switch (stateIndex) {
      case -1:
        stateTimer = GameUtil.randomRange(1000, 2000);
        behavior = 3;
        stateIndex = 0;
        posX = -5120;
        return false;
      case 0:
        stateTimer -= 60;
        if (stateTimer <= 0) {
          placeAround(512);
          angle = 0;
          rotation = 180;
          speed = (baseSpeed << 1);
          stateIndex = 1;
        }
        return false;
      case 1:
        speed = (baseSpeed << 1);
        if (posY > GameWorld.cameraY + (GameWorld.height << 10) / 32) {
          stateTimer = 0;
          stateIndex = -1;
          behavior = -1;
          speed = 0;
          return true;
        }
        return false;
    }
    return true;
  }

  /**
   * Stops at the sight distance and creates three Effects at the rotation and 10 to 30 degrees to
   * either side. It then waits 1 to 2 s in step 103, where actions may start, and leaves on a
   * near-zero heading until past the bottom.
   */
  private final boolean barrageState() {
    switch (stateIndex) {
      case -1:
        stateTimer = GameUtil.randomRange(1000, 2000);
        behavior = 4;
        stateIndex = 0;
        return false;
      case 0:
        stateTimer -= 60;
        if (stateTimer <= 0) {
          placeAround(256);
          rotation = 180;
          angle = 180;
          speed = baseSpeed;
          stateIndex = 1;
        }
        return false;
      case 1:
        speed = baseSpeed;
        int screenY;
        if (-(screenY = ((posY - GameWorld.cameraY) * 32 >> 10) - GameWorld.height) >= (spanHeight * sightPercent / 100)) {
          speed = 0;
          stateIndex = 2;
        }
        return false;
      case 2:
        Effect.create(4096, 15, rotation - GameUtil.randomRange(10, 30), 0, depth - 1);
        Effect.create(4096, 15, rotation, 0, depth - 1);
        Effect.create(4096, 15, rotation + GameUtil.randomRange(10, 30), 0, depth - 1);
        stateTimer = GameUtil.randomRange(1000, 2000);
        stateIndex = 103;
        return false;
      case 4:
        speed = baseSpeed;
        if (posY > GameWorld.cameraY + (GameWorld.height + GameUtil.data[(bodySpriteId * 15 + 5)] << 10) / 32) {
          stateTimer = 0;
          stateIndex = -1;
          behavior = -1;
          speed = 0;
          return true;
        }
        return false;
      case 103:
        stateTimer -= 60;
        if (stateTimer <= 0) {
          int ra;
          if ((ra = GameUtil.randomRange(-20, 20)) < 0)
            ra += 360;
          angle = ra;
          stateIndex = 4;
        }
        return false;
    }
    return true;
  }

  /**
   * Sweep: enter at the map's horizontal centre, stop near mid-view, then swing around 1 to 3 arcs
   * before leaving past the top. Each arc starts at step 2 with a new centre taken from the
   * current position.
   */
  private final boolean sweepState() {
    switch (stateIndex) {
      case -1:
        stateTimer = GameUtil.randomRange(1000, 2000);
        behavior = 5;
        stateIndex = 0;
        return false;
      case 0:
        stateTimer -= 60;
        if (stateTimer <= 0) {
          placeAround(256);
          // Centres horizontally: mapWidth is in 1024-unit cells, so shifting left by 10 and
          // halving gives the middle.
          posX = (GameWorld.level.mapWidth << 10 >> 1);
          rotation = 180;
          angle = 180;
          speed = baseSpeed;
          stateIndex = 1;
        }
        return false;
      case 1:
        int screenY = ((posY - GameWorld.cameraY) * 32 >> 10) - (GameUtil.data[2855] + (GameUtil.data[95] >> 1));
        speed = baseSpeed;
        // The enemy stops once this adjusted screen y is at or above half the view height.
        if (screenY <= (GameWorld.height >> 1)) {
          speed = 0;
          stateIndex = 2;
          sweepPasses = (GameUtil.randomInt(3) + 1);
        }
        return false;
      case 2:
        sweepDir = GameUtil.randomInt(2);
        if (sweepDir == 1) {
          sweepTarget = GameUtil.randomRange(320, 350);
          sweepAngle = 0;
        } else {
          sweepTarget = GameUtil.randomRange(0, 40);
          sweepAngle = 360;
        }
        sweepStep = 0;
        sweepRadius = GameUtil.randomRange(1024, 2048);
        sweepCenterX = posX;
        sweepCenterY = (posY - sweepRadius);
        stateIndex = 103;
        // The step shrinks as the radius grows, keeping movement per update near constant: radius
        // 1024 gives 100 and a step of 8 degrees, radius 2048 gives 200 and a step of 4.
        int totalDegrees = sweepRadius * 100 / 1024;
        sweepAngleStep = (800 / totalDegrees);
        return false;
      case 4:
        speed = baseSpeed;
        if ((posY < GameWorld.cameraY) && (!isOnScreen())) {
          stateTimer = 0;
          stateIndex = -1;
          behavior = -1;
          speed = 0;
          return true;
        }
        return false;
      case 103:
        if (posY > GameWorld.cameraY + (GameWorld.height + GameUtil.data[(bodySpriteId * 15 + 5)] << 10) / 32) {
          stateTimer = 0;
          stateIndex = -1;
          behavior = -1;
          speed = 0;
          return true;
        }
        // A crossed threshold ends the sweep at once, switching to the exit step so it resumes
        // there after advanceStage.
        if (reachedEnd) {
          stateIndex = 4;
          return true;
        }
        // Direction 1 counts up from 0 to a target of 320 to 350, and direction 0 counts down from
        // 360 to a target of 0 to 40. Each finished arc uses up one pass.
        if (sweepDir == 1) {
          sweepAngle += sweepAngleStep;
          if (sweepAngle >= sweepTarget) {
            sweepPasses -= 1;
            if (sweepPasses > 0)
              stateIndex = 2;
            else
              stateIndex = 4;
            return false;
          }
        } else {
          sweepAngle -= sweepAngleStep;
          if (sweepAngle <= sweepTarget) {
            sweepPasses -= 1;
            if (sweepPasses > 0)
              stateIndex = 2;
            else {
              stateIndex = 4;
            }
            return false;
          }
        }
        // move along the arc around the sweep centre
        int rot[];
        // sweepStep is set only to 0, so the offset rotated here is (0, sweepRadius), placing the
        // enemy on the circle around the centre.
        rot = GameUtil.rotate(sweepStep, sweepRadius, sweepAngle);
        posX = (sweepCenterX + rot[0]);
        posY = (sweepCenterY + rot[1]);
        return false;
    }
    return true;
  }

  /**
   * Escort: parks the enemy at x -10240 and moves the shield onto the actor that
   * MapObject.findNearestActor returns for a y 1024 units past the view bottom. The step ends when
   * release calls bring stateTimer to 0.
   */
  private final boolean escortState() {
    switch (stateIndex) {
      case -1:
        posX = -10240;
        speed = 0;
        behavior = 6;
        stateIndex = 0;
        stateTimer = 1;
        energyTimer = 1000;
        shieldActive = true;
        int threshold;
        MapObject found = MapObject.findNearestActor(threshold = GameWorld.cameraY + (GameWorld.height << 10) / 32 + 1024);
        shield.posX = found.posX;
        shield.posY = found.posY;
        shield.spawnChance = 100;
        shield.angle = 180;
        shield.speed = 0;
        // If that actor lies before the threshold, the shield stays hidden, one more release is
        // needed, and shieldBreaks is lowered by one.
        if (found.posY < threshold) {
          shield.present = false;
          stateTimer += 1;
          shieldBreaks -= 1;
        } else {
          shield.present = true;
        }
        return false;
      case 0:
        tickEnergy();
        flashTimer -= 60;
        if (stateTimer <= 0) {
          shield.present = false;
          shield.spawnChance = 0;
          stateTimer = 0;
          stateIndex = -1;
          behavior = -1;
          speed = 0;
          return true;
        }
        return false;
    }
    return true;
  }

  /**
   * Step -1 starts the fan animation on matching turrets, timing the wind-up from its duration or
   * from 250 to 400 without one, blocks attacks and stops the enemy. Step 0 waits, then plays a
   * sound. Step 1 fires fans at the reload interval for 750 to 1000, then sets the cooldown to the
   * stage's upper bound.
   */
  private final boolean fireVolley() {
    switch (actionState) {
      case -1:
        actionId = 7;
        actionState = 0;
        if (fanAnim != null) {
          actionTimer = fanAnim.getDuration();
          int gunType = fanAnim.getFirstSpriteId();
          int n = parts.size();
          for (int i = 0; i < n; i++) {
            Turret turret;
            // Only turrets whose sprite equals the animation's first sprite play it.
            if ((turret = (Turret)parts.elementAt(i)).spriteId == gunType) {
              turret.setAction(fanAnim);
            }
          }
        }
        else {
          actionTimer = GameUtil.randomRange(250, 400);
        }
        cooldown = Integer.MAX_VALUE;
        speed = 0;
        return false;
      case 0:
        actionTimer -= 60;
        if (actionTimer <= 0) {
          actionState = 1;
          actionTimer = GameUtil.randomRange(750, 1000);
          GameUtil.playSound(19);
        }
        return false;
      case 1:
        actionTimer -= 60;
        if (actionTimer <= 0) {
          actionId = -1;
          actionState = -1;
          actionTimer = 0;
          cooldown = stageData[(stage * 17 + 3)];
          return true;
        }
        reloadTimer -= 60;
        if (reloadTimer <= 0) {
          int tileId = GameWorld.levelConfig[16];
          spawnFan(tileId, rotation);
          reloadTimer = Actor.getSpriteData(tileId, 3);
        }
        return false;
    }
    return true;
  }

  /**
   * A 1 to 2 s wind-up, one spawn of levelConfig[17] passed GameWorld.player as its last argument,
   * then 1 to 2 s of recovery. Unlike the other actions, it leaves the attack cooldown alone.
   */
  private final boolean launchMissile() {
    switch (actionState) {
      case -1:
        actionId = 8;
        actionState = 0;
        actionTimer = GameUtil.randomRange(1000, 2000);
        speed = 0;
        return false;
      case 0:
        actionTimer -= 60;
        if (actionTimer <= 0) {
          actionState = 1;
          GameUtil.playSound(21);
        }
        return false;
      case 1:
        Actor.spawn(posX, posY, GameWorld.levelConfig[17], this, rotation, 1, 0, -1, depth - 1, this, true, GameWorld.player);
        actionTimer = GameUtil.randomRange(1000, 2000);
        actionState = 2;
        return false;
      case 2:
        actionTimer -= 60;
        if (actionTimer <= 0) {
          actionId = -1;
          actionState = -1;
          actionTimer = 0;
          return true;
        }
        return false;
    }
    return true;
  }

  /**
   * Same set-up as fireVolley with the burst animation, then two rings of shots 750 to 1000 apart,
   * the second offset by 5 degrees, before the cooldown is restored.
   */
  private final boolean radialBurst() {
    switch (actionState) {
      case -1:
        actionId = 9;
        actionState = 0;
        if (burstAnim != null) {
          actionTimer = burstAnim.getDuration();
          int gunType = burstAnim.getFirstSpriteId();
          int n = parts.size();for (int i = 0; i < n; i++) {
            Turret turret;
            if ((turret = (Turret)parts.elementAt(i)).spriteId == gunType) {
              turret.setAction(burstAnim);
            }
          }
        }
        else {
          actionTimer = GameUtil.randomRange(750, 1000);
        }
        cooldown = Integer.MAX_VALUE;
        speed = 0;
        return false;
      case 0:
        actionTimer -= 60;
        if (actionTimer <= 0) {
          actionState = 1;
          actionTimer = GameUtil.randomRange(750, 1000);
        }
        return false;
      case 1:
        // Each ring fires every 25 degrees below 360: a start of 0 gives 15 shots at 0 to 350, and
        // a start of 5 gives 15 at 5 to 355.
        spawnCircle(GameWorld.levelConfig[18], 0);
        actionTimer = GameUtil.randomRange(750, 1000);
        actionState = 2;
        return false;
      case 2:
        actionTimer -= 60;
        if (actionTimer <= 0) {
          spawnCircle(GameWorld.levelConfig[18], 5);
          actionState = 3;
          actionTimer = GameUtil.randomRange(750, 1000);
        }
        return false;
      case 3:
        actionTimer -= 60;
        if (actionTimer <= 0) {
          actionId = -1;
          actionState = -1;
          actionTimer = 0;
          cooldown = stageData[(stage * 17 + 3)];
          return true;
        }
        return false;
    }
    return true;
  }

  private final void checkPlayerProximity()
  {
    Player player = GameWorld.player;
    // Touch range is the mean of both sprite widths in world units, squared: widths of 20 and 30
    // give 25 pixels, 800 units and 640000.
    long range = (GameUtil.data[(bodySpriteId * 15 + 4)] + GameUtil.data[(player.spriteId * 15 + 4)] >> 1 << 10) / 32;

    range *= range;

    GameUtil.posBuf[0] = player.posX;
    GameUtil.posBuf[1] = player.posY;
    GameUtil.velBuf[0] = posX;
    GameUtil.velBuf[1] = posY;
    // Contact deals 10 at once, then every 400 of continued contact; breaking contact resets the
    // timer, so the next touch damages immediately.
    if (GameUtil.distanceSq(player.posX, player.posY, posX, posY) <= range) {
      contactTimer -= 60;
      if (contactTimer <= 0) {
        contactTimer = 400;
        player.applyDamage(10);
      }
    }
    else {
      contactTimer = 0;
    }
  }

  /**
   * Returns true when the behavior has finished or no stage has started, and update uses that to
   * choose what runs next. Contact damage is checked first; a running action then pauses the
   * behavior step.
   */
  private final boolean runCurrentBehavior()
  {
    if (stage == -1) {
      return true;
    }
    int base = stage * 17;
    if (stageData[(base + 14)] > 0) {
      checkPlayerProximity();
    }
    if (hasActions) {
      if (actionId == -1) {
        fireTimer -= 60;
        if ((stateIndex >= 100) && (fireTimer < 0)) {
          // A drawn action waits levelConfig[0] before the next draw, and a miss waits
          // levelConfig[1].
          if (pickAction())
            fireTimer = GameWorld.levelConfig[0];
          else
            fireTimer = GameWorld.levelConfig[1];
        }
      }
      if (actionId != -1) {
        switch (actionId) {
          case 7:
            fireVolley();
            return false;
          case 8:
            launchMissile();
            return false;
          case 9:
            radialBurst();
            return false;
        }
      }
    }
    switch (behavior) {
      case 0:
        return patrolState();
      case 1:
        return pursueState();
      case 2:
        return hoverState();
      case 3:
        return diveState();
      case 4:
        return barrageState();
      case 5:
        return sweepState();
      case 6:
        return escortState();
    }
    return true;
  }

  /**
   * Fires from mounts whose mode is -2, treating stage -1 as stage 0. Each mount fires volleyCount
   * shots sharing one random aim within plus or minus spread. The seventh argument rises by
   * interval per shot: entry 2 of 1200 with 3 shots gives 200, so 0, 200 and 400.
   */
  public final void attack() {
    int stg;
    if ((stg = stage) < 0) {
      stg = 0;
    }
    int base = stg * 17;
    int volleyCount = stageData[(base + 1)];
    int interval = stageData[(base + 2)] / (volleyCount * 2);
    boolean found = false;
    for (int i = 0; i < mounts.length; i += 5) {
      if (mounts[(i + 3)] != -2)
        continue;
      int sx = mounts[(i + 0)];
      int sy = mounts[(i + 1)];
      int type = mounts[(i + 2)];
      int[] rot;
      sx = (rot = GameUtil.rotate(sx, sy, rotation))[0];
      sy = rot[1];
      int wx = posX + (sx << 10) / 32;
      // Mount y is subtracted, so a positive mount y points toward smaller world y.
      int wy = posY - (sy << 10) / 32;
      int shotSpeed = Actor.getSpriteData(type, 1);
      // Shot speed stretches to 1.5 times the enemy speed when the enemy is faster than the
      // shot, so shots outrun the moving ship.
      if ((speed > shotSpeed) && (shotSpeed > 0))
        shotSpeed = speed + (speed >> 1);
      int spread;
      int aimAngle = GameUtil.randomRange(-(spread = mounts[(i + 4)]), spread);
      for (int j = 0; j < volleyCount; j++) {
        Actor.spawn(wx, wy, type, this, rotation + aimAngle, 1,
          j * interval, shotSpeed, depth - 1, this, true, null);
      }
      found = true;
    }
    // The fire animation plays on type-2 turrets only when some mount fired.
    if ((found) && (fireAnim != null)) {
      int n = parts.size();
      for (int i = 0; i < n; i++) {
        Turret turret;
        if ((turret = (Turret)parts.elementAt(i)).type == 2) {
          turret.setAction(fireAnim);
        }
      }
    }
  }

  /**
   * For each mount of the given type, five shots fall in adjacent bands covering baseAngle plus or
   * minus 40: -40 to -25, -25 to -10, -10 to 10, 10 to 25 and 25 to 40.
   */
  private final void spawnFan(int type, int baseAngle)
  {
    int z = depth + 1;
    int segCount = mounts.length / 5;
    boolean found = false;
    for (int i = 0; i < segCount; i++) {
      int m = i * 5;
      if (type != mounts[(m + 2)])
        continue;
      int[] rot = GameUtil.rotate(mounts[(m + 0)], mounts[(m + 1)], rotation);
      int wx = posX + (rot[0] << 10) / 32;
      int wy = posY - (rot[1] << 10) / 32;
      int ba = baseAngle;
      Actor.spawn(wx, wy, type, this, GameUtil.randomRange(ba - 40, ba - 25), 1, 0, -1, z, this, true, null);
      Actor.spawn(wx, wy, type, this, GameUtil.randomRange(ba - 25, ba - 10), 1, 0, -1, z, this, true, null);
      Actor.spawn(wx, wy, type, this, GameUtil.randomRange(ba - 10, ba + 10), 1, 0, -1, z, this, true, null);
      Actor.spawn(wx, wy, type, this, GameUtil.randomRange(ba + 10, ba + 25), 1, 0, -1, z, this, true, null);
      Actor.spawn(wx, wy, type, this, GameUtil.randomRange(ba + 25, ba + 40), 1, 0, -1, z, this, true, null);
    }
  }

  private final void spawnCircle(int type, int startDeg)
  {
    int z = depth + 1;
    int segCount = mounts.length / 5;
    boolean found = false;
    for (int i = 0; i < segCount; i++) {
      int m = i * 5;
      if (type != mounts[(m + 2)])
        continue;
      int[] rot = GameUtil.rotate(mounts[(m + 0)], mounts[(m + 1)], rotation);
      int wx = posX + (rot[0] << 10) / 32;
      int wy = posY - (rot[1] << 10) / 32;
      for (int deg = startDeg; deg < 360; deg += 25) {
        Actor.spawn(wx, wy, type, this, deg, 1, 0, -1, z, this, true, null);
      }
    }
  }

  /**
   * With durable set, the method sums max hp; otherwise it sums current hp.
   */
  private final int sumParts(boolean durable)
  {
    int n = parts.size();
    int j = 0;
    for (int i = 0; i < n; i++) {
      if (durable)
        j += ((Turret)parts.elementAt(i)).maxHp;
      else
        j += ((Turret)parts.elementAt(i)).hp;
    }
    return j;
  }

  /**
   * Moves to the next row and reconfigures: starts the row's script and switches screen, sets
   * hasActions and primes fireTimer, creates or drops the shield, and clears the threshold flags
   * and speed. Behavior is left as it was, so a finished behavior at -1 is redrawn on the next
   * update.
   */
  private final void advanceStage()
  {
    stage += 1;
    int base = stage * 17;
    int scriptId;
    // The stage's script runs only outside game mode 3 (boss rush).
    if (((scriptId = stageData[(base + 16)]) >= 0) && (GameWorld.gameMode != 3)) {
      ScriptRunner.start(scriptId, false);
      GameWorld.setScreen(14);
    }
    hasActions = false;
    for (int i = 11; i <= 13; i++) {
      if (stageData[(base + i)] > 0) {
        hasActions = true;
        fireTimer = GameWorld.levelConfig[1];
        break;
      }
    }
    if (stageData[(base + 15)] > 0) {
      if (shield == null) {
        // The shield is copied from a template with the level's first entity, parked at x -5120
        // and kept hidden with spawnChance 0 until an escort shows it.
        shield = MapObject.copyFromTemplate(GameWorld.levelConfig[27], (MapObject)GameWorld.level.entities.elementAt(0));
        shield.posX = -5120;
        shield.temporary = false;
        shield.present = false;
        shield.visible = true;
        shield.spawnChance = 0;
        shield.updateSize();
      }
    } else if (shield != null) {
      shield.active = false;
      shield = null;
    }
    reachedEnd = false;
    nearEnd = false;
    shieldActive = false;
    speed = 0;
  }

  private final void pickBehavior()
  {
    // Escort is kept while shieldActive holds with fewer than two breaks, or while turret health
    // is gone, provided the shield is active and turret health is below 100.
    wobbleX = 0;
    wobbleY = 0;
    if (shield != null) {
      int pct = getHealthPercent();
      if ((((shieldActive) && (shieldBreaks < 2)) || (pct <= 0)) && (shield.active) && (pct < 100)) {
        behavior = 6;
        return;
      }
      shieldActive = false;
      shieldBreaks = 0;
    }
    // Draws 1 to 100 against cumulative weights: with weights 30, 20, 0, 50 and a draw of 45, 30
    // misses and 50 hits at entry 6, giving behavior 1. A draw above the total weight leaves
    // behavior unchanged.
    int rand = GameUtil.randomInt(100) + 1;
    int cum = 0;
    int base = stage * 17;
    int[] tbl = stageData;
    for (int i = 5; i <= 10; i++) {
      if ((cum += tbl[(base + i)]) >= rand) {
        behavior = 0 + (i - 5);
        return;
      }
    }
  }

  private final boolean pickAction()
  {
    // With action weights 20, 0, 30 and a draw of 40, the cumulative sum first reaches 40 at entry
    // 13, giving action 9; a draw above 50 returns false.
    int rand = GameUtil.randomInt(100) + 1;
    int cum = 0;
    int base = stage * 17;
    int[] tbl = stageData;
    for (int i = 11; i <= 13; i++) {
      if ((cum += tbl[(base + i)]) >= rand) {
        actionId = 7 + (i - 11);
        return true;
      }
    }
    return false;
  }

  /**
   * Restores runtime state so the next spawn takes the full path again, resets every turret and
   * drops the shield reference.
   */
  public final void reset()
  {
    spawned = false;
    active = true;
    speed = 0;
    stage = -1;
    flags = 0;
    stateTimer = 0;
    stateIndex = -1;
    behavior = -1;
    actionId = -1;
    actionState = -1;
    actionTimer = 0;
    cooldown = 0;
    shield = null;
    int n = parts.size();
    for (int i = 0; i < n; i++) {
      Turret turret = (Turret)parts.elementAt(i);
      turret.reset();
    }
  }

  /**
   * Each second, turrets heal 8 while the shield is visible and damaged; once at full, the
   * shield's speed grows instead.
   */
  public final void tickEnergy() {
    energyTimer -= 60;
    if (energyTimer <= 0) {
      energyTimer = 1000;
      if (getHealthPercent() < 100) {
        if (shield.isOnScreen()) {
          int n = parts.size();
          for (int i = 0; i < n; i++) {
            ((Turret)parts.elementAt(i)).heal(8);
          }
        }
      }
      else {
        shield.speed += 10;
      }
    }
  }

  /**
   * spanHeight spans from the body's screen y up to the highest turret top, using half of each
   * sprite's height.
   */
  private final void computeBounds()
  {
    // Each turret's screen position is refreshed before its drawY is read; maxY stays at the
    // body's screen y, so the span runs from there to the highest top found.
    int n = parts.size();
    updateScreenPos();
    int minY = screenY - (GameUtil.data[(bodySpriteId * 15 + 5)] >> 1);
    int m = 0;
    int maxY = screenY;
    for (int i = 0; i < n; i++) {
      Turret turret;
      (turret = (Turret)parts.elementAt(i)).updateScreenPos();
      int off = screenY - turret.drawY;
      if (off - (GameUtil.data[(turret.spriteId * 15 + 5)] >> 1) < minY)
        minY = off - (GameUtil.data[(turret.spriteId * 15 + 5)] >> 1);
    }
    spanHeight = (maxY - minY);
  }
}
