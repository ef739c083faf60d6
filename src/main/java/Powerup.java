/*
 * A falling collectible that is drawn through MainCanvas.effects and ticked through
 * MainCanvas.updatables. Each update moves it down 2 pixels, flips its frame, and on contact with
 * the player applies its kind: 0 raises weaponLevel, 1 adds a medal and 100 score, 2 adds three
 * lives and 3 adds one bomb. It leaves both lists once collected or once posY reaches 128. A kind
 * 0 then clears weaponOnScreen.
 */
import javax.microedition.lcdui.Image;

class Powerup
        extends Sprite
        implements Updatable {
    int kind;
    int posX;
    int posY;
    int slot; // index in active slots
    int age = 0; // frame age
    /**
     * Static, so at most one weapon powerup is tracked as on screen at a time.
     */
    static boolean weaponOnScreen;

    public Powerup(Image image, int x, int y, int kind) {
        super(image, 2);
        posX = x;
        posY = y;
        this.kind = kind;
        setPosition(x, y);
        // It joins effects at construction even if spawn then finds no free slot.
        MainCanvas.effects.add(this);
        if (kind == 0) {
            weaponOnScreen = true;
        }

        // The hit box is chosen by comparing the image reference with the known pickup images; any
        // other image gets a 10x11 box at (3,1).
        if (image == MainCanvas.pickupShot) {
            setHitBox(0, 2, 15, 10);
        } else if (image == MainCanvas.pickupMissile) {
            setHitBox(0, 0, 7, 13);
        } else if (image == MainCanvas.pickupBomb) {
            setHitBox(0, 0, 12, 12);
        } else if (image == MainCanvas.pickupLife) {
            setHitBox(0, 0, 12, 11);
        } else {
            setHitBox(3, 1, 10, 11);
        }
    }

    public void update() {
        posY += 2;

        age++;
        // age & 1 alternates frames 0 and 1 on each tick.
        setFrame(age & 1);
        boolean done = false;
        // This is false while the player sprite is hidden, so nothing is collected then.
        if (collidesWith(MainCanvas.playerSprite)) {
            // A weapon pickup at the cap of 2 is still consumed, with no effect.
            if (kind == 0 && MainCanvas.weaponLevel < 2) {
                ++MainCanvas.weaponLevel;
                MainCanvas.weaponDecayTick = MainCanvas.tickCounter;
                if (MainCanvas.soundOn) {
                    MainCanvas.playSound(0);
                }
            } else if (kind == 1) {
                MainCanvas.score += 100;
                ++MainCanvas.medals;
                if (MainCanvas.soundOn) {
                    MainCanvas.playSound(0);
                }
            } else if (kind == 2) {
                MainCanvas.livesLeft += 3;
                // Lives are capped at 12.
                if (MainCanvas.livesLeft >= 12) {
                    MainCanvas.livesLeft = 12;
                }

                if (MainCanvas.soundOn) {
                    MainCanvas.playSound(0);
                }
            } else if (kind == 3) {
                // Bombs are capped at 3; a pickup at the cap is still consumed.
                if (MainCanvas.bombCount < 3) {
                    ++MainCanvas.bombCount;
                }

                if (MainCanvas.soundOn) {
                    MainCanvas.playSound(0);
                }
            }

            done = true;
        }

        if (posY >= 128) {
            done = true;
        }

        if (done) {
            // slot is the index given through activate.
            MainCanvas.updatables[slot] = null;
            MainCanvas.effects.remove(this);
            if (kind == 0) {
                weaponOnScreen = false;
            }

        } else {
            setPosition(posX, posY);
        }
    }

    public void activate(int slot) {
        this.slot = slot;
    }

    static void spawn(Image image, int x, int y, int kind) {
        int slot = MainCanvas.findFreeUpdatable();
        // Nothing is constructed when findFreeUpdatable reports -1.
        if (slot == -1) {
            return;
        }

        MainCanvas.addUpdatable(new Powerup(image, x, y, kind));
    }
}
