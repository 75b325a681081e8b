package evdelia.example.soundlibrary.wout.ack;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.media.AudioRecord;
import android.media.AudioTrack;
import android.os.Looper;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowAudioTrack;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.time.Duration;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.BooleanSupplier;
import java.util.stream.Collectors;

/**
 * A speaker-to-microphone path for tests: what any AudioTrack plays, every AudioRecord hears
 * from the point where it first reads, 220 samples a block, silence when nothing is left.
 */
public final class SoundPipe {
    private static short[] played = new short[0];
    private static int playedLength;
    private static final Map<AudioRecord, Microphone> microphones = new ConcurrentHashMap<>();

    private SoundPipe() {
    }

    /** Empties the pipe, hands every AudioRecord its microphone and runs each AsyncTask on a thread of its own. */
    public static void install() {
        synchronized (SoundPipe.class) {
            played = new short[0];
            playedLength = 0;
        }
        microphones.clear();
        ShadowAudioRecord.setSourceProvider(record -> microphones.computeIfAbsent(record, r -> new Microphone()));
        // A thread per task keeps a receiver that loops on reads from holding up the tasks that
        // play.
        ShadowPausedAsyncTask.overrideExecutor(task -> new Thread(task).start());
    }

    public static synchronized int playedLength() {
        return playedLength;
    }

    private static synchronized void keep(short[] data, int offset, int size) {
        if (playedLength + size > played.length) {
            // Doubles, or grows straight to the needed size when doubling is not enough, as from
            // the empty start.
            played = Arrays.copyOf(played, Math.max(2 * played.length, playedLength + size));
        }
        System.arraycopy(data, offset, played, playedLength, size);
        playedLength += size;
    }

    private static synchronized int hear(short[] data, int offset, int size, int from) {
        // Clamped to 0..size. With 300 samples played, from 220 and size 220, 80 are copied and
        // 140 zeros follow.
        int heard = Math.max(0, Math.min(size, playedLength - from));
        System.arraycopy(played, from, data, offset, heard);
        Arrays.fill(data, offset + heard, offset + size, (short) 0);
        return heard;
    }

    /** Runs the main looper's delayed work, with time for the background tasks, until done. */
    public static void runUntil(BooleanSupplier done, long maxMillis) throws InterruptedException {
        long end = System.currentTimeMillis() + maxMillis;
        while (!done.getAsBoolean() && System.currentTimeMillis() < end) {
            // Moves the looper's clock 50 ms so posted delayed work runs; the sleep gives real
            // time to the background threads.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Thread.sleep(10);
        }
        // Runs what is still queued so a result posted during the last pass counts.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue("timed out", done.getAsBoolean());
    }

    /** The broadcasts sent with this action, oldest first. */
    public static List<Intent> broadcasts(String action) {
        return shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents().stream()
                .filter(intent -> action.equals(intent.getAction()))
                .collect(Collectors.toList());
    }

    private static final class Microphone implements ShadowAudioRecord.AudioRecordSource {
        /**
         * A microphone is made at a record's first read, so it hears only samples played from then
         * on.
         */
        private int position = playedLength();

        @Override
        public int readInShortArray(short[] data, int offset, int size, boolean isBlocking) {
            // Advancing only by what was heard keeps a reader that is ahead of the speaker from
            // skipping sound played later.
            position += hear(data, offset, size, position);
            // The full size is always reported; the part past what was played is silence.
            return size;
        }
    }

    /** Keeps what is played; the stock shadow drops short writes. */
    @Implements(AudioTrack.class)
    public static class Speaker extends ShadowAudioTrack {
        @Implementation
        protected int native_write_short(short[] data, int offset, int size, int format, boolean isBlocking) {
            keep(data, offset, size);
            return size;
        }
    }
}
