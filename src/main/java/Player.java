/*
 * Models the player's unit. Two static tables, stage rows and upgrade rows, are read from a
 * DataInputStream; create then builds or reuses a Player and resets it from the current stage row.
 * update and tick are the per-frame entry points: both dispatch on state to one of four special
 * moves or to updateFollow, then advance the buff timers and the selected weapon slot through
 * updateAim. Input methods act only when the matching controlFlags bits are set, and they share
 * the heat, ammo and cooldown fields with fireVolley, updateHeat and updateAmmo. Upgrade levels
 * scale hp, heat gain, shot power, move cost, speed and damage, and loadStageTable and
 * loadUpgradeTable must run before create(null).
 */
import java.io.DataInputStream;
import java.io.IOException;
import java.util.Vector;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;

/**
 * World positions use units where one screen pixel is 32 units, so pixels become units as (p <<
 * 10) / 32 and units become pixels as u * 32 >> 10. y grows upward from cameraY at the bottom of
 * the view, and most timers here drop by 60 per frame call.
 */
public final class Player extends Sprite
{
    /**
     * One row per stage: [0] start time compared against score, [1] the name text id, [2]
     * unit type, [3] maximum ammo.
     */
    public static int[][] stageTable;
    /**
     * One row per upgrade: [0] the name text id for GameUtil.getString, [2] percent per
     * level, [3] maximum level, [4] first stageIndex where the upgrade is available.
     */
    public static int[][] upgradeTable;
    /**
     * Row index for Effect.getField, copied from stageTable[stageIndex][2] by initialize; almost
     * every sprite, speed and cost lookup depends on it.
     */
    public int unitType;
    /**
     * Lowered by computeDamage results and raised by buffs and regeneration; it may drop below
     * zero, and only grantBuff case 0 caps it at maxHp.
     */
    private int hp;
    /**
     * Number of damage stars drawn by render, growing by one per qualifying hit up to
     * GameUtil.data[3062].
     */
    private int baseStarCount;
    /**
     * Up to four packed screen positions, x in the low 16 bits and y in the high 16 bits.
     */
    private int[] particleXY;
    private int particleCount;
    /**
     * When true, moves, weapon switches and volleys report to ScriptRunner.resumeWait with codes
     * 200 to 208.
     */
    public boolean eventsEnabled;
    public int variant;
    /**
     * -1 when idle or following a mode target, 0 dashLeft, 1 dashRight, 2 loop, 3 ram; update and
     * tick dispatch on it.
     */
    private int state;
    /**
     * -1 before a move starts, then the index of its current animation phase.
     */
    private int subState;
    /**
     * Remaining units of the current move phase, initialised from the animation duration.
     */
    private int phaseTimer;
    /**
     * Time before the next volley; fireVolley fires only at zero or below and then reloads it from
     * unit field 6.
     */
    private int attackCooldown;
    /**
     * Volleys left in the current burst, decremented once per fireVolley call that passes the
     * cooldown.
     */
    private int burstTimer;
    /**
     * Set to 1500 after launchStrike and drained by 60, or 105 with weapon 4, on every update.
     */
    private int strikeCooldown;
    private boolean fireQueued;
    /**
     * Bit mask checked by hasControl: 1 move, 2 dashLeft, 4 dashRight, 8 loop, 16 ram, 32 strike,
     * 64 weapon switch, 256 burst; -1 sets them all.
     */
    private int controlFlags;
    /**
     * Runs from 0 to 1000; volleys add to it and updateHeat removes part of it while no burst
     * runs.
     */
    private int heat = 0;
    private int heatMax;
    private int ammo;
    private int ammoTimer;
    public int kills = 0;
    public int shakeTimer = 0;
    /**
     * Set when a volley finds heat at heatMax; blocks volleys and bursts until updateHeat brings
     * heat back to 0.
     */
    public boolean overheated;
    public boolean flyInDone;
    /**
     * Passes of the ram animation still to play.
     */
    private int burstCount;
    private int animFrame;
    /**
     * Sprite drawn under the player; moves swap it for sprites 91 or 121 and restore unit field 19
     * when they end.
     */
    private int underSpriteId;
    /**
     * Frame for underSpriteId, or -1 to take the frame from the rotation.
     */
    private int underFrame;
    /**
     * Enemy2 helpers kept sorted by slot; the mount is removed from it.
     */
    private Vector minions;
    public Enemy2 mount;
    /**
     * While positive, every 15th volley also fires a ring of shots.
     */
    private int guardTimer;
    private int ringVolleyCount;
    private int stackTimer;
    /**
     * Extra power levels added in fireVolley; tickTimers zeroes them once stackTimer runs out.
     */
    private int stacks;
    private int timeStopTimer;
    private int timeStopType;
    private int timeStopFrame;
    private int timeStopFrameTimer;
    private int shieldTimer;
    /**
     * Shield blink period: 2000 units shown, 5000 hidden.
     */
    private int blinkTimer;
    private int pulseRadius;
    private int spreadVolleyCount;
    private int repairIconTimer;
    private boolean shieldVisible;
    /**
     * While set, pickBuff returns -1 unless forced.
     */
    public boolean pickupPending;
    /**
     * One bit per weapon slot 0 to 5.
     */
    public int unlockMask;
    /**
     * Set to +60 or -60 on a weapon switch and eased back to zero by updateAim.
     */
    private int aimOffset;
    /**
     * Selected weapon slot, or -1 when none has been unlocked.
     */
    public int weaponIndex;
    private int weaponTimer;
    public boolean weaponActive;
    private int rainTimer;
    /**
     * The three actors spawned by weapon slot 2, with their orbit angles in degrees kept in
     * orbiterAngles.
     */
    private Actor[] orbiters;
    private int[] orbiterAngles;
    private int regenTimer;
    /**
     * Row of stageTable; it selects the unit type and the ammo capacity.
     */
    public int stageIndex;
    public int levelIndex;
    /**
     * Base shot level, 1 plus the upgrade 1 bonus; stacks are added on top when firing.
     */
    public int powerLevel;
    public boolean stageJustAdvanced;
    public int score;
    /**
     * One level per upgradeTable row, indexed the same way.
     */
    public int[] upgradeLevels;
    public int upgradesBought = 0;
    public boolean freeCamera = false;


    /**
     * Each row reads a short start score, a 24-bit text id, a byte unit type and a short ammo
     * maximum, in that order; the row count is one signed byte.
     */
    public static final void loadStageTable(DataInputStream stream)
    throws IOException
    {
        byte count = stream.readByte();
        stageTable = new int[count][4];

        for (int i = 0; i < count; i++)
        {
            stageTable[i][0] = stream.readShort();
            // 24-bit value: signed high byte, unsigned low short
            short value1 = (short)stream.readByte();
            short value2 = stream.readShort();
            // The signed high byte shifted into bits 16 and up, ORed with the unsigned low short;
            // for example a high byte of 1 and a low short of 2 give 65538.
            stageTable[i][1] = (value2 & '\uffff' | value1 << 16 & 0xffff0000);
            stageTable[i][2] = stream.readByte();
            stageTable[i][3] = stream.readShort();
        }
    }

    /**
     * Each row reads a 24-bit text id packed like stageTable column 1, then four signed bytes for
     * columns 1 to 4.
     */
    public static final void loadUpgradeTable(DataInputStream stream)
    throws IOException
    {
        byte count = stream.readByte();
        upgradeTable = new int[count][5];

        for (int i = 0; i < count; i++)
        {
            short value1 = (short)stream.readByte();
            short value2 = stream.readShort();
            upgradeTable[i][0] = (value2 & '\uffff' | value1 << 16 & 0xffff0000);
            upgradeTable[i][1] = stream.readByte();
            upgradeTable[i][2] = stream.readByte();
            upgradeTable[i][3] = stream.readByte();
            upgradeTable[i][4] = stream.readByte();
        }
    }

    /**
     * Per-frame update for stages of kind 8 or 10. It is the variant of update that still fires
     * and cools down there, but never cools heat or regains ammo.
     */
    public final void tick()
    {
        // Shaking pauses while flag 0x200 is set on the sprite.
        if (shakeTimer > 0 && (super.flags & 0x200) == 0)
        {
            shakeTimer--;
        }

        boolean flag1 = false;
        int tileType;

        // Stages of kind 8 and 10 always trail smoke, as if health were below half.
        if (((tileType = GameWorld.level.stage) == 8) ||
                (tileType == 10))
        {
            flag1 = true;
        }

        // Moves in progress call their own method each frame; each of them ignores calls made in
        // another state, and idle frames go to updateFollow.
        switch (state)
        {
        case 0:
            dashLeft();
            break;

        case 1:
            dashRight();
            break;

        case 2:
            loop();
            break;

        case 3:
            ram();
            break;

        default:
            updateFollow();
        }

        // Unlike update, the cooldown and volleys run here with no check on the stage kind, and
        // heat never cools.
        if (attackCooldown > 0)
        {
            attackCooldown -= 60;
        }

        if (burstTimer > 0)
        {
            fireVolley();
        }
        else if (GameUtil.soundStopState(15) == 0)
        {
            // Stops the looping fire sound once the burst is over.
            GameUtil.requestSoundStop(15);
        }

        // A sprite flying off is parked at -5120 units (160 pixels left of the world origin) once
        // it leaves the screen, stopped, and the script waiting on event 100 resumes; the flag is
        // cleared so this runs once per fly-off.
        if (isOnScreen() == false &&
                ((super.flags & FLAG_FORCE_RESPAWN) == FLAG_FORCE_RESPAWN))
        {
            posX = -5120;
            super.flags -= FLAG_FORCE_RESPAWN;
            speed = 0;
            ScriptRunner.resumeWait(100, this);
        }

        if (visible)
        {
            // tick passes true here where update passes false.
            hasOverlap(true);
        }

        boolean flag2 = (flag1 || (healthPercent() < 50));

        if (flag2)
        {
            int smokeType = Effect.getField(unitType, 106);
            int angle = GameUtil.randomRange(160, 200);
            // One smoke actor per frame, from unit field 106, at a random angle between 160 and
            // 200 degrees and one layer behind the player.
            Actor.spawn(posX, posY, smokeType, null, angle, 1, 0, 90, depth - 1, this, false, null);
        }

        // action.update returning true means the animation has finished, so the unit falls back to
        // its default animation.
        if (action != null &&
                (action.update() == true))
        {
            action = this.defaultAction;
        }

        // Buff timers and the weapon slot advance even while a move is running.
        tickTimers();
        updateAim();
    }

