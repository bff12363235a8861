/*
 * Shows one unsynced inspection, passed in the intent extras under the key "params", as its name,
 * its date with seconds and the hive numbers it covers.
 */
package com.d4d.anelbee.screen.unsync;

import android.os.Bundle;
import android.text.TextUtils;

import com.d4d.anelbee.R;
import com.d4d.anelbee.controls.MyTextView;
import com.d4d.anelbee.misc.Utils;
import com.d4d.anelbee.models.ShowableInspection;
import com.d4d.anelbee.screen.base.BaseActionBarActivity;

public class UnsyncDetailsScreen extends BaseActionBarActivity {

    private MyTextView tvTitle, tvDate, tvHives;
    private ShowableInspection m_selctedInsp;

    @Override
    protected int getLayoutId() {
        return R.layout.unsync_details_screen;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        tvTitle = findViewById(R.id.unsync_details_title_tv);
        tvDate = findViewById(R.id.unsync_details_date_tv);
        tvHives = findViewById(R.id.unsync_details_hives_tv);

        // If the extras or the "params" entry are missing, nothing is set and the views keep
        // whatever text the layout gives them.
        if (getIntent().getExtras() != null) {
            m_selctedInsp = (ShowableInspection) getIntent().getExtras()
                    .get("params");

            if (m_selctedInsp != null) {
                tvTitle.setText(m_selctedInsp.getName(this));
                tvDate.setText(Utils.stringFromDate(m_selctedInsp.date,
                        "dd/MM/yyyy HH:mm:ss"));

                String prompt = getString(R.string.unsynced_details_hives_prompt) + " ";
                // The hive numbers are joined with ", ", so a list of 3 and 7 gives the prompt
                // followed by "3, 7", and an empty list leaves only the prompt.
                tvHives.setText(prompt + TextUtils.join(", ", m_selctedInsp.behivesNumberList));
            }
        }
    }

    @Override
    protected String getScreenTitle() {
        return null;
    }
}
