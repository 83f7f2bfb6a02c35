/*
 * Runs a static dashboard HUD. update() eases the dashboard's slide in or out, and once it is
 * fully shown it steps needle values and blink timers toward the player and level percentages.
 * render() draws the dashboard, needles, bars, warning lights, hint markers and a touch-direction
 * frame from that shared static state. reset(), which calls initMetrics() when needed, must run
 * after GameUtil.data is loaded, and setSlideDirection() starts a slide that update() finishes by
 * calling ScriptRunner.resumeWait(9, null). Touches enter through handlePointer() and
 * handleDrag(), which set GameWorld touch flags, fire player actions, forward key codes, or open
 * and pick from a weapon panel that drawPanel() animates and dispatchSelection() turns into a
 * menu.
 */
import javax.microedition.lcdui.Graphics;

public final class RaceHud {

    /**
     * Added to GameWorld.height to place the dashboard row, so 0 shows it fully and larger values
     * push it down; reset and resetSlide set it to data[2870] + data[3215], the farthest point.
     */
    private static int slideOffset;
    /**
     * Distance from the strip row up to the meter area; render uses it for meterTop and for the
     * hint marker positions.
     */
    public static int hudHeight;
    /**
     * Number of strip tiles needed to span the width between the two margins, rounded up; render
     * draws one more than this.
     */
    private static int stripTileCount;
    private static int progressNeedle;
    private static boolean initialized;
    private static int hintFrameStep;
    private static int hintFrame;
    /**
     * 0 means idle, 1 means sliding toward offset 0, and -1 means sliding toward the fully lowered
     * offset.
     */
    private static int slideState;
    private static int heatLevel;
    private static int healthNeedle;
    private static int ammoNeedle;
    private static boolean heatBlink;
    private static int heatBlinkTimer;
    /**
     * Degrees from 0 to 359 that feed GameUtil.sin for the vertical bob of the hint markers.
     */
    private static int hintBobAngle;
    private static int missLevel;
    private static boolean missBlink;
    private static int missBlinkTimer;
    /**
     * Toggled every 10 frames by drawPanel, it alternates the overlay frame on the selected weapon
     * slot.
     */
    private static boolean selectionBlink;

    /**
     * Fill percentage for the small bar, refreshed only on the stages where render draws it.
     */
    private static int healthBarPercent;

    /**
     * Sets an image need of 1 through GameUtil.setImageNeeds for each sprite id listed, including
     * the slot, icon, health-bar and slider constants.
     */
    public static final void registerSprites() {
        GameUtil.setImageNeeds(190, 1);
        GameUtil.setImageNeeds(191, 1);
        GameUtil.setImageNeeds(192, 1);
        GameUtil.setImageNeeds(193, 1);
        GameUtil.setImageNeeds(194, 1);
        GameUtil.setImageNeeds(SPR_WEAPON_SLOT, 1);
        GameUtil.setImageNeeds(197, 1);
        GameUtil.setImageNeeds(204, 1);
        GameUtil.setImageNeeds(205, 1);
        GameUtil.setImageNeeds(206, 1);
        GameUtil.setImageNeeds(SPR_WEAPON_ICONS, 1);
        GameUtil.setImageNeeds(208, 1);
        GameUtil.setImageNeeds(209, 1);

        GameUtil.setImageNeeds(210, 1);
        GameUtil.setImageNeeds(211, 1);
        GameUtil.setImageNeeds(SPR_HEALTH_BAR, 1);
        GameUtil.setImageNeeds(213, 1);
        GameUtil.setImageNeeds(SPR_SLIDER, 1);
        GameUtil.setImageNeeds(215, 1);
    }

    /**
     * Does nothing while GameUtil.data is null and leaves initialized false, so reset tries again;
     * the tile spacing read from data must not be 0.
     */
    public static final void initMetrics() {
        if (GameUtil.data != null) {
            hudHeight = GameUtil.data[28 * 100 + 55];
            int i = GameUtil.data[28 * 100 + 54] + GameUtil.data[28 * 100 + 69];
            short b = GameUtil.data[28 * 100 + 84];
            // Example: width 240, margins summing to 100 and spacing 30 give 140 / 30 = 4 with
            // remainder 20, so the count rounds up to 5.
            stripTileCount = (GameWorld.width - i) / b;
            if ((GameWorld.width - i) % b > 0) {
                stripTileCount++;
            }
            initialized = true;
        }
    }

