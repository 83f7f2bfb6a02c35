/*
 * Loads a shared table of effect types from a data stream, then runs each spawned effect through
 * firing, movement, drawing, collision and a death sequence. loadData must run before create,
 * because create, attack and paint all read the static effectData and patternData arrays through
 * getField and getPatternValue. create builds one effect and registers it with GameWorld. Through
 * spawnPattern and placeNear it also adds formation copies that share its type, heading and depth.
 * On each update or tick the effect moves, and once health is 0 or below it steps updateDeath
 * until that reports it finished. ScriptRunner.resumeWait is called with codes 100, 101, 102 and
 * 104 at marked events.
 */
import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;

public final class Effect extends Sprite {
   /**
    * Static count that update raises by one for each effect that passes its visibility checks in
    * that call.
    */
   public static int liveCount = 0;

   /**
    * Death stage: 0 means not started, 1 explodes, 2 spins until off screen, and 3 spins with a
    * chance to explode. Any other value makes updateDeath report that the effect is finished.
    */
   private int deathState;

   /**
    * At 0 or below the effect is dying. It starts at field 8, scaled by difficulty, and hits lower
    * it.
    */
   private int health;

   /**
    * Row of effectData and patternData that this effect uses.
    */
   private int typeIndex;

   /**
    * Falls by 60 per update, and attack may fire once it is 0 or below.
    */
   private int fireTimer;

   /**
    * In death state 1 it counts up to 1. In states 2 and 3 it counts down by 60 from the current
    * animation's duration.
    */
   private int animTimer;

   /**
    * Phase timer of the shake cycle, run in paint for special types only.
    */
   private int shakeTimer;

   /**
    * Jitter bound for the current burst, and 0 between bursts.
    */
   private int shakeAmount;

   /**
    * Current jitter offsets, kept until the next re-roll.
    */
   private int shakeX;

   private int shakeY;

   /**
    * Turn added per update in spin mode, set from GameUtil.randomRange(-2, 2).
    */
   private int spinStep;

   /**
    * Running sum of absolute spin steps, reset once it reaches spinLimit.
    */
   private int spinProgress;

   /**
    * Frame variant passed to drawFrame and to the spin animations, taken from field 18.
    */
   private int variant;

   /**
    * Total turn after which spin mode ends, set to 30 on a spin death.
    */
   private int spinLimit;

   // 20 ints per effect type
   private static int[] effectData = null;

   // per effect type: 5 ints per spawn point (x, y, extra value)
   private static int[][] patternData = null;

   /**
    * The first call fills both arrays. Any later call skips the block by its leading size, so the
    * first table stays in use.
    */
   public static final void loadData(DataInputStream in) throws IOException {
      short size = in.readShort();
      if (effectData == null) {
         short count = in.readShort();
         effectData = new int[count * 20];
         patternData = new int[count][];
         for (int id = 0; id < count; id++) {
            int base = id * 20;
            // Field 0 is the sprite record id. Field 19 is the sprite paint draws beneath the
            // body, and a negative value means none.
            effectData[base + 0] = in.readShort();
            effectData[base + 19] = in.readShort();
            // A frame flag above 0 names a bit of the sprite's frame mask, with 1 meaning bit 0. A
            // flag of 0 or less is stored in field 18 unchanged.
            int frameBit = in.readByte();
            if (frameBit > 0) {
               // turn the frame flag into its index among the sprite's available frames
               int spriteId = effectData[base + 0];
               short frameMask = GameUtil.data[spriteId * 15 + 11];
               int wanted = 1 << frameBit - 1;
               int frameIndex = 0;
               // Counts the set mask bits up to and including the wanted bit. With mask 0b1011 and
               // flag 4 (bit 3), bits 0, 1 and 3 are set, so the stored index is 3.
               for (int bit = 0; bit < 16; bit++) {
                  if ((frameMask & 1 << bit) > 0) {
                     frameIndex++;
                  }

                  if ((1 << bit & wanted) == wanted) {
                     frameBit = frameIndex;
                     break;
                  }
               }
            }

            effectData[base + 18] = frameBit;
            // Fields 1 to 4 are signed bytes. Field 1 equal to 1 marks the special kind that
            // shakes, plays sound 17 on creation and uses other debris and pickup types. Field 3
            // is the number of shots per pattern point.
            for (int k = 1; k < 5; k++) {
               effectData[base + k] = in.readByte();
            }

            // Field 5 is the start speed, 8 the base health, 17 the damage dealt to whatever the
            // effect hits, and 6 and 7 bound the fire interval.
            effectData[base + 5] = in.readShort();
            effectData[base + 8] = in.readShort();
            effectData[base + 17] = in.readShort();
            effectData[base + 6] = in.readShort();
            effectData[base + 7] = in.readShort();
            effectData[base + 15] = in.readByte();
            // Fields 12, 13 and 14 pack bytes that getField unpacks as fields 100 to 107.
            effectData[base + 12] = in.readInt();
            effectData[base + 13] = in.readShort();
            effectData[base + 14] = in.readShort();
            // Pattern offsets are rotated here by the sprite's spawn angle and stored that way.
            // attack rotates them again by its aim.
            int angle = getSpawnAngle((short) (effectData[base + 0] & '\uffff'));
            byte len = in.readByte();
            patternData[id] = new int[5 * len];
            for (int i = 0; i < len; i++) {
               int ix = i * 5;
               int x = in.readByte();
               int y = in.readByte();
               // The third byte goes to slot 2, and slots 3 and 4 of each point stay 0.
               patternData[id][ix + 2] = in.readByte();
               int[] pos = GameUtil.rotate(x, y, angle);
               patternData[id][ix + 0] = pos[0];
               patternData[id][ix + 1] = pos[1];
            }
         }
      } else {
         in.skipBytes(size);
      }
   }

