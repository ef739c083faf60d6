/**
 * A TaskBatch and the frame at which play starts it; done starts false.
 */
class Slot
{
    short time;
    boolean done;
    TaskBatch batch;
    
    public Slot(short time, TaskBatch batch) {
        this.time = time;
        this.batch = batch;
        this.done = false;
    }
}
