/*
 * Draw list of at most 20 sprites kept in a Vector; updateAll draws each one through
 * Sprite.addToScene.
 */
import java.util.Vector;

public class SpriteList{
    private final int capacity = 20; // max entries
    private Vector items;

    public SpriteList(){
        this.items = new Vector();
    }

    public void add(final Sprite s){
        // When the list already holds 20 sprites, the add is silently dropped and that sprite is
        // never drawn.
        if (this.items.size() < this.capacity)
            this.items.addElement(s);
    }

    public void remove(final Sprite s){
        this.items.removeElement(s);
    }

    public void updateAll(){
        final int size = this.items.size();
        for (int i = 0; i < size; i++){
            final Sprite s = (Sprite) this.items.elementAt(i);
            s.addToScene();
        }
    }
}
