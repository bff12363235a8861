/*
 * Stand-in for pocketsphinx-android's SpeechRecognizerSetup as extended for this app: builds a
 * SpeechRecognizerExtend on Debian's pocketsphinx through the SWIG Config and Decoder
 * (libpocketsphinx_jni, built by build/pocketsphinx.sh).
 */
package edu.cmu.pocketsphinx;

import java.io.File;
import java.io.IOException;

public class SpeechRecognizerExtendSetup {

    static {
        System.loadLibrary("pocketsphinx_jni");
    }

    private final Config config;

    private SpeechRecognizerExtendSetup(Config config) { this.config = config; }

    public static SpeechRecognizerExtendSetup defaultSetup() { return new SpeechRecognizerExtendSetup(Decoder.defaultConfig()); }

    /** Reads the "-key value" argfile that DecodeConf writes. */
    public static SpeechRecognizerExtendSetup setupFromFile(File argfile) throws IOException {
        Config config = argfile.canRead() ? Decoder.fileConfig(argfile.getPath()) : null;
        if (config == null) {
            throw new IOException("cannot read decoder config " + argfile);
        }
        return new SpeechRecognizerExtendSetup(config);
    }

    /** Each utterance's audio is written there as %09d.raw. */
    public SpeechRecognizerExtendSetup setRawLogDir(File dir) {
        config.setString("-rawlogdir", dir.getPath());
        return this;
    }

    public SpeechRecognizerExtendSetup setAcousticModel(File dir) {
        config.setString("-hmm", dir.getPath());
        return this;
    }

    public SpeechRecognizerExtendSetup setDictionary(File file) {
        config.setString("-dict", file.getPath());
        return this;
    }

    public SpeechRecognizerExtendSetup setFloat(String key, double value) {
        config.setFloat(key, value);
        return this;
    }

    public SpeechRecognizerExtend getRecognizer() throws IOException {
        try {
            return new SpeechRecognizerExtend(config);
        } catch (RuntimeException e) {
            throw new IOException("cannot create the decoder: " + e.getMessage(), e);
        }
    }
}
