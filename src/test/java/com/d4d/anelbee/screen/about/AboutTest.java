/*
 * Robolectric test that goes from the signed-in apiary list, through the navigation drawer, to the
 * about screen. It checks the version text and the intents that the contact and privacy links
 * start. Robolectric records started activities instead of launching them, so each screen is built
 * from the intent the previous screen recorded.
 */
package com.d4d.anelbee.screen.about;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.ListView;
import android.widget.TextView;

import com.d4d.anelbee.R;
import com.d4d.anelbee.screen.config.ApiaryConfigScreen;
import com.d4d.anelbee.testing.AppHost;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AboutTest {

    @Rule
    public AppHost host = new AppHost();

    @Test
    public void aboutShowsVersionAndOpensMailAndPrivacyPage() {
        ApiaryConfigScreen apiaries = Robolectric.buildActivity(ApiaryConfigScreen.class,
                AppHost.signIn("maria", "honey123")).setup().get();
        ListView drawer = apiaries.findViewById(R.id.drawer_list);
        // Drawer row 4 is expected to open the about screen. getView builds the row view that
        // performItemClick passes to the list's click listener.
        drawer.performItemClick(drawer.getAdapter().getView(4, null, drawer), 4, 0);
        Intent next = shadowOf(apiaries).getNextStartedActivity();
        assertEquals(AboutScreen.class.getName(), next.getComponent().getClassName());

        // Building from the recorded intent carries over whatever extras the drawer put on it.
        AboutScreen about = Robolectric.buildActivity(AboutScreen.class, next).setup().get();
        assertEquals("Version: 1.2.10",
                ((TextView) about.findViewById(R.id.about_version_tv)).getText().toString());

        about.findViewById(R.id.about_contact_tv).performClick();
        // The contact link wraps a send intent in a chooser, so the mail intent is read from the
        // chooser's EXTRA_INTENT.
        Intent chooser = shadowOf(about).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent.class);
        assertEquals(Intent.ACTION_SEND, mail.getAction());
        assertEquals("support@company.example", mail.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);

        about.findViewById(R.id.about_privacy_policy).performClick();
        // The privacy link starts a VIEW intent whose data string is the policy page.
        Intent page = shadowOf(about).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, page.getAction());
        assertEquals("https://app.company.example/#/privacy-policy/mobile", page.getDataString());
    }
}