    /**
     * GameUtil.data must already be loaded, because this method indexes it even when initMetrics
     * skipped its work.
     */
    public static final void reset() {
        if (!initialized) {
            initMetrics();
        }
        // Starts fully lowered and idle, so the dashboard stays hidden and the needles stay frozen
        // until setSlideDirection(1) brings it in.
        slideOffset = GameUtil.data[28 * 100 + 70] + GameUtil.data[32 * 100 + 15];
        healthNeedle = ammoNeedle = 0;
        heatLevel = heatBlinkTimer = 0;
        heatBlink = false;
        cooldownLevel = 0;
        progressNeedle = 0;
        selectionBlink = false;
        slideState = 0;
        hintFrame = 0;
        hintFrameStep = 1;
        hintKeys = 0;
    }

    public static final void update() {

        if (slideState != 0) {
            if (slideState == 1) {
                // When slideOffset is already 0, this branch does nothing, so slideState stays 1
                // until it is set elsewhere.
                if (slideOffset > 0) {
                    // Moves 20% of the remaining distance each tick, at least 1. For example, 50
                    // becomes 40, and once 20% rounds to 0 the step is 1.
                    int i = slideOffset * 2 / 10;
                    slideOffset -= Math.max(i, 1);

                    if (slideOffset <= 0) {
                        // Signals ScriptRunner wait id 9 only when the slide completes, then
                        // clamps the offset and returns to idle.
                        ScriptRunner.resumeWait(9, null);
                        slideOffset = 0;
                        slideState = 0;
                    }
                }
            } else if (slideState == -1) {
                int i = GameUtil.data[28 * 100 + 70] + GameUtil.data[32 * 100 + 15];
                if (slideOffset <= i) {
                    // Eases out the same way, toward the fully lowered offset. Example with a
                    // target of 60 from 0: the step is 12, then (60-12)*2/10 = 9, giving 21.
                    int j = (i - slideOffset) * 2 / 10;
                    slideOffset += Math.max(j, 1);

                    if (slideOffset >= i) {
                        ScriptRunner.resumeWait(9, null);
                        slideOffset = i;
                        slideState = 0;
                    }
                }
            }
        } else if (slideOffset == 0) {
            Player player = GameWorld.player;
            int health = player.healthPercent();
            // Each needle moves one point per tick toward its target, so a swing from 0 to 100
            // takes 100 ticks.
            if (health > healthNeedle) {
                healthNeedle++;
            } else if (health < healthNeedle) {
                healthNeedle--;
            }
            int ammo = player.ammoPercent();
            if (ammo > ammoNeedle) {
                ammoNeedle++;
            } else if (ammo < ammoNeedle) {
                ammoNeedle--;
            }
            int progress = GameWorld.level.getProgressPercent();
            if (progress > progressNeedle) {
                progressNeedle++;
            } else if (progress < progressNeedle) {
                progressNeedle--;
            }

            missLevel = GameWorld.level.getMissPercent();
            // Each tick drains 60 from the blink timer; on-phase lasts 250, off-phase shrinks as
            // the level rises. Example: a level of 60 gives 30 + 2470*40/100 = 1018.
            missBlinkTimer -= 60;
            if (missLevel > 10) {
                if (missBlinkTimer < 0) {
                    missBlink = !missBlink;
                    if (missBlink) {
                        missBlinkTimer = 250;
                    } else {
                        missBlinkTimer = 30;
                        missBlinkTimer += 2470 * (100 - missLevel) / 100;
                    }
                }
            } else {
                // The timer keeps draining while the light is forced off, so the first tick above
                // 10 finds it negative and turns the light on at once.
                missBlink = false;
            }

            heatLevel = player.heatPercent();
            heatBlinkTimer -= 60;
            // Same blink scheme as the misses but only above 50; at 100 the off-phase is just 60.
            if (heatLevel > 50) {

                if (heatBlinkTimer < 0) {
                    heatBlink = !heatBlink;
                    if (heatBlink) {
                        heatBlinkTimer = 250;
                    } else {
                        heatBlinkTimer = 60;
                        heatBlinkTimer += 2440 * (100 - heatLevel) / 100;
                    }
                }
            } else {
                heatBlink = false;
            }

            // Read every tick and drawn as a bar 24 * level / 100 pixels wide, so 50 gives 12.
            cooldownLevel = player.cooldownPercent();

            int j1 = GameWorld.level.stage;
            // healthBarPercent refreshes only on stages 2 and 4 (the mount) or 12 (a shielded
            // boss); otherwise it keeps its last value, matching the stages render draws it on.
            if (j1 == 2 || j1 == 4) {
                healthBarPercent = GameWorld.player.mountHealthPercent();
            } else if (j1 == 12 && GameWorld.enemy != null && GameWorld.enemy.hasShield()) {
                healthBarPercent = GameWorld.enemy.getHealthPercent();
            }
        }
        // Advances 10 degrees per tick whenever any hint bit is set, even during a slide, so one
        // bob cycle takes 36 ticks.
        if (hintKeys != 0) {
            hintBobAngle += 10;
            if (hintBobAngle >= 360) {
                hintBobAngle -= 360;
            }
        }
    }

