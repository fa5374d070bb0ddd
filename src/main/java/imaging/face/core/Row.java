package imaging.face.core;

/**
 * A row (field) of a face profile; getCode() is the key the profile library takes.
 */
public interface Row {
    int getCode();
}
