import java.io.DataInputStream;
import java.io.IOException;
import java.util.Vector;

import javax.microedition.lcdui.Display;

public final class ScriptRunner {
  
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
  private static final byte OP_CHASE_SPRITE = 68;
  private static final byte OP_CHASE_STAGE = 69;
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
  
  private static Vector sequences = new Vector(5);
  private static byte[][] bytecodes;
  private int waitId;
  private int resumeId;
  
  private Vector actors = new Vector(20);
  private int waitIndex;
  private int scriptId;
  private int opcode;
  private int pc;
  private byte[] code;
  private boolean active;
  private Sprite waitSprite;
  
  /// Reads the script table: script count, data size, then groups of
  /// length-prefixed bytecode entries stored in one flat array.
  /// If the table is already loaded, the data is skipped.
  public static final void loadScripts(DataInputStream data) throws IOException {
    short groupLastId = data.readShort();
    short dataSize = data.readShort();
    
    if (bytecodes == null) {
      int written = 0;
      bytecodes = new byte[groupLastId][];
      short groupCount = data.readShort();
      
      for (int group = 0; group < groupCount; group++) {
        byte entryCount = data.readByte();
        
        for (int entry = 0; entry < entryCount; entry++) {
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
    
    runner.active = true;
    if (immediate) {
      runner.execute();
    }
  }
  
  public static final void updateAll() {
    int count = sequences.size();
    ScriptRunner runner = null;
    
    for (int i = 0; i < count; i++) {
      runner = (ScriptRunner) sequences.elementAt(i);
      
      runner.execute();
      if (!runner.active) {
        sequences.removeElement(runner);
        count = sequences.size();
        i--;
      }
    }
  }
  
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
  
  public static final void stopById(int scriptId) {
    int count = sequences.size();
    ScriptRunner runner = null;
    
    for (int i = 0; i < count; i++) {
      runner = (ScriptRunner) sequences.elementAt(i);
      
      if (runner.scriptId == scriptId) {
        int actorCount = runner.actors.size();
        
        for (int idx = 1; idx < actorCount; idx++) {
          Sprite actor;
          if ((actor = (Sprite) runner.actors.elementAt(idx)) instanceof Enemy) {
            ((Enemy) actor).spawn(256, 180);
          } else {
            actor.active = false;
          }
        }
        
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
          case OP_CREATE_ACTOR_AT_ACTOR: {
            pc += 3;
            byte actorType = data[pc];
            pc += 2;
            Actor.preloadActor(actorType);
            break;
          }
          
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
            int soundId = (data[pc] & 255) << 8 | data[pc + 1] & 255;
            GameUtil.setImageNeeds(soundId, 1);
            GameUtil.setImageNeeds(soundId + 1, 1);
            GameUtil.setImageNeeds(GameUtil.data[soundId * 15 + 9] + 198, 1);
            pc += 6;
            break;
          }
          
          case OP_SHOW_MESSAGE:
          case OP_CHASE_SPRITE:
          case OP_CHASE_STAGE:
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
       
        boolean halt = false;
        boolean done = false;
        boolean next = true;

        while (true) {
            if (this.opcode == 0) {
                if (this.pc >= this.code.length) {
                    halt = true;
                    break;
                }
                this.opcode = this.readByte();
            }

            switch (this.opcode) {

                case OP_SHOW_TITLE: {
                    GameWorld.level.setPhase((int) 2);
                    break;
                }
                case OP_DISSOLVE: {
                    GameWorld.level.setPhase((int) 3);
                    break;
                }
                case OP_LETTERBOX_IN: {
                    GameWorld.level.setPhase((int) 4);
                    break;
                }
                case OP_LETTERBOX_OUT: {
                    GameWorld.level.setPhase((int) 5);
                    break;
                }
                case OP_CAMERA_FOLLOW_ACTOR: {
                    int enemy_index = this.readByte();
                    int plr_2 = (this.readByte() == 1) ? 1 : 0;

                    if (enemy_index == -1) {
                        GameWorld.setCameraTarget((Sprite) null, plr_2 != 0);
                        break;
                    } else {
                        GameWorld.setCameraTarget((Sprite) this.actors.elementAt(enemy_index), plr_2 != 0);
                        break;
                    }

                }
                case OP_SET_SCROLL_SPEED: {
                    int script = this.readShort();
                    GameWorld.level.setTargetScroll((int) script);
                    break;
                }
                case OP_EASE_SCROLL_SPEED: {
                    int active = this.readShort();

                    GameWorld.level.targetScroll = (int) active;
                    break;
                }
                case OP_SHAKE: {
                    int turret = this.readByte();

                    GameWorld.player.shakeTimer = (int) turret;

                    if (turret != 0) {
                        GameWorld.player.addFlag((int) 512);
                        if (GameUtil.isOptionOn((int) 1)) {
                            Display.getDisplay(GameWorld.midlet).vibrate(1000);
                        }
                    } else {
                        GameWorld.player.removeFlag((int) 512);
                    }
                    break;
                }
                case OP_SET_TIMED_ACTOR: {
                    int forceIndex = this.readByte();
                    int forceMagnitude = this.readShort();
                    int forceDuration = this.readShort();
                    GameWorld.level.triggerEffect((int) forceIndex, (int) forceMagnitude, (int) forceDuration);
                    break;
                }
                case OP_SET_PHASE: {
                    int mode = this.readByte();
                    
                    
                    GameWorld.level.setPhase((int) mode);
                    
                    break;
                }
                case OP_CAMERA_FOLLOW_ENTITY: {
                    int st_id = this.readByte();
                    int queue = (this.readByte() == 1) ? 1 : 0;

                    GameWorld.setCameraTarget((Sprite) ((Sprite) GameWorld.level.entities.elementAt((int) st_id)), queue != 0);
                    break;
                }
                case OP_SHOW_OVERLAY: {
                    boolean flag = this.readByte() == 1;

                    GameWorld.level.showOverlay((boolean) flag);
                    break;
                }
                case OP_SET_LETTERBOX: {
                    int val = this.readByte();

                    GameWorld.level.setLetterbox((boolean) (val == 1));
                    break;
                }
                case OP_EQUIP_ITEM: {
                    int item_flags = this.readByte();

                    GameWorld.player.unlockWeapon((int) item_flags);
                    GameWorld.player.weaponIndex = (int) item_flags;
                    break;
                }
                case OP_CLEAR_INPUT: {
                    GameUtil.clearInput();
                    break;
                }
                case OP_SPAWN_BOSS: {
                    int companion_mode = 1 << this.readByte();
                    int companion_x = this.readShort();

                    GameWorld.enemy.spawn((int) companion_mode, (int) companion_x);
                    this.actors.addElement(GameWorld.enemy);
                    break;
                }
                case OP_CREATE_ACTOR: {
                    int characterActive = 1 << this.readByte();
                    int characterSet = this.readShort();
                    int direction = this.readByte();
                    Actor actor = Actor.create((int) direction, (int) characterActive, (int) characterSet, (int) this.readByte());
                    this.actors.addElement(actor);
                    break;
                }
                case OP_CREATE_UNIT: {
                    int characterSet = this.readByte();
                    int color = this.readByte();
                    int duration = 1 << this.readByte();
                    int direction = this.readShort();
                    Effect effect = Effect.create((int) duration, (int) characterSet, (int) direction, (int) color, (int) this.readByte());

                    this.actors.addElement(effect);
                    break;
                }
                case OP_COPY_STAGE_OBJECT: {
                    int slot = this.readByte();
                    int spriteIndex = this.readByte();
                    this.actors.addElement(MapObject.copyFromTemplate((int) slot, (MapObject) GameWorld.level.entities.elementAt((int) spriteIndex)));
                    break;
                }
                case OP_SPAWN_ACTOR_AT_ENTITY: {
                    int enemySubtypeId = this.readByte();
                    int templateIndex = this.readByte();
                    int spawnY = this.readByte();
                    boolean isPlayercharacter = this.readByte() == 1;
                    MapObject template = (MapObject) GameWorld.level.entities.elementAt((int) templateIndex);
                    int spawnX = template.posX;
                    int ry = template.posY;
                    Actor actor = Actor.spawn((int) spawnX, (int) ry, (int) enemySubtypeId, null, (int) 180, (int) 1, (int) 0, (int) -1, (int) spawnY, null, (boolean) true, null);

                    if (isPlayercharacter) {
                        this.actors.addElement(actor);
                    }
                    break;
                }
                case OP_CREATE_ACTOR_AT_ACTOR: {
                    int characterIndex = this.readByte();
                    int characterSet = this.readShort();
                    int slot = this.readByte();
                    int spriteIndex = this.readByte();
                    Sprite sprite = (Sprite) this.actors.elementAt((int) characterIndex);
                    Actor actor = Actor.create((int) slot, (int) 0, (int) characterSet, (int) spriteIndex);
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
                    if (this.waitId == -1) {
                        int _spriteId = this.readShort();
                        int amount = this.readInt24();
                        int finId = this.readByte();

                        this.waitId = (int) 6;
                        GameWorld.showBox((int) _spriteId, (int) amount, (int) finId);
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
                    int _spriteId = this.readInt24();
                    int amount = this.readByte();

                    GameWorld.showMessage((int) _spriteId, (int) amount, (int) -1);
                    break;
                }
                case OP_HIDE_MESSAGE: {
                    GameWorld.hideMessage();
                    break;
                }
                case OP_TEXT_BOX: {
                    if (this.waitId == -1) {
                        int amount = this.readInt24();

                        this.waitId = (int) 6;
                        GameWorld.showBox((int) -1, (int) amount, (int) 0);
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
                    int down_timer = this.readByte();
                    boolean up_auto = this.readByte() == 1;

                    RaceHud.setHintKey((int) down_timer, (boolean) up_auto);
                    break;
                }
                case OP_SLIDE_HUD_OUT: {
                    if (this.waitId == -1) {
                        RaceHud.setSlideDirection(-1);

                        this.waitId = (int) 9;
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
                        this.waitId = (int) 9;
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
                    int directionIndex = this.readByte();
                    String msg = "";

                    switch (directionIndex) {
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

                    GameWorld.messageLines = GameUtil.wrapText((String) msg, GameWorld.fonts[3], (int) (GameWorld.width - 30), null);

                    GameWorld.showMessage((int) -1, (int) 0, (int) -1);
                    GameUtil.layoutText((String) msg, (int) 6, (int) (GameWorld.width - 30), (int) -1, (int) 3, (int) 164);

                    break;
                }
                case OP_RANDOM_UPGRADE: {
                    GameWorld.hideMessage();
                    GameWorld.player.grantRandomUpgrade();
                    break;
                }
                case OP_TIMED_MESSAGE: {
                    int amount = this.readInt24();
                    int distance = this.readByte();
                    int charIndex = this.readShort();

                    if (GameWorld.tutorialState != 0) {
                        break;
                    }

                    // shows the message, then continues as a tick countdown
                    GameWorld.showMessage((int) amount, (int) distance, (int) charIndex);
                    this.opcode = (int) 51;
                    this.waitId = (int) 8;
                    this.waitIndex = (int) (charIndex + 120);
                    next = false;

                    break;
                }
                case OP_TIMED_MESSAGE_ALT: {
                    int amount = this.readInt24();
                    int distance = this.readByte();
                    int duration = this.readShort();
                    if (GameWorld.tutorialStep != 0 || GameWorld.tutorialStage != 1) {
                        break;
                    }
                    GameWorld.showMessage((int) amount, (int) distance, (int) duration);
                    this.opcode = (int) 51;
                    this.waitId = (int) 8;
                    this.waitIndex = (int) (duration + 120);
                    next = false;
                    break;
                }
                case OP_WAIT_EVENT: {
                    if (this.waitId == -1) {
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
                        this.waitId = (int) (100L + (long) this.readByte());
                        this.waitIndex = (int) this.readByte();
                        if (this.opcode == 49) {
                            this.waitSprite = (Sprite) this.actors.elementAt((int) this.waitIndex);
                        } else {
                            this.waitSprite = (Sprite) GameWorld.level.entities.elementAt((int) this.waitIndex);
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
                        this.waitIndex = (int) (this.readShort() * 1);
                        this.waitId = (int) 8;
                    }
                    this.waitIndex -= (int) (1 * 60);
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
                    int charIndex = this.readByte();
                    int state = this.readShort();
                    actor = (Sprite) this.actors.elementAt((int) charIndex);
                    actor.setSpeed(state);
                    break;
                }
                case OP_SET_SPRITE_ANGLE: {
                    Sprite actor;
                    int character = this.readByte();
                    int initial_direction = this.readShort();
                    actor = (Sprite) this.actors.elementAt((int) character);
                    actor.setAngle(initial_direction);
                    break;
                }
                case OP_ADD_FLAG: {
                    Sprite actor;
                    int index = this.readByte();
                    int flag = 1 << this.readByte();

                    actor = (Sprite) this.actors.elementAt((int) index);
                    actor.addFlag((int) flag);
                    break;
                }
                case OP_RESPAWN_SPRITE: {
                    int id = this.readByte();
                    int state = this.readShort();
                    int mirror = this.readShort();
                    Sprite a = (Sprite) this.actors.elementAt((int) id);
                    a.respawn((int) state, (int) mirror);
                    break;
                }
                case OP_CHASE_SPRITE: {
                    Sprite target;
                    Sprite actor;
                    int characterIndex = this.readByte();
                    int spriteIndex = this.readByte();
                    int destY = this.readShort();
                    actor = (Sprite) this.actors.elementAt((int) characterIndex);
                    target = (Sprite) this.actors.elementAt((int) spriteIndex);
                    actor.followTarget((Sprite) target, (int) destY);
                    break;
                }
                case OP_CHASE_STAGE: {
                    Sprite target;
                    Sprite actor;
                    int characterIndex = this.readByte();
                    int spriteIndex = this.readByte();
                    int destY = this.readShort();
                    actor = (Sprite) this.actors.elementAt((int) characterIndex);
                    target = (Sprite) GameWorld.level.entities.elementAt((int) spriteIndex);
                    actor.followTarget((Sprite) target, (int) destY);
                    break;
                }
                case OP_ATTACK_SPRITE: {
                    Sprite a;
                    int actorIndex = this.readByte();
                    a = (Sprite) this.actors.elementAt((int) actorIndex);
                    a.attack();
                    break;
                }
                case OP_KILL_SPRITE: {
                    Sprite s;
                    int spriteIndex = this.readByte();
                    s = (Sprite) this.actors.elementAt((int) spriteIndex);
                    s.deactivate();
                    break;
                }
                case OP_DESTROY_SPRITE: {
                    Sprite s;
                    int id = this.readByte();
                    s = (Sprite) this.actors.elementAt((int) id);
                    s.destroy();
                    break;
                }
                case OP_MOVE_BY: {
                    MapObject activeMO;
                    int index = this.readByte();
                    int f_x = this.readByte();
                    int f_y = this.readByte();
                    activeMO = (MapObject) this.actors.elementAt((int) index);
                    activeMO.posX += (f_x << 10) / 32;
                    activeMO.posY += (f_y << 10) / 32;
                    break;
                }
                case OP_SET_PROPERTY: {
                    int index = this.readByte();
                    int forceMode = this.readByte();
                    int forceValue = this.readShort();
                    Sprite s = (Sprite) this.actors.elementAt((int) index);
                    s.setProperty((int) forceMode, (int) forceValue);
                    break;
                }
                case OP_SET_BEHAVIOR: {
                    Sprite actor;
                    int index = this.readByte();
                    int initial_direction = this.readByte() - 1;
                    actor = (Sprite) this.actors.elementAt((int) index);
                    actor.setProperty((int) 6, (int) initial_direction);
                    break;
                }
                case OP_SET_END_ACTION: {
                    Sprite s;
                    int index = this.readByte();
                    int active_token = this.readByte();
                    s = (Sprite) this.actors.elementAt((int) index);
                    s.setProperty((int) 7, (int) active_token);
                    break;
                }
                case OP_TETHER_SPRITE: {
                    int index = this.readByte();
                    int targetIndex = this.readByte();
                    int offsetX = this.readByte();
                    int offsetY = this.readByte();
                    int duration = this.readShort();
                    ((Sprite) this.actors.elementAt(index)).followWithOffset((Sprite) this.actors.elementAt(targetIndex), offsetX, offsetY, duration);
                    break;
                }
                case OP_MARK_ACTIVE_MOUNT: {
                    Sprite actor;
                    int character = this.readByte();
                    actor = (Sprite) this.actors.elementAt((int) character);
                    if (!(actor instanceof Enemy2)) {
                        break;
                    }
                    GameWorld.player.setMount((Enemy2) actor);
                    break;
                }
                case OP_ENTITY_FOLLOW_ACTOR: {
                    int actorIndex = this.readByte();
                    int spriteIndex = this.readByte();
                    int duration = this.readShort();
                    ((Sprite) GameWorld.level.entities.elementAt((int) actorIndex)).followTarget((Sprite) this.actors.elementAt((int) spriteIndex), (int) duration);
                    break;
                }
                case OP_ENTITY_FOLLOW_ENTITY: {
                    int actorIndex = this.readByte();
                    int stateIndex = this.readByte();
                    int spriteIndex = this.readShort();
                    ((MapObject) GameWorld.level.entities.elementAt((int) actorIndex)).followTarget((MapObject) GameWorld.level.entities.elementAt((int) stateIndex), (int) spriteIndex);
                    break;
                }
                case OP_ENTITY_FACE: {
                    MapObject activeMO;
                    int index = this.readByte();
                    int x = this.readShort();
                    int y = this.readShort();
                    activeMO = (MapObject) GameWorld.level.entities.elementAt((int) index);

                    activeMO.faceDirection((int) x, (int) y);
                    break;
                }
                case OP_ENTITY_ATTACK: {
                    MapObject activeMO;
                    int index = this.readByte();
                    activeMO = (MapObject) GameWorld.level.entities.elementAt((int) index);
                    activeMO.attackOrdered = true;
                    break;
                }
                case OP_PLAYER_FLY_IN: {
                    int cinematic = this.readShort();

                    Player player = GameWorld.player;
                    player.posX = GameWorld.cameraX + ((GameWorld.width << 10) / 32 >> 1);
                    player.posY = -player.height + GameWorld.cameraY;
                    player.setMode(2);
                    player.setSpeed((int) cinematic);
                    break;
                }
                case OP_UPGRADE: {
                    int duration = this.readByte();
                    GameWorld.player.tryUpgrade((int) duration);
                    break;
                }
                case OP_PLAYER_TO_CENTRE: {
                    int cinematic = this.readShort();
                    Player player = GameWorld.player;
                    player.setMode(3);
                    player.setSpeed((int) cinematic);
                    break;
                }
                case OP_WAIT_PLAYER_ACTION: {

                    Player player;
                    if (this.waitId == -1) {
                        int controllerIndex = this.readByte();

                        player = GameWorld.player;
                        player.eventsEnabled = true;
                        player.enableControls((int) (1 << controllerIndex));
                        this.waitId = (int) (((long) controllerIndex) + 200L);
                    }

                    if (this.resumeId != this.waitId) {
                        next = false;
                        done = true;
                        break;
                    }
                    this.waitId = -1;
                    this.resumeId = -1;

                    player = GameWorld.player;
                    player.eventsEnabled = false;

                    player.setProperty((int) 8, (int) 0x64);

                    break;
                }
                case OP_CLEAR_CONTROLS: {
                    GameWorld.player.clearControls();
                    break;
                }
                case OP_ADD_MINION: {
                    int subscriptId = this.readByte();
                    int spawnDistance = this.readShort();
                    Enemy2 enemy = Enemy2.create((int) subscriptId, (boolean) (spawnDistance == 0) ? true : false);
                    if (spawnDistance > 0) {
                        enemy.setSpeed((int) spawnDistance);
                    }
                    GameWorld.player.addMinion((Enemy2) enemy);
                    this.actors.addElement(enemy);
                    break;
                }
                case OP_DISMISS_MINIONS: {
                    GameWorld.player.setMinionsMode((boolean) false);
                    break;
                }
            }

            if (next) {
                this.opcode = (int) 0;
            }
            if (done) {
                break;
            }
        }
        if (halt) {
            GameWorld.level.onSceneEnd((int) this.scriptId);
            this.reset();
        }
    }
  
  private final void reset() {
    actors.removeAllElements();
    active = false;
  }
  
  private final int readByte() {
    return code[pc++];
  }
  
  private final int readShort() {
    return (short) (code[pc++] << 8 & 65280 | code[pc++] & 255);
  }
  
  private final int readInt24() {
    return code[pc++] << 16 & 16711680 | code[pc++] << 8 & 65280 | code[pc++] & 255;
  }
  
  public static final void clearAll() {
    sequences.removeAllElements();
  }
}