    public final void update()
    {
        // In world state 13 a player with no hp left is hidden, its burst and buff timers are
        // cleared and a failed result is shown.
        if ((GameWorld.state == 13) &&
                (hp <= 0))
        {
            visible = false;
            burstTimer = 0;
            resetTimers();
            GameWorld.showResult(false);
        }

        if (shakeTimer > 0 && (super.flags & 0x200) == 0)
        {
            shakeTimer--;
        }

        // Same move dispatch as tick, done before firing so that a move starting this frame can
        // zero burstTimer first.
        switch (state)
        {
        case 0:
            dashLeft();
            break;

        case 1:
            dashRight();
            break;

        case 2:
            loop();
            break;

        case 3:
            ram();
            break;

        default:
            updateFollow();
        }

        boolean flag1 = true;
        boolean flag2 = false;

        // Stages of kind 8 and 10 skip cooldown, firing and heat cooling, and they always smoke.
        if ((GameWorld.level.stage == 8) ||
                (GameWorld.level.stage == 10))
        {
            flag1 = false;
            flag2 = true;
        }

        if (flag1)
        {
            if (attackCooldown > 0)
            {
                attackCooldown -= 60;
            }

            if (burstTimer > 0)
            {
                fireVolley();
            }
            else
            {
                if (GameUtil.soundStopState(15) == 0)
                {
                    GameUtil.requestSoundStop(15);
                }

                // Heat cools only on frames without a burst.
                updateHeat();
            }
        }

        // With weapon 4 the strike cooldown drains 105 per frame instead of 60, so 1500 lasts 15
        // frames rather than 25, and weaponActive follows whether a cooldown is pending.
        int i = 60;

        if (weaponIndex == 4)
        {
            i += 45;

            if (strikeCooldown > 0)
            {
                weaponActive = true;
            }
            else
            {
                weaponActive = false;
            }
        }

        strikeCooldown -= i;

        // A queued strike fires only once the cooldown has expired.
        if ((fireQueued) &&
                (strikeCooldown <= 0))
        {
            launchStrike();
            strikeCooldown = 1500;
        }

        // The queue is cleared every frame, so a press made during the cooldown is dropped rather
        // than remembered.
        fireQueued = false;

        if (visible)
        {
            hasOverlap(false);
        }

        boolean flag3 = (flag2 || (healthPercent() < 50));

        if (flag3)
        {
            int smokeType = Effect.getField(unitType, 106);
            int angle = GameUtil.randomRange(160, 200);
            Actor.spawn(posX, posY, smokeType, null, angle, 1, 0, 90, depth - 1, this, false, null);
        }

        // Ammo regeneration happens here only, never in tick.
        updateAmmo();
        tickTimers();
        updateAim();

        if ((action != null) &&
                (action.update() == true))
        {
            action = this.defaultAction;
        }
    }

    /**
     * While timeStopTimer runs, contacts cause no damage but still trigger the hit effects below.
     * Returning true reports the overlap as handled.
     */
    public final boolean onOverlap(Sprite sprite)
    {
        // The sprite's hitCount is the incoming damage, reduced by computeDamage.
        if (timeStopTimer <= 0)
        {
            int damage = computeDamage(sprite.hitCount, sprite);
            hp -= damage;
        }

        // Run after the damage so that the number of stars and particles matches the new health
        // percentage.
        updateParticles();
        // Only enemies, or effects that carry damage, shake the player, play sound 22 and, with
        // option 1 on, vibrate for 1000 ms.
        boolean flag = ((sprite instanceof Enemy) ||
                       ((sprite instanceof Effect) &&
                        (sprite.hitCount > 0)));

        if (flag)
        {
            shakeTimer = 10;
            GameUtil.playSound(22);

            if (GameUtil.isOptionOn(1))
            {
                Display.getDisplay(GameWorld.midlet).vibrate(1000);
            }
        }

        if (sprite instanceof Actor)
        {
            // Gives the actor its own chance to react to the contact.
            sprite.onOverlap(this);
        }

        return true;
    }

    public final void applyDamage(int damage)
    {
        // Null as the other sprite means the weapon 2 halving in computeDamage never applies to
        // this damage.
        hp -= computeDamage(damage, null);
    }

    public final boolean onOverlapPush(Sprite sprite)
    {
        if (sprite instanceof Actor)
        {
            sprite.onOverlapPush(this);
        }

        // Any push contact resumes the script waiting on event 102.
        ScriptRunner.resumeWait(102, this);
        return true;
    }

    /**
     * The marker sprite is drawn offset by half the depth (depth >> 1 = 25 for the default depth
     * of 50). underFrame -1 means the frame is derived from the rotation colour.
     */
    public final void paint(Graphics graphics)
    {
        updateScreenPos();

        if (underSpriteId >= 0)
        {
            // With underFrame -1, the frame index from GameWorld.getFrame goes into bits 4 and up
            // of the frame argument, the same packing render uses.
            if (underFrame == -1)
            {
                int colorIndex = GameWorld.getFrame(rotation, underSpriteId);
                GameUtil.drawFrame(graphics, screenX + ((depth >> 1)), screenY + ((depth >> 1)),
                        underSpriteId, 0, 0 | colorIndex << 4);
            }
            else
            {
                GameUtil.drawFrame(graphics, screenX + ((depth >> 1)), screenY + ((depth >> 1)),
                        underSpriteId, 0, underFrame);
            }
        }

        if (shieldVisible)
        {
            graphics.setClip(0, 0, GameWorld.width, GameWorld.height);
            // Colour 0xDDDDFF; each of the three rings drawn below is 0x222200 darker (BBBBFF,
            // then 9999FF) and one pixel smaller in radius.
            int color = 14540287;
            graphics.setColor(color);

            // The pulse stops drawing once its radius reaches the larger screen dimension, until
            // tickTimers restarts it.
            if (pulseRadius < Math.max(GameWorld.width, GameWorld.height))
            {
                int maxRadius = pulseRadius;

                for (int i = 0; i < 3; i++)
                {
                    graphics.setColor(color);
                    // Each ring is drawn at x offsets +1, 0 and -1 to make it three pixels thick.
                    graphics.drawArc(screenX + 1 - maxRadius,
                            screenY - maxRadius, maxRadius << 1, maxRadius << 1,
                            0, 360);
                    graphics.drawArc(screenX - maxRadius, screenY - maxRadius,
                            maxRadius << 1, maxRadius << 1, 0, 360);
                    graphics.drawArc(screenX - 1 - maxRadius,
                            screenY - maxRadius, maxRadius << 1, maxRadius << 1,
                            0, 360);
                    color -= 2236928;
                    maxRadius--;
                }
            }
        }

        // The current animation draws itself; the bare sprite frame is drawn only when no
        // animation is set.
        if (action != null)
        {
            action.draw(graphics, screenX, screenY);
        }
        else
        {
            GameUtil.drawFrame(graphics, screenX, screenY, spriteId, variant, 0);
        }

        if (timeStopTimer > 0)
        {
            // Column 2 of the time-stop actor's sprite data gives the overlay sprite, whose frame
            // tickTimers advances.
            int sprite = Actor.getSpriteData(timeStopType, 2);
            GameUtil.drawFrame(graphics, screenX, screenY, sprite, 0, timeStopFrame);
        }

        if (state == 3)
        {
            // During the ram, sprite 117 advances one frame every 20 game frames, wraps at
            // GameUtil.data[1756] and sits half the sprite height above the player.
            if (GameWorld.frameCount % 20 == 0)
            {
                animFrame++;
            }

            if (animFrame >= GameUtil.data[1756])
            {
                animFrame = 0;
            }

            GameUtil.drawFrame(graphics, screenX, screenY - (GameUtil.data[(spriteId * 15) + 5] >> 1), 117, 0, animFrame);
        }
    }

    public static final Player create()
    {
        // The player returned here has no upgrade levels and no table-based state yet; only
        // create(Player) runs initialize.
        Player p = new Player();
        return p;
    }

    /**
     * Reusing prev keeps its upgrades, levelIndex, weapon and stageIndex, and re-runs initialize
     * only. A new player starts with no weapon (-1) and needs upgradeTable to be loaded first.
     */
    public static final Player create(Player prev)
    {
        Player p = prev;

        if (p == null)
        {
            p = new Player();
            // Sized from upgradeTable, so that table must already be loaded.
            p.upgradeLevels = new int[upgradeTable.length];
            p.levelIndex = GameUtil.startLevel;
            p.weaponIndex = -1;
        }

        p.initialize();
        return p;
    }

    /**
     * Resets per-life state from the current stage row; unitType must be set first because every
     * Effect.getField call below reads it.
     */
    private final void initialize()
    {
        unitType = stageTable[stageIndex][2];
        shakeTimer = 0;
        spriteId = Effect.getField(unitType, 0);
        underSpriteId = Effect.getField(unitType, 19);
        underFrame = -1;
        variant = Effect.getField(unitType, 18);
        // Horizontally centred: half the screen width in pixels turned into units, plus the camera
        // offset.
        posX = ((((GameWorld.width >> 1) << 10) / 32) + GameWorld.cameraX);
        // Placed one sprite height below the bottom of the view, so a fly-in starts off screen.
        posY = (GameWorld.cameraY - height);
        depth = 50;
        speed = 0;
        // Needs upgradeLevels, which only create(Player) allocates.
        hp = maxHp();
        hitCount = Effect.getField(unitType, 17);
        angle = 0;
        rotation = 0;
        defaultAction = TileAnimation.createWithVariant(Effect.getField(unitType, 100), variant);
        action = defaultAction;
        overheated = false;
        controlFlags = 0;
        // Idle: no move is running and updateFollow handles the frame.
        state = -1;
        subState = -1;
        phaseTimer = 0;
        strikeCooldown = 0;
        attackCooldown = 0;
        burstTimer = 0;
        fireQueued = false;
        faction = false;
        visible = true;
        eventsEnabled = false;
        minions = new Vector(4);
        mount = null;
        flyInDone = false;
        powerLevel = computePowerLevel();
        kills = 0;
        mode = MODE_ANGLED;
        parent = null;
        // Clears every sprite flag, including the force-respawn and shake-pause bits.
        super.flags = 0;
        ammo = maxAmmo();
        ammoTimer = 500;
        heat = 0;
        heatMax = maxHeat();

        resetTimers();
        // The first call also allocates the orbiter arrays that weapon slot 2 needs.
        resetWeaponState();
        resetParticles();
        GameWorld.preloadUnit(unitType);

        GameUtil.setImageNeeds(91, 1);
        GameUtil.setImageNeeds(121, 1);

        // bulletSprite is the base shot type plus the upgrade 3 level, so one actor per possible
        // level is preloaded; with a maximum of 3 that means types k to k + 3.
        int i = 0;
        int j = 0;
        int k = bulletSprite();
        Actor.preloadActor(k);

        j = upgradeTable[3][3];

        for (i = 1; i <= j; i++)
        {
            Actor.preloadActor(k + i);
        }

        GameUtil.setImageNeeds(116, 1);
        GameUtil.setImageNeeds(76, 1);
        GameUtil.setImageNeeds(117, 1);
        // Actor types used by the weapon slots: 26 for the orbiters, 24 for the spread shot and 25
        // for the rain.
        Actor.preloadActor(GameWorld.levelConfig[26]);
        Actor.preloadActor(GameWorld.levelConfig[24]);
        Actor.preloadActor(GameWorld.levelConfig[25]);
        return;
    }

