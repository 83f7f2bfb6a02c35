/*
 * Runs the game as a MIDlet and holds the static helpers the other classes call. startApp fills
 * the colour and font tables, builds the GameWorld canvas, starts a Loader and queues the canvas
 * with callSerially. The helpers cover text banks read from resources, word-wrapped text slots,
 * sprite cells drawn from a table of 15 shorts per id, integer trigonometry on a sine table scaled
 * by 255, MMAPI sound players, record stores named "s" plus a slot number, and a stack of menus.
 * Saving runs beginSave, prepareSave, writes to saveOut, then endSave. Loading runs beginLoad,
 * then reads loadIn.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.util.Random;
import java.util.Stack;
import java.util.Vector;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

/**
 * The MIDlet and the static layer every class shares: texts, drawing, the sprite table and its
 * images, random numbers and angles, sound, the record stores and the menus.
 */
public class GameUtil extends MIDlet {
   /**
    * Set by the constructor, so it refers to the running MIDlet once the platform has built it.
    */
   public static GameUtil instance;
   /**
    * Created once by the first startApp; later startApp calls, such as after a pause, only make it
    * current again.
    */
   public static GameWorld canvas;
   /**
    * 15 shorts per sprite id, from resource "sp": [1] columns, [2] rows, [3] anchor, [4] width,
    * [5] height, [8] load category, [9] first row angle, [10] angle step, [11] variant mask, [13]
    * need flags.
    */
   public static short[] data;
   public static Image[][] spriteImages;
   /**
    * Copied from levelChoice when menu 2 starts a new game.
    */
   public static int startLevel = 0;
   /**
    * [17] is the text box scroll, 0 at the top and negative further down.
    */
   public static short[] scrollOffsets = new short[18];
   /**
    * 0 sound, 1 vibration, 2 spare. Kept in record store slot 1.
    */
   public static boolean[] options = new boolean[3];
   /**
    * Toggled by item 150 of menu 52; itemLabel shows its on or off state.
    */
   public static boolean debugMode = false;
   public static boolean freePlay = false;
   public static int[] posBuf = new int[2];
   public static int[] velBuf = new int[2];
   public static int[] tmpBuf = new int[2];
   /**
    * saveBuffer and saveOut are created by prepareSave and drained by endSave; saveOptions sets
    * both back to null afterwards.
    */
   public static ByteArrayOutputStream saveBuffer;
   public static DataOutputStream saveOut;
   /**
    * loadBuffer and loadIn are set by beginLoad and hold record 1 in memory; loadAllData drops
    * them after reading the options.
    */
   public static ByteArrayInputStream loadBuffer;
   public static DataInputStream loadIn;
   /**
    * Cleared when a game starts or a pause or weapon menu closes, and set again by toMainMenu.
    */
   public static boolean menuOpen = false;
   /**
    * One level is the Integers currentMenu, selectedItem and scrollY, pushed in that order.
    */
   public static Stack menuStack = new Stack();
   /**
    * -1 until the first goTo; openMenu pushes it so that menuBack can restore it.
    */
   public static int currentMenu = -1;
   public static int selectedItem = 0;
   /**
    * The screen y of the first list item, or of the first body line on a page. goTo sets it to
    * viewTop, and showSelected lowers it to scroll the list upward.
    */
   public static int scrollY = 0;
   /**
    * viewTop is the screen y where the list or page area starts, and viewHeight is that area's
    * height; buildMenu recomputes both for every menu.
    */
   public static int viewTop = 0;
   public static int viewHeight = 0;
   /**
    * The list's total height in pixels; buildMenu sets it to 0 for pages and for the shop.
    */
   public static int contentHeight = 0;
   public static int leftSoftTarget = -1;
   public static int rightSoftTarget = -1;
   /**
    * Only cleared here, when menuBack closes a pause or weapon menu.
    */
   public static boolean closeOnBack = false;
   public static String locale = null;
   /**
    * Indexed by bank, then by line; stays null until loadAllData has read the banks.
    */
   private static String[][] texts = null;
   private static Random random = new Random();
   /**
    * Whole degrees 0..359, each holding sin times 255 rounded to the nearest integer.
    */
   private static final int[] SIN = new int[360];
   /**
    * Ten text slots. slotLines keeps each slot's wrapped lines and is reused on each layout.
    * slotLayout keeps {width, height, font, flags} for the same slot.
    */
   private static Vector[] slotLines = new Vector[10];
   private static int[][] slotLayout = new int[10][];
   private static javax.microedition.media.Player music = null;
   private static javax.microedition.media.Player effect = null;
   /**
    * The id of the sound the effect player is playing, or -1; applySoundStops compares latches
    * against it.
    */
   private static int effectId = -1;
   /**
    * True only after pauseSound has stopped the music without an error, so resumeSound restarts
    * only music that it paused.
    */
   private static boolean musicPaused = false;
   /**
    * One latch per sound id 0..35, holding 0, 1 or 2 as described at requestSoundStop.
    */
   private static int[] soundStops = new int[36];
   /**
    * The codes of the current menu's items. Most codes are also text ids, which itemLabel
    * resolves.
    */
   private static int[] items = new int[0];
   private static int menuTitle = -1;
   private static Vector bodyLines = null;
   private static int bodyHeight = 0;
   private static int itemHeight = 0;
   /**
    * Set in menu 1 to the chosen index plus one; used as the game mode when menu 2 starts the
    * game.
    */
   private static int chosenMode = 1;
   /**
    * Stepped through 0..31 by item 38 in menu 52, and becomes startLevel for the next new game.
    */
   private static int levelChoice = 0;

   static {
      for (int i = 0; i < 360; ++i) {
         // Adding 0.5 before floor rounds to the nearest integer: i = 30 gives 0.5 * 255 + 0.5 =
         // 128, and i = 90 gives 255.
         SIN[i] = (int)Math.floor(Math.sin(Math.toRadians(i)) * 255.0 + 0.5);
      }
   }

   public GameUtil() {
      // Only the constructor sets the shared handle that static code uses to reach the MIDlet.
      instance = this;
   }

