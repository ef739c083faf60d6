/**
 * Holds a TaskBatch with its index; used starts false.
 */
class Slot
{
    short index;
    boolean used;
    TaskBatch item;
    
    public Slot(short index, TaskBatch item) {
        this.index = index;
        this.item = item;
        this.used = false;
    }
}
