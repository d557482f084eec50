package io.edo.ui.utils;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.speech.RecognitionListener;
import android.speech.RecognizerIntent;
import android.speech.SpeechRecognizer;
import android.view.View;

import androidx.annotation.Nullable;

import com.karumi.dexter.Dexter;
import com.karumi.dexter.PermissionToken;
import com.karumi.dexter.listener.PermissionDeniedResponse;
import com.karumi.dexter.listener.PermissionGrantedResponse;
import com.karumi.dexter.listener.PermissionRequest;
import com.karumi.dexter.listener.single.PermissionListener;

import java.util.ArrayList;
import java.util.Locale;

/**
 * Dictation through the platform speech recognizer. A tap on the anchored button starts listening
 * (asking for the microphone permission first), a second tap stops. Recognized text arrives
 * through the listener: partial text while speaking, then the final text.
 */
public class SpeechToText {

    /**
     * Sound level range reported by the recognizer, in dB, mapped onto 0..100.
     */
    private static final float MIN_DB = -2f;
    private static final float MAX_DB = 10f;

    private final Activity mActivity;
    private SpeechRecognizer mRecognizer;
    private SpeechToTextListener mListener;
    private boolean isListening = false;

    public SpeechToText(Activity activity) {
        mActivity = activity;
    }

    /**
     * Makes the button start and stop listening. With hideIfNotAvailable the button is hidden on
     * devices without a speech recognizer; otherwise it stays and a tap does nothing there.
     */
    public void anchorButton(View button, boolean hideIfNotAvailable) {
        if (button == null) {
            return;
        }

        if (hideIfNotAvailable && !isAvailable()) {
            button.setVisibility(View.GONE);
            return;
        }

        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (isListening) {
                    stopListening();
                } else {
                    checkPermissionAndStart();
                }
            }
        });
    }

    public void setSpeechToTextListener(SpeechToTextListener listener) {
        mListener = listener;
    }

    /**
     * Stops listening and releases the recognizer; the next tap creates a new one.
     */
    public void onPause() {
        if (isListening) {
            stopListening();
        }
        if (mRecognizer != null) {
            mRecognizer.destroy();
            mRecognizer = null;
        }
    }

    private boolean isAvailable() {
        return SpeechRecognizer.isRecognitionAvailable(mActivity);
    }

    private void checkPermissionAndStart() {
        if (!isAvailable()) {
            return;
        }

        Dexter.withActivity(mActivity)
                .withPermission(Manifest.permission.RECORD_AUDIO)
                .withListener(new PermissionListener() {
                    @Override
                    public void onPermissionGranted(PermissionGrantedResponse response) {
                        startListening();
                    }

                    @Override
                    public void onPermissionDenied(PermissionDeniedResponse response) {
                    }

                    @Override
                    public void onPermissionRationaleShouldBeShown(PermissionRequest permission, PermissionToken token) {
                        token.continuePermissionRequest();
                    }
                }).check();
    }

    void startListening() {
        if (mActivity.isFinishing()) {
            return;
        }

        if (mRecognizer == null) {
            mRecognizer = SpeechRecognizer.createSpeechRecognizer(mActivity);
            mRecognizer.setRecognitionListener(new Listener());
        }

        Intent intent = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
        intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM);
        intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE, Locale.getDefault().toString());
        intent.putExtra(RecognizerIntent.EXTRA_PARTIAL_RESULTS, true);
        intent.putExtra(RecognizerIntent.EXTRA_CALLING_PACKAGE, mActivity.getPackageName());

        isListening = true;
        if (mListener != null) {
            mListener.onStartListening();
        }
        mRecognizer.startListening(intent);
    }

    void stopListening() {
        if (mRecognizer != null) {
            mRecognizer.stopListening();
        }
        onListeningEnded();
    }

    /**
     * Reports the end once, however many recognizer callbacks lead to it.
     */
    private void onListeningEnded() {
        if (!isListening) {
            return;
        }
        isListening = false;
        if (mListener != null) {
            mListener.onStopListening();
        }
    }

    /**
     * The first (most likely) result, or null when there is none.
     */
    @Nullable
    static String getFirstResult(Bundle results) {
        if (results == null) {
            return null;
        }
        ArrayList<String> texts = results.getStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION);
        if (texts == null || texts.isEmpty()) {
            return null;
        }
        return texts.get(0);
    }

    /**
     * For example -2 dB gives 0, 4 dB gives 50 and 10 dB or more gives 100.
     */
    static int toLevel(float rmsdB) {
        float level = (rmsdB - MIN_DB) / (MAX_DB - MIN_DB) * 100f;
        return (int) Math.max(0f, Math.min(100f, level));
    }

    private class Listener implements RecognitionListener {

        @Override
        public void onReadyForSpeech(Bundle params) {
            if (mListener != null) {
                mListener.onDBLevelChanged(true, 0);
            }
        }

        @Override
        public void onBeginningOfSpeech() {
        }

        @Override
        public void onRmsChanged(float rmsdB) {
            if (mListener != null && isListening) {
                mListener.onDBLevelChanged(false, toLevel(rmsdB));
            }
        }

        @Override
        public void onBufferReceived(byte[] buffer) {
        }

        @Override
        public void onEndOfSpeech() {
            if (mListener != null) {
                mListener.onDBLevelChanged(true, 0);
            }
        }

        @Override
        public void onError(int error) {
            onListeningEnded();
        }

        @Override
        public void onResults(Bundle results) {
            String text = getFirstResult(results);
            if (text != null && mListener != null) {
                // The final text replaces the last partial one.
                mListener.onPartialTextChanged(text);
                mListener.onTextChanged(text);
            }
            onListeningEnded();
        }

        @Override
        public void onPartialResults(Bundle partialResults) {
            String text = getFirstResult(partialResults);
            if (text != null && mListener != null) {
                mListener.onPartialTextChanged(text);
            }
        }

        @Override
        public void onEvent(int eventType, Bundle params) {
        }
    }

    public interface SpeechToTextListener {
        void onStartListening();

        void onStopListening();

        /**
         * The text recognized so far in this session.
         */
        void onPartialTextChanged(String newText);

        /**
         * The final text of the session.
         */
        void onTextChanged(String newText);

        /**
         * db is the sound level on a 0..100 scale; isIndeterminate when no level is known, such
         * as before and after speech.
         */
        void onDBLevelChanged(boolean isIndeterminate, int db);
    }
}
