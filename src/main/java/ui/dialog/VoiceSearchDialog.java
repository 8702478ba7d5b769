/*
 * Shows a dialog that runs Android speech recognition and passes the recognised text to a
 * ResultListener. onCreate builds the recognizer intent from the language, result count and
 * partial-results flag. onResume starts a fresh SpeechRecognizer and onPause destroys it.
 * Recognizer callbacks drive the status text, microphone icon and level meter through updateState.
 * The last error code is kept, so after an error listening restarts only when the user taps the
 * microphone; final results dismiss the dialog before they are delivered.
 */
package ui.dialog;

import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.speech.RecognitionListener;
import android.speech.RecognizerIntent;
import android.speech.SpeechRecognizer;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import com.mayer.esale2.R;

import java.util.ArrayList;
import java.util.Locale;

public final class VoiceSearchDialog extends BaseDialogFragment implements View.OnClickListener, RecognitionListener {

    /**
     * Built once in onCreate and used for every startListening; setPartialResults changes it for
     * the next start.
     */
    private Intent recognizerIntent;
    private SpeechRecognizer recognizer;

    private ImageView micIcon;
    private ImageView levelIcon;
    private TextView statusView;
    private TextView hintView;

    /**
     * True from readiness or the start of speech until the end, an error or a pause. It gates the
     * level meter and keeps onBeginningOfSpeech from resetting the state again.
     */
    private boolean partialResults;
    private boolean listening;
    /**
     * Last SpeechRecognizer error code, or 0 when there is none; saved across recreation.
     */
    private int lastError;

    private ResultListener resultListener;

    /**
     * Result count requested in the intent; restored from saved state, default 1.
     */
    private int maxResults = 1;

    private String language;
    /**
     * Shows one of five states: 0 starting, 1 listening, 2 paused, 3 speech ended, 4 error message
     * for lastError with a retry hint. Only state 1 activates the microphone, and onClick reads
     * that to decide between stopping and starting. Every state resets the level meter to 0.
     */
    private void updateState(int state) {
        switch (state) {
            case 0:
                statusView.setText(R.string.voice_init);
                hintView.setText(null);
                levelIcon.setImageLevel(0);
                micIcon.setActivated(false);
                break;
            case 1:
                statusView.setText(R.string.voice_speech_start);
                hintView.setText(null);
                levelIcon.setImageLevel(0);
                micIcon.setActivated(true);
                break;
            case 2:
                statusView.setText(R.string.voice_speech_pause);
                hintView.setText(null);
                levelIcon.setImageLevel(0);
                micIcon.setActivated(false);
                break;
            case 3:
                statusView.setText(R.string.voice_speech_end);
                hintView.setText(null);
                levelIcon.setImageLevel(0);
                micIcon.setActivated(false);
                break;
            case 4:
                statusView.setText(errorMessage(lastError));
                hintView.setText(R.string.voice_retry);
                levelIcon.setImageLevel(0);
                micIcon.setActivated(false);
                break;
        }
    }

    /**
     * Default locale as a string such as en_US, falling back to Locale.US if there is none; used
     * when no language was saved.
     */
    private String currentLanguage() {
        Locale loc = Locale.getDefault();
        if (loc == null) {
            loc = Locale.US;
        }
        return loc.toString();
    }

    /**
     * Starting always replaces any existing recognizer with a new one and clears lastError.
     * Stopping only asks the current recognizer to stop and keeps it, so results for speech
     * already heard can still arrive.
     */
    private void setListening(boolean listening) {
        if (listening) {
            if (recognizer != null) {
                recognizer.setRecognitionListener(null);
                recognizer.destroy();
                recognizer = null;
            }
            lastError = 0;
            recognizer = SpeechRecognizer.createSpeechRecognizer(getContext());
            recognizer.setRecognitionListener(this);
            recognizer.startListening(recognizerIntent);
        } else {
            if (recognizer != null) {
                recognizer.stopListening();
            }
        }
    }

