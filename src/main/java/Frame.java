/**
 * Path waypoint read by Enemy.startPath; duration is the per-tick fixed-point progress step.
 */
class Frame{
    short x;
    short y;
    short duration;
    byte kind;

    public Frame(short x, short y, short duration, byte kind){
        this.x = x;
        this.y = y;
        this.duration = duration;
        this.kind = kind;
    }
}
