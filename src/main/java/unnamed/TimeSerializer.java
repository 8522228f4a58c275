/*
 * Serializes SessionTime as a three-element structure described as
 * com.google.firebase.sessions.Time, with long elements ms, us and seconds. ms is required and the
 * other two are optional. deserialize accepts elements in any order and passes a bit mask of those
 * present to SessionTime. serialize always writes ms and writes us and seconds only when they
 * differ from values derived from ms or the encoder asks for defaults.
 */
package unnamed;

public final class TimeSerializer implements GeneratedSerializer {
    /**
     * Static fields initialize in textual order, so INSTANCE is already set when the descriptor
     * below is built with it.
     */
    public static final TimeSerializer INSTANCE = new TimeSerializer();
    private static final SerialDescriptor descriptor;

    static {
        GeneratedSerialDescriptor generatedDescriptor = new GeneratedSerialDescriptor("com.google.firebase.sessions.Time", INSTANCE, 3);
        generatedDescriptor.addElement("ms", false);
        generatedDescriptor.addElement("us", true);
        generatedDescriptor.addElement("seconds", true);
        descriptor = generatedDescriptor;
    }

    @Override
    public final Serializer[] childSerializers() {
        LongSerializer longSerializer = LongSerializer.INSTANCE;
        return new Serializer[]{longSerializer, longSerializer, longSerializer};
    }

    @Override
    public final Object deserialize(Decoder decoder) {
        SerialDescriptor desc = descriptor;
        Decoder composite = decoder.beginStructure(desc);
        long ms = 0;
        long us = 0;
        long seconds = 0;
        boolean reading = true;
        // Bit mask of the elements that were present in the input
        int seenMask = 0;
        while (reading) {
            int index = composite.decodeElementIndex(desc);
            if (index == -1) {
                reading = false;
            } else if (index == 0) {
                ms = composite.decodeLongElement(desc, 0);
                // ms sets bit 1, us bit 2 and seconds bit 4. For example, input holding ms and
                // seconds gives a mask of 5.
                seenMask |= 1;
            } else if (index == 1) {
                us = composite.decodeLongElement(desc, 1);
                seenMask |= 2;
            } else {
                if (index != 2) {
                    // Only indexes 0 to 2, or -1 to end the structure, are accepted. Any other
                    // index throws.
                    throw new UnknownFieldException(index);
                }
                seconds = composite.decodeLongElement(desc, 2);
                seenMask |= 4;
            }
        }
        composite.endStructure(desc);
        return new SessionTime(seenMask, ms, us, seconds);
    }

    @Override
    public final SerialDescriptor getDescriptor() {
        return descriptor;
    }

    @Override
    public final void serialize(Encoder encoder, Object obj) {
        SessionTime time = (SessionTime) obj;
        SerialDescriptor desc = descriptor;
        Encoder composite = encoder.beginStructure(desc);
        long ms = time.ms;
        composite.encodeLongElement(desc, 0, ms);
        // For ms = 1500, the derived values are us = 1500000 and seconds = 1 by integer division.
        // Fields equal to these are omitted.
        if (composite.shouldEncodeElementDefault(desc) || time.us != ms * 1000) {
            composite.encodeLongElement(desc, 1, time.us);
        }
        if (composite.shouldEncodeElementDefault(desc) || time.seconds != ms / 1000) {
            composite.encodeLongElement(desc, 2, time.seconds);
        }
        composite.endStructure(desc);
    }
}
