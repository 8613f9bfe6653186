package com.bridevo.treasuregeneratorfree;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.widget.Spinner;

import com.google.android.gms.ads.AdView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainActivityListViewTest
{
    private static final String[] PREFERENCE_KEYS = {"randomiseCoins", "duplicateWondrousItemsPrevention",
            "duplicatePotionsPrevention", "duplicateScrollsPrevention", "duplicateWeaponsPrevention",
            "duplicateAmmunitionPrevention", "duplicateArmourPrevention", "duplicateRingsPrevention",
            "duplicateRodsPrevention", "duplicateStaffsPrevention"};

    @Test
    public void startShowsEveryTableTheBannerAndWritesTheDefaults()
    {
        MainActivityListView activity = Robolectric.setupActivity(MainActivityListView.class);

        Spinner spinner = activity.findViewById(R.id.spinnerChallengeRatingListView);
        assertEquals(8, spinner.getCount());
        assertEquals("Individual Treasure Table (0 - 4)", spinner.getItemAtPosition(0).toString());
        assertEquals("Horde Treasure Table (17+)", spinner.getItemAtPosition(7).toString());
        assertTrue(activity.findViewById(R.id.adView) instanceof AdView);

        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(activity);
        for (String key : PREFERENCE_KEYS)
        {
            assertTrue(key, preferences.contains(key));
        }
    }
}
