/*
 * Runs a helper craft that flies in formation around the player. create builds it from an Effect
 * type row, picks a slot with updateOffsets and queues it in the world. Each frame, tick or update
 * calls updateMovement, whose mode switch eases the craft toward a target (the player's position
 * plus the slot offsets), holds it there, or flies it off along angle. update also fires while the
 * player fires and turns hp at or below 0 into the exit mode. paint draws the shake or tether
 * effect chosen by field 1, and damage arrives through onOverlap, scaled by difficulty.
 */
import javax.microedition.lcdui.Graphics;

public final class Enemy2 extends Sprite
{
	private int typeId;
	/**
	 * World position the easing modes move toward: the player's position plus the slot offsets,
	 * refreshed whenever timer runs out.
	 */
	private int targetX;
	private int targetY;
	/**
	 * Formation slot from 0 to 4, chosen by updateOffsets. A value of -1 means none is held yet,
	 * and slot 4 is centred on the player's x.
	 */
	public int slot;
	private int offsetX;
	private int offsetY;
	private int hp;
	/**
	 * Counts down by 60 per movement step, so a reset to 80 expires on the second step and the
	 * offsets are refreshed every other step.
	 */
	private int timer;
	private int fireCooldown;
	private int shakeTimer;
	private int shakeAmount;
	private int shakeX;
	private int shakeY;
	private boolean canFire;
	
	/**
	 * With snapToPlayer the craft starts on its target in mode 2 and skips the mode 3 approach
	 * from off screen. The targets can become -1 because mode 2 places the craft from the offsets
	 * alone.
	 */
	public static final Enemy2 create(int eneTypeId, boolean snapToPlayer)
	{
		Enemy2 e = new Enemy2();
		e.typeId = eneTypeId;
		e.init();
		e.updateOffsets(false);
		if(snapToPlayer)
		{
			e.posX = e.targetX;
			e.posY = e.targetY;
			e.targetX = -1;
			e.targetY = -1;
			e.mode = 2;
		}
		GameWorld.addPendingSprite(e);
		return e;
	}
	
	/**
	 * Lighter path than update: it does not fire, does not start the dying mode and does not park
	 * on flag 1024, and it passes true to hasOverlap.
	 */
	public final void tick()
	{
		updateMovement();
		// The flag is cleared first so this runs once per off-screen exit; script wait 100 is then
		// resumed and the craft is dropped from the player's minions.
		if(!isOnScreen() && (flags & FLAG_FORCE_RESPAWN) == FLAG_FORCE_RESPAWN)
		{
			flags -= FLAG_FORCE_RESPAWN;
			ScriptRunner.resumeWait(100, this);
			GameWorld.player.removeMinion(this);
			active = false;
		}
		hasOverlap(true);
		// Below half health, damage particles are spawned every tick, aimed at 160 to 200 degrees,
		// one step lower in depth.
		if(healthPercent() < 50)
		{
			int smokeType = Effect.getField(typeId, 106);
			int smokeAngle = GameUtil.randomRange(160, 200);
			Actor.spawn(posX, posY, smokeType, null, smokeAngle, 1, 0, 90, depth - 1, this, false, null);
		}
		advanceAction();
	}
	
