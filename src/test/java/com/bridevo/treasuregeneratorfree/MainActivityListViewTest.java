/*
 * Robolectric tests that drive MainActivityListView the way a user would: picking a table in the
 * spinner, pressing Generate, reading the list rows, long-pressing rows and choosing menu items.
 * They check the shape and order of the generated lines, the effect of the preferences, the
 * clipboard copy and the preference screen. Before each test, setUp creates a fresh activity, a
 * DnDInfo and a handle on the default shared preferences. Those preferences are where tests change
 * settings and where Generate reads them. Treasure is random, so most checks run generate in a
 * loop and assert on every result.
 */
package com.bridevo.treasuregeneratorfree;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.view.Menu;
import android.widget.ListView;
import android.widget.Spinner;

import com.google.android.gms.ads.AdView;

import java.io.ByteArrayInputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;
import java.util.regex.Pattern;

import javax.xml.parsers.DocumentBuilderFactory;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowToast;
import org.w3c.dom.Element;

@RunWith(RobolectricTestRunner.class)
public class MainActivityListViewTest
{
    /**
     * These are the ten keys. The start test expects each one to be stored before the user opens
     * preferences, and the preference screen must hold exactly these.
     */
    private static final String[] PREFERENCE_KEYS = {"randomiseCoins", "duplicateWondrousItemsPrevention",
            "duplicatePotionsPrevention", "duplicateScrollsPrevention", "duplicateWeaponsPrevention",
            "duplicateAmmunitionPrevention", "duplicateArmourPrevention", "duplicateRingsPrevention",
            "duplicateRodsPrevention", "duplicateStaffsPrevention"};

    /** Coin amounts in the order cp, sp, ep, gp, pp, matched against the line with a space put before it. */
    private static final String COINS = "( \\d+cp)?( \\d+sp)?( \\d+ep)?( \\d+gp)?( \\d+pp)?";

    /**
     * These are spinner positions. generate passes them to setSelection, and the start test checks
     * the titles at positions 4 and 7.
     */
    private static final int INDIVIDUAL_5_TO_10 = 1;
    private static final int HORDE_0_TO_4 = 4;
    private static final int HORDE_17_UP = 7;

    private MainActivityListView activity;
    private DnDInfo dndInfo;
    private SharedPreferences preferences;

    @Before
    public void setUp()
    {
        // setupActivity takes the activity through create, start and resume, so its views exist
        // before any test looks them up.
        activity = Robolectric.setupActivity(MainActivityListView.class);
        // isGemOrArt and goldValueOf use this to look up a line's value by name.
        dndInfo = new DnDInfo(activity);
        // The tests change settings here with synchronous commits, so the next Generate sees the
        // new value.
        preferences = PreferenceManager.getDefaultSharedPreferences(activity);
    }

    @Test
    public void startShowsEveryTableTheBannerAndWritesTheDefaults()
    {
        Spinner spinner = activity.findViewById(R.id.spinnerChallengeRatingListView);
        assertEquals(8, spinner.getCount());
        assertEquals("Individual Treasure Table (0 - 4)", spinner.getItemAtPosition(0).toString());
        assertEquals("Horde Treasure Table (0 - 4)", spinner.getItemAtPosition(HORDE_0_TO_4).toString());
        assertEquals("Horde Treasure Table (17+)", spinner.getItemAtPosition(HORDE_17_UP).toString());
        assertTrue(activity.findViewById(R.id.adView) instanceof AdView);

        // Each key must already be present right after start-up, with no visit to the preference
        // screen.
        for (String key : PREFERENCE_KEYS)
        {
            assertTrue(key, preferences.contains(key));
        }
    }

    @Test
    public void individualTreasureShowsOneCoinsLine()
    {
        // Twenty rolls give the single-line and format rules many chances to fail.
        for (int iLoop = 0; iLoop < 20; ++iLoop)
        {
            List<String> lines = generate(INDIVIDUAL_5_TO_10);
            assertEquals(1, lines.size());
            // A space is put in front so each coin group matches one optional part of COINS. For
            // example, "12gp 3pp" becomes " 12gp 3pp", which matches the gp and pp groups.
            assertTrue(lines.get(0), lines.get(0).equals("Nothing...") || (" " + lines.get(0)).matches(COINS));
        }
    }

