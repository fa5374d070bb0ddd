/*
 * Crops two images to the same 231×251 region and scores how alike they are. Each constructor
 * turns both inputs into packed RGB byte arrays of 173943 bytes (231 × 251 × 3) and stores them in
 * pixelsA and pixelsB. Raw RGB frames go through rotateAndCrop, and an encoded image goes through
 * cropToBytes. computeSimilarity then hands copies of both arrays to VectorNormalizer and returns
 * the cosine of the angle between the two byte vectors.
 */
package app.face.metadata;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;

public class ImageComparator {
   public byte[] pixelsA;
   public byte[] pixelsB;

   /**
    * Both buffers are raw RGB frames of the given size, and neither is rotated.
    */
   public ImageComparator(byte[] A, byte[] B, int imageWidth, int imageHeight) {
      this.pixelsA = this.rotateAndCrop(A, 0, imageWidth, imageHeight);
      this.pixelsB = this.rotateAndCrop(B, 0, imageWidth, imageHeight);
   }

   /**
    * A is a raw RGB frame turned by rotation degrees. X is an encoded image that BitmapFactory
    * decodes, so its size comes from the image itself rather than from imageWidth and imageHeight.
    */
   public ImageComparator(byte[] A, byte[] X, int rotation, int imageWidth, int imageHeight) {
      this.pixelsA = this.rotateAndCrop(A, rotation, imageWidth, imageHeight);
      this.pixelsB = this.cropToBytes(X);
   }

   public final byte[] cropToBytes(byte[] X) {
      byte[] newPixels = new byte[173943];
      Bitmap bitmap = BitmapFactory.decodeByteArray(X, 0, X.length);
      // The decoded image must be at least 356×426 pixels (125+231 by 175+251), or createBitmap
      // throws.
      bitmap = Bitmap.createBitmap(bitmap, 125, 175, 231, 251);
      int[] intArr = new int[57981];
      // The stride of 231 equals the crop width, so rows are written back to back and the 57981
      // ints (231 × 251) are filled exactly.
      bitmap.getPixels(intArr, 0, 231, 0, 0, 231, 251);
      int k = 0;

      for(int i = 0; i < intArr.length; ++i) {
         // Alpha is dropped and R, G, B are written in that order; for example, 0xFF102030 becomes
         // the bytes 0x10, 0x20, 0x30.
         newPixels[k] = (byte)(intArr[i] >> 16 & 255);
         newPixels[k + 1] = (byte)(intArr[i] >> 8 & 255);
         newPixels[k + 2] = (byte)(intArr[i] & 255);
         k += 3;
      }

      return newPixels;
   }

   public final byte[] rotateAndCrop(byte[] pixels, int rotation, int imageWidth, int imageHeight) {
      byte[] newPixels = new byte[173943];
      int[] tmpInt = new int[imageWidth * imageHeight];

      for(int i = 0; i < tmpInt.length; ++i) {
         // The input holds 3 bytes per pixel in R, G, B order, so pixels needs at least imageWidth
         // × imageHeight × 3 bytes. The & 255 reads each byte unsigned (-1 becomes 255), and alpha
         // is forced to opaque.
         tmpInt[i] = 255 << 24 | (pixels[i * 3] & 255) << 16 | (pixels[i * 3 + 1] & 255) << 8 | pixels[i * 3 + 2] & 255;
      }

      Bitmap bitmap = Bitmap.createBitmap(tmpInt, imageWidth, imageHeight, Bitmap.Config.ARGB_8888);
      Matrix matrixXY = new Matrix();
      matrixXY.postRotate((float)rotation);
      // A 90 or 270 degree turn swaps the width and height of the result, and the crop that
      // follows still needs it to be at least 356×426.
      bitmap = Bitmap.createBitmap(bitmap, 0, 0, imageWidth, imageHeight, matrixXY, false);
      bitmap = Bitmap.createBitmap(bitmap, 125, 175, 231, 251);
      int[] intArr = new int[57981];
      bitmap.getPixels(intArr, 0, 231, 0, 0, 231, 251);
      int k = 0;

      for(int i = 0; i < intArr.length; ++i) {
         newPixels[k] = (byte)(intArr[i] >> 16 & 255);
         newPixels[k + 1] = (byte)(intArr[i] >> 8 & 255);
         newPixels[k + 2] = (byte)(intArr[i] & 255);
         k += 3;
      }

      return newPixels;
   }

   public double computeSimilarity() {
      VectorNormalizer vectorNormalizer = new VectorNormalizer();
      vectorNormalizer.vectorA = new byte[this.pixelsA.length];
      vectorNormalizer.vectorB = new byte[this.pixelsB.length];
      System.arraycopy(this.pixelsA, 0, vectorNormalizer.vectorA, 0, this.pixelsA.length);
      System.arraycopy(this.pixelsB, 0, vectorNormalizer.vectorB, 0, this.pixelsB.length);
      double normA = vectorNormalizer.computeNorm(vectorNormalizer.vectorA);
      double normB = vectorNormalizer.computeNorm(vectorNormalizer.vectorB);
      double[] normalizedA = vectorNormalizer.normalizeVector(vectorNormalizer.vectorA, normA);
      double[] normalizedB = vectorNormalizer.normalizeVector(vectorNormalizer.vectorB, normB);
      // Every byte counts as 0 to 255, so matching lengths give a result from 0 to 1, while -1.0
      // marks arrays of different lengths. An all-black image has norm 0, and its entries, and so
      // the result, become NaN.
      double result = -1.0D;
      if (normalizedA.length == normalizedB.length) {
         result = 0.0D;

         for(int i = 0; i < normalizedA.length; ++i) {
            result += normalizedA[i] * normalizedB[i];
         }
      }

      return result;
   }
}
