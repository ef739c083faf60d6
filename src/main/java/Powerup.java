import javax.microedition.lcdui.Image;

class Powerup
        extends Sprite
        implements Updatable {
    int kind;
    int x2;
    int y2;
    int slot; // index in active slots
    int age = 0; // frame age
    /**
     * Static, so at most one life powerup is tracked as on screen at a time.
     */
    static boolean guaranteed;

    public Powerup(Image image, int x, int y, int kind) {
        super(image, 2);
        x2 = x;
        y2 = y;
        this.kind = kind;
        setPosition(x, y);
        // It joins mainList at construction even if spawn then finds no free slot.
        MainCanvas.mainList.add(this);
        if (kind == 0) {
            guaranteed = true;
        }

        if (image == MainCanvas.ammoImage) {
            setHitBox(0, 2, 15, 10);
        } else if (image == MainCanvas.lifeImage) {
            setHitBox(0, 0, 7, 13);
        } else if (image == MainCanvas.medalImage) {
            setHitBox(0, 0, 12, 12);
        } else if (image == MainCanvas.gemImage) {
            setHitBox(0, 0, 12, 11);
        } else {
            setHitBox(3, 1, 10, 11);
        }
    }

    public void update() {
        y2 += 2;

        age++;
        // Alternates between the 2 frames every tick.
        setFrame(age & 1);
        boolean done = false;
        if (collidesWith(MainCanvas.player)) {
            // A life pickup at the cap of 2 is still consumed, with no effect.
            if (kind == 0 && MainCanvas.extraLives < 2) {
                ++MainCanvas.extraLives;
                MainCanvas.lastPickupTick = MainCanvas.tickCounter;
                if (MainCanvas.soundOn) {
                    MainCanvas.playSfx(0);
                }
            } else if (kind == 1) {
                MainCanvas.score += 100;
                ++MainCanvas.powerupCount;
                if (MainCanvas.soundOn) {
                    MainCanvas.playSfx(0);
                }
            } else if (kind == 2) {
                MainCanvas.bombCount += 3;
                // Bombs are capped at 12.
                if (MainCanvas.bombCount >= 12) {
                    MainCanvas.bombCount = 12;
                }

                if (MainCanvas.soundOn) {
                    MainCanvas.playSfx(0);
                }
            } else if (kind == 3) {
                if (MainCanvas.shipLevel < 3) {
                    ++MainCanvas.shipLevel;
                }

                if (MainCanvas.soundOn) {
                    MainCanvas.playSfx(0);
                }
            }

            done = true;
        }

        // Removed once it falls past the bottom edge of the 128 px field.
        if (y2 >= 128) {
            done = true;
        }

        if (done) {
            MainCanvas.activeSlots[slot] = null;
            MainCanvas.mainList.remove(this);
            if (kind == 0) {
                guaranteed = false;
            }

        } else {
            setPosition(x2, y2);
        }
    }

    public void activate(int slot) {
        this.slot = slot;
    }

    static void spawn(Image image, int x, int y, int kind) {
        // This slot check does not reserve a slot; addUpdatable assigns one itself.
        int slot = MainCanvas.findFreeSlot();
        if (slot == -1) {
            return;
        }

        Powerup powerup = new Powerup(image, x, y, kind);
        MainCanvas.addUpdatable(powerup);
    }
}