    public final void updateScale()
    {
        // Sprite data columns 4 and 5 give the size in pixels, stored here in units; posY is then
        // re-placed below the view using the new height.
        width = ((GameUtil.data[(spriteId * 15) + 4] << 10) / 32);
        height = ((GameUtil.data[(spriteId * 15) + 5] << 10) / 32);
        posY = (GameWorld.cameraY - height);

        // Game mode 2 starts with upgrade 2 at its maximum; mode 3 also unlocks all six weapons,
        // and the first unlock selects slot 0 if nothing was unlocked before.
        if (GameWorld.gameMode == 2)
        {
            int i = 0;

            i = upgradeTable[2][3];
            upgradeLevels[2] = i;
        }

        if (GameWorld.gameMode == 3)
        {
            int i = 0;

            i = upgradeTable[2][3];
            upgradeLevels[2] = i;
            unlockWeapon(0);
            unlockWeapon(1);
            unlockWeapon(2);
            unlockWeapon(3);
            unlockWeapon(4);
            unlockWeapon(5);
        }
    }

    private Player()
    {
    }

    /**
     * Entering a positive mode with no speed set gives speed the unit's base move value, which
     * updateFollow then uses as its step.
     */
    public final void setMode(int otherMode)
    {
        this.mode = otherMode;

        if ((speed == 0) &&
                (this.mode > 0))
        {
            setSpeed(Effect.getField(unitType, 5));
        }

        // Mode 2 is the vertical fly-in, so the unit is turned to face straight ahead first.
        if (this.mode == 2)
        {
            angle = 0;
            rotation = 0;
        }
    }

    public final void setSpeed(int val)
    {
        this.speed = val;
    }

    /**
     * Ends any scripted control when an intro is skipped. The abilities return when the fly-in of
     * state 12 arrives.
     */
    public final void restoreControl()
    {
        eventsEnabled = false;
        // Clears sprite flags 0x100 and 0x200; the latter is what pauses the shake countdown.
        super.flags &= ~0x300;
        shakeTimer = 0;
        mode = MODE_ANGLED;
        parent = null;
        speed = 0;
        visible = true;
    }

    /**
     * Refills hp and ammo and flies in again from below the view, keeping minions and upgrades.
     */
    public final void respawn()
    {
        hp = maxHp();
        ammo = maxAmmo();
        posX = ((((GameWorld.width >> 1) << 10) / 32) + GameWorld.cameraX);
        posY = (GameWorld.cameraY - height);
        // Mode 2 makes updateFollow ease the player up to its resting height.
        setMode(2);
    }

    public final void setProperty(int property, int value)
    {
        // Property 0 sets hp and property 8 sets ammo as a percentage of their maxima, so maxHp
        // 200 with value 25 gives 50 hp; property 4 turns on every control bit and property 5 does
        // nothing.
        switch (property)
        {
        case 0:
            hp = ((maxHp() * value) / 100);
            break;

        case 1:
            this.speed = value;
            break;

        case 4:
            controlFlags = -1;
            break;

        case 5:
            break;

        case 8:
            ammo = ((maxAmmo() * value) / 100);
        }
    }

    public final boolean tryUpgrade(int i)
    {
        // Returns false and changes nothing at the maximum level; values derived from a level,
        // such as powerLevel or hp, are left for the caller to update.
        int j = upgradeTable[i][3];
        int k = upgradeLevels[i];
        boolean flag = true;

        if (k < j)
        {
            upgradeLevels[i]++;
        }
        else
        {
            flag = false;
        }

        return flag;
    }

    /**
     * Sets every upgrade to its maximum level, then recomputes powerLevel, which depends on
     * upgrade 1.
     */
    public final void maxAllUpgrades()
    {
        // hp is not raised to the new maxHp here.
        int i = 0;
        int j = 0;

        for (i = 0; i < upgradeLevels.length; i++)
        {
            j = upgradeTable[i][3];
            upgradeLevels[i] = j;
        }

        powerLevel = computePowerLevel();
    }

    /**
     * Picks randomly among upgrades 5, 3, 0 and 1. The draw range is the number of those still
     * below their maximum, and the result selects among those, in that fixed order.
     */
    public final void grantRandomUpgrade()
    {
        int i = 0;
        int i1 = upgradeTable[5][3];

        if (upgradeLevels[5] < i1)
        {
            i++;
        }

        i1 = upgradeTable[3][3];

        if (upgradeLevels[3] < i1)
        {
            i++;
        }

        i1 = upgradeTable[0][3];

        if (upgradeLevels[0] < i1)
        {
            i++;
        }

        i1 = upgradeTable[1][3];

        if (upgradeLevels[1] < i1)
        {
            i++;
        }

        if (i > 0)
        {
            // For example, if upgrade 5 is maxed and the rest are not, three are eligible; a draw
            // of 0 becomes 1 because order[0] is skipped, which selects upgrade 3.
            int k1 = GameUtil.randomInt(i);
            int[] order = {5, 3, 0, 1};

            // Upgrades at their maximum are skipped, so k1 counts only those still below it.
            for (int j = 0; j <= k1; j++)
            {
                if (upgradeLevels[order[j]] >= upgradeTable[order[j]][3])
                {
                    k1++;
                }
            }

            switch (k1)
            {
            case 0:
                tryUpgrade(5);
                // The message shows the upgrade name with the new level plus one, wrapped to the
                // screen width minus 30 in font 3 and shown for 2500 units.
                String s = GameUtil.getString(upgradeTable[5][0]) + " x " + (upgradeLevels[5] + 1);
                GameWorld.messageLines = GameUtil.wrapText(s, GameWorld.fonts[3], (GameWorld.width - 30), null);
                GameWorld.showMessage(-1, 0, 2500);
                GameUtil.layoutText(s, 6, GameWorld.width - 30, -1, 3, 164);
                break;

            case 1:
                tryUpgrade(3);
                s = GameUtil.getString(upgradeTable[3][0]) + " x " + (upgradeLevels[3] + 1);
                GameWorld.messageLines = GameUtil.wrapText(s, GameWorld.fonts[3], (GameWorld.width - 30), null);
                GameWorld.showMessage(-1, 0, 2500);
                GameUtil.layoutText(s, 6, GameWorld.width - 30, -1, 3, 164);
                break;

            case 2:
                int l1 = maxHp();
                tryUpgrade(0);
                // hp rises by the same amount as maxHp, so maxHp 100 becoming 110 takes hp 60 to
                // 70.
                hp += (maxHp() - l1);
                s = GameUtil.getString(upgradeTable[0][0]) + " x " + (upgradeLevels[0] + 1);
                GameWorld.messageLines = GameUtil.wrapText(s, GameWorld.fonts[3], (GameWorld.width - 30), null);
                GameWorld.showMessage(-1, 0, 2500);
                GameUtil.layoutText(s, 6, GameWorld.width - 30, -1, 3, 164);
                break;

            case 3:
                tryUpgrade(1);
                // Upgrade 1 feeds powerLevel, which is cached and would otherwise stay stale.
                powerLevel = computePowerLevel();
                s = GameUtil.getString(upgradeTable[1][0]) + " x " + (upgradeLevels[1] + 1);
                GameWorld.messageLines = GameUtil.wrapText(s, GameWorld.fonts[3], (GameWorld.width - 30), null);
                GameWorld.showMessage(-1, 0, 2500);
                GameUtil.layoutText(s, 6, GameWorld.width - 30, -1, 3, 164);
            }
        }
    }

    /**
     * Adds kills to score. In mode 1 the player moves at most one stage per call, and
     * stageJustAdvanced reports that step. Other modes skip straight to the last stage whose start
     * time has been reached.
     */
    public final void advanceStage()
    {
        // The score grows by the kills of the finished level; score in turn decides the stage
        // through the start values in stageTable column 0.
        score += kills;
        stageJustAdvanced = false;

        if (GameWorld.gameMode == 1)
        {
            if (((stageIndex + 1) < stageTable.length) &&
                    (stageTable[stageIndex + 1][0] <= score))
            {
                stageJustAdvanced = true;
                stageIndex++;
            }
        }
        else
        {
            passReachedStages();
        }

        // The score is recorded after any stage change.
        GameWorld.recordScore();
    }

    private final void passReachedStages()
    {
        // For example, with stage starts 0, 100 and 250 and a score of 300, stageIndex goes from 0
        // to 2 in one call; the new unit type and ammo take effect at the next initialize.
        while (((stageIndex + 1) < stageTable.length) &&
                (stageTable[stageIndex + 1][0] <= score))
        {
            stageIndex++;
        }
    }

    /**
     * Adds n to score and moves stageIndex past every stage whose start time has been reached, as
     * advanceStage does outside mode 1. kills is left alone.
     */
    public final void addPoints(int n)
    {
        score += n;
        passReachedStages();
    }

    /**
     * Bit 1 is always set with any added flag, and hasControl(1) is what permits movement.
     */
    public final void enableControls(int value)
    {
        controlFlags |= 1;
        controlFlags |= value;
    }

    public final void clearControls()
    {
        // With no bits set, every hasControl check fails and input-driven actions do nothing.
        controlFlags = 0;
    }

    public final void resetBurst()
    {
        burstTimer = 0;
    }

    public final void startBurst()
    {
        // A burst needs control bit 256, heat below its maximum and no overheat; its length in
        // volleys comes from unit field 3.
        if ((hasControl(256)) &&
                (heat < heatMax) && (overheated == false))
        {
            burstTimer = Effect.getField(unitType, 3);
        }
    }

    public final void queueFire()
    {
        // The request is kept only until the end of the next update.
        if (hasControl(32))
        {
            fireQueued = true;
        }
    }

