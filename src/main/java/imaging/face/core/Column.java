package imaging.face.core;

/**
 * A column (value kind) of a face profile; getCode() is the offset the profile library takes.
 */
public interface Column {
    int getCode();
}
