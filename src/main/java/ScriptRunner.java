/*
 * Runs scripted scenes from a table of bytecode arrays, one array per script id. `loadScripts`
 * fills the shared table once and must run before `start` or `preloadScript` index into it.
 * `start` creates a runner with its own program counter and actor list and adds it to a static
 * list, which `updateAll` steps and prunes on each call. An opcode that must wait stores a
 * `waitId` and leaves `execute`; `resumeWait` or `notifyActorDone` later copy that id into
 * `resumeId`, and the next `execute` call finishes the opcode. `preloadScript` walks the same
 * bytecode using each opcode's operand size, loading resources without running anything.
 */
import java.io.DataInputStream;
import java.io.IOException;
import java.util.Vector;

import javax.microedition.lcdui.Display;

public final class ScriptRunner {
  
  /**
   * Opcode byte values as they appear in the bytecode. Value 0 is not an opcode: `execute` uses
   * `opcode == 0` to mean "fetch the next byte". Any opcode whose operand layout changes must be
   * updated in both `execute` and `preloadScript`, because both skip operands by their exact byte
   * counts.
   */
  private static final byte OP_SHOW_TITLE = 1;
  private static final byte OP_DISSOLVE = 2;
  private static final byte OP_LETTERBOX_IN = 3;
  private static final byte OP_LETTERBOX_OUT = 4;
  private static final byte OP_CAMERA_FOLLOW_ACTOR = 5;
  private static final byte OP_SET_SCROLL_SPEED = 6;
  private static final byte OP_EASE_SCROLL_SPEED = 7;
  private static final byte OP_SHAKE = 8;
  private static final byte OP_SET_TIMED_ACTOR = 9;
  private static final byte OP_SET_PHASE = 10;
  private static final byte OP_CAMERA_FOLLOW_ENTITY = 11;
  private static final byte OP_SHOW_OVERLAY = 12;
  private static final byte OP_SET_LETTERBOX = 13;
  private static final byte OP_EQUIP_ITEM = 14;
  private static final byte OP_CLEAR_INPUT = 15;
  private static final byte OP_SPAWN_BOSS = 16;
  private static final byte OP_CREATE_ACTOR = 17;
  private static final byte OP_CREATE_UNIT = 18;
  private static final byte OP_COPY_STAGE_OBJECT = 19;
  private static final byte OP_SPAWN_ACTOR_AT_ENTITY = 20;
  private static final byte OP_CREATE_ACTOR_AT_ACTOR = 21;
  /**
   * `execute` reads and discards one byte and one short for this opcode, and `preloadScript` skips
   * the same 3 bytes, so scripts containing it stay aligned.
   */
  private static final byte OP_IGNORED = 22;
  private static final byte OP_DIALOG_BOX = 32;
  private static final byte OP_SHOW_MESSAGE = 33;
  private static final byte OP_HIDE_MESSAGE = 34;
  private static final byte OP_TEXT_BOX = 35;
  private static final byte OP_SET_HINT_KEY = 36;
  private static final byte OP_SLIDE_HUD_IN = 37;
  private static final byte OP_SLIDE_HUD_OUT = 38;
  private static final byte OP_SHOW_STORY_HINT = 39;
  private static final byte OP_RANDOM_UPGRADE = 40;
  private static final byte OP_TIMED_MESSAGE = 41;
  private static final byte OP_TIMED_MESSAGE_ALT = 42;
  private static final byte OP_WAIT_EVENT = 48;
  private static final byte OP_WAIT_ACTOR_EVENT = 49;
  private static final byte OP_WAIT_ENTITY_EVENT = 50;
  private static final byte OP_WAIT_TICKS = 51;
  private static final byte OP_SET_SPEED = 64;
  private static final byte OP_SET_SPRITE_ANGLE = 65;
  private static final byte OP_ADD_FLAG = 66;
  private static final byte OP_RESPAWN_SPRITE = 67;
  private static final byte OP_ACTOR_FOLLOW_ACTOR = 68;
  private static final byte OP_ACTOR_FOLLOW_ENTITY = 69;
  private static final byte OP_ATTACK_SPRITE = 70;
  private static final byte OP_KILL_SPRITE = 71;
  private static final byte OP_DESTROY_SPRITE = 72;
  private static final byte OP_MOVE_BY = 73;
  private static final byte OP_SET_PROPERTY = 74;
  private static final byte OP_SET_BEHAVIOR = 75;
  private static final byte OP_SET_END_ACTION = 76;
  private static final byte OP_TETHER_SPRITE = 77;
  private static final byte OP_MARK_ACTIVE_MOUNT = 78;
  private static final byte OP_ENTITY_FOLLOW_ACTOR = 80;
  private static final byte OP_ENTITY_FOLLOW_ENTITY = 81;
  private static final byte OP_ENTITY_FACE = 82;
  private static final byte OP_ENTITY_ATTACK = 83;
  private static final byte OP_PLAYER_FLY_IN = 96;
  private static final byte OP_UPGRADE = 97;
  private static final byte OP_PLAYER_TO_CENTRE = 98;
  private static final byte OP_WAIT_PLAYER_ACTION = 99;
  private static final byte OP_CLEAR_CONTROLS = 100;
  private static final byte OP_ADD_MINION = 112;
  private static final byte OP_DISMISS_MINIONS = 113;
  
