/*
 * Drives the app under Robolectric from sign-in or a directly built SessionScreen into a
 * SessionService, and checks what the service logs under the Crashlytics tag and writes to
 * inspections.log.txt. Each new AudioRecord is fed the next phrase of a per-test script, spoken by
 * the flite command-line tool. The list heard records, in order, the phrase each listening
 * received, and its size picks the next phrase. microphone must be set up before the service
 * starts, because that is when listening begins. talk then advances the fake clock while the
 * recognizers run on real threads.
 */
package com.d4d.anelbee.session;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import androidx.appcompat.app.AlertDialog;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import android.content.Intent;
import android.media.AudioRecord;
import android.widget.ListView;
import android.widget.TextView;

import com.d4d.anelbee.R;
import com.d4d.anelbee.controllers.Assets;
import com.d4d.anelbee.controllers.DataManager;
import com.d4d.anelbee.screen.config.ApiaryConfigScreen;
import com.d4d.anelbee.screen.config.DevelopmentFrag;
import com.d4d.anelbee.screen.config.TabsConfigScreen;
import com.d4d.anelbee.screen.session.SessionScreen;
import com.d4d.anelbee.testing.AppHost;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPowerManager;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;
import java.util.stream.Collectors;

import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;

/**
 * Voice-guided inspection: TabsConfigScreen -> SessionScreen -> SessionService ->
 * SessionController on the pocketsphinx stand-in. The microphone is played by flite: each
 * listening (AudioRecord) of either recognizer gets the next spoken phrase of a script, then
 * silence; "" is silence only.
 */
@RunWith(RobolectricTestRunner.class)
public class VoiceInspectionTest {

    /**
     * Before each test the rule starts the backend from its seed, grants RECORD_AUDIO and sets a
     * battery level of 45 of 100. It also clears Assets.DATA_PATH and the static self-typed fields
     * of DataManager, NetworkManager, TtsManager and Grammar, so no state leaks between tests.
     */
    @Rule
    public AppHost host = new AppHost();

    /**
     * Static and guarded by the synchronized speak, so each distinct phrase is synthesized at most
     * once per JVM, across all tests.
     */
    private static final Map<String, short[]> spoken = new HashMap<>();
    /**
     * Written from the recognizer threads through the AudioRecord source provider; its size is
     * both the count of listenings started and the script index of the next one.
     */
    private final List<String> heard = new ArrayList<>();

    @Before
    public void clips() {
        // Every MediaPlayer source reports a 500 ms duration with no preparation delay, so each
        // clip ends 500 ms later on the fake clock.
        ShadowMediaPlayer.setMediaInfoProvider(ds -> new ShadowMediaPlayer.MediaInfo(500, 0));
    }

