/*
 * Writes a value to an Encoder and reads it back from a Decoder.
 */
package unnamed;

public interface Serializer {
    void serialize(Encoder encoder, Object value);

    Object deserialize(Decoder decoder);

    SerialDescriptor getDescriptor();
}
