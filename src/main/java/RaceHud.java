import javax.microedition.lcdui.Graphics;

public final class RaceHud {

    private static int slideOffset;
    public static int speedScale;
    private static int tickCount;
    private static int frameIndex;
    private static boolean initialized;
    private static int blinkStep;
    private static int blinkFrame;
    private static int slideState;
    private static int gripLevel;
    private static int rpmLevel;
    private static int speedLevel;
    private static boolean gripFlag;
    private static int gripTimer;
    private static int spinAngle;
    private static int heatLevel;
    private static boolean heatFlag;
    private static int heatTimer;
    private static boolean selectionBlink;

    private static int nitroPercent;

    public static final void registerSprites() {
        GameUtil.setImageNeeds(190, 1);
        GameUtil.setImageNeeds(191, 1);
        GameUtil.setImageNeeds(192, 1);
        GameUtil.setImageNeeds(193, 1);
        GameUtil.setImageNeeds(194, 1);
        GameUtil.setImageNeeds(196, 1);
        GameUtil.setImageNeeds(197, 1);
        GameUtil.setImageNeeds(204, 1);
        GameUtil.setImageNeeds(205, 1);
        GameUtil.setImageNeeds(206, 1);
        GameUtil.setImageNeeds(207, 1);
        GameUtil.setImageNeeds(208, 1);
        GameUtil.setImageNeeds(209, 1);

        GameUtil.setImageNeeds(210, 1);
        GameUtil.setImageNeeds(211, 1);
        GameUtil.setImageNeeds(SPR_RPM_METER, 1);
        GameUtil.setImageNeeds(213, 1);
        GameUtil.setImageNeeds(214, 1);
        GameUtil.setImageNeeds(215, 1);
    }

    public static final void initTickCount() {
        if (GameUtil.data != null) {
            speedScale = GameUtil.data[28 * 100 + 55];
            int i = GameUtil.data[28 * 100 + 54] + GameUtil.data[28 * 100 + 69];
            short b = GameUtil.data[28 * 100 + 84];
            // Ceiling division so the tiled strip between the two edge pieces covers the whole
            // width. Example: gap 130 with spacing 40 gives 4 ticks. A zero spacing metric would
            // throw.
            tickCount = (GameWorld.width - i) / b;
            if ((GameWorld.width - i) % b > 0) {
                tickCount++;
            }
            // Only set once metrics exist; reset calls this lazily and then reads metrics without
            // a null check.
            initialized = true;
        }
    }

    public static final void reset() {
        if (!initialized) {
            initTickCount();
        }
        // Starts the HUD fully slid out, below the screen by the panel height plus one row.
        slideOffset = GameUtil.data[28 * 100 + 70] + GameUtil.data[32 * 100 + 15];
        rpmLevel = speedLevel = 0;
        gripLevel = gripTimer = 0;
        gripFlag = false;
        wearLevel = 0;
        frameIndex = 0;
        selectionBlink = false;
        slideState = 0;
        blinkFrame = 0;
        blinkStep = 1;
        // Key bits are cleared here as well as by clearKeys.
        pressedKeys = 0;
    }

