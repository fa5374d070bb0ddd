/*
 * Lists three compression settings: JPEG quality, JPEG 2000 ratio, file size.
 */
package face.quality;

public enum CompressionParameter {
	JPEG_QUALITY_LEVEL,
	J2K_COMPRESSION_RATIO,
	FILE_SIZE
}
