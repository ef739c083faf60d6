class TaskBatch implements Updatable {

    EnemyDef engine;
    byte size;
    byte mode;
    byte depth;
    Frame[] frames;
    boolean active;
    Enemy[] sessions;
    short[] delays;
    byte cursor;
    int state;
    boolean repeat;
    int slot;

    public TaskBatch(EnemyDef engine, byte size, byte mode, byte depth, boolean repeat) {
        this.engine = engine;
        this.mode = mode;
        this.size = size;
        this.depth = depth;
        frames = new Frame[depth];
        active = false;
        this.repeat = repeat;
        delays = new short[size];
        sessions = new Enemy[size];
    }

    public void activate(int slot) {
        active = true;
        cursor = 0;
        this.slot = slot;
        if (engine.score > 5000) {
            engine.score -= 5000;
        }

        // Special handling for homing and boss types
        if (engine.flagMedal || engine.flagLife) {
            // Only one powerup is spawned; cursor 1 with a null session lets cleanup end the batch
            // once size is 1.
            cursor++;
            sessions[0] = null;
            if (engine.flagMedal) {
                MainCanvas.addUpdatable(new Powerup(MainCanvas.pickupMissile, frames[0].srcX, frames[0].srcY, 1));
            } else {
                MainCanvas.addUpdatable(new Powerup(MainCanvas.pickupLife, frames[0].srcX, frames[0].srcY, 2));
            }
            return;
        }

        // Pre-instantiate all enemy sessions
        for (int index = 0; index < size; index++) {
            sessions[index] = engine.spawnInstance();
            // Each delays entry packs offsetX in the high byte and offsetY in the low byte, e.g.
            // 0x0305 gives 3 and 5.
            sessions[index].offsetX = (byte) (delays[index] >> 8);
            sessions[index].offsetY = (byte) delays[index];
        }

        // Batch mode: spawn all immediately
        if (mode == 0) {
            while (cursor < size) {
                Enemy enemy = sessions[cursor++];
                enemy.addToLists();
                // Setting elapsed to 0x10000 makes the first update start a path step instead of
                // animating.
                enemy.elapsed = 0x10000;
                enemy.frameIndex = -1;
                enemy.render(frames[0].srcX, frames[0].srcY);
            }
        }

        state = 0;
    }

    @Override
    public void update() {
        // Staggered spawning logic
        if (cursor < size && state == mode) {
            Enemy enemy = sessions[cursor++];
            enemy.addToLists();
            enemy.elapsed = 0x10000;
            enemy.render(frames[0].srcX, frames[0].srcY);
            enemy.frameIndex = -1;
            state = 0;
        }

        int activeCount = 0;
        // The loop variable shadows the slot field, so the cleanup below still uses the index
        // passed to activate.
        for (int slot = 0; slot < cursor; slot++) {
            Enemy enemy = sessions[slot];
            if (enemy == null) {
                continue;
            }
            activeCount++;

            // Handle death or lifecycle
            if (enemy.health <= 0 || enemy.updateParts()) {
                enemy.removeFromLists();
                sessions[slot] = null;
                if (enemy.def.flagBoss) {
                    MainCanvas.stageDuration = MainCanvas.frameCounter + 80;
                }
                // Returns after the first removal, so later enemies skip this tick and state is
                // not incremented.
                return;
            }

            // Movement/Pathway progression
            if (enemy.elapsed >= 0x10000) {
                // Byte arithmetic: frameIndex starts at -1, so the first step taken is 0.
                byte nextStep = (byte) (enemy.frameIndex + 1);
                // The last frame is never started as a path; reaching depth - 1 either drops the
                // enemy or restarts at frame 1.
                if (nextStep == depth - 1) {
                    if (!repeat) {
                        enemy.removeFromLists();
                        sessions[slot] = null;
                    } else {
                        enemy.startPath((byte) 1, frames);
                    }
                } else {
                    enemy.startPath(nextStep, frames);
                }
            } else {
                enemy.animate();
            }
        }

        // Cleanup: remove batch if done
        if (cursor == size && activeCount == 0) {
            MainCanvas.updatables[slot] = null;
            active = false;
        }

        state++;
    }
}
