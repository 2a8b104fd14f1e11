/*
 * Records microphone audio to a caller-given file as AAC and plays files back, with all state held
 * in static fields shared by every call. startRecording stores the activity, callback and path. It
 * then either starts the recorder at once or, when the microphone permission is missing, launches
 * a helper activity whose permission result comes back through a stored callback. While recording,
 * a task on the main looper reports the peak level every 100 ms until stopRecording cancels it,
 * stops the recorder and reports the file's duration. Playback keeps a single MediaPlayer and
 * replaces any earlier one.
 */
package com.t4f.utils;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import androidx.core.app.ActivityCompat;

import com.safedk.android.utils.Logger;

import java.io.IOException;
import java.util.Locale;

public class AudioRecordManager {

    public static class AudioRecordRequestPermissionActivity extends Activity {

        @Override
        protected void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            // The same request code is checked in onRequestPermissionsResult, so results for any
            // other request are ignored and the activity stays open.
            requestPermissions(new String[]{Manifest.permission.RECORD_AUDIO}, 2346);
        }

        @Override
        public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            if (requestCode == 2346 && permissions.length > 0 && permissions[0].equals(Manifest.permission.RECORD_AUDIO)) {
                // This relies on permissionInterface having been set by startRecording before this
                // activity was launched.
                permissionInterface.onRequestPermissionsResult(grantResults[0] == PackageManager.PERMISSION_GRANTED);
                finish();
            }
        }
    }

    public enum TGSAudioRecordResultCode {
        Unknown(0),
        Success(1),
        PermissionDenied(2),
        RecorderInitFailed(3),
        RecordFailed(4),
        EncodeError(5);

        private final int code;

        TGSAudioRecordResultCode(int code) {
            this.code = code;
        }

        public int getCode() {
            return this.code;
        }
    }

    public interface AudioRecordInterface {
        /**
         * The arguments are a success flag, a TGSAudioRecordResultCode value, a message and a
         * duration in seconds, which is 0 on every failure path.
         */
        void onRecordingFinished(boolean success, int code, String message, float duration);

        /**
         * Receives the peak level as a string with two decimals, from "0.00" to "1.00".
         */
        void onVolumeChanged(String level);
    }

    public interface AudioPlayInterface {
        void onPlayFinish();
    }

    private interface RequestPermissionInterface {
        void onRequestPermissionsResult(boolean granted);
    }

    /**
     * A new startRecording overwrites the activity, listener and path of any earlier call.
     */
    private static Activity mContext;
    private static AudioRecordInterface mInterface;
    private static AudioPlayInterface mPlayInterface;
    private static RequestPermissionInterface permissionInterface;

    private static MediaRecorder mediaRecorder;
    private static boolean isRecording = false;
    private static String currentAudioPath;

    private static MediaPlayer mediaPlayer;

    private static Handler mainHandler;
    private static Runnable volumeMonitorTask;

    public static void startRecording(Activity context, String fileName, AudioRecordInterface callback) {
        // A recording still running is stopped and reported to its own listener first, so its
        // recorder is released before a new one is made.
        stopRecording();
        // A fresh Handler is created on every start, so posting and removing the volume task
        // always go through the main looper.
        mainHandler = new Handler(Looper.getMainLooper());
        mContext = context;
        mInterface = callback;
        currentAudioPath = fileName;
        // With the permission granted, recording starts without showing the helper activity.
        if (ActivityCompat.checkSelfPermission(context, Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED) {
            setupAndStartRecording();
            return;
        }
        // The helper activity is a separate instance and reaches this callback only through the
        // static field. On denial the listener gets PermissionDenied with zero duration.
        permissionInterface = new RequestPermissionInterface() {
            @Override
            public void onRequestPermissionsResult(boolean granted) {
                if (granted) {
                    setupAndStartRecording();
                } else if (mInterface != null) {
                    mInterface.onRecordingFinished(false, TGSAudioRecordResultCode.PermissionDenied.getCode(), "Microphone permission denied.", 0.0f);
                }
            }
        };
        safedk_Activity_startActivity(context, new Intent(context, AudioRecordRequestPermissionActivity.class));
    }

    private static void setupAndStartRecording() {

        mediaRecorder = new MediaRecorder();
        try {
            mediaRecorder.setAudioSource(MediaRecorder.AudioSource.MIC);
            // The output is an AAC stream in ADTS framing, sampled at 16 kHz and encoded at 32
            // kbit/s.
            mediaRecorder.setOutputFormat(MediaRecorder.OutputFormat.AAC_ADTS);
            mediaRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);
            mediaRecorder.setAudioSamplingRate(16000);
            mediaRecorder.setAudioEncodingBitRate(32000);
            mediaRecorder.setOutputFile(currentAudioPath);
            // MediaRecorder needs all of the setters above to run before prepare, and prepare to
            // run before start.
            mediaRecorder.prepare();
            mediaRecorder.start();
            isRecording = true;

            startVolumeMonitoring();

            Log.d("AudioRecordManager", "Recording started");
        } catch (IOException e) {
            e.printStackTrace();
            // isRecording is still false here, so this call returns without touching the recorder,
            // which is released here instead. The listener learns of the failure only through
            // RecorderInitFailed below.
            stopRecording();
            mediaRecorder.release();
            mediaRecorder = null;
            if (mInterface != null) {
                mInterface.onRecordingFinished(false, TGSAudioRecordResultCode.RecorderInitFailed.getCode(), "Recorder initialization failed: " + e.getMessage(), 0.0f);
            }
        }
    }

    public static void stopRecording() {
        // Calls made while nothing is recording do nothing and send no callback.
        if (isRecording && mediaRecorder != null) {
            try {

                // Monitoring is cancelled first, so the polling task never reads a released
                // recorder.
                stopVolumeMonitoring();

                mediaRecorder.stop();
                mediaRecorder.release();
                mediaRecorder = null;
                isRecording = false;
                // The duration is measured by opening the finished file after the recorder has
                // been released.
                float duration = getAudioDuration(currentAudioPath);
                if (mInterface != null) {
                    mInterface.onRecordingFinished(true, TGSAudioRecordResultCode.Success.getCode(), "Recording completed", duration);
                }
                Log.d("AudioRecordManager", "Recording stopped");
            } catch (RuntimeException e) {
                e.printStackTrace();
                // A recorder whose stop failed is still released, so the microphone is free again.
                if (mediaRecorder != null) {
                    mediaRecorder.release();
                    mediaRecorder = null;
                }
                isRecording = false;
                if (mInterface != null) {
                    mInterface.onRecordingFinished(false, TGSAudioRecordResultCode.RecordFailed.getCode(), "Failed to stop recording: " + e.getMessage(), 0.0f);
                }
            }
        }
    }

    public static void playRecording(String filePath, AudioPlayInterface callback) {
        mPlayInterface = callback;
        // Any earlier player is stopped, and a finished one released, before the field is replaced.
        if (mediaPlayer != null) {
            stopPlaying();
        }
        if (mediaPlayer != null) {
            mediaPlayer.release();
        }
        mediaPlayer = new MediaPlayer();
        try {
            mediaPlayer.setDataSource(filePath);
            mediaPlayer.prepare();
            mediaPlayer.start();
            // Completion notifies whichever callback is stored in mPlayInterface at that moment,
            // which a later playRecording call may have replaced.
            mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                @Override
                public void onCompletion(MediaPlayer mp) {
                    if (mPlayInterface != null) {
                        mPlayInterface.onPlayFinish();
                    }
                }
            });
            Log.d("AudioRecordManager", "Playback started");
        } catch (IOException e) {
            e.printStackTrace();
            Log.e("AudioRecordManager", "Failed to play audio: " + e.getMessage());
            mediaPlayer.release();
            mediaPlayer = null;
        }
    }

    public static void stopPlaying() {
        // Only a player that is playing is stopped and released. A finished one stays in the field
        // until the next playRecording call.
        if (mediaPlayer != null && mediaPlayer.isPlaying()) {
            mediaPlayer.stop();
            mediaPlayer.release();
            mediaPlayer = null;
            Log.d("AudioRecordManager", "Playback stopped");
        }
    }

    public static boolean isRecording() {
        return isRecording;
    }

    private static void startVolumeMonitoring() {
        // With no listener no task is scheduled, so stopVolumeMonitoring later finds nothing to
        // remove.
        if (mInterface == null) return;

        volumeMonitorTask = new Runnable() {
            @Override
            public void run() {
                if (mediaRecorder != null && isRecording) {
                    int maxAmplitude = mediaRecorder.getMaxAmplitude();
                    if (maxAmplitude > 0) {
                        // Normalize the amplitude to the range 0..1
                        float ratio = maxAmplitude / 32767.0f;
                        // For example, an amplitude of 16384 gives 16384 / 32767 ≈ 0.50 and is
                        // reported as "0.50". The clamp caps values above full scale at 1.
                        if (ratio > 1.0f) {
                            ratio = 1.0f;
                        }
                        mInterface.onVolumeChanged(String.format(Locale.US, "%.2f", ratio));
                    } else {
                        mInterface.onVolumeChanged("0.00");
                    }
                    // The task reschedules itself every 100 ms. The chain ends when the recorder
                    // is gone, when isRecording is false, or when removeCallbacks drops the
                    // pending post.
                    mainHandler.postDelayed(this, 100);
                }
            }
        };
        // The first sample runs on a later pass of the main loop, not inside this call.
        mainHandler.post(volumeMonitorTask);
    }

    private static void stopVolumeMonitoring() {
        if (volumeMonitorTask != null) {
            mainHandler.removeCallbacks(volumeMonitorTask);
            volumeMonitorTask = null;
        }
    }

    private static float getAudioDuration(String filePath) {
        // A separate player is used only to read the length. getDuration is in milliseconds, so
        // 2500 becomes 2.5 seconds.
        MediaPlayer nmp = new MediaPlayer();
        float result = 0.0f;
        try {
            nmp.setDataSource(filePath);
            nmp.prepare();
            result = nmp.getDuration() / 1000.0f;
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            nmp.release();
        }
        return result;
    }

    /**
     * Logs a fixed trace message through Logger, then starts the activity, doing nothing when the
     * intent is null.
     */
    public static void safedk_Activity_startActivity(Activity activity, Intent intent) {
        Logger.d("SafeDK-Special|SafeDK: Call> Landroid/app/Activity;->startActivity(Landroid/content/Intent;)V");
        if (intent == null) {
            return;
        }
        activity.startActivity(intent);
    }
}
