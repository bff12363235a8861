/*
 * Robolectric tests of apiary alerts. Each test signs in, selects an apiary by name and opens its
 * tabs screen, which fetches alerts from AppHost's stub server. The first test follows the toolbar
 * alerts item into the list, opens one alert, ticks off a hive and checks what lands in the alerts
 * cache. The second checks that alerts stored under another apiary id leave this apiary's alerts
 * alone. The third checks the toast shown when an apiary has none.
 */
package com.d4d.anelbee.screen.alertslist;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import com.d4d.anelbee.R;
import com.d4d.anelbee.controllers.DataManager;
import com.d4d.anelbee.misc.Utils;
import com.d4d.anelbee.models.Alert;
import com.d4d.anelbee.screen.alert.AlertScreen;
import com.d4d.anelbee.screen.config.ApiaryConfigScreen;
import com.d4d.anelbee.screen.config.TabsConfigScreen;
import com.d4d.anelbee.screen.nav.NavigationScreen;
import com.d4d.anelbee.testing.AppHost;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AlertsTest {

    @Rule
    public AppHost host = new AppHost();

    /** Signs in, picks the apiary in ApiaryConfigScreen's list, opens TabsConfigScreen and waits for its alerts. */
    private TabsConfigScreen openApiary(String name) {
        // Assumes the list rows appear in the same order as DataManager's apiaries. If no name
        // matches, nothing is clicked and the selected-apiary assertion fails.
        ApiaryConfigScreen apiaries = Robolectric.buildActivity(ApiaryConfigScreen.class,
                AppHost.signIn("maria", "honey123")).setup().get();
        ListView list = apiaries.findViewById(R.id.apiary_config_screen_listview);
        for (int i = 0; i < list.getCount(); i++)
            if (DataManager.getInstance().getApiaries(apiaries).get(i).name.equals(name))
                list.performItemClick(list.getAdapter().getView(i, null, list), i, 0);
        assertEquals(name, DataManager.getInstance().getSelectedApiary().name);
        assertEquals(NavigationScreen.class.getName(),
                shadowOf(apiaries).getNextStartedActivity().getComponent().getClassName());
        // Built straight from an intent rather than by going through NavigationScreen, whose
        // launch is only checked.
        TabsConfigScreen tabs = Robolectric.buildActivity(TabsConfigScreen.class,
                new Intent(apiaries, TabsConfigScreen.class)).setup().get();
        // Waits until the most recent dialog is no longer showing, so that later assertions see
        // the finished load.
        AppHost.waitFor(() -> !ShadowDialog.getLatestDialog().isShowing());
        return tabs;
    }

    /**
     * Keeps, in the order they were made, the stub server requests whose text contains "/alerts".
     */
    private static List<String> alertRequests(AppHost host) {
        List<String> res = new ArrayList<>();
        for (String r : host.server.requests())
            if (r.contains("/alerts")) res.add(r);
        return res;
    }

    private static View row(ListView list, int position) {
        return list.getAdapter().getView(position, null, list);
    }

    @Test
    @SuppressWarnings("unchecked")
    public void alertsOfTheApiaryAreListedAndTickedOff() throws Exception {
        TabsConfigScreen tabs = openApiary("North Hill");
        int aid = DataManager.getInstance().getSelectedApiary().id;
        List<String> expected = new ArrayList<>();
        // One request per alert type from 1 to 5, in order. For example, apiary id 7 gives "GET
        // /apiaries/7/alerts?alert_type=1" through "...alert_type=5".
        for (int t = 1; t <= 5; t++) expected.add("GET /apiaries/" + aid + "/alerts?alert_type=" + t);
        assertEquals(expected, alertRequests(host));

        Toolbar toolbar = tabs.findViewById(R.id.toolbar);
        // The toolbar menu item appears only after setup, so the test polls for it before reading
        // its title.
        AppHost.waitFor(() -> toolbar.getMenu().findItem(R.id.config_action_alerts) != null);
        // With alerts present, the item shows the label_alerts_new title; the third test checks
        // the plain title when there are none.
        assertEquals(tabs.getString(R.string.label_alerts_new),
                toolbar.getMenu().findItem(R.id.config_action_alerts).getTitle().toString());
        toolbar.getMenu().performIdentifierAction(R.id.config_action_alerts, 0);
        Intent next = shadowOf(tabs).getNextStartedActivity();
        assertEquals(AlertsListScreen.class.getName(), next.getComponent().getClassName());

        AlertsListScreen alerts = Robolectric.buildActivity(AlertsListScreen.class, next).setup().get();
        ListView list = alerts.findViewById(R.id.alerts_list_screen_listView);
        // The stub data for this apiary yields two alerts. The first, unread, is drawn in bold.
        assertEquals(2, list.getCount());
        TextView first = row(list, 0).findViewById(R.id.alerts_list_row_alert_title);
        assertEquals("Queen problem", first.getText().toString());
        assertEquals(Typeface.BOLD, first.getTypeface().getStyle());
        assertEquals("Add food", ((TextView) row(list, 1).findViewById(R.id.alerts_list_row_alert_title)).getText().toString());

        // Opening the second alert starts AlertScreen and marks that row as read. A rebuilt row
        // then has a normal typeface, and a null typeface counts as normal.
        list.performItemClick(row(list, 1), 1, 0);
        next = shadowOf(alerts).getNextStartedActivity();
        assertEquals(AlertScreen.class.getName(), next.getComponent().getClassName());
        TextView reread = row(list, 1).findViewById(R.id.alerts_list_row_alert_title);
        assertEquals(Typeface.NORMAL, reread.getTypeface() == null ? Typeface.NORMAL : reread.getTypeface().getStyle());

        AlertScreen alert = Robolectric.buildActivity(AlertScreen.class, next).setup().get();
        assertEquals("Add food", ((TextView) alert.findViewById(R.id.alert_screen_title_textView)).getText().toString());
        ListView hives = alert.findViewById(R.id.alert_screen_lisView);
        assertEquals(2, hives.getCount());
        // The apiary's third hive on the stub server is expected as the second row of the alert's
        // hive list.
        int hive3 = host.server.hives(aid).get(2).get("id").getAsInt();
        TextView second = (TextView) row(hives, 1);
        assertEquals("Hive " + hive3, second.getText().toString());
        // The strike-through flag is clear before the tap and set after it, so tapping a hive
        // ticks it off.
        assertEquals(0, second.getPaintFlags() & Paint.STRIKE_THRU_TEXT_FLAG);
        hives.performItemClick(row(hives, 1), 1, 0);
        assertTrue((((TextView) row(hives, 1)).getPaintFlags() & Paint.STRIKE_THRU_TEXT_FLAG) != 0);
        alert.onBackPressed();

        // Leaving the list saves the alerts to CACHED_ALERTS_<apiary id> under the cache path. It
        // is read back as a raw object, which is why the cast is unchecked.
        alerts.onBackPressed();
        ArrayList<Alert> saved = (ArrayList<Alert>) Utils.parseObjectFromFile(
                new File(Utils.getCachePath(alerts) + "CACHED_ALERTS_" + aid));
        // Only the opened second alert counts as resolved, and its resolved hives list holds the
        // single value 1.
        assertEquals(Arrays.asList(false, true), Arrays.asList(saved.get(0).resolved, saved.get(1).resolved));
        assertEquals(Arrays.asList(1), saved.get(1).resolvedHives);
    }

    @Test
    public void alertsStoredForAnotherApiaryAreNotServedForThisOne() {
        TabsConfigScreen tabs = openApiary("North Hill");
        int aid = DataManager.getInstance().getSelectedApiary().id;
        // Both alerts were loaded for this apiary's id during openApiary.
        ArrayList<Alert> north = DataManager.getInstance().getAlerts(tabs, aid);
        assertEquals(2, north.size());
        // The sync of another apiary stores its one alert.
        DataManager.getInstance().setAlerts(new ArrayList<>(north.subList(0, 1)), tabs, String.valueOf(aid + 1));
        // Storing under the id plus one, passed as a string, must not shrink this apiary's two
        // alerts, so stored alerts are kept per apiary id.
        assertEquals(2, DataManager.getInstance().getAlerts(tabs, aid).size());
    }

    @Test
    public void apiaryWithoutAlertsShowsTheNote() {
        TabsConfigScreen tabs = openApiary("Olive Grove");
        // An apiary without alerts still queries all five alert types.
        assertEquals(5, alertRequests(host).size());
        Toolbar toolbar = tabs.findViewById(R.id.toolbar);
        AppHost.waitFor(() -> toolbar.getMenu().findItem(R.id.config_action_alerts) != null);
        assertEquals(tabs.getString(R.string.alerts_list_screen_title),
                toolbar.getMenu().findItem(R.id.config_action_alerts).getTitle().toString());
        toolbar.getMenu().performIdentifierAction(R.id.config_action_alerts, 0);
        // With no alerts, tapping the item starts no activity and shows the no_alerts_message
        // toast instead.
        assertEquals(null, shadowOf(tabs).getNextStartedActivity());
        assertEquals(tabs.getString(R.string.no_alerts_message), ShadowToast.getTextOfLatestToast());
    }
}
