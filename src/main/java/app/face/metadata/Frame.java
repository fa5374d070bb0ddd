/*
 * Empty type with no members, used as the element type of FrameBuffer's list.
 */
package app.face.metadata;

public class Frame {
}
