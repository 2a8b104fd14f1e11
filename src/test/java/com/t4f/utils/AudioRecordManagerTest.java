/*
 * Robolectric tests for AudioRecordManager covering recording, the permission request made through
 * a helper activity, playback, and how failures are reported. The Microphone shadow stands in for
 * every MediaRecorder and is steered through static flags that setUp resets before each test. The
 * listener appends each callback to calls as a string, and each test compares that list with the
 * sequence it expects. The tests advance the main looper with idleFor to run the callbacks the
 * manager schedules.
 */
package com.t4f.utils;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.MediaRecorder;
import android.os.Looper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaRecorder;
import org.robolectric.shadows.util.DataSource;

import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = AudioRecordManagerTest.Microphone.class)
public class AudioRecordManagerTest {

    /** Plays the microphone: Robolectric's MediaRecorder has no amplitude and never fails. */
    @Implements(MediaRecorder.class)
    public static class Microphone extends ShadowMediaRecorder {
        /**
         * These fields are static because a test sets them before the manager creates its
         * recorder, and they then apply to every recorder created afterwards.
         */
        static int amplitude;
        static boolean busy;
        static boolean tooShort;
        /**
         * Set in prepare to the most recently prepared recorder so a test can inspect its settings
         * and state. setUp does not reset it.
         */
        static Microphone last;

        @Implementation
        protected int getMaxAmplitude() {
            return amplitude;
        }

        /**
         * Stores itself in last before it can fail, so a recorder whose prepare threw can still be
         * inspected.
         */
        @Implementation
        @Override
        protected void prepare() {
            last = this;
            if (busy) Microphone.<RuntimeException>sneakyThrow(new IOException("busy"));
            super.prepare();
        }

        @Implementation
        @Override
        protected void stop() {
            // Throws before super.stop, so the shadow never records the stop.
            if (tooShort) throw new RuntimeException("too short");
            super.stop();
        }

        // ShadowMediaRecorder.prepare declares no IOException, which the real prepare throws.
        @SuppressWarnings("unchecked")
        static <E extends Exception> void sneakyThrow(Exception e) throws E {
            // The cast to E is unchecked, so the IOException is thrown unwrapped while callers see
            // only the RuntimeException inferred for E.
            throw (E) e;
        }
    }

    private final List<String> calls = new ArrayList<>();
    /**
     * Formats a finish as success, code, message and duration joined by spaces, using Java's float
     * text, e.g. "true 1 Recording completed 2.5".
     */
    private final AudioRecordManager.AudioRecordInterface listener = new AudioRecordManager.AudioRecordInterface() {
        @Override
        public void onRecordingFinished(boolean success, int code, String message, float duration) {
            calls.add(success + " " + code + " " + message + " " + duration);
        }

        @Override
        public void onVolumeChanged(String level) {
            calls.add(level);
        }
    };
    private Activity activity;
    private String path;

    @Before
    public void setUp() {
        // Static shadow state outlives each test, so every flag is reset here. The first test
        // expects this amplitude to be reported as "0.50".
        Microphone.amplitude = 16384;
        Microphone.busy = false;
        Microphone.tooShort = false;
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        path = activity.getCacheDir() + "/voice.aac";
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        // Only this exact path has media info, 2500 ms long with no preparation delay, which
        // yields the reported 2.5. A test that appends ".unknown" gets a file whose length cannot
        // be read.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(path), new ShadowMediaPlayer.MediaInfo(2500, 0));
    }

