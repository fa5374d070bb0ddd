package face.quality;

/**
 * Both nested interfaces declare no members, so implementing one only tags a type.
 */
public interface Markers {
	/** Marker interface. */
	interface ImageTag {} 
	
	/** Marker interface. */
	interface ImageMarker {}
}
