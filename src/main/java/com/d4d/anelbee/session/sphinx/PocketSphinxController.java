/*
 * Owns a SpeechRecognizerExtend and forwards its callbacks to overridable empty methods. The
 * constructor builds the recognizer on an AsyncTask and, if setup succeeds, stops it and calls
 * onInitRecognizer on the main thread. Until then the recognizer field is null, so the search and
 * flag methods must wait for that callback. Setup registers a search for each grammar asset under
 * the name at index 3 of its assets, and raw audio is logged under SPHINX_PATH/inspection_tag. The
 * files there are named from the n_audio_segments count that stopRecognizer advances.
 */
package com.d4d.anelbee.session.sphinx;

import android.os.AsyncTask;
import android.util.Log;

import com.d4d.anelbee.controllers.Assets;
import com.d4d.anelbee.controllers.DataManager;
import com.d4d.anelbee.models.Inspection;
import com.d4d.anelbee.session.InitRecognitionListener;

import edu.cmu.pocketsphinx.Hypothesis;
import edu.cmu.pocketsphinx.SpeechRecognizerExtend;
import edu.cmu.pocketsphinx.SpeechRecognizerExtendSetup;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.Arrays;

/**
 * Utility class for the management of a SpeechRecognizerExtend and a associated
 * InitRecognitionListener.
 * @see edu.cmu.pocketsphinx.SpeechRecognizerExtend SpeechRecognizerExtend
 */
public class PocketSphinxController implements edu.cmu.pocketsphinx.RecognitionListener {

    /**
     * Sphinx native speech recognizer
     */
    private SpeechRecognizerExtend recognizer;

    /**
     * Number of recognized audio file
     */
    protected int n_audio_segments;

    private InitRecognitionListener sListener;

    /**
     * Tag which represent different recording session
     */
    private String inspection_tag;

    /**
     * If setup throws IOException, the task returns it and onInitRecognizer is never called.
     */
    public PocketSphinxController(Inspection i, final InitRecognitionListener s) {
        sListener = s;

        inspection_tag = i.tag;

        new AsyncTask<Void, Void, Exception>() {
            @Override
            protected Exception doInBackground(Void... params) {
                try {
                    setupRecognizer();
                } catch (IOException e) {
                    return e;
                }
                return null;
            }

            @Override
            protected void onPostExecute(Exception result) {
                Log.e("bees", "PocketSphinxController intialization finished ");
                // Only a recognizer that was set up is stopped and reported ready.
                if (result == null) {
                    recognizer.stop();
                    sListener.onInitRecognizer();
                }
            }
        }.execute();
    }

    /**
     * Same as the other constructor but sets up only the keyword searches from the keyword decoder
     * configuration.
     */
    public PocketSphinxController(Inspection i, final InitRecognitionListener s,Boolean isKws) {
        sListener = s;

        inspection_tag = i.tag;

        new AsyncTask<Void, Void, Exception>() {
            @Override
            protected Exception doInBackground(Void... params) {
                try {
                    setupKeywordRecognizer();
                } catch (IOException e) {
                    return e;
                }
                return null;
            }

            @Override
            protected void onPostExecute(Exception result) {
                Log.e("bees", "PocketSphinxController intialization finished ");
                if (result == null) {
                    recognizer.stop();
                    sListener.onInitRecognizer();
                }
            }
        }.execute();
    }
    /**
     * Stops listening modality.
     */
    protected void stopRecognizer() {

        // Counted even when the recognizer is null, so the file number still moves forward.
        n_audio_segments++;
        if (recognizer != null) {
            recognizer.stop();
        }
    }

    /**
     * Stops listening modality without notifying the SpeechRecognizerListener for
     * SPHINX intermediate results.
     */
    protected void cancelRecognizer() {
        if (recognizer != null) {
            recognizer.cancel();
        }
    }

    /**
     * Starts listening modality
     */


    protected void switchSearch(String search) {

        // Dereferences the recognizer directly, so it needs setup to have finished.
        recognizer.startListening(search);
    }

    protected void switchSearch(String search, Integer timeout) {

        // A null timeout throws NullPointerException on unboxing.
        recognizer.startListening(search, timeout.intValue());
    }

    protected void changeGrammar(String name,String grammar){
        recognizer.addGrammarSearchString(name, grammar);

    }

    /**
     * Get the file of the last recognized audio segment
     *
     * @return The last recognized file name (and path)
     */
    protected File getAudioSegment() {

        File f = new File(Assets.SPHINX_PATH, inspection_tag);
        // "%09d" zero-pads to nine characters including a sign: 7 gives "000000007.raw", and the
        // initial -1 gives "-00000001.raw".
        String file_name = String.format("%09d", n_audio_segments).concat(".raw");
        File returnFile = new File(f, file_name);
        Log.e("tag", returnFile + "");

        return returnFile;
    }

