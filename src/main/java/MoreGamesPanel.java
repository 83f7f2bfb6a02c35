/*
 * Builds a "more games" screen from a UTF-8 key=value resource named "mi", read when the panel is
 * constructed. Any read failure, or a missing application property named by moregames.url.jad.key,
 * leaves the panel disabled. Entries are the numbered games followed by an optional operator
 * entry. showEntry lays out the text area, loads icons and resolves the link; paint draws the
 * entry in the colours from loadSettings; updateScroll scrolls long text after a delay; and
 * handleInput cycles entries, returns to menu 0 or opens the link with platformRequest. Without
 * entries, activate opens the single link at once.
 */
import java.io.DataInputStream;
import java.io.InputStream;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Promotional "more games" panel with navigation and link handling.
 */
public final class MoreGamesPanel {

    /**
     * Set once by the constructor from loadDescriptor; activate does nothing while it is false.
     */
    public boolean enabled = false;
    private GameUtil midlet = null;
    /**
     * Makes openLink close the application even when platformRequest throws.
     */
    private boolean forceQuit = false;
    /**
     * Holds the descriptor's keys and values, stored untrimmed as strings.
     */
    private Hashtable properties = null;
    /**
     * Six RGB values: game background and text, operator background and text, then the two na
     * colours.
     */
    private int[] colors = null;
    /**
     * Counts the game entries plus one for an operator entry; it stays 0 when moregames.url is
     * set.
     */
    private int entryCount = 0;
    /**
     * Index 0 is game 1. An index past the last game selects the operator entry.
     */
    private int selectedIndex = 0;
    private String linkUrl = null;
    public String title = null;
    private Image softkeyIcons = null;
    private Image entryIcon = null;
    /**
     * Size of one softkey icon cell, or the font line height when the icon strip could not be
     * loaded.
     */
    private int keyWidth = 0, keyHeight = 0;
    /**
     * Text area set by showEntry: between the side keys, below the icon or top margin, and above
     * the bottom keys.
     */
    private int x, y, w, h;
    /**
     * scrollOffset is in pixels; scrollTimer counts down from 800 by 60 per updateScroll call
     * before scrolling starts.
     */
    private int scrollOffset = 0, scrollTimer = 0;
    /**
     * Wrapped description lines; showEntry must run before paint or paintTextLines, which read it
     * without a null check.
     */
    private Vector textLines = null;
    
    public MoreGamesPanel(GameUtil midlet) {
        this.midlet = midlet;
        properties  = new Hashtable();
        enabled     = loadDescriptor();
        if (enabled) loadSettings();
    }
    
    private final void loadSettings() {
        title = GameUtil.getString(99);
        // The default title is string 99, replaced by moregames.name when that key is present.
        if (properties.containsKey("moregames.name")) {
            try { title = (String)properties.get("moregames.name"); } catch (Exception e) {}
        }
        if (!properties.containsKey("moregames.url")) {
            // Counts consecutive game names from 1 and stops at the first gap: with games 1, 2 and
            // 4 the count is 2, plus one for an operator.
            for (int value = 1; properties.containsKey("moregames.game." + value + ".name"); ++value) ++entryCount;
            if (properties.containsKey("moregames.operator.name")) ++entryCount;
        }
        colors = new int[6];
        // Colours are parsed as hex, so "FF8000" gives 0xFF8000; a malformed value throws out of
        // the constructor.
        if (properties.containsKey("moregames.color.game.bg")) colors[0] = Integer.parseInt((String)properties.get("moregames.color.game.bg"), 16);
        else colors[0] = 0;
        if (properties.containsKey("moregames.color.game.desc")) colors[1] = Integer.parseInt((String)properties.get("moregames.color.game.desc"), 16);
        else colors[1] = 0xFFFFFF;
        if (properties.containsKey("moregames.color.operator.bg")) colors[2] = Integer.parseInt((String)properties.get("moregames.color.operator.bg"), 16);
        else colors[2] = 0;
        if (properties.containsKey("moregames.color.operator.desc")) colors[3] = Integer.parseInt((String)properties.get("moregames.color.operator.desc"), 16);
        else colors[3] = 0xFFFFFF;
        if (properties.containsKey("moregames.color.na.bg")) colors[4] = Integer.parseInt((String)properties.get("moregames.color.na.bg"), 16);
        else colors[4] = 0xFF0000;
        if (properties.containsKey("moregames.color.na.desc")) colors[5] = Integer.parseInt((String)properties.get("moregames.color.na.desc"), 16);
        else colors[5] = 0xFFFFFF;
        if (properties.containsKey("moregames.force.quit")) {
            final String value = (String)properties.get("moregames.force.quit");
            // Only the exact string "true" enables forced quit.
            if (value.equals("true")) forceQuit = true;
            else forceQuit = false;
        }
    }
    
