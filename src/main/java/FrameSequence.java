public class FrameSequence {
   int frameCount;
   short[] frameIndices;
   int loopCount;
   boolean looping;

   public FrameSequence(int frameCount) {
      this.frameCount = frameCount;
      this.frameIndices = new short[frameCount];
      this.loopCount = 0;
      this.looping = false;
   }
}
