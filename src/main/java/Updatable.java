/**
 * Per-tick object kept in MainCanvas.updatables; activate receives its slot index.
 */
interface Updatable
{
    void activate(int slot);
    void update();
}
