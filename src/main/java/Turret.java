/*
 * Loads and runs the parts mounted on an Enemy. fromStream decodes one part per record, and
 * linkChildren, once all of an owner's records are read, resolves child indices, makes depth
 * absolute and queues each part. Positions and draw offsets stay relative to the owner and are
 * rotated by its rotation when painting, spawning smoke and computing bounds. For the damageable
 * types, a part checks overlaps only after its children are destroyed, so children shield their
 * parent. type selects the drawing and per-frame behaviour.
 */
import java.io.DataInputStream;
import java.io.IOException;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public final class Turret extends Sprite
{
	private Enemy owner;
	/**
	 * Turrets that must fall first; removeDead prunes the dead ones on each update.
	 */
	private Vector children;
	private int childIds;
	public int hp;
	public int maxHp;
	/**
	 * Pixel offset from the owner at which the image is drawn, separate from the hit-box offset in
	 * posX and posY.
	 */
	private int drawX;
	public int drawY;
	public int type;
	/**
	 * Set to 60 on a hit; the flash image shows while it is 0 or more.
	 */
	private int hitFlashTimer;
	/**
	 * Animation frame for type 4, advanced each time pauseTicks runs out.
	 */
	private int frame;
	
	/**
	 * Reads one turret record in fixed field order, so any reordering of the reads desynchronises
	 * every later record in the stream. Position and size bytes are signed.
	 */
	public static final Turret fromStream(DataInputStream stream, Enemy owner) throws IOException
	{
		Turret turret = new Turret();
		turret.owner = owner;
		turret.posX = stream.readByte();
		turret.posY = stream.readByte();
		turret.width = stream.readByte();
		turret.height = stream.readByte();
		turret.maxHp = (int)stream.readShort();
		// Both harder difficulties add 125 percent, so 100 becomes 225.
		if(GameWorld.difficulty == 1) turret.maxHp += turret.maxHp * 125 / 100;
		else if(GameWorld.difficulty == 2) turret.maxHp += turret.maxHp * 125 / 100;
		turret.hp = turret.maxHp;
		int childCount = 0;
		int child0;
		// A negative byte marks an empty child slot and is not counted.
		if((child0 = (int)stream.readByte()) >= 0) childCount++;
		int child1;
		if((child1 = (int)stream.readByte()) >= 0) childCount++;
		int child2;
		if((child2 = (int)stream.readByte()) >= 0) childCount++;
		// child count in the top byte, the three child indices in the lower bytes
		turret.childIds = childCount << 24 & 0x3000000 | child2 << 16 & 0xff0000 | child1 << 8 & 65280 | child0 & 255;
		turret.drawX = stream.readByte();
		turret.drawY = stream.readByte();
		turret.spriteId = (int)stream.readShort();
		turret.type = (int)stream.readByte();
		// This byte is read and dropped so the following fields stay aligned with the record.
		stream.readByte();
		// A flag of 1 gives a depth offset of -1, anything else gives 1; linkChildren later adds
		// the owner's depth to this.
		if((int)stream.readByte() == 1) turret.depth = -1;
		else turret.depth = 1;
		int spawnAngle;
		// Both offsets are turned by the sprite's spawn angle here, so paint and updateBounds only
		// add the owner's rotation.
		int arr[] = GameUtil.rotate(turret.posX, turret.posY, spawnAngle = Sprite.getSpawnAngle(turret.spriteId));
		turret.posX = arr[0];
		turret.posY = arr[1];
		arr = GameUtil.rotate(turret.drawX, turret.drawY, spawnAngle);
		turret.drawX = arr[0];
		turret.drawY = arr[1];
		turret.faction = true;
		turret.visible = false;
		turret.hitFlashTimer = 0;
		GameUtil.setImageNeeds(turret.spriteId, 1);
		// Type 6 also needs image 57, which paint draws once the turret is destroyed.
		if(turret.type == 6) GameUtil.setImageNeeds(57, 1);
		return turret;
	}

	/**
	 * Must run after all of an owner's turrets are in the vector, since child indices point into
	 * it. Packing masked each index to 0 to 255, so casting back to byte turns an empty slot's -1
	 * negative again and it is skipped; the count byte is not read here.
	 */
	public static final void linkChildren(Enemy owner, Vector turrets)
	{
		int turretCount = turrets.size();
		for(int turretIndex = 0; turretIndex < turretCount; turretIndex++)
		{
			Turret turret = (Turret)turrets.elementAt(turretIndex);
			turret.children = new Vector(4);
			for(int j = 0; j <= 16; j += 8)
			{
				byte childIndex;
				if((childIndex = (byte)(turret.childIds >> j & 255)) >= 0) turret.children.addElement(turrets.elementAt(childIndex));
			}

			turret.depth += owner.depth;
			GameWorld.addPendingSprite(turret);
		}
	}
	
	public final void reset()
	{
		// Undoes the owner depth added in linkChildren, leaving the relative offset again.
		depth -= owner.depth;
		hp = maxHp;
		active = true;
	}
	
	public final void paint(Graphics g)
	{
		// The owner's screen position is refreshed first, since the drawing point is that position
		// plus the draw offset rotated by the owner's rotation.
		owner.updateScreenPos();
		int arr[] = GameUtil.rotate(drawX, drawY, owner.rotation);
		int screenRotX = owner.screenX + arr[0];
		int screenRotY = owner.screenY + arr[1];
		switch(type)
		{
			case 2: //'\002'
			if(action != null)
			{
				action.draw(g, screenRotX, screenRotY);
			} else
			{
				GameUtil.drawFrame(g, screenRotX, screenRotY, spriteId, 0, 0);
			}
			break;
			
			case 4: //'\004'
			{
				int frame = this.frame;
				int rotatedFrame = GameWorld.getFrame(owner.rotation, spriteId) << 4;
				GameUtil.drawFrame(g, screenRotX, screenRotY, spriteId, 0, frame | rotatedFrame);
				break;
			}
			
			default:
			if(hp > 0)
			{
				int frame = 0;
				int rotatedFrame = GameWorld.getFrame(owner.rotation, spriteId) << 4;
				// Bit 0 selects the hit-flash image. The wobble is in world units and is scaled to
				// pixels, so 320 gives 10 pixels.
				if(hitFlashTimer >= 0) frame |= 1;
				GameUtil.drawFrame(g, screenRotX + (wobbleX * 32 >> 10), screenRotY + (wobbleY * 32 >> 10), spriteId, 0, frame | rotatedFrame);
			}
			break;
			
			case 5: //'\005'
			if(action != null) action.draw(g, screenRotX, screenRotY);
			break;
			
			case 6: //'\006'
			if(hp <= 0)
			{
				GameUtil.drawFrame(g, screenRotX, screenRotY, 57, 0, 0);
			} else
			{
				int frame = 0;
				int rotatedFrame = GameWorld.getFrame(owner.rotation, spriteId) << 4;
				if(hitFlashTimer >= 0) frame |= 1;
				GameUtil.drawFrame(g, screenRotX, screenRotY, spriteId, 0, frame | rotatedFrame);
			}
			break;
		}
	}
	
	/**
	 * Types 2, 4 and 5 run the full update, type 6 does nothing, and type 7 wobbles while alive.
	 * The other types only emit smoke once destroyed, on every fourth frame.
	 */
	public final void tick()
	{
		hitFlashTimer -= 60;
		switch(type)
		{
			case 2: //'\002'
			case 4: //'\004'
			case 5: //'\005'
			update();
			return;
			
			case 6: //'\006'
			return;
			
			case 7: //'\007'
			if(hp > 0)
			{
				updateWobble();
				return;
			}
			break;
			
			default:
			if(hp <= 0 && GameWorld.frameCount % 4 == 0)
			{
				int smokeType = Effect.getField(0, 106);
				int angle = GameUtil.randomRange(-20, 20);
				int arr[] = GameUtil.rotate(drawX, drawY, owner.rotation);
				// The draw offset is in pixels, so it is scaled to world units at 32 per pixel
				// before the owner position is added.
				Actor.spawn((arr[0] << 10) / 32 + owner.posX, (arr[1] << 10) / 32 + owner.posY, smokeType, null, angle, 1, 0, 90, depth, this, false, null);
			}
			break;
		}
	}
	
	public final void update()
	{
		// Dead children are pruned first so the empty-list tests below see the current state.
		removeDead();
		switch(type)
		{
			default:
			if(hp <= 0)
			{
				if(GameWorld.frameCount % 4 == 0)
				{
					int smokeType = Effect.getField(0, 106);
					int angle = GameUtil.randomRange(-20, 20);
					int arr[] = GameUtil.rotate(drawX, drawY, owner.rotation);
					Actor.spawn((arr[0] << 10) / 32 + owner.posX, (arr[1] << 10) / 32 + owner.posY, smokeType, null, angle, 1, 0, 90, depth, this, false, null);
				}
				return;
			}
			hitFlashTimer -= 60;
			// Overlap is checked only once every child is gone, so a parent cannot be hit while
			// its children stand.
			if(children.size() == 0) hasOverlap(false);
			break;
			
			case 6: // '\006'
			if(hp <= 0) return;
			hitFlashTimer -= 60;
			if(children.size() == 0) hasOverlap(false);
			break;
			
			case 2: // '\002'
			case 5: // '\005'
			advanceAction();
			return;
			
			case 4: // '\004'
			pauseTicks -= 60;
			if(pauseTicks <= 0)
			{
				frame++;
				// Wraps to 0 at the limit stored in entry 1 of the sprite's 15-entry table row.
				if(frame >= GameUtil.data[1 + spriteId * 15]) frame = 0;
				pauseTicks = 150;
			}
			break;
			
			case 7: // '\007'
			if(hp > 0)
			{
				updateWobble();
				hitFlashTimer -= 60;
				if(children.size() == 0) hasOverlap(false);
			} else
			{
				return;
			}
			break;
		}
	}
	
	public final void setAction(TileAnimation tileAnimation)
	{
		action = tileAnimation;
	}
	
	/**
	 * Player and Enemy2 contacts are ignored. Any other contact flashes the turret and, unless the
	 * owner is nearEnd, costs hitCount hp clamped at 0, so a 30 hp turret hit for 50 ends at 0.
	 * Actors are then told of the contact.
	 */
	public final boolean onOverlap(Sprite sprite)
	{
		if(!(sprite instanceof Player) && !(sprite instanceof Enemy2))
		{
			hitFlashTimer = 60;
			if(!owner.nearEnd)
			{
				hp -= sprite.hitCount;
				if(hp < 0) hp = 0;
			}
			if(sprite instanceof Actor) sprite.onOverlap(this);
			return true;
		} else
		{
			return false;
		}
	}

	private Turret() { }

	private final void removeDead()
	{
		int length = children.size();
		for(int k = 0; k < length; k++)
		{
			Turret turret;
			if((turret = (Turret)children.elementAt(k)).hp <= 0)
			{
				children.removeElementAt(k);
				length = children.size();
				// After a removal, k steps back so the element that moved into slot k is also
				// checked.
				k--;
			}
		}
	}

	/**
	 * Bounds are in screen pixels. The owner's world offset from the camera is divided by 32, and
	 * y is flipped against the screen height, then the rotated hit-box offset is added. An owner
	 * 3200 units right of cameraX places left 100 pixels in, plus the rotated x.
	 */
	public final void updateBounds()
	{
		int rotatedPosition[] = GameUtil.rotate(posX, posY, owner.rotation);
		int screenPositionX = rotatedPosition[0];
		int screenPositionY = rotatedPosition[1];
		left = screenPositionX + ((owner.posX - GameWorld.cameraX) * 32 >> 10);
		top = GameWorld.height - ((owner.posY - GameWorld.cameraY) * 32 >> 10) + screenPositionY;
		right = left + width;
		bottom = top + height;
	}

	/**
	 * hp is capped at maxHp.
	 */
	public final void heal(int amount)
	{
		hp += amount;
		if(hp > maxHp) hp = maxHp;
	}
}
