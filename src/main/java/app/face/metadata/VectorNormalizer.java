/*
 * Supports ImageComparator's cosine similarity. computeNorm returns the Euclidean norm of bytes
 * read as unsigned values from 0 to 255, and normalizeVector divides each unsigned byte by a given
 * norm.
 */
package app.face.metadata;

public class VectorNormalizer {
   public byte[] vectorA;
   public byte[] vectorB;

   public final double computeNorm(byte[] vector) {
      double norm = 0.0D;
      byte[] arr = vector;
      int len = vector.length;

      for(int i = 0; i < len; ++i) {
         byte b = arr[i];
         norm += (double)((b & 255) * (b & 255));
      }

      return Math.sqrt(norm);
   }

   public final double[] normalizeVector(byte[] vector, double norm) {
      double[] tmp = new double[vector.length];

      for(int i = 0; i < tmp.length; ++i) {
         // A zero norm makes every entry NaN (0/0).
         tmp[i] = (double)(vector[i] & 255) / norm;
      }

      return tmp;
   }
}