   /**
    * Fields below 100 return the stored int. Fields 100 to 107 return one byte of a packed field
    * as a signed value, so a stored byte of 0xFF reads as -1. That is how field 105 can be
    * negative and turn off the spinning death.
    */
   public static final int getField(int type, int field) {
      int base = type * 20;
      switch (field) {
         case 100:
            return (byte) (effectData[base + 12] & 255);
         case 101:
            return (byte) (effectData[base + 14] & 255);
         case 102:
            return (byte) (effectData[base + 12] >> 8 & 255);
         case 103:
            return (byte) (effectData[base + 12] >> 16 & 255);
         case 104:
            return (byte) (effectData[base + 12] >> 24 & 255);
         case 105:
            return (byte) (effectData[base + 13] & 255);
         case 106:
            return (byte) (effectData[base + 14] >> 8 & 255);
         case 107:
            return (byte) (effectData[base + 13] >> 8 & 255);
         default:
            return effectData[base + field];
      }
   }

   public static final int getPatternValue(int type, int point, int field) {
      int start = point * 5;
      switch (field) {
         case 5:
            // Field 5 returns the number of pattern points for the type, and point is ignored.
            // Otherwise field must be 0 to 4.
            return patternData[type].length / 5;
         default:
            return patternData[type][start + field];
      }
   }

   /**
    * An angle of Integer.MIN_VALUE leaves angle and rotation as placeAround left them.
    */
   public static final Effect create(int sides, int type, int angle, int formation, int depth) {
      Effect effect = new Effect();
      effect.typeIndex = type;
      effect.spriteId = getField(type, 0);
      // spriteId holds this type's sprite record id. Pixel sizes become world units by << 10 /
      // 32, i.e. times 32, so 16 px gives 512.
      effect.width = (GameUtil.data[effect.spriteId * 15 + 4] << 10) / 32;
      effect.height = (GameUtil.data[effect.spriteId * 15 + 5] << 10) / 32;
      // Side bits 4 and 8 survive only when the sprite has a frame facing exactly 90 or 270.
      int newFrom = filterSpawnSides(sides, effect.spriteId);
      effect.placeAround(newFrom);
      effect.depth = depth;
      effect.speed = getField(type, 5);
      if (angle != Integer.MIN_VALUE) {
         effect.angle = angle;
         effect.rotation = angle;
      }

      // With no parent, init sets health from the type and difficulty, the default animation,
      // damage and visibility before the effect is queued.
      effect.init(null);
      GameWorld.addPendingSprite(effect);
      if (getField(effect.typeIndex, 1) == 1) {
         GameUtil.playSound(17);
      }

      // Runs after init and registration, because placeNear copies the parent's final angle, speed
      // and depth.
      spawnPattern(effect, formation);
      return effect;
   }

