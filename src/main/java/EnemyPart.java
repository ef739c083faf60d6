/**
 * Per-attachment record of a multi-part enemy: its type, its offset from the parent, how many
 * sibling destructions (hits) it needs before it turns active, and which sibling indices it
 * unlocks. copy() gives a fresh record with hits at 0 and no enemy yet.
 */
class EnemyPart
{
    EnemyDef def;
    byte offsetX; 
    byte offsetY; 
    byte hitsNeeded;
    byte unlockCount;
    byte[] unlocks;
    Enemy enemy;
    int hits = 0;
    
    public EnemyPart(EnemyDef data, byte offsetX, byte offsetY, byte hitsNeeded, byte[] unlocks) {
        this.def = data;
        this.offsetX = offsetX;
        this.offsetY = offsetY;
        this.hitsNeeded = hitsNeeded;
        this.unlockCount = (byte)unlocks.length;
        // The array is copied so copies never share the unlocks array with the template.
        this.unlocks = new byte[this.unlockCount];
        for (int i = 0; i < this.unlockCount; ++i) {
            this.unlocks[i] = unlocks[i];
        }
    }
    
    EnemyPart copy() {
        return new EnemyPart(this.def, this.offsetX, this.offsetY, this.hitsNeeded, this.unlocks);
    }
}
