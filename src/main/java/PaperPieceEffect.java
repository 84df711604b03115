/*
 * Drives a falling paper-piece sprite: start places and shows it with a chosen animation sequence,
 * update moves it down by speed per call and hides it past y 330, and paint advances and draws
 * frames only while visible.
 */
import javax.microedition.lcdui.Graphics;

public class PaperPieceEffect {
    private Animation sprite;
    private String[] imagePaths = new String[]{"/tongji/paperpiece.png"};
    private String[] crdPaths = new String[]{"/tongji/paperpiece.crd"};
    public int x;
    public int y;
    public int speed;
    public boolean visible;
    
    public PaperPieceEffect() {
        this.sprite = new Animation(this.imagePaths, this.crdPaths[0], null);
        // Starts above y 0 until start places it.
        this.y = -20;
    }
    
    public void start(int seq, int x, int y, int speed) {
        this.x = x;
        this.y = y;
        this.speed = speed;
        this.visible = true;
        this.sprite.setSequence(seq);
    }
    
    public void paint( final Graphics g) {
        if (this.visible) {
            this.sprite.update();
            this.sprite.paint(g, this.x, this.y);
        }
    }
    
    public void update() {
        this.y += this.speed;
        // With zero or negative speed, y never passes 330, so the piece stays visible.
        if (this.y > 330) {
            this.visible = false;
        }
    }
}
