/*
 * Actors are short-lived sprites whose timing, speed, sprite type and end behaviour come from a
 * shared static table of 8 ints per entry, which loadSpriteData fills from a data stream. Both
 * spawn and create build instances and pass each through setup, which copies the table columns
 * into fields and queues the actor with GameWorld.addPendingSprite. Each tick calls update, which
 * first counts down a start delay, then advances the animation frame and a life timer and moves
 * the actor through steer. When the life timer runs out, or on an overlap, destroy runs the
 * entry's end action, which may spawn further actors before this one is marked inactive.
 */
import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;

/**
 * Visual and gameplay actor instance spawned from templates.
 */
public final class Actor extends Sprite {
    /**
     * The table is shared by all actors and stays null until loadSpriteData runs; getSpriteData
     * indexes it directly, so it must be loaded before any actor is set up or preloaded.
     */
    private static int[] spriteData = null; // 8 ints per entry:
    //  0: lifeTimer template   1: speed template  2: sprite type  3: moveDelay template
    //  4: hitCount template    5: frameTimer template 6: action       7: graphics frame
    
    public int typeId; // entry index in the sprite table
    /**
     * The sprite that a delayed spawn is positioned relative to; update clears it once that sprite
     * is no longer active.
     */
    private Sprite source;
    /**
     * This value is passed on to the actors that destroy spawns. While time is stopped, update
     * skips actors whose target is set but is neither a Player nor an Enemy2, and steer skips
     * actors with no target, so only Player or Enemy2 targeted actors keep moving.
     */
    private Sprite target;
    /**
     * Drops by 60 per update; the value 9999 means endless, and it is then never decremented.
     */
    private int lifeTimer;
    /**
     * While moveDelay is positive the actor is neither animated nor painted; frame is the
     * animation step, kept below the sprite's frame count.
     */
    private int moveDelay, frame;
    /**
     * frameTimer counts down by 60 per update and is reloaded from frameDuration, the column-5
     * value.
     */
    private int frameTimer, frameDuration;
    /**
     * Selects a case in destroy; -1, or any value without a case, makes destroy only deactivate
     * the actor.
     */
    private int endAction;    // action performed when the actor ends
    
