/*
 * Plain JUnit tests for classes of the unnamed package: CallableFutureTask's value, failure,
 * cancellation and toString; cancellation passing between JobSupport parents and children; and
 * PredicateNode's copyWithName. TimeSerializer is tested through MapFormat, a small Encoder and
 * Decoder that keeps each long element in a map under its descriptor name. Decoding then hands the
 * entries back in the order they were put.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.atomic.AtomicBoolean;

import org.junit.Test;

public class LibraryPiecesTest {
    // CallableFutureTask

    @Test
    public void futureTaskGivesTheCallablesValueOrFailure() throws Exception {
        CallableFutureTask task = new CallableFutureTask(() -> "done");
        Thread runner = new Thread(task);
        runner.start();
        // get blocks until the runner thread has finished the callable.
        assertEquals("done", task.get());

        IllegalStateException failure = new IllegalStateException("broken");
        CallableFutureTask failing = new CallableFutureTask(() -> {
            throw failure;
        });
        // Runs on this thread, so the failure is already recorded when get is called.
        failing.run();
        // The cause must be the very exception thrown, not a copy or another wrapper.
        assertSame(failure, assertThrows(ExecutionException.class, failing::get).getCause());
    }

    @Test
    public void cancellingAPendingTaskInterruptsItsRunner() throws Exception {
        CountDownLatch started = new CountDownLatch(1);
        AtomicBoolean interrupted = new AtomicBoolean();
        CallableFutureTask task = new CallableFutureTask(new java.util.concurrent.Callable<Object>() {
            @Override
            public Object call() throws Exception {
                // The latch counts down before the sleep. If the interrupt lands first, sleep
                // throws at once because the interrupt flag is already set, so the test still
                // passes.
                started.countDown();
                try {
                    // Long enough that only an interrupt can end it within the ten-second join
                    // below.
                    Thread.sleep(60_000);
                } catch (InterruptedException e) {
                    interrupted.set(true);
                    throw e;
                }
                return null;
            }

            @Override
            public String toString() {
                // toString of the task is expected to include this text after the running state
                // and the runner thread's name.
                return "slow load";
            }
        });
        Thread runner = new Thread(task);
        runner.start();
        started.await();
        assertTrue(task.toString(), task.toString().contains("task=[state=[running on " + runner.getName() + "], slow load]"));
        // cancel returns true because the task has not finished; true asks for the runner to be
        // interrupted.
        assertTrue(task.cancel(true));
        runner.join(10_000);
        assertFalse(runner.isAlive());
        assertTrue(interrupted.get());
        assertTrue(task.isCancelled());
    }

    // RootJobNode and JobChildHandle

    @Test
    public void rootJobIsFinalAndNotTopLevel() {
        RootJobNode root = new RootJobNode();
        assertTrue(root.isFinal());
        assertFalse(root.isTopLevel());
    }

    @Test
    public void cancellationCrossesBetweenParentAndChild() {
        JobSupport parent = new JobSupport(true);
        JobSupport child = new JobSupport(true);
        child.initParentJob(parent);
        RuntimeException cause = new RuntimeException("stopped");
        parent.cancel(cause);
        assertFalse(child.isActive());
        assertSame(cause, child.getCancellationCause());

        JobSupport otherParent = new JobSupport(true);
        JobSupport failingChild = new JobSupport(true);
        failingChild.initParentJob(otherParent);
        RuntimeException failure = new RuntimeException("failed");
        // Here the failure starts in the child and is expected to cancel the parent with the same
        // cause.
        failingChild.cancel(failure);
        assertFalse(otherParent.isActive());
        assertSame(failure, otherParent.getCancellationCause());
        // A parent already cancelled refuses a second cause and answers false.
        assertFalse(otherParent.cancel(new RuntimeException("again")));
    }

    // PredicateNode

    @Test
    public void predicateKeepsOrFailsTheNode() {
        PredicateNode node = new PredicateNode("Song", 1, null);
        // A predicate that passes gives back the same node.
        assertSame(node, node.copyWithName("notEmpty", value -> !((String) value).isEmpty()));
        // A predicate that fails gives a specification with a null value.
        Specification failed = node.copyWithName("isNumber", value -> ((String) value).matches("\\d+"));
        assertNull(failed.getValue());
        // Once failed, later predicates, even one that always passes, keep the value null.
        assertNull(failed.copyWithName("notEmpty", value -> true).getValue());
    }

    // TimeSerializer, through a small format that keeps elements by name as the format hands them in

    static final class MapFormat implements Encoder, Decoder {
        /**
         * Insertion order is kept, so decoding walks the elements in the order they were encoded.
         */
        final Map<String, Long> values = new LinkedHashMap<>();
        private Iterator<Map.Entry<String, Long>> reading;
        private long current;

        @Override
        public void encodeLong(long value) {
            // Top-level longs are refused so that a serializer using them instead of element calls
            // fails loudly.
            throw new UnsupportedOperationException();
        }

        @Override
        public long decodeLong() {
            throw new UnsupportedOperationException();
        }

        @Override
        public MapFormat beginStructure(SerialDescriptor descriptor) {
            // Restarts the iterator on every structure, so each deserialize reads from the first
            // element; encoding calls it too.
            reading = values.entrySet().iterator();
            return this;
        }

        @Override
        public void encodeLongElement(SerialDescriptor descriptor, int index, long value) {
            // Elements are keyed by name, so the assertions compare maps of names to values.
            values.put(descriptor.getElementName(index), value);
        }

        @Override
        public boolean shouldEncodeElementDefault(SerialDescriptor descriptor) {
            // Answers false, so a serializer may leave out elements it treats as defaults.
            return false;
        }

        @Override
        public int decodeElementIndex(SerialDescriptor descriptor) {
            if (!reading.hasNext()) {
                // -1 tells the serializer there are no more elements.
                return -1;
            }
            Map.Entry<String, Long> entry = reading.next();
            // Remembered for the decodeLongElement call that follows; that call ignores its index
            // because the value always belongs to the entry just read.
            current = entry.getValue();
            // An unknown name such as minutes is passed through as whatever index the descriptor
            // gives, and the test expects deserialize to reject it.
            return descriptor.getElementIndex(entry.getKey());
        }

        @Override
        public long decodeLongElement(SerialDescriptor descriptor, int index) {
            return current;
        }

        @Override
        public void endStructure(SerialDescriptor descriptor) {
        }
    }

    @Test
    public void timeSerializerLeavesOutAndFillsInDerivedValues() {
        MapFormat format = new MapFormat();
        // ms 2500 gives us 2500 × 1000 = 2,500,000 and seconds 2500 / 1000 = 2, so both are
        // derivable and only ms is expected to be written.
        TimeSerializer.INSTANCE.serialize(format, new SessionTime(7, 2500, 2_500_000, 2));
        assertEquals(Map.of("ms", 2500L), format.values);
        SessionTime read = (SessionTime) TimeSerializer.INSTANCE.deserialize(format);
        // Reading must fill in us and seconds from ms alone.
        assertEquals(2500, read.ms);
        assertEquals(2_500_000, read.us);
        assertEquals(2, read.seconds);

        format.values.clear();
        // us 2,500,001 is not 2500 × 1000 and seconds 3 is not 2, so both must be kept alongside
        // ms.
        TimeSerializer.INSTANCE.serialize(format, new SessionTime(7, 2500, 2_500_001, 3));
        assertEquals(Map.of("ms", 2500L, "us", 2_500_001L, "seconds", 3L), format.values);
        read = (SessionTime) TimeSerializer.INSTANCE.deserialize(format);
        assertEquals(2_500_001, read.us);
        assertEquals(3, read.seconds);
    }

    @Test
    public void timeSerializerRefusesUnknownAndMissingElements() {
        MapFormat format = new MapFormat();
        format.values.put("ms", 1L);
        // No element is named minutes, so deserialize is expected to throw UnknownFieldException.
        format.values.put("minutes", 1L);
        assertThrows(UnknownFieldException.class, () -> TimeSerializer.INSTANCE.deserialize(format));
        format.values.clear();
        format.values.put("us", 1000L);
        // us alone, without ms, is expected to be refused.
        assertThrows(IllegalArgumentException.class, () -> TimeSerializer.INSTANCE.deserialize(format));
    }
}