  /**
   * Every running runner, shared by all static entry points. Finished runners are dropped by
   * `updateAll`, by `stopById` or by `clearAll`.
   */
  private static Vector sequences = new Vector(5);
  /**
   * One array per script id, filled by `loadScripts`. It stays null until the first load, so
   * `start`, `preloadScript` and the constructor fail if called earlier.
   */
  private static byte[][] bytecodes;
  /**
   * -1 means no wait is pending. Otherwise it holds the event id this runner waits for: 6 for
   * boxes, 9 for HUD slides, 8 for tick countdowns, 100 plus an operand for actor or entity
   * events, 200 plus a control bit for player actions, or a raw operand for plain events.
   */
  private int waitId;
  /**
   * Set from outside by `resumeWait` or `notifyActorDone`. A waiting opcode completes once this
   * equals `waitId`, and both fields are then reset to -1.
   */
  private int resumeId;
  
  /**
   * Sprites that opcodes address by index, in the order they were added. Index 0 is always the
   * player. The constructor replaces this vector with a fresh one.
   */
  private Vector actors = new Vector(20);
  /**
   * Serves two purposes. For actor and entity waits it is the index of the awaited sprite, which
   * `notifyActorDone` checks. For tick waits it is the remaining countdown. -1 when unused.
   */
  private int waitIndex;
  private int scriptId;
  /**
   * The opcode currently being run. It is kept across `execute` calls while waiting, so the next
   * call re-enters the same case without fetching a new byte.
   */
  private int opcode;
  private int pc;
  private byte[] code;
  /**
   * Set by `start` and cleared by `reset` when the code runs out. `updateAll` removes the runner
   * once this is false.
   */
  private boolean active;
  /**
   * The sprite chosen by an actor or entity wait. `resumeWait` with a non-null sprite resumes only
   * a runner whose `waitSprite` is that sprite.
   */
  private Sprite waitSprite;
  
  /// Reads the script table: script count, data size, then groups of
  /// length-prefixed bytecode entries stored in one flat array.
  /// If the table is already loaded, the data is skipped.
  public static final void loadScripts(DataInputStream data) throws IOException {
    // `dataSize` is used only to skip the table when it is already loaded. For the stream to end
    // up positioned just after the table, the payload that follows must be exactly `dataSize`
    // bytes.
    short scriptCount = data.readShort();
    short dataSize = data.readShort();
    
    // Only the first call parses the data, so reloading never replaces scripts that running
    // runners hold references to.
    if (bytecodes == null) {
      int written = 0;
      // Entries are stored in reading order across all groups, and the grouping itself is not
      // kept. With groups of 2 and 3 entries, the script ids are 0 to 4. More entries in total
      // than `scriptCount` would overrun the array.
      bytecodes = new byte[scriptCount][];
      short groupCount = data.readShort();
      
      for (int group = 0; group < groupCount; group++) {
        byte entryCount = data.readByte();
        
        for (int entry = 0; entry < entryCount; entry++) {
          // Each entry is prefixed with its length as a big-endian short, followed by that many
          // bytes of bytecode.
          short len = data.readShort();
          bytecodes[written] = new byte[len];
          data.readFully(bytecodes[written], 0, len);
          written++;
        }
      }
    } else {
      data.skipBytes(dataSize);
    }
  }
  
  /**
   * Builds the actor list in a fixed order: player at 0, then the enemy if it has spawned and
   * `gameMode` is not 3, then the player's mount if any. Script indices depend on this order; with
   * the enemy added the mount is index 2, without it the mount is index 1. With `immediate` false,
   * the first opcodes run on the next `updateAll`.
   */
  public static final void start(int scriptId, boolean immediate) {
    ScriptRunner runner = new ScriptRunner(scriptId);
    sequences.addElement(runner);
    runner.actors.addElement(GameWorld.player);
    
    if (GameWorld.enemy != null && GameWorld.enemy.spawned && GameWorld.gameMode != 3) {
      runner.actors.addElement(GameWorld.enemy);
    }
    
    Enemy2 mount;
    if ((mount = GameWorld.player.mount) != null) {
      runner.actors.addElement(mount);
    }
    
    // Set before running so that a script which finishes during this first `execute` can clear it
    // through `reset`.
    runner.active = true;
    if (immediate) {
      runner.execute();
    }
  }
  
  /**
   * Gives each registered runner one `execute` pass per call.
   */
  public static final void updateAll() {
    int count = sequences.size();
    ScriptRunner runner = null;
    
    for (int i = 0; i < count; i++) {
      runner = (ScriptRunner) sequences.elementAt(i);
      
      runner.execute();
      // After a removal, the loop re-reads the size and steps `i` back so that the element shifted
      // into slot `i` is not skipped.
      if (!runner.active) {
        sequences.removeElement(runner);
        count = sequences.size();
        i--;
      }
    }
  }
  
  /**
   * Resumes only the first runner whose `waitId` matches. A null sprite matches any such runner. A
   * non-null sprite must be that runner's `waitSprite`; otherwise the search goes on to later
   * runners.
   */
  public static final void resumeWait(int waitId, Sprite sprite) {
    int count = sequences.size();
    ScriptRunner runner = null;
    
    for (int i = 0; i < count; i++) {
      runner = (ScriptRunner) sequences.elementAt(i);
      
      if (runner.waitId == waitId) {
        if (sprite == null) {
          runner.resumeId = waitId;
          return;
        }
        
        if (runner.waitSprite == sprite) {
          runner.resumeId = waitId;
          return;
        }
      }
    }
  }
  