    /**
     * A leading short gives the block's remaining length, so a second load skips the block and
     * keeps the first table. Otherwise a count follows, then count records of five shorts and
     * three bytes each, which are read in file order into the eight columns.
     */
    public static final void loadSpriteData(final DataInputStream dataInputStream) throws IOException {
        final short skipBytes = dataInputStream.readShort();
        if (spriteData == null) {
            final short count = dataInputStream.readShort();
            spriteData = new int[count * 8];
            for (int i = 0; i < spriteData.length; i += 8) {
                // File order differs from column order: type first, then lifeTimer, speed and
                // so on.
                spriteData[i+2] = dataInputStream.readShort();
                spriteData[i+0] = dataInputStream.readShort();
                spriteData[i+1] = dataInputStream.readShort();
                spriteData[i+3] = dataInputStream.readShort();
                spriteData[i+4] = dataInputStream.readByte();
                spriteData[i+5] = dataInputStream.readShort();
                spriteData[i+6] = dataInputStream.readByte();
                int b;
                // A positive byte b names bit b-1 of the type's frame mask, and the loop counts
                // the set mask bits up to and including it. With mask 0b1011 and b = 4 the bit is
                // 3, and bits 0, 1 and 3 are set, so column 7 stores 3. A byte of zero or less
                // stores 0.
                if ((b = dataInputStream.readByte()) > 0) {
                    // convert the bit number into its rank among the type's set frame bits
                    int type = spriteData[i+2];
                    short frameMask = GameUtil.data[type *15 +11];
                    int bit = 1 << b - 1;
                    int index = 0;
                    for (int m = 0; m < 16; ++m) {
                        if ((frameMask & 1 << m) > 0) ++index;
                        if ((1 << m & bit) == bit) { b = index; break; }
                    }
                }
                else b = 0;
                spriteData[i+7] = b;
            }
        } else dataInputStream.skipBytes(skipBytes);
    }
    /**
     * Reads column 0 to 7 of an entry at offset entry*8 + column.
     */
    public static final int getSpriteData(final int entry, final int column) {
        return spriteData[8 * entry + column];
    }
    /**
     * Places one actor with placeAround(sides) and sets it up with no source, target or parent, no
     * delay, speed -1 so the table speed applies, and faction true.
     */
    public static final Actor create(final int typeId, final int sides, final int angle, final int depth) {
        final Actor spawn = new Actor();
        spawn.placeAround(sides);
        spawn.setup(typeId, null, angle, 0, 0, -1, depth, null, true, null);
        return spawn;
    }
    /**
     * Returns only the first actor, or null when count is 0 or less; the others are reachable only
     * through the world, where setup has queued them.
     */
    public static final Actor spawn(final int x, final int y, final int type, final Sprite source, int angle, final int count, final int delay, final int speed, final int depth, final Sprite target, final boolean faction, final Sprite parent) {
        Actor first = null;
        // count is the number of actors spawned. Each later copy waits a further moveDelay
        // template times i.
        for (int i = 0; i < count; ++i) {
            Actor actor = new Actor();
            // With a delay and a source, the position is stored relative to the source and
            // becomes absolute when the delay ends.
            if (delay != 0 && source != null) { actor.posX = x - source.posX;  actor.posY = source.posY - y; }
            else { actor.posX = x;  actor.posY = y; }
            // With column 3 at 120 and delay 0, three copies get delays 0, 120 and 240, which
            // means 0, 2 and 4 updates at 60 per update.
            actor.setup(type, source, angle, i, delay, speed, depth, target, faction, parent);
            if (i == 0) first = actor;
        }
        return first;
    }
    private final void setup(
            final int typeId, final Sprite source, final int angle,
            final int index, final int moveDelay, final int speed, final int depth,
            final Sprite target, final boolean faction, final Sprite parent
    ) {
        this.depth = depth;
        this.angle = angle;
        this.rotation = angle;
        this.target = target;
        this.typeId = typeId;
        this.source = source;
        this.endAction = getSpriteData(typeId, 6);
        this.frame = 0;
        this.frameTimer = getSpriteData(this.typeId, 5);
        this.frameDuration = getSpriteData(this.typeId, 5);
        this.lifeTimer = getSpriteData(this.typeId, 0);
        this.spriteId = getSpriteData(this.typeId, 2);
        this.moveDelay = getSpriteData(this.typeId, 3) * index + moveDelay;
        // Only -1 selects the table speed; any other value, including the -2 that destroy passes,
        // is stored as given.
        if (speed == -1) this.speed = getSpriteData(this.typeId, 1);
        else this.speed = speed;
        final short frameCount = GameUtil.data[this.spriteId*15+1];
        // Negative lifeTimer templates are derived here. With more than one frame, -2 means
        // endless and other negatives last one animation pass minus one frame: 4 frames at a
        // frameTimer of 120 give 4*120 - 120 = 360. A single-frame sprite is always endless.
        if (this.lifeTimer < 0) {
            if (frameCount > 1) {
                if (this.lifeTimer == -2) this.lifeTimer = 9999;
                else this.lifeTimer = frameCount * this.frameTimer - this.frameTimer;
            }
            else this.lifeTimer = 9999;
        }
        this.hitCount = getSpriteData(this.typeId, 4);
        // A hitCount of zero makes the actor start hidden; destroy case 5 overrides this for the
        // actor it spawns.
        this.visible = (this.hitCount != 0);
        this.faction = faction;
        // Sprite dimensions are scaled by 1024/32, which is times 32, so a stored width of 10
        // becomes 320.
        this.width = (GameUtil.data[this.spriteId*15+4] << 10) / 32;
        this.height = (GameUtil.data[this.spriteId*15+5] << 10) / 32;
        this.parent = parent;
        // A parent puts the actor in MODE_FOLLOW until steer sees move return true, which clears
        // the parent and switches to MODE_ANGLED.
        if (this.parent != null) this.mode = MODE_FOLLOW;
        GameWorld.addPendingSprite(this);
    }
    /**
     * Adds the entry's column-7 frame bit to its sprite type's image-need flags (rank 3 ORs in 8);
     * a negative n does nothing.
     */
    public static final void preloadActor(final int n) {
        if (n >= 0) {
            final int type = getSpriteData(n, 2);
            final int bit = getSpriteData(n, 7);
            final short flags = GameUtil.data[type*15+13];
            GameUtil.setImageNeeds(type, flags | 1 << bit);
        }
    }
    /**
     * Resumes script waits with code 101 on every tick the actor is on screen. Code 100 is sent
     * once when the actor is off screen with FLAG_FORCE_RESPAWN set, and the flag is removed so
     * the signal does not repeat.
     */
    public final void tick() {
        update();
        boolean onScreen;
        if (onScreen = isOnScreen()) ScriptRunner.resumeWait(101, this);
        if (!onScreen && (this.flags & FLAG_FORCE_RESPAWN) == FLAG_FORCE_RESPAWN) { this.flags -= FLAG_FORCE_RESPAWN; ScriptRunner.resumeWait(100, this); }
    }
    public final void update() {
        // Once the source is dropped, a still-delayed actor steers during its delay instead of
        // waiting to be placed on its source.
        if (this.source != null && !this.source.active) this.source = null;
        if (GameWorld.player.isTimeStopped() && !(target instanceof Player) && !(target instanceof Enemy2) &&  target != null) return;
        // Each delayed update removes 60. When the delay runs out and the source is still active,
        // the stored offset becomes absolute.
        if (this.moveDelay > 0) {
            this.moveDelay -= 60;
            if (this.source == null) this.steer();
            if (this.moveDelay <= 0 && this.source != null && this.source.active) {
                this.posX += this.source.posX;
                // The y offset was stored as source.posY - y, so this subtraction restores it: a
                // source at 500 with y = 300 stores 200, and a source that has moved to 520 yields
                // 320.
                this.posY = this.source.posY - posY;
            }
        }
        else {
            // Only multi-frame sprites animate. Past the last frame, flag 0x4 holds the last frame
            // and otherwise the animation wraps to 0.
            if (GameUtil.data[this.spriteId*15+1] > 1) {
                this.frameTimer -= 60;
                if (this.frameTimer <= 0) {
                    this.frameTimer = this.frameDuration; ++this.frame;
                    if (this.frame >= GameUtil.data[this.spriteId*15+1]) {
                        if ((this.flags & 0x4) == 4) --this.frame;
                        else this.frame = 0;
                    }
                }
            }
            // Endless actors end as soon as they leave the view, unless flag 0x8 is set.
            if (this.lifeTimer != 9999) this.lifeTimer -= 60;
            else if ((this.flags & 0X8) == 0x0 && !isInView() ) this.lifeTimer = 0;
            this.steer();
            // Steering happens before the life check, so the actor makes one last move on the
            // update it expires.
            if (this.lifeTimer > 0) return;
            this.destroy();
        }
    }
    /**
     * Nothing is drawn during the start delay. The last argument packs the GameWorld.getFrame
     * result above four bits of animation frame, so angle frame 2 and frame 5 give 0x25.
     */
    public final void paint(final Graphics graphics) {
        if (this.moveDelay <= 0) {
            updateScreenPos();
            int flip = getSpriteData(this.typeId, 7);
            GameUtil.drawFrame(graphics, this.screenX, this.screenY, this.spriteId, flip, GameWorld.getFrame(this.angle, this.spriteId) << 4 | this.frame);
        }
    }
    
