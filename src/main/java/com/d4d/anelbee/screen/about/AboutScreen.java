/*
 * Builds the informational screen. onCreate fills in the contact line, colours the privacy-policy
 * link and shows the installed app's version name. onClick sends taps on the two clickable text
 * views to outside apps. The layout and action bar title come from the getLayoutId and
 * getScreenTitle hooks of the base activity.
 */
package com.d4d.anelbee.screen.about;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;

import androidx.core.content.ContextCompat;

import com.d4d.anelbee.R;
import com.d4d.anelbee.controls.MyTextView;
import com.d4d.anelbee.misc.MyLogger;
import com.d4d.anelbee.misc.Utils;
import com.d4d.anelbee.screen.base.BaseActionBarActivity;

public class AboutScreen extends BaseActionBarActivity implements View.OnClickListener{

	private MyTextView tvMail;
	private MyTextView tvVersion;
	private MyTextView tvPrivacyPolicy;

	@Override
	protected String getScreenTitle() {
		return getString(R.string.about_title);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		tvMail = findViewById(R.id.about_contact_tv);
		tvVersion = findViewById(R.id.about_version_tv);

		// The contact address is added after the label text already in the layout, so the visible
		// line reads label, space, address.
		String tmp = Utils.safeConvertToString(tvMail.getText());
		tmp += " support@company.example";
		tvMail.setText(tmp);

		tvMail.setOnClickListener(this);

		tvPrivacyPolicy = findViewById(R.id.about_privacy_policy);

		// The link colour is set in code from the colour resource, so the layout's text colour for
		// this view is replaced at startup.
		tvPrivacyPolicy.setTextColor(ContextCompat.getColor(this,R.color.blue));

		tvPrivacyPolicy.setOnClickListener(this);

		// Looking up this app's own package info declares a checked exception; on failure the
		// error is logged and the version view keeps whatever text the layout gave it.
		try {
			PackageInfo pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
			tvVersion.setText("Version: " + pInfo.versionName);
		} catch (Exception e) {
			MyLogger.Instance().error("ERROR -> About screen -> onCreate", e);
		}
	}

	@Override
	public void onClick(View v) {
		// Only the contact and privacy-policy views register this listener, so any click that is
		// not the privacy-policy view is handled as a contact tap.
		if(v.getId() == R.id.about_privacy_policy){
			Intent i = new Intent(Intent.ACTION_VIEW);
			i.setData(Uri.parse("https://app.company.example/#/privacy-policy/mobile"));
			startActivity(i);
		}else {
			// Opens a chooser listing apps that accept plain-text sends, with the support address
			// prefilled as the recipient.
			Intent intent = new Intent(Intent.ACTION_SEND);
			intent.setType("text/plain");
			intent.putExtra(Intent.EXTRA_EMAIL, new String[]{"support@company.example"});

			startActivity(Intent.createChooser(intent, ""));
		}
	}


	@Override
	protected int getLayoutId() {
		return R.layout.about_screen;
	}

}
