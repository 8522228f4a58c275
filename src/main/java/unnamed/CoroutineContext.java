package unnamed;

/** The context that coroutines of a scope run in. */
public interface CoroutineContext {
}