    @Test
    public void hordeTreasureShowsCoinsThenGemsOrArtThenSortedMagicItems()
    {
        // These flags make the test fail if twenty hordes never produced either kind of line,
        // which would leave the order checks untested.
        boolean bMundaneSeen = false;
        boolean bMagicSeen = false;
        for (int iLoop = 0; iLoop < 20; ++iLoop)
        {
            List<String> lines = generate(HORDE_17_UP);
            assertTrue(lines.get(0), (" " + lines.get(0)).matches(COINS));

            String strPreviousMagic = null;
            for (String line : lines.subList(1, lines.size()))
            {
                // A row must be a positive count, "x ", then text with no braces and no "!", so
                // "0x ..." or a leftover "{0}" fails.
                assertTrue(line, line.matches("[1-9]\\d*x [^{}!]+"));
                // A row counts as a gem or art line when DnDInfo gives it a positive value.
                if (isGemOrArt(line))
                {
                    // A gem or art line is allowed only while no magic line has been seen yet.
                    assertEquals("gems and art come before magic items", null, strPreviousMagic);
                    bMundaneSeen = true;
                }
                else
                {
                    // nameOf drops the count, so "2x Wand" after "1x Amulet" compares "Amulet"
                    // with "Wand". compareTo is case-sensitive and orders by character code.
                    assertTrue(strPreviousMagic == null || nameOf(strPreviousMagic).compareTo(nameOf(line)) <= 0);
                    strPreviousMagic = line;
                    bMagicSeen = true;
                }
            }
        }
        assertTrue(bMundaneSeen && bMagicSeen);
    }

    @Test
    public void randomiseCoinsVariesMultipliedCoinsOnlyWhenOn()
    {
        // The horde table for 0 - 4 rolls 6d6x100 cp, 3d6x100 sp and 2d6x10 gp.
        for (int iLoop = 0; iLoop < 10; ++iLoop)
        {
            // With the stored defaults, every amount must be an exact multiple. For example, 6d6
            // rolling 21 gives 2100cp.
            assertFalse(hasCoinsOffTheirMultiplier(generate(HORDE_0_TO_4).get(0)));
        }

        preferences.edit().putBoolean("randomiseCoins", true).commit();
        boolean bVaried = false;
        for (int iLoop = 0; iLoop < 10; ++iLoop)
        {
            // The |= keeps any one varied result. Ten tries allow for a randomised hoard that
            // happens to land on a multiple.
            bVaried |= hasCoinsOffTheirMultiplier(generate(HORDE_0_TO_4).get(0));
        }
        assertTrue(bVaried);
    }

    @Test
    public void duplicatePreventionKeepsItemsOfItsSubTypeUnique() throws Exception
    {
        // "Two" rolls d2 over two different potions. "One" rolls d1, so it always gives healing.
        Element element = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new ByteArrayInputStream((
                "<magicItems><tables>"
                + "<table itemTable=\"Two\" dice=\"d2\">"
                + "<item low=\"1\" high=\"1\" item=\"Potion of healing\" subType=\"potion\"/>"
                + "<item low=\"2\" high=\"2\" item=\"Potion of climbing\" subType=\"potion\"/></table>"
                + "<table itemTable=\"One\" dice=\"d1\">"
                + "<item low=\"1\" high=\"1\" item=\"Potion of healing\" subType=\"potion\"/></table>"
                + "</tables></magicItems>").getBytes("UTF-8"))).getDocumentElement();
        // MagicItemTables is an inner class, so it needs an enclosing TreasureTables instance.
        TreasureTables.MagicItemTables magicItems = new TreasureTables(activity, dndInfo).new MagicItemTables(element, dndInfo);

        // With prevention off, three rolls of "One" all give healing and are merged into a single
        // "3x" entry.
        TreasureTables.MagicItemTables.MagicItemWithName[] repeated = magicItems.GenerateRandomMagicItemsAsObjects(preferences, new StringBuilder("One"), 3, new String[0]);
        assertEquals(1, repeated.length);
        assertEquals("3x Potion of healing", repeated[0].toString());