    public final void moveLeft()
    {
        // Inside dashLeft (state 0) the step is 100 faster and the control check is skipped; when
        // idle, bit 1 is required and the left-lean animation (unit field 102) plays.
        int step = Effect.getField(unitType, 5);

        if (state == 0)
        {
            step += 100;
        }
        else
        {
            if ((hasControl(1) == false) ||
                    (state != -1))
            {
                return;
            }

            action = TileAnimation.createWithVariant(Effect.getField(unitType, 102), variant);

            if (eventsEnabled)
            {
                ScriptRunner.resumeWait(200, null);
            }
        }

        int dx = scaleMove(step);
        int oldScreenX;

        // Screen x in pixels is (posX - cameraX) * 32 >> 10. Right of centre, the move stops at
        // the centre: with a 240 pixel screen, x 125 and a 10 pixel step give 115, corrected by 5
        // pixels (160 units) back to 120.
        if (((oldScreenX = (posX - GameWorld.cameraX) * 32 >> 10)) > (GameWorld.width >> 1))
        {
            posX -= dx;
            int newScreenX;

            if (((newScreenX = (posX - GameWorld.cameraX) * 32 >> 10)) < (GameWorld.width >> 1))
            {
                int correction = (((GameWorld.width >> 1) - newScreenX) << 10) / 32;
                posX += correction;
                return;
            }
        }
        else
        {
            // Left of centre the camera does not scroll; the player stops half a sprite width
            // (GameUtil.data[94]) from the left edge.
            posX -= dx;

            if (posX < GameWorld.cameraX + (((GameUtil.data[94] >> 1) << 10) / 32))
            {
                posX = GameWorld.cameraX + ((GameUtil.data[94] >> 1) << 10) / 32;
            }
        }
    }

    public final void moveRight()
    {
        int step = Effect.getField(unitType, 5);

        if (state == 1)
        {
            step += 100;
        }
        else
        {
            if ((hasControl(1) == false) ||
                    (state != -1))
            {
                return;
            }

            action = TileAnimation.createWithVariant(Effect.getField(unitType, 102) + 1, variant);

            if (eventsEnabled)
            {
                ScriptRunner.resumeWait(200, null);
            }
        }

        int dx = scaleMove(step);
        int oldScreenX;

        // Left of centre the move is clamped to the centre, mirroring moveLeft.
        if (((oldScreenX = (posX - GameWorld.cameraX) * 32 >> 10)) < (GameWorld.width >> 1))
        {
            posX += dx;
            int newScreenX;

            if (((newScreenX = (posX - GameWorld.cameraX) * 32 >> 10)) > (GameWorld.width >> 1))
            {
                int correction = ((newScreenX - (GameWorld.width >> 1)) << 10) / 32;
                posX -= correction;
                return;
            }
        }
        else
        {
            // At or right of centre the camera scrolls with the player, and both are clamped: the
            // camera to maxCameraX and the player to half a sprite width from the right edge.
            GameWorld.cameraX += dx;
            posX += dx;
            int maxCamera = GameWorld.maxCameraX();
            int maxX = ((GameWorld.width - (GameUtil.data[94] >> 1)) << 10) / 32;
            maxX += maxCamera;

            if (posX > maxX)
            {
                posX = maxX;
            }

            if (GameWorld.cameraX > maxCamera)
            {
                GameWorld.cameraX = maxCamera;
            }
        }
    }

    public final void moveUp()
    {
        // Vertical moves work only when idle with control bit 1; y grows upward, so moving up adds
        // to posY.
        if ((hasControl(1) == false) ||
                (state != -1))
        {
            return;
        }

        // Top limit: camera bottom plus screen height, minus the player height, minus a further
        // 1/16 of that height.
        int i = GameWorld.cameraY;
        int j = (GameWorld.height << 10) / 32;
        i += j;
        i -= height;
        i -= (height >> 4);

        // At or above the limit the player snaps to it instead of stepping.
        if (posY < i)
        {
            int step = Effect.getField(unitType, 5);
            posY += scaleMove(step);
        }
        else
        {
            posY = i;
        }

        if (eventsEnabled)
        {
            ScriptRunner.resumeWait(200, null);
        }
    }

    public final void moveDown()
    {
        if ((hasControl(1) == false) ||
                (state != -1))
        {
            return;
        }

        int i;

        // Moves down only while the distance from the screen top stays under the screen height
        // minus the reserved bottom area (table 2855) and half the sprite height (table 95).
        if ((i = GameWorld.height - ((posY - GameWorld.cameraY) * 32 >> 10)) < (GameWorld.height -
                (GameUtil.data[2855] + (GameUtil.data[95] >> 1))))
        {
            int step = Effect.getField(unitType, 5);
            posY -= scaleMove(step);
        }

        if (eventsEnabled)
        {
            ScriptRunner.resumeWait(200, null);
        }
    }

    public final void dashLeft()
    {
        if ((state != -1) &&
                (state != 0))
        {
            return;
        }

        // subState -1 means the dash is only being requested; once started, update and tick keep
        // calling this method through state 0.
        switch (subState)
        {
        case -1:
            int i = 0;

            if (hasControl(2) == false)
            {
                return;
            }

            // The cost is 10 ammo less the upgrade 4 discount; without enough ammo the request
            // ends and nothing changes.
            i = spellCost(0);

            if (i > ammo)
            {
                state = -1;
                subState = -1;
                return;
            }

            ammo -= i;
            action = TileAnimation.createWithVariant(Effect.getField(unitType, 103), variant);
            state = 0;
            subState = 0;
            // The dash lasts one play of its animation, ticking down 60 per frame.
            phaseTimer = action.getDuration();
            GameUtil.playSound(28);
            break;

        case 0:
            // Remaining time as a percentage picks the under-sprite frame: above 70 frame 2, 11 to
            // 50 frame 0, and 51 to 70 or 10 and below frame 1.
            i = (phaseTimer * 100) / action.getDuration();

            if (i > 70)
            {
                underSpriteId = 91;
                underFrame = 2;
            }
            else if ((i <= 50) &&
                     (i > 10))
            {
                underSpriteId = 91;
                underFrame = 0;
            }
            else
            {
                underSpriteId = 91;
                underFrame = 1;
            }

            // moveLeft sees state 0, so it uses the faster step and ignores the control bits.
            moveLeft();
            phaseTimer -= 60;

            // At the end the unit returns to idle, restores its own under-sprite and resumes
            // script event 201.
            if (phaseTimer <= 0)
            {
                state = -1;
                subState = -1;
                underSpriteId = Effect.getField(unitType, 19);
                underFrame = -1;

                if (eventsEnabled)
                {
                    ScriptRunner.resumeWait(201, null);
                }
            }

            break;
        }

        return;
    }

    /**
     * Mirror of dashLeft using state 1 and flag 4. It pushes the player right, and its frame order
     * is reversed.
     */
    public final void dashRight()
    {
        if ((state != -1) &&
                (state != 1))
        {
            return;
        }

        switch (subState)
        {
        case -1:
            int i = 0;

            if (hasControl(4) == false)
            {
                return;
            }

            i = spellCost(1);

            if (i > ammo)
            {
                state = -1;
                subState = -1;
                return;
            }

            ammo -= i;
            action = TileAnimation.createWithVariant(Effect.getField(unitType, 103) + 1, variant);
            state = 1;
            subState = 0;
            phaseTimer = action.getDuration();
            GameUtil.playSound(28);
            break;

        case 0:
            moveRight();
            // The frame order here is 0, 2, 1, against 2, 0, 1 in dashLeft.
            i = (phaseTimer * 100) / action.getDuration();

            if (i > 70)
            {
                underSpriteId = 91;
                underFrame = 0;
            }
            else if ((i <= 50) &&
                     (i > 10))
            {
                underSpriteId = 91;
                underFrame = 2;
            }
            else
            {
                underSpriteId = 91;
                underFrame = 1;
            }

            phaseTimer -= 60;

            if (phaseTimer <= 0)
            {
                state = -1;
                subState = -1;
                underSpriteId = Effect.getField(unitType, 19);
                underFrame = -1;

                if (eventsEnabled)
                {
                    ScriptRunner.resumeWait(202, null);
                }
            }

            break;
        }

        return;
    }

    public final void loop()
    {
        if ((state != -1) &&
                (state != 2))
        {
            return;
        }

        // A loop in three animation phases: a climb and dip, a dive together with the camera, then
        // a recovery.
        switch (subState)
        {
        case -1:
            int i = 0;

            if (hasControl(8) == false)
            {
                return;
            }

            // The loop costs 30 ammo before the upgrade 4 discount.
            i = spellCost(2);

            if (i > ammo)
            {
                state = -1;
                subState = -1;
                return;
            }

            // The player stays invisible until phase 2 ends, so hasOverlap is skipped in tick
            // and update for the whole attack.
            visible = false;
            ammo -= i;
            action = TileAnimation.createWithVariant(Effect.getField(unitType, 104), variant);
            state = 2;
            subState = 0;
            phaseTimer = action.getDuration();
            // burstTimer is zeroed at the start and in every phase, so no volley fires during the
            // loop.
            burstTimer = 0;
            // Every minion is switched to state 6 and flagged for a forced respawn, with flag 1024
            // added as well.
            setMinionsMode(true);
            GameUtil.playSound(29);
            break;

        case 0:
            burstTimer = 0;
            i = (phaseTimer * 100) / action.getDuration();

            // Between 30 and 80 percent remaining the under-sprite is 121; below 30 the unit's own
            // sprite is used with frame 64.
            if ((i < 80) &&
                    (i > 30))
            {
                underSpriteId = 121;
                underFrame = 0;
            }
            else if (i < 30)
            {
                underSpriteId = Effect.getField(unitType, 19);
                underFrame = 64;
            }

            int step = Effect.getField(unitType, 5);

            // While 70 percent or more remains the unit rises at its step minus 100; at 30 percent
            // or less it sinks at the full step.
            if (i >= 70)
            {
                step -= 100;
                posY += scaleMove(step);
            }
            else if (i <= 30)
            {
                posY -= scaleMove(step);
            }

            phaseTimer -= 60;

            if (phaseTimer <= 0)
            {
                action = TileAnimation.createWithVariant(Effect.getField(unitType, 104) + 1, variant);
                subState = 1;
                phaseTimer = action.getDuration();
                // The camera follows the player during the dive phase.
                GameWorld.setCameraTarget(this, false);
            }

            break;

        case 1:
            burstTimer = 0;
            step = Effect.getField(unitType, 5);
            // Camera and player drop together at twice the unit step.
            GameWorld.cameraY -= scaleMove(2 * step);
            posY -= scaleMove(2 * step);
            phaseTimer -= 60;

            if (phaseTimer <= 0)
            {
                action = TileAnimation.createWithVariant(Effect.getField(unitType, 104) + 2, variant);
                subState = 2;
                phaseTimer = action.getDuration();
                // The camera is released before the recovery phase.
                GameWorld.setCameraTarget(null, false);
            }

            break;

        case 2:
            burstTimer = 0;
            i = (phaseTimer * 100) / action.getDuration();

            if ((i < 90) &&
                    (i > 40))
            {
                underSpriteId = 121;
                underFrame = 0;
            }
            else if (i <= 40)
            {
                rotation = 0;
                underSpriteId = Effect.getField(unitType, 19);
                underFrame = -1;
            }

            step = Effect.getField(unitType, 5);

            // The recovery mirrors phase 0: it sinks first, then rises at the step minus 100.
            if (i >= 70)
            {
                posY -= scaleMove(step);
            }
            else if (i <= 30)
            {
                step -= 100;
                posY += scaleMove(step);
            }

            phaseTimer -= 60;

            if (phaseTimer <= 0)
            {
                visible = true;
                phaseTimer = 0;
                state = -1;
                subState = -1;
                Enemy2 e = null;
                int j = minions.size();

                for (int k = 0; k < j; k++)
                {
                    e = (Enemy2)minions.elementAt(k);
                    // When the loop ends, every minion gets state 3.
                    e.setState(3, 0);
                }

                if (eventsEnabled)
                {
                    ScriptRunner.resumeWait(203, null);
                }
            }

            break;
        }

        return;
    }

