import javax.microedition.lcdui.Image;

/**
 * Static description of an enemy type shared by all its instances; per-instance state lives in
 * Enemy.
 */
class EnemyDef {
	Image image;
	Image bulletImage;
	String name;
	byte type;
	int width;
	int height;
	byte shots;
	int reward;
	int burst;
	int hitPoints;
	int frameDelay;
	int baseHealth;
	short speed;
	byte bulletSpeed;
	byte minFrame;
	byte maxFrame;
	boolean flagAir;
	boolean flagWall;
	boolean flagHoming;
	boolean flagBoss;
	boolean flagShield;
	boolean flagSpecial;
	byte drop;
	boolean flagExtra;
	byte partCount = 0;
	EnemyPart[] parts;
	byte offsetX;
	byte offsetY;
	byte cols;
	byte rows;

	public EnemyDef(String name, byte type, int health, int frameDelay, short speed, byte bulletSpeed, byte weapon,
			byte movePattern, byte flags, EnemyPart[] parts) {
		this.type = type;
		this.hitPoints = health;
		this.frameDelay = frameDelay;
		this.speed = speed;
		this.bulletSpeed = bulletSpeed;
		// weapon is stored in minFrame, and when it is non-zero it is also the bullet damage;
		// movePattern goes into maxFrame, which sets the fire cooldown.
		this.minFrame = weapon;
		this.maxFrame = movePattern;
		// Bit 32 is not read; flagExtra and drop are never set from flags.
		this.flagAir = (flags & 1) != 0;
		this.flagWall = (flags & 2) != 0;
		this.flagHoming = (flags & 4) != 0;
		this.flagBoss = (flags & 8) != 0;
		this.flagShield = (flags & 16) != 0;
		this.flagSpecial = (flags & 64) != 0;
		this.name = name;
		this.partCount = (byte) parts.length;
		this.parts = parts;
	}

	public Enemy spawnInstance() {
		int i;
		if (this.flagAir || this.flagExtra) {
			// For boss-like enemies the health bar total is the body plus every part, counted once
			// per spawn.
			int total = this.baseHealth;

			for (i = 0; i < this.partCount; ++i) {
				total += this.parts[i].def.baseHealth;
			}

			MainCanvas.progressMax = total;
			MainCanvas.progress = total;
		}

		byte type = this.type;
		Enemy enemy = new Enemy(this, this.image, type);
		enemy.partCount = this.partCount;
		enemy.parts = new EnemyPart[this.partCount];

		for (i = 0; i < this.partCount; ++i) {
			// Each instance gets fresh part copies, so hit counters are never shared between
			// spawns.
			EnemyPart part = this.parts[i].copy();
			part.enemy = part.def.spawnInstance();
			enemy.parts[i] = part;
		}
		return enemy;
	}

	public void fire(int x, int y) {
		// With zero frames the bullet sprite would divide by zero, so nothing is dropped.
		if (shots == 0)
			return;
		Sprite sp = new Sprite(bulletImage, shots);
		Pickup.spawn(x, y, sp, this);
	}

}