    /**
     * Any exception while reading or parsing makes the method return false, which disables the
     * panel.
     */
    private final boolean loadDescriptor() {
        try {
            StringBuffer buffer = new StringBuffer();
            DataInputStream dataInputStream = new DataInputStream(getClass().getResourceAsStream("mi"));
            // Appends decoded characters until readUtf8Char reports -1.
            for (int ch = 0; (ch = this.readUtf8Char(dataInputStream)) != -1; buffer = buffer.append((char)ch)) {}
            dataInputStream.close();
            this.parseProperties(buffer.toString());
            
            String key;
            // When the descriptor names a JAD key, the application must define that property,
            // otherwise the panel is disabled.
            if ((key = (String) properties.get("moregames.url.jad.key")) != null && midlet.getAppProperty(key) == null) return false;
            return true;
        } catch (Exception e) {
            return false;
        }
    }
    
    /**
     * Decodes one UTF-8 sequence. A lead byte sets how many continuation bytes remain and their
     * top bits, and each continuation adds 6 bits: 0xC3 gives 0xC0 with one byte left, and 0xA9
     * adds 0x29 for 0xE9. Returns -1 on end of stream, a null stream or an exception.
     */
    private final int readUtf8Char(final InputStream is) {
        int result = -1;
        if (is == null) return -1;
        boolean done = false;
        try {
            int ch = 0, remain = 0, codepoint = 0;
            while (!done && (ch = is.read()) != -1) {
                if (remain > 0 && (ch & 0xC0) == 128) {
                    --remain;
                    codepoint |= (ch & 0x3F) << remain * 6;
                    if (remain == 0) { done = true; result = codepoint; }
                }
                else {
                    codepoint = (remain = 0);
                    if ((ch & 0x80) == 0) { done = true; result = ch; }
                    else if ((ch & 0xE0) == 192) { remain = 1; codepoint = (ch & 0x1F) << 6; }
                    else if ((ch & 0xF0) == 224) { remain = 2; codepoint = (ch & 0xF) << 12; }
                    else if ((ch & 0xF8) == 240) { remain = 3; codepoint = (ch & 0x7) << 18; }
                }
            }
        }
        catch (Exception e) {}
        return result;
    }
    
    // Parses "key=value" lines separated by CR LF.
    private final void parseProperties(final String text) {
        // Each line runs from lineStart to the next CR. The key ends at the first '=' after
        // lineStart, and the next line starts two characters later, past the LF. Text after the
        // final CR is never stored, so "a=1\r\nb=2\r\n" gives a=1 and b=2.
        int lineEnd = 0;
        StringBuffer stringBuffer = new StringBuffer();
        StringBuffer stringBuffer2 = new StringBuffer();
        int lineStart = 0;
        while ((lineEnd = text.indexOf(13, lineStart)) != -1) {
            int equals = text.indexOf(61, lineStart);
            stringBuffer = stringBuffer.append(text.substring(lineStart, equals++));
            stringBuffer2 = stringBuffer2.append(text.substring(equals, lineEnd));
            properties.put(stringBuffer.toString(), stringBuffer2.toString());
            stringBuffer = new StringBuffer();
            stringBuffer2 = new StringBuffer();
            lineStart = lineEnd + 2;
        }
    }
    
    /**
     * A game entry is drawn with colours 0 and 1 and its icon centred at the top; the operator
     * entry uses colours 2 and 3, with the icon at bottom right above the keys. Always returns
     * false.
     */
    public final boolean paint(final Graphics g) {
        g.setClip(0, 0, GameWorld.width, GameWorld.height);
        if (properties.containsKey("moregames.game." + (this.selectedIndex + 1) + ".name")) {
            g.setColor(this.colors[0]);
            g.fillRect(0, 0, GameWorld.width, GameWorld.height);
            g.setColor(this.colors[1]);
            if (entryIcon != null) g.drawImage(this.entryIcon, (GameWorld.width >> 1) - (this.entryIcon.getWidth() >> 1), 4, Graphics.TOP | Graphics.LEFT);
        } else if (properties.containsKey("moregames.operator.name")) {
            g.setColor(colors[2]);
            g.fillRect(0, 0, GameWorld.width, GameWorld.height);
            g.setColor(colors[3]);
            if (entryIcon != null) g.drawImage(this.entryIcon, GameWorld.width - this.keyWidth, GameWorld.height - this.keyHeight - entryIcon.getHeight(), Graphics.TOP | Graphics.LEFT);
        }
        paintTextLines(g);
        paintButtons(g);
        return false;
    }
    