    /**
     * Percentage behind the bar at x 13 in render, set from player.cooldownPercent() in update.
     */
    private static int cooldownLevel;

    /**
     * Draws the player and letterbox first so that every dashboard frame drawn afterwards overlays
     * them; all y positions follow GameWorld.height + slideOffset, so the HUD slides as one piece.
     */
    public static final void render(Graphics g) {
        int xLeft = GameUtil.data[28 * 100 + 54];
        int y = GameWorld.height + slideOffset;
        short tickSpacing = GameUtil.data[28 * 100 + 84];

        GameWorld.player.render(g);
        GameWorld.level.drawLetterbox(g);

        GameUtil.drawFrame(g, GameWorld.width, GameWorld.height + slideOffset - GameUtil.data[28 * 100 + 70], 215, 0, 0);

        if (GameWorld.player.hasWeapons()) {
            drawPanel(g);
        }

        // Frame 190 goes at the left edge, frame 192 repeats from the left margin at the tile
        // spacing, frame 191 goes at the right edge and frame 193 at the centre.
        GameUtil.drawFrame(g, 0, y, 190, 0, 0);

        for (int i = 0; i <= stripTileCount; i++) {
            GameUtil.drawFrame(g, xLeft + i * tickSpacing, y, 192, 0, 0);
        }

        GameUtil.drawFrame(g, GameWorld.width, y, 191, 0, 0);
        GameUtil.drawFrame(g, GameWorld.width >> 1, y, 193, 0, 0);


        int meterTop = y - hudHeight;
        int meterRight = GameWorld.width - GameUtil.data[28 * 100 + 69];

        // Resets the clip to the whole screen before the primitive lines and fills.
        g.setClip(0, 0, GameWorld.width, GameWorld.height);

        g.setColor(GameWorld.colors[5]);

        // Example: a health needle of 50 gives an angle of 50 * 195 / 100 = 97.
        int healthY = meterTop + 40;
        // Needle angle scales the 0..100 level; health sweeps 195 degrees, ammo 250, progress
        // 180.
        int[] healthLine = GameUtil.rotate(-16, 3, healthNeedle * 195 / 100);

        // The two entries from GameUtil.rotate are the tip's x and y offsets from the pivot. The
        // four lines from a 2x2 block of start points to the same tip give the needle its
        // thickness.
        int healthTipX = 24 + healthLine[0];
        int healthTipY = healthY + healthLine[1];
        g.drawLine(24, healthY, healthTipX, healthTipY);
        g.drawLine(25, healthY, healthTipX, healthTipY);
        g.drawLine(24, healthY + 1, healthTipX, healthTipY);
        g.drawLine(25, healthY + 1, healthTipX, healthTipY);

        g.setColor(GameWorld.colors[4]);

        // The ammo needle pivots at x 64; a value of 40 gives an angle of 100.
        int ammoY = meterTop + 55;
        int[] ammoLine = GameUtil.rotate(-8, 6, ammoNeedle * 250 / 100);


        int ammoTipX = 64 + ammoLine[0];
        int ammoTipY = ammoY + ammoLine[1];
        g.drawLine(64, ammoY, ammoTipX, ammoTipY);
        g.drawLine(65, ammoY, ammoTipX, ammoTipY);
        g.drawLine(64, ammoY + 1, ammoTipX, ammoTipY);
        g.drawLine(65, ammoY + 1, ammoTipX, ammoTipY);


        int j1 = GameWorld.level.stage;
        // Same stage test as in update, so the bar appears exactly when healthBarPercent is being
        // refreshed.
        if (j1 == 2 || j1 == 4 || (j1 == 12 && GameWorld.enemy != null && GameWorld.enemy.hasShield())) {
            int barX = GameWorld.width - GameUtil.data[28 * 100 + 69] + 72;
            int barY = meterTop + 48;
            GameUtil.drawFrame(g, barX, barY, SPR_HEALTH_BAR, 0, 0);
            g.setClip(0, 0, GameWorld.width, GameWorld.height);
            // Still uses colors[4] from the ammo needle; a value of 75 fills 24 * 75 / 100 = 18
            // pixels.
            g.fillRect(barX + 4, barY + 1, 24 * healthBarPercent / 100, 5);
        }

        int progressX = meterRight + 86;
        int progressY = meterTop + 40;

        // A value of 50 gives 90 degrees; the pivot is measured from the right margin, so it
        // tracks the screen width.
        int[] progressLine = GameUtil.rotate(-14, 0, progressNeedle * 180 / 100);

        g.drawLine(progressX, progressY, progressX + progressLine[0], progressY + progressLine[1]);
        g.drawLine(progressX + 1, progressY, progressX + progressLine[0], progressY + progressLine[1]);
        g.drawLine(progressX, progressY + 1, progressX + progressLine[0], progressY + progressLine[1]);
        g.drawLine(progressX + 1, progressY + 1, progressX + progressLine[0], progressY + progressLine[1]);


        int cooldownY = meterTop + 48;
        int cooldownX = 13;
        g.fillRect(cooldownX, cooldownY, 24 * cooldownLevel / 100, 5);

        // The light flashes while blinking and stays lit at 95 or more; the heat light below
        // follows the same rule.
        if (missBlink || missLevel >= 95) {
            GameUtil.drawFrame(g, meterRight + 68, meterTop + 66, 197, 0, 0);
        }
        if (heatBlink || heatLevel >= 95) {
            GameUtil.drawFrame(g, 44, meterTop + 66, 197, 0, 0);
        }
        int iconIndex = GameWorld.level.getLevelKind();
        // A negative kind draws no icon.
        if (iconIndex >= 0) {
            GameUtil.drawFrame(g, meterRight + 47, meterTop + 56, 210, 0, iconIndex);

        }

        // each set bit shows a bobbing marker at a fixed spot on the dashboard
        if (hintKeys != 0) {
            int idx = GameUtil.sin(hintBobAngle);
            // A sine value of 255 gives a scatter of 0 and a sine of 0 gives -5, so the markers
            // bob upward from their base spots.
            int scatter = idx * 5 / 255 - 5;

            if ((hintKeys & 1) == 1) {
                // Bits 0 to 3 and 9 sit at fixed spots near the left side; bits 5 to 8 are
                // measured from the right margin, like the progress gauge.
                GameUtil.drawFrame(g, 10 + 35, GameWorld.height - hudHeight + scatter + 61 + 1, 212, 0, hintFrame);
            }
            if ((hintKeys & 2) == 2) {
                GameUtil.drawFrame(g, 25 + 40, GameWorld.height - hudHeight + scatter + 40 + 1, 212, 0, hintFrame);
            }
            if ((hintKeys & 4) == 4) {
                GameUtil.drawFrame(g, 0 + 25, GameWorld.height - hudHeight + scatter + 23 + 1, 212, 0, hintFrame);
            }
            if ((hintKeys & 8) == 8) {
                GameUtil.drawFrame(g, 0 + 25, GameWorld.height - hudHeight + scatter + 47 + 1, 212, 0, hintFrame);
            }
            if ((hintKeys & 512) == 512) {
                GameUtil.drawFrame(g, 0 + 7, GameWorld.height - hudHeight + scatter + 58 + 1, 212, 0, hintFrame);
            }
            if ((hintKeys & 16) == 16) {
                GameUtil.drawFrame(g, 0 + 16, GameWorld.height - hudHeight + scatter - 7 - 17, 212, 0, hintFrame);
            }
            if ((hintKeys & 32) == 32) {
                GameUtil.drawFrame(g, GameWorld.width - GameUtil.data[28 * 100 + 69] + 87, GameWorld.height - hudHeight + scatter + 23 + 1, 212, 0, hintFrame);
            }
            if ((hintKeys & 64) == 64) {
                GameUtil.drawFrame(g, GameWorld.width - GameUtil.data[28 * 100 + 69] + 68, GameWorld.height - hudHeight + scatter + 61 + 1, 212, 0, hintFrame);
            }
            if ((hintKeys & 128) == 128) {
                GameUtil.drawFrame(g, GameWorld.width - GameUtil.data[28 * 100 + 69] + 45, GameWorld.height - hudHeight + scatter + 40 + 1, 212, 0, hintFrame);
            }
            if ((hintKeys & 256) == 256) {
                GameUtil.drawFrame(g, GameWorld.width - GameUtil.data[28 * 100 + 69] + 68 + 20, GameWorld.height - hudHeight + scatter + 49 + 1, 212, 0, hintFrame);
            }

            // ping-pong through the marker animation frames
            if (GameWorld.frameCount % 5 == 0) {
                // The frame only advances while hint bits are set, once every 5 frames. With a
                // limit of 4 from data, the sequence runs 0,1,2,3,3,2,1,0,0,1, so each end frame
                // shows twice.
                hintFrame += hintFrameStep;
                if (hintFrame == GameUtil.data[31 * 100 + 81]) {
                    hintFrame--;
                    hintFrameStep = -1;
                }
                if (hintFrame < 0) {
                    hintFrame++;
                    hintFrameStep = 1;
                }
            }
        }
        // Shields are painted after the HUD, so they appear above it.
        GameWorld.player.paintShields(g);

        // Frame 0 stays when there is no touch, or when the touch is exactly diagonal or central,
        // because equal distances pick neither axis; otherwise left is 64, right 32, up 16 and
        // down 48.
        int indicatorFrame = 0;
        if (GameWorld.touchDpad || GameWorld.touchOnPlayer) {
            int centerX = GameWorld.width >> 1;
            // The shift binds after the subtraction, so this is height - (data[3200] - 15) / 2.
            int centerY = GameWorld.height - (GameUtil.data[32 * 100 + 0] - 15 >> 1);

            if (GameWorld.touchOnPlayer) {
                // Refreshes the player's screen position before the direction is measured from it.
                GameWorld.player.updateScreenPos();
                centerX = GameWorld.player.screenX;
                centerY = GameWorld.player.screenY;
            }

            int horizDist = Math.abs(centerX - GameWorld.touchX);
            int vertDist = Math.abs(centerY - GameWorld.touchY);

            if (horizDist > vertDist) {
                if (GameWorld.touchX < centerX) {
                    indicatorFrame = 64;
                } else if (GameWorld.touchX > centerX) {
                    indicatorFrame = 32;
                }
            } else if (vertDist > horizDist) {
                if (GameWorld.touchY < centerY) {
                    indicatorFrame = 16;
                } else if (GameWorld.touchY > centerY) {
                    indicatorFrame = 48;
                }
            }
        }
        GameUtil.drawFrame(g, GameWorld.width >> 1, GameWorld.height + slideOffset, 213, 0, indicatorFrame);
    }

