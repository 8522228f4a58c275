package unnamed;

/** A Runnable that does nothing; its instances only mark a state. */
public final class MarkerRunnable implements Runnable {
    @Override
    public void run() {
    }
}
