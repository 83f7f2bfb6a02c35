/*
 * Keeps a shared table of frame animations, read once from a stream, plus per-instance playback
 * cursors over it. load fills headers (direction, index and frame time per animation) and
 * animTileData (two packed ints per frame), and later calls skip the block. create or
 * createWithVariant binds an instance to one animation and resets it; update steps currentFrame by
 * two entries each time the frame time runs out, and draw unpacks the current pair for
 * GameUtil.drawFrame. load must run before preloadAnimation, create or reset, since they index the
 * static tables.
 */
import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;

public final class TileAnimation {

  // Three entries per animation: direction, animation index, frame time
  private static int headers [];
  /**
   * One row per animation, two ints per frame: packed sprite id and sheet cell, then packed x and
   * y offsets.
   */
  private static int animTileData [][];
  
  private int headerBase;
  
  private int frameTimer;
  
  private int direction;

  private int flags;
  
  private int currentFrame;

  private int animIndex;

  private int variant;
  
  // Load sprite header data
  public final static void load(DataInputStream dis) throws IOException {
    
    // The length prefix is read first so a repeated load can skip the whole block and keep the
    // tables from the first load.
    int len = dis.readShort();
    
    if (headers == null) {
      int animCount = dis.readShort();
      headers = new int[animCount*3];
      animTileData = new int[animCount][];
      
      for (int i=0 ; i<headers.length ; i+=3) {        
        int index = i/3;
        headers[i+0] = dis.readByte();
        headers[i+1] = index;
        headers[i+2] = dis.readShort();
        
        int num = dis.readByte();
        animTileData[index] = new int[(int)num*2];
         
        // Bit 0 means each frame stores its own sprite id; bit 1 means each frame has x and y byte
        // offsets, otherwise both stay zero.
        int format = dis.readByte();
        boolean perFrameSprite = (format & 0x01) == 0x01;
        boolean offset = (format & 0x02) == 0x02;
        
        int spriteId = -1;
        
        // Without bit 0, one sprite id precedes the frames and applies to all of them.
        if (!perFrameSprite) {
          spriteId = dis.readShort();
        }
        
        for (int ii=0 ; ii<num*2 ; ii+=2) {
          
          if (perFrameSprite) {
            spriteId = dis.readShort();
          }
          
          int column = dis.readByte();
          int row = dis.readByte(); 
          
          int ofX = 0;
          int ofY = 0;
          
          if (offset) {
            ofX = dis.readByte();
            ofY = dis.readByte();
          }
          
          // Low 16 bits: sheet cell (column, row), high 16 bits: sprite id
          animTileData[index][ii] = ((short)(column | row << 4) & 0xFFFF) | (((short)spriteId << 16) & 0xFFFF0000);
          
          // Low 16 bits: x offset, high 16 bits: y offset
          animTileData[index][ii+1] = ((short)ofX & 0xFFFF) | (((short)ofY << 16) & 0xFFFF0000);
        }
      }
    } else {
      dis.skipBytes(len);
    }
  }
  
  // This method sets the tile flags for sprites used in animations
  public final static void preloadAnimation(int index, int flag) {
    
    if (index < 0) {
      return;
    }
    
    // Only even entries hold sprite ids, so the loop steps by two.
    for (int i=0 ; i<animTileData[index].length ; i+=2) {
      
      // The right shift keeps the sign, so a stored id of -1 comes back negative and that frame is
      // skipped.
      int spriteId = (int)(animTileData[index][i] & 0xFFFF0000) >> 16;
      
      if (spriteId < 0) {
        continue;
      }
      // The sprite's existing need bits are kept and bit flag is added, e.g. flag 0 sets bit value
      // 1.
      int tileFlag = GameUtil.data[spriteId*15 + 13];
      tileFlag |= (1 << flag);
      GameUtil.setImageNeeds(spriteId, tileFlag);
    }
  }
  
  public final static TileAnimation create(int index) {
  
    if (index < 0) {
      return null;
    }  
    
    TileAnimation t = new TileAnimation();
    t.animIndex = index;
    t.headerBase = index * 3;
    t.variant = 0;
    t.reset();
    return t; 
  }
  
  public final static TileAnimation createWithVariant(int index, int variant) {
    
    if (index < 0) {
      return null;
    }  
    
    TileAnimation t = new TileAnimation();
    t.animIndex = index;
    t.headerBase = index * 3;
    t.variant = variant;
    t.reset();
    return t; 
  }
  
  public final void addFlags(int flag) {
    flags |= flag;
  }
  
  /**
   * Each call spends 60 units of frame time, so a frame time of 180 advances every third call; it
   * returns true only when a pass wraps and reset restarts it.
   */
  public final boolean update() {
    frameTimer -= 60;
    
    if (frameTimer <= 0) {
      frameTimer = headers[headerBase+2];
      if (direction < 0) {
        currentFrame -= 2;
        if (currentFrame < 0) {
          // With flag 1 the last frame is held: step back, set direction 0 and the largest timer
          // so later calls never advance. reset clears flags, so flag 1 must be added again after
          // each reset.
          if (hasFlag(1)) {
            currentFrame += 2;
            direction = 0;
            frameTimer = 0x7FFFFFFF;
            return false;
          }
          reset();
          return true;
        }
        return false;
      } else if (direction > 0) {
        currentFrame += 2;
        if (currentFrame >= animTileData[(int)animIndex].length) {
          if (hasFlag(1)) {
            currentFrame -= 2;
            direction = 0;
            frameTimer = 0x7FFFFFFF;
            return false;
          }
          reset();
          return true;
        }
        return false;
      }
    }
    return false;
  }
  
  public final void draw(Graphics g, int x, int y) {
    // A negative sprite id marks an empty frame, which draws nothing.
    int spriteId = (int)(animTileData[(int)animIndex][(int)currentFrame] & 0xFFFF0000) >> 16;
    if (spriteId >= 0) {
      short cell = (short)(animTileData[(int)animIndex][(int)currentFrame] & 0x0000FFFF);    
      short ofX = (short)(animTileData[(int)animIndex][(int)currentFrame+1] & 0x0000FFFF);
      short ofY = (short)((animTileData[(int)animIndex][(int)currentFrame+1] & 0xFFFF0000) >> 16);
      GameUtil.drawFrame(g, x+ofX, y+ofY, spriteId, variant, cell);
    } 
  }

  public final int getFirstSpriteId() {
    return (int)(animTileData[(int)animIndex][0] & 0xFFFF0000) >> 16;
  }
  
  public final int getDuration() {
    // Frame time times frame count, e.g. 4 frames at 120 give 480.
    return headers[headerBase+2] * (animTileData[(int)animIndex].length >> 1);
  }
  
  private TileAnimation() {
    
  }

  public final void reset() {
    // A negative direction plays backwards from the last frame pair, e.g. 3 frames give length 6
    // and start at 4.
    if (headers[headerBase+0] < 0) {
      currentFrame = animTileData[(int)animIndex].length-2;
    } else {
      currentFrame = 0;
    }
    frameTimer = headers[headerBase+2];
    direction = headers[headerBase+0];
    flags = 0;
  }
  
  private final boolean hasFlag(int flag) {
    if ((flags & flag) == flag) {
      return true;
    }
    return false;
  }
}
