package unnamed;

public interface GeneratedSerializer extends Serializer {
    /** The serializers of the elements, in index order. */
    Serializer[] childSerializers();
}