    /**
     * The icon strip has six cells of keyWidth. Each key clips to one cell and offsets the strip
     * so that cell shows: cell 5 for the left arrow, cell 4 for the right arrow, cell 0 for the
     * link and cell 1 for back. The arrows appear only with more than one entry.
     */
    private final void paintButtons(final Graphics g) {
        boolean hasLink = false;
        // An index past the games selects the operator entry, with its own colours and link.
        final boolean game = properties.containsKey("moregames.game." + (selectedIndex + 1) + ".name");
        g.setColor(colors[game ? 1 : 3]);
        if (properties.containsKey("moregames.game." + (selectedIndex + 1) + ".link")) hasLink = true;
        if (!game && properties.containsKey("moregames.operator.link")) hasLink = true;
        
        if (softkeyIcons != null && entryCount > 1) {
            g.setClip(0, 0, this.keyWidth, GameWorld.height);
            g.drawImage(this.softkeyIcons, -(5 * this.keyWidth), (GameWorld.height >> 1) - (this.keyHeight >> 1), Graphics.TOP | Graphics.LEFT);
            g.setClip(GameWorld.width - this.keyWidth, 0, this.keyWidth, GameWorld.height);
            g.drawImage(this.softkeyIcons, GameWorld.width - this.keyWidth - 4 * this.keyWidth, (GameWorld.height >> 1) - (this.keyHeight >> 1), Graphics.TOP | Graphics.LEFT);
        }
        // The link icon needs both the strip and a resolved linkUrl; otherwise
        // moregames.text.visit, if present, is drawn at bottom left.
        if (hasLink) {
            if (this.softkeyIcons != null && this.linkUrl != null) { g.setClip(0, GameWorld.height - this.keyHeight, this.keyWidth, this.keyHeight); g.drawImage(this.softkeyIcons, 0 * this.keyWidth, GameWorld.height - this.keyHeight, Graphics.TOP | Graphics.LEFT); }
            else { g.setClip(0, GameWorld.height - this.keyHeight, GameWorld.width, this.keyHeight); if (properties.containsKey("moregames.text.visit")) g.drawString((String)properties.get("moregames.text.visit"), 0, GameWorld.height - this.keyHeight, Graphics.TOP | Graphics.LEFT); }
        }
        // Without icons, the back cue is moregames.text.back, right-aligned at the screen edge.
        if (this.softkeyIcons != null) { g.setClip(GameWorld.width - this.keyWidth, GameWorld.height - this.keyHeight, this.keyWidth, this.keyHeight); g.drawImage(this.softkeyIcons, GameWorld.width - this.keyWidth - 1 * this.keyWidth, GameWorld.height - this.keyHeight, Graphics.TOP | Graphics.LEFT); }
        else { g.setClip(0, GameWorld.height - this.keyHeight, GameWorld.width, this.keyHeight); if (properties.containsKey("moregames.text.back")) g.drawString((String)this.properties.get("moregames.text.back"), GameWorld.width, GameWorld.height - this.keyHeight, Graphics.TOP | Graphics.RIGHT); }
    }
    
    public final void paintTextLines(final Graphics g) {
        final int lineHeight = (byte)(GameWorld.fontMetrics[3] >> 16 & 0xFF) + 0;
        final int textHeight = lineHeight * this.textLines.size();
        int rows = this.textLines.size();
        if (textHeight > this.h) rows += 2;
        int rowY = this.y - scrollOffset % lineHeight;
        int line = this.scrollOffset / lineHeight % rows;
        g.setClip(this.x, this.y, this.w, this.h);
        for (int row = 0; row < rows; ++row) {
            // Each line is centred on the screen.
            if (line < this.textLines.size()) g.drawString(this.textLines.elementAt(line).toString(), GameWorld.width / 2, rowY, Graphics.TOP | Graphics.HCENTER);
            rowY += lineHeight;
            if (++line >= rows) line = 0;
        }
    }
    