    /**
     * Attack state 3 (flag 16, cost 40) plays its animation twice, because burstCount starts at 2.
     * During the attack, speed holds the per-frame downward speed. Stage energy rises by 40
     * and is returned at the end, so any exit path has to undo both.
     */
    public final void ram()
    {
        if ((state != -1) &&
                (state != 3))
        {
            return;
        }

        switch (subState)
        {
        case -1:
            int i = 0;

            if (hasControl(16) == false)
            {
                return;
            }

            i = spellCost(3);

            if (i > ammo)
            {
                state = -1;
                subState = -1;
                return;
            }

            ammo -= i;
            action = TileAnimation.createWithVariant(Effect.getField(unitType, 107), variant);
            state = 3;
            subState = 0;
            phaseTimer = action.getDuration();
            burstCount = 2;
            // The stage's targetScroll rises by 40 for the whole ram and drops by 40 at its end.
            int energy = GameWorld.level.targetScroll;
            energy += 40;
            GameWorld.level.targetScroll = energy;
            // speed is reused here as a vertical velocity and is reset to 0 when the attack
            // ends.
            speed = scaleMove(Effect.getField(unitType, 5) + 300);
            GameUtil.playSound(27);
            break;

        case 0:
            // Under-sprite frames follow the same thresholds as dashRight.
            i = (phaseTimer * 100) / action.getDuration();

            if (i > 70)
            {
                underSpriteId = 91;
                underFrame = 0;
            }
            else if ((i <= 50) &&
                     (i > 10))
            {
                underSpriteId = 91;
                underFrame = 2;
            }
            else
            {
                underSpriteId = 91;
                underFrame = 1;
            }

            phaseTimer -= 60;
            // speed, set at the start, is added to posY every frame, so the unit keeps rising.
            posY += speed;

            if (phaseTimer <= 0)
            {
                burstCount--;

                if (burstCount == 0)
                {
                    state = -1;
                    subState = -1;
                    underSpriteId = Effect.getField(unitType, 19);
                    underFrame = -1;
                    speed = 0;
                    energy = GameWorld.level.targetScroll;
                    energy -= 40;
                    GameWorld.level.targetScroll = energy;

                    if (eventsEnabled)
                    {
                        ScriptRunner.resumeWait(204, null);
                    }
                }
                else
                {
                    // The first pass ends by replaying the animation for the second pass.
                    action = TileAnimation.createWithVariant(Effect.getField(unitType, 107), variant);
                    phaseTimer = action.getDuration();
                }
            }

            break;
        }

        return;
    }

    /**
     * Fires one volley when the cooldown allows. The power level is powerLevel + stacks. Shots
     * spread by up to 5 - level degrees, with no spread from level 5 upwards. For example, level 2
     * fires within angle ±3.
     */
    public final void fireVolley()
    {
        int baseType = this.unitType;
        int shotType = bulletSprite();
        // Temporary stacks from grantBuff case 2 raise the power level for spread and barrel
        // selection.
        int power = powerLevel + stacks;

        if (this.attackCooldown <= 0)
        {
            if (heat < heatMax)
            {
                if (!overheated)
                {
                    if (eventsEnabled)
                    {
                        ScriptRunner.resumeWait(208, null);
                    }

                    // Row 0, column 5 of the unit's pattern gives the number of barrels.
                    int count = Effect.getPatternValue(baseType, 0, 5);

                    for (int i = 0; i < count; i++)
                    {
                        // a barrel fires only if its level mask contains the current level
                        if ((power != count) && (((Effect.getPatternValue(baseType, i, 2) >> (power - 1)) & 1) != 1))
                        {
                            // When the power level equals the barrel count every barrel fires;
                            // otherwise bit power - 1 of the barrel mask must be set, so power 2
                            // needs bit 1.
                            continue;
                        }

                        int offsetX = Effect.getPatternValue(baseType, i, 0);
                        int offsetY = Effect.getPatternValue(baseType, i, 1);
                        // Barrel offsets are in pixels and turned into units; the y offset is
                        // subtracted.
                        int xx = posX + ((offsetX << 10) / 32);
                        int yy = posY - ((offsetY << 10) / 32);
                        int maxAngle = 5 - power;

                        if (maxAngle < 0)
                        {
                            maxAngle = 0;
                        }

                        int angleStart = this.angle - maxAngle;
                        int angleEnd = this.angle + maxAngle;
                        int newAngle = GameUtil.randomRange(angleStart, angleEnd);
                        Actor.spawn(xx, yy, shotType, this, newAngle, 1, 0, -1, depth - 1, this, false, null);
                    }

                    // Heat per volley is 15, reduced by upgrade 2: 20 percent off gives 12;
                    // without cooling, 67 volleys of 15 reach the cap of 1000.
                    heat += scaledHeat(15);

                    if (heat > 1000)
                    {
                        heat = 1000;
                    }

                    ringVolleyCount += 1;
                    spreadVolleyCount += 1;

                    // The 15th volley triggers the ring pulse while guardTimer runs. grantBuff
                    // case 1 presets the counter to 14 so the next volley pulses at once.
                    if (ringVolleyCount == 15)
                    {
                        fireGuardRing();
                    }

                    // Plays the looping fire sound; tick and update stop it when the burst ends.
                    if (GameUtil.soundStopState(15) != 0)
                    {
                        GameUtil.playSound(15);
                    }
                }
            }
            else
            {
                // At the heat cap the burst ends, heat cools once and overheated is set;
                // burstTimer then ends at -1 after the decrement below, which still reads as not
                // firing.
                burstTimer = 0;
                updateHeat();
                overheated = true;

                if (GameUtil.soundStopState(15) == 0)
                {
                    GameUtil.requestSoundStop(15);
                }
            }

            // A burst volley is used up and the cooldown reloaded even on the overheat path or
            // when overheated blocks firing.
            burstTimer -= 1;
            int cd = Effect.getField(this.unitType, 6);
            this.attackCooldown = GameUtil.randomRange(cd, cd);
        }
    }

    private final void launchStrike()
    {
        int i = GameWorld.level.stage;
        int j = 0;

        // Stage kinds 5, 6 and 7 select levelConfig entries 3, 4 and 5 as the strike actor; any
        // other kind uses entry 3.
        switch (i)
        {
        case 5:
            j = GameWorld.levelConfig[3];
            break;

        case 6:
            j = GameWorld.levelConfig[4];
            break;

        case 7:
            j = GameWorld.levelConfig[5];
            break;

        default:
            j = GameWorld.levelConfig[3];
            break;
        }

        if (eventsEnabled)
        {
            ScriptRunner.resumeWait(205, null);
        }

        // The strike is spawned at the player, heading at 180 degrees on depth 10.
        Actor.spawn(posX, posY, j, null, 180, 1, 0, -1, 10, this, false, null);
        GameUtil.playSound(25);
    }

    public final boolean hasControl(int value)
    {
        boolean flag = false;

        // Every bit in value must be set, so hasControl(0) is always true and controlFlags of -1
        // passes every check.
        if ((controlFlags & value) == value)
        {
            flag = true;
        }

        return flag;
    }

    public final void addMinion(Enemy2 minion)
    {
        int i = minion.slot;
        int j = 0;
        int k = minions.size();

        // keep the list sorted by slot
        for (j = 0; j < k; j++)
        {
            // Inserted before the first minion with a larger slot, so minions with equal slots
            // stay in arrival order.
            Enemy2 e = (Enemy2)minions.elementAt(j);

            if (e.slot > i)
            {
                minions.insertElementAt(minion, j);
                return;
            }
        }

        minions.addElement(minion);
    }

    public final int minionSlot()
    {
        int i = 0;
        int j = minions.size();

        if (j == 0)
        {
            return 0;
        }

        int k = 0;

        // Returns the first gap in the sorted slot numbers: slots 0, 1 and 3 give 2, and 0, 1 and
        // 2 give 3.
        for (i = 0; i < j; i++)
        {
            Enemy2 e = (Enemy2)minions.elementAt(i);

            if (e.slot > k)
            {
                return k;
            }

            k++;
        }

        return k;
    }

    public final void setMinionsMode(boolean mode)
    {
        int i = 0;
        int j = minions.size();

        for (i = 0; i < j; i++)
        {
            Enemy2 e = (Enemy2)minions.elementAt(i);
            e.setState(6, -1);
            e.addFlag(FLAG_FORCE_RESPAWN);

            if (mode)
            {
                e.addFlag(1024);
            }
        }
    }

    public final void removeMinion(Enemy2 minion)
    {
        minions.removeElement(minion);
    }

    public final void setMount(Enemy2 m)
    {
        // The mount leaves the minion list, so loop and setMinionsMode no longer touch it;
        // clearMinions deactivates it separately.
        this.minions.removeElement(m);
        m.becomeMount();
        this.mount = m;
    }

    public final int mountHealthPercent()
    {
        // Requires a mount to be set.
        return this.mount.healthPercent();
    }

    public final void clearMinions()
    {
        int i = 0;
        int j = minions.size();

        for (i = 0; i < j; i++)
        {
            Enemy2 e = (Enemy2)minions.elementAt(i);
            e.active = false;
        }

        minions.removeAllElements();

        if (mount != null)
        {
            mount.active = false;
            mount = null;
        }

        return;
    }

