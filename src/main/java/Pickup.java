/*
 * Runs short-lived sprites in MainCanvas.updatables. Each is either a 6-frame explosion drawn from
 * the shared explosion image, or an enemy drop that drifts and steps its frame every sixth tick.
 * Both spawn methods first look for a free slot and quietly skip when none is left; activate
 * stores the object and starts timer at 1. update plays frames until timer reaches lifetime, then
 * frees the slot and the sprite, unless the drop's kind keeps it alive.
 */
import javax.microedition.lcdui.Image;

/**
 * Either a short explosion animation (kind 0) or a falling drop that an enemy leaves behind (kind
 * from EnemyDef.dropKind).
 */
class Pickup
		implements Updatable {
	private static Image image = MainCanvas.explosionImage;
	private Sprite sprite;
	private int posX;
	private int posY;
	int slot;
	int timer;
	int lifetime;
	boolean dropped;
	int startTime;
	byte kind;
	int width;
	int height;
	static SpriteList explosions = new SpriteList();
	static SpriteList drops = new SpriteList();

	private Pickup(int x, int y) {
		posX = x;
		posY = y;
		sprite = new Sprite(image, 6);
		sprite.setPosition(x, y);
		explosions.add(sprite);
		lifetime = 6;
		kind = 0;
	}

	private Pickup(int x, int y, Sprite sprite, EnemyDef data) {
		posX = x;
		posY = y;
		this.sprite = sprite;
		sprite.setPosition(x, y);
		drops.add(this.sprite);
		lifetime = data.dropFrames;
		dropped = true;
		startTime = MainCanvas.tickCounter;
		kind = data.dropKind;
		width = data.width;
		height = data.height;
	}

	public static void spawn(int x, int y) {
		int slot = MainCanvas.findFreeUpdatable();
		if (slot == -1) {
			return;
		}
		new Pickup(x, y).activate(slot);
	}

	public static void spawn(int x, int y, Sprite sprite, EnemyDef data) {
		int slot = MainCanvas.findFreeUpdatable();
		if (slot == -1) {
			return;
		}
		new Pickup(x, y, sprite, data).activate(slot);
	}

	public void update() {
		if (dropped) {
			// Kinds 2 and 3 drift right; every kind but 4 falls one pixel a tick, and kind 4
			// rises.
			if (kind == 2 || kind == 3) {
				posX += 2;
			}
			if (kind != 4) {
				++posY;
			} else {
				--posY;
			}
			sprite.setPosition(posX, posY);
		}
		if (timer >= lifetime) {
			// Kinds 1 and 2 stay until they pass the bottom or right edge (128).
			if (kind == 1 && posY < 128) {
				return;
			}
			if (kind == 2 && posX < 128) {
				return;
			}
			if (kind == 3 && posX < 128) {
				// Kind 3 loops its last two frames. With a lifetime of 4, it shows frame 2 now and
				// frame 3 six ticks later, and then the reset comes again.
				timer = lifetime - 2;
				sprite.setFrame(timer++);
				return;
			}
			if (kind == 4) {
				// Every sixth tick a kind 4 drop scatters an explosion at a random offset inside
				// half its width and height. This needs width and height of at least 2.
				if (MainCanvas.tickCounter % 6 == 0) {
					long rnd;
					if ((rnd = (long) Enemy.random.nextInt()) < 0L) {
						rnd = -rnd;
					}
					int value = (int) rnd;
					spawn(posX + value % (width / 2), posY + value % (height / 2));
					if (MainCanvas.soundOn) {
						MainCanvas.playSound(1);
					}
				}
				if (posY > -height) {
					return;
				}
			}

			MainCanvas.updatables[slot] = null;
			if (!dropped) {
				explosions.remove(sprite);
			} else {
				drops.remove(sprite);
			}

			sprite = null;
		} else {
			// Explosions advance one frame per tick, while drops advance only on every sixth tick
			// since startTime.
			if (!dropped || (MainCanvas.tickCounter - startTime) % 6 == 0) {
				sprite.setFrame(timer);
				++timer;
			}
		}
	}

	public void activate(int slot) {
		MainCanvas.updatables[slot] = this;
		this.slot = slot;
		timer = 1;
	}
}
