import java.util.Random;

import javax.microedition.lcdui.Image;

/**
 * Live enemy that follows a path of Frame points in 16.16 fixed point, with child parts drawn at
 * fixed offsets from it.
 */
class Enemy extends Sprite {
	EnemyDef def;
	int offsetX;
	int offsetY;
	int health;
	int fixedX;
	int fixedY;
	int dx;
	int dy;
	int step;
	int endX; // target X for current path segment
	int elapsed;
	byte frameIndex; // current path frame index
	int endY; // target Y for current path segment
	byte pathType; // movement pattern type from current frame
	byte partCount;
	EnemyPart[] parts;
	byte hitParts = 0; // number of parts destroyed
	int fireTimer = 0; // counts ticks since last shot
	int fireDelay; // randomized delay between shots
	static Random random = new Random();
	boolean alive = true;
	boolean animating = false;
	int animationFrame;
	int animationEnd;

	/**
	 * Starts a frame animation from i toward j, one frame per placeAt call.
	 */
	void startAnimation(int i, int j) {
		animationFrame = i;
		animationEnd = j;
		animating = true;
		setFrame(animationFrame);
	}

	void stepAnimation() {
		if (animationFrame < animationEnd)
			animationFrame++;
		else if (animationFrame > animationEnd)
			animationFrame--;
		setFrame(animationFrame);
		if (animationFrame == animationEnd)
			animating = false;
	}

	public Enemy(EnemyDef data, Image image, int frames)
			throws IllegalArgumentException {
		super(image, frames);
		// Matches the Sprite frame width; used for the default hitbox, which is inset 1 px on each
		// side.
		int width = image.getWidth() / frames;
		int height = image.getHeight();
		if (data.flagHitBox) {
			this.setHitBox(data.hitX, data.hitY, data.hitWidth, data.hitHeight);
		} else {
			this.setHitBox(1, 1, width - 2, height - 2);
		}

		this.def = data;
		this.health = data.baseHealth;
	}

	public void startPath(byte index, Frame[] frames) {
		frameIndex = index;
		pathType = frames[index].kind;
		elapsed = 0;
		// Kind 4 stores plain pixel coordinates, not fixed point, because chasePlayer() moves in
		// whole pixels.
		if (pathType == 4) {
			fixedX = frames[index].x;
			fixedY = frames[index].y;
			placeAt(fixedX, fixedY);
		} else {
			short startX = frames[index].x;
			short startY = frames[index].y;
			placeAt(startX + offsetX, startY + offsetY);

			// Every kind other than 4 reads the next frame as its end point, so it must never be
			// the last entry in the path.
			endX = frames[index + 1].x;
			endY = frames[index + 1].y;

			fixedX = startX << 16;
			fixedY = startY << 16;
			// duration is the 16.16 fraction of the segment covered per tick, so the segment ends
			// once elapsed reaches 65536. For example, duration 4096 takes 16 ticks, with
			// dx=(end-start)*4096 per tick.
			this.step = frames[index].duration;
			this.dx = (endX - startX) * step;
			this.dy = (endY - startY) * step;

			if (pathType == 0) {
				setFrame(directionOf(dx, dy));
			} else if (pathType == 1) {
				setFrame(0);
			} else if (pathType == 3) {
				startAnimation(12, 17);
			} else if (pathType == 2) {
				if (dx > 0) {
					startAnimation(8, 9);
				} else {
					startAnimation(10, 11);
				}
			}
		}
	}

	public void animate() {
		if (pathType == 4) {
			chasePlayer();
		} else {
			fixedX += dx;
			fixedY += dy;
			elapsed += step;

			// After the segment ends the enemy holds at the end point until the caller starts the
			// next one.
			if (elapsed < 65536) {
				placeAt((fixedX >> 16) + offsetX, (fixedY >> 16) + offsetY);
			} else {
				// The x and y are clamped to the end point, so fixed-point drift never shows on
				// screen.
				placeAt(endX + offsetX, endY + offsetY);
			}
		}
	}

	public void placeAt(int x, int y) {
		byte damage = this.def.bulletDamage;
		// Firing happens from placeAt, so parts, which are placed by their parent, fire on their
		// own schedule.
		if (damage != 0 && this.health > 0 && this.alive) {
			int sx = x + this.def.width / 2;
			int sy = y + this.def.height / 2;

			// Only fires while the centre is on screen.
			if (sx > 0 && sy > 0 && sx < 128 && sy < 128) {
				int px = MainCanvas.playerX + MainCanvas.playerWidth / 2;
				int py = MainCanvas.playerY + MainCanvas.playerHeight / 2;

				if (def.flagAim)
					setFrame(directionOf(px - sx, py - sy));

				shoot(sx, sy, px, py, damage);
			}
		}
		if (animating)
			stepAnimation();
		setPosition(x, y);
		for (int i = 0; i < partCount; ++i) {
			EnemyPart part = parts[i];
			part.enemy.placeAt(x + part.offsetX, y + part.offsetY);
		}
	}