    public final int pickBuff(boolean danger, boolean force)
    {
        // Bits and return values match the grantBuff cases: 1 repair (0), 2 guard (1), 4 stack
        // (2), 8 shield (3), 16 minion (4), 32 time stop (5).
        int i = 0;
        int j = 0;
        int k = 0;

        if ((pickupPending) &&
                (force == false))
        {
            return -1;
        }

        // Without danger only repair, guard and stack can be offered; with danger only shield,
        // time stop and minion.
        if ((danger == false) &&
                (hp < maxHp()))
        {
            j |= 1;
            k++;
        }

        if ((danger == false) &&
                (guardTimer <= 0))
        {
            j |= 2;
            k++;
        }

        if ((danger == false) &&
                ((powerLevel + stacks) < 5))
        {
            if (GameWorld.level.stage != 8)
            {
                j |= 4;
                k++;
            }
        }

        if ((danger) &&
                (shieldTimer <= 0))
        {
            j |= 8;
            k++;
        }

        if ((danger) &&
                (timeStopTimer <= 0))
        {
            j |= 32;
            k++;
        }

        // A new minion is offered only below four minions and while fewer than two of them are
        // autonomous; autonomy is counted only once there are at least two.
        if ((danger) &&
                (minions.size() < 4))
        {
            int l = minions.size();
            int i1 = 0;

            if (l >= 2)
            {
                for (i = 0; i < l; i++)
                {
                    Enemy2 e = (Enemy2)minions.elementAt(i);

                    if (e.isAutonomous())
                    {
                        i1++;
                    }
                }
            }

            if (i1 < 2)
            {
                j |= 16;
                k++;
            }
        }

        // pick a random one of the available actions
        i = 0;
        // The draw counts among set bits only; with bits 1 and 4 set, a draw of 1 returns index 2,
        // and an empty mask finds nothing and returns -1.
        int k1 = GameUtil.randomInt(k);
        int j1 = 0;

        for (i = 0; i < 6; i++)
        {
            if ((j & (1 << i)) > 0)
            {
                if (j1 == k1)
                {
                    return i;
                }

                j1++;
            }
        }

        return -1;
    }

    public final void grantBuff(boolean danger)
    {
        int i = 0;
        int j = 0;
        // Forced, so a pending pickup does not block the grant; -1 matches no case and grants
        // nothing.
        i = pickBuff(danger, true);

        switch (i)
        {
        case 0:
            GameWorld.showMessage(144, 0, 1500);
            j = maxHp();
            // Heals 30 percent of maxHp, capped: maxHp 200 and hp 150 give 200 rather than 210.
            // The damage stars and particles are cleared.
            hp += j * 30 / 100;

            if (hp > j)
            {
                hp = j;
            }

            repairIconTimer = 5000;
            resetParticles();
            break;

        case 1:
            GameWorld.showMessage(141, 0, 1500);
            // Guard lasts 15000 units, 250 frames.
            guardTimer = 15000;
            ringVolleyCount = 14;
            break;

        case 2:
            GameWorld.showMessage(143, 0, 1500);
            stackTimer = 15000;
            // Each grant adds a stack and restarts the shared 15000 timer, so stacks add up until
            // one timer expires.
            stacks += 1;
            break;

        case 3:
            GameWorld.showMessage(147, 0, 1500);
            shieldTimer = 15000;
            // The shield ring first appears after 5000 units, when tickTimers toggles
            // shieldVisible on.
            blinkTimer = 5000;
            shieldVisible = false;
            break;

        case 4:
            GameWorld.showMessage(142, 0, 1500);
            Enemy2 minion = Enemy2.create(GameWorld.levelConfig[2], false);
            addMinion(minion);
            break;

        case 5:
            GameWorld.showMessage(145, 0, 1500);
            timeStopTimer = 20000;
            timeStopType = GameWorld.levelConfig[23];
            timeStopFrame = 0;
            // Column 5 of the time-stop actor's sprite data is the time each overlay frame is
            // shown.
            timeStopFrameTimer = Actor.getSpriteData(timeStopType, 5);
        }

        return;
    }

    public final boolean isSpinning()
    {
        // True only during the visible part of the shield blink.
        if ((shieldTimer > 0) &&
                (shieldVisible))
        {
            return true;
        }

        return false;
    }

    private final void tickTimers()
    {
        // These two are not floored at zero and keep falling; only their sign is read.
        repairIconTimer -= 60;
        guardTimer -= 60;

        if (stacks > 0)
        {
            // Stacks are dropped all at once when the timer runs out.
            stackTimer -= 60;

            if (stackTimer <= 0)
            {
                stacks = 0;
            }
        }

        if (timeStopTimer > 0)
        {
            timeStopTimer -= 60;
            timeStopFrameTimer -= 60;

            if (timeStopFrameTimer <= 0)
            {
                timeStopFrameTimer = Actor.getSpriteData(timeStopType, 5);
                timeStopFrame += 1;
                int sprite = Actor.getSpriteData(timeStopType, 2);

                // The overlay frame wraps at the sprite's frame count in data column 1.
                if (timeStopFrame >= GameUtil.data[(sprite * 15) + 1])
                {
                    timeStopFrame = 0;
                }
            }
        }

        if (shieldTimer > 0)
        {
            shieldTimer -= 60;
            blinkTimer -= 60;

            // The ring widens by an eighth of the screen height per frame and restarts at half the
            // sprite width each time it reappears, together with sound 26.
            pulseRadius += (GameWorld.height >> 3);

            if (blinkTimer <= 0)
            {
                shieldVisible = !shieldVisible;

                if (shieldVisible)
                {
                    blinkTimer = 2000;
                    pulseRadius = (GameUtil.data[(spriteId * 15) + 4] >> 1);
                    GameUtil.playSound(26);
                }
                else
                {
                    blinkTimer = 5000;
                }
            }
        }
    }

    private final void resetTimers()
    {
        // Stacks and the repair icon are left alone; with stackTimer at 0, the next tickTimers
        // clears any stacks.
        guardTimer = 0;
        stackTimer = 0;
        timeStopTimer = 0;
        shieldTimer = 0;
        shieldVisible = false;
        pickupPending = false;
    }

    private final void fireGuardRing()
    {
        // Without guard the counter is not reset, so it climbs past 15 and no ring fires until
        // grantBuff sets it to 14 again.
        if (guardTimer > 0)
        {
            int shotType = GameWorld.levelConfig[28];
            ringVolleyCount = 0;

            // 36 shots, one every 10 degrees.
            for (int i = 0; i < 360; i += 10)
            {
                Actor.spawn(posX, posY, shotType, this, i, 1, 0, -1, depth - 1, this, false, null);
            }
        }
    }

    public final void unlockWeapon(int slot)
    {
        // The first weapon unlocked becomes the selected one.
        if (hasWeapons() == false)
        {
            this.weaponIndex = slot;
        }

        unlockMask |= (1 << slot);
    }

    public final void nextWeapon()
    {
        if ((hasControl(64)) &&
                (hasWeapons()))
        {
            // Needs control bit 64 and an unlocked weapon; the script hears event 206 even when
            // the slot does not change.
            int nextSlot = nextSlot(weaponIndex);

            if (weaponIndex != nextSlot)
            {
                this.weaponIndex = nextSlot;
                // The swing of +60 is eased back to zero by updateAim, and resetWeaponState
                // cancels the old slot's attack.
                aimOffset += 60;
                resetWeaponState();
                GameUtil.playSound(16);
            }

            if (eventsEnabled)
            {
                ScriptRunner.resumeWait(206, null);
            }
        }
    }

    public final void prevWeapon()
    {
        if ((hasControl(64)) &&
                (hasWeapons()))
        {
            int prevSlot = prevSlot(weaponIndex);

            if (weaponIndex != prevSlot)
            {
                this.weaponIndex = prevSlot;
                aimOffset -= 60;
                resetWeaponState();
                GameUtil.playSound(16);
            }

            if (eventsEnabled)
            {
                ScriptRunner.resumeWait(206, null);
            }
        }
    }

    public final int prevSlot(int i)
    {
        // Walks back through slots 5 to 0, wrapping and skipping locked ones; at least one of bits
        // 0 to 5 must be set in unlockMask. With slots 0, 2 and 5 unlocked, prevSlot(0) gives 5.
        i--;

        if (i < 0)
        {
            i = 5;
        }

        if ((unlockMask & (1 << i)) == 0)
        {
            return prevSlot(i);
        }

        return i;
    }

    public final int nextSlot(int i)
    {
        // Forward version of prevSlot: with slots 0, 2 and 5 unlocked, nextSlot(2) tries 3 and 4
        // and returns 5.
        i++;

        if (i >= 6)
        {
            i = 0;
        }

        if ((unlockMask & (1 << i)) == 0)
        {
            return nextSlot(i);
        }

        return i;
    }

    public final boolean hasWeapons()
    {
        if (unlockMask > 0)
        {
            return true;
        }

        return false;
    }

    public final int slotIconSprite(int slot)
    {
        // Slots 3 to 5 share icon sprite 209, slots 0 to 2 sprite 208.
        if (slot >= 3)
        {
            return 209;
        }

        return 208;
    }

    private final void updateAim()
    {
        int i = 0;
        int j = 0;

        if (weaponIndex < 0)
        {
            return;
        }

        // ease the offset back towards zero
        if (aimOffset > 0)
        {
            // Each frame removes a fifth of the offset plus one: 60 becomes 47, then 37, and so on
            // down to 0; negative offsets mirror this, -60 becoming -47.
            j = aimOffset * 2;
            i = j / 10;
            aimOffset -= (i + 1);

            if (aimOffset < 0)
            {
                aimOffset = 0;
            }
        }
        else if (aimOffset < 0)
        {
            j = aimOffset * 2;
            i = j / 10;
            aimOffset -= (i - 1);

            if (aimOffset > 0)
            {
                aimOffset = 0;
            }
        }

        weaponTimer -= 60;

        // Idle and attack periods alternate. After a 2000-unit idle period, startWeapon decides
        // whether the attack actually runs.
        if (weaponTimer <= 0)
        {
            // Toggling to active calls startWeapon, which may set it back to inactive for another
            // idle period.
            weaponActive = !weaponActive;

            if (weaponActive == false)
            {
                weaponTimer = 2000;
            }
            else
            {
                startWeapon(weaponIndex);
            }
        }

        if (weaponActive)
        {
            runWeapon(weaponIndex);
        }
    }

