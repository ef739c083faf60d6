/**
 * Starts its TaskBatch once play reaches its time; done starts false.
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