    /**
     * Against a MapObject that is not present, the method returns false and the actor survives.
     * Against any other MapObject, that object's handler supplies the return value. Actions 8 and
     * 9 hitting the player set a shake and vibrate when option 1 is on, and the actor is then
     * always destroyed.
     */
    public final boolean onOverlap(final Sprite other) {
        boolean b = true;
        if (other instanceof MapObject) {
            if (!((MapObject)other).present) return false;
            b = other.onOverlap(this);
        }
        if ((this.endAction == 8 || this.endAction == 9) && other instanceof Player) { GameWorld.player.shakeTimer = 10; if (GameUtil.isOptionOn(1)) Display.getDisplay(GameWorld.midlet).vibrate(1000); }
        // Actions 1 and 2 are cancelled on overlap, so destroy spawns nothing for them.
        if (this.endAction == 1 || this.endAction == 2) this.endAction = -1;
        this.destroy();
        return b;
    }
    /**
     * Behaves like onOverlap, but it also resumes waits with code 102 and cancels only action 1,
     * so action 2 still reaches its destroy case.
     */
    public final boolean onOverlapPush(final Sprite other) {
        boolean b = true;
        if (other instanceof MapObject) {
            if (!((MapObject)other).present) return false;
            b = other.onOverlapPush(this);
        }
        if ((this.endAction == 8 || this.endAction == 9) && other instanceof Player) { GameWorld.player.shakeTimer = 10; if (GameUtil.isOptionOn(1)) Display.getDisplay(GameWorld.midlet).vibrate(1000); }
        ScriptRunner.resumeWait(102, this);
        if (this.endAction == 1) this.endAction = -1;
        this.destroy();
        return b;
    }
    /**
     * Property 1 sets speed, 2 sets faction (true only for 1) and 7 sets endAction; other
     * properties are ignored.
     */
    public final void setProperty(final int property, final int value) {
        switch (property) {
            case 1:
                this.speed = value;
                return;
            case 2:
                this.faction = (value == 1);
                return;
            case 7:
                this.endAction = value;
                break;
            default:
                break;
        }
    }
    /**
     * Instances come only from create and spawn, and both run setup.
     */
    private Actor() {}