    /**
     * Any non-negative value, 0 included, slides toward offset 0; update performs the motion.
     */
    public static final void setSlideDirection(int dir) {
        if (dir < 0) {
            slideState = -1;
        } else {
            slideState = 1;
        }
    }

    /**
     * Jumps straight to the fully lowered offset and stops any slide, without calling
     * ScriptRunner.resumeWait.
     */
    public static final void resetSlide() {
        final int expandedY = GameUtil.data[28 * 100 + 70] + GameUtil.data[32 * 100 + 15];
        slideOffset = expandedY;
        slideState = 0;
    }

    /**
     * Bitmask of shown hint markers; render reads bits 0 to 9.
     */
    private static int hintKeys;

    /**
     * The shift uses only the low five bits of bit, so a bit of 32 acts like bit 0.
     */
    public static final void setHintKey(int bit, boolean pressed) {
        if (pressed) {
            hintKeys |= 1 << bit;
        } else {
            hintKeys &= ~(1 << bit);
        }
    }

    public static final void clearHintKeys() {
        hintKeys = 0;
    }

    /**
     * Set by an upward or downward swipe in handleDrag and cleared when the opposite swipe
     * completes the gesture.
     */
    public static boolean swipedDown;

    public static boolean swipedUp;

    /**
     * Set to 800 whenever a swipe gesture is armed.
     */
    public static int swipeTimer;

