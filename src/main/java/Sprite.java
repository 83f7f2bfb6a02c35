/*
 * Base game object that keeps its position in fixed-point world units, at 32 units to a screen
 * pixel, with the y axis pointing up, and converts that position against GameWorld's camera into
 * screen coordinates and pixel bounds. Spawning code calls placeAround to put a sprite on a chosen
 * side of the view, mostly just outside it and heading inward. After that, move advances the
 * sprite either along its angle or toward a parent sprite. hasOverlap compares pixel boxes with
 * each opposite-faction sprite in GameWorld.sprites and passes each hit to the overridable
 * onOverlap or onOverlapPush hooks. Follow movement goes through GameUtil's static scratch
 * buffers, so moves must run one at a time.
 */
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public class Sprite
{
    /**
     * Marks a frame that was not found in getSpawnAngle; any frame index that is found is 0 or
     * more, so the code tests for >= 0.
     */
    public static final int P_NOTHING = -1;
    
    public static final int MODE_ANGLED = 0;
    public static final int MODE_FOLLOW = 1;

    /**
     * Set by respawn; it is a different bit from bit 0, which burn checks.
     */
    public static final int FLAG_FORCE_RESPAWN = 0x100;

    /**
     * Centre of the sprite in world units; updateBounds subtracts half the width and height from
     * it.
     */
    public int posX;
    public int posY; 
    
    /**
     * depth / 20 is the collision layer used by hasOverlap, so depths 0 to 19 share a layer and 20
     * starts the next one.
     */
    public int depth; 

    /**
     * Size in world units; updateBounds turns 640 units into 20 pixels.
     */
    public int height; 
    public int width; 
    
    /**
     * MODE_ANGLED or MODE_FOLLOW; move does not move the sprite for any other value.
     */
    public int mode;
    public Sprite parent; 
    /**
     * Stored in world units by followWithOffset; followOffset holds Integer.MAX_VALUE when the
     * sprite keeps its own y.
     */
    public int followDistance; 
    public int followOffset; 
    
    /**
     * Heading in degrees: move adds sin to x and cos to y, so placeAround and isInView treat 90 as
     * rightward, 180 as down and 270 as leftward.
     */
    public int angle; 
    /**
     * placeAround copies angle here, and burn passes it on to the particles it spawns.
     */
    public int rotation; 
    
    public int speed; 
    public int spriteId; 
    public int hitCount;
    /**
     * Pixel position written by updateScreenPos, wobble included.
     */
    public int screenX; 
    public int screenY; 
    
    /**
     * Pixel box written by updateBounds; isOnScreen and hasOverlap recompute it just before they
     * read it.
     */
    public int left; 
    public int right; 
    public int top; 
    public int bottom; 
    
    /**
     * advanceAction falls back to defaultAction once this animation's update returns true.
     */
    public TileAnimation action; 
    public TileAnimation defaultAction; 
    public int pauseTicks; 
    
    public boolean active = true; 
    /**
     * hasOverlap tests only sprites whose faction differs from this one.
     */
    public boolean faction; 
    /**
     * A sprite is tested by hasOverlap only when both active and visible are true.
     */
    public boolean visible; 
    /**
     * Bit 0 enables burn effects; FLAG_FORCE_RESPAWN is set by respawn.
     */
    public int flags; 
    /**
     * Wobble offsets are added only in updateScreenPos, so they shift drawing but not bounds or
     * collisions.
     */
    public int wobbleX; 
    public int wobbleAngleX; 
    public int wobbleY; 
    public int wobbleAngleY; 
    
    public Sprite(){}
    
    /**
     * Empty hooks for subclasses to override.
     */
    public void paint(Graphics g){}

    public void tick(){}
    
    public void update(){}
    public void destroy(){}
    public void setProperty(int property, int value){}
    public void attack(){}
    /**
     * Both overlap hooks return false here, so for a plain Sprite hasOverlap returns false.
     */
    public boolean onOverlap(Sprite s){return false;}
    public boolean onOverlapPush(Sprite s){return false;}

    // sides is a bit set of spawn sides; one of the set sides is picked at random
    public final void placeAround(int sides)
    {
        int iOffset = 0;
        // randomSide is 1-based and counts only the set bits of sides; each side branch below
        // increments iOffset in the same fixed bit order, so exactly one set side matches. With
        // sides 0 the count is 0 and the outcome depends on GameUtil.randomInt(0).
        int randomSide = GameUtil.randomInt(GameUtil.bitCount(sides))+1;
        // View size in world units: a 240-pixel-wide world gives (240 << 10) / 32 = 7680.
        int worldWidth = ((GameWorld.width<<10)/32);  
        int worldHeight = ((GameWorld.height<<10)/32); 
        
        // Example: sides 0x7 has three bits, so randomSide is 1 to 3, and the order 0x4, 0x1, 0x2
        // means 2 picks the 0x1 branch. This branch sits at the left edge, in the top quarter,
        // since a larger posY is higher on screen.
        if((sides & 0x4) == 0x4)
        {
            iOffset++;
            if(1 == randomSide)
            {
                int minY = (worldHeight * 3 >> 2) + this.height; 
                int maxY = worldHeight; 
                this.posX = -this.width + GameWorld.cameraX; 
                this.posY = GameUtil.randomRange(minY, maxY) + GameWorld.cameraY; 
                this.angle = GameUtil.randomRange(90, 160); 
                this.rotation = this.angle; 
                return;
            }
        }

        int minX = 0;
        int maxX = 0;
        // Just above the top edge, over the left half, heading roughly straight down.
        if((sides & 0x1) == 0x1) 
        {
            iOffset++;
            if(iOffset == randomSide)
            {
                minX = 0;
                maxX = (worldWidth - this.width) >> 1;  
                this.posX = GameUtil.randomRange(minX, maxX) + GameWorld.cameraX; 
                this.posY = worldHeight + this.height + GameWorld.cameraY; 
                this.angle = GameUtil.randomRange(160, 180); 
                this.rotation = this.angle; 
            }
        }
        // Above the top edge, over the right half, heading down and slightly left.
        if((sides & 0x2) == 0x2) 
        {
            iOffset++;
            if(iOffset == randomSide)
            {
                minX = (worldWidth + this.width) >> 1;
                maxX = worldWidth; 
                this.posX = GameUtil.randomRange(minX, maxX) + GameWorld.cameraX; 
                this.posY = worldHeight + this.height + GameWorld.cameraY; 
                this.angle = GameUtil.randomRange(180, 200); 
                this.rotation = this.angle; 
            }
        }
        // Right edge, top quarter, heading left and down.
        if((sides & 0x8) == 0x8)
        {
            iOffset++;
            if(iOffset == randomSide)
            {
                int minY = (worldHeight * 3 >> 2) + this.height; 
                int maxY = worldHeight; 
                this.posX = worldWidth + this.width + GameWorld.cameraX; 
                this.posY = GameUtil.randomRange(minY, maxY) + GameWorld.cameraY; 
                this.angle = GameUtil.randomRange(200, 270); 
                this.rotation = this.angle; 
            }
        }
        if((sides & 0x10) == 0x10)
        {
            iOffset++;
            if(iOffset == randomSide)
            {
                // Below the bottom edge; - binds before >>, so the upper bound is (worldWidth -
                // width) / 2, as in the 0x1 branch.
                this.posX = GameUtil.randomRange(0, worldWidth - this.width >> 1) + GameWorld.cameraX; 
                this.posY = -this.height + GameWorld.cameraY; 
                this.angle = GameUtil.randomRange(0, 20); 
                this.rotation = this.angle; 
            }
        }
        // Below the bottom edge, over the right half, heading up and slightly left.
        if((sides & 0x20) == 0x20) 
        {
            iOffset++;
            if(iOffset == randomSide)
            {
                this.posX = GameUtil.randomRange((worldWidth + this.width) >> 1, worldWidth) + GameWorld.cameraX; 
                this.posY = -this.height + GameWorld.cameraY; 
                this.angle = GameUtil.randomRange(340, 360); 
                this.rotation = this.angle; 
            }
        }
        // Left edge, bottom half; minX and maxX hold a y range here, from height up to half the
        // view height.
        if((sides & 0x40) == 0x40)
        {
            iOffset++;
            if(iOffset == randomSide)
            {
                minX = this.height; 
                maxX = worldHeight >> 1; 
                this.posX = -this.width + GameWorld.cameraX; 
                this.posY = GameUtil.randomRange(minX, maxX) + GameWorld.cameraY; 
                this.angle = GameUtil.randomRange(20, 90); 
                this.rotation = this.angle; 
            }
        }
        // Right edge, bottom half, heading 270 to 340.
        if((sides & 0x80) == 0x80) 
        {
            iOffset++;
            if(iOffset == randomSide)
            {
                minX = this.height; 
                maxX = worldHeight >> 1; 
                this.posX = worldWidth + this.width + GameWorld.cameraX; 
                this.posY = GameUtil.randomRange(minX, maxX) + GameWorld.cameraY; 
                this.angle = GameUtil.randomRange(270, 340); 
                this.rotation = this.angle; 
            }
        }
        // Above the top edge at the player's x, or at the view's centre while the player's x is
        // negative; the y offset uses the player's height, not this sprite's.
        if((sides & 0x100) == 0x100)
        {
            iOffset++; 
            if(iOffset == randomSide)
            {
                if(GameWorld.player.posX < 0)
                    this.posX = GameWorld.cameraX + (worldWidth >> 1); 
                else
                    this.posX = GameWorld.player.posX; 
    
                this.posY = worldHeight + GameWorld.player.height + GameWorld.cameraY; 
                this.angle = GameUtil.randomRange(160, 200);
                this.rotation = this.angle;
            }
        }
        // Below the bottom edge with the same x choice; a drawn -15 is wrapped to 345, so angle
        // stays within 0 to 359.
        if((sides & 0x200) == 0x200)
        {
            iOffset++; 
            if(iOffset == randomSide)
            {
                if(GameWorld.player.posX < 0)
                    this.posX = GameWorld.cameraX + (worldWidth >> 1); 
                else
                    this.posX = GameWorld.player.posX; 
                    
                this.posY = -this.height + GameWorld.cameraY; 
                this.angle = GameUtil.randomRange(-20, 20); 
                if(this.angle < 0)
                    this.angle += 360;
                    
                this.rotation = this.angle; 
            }
        }
        // Left edge just above mid-height, heading roughly right.
        if((sides & 0x400) == 0x400)
        {
            iOffset++; 
            if(iOffset == randomSide)
            {
                this.posX = -this.width + GameWorld.cameraX; 
                this.posY = (worldHeight >> 1) + this.height + GameWorld.cameraY; 
                this.angle = GameUtil.randomRange(70, 110); 
                this.rotation = this.angle; 
            }
        }
        // Right edge just above mid-height, heading roughly left.
        if((sides & 0x800) == 0x800)
        {
            iOffset++;
            if(iOffset == randomSide)
            {
                this.posX = worldWidth + this.width + GameWorld.cameraX; 
                this.posY = (worldHeight >> 1) + this.height + GameWorld.cameraY; 
                this.angle = GameUtil.randomRange(250, 290);
                this.rotation = this.angle;
            }
        }
        // Copies GameWorld.enemy's position and heading; when enemy is null the chosen branch
        // changes nothing, and the sprite keeps its previous position.
        if((sides & 0x1000) == 0x1000)
        {
            iOffset++; 
            if(iOffset == randomSide && null != GameWorld.enemy)
            {
                Sprite focus = GameWorld.enemy;
                this.posX = focus.posX; 
                this.posY = focus.posY; 
                this.angle = focus.angle; 
                this.rotation = this.angle;
            }
        }
        // Anywhere inside the view, heading straight down.
        if((sides & 0x2000) == 0x2000)
        {
            iOffset++; 
            if(iOffset == randomSide)
            {
                // Random pixel positions are scaled to world units.
                this.posX = ((GameUtil.randomRange(this.width, GameWorld.width - this.width))<< 10) / 32 + GameWorld.cameraX; 
                this.posY = ((GameUtil.randomRange(this.height, GameWorld.height - this.height))<< 10) / 32 + GameWorld.cameraY; 
                this.angle = 180; 
                this.rotation = 180; 
            }
        }
    }

    public void setSpeed(int speed) 
    {
        this.speed = speed;
    }
    
    /**
     * Switches the sprite to angled mode, which ends any follow.
     */
    public final void setAngle(int angle) 
    {
        this.angle = angle;
        this.mode = MODE_ANGLED; 
    }

    public final void addFlag(int flag)
    {
        this.flags |= flag;
    }

    /**
     * Clears bits only when every bit of flag is already set: with flags 0x1 and flag 0x101,
     * nothing changes.
     */
    public final void removeFlag(int flag)
    {
        if ((this.flags & flag) == flag)
            this.flags -= flag;
    }

    /**
     * Forces angled movement with the new heading and speed, and detaches the camera if it was
     * following this sprite.
     */
    public final void respawn(int angle, int speed) 
    {
        this.addFlag(FLAG_FORCE_RESPAWN);
        this.setAngle(angle);
        this.speed = speed;
        if (GameWorld.cameraTarget == this) 
            GameWorld.setCameraTarget(null, false);
    }

    public void burn(int chance)
    {
        // Effects happen only while flag bit 0 is set. The sound plays every call under that flag;
        // only the particle spawn is gated by chance.
        if((this.flags & 1) == 1)
        {
            // chance acts as a percent chance: 30 spawns a particle on about 30 of every 100
            // calls.
            if(GameUtil.randomInt(100) < chance)
                Actor.spawn(GameUtil.randomRange(this.posX - (this.width >> 1), this.posX + (this.width >> 1)), 
                            GameUtil.randomRange(this.posY - (this.height >> 1), this.posY + (this.height >> 1)), 
                            GameWorld.levelConfig[6], null, this.rotation, 1, 0, 0xFFFFFFFE, this.depth + 3, null, true, null);
            GameUtil.playSound(23);
        }
    }

    // world units to screen pixels, y axis flipped
    public final void updateScreenPos()
    {
        // Example: posX + wobbleX - cameraX = 3200 gives 3200 * 32 >> 10 = 100 pixels.
        this.screenX = ((this.posX + this.wobbleX - GameWorld.cameraX) * 32) >> 10;
        // A posY equal to cameraY maps to GameWorld.height, the bottom row of the screen.
        this.screenY = GameWorld.height - (((this.posY + this.wobbleY - GameWorld.cameraY) * 32) >> 10);
    }
    
    public void updateBounds()
    {
        // Uses posX as the centre and, unlike updateScreenPos, ignores wobble.
        this.left = ((this.posX - GameWorld.cameraX - (this.width>>1)) * 32) >> 10;
        // Adds half the height because the highest world edge becomes the top screen row.
        this.top = GameWorld.height - (((this.posY - GameWorld.cameraY + (this.height>>1)) * 32) >> 10);
        // A width of 640 units gives right = left + 20.
        this.right = left + ((this.width * 32) >> 10); 
        this.bottom = top + ((this.height * 32) >> 10);
    }
    
    public boolean isInView()
    {
        // (2048 + speedToUnits(140)) * 5 = (2048 + 248) * 5 = 11480 world units.
        int margin = (2048 + speedToUnits(140)) * 5; 
        // These local edges are in world units and shadow the pixel fields of the same names.
        int right = this.posX - (this.width>>1) + this.width;
        int left = this.posX - (this.width>>1); 
        int top = this.posY - (this.height>>1) + this.height;
        int bottom = this.posY - (this.height>>1); 
        
        // Rejects a sprite that is more than margin below the view and heading downward, or wholly
        // above the view, with no margin, and heading upward.
        if((bottom < (GameWorld.cameraY - margin) && this.angle >= 90 && this.angle <= 270)
            || (top > (GameWorld.cameraY + ((GameWorld.height<<10)/32)) && (this.angle < 90 || this.angle > 270)))
            return false;
            
        // Tests against the map rather than the camera: the sprite is kept if its right edge is at
        // or past 0 or it moves rightward, and if its left edge is within mapWidth << 10 or it
        // moves leftward; at exactly 180 both edge tests must pass.
        return (right >= 0 || this.angle < 180) 
            && ((left <= (GameWorld.level.mapWidth<<10)) 
            || this.angle > 180);
    }

    public final boolean isOnScreen()
    {
        this.updateBounds();
        // The comparisons are strict, so a box whose right edge is exactly 0 counts as off screen.
        return (this.right > 0 && this.left < GameWorld.width && ((bottom > 0 && top < GameWorld.height)));
    }
    
    public final boolean hasOverlap(boolean overlapMode)
    {
        Vector sprites = GameWorld.sprites;
        boolean overlappingContent = false;

        int count = sprites.size();
        Sprite other = null;
        // Sprites only collide within the same layer, where a layer is a block of 20 depths.
        int layer = this.depth / 20; 
        int overlappingCounts = 0;
        boolean ownFaction = this.faction;

        int index;
        // Own bounds are refreshed in the loop initializer; each candidate's bounds are refreshed
        // before comparison too, which overwrites its fields.
        for(this.updateBounds(), index = 0; index < count; ++index)
        {
            if((other = (Sprite)sprites.elementAt(index)).active && other.visible && other != this && other.faction != ownFaction)
            {
                other.updateBounds();
                // The comparison is inclusive, so boxes that share only an edge pixel count as
                // overlapping.
                if(layer == other.depth / 20 && !(this.left > other.right || this.top > other.bottom || this.right < other.left || this.bottom < other.top))
                {
                    // Each overlapping sprite gets a hook call, with no early exit; the result is
                    // true if at least one hook returned true.
                    if(overlapMode)
                    {
                        if(this.onOverlapPush(other))
                        {
                            ++overlappingCounts;
                        }
                    }
                    else if(this.onOverlap(other))
                    {
                        ++overlappingCounts;
                    }
                }
            }
        }

        if(overlappingCounts > 0)
        {
            overlappingContent = true;
        }

        return overlappingContent;
    }
    
    public void followTarget(Sprite parent, int speed)
    {
        // Zero distance and offset make the ideal point the parent's own position.
        this.parent = parent; 
        this.mode = MODE_FOLLOW; 
        this.followDistance = 0; 
        this.followOffset = 0; 
        this.speed = speed; 
    }

    // an offset of -50 keeps the sprite's own height while following
    public final void followWithOffset(Sprite parent, int followDistance, int followOffset, int speed)
    {
        this.parent = parent; 
        this.mode = MODE_FOLLOW; 
        // Example: 25 gives 25 * 1024 / 10 = 2560 world units, which is 80 pixels; 1 truncates to
        // 102.
        this.followDistance = followDistance * 1024 / 10; 
        if(followOffset == -50)
            this.followOffset = Integer.MAX_VALUE; 
        else
            this.followOffset = followOffset * 1024 / 10; 
        this.speed = speed; 
    }
    
    /**
     * Returns true only in follow mode, when the sprite lands exactly on its ideal point; angled
     * mode returns false.
     */
    public final boolean move(int distance)
    {
        switch(this.mode)
        {
            case MODE_ANGLED:
            {
                if(distance > 0)
                {
                    // Each axis adds distance times sin or cos divided by 255; a distance of 0 or
                    // less leaves the position unchanged.
                    posX = posX + (distance * GameUtil.sin(angle) / 255);
                    posY = posY + (distance * GameUtil.cos(angle) / 255);
                }
                break;
            }
            case MODE_FOLLOW:
            {
                // Without a parent, or with an inactive parent, the sprite stays put and move
                // returns false.
                if(this.parent != null && this.parent.active)
                {
                    int idealX = this.parent.posX + this.followDistance;
                    // Keeps the current y when followOffset holds the Integer.MAX_VALUE sentinel.
                    int idealY = this.posY;
                    if(this.followOffset != Integer.MAX_VALUE)
                      idealY = this.parent.posY - this.followOffset; 
                      
                    // The static buffers are shared: tmpBuf receives ideal minus position, and
                    // velBuf is reused for the scaled step.
                    GameUtil.posBuf[0] = posX;
                    GameUtil.posBuf[1] = posY;
                    GameUtil.velBuf[0] = idealX;
                    GameUtil.velBuf[1] = idealY;
                    GameUtil.vectorSub(GameUtil.velBuf, GameUtil.posBuf, GameUtil.tmpBuf);
                    int len = GameUtil.vectorLength(GameUtil.tmpBuf);
                    // When the ideal point is farther than one step, the sprite moves distance
                    // toward it; otherwise it snaps exactly there, which prevents overshoot.
                    if(len > distance)
                    {
                        GameUtil.vectorScale(GameUtil.tmpBuf, distance, GameUtil.velBuf);
                        this.posX = this.posX + GameUtil.velBuf[0];
                        this.posY = this.posY + GameUtil.velBuf[1];
                    }
                    else
                    {
                        this.posX = idealX;
                        this.posY = idealY;
                    }
                    if(this.posX == idealX && this.posY == idealY)
                        return true;
                    
                    // Faces the remaining gap; this is skipped once the sprite arrives, so it
                    // keeps its last heading.
                    this.angle = headingTo(idealX - this.posX, idealY - this.posY);
                }
                break;
            }
        }
        return false;
    }

    public static final int headingTo(int dx, int dy)
    {
        // The reference vector (0, 5000) points the way angle 0 moves in move.
        return GameUtil.angle(0, 5000, dx, dy);
    }
    
    public final void updateWobble()
    {
        // Each axis's angle advances by a random 2 to 8 degrees per call, and the sin or cos is
        // shifted right by 3 to give a small offset.
        this.wobbleY = GameUtil.sin(this.wobbleAngleY) >> 3; 
        this.wobbleAngleY += GameUtil.randomRange(2, 8); 
        // One subtraction is enough when the angle was below 360 before the step.
        if(this.wobbleAngleY >= 360)
            this.wobbleAngleY -= 360; 
        this.wobbleX = GameUtil.cos(this.wobbleAngleX) >> 3; 
        this.wobbleAngleX += GameUtil.randomRange(2, 8); 
        if(this.wobbleAngleX >= 360)
            this.wobbleAngleX -= 360; 
    }
    
    // prefers a frame facing 0, then 180, 90 and 270 degrees
    public static final int getSpawnAngle(int spriteId)
    {
        // Each sprite takes up 15 entries in GameUtil.data. Entry 2 is the frame count, 9 the first
        // frame's angle and 10 the angle step between frames.
        int frameCount = GameUtil.data[(spriteId * 15) + 2];
        int frameAngle = GameUtil.data[(spriteId * 15) + 9]; 
        int angleStep = GameUtil.data[(spriteId * 15) + 10];
        int frameAt0 = P_NOTHING; 
        int frameAt180 = P_NOTHING; 
        int frameAt90 = P_NOTHING;
        int frameAt270 = P_NOTHING; 
        // Starts at the first frame's angle, which is returned when frameCount is 0 or none of the
        // four angles occurs.
        int result = frameAngle;

        int frame;
        // Example: first 90, step 90, four frames gives 90, 180, 270, 360; 360 does not match 0,
        // so 180 is returned.
        for(frame = 0; frame < frameCount; ++frame)
        {
            if(frameAngle == 0) 
                frameAt0 = frame; 
            else if(frameAngle == 90) 
                frameAt90 = frame; 
            else if(frameAngle == 180) 
                frameAt180 = frame; 
            else if(frameAngle == 270) 
                frameAt270 = frame; 
            frameAngle += angleStep;
        }

        if(frameAt0 >= 0) 
            result = 0; 
        else if(frameAt180 >= 0) 
            result = 180;
        else if(frameAt90 >= 0) 
            result = 90; 
        else if(frameAt270 >= 0) 
            result = 270; 
            
        return result;
    }

    /**
     * Division runs left to right, truncating each time: 140 * 10240 = 1433600, / 36 = 39822, / 16
     * = 2488, / 10 = 248.
     */
    public static final int speedToUnits(int speed)
    {
        // Scales a speed to world units per frame at 1024*10/36 per step, then divides by 160.
        // For example, 140 gives 398222/16/10 = 2488.
        return speed * 1024 * 10 / 36 / 16 / 10;
    }

    /**
     * Clearing active removes this sprite from other sprites' hasOverlap tests and stops its
     * followers, which need an active parent.
     */
    public void deactivate(){ active = false;}
    public final void advanceAction() 
    {
        // Calls action.update once per call; a null action does nothing.
        if (action != null && action.update()) 
            action = defaultAction;
    }
}