   /**
    * Per-frame step that, unlike update, ignores time stop, view limits and firing, and passes
    * true to hasOverlap. A dying effect runs its death steps and, when they finish, is deactivated
    * and signals code 100.
    */
   @Override
   public final void tick() {
      if (this.health <= 0) {
         if (this.updateDeath()) {
            this.active = false;
            ScriptRunner.resumeWait(100, this);
            return;
         }

         this.updateMovement();
         this.advanceAction();
      } else {
         this.updateMovement();
         this.advanceAction();
         boolean onScreen = this.isOnScreen();
         // Subtracting the flag clears it only because the test has just shown it set. Code 100 is
         // therefore signalled once, when the effect is off screen.
         if (!onScreen && (this.flags & FLAG_FORCE_RESPAWN) == FLAG_FORCE_RESPAWN) {
            this.flags -= FLAG_FORCE_RESPAWN;
            ScriptRunner.resumeWait(100, this);
         }

         if (onScreen) {
            ScriptRunner.resumeWait(101, this);
         }

         // Only live effects check overlaps here.
         this.hasOverlap(true);
      }
   }

   /**
    * Removes the effect once it is neither on screen nor in view. After the level is complete, it
    * is also removed as soon as it is off screen.
    */
   @Override
   public final void update() {
      boolean onScreen = this.isOnScreen();
      if (onScreen || this.isInView()) {
         if (GameWorld.level.complete && !onScreen) {
            this.active = false;
            return;
         }

         liveCount++;
         if (this.health <= 0) {
            // A dying effect deals no damage. Its death steps still run under time stop, but it
            // does not move.
            this.hitCount = 0;
            if (this.updateDeath()) {
               this.active = false;
               return;
            }

            if (GameWorld.player.isTimeStopped()) {
               return;
            }

            this.updateMovement();
            this.advanceAction();
         } else {
            // Under time stop a live effect only checks overlaps, and its fire timer does not run.
            if (GameWorld.player.isTimeStopped()) {
               this.hasOverlap(false);
               return;
            }

            // Outside state 13 the timer keeps falling, so on entering that state a due effect
            // fires at once. A due effect that is off screen waits, without resetting, until it
            // appears. The next interval is drawn between fields 6 and 7.
            if (this.fireTimer <= 0 && GameWorld.state == 13) {
               if (onScreen) {
                  this.attack();
                  this.fireTimer = GameUtil.randomRange(getField(this.typeIndex, 6), getField(this.typeIndex, 7));
               }
            } else {
               this.fireTimer -= 60;
            }

            this.updateMovement();
            this.advanceAction();
            this.hasOverlap(false);
         }
      } else {
         this.active = false;
      }
   }

   @Override
   public final void paint(Graphics g) {
      this.updateScreenPos();
      int palette = 0;
      // The frame index is packed above the 4 palette bits, and the palette here is 0.
      int index = GameWorld.getFrame(this.rotation, this.spriteId);
      int underSpriteId;
      // A type with field 19 >= 0 draws a second sprite first, beneath the body, shifted by half
      // the depth on both axes.
      if ((underSpriteId = getField(this.typeIndex, 19)) >= 0) {
         // The under sprite uses its own frame for the same rotation, with variant 0.
         int underFrame = GameWorld.getFrame(this.rotation, underSpriteId) << 4;
         GameUtil.drawFrame(g, this.screenX + (this.depth >> 1), this.screenY + (this.depth >> 1), underSpriteId, 0, palette | underFrame);
      }

      // With an action set, the action draws the body and the plain frame is skipped.
      if (this.action != null) {
         this.action.draw(g, this.screenX, this.screenY);
      } else {
         // Special types cycle through a 250 burst that draws an extra jittered copy, then 750
         // without it. The timer drops 60 per paint, so a burst lasts 5 paints and a pause 13.
         if (getField(this.typeIndex, 1) == 1) {
            this.shakeTimer -= 60;
            if (this.shakeTimer <= 0) {
               if (this.shakeAmount > 0) {
                  this.shakeAmount = 0;
                  this.shakeTimer = 750;
               } else {
                  this.shakeAmount = GameUtil.randomRange(5, 15);
                  this.shakeTimer = 250;
               }
            }

            if (this.shakeAmount > 0) {
               // Jitter is re-rolled only on even frame counts, so each offset holds across the
               // odd frame that follows.
               if (GameWorld.frameCount % 2 == 0) {
                  this.shakeX = GameUtil.randomRange(-this.shakeAmount, this.shakeAmount);
                  this.shakeY = GameUtil.randomRange(-this.shakeAmount, this.shakeAmount);
               }

               GameUtil.drawFrame(g, this.screenX + this.shakeX, this.screenY + this.shakeY, this.spriteId, this.variant, palette | index << 4);
            }
         }

         // The steady frame is drawn last, over the jittered copy.
         GameUtil.drawFrame(g, this.screenX, this.screenY, this.spriteId, this.variant, palette | index << 4);
      }
   }