    /**
     * The full path runs from login through apiary and parameter choice to a service that ends
     * itself after two practice hives and two inspected hives.
     */
    @Test
    public void spokenSessionLogsTwoHives() throws Exception {
        // The script advances once per listening, not per word. Each "" is a listening that hears
        // only silence, so the count is 5 + 5 + 9 + 9 + 1 = 29, as asserted below.
        microphone(
                // practice round (testing mode): two hives, the oracle suggests, the answer is logged
                "next hive", "three", "five", "seven", "yellow",
                "next hive", "four", "two", "six", "white",
                // the inspection: after each answer the feedback listens for "wrong" or "repeat"
                "next hive", "twelve", "", "six", "", "eight", "", "blue", "",
                "next hive", "fourteen", "", "two", "", "nine", "", "green", "",
                "end inspection");
        Intent apiaries = AppHost.signIn("maria", "honey123");
        ApiaryConfigScreen apiaryScreen = Robolectric.buildActivity(ApiaryConfigScreen.class, apiaries).setup().get();
        AppHost.waitFor(() -> ((ListView) apiaryScreen.findViewById(R.id.apiary_config_screen_listview)).getCount() == 2);
        ListView list = apiaryScreen.findViewById(R.id.apiary_config_screen_listview);
        list.performItemClick(list.getChildAt(0), 0, 0);   // selects apiary 1, opens NavigationScreen
        // The NavigationScreen intent is only taken off the queue and is never built; the test
        // goes straight on to TabsConfigScreen.
        shadowOf(apiaryScreen).getNextStartedActivity();

        TabsConfigScreen tabs = Robolectric.buildActivity(TabsConfigScreen.class,
                new Intent(host.app, TabsConfigScreen.class)).setup().get();
        // get() throws NoSuchElementException if the tabs hold no DevelopmentFrag, which fails the
        // test early.
        DevelopmentFrag dev = (DevelopmentFrag) tabs.getSupportFragmentManager().getFragments().stream()
                .filter(f -> f instanceof DevelopmentFrag).findFirst().get();
        ListView params = dev.getView().findViewById(R.id.config_frag_listView);
        for (int position = 0; position < 3; position++)   // population, brood, queen
            params.performItemClick(params.getChildAt(position), position, position);
        // Start does not launch the session directly; it first shows the no-headset dialog, and
        // only its positive button lets the flow continue.
        tabs.findViewById(R.id.tabs_config_screen_start_button).performClick();
        AlertDialog noHeadset = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(tabs.getString(R.string.no_headset_found),
                ((TextView) noHeadset.findViewById(android.R.id.message)).getText().toString());
        noHeadset.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Runs the work posted by the button, so SessionScreen's start intent is queued before it
        // is read.
        ShadowLooper.idleMainLooper();

        Intent sessionIntent = shadowOf(tabs).getNextStartedActivity();
        // Clicking rows 0, 1 and 2 yields the parameter ids 1, 2 and 3, in click order.
        assertEquals(Arrays.asList(1, 2, 3), sessionIntent.getIntegerArrayListExtra("params"));
        SessionScreen screen = Robolectric.buildActivity(SessionScreen.class, sessionIntent).setup().get();
        // Robolectric does not run started services by itself, so the service is built from the
        // intent SessionScreen queued and given onCreate and onStartCommand (flags 0, startId 1).
        ServiceController<SessionService> service = Robolectric.buildService(SessionService.class,
                shadowOf(screen).getNextStartedService()).create().startCommand(0, 1);

        // The 150 s wall-clock cap covers 29 real-time recognitions. destroy then runs onDestroy,
        // after which the screen must finish.
        talk(() -> shadowOf(service.get()).isStoppedBySelf(), 150);
        service.destroy();
        talk(screen::isFinishing, 5);

        assertEquals(29, heard.size());    // each phrase went to the listening it was meant for
        System.out.println("spoken " + heard + "\nresults " + results());
        // -6 "next hive", -4 nothing said during the feedback, -3 "end inspection"
        assertEquals("[-6, 3, 5, 7, 5, -6, 4, 2, 6, 2, -6, 12, -4, 6, -4, 8, -4, 1, -4, -6, 14, -4, 2, -4, 9, -4, 4, -4, -3]",
                values());
        // The log file is a JSON array with one entry per hive, each holding a beehive_inspection
        // object of value/error pairs.
        JSONArray log = new JSONArray(new String(Files.readAllBytes(
                new File(Assets.DATA_PATH, "inspections.log.txt").toPath())));
        assertEquals(4, log.length());   // two practice hives, then the two inspected ones
        // each spoken colour is logged as the code Hive.getQueenColor shows as that colour
        assertHive(log.getJSONObject(0), "3", 5, 7, 3);     // yellow
        assertHive(log.getJSONObject(1), "4", 2, 6, 2);     // white
        assertHive(log.getJSONObject(2), "12", 6, 8, 1);    // blue
        assertHive(log.getJSONObject(3), "14", 2, 9, 0);    // green
    }