  /**
   * Resumes every runner whose `waitIndex` points at this sprite in its own actor list, by setting
   * `resumeId` to its current `waitId`. The bounds check matters because `waitIndex` may be -1 or
   * a tick countdown rather than an index.
   */
  public static final void notifyActorDone(Sprite sprite) {
    int count = sequences.size();
    ScriptRunner runner = null;
    
    for (int i = 0; i < count; i++) {
      runner = (ScriptRunner) sequences.elementAt(i);
      if (runner.waitIndex < runner.actors.size() && runner.waitIndex >= 0
          && runner.actors.elementAt(runner.waitIndex) == sprite) {
        runner.resumeId = runner.waitId;
      }
    }
  }
  
  /**
   * Stops the first runner with this script id and undoes its scene state.
   */
  public static final void stopById(int scriptId) {
    int count = sequences.size();
    ScriptRunner runner = null;
    
    for (int i = 0; i < count; i++) {
      runner = (ScriptRunner) sequences.elementAt(i);
      
      if (runner.scriptId == scriptId) {
        int actorCount = runner.actors.size();
        
        // Starts at 1 so the player at index 0 is left alone. Enemies are respawned with sides 256
        // (the same value `OP_SPAWN_BOSS` derives from byte 8) and angle 180; every other tracked
        // sprite is simply marked inactive.
        for (int idx = 1; idx < actorCount; idx++) {
          Sprite actor;
          if ((actor = (Sprite) runner.actors.elementAt(idx)) instanceof Enemy) {
            ((Enemy) actor).spawn(256, 180);
          } else {
            actor.active = false;
          }
        }
        
        // Unlike a normal finish, this path does not call `onSceneEnd` or clear the actor list. It
        // restores the cutscene flag, player control and message display directly, then drops the
        // runner.
        GameWorld.cutsceneActive = false;
        GameWorld.player.restoreControl();
        GameWorld.hideMessage();
        sequences.removeElementAt(i);
        return;
      }
    }
  }
  
  /// Walks a script's bytecode and preloads the resources its opcodes need.
  public static final void preloadScript(int scriptId) {
    // A negative id is ignored. Each case below advances `pc` by exactly the operand bytes
    // `execute` reads for that opcode. Opcodes with no operands (for example 1 to 4, 15, 34, 37,
    // 38, 40, 100 and 113) match no case and consume only their opcode byte.
    if (scriptId >= 0) {
      byte[] data = bytecodes[scriptId];
      int pc = 0;
      
      while (pc < data.length) {
        switch (data[pc++]) {
          case OP_CAMERA_FOLLOW_ACTOR:
          case OP_SET_SCROLL_SPEED:
          case OP_EASE_SCROLL_SPEED:
          case OP_CAMERA_FOLLOW_ENTITY:
          case OP_WAIT_ACTOR_EVENT:
          case OP_WAIT_ENTITY_EVENT:
          case OP_WAIT_TICKS:
          case OP_ADD_FLAG:
          case OP_SET_BEHAVIOR:
          case OP_SET_END_ACTION:
          case OP_PLAYER_FLY_IN:
          case OP_PLAYER_TO_CENTRE:
            
            pc += 2;
            break;
          
          case OP_SHAKE:
          case OP_SET_PHASE:
          case OP_SET_LETTERBOX:
          case OP_EQUIP_ITEM:
          case OP_SHOW_STORY_HINT:
          case OP_WAIT_EVENT:
          case OP_ATTACK_SPRITE:
          case OP_KILL_SPRITE:
          case OP_DESTROY_SPRITE:
          case OP_MARK_ACTIVE_MOUNT:
          case OP_ENTITY_ATTACK:
          case OP_UPGRADE:
          case OP_WAIT_PLAYER_ACTION:
            pc++;
            break;
          
          // The actor type is the first operand; the two shorts after it are skipped with it, 5
          // bytes in all.
          case OP_SET_TIMED_ACTOR:
            Actor.preloadActor(data[pc]);
            pc += 5;
            break;
          
          case OP_SHOW_OVERLAY:
            GameUtil.setImageNeeds(120, 1);
            pc++;
            break;
          
          case OP_IGNORED:
          case OP_SPAWN_BOSS:
          case OP_TEXT_BOX:
          case OP_SET_SPEED:
          case OP_SET_SPRITE_ANGLE:
          case OP_MOVE_BY:
            pc += 3;
            break;
          
          case OP_CREATE_ACTOR:
          // The actor type is the fourth operand byte in both layouts: after sides and an angle
          // short, or after an actor index and an angle short.
          case OP_CREATE_ACTOR_AT_ACTOR: {
            pc += 3;
            byte actorType = data[pc];
            pc += 2;
            Actor.preloadActor(actorType);
            break;
          }
          
          // The unit type is the first of six operand bytes: type, formation, sides, angle short,
          // final byte.
          case OP_CREATE_UNIT: {
            byte spriteType = data[pc];
            pc += 6;
            GameWorld.preloadUnit(spriteType);
            break;
          }
          
          case OP_COPY_STAGE_OBJECT: {
            byte objectType = data[pc];
            pc += 2;
            MapObject.loadResources(objectType);
            break;
          }
          
          case OP_SPAWN_ACTOR_AT_ENTITY: {
            byte actorType = data[pc];
            pc += 4;
            Actor.preloadActor(actorType);
            break;
          }
          
          case OP_DIALOG_BOX: {
            // Reads the portrait id as an unsigned big-endian 16-bit value. `execute` reads it as
            // a signed short, so the two agree only for ids below 32768.
            int portraitId = (data[pc] & 255) << 8 | data[pc + 1] & 255;
            GameUtil.setImageNeeds(portraitId, 1);
            GameUtil.setImageNeeds(portraitId + 1, 1);
            // Also requests an image found through the `GameUtil.data` table, which has 15 entries
            // per portrait. For portrait 2 this requests images 2, 3 and `data[39] + 198`.
            GameUtil.setImageNeeds(GameUtil.data[portraitId * 15 + 9] + 198, 1);
            pc += 6;
            break;
          }
          
          case OP_SHOW_MESSAGE:
          case OP_ACTOR_FOLLOW_ACTOR:
          case OP_ACTOR_FOLLOW_ENTITY:
          case OP_SET_PROPERTY:
          case OP_ENTITY_FOLLOW_ACTOR:
          case OP_ENTITY_FOLLOW_ENTITY:
            pc += 4;
            break;
          
          case OP_SET_HINT_KEY:
            GameUtil.setImageNeeds(212, 1);
            pc += 2;
            break;
          
          case OP_TIMED_MESSAGE:
          case OP_TIMED_MESSAGE_ALT:
          case OP_TETHER_SPRITE:
            pc += 6;
            break;
          
          case OP_RESPAWN_SPRITE:
          case OP_ENTITY_FACE:
            pc += 5;
            break;
          
          // The unit type is the first operand; the speed short after it is skipped.
          case OP_ADD_MINION: {
            byte spriteType = data[pc];
            GameWorld.preloadUnit(spriteType);
            pc += 3;
            break;
          }
        }
      }
    }
  }
  
