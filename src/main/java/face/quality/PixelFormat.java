/*
 * Lists six pixel layouts: 8-bit grey, 24-bit RGB and BGR, ARGB, BGRA, NV21.
 */
package face.quality;

public enum PixelFormat {
	GREY8,
	RGB24,
	BGR24,
	ARGB,
	BGRA,
	NV_21
}
