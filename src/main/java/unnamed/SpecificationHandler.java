package unnamed;

/** Carried by a specification for whoever reports its outcome. */
public interface SpecificationHandler {
}