	public final void update()
	{
		Player player = GameWorld.player;
		// The mode != 6 test starts the exit only once, so a heading set later through setState(6,
		// arg) is not overwritten by 180 on the next update.
		if(hp <= 0 && mode != 6 && active)
		{
			mode = 6;
			angle = 180;
		}
		updateMovement();
		if(!isOnScreen() && (flags & FLAG_FORCE_RESPAWN) == FLAG_FORCE_RESPAWN)
		{
			flags -= FLAG_FORCE_RESPAWN;
			ScriptRunner.resumeWait(100, this);
			// Flag 1024 keeps the craft alive but parked at x = -10240, far off screen, instead of
			// removing it.
			if((flags & 1024) == 1024) posX = -10240;
			else
			{
				GameWorld.player.removeMinion(this);
				active = false;
			}
		}
		// The cooldown drops by 60 per update. A range of 300 to 600 from fields 6 and 7 therefore
		// means 5 to 10 updates between bursts.
		if(fireCooldown > 0) fireCooldown -= 60;
		// Fires repeatedly while the player is firing; fireCooldown, reset in attack, spaces the
		// bursts.
		if(player.isFiring() && canFire && fireCooldown <= 0) attack();
		hasOverlap(false);
		if(healthPercent() < 50)
		{
			int smokeType = Effect.getField(typeId, 106);
			int smokeAngle = GameUtil.randomRange(160, 200);
			Actor.spawn(posX, posY, smokeType, null, smokeAngle, 1, 0, 90, depth - 1, this, false, null);
		}
		advanceAction();
	}
	
	public final void paint(Graphics g)
	{
		updateScreenPos();
		int overlayId;
		// Half of depth is added as a pixel offset to the effect image; a negative field means it
		// has no effect image.
		if((overlayId = Effect.getField(typeId, 19)) >= 0) GameUtil.drawFrame(g, screenX + (depth >> 1), screenY + (depth >> 1), overlayId, 0, GameWorld.getFrame(rotation, overlayId) << 4);
		// An active action animation replaces the sprite frame and both effects below.
		if(action != null)
		{
			action.draw(g, screenX, screenY);
			return;
		}
		int frame;
		// The rotation frame goes above the low four bits, which hold the animation frame.
		frame = GameWorld.getFrame(rotation, spriteId) << 4;
		int effectType;
		if((effectType = Effect.getField(typeId, 1)) == 1)
		{
			shakeTimer -= 60;
			if(shakeTimer <= 0)
			{
				if(shakeAmount > 0)
				{
					shakeAmount = 0;
					shakeTimer = 750;
				} else
				{
					shakeAmount = GameUtil.randomRange(5, 15);
					shakeTimer = 250;
				}
			}
			if(shakeAmount > 0)
			{
				if(GameWorld.frameCount % 2 == 0)
				{
					shakeX = GameUtil.randomRange(-shakeAmount, shakeAmount);
					shakeY = GameUtil.randomRange(-shakeAmount, shakeAmount);
				}
				GameUtil.drawFrame(g, screenX + shakeX, screenY + shakeY, spriteId, 0, frame);
			}
		} else
		if(effectType == 2)
		{
			Player player = GameWorld.player;
			// Effect 2 applies while mounted (mode 8 or 9) and below the player in world y. A
			// three-line tether then runs from the player to the pattern point in row 0, after the
			// clip is set to the whole screen so the line can cross any part of it.
			if(posY < player.posY && (mode == 8 || mode == 9))
			{
				player.updateScreenPos();
				int lineX = Effect.getPatternValue(typeId, 0, 0);
				int lineY = Effect.getPatternValue(typeId, 0, 1);
				g.setClip(0, 0, GameWorld.width, GameWorld.height);
				g.setColor(GameWorld.colors[32]);
				g.drawLine(player.screenX, player.screenY, screenX + lineX, screenY + lineY);
				g.setColor(GameWorld.colors[33]);
				g.drawLine(player.screenX + 1, player.screenY, (screenX + lineX) + 1, screenY + lineY);
				g.drawLine(player.screenX - 1, player.screenY, (screenX + lineX) - 1, screenY + lineY);
			}
		}
		GameUtil.drawFrame(g, screenX, screenY, spriteId, 0, frame);
	}
	
	public final void setSpeed(int speed)
	{
		this.speed = speed;
	}
	