    /**
     * When true, drawPanel grows panelOffset toward panelTargetOffset; when false, it shrinks it
     * toward 0.
     */
    public static boolean panelOpen;

    public static int panelItemCount;

    /**
     * Current animated height of the open stack; drawPanel moves it toward panelTargetOffset.
     */
    public static int panelOffset;

    /**
     * Full stack height: the unlocked count times the row height, set when the panel opens.
     */
    public static int panelTargetOffset;

    /**
     * Time of the last press on a panel control, cleared to 0 by dispatchSelection.
     */
    public static long holdStartTime;

    private static final int SPR_SLIDER = 214;

    private static final int SPR_WEAPON_ICONS = 207;

    private static final int SPR_HEALTH_BAR = 195;

    private static final int SPR_WEAPON_SLOT = 196;


    /**
     * Draws the slot background and the weapon's icon frame. Only when selected is true and the
     * player's weapon is active, it adds an overlay from the player's sprite for that slot,
     * switching between frames 1 and 0 with selectionBlink.
     */
    private static final void drawPanelItem(Graphics graphics, int x, int y, int weaponId, boolean selected) {
        GameUtil.drawFrame(graphics, x, y, SPR_WEAPON_SLOT, 0, 0);
        GameUtil.drawFrame(graphics, x, y, SPR_WEAPON_ICONS, 0, weaponId);
        if (selected && GameWorld.player.weaponActive) {
            int frameId = GameWorld.player.slotIconSprite(weaponId);


            if (selectionBlink) {
                GameUtil.drawFrame(graphics, x, y, frameId, 0, 1);
            } else {
                GameUtil.drawFrame(graphics, x, y, frameId, 0, 0);
            }
        }
    }

