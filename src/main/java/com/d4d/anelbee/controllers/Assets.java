package com.d4d.anelbee.controllers;

import android.content.Context;
import android.content.res.AssetManager;

import com.d4d.anelbee.misc.MyLogger;
import com.d4d.anelbee.misc.Utils;
import com.d4d.anelbee.models.Parameter;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/**
 * Where the app keeps its files under DATA_PATH, and the speech data of the voice inspection:
 * initAssets lays the app's "speech" assets (grammars, keyword lists, decoder settings, clips and
 * the acoustic model) under DATA_PATH and loads the grammar JSON.
 */
public class Assets {

    private static final String SPEECH_ASSETS = "speech";

    // Always ends with "/"
    public static String DATA_PATH;
    public static String RECORDINGS_PATH;
    public static String SPHINX_PATH;
    public static String SPEECH_PATH;
    public static String HMM_PATH;
    public static String DICTIONARY;
    public static String GRAMMAR_JSON;
    public static String DECODE_CONFIG_JSON;
    public static String DECODE_KEYWORD_CONFIG_JSON;
    public static String DECODE_CONFIG;
    public static String DECODE_KEYWORD_CONFIG;
    public static String TEST_JSON_PATH;
    public static String TEST_AUDIO_PATH;
    // Folders of clips named by number, without a trailing "/"
    public static String FEEDBACK_PATH;
    public static String SUGGESTION_PATH;
    public static String CLIP_INTRO;
    public static String CLIP_INTRO_TEST;
    public static String CLIP_BETWEEN;
    public static String CLIP_BETWEEN2;
    public static String CLIP_HIVE;
    public static String CLIP_NEXT;
    public static String CLIP_PAUSED;

    /**
     * Searches of the recognizer: getAssets() gives {name, file, kind, search name}.
     * A timeout of -1 listens until stopped.
     */
    public enum GrammarAssets {
        NEXT_HIVE("next_hive.kws", true, 20000),
        RECOGNITION_ERROR("recognition_error.kws", true, -1),
        INSPECTION_RESUME("inspection_resume.kws", true, 20000),
        INSPECTION_PAUSE("inspection_pause.kws", true, -1),
        EXTRA_OPTIONS("extra_options.kws", true, 20000),
        END_COMMENT("end_comment.kws", true, 20000),
        NUMBERS("numbers.gram", false, 8000),
        SMALL_NUMBERS("small_numbers.gram", false, 8000),
        SMALL_NUMBERS_20("small_numbers_20.gram", false, 8000),
        COLOR("color.gram", false, 8000);

        private final String file;
        private final boolean kws;
        private final Integer timeout;

        GrammarAssets(String file, boolean kws, int timeout) {
            this.file = file;
            this.kws = kws;
            this.timeout = timeout;
        }

        public String[] getAssets() {
            return new String[]{name(), SPEECH_PATH + "grammars/" + file, kws ? "kws" : "jsgf", name().toLowerCase()};
        }

        public boolean isKws() {
            return kws;
        }

        public Integer getTimeout() {
            return timeout;
        }
    }

    /**
     * Sets the paths, creates the folders, copies the speech data out of the app's assets and
     * loads the grammars. False when the speech data can't be laid out or read.
     */
    public boolean initAssets(Context context) {
        if (DATA_PATH == null)
            DATA_PATH = Utils.getAppDir(context);
        RECORDINGS_PATH = DATA_PATH + "recordings/";
        SPHINX_PATH = DATA_PATH + "sphinx/";
        SPEECH_PATH = DATA_PATH + SPEECH_ASSETS + "/";
        HMM_PATH = SPEECH_PATH + "en-us";
        DICTIONARY = SPEECH_PATH + "cmudict-en-us.dict";
        GRAMMAR_JSON = SPEECH_PATH + "grammar.json";
        DECODE_CONFIG_JSON = SPEECH_PATH + "decode_config.json";
        DECODE_KEYWORD_CONFIG_JSON = SPEECH_PATH + "decode_keyword_config.json";
        DECODE_CONFIG = SPEECH_PATH + "decode.conf";
        DECODE_KEYWORD_CONFIG = SPEECH_PATH + "decode_keyword.conf";
        TEST_JSON_PATH = DATA_PATH + "e2e/";
        TEST_AUDIO_PATH = TEST_JSON_PATH + "audio/";
        FEEDBACK_PATH = SPEECH_PATH + "feedback";
        SUGGESTION_PATH = SPEECH_PATH + "suggestions";
        CLIP_INTRO = SPEECH_PATH + "clips/intro.ogg";
        CLIP_INTRO_TEST = SPEECH_PATH + "clips/intro_test.ogg";
        CLIP_BETWEEN = SPEECH_PATH + "clips/between.ogg";
        CLIP_BETWEEN2 = SPEECH_PATH + "clips/between2.ogg";
        CLIP_HIVE = SPEECH_PATH + "clips/hive.ogg";
        CLIP_NEXT = SPEECH_PATH + "clips/next.ogg";
        CLIP_PAUSED = SPEECH_PATH + "clips/paused.ogg";

        new File(RECORDINGS_PATH).mkdirs();
        new File(SPHINX_PATH).mkdirs();
        new File(TEST_AUDIO_PATH).mkdirs();
        try {
            copyAssets(context.getAssets(), SPEECH_ASSETS, new File(SPEECH_PATH));
            String json = new String(Files.readAllBytes(new File(GRAMMAR_JSON).toPath()), StandardCharsets.UTF_8);
            return Grammar.getInstance().initGrammars(json);
        } catch (IOException e) {
            MyLogger.Instance().error("Assets -> speech data missing", e);
            return false;
        }
    }

    /**
     * Writes the decoder argument file confPath from the JSON settings file jsonPath.
     */
    public void initDecodeConf(String jsonPath, String confPath) {
        try {
            String json = new String(Files.readAllBytes(new File(jsonPath).toPath()), StandardCharsets.UTF_8);
            DecodeConf.initDecodeConf(json, new File(confPath));
        } catch (IOException e) {
            MyLogger.Instance().error("Assets -> initDecodeConf " + jsonPath, e);
        }
    }

    /**
     * The question clip of a parameter, null for a parameter that is never asked.
     */
    public String getClipForParam(Parameter.ParameterType type) {
        switch (type) {
            case PopulationFrames:
                return SPEECH_PATH + "clips/population.ogg";
            case Brood:
                return SPEECH_PATH + "clips/brood.ogg";
            case QueenAge:
                return SPEECH_PATH + "clips/queen_color.ogg";
            case Comment:
                return SPEECH_PATH + "clips/comment.ogg";
            default:
                return null;
        }
    }

    /**
     * Copies an asset folder, leaving files that are already there.
     */
    private static void copyAssets(AssetManager am, String path, File to) throws IOException {
        String[] children = am.list(path);
        if (children == null || children.length == 0) {
            if (to.exists())
                return;
            to.getParentFile().mkdirs();
            try (InputStream in = am.open(path); OutputStream out = new FileOutputStream(to)) {
                byte[] buffer = new byte[65536];
                for (int n; (n = in.read(buffer)) > 0; )
                    out.write(buffer, 0, n);
            }
            return;
        }
        to.mkdirs();
        for (String child : children)
            copyAssets(am, path + "/" + child, new File(to, child));
    }
}