    /**
     * Speeds 0 and -1 move the actor with the level scroll, then snap posY: 1000 * 32 = 32000, the
     * low 10 bits are cleared to give 31744, dividing by 32 gives 992, and adding 1 gives 993.
     * Other negative speeds, such as -2, leave the actor still.
     */
    private final void steer() {
        if (GameWorld.player.isTimeStopped() && target == null) return;
        if (this.speed == 0 || this.speed == -1) {
            this.posY -= GameWorld.level.scrollDelta * 32;
            this.posY = (this.posY * 32 >> 10 << 10) / 32 + 1;
            return;
        }
        if (this.speed > 0) {
            // A true result from move detaches the actor from its parent, switches it to angled
            // movement and resumes waits with code 104.
            if (move(speedToUnits(this.speed))) {
                this.parent = null;
                this.mode = MODE_ANGLED;
                ScriptRunner.resumeWait(104, this);
            }
        }
    }
    /**
     * Runs the end action and then deactivates the actor. Cases 0 and 2 can return early and leave
     * it active: case 0 with life left only hides it, and case 2 without an overlap sets lifeTimer
     * to 1, so destroy runs again on the next update. The overlap test's flag depends on whether
     * GameWorld.state is 13.
     */
    public final void destroy() {
        switch (this.endAction) {
            case 0:
                if (this.lifeTimer > 0) { this.hitCount = 0; this.visible = false; return; }
                break;
            case 1:
                if (!hasOverlap(GameWorld.state != 13)) {
                    int type = GameWorld.levelConfig[9];
                    spawn(this.posX, this.posY, type, null, 180, 1, 0, -1, 3, this.target, false, null);
                    type = GameWorld.levelConfig[30];
                    spawn(this.posX, this.posY, type, null, 180, 1, 0, -1, 2, this.target, false, null);
                }
                break;
            case 2:
                if (!hasOverlap(GameWorld.state != 13)) { this.lifeTimer = 1; return; }
                break;
            case 3:
                // Cases 3 and 4 clear endAction first, so a later destroy of this actor spawns
                // nothing.
                this.endAction = -1;
                if (!hasOverlap(GameWorld.state != 13)) {
                    int type = GameWorld.levelConfig[8];
                    // Over a wall, config entry 9 is spawned in place of entry 8.
                    if (GameWorld.level.isWall(this.posX, this.posY)) type = GameWorld.levelConfig[9];
                    spawn(this.posX, this.posY, type, null, 180, 1, 0, -1, 2, this.target, false, null);
                }
                break;
            case 4:
                this.endAction = -1;
                // The box is widened to 64 before the overlap test. Without an overlap the actor
                // spawns config entry 12 and shakes the level; with one it spawns entry 32, offset
                // by +32 in x and -288 in y.
                this.width = this.height = 64;
                if (!hasOverlap(GameWorld.state != 13)) {
                    final int type = GameWorld.levelConfig[12];
                    spawn(this.posX, this.posY, type, null, 180, 1, 0, -1, 2, this.target, false, null);
                    GameWorld.level.shake();
                }
                else {
                    final int type = GameWorld.levelConfig[32];
                    spawn(this.posX + 32, this.posY - 288, type, null, 180, 1, 0, -1, 2, this.target, false, null);
                }
                break;
            case 5: {
                final int type = GameWorld.levelConfig[21];
                (spawn(this.posX, this.posY, type, null, 180, 1, 0, -1, this.depth, this.target, true, null)).visible = true;
                break;
            }
            case 6:
                // Cases 6 and 7 grant a buff only if life remained, so expiry grants nothing, and
                // they always clear pickupPending.
                if (this.lifeTimer > 0) GameWorld.player.grantBuff(false);
                GameWorld.player.pickupPending = false;
                break;
            case 7:
                if (this.lifeTimer > 0) GameWorld.player.grantBuff(true);
                GameWorld.player.pickupPending = false;
                break;
            case 8:
                // Cases 8 and 9 spawn only if life remained, with speed -2, which steer leaves
                // still. Case 10 always spawns, at half this actor's speed.
                if (this.lifeTimer > 0) {
                    spawn(this.posX, this.posY, GameWorld.levelConfig[6], null, this.angle, 1, 0, -2, 51, null, false, null);
                    GameUtil.playSound(23);
                }
                break;
            case 9:
                if (this.lifeTimer > 0) {
                    spawn(this.posX, this.posY, GameWorld.levelConfig[29], null, this.angle, 1, 0, -2, 51, null, false, null);
                    GameUtil.playSound(23);
                }
                break;
            case 10:
                spawn(this.posX, this.posY, GameWorld.levelConfig[6], null, this.angle, 1, 0, this.speed >> 1, 51, null, false, null);
                GameUtil.playSound(23);
                break;
            default:
                break;
        }
        this.active = false;
    }
    /**
     * Builds a one-unit box at the actor's screen point. The world offset from the camera is
     * divided by 32, and y is flipped against the screen height: an x offset of 3200 gives 100, so
     * left is 99 and right is 100.
     */
    public final void updateBounds() {
        this.left = ((this.posX - GameWorld.cameraX) * 32 >> 10) - 1;
        this.top = GameWorld.height - ((this.posY - GameWorld.cameraY) * 32 >> 10) + 1;
        this.right = this.left + 1;
        this.bottom = this.top + 1;
    }
}
