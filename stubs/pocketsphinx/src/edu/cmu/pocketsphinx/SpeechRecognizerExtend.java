/*
 * Stand-in for pocketsphinx-android's SpeechRecognizer as extended for this app (audio from a
 * stream, real-time pacing). Decodes with Debian's pocketsphinx through the SWIG Decoder on a
 * worker thread; audio comes from the microphone (AudioRecord) or, after setMicFlag(false), from
 * the stream given to setAudioStream. Every RecognitionListener callback is posted to the main
 * looper.
 */
package edu.cmu.pocketsphinx;

import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.os.Handler;
import android.os.Looper;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;

public class SpeechRecognizerExtend {

    private final Decoder decoder;
    private final int sampleRate;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final List<RecognitionListener> listeners = new CopyOnWriteArrayList<>();

    private volatile boolean micFlag = true;
    private volatile boolean realTime = true;
    private volatile InputStream audioStream;

    /** The running (or ended, not yet stopped) utterance; null when idle. */
    private Worker worker;

    SpeechRecognizerExtend(Config config) {
        decoder = new Decoder(config);
        sampleRate = (int) config.getFloat("-samprate");
    }

    public void addListener(RecognitionListener listener) { listeners.add(listener); }
    public void addGrammarSearch(String name, File jsgfFile) { decoder.setJsgfFile(name, jsgfFile.getPath()); }
    public void addGrammarSearchString(String name, String jsgf) { decoder.setJsgfString(name, jsgf); }
    public void addKeywordSearch(String name, File kwsFile) { decoder.setKws(name, kwsFile.getPath()); }

    /** true (default): AudioRecord; false: the stream given to setAudioStream. */
    public void setMicFlag(boolean mic) { micFlag = mic; }
    /** true (default): reads are paced to the sample rate. */
    public void setRealTimeFlag(boolean realTime) { this.realTime = realTime; }
    /** 16-bit little-endian mono PCM at -samprate, read on by each startListening. */
    public void setAudioStream(FileInputStream stream) { audioStream = stream; }

    public boolean startListening(String search) { return startListening(search, -1); }

    /** timeout in ms of audio without speech; not positive: none. False while busy. */
    public synchronized boolean startListening(String search, int timeout) {
        if (worker != null) {
            return false;
        }
        decoder.setSearch(search);
        worker = new Worker(timeout > 0 ? (long) timeout * sampleRate / 1000 : -1);
        worker.start();
        return true;
    }

    /** Ends the utterance and posts one onResult; false (and nothing posted) when idle. */
    public boolean stop() { return halt(true); }

    /** Ends the utterance without a result; false when idle. */
    public boolean cancel() { return halt(false); }

    private synchronized boolean halt(boolean deliver) {
        if (worker == null) {
            return false;
        }
        worker.halted = true;
        worker.interrupt();
        try {
            worker.join();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        Hypothesis last = worker.last;
        worker = null;
        // Callbacks of the ended utterance that are still queued are dropped.
        mainHandler.removeCallbacksAndMessages(null);
        if (deliver) {
            // A keyword spotted in the last frames before endUtt is no longer in decoder.hyp().
            final Hypothesis hyp = decoder.hyp() != null ? decoder.hyp() : last;
            post(l -> l.onResult(hyp));
        }
        return true;
    }

    private void post(final Consumer<RecognitionListener> event) {
        mainHandler.post(() -> {
            for (RecognitionListener l : listeners) {
                event.accept(l);
            }
        });
    }

    /** Reads 16-bit little-endian samples; -1 at the end of the stream. */
    private static int readStream(InputStream in, short[] buf, byte[] bytes) throws IOException {
        int got = 0;
        int r;
        while (got < bytes.length && (r = in.read(bytes, got, bytes.length - got)) > 0) {
            got += r;
        }
        for (int i = 0; i < got / 2; i++) {
            buf[i] = (short) ((bytes[2 * i] & 0xff) | (bytes[2 * i + 1] << 8));
        }
        return got == 0 ? -1 : got / 2;
    }

    private class Worker extends Thread {
        final long timeoutSamples;
        volatile boolean halted;
        volatile Hypothesis last;

        Worker(long timeoutSamples) { this.timeoutSamples = timeoutSamples; }

        @Override
        public void run() {
            boolean mic = micFlag;
            InputStream in = audioStream;
            short[] buf = new short[sampleRate / 10];
            byte[] bytes = new byte[buf.length * 2];
            AudioRecord recorder = null;
            boolean inSpeech = false;
            long total = 0;
            long silent = 0;
            long t0 = System.currentTimeMillis();
            try {
                if (mic) {
                    recorder = new AudioRecord(MediaRecorder.AudioSource.VOICE_RECOGNITION, sampleRate,
                            AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT,
                            Math.max(AudioRecord.getMinBufferSize(sampleRate, AudioFormat.CHANNEL_IN_MONO,
                                    AudioFormat.ENCODING_PCM_16BIT), bytes.length * 4));
                    if (recorder.getState() != AudioRecord.STATE_INITIALIZED) {
                        throw new IOException("microphone not available");
                    }
                    recorder.startRecording();
                }
                decoder.startUtt();
                while (!halted) {
                    int n = mic ? recorder.read(buf, 0, buf.length) : readStream(in, buf, bytes);
                    if (n < 0 && !mic) {
                        post(RecognitionListener::onEndFile);
                        break;
                    } else if (n < 0) {
                        throw new IOException("AudioRecord.read returned " + n);
                    } else if (n == 0) {
                        Thread.sleep(10);
                        continue;
                    }
                    decoder.processRaw(buf, n, false, false);
                    if (decoder.getInSpeech() != inSpeech) {
                        inSpeech = !inSpeech;
                        post(inSpeech ? RecognitionListener::onBeginningOfSpeech
                                : RecognitionListener::onEndOfSpeech);
                    }
                    final Hypothesis hyp = decoder.hyp();
                    last = hyp != null ? hyp : last;
                    post(l -> l.onPartialResult(hyp));
                    total += n;
                    silent = inSpeech ? 0 : silent + n;
                    if (timeoutSamples > 0 && silent >= timeoutSamples) {
                        post(RecognitionListener::onTimeout);
                        break;
                    }
                    long wait = t0 + total * 1000 / sampleRate - System.currentTimeMillis();
                    if (realTime && wait > 0) {
                        Thread.sleep(wait);
                    }
                }
            } catch (InterruptedException e) {
                // halted by stop() or cancel()
            } catch (Exception e) {
                post(l -> l.onError(e));
            } finally {
                try {
                    decoder.endUtt();
                } catch (RuntimeException e) {
                    // no utterance was started
                }
                if (recorder != null) {
                    recorder.release();
                }
            }
        }
    }
}