   /**
    * Zero health makes the next update or tick start the death sequence rather than removing the
    * effect at once.
    */
   @Override
   public final void destroy() {
      this.health = 0;
   }

   @Override
   public final void setProperty(int property, int value) {
      switch (property) {
         case 0:
            // Sets health to a percentage of the base value, without the difficulty bonus from init.
            // Base 40 with value 50 gives 20.
            this.health = getField(this.typeIndex, 8) * value / 100;
            break;
         case 1:
            this.speed = value;
            break;
         case 2:
            // Property 2 sets faction true only for value 1. Properties other than 0 to 2 are
            // ignored.
            this.faction = value == 1;
      }
   }

   private Effect() {
   }

   /**
    * Resets the per-life state from the type row, for new effects and formation copies alike.
    */
   private final void init(Effect parent) {
      this.defaultAction = TileAnimation.create(getField(this.typeIndex, 100));
      this.health = getField(this.typeIndex, 8);
      // Difficulties 1 and 2 both add 125 percent, giving 2.25 times the base health, so 40 becomes 90.
      if (GameWorld.difficulty == 1) {
         this.health += this.health * 125 / 100;
      } else if (GameWorld.difficulty == 2) {
         this.health += this.health * 125 / 100;
      }

      // hitCount is the damage this effect deals to what it hits. update and the spin death set it
      // to 0 while the effect is dying.
      this.hitCount = getField(this.typeIndex, 17);
      this.deathState = 0;
      this.action = this.defaultAction;
      // Field 18 is the frame index that loadData derived from the frame flag.
      this.variant = getField(this.typeIndex, 18);
      this.wobbleX = 0;
      this.wobbleAngleX = 0;
      this.wobbleY = 0;
      this.wobbleAngleY = 0;
      this.visible = true;
      this.faction = true;
      if (getField(this.typeIndex, 1) == 1) {
         // A random start below 750 keeps copies from shaking in step.
         this.shakeTimer = GameUtil.randomInt(750);
      }
   }

   /**
    * Turns a child whose posX and posY hold an offset in the formation frame into a copy of the
    * parent. The offset is rotated and added to the parent's position. The parent's type, sprite,
    * size, depth and heading are then copied before init and registration.
    */
   private static final void placeNear(Effect effect, Effect parent) {
      // With parent angle 180 the offset is rotated by 180, and with angle 90 by 270.
      int dir = 180 + (180 - parent.angle);
      if (parent.posX < GameWorld.cameraX) {
         dir = 270 + (90 - parent.angle);
      } else if (parent.posX > GameWorld.cameraX + (GameWorld.width << 10) / 32) {
         dir = 90 + (270 - parent.angle);
      }

      int[] pos = GameUtil.rotate(effect.posX, effect.posY, dir);
      effect.posX = parent.posX + pos[0];
      effect.posY = parent.posY + pos[1];
      effect.speed = parent.speed;
      effect.typeIndex = parent.typeIndex;
      effect.spriteId = parent.spriteId;
      effect.width = parent.width;
      effect.height = parent.height;
      effect.depth = parent.depth;
      effect.angle = parent.angle;
      effect.rotation = parent.rotation;
      effect.init(parent);
      GameWorld.addPendingSprite(effect);
   }

