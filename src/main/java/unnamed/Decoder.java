package unnamed;

/** Reads values from a format; the format hands one in. */
public interface Decoder {
    long decodeLong();

    /** Starts reading a structure and returns the decoder for its elements. */
    Decoder beginStructure(SerialDescriptor descriptor);

    /** The index of the next element that input holds, or -1 at the end of the structure. */
    int decodeElementIndex(SerialDescriptor descriptor);

    long decodeLongElement(SerialDescriptor descriptor, int index);

    void endStructure(SerialDescriptor descriptor);
}
