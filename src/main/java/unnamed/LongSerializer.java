/*
 * Writes and reads a boxed Long through the encoder's or decoder's long methods.
 */
package unnamed;

public final class LongSerializer implements Serializer {
    public static final LongSerializer INSTANCE = new LongSerializer();
    /**
     * Declared after INSTANCE, so the descriptor receives the instance rather than null; it has
     * zero elements.
     */
    private static final SerialDescriptor DESCRIPTOR = new GeneratedSerialDescriptor("long", INSTANCE, 0);

    @Override
    public void serialize(Encoder encoder, Object value) {
        encoder.encodeLong((Long) value);
    }

    @Override
    public Object deserialize(Decoder decoder) {
        return decoder.decodeLong();
    }

    @Override
    public SerialDescriptor getDescriptor() {
        return DESCRIPTOR;
    }
}
