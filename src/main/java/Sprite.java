/*
 * Sprite built on a horizontal strip image that is split into equal frames, with a position, a
 * visibility flag and a hit box measured from the top-left corner. collidesWith tests whether two
 * hit boxes overlap, and addToScene hands drawing to the game canvas.
 */
import javax.microedition.lcdui.Image;

public class Sprite {
    protected Image image;
    protected int x; // screen X in pixels
    protected int y; // screen Y in pixels
    private boolean visible;
    protected int frames; // total frames in sheet
    protected int frame; // current frame index
    private int hitY; // hitbox offset Y
    private int hitX; // hitbox offset X
    private int hitW; // hitbox width
    private int hitH; // hitbox height
    int frameHeight;
    int frameWidth;

    public Sprite(Image img, int numFrames){
        this.image = img;
        // New sprites start off screen at (-20,-20) until they are placed.
        this.x = -20;      // offscreen initially
        this.y = -20;
        this.visible = true;
        this.frames = numFrames;
        this.frame = 0;
        // A 60-pixel strip with 6 frames gives 10-pixel frames. numFrames must be above 0.
        this.frameWidth = this.image.getWidth() / this.frames;
        this.frameHeight = this.image.getHeight();
        this.hitX = 0;
        this.hitY = 0;
        this.hitW = this.frameWidth;
        this.hitH = this.frameHeight;
    }

    public void setPosition(int newX, int newY){
        this.x = newX;
        this.y = newY;
    }

    public void setFrame(int frameIndex){
        this.frame = frameIndex;
    }

    public void setHitBox(int hitX, int hitY, int hitW, int hitH){
        this.hitX = hitX;
        this.hitY = hitY;
        this.hitW = hitW;
        this.hitH = hitH;
    }

    public int getX(){ return this.x; }

    public int getY(){ return this.y; }

    public void setVisible(boolean vis){ this.visible = vis; }

    public boolean isVisible(){ return this.visible; }

    public boolean collidesWith(Sprite other){
        int ax = this.x + this.hitX;
        int ay = this.y + this.hitY;
        int ax2 = ax + this.hitW;
        int ay2 = ay + this.hitH;

        int bx = other.getX() + other.hitX;
        int by = other.getY() + other.hitY;
        int bx2 = bx + other.hitW;
        int by2 = by + other.hitH;

        // Only the other sprite's visibility counts; a hidden sprite can still hit visible ones.
        if (!other.isVisible()) return false;

        // The edges are inclusive, so boxes that only touch still collide: a box from 0 with width
        // 5 ends at 5 and meets one that starts at 5.
        return !(ax2 < bx || ay2 < by || ax > bx2 || ay > by2);
    }

    public void addToScene(){
        SiberianStrike.gameCanvas.drawSprite(MainCanvas.screenGraphics, this);
    }
}