  /**
   * Resets state so the first `execute` fetches the byte at offset 0 with no wait pending. An id
   * outside the table throws.
   */
  private ScriptRunner(int idx) {
    scriptId = idx;
    code = bytecodes[idx];
    pc = 0;
    opcode = 0;
    waitId = -1;
    resumeId = -1;
    waitIndex = -1;
    actors = new Vector();
  }
  
  /// Runs opcodes until the script ends or an opcode has to wait.
  private final void execute() {
       
        // `halt` marks that the code has run out. `done` marks that an opcode must wait, so the
        // loop exits while keeping `opcode`. `next` clears `opcode` after the case so the next
        // byte is fetched. `next` is never set back to true within one call.
        boolean halt = false;
        boolean done = false;
        boolean next = true;

        while (true) {
            if (this.opcode == 0) {
                // The end of the code is only detected when an opcode is about to be fetched, so
                // the last opcode always completes first, including any wait it has.
                if (this.pc >= this.code.length) {
                    halt = true;
                    break;
                }
                this.opcode = this.readByte();
            }

            switch (this.opcode) {

                case OP_SHOW_TITLE: {
                    GameWorld.level.setPhase(2);
                    break;
                }
                case OP_DISSOLVE: {
                    GameWorld.level.setPhase(3);
                    break;
                }
                case OP_LETTERBOX_IN: {
                    GameWorld.level.setPhase(4);
                    break;
                }
                case OP_LETTERBOX_OUT: {
                    GameWorld.level.setPhase(5);
                    break;
                }
                case OP_CAMERA_FOLLOW_ACTOR: {
                    int actorIndex = this.readByte();
                    // Only an operand of exactly 1 selects the snap mode; any other byte leaves it
                    // off.
                    int snap = (this.readByte() == 1) ? 1 : 0;

                    // `readByte` is signed, so an operand byte 0xFF gives -1 and clears the camera
                    // target instead of indexing the actor list.
                    if (actorIndex == -1) {
                        GameWorld.setCameraTarget(null, snap != 0);
                        break;
                    } else {
                        GameWorld.setCameraTarget((Sprite) this.actors.elementAt(actorIndex), snap != 0);
                        break;
                    }

                }
                case OP_SET_SCROLL_SPEED: {
                    int speed = this.readShort();
                    GameWorld.level.setTargetScroll(speed);
                    break;
                }
                case OP_EASE_SCROLL_SPEED: {
                    int speed = this.readShort();

                    GameWorld.level.targetScroll = speed;
                    break;
                }
                case OP_SHAKE: {
                    int shakeTime = this.readByte();

                    // A non-zero time sets player flag 512 (bit 9) and, when option 1 is on,
                    // vibrates the device for 1000 milliseconds. Zero clears the flag.
                    GameWorld.player.shakeTimer = shakeTime;

                    if (shakeTime != 0) {
                        GameWorld.player.addFlag(512);
                        if (GameUtil.isOptionOn(1)) {
                            Display.getDisplay(GameWorld.midlet).vibrate(1000);
                        }
                    } else {
                        GameWorld.player.removeFlag(512);
                    }
                    break;
                }
                case OP_SET_TIMED_ACTOR: {
                    int actorType = this.readByte();
                    int minDelay = this.readShort();
                    int maxDelay = this.readShort();
                    GameWorld.level.triggerEffect(actorType, minDelay, maxDelay);
                    break;
                }
                case OP_SET_PHASE: {
                    int phase = this.readByte();
                    
                    
                    GameWorld.level.setPhase(phase);
                    
                    break;
                }
                case OP_CAMERA_FOLLOW_ENTITY: {
                    int entityIndex = this.readByte();
                    int snap = (this.readByte() == 1) ? 1 : 0;

                    GameWorld.setCameraTarget((Sprite) GameWorld.level.entities.elementAt(entityIndex), snap != 0);
                    break;
                }
                case OP_SHOW_OVERLAY: {
                    boolean flag = this.readByte() == 1;

                    GameWorld.level.showOverlay(flag);
                    break;
                }
                case OP_SET_LETTERBOX: {
                    int val = this.readByte();

                    GameWorld.level.setLetterbox((val == 1));
                    break;
                }
                case OP_EQUIP_ITEM: {
                    int slot = this.readByte();

                    GameWorld.player.unlockWeapon(slot);
                    GameWorld.player.weaponIndex = slot;
                    break;
                }
                case OP_CLEAR_INPUT: {
                    GameUtil.clearInput();
                    break;
                }
                case OP_SPAWN_BOSS: {
                    // The operand is a bit position, so byte 3 gives sides 8. The enemy is
                    // appended even if `start` already added it, in which case two indices refer
                    // to the same object.
                    int sides = 1 << this.readByte();
                    int angle = this.readShort();

                    GameWorld.enemy.spawn(sides, angle);
                    this.actors.addElement(GameWorld.enemy);
                    break;
                }
                case OP_CREATE_ACTOR: {
                    // Operands are a sides shift, an angle short, an actor type and a final byte,
                    // which is passed as `create`'s fourth argument.
                    int sides = 1 << this.readByte();
                    int angle = this.readShort();
                    int actorType = this.readByte();
                    Actor actor = Actor.create(actorType, sides, angle, this.readByte());
                    this.actors.addElement(actor);
                    break;
                }
                case OP_CREATE_UNIT: {
                    int unitType = this.readByte();
                    int formation = this.readByte();
                    int sides = 1 << this.readByte();
                    int angle = this.readShort();
                    // `Effect.create` takes its arguments in a different order from the operands:
                    // sides, type, angle, formation, then the final byte.
                    Effect effect = Effect.create(sides, unitType, angle, formation, this.readByte());

                    this.actors.addElement(effect);
                    break;
                }
                case OP_COPY_STAGE_OBJECT: {
                    int objectType = this.readByte();
                    int entityIndex = this.readByte();
                    // The entity at this index must be a `MapObject`, or the cast throws.
                    this.actors.addElement(MapObject.copyFromTemplate(objectType, (MapObject) GameWorld.level.entities.elementAt(entityIndex)));
                    break;
                }
                case OP_SPAWN_ACTOR_AT_ENTITY: {
                    int actorType = this.readByte();
                    int templateIndex = this.readByte();
                    int depth = this.readByte();
                    boolean track = this.readByte() == 1;
                    MapObject template = (MapObject) GameWorld.level.entities.elementAt(templateIndex);
                    int x = template.posX;
                    int y = template.posY;
                    // Spawns at the entity's position. Only a tracked actor (flag byte 1) gets an
                    // index; an untracked one cannot be addressed by later opcodes.
                    Actor actor = Actor.spawn(x, y, actorType, null, 180, 1, 0, -1, depth, null, true, null);

                    if (track) {
                        this.actors.addElement(actor);
                    }
                    break;
                }
                case OP_CREATE_ACTOR_AT_ACTOR: {
                    int actorIndex = this.readByte();
                    int angle = this.readShort();
                    int actorType = this.readByte();
                    int depth = this.readByte();
                    Sprite sprite = (Sprite) this.actors.elementAt(actorIndex);
                    // Created with sides 0, then moved onto the source sprite's position.
                    Actor actor = Actor.create(actorType, 0, angle, depth);
                    actor.posX = sprite.posX;
                    actor.posY = sprite.posY;
                    this.actors.addElement(actor);
                    break;
                }
                case OP_IGNORED: {
                    // operands are read and discarded
                    this.readByte();
                    this.readShort();
                    break;
                }
                case OP_DIALOG_BOX: {
                    // The first pass reads the operands and opens the box. Later passes see
                    // `waitId` 6 already set, so they skip the operands and only check for the
                    // resume. `pc` then already points past this opcode.
                    if (this.waitId == -1) {
                        int portraitId = this.readShort();
                        // `readInt24` masks every byte, so text ids are unsigned, from 0 to
                        // 16777215.
                        int textId = this.readInt24();
                        int side = this.readByte();

                        this.waitId = 6;
                        GameWorld.showBox(portraitId, textId, side);
                    }
                    if (this.resumeId != this.waitId) {
                        next = false;
                        done = true;
                        break;
                    }
                    this.waitId = -1;
                    this.resumeId = -1;
                    break;
                }
                case OP_SHOW_MESSAGE: {
                    int textId = this.readInt24();
                    int side = this.readByte();

                    // Timeout -1 here, in contrast to the timed message opcodes, which pass their
                    // operand.
                    GameWorld.showMessage(textId, side, -1);
                    break;
                }
                case OP_HIDE_MESSAGE: {
                    GameWorld.hideMessage();
                    break;
                }
                case OP_TEXT_BOX: {
                    if (this.waitId == -1) {
                        int textId = this.readInt24();

                        this.waitId = 6;
                        GameWorld.showBox(-1, textId, 0);
                    }

                    if (this.resumeId != this.waitId) {
                        next = false;
                        done = true;
                        break;
                    }
                    this.waitId = -1;
                    this.resumeId = -1;
                    break;
                }
                case OP_SET_HINT_KEY: {
                    int keyBit = this.readByte();
                    boolean shown = this.readByte() == 1;

                    RaceHud.setHintKey(keyBit, shown);
                    break;
                }
                case OP_SLIDE_HUD_OUT: {
                    if (this.waitId == -1) {
                        // Slide-out passes -1 and slide-in passes +1. Both wait on id 9 before the
                        // script continues.
                        RaceHud.setSlideDirection(-1);

                        this.waitId = 9;
                    }
                    if (this.resumeId != this.waitId) {
                        next = false;
                        done = true;
                        break;
                    }
                    this.waitId = -1;
                    this.resumeId = -1;
                    break;
                }
                case OP_SLIDE_HUD_IN: {
                    if (this.waitId == -1) {
                        RaceHud.setSlideDirection(+1);
                        this.waitId = 9;
                    }
                    if (this.resumeId != this.waitId) {
                        next = false;
                        done = true;
                        break;
                    }
                    this.waitId = -1;
                    this.resumeId = -1;
                    break;
                }
                case OP_SHOW_STORY_HINT: {
                    int hintIndex = this.readByte();
                    // An index outside 0 to 8 leaves the message empty, but the empty message is
                    // still wrapped and shown.
                    String msg = "";

                    switch (hintIndex) {
                        case 0: {
                            msg = GameUtil.getString(65616) + "\n" + GameUtil.getString(131081);
                            break;
                        }
                        case 1: {
                            msg = GameUtil.getString(65621) + "\n" + GameUtil.getString(131092);
                            break;
                        }
                        case 2: {
                            msg = GameUtil.getString(65622) + "\n" + GameUtil.getString(131093);
                            break;
                        }
                        case 3: {
                            msg = GameUtil.getString(65618) + "\n" + GameUtil.getString(131091);
                            break;
                        }
                        case 4: {
                            msg = GameUtil.getString(65607) + "\n" + GameUtil.getString(131088);
                            break;
                        }
                        case 5: {
                            msg = GameUtil.getString(65615) + "\n" + GameUtil.getString(131089);
                            break;
                        }
                        case 6: {
                            msg = GameUtil.getString(65882) + "\n" + GameUtil.getString(131079);
                            break;
                        }
                        case 7: {
                            msg = GameUtil.getString(65883) + "\n" + GameUtil.getString(131090);
                            break;
                        }
                        case 8: {
                            msg = GameUtil.getString(65623) + "\n" + GameUtil.getString(131084);
                            break;
                        }
                    }

                    // The text is wrapped to the screen width minus 30 into `messageLines` before
                    // `showMessage` runs with text id -1, followed by a second layout pass.
                    GameWorld.messageLines = GameUtil.wrapText(msg, GameWorld.fonts[3], (GameWorld.width - 30), null);

                    GameWorld.showMessage(-1, 0, -1);
                    GameUtil.layoutText(msg, 6, (GameWorld.width - 30), -1, 3, 164);

                    break;
                }
                case OP_RANDOM_UPGRADE: {
                    // Any shown message is hidden before the upgrade is granted.
                    GameWorld.hideMessage();
                    GameWorld.player.grantRandomUpgrade();
                    break;
                }
                case OP_TIMED_MESSAGE: {
                    int textId = this.readInt24();
                    int side = this.readByte();
                    int timeout = this.readShort();

                    // Operands are always consumed. When the tutorial state is non-zero the
                    // message is skipped and the script continues at once.
                    if (GameWorld.tutorialState != 0) {
                        break;
                    }

                    // shows the message, then continues as a tick countdown
                    GameWorld.showMessage(textId, side, timeout);
                    // Switches this runner to the tick-wait opcode with the wait already armed and
                    // `next` false, so the loop re-enters `OP_WAIT_TICKS` without reading
                    // operands. Timeout 300 gives a countdown of 420: this pass leaves 360, and
                    // the wait ends on the eighth `execute` call, when the count goes below zero.
                    this.opcode = 51;
                    this.waitId = 8;
                    this.waitIndex = (timeout + 120);
                    next = false;

                    break;
                }
                case OP_TIMED_MESSAGE_ALT: {
                    int textId = this.readInt24();
                    int side = this.readByte();
                    int timeout = this.readShort();
                    // The message is shown only when `tutorialStep` is 0 and `tutorialStage` is 1;
                    // otherwise it is skipped like the variant above.
                    if (GameWorld.tutorialStep != 0 || GameWorld.tutorialStage != 1) {
                        break;
                    }
                    GameWorld.showMessage(textId, side, timeout);
                    this.opcode = 51;
                    this.waitId = 8;
                    this.waitIndex = (timeout + 120);
                    next = false;
                    break;
                }
                case OP_WAIT_EVENT: {
                    if (this.waitId == -1) {
                        // The operand byte itself is the event id that `resumeWait` must supply.
                        this.waitId = this.readByte();
                    }

                    if (this.resumeId != this.waitId) {
                        next = false;
                        done = true;
                        break;
                    }
                    this.waitId = -1;
                    this.resumeId = -1;
                    break;
                }
                case OP_WAIT_ACTOR_EVENT:
                case OP_WAIT_ENTITY_EVENT: {

                    if (this.waitId == -1) {
                        // Operand 3 gives event id 103. The second operand picks the sprite, from
                        // this runner's actors for `OP_WAIT_ACTOR_EVENT` (49) and from the level's
                        // entities otherwise.
                        this.waitId = 100 + this.readByte();
                        this.waitIndex = this.readByte();
                        if (this.opcode == 49) {
                            this.waitSprite = (Sprite) this.actors.elementAt(this.waitIndex);
                        } else {
                            this.waitSprite = (Sprite) GameWorld.level.entities.elementAt(this.waitIndex);
                        }

                    }

                    if (this.resumeId != this.waitId) {
                        next = false;
                        done = true;
                        break;
                    }
                    this.waitId = -1;
                    this.resumeId = -1;
                    this.waitIndex = -1;
                    break;
                }
                case OP_WAIT_TICKS: {
                    // counts down by 60 on each update
                    if (this.waitId == -1) {
                        // The countdown loses 60 on each `execute` call and the wait ends once it
                        // goes negative. With 120 the script waits on two calls (60, then 0) and
                        // continues during the third.
                        this.waitIndex = this.readShort();
                        this.waitId = 8;
                    }
                    // `resumeId` plays no part in ending this wait; only the countdown does.
                    this.waitIndex -= 60;
                    if (this.waitIndex >= 0) {
                        next = false;
                        done = true;
                        break;
                    }
                    this.waitId = -1;
                    this.resumeId = -1;
                    this.waitIndex = -1;
                    break;
                }
                case OP_SET_SPEED: {
                    Sprite actor;
                    int actorIndex = this.readByte();
                    int speed = this.readShort();
                    actor = (Sprite) this.actors.elementAt(actorIndex);
                    actor.setSpeed(speed);
                    break;
                }
                case OP_SET_SPRITE_ANGLE: {
                    Sprite actor;
                    int actorIndex = this.readByte();
                    int angle = this.readShort();
                    actor = (Sprite) this.actors.elementAt(actorIndex);
                    actor.setAngle(angle);
                    break;
                }
                case OP_ADD_FLAG: {
                    Sprite actor;
                    int index = this.readByte();
                    // The operand is a bit position: byte 5 sets flag 32.
                    int flag = 1 << this.readByte();

                    actor = (Sprite) this.actors.elementAt(index);
                    actor.addFlag(flag);
                    break;
                }
                case OP_RESPAWN_SPRITE: {
                    int id = this.readByte();
                    int angle = this.readShort();
                    int speed = this.readShort();
                    Sprite a = (Sprite) this.actors.elementAt(id);
                    a.respawn(angle, speed);
                    break;
                }
                case OP_ACTOR_FOLLOW_ACTOR: {
                    Sprite target;
                    Sprite actor;
                    int actorIndex = this.readByte();
                    int targetIndex = this.readByte();
                    int speed = this.readShort();
                    actor = (Sprite) this.actors.elementAt(actorIndex);
                    target = (Sprite) this.actors.elementAt(targetIndex);
                    actor.followTarget(target, speed);
                    break;
                }
                case OP_ACTOR_FOLLOW_ENTITY: {
                    Sprite target;
                    Sprite actor;
                    int actorIndex = this.readByte();
                    int entityIndex = this.readByte();
                    int speed = this.readShort();
                    actor = (Sprite) this.actors.elementAt(actorIndex);
                    target = (Sprite) GameWorld.level.entities.elementAt(entityIndex);
                    actor.followTarget(target, speed);
                    break;
                }
                case OP_ATTACK_SPRITE: {
                    Sprite a;
                    int actorIndex = this.readByte();
                    a = (Sprite) this.actors.elementAt(actorIndex);
                    a.attack();
                    break;
                }
                case OP_KILL_SPRITE: {
                    Sprite s;
                    int spriteIndex = this.readByte();
                    s = (Sprite) this.actors.elementAt(spriteIndex);
                    s.deactivate();
                    break;
                }
                case OP_DESTROY_SPRITE: {
                    Sprite s;
                    int id = this.readByte();
                    s = (Sprite) this.actors.elementAt(id);
                    s.destroy();
                    break;
                }
                case OP_MOVE_BY: {
                    MapObject activeMO;
                    int index = this.readByte();
                    int dx = this.readByte();
                    int dy = this.readByte();
                    activeMO = (MapObject) this.actors.elementAt(index);
                    // Offsets are signed bytes scaled by 1024 / 32, that is by 32, the same
                    // scaling `OP_PLAYER_FLY_IN` applies to the screen width. dx 5 moves by 160
                    // and dx -3 by -96. The tracked object must be a `MapObject`.
                    activeMO.posX += (dx << 10) / 32;
                    activeMO.posY += (dy << 10) / 32;
                    break;
                }
                case OP_SET_PROPERTY: {
                    int index = this.readByte();
                    int property = this.readByte();
                    int value = this.readShort();
                    Sprite s = (Sprite) this.actors.elementAt(index);
                    s.setProperty(property, value);
                    break;
                }
                case OP_SET_BEHAVIOR: {
                    Sprite actor;
                    int index = this.readByte();
                    // The stored byte is one above the behavior value, so 0 becomes -1. The result
                    // is written to property 6.
                    int behaviorType = this.readByte() - 1;
                    actor = (Sprite) this.actors.elementAt(index);
                    actor.setProperty(6, behaviorType);
                    break;
                }
                case OP_SET_END_ACTION: {
                    Sprite s;
                    int index = this.readByte();
                    int action = this.readByte();
                    s = (Sprite) this.actors.elementAt(index);
                    // The action is written unchanged to property 7.
                    s.setProperty(7, action);
                    break;
                }
                case OP_TETHER_SPRITE: {
                    int index = this.readByte();
                    int targetIndex = this.readByte();
                    int followDistance = this.readByte();
                    int followOffset = this.readByte();
                    int speed = this.readShort();
                    ((Sprite) this.actors.elementAt(index)).followWithOffset((Sprite) this.actors.elementAt(targetIndex), followDistance, followOffset, speed);
                    break;
                }
                case OP_MARK_ACTIVE_MOUNT: {
                    Sprite actor;
                    int character = this.readByte();
                    actor = (Sprite) this.actors.elementAt(character);
                    // Sprites that are not `Enemy2` are ignored without error.
                    if (!(actor instanceof Enemy2)) {
                        break;
                    }
                    GameWorld.player.setMount((Enemy2) actor);
                    break;
                }
                case OP_ENTITY_FOLLOW_ACTOR: {
                    int entityIndex = this.readByte();
                    int actorIndex = this.readByte();
                    int speed = this.readShort();
                    ((Sprite) GameWorld.level.entities.elementAt(entityIndex)).followTarget((Sprite) this.actors.elementAt(actorIndex), speed);
                    break;
                }
                case OP_ENTITY_FOLLOW_ENTITY: {
                    int entityIndex = this.readByte();
                    int targetIndex = this.readByte();
                    int speed = this.readShort();
                    ((MapObject) GameWorld.level.entities.elementAt(entityIndex)).followTarget((MapObject) GameWorld.level.entities.elementAt(targetIndex), speed);
                    break;
                }
                case OP_ENTITY_FACE: {
                    MapObject activeMO;
                    int index = this.readByte();
                    int angle = this.readShort();
                    int speed = this.readShort();
                    activeMO = (MapObject) GameWorld.level.entities.elementAt(index);

                    activeMO.faceDirection(angle, speed);
                    break;
                }
                case OP_ENTITY_ATTACK: {
                    MapObject activeMO;
                    int index = this.readByte();
                    activeMO = (MapObject) GameWorld.level.entities.elementAt(index);
                    activeMO.attackOrdered = true;
                    break;
                }
                case OP_PLAYER_FLY_IN: {
                    int speed = this.readShort();

                    Player player = GameWorld.player;
                    // Places the player horizontally at the camera's x plus half the scaled screen
                    // width, and one player height above the camera's y. Width 240 scales to 7680,
                    // giving an x offset of 3840.
                    player.posX = GameWorld.cameraX + ((GameWorld.width << 10) / 32 >> 1);
                    player.posY = -player.height + GameWorld.cameraY;
                    player.setMode(2);
                    player.setSpeed(speed);
                    break;
                }
                case OP_UPGRADE: {
                    int upgrade = this.readByte();
                    GameWorld.player.tryUpgrade(upgrade);
                    break;
                }
                case OP_PLAYER_TO_CENTRE: {
                    int speed = this.readShort();
                    Player player = GameWorld.player;
                    player.setMode(3);
                    player.setSpeed(speed);
                    break;
                }
                case OP_WAIT_PLAYER_ACTION: {

                    Player player;
                    // The operand is a control bit: bit 4 enables mask 16 and waits on id 204.
                    if (this.waitId == -1) {
                        int controlBit = this.readByte();

                        player = GameWorld.player;
                        player.eventsEnabled = true;
                        player.enableControls((1 << controlBit));
                        this.waitId = controlBit + 200;
                    }

                    if (this.resumeId != this.waitId) {
                        next = false;
                        done = true;
                        break;
                    }
                    this.waitId = -1;
                    this.resumeId = -1;

                    player = GameWorld.player;
                    // Once resumed, player events are turned off again and property 8 is set to
                    // 100.
                    player.eventsEnabled = false;

                    player.setProperty(8, 0x64);

                    break;
                }
                case OP_CLEAR_CONTROLS: {
                    GameWorld.player.clearControls();
                    break;
                }
                case OP_ADD_MINION: {
                    int minionType = this.readByte();
                    int speed = this.readShort();
                    // A speed of 0 is passed to `create` as true. Only a positive speed is then
                    // applied; a negative one is neither passed nor applied.
                    Enemy2 enemy = Enemy2.create(minionType, speed == 0);
                    if (speed > 0) {
                        enemy.setSpeed(speed);
                    }
                    GameWorld.player.addMinion(enemy);
                    this.actors.addElement(enemy);
                    break;
                }
                case OP_DISMISS_MINIONS: {
                    GameWorld.player.setMinionsMode(false);
                    break;
                }
            }

            // Waiting opcodes leave `next` false, so `opcode` is kept for the next call.
            if (next) {
                this.opcode = 0;
            }
            if (done) {
                break;
            }
        }
        // The scene-end hook runs before the actor list is cleared. `updateAll` then drops the
        // runner because `active` is false.
        if (halt) {
            GameWorld.level.onSceneEnd(this.scriptId);
            this.reset();
        }
    }
  
  private final void reset() {
    actors.removeAllElements();
    active = false;
  }
  
  /**
   * Returns a signed value from -128 to 127.
   */
  private final int readByte() {
    return code[pc++];
  }
  
  /**
   * Big-endian and sign-extended through the short cast: bytes 0xFF 0xFE give -2, bytes 0x01 0x00
   * give 256.
   */
  private final int readShort() {
    return (short) (code[pc++] << 8 & 65280 | code[pc++] & 255);
  }
  
  /**
   * Big-endian and unsigned: bytes 0x01 0x00 0x02 give 65538.
   */
  private final int readInt24() {
    return code[pc++] << 16 & 16711680 | code[pc++] << 8 & 65280 | code[pc++] & 255;
  }
  
  /**
   * Drops every runner without calling `onSceneEnd` or touching their actors.
   */
  public static final void clearAll() {
    sequences.removeAllElements();
  }
}
