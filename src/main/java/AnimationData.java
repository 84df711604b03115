import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

public class AnimationData {
   int imageCount;
   short[] regionCounts;
   Rect[][] rects;
   int frameCount;
   AnimationFrame[] frames;
   int sequenceCount;
   FrameSequence[] sequences;
   int originX;
   int originY;

   public AnimationData() {
   }

   public AnimationData(byte[] data) {
      try {
         ByteArrayInputStream bais = new ByteArrayInputStream(data);
         DataInputStream dis = new DataInputStream(bais);
         this.imageCount = dis.readByte();
         this.regionCounts = new short[this.imageCount];
         this.rects = new Rect[this.imageCount][];

         for(int j = 0; j < this.imageCount; ++j) {
            this.regionCounts[j] = dis.readShort();
            this.rects[j] = new Rect[this.regionCounts[j]];

            for(int i = 0; i < this.regionCounts[j]; ++i) {
               this.rects[j][i] = new Rect();
               this.rects[j][i].x = dis.readShort();
               this.rects[j][i].y = dis.readShort();
               this.rects[j][i].width = dis.readShort();
               this.rects[j][i].height = dis.readShort();
            }
         }

         this.frameCount = dis.readShort();
         this.frames = new AnimationFrame[this.frameCount];

         for(int frameIdx = 0; frameIdx < this.frameCount; ++frameIdx) {
            byte parts = dis.readByte();
            this.frames[frameIdx] = new AnimationFrame(parts);
            AnimationFrame frame = this.frames[frameIdx];

            for(int partIdx = 0; partIdx < frame.partCount; ++partIdx) {
               frame.imageIndices[partIdx] = (short)dis.readByte();
               frame.regionIndices[partIdx] = dis.readShort();
               frame.flips[partIdx] = (short)dis.readByte();
               frame.offsetX[partIdx] = dis.readShort();
               frame.offsetY[partIdx] = dis.readShort();
            }

            frame.hasBounds = dis.readBoolean();
            if (frame.hasBounds) {
               frame.bounds.x = dis.readShort();
               frame.bounds.y = dis.readShort();
               frame.bounds.width = dis.readShort();
               frame.bounds.height = dis.readShort();
            }

            frame.collisionBox.x = dis.readShort();
            frame.collisionBox.y = dis.readShort();
            frame.collisionBox.width = dis.readShort();
            frame.collisionBox.height = dis.readShort();
         }

         this.originX = dis.readByte();
         this.originY = dis.readByte();
         this.sequenceCount = dis.readShort();
         this.sequences = new FrameSequence[this.sequenceCount];

         for(int seqIdx = 0; seqIdx < this.sequenceCount; ++seqIdx) {
            byte seqLength = dis.readByte();
            this.sequences[seqIdx] = new FrameSequence(seqLength);
            FrameSequence seq = this.sequences[seqIdx];

            for(int k = 0; k < seq.frameCount; ++k) {
               seq.frameIndices[k] = dis.readShort();
            }

            seq.loopCount = dis.readByte();
            seq.looping = dis.readBoolean();
         }

         dis.close();
         bais.close();
      } catch (Exception e) {
         e.printStackTrace();
      }

   }
}