    /**
     * Setup the recognizer object from the decoder configuration file
     */
    private void setupRecognizer() throws IOException {
        File hmm_path = new File(Assets.HMM_PATH);
        Log.e("tag", inspection_tag);
        File f = new File(Assets.SPHINX_PATH, inspection_tag);


        try {
            File file = new File(Assets.DECODE_CONFIG);
            // In auto-dialog mode no raw log directory is set, and the tag folder is not created.
            if (DataManager.getInstance().isAutoDialogMode()) {
                recognizer = SpeechRecognizerExtendSetup.setupFromFile(file).getRecognizer();
            } else {
                f.mkdirs();
                recognizer = SpeechRecognizerExtendSetup.setupFromFile(file)
                                                    .setRawLogDir(f)
                                                                      .getRecognizer();
            }
        } catch (IOException e) {
            Log.e("error", e.getMessage());
            throw e;
        }

        recognizer.addListener(this);

        n_audio_segments = -1;

        // Each asset gives its file at index 1 and its search name at index 3; keyword assets
        // become keyword searches, the rest grammar searches.
        for (Assets.GrammarAssets ga : Arrays.asList(Assets.GrammarAssets.values())) {

            String[] ass = ga.getAssets();

            File gram_file = new File(ass[1]);

            String search_name = ass[3];

            if (ga.isKws()) {
                recognizer.addKeywordSearch(search_name,gram_file);
            } else {
                recognizer.addGrammarSearch(search_name,gram_file);
            }
        }
    }

    private void setupRecognizer(float vad_threshold) throws IOException {
        File hmm_path = new File(Assets.HMM_PATH);
        Log.e("tag", inspection_tag);
        File f = new File(Assets.SPHINX_PATH, inspection_tag);
        f.mkdirs();
       
        // Builds from defaults instead of a configuration file: acoustic model, dictionary, raw
        // log folder, and the given "-vad_threshold".
        try {
            recognizer = SpeechRecognizerExtendSetup.defaultSetup()
                                                .setAcousticModel(hmm_path)
                                                .setDictionary(new File(Assets.DICTIONARY))
                                                .setRawLogDir(f)
                                                .setFloat("-vad_threshold",vad_threshold)
                                                .getRecognizer();
        } catch (IOException e) {
            Log.e("error", e.getMessage());
            throw e;
        }

        recognizer.addListener(this);

        n_audio_segments = -1;

        for (Assets.GrammarAssets ga : Arrays.asList(Assets.GrammarAssets.values())) {

            String[] ass = ga.getAssets();

            File gram_file = new File(ass[1]);

            String search_name = ass[3];

            if (ga.isKws()) {
                recognizer.addKeywordSearch(search_name,gram_file);
            } else {
                recognizer.addGrammarSearch(search_name,gram_file);
            }
        }
    }

    private void setupKeywordRecognizer() throws IOException {
        File hmm_path = new File(Assets.HMM_PATH);
        Log.e("tag", inspection_tag);
        File f = new File(Assets.SPHINX_PATH, inspection_tag);

        f.mkdirs();


        try {
            File file = new File(Assets.DECODE_KEYWORD_CONFIG);
            if (DataManager.getInstance().isAutoDialogMode()) {
                recognizer = SpeechRecognizerExtendSetup.setupFromFile(file).getRecognizer();
            } else {
                f.mkdirs();
                recognizer = SpeechRecognizerExtendSetup.setupFromFile(file)
                        .setRawLogDir(f)
                        .getRecognizer();
            }
        } catch (IOException e) {
            Log.e("error", e.getMessage());
            throw e;
        }

        recognizer.addListener(this);

        n_audio_segments = -1;

        // Only keyword assets are registered here.
        for (Assets.GrammarAssets ga : Arrays.asList(Assets.GrammarAssets.values())) {

            String[] ass = ga.getAssets();
            File gram_file = new File(ass[1]);
            String search_name = ass[3];
            if (ga.isKws()) {
                recognizer.addKeywordSearch(search_name,gram_file);
            }
        }
    }

    /**
     * These callbacks do nothing here; BeeRecognizerTask overrides those it needs.
     */
    @Override
    public void onBeginningOfSpeech() {
    }

    @Override
    public void onEndOfSpeech() {
    }


    @Override
    public void onPartialResult(Hypothesis b) {
    }

    @Override
    public void onResult(Hypothesis b) {
    }

    @Override
    public void onError(Exception e) {
    }


    @Override
    public void onTimeout() {
    }

    @Override
    public void onEndFile() {

    }

    /**
     * These delegate directly, so they also need the recognizer to exist.
     */
    public void setMicFlag (boolean b) {
        recognizer.setMicFlag(b);
    }

    public void setRealTimeFlag (boolean b) {
        recognizer.setRealTimeFlag(b);
    }

    public void setAudioStream (FileInputStream f) {
        recognizer.setAudioStream(f);
    }
}