    private static void idleFor(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    @Test
    public void recordsReportingLevelUntilStopThenDuration() {
        // In the German locale the default decimal separator is a comma, so the expected "0.50"
        // also checks that levels do not follow the default locale.
        Locale.setDefault(Locale.GERMANY);
        AudioRecordManager.startRecording(activity, path, listener);

        assertTrue(AudioRecordManager.isRecording());
        assertEquals(MediaRecorder.AudioSource.MIC, Microphone.last.getAudioSource());
        assertEquals(MediaRecorder.OutputFormat.AAC_ADTS, Microphone.last.getOutputFormat());
        assertEquals(MediaRecorder.AudioEncoder.AAC, Microphone.last.getAudioEncoder());
        assertEquals(16000, Microphone.last.getAudioSamplingRate());
        assertEquals(32000, Microphone.last.getAudioEncodingBitRate());
        assertEquals(path, Microphone.last.getOutputPath());
        assertEquals(ShadowMediaRecorder.STATE_RECORDING, Microphone.last.getState());
        // Running due tasks at time zero produces the first level at amplitude 16384. Advancing
        // another 100 ms produces exactly one more level, read at 0.
        idleFor(0);
        Microphone.amplitude = 0;
        idleFor(100);
        AudioRecordManager.stopRecording();
        // The extra second lets the finish arrive and shows that no further levels follow the
        // stop.
        idleFor(1000);

        assertFalse(AudioRecordManager.isRecording());
        assertEquals(List.of("0.50", "0.00", "true 1 Recording completed 2.5"), calls);
    }

    @Test
    public void missingPermissionIsAskedForByHelperActivity() {
        shadowOf(activity.getApplication()).denyPermissions(Manifest.permission.RECORD_AUDIO);
        // The first pass denies in the permission result and must report code 2. The second pass
        // grants and must start recording, even though the shadow application still denies the
        // permission.
        for (int grant : new int[]{PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_GRANTED}) {
            AudioRecordManager.startRecording(activity, path, listener);
            Intent intent = shadowOf(activity).getNextStartedActivity();
            assertFalse(AudioRecordManager.isRecording());
            Activity helper = Robolectric.buildActivity(AudioRecordManager.AudioRecordRequestPermissionActivity.class, intent).setup().get();
            ShadowActivity.PermissionsRequest request = shadowOf(helper).getLastRequestedPermission();
            assertEquals(2346, request.requestCode);
            assertArrayEquals(new String[]{Manifest.permission.RECORD_AUDIO}, request.requestedPermissions);

            helper.onRequestPermissionsResult(2346, request.requestedPermissions, new int[]{grant});
            assertTrue(helper.isFinishing());
        }
        assertTrue(AudioRecordManager.isRecording());
        AudioRecordManager.stopRecording();
        assertEquals("false 2 Microphone permission denied. 0.0", calls.get(0));
    }

    @Test
    public void playsFileToItsEndOrUntilStopped() {
        List<ShadowMediaPlayer> players = new ArrayList<>();
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(shadow));
        AudioRecordManager.playRecording(path, () -> calls.add("finished"));
        idleFor(2500);
        assertEquals(List.of("finished"), calls);

        AudioRecordManager.playRecording(path, () -> calls.add("finished again"));
        // Starting a new playback moves the previous player to END.
        assertEquals(ShadowMediaPlayer.State.END, players.get(0).getState());
        idleFor(1000);
        AudioRecordManager.stopPlaying();
        // Idling well past the file's length adds no "finished again", so a stopped playback never
        // reports completion.
        idleFor(3000);
        assertEquals(List.of("finished"), calls);
    }

    @Test
    public void recorderThatCannotPrepareReportsInitFailureAndLaterStopSendsNothing() {
        Microphone.busy = true;
        AudioRecordManager.startRecording(activity, path, listener);
        // After a failed prepare, this stop must add nothing to calls.
        AudioRecordManager.stopRecording();

        assertFalse(AudioRecordManager.isRecording());
        assertEquals(List.of("false 3 Recorder initialization failed: busy 0.0"), calls);
    }

    @Test
    public void stopThatFailsOrWhoseLengthCannotBeReadReportsRecordFailed() {
        // Stopping succeeds here, but the duration cannot be read. The text after the code-4
        // prefix comes from the player, so only the prefix is checked.
        AudioRecordManager.startRecording(activity, path + ".unknown", listener);
        AudioRecordManager.stopRecording();
        Microphone.tooShort = true;
        AudioRecordManager.startRecording(activity, path, listener);
        AudioRecordManager.stopRecording();
        // A second stop after a failed one must add nothing, and the recorder must end released.
        AudioRecordManager.stopRecording();

        assertFalse(AudioRecordManager.isRecording());
        assertEquals(ShadowMediaRecorder.STATE_RELEASED, Microphone.last.getState());
        assertTrue(calls.get(0).startsWith("false 4 Failed to stop recording: "));
        assertEquals(List.of(calls.get(0), "false 4 Failed to stop recording: too short 0.0"), calls);
    }

    @Test
    public void fileThatCannotBeOpenedForPlaybackIsLogged() {
        // Registering an exception makes setting this data source throw, which the manager must
        // log under its tag.
        ShadowMediaPlayer.addException(DataSource.toDataSource(path), new IOException("unreadable"));
        AudioRecordManager.playRecording(path, () -> calls.add("finished"));

        assertTrue(ShadowLog.getLogsForTag("AudioRecordManager").stream().anyMatch(log -> log.msg.equals("Failed to play audio: unreadable")));
    }
}