   // spawns extra copies of the effect arranged in a formation around it
   private static final void spawnPattern(Effect effect, int formation) {
      Effect child1 = null;
      Effect child2 = null;
      Effect child3 = null;
      Effect child4 = null;
      // GameUtil.data[94] is entry 4 (width, as used in create) of sprite record 6, divided by 8.
      // Adding it to the effect size spaces the copies apart.
      int spacing = GameUtil.data[94] >> 1 >> 2;
      // w and h are the step between copies: the effect's size plus the spacing in world units. A
      // 16 px effect (512) with 8 px spacing (256) gives w = 768, so formation 3 puts copies at
      // -768 and -1536 on x before rotation.
      int w = effect.width + (spacing << 10) / 32;
      int h = effect.height + (spacing << 10) / 32;
      // Formations 1 and 2 add one copy, 3 to 5 add two, 6 to 9 add three, and 10 and 11 add four.
      // 0 and any other value add none.
      switch (formation) {
         case 0:
            break;
         case 1:
            child1 = new Effect();
            child1.posX = -w;
            child1.posY = 0;
            placeNear(child1, effect);
            break;
         case 2:
            child1 = new Effect();
            child1.posX = 0;
            child1.posY = -h;
            placeNear(child1, effect);
            break;
         case 3:
            for (int i = 1; i < 3; i++) {
               child1 = new Effect();
               child1.posX = -(i * w);
               child1.posY = 0;
               placeNear(child1, effect);
            }
            break;
         case 4:
            for (int i = 1; i < 3; i++) {
               child1 = new Effect();
               child1.posX = 0;
               child1.posY = -(i * h);
               placeNear(child1, effect);
            }
            break;
         case 5:
            child1 = new Effect();
            child1.posX = w >> 1;
            child1.posY = -h;
            placeNear(child1, effect);
            child2 = new Effect();
            // This shifts the negated width, rounding toward negative infinity, and for an even w
            // it equals -(w / 2).
            child2.posX = -w >> 1;
            child2.posY = -h;
            placeNear(child2, effect);
            break;
         case 6:
            for (int i = 1; i < 4; i++) {
               child1 = new Effect();
               child1.posX = -(i * w);
               child1.posY = 0;
               placeNear(child1, effect);
            }
            break;
         case 7:
            for (int i = 1; i < 4; i++) {
               child1 = new Effect();
               child1.posX = 0;
               child1.posY = -(i * h);
               placeNear(child1, effect);
            }
            break;
         // The three copies fill the other corners of a 2 by 2 block around the parent.
         case 8:
            child1 = new Effect();
            child1.posX = -w;
            child1.posY = 0;
            placeNear(child1, effect);
            child2 = new Effect();
            child2.posX = -w;
            child2.posY = -h;
            placeNear(child2, effect);
            child3 = new Effect();
            child3.posX = 0;
            child3.posY = -h;
            placeNear(child3, effect);
            break;
         case 9:
            child1 = new Effect();
            child1.posX = -w;
            child1.posY = 0;
            placeNear(child1, effect);
            child2 = new Effect();
            child2.posX = -(w + (w >> 1));
            child2.posY = -h;
            placeNear(child2, effect);
            child3 = new Effect();
            child3.posX = w >> 1;
            child3.posY = -h;
            placeNear(child3, effect);
            break;
         // Four copies arc above the parent: two at height h on the outside and two at 2h nearer
         // the middle.
         case 10:
            child1 = new Effect();
            child1.posX = -w;
            child1.posY = -h;
            placeNear(child1, effect);
            child2 = new Effect();
            child2.posX = -(w >> 1);
            child2.posY = -(2 * h);
            placeNear(child2, effect);
            child3 = new Effect();
            child3.posX = w >> 1;
            child3.posY = -(2 * h);
            placeNear(child3, effect);
            child4 = new Effect();
            child4.posX = w;
            child4.posY = -h;
            placeNear(child4, effect);
            break;
         case 11:
            child1 = new Effect();
            child1.posX = -w;
            child1.posY = 0;
            placeNear(child1, effect);
            child2 = new Effect();
            child2.posX = -(w + (w >> 1));
            child2.posY = -h;
            placeNear(child2, effect);
            child3 = new Effect();
            child3.posX = -(w >> 1);
            child3.posY = -h;
            placeNear(child3, effect);
            child4 = new Effect();
            child4.posX = w >> 1;
            child4.posY = -h;
            placeNear(child4, effect);
      }
   }

