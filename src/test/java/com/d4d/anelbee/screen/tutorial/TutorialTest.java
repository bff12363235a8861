/*
 * Tests the four-page tutorial. Paging through it shows each page's caption, and the button
 * appears only on the last page. The first time, the button opens the apiary screen and records
 * TUTORIAL_WAS_SHOWN. Later it only finishes the tutorial. A second test checks that the first
 * caption survives the activity being recreated.
 */
package com.d4d.anelbee.screen.tutorial;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import com.d4d.anelbee.R;
import com.d4d.anelbee.misc.Utils;
import com.d4d.anelbee.screen.config.ApiaryConfigScreen;
import com.d4d.anelbee.testing.AppHost;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import me.relex.circleindicator.CircleIndicator;

@RunWith(RobolectricTestRunner.class)
public class TutorialTest {

    @Rule
    public AppHost host = new AppHost();

    /** Opens the tutorial by explicit intent and swipes to its last page, checking each caption. */
    private TutorialScreen pageThrough() {
        TutorialScreen tutorial = Robolectric.buildActivity(TutorialScreen.class,
                new Intent(host.app, TutorialScreen.class)).setup().get();
        ViewPager pager = tutorial.findViewById(R.id.tutorial_screen_pager);
        CircleIndicator indicator = tutorial.findViewById(R.id.tutorial_pager_indicator);
        View button = tutorial.findViewById(R.id.tutorial_screen_button);
        // The pager and the dot indicator must agree on four pages.
        assertEquals(4, pager.getAdapter().getCount());
        assertEquals(4, indicator.getChildCount());
        int[] captions = {R.string.tut_1_str, R.string.tut_2_str, R.string.tut_3_str, R.string.tut_4_str};
        for (int i = 0; i < 4; i++) {
            // Checked before each move, so the button stays invisible through pages 0 to 2 and
            // until page 3 is selected. After the loop it must be visible.
            assertEquals(View.INVISIBLE, button.getVisibility());
            pager.setCurrentItem(i);
            // The always-true condition is used only so waitFor runs the pager's pending work
            // before the page view is read.
            AppHost.waitFor(() -> true);
            // The caption is read from the view of the fragment the adapter returns for index i.
            View page = ((TutorialPagerAdapter) pager.getAdapter()).getItem(i).getView();
            assertEquals(tutorial.getString(captions[i]),
                    ((TextView) page.findViewById(R.id.tutorial_frag_textView)).getText().toString());
        }
        assertEquals(View.VISIBLE, button.getVisibility());
        return tutorial;
    }

    @Test
    public void lastPageButtonOpensTheApiariesOnce() {
        TutorialScreen first = pageThrough();
        first.findViewById(R.id.tutorial_screen_button).performClick();
        Intent next = shadowOf(first).getNextStartedActivity();
        assertEquals(ApiaryConfigScreen.class.getName(), next.getComponent().getClassName());
        // The first tap also records that the tutorial has been shown.
        assertTrue(Utils.getSettingsForRead(host.app).getBoolean("TUTORIAL_WAS_SHOWN", false));

        TutorialScreen again = pageThrough();
        again.findViewById(R.id.tutorial_screen_button).performClick();
        // With the flag already set, the second tap starts nothing and only finishes the tutorial.
        assertNull(shadowOf(again).getNextStartedActivity());
        assertTrue(again.isFinishing());
    }

    @Test
    public void pagesKeepTheirCaptionAfterRotation() {
        ActivityController<TutorialScreen> tutorial = Robolectric.buildActivity(TutorialScreen.class,
                new Intent(host.app, TutorialScreen.class)).setup();
        // The rebuilt activity recreates its pages, and the visible caption must still be the
        // first one.
        tutorial.recreate();
        assertEquals(tutorial.get().getString(R.string.tut_1_str),
                ((TextView) tutorial.get().findViewById(R.id.tutorial_frag_textView)).getText().toString());
    }
}