    public static final void update() {

        if (slideState != 0) {
            if (slideState == 1) {
                if (slideOffset > 0) {
                    // Eases the HUD in by 20% of the remaining distance per tick, at least 1
                    // pixel, so it always reaches 0. Example: offset 50 moves by 10, then 8, then
                    // 6.
                    int i = slideOffset * 2 / 10;
                    slideOffset -= Math.max(i, 1);

                    // Reaching the end wakes the script waiting on id 9 and stops the slide;
                    // offset is clamped because the minimum step can overshoot.
                    if (slideOffset <= 0) {
                        ScriptRunner.resumeWait(9, null);
                        slideOffset = 0;
                        slideState = 0;
                    }
                }
            } else if (slideState == -1) {
                int i = GameUtil.data[28 * 100 + 70] + GameUtil.data[32 * 100 + 15];
                // The slide-out target is recomputed each tick from the same metrics sum used by
                // reset and resetSlide.
                if (slideOffset <= i) {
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
            int k = player.healthPercent();
            // Needles move one unit per tick toward the target so they sweep rather than jump.
            if (k > rpmLevel) {
                rpmLevel++;
            } else if (k < rpmLevel) {
                rpmLevel--;
            }
            int l = player.ammoPercent();
            if (l > speedLevel) {
                speedLevel++;
            } else if (l < speedLevel) {
                speedLevel--;
            }
            int i1 = GameWorld.level.getProgressPercent();
            if (i1 > frameIndex) {
                frameIndex++;
            } else if (i1 < frameIndex) {
                frameIndex--;
            }

            heatLevel = GameWorld.level.getMissPercent();
            // Each tick drains 60 from the blink timer; on-phase lasts 250, off-phase shrinks as
            // the level rises. Example: heat 60 gives 30 + 2470*40/100 = 1018.
            heatTimer -= 60;
            if (heatLevel > 10) {
                if (heatTimer < 0) {
                    heatFlag = !heatFlag;
                    if (heatFlag) {
                        heatTimer = 250;
                    } else {
                        heatTimer = 3_0;
                        heatTimer += 2_470 * (100 - heatLevel) / 100;
                    }
                }
            } else {
                heatFlag = false;
            }

            gripLevel = player.heatPercent();
            gripTimer -= 60;
            // Same blink scheme as heat but only above 50; at 100 the off-phase is just 60.
            if (gripLevel > 50) {

                if (gripTimer < 0) {
                    gripFlag = !gripFlag;
                    if (gripFlag) {
                        gripTimer = 250;
                    } else {
                        gripTimer = 6_0;
                        gripTimer += 2_440 * (100 - gripLevel) / 100;
                    }
                }
            } else {
                gripFlag = false;
            }

            wearLevel = player.cooldownPercent();

            int j1 = GameWorld.level.stage;
            // nitroPercent only refreshes in gears 2, 4 or 12 with an active rival; otherwise it
            // keeps its last value, matching the conditions render uses to draw the bar.
            if (j1 == 2 || j1 == 4) {
                nitroPercent = GameWorld.player.mountHealthPercent();
            } else if (j1 == 12 && GameWorld.enemy != null && GameWorld.enemy.hasShield()) {
                nitroPercent = GameWorld.enemy.getHealthPercent();
            }
        }
        // The marker bob angle advances only while some key bit is set and wraps into 0..359.
        if (pressedKeys != 0) {
            spinAngle += 10;
            if (spinAngle >= 360) {
                spinAngle -= 360;
            }
        }
    }

    private static int wearLevel;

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

        GameUtil.drawFrame(g, 0, y, 190, 0, 0);

        // Inclusive bound draws one extra tick so the strip reaches the right edge piece.
        for (int i = 0; i <= tickCount; i++) {
            GameUtil.drawFrame(g, xLeft + i * tickSpacing, y, 192, 0, 0);
        }

        GameUtil.drawFrame(g, GameWorld.width, y, 191, 0, 0);
        GameUtil.drawFrame(g, GameWorld.width >> 1, y, 193, 0, 0);


        int meterTop = y - speedScale;
        int meterRight = GameWorld.width - GameUtil.data[28 * 100 + 69];

        // Clip is reset to the full screen before needles; frames drawn earlier may have changed
        // it.
        g.setClip(0, 0, GameWorld.width, GameWorld.height);

        g.setColor(GameWorld.colors[5]);

        int gaugeY = meterTop + 40;
        // Needle angle scales the 0..100 level; RPM sweeps 195 degrees, speed 250, the right gauge
        // 180.
        int[] indicatorLinesRPM = GameUtil.rotate(-16, 3, rpmLevel * 195 / 100);

        int indicatorTipRPM = 24 + indicatorLinesRPM[0];
        int indicatorHeightRPM = gaugeY + indicatorLinesRPM[1];
        // Four offset lines give a two-pixel-thick needle.
        g.drawLine(24, gaugeY, indicatorTipRPM, indicatorHeightRPM);
        g.drawLine(25, gaugeY, indicatorTipRPM, indicatorHeightRPM);
        g.drawLine(24, gaugeY + 1, indicatorTipRPM, indicatorHeightRPM);
        g.drawLine(25, gaugeY + 1, indicatorTipRPM, indicatorHeightRPM);

        g.setColor(GameWorld.colors[4]);

        int speedY = meterTop + 55;
        int[] indicatorLinesSpeed = GameUtil.rotate(-8, 6, speedLevel * 250 / 100);


        int indicatorTipSpeed = 64 + indicatorLinesSpeed[0];
        int indicatorHeightSpeed = speedY + indicatorLinesSpeed[1];
        g.drawLine(64, speedY, indicatorTipSpeed, indicatorHeightSpeed);
        g.drawLine(65, speedY, indicatorTipSpeed, indicatorHeightSpeed);
        g.drawLine(64, speedY + 1, indicatorTipSpeed, indicatorHeightSpeed);
        g.drawLine(65, speedY + 1, indicatorTipSpeed, indicatorHeightSpeed);


        int j1 = GameWorld.level.stage;
        if (j1 == 2 || j1 == 4 || (j1 == 12 && GameWorld.enemy != null && GameWorld.enemy.hasShield())) {
            int xNit = GameWorld.width - GameUtil.data[28 * 100 + 69] + 72;
            int yNit = meterTop + 48;
            GameUtil.drawFrame(g, xNit, yNit, 195, 0, 0);
            g.setClip(0, 0, GameWorld.width, GameWorld.height);
            g.fillRect(xNit + 4, yNit + 1, 24 * nitroPercent / 100, 5);
        }

        int xWear = meterRight + 86;
        int yWear = meterTop + 40;

        int[] indicatorLinesWear = GameUtil.rotate(-14, 0, frameIndex * 180 / 100);

        g.drawLine(xWear, yWear, xWear + indicatorLinesWear[0], yWear + indicatorLinesWear[1]);
        g.drawLine(xWear + 1, yWear, xWear + indicatorLinesWear[0], yWear + indicatorLinesWear[1]);
        g.drawLine(xWear, yWear + 1, xWear + indicatorLinesWear[0], yWear + indicatorLinesWear[1]);
        g.drawLine(xWear + 1, yWear + 1, xWear + indicatorLinesWear[0], yWear + indicatorLinesWear[1]);


        int yFuel = meterTop + 48;
        int xFuel = 13;
        g.fillRect(xFuel, yFuel, 24 * wearLevel / 100, 5);

        if (heatFlag || heatLevel >= 95) {
            GameUtil.drawFrame(g, meterRight + 68, meterTop + 66, 197, 0, 0);
        }
        if (gripFlag || gripLevel >= 95) {
            GameUtil.drawFrame(g, 44, meterTop + 66, 197, 0, 0);
        }
        int iconIndex = GameWorld.level.getLevelKind();
        if (iconIndex >= 0) {
            GameUtil.drawFrame(g, meterRight + 47, meterTop + 56, 210, 0, iconIndex);

        }

        // each set bit shows a bobbing marker at a fixed spot on the dashboard
        if (pressedKeys != 0) {
            int idx = GameUtil.sin(spinAngle);
            // Maps the sine value into a small vertical offset so markers bob together.
            int scatter = idx * 5 / 255 - 5;

            if ((pressedKeys & 1) == 1) {
                GameUtil.drawFrame(g, 10 + 35, GameWorld.height - speedScale + scatter + 61 + 1, 212, 0, blinkFrame);
            }
            if ((pressedKeys & 2) == 2) {
                GameUtil.drawFrame(g, 25 + 40, GameWorld.height - speedScale + scatter + 40 + 1, 212, 0, blinkFrame);
            }
            if ((pressedKeys & 4) == 4) {
                GameUtil.drawFrame(g, 0 + 25, GameWorld.height - speedScale + scatter + 23 + 1, 212, 0, blinkFrame);
            }
            if ((pressedKeys & 8) == 8) {
                GameUtil.drawFrame(g, 0 + 25, GameWorld.height - speedScale + scatter + 47 + 1, 212, 0, blinkFrame);
            }
            if ((pressedKeys & 512) == 512) {
                GameUtil.drawFrame(g, 0 + 7, GameWorld.height - speedScale + scatter + 58 + 1, 212, 0, blinkFrame);
            }
            if ((pressedKeys & 16) == 16) {
                GameUtil.drawFrame(g, 0 + 16, GameWorld.height - speedScale + scatter - 7 - 17, 212, 0, blinkFrame);
            }
            if ((pressedKeys & 32) == 32) {
                GameUtil.drawFrame(g, GameWorld.width - GameUtil.data[28 * 100 + 69] + 87, GameWorld.height - speedScale + scatter + 23 + 1, 212, 0, blinkFrame);
            }
            if ((pressedKeys & 64) == 64) {
                GameUtil.drawFrame(g, GameWorld.width - GameUtil.data[28 * 100 + 69] + 68, GameWorld.height - speedScale + scatter + 61 + 1, 212, 0, blinkFrame);
            }
            if ((pressedKeys & 128) == 128) {
                GameUtil.drawFrame(g, GameWorld.width - GameUtil.data[28 * 100 + 69] + 45, GameWorld.height - speedScale + scatter + 40 + 1, 212, 0, blinkFrame);
            }
            if ((pressedKeys & 256) == 256) {
                GameUtil.drawFrame(g, GameWorld.width - GameUtil.data[28 * 100 + 69] + 68 + 20, GameWorld.height - speedScale + scatter + 49 + 1, 212, 0, blinkFrame);
            }

            // ping-pong through the marker animation frames
            if (GameWorld.frameCount % 5 == 0) {
                blinkFrame += blinkStep;
                if (blinkFrame == GameUtil.data[31 * 100 + 81]) {
                    blinkFrame--;
                    blinkStep = -1;
                }
                if (blinkFrame < 0) {
                    blinkFrame++;
                    blinkStep = 1;
                }
            }
        }
        GameWorld.player.paintShields(g);

        int indicatorFrame = 0;
        // The direction indicator aims from the pad centre, or from the player's screen position
        // while a touch is held.
        if (GameWorld.touchDpad || GameWorld.touchOnPlayer) {
            int centerX = GameWorld.width >> 1;
            int centerY = GameWorld.height - (GameUtil.data[32 * 100 + 0] - 15 >> 1);

            if (GameWorld.touchOnPlayer) {
                GameWorld.player.updateScreenPos();
                centerX = GameWorld.player.screenX;
                centerY = GameWorld.player.screenY;
            }

            int horizDist = Math.abs(centerX - GameWorld.touchX);
            int vertDist = Math.abs(centerY - GameWorld.touchY);

            // The larger axis wins; equal distances leave frame 0, the neutral arrow.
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

    public static final void setSlideDirection(int dir) {
        if (dir < 0) {
            slideState = -1;
        } else {
            slideState = 1;
        }
    }

    public static final void resetSlide() {
        final int expandedY = GameUtil.data[28 * 100 + 70] + GameUtil.data[32 * 100 + 15];
        slideOffset = expandedY;
        slideState = 0;
    }

    private static int pressedKeys;

    public static final void setKeyBit(int bit, boolean pressed) {
        if (pressed) {
            pressedKeys |= 1 << bit;
        } else {
            pressedKeys &= ~(1 << bit);
        }
    }

    public static final void clearKeys() {
        pressedKeys = 0;
    }

    public static boolean menuOpen;

    public static boolean menuPending;

    public static int menuTimer;

    public static boolean panelOpen;

    public static int panelItemCount;

    public static int panelOffset;

    public static int panelTargetOffset;

    public static long lastTouchTime;

    private static final int SPR_SLIDER = 214;

    private static final int SPR_BTN_RIVAL = 207;

    private static final int SPR_RPM_METER = 195;

    private static final int SPR_WEAPONS_ICONS = 196;


    private static final void drawPanelItem(Graphics graphics, int x, int y, int weaponId, boolean selected) {
        GameUtil.drawFrame(graphics, x, y, SPR_WEAPONS_ICONS, 0, 0);
        GameUtil.drawFrame(graphics, x, y, SPR_BTN_RIVAL, 0, weaponId);
        if (selected && GameWorld.player.weaponActive) {
            int frameId = GameWorld.player.slotIconSprite(weaponId);


            if (selectionBlink) {
                GameUtil.drawFrame(graphics, x, y, frameId, 0, 1);
            } else {
                GameUtil.drawFrame(graphics, x, y, frameId, 0, 0);
            }
        }
    }

    public static final boolean handlePointer(int x, int y, boolean released) {
        // The pad is a 100-pixel-wide box centred at the bottom, 70 pixels tall; its bounds must
        // match handleDrag.
        int padLeft = GameWorld.width - 100 >> 1;
        int padRight = GameWorld.width + 100 >> 1;
        int padTop = GameWorld.height - 70;
        int padBottom = GameWorld.height;
        int panelTouchTop = GameWorld.height - GameUtil.data[28 * 100 + 70];
        boolean inPad = x >= padLeft && x <= padRight && y > padTop && y < padBottom;

        // Cleared on every event and set again only when the touch falls through to the bottom.
        GameWorld.touchOnPlayer = false;

        if (inPad) {
            if (released) {

                GameWorld.player.startBurst();
                GameWorld.touchDpad = false;
            } else {


                GameWorld.touchDpad = true;

            }
            return true;
        }
        // Touches left or right of the pad in the panel strip act as soft keys on release only.
        if (x < padLeft && y > panelTouchTop) {
            if (released) {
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
        if (x > GameWorld.width - GameUtil.data[32 * 100 + 29] && y > GameWorld.height - GameUtil.data[28 * 100 + 70] - GameUtil.data[32 * 100 + 30]) {

            if (released) {
                GameUtil.canvas.keyPressed(48);
                return true;
            }

            return false;
        }
        if (GameWorld.player.hasWeapons()) {
            if (!panelOpen) {
                // While closed, a tap in the left column opens the panel sized to the owned weapon
                // count; presses just record the time.
                if (x < GameUtil.data[32 * 100 + 14] && y > panelTouchTop - GameUtil.data[32 * 100 + 15]) {

                    if (released) {
                        panelOpen = true;
                        panelItemCount = GameWorld.player.unlockCount();
                        panelTargetOffset = panelItemCount * GameUtil.data[32 * 100 + 15];
                    } else {
                        lastTouchTime = System.currentTimeMillis();
                    }
                    return false;
                }
            } else {
                // While open, the row just above the items closes the panel.
                int wBtnY = panelTouchTop - panelTargetOffset - GameUtil.data[32 * 100 + 15];
                int currentBtnY = panelTouchTop - panelTargetOffset;
                if (x < GameUtil.data[32 * 100 + 14] && y > wBtnY && y < currentBtnY) {
                    if (released) {
                        panelOpen = false;
                    } else {
                        lastTouchTime = System.currentTimeMillis();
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

                        panelOpen = false;
                    } else {
                        lastTouchTime = System.currentTimeMillis();


                    }
                    return false;
                }
            }
        }
        if (released) {

            GameWorld.player.startBurst();
        } else {
            GameWorld.touchOnPlayer = true;
        }

        return false;
    }

    public static final void handleDrag(int x, int y, int lastX, int lastY) {
        int padLeft = GameWorld.width - 100 >> 1;
        int padRight = GameWorld.width + 100 >> 1;
        int padTop = GameWorld.height - 70;
        int padBottom = GameWorld.height;
        boolean inPad = x >= padLeft && x <= padRight && y > padTop && y < padBottom;
        // A 22-pixel box at the pad centre, trimmed 23 pixels top and bottom, is the dead zone
        // where the pad does not activate.
        boolean outsideDeadzone = x < GameWorld.width - 22 >> 1 || x > GameWorld.width + 22 >> 1 || y <= padTop + 23 || y >= padBottom - 23;

        if (!GameWorld.touchOnPlayer) {
            GameWorld.touchDpad = inPad && outsideDeadzone;
        }
        if (!GameWorld.touchDpad) {
            GameWorld.touchOnPlayer = true;
        }
        // Moves over 40 pixels between samples count as swipes and end any pad or touch hold.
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

            // An upward swipe brakes only if a downward swipe came first; otherwise it arms
            // menuPending with an 800 timer. A downward swipe does the reverse, accelerating after
            // a pending upward one.
            if (y - lastY < 0) {
                if (menuOpen) {

                    GameWorld.player.loop();

                    GameWorld.touchDpad = false;
                    GameWorld.touchOnPlayer = false;
                    menuOpen = false;
                    menuPending = false;
                } else {
                    menuPending = true;
                    menuTimer = 800;
                }
                return;
            }
            if (menuPending) {

                GameWorld.player.ram();

                GameWorld.touchDpad = false;
                GameWorld.touchOnPlayer = false;
                menuOpen = false;
                menuPending = false;
            } else {
                menuTimer = 800;
                menuOpen = true;
            }

        }
    }

    public static final void drawPanel(Graphics graphics) {
        if (panelOpen && panelOffset < panelTargetOffset) {
            int diff = panelTargetOffset - panelOffset;
            // Panel eases by 40% of the remaining distance, at least 2 pixels, then clamps to the
            // target.
            panelOffset += Math.max(2, diff * 40 / 100);
            if (panelOffset > panelTargetOffset) {
                panelOffset = panelTargetOffset;
            }
        } else if (!panelOpen && panelOffset > 0) {
            panelOffset -= Math.max(2, panelOffset * 40 / 100);
            // Target is zeroed only once fully closed, so closing still draws rows from the old
            // target.
            if (panelOffset <= 0) {
                panelOffset = 0;
                panelTargetOffset = 0;
            }
        }

        int startY = GameWorld.height + slideOffset - GameUtil.data[28 * 100 + 70]
                      + panelTargetOffset - panelOffset;

        // Rows stack upward from startY; only unlocked slots take a row, each one row-height
        // higher.
        if (panelOpen || panelOffset > 0) {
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

        // Selection highlight toggles every tenth frame.
        if (GameWorld.frameCount % 10 == 0) {
            selectionBlink = !selectionBlink;
        }

        int selectedWeaponId = GameWorld.player.weaponIndex;

        // The selected weapon is always drawn on top of the stack, open or not.
        GameUtil.drawFrame(graphics, 0, startY, SPR_SLIDER, 0, 0);
        drawPanelItem(graphics, 14, startY - GameUtil.data[32 * 100 + 15] + 18, selectedWeaponId, true);

    }

    // The weapon slots in the order drawPanel stacks them bottom-up; weapon menus 43-48 follow it.
    public static final int[] SLOT_ORDER = {4, 3, 5, 0, 2, 1};

    // Walks SLOT_ORDER counting unlocked slots up to the given row (0 = lowest) and returns the
    // position of that slot in the order, or -1 if the row holds none.
    private static final int orderIndex(int row) {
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

    public static final void dispatchSelection(int y) {
        lastTouchTime = 0L;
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
            // With the panel closed the y position is ignored and the current weapon is used.
            selectedId = GameWorld.player.weaponIndex;
        }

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