    /**
     * Loads the icon strip once, using a width of one sixth of the image. A game entry's icon
     * pushes the text area below it, while the operator icon shrinks the area's height. The link
     * comes from the application property named by a link.jad.key, if one is given, and from the
     * plain link key otherwise. Text wraps at w - 20, and scrolling restarts after the delay.
     * Always returns false.
     */
    public final boolean showEntry(final int index) {
        if (this.softkeyIcons == null) {
            try { this.softkeyIcons = Image.createImage("/mg/softkeyicons.png"); this.keyWidth = this.softkeyIcons.getWidth() / 6; this.keyHeight = this.softkeyIcons.getHeight(); }
            catch (Exception e) { this.softkeyIcons = null; }
        }
        if (this.softkeyIcons == null) this.keyWidth = this.keyHeight = (byte)(GameWorld.fontMetrics[3] >> 16 & 0xFF) + 0;
        this.x = this.keyWidth;
        this.w = GameWorld.width - 2 * this.x;
        this.y = 4;
        this.h = GameWorld.height - (this.y + this.keyHeight);
        String desc = "";
        if (properties.containsKey("moregames.game." + (index + 1) + ".name")) {
            desc = (String) properties.get("moregames.game." + (index + 1) + ".desc");
            try { this.entryIcon = Image.createImage("/mg/game" + (index + 1) + ".png"); this.y = this.entryIcon.getHeight() + 8; this.h = GameWorld.height - (this.y + this.keyHeight); }
            catch (Exception e) { this.entryIcon = null; }
            String key;
            if ((key = (String) this.properties.get("moregames.game." + (index + 1) + ".link.jad.key")) != null) this.linkUrl = this.midlet.getAppProperty(key);
            else this.linkUrl = (String) this.properties.get("moregames.game." + (index + 1) + ".link");
        }
        else if (properties.containsKey("moregames.operator.name")) {
            desc = (String) properties.get("moregames.operator.desc");
            try { this.entryIcon = Image.createImage("/mg/operator.png"); this.h = GameWorld.height - (this.y + this.keyHeight + this.entryIcon.getHeight()); }
            catch (Exception e) { this.entryIcon = null; }
            String key;
            if ((key = (String) this.properties.get("moregames.operator.link.jad.key")) != null) this.linkUrl = this.midlet.getAppProperty(key);
            else this.linkUrl = (String) this.properties.get("moregames.operator.link");
        }
        this.textLines = GameUtil.wrapText(desc, GameWorld.fonts[3], this.w - 20, null);
        this.scrollOffset = 0;
        this.scrollTimer = 800;
        return false;
    }
    
    /**
     * From 800, the timer reaches -40 on the 14th call, so scrolling starts on the 15th and moves
     * one pixel per call, only when the text overflows the area.
     */
    public final void updateScroll() {
        if (textLines != null && this.scrollTimer <= 0) {
            if (this.textLines.size() * ((byte)(GameWorld.fontMetrics[3] >> 16 & 0xFF) + 0) > this.h) ++this.scrollOffset;
        }
        else this.scrollTimer -= 60;
    }
    
    /**
     * Actions 9 and 10 step the selection back or forward with wraparound, so with 3 entries going
     * back from 0 gives 2. Action 12 drops the images and returns to menu 0, and 13 or 11 opens a
     * resolved link. Always returns false.
     */
    public final boolean handleInput() {
        if (GameWorld.isActionTriggered(9)) {
            if (this.selectedIndex > 0) --this.selectedIndex;
            else this.selectedIndex = this.entryCount - 1;
            this.showEntry(this.selectedIndex);
        }
        if (GameWorld.isActionTriggered(10)) {
            if (this.selectedIndex < this.entryCount - 1) ++this.selectedIndex;
            else this.selectedIndex = 0;
            this.showEntry(this.selectedIndex);
        }
        if (GameWorld.isActionTriggered(12)) { this.entryIcon = null; this.softkeyIcons = null; GameUtil.menuStack.removeAllElements(); GameUtil.goTo(0); GameUtil.menuOpen = true; }
        if ((GameWorld.isActionTriggered(13) || GameWorld.isActionTriggered(11)) && this.linkUrl != null) this.openLink();
        return false;
    }
    
    /**
     * A global moregames.url replaces the entry link, and the application property named by
     * moregames.url.jad.key wins over both. The application is closed with destroyApp(false) when
     * the request does not throw, or always when forceQuit is set.
     */
    private final void openLink() {
        if (this.properties.containsKey("moregames.url")) this.linkUrl = (String)properties.get("moregames.url");
        String key;
        if ((key = (String)properties.get("moregames.url.jad.key")) != null) this.linkUrl = this.midlet.getAppProperty(key);
        boolean requested = true;
        try { this.midlet.platformRequest(this.linkUrl); }
        catch (Exception e) { requested = false; }
        if (requested || forceQuit) GameUtil.instance.destroyApp(false);
    }
    
    /**
     * Does nothing while the panel is disabled.
     */
    public final void activate() {
        if (enabled) {
            // With a game list, the panel shows the current entry; without one, it opens the
            // single link at once and returns to the main menu.
            if (entryCount > 0) { showEntry(selectedIndex); return; }
            openLink();
            GameUtil.menuStack.removeAllElements();
            GameUtil.goTo(0);
            GameUtil.menuOpen = true;
        }
    }
}