   protected void startApp() {
      // A restart after pauseApp must not build a second canvas or run the loader again.
      if (canvas != null) {
         Display.getDisplay(this).setCurrent(canvas);
         return;
      }

      GameWorld.colors = new int[34];
      // Pairs of (colour index, RGB value). Indices that are not listed keep the array default 0,
      // black.
      int[] rgb = new int[]{0, 0xFFFFFF, 4, 0xFFCC00, 5, 0xFF3300, 6, 0x666666, 7, 0x102040, 8, 0xFFFFFF, 14, 0xFFFF66, 15, 0x66FFFF, 21, 0x8080FF, 22, 0x4040C0, 32, 0x808080, 33, 0xC0C0C0};
      for (int i = 0; i < rgb.length; i += 2) {
         GameWorld.colors[rgb[i]] = rgb[i + 1];
      }

      GameWorld.fonts = new Font[4];
      GameWorld.fontMetrics = new int[4];
      for (int i = 0; i < 4; ++i) {
         // Bit 0 of i picks bold and i < 2 picks medium size, so 0 is medium plain, 1 medium bold,
         // 2 small plain and 3 small bold.
         GameWorld.fonts[i] = Font.getFont(Font.FACE_SYSTEM, (i & 1) == 1 ? Font.STYLE_BOLD : Font.STYLE_PLAIN, i < 2 ? Font.SIZE_MEDIUM : Font.SIZE_SMALL);
         // The font height is kept in bits 16 and up; lineHeight reads it back from bits 16 to 23.
         GameWorld.fontMetrics[i] = GameWorld.fonts[i].getHeight() << 16;
      }

      canvas = new GameWorld(this);
      Display.getDisplay(this).setCurrent(canvas);
      // The Loader takes the canvas and -1. callSerially then queues the canvas's run method on
      // the display's event thread.
      new Loader(canvas, 0, -1);
      Display.getDisplay(this).callSerially(canvas);
   }

   protected void pauseApp() {
      // The canvas handles pausing on the MIDlet's behalf.
      GameWorld.pause();
   }

   public void destroyApp(boolean unconditional) {
      // Closes both players before notifyDestroyed, so no sound outlives the MIDlet.
      stopSound();
      notifyDestroyed();
   }

   public static void initSystems() {
      // Reseeds from the clock and clears every sound latch to 0.
      random = new Random(System.currentTimeMillis());
      soundStops = new int[36];
   }

   public static void setLocale(String name) {
      locale = name;
   }

   public static void loadAllData() {
      Vector banks = new Vector();
      String[] lines;
      // Reads /t0.txt, /t1.txt and so on until the first resource that is missing or unreadable; a
      // gap in the numbering ends loading there.
      while ((lines = readLines("/t" + banks.size() + ".txt")) != null) {
         banks.addElement(lines);
      }

      String[][] all = new String[banks.size()][];
      banks.copyInto(all);
      texts = all;
      // Slot 1 holds the options: a count byte, then one byte per option, where nonzero means on.
      // Counts above options.length are cut off, and a read failure keeps the values already read.
      if (hasSave(1)) {
         try {
            beginLoad(1);
            int n = loadIn.readByte();
            for (int i = 0; i < n && i < options.length; ++i) {
               options[i] = loadIn.readByte() != 0;
            }
         } catch (Exception e) {
         }

         // The load streams are not needed after this, so they are dropped to free record 1's
         // bytes.
         loadBuffer = null;
         loadIn = null;
      }

      GameWorld.loadScores(0);
   }

   /**
    * Returns null when the resource is missing or any read or decode step throws; loadAllData
    * takes that null as the end of the banks.
    */
   private static String[] readLines(String path) {
      try {
         InputStream in = GameUtil.class.getResourceAsStream(path);
         if (in == null) {
            return null;
         }

         ByteArrayOutputStream bytes = new ByteArrayOutputStream();
         byte[] buffer = new byte[1024];
         int n;
         // read returns -1 at the end of the stream, which ends the copy.
         while ((n = in.read(buffer)) > 0) {
            bytes.write(buffer, 0, n);
         }

         in.close();
         // The whole file is decoded as UTF-8 before splitting, so multibyte characters never
         // break across buffer reads.
         String all = new String(bytes.toByteArray(), "UTF-8");
         Vector lines = new Vector();
         int start = 0;
         // Splits on '\n'. A final newline adds no empty last line because start then equals the
         // length; "a\n\nb" gives "a", "" and "b". An empty file gives an empty array.
         while (start < all.length()) {
            int end = all.indexOf('\n', start);
            if (end < 0) {
               end = all.length();
            }

            String line = all.substring(start, end);
            // Strips the '\r' of CRLF line ends so it never reaches the displayed text.
            if (line.endsWith("\r")) {
               line = line.substring(0, line.length() - 1);
            }

            // the two characters \n stand for a line break
            int k;
            while ((k = line.indexOf("\\n")) >= 0) {
               line = line.substring(0, k) + "\n" + line.substring(k + 2);
            }

            lines.addElement(line);
            start = end + 1;
         }

         String[] result = new String[lines.size()];
         lines.copyInto(result);
         return result;
      } catch (Exception e) {
         return null;
      }
   }

   /**
    * id is bank << 16 | line. Never null: -1, an unknown id or texts not loaded yet give "".
    */
   public static String getString(int id) {
      int bank = id >> 16 & 0xFF;
      int index = id & 0xFFFF;
      if (id == -1 || texts == null || bank >= texts.length || index >= texts[bank].length) {
         return "";
      }

      return texts[bank][index];
   }

   /**
    * Breaks at '\n' and between words so that no line is wider than maxW; a word wider than maxW
    * is cut. reuse, if given, is cleared and filled.
    */
   public static Vector wrapText(String s, Font f, int maxW, Vector reuse) {
      // Clearing the reused Vector first means the caller gets only this call's lines.
      Vector lines = reuse != null ? reuse : new Vector();
      lines.removeAllElements();
      int start = 0;
      // Each '\n'-separated part is wrapped on its own. An empty part still yields one empty line,
      // because the inner do-while runs once.
      while (start < s.length()) {
         int lineEnd = s.indexOf('\n', start);
         if (lineEnd < 0) {
            lineEnd = s.length();
         }

         int p = start;
         do {
            int end = p;
            int lastSpace = -1;
            // Widens the line one character at a time while [p, end] still fits, remembering the
            // last space seen inside the fitting part.
            while (end < lineEnd && f.substringWidth(s, p, end + 1 - p) <= maxW) {
               if (s.charAt(end) == ' ') {
                  lastSpace = end;
               }

               ++end;
            }

            // When the part did not fit, the break moves back to the last space after p. With no
            // such space the word is cut at end. If not even one character fits, one is taken
            // anyway so that p always advances.
            if (end < lineEnd) {
               if (lastSpace > p) {
                  end = lastSpace;
               } else if (end == p) {
                  ++end;
               }
            }

            // trim drops the space the break landed on and any edge spaces.
            lines.addElement(s.substring(p, end).trim());
            p = end;
            // Skips the spaces after the break so the next line does not start with them.
            while (p < lineEnd && s.charAt(p) == ' ') {
               ++p;
            }
         } while (p < lineEnd);

         start = lineEnd + 1;
      }

      return lines;
   }

