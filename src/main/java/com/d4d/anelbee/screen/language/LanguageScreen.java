package com.d4d.anelbee.screen.language;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ListView;

import androidx.appcompat.app.AppCompatDelegate;
import androidx.core.os.LocaleListCompat;

import com.d4d.anelbee.R;
import com.d4d.anelbee.controllers.TtsManager;
import com.d4d.anelbee.misc.MyLogger;
import com.d4d.anelbee.misc.Utils;
import com.d4d.anelbee.screen.base.BaseActionBarActivity;

import java.util.Locale;

/**
 * Lets the user pick the app language. It saves the code, applies it as the app locale and
 * reinitialises TTS when the code differs from the one TTS was last set to here.
 */
public class LanguageScreen extends BaseActionBarActivity implements OnItemClickListener {
	
	private ListView 				listView;
	private LanguageListAdapter 	m_adapter;
	private String 					m_activeCode;
	/**
	 * This is the code saved when the screen opened, then the code of the last TTS reinit. It is
	 * the baseline for deciding whether TTS needs reinitialising.
	 */
	private String 					m_initCode;
	
	@Override
	protected String getScreenTitle() {
		return getString(R.string.lang_screen_title);
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		TAG = "LanguageScreen";
		
		super.onCreate(savedInstanceState);
		
		SharedPreferences settings = Utils.getSettingsForRead(this);
		m_initCode = settings.getString("SAVED_LANGUAGE_CODE", null);
		
		MyLogger.Instance().info(TAG + ": Saved language code (m_initCode): " + m_initCode);
		MyLogger.Instance().info(TAG + ": Current locale: " + Locale.getDefault());
		
		listView = findViewById(R.id.lang_screen_listView);
		m_adapter = new LanguageListAdapter(this, getResources().getStringArray(R.array.lang_list));
		listView.setAdapter(m_adapter);
		listView.setOnItemClickListener(this);
	}

	@Override
	public void onItemClick(AdapterView< ? > parent, View view, int position, long id) {
		// The clicked position indexes lang_list_code, so that array must stay in the same order
		// as lang_list used by the adapter.
		m_activeCode = getResources().getStringArray(R.array.lang_list_code)[position];
		MyLogger.Instance().info(TAG + ": Language selected: " + m_activeCode);
		
		SharedPreferences.Editor settings = Utils.getSettingsForWrite(this);
		// commit() writes synchronously, so the adapter redraw below already reads the new code.
		settings.putString("SAVED_LANGUAGE_CODE", m_activeCode).commit();
		m_adapter.notifyDataSetChanged();
		
		// This compares against the code TTS was last set to, so switching away and back
		// reinitialises TTS both times.
		if (m_activeCode.equalsIgnoreCase(m_initCode)) {
			MyLogger.Instance().info(TAG + ": App lang is the same.");
		}
		else {
			MyLogger.Instance().info(TAG + ": App needs reloading (and restarting TTS service).");
			
			// Initializing TTS and setting the appropriate locale
			TtsManager.getInstance().initTTS(this, Locale.forLanguageTag(m_activeCode));
			m_initCode = m_activeCode;
		}
		// The locale is applied on every selection, including an unchanged one.
		AppCompatDelegate.setApplicationLocales(LocaleListCompat.forLanguageTags(m_activeCode));
	}

	@Override
	protected int getLayoutId() {
		return R.layout.language_screen;
	}

}
