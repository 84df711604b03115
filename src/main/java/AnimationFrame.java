public class AnimationFrame {
   int partCount;
   short[] imageIndices;
   short[] regionIndices;
   short[] flips;
   short[] offsetX;
   short[] offsetY;
   public Rect bounds;
   public Rect collisionBox;
   public boolean hasBounds;

   public AnimationFrame(int parts) {
      this.partCount = parts;
      this.imageIndices = new short[parts];
      this.regionIndices = new short[parts];
      this.flips = new short[parts];
      this.offsetX = new short[parts];
      this.offsetY = new short[parts];
      this.bounds = new Rect(0, -20, 15, 15);
      this.collisionBox = new Rect(-3, -25, 20, 20);
      this.hasBounds = false;
   }
}