   private static int lineHeight(int font) {
      // The height stored by startApp in bits 16 to 23 of fontMetrics, read as a signed byte.
      return (byte)(GameWorld.fontMetrics[font] >> 16 & 0xff);
   }

   /**
    * Lays s out in text slot slot, w px wide and h px high (-1: as high as the text). Flag 4
    * centres the lines, flag 8 centres the block vertically.
    */
   public static void layoutText(String s, int slot, int w, int h, int font, int flags) {
      slotLines[slot] = wrapText(s, GameWorld.fonts[font], w, slotLines[slot]);
      if (h < 0) {
         // An automatic height is lines times line height: 3 lines at 15 px give 45.
         h = slotLines[slot].size() * lineHeight(font);
      }

      // drawTextSlot reads this array by position: [0] width, [1] height, [2] font, [3] flags.
      slotLayout[slot] = new int[]{w, h, font, flags};
   }

   /**
    * Draws slot slot with its top-left at (x, y), clipped to the slot. shadowColor draws a 1 px
    * shadow (0 none). Slot 5, the text box, scrolls by scrollOffsets[17].
    */
   public static void drawTextSlot(int slot, int x, int y, int color, int shadowColor, Graphics g) {
      Vector lines = slotLines[slot];
      int[] layout = slotLayout[slot];
      // A slot that was never laid out has no lines and draws nothing.
      if (lines == null) {
         return;
      }

      int lh = lineHeight(layout[2]);
      // Only slot 5 moves with the scroll value. The clip stays at y, so lines scrolled above the
      // slot are cut off.
      int top = y + (slot == 5 ? scrollOffsets[17] : 0);
      if ((layout[3] & 8) != 0) {
         // Centres the block in the slot's height. 60 px with 2 lines of 15 adds (60 - 30) >> 1 =
         // 15.
         top += layout[1] - lines.size() * lh >> 1;
      }

      int left = (layout[3] & 4) != 0 ? x + (layout[0] >> 1) : x;
      int anchor = (layout[3] & 4) != 0 ? Graphics.TOP | Graphics.HCENTER : Graphics.TOP | Graphics.LEFT;
      // This replaces the clip, and resetClip later restores the full screen rather than any clip
      // the caller had set.
      g.setClip(x, y, layout[0], layout[1]);
      g.setFont(GameWorld.fonts[layout[2]]);
      for (int i = 0; i < lines.size(); ++i) {
         String line = (String)lines.elementAt(i);
         // The shadow is drawn first, 1 px down and right, so the text lies over it.
         if (shadowColor != 0) {
            g.setColor(shadowColor);
            g.drawString(line, left + 1, top + i * lh + 1, anchor);
         }

         g.setColor(color);
         g.drawString(line, left, top + i * lh, anchor);
      }

      resetClip(g);
   }

   /**
    * Draws cell (frame & 15, frame >> 4) of sprite id at (x, y), placed by the sprite's anchor.
    * A variant without an image falls back to variant 0; an unloaded sprite draws nothing.
    */
   public static void drawFrame(Graphics g, int x, int y, int id, int variant, int frame) {
      if (spriteImages == null || id < 0 || id >= spriteImages.length) {
         return;
      }

      Image[] images = spriteImages[id];
      // Variant 0 serves as the fallback when the variant is out of range or not loaded.
      Image image = variant > 0 && variant < images.length && images[variant] != null ? images[variant] : images[0];
      if (image == null) {
         return;
      }

      // Row id occupies entries id*15 to id*15+14, so sprite 2's width is data[34].
      int w = data[id * 15 + 4];
      int h = data[id * 15 + 5];
      int anchor = data[id * 15 + 3];
      // The anchor bits match MIDP's Graphics values: 1 HCENTER, 8 RIGHT, 2 VCENTER, 32 BOTTOM.
      // Without them the point is the top-left corner.
      if ((anchor & 1) != 0) {
         x -= w >> 1;
      } else if ((anchor & 8) != 0) {
         x -= w;
      }

      if ((anchor & 2) != 0) {
         y -= h >> 1;
      } else if ((anchor & 32) != 0) {
         y -= h;
      }

      // The current clip is saved because clipRect can only narrow it, and the caller's clip must
      // be restored afterwards.
      int clipX = g.getClipX();
      int clipY = g.getClipY();
      int clipW = g.getClipWidth();
      int clipH = g.getClipHeight();
      g.clipRect(x, y, w, h);
      // Shifts the whole sheet so that the wanted cell falls on (x, y). Frame 0x12 selects column
      // 2 and row 1, so the image is drawn at (x - 2w, y - h). Only 16 columns and 16 rows can be
      // addressed.
      g.drawImage(image, x - (frame & 15) * w, y - (frame >> 4 & 15) * h, Graphics.TOP | Graphics.LEFT);
      g.setClip(clipX, clipY, clipW, clipH);
   }

   public static void resetClip(Graphics g) {
      g.setClip(0, 0, GameWorld.width, GameWorld.height);
   }

   /**
    * A two-pixel needle from (cx, cy) to (dx, dy) turned by deg.
    */
   public static void drawNeedle(Graphics g, int cx, int cy, int dx, int dy, int color, int deg) {
      g.setColor(color);
      int[] end = rotate(dx, dy, deg);
      // Draws four lines from the 2x2 block at (cx, cy)..(cx+1, cy+1) to the same rotated end
      // point, which thickens the needle.
      for (int i = 0; i < 4; ++i) {
         g.drawLine(cx + (i & 1), cy + (i >> 1), cx + end[0], cy + end[1]);
      }
   }

   public static void setImageNeeds(int id, int v) {
      // Bit r of entry [13] marks variant r as needed. loadGraphics loads or frees images by these
      // bits, and clearLevelData drops sprites whose flags are all 0.
      data[id * 15 + 13] = (short)v;
   }

   /**
    * Reads the sprite table "sp" and sizes spriteImages: one image per variant.
    */
   public static void loadSpriteTable() {
      try {
         // The format is a big-endian short n followed by n * 15 shorts. A failed read prints the
         // stack trace and leaves data and spriteImages as they were.
         DataInputStream in = new DataInputStream(GameUtil.class.getResourceAsStream("/sp"));
         int n = in.readShort();
         short[] table = new short[n * 15];
         for (int i = 0; i < table.length; ++i) {
            table[i] = in.readShort();
         }

         in.close();
         data = table;
         spriteImages = new Image[n][];
         for (int id = 0; id < n; ++id) {
            // One image for the base, plus one per set bit of the variant mask: mask 0b101 gives 3
            // slots.
            spriteImages[id] = new Image[1 + bitCount(data[id * 15 + 11])];
         }
      } catch (Exception e) {
         e.printStackTrace();
      }
   }