   /**
    * move is called on every update, and spin mode then adds a further step along the turned
    * angle.
    */
   private final void updateMovement() {
      this.updateWobble();
      // The unit moves at its speed. Stages 9 and 10 scale it by 1.75.
      int vel = speedToUnits(this.speed);
      int stage;
      if ((stage = GameWorld.level.stage) == 9 || stage == 10) {
         vel = vel * 175 / 100;
      }

      // When move reports true, the effect drops its parent, returns to MODE_ANGLED and signals
      // code 104.
      if (this.move(vel)) {
         this.mode = MODE_ANGLED;
         this.parent = null;
         ScriptRunner.resumeWait(104, this);
      }

      switch (this.mode) {
         case 2:
            // Spin mode ends once the summed turn reaches spinLimit. Step 2 with limit 30 ends on
            // the 15th call, after a turn of 30.
            this.spinProgress += Math.abs(this.spinStep);
            if (this.spinProgress >= this.spinLimit) {
               this.spinProgress = 0;
               this.mode = MODE_ANGLED;
            }

            this.angle += this.spinStep;
            this.rotation += this.spinStep;
            int dir = this.angle;
            // posX takes the sin part and posY the cos part of the extra step, each multiplied by
            // vel and divided by 255.
            if (vel > 0) {
               this.posX = this.posX + vel * GameUtil.sin(dir) / 255;
               this.posY = this.posY + vel * GameUtil.cos(dir) / 255;
            }
         default:
      }
   }

   /**
    * Fires field 3 shots from each pattern point, with the whole volley aimed within 5 either side
    * of the heading.
    */
   @Override
   public final void attack() {
      int spreadAngle = GameUtil.randomRange(this.angle - 5, this.angle + 5);
      int type = this.typeIndex;
      if (patternData[type] != null) {
         // A type with no pattern points fires nothing, and so does one with field 3 at 0 or
         // below.
         int count = getPatternValue(type, 0, 5);
         int shots;
         if ((shots = getField(this.typeIndex, 3)) > 0) {
            for (int point = 0; point < count; point++) {
               int[] offset;
               int offsetX = (offset = GameUtil.rotate(getPatternValue(type, point, 0), getPatternValue(type, point, 1), spreadAngle))[0];
               int offsetY = offset[1];
               // Offsets in pixels are scaled by 32 to world units. y is subtracted, so a positive
               // pattern y gives a smaller posY.
               int spawnX = this.posX + (offsetX << 10) / 32;
               int spawnY = this.posY - (offsetY << 10) / 32;
               int bulletType;
               int bulletSpeed = Actor.getSpriteData(bulletType = getField(this.typeIndex, 101), 1);
               // Bullets move at least 10 faster than the effect, and 1.8 times faster in stages 9
               // and 10.
               if (this.speed + 10 > bulletSpeed) {
                  bulletSpeed = this.speed + 10;
               }

               int stage;
               if ((stage = GameWorld.level.stage) == 9 || stage == 10) {
                  bulletSpeed = bulletSpeed * 180 / 100;
               }

               // Shots from one point are staggered over half the minimum fire interval. Field 6
               // of 1200 with 3 shots gives delays of 0, 200 and 400.
               int delay = getField(this.typeIndex, 6) / (shots * 2);

               for (int shot = 0; shot < shots; shot++) {
                  Actor.spawn(spawnX, spawnY, bulletType, this, spreadAngle, 1, shot * delay, bulletSpeed, this.depth - 1, this, true, null);
               }
            }
         }
      }
   }

   /**
    * Actors handle their own onOverlap first and still damage this effect, special or not. Other
    * sprites are ignored by the special kind, which returns false. A Player or Enemy2 touch kills
    * outright, each hit subtracts the other's hitCount, and a kill by a sprite with faction false
    * adds one to the player's kills.
    */
   @Override
   public final boolean onOverlap(Sprite other) {
      if (other instanceof Actor) {
         other.onOverlap(this);
      } else if (getField(this.typeIndex, 1) == 1) {
         return false;
      }

      if (other instanceof Player || other instanceof Enemy2) {
         this.health = 0;
      }

      this.health -= other.hitCount;
      if (this.health <= 0 && !other.faction) {
         GameWorld.player.kills++;
      }

      return true;
   }

   @Override
   public final boolean onOverlapPush(Sprite other) {
      if (other instanceof Actor) {
         other.onOverlapPush(this);
      }

      // Forwards the push to Actors, signals code 102 and reports the push as handled.
      ScriptRunner.resumeWait(102, this);
      return true;
   }