    /**
     * Tests zones in a fixed order and acts on the first match: the centre pad, the two lower side
     * zones, the top-right box, the weapon panel, then everything else. It returns true only for a
     * pad touch or a release in a key zone. For a width of 240, the pad spans x 70 to 170 and the
     * 70 pixels above the bottom.
     */
    public static final boolean handlePointer(int x, int y, boolean released) {
        int padLeft = GameWorld.width - 100 >> 1;
        int padRight = GameWorld.width + 100 >> 1;
        int padTop = GameWorld.height - 70;
        int padBottom = GameWorld.height;
        int panelTouchTop = GameWorld.height - GameUtil.data[28 * 100 + 70];
        boolean inPad = x >= padLeft && x <= padRight && y > padTop && y < padBottom;

        // Cleared on every call, so only the final fall-through can set player-relative touch
        // mode.
        GameWorld.touchOnPlayer = false;

        if (inPad) {
            if (released) {

                // Releasing on the pad fires a burst and ends d-pad mode; pressing starts it.
                GameWorld.player.startBurst();
                GameWorld.touchDpad = false;
            } else {


                GameWorld.touchDpad = true;

            }
            return true;
        }
        if (x < padLeft && y > panelTouchTop) {
            if (released) {
                // Presses in the side zones return false and do nothing, so they act only on
                // release.
                GameUtil.canvas.keyPressed(-6);
                return true;
            }

            return false;
        }
        if (x > padRight && y > panelTouchTop) {
            if (released) {
                GameUtil.canvas.keyPressed(-7);
                return true;
            }

            return false;
        }
        // Points below panelTouchTop and right of the pad are already taken by the right zone, so
        // this box only gets the rest of its area.
        if (x > GameWorld.width - GameUtil.data[32 * 100 + 29] && y > GameWorld.height - GameUtil.data[28 * 100 + 70] - GameUtil.data[32 * 100 + 30]) {

            if (released) {
                GameUtil.canvas.keyPressed(48);
                return true;
            }

            return false;
        }
        if (GameWorld.player.hasWeapons()) {
            if (!panelOpen) {
                // The open button is the one row above panelTouchTop, left of data[3214]; points
                // below panelTouchTop and left of the pad are already taken by the left zone.
                if (x < GameUtil.data[32 * 100 + 14] && y > panelTouchTop - GameUtil.data[32 * 100 + 15]) {

                    if (released) {
                        panelOpen = true;
                        panelItemCount = GameWorld.player.unlockCount();
                        // Example: 3 unlocked slots with a row height of 20 give a target of 60,
                        // which drawPanel then grows toward.
                        panelTargetOffset = panelItemCount * GameUtil.data[32 * 100 + 15];
                    } else {
                        holdStartTime = System.currentTimeMillis();
                    }
                    return false;
                }
            } else {
                // The close button rides one row above the open stack; the rows between
                // currentBtnY and panelTouchTop are the weapon slots.
                int wBtnY = panelTouchTop - panelTargetOffset - GameUtil.data[32 * 100 + 15];
                int currentBtnY = panelTouchTop - panelTargetOffset;
                if (x < GameUtil.data[32 * 100 + 14] && y > wBtnY && y < currentBtnY) {
                    if (released) {
                        panelOpen = false;
                    } else {
                        holdStartTime = System.currentTimeMillis();
                    }
                    return false;
                }
                if (x < GameUtil.data[32 * 100 + 14] && y > currentBtnY && y < panelTouchTop) {
                    if (released) {

                        // the tapped row (counted from the top) maps to a weapon slot
                        int selection;
                        // Row index counts up from the bottom: the lowest panel row gives 0.
                        // orderIndex turns it into a position in the order 4,3,5,0,2,1 counting
                        // only unlocked slots, as drawPanel stacks them bottom-up, so both must
                        // change together. Any other result leaves weaponIndex unchanged.
                        switch (selection = orderIndex(5 - (y - (panelTouchTop - 6 * GameUtil.data[32 * 100 + 15])) / GameUtil.data[32 * 100 + 15])) {
                        // Worked example: with a row height of 20 and panelTouchTop 300, y 295
                        // gives (295 - 180) / 20 = 5, which is row 0, the lowest unlocked slot; y
                        // 265 gives row 1.
                        case 0:
                            GameWorld.player.weaponIndex = 4;
                            break;
                        default:
                            break;
                        case 1:
                            GameWorld.player.weaponIndex = 3;
                            break;
                        case 2:
                            GameWorld.player.weaponIndex = 5;
                            break;
                        case 3:
                            GameWorld.player.weaponIndex = 0;
                            break;
                        case 4:
                            GameWorld.player.weaponIndex = 2;
                            break;
                        case 5:
                            GameWorld.player.weaponIndex = 1;
                            break;
                        }

                        // Any release on the slot rows closes the panel, even when it picked no
                        // weapon.
                        panelOpen = false;
                    } else {
                        holdStartTime = System.currentTimeMillis();


                    }
                    return false;
                }
            }
        }
        // Everything else: a release fires a burst, and a press switches to player-relative mode,
        // which render and handleDrag then use.
        if (released) {

            GameWorld.player.startBurst();
        } else {
            GameWorld.touchOnPlayer = true;
        }

        return false;
    }

