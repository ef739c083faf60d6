import javax.microedition.lcdui.Image;

/**
 * Enemy bullet that moves in 16.16 fixed point along a straight line toward its target.
 */
class Projectile
		implements Updatable {
	static SpriteList sprites = new SpriteList();
	static int width = 6;
	static int height = 6;
	static Image image = MainCanvas.enemyBulletImage;
	int fixedX;
	int fixedY;
	int stepX;
	int stepY;
	Sprite sprite;
	int damage;
	int slot;

	public Projectile(int startX, int startY, int targetX, int targetY, int damage) {
		fixedX = startX << 16;
		fixedY = startY << 16;
		this.damage = damage;
		int dx = targetX - startX;
		if (dx < 0) {
			dx = -dx;
		}
		int dy = targetY - startY;
		if (dy < 0) {
			dy = -dy;
		}
		// Speed is spread over the Manhattan distance, so a bullet moves about 4.5 pixels per tick
		// along |dx|+|dy| in any direction. For example, dx=30 and dy=40 give scale
		// 297000/71=4183, which is about 1.9 px/tick in x. The +1 keeps a zero distance from
		// dividing by zero.
		int scale = 297000 / (dx + dy + 1);
		stepX = (targetX - startX) * scale;
		stepY = (targetY - startY) * scale;
	}

	public void activate(int slot) {
		sprite = new Sprite(image, 1);
		sprite.setPosition(fixedX >> 16, fixedY >> 16);
		sprite.setHitBox(1, 1, width - 2, height - 2);
		sprites.add(sprite);
		this.slot = slot;
	}

	public void update() {
		if (sprite == null) {
			return;
		}
		fixedX += stepX;
		fixedY += stepY;
		sprite.setPosition(fixedX >> 16, fixedY >> 16);
		if (MainCanvas.playerSprite.collidesWith(sprite)) {
			Pickup.spawn(sprite.getX() - 8, sprite.getY() - 8);
			remove();
			// An explosion is spawned and the bullet is removed even during the 18-tick grace
			// period after a hit or while flyPhase is 2; only the damage is skipped.
			if (MainCanvas.flyPhase != 2 && MainCanvas.tickCounter - MainCanvas.lastHitTick > 18) {
				MainCanvas.damagePlayer(damage);
			}
		} else {
			// A set flashing flag clears all bullets on the next tick.
			if (MainCanvas.flashing) {
				remove();
			} else {
				// The play field is 128x128; bullets are dropped once fully outside it. More than
				// one test can fire on the same tick, so remove() must be safe to call twice.
				if (fixedX >> 16 > 128) {
					remove();
				}
				if (fixedX >> 16 < -width) {
					remove();
				}
				if (fixedY >> 16 > 128) {
					remove();
				}
				if (fixedY >> 16 < -height) {
					remove();
				}

			}
		}
	}

	public void remove() {
		MainCanvas.updatables[slot] = null;
		sprites.remove(sprite);
	}
}
