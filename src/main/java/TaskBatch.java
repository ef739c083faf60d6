class TaskBatch implements Updatable {

    EnemyDef def;
    byte size;
    byte interval;
    byte frameCount;
    Frame[] frames;
    boolean active;
    Enemy[] enemies;
    short[] offsets;
    byte spawned;
    int ticksSinceSpawn;
    boolean repeat;
    int slot;

    public TaskBatch(EnemyDef def, byte size, byte interval, byte frameCount, boolean repeat) {
        this.def = def;
        this.interval = interval;
        this.size = size;
        this.frameCount = frameCount;
        frames = new Frame[frameCount];
        active = false;
        this.repeat = repeat;
        offsets = new short[size];
        enemies = new Enemy[size];
    }

    public void activate(int slot) {
        active = true;
        spawned = 0;
        this.slot = slot;
        if (def.score > 5000) {
            def.score -= 5000;
        }

        // Special handling for medal and life pickups
        if (def.flagMedal || def.flagLife) {
            // Only one powerup is spawned; spawned 1 with a null enemy lets cleanup end the batch
            // once size is 1.
            spawned++;
            enemies[0] = null;
            if (def.flagMedal) {
                MainCanvas.addUpdatable(new Powerup(MainCanvas.pickupMissile, frames[0].x, frames[0].y, 1));
            } else {
                MainCanvas.addUpdatable(new Powerup(MainCanvas.pickupLife, frames[0].x, frames[0].y, 2));
            }
            return;
        }

        // Pre-instantiate all enemies
        for (int index = 0; index < size; index++) {
            enemies[index] = def.spawnInstance();
            // Each offsets entry packs offsetX in the high byte and offsetY in the low byte, e.g.
            // 0x0305 gives 3 and 5.
            enemies[index].offsetX = (byte) (offsets[index] >> 8);
            enemies[index].offsetY = (byte) offsets[index];
        }

        // Interval 0: spawn all immediately
        if (interval == 0) {
            while (spawned < size) {
                Enemy enemy = enemies[spawned++];
                enemy.addToLists();
                // Setting elapsed to 0x10000 makes the first update start a path step instead of
                // animating.
                enemy.elapsed = 0x10000;
                enemy.frameIndex = -1;
                enemy.placeAt(frames[0].x, frames[0].y);
            }
        }

        ticksSinceSpawn = 0;
    }

    @Override
    public void update() {
        // Staggered spawning logic
        if (spawned < size && ticksSinceSpawn == interval) {
            Enemy enemy = enemies[spawned++];
            enemy.addToLists();
            enemy.elapsed = 0x10000;
            enemy.placeAt(frames[0].x, frames[0].y);
            enemy.frameIndex = -1;
            ticksSinceSpawn = 0;
        }

        int activeCount = 0;
        // The loop variable shadows the slot field, so the cleanup below still uses the index
        // passed to activate.
        for (int slot = 0; slot < spawned; slot++) {
            Enemy enemy = enemies[slot];
            if (enemy == null) {
                continue;
            }
            activeCount++;

            // Handle death or lifecycle
            if (enemy.health <= 0 || enemy.updateParts()) {
                enemy.removeFromLists();
                enemies[slot] = null;
                if (enemy.def.flagBoss) {
                    MainCanvas.stageDuration = MainCanvas.frameCounter + 80;
                }
                // Returns after the first removal, so later enemies skip this tick and
                // ticksSinceSpawn is not incremented.
                return;
            }

            // Movement/Pathway progression
            if (enemy.elapsed >= 0x10000) {
                // Byte arithmetic: frameIndex starts at -1, so the first step taken is 0.
                byte nextStep = (byte) (enemy.frameIndex + 1);
                // The last frame is never started as a path; reaching frameCount - 1 either drops
                // the enemy or restarts at frame 1.
                if (nextStep == frameCount - 1) {
                    if (!repeat) {
                        enemy.removeFromLists();
                        enemies[slot] = null;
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
        if (spawned == size && activeCount == 0) {
            MainCanvas.updatables[slot] = null;
            active = false;
        }

        ticksSinceSpawn++;
    }
}
