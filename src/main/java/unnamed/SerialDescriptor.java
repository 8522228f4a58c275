package unnamed;

/** Describes a serial form's elements by index and by name. */
public interface SerialDescriptor {
    String getElementName(int index);

    /** The index of the element with that name, or UNKNOWN_NAME when there is none. */
    int getElementIndex(String name);

    boolean isElementOptional(int index);

    int UNKNOWN_NAME = -3;
}