    /**
     * Keeps the two touch modes apart and turns fast moves into actions. A move of more than 40
     * pixels on an axis between two points counts as a swipe, and the horizontal and vertical
     * tests can both fire on the same move.
     */
    public static final void handleDrag(int x, int y, int lastX, int lastY) {
        int padLeft = GameWorld.width - 100 >> 1;
        int padRight = GameWorld.width + 100 >> 1;
        int padTop = GameWorld.height - 70;
        int padBottom = GameWorld.height;
        boolean inPad = x >= padLeft && x <= padRight && y > padTop && y < padBottom;
        // The dead zone is a box 22 wide around the screen centre, between 47 and 23 pixels above
        // the bottom; dragging into it leaves d-pad mode.
        boolean outsideDeadzone = x < GameWorld.width - 22 >> 1 || x > GameWorld.width + 22 >> 1 || y <= padTop + 23 || y >= padBottom - 23;

        // Once a touch is player-relative it stays so, and any drag that is not a d-pad drag
        // becomes player-relative.
        if (!GameWorld.touchOnPlayer) {
            GameWorld.touchDpad = inPad && outsideDeadzone;
        }
        if (!GameWorld.touchDpad) {
            GameWorld.touchOnPlayer = true;
        }
        if (Math.abs(x - lastX) > 40) {

            if (x - lastX < 0) {
                GameWorld.player.dashLeft();

                GameWorld.touchDpad = false;
                GameWorld.touchOnPlayer = false;
            } else {

                GameWorld.player.dashRight();

                GameWorld.touchDpad = false;
                GameWorld.touchOnPlayer = false;
            }
        }
        if (Math.abs(y - lastY) > 40) {

            // An upward swipe loops only if a downward swipe came first; otherwise it arms
            // swipedUp with an 800 timer. A downward swipe does the reverse, ramming after a
            // pending upward one.
            if (y - lastY < 0) {
                if (swipedDown) {

                    GameWorld.player.loop();

                    GameWorld.touchDpad = false;
                    GameWorld.touchOnPlayer = false;
                    swipedDown = false;
                    swipedUp = false;
                } else {
                    swipedUp = true;
                    swipeTimer = 800;
                }
                return;
            }
            if (swipedUp) {

                GameWorld.player.ram();

                GameWorld.touchDpad = false;
                GameWorld.touchOnPlayer = false;
                swipedDown = false;
                swipedUp = false;
            } else {
                swipeTimer = 800;
                swipedDown = true;
            }

        }
    }

    /**
     * Animates the panel, then draws the unlocked slot rows bottom-up and the current weapon's
     * button on top. While opening, each step covers 40% of the gap, at least 2: a target of 60
     * goes 0, 24, 38, 46 and so on; closing shrinks the same way and clears the target at 0.
     */
    public static final void drawPanel(Graphics graphics) {
        if (panelOpen && panelOffset < panelTargetOffset) {
            int diff = panelTargetOffset - panelOffset;
            panelOffset += Math.max(2, diff * 40 / 100);
            if (panelOffset > panelTargetOffset) {
                panelOffset = panelTargetOffset;
            }
        } else if (!panelOpen && panelOffset > 0) {
            panelOffset -= Math.max(2, panelOffset * 40 / 100);
            if (panelOffset <= 0) {
                panelOffset = 0;
                panelTargetOffset = 0;
            }
        }

        // The stack base sits at the strip top and moves with the slide; target minus offset
        // pushes the rows down while they are still opening or closing.
        int startY = GameWorld.height + slideOffset - GameUtil.data[28 * 100 + 70]
                      + panelTargetOffset - panelOffset;

        if (panelOpen || panelOffset > 0) {
            // Rows are stacked in the order 4,3,5,0,2,1, one row height apart, skipping locked
            // slots; orderIndex and the tap mapping rely on this order.
            if (GameWorld.player.hasWeapon(4)) {

                GameUtil.drawFrame(graphics, 0, startY, SPR_SLIDER, 0, 1);
                drawPanelItem(graphics, 14, startY - GameUtil.data[32 * 100 + 15] + 18, 4, false);
                startY -= GameUtil.data[32 * 100 + 15];
            }

            if (GameWorld.player.hasWeapon(3)) {

                GameUtil.drawFrame(graphics, 0, startY, SPR_SLIDER, 0, 1);
                drawPanelItem(graphics, 14, startY - GameUtil.data[32 * 100 + 15] + 18, 3, false);
                startY -= GameUtil.data[32 * 100 + 15];
            }
            if (GameWorld.player.hasWeapon(5)) {
                GameUtil.drawFrame(graphics, 0, startY, SPR_SLIDER, 0, 1);
                drawPanelItem(graphics, 14, startY - GameUtil.data[32 * 100 + 15] + 18, 5, false);
                startY -= GameUtil.data[32 * 100 + 15];
            }

            if (GameWorld.player.hasWeapon(0)) {

                GameUtil.drawFrame(graphics, 0, startY, SPR_SLIDER, 0, 1);
                drawPanelItem(graphics, 14, startY - GameUtil.data[32 * 100 + 15] + 18, 0, false);
                startY -= GameUtil.data[32 * 100 + 15];
            }

            if (GameWorld.player.hasWeapon(2)) {

                GameUtil.drawFrame(graphics, 0, startY, SPR_SLIDER, 0, 1);
                drawPanelItem(graphics, 14, startY - GameUtil.data[32 * 100 + 15] + 18, 2, false);
                startY -= GameUtil.data[32 * 100 + 15];
            }

            if (GameWorld.player.hasWeapon(1)) {

                GameUtil.drawFrame(graphics, 0, startY, SPR_SLIDER, 0, 1);
                drawPanelItem(graphics, 14, startY - GameUtil.data[32 * 100 + 15] + 18, 1, false);
                startY -= GameUtil.data[32 * 100 + 15];
            }
        }

        // Toggles only while the panel is drawn, which render does only when the player has
        // weapons.
        if (GameWorld.frameCount % 10 == 0) {
            selectionBlink = !selectionBlink;
        }

        int selectedWeaponId = GameWorld.player.weaponIndex;

        // The current weapon's button, slider frame 0, is always drawn directly above the last
        // row, so with the panel closed it sits on the strip.
        GameUtil.drawFrame(graphics, 0, startY, SPR_SLIDER, 0, 0);
        drawPanelItem(graphics, 14, startY - GameUtil.data[32 * 100 + 15] + 18, selectedWeaponId, true);

    }

