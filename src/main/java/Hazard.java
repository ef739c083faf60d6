/*
 * Models the player's shots. The constructor picks image, damage and hit box by type, adds the
 * sprite to the shared sprites list and records spawnTime for types 4 and 5. move advances a shot
 * each tick and calls remove once it leaves the screen; Enemy.tryHit also calls remove after a
 * hit. remove frees the MainCanvas.hazards slot and the sprite, but a type 4 stays until beamPhase
 * is back to 0 and a type 5 until two ticks have passed; only then is fireLocked reset to 0.
 */
import javax.microedition.lcdui.Image;

/**
 * Player weapon shot; damage is what it deals to an enemy on contact.
 */
class Hazard {
	int x;
	int y;
	int damage;
	Sprite sprite;
	byte type;
	int slot;
	static int spawnTime;
	static SpriteList sprites = new SpriteList();

	public Hazard(int slot, int x, int y, byte type) {
		switch (type) {
		case 0: {
			Image img = MainCanvas.shotImage;
			sprite = new Sprite(img, 1);
			damage = 5;
			sprite.frameWidth = 5;
			sprite.frameHeight = 5;
			// The hit box starts one pixel down and is three pixels shorter than the frame: a 5x5
			// frame gives a 5x2 box at (0,1).
			this.sprite.setHitBox(0, 1, this.sprite.frameWidth, this.sprite.frameHeight - 3);
		}
			break;
		case 1: {
			Image img = MainCanvas.bigShotImage;
			sprite = new Sprite(img, 1);
			damage = 7;
			sprite.frameWidth = 7;
			sprite.frameHeight = 5;
			this.sprite.setHitBox(0, 1, this.sprite.frameWidth, this.sprite.frameHeight - 3);
		}
			break;
		case 2: {
			Image img = MainCanvas.sideShotImage;
			sprite = new Sprite(img, 1);
			damage = 3;
			sprite.frameWidth = 3;
			sprite.frameHeight = 5;
			this.sprite.setHitBox(0, 1, this.sprite.frameWidth, this.sprite.frameHeight - 3);
		}
			break;
		case 3: {
			Image img = MainCanvas.sideShotImage;
			sprite = new Sprite(img, 1);
			damage = 3;
			sprite.frameWidth = 3;
			sprite.frameHeight = 5;
			this.sprite.setHitBox(0, 1, this.sprite.frameWidth, this.sprite.frameHeight - 3);
		}
			break;
		case 4: {
			Image image = MainCanvas.beamImage;
			sprite = new Sprite(image, 2);
			damage = 15;
			sprite.frameWidth = 10;
			// Type 4 is a full-height column that follows the player x and cycles frames through
			// beamPhase.
			sprite.frameHeight = 120;
			sprite.setHitBox(0, 0, sprite.frameWidth, sprite.frameHeight);
		}
			break;
		case 5: {
			Image img = MainCanvas.shotImage;
			this.sprite = new Sprite(img, 1);
			this.damage = 50;
			// This box covers the whole 128x128 screen. The sprite is hidden, but it still hits,
			// because collidesWith checks only the other sprite's visibility.
			this.sprite.setHitBox(0, 0, 128, 128);
		}
			break;
		case 6: {
			Image img = MainCanvas.bigShotImage;
			sprite = new Sprite(img, 1);
			damage = 9;
			sprite.frameWidth = 7;
			sprite.frameHeight = 5;
			this.sprite.setHitBox(0, 1, this.sprite.frameWidth, this.sprite.frameHeight - 3);
		}
		}

		this.slot = slot;
		sprites.add(sprite);
		if (type == 4 || type == 5) {
			// spawnTime is static, so types 4 and 5 share one timestamp.
			spawnTime = MainCanvas.tickCounter;
		}
		this.x = x;
		this.y = y;
		this.type = type;
		sprite.setPosition(x, y);
		if (type == 5) {
			sprite.setVisible(false);
		}
	}

	void remove() {
		if (type == 4) {
			if (MainCanvas.beamPhase != 0) {
				return;
			}

			MainCanvas.fireLocked = 0;
		} else if (type == 5) {
			if (MainCanvas.tickCounter - spawnTime < 2) {
				return;
			}

			MainCanvas.fireLocked = 0;
		}

		// slot must be this shot's index in MainCanvas.hazards, or another shot's entry is
		// cleared.
		MainCanvas.hazards[slot] = null;
		sprites.remove(sprite);
		// sprite is null from here on, so a removed shot must not be moved again.
		sprite = null;
	}

	void move() {
		if (type < 2) {
			// Types 0 and 1 rise 11 pixels a tick and are dropped once above y -8.
			y -= 11;
			if (y < -8) {
				remove();
			} else {
				sprite.setPosition(x, y);
			}
		} else if (type == 2) {
			x -= 4;
			y -= 11;
			// Type 2 drifts 4 pixels left per tick; type 3 below mirrors it to the right.
			if (x >= -8 && y >= -8) {
				sprite.setPosition(x, y);
			} else {
				remove();
			}
		} else if (type == 3) {
			x += 4;
			y -= 11;
			if (x <= 128 && y >= -8) {
				sprite.setPosition(x, y);
			} else {
				remove();
			}
		} else if (type == 4) {
			x = MainCanvas.playerX + 7;
			// Phase 1 shows frame 1, phases 2 to 4 show frame 0, and phase 5 shows frame 1 and
			// resets the phase to 0. The remove call just below then succeeds in that same tick.
			switch (MainCanvas.beamPhase) {
			case 1:
				sprite.setFrame(1);
				++MainCanvas.beamPhase;
				break;
			case 2:
			case 3:
			case 4:
				sprite.setFrame(0);
				++MainCanvas.beamPhase;
				break;
			case 5:
				sprite.setFrame(1);
				MainCanvas.beamPhase = 0;
			}

			sprite.setPosition(x, y);
			remove();
		} else if (type == 5) {
			// The shot is pinned at the origin so that its full-screen box lines up with the
			// screen.
			x = 0;
			y = 0;
			sprite.setPosition(x, y);
			remove();
		} else if (type == 6) {
			y -= 11;
			if (y < -8) {
				remove();
			} else {
				sprite.setPosition(x, y);
			}
		}

	}
}
