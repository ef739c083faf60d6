/**
 * Template for a child enemy attached to a parent at a fixed offset. hits counts how many of its
 * prerequisite parts are destroyed.
 */
class EnemyPart
{
    EnemyDef def;
    byte offsetX; 
    byte offsetY; 
    byte delay;
    byte length;
    byte[] pathDirs;
    Enemy enemy;
    int hits = 0;
    
    public EnemyPart(EnemyDef data, byte offsetX, byte offsetY, byte delay, byte[] dirs) {
        this.def = data;
        this.offsetX = offsetX;
        this.offsetY = offsetY;
        this.delay = delay;
        this.length = (byte)dirs.length;
        // The array is copied so copies never share the pathDirs array with the template.
        this.pathDirs = new byte[this.length];
        for (int i = 0; i < this.length; ++i) {
            this.pathDirs[i] = dirs[i];
        }
    }
    
    EnemyPart copy() {
        return new EnemyPart(this.def, this.offsetX, this.offsetY, this.delay, this.pathDirs);
    }
}
