/*
 * Loads one scrolling tile level from a data stream and runs it frame by frame: goal checks,
 * vertical scrolling, timed spawns and scripted scenes, plus drawing of tile layers, sprites, a
 * title fade, a dissolve and a repeating overlay. create builds the instance and readLevel parses
 * the map, the layers, the map objects, the text, the stage rules, the scene ids and the spawn
 * tables, then marks the assets they need. Each update runs checkGoals, updateScroll, easeScroll
 * and updateSpawnTimer in that order, while tick only scrolls. The phase field, changed through
 * setPhase and by the scene callbacks, selects what render draws and whether the map scrolls.
 * Finished fades, bar slides and speed changes call ScriptRunner.resumeWait with codes 0 to 5 so
 * that waiting scripts continue.
 */
import java.io.DataInputStream;
import java.io.IOException;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class Level
{
    /**
     * Each row holds a unit id, which readLevel preloads, then the lower and upper bounds of a
     * random value that spawnEnemy passes to Effect.create.
     */
    private int[][] spawnEntries;
    public int mapWidth;
    public int mapHeight;
    /**
     * Read from the stream but not used by any code in this class.
     */
    public int bossType;
    /**
     * Selects the goal, spawn, progress and message rules; readLevel replaces it with 16 or 15 in
     * game modes 2 and 3.
     */
    public int stage;
    /**
     * easeScroll moves baseSpeed toward this value, so assigning it directly produces a gradual
     * change in speed.
     */
    public int targetScroll;
    public int dropChance;
    /**
     * Written by updateScroll on every call; it is zero while getScrollSpeed returns zero and the
     * camera does not move.
     */
    public int scrollDelta;
    /**
     * Each entry packs two script ids, the first in the low 16 bits and the last in the high 16
     * bits, with both cut to signed shorts.
     */
    private int[] spawnRanges;
    private boolean titleShown;
    private int scrollPos;
    /**
     * 0 is normal play, 1 a black screen, 2 the title fade, 3 the dissolve over the map, 4 and 5
     * the letterbox bars growing and shrinking; resetState starts at 1.
     */
    private int phase;
    private String title;
    private String subtitle;
    private boolean overlayVisible;
    /**
     * One array of mapWidth * mapHeight tiles per layer, indexed column + row * mapWidth, where
     * row 0 is the bottom of the map; -1 marks an empty cell.
     */
    private int[][] layers;
    private int layerCount;
    private int[] layerTilesets;
    /**
     * Meaning depends on stage: a kill count for stage 0, a progress target for stages 2 to 10,
     * and for stages 5 to 7 also the miss limit.
     */
    private int goal;
    /**
     * getMissPercent divides by this value minus one.
     */
    private int stepCount;
    /**
     * The current scroll speed, passed to Sprite.speedToUnits each update.
     */
    private int baseSpeed;
    private int introSceneId;
    private int winSceneId;
    private int loseSceneId;
    private int deathSceneId;
    private int skipSceneId;
    private int spawnChance;
    /**
     * Counts down by 60 on each update; when it reaches zero a spawn script may start, and it is
     * reset to spawnInterval.
     */
    private int spawnTimer;
    private int spawnInterval;
    public Vector entities;
    private int fadeAlpha;
    /**
     * Added to fadeAlpha on each title draw: +5 while fading in and -5 while fading out.
     */
    private int fadeStep;
    private int dissolveAlpha;
    private int dissolveStep;
    /**
     * Height in pixels of each letterbox bar drawn by drawLetterbox.
     */
    private int barHeight;
    /**
     * Grows by 60 per update in stages 2, 4 and 8 to 10, or by one per advanceProgress call in
     * stages 5 to 7.
     */
    private int progress;
    private int missCount;
    public boolean complete;
    /**
     * Countdown for spawnEnemy and awardBonus; both reset it to 5000 and take 60 off it on each
     * update.
     */
    private int timer;
    /**
     * Step of the stage 15 enemy rotation in checkGoals: 0 waits for the enemy to stop being
     * engaged, 1 waits for subTimer, 2 moves to the next enemy.
     */
    private int subState;
    private int subTimer;
    /**
     * Number of eight-kill steps already applied to levelCounters in stage 16.
     */
    private int tickCount;
    /**
     * Stage 16 only: for each of the 15 possible indices, the range bound passed to
     * GameUtil.randomInt for bonus spawns, capped at 11.
     */
    private int[] levelCounters;
    /**
     * The overlay origin, kept in the same fixed-point units as the camera.
     */
    private int overlayX;
    private int overlayY;
    private int musicId;
    /**
     * Holds GameWorld.width * 20 ARGB pixels for the dissolve strip; setPhase(3) allocates it and
     * drawDissolve drops it at the end.
     */
    private int[] pixelBuffer;
    private Image dissolveImage;
    /**
     * Returns 11 in every case. It scales goal by 1000 for the stages whose progress grows by 60
     * per update, and gives stage 16 its counters, which awardBonus needs. Call it once after the
     * level is read, because a second call would scale goal again.
     */
    public final int prepare()
    {
        switch(this.stage) {
            case 2:
            case 4:
            case 8:
            case 9:
            case 10:
                this.goal *= 1000; break;
            case 16:
                this.tickCount = 0;
                this.levelCounters = new int[15];
                this.levelCounters[0] = 1; break;
            default:
                break;
        }
		return 11;
		}
    /**
     * When zero or above, updateScroll creates an Actor with this id at random intervals between
     * effectMinDelay and effectMaxDelay.
     */
    private int effectId;
    private int effectTimer;
    private int effectMinDelay;
    private int effectMaxDelay;
    /**
     * Private, so instances come only from create.
     */
    private Level() { super(); this.subState = 0; this.subTimer = 0; }
    /**
     * Reads every field in a fixed stream order and returns false if anything throws, including an
     * unknown layer encoding. The level state and the scripts are cleared first, so nothing from
     * the previous level remains.
     */
    private boolean readLevel(final DataInputStream stream) {
        try {
            ScriptRunner.clearAll();
            this.resetState();
            this.mapWidth = stream.readShort();
            this.mapHeight = stream.readShort();
            // The layer count is a single byte, and each layer gets a full map-sized array before
            // readLayer fills it.
            this.layers = new int[this.layerCount = stream.readByte()][this.mapWidth * this.mapHeight];
            this.layerTilesets = new int[this.layerCount];
            for (int i = 0; i < this.layerCount; ++i) this.readLayer(stream, i);
            GameWorld.pendingSprites.removeAllElements();
            // Sprites still pending from the previous level are discarded before this level's map
            // objects are read.
            this.entities = GameWorld.readMapObjects(stream, this.mapHeight);
            // string ids are stored as a high byte followed by a low short
            final short titleHigh = (short) stream.readByte();
            this.title = GameUtil.getString(stream.readShort() & 0xFFFF | titleHigh << 16 & 0xFFFF0000);
            final short subtitleHigh;
            // A negative high byte means the level has no subtitle, and the low short is then not
            // present in the stream.
            if ((subtitleHigh = (short) stream.readByte()) >= 0) this.subtitle = GameUtil.getString(stream.readShort() & 0xFFFF | subtitleHigh << 16 & 0xFFFF0000);
            else this.subtitle = null;
			this.stage = stream.readByte();
            this.goal = stream.readShort();
            this.stepCount = stream.readByte();
            this.bossType = stream.readByte();
            this.introSceneId = stream.readShort();
            this.winSceneId = stream.readShort();
            this.loseSceneId = stream.readShort();
            this.deathSceneId = stream.readShort();
            this.skipSceneId = stream.readShort();
            this.spawnChance = stream.readByte();
            this.spawnInterval = stream.readShort();
            this.spawnTimer = this.spawnInterval;
            // Target and current speed start equal, so the level begins without easing.
            this.targetScroll = (this.baseSpeed = stream.readShort());
            this.dropChance = stream.readByte();
            this.musicId = stream.readByte();
            // A count byte, then three bytes for each entry.
            this.spawnEntries = new int[stream.readByte()][3];
            for (int i = 0; i < this.spawnEntries.length; ++i) {
                this.spawnEntries[i][0] = stream.readByte();
                this.spawnEntries[i][1] = stream.readByte();
                this.spawnEntries[i][2] = stream.readByte();
                GameWorld.preloadUnit(this.spawnEntries[i][0]);
            }
            this.spawnRanges = new int[stream.readByte()];
            for (int i = 0; i < this.spawnRanges.length; ++i) {
                // The ids are stored one-based in the stream, so subtracting one gives the script
                // id.
                final int first = stream.readShort() - 1;
                final int last = stream.readShort() - 1;
                // low half holds the first script id, high half the last
                this.spawnRanges[i] = ((short)first & 0xFFFF) | ((short)last << 16 & 0xFFFF0000);
            }
            // Game mode 2 preloads units 0 to 14 for the stage 16 bonus spawns and treats reaching
            // the death scene as the win scene.
            if (GameWorld.gameMode == 2) {
                for (int i = 0; i <= 14; ++i) {
                    GameWorld.preloadUnit(i);
                }
                this.stage = 16;
                this.winSceneId = this.deathSceneId;
            }
            if (GameWorld.gameMode == 3) {
                GameWorld.preloadUnit(15);
                GameUtil.setImageNeeds(79, 1);
                this.stage = 15;
                this.winSceneId = this.deathSceneId;
            }
            // Called after the mode overrides, so the image sets chosen follow the final stage.
            this.loadAssets();
            return true;
        }
        catch (Exception ex) {
            ex.printStackTrace();
            return false;
        }
    }
    /**
     * Phase 1 starts the level on a black screen, and effectId -1 switches off the periodic actor
     * effect.
     */
    private void resetState() {
        phase = 1;
        scrollPos = 0;
				titleShown = false;
        fadeAlpha = 0;
        fadeStep = 0;
        dissolveAlpha = 0;
        dissolveStep = 0;
        pixelBuffer = null;
        dissolveImage = null;
        barHeight = 0;
        progress = 0;
        missCount = 0;
        complete = false;
        timer = 0;
        effectId = -1;
        overlayVisible = false;
    }
    /**
     * Encoding 0 stores every cell, one map row after another. Stream row i is written to array
     * row mapHeight - i - 1, so the first row read ends up at the top of the map. For example,
     * with mapHeight 4, stream row 0 lands in array row 3.
     */
    private void readLayer(final DataInputStream stream, final int layer) throws IOException {
        this.layerTilesets[layer] = stream.readByte();
        final byte encoding = stream.readByte();
        int column = 0;
        switch (encoding) {
            case 0: {
                for (int i = 0; i < this.mapHeight; ++i) {
                    for (int j = 0; j < this.mapWidth; ++j) {
                        final byte tile = stream.readByte();
                        this.layers[layer][j + (this.mapHeight - i - 1) * this.mapWidth] = tile;
                    }
                }
                break;
            }
            // The column wraps to the next row inside a run, so a run can cross row ends. A count
            // of -3 clears three cells, 2 reads the next two bytes as tiles, and 0 reads nothing.
            case 1: {
                // run-length: a negative count skips that many cells, a positive one is followed by that many tiles
                int row = 0;
                int count;
                while (row < this.mapHeight) {
                    count = stream.readByte();
                    if (count < 0) {
                        while (++count <= 0) {
                            this.layers[layer][column + (this.mapHeight - row - 1) * this.mapWidth] = -1;
                            ++column;
                            if (column >= this.mapWidth) {
                                column = 0;
                                ++row;
                            }
                        }
                        continue;
                    }
                    while (--count >= 0) {
                        final byte tile = stream.readByte();
                        this.layers[layer][column + (this.mapHeight - row - 1) * this.mapWidth] = tile;
                        ++column;
                        if (column >= this.mapWidth) {
                            column = 0;
                            ++row;
                        }
                    }
                }
                break;
            }
            // The IOException is caught in readLevel, which then returns false.
            default: {
                throw new IOException();
            }
        }
    }
    /**
     * Goals are checked before scrolling, and once complete is set, the win result waits until
     * Effect.liveCount drops to zero.
     */
    public final void update() {
        this.checkGoals();
        this.updateScroll();
        this.easeScroll();
        this.updateSpawnTimer();
        if (this.complete) {
            if (Effect.liveCount == 0) {
                GameWorld.showResult(true);
            }
        }
        else {
            switch (this.stage) {
                case 0:
                case 2:
                case 4:
                case 5:
                case 6:
                case 7:
                case 8:
                case 9:
                case 10:
                    // Starting at 5000 and dropping by 60, the timer first reaches zero or below
                    // on the 84th update (5000 - 84 * 60 = -40), unless no effects are live before
                    // then.
                    this.timer -= 60;
                    if (Effect.liveCount <= 0 || this.timer <= 0) {
                        this.spawnEnemy();
                        this.timer = 5000;
                        break;
                    }
                    break;
                case 16:
                    this.awardBonus();
                    break;
                default:
                    break;
            }
        }
    }
    /**
     * Scrolls without checking goals or spawning.
     */
    public final void tick() {
        this.updateScroll();
        this.easeScroll();
    }
    /**
     * Scrolls the map, runs the letterbox slide for phases 4 and 5, and drives the timed actor
     * effect and the overlay, except while the player is dead.
     */
    private void updateScroll() {
        GameWorld.updateCamera();
        // Shifting right by 10 and multiplying by 32 converts fixed-point tile units to pixels;
        // for example, 2048 units give 64 pixels.
        final int previousOffset = (this.scrollPos + GameWorld.cameraY) * 32 >> 10;
        this.scrollPos += Sprite.speedToUnits(this.getScrollSpeed());
        // scrollDelta is the pixel distance scrolled during this update.
        this.scrollDelta = ((this.scrollPos + GameWorld.cameraY) * 32 >> 10) - previousOffset;
        switch (this.phase) {
            // The bars grow by one pixel per update until they reach the height from
            // GameUtil.data[2855]; then play resumes and wait code 2 is released.
            case 4: {
                this.barHeight++;
                if (this.barHeight >= GameUtil.data[2855]) {
                    this.setPhase(0);
                    ScriptRunner.resumeWait(2, null);
                    break;
                }
                break;
            }
            case 5: {
                this.barHeight--;
                if (this.barHeight <= 0) {
                    this.setPhase(0);
                    ScriptRunner.resumeWait(3, null);
                    break;
                }
                break;
            }
        }
        // While the player is dead the timed effect and the overlay are frozen.
        if (GameWorld.player.isDead()) return;
        if (this.effectId >= 0) {
            this.effectTimer -= 60;
            if (this.effectTimer <= 0) {
                Actor.create(this.effectId, 8192, 180, 51);
                // Each new delay is drawn again from the configured range.
                this.effectTimer = GameUtil.randomRange(this.effectMinDelay, this.effectMaxDelay);
            }
        }
        if (this.overlayVisible) this.updateOverlayScroll();
    }
    /**
     * Moves baseSpeed toward targetScroll by 5% of the gap, and by at least 1. With a target of
     * 200 and a speed of 100 the step is 5, and with a gap of 10 it is 1. The step never passes
     * the target, so the speeds meet exactly and wait code 5 is released.
     */
    private void easeScroll() {
        if (this.targetScroll != this.baseSpeed) {
            int step = Math.max(1, 5 * Math.abs(this.targetScroll - this.baseSpeed) / 100);
            if (this.targetScroll < this.baseSpeed) this.baseSpeed -= step;
            else this.baseSpeed += step;
            if (this.targetScroll == this.baseSpeed)
                ScriptRunner.resumeWait(5, null);
        }
    }
    /**
     * Moves the overlay with the map scroll plus a fixed diagonal drift, then wraps its origin by
     * whole overlay tiles.
     */
    public final void updateOverlayScroll() {
        this.overlayY -= Sprite.speedToUnits(this.getScrollSpeed());
        // The overlay tile size in pixels, converted to fixed-point units.
        final int tileWidth = (GameUtil.data[1804] << 10) / 32;
        final int tileHeight = (GameUtil.data[1805] << 10) / 32;
        final int step = Sprite.speedToUnits(25);
        this.overlayX += (step * GameUtil.sin(200)) / 255;
        this.overlayY += (step * GameUtil.cos(200)) / 255;
        // The overlay origin is kept within one tile above or left of the camera, so drawOverlay
        // can cover the screen from it.
        if (this.overlayX < -tileWidth) this.overlayX += tileWidth;
        while (this.overlayY > GameWorld.cameraY) this.overlayY -= tileHeight;
        if (this.overlayY < GameWorld.cameraY - tileHeight) this.overlayY += tileHeight;
    }
    /**
     * Stage 16 bonus: every 8 kills raise the counters of the indices 0 to kills / 30 (capped at
     * 14) by one, up to 11, one step per update. With 65 kills, steps is 8 and maxIndex is 2. A
     * spawn then picks a random index and a random value up to that index's counter.
     */
    private void awardBonus() {
        final int steps = GameWorld.player.kills / 8;
        int maxIndex;
        if ((maxIndex = GameWorld.player.kills / 30) > 14) maxIndex = 14;
        if (steps > this.tickCount) {
            ++this.tickCount;
            for (int i = 0; i <= maxIndex; ++i) {
                if (this.levelCounters[i] < 11) {
                    ++this.levelCounters[i];
                }
            }
        }
        this.timer -= 60;
        if (Effect.liveCount <= 0 || this.timer <= 0) {
            this.timer = 5000;
            final int index = GameUtil.randomInt(maxIndex);
            Effect.create(271, index, Integer.MIN_VALUE, GameUtil.randomInt(this.levelCounters[index]), 45);
        }
    }
    /**
     * Phases 4 and 5 draw like phase 0; drawLetterbox draws the bars separately. Any other phase
     * draws nothing.
     */
    public final void render(final Graphics graphics) {
        switch (this.phase) {
            case 0:
            case 4:
            case 5: {
                this.drawLayers(graphics);
                GameWorld.paintSprites(graphics);
                if (this.overlayVisible) {
                    this.drawOverlay(graphics);
                    break;
                }
                break;
            }
            case 1: {
                graphics.setColor(0);
                graphics.setClip(0, 0, GameWorld.width, GameWorld.height);
                graphics.fillRect(0, 0, GameWorld.width, GameWorld.height);
                break;
            }
            case 2: {
                this.drawTitle(graphics);
                break;
            }
            case 3: {
                this.drawLayers(graphics);
                GameWorld.paintSprites(graphics);
                if (this.overlayVisible) this.drawOverlay(graphics);
                this.drawDissolve(graphics);
                break;
            }
        }
    }
    /**
     * Draws black bars of height barHeight at the top and bottom of the screen. Nothing is drawn
     * at 0.
     */
    public final void drawLetterbox(final Graphics graphics) {
        if (this.barHeight <= 0) return;
        graphics.setColor(0);
        graphics.setClip(0, 0, GameWorld.width, GameWorld.height);
        graphics.fillRect(0, 0, GameWorld.width, this.barHeight);
        graphics.fillRect(0, GameWorld.height - this.barHeight, GameWorld.width, this.barHeight);
    }
    private void drawTitle(final Graphics graphics) {
        // The grey level is taken before the step is added, so this frame uses the previous alpha.
        int color = this.fadeAlpha << 16 | this.fadeAlpha << 8 | this.fadeAlpha;
        // The fade advances on each draw, so at 5 per frame a full fade takes 51 frames.
        this.fadeAlpha += this.fadeStep;
        if (this.fadeAlpha >= 255) {
            if (!this.titleShown && this.subtitle != null) {
                // subtitle has faded in; fade the title in below it
                this.titleShown = true;
                this.fadeAlpha = 0;
                color = 0;
            }
            else {
                // Once fully faded in, the fade-out starts on the next frame, with no hold.
                this.fadeAlpha = 255;
                this.fadeStep = -5;
            }
        }
        else if (this.fadeAlpha <= 0) {
            ScriptRunner.resumeWait(0, null);
            this.setPhase(1);
        }
        GameUtil.resetClip(graphics);
        graphics.setColor(0);
        graphics.fillRect(0, 0, GameWorld.width, GameWorld.height);
        if (this.subtitle != null) {
            int subtitleColor = color;
            // While the title fades in, the subtitle stays white; during the fade-out both use the
            // same fading colour.
            if (this.titleShown && this.fadeStep > 0) subtitleColor = 16777215;
            GameUtil.layoutText(this.subtitle, 9, GameWorld.width, GameWorld.height >> 1, 1, 44);
            GameUtil.drawTextSlot(9, 0, 0, subtitleColor, subtitleColor, graphics);
            if (this.titleShown) {
                // With a subtitle, the title goes in the lower half of the screen, below the
                // subtitle.
                GameUtil.layoutText(this.title, 8, GameWorld.width, GameWorld.height >> 1, 1, 44);
                GameUtil.drawTextSlot(8, 0, GameWorld.height >> 1, color, color, graphics);
            }
        }
        else {
            GameUtil.layoutText(this.title, 8, GameWorld.width, GameWorld.height, 1, 44);
            GameUtil.drawTextSlot(8, 0, 0, color, color, graphics);
        }
    }
    /**
     * Darkens the scene with black at dissolveAlpha, falling by 5 from 255 per draw (51 frames);
     * at the end it frees the buffer and image, releases wait code 1 and returns to play.
     * pixelBuffer must have been allocated by setPhase(3).
     */
    private void drawDissolve(final Graphics graphics) {
        final int color = this.dissolveAlpha << 24;
        this.dissolveAlpha += this.dissolveStep;
        if (this.dissolveAlpha <= 0 && this.dissolveStep < 0) {
            this.dissolveImage = null;
            this.pixelBuffer = null;
            ScriptRunner.resumeWait(1, null);
            this.setPhase(0);
            return;
        }
        final int[] pixelBuffer = this.pixelBuffer;
        for (int i = 0; i < 20; ++i) {
            for (int j = 0; j < GameWorld.width; ++j) {
                pixelBuffer[j + i * GameWorld.width] = color;
            }
        }
        // The strip image is rebuilt on each frame because its alpha changes.
        this.dissolveImage = Image.createRGBImage(pixelBuffer, GameWorld.width, 20, true);
        GameUtil.resetClip(graphics);
        final Image dissolveImage = this.dissolveImage;
        // Anchor 20 is TOP|LEFT, so the 20-pixel strip is stacked down the whole screen.
        for (int k = 0; k < GameWorld.height / 20 + 1; ++k) graphics.drawImage(dissolveImage, 0, k * 20, 20);
    }
    private void drawLayers(final Graphics graphics) {
        // positions are fixed point with 10 fraction bits; tiles are 32 pixels
        final int top = this.scrollPos + GameWorld.cameraY;
        // Columns are clamped to the map, but rows are not: row % mapHeight repeats the map
        // vertically as scrollPos grows.
        int firstColumn = GameWorld.cameraX >> 10;
        final int firstRow;
        final int lastRow = (firstRow = top >> 10) + (GameWorld.height / 32 + 2);
        int lastColumn = firstColumn + GameWorld.width / 32 + 2;
        if (firstColumn < 0) firstColumn = 0;
        if (lastColumn > this.mapWidth) lastColumn = this.mapWidth;
        int startRow;
        if ((startRow = firstRow) < 0) startRow = 0;
        final int[][] layers = this.layers;
        int tile = 0;
        for (int i = 0; i < this.layerCount; ++i) {
            final int tileset = this.layerTilesets[i];
            // A layer whose tileset has no first image loaded is skipped.
            if (GameUtil.spriteImages[tileset][0] != null) {
                // The tileset's column count splits a tile index into a sheet row (high nibble of
                // the frame) and a sheet column (low nibble); tile 17 with 8 columns gives frame
                // 0x21.
                final short columns = GameUtil.data[tileset * 15 + 1];
                for (int row = startRow; row < lastRow; ++row) {
                    // Higher rows are drawn higher on screen; with top 0, row 0 sits at y = height
                    // and row 1 at height - 32.
                    final int y = ((top - (row << 10)) * 32 >> 10) + GameWorld.height;
                    for (int column = firstColumn; column < lastColumn; ++column) {
                        final int x = ((column << 10) - GameWorld.cameraX) * 32 >> 10;
                        final int index = column + row % this.mapHeight * this.mapWidth;
                        // Negative tiles, such as the cells cleared by the run-length encoding,
                        // are not drawn.
                        if ((tile = layers[i][index]) >= 0) GameUtil.drawFrame(graphics, x, y, tileset, 0, (tile / columns << 4) | (tile % columns << 0));
                    }
                }
            }
        }
    }
    /**
     * Draws overlay tiles from the origin rightward across the screen, then row by row upward
     * until a row lies fully above the top edge.
     */
    public final void drawOverlay(final Graphics graphics) {
        int x = (this.overlayX - GameWorld.cameraX) * 32 >> 10;
        int y = GameWorld.height - ((this.overlayY - GameWorld.cameraY) * 32 >> 10);
        final short tileWidth = GameUtil.data[1804];
        final short tileHeight;
        // A zero or negative tile height would keep the upward loop from ending, so nothing is
        // drawn.
        if ((tileHeight = GameUtil.data[1805]) <= 0) return;
        while (y + tileHeight > 0) {
            while (x < GameWorld.width) {
                GameUtil.drawFrame(graphics, x, y, 120, 0, 0);
                x += tileWidth;
            }
            y -= tileHeight;
            x = (this.overlayX - GameWorld.cameraX) * 32 >> 10;
        }
    }
    /**
     * Stages 11 and 13 never count as playable.
     */
    public final boolean isPlayable() {
        return GameWorld.state == 11 && this.stage != 11 && this.stage != 13;
    }
    /**
     * Stages 11 and 13 count as finished even before finish is called.
     */
    public final boolean isFinished() {
        return this.finished || this.stage == 11 || this.stage == 13;
    }
    /**
     * Marks the tilesets and a stage-dependent image set as needed, and preloads the scene scripts
     * and every script in each spawn range.
     */
    public final void loadAssets() {
        for (int i = 0; i < this.layerCount; ++i) GameUtil.setImageNeeds(this.layerTilesets[i], 1);
        ScriptRunner.preloadScript(this.introSceneId);
        ScriptRunner.preloadScript(this.winSceneId);
        ScriptRunner.preloadScript(this.loseSceneId);
        ScriptRunner.preloadScript(this.deathSceneId);
        ScriptRunner.preloadScript(this.skipSceneId);
        for (int i = 0; i < this.spawnRanges.length; ++i) {
            // The short casts restore the sign of each half; a packed value of 0x00060004 gives
            // ids 4 to 6.
            final short first = (short)(this.spawnRanges[i] & 0xFFFF);
            final short last = (short)((this.spawnRanges[i] & 0xFFFF0000) >> 16);
            for (int id = first; id <= last; ++id) {
                ScriptRunner.preloadScript(id);
            }
        }
        if (this.stage == 6) {
            GameUtil.setImageNeeds(94, 1);
            GameUtil.setImageNeeds(95, 1);
            GameUtil.setImageNeeds(107, 1);
            GameUtil.setImageNeeds(106, 1);
        }
        else if (this.stage == 7) {
            GameUtil.setImageNeeds(110, 1);
            GameUtil.setImageNeeds(111, 1);
            GameUtil.setImageNeeds(112, 1);
        }
        else {
            GameUtil.setImageNeeds(108, 1);
            GameUtil.setImageNeeds(109, 1);
            GameUtil.setImageNeeds(104, 1);
            GameUtil.setImageNeeds(105, 1);
            GameUtil.setImageNeeds(106, 1);
        }
    }
    /**
     * Without an intro scene, the player is placed at the horizontal middle of the view, one
     * player height above the camera's y, and play starts at once.
     */
    public final void onIntro() {
        if (this.introSceneId >= 0) ScriptRunner.start(this.introSceneId, false);
        else {
            // Half the screen width in fixed point; a width of 240 gives (240 << 10) / 32 >> 1 =
            // 3840.
            GameWorld.player.posX = GameWorld.cameraX + ((GameWorld.width << 10) / 32 >> 1);
            GameWorld.player.posY = -GameWorld.player.height + GameWorld.cameraY;
            GameWorld.player.setMode(2);
            this.setPhase(0);
            this.endIntro();
        }
    }
    public final void onWin() {
        if (this.winSceneId >= 0) ScriptRunner.start(this.winSceneId, false);
        else this.openScoreboard();
    }
    public final void onLose() {
        int sceneId = this.loseSceneId;
        // Once the player has nothing remaining, the death scene takes the place of the lose
        // scene.
        if (GameWorld.player.healthPercent() <= 0 && this.deathSceneId >= 0) sceneId = this.deathSceneId;
        if (sceneId >= 0) ScriptRunner.start(sceneId, false);
        else this.openGameOver();
    }
    private boolean finished;
    /**
     * Stages 11 and 13 only set the flag. Otherwise the body runs once: it stops the intro, clears
     * the bars and HUD, blacks the screen, respawns an engaged enemy with zero speed, then plays
     * the skip scene or ends the intro directly.
     */
    public final void finish() {
        if (this.stage == 11 || this.stage == 13) this.finished = true;
        if (this.finished) return;
        this.finished = true;
        ScriptRunner.stopById(this.introSceneId);
        this.barHeight = 0;
        RaceHud.resetSlide();
        this.setPhase(1);
        RaceHud.clearHintKeys();
        GameWorld.hideBox();
        if (GameWorld.enemy != null && GameWorld.enemy.spawned) {
            GameWorld.enemy.speed = 0;
            GameWorld.enemy.spawn(256, 180);
        }
        if (this.skipSceneId >= 0) ScriptRunner.start(this.skipSceneId, true);
        else this.endIntro();
    }
    /**
     * The checks run in order, so an id equal to both the intro and another scene is handled as
     * the intro.
     */
    public final void onSceneEnd(final int sceneId) {
        if (sceneId == this.introSceneId || sceneId == this.skipSceneId) this.endIntro();
        else if (sceneId == this.winSceneId) this.openScoreboard();
        else if (sceneId == this.loseSceneId || sceneId == this.deathSceneId) this.openGameOver();
        else if (GameWorld.state == 14) GameWorld.setScreen(13);
    }
    /**
     * Only acts in state 11. Stage 11 moves on to the next level, stage 13 plays a sound, and the
     * other stages switch to screen 12 and start the player; stage 15 also spawns the enemy.
     */
    private void endIntro() {
        if (GameWorld.state != 11) return;
        if (this.stage == 11) {
            GameWorld.startNextLevel();
        }
        else if (this.stage == 13) {
            GameUtil.playSound(35);
        }
        else if (this.stage == 15) {
            GameWorld.setScreen(12);
            GameWorld.setCameraTarget(null, false);
            GameWorld.enemy.spawn(256, 180);
            GameWorld.player.setMode(2);
        }
        else {
            GameWorld.setScreen(12);
            GameWorld.setCameraTarget(null, false);
            GameWorld.player.setMode(2);
        }
    }
    /**
     * Only acts in state 15; it replaces any open menus with menu 14.
     */
    private void openScoreboard() {
        if (GameWorld.state != 15) return;
        GameWorld.setScreen(10);
        GameUtil.goTo(14);
        GameUtil.menuStack.removeAllElements();
        GameUtil.menuOpen = true;
    }
    private void openGameOver() {
        if (GameWorld.state != 16) return;
        GameWorld.setScreen(10);
        // On difficulty 2, losing opens menu 17 and resets the save.
        if (GameWorld.difficulty == 2) {
            GameUtil.goTo(17);
            GameWorld.resetSave();
        }
        else {
            GameUtil.goTo(16);
        }
        GameUtil.menuStack.removeAllElements();
        GameUtil.menuOpen = true;
    }
    /**
     * Sets both speeds, so the change takes effect at once with no easing and no wait release.
     */
    public final void setTargetScroll(final int speed) {
        this.targetScroll = (this.baseSpeed = speed);
    }
    /**
     * The map does not scroll in phases 1 and 2 or while the player is dead.
     */
    public final int getScrollSpeed() {
        if (GameWorld.player.isDead()) return 0;
        switch (this.phase) {
            case 0:
            case 3:
            case 4:
            case 5: {
                return this.baseSpeed;
            }
            default: {
                return 0;
            }
        }
    }
    /**
     * Shows the stage's start message, if it has one, for 2500 and starts the level music.
     */
    public final void onReady() {
        final int messageId;
        switch (this.stage) {
            case 0: {
                messageId = 42;
                break;
            }
            case 2: {
                messageId = 41;
                break;
            }
            case 4: {
                messageId = 44;
                break;
            }
            case 5:
            case 6: {
                messageId = 45;
                break;
            }
            case 7: {
                messageId = 46;
                break;
            }
            case 8:
            case 10: {
                messageId = 47;
                break;
            }
            case 9: {
                messageId = 43;
                break;
            }
            case 12: {
                messageId = 40;
                break;
            }
            default: {
                messageId = -1;
                break;
            }
        }
        if (messageId >= 0) GameWorld.showMessage(messageId, 0, 2500);
        GameUtil.playMusic(this.musicId);
    }
    /**
     * Entering phase 2 restarts the title fade from black. Entering phase 3 starts the dissolve at
     * full alpha and allocates the pixel buffer only if none exists, so it is reused.
     */
    public final void setPhase(final int phase) {
        switch ((this.phase = phase)) {
            case 2: {
                this.fadeAlpha = 0;
                this.fadeStep = 5;
                break;
            }
            case 3: {
                this.dissolveAlpha = 255;
                this.dissolveStep = -5;
                if (this.pixelBuffer == null) {
                    this.pixelBuffer = new int[GameWorld.width * 20];
                    break;
                }
                break;
            }
        }
    }
    public final void markComplete() {
        this.complete = true;
    }
    /**
     * A quake: the camera shakes while the player's shakeTimer runs down.
     */
    public void shake() {
        GameWorld.player.shakeTimer = 10;
    }
    /**
     * Maps each stage to a kind value; stages not listed, including 11 and 13, give -1.
     */
    public final int getLevelKind() {
        switch (this.stage) {
            case 0:
            case 16: {
                return 0;
            }
            case 2:
            case 4: {
                return 1;
            }
            case 5: {
                return 3;
            }
            case 6: {
                return 5;
            }
            case 7: {
                return 4;
            }
            case 8:
            case 10: {
                return 6;
            }
            case 9: {
                return 7;
            }
            case 12:
            case 15: {
                return 2;
            }
            case 11:
            case 13: {
                return -1;
            }
            default: {
                return -1;
            }
        }
    }
    /**
     * Stage 0 compares kills, stages 2 to 10 compare progress with goal, and stages 12 and 15 use
     * the enemy's health lost. With progress 30000 and a scaled goal of 60000 the result is 50.
     */
    public final int getProgressPercent() {
        if (this.complete) return 100;
        switch (this.stage) {
            case 0: {
                return GameWorld.player.kills * 100 / this.goal;
            }
            case 2:
            case 4:
            case 5:
            case 6:
            case 7:
            case 8:
            case 9:
            case 10: {
                return this.progress * 100 / this.goal;
            }
            case 12:
            case 15: {
                return 100 - GameWorld.enemy.getAlivePercent();
            }
            default: {
                return 0;
            }
        }
    }
    public final int getMissPercent() {
        switch (this.stage) {
            case 5:
            case 6:
            case 7: {
                // Divides by one less than stepCount; with stepCount 5 and 2 misses the result is
                // 50, and with stepCount 1 or less it is 100.
                if (this.stepCount > 1) return this.missCount * 100 / (this.stepCount - 1);
                return 100;
            }
            default: {
                return 0;
            }
        }
    }
    /**
     * A maxDelay of zero or less switches the effect off and leaves the delay fields unchanged.
     */
    public final void triggerEffect(final int effectId, final int minDelay, final int maxDelay) {
        if (maxDelay <= 0) {
            this.effectId = -1;
            return;
        }
        this.effectMinDelay = minDelay;
        this.effectMaxDelay = maxDelay;
        this.effectId = effectId;
        this.effectTimer = GameUtil.randomRange(minDelay, maxDelay);
    }
    /**
     * Only counts in state 13 and only for stages 5 to 7, the stages where checkGoals compares
     * progress without adding time.
     */
    public final void advanceProgress() {
        if (GameWorld.state == 13) {
            switch (this.stage) {
                case 5:
                case 6: {
                    ++this.progress;
                    break;
                }
                case 7: {
                    ++this.progress;
                    break;
                }
                default:
                    break;
            }
        }
    }
    public final void addMiss() {
        if (GameWorld.state == 13) {
            switch (this.stage) {
                case 5:
                case 6:
                case 7: {
                    ++this.missCount;
                    break;
                }
                default:
                    break;
            }
        }
    }
    /**
     * Takes fixed-point coordinates; the row includes the scroll and wraps like the drawn map.
     * Positions outside the map are not walls, and only tile value 29 on the first layer counts as
     * one.
     */
    public final boolean isWall(final int x, final int y) {
        final int column = x >> 10;
        final int row = (y + this.scrollPos >> 10) % this.mapHeight;
        int index;
        if (column < 0 || column >= this.mapWidth || (index = column + this.mapWidth * row) < 0 || index >= this.layers[0].length) return false;
        return this.layers[0][index] == 29;
    }
    public final void showOverlay(final boolean shown) {
        this.overlayVisible = shown;
        // Showing the overlay restarts its origin at zero; updateOverlayScroll then wraps it in
        // line with the camera.
        if (shown) this.overlayX = (this.overlayY = 0);
    }
    /**
     * Sets the bars at once, unlike phases 4 and 5, which slide them.
     */
    public final void setLetterbox(final boolean shown) {
        if (shown) this.barHeight = GameUtil.data[2855];
        else this.barHeight = 0;
    }
    /**
     * Runs only in state 13 and until complete is set. Stages 2 and 4 also lose when the mount's
     * health reaches zero, stages 5 to 7 lose when misses reach goal, and stages 11 and 13
     * complete at once.
     */
    private void checkGoals() {
        if (this.complete) return;
        if (GameWorld.state == 13) {
            switch (this.stage) {
                case 0: {
                    if (GameWorld.player.kills >= this.goal) this.complete = true;
                    break;
                }
                case 2:
                case 4: {
                    this.progress += 60;
                    if (this.progress >= this.goal) this.complete = true;
                    else if (GameWorld.player.mountHealthPercent() <= 0) GameWorld.showResult(false);
                    break;
                }
                case 5:
                case 6:
                case 7: {
                    if (this.progress >= this.goal) this.complete = true;
                    else if (this.missCount >= this.goal) GameWorld.showResult(false);
                    break;
                }
                case 8:
                case 9:
                case 10: {
                    this.progress += 60;
                    if (this.progress >= this.goal) this.complete = true;
                    break;
                }
                case 11:
                case 13: {
                    this.complete = true;
                    break;
                }
                case 12: {
                    if (!GameWorld.enemy.engaged) GameWorld.showResult(true);
                    break;
                }
                case 15: {
                    if (!GameWorld.enemy.engaged) {
                        // The enemy is destroyed, then after 5000 (84 updates) it is deactivated
                        // and the player respawns; on the following update the next enemy spawns.
                        if (this.subState == 0) {
                            this.subState = 1;
                            this.subTimer = 5000;
                            GameWorld.enemy.destroy();
                        }
                        else if (this.subState == 1) {
                            this.subTimer -= 60;
                            if (this.subTimer <= 0) {
                                this.subState = 2;
                                this.subTimer = 1000;
                                GameWorld.enemy.deactivate();
                                GameWorld.player.respawn();
                            }
                        }
                        else {
                            // move on to the next enemy in the rotation
                            this.subState = 0;
                            // Wraps to the first enemy after the last one.
                            if (++Enemy.current >= Enemy.enemies.length) Enemy.current = 0;
                            Enemy.enemies[Enemy.current].reset();
                            GameWorld.enemy = Enemy.enemies[Enemy.current];
                            GameWorld.enemy.spawn(256, 180);
                        }
                    }
                    break;
                }
                case 16: {
                    break;
                }
            }
        }
    }
    /**
     * Picks a random entry and creates an effect with its unit id and a random value between its
     * two bounds; nothing happens when the table is empty.
     */
    private void spawnEnemy() {
        if (this.spawnEntries.length > 0) {
            final int index = GameUtil.randomInt(this.spawnEntries.length);
            Effect.create(271, this.spawnEntries[index][0], Integer.MIN_VALUE, GameUtil.randomRange(this.spawnEntries[index][1], this.spawnEntries[index][2]), 45);
        }
    }
    /**
     * When the interval runs out, a script is started with a chance of spawnChance percent (for
     * example, 25 means randomInt(100) < 25), taken at random from a random range. The timer is
     * reset whether or not a script starts.
     */
    private void updateSpawnTimer() {
        this.spawnTimer -= 60;
        if (this.spawnTimer <= 0 && this.spawnRanges != null) {
            if (GameUtil.randomInt(100) < this.spawnChance) {
                final int index = GameUtil.randomInt(this.spawnRanges.length);
                ScriptRunner.start(GameUtil.randomRange((short)(this.spawnRanges[index] & 0xFFFF), (short)((this.spawnRanges[index] & 0xFFFF0000) >> 16)), false);
            }
            this.spawnTimer = this.spawnInterval;
        }
    }
    /**
     * Constructs a level and reads it from the stream; any failure in readLevel is caught there.
     */
    public static final Level create(final DataInputStream dataInputStream, final int levelId) {
        final Level level = new Level();
        level.readLevel(dataInputStream);
        return level;
    }
}
