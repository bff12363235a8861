/*
 * Drives the language picker from end to end. The test opens the language screen from the apiary
 * screen's drawer, checks which row carries the tick, then picks Greek and switches back to
 * English. Each pick is checked in three places: the stored setting, the app-wide locale set
 * through AppCompatDelegate, and the text-to-speech engine. TtsManager replaces that engine on
 * each pick, and the engine counts as ready only after the test fires its shadow's init listener
 * by hand.
 */
package com.d4d.anelbee.screen.language;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.speech.tts.TextToSpeech;
import android.view.View;
import android.widget.ListView;

import androidx.appcompat.app.AppCompatDelegate;

import com.d4d.anelbee.R;
import com.d4d.anelbee.controllers.TtsManager;
import com.d4d.anelbee.misc.Utils;
import com.d4d.anelbee.screen.config.ApiaryConfigScreen;
import com.d4d.anelbee.testing.AppHost;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowTextToSpeech;

import java.util.Locale;

@RunWith(RobolectricTestRunner.class)
public class LanguageTest {

    @Rule
    public AppHost host = new AppHost();

    /**
     * Returns the index of the only row whose tick image is visible, or -1 when no row has one.
     * Each row is built through the adapter, so the list does not need to be laid out. The
     * assertion inside the loop fails the test if a second row is ticked.
     */
    private static int tickedRow(ListView list) {
        int ticked = -1;
        for (int i = 0; i < list.getCount(); i++)
            if (list.getAdapter().getView(i, null, list).findViewById(R.id.settings_language_row_image)
                    .getVisibility() == View.VISIBLE) {
                assertEquals(-1, ticked);
                ticked = i;
            }
        return ticked;
    }

    @Test
    public void pickedLanguageIsSavedAndFollowed() {
        // Marks both locales as available on the shadowed engine, so that setting either one on it
        // can succeed.
        ShadowTextToSpeech.addLanguageAvailability(Locale.ENGLISH);
        ShadowTextToSpeech.addLanguageAvailability(new Locale("el"));
        ApiaryConfigScreen apiaries = Robolectric.buildActivity(ApiaryConfigScreen.class,
                AppHost.signIn("maria", "honey123")).setup().get();
        ListView drawer = apiaries.findViewById(R.id.drawer_list);
        // Drawer row 1 opens the language screen. The click only records the intent in the shadow,
        // so the test builds the next screen itself from that intent.
        drawer.performItemClick(drawer.getAdapter().getView(1, null, drawer), 1, 0);
        Intent next = shadowOf(apiaries).getNextStartedActivity();
        assertEquals(LanguageScreen.class.getName(), next.getComponent().getClassName());

        // The engine of the language at start is up.
        shadowOf(TtsManager.getInstance().getTTS()).getOnInitListener().onInit(TextToSpeech.SUCCESS);
        assertTrue(TtsManager.getInstance().isReady());
        LanguageScreen screen = Robolectric.buildActivity(LanguageScreen.class, next).setup().get();
        ListView list = screen.findViewById(R.id.lang_screen_listView);
        assertEquals("English (en)", list.getAdapter().getItem(0));
        // English is the language at start, so row 0 must be the one ticked.
        assertEquals(0, tickedRow(list));

        // A single click must save the code, move the tick, switch the app locale and drop the
        // ready engine.
        list.performItemClick(list.getAdapter().getView(1, null, list), 1, 0);
        assertEquals("el", Utils.getSettingsForRead(screen).getString("SAVED_LANGUAGE_CODE", null));
        assertEquals(1, tickedRow(list));
        assertEquals("el", AppCompatDelegate.getApplicationLocales().toLanguageTags());
        assertFalse(TtsManager.getInstance().isReady());   // until the new engine is up
        // The engine (Robolectric's shadow) reports it is up, as a device's TTS service would.
        ShadowTextToSpeech engine = shadowOf(TtsManager.getInstance().getTTS());
        engine.getOnInitListener().onInit(TextToSpeech.SUCCESS);
        assertTrue(TtsManager.getInstance().isReady());
        assertEquals(new Locale("el"), engine.getCurrentLanguage());

        list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
        assertEquals("en", AppCompatDelegate.getApplicationLocales().toLanguageTags());
        // Switching back replaces the engine again, so the shadow is fetched anew. The old shadow
        // belongs to the discarded engine.
        engine = shadowOf(TtsManager.getInstance().getTTS());
        engine.getOnInitListener().onInit(TextToSpeech.SUCCESS);
        assertEquals(Locale.ENGLISH, engine.getCurrentLanguage());
    }
}
