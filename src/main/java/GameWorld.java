/*
 * Runs a frame loop of at least 60 ms per frame: run() paces frames, calls tick() for input and
 * updateState() for simulation, repaints, then queues itself again with callSerially. Pointer and
 * key callbacks only record raw events in static fields and arrays. Once per frame, updateTouch
 * and updateKeys turn these into clicks, drags and per-action states, and tick routes them to the
 * open menu, the pause-screen code entry, the more-games panel or the player. Screen changes go
 * through setScreen, which wraps switchState so that painting and updating skip a state that is
 * only half entered. Level data is read from the resource stream into a depth-sorted sprite list,
 * a camera in world units (32 per pixel) follows the action, and the dialogue box, messages,
 * progress and score records are handled as well. Nearly all state is static and shared with
 * GameUtil, RaceHud, Level and Player.
 */
import java.io.DataInputStream;
import java.io.IOException;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameWorld extends Canvas implements Runnable {
   /**
    * Host MIDlet from the constructor; touches and key presses on an unsupported screen call its
    * destroyApp, and run() uses it to look up the Display for rescheduling.
    */
   public static GameUtil midlet;
   public static MoreGamesPanel moreGamesPanel = null;
   /**
    * While false, run() skips input, updates and timing checks but still repaints and reschedules
    * itself each frame.
    */
   public static boolean running = true;
   public static boolean paused = false;
   public static boolean menuWasOpen = false;
   public static Thread thread = null;
   /**
    * Milliseconds of input lockout, counted down by 60 per tick in states 11 and 14 to 16.
    * switchState sets 500 on entering 11, 15 and 16, so input resumes on the ninth tick (500 − 9 ×
    * 60 = −40).
    */
   public static int inputDelay = 0;
   public static boolean pauseRequested = false;
   /**
    * Accumulated pause-screen key code; each key shifts it four bits left and adds the key index,
    * checkCheat compares it after every key, and resume() clears it.
    */
   public static long cheatCode = 0L;
   public static int frameCount = 0;
   public static boolean gameStarted = false;
   public static int gameMode = 0;
   public static boolean loadSavedGame = false;
   public static int width = 0;
   public static int height = 0;
   public static int[] colors;
   public static Font[] fonts;
   public static int[] fontMetrics;
   /**
    * Start time of the current splash image or boot load; 0 (set by any key) or Integer.MIN_VALUE
    * (set by a tap) makes the splash advance on the next update.
    */
   public static long splashTime = 0L;
   /**
    * Stays −1 until the boot load reaches 100 %, then holds the moment one second later when state
    * 1 opens the main menu.
    */
   public static long loadDoneTime = -1L;
   public static Image splashImage = null;
   /**
    * Number of the next splash image file, written with a leading zero below 10; updateState sets
    * it to 0 when the boot load finishes.
    */
   public static int splashIndex = 1;
   /**
    * Frames left of the highlight flash after a cheat matched; paintPauseScreen counts it down and
    * draws the highlight on odd values.
    */
   public static int cheatFlash = 0;
   public static Loader loader;
   public long lastFrameTime = 0L;
   /**
    * Reset to 0 by taps and confirm presses while menuLocked is set; while locked, grid navigation
    * and confirmation in menu 15 are blocked.
    */
   public static int menuLockTimer = 0;
   public static boolean menuLocked = false;
   /**
    * Time of the previous frame's run(); a gap of more than 3000 ms pauses the game.
    */
   public static long lastRunTime = -1L;
   public static boolean blink = false;
   public static boolean wrongOrientation = false;
   public static boolean unsupportedScreen = false;
   /**
    * Wrapped lines of the orientation or unsupported-screen warning, built once on demand and
    * reused by paintWarning until relayout clears them on an unsupported screen.
    */
   public static Vector warningLines = null;
   public static int difficulty;
   /**
    * Current screen state, −1 before the first setScreen; while stateReady is false, paint and
    * updateState do nothing.
    */
   public static int state = -1;
   public static boolean stateReady = false;
   public static int touchState = 0;
   public static int touchX = 0;
   public static int touchY = 0;
   /**
    * The touch state seen by the previous updateTouch that was not consumed; a release after 2 is
    * treated as a tap, a release after 3 as the end of a drag.
    */
   private static int lastTouchState = 0;
   private static int touchStartX = 0;
   private static int touchStartY = 0;
   /**
    * Number of rows filled by addHitArea since the last clear.
    */
   public static int hitAreaCount = 0;
   public static int debugTaps = 0;
   /**
    * When set, reallocating hitAreas points activeHitAreas at the new array straight away.
    */
   public static boolean shareHitAreas = false;
   public static boolean touchDpad = false;
   public static boolean touchOnPlayer = false;
   /**
    * Rows of three ints, each holding two 16-bit halves: left and top, width and height, group and
    * item; unused rows hold −1 in slot 2.
    */
   public static int[][] hitAreas = null;
   public static int[][] activeHitAreas = null;
   // flags, double-tap state, then the key indices bound to each action
   public static final byte[][] actionKeys = new byte[][]{{6, 0, 0, 7}, {6, 0, 3, 13}, {6, 0, 1, 9}, {6, 0, 2, 11}, {2, 0, 4, 10}, {1, 0, 17}, {1, 0, 18, 12, 14}, {1, 0, 0, 7}, {1, 0, 3, 13}, {1, 0, 1, 9}, {1, 0, 2, 11}, {1, 0, 4, 10}, {1, 0, 17}, {1, 0, 18}, {1, 0, 5}, {1, 0, 8}, {1, 0, 6}, {1, 0, 15, 16}, {1, 0, 14}, {1, 0, 12}};
   public static int actionCount = actionKeys.length;
   /**
    * Per-action result of updateKeys: 0 none, 1 single press, 2 double press, 3 held.
    */
   public static byte[] actionStates = new byte[actionCount];
   /**
    * Per-key state indexed by the key numbers 0 to 19 that keyPressed assigns.
    */
   public static byte[] keyStates = new byte[20];
   /**
    * Set to 1 by keyReleased. updateKeys returns the key to idle only after it has computed the
    * action states, so a press and release within one frame still count as one press.
    */
   public static byte[] keyReleases = new byte[20];
   /**
    * Time of each key's last single press, used for the 250 ms double-press window; cleared to 0
    * when a double press is consumed.
    */
   public static long[] keyPressTimes = new long[20];
   public static Level level = null;
   public static Enemy enemy = null;
   public static Player player = null;
   /**
    * Level settings read from the header on the first load only; later loads reuse them.
    */
   public static int[] levelConfig = null;
   public static Vector sprites = null;
   /**
    * Sprites added during an update wait here until the next flushPendingSprites, so the sprite
    * list never grows while it is being iterated.
    */
   public static Vector pendingSprites = new Vector(50, 5);
   /**
    * When non-null, updateCamera eases toward this sprite instead of following the player.
    */
   public static Sprite cameraTarget;
   /**
    * Camera offsets from the previous frame; a change of sign means the camera passed its target,
    * and it then snaps onto it.
    */
   public static int lastCameraDx = 0;
   public static int lastCameraDy = 0;
   /**
    * Shake offsets added by the last updateCamera; the next call subtracts them first, so shake
    * never accumulates.
    */
   public static int shakeX = 0;
   public static int shakeY = 0;
   /**
    * Camera position in world units, 32 per screen pixel.
    */
   public static int cameraX;
   public static int cameraY;
   public static Vector boxLines = null;
   public static int boxX = 0;
   public static int boxY = 0;
   public static int boxWidth = 0;
   public static int boxHeight = 0;
   /**
    * Full pixel height of the wrapped box text; the box scrolls when this exceeds its visible
    * height.
    */
   public static int boxTextHeight = 0;
   public static int boxPortrait = 0;
   public static int boxSide = 0;
   public static int scrollThumbHeight = 0;
   /**
    * Kept with boxPortrait and boxSide so that relayout can rebuild the box for a new screen size.
    */
   public static int boxTextId = 0;
   /**
    * Milliseconds the portrait's mouth animates, 60 per character of the text, counted down by 60
    * per painted frame.
    */
   public static int talkTime = 0;
   public static int mouthTimer = 0;
   public static boolean mouthOpen = false;
   /**
    * Box scroll speed in pixels per frame, growing by one for each frame an up or down action is
    * held, limited to ±4.
    */
   public static int scrollSpeed = 0;
   public static boolean boxScrollable = false;
   public static boolean boxVisible = false;
   public static Vector messageLines = null;
   public static int messageSide = 0;
   public static int messageTextId = 0;
   /**
    * Milliseconds until the message hides, counted down by 60 per paint; zero or negative values
    * never expire.
    */
   public static int messageTimeout = -1;
   public static boolean messageVisible = false;
   /**
    * Best results per mode and difficulty, written to save slot 0 by saveScores.
    */
   public static int bestScoreEasy = 0;
   public static int bestStageEasy = 0;
   public static int bestScoreNormal = 0;
   public static int bestStageNormal = 0;
   public static int bestScoreHard = 0;
   public static int bestStageHard = 0;
   public static int bestSurvivalScore = 0;
   public static int bestSurvivalStage = 0;
   public static int bestBossRushScore = 0;
   public static int bonusUnlockA = 0;
   public static int bonusUnlockB = 0;
   public static boolean cutsceneActive = false;
   public static int tutorialState = 0;
   public static int tutorialStep = 0;
   public static int tutorialStage = 1;

   /**
    * The state is stored before switchState runs so its handlers see the new value, and stateReady
    * stays false meanwhile so paint and updateState skip a half-entered screen. switchState may
    * call setScreen again, as state 7 does with state 8; the inner call leaves state 8 in place
    * and the outer call then just sets stateReady true again.
    */
   public static final void setScreen(int screen) {
      stateReady = false;
      state = screen;
      switchState(screen);
      stateReady = true;
   }

   /**
    * Any touch on an unsupported screen exits the application; while the screen is in the wrong
    * orientation, touches are dropped.
    */
   public final void pointerPressed(int x, int y) {
      if (unsupportedScreen) {
         midlet.destroyApp(false);
      } else if (!wrongOrientation) {
         queueTouch(x, y, 2);
      }
   }

   public final void pointerReleased(int x, int y) {
      if (unsupportedScreen) {
         midlet.destroyApp(false);
      } else if (!wrongOrientation) {
         queueTouch(x, y, 1);
      }
   }

   public final void pointerDragged(int x, int y) {
      if (unsupportedScreen) {
         midlet.destroyApp(false);
      } else if (!wrongOrientation) {
         queueTouch(x, y, 3);
      }
   }

   // action: 1 released, 2 pressed, 3 dragged
   public static final void queueTouch(int x, int y, int event) {
      // Pointer callbacks only record the latest event. updateTouch consumes it once per frame, so
      // several events between two frames collapse into the last one. A drag becomes state 3 only
      // after the summed x and y distance from the press point exceeds 5 px. For example, a press
      // at (100,100) moved to (104,103) gives 4 + 3 = 7, which counts as a drag.
      switch(event) {
      // Releasing also cancels any long-press timing that RaceHud started.
      case 1:
         RaceHud.holdStartTime = 0L;
         touchState = 1;
         touchX = x;
         touchY = y;
         return;
      // A press records its point as the start point for the drag threshold and for drag deltas.
      case 2:
         touchState = 2;
         touchStartX = x;
         touchX = x;
         touchStartY = y;
         touchY = y;
         return;
      case 3:
         // Once a drag has begun, every move just updates the position; moves within the threshold
         // leave the press state untouched.
         if (touchState == 3) {
            touchX = x;
            touchY = y;
            return;
         } else if (Math.abs(touchStartX - x) + Math.abs(touchStartY - y) > 5) {
            touchState = 3;
            touchX = x;
            touchY = y;
         }
         break;
      default:
      }
   }

   /**
    * Turns the latest pointer event into clicks, drags and steering once per frame. A quick tap
    * takes two frames: the press (state 2 after 0) calls handleClick with released false, and, if
    * that was not consumed, the release (state 1 after 2) calls it again with released true. A
    * consumed result resets both states to 0, so the rest of the gesture is ignored until a fresh
    * press.
    */
   public final void updateTouch() {
      boolean consumed = false;
      // Both RaceHud timers count in milliseconds, one 60 ms frame per call; once swipeTimer runs
      // out, both swipe flags are cleared.
      if (RaceHud.swipeTimer > 0) {
         RaceHud.swipeTimer -= 60;
         if (RaceHud.swipeTimer <= 0) {
            RaceHud.swipedDown = false;
            RaceHud.swipedUp = false;
         }
      }

      // A touch held for more than one second dispatches a selection at the current y and is
      // marked consumed, so the later release does not also act as a tap.
      if (RaceHud.holdStartTime > 0L && System.currentTimeMillis() - RaceHud.holdStartTime > 1000L) {
         RaceHud.dispatchSelection(touchY);
         RaceHud.holdStartTime = 0L;
         consumed = true;
      }

      switch(touchState) {
      // No pending event counts as consumed, which keeps both states at 0.
      case 0:
         consumed = true;
         break;
      case 1:
         if (lastTouchState == 2) {
            consumed = this.handleClick(touchX, touchY, true);
         } else if (lastTouchState == 3) {
            consumed = true;
         }

         // A release always clears the steering flags and the pending state, whatever the previous
         // state was.
         touchDpad = false;
         touchOnPlayer = false;
         touchState = 0;
         break;
      case 2:
         // Only the first frame of a press is reported; while lastTouchState stays 2, the held
         // press is not sent again.
         if (lastTouchState == 0) {
            consumed = this.handleClick(touchX, touchY, false);
         }
         break;
      case 3:
         // The start point moves to the current point after each unconsumed frame, so the drag
         // handler receives the movement since the previous frame, not since the press.
         consumed = this.handleDrag(touchX, touchY, touchStartX, touchStartY);
         break;
      default:
      }

      if (consumed) {
         touchState = 0;
         lastTouchState = 0;
      } else {
         // Keeps this frame's state for the next call and makes the current point the base for the
         // next drag delta.
         lastTouchState = touchState;
         touchStartX = touchX;
         touchStartY = touchY;
      }

      // In the racing states, a held touch steers the player when touchDpad or touchOnPlayer is
      // set. Steering uses the axis with the larger distance from a centre point, and moves only
      // if the touch lies outside a box on that axis.
      switch(state) {
      case 11:
      case 13: {
         if (!touchDpad && !touchOnPlayer || touchState != 2 && touchState != 3) {
            break;
         }

         // Default pad: a 22 px wide strip at the screen centre inside the bottom 70 px, trimmed
         // by 23 px at top and bottom. For a 240 × 320 screen, left is 109, right 131, top 273,
         // bottom 297 and the centre y 285.
         int padTop = height - 70;
         int padBottom = height;
         int left = width - 22 >> 1;
         int right = width + 22 >> 1;
         int top = padTop + 23;
         int bottom = padBottom - 23;
         int dx = Math.abs((width >> 1) - touchX);
         int dy = Math.abs((top + bottom >> 1) - touchY);
         // With touchOnPlayer, the centre and the box come from the player's on-screen position
         // and size instead.
         if (touchOnPlayer) {
            player.updateScreenPos();
            dx = Math.abs(player.screenX - touchX);
            dy = Math.abs(player.screenY - touchY);
            // World units are 32 per pixel, so width * 32 >> 10 converts to pixels. For
            // example, 1280 units is 40 px, giving a half width of 20.
            int halfWidth = player.width * 32 >> 10 >> 1;
            int halfHeight = player.height * 32 >> 10 >> 1;
            left = player.screenX - halfWidth;
            right = player.screenX + halfWidth;
            top = player.screenY - halfHeight;
            bottom = player.screenY + halfHeight;
         }

         // Ties go to the horizontal axis. A touch 30 px left of and 10 px above the centre gives
         // dx 30 ≥ dy 10, so only left or right can be chosen, and a touch inside the box on that
         // axis does nothing.
         if (dx >= dy) {
            if (touchX < left) {
               player.moveLeft();
               return;
            }

            if (touchX > right) {
               player.moveRight();
               return;
            }
            break;
         }

         if (touchY < top) {
            player.moveUp();
            return;
         }

         if (touchY > bottom) {
            player.moveDown();
         }
         break;
      }
      default:
      }
   }

   /**
    * On the pause screen a tap resumes on release, and on the splash screen a tap skips to the
    * next image on release; both return false. Every other tap goes through handleHit.
    */
   public final boolean handleClick(int x, int y, boolean released) {
      boolean consumed = false;
      if (paused) {
         if (released) {
            resume();
         }
      } else if (state == 2) {
         if (released) {
            // Integer.MIN_VALUE makes the 3000 ms wait in updateState count as already expired, so
            // the next image loads on the next update.
            splashTime = Integer.MIN_VALUE;
         }
      } else {
         consumed = this.handleHit(x, y, released);
      }

      return consumed;
   }

   public final boolean handleDrag(int x, int y, int oldX, int oldY) {
      return this.handleScroll(x, y, oldX, oldY);
   }

   /**
    * Maps a tap to the soft keys, menu items or the box. Returning true marks the touch consumed.
    * A press in a soft-key zone returns false so the same touch is handled again on release, and
    * only the release sends the key.
    */
   public final boolean handleHit(int x, int y, boolean released) {
      if (GameUtil.menuOpen) {
         // The soft-key zones are rectangles in the bottom-left and bottom-right corners, sized
         // from two GameUtil.data values plus 20 px and 10 px. A release in the left one sends key
         // code −6 and in the right one −7, the same codes as the hardware soft keys.
         int buttonWidth = GameUtil.data[3349] + 20;
         int buttonHeight = GameUtil.data[3350] + 10;
         int rightX = width - buttonWidth;
         if (x > 0 && x < buttonWidth && y > height - buttonHeight && y < height) {
            if (released) {
               this.keyPressed(-6);
               return true;
            }

            return false;
         }

         if (x > rightX && x < rightX + buttonWidth && y > height - buttonHeight && y < height) {
            if (released) {
               this.keyPressed(-7);
               return true;
            }

            return false;
         }

         int area;
         // Menu taps are never marked consumed, so a press selects the item and the following
         // release, with released true, reaches the same area again.
         if ((area = findHitArea(x, y)) >= 0) {
            short group;
            // The low half of slot 2 is the group id and the high half is the item. Group 0
            // selects on press and activates on release. Group 7 activates only on a second click
            // on the item that is already selected, and while menuLocked it just resets
            // menuLockTimer.
            if ((group = (short)(activeHitAreas[area][2] & 0xffff)) == 0) {
               GameUtil.selectedItem = (short)((activeHitAreas[area][2] & ~0xffff) >> 16);
               if (released) {
                  this.keyPressed(-5);
               }
            } else if (group == 7 && released) {
               if (!menuLocked) {
                  short item;
                  if ((item = (short)((activeHitAreas[area][2] & ~0xffff) >> 16)) == GameUtil.selectedItem) {
                     this.keyPressed(-5);
                  } else {
                     GameUtil.selectedItem = item;
                  }
               } else {
                  menuLockTimer = 0;
               }
            }
         }

         // ten taps in the top-left corner open the hidden menu
         if (released && x <= 20 && y <= 20) {
            // The tap counter is reset only after it reaches ten.
            ++debugTaps;
            if (debugTaps >= 10) {
               // Three entries are pushed in this order, current menu, selected item and scroll
               // position, before menu 52 is opened.
               GameUtil.menuStack.push(new Integer(GameUtil.currentMenu));
               GameUtil.menuStack.push(new Integer(GameUtil.selectedItem));
               GameUtil.menuStack.push(new Integer(GameUtil.scrollY));
               GameUtil.goTo(52);
               debugTaps = 0;
            }

            return false;
         }
      } else {
         // Outside menus, state 11 passes the tap to RaceHud and then checks the soft keys and the
         // box. States 12 and 14 to 16 skip RaceHud. State 13 lets RaceHud handle the tap alone
         // and never consumes it.
         switch(state) {
         case 11:
            RaceHud.handlePointer(x, y, released);
            break;
         case 12:
         case 14:
         case 15:
         case 16:
            break;
         case 13:
            RaceHud.handlePointer(x, y, released);
            return false;
         default:
            return false;
         }

         int buttonWidth = GameUtil.data[3349] + 20;
         int buttonHeight = GameUtil.data[3350] + 10;
         int rightX = width - buttonWidth;
         if (x > 0 && x < buttonWidth && y > height - buttonHeight && y < height) {
            if (released) {
               this.keyPressed(-6);
               return true;
            }

            return false;
         }

         if (x > rightX && x < rightX + buttonWidth && y > height - buttonHeight && y < height) {
            if (released) {
               this.keyPressed(-7);
               return true;
            }

            return false;
         }

         // A release inside the visible dialogue box acts like the left soft key.
         if (boxVisible && released && x >= boxX && x <= boxX + boxWidth && y >= boxY && y <= boxY + boxHeight) {
            this.keyPressed(-6);
            return true;
         }
      }

      return false;
   }

   /**
    * In a menu, drags scroll it; in play they scroll the dialogue box and feed RaceHud. It returns
    * false in every case, so a drag never ends a gesture early.
    */
   public final boolean handleScroll(int x, int y, int oldX, int oldY) {
      if (GameUtil.menuOpen) {
         // The clamp keeps scrollY between viewTop (top of the content) and −maxScroll. For
         // contentHeight 500, viewHeight 300 and viewTop 20, maxScroll is 180, so scrollY stays
         // within −180..20.
         if (GameUtil.contentHeight > GameUtil.viewHeight) {
            GameUtil.scrollY -= oldY - y;
            int maxScroll = GameUtil.contentHeight - GameUtil.viewHeight - GameUtil.viewTop;
            if (GameUtil.scrollY > GameUtil.viewTop) {
               GameUtil.scrollY = GameUtil.viewTop;
            } else if (-GameUtil.scrollY > maxScroll) {
               GameUtil.scrollY = -maxScroll;
            }

            // After scrolling, the selection is kept on screen: if the selected item's row has
            // moved above the view, the next item is selected, and if it reaches below the view,
            // the previous one is, one step per drag frame.
            if (GameUtil.selectedItem >= 0 && GameUtil.selectedItem < hitAreas.length) {
               for(int itemId = hitAreas.length - 1; itemId >= 0; --itemId) {
                  if ((short)((hitAreas[itemId][2] & ~0xffff) >> 16) == GameUtil.selectedItem) {
                     short itemTop = (short)((hitAreas[itemId][0] & ~0xffff) >> 16);
                     short itemHeight = (short)((hitAreas[itemId][1] & ~0xffff) >> 16);
                     if (itemTop + (GameUtil.scrollY - GameUtil.viewTop) < GameUtil.viewTop) {
                        GameUtil.selectNext();
                     }

                     if (itemTop + itemHeight + (GameUtil.scrollY - GameUtil.viewTop) > GameUtil.viewTop + GameUtil.viewHeight) {
                        GameUtil.selectPrevious();
                     }
                     break;
                  }
               }
            }
         }

         // These menus get the drag delta here with no clamp, on top of the clamped move above
         // when their content is taller than the view.
         switch(GameUtil.currentMenu) {
         case 9:
         case 14:
         case 16:
         case 17:
            GameUtil.scrollY -= oldY - y;
            break;
         default:
         }

         return false;
      }

      switch(state) {
      // State 11 feeds RaceHud and then falls through, so it also scrolls the box like the other
      // dialogue states.
      case 11:
         RaceHud.handleDrag(x, y, oldX, oldY);
      case 12:
      case 14:
      case 15:
      case 16:
         if (boxVisible && x >= boxX && x <= boxX + boxWidth && y >= boxY && y <= boxY + boxHeight) {
            // The box offset runs from 0 (text top) down to −(boxTextHeight − boxHeight + 18),
            // where 18 is the box's top and bottom padding. With 150 px of text in a 100 px box,
            // the lower limit is −68.
            GameUtil.scrollOffsets[17] += y - oldY;
            if (GameUtil.scrollOffsets[17] > 0) {
               GameUtil.scrollOffsets[17] = 0;
            } else if (GameUtil.scrollOffsets[17] < -(boxTextHeight - boxHeight + 18)) {
               GameUtil.scrollOffsets[17] = (short)(-(boxTextHeight - boxHeight + 18));
            }
         }
         break;
      case 13:
         RaceHud.handleDrag(x, y, oldX, oldY);
         break;
      default:
      }

      return false;
   }

   /**
    * Reallocates the table only when the requested row count changes, then clears it, so a menu
    * rebuilt with the same size reuses the arrays.
    */
   public static final void initHitAreas(int size) {
      if (hitAreas == null || hitAreas.length != size) {
         hitAreas = new int[size][3];
         if (shareHitAreas) {
            activeHitAreas = hitAreas;
         }
      }

      clearHitAreas();
   }

   /**
    * Writing −1 into slot 2 gives each row group −1, which findHitArea skips; activeHitAreas is
    * pointed back at hitAreas.
    */
   public static final void clearHitAreas() {
      if (hitAreas != null) {
         for(int i = hitAreas.length - 1; i >= 0; --i) {
            hitAreas[i][2] = -1;
         }
      }

      hitAreaCount = 0;
      activeHitAreas = hitAreas;
   }

   // each entry packs two shorts per int: low half first value, high half second value
   public static final boolean addHitArea(int left, int top, int width, int height, int groupId, int itemId) {
      // Returns false when the table is missing or full. Each value is cut to 16 bits; for
      // example, left 10 and top 200 pack as 0x00C8000A.
      if (hitAreas != null && hitAreas.length > hitAreaCount) {
         hitAreas[hitAreaCount][0] = (short)left & 0xffff | (short)top << 16 & ~0xffff;
         hitAreas[hitAreaCount][1] = (short)width & 0xffff | (short)height << 16 & ~0xffff;
         hitAreas[hitAreaCount][2] = (short)groupId & 0xffff | (short)itemId << 16 & ~0xffff;
         ++hitAreaCount;
         return true;
      } else {
         return false;
      }
   }

   /**
    * Rows are tested from last to first, so an area added later wins where areas overlap. Group 0
    * rows belong to scrolled menu content, so their top moves with the scroll offset, while other
    * groups stay fixed on screen. Returns −1 when nothing matches.
    */
   public static final int findHitArea(int x, int y) {
      int index = activeHitAreas.length;

      while(--index >= 0) {
         if ((short)(activeHitAreas[index][2] & 0xffff) >= 0) {
            short left = (short)(activeHitAreas[index][0] & 0xffff);
            int top = (short)((activeHitAreas[index][0] & ~0xffff) >> 16);
            short areaWidth = (short)(activeHitAreas[index][1] & 0xffff);
            short areaHeight = (short)((activeHitAreas[index][1] & ~0xffff) >> 16);
            if ((short)(activeHitAreas[index][2] & 0xffff) == 0) {
               // For viewTop 20 and scrollY −80 the offset is 100, so an item stored at y 300 is
               // tested at y 200.
               top -= getScrollOffset();
            }

            if (x >= left && x <= left + areaWidth && y >= top && y <= top + areaHeight) {
               return index;
            }
         }
      }

      return -1;
   }

   /**
    * Distance in pixels that the menu content is scrolled past its top position; 0 when no menu is
    * open.
    */
   public static final int getScrollOffset() {
      return GameUtil.menuOpen ? (GameUtil.scrollY - GameUtil.viewTop) * -1 : 0;
   }

   /**
    * Maps device key codes to key indices 0 to 19: the negative codes −1 to −7 and the characters
    * '#', '*' and '0' to '9' (codes 35, 42 and 48 to 57). For example, code −1 becomes key 0,
    * which actions 0 and 7 listen to, and −6 becomes key 18, which feeds actions 6 and 13.
    */
   public final void keyPressed(int keyCode) {
      if (!wrongOrientation) {
         if (unsupportedScreen) {
            midlet.destroyApp(false);
         } else {
            int key = -1;
            switch(keyCode) {
            case -7:
               key = 17;
               break;
            case -6:
               key = 18;
               break;
            case -5:
               key = 4;
               break;
            case -4:
               key = 2;
               break;
            case -3:
               key = 1;
               break;
            case -2:
               key = 3;
               break;
            case -1:
               key = 0;
               break;
            case 35:
               key = 15;
               break;
            case 42:
               key = 16;
               break;
            case 48:
               key = 5;
               break;
            case 49:
               key = 6;
               break;
            case 50:
               key = 7;
               break;
            case 51:
               key = 8;
               break;
            case 52:
               key = 9;
               break;
            case 53:
               key = 10;
               break;
            case 54:
               key = 11;
               break;
            case 55:
               key = 12;
               break;
            case 56:
               key = 13;
               break;
            case 57:
               key = 14;
            }

            // Keys are ignored while a loader runs; in states 1 and 2 any key only zeroes
            // splashTime.
            if (key >= 0 && loader == null) {
               if (state != 2 && state != 1) {
                  long time;
                  // A second press within 250 ms of a recorded press becomes state 3 without
                  // storing a new time; updateKeys then clears the stored time, so a third quick
                  // press starts a new single press. Presses at 0 and 200 ms give a double press,
                  // while presses at 0 and 300 ms give two single presses.
                  if ((time = System.currentTimeMillis()) - keyPressTimes[key] <= 250L) {
                     keyStates[key] = 3;
                  } else {
                     keyStates[key] = 2;
                     keyPressTimes[key] = time;
                  }

                  // A new press cancels any release still waiting for updateKeys.
                  keyReleases[key] = 0;
               } else {
                  splashTime = 0L;
               }
            }
         }
      }
   }

   /**
    * Auto-repeat events are ignored; a held key shows up as state 4 instead.
    */
   public final void keyRepeated(int keyCode) {
   }

   /**
    * Uses the same code-to-index mapping as keyPressed but only flags the release; updateKeys
    * makes the key idle after the frame's actions are computed.
    */
   public final void keyReleased(int keyCode) {
      if (!wrongOrientation) {
         if (unsupportedScreen) {
            midlet.destroyApp(false);
         } else {
            switch(keyCode) {
            case -7:
               keyReleases[17] = 1;
               return;
            case -6:
               keyReleases[18] = 1;
               return;
            case -5:
               keyReleases[4] = 1;
               return;
            case -4:
               keyReleases[2] = 1;
               return;
            case -3:
               keyReleases[1] = 1;
               return;
            case -2:
               keyReleases[3] = 1;
               return;
            case -1:
               keyReleases[0] = 1;
               return;
            case 35:
               keyReleases[15] = 1;
               return;
            case 42:
               keyReleases[16] = 1;
               return;
            case 48:
               keyReleases[5] = 1;
               return;
            case 49:
               keyReleases[6] = 1;
               return;
            case 50:
               keyReleases[7] = 1;
               return;
            case 51:
               keyReleases[8] = 1;
               return;
            case 52:
               keyReleases[9] = 1;
               return;
            case 53:
               keyReleases[10] = 1;
               return;
            case 54:
               keyReleases[11] = 1;
               return;
            case 55:
               keyReleases[12] = 1;
               return;
            case 56:
               keyReleases[13] = 1;
               return;
            case 57:
               keyReleases[14] = 1;
            default:
            }
         }
      }
   }

   /**
    * Sets every key idle and drops pending releases; press times are kept, so a press right after
    * a reset can still complete a double press.
    */
   public static final void resetKeys() {
      for(int i = 0; i < 20; ++i) {
         keyStates[i] = 1;
         keyReleases[i] = 0;
      }

   }

   // key states: 1 idle, 2 pressed, 3 pressed twice quickly, 4 held
   public static final void updateKeys() {
      // Each action combines all the keys bound to it: a double press outranks a single press,
      // which outranks held, which outranks a delayed press. Byte 1 of each binding is runtime
      // state that this method writes into the shared table.
      for(int action = 0; action < actionCount; ++action) {
         byte[] binding = actionKeys[action];
         boolean held = false;
         boolean pressed = false;
         boolean doublePressed = false;
         boolean delayedPress = false;
         long now = System.currentTimeMillis();

         for(int k = 2; k < binding.length; ++k) {
            byte key = binding[k];
            // flag 8 holds back a single press until no second press can follow
            if ((binding[0] & 8) == 8) {
               // Within 250 ms of a press and with no second press yet, bit 0 of byte 1 marks a
               // pending press and the action reports nothing new. Once the window passes, the
               // pending press is reported as a single press, and a double press in time clears
               // it.
               if (now - keyPressTimes[binding[k]] < 250L) {
                  if (keyStates[key] != 3) {
                     binding[1] |= 1;
                     delayedPress = false;
                     pressed = false;
                     held = false;
                     break;
                  }
               } else if ((binding[1] & 1) == 1) {
                  delayedPress = true;
               }
            }

            if (keyStates[key] == 3) {
               keyPressTimes[binding[k]] = 0L;
               doublePressed = true;
            } else if (keyStates[key] == 2) {
               pressed = true;
            } else if (keyStates[key] == 4) {
               held = true;
            }
         }

         // When none of the cases applies and a press is still pending, the previous action state
         // is left unchanged.
         if (doublePressed) {
            actionStates[action] = 2;
            binding[1] = 0;
         } else if (pressed) {
            actionStates[action] = 1;
         } else if (held) {
            actionStates[action] = 3;
         } else if (delayedPress) {
            actionStates[action] = 1;
            binding[1] = 0;
         } else if ((binding[1] & 1) == 0) {
            actionStates[action] = 0;
         }
      }

      // Pressed and double-pressed keys age to held, so a press counts as such for one frame only;
      // keys whose release was flagged (1, or 5) then return to idle.
      for(int i = 0; i < 20; ++i) {
         if (keyStates[i] == 2 || keyStates[i] == 3) {
            keyStates[i] = 4;
         }

         if (keyReleases[i] == 1 || keyReleases[i] == 5) {
            keyStates[i] = 1;
            keyReleases[i] = 0;
         }
      }

   }

   /**
    * Single presses always trigger. Double presses trigger only with flag 4 or 8 in byte 0, and
    * held keys only with flag 2. The four movement actions carry 6, so they fire on press, on
    * double press and on every held frame; action 4 carries 2; the rest carry 1 and fire only on
    * the single-press frame. A negative action never triggers.
    */
   public static final boolean isActionTriggered(int action) {
      boolean triggered = false;
      if (action >= 0) {
         byte[] binding = actionKeys[action];
         if (!(triggered = actionStates[action] == 1) && actionStates[action] == 2) {
            triggered = (binding[0] & 4) == 4 || (binding[0] & 8) == 8;
         }

         if (!triggered && actionStates[action] == 3) {
            triggered = (binding[0] & 2) == 2;
         }
      }

      return triggered;
   }

   /**
    * Raw state: 0 none, 1 single press, 2 double press, 3 held.
    */
   public static final int getActionState(int action) {
      return actionStates[action];
   }

   public static final void clearActionStates() {
      int count = actionStates.length;

      for(int i = 0; i < count; ++i) {
         actionStates[i] = 0;
      }

   }

   /**
    * Touch is read first, so soft-key presses sent by taps are part of this frame's key update.
    * Action 14 (key '0') toggles pause in any state. Input then goes to the open menu, the
    * pause-screen code entry, the more-games panel or the player, in that order of priority.
    */
   public final void tick() {
      this.updateTouch();
      updateKeys();
      if (isActionTriggered(14)) {
         if (paused) {
            resume();
         } else {
            pause();
         }
      }

      if (GameUtil.menuOpen) {
         // Menus opened with closeOnBack close on '#' or '*' (action 17), or on the right soft key
         // when no menu is stacked.
         if (GameUtil.closeOnBack && (isActionTriggered(17) || isActionTriggered(12) && GameUtil.menuStack.size() == 0)) {
            GameUtil.closeOnBack = false;
            GameUtil.menuOpen = false;
         }

         // Menu 15 is a grid: up, down, left and right (direction keys or '2', '8', '4', '6') move
         // the cursor. Fire or the left soft key confirms unless menuLocked is set, in which case
         // they only reset menuLockTimer.
         if (GameUtil.currentMenu == 15) {
            if (!menuLocked) {
               if (isActionTriggered(8)) {
                  GameUtil.gridDown();
               }

               if (isActionTriggered(7)) {
                  GameUtil.gridUp();
               }

               if (isActionTriggered(9)) {
                  GameUtil.gridLeft();
               }

               if (isActionTriggered(10)) {
                  GameUtil.gridRight();
               }
            }

            if (isActionTriggered(11) || isActionTriggered(13)) {
               if (!menuLocked) {
                  GameUtil.confirmItem();
                  return;
               }

               menuLockTimer = 0;
               return;
            }
         } else if (GameUtil.currentMenu != 9 && GameUtil.currentMenu != 14 && GameUtil.currentMenu != 16 && GameUtil.currentMenu != 17) {
            // List menus: up and down move the selection, the left soft key opens leftSoftTarget
            // when set or else activates the item, fire activates it, and the right soft key opens
            // rightSoftTarget or goes back and ends this frame's input.
            if (isActionTriggered(8)) {
               GameUtil.selectNext();
            }

            if (isActionTriggered(7)) {
               GameUtil.selectPrevious();
            }

            if (isActionTriggered(13)) {
               if (GameUtil.leftSoftTarget >= 0) {
                  GameUtil.openMenu(GameUtil.leftSoftTarget);
               } else {
                  GameUtil.activateItem();
               }
            }

            if (isActionTriggered(11)) {
               GameUtil.activateItem();
            }

            if (isActionTriggered(12)) {
               if (GameUtil.rightSoftTarget >= 0) {
                  GameUtil.openMenu(GameUtil.rightSoftTarget);
                  return;
               }

               GameUtil.menuBack();
               return;
            }
         } else {
            // Menus 9, 14, 16 and 17 scroll by 40 px per up or down trigger instead of moving a
            // selection.
            if (isActionTriggered(8)) {
               GameUtil.scrollY -= 40;
            }

            if (isActionTriggered(7)) {
               GameUtil.scrollY += 40;
            }

            if (isActionTriggered(13)) {
               if (GameUtil.leftSoftTarget >= 0) {
                  GameUtil.openMenu(GameUtil.leftSoftTarget);
               } else {
                  GameUtil.activateItem();
               }
            }

            if (isActionTriggered(11)) {
               GameUtil.activateItem();
            }

            if (isActionTriggered(12)) {
               if (GameUtil.rightSoftTarget >= 0) {
                  GameUtil.openMenu(GameUtil.rightSoftTarget);
                  return;
               }

               GameUtil.menuBack();
               return;
            }
         }
      } else {
         if (paused) {
            // keys typed on the pause screen build up a cheat code, four bits per key
            for(int i = 0; i < 20; ++i) {
               // By now updateKeys has already aged this frame's presses to state 4; each one is
               // consumed at once and made idle, so it adds exactly one digit.
               if (keyStates[i] == 4) {
                  keyStates[i] = 1;
                  keyReleases[i] = 0;
                  cheatCode = (cheatCode << 4) + (long)i;
                  if (checkCheat()) {
                     cheatCode = 0L;
                     cheatFlash = 10;
                  }
               }
            }

            return;
         }

         // The more-games screen takes all remaining input.
         if (state == 5 && moreGamesPanel != null) {
            moreGamesPanel.handleInput();
            return;
         }

         switch(state) {
         case 11:
            // Play input waits until inputDelay runs out. An open box is closed by action 6 (left
            // soft key, '7' or '9') or else scrolled. Closing it through hideBox clears every
            // action state, so the checks below see no input in that frame.
            inputDelay -= 60;
            if (inputDelay <= 0) {
               if (boxVisible) {
                  if (isActionTriggered(6)) {
                     hideBox();
                  } else {
                     scrollBox();
                  }
               }

               // The right soft key finishes the level, or returns to menu 4 with an empty menu
               // stack when the level is already finished.
               if (isActionTriggered(5)) {
                  if (level.isFinished()) {
                     GameUtil.menuStack.removeAllElements();
                     GameUtil.goTo(4);
                     GameUtil.menuOpen = true;
                  } else {
                     level.finish();
                  }
               }

               if (isActionTriggered(6)) {
                  player.queueFire();
               }

               if (isActionTriggered(4)) {
                  player.startBurst();
               }

               // Direction actions also trigger on double presses, which turn moves into dash, ram
               // and loop.
               if (isActionTriggered(2)) {
                  if (getActionState(2) == 2) {
                     player.dashLeft();
                  } else {
                     player.moveLeft();
                  }
               }

               if (isActionTriggered(3)) {
                  if (getActionState(3) == 2) {
                     player.dashRight();
                  } else {
                     player.moveRight();
                  }
               }

               if (isActionTriggered(0)) {
                  if (getActionState(0) == 2) {
                     player.ram();
                  } else {
                     player.moveUp();
                  }
               }

               // Down returns straight after moving, which ends this frame's input.
               if (isActionTriggered(1)) {
                  if (getActionState(1) == 2) {
                     player.loop();
                     return;
                  }

                  player.moveDown();
                  return;
               }
            }
            break;
         case 13:
            // In state 13, '#' or '*' opens menu 42 with closeOnBack set, so the same keys close
            // it again; this works only when the player has weapons.
            if (isActionTriggered(17) && player.hasWeapons()) {
               GameUtil.closeOnBack = true;
               GameUtil.menuStack.removeAllElements();
               GameUtil.goTo(42);
               GameUtil.menuOpen = true;
            }

            if (isActionTriggered(5)) {
               GameUtil.menuStack.removeAllElements();
               GameUtil.goTo(4);
               GameUtil.menuOpen = true;
               return;
            }

            // While a box is shown, play input is blocked and only scrolling and closing the box
            // work.
            if (boxVisible) {
               scrollBox();
               return;
            }

            if (isActionTriggered(6)) {
               player.queueFire();
            }

            if (isActionTriggered(4)) {
               player.startBurst();
            }

            if (isActionTriggered(2)) {
               if (getActionState(2) == 2) {
                  player.dashLeft();
               } else {
                  player.moveLeft();
               }
            }

            if (isActionTriggered(3)) {
               if (getActionState(3) == 2) {
                  player.dashRight();
               } else {
                  player.moveRight();
               }
            }

            if (isActionTriggered(0)) {
               if (getActionState(0) == 2) {
                  player.ram();
               } else {
                  player.moveUp();
               }
            }

            if (isActionTriggered(1)) {
               if (getActionState(1) == 2) {
                  player.loop();
               } else {
                  player.moveDown();
               }
            }

            // '3' and '1' cycle through the weapons.
            if (isActionTriggered(15)) {
               player.nextWeapon();
            }

            if (isActionTriggered(16)) {
               player.prevWeapon();
            }
            break;
         case 14:
         case 15:
         case 16:
            // Result and dialogue states handle the box only once inputDelay has run out.
            inputDelay -= 60;
            if (inputDelay <= 0 && boxVisible) {
               if (isActionTriggered(6)) {
                  hideBox();
                  return;
               }

               scrollBox();
               return;
            }
            break;
         default:
         }
      }

   }

   public static final void loadLevel(int levelId) {
      DataInputStream dis = null;

      try {
         // Sections of resource "d" are read one after another, each loader taking its own part.
         // The calls must keep the file's order. Loader.progress is the percent shown by the
         // loading screen, and yield lets it repaint.
         TileAnimation.load(dis = new DataInputStream(GameUtil.instance.getClass().getResourceAsStream("d")));
         Effect.loadData(dis);
         Loader.progress = 10;
         Thread.yield();
         MapObject.loadData(dis);
         Actor.loadSpriteData(dis);
         ScriptRunner.loadScripts(dis);
         readHeader(dis);
         readLevel(dis, levelId);
         Loader.progress = 20;
         Thread.yield();
         // Mode 3 loads every enemy and starts with the first one. Other modes read one enemy when
         // the level has a boss type, and otherwise skip the enemy section by its leading length.
         if (gameMode == 3) {
            Enemy.loadAll(dis);
            enemy = Enemy.enemies[0];
         } else if (level.bossType >= 0) {
            enemy = new Enemy(dis, level.bossType);
         } else {
            enemy = null;
            dis.skipBytes(dis.readShort());
         }

         Loader.progress = 25;
         Thread.yield();
         Loader.progress = 35;
         Thread.yield();
      } catch (Exception e) {
         // Load errors are only printed and the method returns normally, leaving in place whatever
         // was read before the failure.
         e.printStackTrace();
      } finally {
         try {
            dis.close();
         } catch (Exception e) {
            e.printStackTrace();
         }

      }

   }

   /**
    * Skips one short, then walks a count of length-prefixed level records, parsing only record
    * levelId. Level.create must consume exactly that record's bytes for the rest of the stream to
    * stay aligned. A levelId at or past the count leaves level unchanged.
    */
   public static final void readLevel(DataInputStream dis, int levelId) throws IOException {
      dis.readShort();
      short count = dis.readShort();

      for(int i = 0; i < count; ++i) {
         short length = dis.readShort();
         if (i == levelId) {
            level = Level.create(dis, levelId);
         } else {
            dis.skipBytes(length);
         }
      }

   }

   /**
    * Each record is 9 bytes. row counts up from baseRow, y is biased by 2, and flag bit 0 passes
    * spawn flags 2 (shown outside play).
    */
   public static final Vector readMapObjects(DataInputStream dis, int baseRow) throws IOException {
      // For example, with baseRow 10 a stored row byte of 3 gives row 7, and a y byte of 5 gives
      // offsetY 3.
      short count = dis.readShort();
      Vector list = new Vector();

      for(int i = 0; i < count; ++i) {
         byte type = dis.readByte();
         byte column = dis.readByte();
         int row = baseRow - dis.readByte();
         int offsetX = dis.readByte();
         int offsetY = dis.readByte() - 2;
         byte spawnChance = dis.readByte();
         short scriptId = dis.readShort();
         byte flags = dis.readByte();
         int spawnFlags = 0;
         if ((flags & 1) == 1) {
            spawnFlags = 2;
         }

         MapObject.loadResources(type);
         list.addElement(MapObject.spawn(column, row, type, offsetX, offsetY, spawnChance, scriptId, 180, -1, spawnFlags));
      }

      return list;
   }

   /**
    * The block length counts the bytes after the length itself, including the short skipped next,
    * which is why the skip is length − 2. Only the first call parses the block, so levelConfig and
    * the player tables load once per run.
    */
   public static final void readHeader(DataInputStream in) throws IOException {
      short length = in.readShort();
      in.readShort();
      if (levelConfig == null) {
         levelConfig = new int[34];
         // Values are stored in the order they appear in the data, not in index order, so the
         // reads must keep this sequence.
         levelConfig[0] = in.readShort();
         levelConfig[1] = in.readShort();
         levelConfig[2] = in.readByte();
         levelConfig[23] = in.readByte();
         levelConfig[28] = in.readByte();
         levelConfig[3] = in.readByte();
         levelConfig[4] = in.readByte();
         levelConfig[30] = in.readByte();
         levelConfig[5] = in.readByte();
         levelConfig[6] = in.readByte();
         levelConfig[29] = in.readByte();
         levelConfig[7] = in.readByte();
         levelConfig[8] = in.readByte();
         levelConfig[9] = in.readByte();
         levelConfig[11] = in.readByte();
         levelConfig[10] = in.readByte();
         levelConfig[12] = in.readByte();
         levelConfig[32] = in.readByte();
         levelConfig[13] = in.readByte();
         levelConfig[14] = in.readByte();
         levelConfig[15] = in.readByte();
         levelConfig[16] = in.readByte();
         levelConfig[17] = in.readByte();
         levelConfig[18] = in.readByte();
         levelConfig[19] = in.readByte();
         levelConfig[20] = in.readByte();
         levelConfig[21] = in.readByte();
         levelConfig[22] = in.readByte();
         levelConfig[24] = in.readByte();
         levelConfig[25] = in.readByte();
         levelConfig[26] = in.readByte();
         levelConfig[27] = in.readByte();
         levelConfig[31] = in.readByte();
         levelConfig[33] = in.readInt();
         Player.loadStageTable(in);
         Player.loadUpgradeTable(in);
      } else {
         in.skipBytes(length - 2);
      }

   }

   /**
    * Replaces the list, dropping all earlier sprites, with the root as its first element.
    */
   public static final void startSprites(Sprite root) {
      sprites = new Vector(100, 20);
      sprites.addElement(root);
   }

   // inserts the queued sprites into the list, kept sorted by depth
   public static final void flushPendingSprites() {
      // Each sprite goes after the last one whose depth is equal or lower, so equal depths keep
      // their insertion order. Inserting depth 3 into depths 1, 3, 3, 5 puts it at index 3, before
      // the 5; a depth below all others goes to index 0.
      int count = pendingSprites.size();

      for(int i = 0; i < count; ++i) {
         int last = sprites.size() - 1;
         Sprite sprite = (Sprite)pendingSprites.elementAt(i);
         int depth = sprite.depth;

         for(int j = last; j >= 0; --j) {
            Sprite other = (Sprite)sprites.elementAt(j);
            if (other.depth <= depth) {
               if (j < last) {
                  sprites.insertElementAt(sprite, j + 1);
               } else {
                  sprites.addElement(sprite);
               }
               break;
            }

            if (j == 0) {
               sprites.insertElementAt(sprite, 0);
               break;
            }
         }
      }

      pendingSprites.removeAllElements();
   }

   public static final void addPendingSprite(Sprite sprite) {
      pendingSprites.addElement(sprite);
   }

   /**
    * Inactive sprites are removed in place; the count is read again and the index stepped back so
    * the following sprite is not skipped. Effect.liveCount starts from 0 in this variant only.
    */
   public static final void updateSprites() {
      flushPendingSprites();
      Effect.liveCount = 0;
      int count = sprites.size();

      for(int i = 0; i < count; ++i) {
         Sprite sprite = (Sprite)sprites.elementAt(i);
         if (!sprite.active) {
            sprites.removeElement(sprite);
            count = sprites.size();
            --i;
         } else {
            sprite.update();
         }
      }

   }

   /**
    * Same pass as updateSprites but calls tick; states 11, 12 and 14 to 16 use this one, while
    * state 13 uses updateSprites.
    */
   public static final void updateSpritesLate() {
      flushPendingSprites();
      int count = sprites.size();

      for(int i = 0; i < count; ++i) {
         Sprite sprite = (Sprite)sprites.elementAt(i);
         if (!sprite.active) {
            sprites.removeElement(sprite);
            count = sprites.size();
            --i;
         } else {
            sprite.tick();
         }
      }

   }

   /**
    * Sprites are painted in list order, lowest depth first, so higher depths appear on top.
    */
   public static final void paintSprites(Graphics g) {
      int count = sprites.size();

      for(int i = 0; i < count; ++i) {
         Sprite sprite = (Sprite)sprites.elementAt(i);
         sprite.paint(g);
      }

   }

   /**
    * The pause text is laid out into text slot 3 on every paint. After a cheat, the text is drawn
    * a second time in colors[4] on odd counts, which flashes it five times over ten frames.
    */
   public static final void paintPauseScreen(Graphics g) {
      GameUtil.resetClip(g);
      g.setColor(colors[3]);
      g.fillRect(0, 0, width, height);
      String title = GameUtil.getString(139);
      String text = title + "\n" + GameUtil.getString(131080);
      g.setColor(colors[0]);
      GameUtil.layoutText(text, 3, width, height, 1, 44);
      GameUtil.drawTextSlot(3, 0, 0, colors[0], 0, g);
      if (cheatFlash > 0) {
         --cheatFlash;
         if (cheatFlash % 2 == 1) {
            GameUtil.drawTextSlot(3, 0, 0, colors[4], 0, g);
         }
      }
   }

   public static final void resetCamera() {
      // The camera starts centred horizontally on the level. For a map 10 wide (10240 units) on a
      // 240 px screen (7680 units), cameraX is 1280 units, or 40 px.
      cameraX = (level.mapWidth << 10) - (width << 10) / 32 >> 1;
      cameraY = 30 * (level.mapHeight << 10);
      cameraTarget = null;
      shakeX = 0;
      shakeY = 0;
   }

   /**
    * Moves the camera toward the target sprite or the player and adds shake. x is clamped into
    * minCameraX..maxCameraX at the end; y is not clamped.
    */
   public static final void updateCamera() {
      cameraX -= shakeX;
      cameraY -= shakeY;
      int halfView = (width >> 1 << 10) / 32;
      int min = minCameraX();
      int max = maxCameraX();
      int xTarget;
      int yTarget;
      if (cameraTarget != null) {
         // A target sprite is centred on screen in both axes.
         xTarget = cameraTarget.posX - halfView;
         yTarget = cameraTarget.posY - ((height << 10) / 32 >> 1);
      } else {
         // Horizontal follow stops while the player flies off (FLAG_FORCE_RESPAWN) or has a
         // negative x. Vertically the camera only moves down, in state 13 or with freeCamera,
         // once the player passes the bottom edge.
         if (player.posX >= 0 && !player.isFlyingOff()) {
            xTarget = player.posX - halfView;
         } else {
            xTarget = cameraX;
         }

         yTarget = cameraY;
         if (state == 13 || player.freeCamera) {
            int bottom = cameraY + (height << 10) / 32 - player.height;
            if (player.posY > bottom) {
               yTarget = cameraY + (player.posY - bottom);
            }
         }
      }

      if (xTarget < min) {
         xTarget = min;
      }

      if (xTarget > max) {
         xTarget = max;
      }

      // Deltas are camera minus target, so a positive delta means the camera moves toward smaller
      // coordinates when the step is subtracted.
      int deltaX = cameraX - xTarget;
      int deltaY = cameraY - yTarget;
      // With a target, each frame covers 40 % of the remaining distance, kept between minStep and
      // maxStep, and both bounds grow to keep up with a fast target. With bounds of 200 and 1000
      // units, a gap of 5000 moves 1000 and a gap of 300 moves 200, while a gap of 150 would be
      // overshot, so the camera snaps onto the target.
      if (cameraTarget != null) {
         int minStep = Sprite.speedToUnits(40);
         int maxStep = Sprite.speedToUnits(240);
         int targetStep = Sprite.speedToUnits(cameraTarget.speed);
         if (maxStep < targetStep) {
            maxStep = targetStep + minStep;
         }

         if (minStep < targetStep) {
            minStep = targetStep;
         }

         int stepX = 0;
         int stepY = 0;
         if (deltaX < 0) {
            stepX = clamp(deltaX * 40 / 100, -maxStep, -minStep);
         } else if (deltaX > 0) {
            stepX = clamp(deltaX * 40 / 100, minStep, maxStep);
         }

         if (deltaY < 0) {
            stepY = clamp(deltaY * 40 / 100, -maxStep, -minStep);
         } else if (deltaY > 0) {
            stepY = clamp(deltaY * 40 / 100, minStep, maxStep);
         }

         // A change of sign since last frame means the target was passed, and the camera snaps
         // onto it on that axis.
         if (lastCameraDx > 0 && deltaX < 0 || lastCameraDx < 0 && deltaX > 0) {
            cameraX = xTarget;
         }

         if (lastCameraDy > 0 && deltaY < 0 || lastCameraDy < 0 && deltaY > 0) {
            cameraY = yTarget;
         }

         lastCameraDx = deltaX;
         lastCameraDy = deltaY;
         if (Math.abs(stepX) > Math.abs(deltaX)) {
            cameraX = xTarget;
         } else {
            cameraX -= stepX;
         }

         if (Math.abs(stepY) > Math.abs(deltaY)) {
            cameraY = yTarget;
         } else {
            cameraY -= stepY;
         }

         // Scripts waiting on wait type 4 resume once the camera has reached the target; without a
         // target they resume every frame.
         if (cameraY == yTarget && cameraX == xTarget) {
            ScriptRunner.resumeWait(4, null);
         }
      } else {
         // Without a target, the camera reaches its horizontal goal in one step and takes yTarget
         // as it is.
         cameraX -= deltaX;
         cameraY = yTarget;
         ScriptRunner.resumeWait(4, null);
      }

      shakeX = 0;
      shakeY = 0;
      if (player.shakeTimer > 0) {
         // The shake is up to player.shakeTimer pixels each way, converted to world units (32 per pixel).
         shakeX = (GameUtil.randomRange(-player.shakeTimer, player.shakeTimer) << 10) / 32;
         shakeY = (GameUtil.randomRange(-player.shakeTimer, player.shakeTimer) << 10) / 32;
         cameraX += shakeX;
         cameraY += shakeY;
      }

      // Clamping after the shake keeps the shaken position inside the level too.
      if (cameraX < min) {
         cameraX = min;
      }
      if (cameraX > max) {
         cameraX = max;
      }

   }

   /**
    * With snap, the camera jumps to the target at once, x clamped and y not; without snap,
    * updateCamera eases toward it over the following frames.
    */
   public static final void setCameraTarget(Sprite target, boolean snap) {
      cameraTarget = target;
      if (snap && target != null) {
         int halfView = (width >> 1 << 10) / 32;
         int minX = minCameraX();
         int maxX = maxCameraX();
         int xTarget = cameraTarget.posX - halfView;
         int yTarget = cameraTarget.posY - ((height << 10) / 32 >> 1);
         if (xTarget < minX) {
            xTarget = minX;
         }

         if (xTarget > maxX) {
            xTarget = maxX;
         }

         cameraX = xTarget;
         cameraY = yTarget;
      }

   }

   /**
    * A level no wider than the screen gives a zero or negative maximum equal to half the
    * difference, which centres the level because updateCamera applies this bound after the lower
    * one. A level of 5120 units on a 240 px screen gives −1280, a 40 px margin on each side.
    * Otherwise the camera may go as far as the level width minus width + 1 pixels.
    */
   public static final int maxCameraX() {
      int levelWidth = level.mapWidth << 10;
      int viewWidth = (width << 10) / 32;
      return levelWidth <= viewWidth ? levelWidth - viewWidth >> 1 : levelWidth - (width + 1 << 10) / 32;
   }

   public static final int minCameraX() {
      return 0;
   }

   /**
    * Builds the dialogue box for a text id: margins, wrapped lines, height limits, vertical
    * position, scroll thumb and text slot 5. The box takes the full width minus 2 px on each side,
    * plus the portrait's width on the portrait's side.
    */
   public static final void showBox(int portrait, int textId, int side) {
      boxVisible = true;
      boxScrollable = false;
      boxSide = side;
      boxPortrait = portrait;
      scrollSpeed = 0;
      int leftMargin = 2;
      int rightMargin = 2;
      if (boxPortrait >= 0) {
         if (boxSide == 0) {
            // The portrait width is offset 4 of the portrait's 15-value record in GameUtil.data,
            // the same value paintBoxContents uses to place it.
            leftMargin = 2 + GameUtil.data[boxPortrait * 15 + 4];
            rightMargin = 2;
         } else if (boxSide == 1) {
            rightMargin = 2 + GameUtil.data[boxPortrait * 15 + 4];
         }
      }

      boxX = leftMargin;
      boxWidth = width - boxX - rightMargin;
      boxTextId = textId;
      String text;
      // At 60 ms per character, the mouth moves for about one frame per character.
      talkTime = (text = GameUtil.getString(textId)).length() * 60;
      mouthTimer = GameUtil.randomRange(30, 150);
      mouthOpen = false;
      boxLines = GameUtil.wrapText(text, fonts[3], boxWidth - 14, null);
      // The line height is bits 16 to 23 of fontMetrics[3]; the box is the text plus 9 px of
      // padding at the top and bottom.
      boxTextHeight = ((byte)(fontMetrics[3] >> 16 & 0xff) + 0) * boxLines.size();
      boxHeight = boxTextHeight + 9 + 9;
      // Visible lines fit into a quarter of the screen minus padding, rounded up when the
      // remainder exceeds half a line. For height 320 and 14 px lines, 62 px gives 4 lines with 6
      // px left over, which is not more than 7, so 4 lines and a maximum box height of 74.
      int visibleLines = ((height >> 2) - 9 - 9) / ((byte)(fontMetrics[3] >> 16 & 0xff) + 0);
      if (((height >> 2) - 9 - 9) % ((byte)(fontMetrics[3] >> 16 & 0xff) + 0) > (byte)(fontMetrics[3] >> 16 & 0xff) + 0 >> 1) {
         ++visibleLines;
      }

      int maxHeight = visibleLines * ((byte)(fontMetrics[3] >> 16 & 0xff) + 0) + 9 + 9;
      // The minimum is twice the edge size from GameUtil.data[3515], but never above the maximum.
      // A box taller than the maximum is cut to it and becomes scrollable; a shorter one grows to
      // the minimum.
      int minHeight = GameUtil.data[3515] * 2;
      if (maxHeight < minHeight) {
         minHeight = maxHeight;
      }

      if (boxHeight > maxHeight) {
         boxHeight = maxHeight;
         boxScrollable = true;
      }

      if (boxHeight < minHeight) {
         boxHeight = minHeight;
         boxScrollable = false;
      }

      short bottomMargin = GameUtil.data[3380];
      // The box sits 5 px above the bottom bar, whose height comes from GameUtil.data[3380].
      boxY = height - boxHeight - 5 - bottomMargin;
      if (boxScrollable) {
         int trackHeight;
         // The thumb is the track scaled by the visible share of the text, at least 2 px. With a
         // 56 px track and 84 px of text: 56 × 100 / 84 = 66 %, and 56 × 66 / 100 = 36 px.
         scrollThumbHeight = (trackHeight = boxHeight - 18) * 100 / boxTextHeight;
         scrollThumbHeight = trackHeight * scrollThumbHeight / 100;
         if (scrollThumbHeight < 2) {
            scrollThumbHeight = 2;
         }
      }

      // New text starts scrolled to the top.
      GameUtil.scrollOffsets[17] = 0;
      GameUtil.layoutText(text, 5, boxWidth - 14, boxHeight - 18, 3, 33);
   }

   /**
    * Clearing key and action states means the press that closed the box triggers nothing else, in
    * this frame or later; scripts waiting on wait type 6 resume.
    */
   public static final void hideBox() {
      boxVisible = false;
      ScriptRunner.resumeWait(6, null);
      resetKeys();
      clearActionStates();
   }

   /**
    * The text in slot 5 is drawn inside the box with 6 px of left and 9 px of top padding, over
    * the frame painted by paintBoxContents.
    */
   public static final void paintBox(Graphics g) {
      paintBoxContents(g, 0, height - (height >> 2), width, height >> 2);
      GameUtil.drawTextSlot(5, boxX + 6, boxY + 9, colors[8], colors[4], g);
   }

   /**
    * Draws the speaker portrait, the bottom bar and the box frame; all positions come from the box
    * fields and the screen size.
    */
   public static final void paintBoxContents(Graphics g, int x, int y, int w, int h) {
      short corner = GameUtil.data[3514];
      short edge = GameUtil.data[3515];
      if (boxPortrait >= 0) {
         short barHeight = GameUtil.data[3380];
         // Anchor bits shift the portrait from its corner: 8 (left side) or 4 (right side) by its
         // full width and 1 by half its width, 16 by its full height and 2 by half.
         short anchor = GameUtil.data[boxPortrait * 15 + 3];
         int offsetX = 0;
         int offsetY = -barHeight;
         // 198 plus the portrait's offset-9 value gives the sprite id of the frame drawn behind
         // the portrait.
         int frameIcon = GameUtil.data[boxPortrait * 15 + 9] + 198;
         if (boxSide == 0) {
            GameUtil.drawFrame(g, 0, height - barHeight, frameIcon, 0, 0);
            if ((anchor & 8) > 0) {
               offsetX = 0 + GameUtil.data[boxPortrait * 15 + 4];
            } else if ((anchor & 1) > 0) {
               offsetX = 0 + (GameUtil.data[boxPortrait * 15 + 4] >> 1);
            }

            if ((anchor & 16) > 0) {
               offsetY -= GameUtil.data[boxPortrait * 15 + 5];
            } else if ((anchor & 2) > 0) {
               offsetY -= GameUtil.data[boxPortrait * 15 + 5] >> 1;
            }

            GameUtil.drawFrame(g, 0 + offsetX, height + offsetY, boxPortrait, 0, 0);
            // Painting drives the talking animation: while talkTime remains, the mouth frame
            // (portrait id + 1) toggles at random intervals of 30 to 150 ms.
            talkTime -= 60;
            if (talkTime > 0) {
               mouthTimer -= 60;
               if (mouthTimer <= 0) {
                  mouthOpen = !mouthOpen;
                  mouthTimer = GameUtil.randomRange(30, 150);
               }

               if (mouthOpen) {
                  GameUtil.drawFrame(g, 0 + offsetX - GameUtil.data[boxPortrait * 15 + 4], height + offsetY - GameUtil.data[boxPortrait * 15 + 5], boxPortrait + 1, 0, 0);
               }
            }
         } else {
            GameUtil.drawFrame(g, width, height - barHeight, frameIcon, 0, 0);
            if ((anchor & 4) > 0) {
               offsetX = 0 - GameUtil.data[boxPortrait * 15 + 4];
            } else if ((anchor & 1) > 0) {
               offsetX = 0 - (GameUtil.data[boxPortrait * 15 + 4] >> 1);
            }

            if ((anchor & 16) > 0) {
               offsetY -= GameUtil.data[boxPortrait * 15 + 5];
            } else if ((anchor & 2) > 0) {
               offsetY -= GameUtil.data[boxPortrait * 15 + 5] >> 1;
            }

            GameUtil.drawFrame(g, width + offsetX, height + offsetY, boxPortrait, 0, 0);
            talkTime -= 60;
            if (talkTime > 0) {
               mouthTimer -= 60;
               if (mouthTimer <= 0) {
                  mouthOpen = !mouthOpen;
                  mouthTimer = GameUtil.randomRange(30, 150);
               }

               if (mouthOpen) {
                  GameUtil.drawFrame(g, width + offsetX - GameUtil.data[boxPortrait * 15 + 4], height + offsetY - GameUtil.data[boxPortrait * 15 + 5], boxPortrait + 1, 0, 0);
               }
            }
         }
      }

      // The bottom bar is tiled across the screen from GameUtil.data[3379] in steps of the same
      // value; a playable level adds the right-hand end piece and a second soft-key label.
      GameUtil.drawFrame(g, 0, height, 225, 0, 0);
      short tileStart = GameUtil.data[3379];
      short tileStep = GameUtil.data[3379];

      for(int tileX = tileStart; tileX < width; tileX += tileStep) {
         GameUtil.drawFrame(g, tileX, height, 226, 0, 0);
      }

      if (level.isPlayable()) {
         GameUtil.drawFrame(g, width, height, 227, 0, 0);
         GameUtil.drawFrame(g, width - (GameUtil.data[3349] >> 1) - 11, height, 223, 0, 10);
      } else {
         GameUtil.drawFrame(g, width - GameUtil.data[3394], height, 226, 0, 0);
      }

      GameUtil.drawFrame(g, (GameUtil.data[3349] >> 1) + 11, height, 223, 0, 9);
      GameUtil.resetClip(g);
      g.setColor(colors[7]);
      // Two overlapping fills make a rectangle with cut-off corners, and sprite 234 is then drawn
      // into each corner with a different last argument.
      g.fillRect(boxX + corner, boxY, boxWidth - (corner << 1), boxHeight);
      g.fillRect(boxX + 2, boxY + edge, boxWidth - 4, boxHeight - (edge << 1));
      g.setColor(colors[3]);
      // The top and bottom strips are each a 5 px band in colors[22] between dark lines, with a
      // highlight line in colors[21].
      g.drawLine(boxX + corner, boxY, boxX + boxWidth - corner, boxY);
      g.drawLine(boxX + corner, boxY + 5 + 2, boxX + boxWidth - corner, boxY + 5 + 2);
      g.setColor(colors[21]);
      g.drawLine(boxX + corner, boxY + 1, boxX + boxWidth - corner, boxY + 1);
      g.setColor(colors[22]);
      g.fillRect(boxX + corner, boxY + 2, boxWidth - 2 * corner, 5);
      int bottomBar = boxY + boxHeight - 5 - 3;
      g.setColor(colors[3]);
      g.drawLine(boxX + corner, bottomBar, boxX + boxWidth - corner, bottomBar);
      g.drawLine(boxX + corner, bottomBar + 5 + 2, boxX + boxWidth - corner, bottomBar + 5 + 2);
      g.setColor(colors[21]);
      g.drawLine(boxX + corner, bottomBar + 1, boxX + boxWidth - corner, bottomBar + 1);
      g.setColor(colors[22]);
      g.fillRect(boxX + corner, bottomBar + 2, boxWidth - 2 * corner, 5);
      g.setColor(colors[3]);
      g.drawLine(boxX + 1, boxY + edge, boxX + 1, boxY + boxHeight - edge);
      g.drawLine(boxX + boxWidth - 2, boxY + edge, boxX + boxWidth - 2, boxY + boxHeight - edge);
      GameUtil.drawFrame(g, boxX, boxY, 234, 0, 0);
      GameUtil.drawFrame(g, boxX, boxY + boxHeight - edge, 234, 0, 16);
      GameUtil.drawFrame(g, boxX + boxWidth - corner, boxY, 234, 0, 1);
      GameUtil.drawFrame(g, boxX + boxWidth - corner, boxY + boxHeight - edge, 234, 0, 17);
      if (boxScrollable) {
         GameUtil.resetClip(g);
         g.setColor(colors[6]);
         int barX = boxX + boxWidth - 8 + 2;
         int barY = boxY + 9;
         int trackHeight = boxHeight - 18;
         g.fillRect(barX, barY, 2, trackHeight);
         g.setColor(colors[5]);
         // The thumb follows the scrolled share of the text. With a scroll range of 28 px,
         // scrolling 14 px is 50 %, so with a 56 px track and a 36 px thumb the thumb moves 10 px
         // down.
         int scrolled = GameUtil.scrollOffsets[17] * -1;
         int percent = scrolled * 100 / (boxTextHeight - boxHeight + 18);
         int freeHeight = trackHeight - scrollThumbHeight;
         int thumbOffset = freeHeight * percent / 100;
         g.fillRect(barX, boxY + 9 + thumbOffset, 2, scrollThumbHeight);
      }

   }

   /**
    * Fire closes the box. Held up or down actions move the text one more pixel per frame up to 4,
    * and the speed drops to 0 as soon as neither is held or an end is reached; up moves toward the
    * top.
    */
   public static final void scrollBox() {
      if (isActionTriggered(11)) {
         hideBox();
      }

      if (boxScrollable) {
         boolean scrolling = false;
         if (isActionTriggered(0)) {
            ++scrollSpeed;
            scrolling = true;
         }

         if (isActionTriggered(1)) {
            --scrollSpeed;
            scrolling = true;
         }

         if (!scrolling) {
            scrollSpeed = 0;
         }

         if (scrolling) {
            if (scrollSpeed > 4) {
               scrollSpeed = 4;
            } else if (scrollSpeed < -4) {
               scrollSpeed = -4;
            }

            GameUtil.scrollOffsets[17] += scrollSpeed;
            if (GameUtil.scrollOffsets[17] > 0) {
               GameUtil.scrollOffsets[17] = 0;
               scrollSpeed = 0;
            } else if (GameUtil.scrollOffsets[17] < -(boxTextHeight - boxHeight + 18)) {
               GameUtil.scrollOffsets[17] = (short)(-(boxTextHeight - boxHeight + 18));
               scrollSpeed = 0;
            }
         }
      }

   }

   public static final void showMessage(int textId, int side, int timeout) {
      messageSide = side;
      messageTextId = textId;
      messageTimeout = timeout;
      // With textId -1 no lines are wrapped, and paintMessage then draws nothing.
      if (textId != -1) {
         // The text is wrapped to width − 30 because paintMessage draws it at x 15, leaving 15 px
         // on each side; the layout goes to text slot 6.
         messageLines = GameUtil.wrapText(GameUtil.getString(messageTextId), fonts[3], width - 30 - 0, null);
      }

      GameUtil.layoutText(GameUtil.getString(textId), 6, width - 30, -1, 3, 164);
      messageVisible = true;
   }

   public static final void hideMessage() {
      messageLines = null;
      messageVisible = false;
   }

   /**
    * Side 0 centres the text around a quarter of the screen height in colors[14]; other sides
    * centre it on the screen in colors[15]. It is never placed above y 15.
    */
   public static final void paintMessage(Graphics g, boolean unused) {
      if (messageLines != null) {
         int color = colors[15];
         if (messageSide == 0) {
            color = colors[14];
         }

         int textHeight = messageLines.size() * ((byte)(fontMetrics[3] >> 16 & 0xff) + 0);
         int top;
         if (messageSide == 0) {
            top = (height >> 2) - (textHeight >> 1);
         } else {
            top = height - textHeight >> 1;
         }

         if (top < 15) {
            top = 15;
         }

         GameUtil.drawTextSlot(6, 15, top, color, colors[3], g);
         // The timeout counts painted frames: 2500 ms lasts 42 paints, since 41 × 60 = 2460 and
         // the 42nd paint reaches −20.
         if (messageTimeout > 0) {
            messageTimeout -= 60;
            if (messageTimeout <= 0) {
               hideMessage();
            }
         }
      }

   }

   /**
    * Marks the images one unit type needs before play: its sprite gets the bit from field 18 added
    * to its needs mask, six of its animations are preloaded with the same bit, and the actors in
    * fields 101 and 106 are preloaded. Field 1 decides which of two levelConfig actors and image
    * sets is also needed, and six fixed images are marked in either case.
    */
   public static final void preloadUnit(int unitType) {
      int spriteId = Effect.getField(unitType, 0);
      int bit = Effect.getField(unitType, 18);
      GameUtil.setImageNeeds(spriteId, GameUtil.data[spriteId * 15 + 13] | 1 << bit);
      TileAnimation.preloadAnimation(Effect.getField(unitType, 100), bit);
      TileAnimation.preloadAnimation(Effect.getField(unitType, 102), bit);
      TileAnimation.preloadAnimation(Effect.getField(unitType, 103), bit);
      TileAnimation.preloadAnimation(Effect.getField(unitType, 104), bit);
      TileAnimation.preloadAnimation(Effect.getField(unitType, 105), bit);
      TileAnimation.preloadAnimation(Effect.getField(unitType, 107), bit);
      int unlockedId;
      if ((unlockedId = Effect.getField(unitType, 19)) >= 0) {
         GameUtil.setImageNeeds(unlockedId, 1);
      }

      Actor.preloadActor(Effect.getField(unitType, 101));
      Actor.preloadActor(Effect.getField(unitType, 106));
      if (Effect.getField(unitType, 1) == 1) {
         Actor.preloadActor(levelConfig[29]);
         GameUtil.setImageNeeds(115, 1);
      } else {
         Actor.preloadActor(levelConfig[6]);
         GameUtil.setImageNeeds(113, 1);
         GameUtil.setImageNeeds(114, 1);
      }

      GameUtil.setImageNeeds(98, 1);
      GameUtil.setImageNeeds(99, 1);
      GameUtil.setImageNeeds(100, 1);
      GameUtil.setImageNeeds(101, 1);
      GameUtil.setImageNeeds(102, 1);
      GameUtil.setImageNeeds(103, 1);
   }

   /**
    * Returns the frame whose angle is nearest to targetAngle; frames start at the sprite's first
    * angle and advance by its step, wrapped into 0..359. The distance does not wrap, so 350 counts
    * as far from 0. With first angle 0, step 45 and 8 frames, target 100 picks frame 2 (90°) and
    * target 350 picks frame 7 (315°, distance 35).
    */
   public static final int getFrame(int targetAngle, int spriteId) {
      short frames = GameUtil.data[spriteId * 15 + 2];
      short firstAngle = GameUtil.data[spriteId * 15 + 9];
      short angleStep = GameUtil.data[spriteId * 15 + 10];
      int angle = firstAngle;
      if (angle < 0) {
         angle += 360;
      }

      int bestDiff = Integer.MAX_VALUE;
      int bestFrame = 0;

      for(int i = 0; i < frames; ++i) {
         int diff;
         if ((diff = Math.abs(targetAngle - angle)) < bestDiff) {
            bestDiff = diff;
            bestFrame = i;
         }

         if ((angle += angleStep) >= 360) {
            angle -= 360;
         }
      }

      return bestFrame;
   }

   /**
    * Compares the pause-screen code with a fixed set of values. A match applies one effect (finish
    * the level, toggle debug mode, unlock weapons, set a bonus flag, max upgrades, add points or
    * enable free play) and returns true, so tick clears the code and starts the flash.
    */
   public static final boolean checkCheat() {
      if (cheatCode == 6023822347658L) {
         if (level != null) {
            Effect.liveCount = 0;
            level.markComplete();
         }

         return true;
      } else if (cheatCode == 1505278856L) {
         GameUtil.debugMode = !GameUtil.debugMode;
         return true;
      } else if (cheatCode == 23569401725L) {
         if (player != null) {
            player.unlockWeapon(0);
            player.unlockWeapon(1);
            player.unlockWeapon(2);
            player.unlockWeapon(3);
            player.unlockWeapon(4);
            player.unlockWeapon(5);
         }

         return true;
      } else if (cheatCode == 93096139L) {
         bonusUnlockA = 1;
         return true;
      } else if (cheatCode == 94935224L) {
         bonusUnlockB = 1;
         return true;
      } else if (cheatCode == 1554623160L) {
         if (player != null) {
            player.maxAllUpgrades();
         }

         return true;
      } else if (cheatCode == 95005368L) {
         if (player != null) {
            player.addPoints(999999);
         }

         return true;
      } else if (cheatCode == 96333880609948L) {
         // debugMode is switched off around this addPoints call and then restored.
         boolean debug = GameUtil.debugMode;
         GameUtil.debugMode = false;
         if (player != null) {
            player.addPoints(9999999);
         }

         GameUtil.debugMode = debug;
         return true;
      } else if (cheatCode == 95272076L) {
         GameUtil.freePlay = true;
         return true;
      } else {
         return false;
      }
   }

   /**
    * Returns min whenever min is not below max, so callers must pass the bounds in order, as
    * updateCamera does with −maxStep and −minStep for negative deltas.
    */
   public static final int clamp(int value, int min, int max) {
      return min < max ? (value < min ? min : (value > max ? max : value)) : min;
   }

   /**
    * Draws the warning lines centred in white on black. When no lines exist yet, they are built
    * from string 167 on an unsupported screen or string 166 otherwise, and the game is paused, so
    * the text appears on the next paint; errors here are ignored.
    */
   public static final void paintWarning(Graphics g) {
      g.setClip(0, 0, width, height);
      g.setColor(0);
      g.fillRect(0, 0, width, height);
      g.setColor(16777215);
      g.setFont(fonts[3]);
      if (warningLines != null) {
         int size = warningLines.size();
         int lineHeight = (byte)(fontMetrics[3] >> 16 & 0xff) + 0 + 2;
         int y = (height >> 1) - (size * lineHeight >> 1);

         for(int i = 0; i < size; ++i) {
            g.drawString((String)warningLines.elementAt(i), width >> 1, y, Graphics.TOP | Graphics.HCENTER);
            y += lineHeight;
         }

         return;
      }

      try {
         String text;
         if (unsupportedScreen) {
            text = GameUtil.getString(167);
         } else {
            text = GameUtil.getString(166);
         }

         if (!text.equals("")) {
            warningLines = GameUtil.wrapText(text, fonts[3], width - 10, null);
            pause();
         }
      } catch (Exception e) {
      }

   }

   // a landscape screen at start-up is unsupported; later it only blocks input until rotated back
   public static final void checkOrientation(int screenWidth, int screenHeight, boolean atStart) {
      // Uses the same string choice and pause as paintWarning; going back to portrait clears
      // wrongOrientation, but the game stays paused until it is resumed.
      if (screenWidth > screenHeight) {
         if (atStart) {
            unsupportedScreen = true;
         } else if (!unsupportedScreen) {
            wrongOrientation = true;
         }

         if (warningLines == null) {
            String text;
            if (unsupportedScreen) {
               text = GameUtil.getString(167);
            } else {
               text = GameUtil.getString(166);
            }

            if (!text.equals("")) {
               warningLines = GameUtil.wrapText(text, fonts[3], width - 10, null);
            }
         }

         if (warningLines != null) {
            pause();
         }
      } else if (!unsupportedScreen) {
         wrongOrientation = false;
      }

   }

   /**
    * Modes 2 and 3 always show the win screen.
    */
   public static final void showResult(boolean won) {
      if (gameMode == 2 || gameMode == 3) {
         won = true;
      }

      if (won) {
         setScreen(15);
      } else {
         setScreen(16);
      }

   }

   public static final void startNextLevel() {
      ++player.levelIndex;
      // upgradesBought holds two 16-bit counts: the low half is added into the high half and then
      // cleared, so low 3 and high 5 become 0x00080000. The level index advances, progress is
      // saved to slot 2, and the next level loads through state 8.
      short low = (short)(player.upgradesBought & 0xffff);
      short high = (short)((player.upgradesBought & ~0xffff) >> 16);
      player.upgradesBought = 0 | (short)(low + high) << 16 & ~0xffff;
      saveProgress(2);
      GameUtil.menuOpen = false;
      setScreen(8);
   }

   public static final void retryLevel() {
      // Retrying drops the low half and keeps only the carried-over high half.
      player.upgradesBought &= ~0xffff;
      GameUtil.menuOpen = false;
      setScreen(8);
   }

   /**
    * The record is stage, levelIndex, score, weaponIndex, unlockMask and difficulty as ints, then the saved
    * state array. loadProgress reads the same order. The shared save and load buffers are dropped
    * on both paths.
    */
   public static final boolean saveProgress(int slotIndex) {
      // beginSave and prepareSave come before the writes and endSave after them; a failure at any
      // point returns false.
      try {
         GameUtil.beginSave(slotIndex);
         GameUtil.prepareSave();
         Player current = player;
         GameUtil.saveOut.writeInt(current.stageIndex);
         GameUtil.saveOut.writeInt(current.levelIndex);
         GameUtil.saveOut.writeInt(current.score);
         GameUtil.saveOut.writeInt(current.weaponIndex);
         GameUtil.saveOut.writeInt(current.unlockMask);
         GameUtil.saveOut.writeInt(difficulty);
         GameUtil.writeIntArray(current.upgradeLevels);
         GameUtil.endSave(slotIndex);
      } catch (Exception e) {
         GameUtil.saveBuffer = null;
         GameUtil.saveOut = null;
         GameUtil.loadBuffer = null;
         GameUtil.loadIn = null;
         return false;
      }

      GameUtil.saveBuffer = null;
      GameUtil.saveOut = null;
      GameUtil.loadBuffer = null;
      GameUtil.loadIn = null;
      return true;
   }

   public static final boolean loadProgress(int slotIndex) {
      // A fresh Player is filled from the record and becomes the current player only after every
      // read has succeeded, while difficulty is set as soon as it is read.
      if (hasSave(slotIndex)) {
         try {
            GameUtil.beginLoad(slotIndex);
            Player p = Player.create();
            p.stageIndex = GameUtil.loadIn.readInt();
            p.levelIndex = GameUtil.loadIn.readInt();
            p.score = GameUtil.loadIn.readInt();
            p.weaponIndex = GameUtil.loadIn.readInt();
            p.unlockMask = GameUtil.loadIn.readInt();
            difficulty = GameUtil.loadIn.readInt();
            p.upgradeLevels = GameUtil.readIntArray();
            player = p;
            GameUtil.saveBuffer = null;
            GameUtil.saveOut = null;
            GameUtil.loadBuffer = null;
            GameUtil.loadIn = null;
            return true;
         } catch (Exception e) {
            e.printStackTrace();
            GameUtil.saveBuffer = null;
            GameUtil.saveOut = null;
            GameUtil.loadBuffer = null;
            GameUtil.loadIn = null;
            return false;
         }
      } else {
         return false;
      }
   }

   public static final boolean hasSave(int slotIndex) {
      return GameUtil.hasSave(slotIndex);
   }

   public static final void resetSave() {
      GameUtil.beginSave(2);
   }

   /**
    * Only modes 1 to 3 update a record, and only on a strictly higher score; slot 0 is written on
    * every call.
    */
   public static final void recordScore() {
      if (gameMode == 1) {
         if (difficulty == 0) {
            if (player.score > bestScoreEasy) {
               bestScoreEasy = player.score;
               bestStageEasy = player.stageIndex;
            }
         } else if (difficulty == 1) {
            if (player.score > bestScoreNormal) {
               bestScoreNormal = player.score;
               bestStageNormal = player.stageIndex;
            }
         } else if (difficulty == 2 && player.score > bestScoreHard) {
            bestScoreHard = player.score;
            bestStageHard = player.stageIndex;
         }
      } else if (gameMode == 2) {
         if (player.score > bestSurvivalScore) {
            bestSurvivalScore = player.score;
            bestSurvivalStage = player.stageIndex;
         }
      } else if (gameMode == 3 && player.score > bestBossRushScore) {
         bestBossRushScore = player.score;
      }

      saveScores(0);
   }

   /**
    * Scores go out as 16-bit values and stages and flags as single bytes; loadScores reads them
    * back as signed values in the same order, so only scores up to 32767 come back unchanged.
    */
   public static final boolean saveScores(int slotIndex) {
      try {
         GameUtil.beginSave(slotIndex);
         GameUtil.prepareSave();
         GameUtil.saveOut.writeShort(bestScoreEasy);
         GameUtil.saveOut.writeByte(bestStageEasy);
         GameUtil.saveOut.writeShort(bestScoreNormal);
         GameUtil.saveOut.writeByte(bestStageNormal);
         GameUtil.saveOut.writeShort(bestScoreHard);
         GameUtil.saveOut.writeByte(bestStageHard);
         GameUtil.saveOut.writeShort(bestSurvivalScore);
         GameUtil.saveOut.writeByte(bestSurvivalStage);
         GameUtil.saveOut.writeShort(bestBossRushScore);
         GameUtil.saveOut.writeByte(bonusUnlockA);
         GameUtil.saveOut.writeByte(bonusUnlockB);
         GameUtil.endSave(slotIndex);
      } catch (Exception e) {
         GameUtil.saveBuffer = null;
         GameUtil.saveOut = null;
         GameUtil.loadBuffer = null;
         GameUtil.loadIn = null;
         return false;
      }

      GameUtil.saveBuffer = null;
      GameUtil.saveOut = null;
      GameUtil.loadBuffer = null;
      GameUtil.loadIn = null;
      return true;
   }

   public static final boolean loadScores(int slotIndex) {
      if (hasSave(slotIndex)) {
         try {
            GameUtil.beginLoad(slotIndex);
            bestScoreEasy = GameUtil.loadIn.readShort();
            bestStageEasy = GameUtil.loadIn.readByte();
            bestScoreNormal = GameUtil.loadIn.readShort();
            bestStageNormal = GameUtil.loadIn.readByte();
            bestScoreHard = GameUtil.loadIn.readShort();
            bestStageHard = GameUtil.loadIn.readByte();
            bestSurvivalScore = GameUtil.loadIn.readShort();
            bestSurvivalStage = GameUtil.loadIn.readByte();
            bestBossRushScore = GameUtil.loadIn.readShort();
            bonusUnlockA = GameUtil.loadIn.readByte();
            bonusUnlockB = GameUtil.loadIn.readByte();
            GameUtil.saveBuffer = null;
            GameUtil.saveOut = null;
            GameUtil.loadBuffer = null;
            GameUtil.loadIn = null;
            return true;
         } catch (Exception e) {
            GameUtil.saveBuffer = null;
            GameUtil.saveOut = null;
            GameUtil.loadBuffer = null;
            GameUtil.loadIn = null;
            return false;
         }
      }

      return false;
   }

   /**
    * The two bonus flags are kept, and the cleared table is written straight away.
    */
   public static final void clearScores() {
      bestScoreEasy = 0;
      bestStageEasy = 0;
      bestScoreNormal = 0;
      bestStageNormal = 0;
      bestScoreHard = 0;
      bestStageHard = 0;
      bestSurvivalScore = 0;
      bestSurvivalStage = 0;
      bestBossRushScore = 0;
      saveScores(0);
   }

   /**
    * Runs on a Loader: step 0 is the boot load and step 1 loads the current level. Loader.progress
    * drives the loading screen, and each yield lets it repaint. Errors are printed and end the
    * step.
    */
   public final void loadStep(int step) {
      try {
         // A pause requested during an earlier step is dropped; run() applies one made during this
         // step once the state leaves 6.
         pauseRequested = false;
         switch(step) {
         case 0:
            splashTime = System.currentTimeMillis();
            GameUtil.initSystems();
            String locale;
            // The locale is upper-cased when present, so "en-US" becomes "EN-US"; null is passed
            // on unchanged.
            if ((locale = System.getProperty("microedition.locale")) != null) {
               locale = locale.toUpperCase();
            }

            GameUtil.setLocale(locale);
            GameUtil.options[0] = true;
            GameUtil.options[1] = true;
            GameUtil.options[2] = true;
            GameUtil.loadAllData();
            Loader.progress = 5;
            Thread.yield();
            moreGamesPanel = new MoreGamesPanel(midlet);
            Loader.progress = 10;
            Thread.yield();
            // On an unsupported screen the boot stops after the basic data, leaving only the
            // warning to show.
            if (unsupportedScreen) {
               break;
            }

            GameUtil.unloadImages();
            GameUtil.loadSpriteTable();

            // All image needs are cleared, then the images of categories 8, 9 and 10 (offset 8 of
            // each sprite record) are marked before loadGraphics runs.
            int idx = GameUtil.spriteImages.length;
            while(--idx >= 0) {
               GameUtil.setImageNeeds(idx, 0);
            }

            idx = GameUtil.spriteImages.length;
            while(--idx >= 0) {
               if (GameUtil.data[idx * 15 + 8] == 8) {
                  GameUtil.setImageNeeds(idx, 1);
               }
            }

            idx = GameUtil.spriteImages.length;
            while(--idx >= 0) {
               if (GameUtil.data[idx * 15 + 8] == 9) {
                  GameUtil.setImageNeeds(idx, 1);
               }
            }

            idx = GameUtil.spriteImages.length;
            while(--idx >= 0) {
               if (GameUtil.data[idx * 15 + 8] == 10) {
                  GameUtil.setImageNeeds(idx, 1);
               }
            }

            Loader.progress = 45;
            Thread.yield();
            GameUtil.loadGraphics(75);
            Loader.progress = 100;
            Thread.yield();

            // The boot lasts at least 500 ms after loading and at least 3000 ms from its start. If
            // loading took 1200 ms, the 500 ms sleep ends at 1700 ms and another 1300 ms follow.
            try {
               Thread.sleep(500L);
            } catch (Exception e) {
            }

            long remaining;
            if ((remaining = splashTime + 3000L - System.currentTimeMillis()) > 0L) {
               try {
                  Thread.sleep(remaining);
                  return;
               } catch (Exception e) {
                  return;
               }
            }

            return;
         case 1:
            // The images of categories 1 to 7 are released before the next level's needs are set.
            int index = GameUtil.spriteImages.length;
            while(--index >= 0) {
               if (GameUtil.data[index * 15 + 8] == 1) {
                  GameUtil.setImageNeeds(index, 0);
               }
            }

            index = GameUtil.spriteImages.length;
            while(--index >= 0) {
               if (GameUtil.data[index * 15 + 8] == 2) {
                  GameUtil.setImageNeeds(index, 0);
               }
            }

            index = GameUtil.spriteImages.length;
            while(--index >= 0) {
               if (GameUtil.data[index * 15 + 8] == 3) {
                  GameUtil.setImageNeeds(index, 0);
               }
            }

            index = GameUtil.spriteImages.length;
            while(--index >= 0) {
               if (GameUtil.data[index * 15 + 8] == 4) {
                  GameUtil.setImageNeeds(index, 0);
               }
            }

            index = GameUtil.spriteImages.length;
            while(--index >= 0) {
               if (GameUtil.data[index * 15 + 8] == 6) {
                  GameUtil.setImageNeeds(index, 0);
               }
            }

            index = GameUtil.spriteImages.length;
            while(--index >= 0) {
               if (GameUtil.data[index * 15 + 8] == 5) {
                  GameUtil.setImageNeeds(index, 0);
               }
            }

            index = GameUtil.spriteImages.length;
            while(--index >= 0) {
               if (GameUtil.data[index * 15 + 8] == 7) {
                  GameUtil.setImageNeeds(index, 0);
               }
            }

            GameUtil.clearLevelData();
            messageLines = null;
            boxVisible = false;
            // The level comes from the player's levelIndex when a player exists, otherwise from
            // GameUtil.startLevel.
            int levelId = GameUtil.startLevel;
            if (player != null) {
               levelId = player.levelIndex;
            }

            loadLevel(levelId);
            Loader.progress = 35;
            Thread.yield();
            // resetCamera needs the level loaded above. The new player is built from the previous
            // one and becomes the root of the sprite list, and level.prepare picks the first play
            // state.
            resetCamera();
            player = Player.create(player);
            RaceHud.registerSprites();
            GameUtil.loadGraphics(70);
            player.updateScale();
            startSprites(player);
            Loader.progress = 85;
            Thread.yield();
            setScreen(level.prepare());
            RaceHud.reset();
            // Input is cleared last so that keys pressed during loading do not act in the level.
            resetKeys();
            clearActionStates();
            Loader.progress = 100;
            Thread.yield();

            try {
               Thread.sleep(500L);
               return;
            } catch (Exception e) {
               return;
            }
         default:
            return;
         }
      } catch (Exception e) {
         e.printStackTrace();
      }
   }

   /**
    * After a size change, a stale unsupported-screen warning is dropped so it wraps to the new
    * width, and orientation is checked as not at start. The box, message, menu and HUD metrics are
    * then rebuilt for the new size, and the message keeps its remaining timeout.
    */
   public final void relayout() {
      if (unsupportedScreen) {
         warningLines = null;
      }

      checkOrientation(width, height, false);
      if (boxVisible) {
         showBox(boxPortrait, boxTextId, boxSide);
      }

      if (messageVisible) {
         showMessage(messageTextId, messageSide, messageTimeout);
      }

      if (GameUtil.menuOpen) {
         GameUtil.buildMenu(GameUtil.currentMenu);
      }

      if (level != null) {
         RaceHud.initMetrics();
      }

   }

   public final void updateState() {
      // Nothing updates while paused or while setScreen is between states.
      if (!paused && stateReady) {
         switch(state) {
         case 1:
            // After the boot load reaches 100 %, the main menu opens one second later;
            // setScreen(4) opens menu 0 and goTo(5) then replaces it.
            if (Loader.progress >= 100) {
               if (loadDoneTime < 0L) {
                  loadDoneTime = System.currentTimeMillis() + 1000L;
               }

               if (loadDoneTime < System.currentTimeMillis()) {
                  splashIndex = 0;
                  setScreen(4);
                  GameUtil.menuOpen = true;
                  GameUtil.goTo(5);
                  return;
               }
            }
            break;
         case 2:
            // Each splash image stays 3000 ms unless a key or tap cuts it short. Images are named
            // /s01.png, /s02.png and so on, and the first one that fails to load ends the splash
            // and opens menu 0.
            if (System.currentTimeMillis() < splashTime + 3000L && splashTime != 0L) {
               break;
            }

            splashTime = System.currentTimeMillis();

            try {
               if (splashIndex < 10) {
                  splashImage = Image.createImage("/s0" + splashIndex + "." + "png");
               } else {
                  splashImage = Image.createImage("/s" + splashIndex + "." + "png");
               }

               ++splashIndex;
               return;
            } catch (Exception e) {
               splashImage = null;
               setScreen(4);
               GameUtil.goTo(0);
               GameUtil.menuOpen = true;
               return;
            }
         // State 3 exits the application.
         case 3:
            GameUtil.instance.destroyApp(false);
            break;
         case 5:
            if (moreGamesPanel != null) {
               moreGamesPanel.updateScroll();
               return;
            }
            break;
         case 6:
            // The boot load goes on to state 1 once it reaches 100 %.
            if (loader != null && loader.step == 0 && Loader.progress >= 100) {
               setScreen(1);
            }
            break;
         case 11:
         case 14:
         case 15:
         case 16:
            // Play states suspend their update while a menu is open.
            if (GameUtil.menuOpen) {
               return;
            }

            ScriptRunner.updateAll();
            if (player != null) {
               level.tick();
               updateSpritesLate();
               RaceHud.update();
               return;
            }
            break;
         case 12:
            if (GameUtil.menuOpen) {
               return;
            }

            ScriptRunner.updateAll();
            level.tick();
            updateSpritesLate();
            RaceHud.update();
            // When the fly-in is done and no message is showing (modes 2 and 3 skip that check),
            // message 39 is shown for 2500 ms and play proper starts in state 13.
            if (player.flyInDone && (messageLines == null || gameMode == 2 || gameMode == 3)) {
               showMessage(39, 0, 2500);
               setScreen(13);
               return;
            }
            break;
         case 13:
            if (GameUtil.menuOpen) {
               return;
            }

            ScriptRunner.updateAll();
            // Only state 13 uses level.update and updateSprites; the other play states use
            // level.tick and updateSpritesLate.
            level.update();
            updateSprites();
            RaceHud.update();
            return;
         default:
         }
      }
   }

   /**
    * Clears to colors[3] each frame; the pause screen or an open menu is drawn in place of the
    * state's own screen.
    */
   public final void paintState(Graphics g) {
      g.setColor(colors[3]);
      g.fillRect(0, 0, width, height);
      if (paused) {
         paintPauseScreen(g);
         return;
      }

      if (GameUtil.menuOpen && GameUtil.currentMenu >= 0) {
         GameUtil.paintMenuBackground(g);
         GameUtil.paintMenu(g);
         return;
      }

      switch(state) {
      case 2:
         GameUtil.resetClip(g);

         try {
            g.setColor(colors[0]);
         } catch (Exception e) {
            g.setColor(colors[0]);
         }

         g.fillRect(0, 0, width, height);
         // The current splash image is centred on a colors[0] background.
         if (splashImage != null) {
            g.drawImage(splashImage, width / 2, height / 2, Graphics.HCENTER | Graphics.VCENTER);
            return;
         }
         break;
      case 5:
         if (moreGamesPanel != null) {
            moreGamesPanel.paint(g);
         }
         break;
      case 6:
         if (loader != null) {
            int centerX = width >> 1;
            int centerY = height >> 1;
            int progress;
            if ((progress = Loader.progress) > 100) {
               progress = 100;
            }

            // Step 0 shows an image and a bar. Step 1 sweeps 0..195 for 0..100%.
            switch(loader.step) {
            case 0:
               g.setColor(colors[0]);
               g.fillRect(0, 0, width, height);

               try {
                  if (splashImage == null) {
                     splashImage = Image.createImage("/s00.png");
                  }
               } catch (Exception e) {
               }

               if (splashImage != null) {
                  g.drawImage(splashImage, centerX, centerY, Graphics.HCENTER | Graphics.VCENTER);
               }

               // The bar is half the screen wide and 1/16 of it high, at 90 % of the height, and
               // fills with progress. On a 240 × 320 screen at 50 %, the bar starts at y 288, is
               // 20 px high, and its fill is (120 − 3) × 50 / 100 = 58 px wide.
               int barCenter = width >> 1;
               int barTop = height * 90 / 100;
               g.setColor(colors[18]);
               g.drawRect(barCenter - (width >> 1) / 2, barTop, width >> 1, height >> 4);
               g.fillRect(barCenter + 2 - (width >> 1) / 2, barTop + 2, ((width >> 1) - 3) * Loader.progress / 100, (height >> 4) - 3);

               try {
                  int textY = barTop - (fonts[1].getHeight() + 4);
                  String text = GameUtil.getString(107);
                  g.setClip(0, 0, width, height);
                  g.setColor(colors[19]);
                  g.drawString(text, width / 2, textY, Graphics.TOP | Graphics.HCENTER);
               } catch (Exception e) {
               }
               break;
            case 1:
               // The panel is frame 231, sized by GameUtil.data[3469] and [3470], with the loading
               // text one line below it.
               int panelHeight = GameUtil.data[3470] + ((byte)(fontMetrics[3] >> 16 & 0xff) + 0) + 10;
               int panelTop = height - panelHeight >> 1;
               int panelLeft = centerX - (GameUtil.data[3469] >> 1);
               GameUtil.drawFrame(g, panelLeft, panelTop, 231, 0, 0);
               int sweep = progress * 195 / 100;
               GameUtil.drawNeedle(g, panelLeft + 23, panelTop + 23, -14, 2, colors[4], sweep);
               g.setClip(0, 0, width, height);
               g.setColor(colors[0]);
               g.setFont(fonts[3]);
               g.drawString(GameUtil.getString(107), width >> 1, panelTop + GameUtil.data[3470] + 10, Graphics.TOP | Graphics.HCENTER);
               break;
            default:
            }

            return;
         }
         break;
      // Every play state draws the level, then the HUD, then the box and the message over it.
      case 11:
      case 12:
      case 14:
      case 15:
      case 16:
         level.render(g);
         RaceHud.render(g);
         if (boxVisible) {
            paintBox(g);
         }

         paintMessage(g, false);
         return;
      case 13:
         level.render(g);
         RaceHud.render(g);
         if (boxVisible) {
            paintBox(g);
         }

         paintMessage(g, false);
         return;
      default:
      }

   }

   /**
    * Entry actions for each state, run by setScreen before stateReady is set.
    */
   public static final void switchState(int newState) {
      switch(newState) {
      case 2:
         // With no image loaded, the first splash update loads image 1 at once.
         splashImage = null;
         GameUtil.menuOpen = false;
         return;
      case 4:
         GameUtil.goTo(0);
         if (GameUtil.isOptionOn(0)) {
            GameUtil.stopSound();
            GameUtil.playMusic(8);
            return;
         }
         break;
      // State 7 starts a game: modes 2 and 3 force start levels 32 and 33, a saved game is loaded
      // from slot 2 when requested, and state 8 follows at once.
      case 7:
         GameUtil.stopSound();
         gameStarted = true;
         System.gc();
         paused = false;
         if (gameMode == 2) {
            GameUtil.startLevel = 32;
         }

         if (gameMode == 3) {
            GameUtil.startLevel = 33;
         }

         if (loadSavedGame) {
            loadProgress(2);
            loadSavedGame = false;
         }

         setScreen(8);
         return;
      case 8:
         // State 8 creates a new Loader with step 1 for the level load.
         new Loader(GameUtil.canvas, 1, 2828);
         break;
      case 11:
         level.onIntro();
         inputDelay = 500;
         return;
      case 12:
         RaceHud.setSlideDirection(1);
         level.onReady();
         return;
      // Win and lose screens lock input for 500 ms, slide the HUD out and stop the player's
      // controls and burst; losing also plays music 7.
      case 15:
         inputDelay = 500;
         RaceHud.setSlideDirection(-1);
         player.clearControls();
         player.resetBurst();
         level.onWin();
         return;
      case 16:
         inputDelay = 500;
         RaceHud.setSlideDirection(-1);
         player.clearControls();
         player.resetBurst();
         level.onLose();
         GameUtil.playMusic(7);
         return;
      default:
      }

   }

   /**
    * Full-screen mode is set before the size is read, and a landscape size here marks the screen
    * as unsupported for the whole run.
    */
   public GameWorld(GameUtil host) {
      midlet = host;
      this.setFullScreenMode(true);
      width = this.getWidth();
      height = this.getHeight();
      checkOrientation(width, height, true);
   }

   /**
    * Nothing is drawn until the first state is ready, and an orientation warning replaces the game
    * screen.
    */
   public final void paint(Graphics g) {
      if (stateReady) {
         Graphics target = g;
         if (wrongOrientation || unsupportedScreen) {
            paintWarning(target);
            return;
         }

         this.paintState(target);
      }

   }

   /**
    * The game pauses whenever the canvas is hidden.
    */
   public final void hideNotify() {
      pause();
   }

   public final void showNotify() {
   }

   /**
    * The menu comes back only if it was open when the game paused; the pause code and key states
    * are cleared.
    */
   public static final void resume() {
      paused = false;
      GameUtil.resumeSound();
      if (menuWasOpen) {
         GameUtil.menuOpen = true;
      } else {
         GameUtil.menuOpen = false;
      }

      menuWasOpen = false;
      cheatCode = 0L;
      resetKeys();
   }

   public static final void pause() {
      // During loading or the splash, no pause screen is shown. A loader past step 0 only
      // requests a pause, which run() applies once the state leaves 6.
      if (loader == null && state != 2) {
         // An open menu is hidden during the pause and remembered in menuWasOpen; sound pauses
         // only when option 0 is on.
         paused = true;
         if (GameUtil.menuOpen) {
            GameUtil.menuOpen = false;
            menuWasOpen = true;
         }

         if (GameUtil.isOptionOn(0)) {
            GameUtil.pauseSound();
         }
      } else {
         if (loader != null && loader.step != 0) {
            pauseRequested = true;
         }

         GameUtil.stopSound();
      }

   }

   /**
    * Runs one frame per call. It sleeps so frames are at least 60 ms apart, the step every timer
    * here counts down by, then handles input, updates the state and sound, repaints and queues
    * itself again with callSerially. tick comes before updateState, so updates see the actions
    * computed in the same frame.
    */
   public final void run() {
      long elapsed;
      if ((elapsed = System.currentTimeMillis() - this.lastFrameTime) < 60L) {
         try {
            Thread.sleep(60L - elapsed);
         } catch (Exception e) {
         }
      }

      this.lastFrameTime = System.currentTimeMillis();
      if (running) {
         if (pauseRequested && state != 6 && !paused) {
            pause();
            pauseRequested = false;
         }

         ++frameCount;
         // blink flips every ten frames.
         if (frameCount % 10 == 0) {
            blink = !blink;
         }

         this.tick();
         this.updateState();
         GameUtil.applySoundStops();
         // a long gap between frames means the application was suspended
         if (lastRunTime > 0L && !paused && System.currentTimeMillis() - lastRunTime > 3000L) {
            pause();
         }

         lastRunTime = System.currentTimeMillis();
         Thread.yield();
      }

      this.repaint();
      Display.getDisplay(midlet).callSerially(this);
   }

   /**
    * The new size is stored before relayout, so everything rebuilt uses it.
    */
   public final void sizeChanged(int newWidth, int newHeight) {
      width = newWidth;
      height = newHeight;
      this.relayout();
   }
}
