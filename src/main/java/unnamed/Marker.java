package unnamed;

/** A value told apart from others only by identity. */
public interface Marker {
}
