/*
 * Runs a four-page swipeable tutorial whose images depend on the saved language code, with a dot
 * indicator bound to the pager. The finish button is revealed once the last page is selected.
 * Pressing it the first time records "TUTORIAL_WAS_SHOWN" and opens ApiaryConfigScreen. Later
 * presses just close the screen. Back presses are ignored, so the button is the only way out.
 */
package com.d4d.anelbee.screen.tutorial;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import androidx.viewpager.widget.ViewPager;

import com.d4d.anelbee.R;
import com.d4d.anelbee.controls.MyButton;
import com.d4d.anelbee.misc.Utils;
import com.d4d.anelbee.screen.base.BaseActionBarActivity;
import com.d4d.anelbee.screen.config.ApiaryConfigScreen;
import com.d4d.anelbee.screen.nav.NavigationScreen;

import java.util.ArrayList;

import me.relex.circleindicator.CircleIndicator;

public class TutorialScreen extends BaseActionBarActivity implements ViewPager.OnPageChangeListener, View.OnClickListener {

    /**
     * The four arrays are read in parallel by page index, and the loop bound comes from enImages,
     * so the Greek and Spanish image arrays and locStringId need at least as many entries.
     */
    private int[] enImages = {R.drawable.tut_1_en, R.drawable.tut_2_en, R.drawable.tut_3_en, R.drawable.tut_4_en};
    private int[] grImages = {R.drawable.tut_1_gr, R.drawable.tut_2_gr, R.drawable.tut_3_gr, R.drawable.tut_4_gr};
    private int[] esImages = {R.drawable.tut_1_es, R.drawable.tut_2_es, R.drawable.tut_3_es, R.drawable.tut_4_es};
    private int[] locStringId = {R.string.tut_1_str, R.string.tut_2_str, R.string.tut_3_str, R.string.tut_4_str};

    private TutorialPagerAdapter m_adapter;
    private ViewPager m_pager;
    private MyButton button;
    private CircleIndicator mIndicator;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        button = findViewById(R.id.tutorial_screen_button);
        button.setOnClickListener(this);
        m_pager = findViewById(R.id.tutorial_screen_pager);
        m_pager.addOnPageChangeListener(this);
        mIndicator = findViewById(R.id.tutorial_pager_indicator);
        initTutorial();
    }

    private void initTutorial() {

        ArrayList<TutorialFragment> fragments = new ArrayList<>();
        // With no saved code the default "en" applies. "el" picks the Greek images, "es" the
        // Spanish ones, and any other code the English ones. Captions always come from locStringId
        // through the current resources.
        String currentLanguageCode = Utils.getSettingsForRead(this).getString("SAVED_LANGUAGE_CODE", "en");

        for (int i=0; i < enImages.length; i++) {
            TutorialFragment fragment = new TutorialFragment();
            if (currentLanguageCode.equalsIgnoreCase("el"))
                fragment.setData(grImages[i], getString(locStringId[i]));
            else if (currentLanguageCode.equalsIgnoreCase("es"))
                fragment.setData(esImages[i], getString(locStringId[i]));
            else
                fragment.setData(enImages[i], getString(locStringId[i]));

            fragments.add(fragment);
        }

        m_adapter = new TutorialPagerAdapter(getSupportFragmentManager(), this, fragments);
        m_pager.setAdapter(m_adapter);
        // bind the indicator (after adapter is set)
        mIndicator.setViewPager(m_pager);
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
    }

    @Override
    public void onPageScrollStateChanged(int state) {
    }

    @Override
    public void onPageSelected(int position) {
        // Position 3 is the fourth and last page. The button only changes when it is INVISIBLE, so
        // the layout must start it that way, and swiping back never hides it again.
        if (position == 3 && button.getVisibility() == View.INVISIBLE) {
            // show button
            button.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onClick(View view) {
        // The flag is written with commit before navigating, so it is saved before this activity
        // finishes.
        if (!Utils.getSettingsForRead(this).getBoolean("TUTORIAL_WAS_SHOWN", false)) {
            Utils.getSettingsForWrite(this).putBoolean("TUTORIAL_WAS_SHOWN", true).commit();
            moveToApiaryConfigScreen();
        } else {
            finish();
        }
    }

    private void moveToApiaryConfigScreen() {
        Intent i = new Intent(getApplicationContext(), ApiaryConfigScreen.class);
        startActivity(i);
        finish();
    }

    private void moveToNavigationScreen() {
        Intent i = new Intent(getApplicationContext(), NavigationScreen.class);
        startActivity(i);
        finish();
    }

    @Override
    protected int getLayoutId() {
        return R.layout.tutorial_screen;
    }

    @Override
    protected String getScreenTitle() {
        return null;
    }

    /**
     * Empty on purpose, so back presses cannot leave the tutorial.
     */
    @Override
    public void onBackPressed() {
        // do nothing
    }
}