    /**
     * Here the process is already past its practice round, so setTestingMode(false) makes the
     * first "next hive" start a real inspection.
     */
    @Test
    public void unheardWrongAndRepeatedAnswersThenStop() throws Exception {
        // A second session of the process: the practice round is over.
        DataManager.getInstance().setTestingMode(false);
        // Nine listenings in all. The test waits until the ninth has started, so Stop is pressed
        // while the service waits for the next hive.
        microphone("next hive",
                "",             // hive number unheard: timeout, the question is asked again
                "four", "wrong",    // "wrong" during the feedback: the hive number is marked wrong
                "five", "repeat",   // "repeat": the population question again
                "six", "",
                "");            // listening for the next hive when Stop is pressed
        SessionScreen screen = sessionScreen();
        ServiceController<SessionService> service = Robolectric.buildService(SessionService.class,
                shadowOf(screen).getNextStartedService()).create().startCommand(0, 1);

        // Ends the wait once the ninth AudioRecord has taken its phrase.
        talk(() -> heard.size() == 9, 60);
        screen.findViewById(R.id.session_screen_stop_button).performClick();
        assertEquals(SessionService.class.getName(),
                shadowOf(screen).getNextStoppedService().getComponent().getClassName());
        service.destroy();
        talk(screen::isFinishing, 5);
        assertFalse(shadowOf(service.get()).isStoppedBySelf());

        System.out.println("spoken " + heard + "\nresults " + results());
        // -4: nothing heard; -5 "wrong", -13 "repeat"
        assertEquals("[-6, -4, 4, -5, 5, -13, 6, -4]", values());
        JSONArray log = new JSONArray(new String(Files.readAllBytes(
                new File(Assets.DATA_PATH, "inspections.log.txt").toPath())));
        assertEquals(1, log.length());
        JSONObject hive = log.getJSONObject(0).getJSONObject("beehive_inspection");
        // "wrong" leaves the value 4 in place but sets its error to 1. "repeat" drops "five", and
        // the later "six" is logged with error 0.
        assertEquals("4", hive.getJSONObject("beehive_number").getString("value"));
        assertEquals(1, hive.getJSONObject("beehive_number").getInt("error"));
        assertEquals(6, hive.getJSONObject("population_frames_number").getInt("value"));
        assertEquals(0, hive.getJSONObject("population_frames_number").getInt("error"));
    }

    /**
     * One failing clip must be reported as a state change, while no listening starts for the
     * question that never played.
     */
    @Test
    public void hiveQuestionClipThatFailsToLoadIsReported() throws Exception {
        DataManager.getInstance().setTestingMode(false);
        microphone("next hive");
        SessionScreen screen = sessionScreen();
        // Registered after the screen is built but before the service starts, so setting the
        // CLIP_NEXT data source throws this IOException when the service first prepares that clip.
        ShadowMediaPlayer.addException(DataSource.toDataSource(Assets.CLIP_NEXT), new IOException("unreadable clip"));
        ServiceController<SessionService> service = Robolectric.buildService(SessionService.class,
                shadowOf(screen).getNextStartedService()).create().startCommand(0, 1);

        // ERROR goes to the service; nothing listens for an answer to the unasked question
        talk(() -> logged("onStateChanged -4"), 60);
        screen.findViewById(R.id.session_screen_stop_button).performClick();
        service.destroy();
        talk(screen::isFinishing, 5);
        assertEquals(Arrays.asList("next hive"), heard);
    }

    /**
     * The test checks that a recognizer failing to load is logged and no background thread dies.
     */
    @Test
    public void missingAcousticModelStartsNoDialog() throws Exception {
        List<Throwable> crashes = new CopyOnWriteArrayList<>();
        Thread.UncaughtExceptionHandler handler = Thread.getDefaultUncaughtExceptionHandler();
        // Exceptions escaping any thread are collected instead of going unseen. The finally block
        // restores the previous handler so later tests are unaffected.
        Thread.setDefaultUncaughtExceptionHandler((thread, e) -> crashes.add(e));
        try {
            microphone();
            SessionScreen screen = sessionScreen();
            // Both decoder configs are overwritten to point at an acoustic model path, so loading
            // fails for both recognizers.
            for (String json : new String[]{Assets.DECODE_CONFIG_JSON, Assets.DECODE_KEYWORD_CONFIG_JSON})
                Files.write(new File(json).toPath(), "{\"hmm\": \"speech/none\", \"dict\": \"speech/cmudict-en-us.dict\", \"samprate\": \"16000\"}".getBytes());
            ServiceController<SessionService> service = Robolectric.buildService(SessionService.class,
                    shadowOf(screen).getNextStartedService()).create().startCommand(0, 1);

            // both recognizers fail to load; the intro plays, no thread dies, nothing listens
            long until = System.currentTimeMillis() + 5000;
            // The condition depends only on time, so it ends after 5 s of wall clock, well inside
            // talk's 10 s limit, giving background work time to fail.
            talk(() -> System.currentTimeMillis() > until, 10);
            assertEquals(2, ShadowLog.getLogsForTag("error").stream().filter(l -> l.msg.contains("decoder")).count());
            assertEquals(Arrays.asList(), crashes);
            assertEquals(Arrays.asList(), heard);
            service.destroy();
            talk(screen::isFinishing, 5);
        } finally {
            Thread.setDefaultUncaughtExceptionHandler(handler);
        }
    }