	public boolean updateParts() {
		for (int i = 0; i < this.partCount; ++i) {
			EnemyPart part = this.parts[i];
			Enemy partEnemy = part.enemy;

			if (partEnemy.health > 0) {
				// A part becomes active once enough of the parts it depends on are destroyed.
				if (part.hitsNeeded <= part.hits) {
					partEnemy.alive = true;
					partEnemy.setVisible(true);
					if (partEnemy.tryHit(false, this.def.flagBoss)) {
						byte[] unlocks = part.unlocks;

						for (int j = 0; j < part.unlockCount; ++j) {
							// unlocks lists indices of the sibling parts that unlock when this
							// part is destroyed.
							++this.parts[unlocks[j]].hits;
						}

						++this.hitParts;
						partEnemy.setFrame(part.def.frames - 1);
					}
				} else {
					partEnemy.alive = false;
					partEnemy.setVisible(false);
				}
			}
		}

		// The body can only be hit once every part is destroyed.
		boolean destroyed = this.hitParts == this.partCount && this.tryHit(true, this.def.flagBoss);
		if (destroyed) {
			// Kind 4 keeps plain pixels in fixedX and fixedY (see startPath).
			this.def.spawnDrop(this.pathType == 4 ? this.fixedX : (this.fixedX >> 16),
					this.pathType == 4 ? this.fixedY : (this.fixedY >> 16));
			if (this.def.flagBoss || this.def.flagHealthBar) {
				if (MainCanvas.soundOn) {
					MainCanvas.playSound(1);
				}

				int centerX = (this.fixedX >> 16) + (this.def.width >> 1) - 12;
				int centerY = (this.fixedY >> 16) + (this.def.height >> 1) - 12;
			}
		}
		return destroyed;

	}

	/**
	 * Applies at most one hit source per call. Returns true when this enemy dies, after
	 * onEnemyDown has been called.
	 */
	public boolean tryHit(boolean isBody, boolean onHealthBar) {
		if (def.flagShield) {
			return false;
		} else {
			// A bomb hit counts only while flashing is set, and it deals a flat 16.
			if (MainCanvas.emptySprite.collidesWith(this) && MainCanvas.flashing) {
				int oldHealth = this.health;
				this.health -= 16;

				if (onHealthBar || this.def.flagHealthBar) {
					// On an overkill only the remaining health comes off the bar, so it never goes
					// below zero from one blow.
					if (this.health < 0 && !isBody) {
						MainCanvas.progress -= oldHealth;
					} else {
						MainCanvas.progress -= 16;
					}
				}

				Pickup.spawn(
						getX() + (def.width >> 1) - 12,
						getY() + (def.height >> 1) - 12);

				if (MainCanvas.soundOn)
					MainCanvas.playSound(1);

				if (health <= 0) {
					MainCanvas.onEnemyDown(this);
					if (isBody)
						MainCanvas.hits++;
					return true;
				}
			} else {
				Hazard[] hazards = MainCanvas.hazards;

				for (int i = 0; i < hazards.length; i++) {
					Hazard hz = hazards[i];
					if (hz == null)
						continue;

					if (hz.sprite.collidesWith(this)) {
						int oldHealth = health;
						health -= hz.damage;

						if (onHealthBar || def.flagHealthBar) {
							if (health < 0 && !isBody) {
								MainCanvas.progress -= oldHealth;
							} else {
								MainCanvas.progress -= hz.damage;
							}
						}

						int spawnX, spawnY;

						// A surviving hit explodes at the shot; a kill or a full-screen hazard
						// explodes at the enemy centre.
						if (health > 0 && hz.type != 5) {
							spawnX = hz.sprite.getX() - 8;
							spawnY = hz.sprite.getY() - 8;

							if (hz.type == 4) {
								spawnX = hz.sprite.getX() - 8;
								spawnY = getY() + (def.height >> 1) - 12;
							}
						} else {
							spawnX = getX() + (def.width >> 1) - 12;
							spawnY = getY() + (def.height >> 1) - 12;
						}

						Pickup.spawn(spawnX, spawnY);
						// The shot is consumed even when remove() defers, as types 4 and 5 can.
						hz.remove();

						if (MainCanvas.soundOn)
							MainCanvas.playSound(1);

						if (health <= 0) {
							MainCanvas.onEnemyDown(this);
							if (isBody)
								MainCanvas.hits++;
							return true;
						}
					}
				}
			}
			// A contactDamage above 0 marks a ramming enemy, and it is also what the player loses on
			// contact. Each contact costs the enemy 1 health.
			if (def.contactDamage > 0 && MainCanvas.playerSprite.collidesWith(this)) {

				Pickup.spawn(
						getX() + (def.width >> 1) - 12,
						getY() + (def.height >> 1) - 12);

				if (MainCanvas.flyPhase != 2
						&& MainCanvas.tickCounter - MainCanvas.lastHitTick > 18) {
					MainCanvas.damagePlayer(def.contactDamage);
				}

				health--;

				if (onHealthBar)
					MainCanvas.progress--;

				if (health <= 0) {
					MainCanvas.onEnemyDown(this);
					return true;
				}
			}

			return false;
		}
	}