   /**
    * Drops every loaded image.
    */
   public static void unloadImages() {
      if (spriteImages != null) {
         for (int id = 0; id < spriteImages.length; ++id) {
            // Fresh arrays of the same length keep each sprite's variant count while dropping
            // every image reference.
            spriteImages[id] = new Image[spriteImages[id].length];
         }
      }
   }

   /**
    * Loads the images whose need flag is set (bit r: variant r) and frees the rest, raising the
    * loading progress toward pct.
    */
   public static void loadGraphics(int pct) {
      int start = Loader.progress;
      for (int id = 0; id < spriteImages.length; ++id) {
         Image[] images = spriteImages[id];
         for (int r = 0; r < images.length; ++r) {
            // Unneeded variants are set to null so they can be collected. Needed variants that are
            // missing load from /i/<id>.png, or /i/<id>_<r>.png for r > 0. A failed load leaves
            // null, which drawFrame handles.
            if ((data[id * 15 + 13] >> r & 1) == 0) {
               images[r] = null;
            } else if (images[r] == null) {
               try {
                  images[r] = Image.createImage("/i/" + id + (r == 0 ? "" : "_" + r) + ".png");
               } catch (Exception e) {
               }
            }
         }

         // Progress climbs linearly from its starting value to pct across the sprites. From 20
         // toward 60 with 10 sprites, sprite 4 sets 20 + 40 * 5 / 10 = 40. It never moves when it
         // already started at pct or above.
         if (start < pct) {
            Loader.progress = start + (pct - start) * (id + 1) / spriteImages.length;
         }
      }
   }

   /**
    * Frees the images no longer needed and the last sound effect before a level loads.
    */
   public static void clearLevelData() {
      for (int id = 0; id < spriteImages.length; ++id) {
         // Only sprites with every need flag clear are emptied here; loadGraphics frees partly
         // needed ones per variant.
         if (data[id * 15 + 13] == 0) {
            spriteImages[id] = new Image[spriteImages[id].length];
         }
      }

      closeEffect();
      // Asks for a collection once the image and player references are gone, before the level
      // allocates.
      System.gc();
   }

   /**
    * lo..hi inclusive; lo when hi is not above lo.
    */
   public static int randomRange(int lo, int hi) {
      // randomRange(3, 5) draws randomInt(3), which is 0..2, and returns 3..5.
      return hi <= lo ? lo : lo + randomInt(hi - lo + 1);
   }

   /**
    * 0..n-1; 0 when n is not positive.
    */
   public static int randomInt(int n) {
      return n <= 0 ? 0 : random.nextInt(n);
   }

   /**
    * sin of deg degrees, times 255.
    */
   public static int sin(int deg) {
      // Brings any angle, negative included, into 0..359: -30 gives (-30 + 360) % 360 = 330.
      return SIN[(deg % 360 + 360) % 360];
   }

   public static int cos(int deg) {
      return sin(deg + 90);
   }

   /**
    * (x, y) turned by deg, clockwise on screen.
    */
   public static int[] rotate(int x, int y, int deg) {
      int s = sin(deg);
      int c = cos(deg);
      // The table values carry a factor of 255, which the division removes, truncating toward
      // zero. rotate(10, 0, 90) has s = 255 and c = 0, and gives (0, 10): +x turns to +y, which is
      // clockwise on a screen where y grows downward.
      return new int[]{(x * c - y * s) / 255, (x * s + y * c) / 255};
   }

   /**
    * The heading of (bx, by) measured from (ax, ay), clockwise toward +x, 0..359.
    */
   public static int angle(int ax, int ay, int bx, int by) {
      // Adding 360 before the remainder keeps the difference of the two headings in 0..359.
      return (heading(bx, by) - heading(ax, ay) + 360) % 360;
   }

   // 0 along +y, 90 along +x
   private static int heading(int x, int y) {
      // Longs keep the products with table values up to 255 from overflowing for large
      // coordinates.
      long ax = Math.abs(x);
      long ay = Math.abs(y);
      int lo = 0;
      int hi = 90;
      // ax * cos(d) - ay * sin(d) falls from ax to -ay over 0..90: find where it crosses 0
      while (lo < hi) {
         // Binary search for the smallest d in 0..90 where the expression is no longer positive.
         // SIN[90 - d] serves as cos d.
         int mid = lo + hi >> 1;
         if (ax * SIN[90 - mid] - ay * SIN[mid] > 0) {
            lo = mid + 1;
         } else {
            hi = mid;
         }
      }

      // Steps back one degree when d - 1 leaves the expression nearer zero, which rounds the
      // result to the nearest whole degree.
      if (lo > 0 && Math.abs(ax * SIN[91 - lo] - ay * SIN[lo - 1]) < Math.abs(ax * SIN[90 - lo] - ay * SIN[lo])) {
         --lo;
      }

      // Maps the first-quadrant angle to the point's quadrant. (1, 0) gives lo 90 and heading 90,
      // (0, -5) gives 180, and (-1, 0) gives 270.
      int d = y >= 0 ? (x >= 0 ? lo : 360 - lo) : (x >= 0 ? 180 - lo : 180 + lo);
      // The remainder turns 360, from x < 0 with lo 0, into 0.
      return d % 360;
   }

   public static int bitCount(int v) {
      int n = 0;
      // The unsigned shift lets negative values end the loop; all 32 bits are counted.
      for (; v != 0; v >>>= 1) {
         n += v & 1;
      }

      return n;
   }

   public static long distanceSq(int x1, int y1, int x2, int y2) {
      // Longs keep the squared differences from overflowing int.
      long dx = x2 - x1;
      long dy = y2 - y1;
      return dx * dx + dy * dy;
   }

   public static void vectorSub(int[] a, int[] b, int[] out) {
      out[0] = a[0] - b[0];
      out[1] = a[1] - b[1];
   }

   public static int vectorLength(int[] v) {
      // The square root is computed in double and truncated toward zero.
      return (int)Math.sqrt((double)v[0] * v[0] + (double)v[1] * v[1]);
   }

   /**
    * out = v scaled to length len.
    */
   public static void vectorScale(int[] v, int len, int[] out) {
      int length = vectorLength(v);
      // A zero-length vector gives (0, 0) instead of dividing by zero. Scaling (3, 4) to 10 gives
      // length 5 and (6, 8).
      out[0] = length == 0 ? 0 : (int)((long)v[0] * len / length);
      out[1] = length == 0 ? 0 : (int)((long)v[1] * len / length);
   }