	/**
	 * Mode 6 takes arg as its heading, or, with a negative arg, a per-slot exit heading. Slots 4
	 * and -1 keep the current angle. Modes 3 and 8 recompute the offsets, keeping the current
	 * position when arg is nonzero, and restart timer.
	 */
	public final void setState(int mode, int arg)
	{
		this.mode = mode;
		if(mode == 6)
		{
			if(arg >= 0) angle = arg;
			else
			{
				switch(slot)
				{
					case 0: // '\0'
					angle = 270;
					break;
					
					case 1: // '\001'
					angle = 90;
					break;
					
					case 2: // '\002'
					angle = 245;
					break;
					
					case 3: // '\003'
					angle = 155;
					break;
				}
			}
			return;
		}
		if(mode == 3 || this.mode == 8)
		{
			updateOffsets(arg != 0);
			timer = 80;
		}
	}
	
	/**
	 * Slot 4 centres the craft in x, mode 8 eases it there from where it is, and clearing canFire
	 * stops update from firing.
	 */
	public final void becomeMount() { slot = 4; setState(8, 1); canFire = false; }
	/**
	 * The same field 1 value of 1 selects the shake effect in paint and makes onOverlap ignore
	 * contacts that are not Actors.
	 */
	public final boolean isAutonomous() { if(Effect.getField(typeId, 1) == 1) return true; else return false; }

	private Enemy2() { }

	private final void init()
	{
		depth = 49;
		spriteId = Effect.getField(typeId, 0);
		// Sprite table rows hold 15 entries; entries 4 and 5 are the pixel size, scaled to world
		// units at 32 per pixel, so 16 pixels gives 512.
		width = (GameUtil.data[4 + spriteId * 15] << 10) / 32;
		height = (GameUtil.data[5 + spriteId * 15] << 10) / 32;
		setSpeed(GameWorld.player.moveStep());
		hp = Effect.getField(typeId, 8);
		hitCount = Effect.getField(typeId, 17);
		angle = 0;
		rotation = 0;
		defaultAction = TileAnimation.create(Effect.getField(typeId, 100));
		action = defaultAction;
		// setState(3) runs while slot is still 0, so the offsets are worked out for side 0 first;
		// create then calls updateOffsets again after slot is reset to -1.
		setState(3, 0);
		slot = -1;
		faction = false;
		visible = true;
		canFire = true;
		wobbleX = 0;
		wobbleAngleX = 0;
		wobbleY = 0;
		wobbleAngleY = 0;
	}

	/**
	 * Shifts bind after addition, so player.width + width >> 1 is half the summed widths. With
	 * player width 1024, own width 512 and gap 256, slot 0 gets offsetX -(1536 >> 1) - 256 = -1024
	 * and slot 1 gets +1024. Slots 2 and 3 use a quarter of the widths and are offset in y by half
	 * the summed heights plus gap.
	 */
	private final void updateOffsets(boolean keepPosition)
	{
		Player player = GameWorld.player;
		int gap = player.width >> 2;
		// A slot is requested from the player only when none is held, so later calls keep the
		// craft in the same place in the formation.
		if(slot == -1) slot = player.minionSlot();
		switch(slot)
		{
			case 0: // '\0'
			offsetX = -(player.width + width >> 1) - gap;
			offsetY = -(player.height >> 2);
			targetX = player.posX + offsetX;
			targetY = player.posY + offsetY;
			if(!keepPosition)
			{
				posX = targetX;
				// Without keepPosition, the enemy starts one player height past cameraY, then mode 3
				// moves it in.
				posY = GameWorld.cameraY - player.height;
			}
			break;
			
			case 1: // '\001'
			offsetX = (player.width + width >> 1) + gap;
			offsetY = -(player.height >> 2);
			targetX = player.posX + offsetX;
			targetY = player.posY + offsetY;
			if(!keepPosition)
			{
				posX = targetX;
				posY = GameWorld.cameraY - player.height;
			}
			break;
			
			case 2: // '\002'
			offsetX = -(player.width + width >> 2) - gap;
			offsetY = -(player.height + height >> 1) - gap;
			targetX = player.posX + offsetX;
			targetY = player.posY + offsetY;
			if(!keepPosition)
			{
				posX = targetX;
				posY = GameWorld.cameraY - player.height;
			}
			break;
			
			case 3: // '\003'
			offsetX = (player.width + width >> 2) + gap;
			offsetY = -(player.height + height >> 1) - gap;
			targetX = player.posX + offsetX;
			targetY = player.posY + offsetY;
			if(!keepPosition)
			{
				posX = targetX;
				posY = GameWorld.cameraY - player.height;
			}
			break;
			
			case 4: // '\004'
			offsetX = 0;
			offsetY = -(player.height + height >> 1) - gap;
			targetX = player.posX + offsetX;
			targetY = player.posY + offsetY;
			if(!keepPosition)
			{
				posX = targetX;
				posY = GameWorld.cameraY - player.height;
			}
			break;
		}
		return;
	}
	
