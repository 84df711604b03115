import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class Animation {
   FrameSequence[] sequences;
   byte sequenceIndex;
   static Image[] imageCache = new Image[40];
   static byte loadedImageCount;
   static String[] imageKeys = new String[40];
   static AnimationData[] dataCache = new AnimationData[40];
   static byte loadedDataCount;
   static String[] dataKeys = new String[40];
   AnimationData data = null;
   Image[] images;
   FrameSequence currentSequence;
   AnimationFrame[] animFrames;
   Rect[][] rects;
   short[] regionCounts;
   byte tickCounter = 0;
   byte ticksPerFrame = 1;
   byte loopsRemaining = -1;
   byte startFrame;
   int frameIndex;
   int frameNumber;
   int sequenceLength;
   AnimationFrame currentFrame;
   Rect bounds = new Rect();
   int imageCount;
   int frameCount;
   int originX;
   int originY;
   int width;
   int height;
   int hitWidth;
   int hitHeight;
   int sequenceCount;
   int drawCounter;
   public static final byte[] sigStandard = new byte[]{10, 11, 12, 33};
   public static final byte[] sigAlternate = new byte[]{10, 11, 12, 46};
   public static final byte[] sigMagic = new byte[]{80, 76, 84, 69};

   // LZSS decoder: 4096-byte ring buffer, one flag byte per group of eight tokens
   public static int decompress(ByteArrayInputStream src, ByteArrayOutputStream dst, int totalRead, int windowBits) {
      int windowSize = 4096;
      int maxMatch = 18;
      int threshold = 2;
      int phase = 0;
      int ctrl = 0;
      int window = 0;
      int seqIdx = 0;
      int copyCount = 0;
      int startPos = 0;
      byte[] ringBuf = new byte[windowSize + maxMatch - 1];
      int produced = 0;
      if (phase == 0) {
         window = windowSize - maxMatch;
         ctrl = 0;
      }

      while(true) {
         if (phase == 2 && seqIdx <= copyCount) {
            byte b = ringBuf[startPos + seqIdx & windowSize - 1];
            ringBuf[window++] = b;
            dst.write(b);
            ++totalRead;
            window = window & windowSize - 1;
            ++seqIdx;
            ++produced;
            continue;
         }

         if (((ctrl >>>= 1) & 256) == 0) {
            int b = src.read();
            if (b == -1) {
               break;
            }

            ctrl = b | '\uff00';
         }

         if ((ctrl & 1) == 1) {
            int b1 = src.read();
            if (b1 != -1) {
               ringBuf[window++] = (byte)b1;
               window = window & windowSize - 1;
               dst.write((byte)b1);
               ++totalRead;
               ++produced;
               phase = 1;
               continue;
            }
         } else {
            int b2;
            int b1;
            if ((b2 = src.read()) != -1 && (b1 = src.read()) != -1) {
               startPos = b2 | (b1 & 240) << 4;
               copyCount = (b1 & 15) + threshold;
               seqIdx = 0;
               phase = 2;
               continue;
            }
         }

         break;
      }

      return produced == 0 ? -1 : produced;
   }

   public static Image loadImage(String fileName, String dirPath) {
      int dupIndex = -1;

      for(int i = 0; i < loadedImageCount; ++i) {
         if (imageKeys[i] != null && fileName.compareTo(imageKeys[i]) == 0) {
            return imageCache[i];
         }
      }

      if (dupIndex == -1) {
         try {
            String filePath = fileName;
            if (dirPath != null) {
               filePath = dirPath + fileName;
            }

            Image image = Image.createImage(filePath);
            imageKeys[loadedImageCount] = filePath;
            imageCache[loadedImageCount] = image;
            ++loadedImageCount;
            return image;
         } catch (Exception e) {
            return null;
         }
      } else {
         return null;
      }
   }

   public AnimationData loadData(String fileName) {
      int dupIndex = -1;

      for(int i = 0; i < loadedDataCount; ++i) {
         if (dataKeys[i] != null && fileName.compareTo(dataKeys[i]) == 0) {
            return dataCache[i];
         }
      }

      if (dupIndex == -1) {
         byte[] resourceData = readResource(fileName, "");
         dataKeys[loadedDataCount] = fileName;
         dataCache[loadedDataCount] = new AnimationData(resourceData);
         ++loadedDataCount;
         return dataCache[loadedDataCount - 1];
      } else {
         return null;
      }
   }

   public static byte[] readResource(String fileName, String dirPath) {
      String filePath = fileName;
      try {
         if (dirPath != null) {
            filePath = dirPath + fileName;
         }

         InputStream stream = "o".getClass().getResourceAsStream(filePath);
         ByteArrayOutputStream fileBytes = new ByteArrayOutputStream();
         byte[] chunk = new byte[1024];
         for(int n; (n = stream.read(chunk)) > 0; ) {
            fileBytes.write(chunk, 0, n);
         }
         byte[] fileData = fileBytes.toByteArray();
         int compressionFlag = 0;
         ByteArrayInputStream inputStream = new ByteArrayInputStream(fileData);
         ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
         byte[] signatureBuffer = new byte[4];
         inputStream.read(signatureBuffer);

         for(int i = 2; i >= 0; --i) {
            if (signatureBuffer[i] != sigStandard[i]) {
               compressionFlag = 1;
            }
         }

         if (compressionFlag == 0) {
            if (signatureBuffer[3] != sigStandard[3]) {
               if (signatureBuffer[3] == sigAlternate[3]) {
                  compressionFlag = 2;
               } else {
                  compressionFlag = 1;
               }
            }
         }

         if (compressionFlag == 0) {
            decompress(inputStream, outputStream, 0, 1);
            fileData = outputStream.toByteArray();
         }

         outputStream.close();
         inputStream.close();
         stream.close();
         return fileData;
      } catch (Exception e) {
         System.out.println(filePath + "!!");
         return null;
      }
   }

   public Animation() {
   }

   public Animation(String[] imagePaths, String dataPath, Image preloadedImage) {
      if (preloadedImage == null) {
         this.images = new Image[imagePaths.length];

         for(int iter = 0; iter < imagePaths.length; ++iter) {
            this.images[iter] = null;
            this.images[iter] = loadImage(imagePaths[iter], "");
         }
      } else {
         this.images = new Image[1];
         this.images[0] = preloadedImage;
      }

      this.data = this.loadData(dataPath);
      this.applyData(this.data);
   }

   public void applyData(AnimationData animData) {
      if (animData != null && animData.frames != null) {
         this.imageCount = animData.imageCount;
         this.regionCounts = animData.regionCounts;
         this.rects = animData.rects;
         this.frameCount = animData.frameCount;
         this.animFrames = animData.frames;
         this.sequenceCount = animData.sequenceCount;
         this.sequences = animData.sequences;
         this.originX = animData.originX;
         this.originY = animData.originY;
         this.bounds.x = this.animFrames[0].collisionBox.x;
         this.bounds.y = this.animFrames[0].collisionBox.y;
         this.bounds.width = this.animFrames[0].collisionBox.width;
         this.bounds.height = this.animFrames[0].collisionBox.height;
         this.hitWidth = this.animFrames[0].collisionBox.width;
         this.hitHeight = this.animFrames[0].collisionBox.height;
         this.width = this.animFrames[0].bounds.width;
         this.height = this.animFrames[0].bounds.height;
      }
   }

   public void paint(Graphics g, int posX, int posY) {
      ++this.drawCounter;

      try {
         if (this.currentFrame != null && this.images != null) {
            for(int i = 0; i < this.currentFrame.partCount; ++i) {
               short imageIndex = this.currentFrame.imageIndices[i];
               short regionIndex = this.currentFrame.regionIndices[i];
               Rect r = this.rects[imageIndex][regionIndex];
               g.setClip(posX + this.currentFrame.offsetX[i], posY + this.currentFrame.offsetY[i], r.width, r.height);
               drawClipped(g, this.images[imageIndex], r.x, r.y, r.width, r.height, this.currentFrame.flips[i], posX + this.currentFrame.offsetX[i], posY + this.currentFrame.offsetY[i]);
            }
         }
      } catch (Exception e) {
         System.out.println("Animation  绘制错误！！！！！！！！！！");
         e.printStackTrace();
      }

   }

   public static void drawClipped(Graphics g, Image image, int srcX, int srcY, int w, int h, int transform, int dstX, int dstY) {
      if (transform < 4) {
         g.setClip(dstX, dstY, w, h);
         g.clipRect(dstX, dstY, w, h);
      } else {
         g.setClip(dstX, dstY, h, w);
         g.clipRect(dstX, dstY, h, w);
      }

      drawRegion(g, image, srcX, srcY, w, h, transform, dstX, dstY, 0);
      g.setClip(0, 0, MainCanvas.screenWidth, MainCanvas.screenHeight);
   }

   public static void drawRegion(Graphics g, Image image, int srcX, int srcY, int w, int h, int transform, int dstX, int dstY, int anchor) {
      if (image != null && srcX + w <= image.getWidth() && srcY + h <= image.getHeight()) {
         g.drawRegion(image, srcX, srcY, w, h, transform, dstX, dstY, 0);
      }
   }

   public void update() {
      this.selectSequence(this.sequenceIndex);
      if (this.currentSequence != null) {
         if (this.frameIndex < this.currentSequence.frameIndices.length) {
            this.frameNumber = this.currentSequence.frameIndices[this.frameIndex];

            try {
               this.currentFrame = this.animFrames[this.frameNumber];
            } catch (Exception e) {
            }

            this.sequenceLength = this.currentSequence.frameCount;
         }

         ++this.tickCounter;
         if (this.tickCounter % this.ticksPerFrame == 0) {
            ++this.frameIndex;
            this.tickCounter = 0;
         }

         if (this.frameIndex >= this.currentSequence.frameCount) {
            if (this.loopsRemaining == -1) {
               this.resetFrame();
            } else {
               --this.loopsRemaining;
               if (this.loopsRemaining < 0) {
                  this.loopsRemaining = 0;
                  this.frameIndex = (byte)this.currentSequence.frameCount;
               } else {
                  this.resetFrame();
               }
            }
         }

      }
   }

   public void setSequence(int seqIndex) {
      if (seqIndex >= 0 && seqIndex < this.sequences.length) {
         this.sequenceIndex = (byte)seqIndex;
      } else {
         this.sequenceIndex = 0;
      }

      this.selectSequence(this.sequenceIndex);
   }

   public void selectSequence(int seqIndex) {
      if (this.sequences == null) {
         return;
      }

      if (seqIndex < 0 || seqIndex >= this.sequences.length) {
         seqIndex = 0;
      }

      this.currentSequence = this.sequences[seqIndex];
   }

   public void resetFrame() {
      if (this.startFrame >= this.currentSequence.frameCount) {
         this.startFrame = (byte)this.currentSequence.frameCount;
      }

      this.frameIndex = this.startFrame;
   }

   public void release() {
      this.data = null;
      this.currentFrame = null;
      this.currentSequence = null;
      this.rects = null;
      this.animFrames = null;
      this.sequences = null;
      this.images = null;
   }
}
