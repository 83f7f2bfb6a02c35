import java.io.DataInputStream;
import java.io.IOException;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public final class MapObject extends Sprite {

  /**
   * Static data
   */
  private static int[] actorData = null;
  /**
   * Indexed by actor type; each int packs an animation index in the low 16 bits and an animation
   * type in the high 16 bits.
   */
  private static int[][] actorAnimData = null;

  /** Actor's index from actor table */
  private int typeIndex;
  
  /** Life type */
  private int baseSpeed;
  
  /** How many hits until death */
  public int health;
  
  /** Where the actor initially spawns */
  private int spawnX;
  private int spawnY;
  
  /** Enemy spawn chance */
  public int spawnChance;
  
  /** Script event started when the actor appears */
  private int scriptId;
  
  /** Sprite reference to death animation */
  private TileAnimation moveAnim;

  /** Sprite reference to charge attack animation */
  private TileAnimation chargeAnim;
  
  /** Attack sequence delay */
  private int delayTimer; 
  
  /** Time before next sprite release */
  private int waveTimer; 
  
  /** Number of times the actor has fired during the wave */
  private int waveCount;
  
  /** Spawn behavior */
  private int behaviorType;
  
  /** All animations used by this actor */
  private TileAnimation[] anims;
  
  /** Time left before the actor disappears */
  private int dyingTimer;

  /** Flag that tells if actors' data has been initialized yet */
  private boolean initialized;
  
  /** Show/hide flag */
  public boolean present;
  
  /** Has visibility been decided since the last respawn? */
  private boolean presenceRolled;
  
  /** Remove instead of respawning when out of view? */
  public boolean temporary;
  
  /** Are we attacking yet? */
  public boolean attackOrdered;
  
  /** Finished attack sequence? */
  public boolean finished;
  
  /** Has this actor been active already? */
  private boolean wasHostile;
  
  /** Current sprite animation is firing missiles */
  private boolean firing;
  
  public final static void loadData(DataInputStream dis) throws IOException {
    
    // The length is read first so that a second load skips the block and keeps the first tables.
    int len = dis.readShort();
    
    if (actorData == null) {

      int num = dis.readShort();
      
      // Sixteen fields per actor type, read in file order rather than field order; getActorField
      // reads them by field number.
      actorData = new int[num*16];
      actorAnimData = new int[num*16][];
            
      for (int i=0 ; i<num ; i++) {
        int j = i*16;
        actorData[j+0] = dis.readShort();
        actorData[j+2] = dis.readByte();
        actorData[j+3] = dis.readByte();
        actorData[j+4] = dis.readByte();
        actorData[j+6] = dis.readByte();
        actorData[j+14] = dis.readByte();
        actorData[j+15] = dis.readByte();
        actorData[j+7] = dis.readByte();
        actorData[j+8] = dis.readByte();
        actorData[j+10] = dis.readShort();
        actorData[j+11] = dis.readShort();
        actorData[j+9] = dis.readByte();
        actorData[j+12] = dis.readByte();
        actorData[j+13] = dis.readShort();
        actorData[j+5] = dis.readShort();
        actorData[j+1] = dis.readByte();
        int animNum = dis.readByte();
        actorAnimData[i] = new int[animNum];
        
        for (int ii=0 ; ii<animNum ; ii++) {
          int slot = dis.readByte();
          int offset = dis.readByte();
          // slot and offset are signed bytes packed into two 16 bit halves; slot is the animation
          // index, offset is the type tested in update and paint.
          actorAnimData[i][ii] = ((short)slot & 0xFFFF) | (((short)offset << 16) & 0xFFFF0000);
        }
      }
    } else {
      dis.skipBytes(len);
    }
  }
  
  public final static int getActorField(int index, int field) {
    return actorData[index*16+field];
  }

  /**
   * Marks the actor's resources in memory.
   * 
   * @param index Index of actor type to be loaded.
   */
  public final static void loadResources(int index) {
    
    int idleSprite = getActorField(index, 0);
    GameUtil.setImageNeeds(idleSprite, 0x1);
    
    int spawnSprite = getActorField(index, 2);
    TileAnimation.preloadAnimation(spawnSprite, 0);
    
    int deathSprite = getActorField(index, 3);
    TileAnimation.preloadAnimation(deathSprite, 0);
    
    int chargeSprite = getActorField(index, 4);
    TileAnimation.preloadAnimation(chargeSprite, 0);
    
    for (int i=0 ; i<actorAnimData[index].length ; i++) {
      // The cast to short pulls the animation index back out of the low half.
      TileAnimation.preloadAnimation((short)actorAnimData[index][i], 0);
    }
    
    int fireSprite = getActorField(index, 6);
    // Field 6 is the missile sprite released during attack waves.
    Actor.preloadActor(fireSprite);
  }
    
  /**
   * Copy an actor from another
   * @param other Actor to make the copy from
   */
  public final static MapObject copyFromTemplate(int index, MapObject other) {
    MapObject m = new MapObject();
    m.posX = other.posX;
    m.posY = other.posY;
    m.depth = 5;
    m.typeIndex = index;
    m.spawnChance = 100;
    m.scriptId = -1;
    m.speed = -1;
    m.baseSpeed = -1;
    m.angle = other.angle;
    m.initialized = other.initialized;
    m.visible = false;
    m.faction = other.faction;
    m.finished = false;
    m.temporary = true;
    m.present = true;
    m.spriteId = getActorField(index, 0);
    m.behaviorType = getActorField(index, 14);
    m.defaultAction = TileAnimation.create(getActorField(index, 2));
    m.action = m.defaultAction;
    m.moveAnim = TileAnimation.create(getActorField(index, 3));
    m.chargeAnim = TileAnimation.create(getActorField(index, 4));
    // Behavior 2 is a single charge, so its charge animation must hold the last frame instead of
    // looping.
    if (m.behaviorType == 2) {
      m.chargeAnim.addFlags(1);
    }
    m.health = getActorField(index, 5);
    // The first wave waits half the field 10 delay.
    m.waveTimer = getActorField(index, 10) >> 1;
    m.addFlag(2);
    m.loadAnims();
    GameWorld.addPendingSprite(m);
    return m;
  }
  
  /**
   * Spawn a new MapObject
   */
  public final static MapObject spawn(int x, int y, int type, int ofX, int ofY, 
                                      int spawnChance, int scriptId, int angle, int speed, 
                                      int initialFlags) {
    MapObject m = new MapObject();
    // Tile coordinates are shifted into 1024 units per tile; pixel offsets are scaled by 32 pixels
    // per tile, so ofX=16 adds 512. Y grows the other way, so ofY is subtracted.
    m.posX = (x << 10) + ((ofX << 10) / 32);
    m.posY = (y << 10) - ((ofY << 10) / 32);
    m.depth = 0;
    m.typeIndex = type;
    m.spawnChance = spawnChance;
    // Group ids start at 1 in the data; 0 becomes -1, meaning no script.
    m.scriptId = scriptId-1;
    m.speed = speed;
    m.baseSpeed = speed;
    m.angle = angle;
    m.initialized = false;
    m.temporary = false;
    m.visible = true;
    m.faction = true;
    m.finished = false;
    // initialFlags seeds flags; bit 2 decides visibility outside state 13.
    m.flags = initialFlags;
    GameWorld.addPendingSprite(m);
    return m;
  }
  
  public final static MapObject findNearestActor(int y) {
    Vector monsters = GameWorld.level.entities;
    int len = monsters.size();
    int min = Integer.MAX_VALUE;
    MapObject mon = null;
    for (int i=0 ; i<len ; i++) {
      MapObject m = (MapObject)monsters.elementAt(i);
      // Only field 1 value 1 counts. A match below y returns at once, otherwise the smallest posY
      // is kept.
      if (getActorField(m.typeIndex, 1) == 1) {
        if (m.posY > y) {
          return m;
        }
        if (m.posY < min) {
          min = m.posY;
          mon = m;
        }
      }
    }
    if (min < Integer.MAX_VALUE) {
      return mon;
    }
    return null;
  }
  
  public final void updateSize() {
    int kind = getActorField(typeIndex, 1);
    if (kind == 1) {
      // Fixed size of 768 by 1024 units for this type; others take their size from sprite table
      // columns 4 and 5.
      width = 768;
      height = 1024;
    } else {
      width = (GameUtil.data[(int)spriteId*15+4] << 10) / 32;
      height = (GameUtil.data[(int)spriteId*15+5] << 10) / 32;  
    }
  }
  
  public final void tick() {
    update();
  }
  
  /**
   * Updates the actor.
   */  
  public final void update() {
    
    if (!initialized) {
      init();
    }
    
    if (!isInView()) {
      returnToSpawn();
    }
    
    // Visibility is rolled once per respawn, when the object first comes on screen.
    if (!presenceRolled && isOnScreen()) {
      updateActive();
      if (scriptId >= 0) {
        if (present && GameWorld.state == 13) {
          ScriptRunner.start(scriptId, false);
        }
      }
    }
     
    // Once the player is dead nothing below runs, so objects freeze in place.
    if (GameWorld.player.isDead()) {
      return;
    }
    
    clampPosition();
    
    if (present) {
      if (isOnScreen()) {
        ScriptRunner.resumeWait(101, this);
        updateSpawning();
      }           
      burn(20);
      advanceAction();
      
      for (int i=0 ; i<anims.length ; i++) {
        int animType = (int)(actorAnimData[typeIndex][i] & 0xFFFF0000) >> 16;
        switch (animType) {
          case 0:
            anims[i].update();
            break;
          case 1:
            anims[i].update();
            break;
          case 2:
            anims[i].update();
            // A type 2 animation stops looping once the enemy is at full health.
            Enemy e = GameWorld.enemy;
            if (e != null && e.getHealthPercent() >= 100) {
              anims[i].addFlags(1);
            }
            break;
        }
      }
    }
  }
  
  public final void paint(Graphics g) {
    if (present && getActorField(typeIndex, 1) != 1) {
      updateScreenPos();
      if (action != null) {
        action.draw(g, (int)screenX, (int)screenY);
      } else {
        GameUtil.drawFrame(g, (int)screenX, (int)screenY, (int)spriteId, 0, 
            GameWorld.getFrame(angle, (int)spriteId)<<4);
      }
      for (int i=0 ; i<anims.length ; i++) {
        int animType = (int)(actorAnimData[typeIndex][i] & 0xFFFF0000) >> 16;
        switch (animType) {
          case 1:
            // A type 1 animation is drawn only while an attack wave is running and missiles are
            // being released.
            if (delayTimer > 0 && firing) {
              anims[i].draw(g, (int)screenX, (int)screenY);
            }
            break;
          case 2:
            anims[i].draw(g, (int)screenX, (int)screenY);
            break;
          case 0:
            anims[i].draw(g, (int)screenX, (int)screenY);
            break;
        }
      }
    }
  }
  
  /** 
   * Follow another object.
   * 
   * @param parent Parent object.
   * @param speed Speed of the follower.
   */
  public final void followTarget(Sprite parent, int speed) {
    this.parent = parent;
    this.mode = MODE_FOLLOW;
    this.speed = speed;
    action = moveAnim;
  }
  
  /**
   * Don't follow any object but go forward.
   * 
   * @param angle Angle to go to.
   * @param speed Speed. 
   */
  public final void faceDirection(int angle, int speed) {
    this.angle = angle;
    this.mode = MODE_ANGLED;
    this.speed = speed;
    action = moveAnim;
  }
  
  /**
   * Handle the actor's destruction according to its life state.
   */
  public final void destroy() {
    int deathType = getActorField(typeIndex, 15);
    switch (deathType) {
      case 0:
        health = 0;
        present = false;
        return;
      case 1:
        int spriteA = GameWorld.levelConfig[8];
        // Drops an effect one step higher in depth than this object and leaves a replacement
        // object of another type at the same spot.
        Actor.spawn(posX, posY, spriteA, null, 180, 1, 0, -1, depth + 1, null, false, null);
        GameUtil.playSound(23);
        MapObject obA = spawn(0, 0, GameWorld.levelConfig[10], 0, 0, 100, -1, 180, -1, 0);
        obA.init();
        obA.posX = posX;
        obA.posY = posY;
        obA.spawnX = obA.posX;
        obA.spawnY = obA.posY;
        obA.temporary = true;
        obA.visible = false;
        // Clearing present hides the object until returnToSpawn brings it back.
        health = 0;
        present = false;
        return;
      case 2:
        int spriteB = GameWorld.levelConfig[7];
        Actor.spawn(posX, posY, spriteB, null, 180, 1, 0, -1, depth + 1, null, false, null);
        GameUtil.playSound(23);
        MapObject obB = spawn(0, 0, GameWorld.levelConfig[11], 0, 0, 100, -1, 180, -1, 0);
        obB.init();
        obB.posX = posX;
        obB.posY = posY;
        obB.spawnX = obB.posX;
        obB.spawnY = obB.posY;
        obB.temporary = true;
        obB.visible = false;
        health = 0;
        present = false;
        return;
      case 3:
        GameUtil.playSound(23);
        // Flag 1 makes burn emit effects until dyingTimer, 1500 units or 25 ticks, runs out.
        addFlag(1);
        health = 0;
        dyingTimer = 1500;
        return;
    }
  }
  
  /**
   * Set actor state.
   */
  public final void setProperty(int property, int value) {
    switch (property) {
      case 0:
        int maxHealth = getActorField(typeIndex, 5);
        // value is a percentage of the type's full health, e.g. 50 of 8 gives 4.
        health = (maxHealth * value / 100);
        return;
      case 1:
        speed = value;
        return;
      case 2:
        faction = value == 1;
        return;
      case 6:
        behaviorType = value;
        return;
    }
  }
    
  /**
   * Give permission to finish attack sequence.
   */
  public final void attack() {
    attackOrdered = true;
  }
  
  public final int getHealthPercent() {
    int health = (int)this.health;
    int maxHealth = getActorField(typeIndex, 5);
    int ratio = (health * 100) / maxHealth;
    // Damaged but alive never reports 0 percent, so only a dead object reads as 0.
    if (ratio == 0 && health > 0) {
      ratio = 1;
    }
    return ratio;
  }
  
  private MapObject() {
    super();
  }
  
  /**
   * Limit MapObjects position.
   * 
   * If MapObject is stuck to ground, calculate position from ground.
   * Otherwise move it and stop once the movement ends.
   */
  private final void clampPosition() {
    
    // Stage scrolls vertically, so update position based on it
    if (GameWorld.level.scrollDelta != 0) {
      posY -= GameWorld.level.scrollDelta * 32;
      spawnY -= GameWorld.level.scrollDelta * 32;
      // The round trip through 1024 units snaps the value to a whole pixel, then adds one unit.
      spawnY = (((spawnY * 32) >> 10) << 10) / 32 + 1;
    }      

    if (speed <= 0) {
      // Attach to terrain
      posY = (((posY * 32) >> 10) << 10) / 32 + 1;
    } else {
      // Movement finished: stop and notify waiting scripts
      if (move(speedToUnits(speed))) {
        parent = null;
        mode = MODE_ANGLED;
        speed = 0;
        ScriptRunner.resumeWait(104, this);
      }      
    }
  }
  
  /**
   * What should this object do when it touches something.
   * 
   * This method is called when objects collide.
   * @param parent Sprite that touched us.
   */
  public final boolean onOverlap(Sprite other) {
    int kind = getActorField(typeIndex, 1);
    int stage = GameWorld.level.stage;
    if (present) {
      if (kind == 4 && stage == 7) {
        health = 0;
        destroy();
        GameWorld.level.advanceProgress();
        return true;
      } else if ((kind == 3 || kind == 2) && stage != 7) {
        if (health > 0) {
          // Each hit removes the other sprite's hitCount.
          health -= other.hitCount;
          if (health <= 0) {
            destroy();
            if (kind == 3) {
              // Tell world that one enemy was destroyed
              GameWorld.level.advanceProgress();
              GameWorld.player.kills++;
            }
          } else {
            // Hit effect and sound
            int spriteC = GameWorld.levelConfig[7];
            Actor.spawn(other.posX, other.posY, 
                        spriteC, null, 180, 1, 250, -1, depth + 1, null, false, null);
            GameUtil.playSound(23);
          }
        }
        return true;
      } else if (kind == 5) {
        GameWorld.enemy.onHitBy(other);
      }
    }
    return false;
  }
  
  public final boolean onOverlapPush(Sprite other) {
    ScriptRunner.resumeWait(102, this);
    return true;
  }
  
  /**
   * Decide whether this object should be visible or not.
   */
  private final void updateActive() {
    presenceRolled = true;
    if (GameWorld.state == 13) {
      present = false;
      int chance = GameUtil.randomInt(100);
      // spawnChance is a percentage; 100 always shows, 0 shows only on a roll of 0.
      if (chance > spawnChance) {
        return;
      }
      present = true;
    } else {
      present = (flags & 2) == 2;
    }
  }
  
  /**
   * Move object to spawning position.
   */
  private final void returnToSpawn() {
    
    // Temporary objects are removed instead of being sent back to their spawn point.
    if (temporary) {
      active = false;
      ScriptRunner.notifyActorDone(this);
      return;
    }
    
    // The spawn point moves up one map repeat (mapHeight rows).
    spawnY += GameWorld.level.mapHeight * 1024; 
    posX = spawnX;
    posY = spawnY;
    int kind = getActorField(typeIndex, 1);
    
    // Reset animation classes
    resetAnims();
    
    if (chargeAnim != null) {
      chargeAnim.reset();
    }
    
    if (behaviorType == 2) {
      chargeAnim.addFlags(1);
    }
    
    if (kind == 5) {
      if (present) {
        GameWorld.enemy.release();
      }
      return;
    }
        
    // A live target left without being destroyed
    int stage = GameWorld.level.stage;
    // A live target that scrolled away before it became hostile counts against the stage.
    if (!wasHostile && present && health > 0 && (kind == 3 && stage != 7 || kind == 4 && stage == 7)) {
      GameWorld.level.addMiss();
    }
    
    // Reset actors' data
    this.health = (int)getActorField(typeIndex, 5);
    waveTimer = getActorField(typeIndex, 10) >> 1;
    this.speed = baseSpeed;
    presenceRolled = false;
    this.finished = false;
    removeFlag(1);
    // Outside state 13 the object counts as hostile already, so its leaving is never reported.
    wasHostile = GameWorld.state != 13;
  } 
  
  /** 
   * Updates monster waves. May begin a new wave attack sequence. 
   */
  private final void updateSpawning() {
        
    if (delayTimer > 0) {
      // While a wave runs, the delay drops one tick per frame; when it runs out the attack ends.
      delayTimer -= 60;
      updateWave();
      if (delayTimer <= 0) {
        finishAttack();
      }
      return;
    } else if ((GameWorld.state == 13 || attackOrdered) && !finished) {     
      
      // Behavior 2 charges in state 13 only after a script calls attack.
      if (behaviorType == 2 && GameWorld.state == 13) {
        if (!attackOrdered) {
          return;
        }
      }
      if (health <= 0) {
        return;
      }
      startAttack();
    }
  }
  
  /**
   * Start attacking
   */
  private final void startAttack() {
    switch (behaviorType) {
      case 0: {
        
        Player p = GameWorld.player;
        
        // Chase distance
        long dist = (1024 * getActorField(typeIndex, 9)) / 10;
        
        if (dist > 0) {
          // Outside chase distance?
          if (GameWorld.state == 13) {
            long d = GameUtil.distanceSq(posX, posY, p.posX, p.posY);
            if (d > dist * dist) {
              // Too far, wait and check again next frame
              return;
            }
          }
        }
        
        int burstGap = getActorField(typeIndex, 13);
        int burstCount = getActorField(typeIndex, 12);
        waveTimer = getActorField(typeIndex, 13);
        waveCount = 0;
        // Covers every burst plus a pause drawn from fields 10 and 11.
        delayTimer = burstGap * burstCount 
                     + GameUtil.randomRange(getActorField(typeIndex, 10), 
                     getActorField(typeIndex, 11));
        break;
      }
      case 1: {
        
        Player p = GameWorld.player;
        
        // Chase distance
        long dist = (1024 * getActorField(typeIndex, 9)) / 10;
        
        if (dist > 0) {
          // Outside chase distance?
          if (GameWorld.state == 13) {
            long d = GameUtil.distanceSq(posX, posY, p.posX, p.posY);
            if (d > dist * dist) {
              // Too far, wait and check again next frame
              return;
            }
          }
        }
        
        waveTimer = getActorField(typeIndex, 13);
        
        int burstGap = getActorField(typeIndex, 13);
        int burstCount = getActorField(typeIndex, 12);
        int ofLow = getActorField(typeIndex, 10);
        int ofHigh = getActorField(typeIndex, 11);
        
        delayTimer = (waveTimer + burstGap * burstCount) 
                      + GameUtil.randomRange(ofLow, ofHigh);
        waveCount = 0;
        break;
      }
      case 2: 
        waveCount = 0;
        // A charge lasts exactly as long as its charge animation.
        delayTimer = chargeAnim.getDuration();
        break;
    }
  }
  
  /**
   * Stop attacking
   */
  private final void finishAttack() {
    switch (behaviorType) {
      case 0:
        attackOrdered = false;
        break;
      case 1: {
        // Behavior 1 never stops: it picks a new pause from fields 10 and 11 and starts again.
        waveTimer = GameUtil.randomRange(getActorField(typeIndex, 10),
         getActorField(typeIndex, 11));
        startAttack();
        return;
      }
      case 2:
        finished = true;
        attackOrdered = false;
        break;
    }
    ScriptRunner.resumeWait(103, this);
  }
  
  /**
   * Update single wave turn
   */
  private final void updateWave() {
    
    // Continue playing charge sequence in previous animation
    if (chargeAnim != null) {
      action = chargeAnim;
    }
      
    switch (behaviorType) {
      case 1:
      case 0: {
        
        waveTimer -= 60;
        int sprite;
        
        // One burst per field 13 interval, at most field 12 bursts per wave.
        if (waveTimer <= 0 && waveCount < getActorField(typeIndex, 12)) {
  
          if ((sprite = getActorField(typeIndex, 6)) >= 0) {
            firing = true;
            Player p = GameWorld.player;
            
            // Chase distance
            long dist = (1024 * getActorField(typeIndex, 9)) / 10;
            
            // Missiles are only released within chase distance
            if (dist > 0 && GameWorld.state == 13) {
              long d = GameUtil.distanceSq(posX, posY, p.posX, p.posY);
              if (d <= dist * dist) {
                int missileCount = getActorField(typeIndex, 7);
                int distance = (getActorField(typeIndex, 8) << 10) / 10;      
                int attackTimer = getActorField(typeIndex, 13);
                int playerX = GameWorld.player.posX;
                int playerY = GameWorld.player.posY;
                
                // Spawn area around the player
                int minX = playerX - distance;
                int maxX = playerX + distance;
                int minY = playerY - distance;
                int maxY = playerY + distance;
                
                // Spreads missile start times over the burst gap; the +3 keeps the divisor
                // positive for any count from zero up.
                int segmentLength = (attackTimer / (missileCount + 3));
                
                // This for loop places the missiles at random x, y positions
                for (int i=0 ; i<missileCount ; i++) {
                  int x = GameUtil.randomRange(minX, maxX);
                  int y = GameUtil.randomRange(minY, maxY);  
                  // randomRange gets 20 as its lower bound even when segmentLength is smaller than
                  // 20.
                  int timerOfs = GameUtil.randomRange(20, segmentLength);
                  Actor.spawn(x, y, sprite, null, 180, 1, 
                              getActorField(typeIndex, 13) 
                              + (i * timerOfs), -1, GameWorld.player.depth + 1, this, true, null);  
                }
                GameUtil.playSound(20);
              } else {
                firing = false;
              }
            }
          }
          waveCount++;
          waveTimer = getActorField(typeIndex, 13);
        }
        break;
      }
    }
  }
  
  /**
   * Initialize this actor.
   */
  private final void init() {
    
    spriteId = getActorField(typeIndex, 0);
    updateSize();
    // Moves the anchor from the tile corner to the tile centre, 512 being half a tile.
    posX += 512;
    posY += (height >> 1) - 1024 + 32 + 1;
    posY = (((posY * 32) >> 10) << 10) / 32 + 1;
    spawnX = posX;
    spawnY = posY;
    defaultAction = TileAnimation.create(getActorField(typeIndex, 2));
    moveAnim = TileAnimation.create(getActorField(typeIndex, 3));
    chargeAnim = TileAnimation.create(getActorField(typeIndex, 4));
    action = defaultAction;
    loadAnims();
    
    waveTimer = getActorField(typeIndex, 10) >> 1;
    health = getActorField(typeIndex, 5);  
    behaviorType = getActorField(typeIndex, 14);
    if (behaviorType == 2) {
      chargeAnim.addFlags(1);
    }
    
    initialized = true;
    wasHostile = GameWorld.state != 13;
  }

  private final void loadAnims() {
    int len = actorAnimData[typeIndex].length;
    anims = new TileAnimation[len];
    for (int i=0 ; i<len ; i++) {
      short spriteIndex = (short)(actorAnimData[typeIndex][i] & 0x0000FFFF);
      anims[i] = TileAnimation.create(spriteIndex);
    }
  }
  
  private final void resetAnims() {
    int len = actorAnimData[typeIndex].length;
    for (int i=0 ; i<len ; i++) {
      anims[i].reset();
    }
  }
  
  /**
   * Determine if an object is on the screen boundaries.
   * In addition the object's angle is also checked for direction.
   */
  public final boolean isInView() {
    // Five times two tiles plus a 140 degree step: the distance above the camera before an object
    // counts as out of view.
    int buff = (2048 + speedToUnits(140)) * 5;
    int left = posX - (width >> 1);
    int right = left + width;
    
    int top = posY - (height >> 1);
    int bottom = 0;
    
    if (top < GameWorld.cameraY - buff) {
      return false;
    }
    // An object off the left or right edge is out of view only if its angle points further out.
    if ((right < 0 && angle >= 180) || left > (int)GameWorld.level.mapWidth << 10 && angle <= 180) {
      return false;
    }
    return true;
  }
  
  public final void burn(int chance) {
    // Flag 1 is set by destroy type 3; only that dying state spawns effects.
    if ((flags & 1) == 1) {
      dyingTimer -= 60;
      if (dyingTimer <= 0) {
        present = false;
      }
      if (GameUtil.randomInt(100) < chance) {
        Actor.spawn(GameUtil.randomRange(posX - (width >> 2), posX + (width >> 2)), 
                    GameUtil.randomRange(posY - (height >> 1), posY + (height >> 1)), 
                   GameWorld.levelConfig[7], null, 180, 1, 0, -1, depth + 3, null, true, null);
      }
    }
  }
}
