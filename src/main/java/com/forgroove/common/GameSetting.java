/*
 * Keeps the game's grade and push sender id, read once from a private SharedPreferences file when
 * constructed and held in fields; the setters change only the fields, and nothing is stored until
 * saveSetting writes both.
 */
package com.forgroove.common;

import android.content.Context;
import android.content.SharedPreferences;

// The game's settings, kept in the app's SharedPreferences
public class GameSetting
{
	private static final String PREFERENCES_NAME = "GameSetting";
	private static final String KEY_GRADE = "grade";
	private static final String KEY_GCM_SENDER_ID = "gcmSenderId";

	private final SharedPreferences preferences;
	private int grade;
	private String gcmSenderId;

	public GameSetting(Context context)
	{
		preferences = context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
		// Keys not yet saved give grade 0 and an empty sender id.
		grade = preferences.getInt(KEY_GRADE, 0);
		gcmSenderId = preferences.getString(KEY_GCM_SENDER_ID, "");
	}

	public void setGrade(int grade)
	{
		this.grade = grade;
	}

	public void setGcmSenderId(String gcmSenderId)
	{
		this.gcmSenderId = gcmSenderId;
	}

	public String getGcmSenderId()
	{
		return gcmSenderId;
	}

	public void saveSetting()
	{
		// Both values go in one edit, and commit writes them before returning, so a GameSetting
		// built afterwards reads them back.
		preferences.edit().putInt(KEY_GRADE, grade).putString(KEY_GCM_SENDER_ID, gcmSenderId).commit();
	}
}
