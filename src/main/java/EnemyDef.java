/*
 * Holds one enemy type's stats, flags, drop sprite and part templates, and builds live Enemy
 * objects from them. spawnInstance creates the body Enemy, then a fresh Enemy for each part by
 * copying that part's EnemyPart template and calling spawnInstance on the part's own type, so
 * nested parts are built the same way. For boss or health-bar types it first puts the total of
 * body and part base health into MainCanvas.progressMax and progress. spawnDrop hands a new drop
 * sprite to Pickup when the enemy is destroyed.
 */
import javax.microedition.lcdui.Image;

class EnemyDef {
	Image image;
	Image dropImage;
	String name;
	byte frames;
	int width;
	int height;
	byte dropFrames;
	int dropWidth;
	int dropHeight;
	int easyHealth;
	int hardHealth;
	int baseHealth;
	short score;
	byte contactDamage;
	byte bulletDamage;
	byte fireCooldown;
	boolean flagBoss;
	boolean flagHitBox;
	boolean flagMedal;
	boolean flagLife;
	boolean flagShield;
	boolean flagAim;
	byte dropKind;
	boolean flagHealthBar;
	byte partCount = 0;
	EnemyPart[] parts;
	byte hitX;
	byte hitY;
	byte hitWidth;
	byte hitHeight;

	public EnemyDef(String name, byte frames, int easyHealth, int hardHealth, short score, byte contactDamage,
			byte bulletDamage, byte fireCooldown, byte flags, EnemyPart[] parts) {
		this.frames = frames;
		this.easyHealth = easyHealth;
		this.hardHealth = hardHealth;
		this.score = score;
		this.contactDamage = contactDamage;
		// An enemy with a bulletDamage of 0 never fires; fireCooldown sets the time between shots.
		this.bulletDamage = bulletDamage;
		this.fireCooldown = fireCooldown;
		// Bit 32 is not read; flagHealthBar and dropKind are never set from flags.
		this.flagBoss = (flags & 1) != 0;
		this.flagHitBox = (flags & 2) != 0;
		this.flagMedal = (flags & 4) != 0;
		this.flagLife = (flags & 8) != 0;
		this.flagShield = (flags & 16) != 0;
		this.flagAim = (flags & 64) != 0;
		this.name = name;
		// parts must not be null; an empty array gives a type with no parts.
		this.partCount = (byte) parts.length;
		this.parts = parts;
	}

	public Enemy spawnInstance() {
		int i;
		// The sum runs before the parts are spawned, so a part whose own type is boss or health
		// bar sets progress again. For example, a body of 100 with two parts of 30 gives
		// progressMax 160.
		if (this.flagBoss || this.flagHealthBar) {
			int total = this.baseHealth;

			for (i = 0; i < this.partCount; ++i) {
				total += this.parts[i].def.baseHealth;
			}

			MainCanvas.progressMax = total;
			MainCanvas.progress = total;
		}

		Enemy enemy = new Enemy(this, this.image, this.frames);
		enemy.partCount = this.partCount;
		enemy.parts = new EnemyPart[this.partCount];

		for (i = 0; i < this.partCount; ++i) {
			// Copying gives each instance its own hits counter and unlocks array, starting at 0
			// hits, so one boss's destroyed parts never unlock parts on another.
			EnemyPart part = this.parts[i].copy();
			part.enemy = part.def.spawnInstance();
			enemy.parts[i] = part;
		}
		return enemy;
	}

	public void spawnDrop(int x, int y) {
		// With zero frames the drop sprite would divide by zero, so nothing is dropped.
		if (dropFrames == 0)
			return;
		// The drop's lifetime is dropFrames, and its movement comes from dropKind.
		Pickup.spawn(x, y, new Sprite(dropImage, dropFrames), this);
	}

}