    /**
     * SessionScreen without extras still takes a wake lock and registers its receiver; ending it
     * by lifecycle must release both.
     */
    @Test
    public void sessionScreenEndedWithoutBackReleasesLockAndReceiver() {
        ActivityController<SessionScreen> screen = Robolectric.buildActivity(SessionScreen.class,
                new Intent(host.app, SessionScreen.class)).setup();   // no extras: no session runs
        screen.pause().resume();
        screen.pause().stop().destroy();   // ended by the system, not by Back
        assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());
        LocalBroadcastManager.getInstance(host.app).sendBroadcastSync(
                new Intent("SERVICE_INTENT").putExtra("SERVICE_STATE_CODE", 2));
        assertFalse(logged("SessionScreen -> onStateChanged -> 2"));
    }

    @Test
    public void startWithoutExtrasEndsTheService() {
        // A plain intent without the apiary and params extras leads onStartCommand to stop the
        // service at once.
        ServiceController<SessionService> service = Robolectric.buildService(SessionService.class,
                new Intent(host.app, SessionService.class)).create().startCommand(0, 1);
        assertTrue(shadowOf(service.get()).isStoppedBySelf());
        service.destroy();   // no session ran, so there is no inspection to log
    }

    /** Signed in as maria, SessionScreen on apiary 1 asking the population question. */
    private SessionScreen sessionScreen() {
        AppHost.signIn("maria", "honey123");
        // Chooses the first apiary the account lists, matching what clicking row 0 does in the
        // full flow.
        DataManager.getInstance().setSelectedApiary(DataManager.getInstance().getApiaries(host.app).get(0));
        Intent start = new Intent(host.app, SessionScreen.class)
                .putExtra("apiary", DataManager.getInstance().getSelectedApiary())
                .putExtra("params", new ArrayList<>(Arrays.asList(1)));
        return Robolectric.buildActivity(SessionScreen.class, start).setup().get();
    }

    private static boolean logged(String text) {
        // Matches substrings of every message logged under the Crashlytics tag, in any order and
        // any number of times.
        return ShadowLog.getLogsForTag("Crashlytics").stream().anyMatch(l -> l.msg.contains(text));
    }

    private static void assertHive(JSONObject entry, String number, int population, int brood, int queen) throws Exception {
        JSONObject hive = entry.getJSONObject("beehive_inspection");
        assertEquals(number, hive.getJSONObject("beehive_number").getString("value"));
        assertEquals(population, hive.getJSONObject("population_frames_number").getInt("value"));
        assertEquals(brood, hive.getJSONObject("brood_frames_number").getInt("value"));
        assertEquals(queen, hive.getJSONObject("queen_age").getInt("value"));
        // Only the hive number's error is checked; the other answers' error fields are not
        // checked.
        assertEquals(0, hive.getJSONObject("beehive_number").getInt("error"));
    }

    /** The session's log of each result: {hypothesis, score, value}. */
    private static List<String> results() {
        // Keeps only messages containing "onLogMessage" followed by four spaces and "{", and cuts
        // each from its first brace onward.
        return ShadowLog.getLogsForTag("Crashlytics").stream().map(l -> l.msg)
                .filter(m -> m.contains("onLogMessage    {")).map(m -> m.substring(m.indexOf('{')).trim())
                .collect(Collectors.toList());
    }

    private static String values() {
        // The greedy ".*, " removes everything up to the last comma and space, then the brace is
        // dropped. For example, "{twelve, 0.5, 12}" gives "12".
        return results().stream().map(r -> r.replaceAll(".*, ", "").replace("}", "")).collect(Collectors.toList()).toString();
    }

    /**
     * Lets clips play (fake clock, at half the wall clock's pace) and the recognizers listen (wall
     * clock) until the condition holds: recognition, started 70 ms before a clip's end, begins
     * while the clip still plays, as on a device.
     */
    private void talk(BooleanSupplier condition, int seconds) throws InterruptedException {
        long start = System.currentTimeMillis();
        long played = 0;
        // Checks the condition before each step, so one that already holds returns without idling
        // the looper.
        while (!condition.getAsBoolean()) {
            // On timeout the message carries the phrases heard and the results logged so far.
            assertTrue("timed out, heard " + heard + " " + results(), System.currentTimeMillis() < start + seconds * 1000L);
            Thread.sleep(20);
            // The fake clock tracks half the elapsed wall time. After 1000 ms of wall time it has
            // run 500 ms, exactly one clip.
            long due = (System.currentTimeMillis() - start) / 2;
            // Idles only the difference since the last step, so fake time is never counted twice.
            ShadowLooper.idleMainLooper(due - played, TimeUnit.MILLISECONDS);
            played = due;
        }
    }

    /** Each new AudioRecord (one per startListening) hears the next phrase of the script. */
    private void microphone(String... script) {
        // Keyed by identity, so each AudioRecord instance keeps the one source it was first given,
        // however often the provider is asked for it.
        Map<AudioRecord, ShadowAudioRecord.AudioRecordSource> sources = new IdentityHashMap<>();
        ShadowAudioRecord.setSourceProvider(record -> {
            // The two recognizers may start listening on different threads; the lock keeps the
            // read of heard, the add and the map update together.
            synchronized (sources) {
                return sources.computeIfAbsent(record, r -> {
                    // Once the script runs out, every further listening hears only silence.
                    String phrase = heard.size() < script.length ? script[heard.size()] : "";
                    heard.add(phrase);
                    return source(phrase.isEmpty() ? new short[0] : speak(phrase));
                });
            }
        });
    }

    private static ShadowAudioRecord.AudioRecordSource source(short[] samples) {
        return new ShadowAudioRecord.AudioRecordSource() {
            // At 16 kHz, 8000 samples are 0.5 s. The negative start makes the first 8000 samples
            // read as zeros.
            int cursor = -8000;     // 0.5 s of silence first

            @Override
            public int readInShortArray(short[] buf, int off, int n, boolean blocking) {
                // Outside the phrase the buffer is filled with zeros. The method always returns n,
                // so after the phrase the stream never ends and just yields silence.
                for (int i = 0; i < n; i++, cursor++)
                    buf[off + i] = cursor >= 0 && cursor < samples.length ? samples[cursor] : 0;
                return n;
            }
        };
    }

    /** 16 kHz 16-bit mono speech of the phrase by flite's slt voice. */
    private static synchronized short[] speak(String phrase) {
        // If synthesis throws, computeIfAbsent stores nothing, and the next call for that phrase
        // tries again.
        return spoken.computeIfAbsent(phrase, p -> {
            try {
                File wav = File.createTempFile("say", ".wav");
                Process flite = new ProcessBuilder("flite", "-voice", "slt", "-t", p, "-o", wav.getPath())
                        .redirectErrorStream(true).start();
                flite.getInputStream().readAllBytes();
                assertEquals(0, flite.waitFor());
                try (AudioInputStream in = AudioSystem.getAudioInputStream(wav)) {
                    // The recognizers read 16 kHz samples, so any other rate fails here rather
                    // than producing misheard audio.
                    assertEquals(16000f, in.getFormat().getSampleRate(), 0f);
                    byte[] b = in.readAllBytes();
                    short[] s = new short[b.length / 2];
                    for (int i = 0; i < s.length; i++)
                        s[i] = (short) ((b[2 * i] & 0xff) | (b[2 * i + 1] << 8));
                    wav.delete();
                    return s;
                }
            } catch (Exception e) {
                // Any failure, including a missing flite binary, fails the test with the cause
                // attached.
                throw new AssertionError(e);
            }
        });
    }
}
