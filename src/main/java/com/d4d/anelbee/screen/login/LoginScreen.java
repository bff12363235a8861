/*
 * Signs a user in with an email or username and a password, or goes straight to the splash screen
 * when a user is already stored. A tap on the login button trims both fields and checks
 * connectivity and emptiness. It then runs a background task that calls the network login. On
 * success with an account, the task logs an analytics event, clears the LOCAL_DATA_CORRUPTED flag
 * and opens the splash screen; any other result shows an error dialog. The register and
 * privacy-policy labels open web pages in the browser, and the register label also logs an
 * analytics event.
 */
package com.d4d.anelbee.screen.login;

import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;

import androidx.core.content.ContextCompat;

import com.d4d.anelbee.R;
import com.d4d.anelbee.controllers.DataManager;
import com.d4d.anelbee.controllers.backend.NetworkManager;
import com.d4d.anelbee.controls.MyButton;
import com.d4d.anelbee.controls.MyEditText;
import com.d4d.anelbee.controls.MyTextView;
import com.d4d.anelbee.enums.ResponseStatus;
import com.d4d.anelbee.misc.MyLogger;
import com.d4d.anelbee.misc.Utils;
import com.d4d.anelbee.models.Account;
import com.d4d.anelbee.models.Tuple;
import com.d4d.anelbee.screen.base.BaseActionBarActivity;
import com.d4d.anelbee.screen.splash.SplashScreen;
import com.google.firebase.analytics.FirebaseAnalytics;

public class LoginScreen extends BaseActionBarActivity implements OnClickListener {
	
	private MyButton	m_btnLogin;
	private MyEditText  m_edtEmail;
	private MyEditText  m_edtPass;
	private MyTextView	tvRegister;
	private MyTextView	tvPrivacyPolicy;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		TAG = "LoginScreen";
		
		super.onCreate(savedInstanceState);
		
		// The view fields are bound only in the else branch, so they stay null when a stored user
		// is forwarded.
		if (DataManager.getInstance().getUser(this) != null) {
			// Already logged in...
			startActivity(new Intent(this, SplashScreen.class));
			// Finishing removes the login screen from the back stack, so back does not return to
			// it.
			this.finish();
		}
		else {
			// Binding UI components with resource ids
			m_btnLogin 		   = findViewById(R.id.login_screen_login_btn);
			m_edtEmail		   = findViewById(R.id.login_screen_usr_edt);
			m_edtPass		   = findViewById(R.id.login_screen_pass_edt);
			tvRegister 		   = findViewById(R.id.login_screen_register_tv);
			tvPrivacyPolicy    = findViewById(R.id.login_screen_privacy_policy);
			
			// Set click listener to Login button
			m_btnLogin.setOnClickListener(this);
			
			// Set click listener to the TextView "Register"
			tvRegister.setTextColor(ContextCompat.getColor(this, R.color.blue));
			tvRegister.setOnClickListener(this);
			
			// Set click listener to the TextView "Privacy Policy"
			tvPrivacyPolicy.setTextColor(ContextCompat.getColor(this, R.color.blue));
			tvPrivacyPolicy.setOnClickListener(this);
		}
	}
	
	@Override
	public void onClick(View view) {
		if (view.getId() == R.id.login_screen_register_tv) {
			// Log Firebase analytics
			Bundle bundle = new Bundle();
			bundle.putString(FirebaseAnalytics.Param.CONTENT_TYPE, "register_url");
			// Log the event
			FirebaseAnalytics analytics = FirebaseAnalytics.getInstance(this);
			analytics.logEvent(FirebaseAnalytics.Event.SELECT_CONTENT, bundle);
			
			// Navigate to the registration webpage
			Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://app.beekeeping.example/"));
			startActivity(browserIntent);
		}
		else if (view.getId() == R.id.login_screen_privacy_policy) {
			// Navigate to the privacy policy webpage
			Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://app.beekeeping.example/#/privacy-policy/mobile"));
			startActivity(browserIntent);
		}
		else {
			// Only three views get this listener, so this branch handles the login button; without
			// connectivity no request is attempted.
			if (Utils.isThereConnectivity(this)) {
				loginButtonClicked(Utils.safeConvertToString(m_edtEmail.getText()).trim(), 
								   Utils.safeConvertToString(m_edtPass.getText()).trim());
			}
			else {
				showNotificationDialog(getString(R.string.error_title), getString(R.string.no_internet_found_message));
			}
		}
	}
	
	/**
	 * Runs the login off the UI thread; params[0] is the email or username and params[1] the
	 * password, in the order loginButtonClicked passes them.
	 */
	private class AsyncLoginUser extends AsyncTask<String, Void, Tuple<ResponseStatus, Account>> {
		
		@Override
		protected void onPreExecute() {
			showProgressDialog();
		}
		
		@Override
		protected Tuple<ResponseStatus, Account> doInBackground(String... params) {
			MyLogger.Instance().info(String.format(TAG + " -> Attempt for new log-in (username/email: %s)", params[0]));
			return NetworkManager.getInstance().loginUser(params[0], params[1], LoginScreen.this);
		}
		
		@Override
		protected void onPostExecute(Tuple<ResponseStatus, Account> result) {
			// onPostExecute runs on the UI thread, so dialogs and navigation are allowed here.
			dismissProgressDialog();
			
			ResponseStatus status = result.x;
			// A SUCCESS status alone is not enough; a missing account is handled as a failure.
			if (status == ResponseStatus.SUCCESS && result.y != null) {
				MyLogger.Instance().info(TAG + "-> Successful log-in");
				// Log Firebase analytics
				Bundle bundle = new Bundle();
				bundle.putString(FirebaseAnalytics.Param.METHOD, "email/username");
				// Log the event
				FirebaseAnalytics analytics = FirebaseAnalytics.getInstance(LoginScreen.this);
				analytics.logEvent("login_mob", bundle);
				
				// commit() writes synchronously, so the cleared flag is stored before the splash
				// screen starts.
				Utils.getSettingsForWrite(LoginScreen.this).putBoolean("LOCAL_DATA_CORRUPTED", false).commit();
				
				// Moving to main app screens
				startActivity(new Intent(LoginScreen.this, SplashScreen.class));
				LoginScreen.this.finish();
			}
			else {
				MyLogger.Instance().info(TAG + "-> Failed log-in");
				// Unsuccessful login
				String msg = (status.hasMessage()) ? status.getMessage() : getString(R.string.general_error_message);
				showNotificationDialog(getString(R.string.error_title), msg);
			}
		}
	}
	
	private void loginButtonClicked(String email, String password) {
		// Both values arrive trimmed, so input of only whitespace counts as empty and shows the
		// empty-credentials dialog instead of sending a request.
		if (email.isEmpty() || password.isEmpty()) {
			showNotificationDialog(getString(R.string.error_title), getString(R.string.login_screen_empty_credentials));
		}
		else {
			showProgressDialog();
			new AsyncLoginUser().execute(email, password);
		}
	}

	@Override
	protected int getLayoutId() {
		return R.layout.login_screen;
	}

	@Override
	protected String getScreenTitle() {
		return null;
	}
	
}
