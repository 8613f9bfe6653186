package com.bridevo.treasuregeneratorfree;

import android.os.Bundle;
import android.preference.PreferenceActivity;

/**
 * Shows the user preferences that the treasure generation reads.
 */
public class PreferencesActivity extends PreferenceActivity
{
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        addPreferencesFromResource(R.xml.user_preferences);
    }
}