    // The weapon slots in the order drawPanel stacks them bottom-up; weapon menus 43-48 follow it.
    public static final int[] SLOT_ORDER = {4, 3, 5, 0, 2, 1};

    // Walks SLOT_ORDER counting unlocked slots up to the given row (0 = lowest) and returns the
    // position of that slot in the order, or -1 if the row holds none.
    private static final int orderIndex(int row) {
        // Example with only slots 3 and 0 unlocked: row 0 returns 1, row 1 returns 3, and row 2 or
        // any negative row returns -1.
        for (int k = 0; k < 6; k++) {
            if (GameWorld.player.hasWeapon(SLOT_ORDER[k])) {
                if (row == 0) {
                    return k;
                }
                row--;
            }
        }
        return -1;
    }

    /**
     * Opens the menu for a slot: with the panel open, the slot under y; otherwise the current
     * weapon. It uses the rest position height - data[2870], so it ignores slideOffset, and it
     * does not close the panel.
     */
    public static final void dispatchSelection(int y) {
        holdStartTime = 0L;
        int selectedId = -1;
        int startY;
        if (panelOpen) {

            int i;
            // Uses the same row-to-slot mapping as handlePointer and drawPanel; a row without an
            // unlocked slot leaves selectedId at -1, so no menu opens but the menu list is still
            // cleared and closeOnBack set.
            switch (i = orderIndex(5 - (y - ((startY = GameWorld.height - GameUtil.data[28 * 100 + 70]) - 6  * GameUtil.data[32 * 100 + 15])) / GameUtil.data[32 * 100 + 15])) {
            case 0:
                selectedId = 4;
                break;
            case 1:
                selectedId = 3;
                break;
            case 2:
                selectedId = 5;
                break;
            case 3:
                selectedId = 0;
                break;
            case 4:
                selectedId = 2;
                break;
            case 5:
                selectedId = 1;
                break;
            }
        } else {
            selectedId = GameWorld.player.weaponIndex;
        }

        // Clears the menu stack and sets closeOnBack before goTo, so Back leaves the chosen weapon
        // menu directly.
        GameUtil.menuStack.removeAllElements();
        GameUtil.closeOnBack = true;
        switch (selectedId) {
        case 0:
            GameUtil.goTo(46);

            GameUtil.menuOpen = true;
            return;
        case 1:
            GameUtil.goTo(48);

            GameUtil.menuOpen = true;
            break;
        case 2:
            GameUtil.goTo(47);

            GameUtil.menuOpen = true;
            return;
        case 3:
            GameUtil.goTo(44);

            GameUtil.menuOpen = true;
            return;
        case 4:
            GameUtil.goTo(43);

            GameUtil.menuOpen = true;
            return;
        case 5:
            GameUtil.goTo(45);

            GameUtil.menuOpen = true;
            return;
        }
    }
}