   /**
    * Plays "/snd/<id>.wav" once while sound is on; ids without a file are silent. Playing clears
    * the id's timer latch.
    */
   public static void playSound(int id) {
      // The latch is cleared even when sound is off or the file is missing.
      if (id >= 0 && id < soundStops.length) {
         soundStops[id] = 0;
      }

      InputStream in;
      // Option 0 is sound. Without it, or without the file, nothing plays and the current effect
      // keeps playing.
      if (!isOptionOn(0) || (in = GameUtil.class.getResourceAsStream("/snd/" + id + ".wav")) == null) {
         return;
      }

      // Only one effect player exists, so a new effect ends the previous one.
      closeEffect();
      try {
         effect = Manager.createPlayer(in, "audio/x-wav");
         effect.start();
         // effectId is set only after start succeeds; a failure leaves it at -1 from closeEffect.
         effectId = id;
      } catch (Throwable e) {
         effect = null;
      }
   }

   /**
    * Loops "/snd/m<id>.mid" in place of the current music, while sound is on.
    */
   public static void playMusic(int id) {
      InputStream in;
      if (!isOptionOn(0) || (in = GameUtil.class.getResourceAsStream("/snd/m" + id + ".mid")) == null) {
         return;
      }

      // The old music stops only once the new file has been found.
      closeMusic();
      try {
         music = Manager.createPlayer(in, "audio/midi");
         // A loop count of -1 makes the MMAPI player repeat without end.
         music.setLoopCount(-1);
         music.start();
      } catch (Throwable e) {
         music = null;
      }
   }

   public static void stopSound() {
      closeMusic();
      closeEffect();
   }

   private static void closeMusic() {
      if (music != null) {
         try {
            music.close();
         } catch (Throwable e) {
         }
      }

      music = null;
      musicPaused = false;
   }

   private static void closeEffect() {
      if (effect != null) {
         try {
            effect.close();
         } catch (Throwable e) {
         }
      }

      effect = null;
      effectId = -1;
   }

   public static void pauseSound() {
      // Only the music stops; a playing effect continues.
      if (music != null) {
         try {
            music.stop();
            musicPaused = true;
         } catch (Throwable e) {
         }
      }
   }

   public static void resumeSound() {
      // The flag is cleared either way, so one pause is matched by at most one resume.
      if (musicPaused && music != null) {
         try {
            music.start();
         } catch (Throwable e) {
         }
      }

      musicPaused = false;
   }

   public static boolean isOptionOn(int i) {
      return options[i];
   }

   /**
    * Arms the latch of sound id (1). applySoundStops then stops that sound if it still plays and
    * marks the latch handled (2); playSound clears it (0).
    */
   public static void requestSoundStop(int id) {
      // Valid ids are 0..35, the size of soundStops.
      soundStops[id] = 1;
   }

   public static int soundStopState(int id) {
      return soundStops[id];
   }

   public static void applySoundStops() {
      for (int id = 0; id < soundStops.length; ++id) {
         // Every armed latch becomes 2 whether or not its sound was playing; only the current
         // effect is actually closed.
         if (soundStops[id] == 1) {
            if (effectId == id) {
               closeEffect();
            }

            soundStops[id] = 2;
         }
      }
   }

   /**
    * Erases slot's record store.
    */
   public static void beginSave(int slot) {
      try {
         // deleteRecordStore throws when the store does not exist yet, and that error is ignored.
         RecordStore.deleteRecordStore("s" + slot);
      } catch (Exception e) {
      }
   }

   public static void prepareSave() {
      saveBuffer = new ByteArrayOutputStream();
      saveOut = new DataOutputStream(saveBuffer);
   }

   /**
    * Must follow prepareSave and the writes. The bytes always go to record 1, because the first
    * record added to an empty store gets id 1. The store is closed in finally, and errors reach
    * the caller.
    */
   public static void endSave(int slot) throws Exception {
      saveOut.flush();
      byte[] bytes = saveBuffer.toByteArray();
      RecordStore store = RecordStore.openRecordStore("s" + slot, true);
      try {
         if (store.getNumRecords() == 0) {
            store.addRecord(bytes, 0, bytes.length);
         } else {
            store.setRecord(1, bytes, 0, bytes.length);
         }
      } finally {
         store.closeRecordStore();
      }
   }

   public static boolean hasSave(int slot) {
      try {
         RecordStore store = RecordStore.openRecordStore("s" + slot, false);
         try {
            // False when the store is missing or empty, when record 1 has no bytes, or when any
            // call throws.
            return store.getNumRecords() > 0 && store.getRecordSize(1) > 0;
         } finally {
            store.closeRecordStore();
         }
      } catch (Exception e) {
         return false;
      }
   }

   public static void beginLoad(int slot) throws Exception {
      RecordStore store = RecordStore.openRecordStore("s" + slot, false);
      try {
         // The record's bytes are read into memory, so the store can be closed here while loadIn
         // is read afterwards.
         loadBuffer = new ByteArrayInputStream(store.getRecord(1));
         loadIn = new DataInputStream(loadBuffer);
      } finally {
         store.closeRecordStore();
      }
   }

   /**
    * The length, then the values; null is written as length -1.
    */
   public static void writeIntArray(int[] a) throws Exception {
      saveOut.writeInt(a == null ? -1 : a.length);
      for (int i = 0; a != null && i < a.length; ++i) {
         saveOut.writeInt(a[i]);
      }
   }

   public static int[] readIntArray() throws Exception {
      // Mirrors writeIntArray: a negative length gives back null, and otherwise exactly n ints
      // follow.
      int n = loadIn.readInt();
      if (n < 0) {
         return null;
      }

      int[] a = new int[n];
      for (int i = 0; i < n; ++i) {
         a[i] = loadIn.readInt();
      }

      return a;
   }

   /**
    * Writes the layout loadAllData reads: the option count, then one 0 or 1 byte each. Errors are
    * swallowed, and the streams are dropped either way.
    */
   private static void saveOptions() {
      beginSave(1);
      prepareSave();
      try {
         saveOut.writeByte(options.length);
         for (int i = 0; i < options.length; ++i) {
            saveOut.writeByte(options[i] ? 1 : 0);
         }

         endSave(1);
      } catch (Exception e) {
      }

      saveBuffer = null;
      saveOut = null;
   }