        preferences.edit().putBoolean("duplicatePotionsPrevention", true).commit();
        // With potion prevention on, two items from "Two" must be different, and they come back in
        // name order: climbing, then healing.
        TreasureTables.MagicItemTables.MagicItemWithName[] unique = magicItems.GenerateRandomMagicItemsAsObjects(preferences, new StringBuilder("Two"), 2, new String[0]);
        assertEquals(2, unique.length);
        assertEquals("1x Potion of climbing", unique[0].toString());
        assertEquals("1x Potion of healing", unique[1].toString());

        // More items than names left: each table gives what it can and ends.
        assertEquals(2, withinAMinute(() -> magicItems.GenerateRandomMagicItemsAsObjects(preferences, new StringBuilder("Two"), 3, new String[0])).length);
        // Naming the only item of "One" in the last argument leaves nothing to give, even with
        // null preferences.
        assertEquals(0, withinAMinute(() -> magicItems.GenerateRandomMagicItemsAsObjects(null, new StringBuilder("One"), 1, new String[] {"Potion of healing"})).length);
    }

    @Test
    public void longPressTellsAboutMagicItemsAndGems()
    {
        // This needs at least one gem or art row and one magic row.
        List<String> lines = generateWithGemsOrArtAndMagic();
        ListView listView = activity.findViewById(R.id.listViewItems);

        // Row 0 is the coins line, which has no details to show.
        for (int iPosition = 1; iPosition < lines.size(); ++iPosition)
        {
            // The listener is called directly with the row position. No row view is passed.
            listView.getOnItemLongClickListener().onItemLongClick(listView, null, iPosition, iPosition);
            String strToast = ShadowToast.getTextOfLatestToast();
            assertTrue(strToast, strToast.startsWith(lines.get(iPosition) + "\n"));
            if (isGemOrArt(lines.get(iPosition)))
            {
                // The value is divided by 100 and truncated, so 5000 gives "Value: 50g each".
                assertTrue(strToast, strToast.endsWith("\nValue: " + goldValueOf(lines.get(iPosition)) + "g each"));
            }
            else
            {
                // (?s) lets ".*" run across the newlines between the toast's name and its detail
                // lines.
                assertTrue(strToast, strToast.matches("(?s).*\nType: .+\nRarity: .+\nBook: Dungeon Master's Guide \\(pg \\d+\\)"));
            }
        }
    }

    @Test
    public void copyToClipboardCopiesEveryLineOnlyAfterAGenerate()
    {
        ClipboardManager clipboard = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
        // Copy before any Generate must leave the clipboard empty and show no toast.
        selectMenuItem(R.id.main_menu_copyToClipboard);
        assertFalse(clipboard.hasPrimaryClip());
        assertEquals(0, ShadowToast.shownToastCount());

        List<String> lines = generateWithGemsOrArtAndMagic();
        selectMenuItem(R.id.main_menu_copyToClipboard);

        // The copy is split on the platform line separator, so each element is one list row.
        String[] copied = clipboard.getPrimaryClip().getItemAt(0).getText().toString().split(System.getProperty("line.separator"));
        assertEquals(lines.size(), copied.length);
        assertEquals(lines.get(0), copied[0]);
        for (int iLine = 1; iLine < lines.size(); ++iLine)
        {
            // Pattern.quote keeps item text such as "+1" or brackets literal. Only the page number
            // is left as a pattern.
            String strExpected = isGemOrArt(lines.get(iLine))
                    ? Pattern.quote(lines.get(iLine) + " (" + goldValueOf(lines.get(iLine)) + "g)")
                    : Pattern.quote(lines.get(iLine) + " (DMG pg") + "\\d+\\)";
            assertTrue(copied[iLine], copied[iLine].matches(strExpected));
        }
        assertEquals("Treasure Copied", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void preferencesMenuOpensTheTenPreferencesThatGenerateReads()
    {
        selectMenuItem(R.id.main_menu_preferences);
        // Robolectric records the started intent instead of launching the activity.
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(PreferencesActivity.class.getName(), intent.getComponent().getClassName());

        PreferencesActivity preferencesActivity = Robolectric.buildActivity(PreferencesActivity.class, intent).setup().get();
        // The screen must hold exactly the ten keys, with no extra preferences.
        assertEquals(PREFERENCE_KEYS.length, preferencesActivity.getPreferenceScreen().getPreferenceCount());
        for (String key : PREFERENCE_KEYS)
        {
            assertTrue(key, preferencesActivity.findPreference(key) != null);
        }

        // The user taps the first row, "Randomise coins"; Generate reads the default preferences.
        ListView listView = preferencesActivity.getListView();
        // getView builds row 0 so the click has a real view to act on.
        listView.performItemClick(listView.getAdapter().getView(0, null, listView), 0, 0);
        assertTrue(preferences.getBoolean("randomiseCoins", false));
    }

    /**
     * Selects a table, presses Generate, and returns each list row's text in order.
     */
    private List<String> generate(int _position)
    {
        ((Spinner) activity.findViewById(R.id.spinnerChallengeRatingListView)).setSelection(_position);
        activity.findViewById(R.id.buttonGenerateListView).performClick();

        ListView listView = activity.findViewById(R.id.listViewItems);
        List<String> lines = new ArrayList<String>();
        for (int iLine = 0; iLine < listView.getCount(); ++iLine)
        {
            lines.add(listView.getItemAtPosition(iLine).toString());
        }
        return lines;
    }

    /** Only 2 in 100 rolls of the 17+ horde table give neither, so 100 tries cannot all miss. */
    private List<String> generateWithGemsOrArtAndMagic()
    {
        // The first horde with a gem or art at row 1 and a magic item last has both kinds of line,
        // because gems come before magic.
        for (int iLoop = 0; iLoop < 100; ++iLoop)
        {
            List<String> lines = generate(HORDE_17_UP);
            if (lines.size() > 1 && isGemOrArt(lines.get(1)) && !isGemOrArt(lines.get(lines.size() - 1)))
            {
                return lines;
            }
        }
        throw new AssertionError("no gems, art or magic items in 100 hordes");
    }

    /** Runs _call on a thread of its own, so that a call that never ends fails the test instead of hanging it. */
    private static <T> T withinAMinute(Callable<T> _call) throws Exception
    {
        FutureTask<T> task = new FutureTask<T>(_call);
        Thread thread = new Thread(task);
        // A daemon thread left stuck after a timeout does not keep the test JVM alive.
        thread.setDaemon(true);
        thread.start();
        // get throws TimeoutException after one minute, and that fails the calling test.
        return task.get(1, TimeUnit.MINUTES);
    }

    private void selectMenuItem(int _itemId)
    {
        // onCreateOptionsMenu fills the RoboMenu so findItem can find the id. Both calls must
        // report that they handled the event.
        Menu menu = new RoboMenu(activity);
        assertTrue(activity.onCreateOptionsMenu(menu));
        assertTrue(activity.onOptionsItemSelected(menu.findItem(_itemId)));
    }

    private boolean isGemOrArt(String _line)
    {
        // The whole line, count included, is passed to DnDInfo.
        return dndInfo.GetItemValueByName(new StringBuilder(_line)) > 0;
    }

    private int goldValueOf(String _line)
    {
        return dndInfo.GetItemValueByName(new StringBuilder(_line)) / 100;
    }

    private static String nameOf(String _line)
    {
        // For example, "3x Potion of healing" gives "Potion of healing".
        return _line.substring(_line.indexOf(' ') + 1);
    }

    private static boolean hasCoinsOffTheirMultiplier(String _coins)
    {
        boolean bOff = false;
        for (String strAmount : _coins.split(" "))
        {
            // The two-letter coin suffix is dropped. For example, "2150cp" gives 2150, and 2150 %
            // 100 = 50 marks it as off.
            int iAmount = Integer.parseInt(strAmount.substring(0, strAmount.length() - 2));
            // gp is checked against 10 and every other coin against 100, matching the 2d6x10 gp
            // roll.
            bOff |= iAmount % (strAmount.endsWith("gp") ? 10 : 100) != 0;
        }
        return bOff;
    }
}
