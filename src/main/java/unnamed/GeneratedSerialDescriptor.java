/*
 * Describes a structure's elements as two parallel lists that addElement fills in order, so an
 * element's index is its position in both lists. Lookups by index read the lists directly, and a
 * lookup by name scans for the first match.
 */
package unnamed;

import java.util.ArrayList;
import java.util.List;

public final class GeneratedSerialDescriptor implements SerialDescriptor {
    public final String serialName;
    public final Serializer serializer;
    private final List<String> names;
    private final List<Boolean> optional;

    public GeneratedSerialDescriptor(String serialName, Serializer serializer, int elementsCount) {
        this.serialName = serialName;
        this.serializer = serializer;
        this.names = new ArrayList<>(elementsCount);
        this.optional = new ArrayList<>(elementsCount);
    }

    /** Adds the next element; an optional one may be absent from input. */
    public void addElement(String name, boolean isOptional) {
        names.add(name);
        optional.add(isOptional);
    }

    @Override
    public String getElementName(int index) {
        return names.get(index);
    }

    @Override
    public int getElementIndex(String name) {
        int index = names.indexOf(name);
        // A name that was never added gives UNKNOWN_NAME, which is -3, rather than indexOf's -1.
        return index >= 0 ? index : UNKNOWN_NAME;
    }

    @Override
    public boolean isElementOptional(int index) {
        return optional.get(index);
    }
}