	/**
	 * move runs before the mode switch. When it returns true, the craft is forced into
	 * MODE_ANGLED, detached from its parent, stopped, and script wait 104 is resumed.
	 */
	public final void updateMovement()
	{
		updateWobble();
		Player player = GameWorld.player;
		int moveRate = speed;
		if(move(moveRate))
		{
			mode = MODE_ANGLED;
			parent = null;
			speed = 0;
			ScriptRunner.resumeWait(104, this);
		}
		switch(mode)
		{
			case 0: // '\0'
			case 1: // '\001'
			case 4: // '\004'
			case 5: // '\005'
			default:
			break;

			// Mode 2 copies the player's x exactly. Any y mismatch while time is not stopped drops
			// back to mode 3, so vertical movement is eased rather than copied.
			case 2: // '\002'
			posX = player.posX + offsetX;
			if(!player.isTimeStopped())
			{
				int y;
				if((y = player.posY + offsetY) != posY) setState(3, -1);
			}
			break;
			
			case 3: // '\003'
			timer -= 60;
			if(timer <= 0)
			{
				updateOffsets(true);
				timer = 80;
			}
			posX = GameWorld.player.posX + offsetX;
			// Moves 10 percent of the remaining gap per step, capped at moveRate. A gap of 95
			// gives 9; a gap under 10 rounds to 0, snaps to targetY and switches to mode 2.
			int dist = targetY - posY;
			int step = Math.abs(dist = dist * 10 / 100);
			int actualSpeed = Math.min(step, moveRate);
			if(step < actualSpeed || dist == 0)
			{
				posY = targetY;
				mode = 2;
				setSpeed(GameWorld.player.moveStep());
				break;
			}
			if(dist < 0) actualSpeed *= -1;
			posY += actualSpeed;
			break;
			
			// Moves along angle, using sin for x and cos for y, each divided by 255. On leaving
			// the screen the craft parks at x = -5120 in mode 7 and is removed only if its hp is
			// gone.
			case 6: // '\006'
			int charAngle = angle;
			if(speed > 0)
			{
				posX += (moveRate * GameUtil.sin(charAngle)) / 255;
				posY += (moveRate * GameUtil.cos(charAngle)) / 255;
			}
			if(!isOnScreen())
			{
				posX = -5120;
				mode = 7;
				if(hp <= 0)
				{
					GameWorld.player.removeMinion(this);
					active = false;
				}
			}
			break;
			
			case 7: // '\007'
			posX = -5120;
			break;
			
			// Same 10 percent easing as mode 3, on both axes. Mode 9 starts once both coordinates
			// are reached exactly, and the return skips the shared exit.
			case 8: // '\b'
			timer -= 60;
			if(timer <= 0)
			{
				updateOffsets(true);
				timer = 80;
			}
			int xDist = targetX - posX;
			int xSpeed = Math.abs(xDist = xDist * 10 / 100);
			int xActualSpeed = Math.min(xSpeed, moveRate);
			if(xSpeed < xActualSpeed || xDist == 0) posX = targetX;
			else
			{
				if(xDist < 0) xActualSpeed *= -1;
				posX += xActualSpeed;
			}
			int yDist = targetY - posY;
			int ySpeed = Math.abs(yDist = yDist * 10 / 100);
			int yActualSpeed = Math.min(ySpeed, moveRate);
			if(ySpeed < yActualSpeed || yDist == 0) posY = targetY;
			else
			{
				if(yDist < 0) yActualSpeed *= -1;
				posY += yActualSpeed;
			}
			if(posX == targetX && posY == targetY)
			{
				mode = 9;
				setSpeed(GameWorld.player.moveStep());
			}
			return;
			
			// Stays locked until the player's position no longer matches the target, then returns
			// to mode 8 to ease to the new spot.
			case 9: // '\t'
			if(!player.isTimeStopped())
			{
				int y = player.posY + offsetY;
				int x = player.posX + offsetX;
				if(y != posY || x != posX) setState(8, -1);
			}
			break;

		}
		return;
	}

