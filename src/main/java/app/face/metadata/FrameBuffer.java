/*
 * Holds a mutable public list of Frame objects plus a static field of its own type, null until
 * assigned.
 */
package app.face.metadata;

import java.util.ArrayList;

public class FrameBuffer {
    public ArrayList<Frame> frames = new ArrayList<>();
    public static FrameBuffer instance;
}