   /**
    * Runs one death step and returns true when the effect should be removed. State 0 picks the
    * outcome. State 3 spins until its animation ends, then either explodes with a 30 percent
    * chance or falls back to state 2.
    */
   private final boolean updateDeath() {
      switch (this.deathState) {
         case 0:
            boolean canSpin = false;
            this.deathState = 1;
            int spinAnim;
            // Spinning needs a spin animation (field 105 at 0 or above), a heading from 165 to
            // 205, positive speed and no time stop.
            if ((spinAnim = getField(this.typeIndex, 105)) >= 0 && this.angle >= 165 && this.angle <= 205 && this.speed > 0) {
               canSpin = true;
            }

            if (GameWorld.player.isTimeStopped()) {
               canSpin = false;
            }

            if (canSpin) {
               this.deathState = GameUtil.randomRange(1, 3);
            }

            if (this.deathState != 2 && this.deathState != 3) {
               if (this.deathState == 1) {
                  GameUtil.playSound(23);
                  int debrisType = GameWorld.levelConfig[6];
                  if (getField(this.typeIndex, 1) == 1) {
                     debrisType = GameWorld.levelConfig[29];
                  }

                  // Debris moves on at two thirds of the effect's speed, one depth above it.
                  // Special types use levelConfig[29] instead of levelConfig[6].
                  Actor.spawn(this.posX, this.posY, debrisType, null, this.angle, 1, 0, this.speed * 2 / 3, this.depth + 1, null, false, null);
                  this.tryDropPickup();
                  // With animTimer at 0, state 1 reports the effect finished on the next call.
                  this.animTimer = 0;
                  if (getField(this.typeIndex, 1) != 1) {
                     int pieces = GameUtil.randomRange(2, 6);
                     // Each piece takes a random angle within its own slice of a full turn. For
                     // example, 4 pieces give slices of 90 starting at 0, 90, 180 and 270.
                     int step = 360 / pieces;
                     int startAngle = 0;
                     int minType = GameWorld.levelConfig[13];
                     int maxType = GameWorld.levelConfig[14];

                     for (int piece = 0; piece < pieces; piece++) {
                        Actor.spawn(this.posX, this.posY, GameUtil.randomRange(minType, maxType), null, GameUtil.randomRange(startAngle, startAngle + step), 1, 0, -1, this.depth + 1, this, false, null);
                        startAngle += step;
                     }
                  }
               }
            } else {
               // A spinning effect deals no damage and turns through mode 2. The spin animation's
               // duration sets when state 2 or 3 acts next.
               this.hitCount = 0;
               this.action = TileAnimation.createWithVariant(spinAnim, this.variant);
               this.animTimer = this.action.getDuration();
               this.mode = 2;
               this.spinLimit = 30;
               this.spinStep = GameUtil.randomRange(-2, 2);
               Actor.spawn(this.posX, this.posY, GameWorld.levelConfig[15], null, GameUtil.randomRange(190, 200), 1, 0, -1, this.depth - 1, this, false, null);
               GameUtil.playSound(24);
            }
            break;
         case 1:
            this.animTimer++;
            // Coming from state 0, animTimer is 0, so this returns true on the next call. Coming
            // from state 3, animTimer is 0 or below, so it takes 1 - animTimer calls, which is 21
            // from -20.
            if (this.animTimer == 1) {
               return true;
            }
            break;
         case 2:
            // A state 2 spin ends only by leaving the screen, or by stopping.
            if (!this.isOnScreen()) {
               return true;
            }

            // Speed 0 sends the effect back to state 0, which then explodes it, because zero speed
            // rules out spinning.
            if (this.speed == 0) {
               this.deathState = 0;
               return false;
            }

            this.animTimer -= 60;
            // Eases speed toward 180 by a fifth of the gap plus 1 each tick, so 100 becomes
            // 117. At or above 180 the step is 0 + 1, so it keeps creeping up by 1.
            this.speed += (180 - this.speed) * 20 / 100 + 1;
            // The spin animation restarts each time it runs out.
            if (this.animTimer <= 0) {
               this.action = TileAnimation.createWithVariant(getField(this.typeIndex, 105), this.variant);
               this.animTimer = this.action.getDuration();
            }
            break;
         case 3:
            if (this.speed == 0) {
               this.deathState = 0;
               return false;
            }

            this.animTimer -= 60;
            this.speed += (180 - this.speed) * 20 / 100 + 1;
            if (this.animTimer <= 0) {
               // A roll below 30 explodes the effect mid-spin as state 1 does, with no pieces for
               // special types. Otherwise the spin carries on as state 2.
               if (GameUtil.randomInt(100) < 30) {
                  this.deathState = 1;
                  int debrisType = GameWorld.levelConfig[6];
                  if (getField(this.typeIndex, 1) == 1) {
                     debrisType = GameWorld.levelConfig[29];
                  }

                  Actor.spawn(this.posX, this.posY, debrisType, null, this.angle, 1, 0, this.speed * 2 / 3, this.depth + 1, null, false, null);
                  GameUtil.playSound(23);
                  this.tryDropPickup();
                  if (getField(this.typeIndex, 1) == 1) {
                     break;
                  }

                  int pieces = GameUtil.randomRange(2, 6);
                  int step = 360 / pieces;
                  int startAngle = 0;
                  int minType = GameWorld.levelConfig[13];
                  int maxType = GameWorld.levelConfig[14];

                  for (int piece = 0; piece < pieces; piece++) {
                     Actor.spawn(this.posX, this.posY, GameUtil.randomRange(minType, maxType), null, GameUtil.randomRange(startAngle, startAngle + step), 1, 0, -1, this.depth + 1, null, false, null);
                     startAngle += step;
                  }
               } else {
                  this.deathState = 2;
                  this.action = TileAnimation.createWithVariant(getField(this.typeIndex, 105), this.variant);
                  this.animTimer = this.action.getDuration();
               }
            }
            break;
         // Any state outside 0 to 3 counts as finished.
         default:
            return true;
      }

      return false;
   }