   /**
    * Shows menu id without remembering the current one.
    */
   public static void goTo(int id) {
      // Nothing is pushed, so Back from this menu returns to whatever the stack held before.
      currentMenu = id;
      selectedItem = 0;
      leftSoftTarget = -1;
      rightSoftTarget = -1;
      setMenuLocked(false);
      if (id == 14 && GameWorld.player != null) {
         // the won level's kills are banked once, as the results open
         GameWorld.player.advanceStage();
      }

      buildMenu(id);
      // Puts the first list item at the top of the view.
      scrollY = viewTop;
   }

   private static void setMenuLocked(boolean locked) {
      GameWorld.menuLocked = locked;
      // paintShop counts the timer down once per paint and unlocks when it reaches 0.
      GameWorld.menuLockTimer = locked ? 10 : 0;
   }

   /**
    * Shows menu id; Back returns to the current one.
    */
   public static void openMenu(int id) {
      // menuBack pops these three values in reverse order: scrollY, then selectedItem, then
      // currentMenu.
      menuStack.push(new Integer(currentMenu));
      menuStack.push(new Integer(selectedItem));
      menuStack.push(new Integer(scrollY));
      goTo(id);
   }

   private static boolean isPage(int id) {
      // Pages show scrolling text through scrollY instead of a list.
      return id == 9 || id == 14 || id == 16 || id == 17;
   }

   /**
    * Builds the items, title, text and layout of menu id, keeping the selection.
    */
   public static void buildMenu(int id) {
      Vector list = new Vector();
      String body = null;
      int title = -1;
      Player player = GameWorld.player;
      // Any id without its own case is built as a weapon info menu, reading RaceHud.SLOT_ORDER[id
      // - 43].
      switch (id) {
      case 0:
         addItems(list, new int[]{3});
         // The continue item appears only when GameWorld reports a save in slot 2.
         if (GameWorld.hasSave(2)) {
            addItems(list, new int[]{4});
         }

         addItems(list, new int[]{7, 8, 9});
         if (GameWorld.moreGamesPanel != null && GameWorld.moreGamesPanel.enabled) {
            addItems(list, new int[]{99});
         }

         addItems(list, new int[]{11});
         break;
      case 1:
         title = 3;
         addItems(list, new int[]{36, 5, 6});
         break;
      case 2:
         title = 3;
         addItems(list, new int[]{12, 13, 14});
         break;
      case 3:
         title = 7;
         addItems(list, new int[]{15, 16});
         break;
      case 4:
         title = 139;
         addItems(list, new int[]{20, 7, 26, 21});
         break;
      case 5:
         title = 0;
         addItems(list, new int[]{1, 2});
         break;
      case 6:
         title = 8;
         body = getString(12) + ": " + GameWorld.bestScoreEasy + "\n" + getString(13) + ": " + GameWorld.bestScoreNormal + "\n" + getString(14) + ": " + GameWorld.bestScoreHard + "\n" + getString(5) + ": " + GameWorld.bestSurvivalScore + "\n" + getString(6) + ": " + GameWorld.bestBossRushScore;
         addItems(list, new int[]{19});
         break;
      case 9:
         title = 9;
         body = getString(31);
         break;
      case 14:
         title = 22;
         // Menu 14 reads the player's kills, score and stage text, so a player must exist.
         body = getString(153) + ": " + player.kills + "\n" + getString(23) + ": " + player.score + "\n" + getString(Player.stageTable[player.stageIndex][1]);
         break;
      case 15:
         title = 28;
         addItems(list, new int[]{0, 1, 2, 3, 4, 5, 6, 24});
         break;
      case 16:
         title = 25;
         body = "";
         break;
      case 17:
         title = 25;
         body = getString(27);
         break;
      case 42:
         title = 33;
         // One item per weapon slot the player has, with code 110 plus the slot; activateItem
         // turns the code back into the index.
         for (int slot = 0; slot < 6; ++slot) {
            if (player.hasWeapon(slot)) {
               addItems(list, new int[]{110 + slot});
            }
         }
         break;
      case 52:
         addItems(list, new int[]{150, 151, 38, 152});
         break;
      default:
         title = 33;
         body = getString(110 + RaceHud.SLOT_ORDER[id - 43]);
         addItems(list, new int[]{34});
      }

      items = new int[list.size()];
      for (int i = 0; i < items.length; ++i) {
         items[i] = ((Integer)list.elementAt(i)).intValue();
      }

      // Keeps the selection inside a list that has shrunk; an empty list selects 0.
      if (selectedItem >= items.length) {
         selectedItem = items.length > 0 ? items.length - 1 : 0;
      }

      menuTitle = title;
      int lh = lineHeight(3);
      itemHeight = lh + 8;
      bodyLines = body == null ? null : wrapText(body, GameWorld.fonts[3], GameWorld.width - 20, null);
      bodyHeight = bodyLines == null ? 0 : bodyLines.size() * lh + 6;
      // Space taken above the view: 10 px, plus the title line and 10 px, plus the body unless the
      // menu is a page. With lh 12, a title and a 3-line body: 10 + 22 + 42 = 74.
      viewTop = 10 + (title >= 0 ? lh + 10 : 0) + (isPage(id) ? 0 : bodyHeight);
      // Leaves data[3350] + 10 pixels below the view; paintMenu centres the soft key labels in
      // that band.
      viewHeight = GameWorld.height - viewTop - (data[3350] + 10);
      // pages scroll their text by scrollY alone, so their content never counts as taller
      contentHeight = isPage(id) || id == 15 ? 0 : items.length * itemHeight;
   }

   private static void addItems(Vector list, int[] codes) {
      for (int i = 0; i < codes.length; ++i) {
         list.addElement(new Integer(codes[i]));
      }
   }

   /**
    * Items 15 and 16 show options 0 and 1, 150 shows debugMode and 151 freePlay, each followed by
    * text 17 or 18. Item 38 shows levelChoice, and 99 shows the panel's own title.
    */
   private static String itemLabel(int code) {
      switch (code) {
      case 15:
      case 16:
      case 150:
      case 151:
         boolean on = code < 150 ? options[code - 15] : (code == 150 ? debugMode : freePlay);
         return getString(code) + ": " + getString(on ? 17 : 18);
      case 38:
         return getString(38) + ": " + levelChoice;
      case 99:
         return GameWorld.moreGamesPanel.title;
      default:
         return getString(code);
      }
   }

   // keeps the selected list item inside the view
   private static void showSelected() {
      // top is the item's offset within the list, and offset is how far the list has scrolled. The
      // branches scroll just far enough to put the item at the top or the bottom edge of the view.
      int top = selectedItem * itemHeight;
      int offset = viewTop - scrollY;
      if (top < offset) {
         scrollY = viewTop - top;
      } else if (top + itemHeight > offset + viewHeight) {
         scrollY = viewTop - (top + itemHeight - viewHeight);
      }
   }