    /**
     * Slots 0, 1 and 2 start their attack on a draw of 0..20 and otherwise return to idle for 2000
     * units. Slot 3 starts below 49% health. Integer.MAX_VALUE keeps an attack going until
     * runWeapon sets weaponTimer to 0.
     */
    private final void startWeapon(int slot)
    {
        switch (slot)
        {
        case 0:
            int i = GameUtil.randomInt(100);

            if (i <= 20)
            {
                // Slot 0 runs for 10000 units and counts volleys from zero for its spread shot.
                spreadVolleyCount = 0;
                weaponTimer = 10000;
            }
            else
            {
                weaponTimer = 2000;
                weaponActive = false;
            }

            break;

        case 1:
            i = GameUtil.randomInt(100);

            if (i <= 20)
            {
                weaponTimer = 5000;
                // Slot 1 rains for 5000 units, with its first drop after 300.
                rainTimer = 300;
            }
            else
            {
                weaponTimer = 2000;
                weaponActive = false;
            }

            break;

        case 2:
            i = GameUtil.randomInt(100);

            if (i <= 20)
            {
                weaponTimer = Integer.MAX_VALUE;
                i = GameWorld.levelConfig[26];
                int x = 0;
                int radius = width >> 1;
                int t = 0;

                for (int r = 0; r < 3; r++)
                {
                    // Three orbiters placed 120 degrees apart at half the player width from the
                    // centre.
                    int[] pt = GameUtil.rotate(0, radius, r * 120);
                    // Orbiters get flag 8 and start at angles 0, 120 and 240.
                    orbiters[r] = Actor.spawn(posX + pt[0], posY + pt[1], i, null, 0, 1, 0, -2, depth + 1, this, false, null);
                    orbiters[r].addFlag(8);
                    orbiterAngles[r] = r * 120;
                }

                GameUtil.playSound(19);
            }
            else
            {
                weaponTimer = 2000;
                weaponActive = false;
            }

            break;

        case 3:
            int pct = healthPercent();

            if (pct < 49)
            {
                weaponTimer = Integer.MAX_VALUE;
                regenTimer = 2000;
            }
            else
            {
                weaponTimer = 2000;
                weaponActive = false;
            }

            break;

        case 4:
        case 5:
            // Slots 4 and 5 stay active with no end of their own; update and updateHeat also set
            // weaponActive for them.
            weaponTimer = Integer.MAX_VALUE;
        }

        return;
    }

    private final void runWeapon(int slot)
    {
        switch (slot)
        {
        // Slot 0 fires a three-way spread (-20, 0 and +20 degrees) once every 10 volleys counted
        // by spreadVolleyCount.
        case 0:
            if (spreadVolleyCount < 10)
            {
                break;
            }

            spreadVolleyCount = 0;
            int typeId = GameWorld.levelConfig[24];
            Actor.spawn(posX, posY, typeId, null, -20, 1, 0, -1, depth - 1, this, false, null);
            Actor.spawn(posX, posY, typeId, null, 0, 1, 0, -1, depth - 1, this, false, null);
            Actor.spawn(posX, posY, typeId, null, 20, 1, 0, -1, depth - 1, this, false, null);
            break;

        case 1:
            // Every 300 to 1000 units, 1 to 8 shots fall at 180 degrees from random points across
            // the whole map width, between the camera bottom and 64 pixels (2048 units) above the
            // view; delays are spread evenly, so 4 shots get 0, 75, 150 and 225.
            rainTimer -= 60;

            if (rainTimer <= 0)
            {
                rainTimer = GameUtil.randomRange(300, 1000);
                int count = GameUtil.randomInt(8) + 1;

                int shotType = GameWorld.levelConfig[25];
                int y1 = 0;
                int maxX = GameWorld.level.mapWidth << 10;
                int minY = GameWorld.cameraY;
                int maxY = GameWorld.cameraY + ((GameWorld.height << 10) / 32) + 2048;
                int fireDelay = 0;

                for (int a = 0; a < count; a++)
                {
                    int x1 = GameUtil.randomRange(0, maxX);
                    y1 = GameUtil.randomRange(minY, maxY);
                    fireDelay = (300 / count) * a;
                    Actor.spawn(x1, y1, shotType, null, 180, 1, fireDelay, 0, depth - 1, this, false, null);
                }
            }

            break;

        case 2:
            int aliveCount = 0;
            int spriteType = 0;
            // Orbiters circle at two thirds of the width, wider than their half-width start,
            // turning 14 degrees per frame.
            int radius = (width << 1) / 3;
            int pt = 0;

            // orbit the remaining orbiters around the player
            for (int r = 0; r < 3; r++)
            {
                if (orbiters[r].active)
                {
                    aliveCount++;
                    orbiterAngles[r] += 14;

                    if (orbiterAngles[r] >= 360)
                    {
                        orbiterAngles[r] -= 360;
                    }

                    int[] offset = GameUtil.rotate(0, radius, orbiterAngles[r]);
                    orbiters[r].posX = posX + offset[0];
                    orbiters[r].posY = posY + offset[1];
                }
            }

            // Once all orbiters are gone, the next updateAim ends the attack.
            if (aliveCount == 0)
            {
                weaponTimer = 0;
            }

            break;

        case 3:
            // Regeneration only runs in world state 13: 5 hp every 2000 units until health reaches
            // 50 percent.
            if (GameWorld.state == 13)
            {
                regenTimer -= 60;

                if (regenTimer <= 0)
                {
                    regenTimer = 2000;
                    hp += 5;

                    int pct = healthPercent();

                    if (pct >= 50)
                    {
                        weaponTimer = 0;
                    }
                }
            }

            break;
        }

        return;
    }

    /**
     * Deactivates orbiters from the previous weapon, so they do not keep orbiting after a switch.
     */
    private final void resetWeaponState()
    {
        weaponTimer = 0;
        weaponActive = false;

        // The first call allocates the arrays; later calls deactivate any orbiters still alive.
        if (orbiters == null)
        {
            orbiters = new Actor[3];
            orbiterAngles = new int[3];
        }
        else
        {
            for (int i = 0; i < orbiters.length; i++)
            {
                if (orbiters[i] != null)
                {
                    orbiters[i].active = false;
                }
            }
        }
    }

    public final boolean hasWeapon(int idx)
    {
        boolean value = false;

        if (((unlockMask & (1 << idx)) > 0))
        {
            value = true;
        }

        return value;
    }

    public final int unlockCount()
    {
        int i = 0;
        int j = unlockMask;
        // Number of unlocked slots.
        i = GameUtil.bitCount(j);
        return i;
    }

    public final int maxHp()
    {
        int i = 0;
        i = Effect.getField(unitType, 8);
        // Base hp from unit field 8 plus a percentage per upgrade 0 level: base 100 with level 2
        // at 10 percent gives 120.
        return i + i * (upgradeLevels[0] * upgradeTable[0][2]) / 100;
    }

    public final int healthPercent()
    {
        // Integer percentage, negative once hp falls below zero.
        return (hp * 100) / maxHp();
    }

    public final int maxAmmo()
    {
        int i = 0;
        int j = stageIndex;
        i = stageTable[j][3];
        return i;
    }

    public final int ammoPercent()
    {
        return (ammo * 100) / maxAmmo();
    }

    public final int maxHeat()
    {
        int i = 0;
        i = 1000;
        return i;
    }

    public final int scaledHeat(int i)
    {
        int j = upgradeLevels[2] * upgradeTable[2][2];
        // Removes the upgrade 2 percentage from i, so a total of 100 percent leaves no heat at
        // all.
        return i - ((i * j) / 100);
    }

    public final int heatPercent()
    {
        int i = 0;
        i = 95;

        // Stages 8 and 10 report a fixed 94, and an overheat a fixed 95, instead of the real
        // value.
        if ((GameWorld.level.stage == 8) ||
                (GameWorld.level.stage == 10))
        {
            return 94;
        }

        if (overheated)
        {
            return i;
        }

        return (heat * 100) / maxHeat();
    }

    public final int computePowerLevel()
    {
        // Upgrade table column 2 is used as a flat increment here: level 2 at 1 per level gives 3.
        return 1 + upgradeLevels[1] * upgradeTable[1][2];
    }

    public final int cooldownPercent()
    {
        int i, j = 0;
        i = Math.max(0, strikeCooldown);
        j = 1500;
        // For example, strikeCooldown 750 gives 50. Negative timers count as 0 and give 100.
        return 100 - ((i * 100) / j);
    }

    public final int upgradePercent(int i, int j)
    {
        int k = 0;
        // j adds levels in advance, so level 1 with j 1 and a maximum of 4 gives 50.
        k = ((upgradeLevels[i] + j) * 100);
        k /= upgradeTable[i][3];
        return k;
    }

    public final int moveStep()
    {
        int i = 0;
        i = scaleMove(Effect.getField(unitType, 5));
        return i;
    }

    public final boolean stageUnlocked(int i)
    {
        boolean flag = false;
        int j = stageIndex;

        // Compares upgrade row column 4 with the current stageIndex.
        if (upgradeTable[i][4] <= j)
        {
            flag = true;
        }

        return flag;
    }

    public final boolean isManeuvering()
    {
        if (state >= 0)
        {
            return true;
        }

        return false;
    }

    public final boolean isFiring()
    {
        if (burstTimer > 0)
        {
            return true;
        }

        return false;
    }

    public final boolean isFlyingOff()
    {
        if ((super.flags & FLAG_FORCE_RESPAWN) == FLAG_FORCE_RESPAWN)
        {
            return true;
        }

        return false;
    }

    /**
     * hp can go below 0, so any value up to 0 counts as dead.
     */
    public final boolean isDead()
    {
        if (hp <= 0)
        {
            return true;
        }

        return false;
    }

    /**
     * True while the time-stop buff (grantBuff case 5) runs. Enemies and their shots freeze,
     * and contacts cause no damage.
     */
    public final boolean isTimeStopped()
    {
        if (timeStopTimer > 0)
        {
            return true;
        }

        return false;
    }

    private final int spellCost(int i)
    {
        int j = 0;
        int k = 0;
        // Total percentage discount from upgrade 4; for example, level 2 at 10 percent takes 40
        // down to 32, and unknown move indices cost 0.
        j = upgradeLevels[4] * upgradeTable[4][2];

        switch (i)
        {
        case 0:
        case 1:
            k = 10;
            break;

        case 2:
            k = 30;
            break;

        case 3:
            k = 40;
            break;
        }

        // upgrade level 4 gives a percentage discount
        int cost = k - ((k * j) / 100);
        return cost;
    }