   /**
    * Drops a pickup only when the player's pickBuff returns 0 or above. Special types ask with the
    * first flag true and spawn levelConfig[22], and others spawn levelConfig[20].
    */
   private final void tryDropPickup() {
      boolean isSpecial = getField(this.typeIndex, 1) == 1;
      int chance = GameWorld.level.dropChance;
      int target;
      int pickupType;
      if (isSpecial) {
         target = GameWorld.player.pickBuff(true, false);
         pickupType = GameWorld.levelConfig[22];
      } else {
         target = GameWorld.player.pickBuff(false, false);
         pickupType = GameWorld.levelConfig[20];
      }

      // dropChance acts as the shot chance in percent, and the roll of 0 to 99 succeeds when it is
      // <= that value.
      if (target >= 0 && GameUtil.randomInt(100) <= chance) {
         int baseType = GameWorld.levelConfig[6];
         // The delay is the base type's sprite data 5 times entry 1 of its sprite record, minus 2
         // on that entry. Values 3 and 6 give 3 * 4 = 12.
         int delay = Actor.getSpriteData(baseType, 5) * (GameUtil.data[Actor.getSpriteData(baseType, 2) * 15 + 1] - 2);
         // The pickup heads at 180, one depth below the effect, and is forced visible.
         Actor shot = Actor.spawn(this.posX, this.posY, pickupType, null, 180, 1, delay, -1, this.depth - 1, this, true, null);
         GameWorld.player.pickupPending = true;
         shot.visible = true;
      }
   }

   /**
    * Clears side bit 4 unless the sprite has a frame at exactly 90, and bit 8 unless it has one at
    * exactly 270. Other bits pass through unchanged. Frame angles run from startAngle in steps of
    * angleStep for frameCount frames, and each scan stops once the angle passes its target.
    */
   private static final int filterSpawnSides(int sides, int spriteId) {
      int frameAngle = 0;
      int startAngle = GameUtil.data[spriteId * 15 + 9];
      int angleStep = GameUtil.data[spriteId * 15 + 10];
      int frameCount = GameUtil.data[spriteId * 15 + 2];
      int result = sides;
      // With start 0, step 45 and 8 frames, both 90 and 270 are found. With step 60 and 6 frames,
      // the angles 0 to 300 miss both, so both bits are cleared.
      if ((sides & 4) == 4) {
         // XOR clears the bit here, since the test has just found it set.
         result ^= 4;
         frameAngle = startAngle;

         for (int i = 0; i < frameCount; i++) {
            if (frameAngle == 90) {
               result |= 4;
               break;
            }

            if (frameAngle > 90) {
               break;
            }

            frameAngle += angleStep;
         }
      }

      if ((sides & 8) == 8) {
         result ^= 8;
         frameAngle = startAngle;

         for (int i = 0; i < frameCount; i++) {
            if (frameAngle == 270) {
               result |= 8;
               break;
            }

            if (frameAngle > 270) {
               break;
            }

            frameAngle += angleStep;
         }
      }

      return result;
   }
}