   public static void selectNext() {
      if (items.length > 0) {
         // Moving past the last item wraps to the first, and selectPrevious wraps the other way.
         selectedItem = (selectedItem + 1) % items.length;
         showSelected();
      }
   }

   public static void selectPrevious() {
      if (items.length > 0) {
         selectedItem = (selectedItem + items.length - 1) % items.length;
         showSelected();
      }
   }

   public static void activateItem() {
      // An empty list gives code -1.
      int code = items.length > 0 ? items[selectedItem] : -1;
      Player player = GameWorld.player;
      switch (currentMenu) {
      case 0:
         if (code == 3) {
            openMenu(1);
         } else if (code == 4) {
            GameWorld.player = null;
            GameWorld.loadSavedGame = true;
            GameWorld.gameMode = 1;
            startGame();
         } else if (code == 99) {
            GameWorld.setScreen(5);
            menuOpen = false;
            GameWorld.moreGamesPanel.activate();
         } else if (code == 11) {
            GameWorld.setScreen(3);
         } else {
            // options 7 open menu 3, high scores 8 menu 6, help 9 menu 9
            openMenu(code == 7 ? 3 : (code == 8 ? 6 : 9));
         }
         break;
      case 1:
         // Items 36, 5 and 6 become modes 1, 2 and 3.
         chosenMode = selectedItem + 1;
         openMenu(2);
         break;
      case 2:
         GameWorld.player = null;
         GameWorld.gameMode = chosenMode;
         // The index among items 12, 13 and 14 becomes difficulty 0, 1 or 2.
         GameWorld.difficulty = selectedItem;
         GameWorld.loadSavedGame = false;
         startLevel = levelChoice;
         startGame();
         break;
      case 3:
         // Item 15 toggles option 0, sound, and item 16 toggles option 1, vibration.
         options[code - 15] = !options[code - 15];
         if (code == 15) {
            if (!options[0]) {
               stopSound();
            } else if (GameWorld.state <= 5) {
               // the menu music belongs to the front end, states 1 to 5
               playMusic(8);
            }
         }

         saveOptions();
         break;
      case 4:
         if (code == 20) {
            menuOpen = false;
         } else if (code == 7) {
            openMenu(3);
         } else if (code == 26) {
            GameWorld.retryLevel();
         } else {
            toMainMenu();
         }
         break;
      case 5:
         // Menu 5 offers items 1 and 2; choosing 1 turns sound on, and either choice is saved
         // before screen 2.
         options[0] = code == 1;
         if (!options[0]) {
            stopSound();
         }

         saveOptions();
         GameWorld.setScreen(2);
         break;
      case 6:
         // Rebuilding the menu refreshes its body text with the cleared scores.
         GameWorld.clearScores();
         buildMenu(6);
         break;
      case 9:
         menuBack();
         break;
      case 14:
         // Mode 1 moves on to the shop with goTo, so Back from the shop has no results menu to
         // return to.
         if (GameWorld.gameMode == 1) {
            goTo(15);
         } else {
            toMainMenu();
         }
         break;
      case 16:
         GameWorld.retryLevel();
         break;
      case 17:
         toMainMenu();
         break;
      case 42:
         player.weaponIndex = code - 110;
         menuOpen = false;
         break;
      case 52:
         if (code == 150) {
            debugMode = !debugMode;
         } else if (code == 151) {
            freePlay = !freePlay;
         } else if (code == 38) {
            // Wraps after 31 back to 0.
            levelChoice = (levelChoice + 1) % 32;
         } else if (player != null) {
            for (int slot = 0; slot < 6; ++slot) {
               player.unlockWeapon(slot);
            }
         }
         break;
      default:
         player.weaponIndex = RaceHud.SLOT_ORDER[currentMenu - 43];
         menuOpen = false;
      }
   }

   private static void startGame() {
      menuOpen = false;
      // Emptying the stack keeps Back in the game from returning to front-end menus.
      menuStack.removeAllElements();
      GameWorld.setScreen(7);
   }

   private static void toMainMenu() {
      stopSound();
      menuStack.removeAllElements();
      GameWorld.setScreen(4);
      menuOpen = true;
   }

   /**
    * Back: the stacked menu comes back; without one, the menu's own way out.
    */
   public static void menuBack() {
      // Three entries make one full level as pushed by openMenu.
      if (menuStack.size() >= 3) {
         scrollY = ((Integer)menuStack.pop()).intValue();
         selectedItem = ((Integer)menuStack.pop()).intValue();
         currentMenu = ((Integer)menuStack.pop()).intValue();
         setMenuLocked(false);
         // Rebuilding gives the restored menu current items and labels, such as toggled options.
         buildMenu(currentMenu);
         return;
      }

      switch (currentMenu) {
      case 5:
         // Selects item code 2 of menu 5, so Back answers the sound question with the same choice
         // as item 2: sound off.
         selectedItem = 1;
         activateItem();
         break;
      case 14:
         // On the results menu Back does the same as confirming.
         activateItem();
         break;
      case 16:
      case 17:
         toMainMenu();
         break;
      case 0:
         break;
      default:
         // the pause menu and the weapon menus close
         menuOpen = false;
         closeOnBack = false;
      }
   }

   /**
    * Shop (menu 15): the last cell goes on to the next level; an upgrade cell buys one level,
    * one purchase per won level.
    */
   public static void confirmItem() {
      Player player = GameWorld.player;
      // The last shop cell is item 24, which goes on to the next level.
      if (selectedItem == items.length - 1) {
         GameWorld.startNextLevel();
      } else if ((player.upgradesBought & 0xffff) == 0 && player.stageUnlocked(selectedItem) && player.tryUpgrade(selectedItem)) {
         ++player.upgradesBought;
         setMenuLocked(true);
      }
   }

   public static void gridUp() {
      // The grid has two columns: even indices are on the left and odd ones on the right, so
      // moving up or down steps by 2. From index 5, up goes to 3.
      if (selectedItem >= 2) {
         selectedItem -= 2;
      }
   }

   public static void gridDown() {
      if (selectedItem + 2 < items.length) {
         selectedItem += 2;
      }
   }

   public static void gridLeft() {
      if ((selectedItem & 1) == 1) {
         --selectedItem;
      }
   }

   public static void gridRight() {
      if ((selectedItem & 1) == 0 && selectedItem + 1 < items.length) {
         ++selectedItem;
      }
   }