	/**
	 * Pattern row 0, column 5 holds the shot count. Each row j gives a pixel offset, scaled to
	 * world units with y subtracted, and each shot spawns one depth step lower along rotation. The
	 * next cooldown is then drawn from fields 6 to 7.
	 */
	public final void attack()
	{
		int type = typeId;
		int count = Effect.getPatternValue(type, 0, 5);
		int particleType = Effect.getField(type, 101);
		for(int j = 0; j < count; j++)
		{
			int x = posX + (Effect.getPatternValue(type, j, 0) << 10) / 32;
			int y = posY - (Effect.getPatternValue(type, j, 1) << 10) / 32;
			Actor.spawn(x, y, particleType, this, rotation, 1, 0, -1, depth - 1, this, false, null);
		}

		fireCooldown = GameUtil.randomRange(Effect.getField(type, 6), Effect.getField(type, 7));
	}
	
	/**
	 * Property 0 sets hp as a percent of full hp from field 8, so 50 of 200 gives 100. Property 1
	 * sets speed, and other properties are ignored.
	 */
	public final void setProperty(int property, int value)
	{
		switch(property)
		{
			case 0: // '\0'
			hp = Effect.getField(typeId, 8) * value / 100;
			break;
			
			case 1: // '\001'
			setSpeed(value);
			break;
			
			default:
			break;
		}
	}
	
	/**
	 * Actors are told of the contact in return. For other sprites, crafts whose field 1 is 1
	 * ignore the contact. hp is not clamped and can go below 0, which update turns into mode 6.
	 */
	public final boolean onOverlap(Sprite sprite)
	{
		if(sprite instanceof Actor) sprite.onOverlap(this);
		else if(Effect.getField(typeId, 1) == 1) return false;
		if(sprite instanceof Enemy || (sprite instanceof Effect && sprite.hitCount > 0)) GameUtil.playSound(22);
		hp -= scaleDamage(sprite.hitCount);
		return true;
	}
	
	public final boolean onOverlapPush(Sprite sprite)
	{
		if(sprite instanceof Actor) sprite.onOverlapPush(this);
		else if(Effect.getField(typeId, 1) == 1) return false;
		ScriptRunner.resumeWait(102, this);
		return true;
	}
	
	/**
	 * Field 8 is full hp. With 30 left of 200 the result is 15, and the integer division rounds
	 * down.
	 */
	public final int healthPercent() { return hp * 100 / Effect.getField(typeId, 8); }
	/**
	 * Difficulties 1 and 2 add half again, rounded down, so 10 becomes 15 and 3 becomes 4; other
	 * difficulties leave damage as it is.
	 */
	private final int scaleDamage(int damage)
	{
		if(GameWorld.difficulty == 1) damage += damage * 50 / 100;
		else if(GameWorld.difficulty == 2) damage += damage * 50 / 100;
		return damage;
	}
}