    /**
     * In mode 2 the player eases vertically toward a target. In mode 3 it moves toward the lane
     * centre. Reaching the target resets mode and speed and resumes the script.
     */
    private final void updateFollow()
    {
        updateWobble();

        // speed is scaled by upgrade 6 into the step used by move and by mode 3.
        int step = scaleMove(speed);

        // When Sprite.move reports true, the target has been reached: the unit goes back to angled
        // mode, drops its parent and resumes script event 104.
        if (move(step))
        {
            mode = MODE_ANGLED;
            parent = null;
            speed = 0;
            ScriptRunner.resumeWait(104, this);
        }

        switch (mode)
        {
        case 2:
            // Mode 2 fixes x at the screen centre. In world states 12 and 13 the target y sits
            // above the reserved bottom area (data 2855) by half the sprite height; otherwise it
            // is the middle of the screen.
            int targetX = GameWorld.cameraX;
            targetX += ((GameWorld.width >> 1) << 10) / 32;
            int targetY = 0;

            if ((GameWorld.state == 13) || (GameWorld.state == 12))
            {
                targetY = GameWorld.cameraY;
                targetY += (((GameUtil.data[2855] + (GameUtil.data[95] >> 1)) << 10) / 32);
            }
            else
            {
                targetY = GameWorld.cameraY;
                targetY += (((GameWorld.height >> 1) << 10) / 32);
            }

            posX = targetX;
            int dy = targetY - posY;
            // Each frame covers 5 percent of the distance but at least scaleMove(40): 3200 units
            // away gives 160.
            dy = dy * 5 / 100;
            int distance = Math.abs((targetY - posY));
            int amount = 0;
            amount = scaleMove(40);
            amount = Math.max(amount, Math.abs(dy));

            // Arrival snaps to the target. In states 12 and 13 it unlocks every control and marks
            // the fly-in done; otherwise it resumes script event 7.
            if ((distance < amount) ||
                    (dy == 0))
            {
                speed = 0;
                posY = targetY;
                mode = MODE_ANGLED;

                if ((GameWorld.state == 13) || (GameWorld.state == 12))
                {
                    this.controlFlags = -1;
                    this.flyInDone = true;
                }
                else
                {
                    ScriptRunner.resumeWait(7, null);
                }
            }
            else
            {
                if (dy < 0)
                {
                    amount *= -1;
                }

                posY += amount;
            }

            break;

        case 3:
            GameUtil.posBuf[0] = posX;
            GameUtil.posBuf[1] = posY;
            // Mode 3 heads for the middle of the map width at mid-screen height, moving step units
            // per frame along the difference vector.
            targetX = (GameWorld.level.mapWidth << 10) >> 1;
            targetY = GameWorld.cameraY;
            targetY += (((GameWorld.height >> 1) << 10) / 32);
            GameUtil.velBuf[0] = targetX;
            GameUtil.velBuf[1] = targetY;
            GameUtil.vectorSub(GameUtil.velBuf, GameUtil.posBuf, GameUtil.tmpBuf);

            if (GameUtil.vectorLength(GameUtil.tmpBuf) > step)
            {
                GameUtil.vectorScale(GameUtil.tmpBuf, step, GameUtil.velBuf);
                posX += GameUtil.velBuf[0];
                posY += GameUtil.velBuf[1];
            }
            else
            {
                posX = targetX;
                posY = targetY;
            }

            // Arrival resumes script event 104 and returns the unit to angled mode.
            if ((posX == targetX) &&
                    (posY == targetY))
            {
                ScriptRunner.resumeWait(104, this);
                mode = MODE_ANGLED;
                speed = 0;
            }

            break;
        }

        return;
    }

    /**
     * Upgrade 6 adds a percentage to the step before speedToUnits is applied. For example, 100
     * with 20% gives 120.
     */
    private final int scaleMove(int speed)
    {
        int x = speed;
        x += (x * (upgradeLevels[6] * upgradeTable[6][2]) / 100);
        return speedToUnits(x);
    }

    private final int bulletSprite()
    {
        // Matches the range preloaded by initialize.
        return Effect.getField(unitType, 101) + upgradeLevels[3];
    }

    private final int computeDamage(int damage, Sprite other)
    {
        int x = 0, y = 0;

        // The ram, and debug mode, take no damage at all.
        if ((state != 3) &&
                (GameUtil.debugMode == false))
        {
            x = damage;
            // Upgrade 5 removes a percentage first, then difficulties 1 and 2 each add 50 percent:
            // 10 damage at 20 percent off gives 8, then 12.
            x -= (x * (upgradeLevels[5] * upgradeTable[5][2]) / 100);

            if (GameWorld.difficulty == 1)
            {
                x += (x * 50 / 100);
            }
            else if (GameWorld.difficulty == 2)
            {
                x += (x * 50 / 100);
            }

            if ((weaponActive) &&
                    (weaponIndex == 2) &&
                    (other instanceof Actor))
            {
                y = ((Actor)other).typeId;

                // With weapon 2 active, actor types in the GameWorld.levelConfig[33] bitmask do half damage.
                if ((GameWorld.levelConfig[33] & (1 << y)) > 0)
                {
                    // Integer halving keeps at least half, so 1 damage stays 1 after the 50
                    // percent boost and is halved to 1 here.
                    x -= (x * 50 / 100);
                }
            }

            return x;
        }

        return 0;
    }

    private final void updateHeat()
    {
        int rate = 25;

        // Weapon 5 makes an overheat cool much faster, with rate 525 instead of 25, and stays
        // active only while overheated.
        if (this.weaponIndex == 5)
        {
            if (overheated)
            {
                rate += 500;
                weaponActive = true;
            }
            else
            {
                weaponActive = false;
            }
        }

        // Removes rate per mille of the heat plus 1: at rate 25, 1000 becomes 974; at rate 525,
        // 1000 becomes 474.
        int cool = heat * rate / 1000 + 1;
        heat -= cool;

        if (heat < 0)
        {
            heat = 0;
        }

        // The overheat clears only when heat is fully drained.
        if ((heat <= 0) &&
                (overheated))
        {
            overheated = false;
        }
    }

    public final void updateAmmo()
    {
        // Ammo comes back only while idle, one unit per 500, which is one every 9 frames at 60 per
        // frame.
        if ((state == -1) &&
                (ammo < maxAmmo()))
        {
            ammoTimer -= 60;

            if (ammoTimer <= 0)
            {
                ammoTimer = 500;
                ammo++;
            }
        }
    }

    public final void render(Graphics g)
    {
        int i = 0;
        short s = GameUtil.data[3062];
        int max = s - baseStarCount;
        int j = (GameWorld.width >> 1);
        int k = GameWorld.height;
        int l = s - 1;
        int px = 0;
        int py = 0;

        // Stars are drawn centred, from the screen bottom upward, spaced by data[3065], from index
        // s - 1 down to s - baseStarCount; with no stars the loop draws nothing.
        for (i = l; i >= max; k -= GameUtil.data[3065], i--)
        {
            GameUtil.drawFrame(g, j, k, 204, 0, 0 | (i << 4));
        }

        for (i = 0; i < particleCount; ++i)
        {
            // The short casts sign-extend each 16-bit half back to a coordinate.
            px = (short)(particleXY[i] & '\uffff');
            py = (short)((particleXY[i] & 0xffff0000) >> 16);
            GameUtil.drawFrame(g, px, py, 205, 0, 0);
        }
    }

    private final void updateParticles()
    {
        int max = baseStarCount + particleCount;
        // Target count of stars plus particles: 55 percent health gives 3, and 90 percent or more
        // gives none.
        int want = (90 - healthPercent()) / 10;

        // At most one addition per hit; while both kinds have room, a coin toss picks between
        // them.
        if (want > max)
        {
            if ((baseStarCount < GameUtil.data[3062]) &&
                    (particleCount < 4))
            {
                if (GameUtil.randomInt(2) == 0)
                {
                    addStar();
                    return;
                }

                addParticle();
            }
            else if (baseStarCount < GameUtil.data[3062])
            {
                addStar();
                return;
            }
            else if (particleCount < 4)
            {
                addParticle();
            }
        }
    }

    private final void addStar()
    {
        baseStarCount++;
    }

    private final void addParticle()
    {
        int minX = GameUtil.data[3079] >> 1;
        int minY = GameUtil.data[3079] >> 1;
        int maxX = GameWorld.width >> 1;
        // The shift applies after the subtraction, so maxY is half of the screen height above the
        // reserved bottom area.
        int maxY = GameWorld.height - GameUtil.data[2855] >> 1;
        int px, py = 0;
        px = GameUtil.randomRange(minX, maxX - minX);
        py = GameUtil.randomRange(minY, maxY - minY);

        // one particle per screen quadrant
        if ((particleCount % 2) == 0)
        {
            // Particle 0 lands top right, 1 top left, 2 bottom right and 3 bottom left, within
            // margins of half data[3079].
            px += maxX;
        }

        if (particleCount > 1)
        {
            py += maxY;
        }

        // x in the low, y in the high 16 bits
        particleXY[particleCount] = ((px) & '\uffff') | ((py) << 16 & 0xffff0000);
        particleCount++;
    }

    public final void resetParticles()
    {
        // A fresh array, so earlier particle positions are dropped.
        particleXY = new int[4];
        baseStarCount = 0;
        particleCount = 0;
    }

    /**
     * Icons are placed left to right in the order repair, guard, stack, time stop, shield. Each
     * running buff keeps its place even when its icon is hidden in the last 5000 units.
     */
    public final void paintShields(Graphics g)
    {
        if (GameWorld.state == 13)
        {
            // Icons are drawn only in world state 13, spaced by data[3169]; the shield icon is
            // last, so nothing is added to accum after it.
            short spacing = GameUtil.data[3169];
            int accum = 0;

            if (repairIconTimer > 0)
            {
                if ((repairIconTimer > 5000) ||
                        (GameWorld.blink))
                {
                    GameUtil.drawFrame(g, 0, 0, 211, 0, 2);
                }

                accum += spacing;
            }

            if (guardTimer > 0)
            {
                if ((guardTimer > 5000) ||
                        (GameWorld.blink))
                {
                    GameUtil.drawFrame(g, accum, 0, 211, 0, 3);
                }

                accum += spacing;
            }

            if (stackTimer > 0)
            {
                if ((stackTimer > 5000) ||
                        (GameWorld.blink))
                {
                    GameUtil.drawFrame(g, accum, 0, 211, 0, 5);
                }

                accum += spacing;
            }

            if (timeStopTimer > 0)
            {
                if ((timeStopTimer > 5000) ||
                        (GameWorld.blink))
                {
                    GameUtil.drawFrame(g, accum, 0, 211, 0, 0);
                }

                accum += spacing;
            }

            if ((shieldTimer > 0) &&
                    ((shieldTimer > 5000) ||
                     (GameWorld.blink)))
            {
                GameUtil.drawFrame(g, accum, 0, 211, 0, 1);
            }
        }

        return;
    }
}