   public static void paintMenuBackground(Graphics g) {
      resetClip(g);
      g.setColor(GameWorld.colors[3]);
      g.fillRect(0, 0, GameWorld.width, GameWorld.height);
      g.setColor(GameWorld.colors[7]);
      // Header band above the view, 4 px short of viewTop.
      g.fillRect(0, 0, GameWorld.width, viewTop - 4);
   }

   /**
    * Paints the current menu and registers its touch areas: group 0 for list items, group 7 for
    * shop cells.
    */
   public static void paintMenu(Graphics g) {
      int width = GameWorld.width;
      int lh = lineHeight(3);
      int[] colors = GameWorld.colors;
      g.setFont(GameWorld.fonts[3]);
      g.setColor(colors[0]);
      if (menuTitle >= 0) {
         g.drawString(getString(menuTitle), width >> 1, 10, Graphics.TOP | Graphics.HCENTER);
      }

      int textTop = 10 + (menuTitle >= 0 ? lh + 10 : 0);
      if (isPage(currentMenu)) {
         // Clamps a page's scroll between viewTop and viewTop minus the body's overflow. A 200 px
         // body in a 150 px view may scroll up to 50 px.
         int min = viewTop - Math.max(0, bodyHeight - viewHeight);
         scrollY = scrollY > viewTop ? viewTop : (scrollY < min ? min : scrollY);
         textTop = scrollY;
         g.setClip(0, viewTop, width, viewHeight);
      }

      for (int i = 0; bodyLines != null && i < bodyLines.size(); ++i) {
         g.drawString((String)bodyLines.elementAt(i), width >> 1, textTop + i * lh, Graphics.TOP | Graphics.HCENTER);
      }

      // The hit area table is reset for this menu's item count before the areas are added.
      GameWorld.initHitAreas(items.length);
      if (currentMenu == 15) {
         paintShop(g);
      } else {
         g.setClip(0, viewTop, width, viewHeight);
         for (int i = 0; i < items.length; ++i) {
            int y = scrollY + i * itemHeight;
            if (i == selectedItem) {
               g.setColor(colors[7]);
               g.fillRect(10, y, width - 20, itemHeight - 2);
            }

            g.setColor(i == selectedItem ? colors[14] : colors[0]);
            g.drawString(itemLabel(items[i]), width >> 1, y + 4, Graphics.TOP | Graphics.HCENTER);
            GameWorld.addHitArea(0, viewTop + i * itemHeight, width, itemHeight, 0, i);
         }
      }

      resetClip(g);
      int left = 34;
      // Back shows as the right label when there is a stacked menu to return to, or on the pause
      // and weapon menus; the cases below override both labels per menu.
      int right = menuStack.size() > 0 || currentMenu == 4 || currentMenu >= 42 ? 35 : -1;
      switch (currentMenu) {
      case 0:
         right = -1;
         break;
      case 9:
         left = -1;
         break;
      case 14:
         left = GameWorld.gameMode == 1 ? 24 : 21;
         break;
      case 15:
         left = selectedItem == items.length - 1 ? 24 : 29;
         break;
      case 16:
         left = 26;
         right = 21;
         break;
      case 17:
         left = 21;
      }

      // Centres a text line in the band of data[3350] + 10 pixels that viewHeight leaves below the
      // view.
      int y = GameWorld.height - (data[3350] + 10 + lh >> 1);
      g.setColor(colors[0]);
      if (left >= 0) {
         g.drawString(getString(left), 4, y, Graphics.TOP | Graphics.LEFT);
      }

      if (right >= 0) {
         g.drawString(getString(right), width - 4, y, Graphics.TOP | Graphics.RIGHT);
      }
   }

   // two columns of cells: the upgrades with their level bars, then the cell that goes on
   private static void paintShop(Graphics g) {
      Player player = GameWorld.player;
      int[] colors = GameWorld.colors;
      // A 10 px margin on each side and a 10 px gap between columns: width 240 gives cells 105
      // wide.
      int cellWidth = GameWorld.width - 30 >> 1;
      // Four rows with 5 px gaps: viewHeight 180 gives cells 40 high.
      int cellHeight = (viewHeight - 5 * 4) / 4;
      boolean canBuy = (player.upgradesBought & 0xffff) == 0;
      // The lock set by a purchase lasts 10 paints of the shop, counted here.
      if (GameWorld.menuLocked && --GameWorld.menuLockTimer <= 0) {
         setMenuLocked(false);
      }

      for (int i = 0; i < items.length; ++i) {
         int x = 10 + (i & 1) * (cellWidth + 10);
         int y = viewTop + (i >> 1) * (cellHeight + 5);
         // The last cell is always drawn as available.
         boolean open = i == items.length - 1 || player.stageUnlocked(i);
         // While locked, the selected cell's border blinks between colours 15 and 14.
         g.setColor(i == selectedItem ? (GameWorld.menuLocked && GameWorld.blink ? colors[15] : colors[14]) : colors[6]);
         g.drawRect(x, y, cellWidth, cellHeight);
         g.setColor(open ? colors[0] : colors[6]);
         String label = i == items.length - 1 ? getString(24) : getString(Player.upgradeTable[i][0]);
         g.drawString(label, x + (cellWidth >> 1), y + 3, Graphics.TOP | Graphics.HCENTER);
         if (i < items.length - 1) {
            int barWidth = cellWidth - 10;
            // A cell at 100 shows text 30 instead of a bar. Otherwise the selected cell, if a
            // purchase is possible, gets a colour-5 bar for upgradePercent(i, 1) underneath the
            // colour-4 bar of upgradePercent(i, 0).
            int now = player.upgradePercent(i, 0);
            if (now >= 100) {
               g.drawString(getString(30), x + (cellWidth >> 1), y + cellHeight - lineHeight(3) - 2, Graphics.TOP | Graphics.HCENTER);
            } else {
               if (i == selectedItem && canBuy && open) {
                  g.setColor(colors[5]);
                  g.fillRect(x + 5, y + cellHeight - 8, barWidth * player.upgradePercent(i, 1) / 100, 4);
               }

               g.setColor(colors[4]);
               g.fillRect(x + 5, y + cellHeight - 8, barWidth * now / 100, 4);
            }
         }

         GameWorld.addHitArea(x, y, cellWidth, cellHeight, 7, i);
      }
   }

   /**
    * Clears the keys and actions.
    */
   public static void clearInput() {
      // Resets both the held keys and the pending actions, so no press carries over into the next
      // screen.
      GameWorld.resetKeys();
      GameWorld.clearActionStates();
   }
}