	/**
	 * Kind 4 movement: it closes on the player x by 4 px per tick and sinks 2 px, with health -1
	 * once it passes y 128.
	 */
	public void chasePlayer() {
		if (fixedY >= 0x80) {
			health = -1;
			return;
		}

		// Horizontal tracking toward player X
		if (fixedX > MainCanvas.playerX) {
			fixedX -= 4;
			if (fixedX < MainCanvas.playerX)
				fixedX = MainCanvas.playerX;
			setFrame(11);
		} else if (fixedX < MainCanvas.playerX) {
			fixedX += 4;
			if (fixedX > MainCanvas.playerX)
				fixedX = MainCanvas.playerX;
			setFrame(9);
		} else {
			setFrame(0);
		}

		// Downward scroll
		fixedY += 2;

		// Render with updated position
		placeAt(fixedX, fixedY);
	}

	void addToLists() {
		// Which list an enemy goes in is chosen by image identity, so remove must use the same
		// test.
		if (this.image == MainCanvas.boss1Image) {
			MainCanvas.enemies.add(this);
		} else {
			MainCanvas.effects.add(this);
		}

		for (int i = 0; i < partCount; ++i) {
			parts[i].enemy.setVisible(false);
			MainCanvas.effects.add(parts[i].enemy);
		}

	}

	void removeFromLists() {
		if (def.flagHealthBar) {
			MainCanvas.progress = 0;
		}

		if (this.image == MainCanvas.boss1Image) {
			MainCanvas.enemies.remove(this);
		} else {
			MainCanvas.effects.remove(this);
		}

		for (int i = 0; i < partCount; ++i) {
			MainCanvas.effects.remove(parts[i].enemy);
		}

	}

	void shoot(int startX, int startY, int targetX, int targetY, int damage) {
		// Update fire timer and only spawn projectile when ready
		if (fireTimer == 0) {
			// Randomize target slightly
			targetX += (random.nextInt() >>> 1) % 10 - 5;
			targetY += (random.nextInt() >>> 1) % 10 - 5;

			// Create projectile moving toward player
			MainCanvas.addUpdatable(
					new Projectile(startX, startY, targetX, targetY, damage));

			// Pick new delay (weapon cooldown)
			fireDelay = (def.fireCooldown * 3) / 4 + random.nextInt() % 3;
			if (fireDelay < 1)
				fireDelay = 1;
			fireTimer = 0;
		}
		fireTimer++;
		if (fireTimer == fireDelay) {
			fireTimer = 0;
		}
	}

	/**
	 * Maps a vector to one of 8 directions: 0 down the screen (screen y points down), going round
	 * to 2 right, 4 up and 6 left. A diagonal is chosen when the smaller axis is more than half
	 * the larger one.
	 */
	public static byte directionOf(int dx, int dy) {
		int dir = 0;

		int ny = -dy;

		if (dx >= 0) {
			if (ny >= 0) {
				if (dx >= ny) {
					if (dx >= (ny << 1)) {
						dir = 2;
					} else {
						dir = 3;
					}
				} else if (ny >= (dx << 1)) {
					dir = 4;
				} else {
					dir = 3;
				}
			} else {
				ny = -ny;

				if (dx >= ny) {
					if (dx >= (ny << 1)) {
						dir = 2;
					} else {
						dir = 1;
					}
				} else if (ny >= (dx << 1)) {
					dir = 0;
				} else {
					dir = 1;
				}
			}
		} else {
			dx = -dx;

			if (ny >= 0) {
				if (dx >= ny) {
					if (dx >= (ny << 1)) {
						dir = 6;
					} else {
						dir = 5;
					}
				} else if (ny >= (dx << 1)) {
					dir = 4;
				} else {
					dir = 5;
				}
			} else {
				ny = -ny;

				if (dx >= ny) {
					if (dx >= (ny << 1)) {
						dir = 6;
					} else {
						dir = 7;
					}
				} else if (ny >= (dx << 1)) {
					dir = 0;
				} else {
					dir = 7;
				}
			}
		}

		return (byte) dir;
	}
}