    public VoiceSearchDialog() {
    }

    /**
     * Drops the listener and intent so nothing is delivered to, or started for, a host that has
     * gone.
     */
    public void onDetach() {
        super.onDetach();
        resultListener = null;
        recognizerIntent = null;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();

        if (micIcon != null) {
            micIcon.setOnClickListener(null);
            micIcon = null;
        }

        statusView = null;
        hintView = null;
        levelIcon = null;
    }

    /**
     * The recognizer is destroyed, not just stopped, on pause; an exception from destroy is
     * printed and the reference is cleared either way. Without an error the paused state is shown;
     * after an error, the error message stays.
     */
    public void onPause() {
        super.onPause();
        listening = false;
        if (recognizer != null) {
            try {
                recognizer.setRecognitionListener(null);
                recognizer.destroy();
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                recognizer = null;
            }
        }
        if (lastError == 0) {
            updateState(2);
        }
    }

    /**
     * Listening restarts automatically only when no error is recorded; after an error the user
     * must tap the microphone.
     */
    public void onResume() {
        super.onResume();
        if (lastError == 0) {
            setListening(true);
        }
    }

    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.dialog_voice_search, container, false);

        statusView = (TextView) view.findViewById(R.id.text1);
        hintView = (TextView) view.findViewById(R.id.text2);
        micIcon = (ImageView) view.findViewById(R.id.icon1);
        levelIcon = (ImageView) view.findViewById(R.id.icon2);

        // After recreation, a saved error is shown again instead of the default layout text.
        if (lastError != 0) {
            updateState(4);
        }

        return view;
    }

    /**
     * Saved values are restored before the intent is built, so the rebuilt intent matches them;
     * the language, once chosen, stays the same across recreation. The intent asks for free-form
     * recognition and names this package as the caller.
     */
    public void onCreate(Bundle savedInstanceState) {
        if (savedInstanceState != null) {
            language = savedInstanceState.getString("esale:language");
            maxResults = savedInstanceState.getInt("esale:maxResults", 1);
            partialResults = savedInstanceState.getBoolean("esale:partialResults");
            lastError = savedInstanceState.getInt("esale:lastError");
        }
        if (language == null)
            language = currentLanguage();

        super.onCreate(savedInstanceState);
        recognizerIntent = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
        recognizerIntent.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM)
                .putExtra(RecognizerIntent.EXTRA_LANGUAGE, language)
                .putExtra(RecognizerIntent.EXTRA_CALLING_PACKAGE, getContext().getPackageName())
                .putExtra(RecognizerIntent.EXTRA_MAX_RESULTS, maxResults)
                .putExtra(RecognizerIntent.EXTRA_PARTIAL_RESULTS, partialResults);
    }

    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString("esale:language", language);
        outState.putInt("esale:maxResults", maxResults);
        outState.putBoolean("esale:partialResults", partialResults);
        outState.putInt("esale:lastError", lastError);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        micIcon.setOnClickListener(this);
    }

    /**
     * Flags the window as not needing the input method, so opening the dialog does not bring up
     * the soft keyboard.
     */
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog d = super.onCreateDialog(savedInstanceState);
        Window w = d.getWindow();
        if (w != null) {
            w.addFlags(WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM);
        }
        return d;
    }

    /**
     * onReadyForSpeech has usually set listening already, in which case the state is left as it
     * is.
     */
    public void onBeginningOfSpeech() {
        if (!listening) {
            updateState(1);
            listening = true;
        }
    }

    public void onBufferReceived(byte[] buffer) {
    }

    /**
     * A tap while the microphone is activated (state 1) stops listening; otherwise it starts a
     * fresh recognizer, which is also how a retry after an error happens.
     */
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.icon1:
                setListening(!micIcon.isActivated());
                break;
        }
    }

    public void onEndOfSpeech() {
        listening = false;
        updateState(3);
    }

    /**
     * Keeping the code makes onResume skip the automatic restart and lets the message survive
     * recreation.
     */
    public void onError(int error) {
        listening = false;
        lastError = error;
        updateState(4);
    }

    public void onEvent(int eventType, Bundle params) {
    }

    /**
     * Non-empty partial lists are passed on with the last argument true; confidence is null when
     * the bundle has no scores.
     */
    public void onPartialResults(Bundle partialResults) {
        if (this.resultListener == null)
            return;
        ArrayList<String> results = partialResults.getStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION);
        if (results != null && !results.isEmpty()) {
            float[] confidence = partialResults.getFloatArray(SpeechRecognizer.CONFIDENCE_SCORES);
            this.resultListener.onRecognitionResults(results, confidence, true);
        }
    }

    public void onReadyForSpeech(Bundle params) {
        updateState(1);
        listening = true;
    }

    /**
     * The dialog closes before the final list is delivered with the last argument false; with no
     * listener, the results are dropped.
     */
    public void onResults(Bundle results) {
        listening = false;
        dismiss();
        if (this.resultListener == null)
            return;
        ArrayList<String> strList = results.getStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION);
        float[] confidence = results.getFloatArray(SpeechRecognizer.CONFIDENCE_SCORES);
        this.resultListener.onRecognitionResults(strList, confidence, false);
    }

    /**
     * Example: rmsdB 4 becomes 6.12, then 6.12 / 12.12 ≈ 0.505, giving level 1514 + 7000 = 8514.
     * Any value at or below -2.12 gives 7000, and any value at or above 10 gives 10000.
     */
    public void onRmsChanged(float rmsdB) {
        if (!listening) return;
        // Map the RMS level onto the upper part of the level drawable's range
        rmsdB = Math.max(rmsdB - -2.12f, 0.0f);
        rmsdB = Math.min(rmsdB / (10.0f - -2.12f), 1.0f);
        int clipIndex = (int) (rmsdB * 3000.0f) + 7000;
        levelIcon.setImageLevel(clipIndex);
    }

    /**
     * The flag is stored even before the intent exists, and onCreate then uses it; an existing
     * intent is updated for the next start.
     */
    public void setPartialResults(boolean showPartialResults) {
        if (this.partialResults == showPartialResults) return;
        this.partialResults = showPartialResults;
        if (recognizerIntent != null) {
            recognizerIntent.putExtra(RecognizerIntent.EXTRA_PARTIAL_RESULTS, this.partialResults);
        }
    }

    public void setResultListener(ResultListener resultListener) {
        this.resultListener = resultListener;
    }

    /**
     * Maps a SpeechRecognizer error code to a string resource id; any unlisted code gets the
     * generic message.
     */
    private int errorMessage(int error) {
        switch (error) {
            case SpeechRecognizer.ERROR_AUDIO:
                return R.string.voice_error_audio;
            case SpeechRecognizer.ERROR_CLIENT:
                return R.string.voice_error_client;
            case SpeechRecognizer.ERROR_INSUFFICIENT_PERMISSIONS:
                return R.string.voice_error_insufficient_permissions;
            case SpeechRecognizer.ERROR_NETWORK:
                return R.string.voice_error_network;
            case SpeechRecognizer.ERROR_NETWORK_TIMEOUT:
                return R.string.voice_error_network_timeout;
            case SpeechRecognizer.ERROR_NO_MATCH:
                return R.string.voice_error_no_match;
            case SpeechRecognizer.ERROR_RECOGNIZER_BUSY:
                return R.string.voice_error_recognizer_busy;
            case SpeechRecognizer.ERROR_SERVER:
                return R.string.voice_error_server;
            case SpeechRecognizer.ERROR_SPEECH_TIMEOUT:
                return R.string.voice_error_speech_timeout;
            default:
                return R.string.voice_error_other;
        }
    }

    /**
     * Receives recognised phrases with their confidence scores; the last argument is true for
     * partial results and false for final ones.
     */
    public interface ResultListener {

        void onRecognitionResults(ArrayList<String> data, float[] confidence, boolean ready);
    }
}
