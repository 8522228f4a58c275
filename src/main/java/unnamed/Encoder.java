package unnamed;

/** Writes values to a format; the format hands one in. */
public interface Encoder {
    void encodeLong(long value);

    /** Starts writing a structure and returns the encoder for its elements. */
    Encoder beginStructure(SerialDescriptor descriptor);

    void encodeLongElement(SerialDescriptor descriptor, int index, long value);

    /** Whether elements equal to their defaults are written all the same. */
    boolean shouldEncodeElementDefault(SerialDescriptor descriptor);

    void endStructure(SerialDescriptor descriptor);
}
