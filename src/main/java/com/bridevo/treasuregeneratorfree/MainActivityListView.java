/*
 * Drives the treasure list screen: on creation it applies default preferences, picks an ad or
 * ad-free layout, and fills a spinner with every treasure table from TreasureTables. Pressing the
 * generate button asks the selected table for a CreatedTreasure built from the default shared
 * preferences, then rebuilds the list with coins first, mundane items next and magic items last,
 * each wrapped in ItemForItemView. A long press on a row shows a toast with magic item details or
 * a mundane item's gold value. The copy menu item writes the current list to the clipboard. The
 * list adapter field is shared between generation and copying, so copying has an effect only after
 * a generation.
 */
package com.bridevo.treasuregeneratorfree;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.Toast;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;

import java.util.ArrayList;
import java.util.List;

public class MainActivityListView extends AppCompatActivity
{
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        {
            //  false here means the default preferences are only applied on first run
            // With false, only defaults not already applied are written, so the user's saved
            // choices are kept on later launches.
            PreferenceManager.setDefaultValues(this, R.xml.user_preferences, false);
        }

        {
            //  Set this to false if the banner ad should not be displayed
            boolean bDisplayAdvertising = true;

            // The flag is a local constant, so only one branch ever runs; the ad branch needs
            // activity_main_listview to contain R.id.adView, while the ad-free layout has no ad to
            // load.
            if (bDisplayAdvertising)
            {
                setContentView(R.layout.activity_main_listview);

                //  Banner advertising code...
                AdView adView = (AdView) findViewById(R.id.adView);
                AdRequest adRequest = new AdRequest.Builder().build();
                adView.loadAd(adRequest);
            }
            else
            {
                setContentView(R.layout.activity_main_listview_adfree);
            }
        }


        // Kept in a field because the long-press toast and the clipboard copy both look up mundane
        // item values through it.
        this.dndInfo = new DnDInfo(this);

        TreasureTables dndTreasureTables = new TreasureTables(this, dndInfo);

        this.spinnerCR = (Spinner) findViewById(R.id.spinnerChallengeRatingListView);
        // ArrayAdapter labels each spinner entry with the table's toString, and
        // ProcessTreasureList reads the selected entry back as a TreasureTableBase.
        final ArrayAdapter<TreasureTables.TreasureTableBase> arrayAdapterCR = new ArrayAdapter<TreasureTables.TreasureTableBase>(this, android.R.layout.simple_spinner_dropdown_item, dndTreasureTables.getAllTreasureTables());
        this.spinnerCR.setAdapter(arrayAdapterCR);

        this.listViewItems = (ListView) findViewById(R.id.listViewItems);
        this.listViewItems.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener()
        {
            public boolean onItemLongClick(AdapterView<?> _parent, View _view, int _position, long _id)
            {
                // The cast holds because DisplayCurrentTreasureList only ever puts ItemForItemView
                // objects into the adapter.
                final ItemForItemView itemForItemView = (ItemForItemView)listViewItems.getItemAtPosition(_position);

                if (itemForItemView != null)
                {
                    boolean bFirstItemAdded = true;

                    // A null magic item marks a mundane row, either coins or a mundane item, which
                    // takes the value branch below instead of the detail lines.
                    TreasureTables.MagicItemTables.MagicItemTable.MagicItem magicItem = itemForItemView.getMagicItem();

                    String strToast = itemForItemView.getName();
                    if (magicItem != null)
                    {
                        strToast += "\n";

                        //  Add the Type:
                        if ((magicItem.SubType != null) && (!magicItem.SubType.isEmpty()))
                        {
                            strToast += "Type: ";

                            //  I need this switch because some item subtypes look better with different names - for example
                            //  wondrousItem looks strange as "Type: WondrousItem", so we will say "Type: Wondrous Item"
                            switch(magicItem.SubType)
                            {
                                default:
                                {
                                    // SubType is known to be non-empty here, so substring(0, 1)
                                    // has a character to take; for example "armor" becomes
                                    // "Armor".
                                    strToast += magicItem.SubType.substring(0, 1).toUpperCase() + magicItem.SubType.substring(1);
                                    strToast += "\n";
                                }
                                break;

                                case "wondrousItem":
                                    strToast += "Wondrous Item\n";
                                    break;
                            }

                            bFirstItemAdded = true;
                        }

                        //  Add the rarity:
                        if ((magicItem.Rarity != null) && (!magicItem.Rarity.isEmpty()))
                        {
                            strToast += "Rarity: ";
                            // Only the five listed rarity codes add a display name; any other
                            // value leaves the label with nothing after it.
                            switch(magicItem.Rarity)
                            {
                                default:
                                    break;

                                case "common":
                                    strToast += "Common";
                                    break;

                                case "uncommon":
                                    strToast += "Uncommon";
                                    break;

                                case "rare":
                                    strToast += "Rare";
                                    break;

                                case "veryRare":
                                    strToast += "Very Rare";
                                    break;

                                case "legendary":
                                    strToast += "Legendary";
                                    break;
                            }

                            if (bFirstItemAdded)
                            {
                                strToast += "\n";
                            }
                        }

                        if ((magicItem.Book != null) && (!magicItem.Book.isEmpty()))
                        {
                            strToast += "Book: ";

                            // For example Book "DMG" with Page "150" gives "Book: Dungeon Master's
                            // Guide (pg 150)"; other book codes add no name, but the page is still
                            // appended when present.
                            switch(magicItem.Book)
                            {
                                case "DMG":
                                    strToast += "Dungeon Master's Guide";
                                    break;

                                case "PH":
                                    strToast += "Player's Handbook";
                                    break;

                                case "MM":
                                    strToast += "Monster Manual";
                                    break;

                                default:
                                    break;
                            }

                            if ((magicItem.Page != null) && (!magicItem.Page.isEmpty()))
                            {
                                strToast += " (pg " + magicItem.Page + ")";
                            }
                        }
                    }
                    //  Non-Magical items only
                    else
                    {
                        //  Display the value if it is worth anything
                        final StringBuilder sbName = new StringBuilder(itemForItemView.getName());

                        // The name is passed as a StringBuilder, as GetItemValueByName takes one,
                        // and the result goes through integer division by 100, so 250 shows
                        // "Value: 2g each" while anything under 100 adds no value line.
                        final int iItemValue = dndInfo.GetItemValueByName(sbName);
                        if (iItemValue > 0)
                        {
                            final int iItemGoldValue = (iItemValue/100);
                            if (iItemGoldValue > 0)
                            {
                                strToast += "\n";
                                strToast += "Value: " + iItemGoldValue + "g each";
                            }
                        }
                    }

                    // Only a mundane row with an empty name leaves this empty, because magic rows
                    // always add a line break.
                    if (!strToast.isEmpty())
                    {
                        Toast toast = Toast.makeText(getApplicationContext(), strToast, Toast.LENGTH_LONG);
                        toast.show();
                    }
                }
                // Returning false leaves the long click unconsumed, so the list view's own
                // long-click handling can still run.
                return false;
            }
        });
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_main, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem _menuItem)
    {
        // Starts true so that the two handled items report the event as consumed; any other item
        // takes the superclass result instead.
        boolean bHandled = true;

        switch (_menuItem.getItemId())
        {
            default:
                bHandled = super.onOptionsItemSelected(_menuItem);
                break;

            case R.id.main_menu_preferences:
                //  Preferences
                {
                    //  Create the preferences Activity
                    Intent intent = new Intent(this, PreferencesActivity.class);
                    //  Launch the activity
                    startActivity(intent);
                }
                break;

            case R.id.main_menu_copyToClipboard:
                //  Create a string to put in the clipboard
                CopyTreasureToClipboard();
                break;
        }

        return bHandled;
    }

    /**
     * The item list adapter is null until the first generation, so copying before then does
     * nothing.
     */
    private void CopyTreasureToClipboard()
    {
        if (arrayAdapterItems != null)
        {
            if (arrayAdapterItems.getCount() > 0)
            {
                String strCopyToClipboard = "";

                boolean bFirstAdded = false;

                // Rows are read back in display order, so index 0 is the coin row that
                // DisplayCurrentTreasureList always adds first.
                for (int iLoop = 0; iLoop < arrayAdapterItems.getCount(); ++iLoop)
                {
                    ItemForItemView itemForItemViewFound = arrayAdapterItems.getItem(iLoop);
                    if (itemForItemViewFound != null)
                    {
                        // A line separator goes before every entry except the first one added, so
                        // the text has no leading or trailing break.
                        if (true == bFirstAdded)
                        {
                            strCopyToClipboard += System.getProperty("line.separator");
                        }

                        strCopyToClipboard += itemForItemViewFound.getName();

                        // The coin row at index 0 is copied bare; every later row gets a
                        // parenthesised source or value.
                        if (iLoop > 0)
                        {
                            strCopyToClipboard += " (";

                            TreasureTables.MagicItemTables.MagicItemTable.MagicItem magicItem = itemForItemViewFound.getMagicItem();
                            if (magicItem != null)
                            {
                                //  Add the book:
                                strCopyToClipboard += magicItem.Book;

                                //  Add the page:
                                strCopyToClipboard += " pg";
                                // Book and Page are appended exactly as stored, so "DMG" and "150"
                                // give "Name (DMG pg150)".
                                strCopyToClipboard += magicItem.Page;
                            }
                            else
                            {
                                //  Add the value in gold
                                final StringBuilder sbName = new StringBuilder(itemForItemViewFound.getName());

                                final int iItemValue = dndInfo.GetItemValueByName(sbName);
                                // Unlike the toast, the value is added even when it rounds down to
                                // zero; a value of 50 gives "(0g)".
                                strCopyToClipboard += (iItemValue/100);
                                strCopyToClipboard += "g";
                            }

                            strCopyToClipboard += ")";
                        }

                        bFirstAdded = true;
                    }
                }

                ClipboardManager clipboard = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
                // "Generated Treasure" is the clip's label, and the content is the joined plain
                // text.
                ClipData clip = ClipData.newPlainText("Generated Treasure", strCopyToClipboard);
                clipboard.setPrimaryClip(clip);

                Toast toast = Toast.makeText(getApplicationContext(), "Treasure Copied", Toast.LENGTH_SHORT);
                toast.show();
            }
        }
    }

    public void buttonOnClickGenerateListView(View _view)
    {
        ProcessTreasureList();
    }

    private void ProcessTreasureList()
    {
        // The button is disabled before generation and re-enabled at the end of the same call,
        // whether or not a table was selected.
        final Button button = (Button)findViewById(R.id.buttonGenerateListView);
        if (button != null) { button.setEnabled(false); }


        //  Now generate the treasure we need to display
        final TreasureTables.TreasureTableBase ttb = (TreasureTables.TreasureTableBase) this.spinnerCR.getSelectedItem();
        // Generation is skipped when no table is selected or the list view was not found, and the
        // existing list then stays as it was.
        if ((ttb != null) && (this.listViewItems != null))
        {
            //  Get the shared preferences
            final SharedPreferences appPreferences = PreferenceManager.getDefaultSharedPreferences(this);

            // The table reads its options from the default shared preferences, which onCreate
            // seeded with their defaults.
            final TreasureTables.CreatedTreasure newTreasure = ttb.getCreatedTreasure(appPreferences);

            //  Display the treasure
            DisplayCurrentTreasureList(newTreasure);
        }

        if (button != null) { button.setEnabled(true); }
    }

    private void DisplayCurrentTreasureList(final TreasureTables.CreatedTreasure createdTreasure)
    {
        // A null treasure leaves the previous list and adapter untouched.
        if (createdTreasure != null)
        {
            // Coins go in first as a single row with no MagicItem, and CopyTreasureToClipboard
            // relies on that position when it skips annotating index 0.
            List<ItemForItemView> lstItems = new ArrayList<ItemForItemView>();

            //  Displays any mundane items:
            {
                //  Display coins
                lstItems.add(new ItemForItemView(new StringBuilder().append(createdTreasure.Coins)));

                //  Display the list of mundane items
                for (String strMundaneItem: createdTreasure.MundaneItems)
                {
                    lstItems.add(new ItemForItemView(new StringBuilder().append(strMundaneItem)));
                }
            }

            //  Displays any magic items
            {
                //  Display the list of magical items:
                for (TreasureTables.MagicItemTables.MagicItemWithName magicItem: createdTreasure.MagicalItems)
                {
                    // Magic rows are prefixed with their count, so Count 2 and Name "Potion of
                    // Healing" give "2x Potion of Healing", and they keep the MagicItem for the
                    // long-press details.
                    final String strItemName = Integer.toString(magicItem.Count) + "x " + magicItem.Name;
                    lstItems.add(new ItemForItemView(new StringBuilder().append(strItemName), magicItem.Item));
                }
            }

            //  Create a new array adapter
            arrayAdapterItems = new ArrayAdapter<ItemForItemView>(this, R.layout.simple_list_view_custom, lstItems);

            // A fresh adapter replaces the old one on every generation, and the field keeps it for
            // the clipboard copy.
            this.listViewItems.setAdapter(arrayAdapterItems);
        }
    }

    /**
     * Pairs a display name with an optional MagicItem; toString returns the name so ArrayAdapter
     * shows it as the row text, and a null MagicItem marks a mundane row.
     */
    private class ItemForItemView
    {
        public ItemForItemView(final StringBuilder _name)
        {
            this(_name, null);
        }

        public ItemForItemView(final StringBuilder _name, final TreasureTables.MagicItemTables.MagicItemTable.MagicItem _magicItem)
        {
            // A null name is stored as an empty string, so getName and toString never return null.
            if (_name != null)
            {
                this.name = _name.toString();
            }
            else
            {
                this.name = "";
            }

            this.magicItem = _magicItem;
        }

        private String name;
        public String getName() { return this.name; }

        private TreasureTables.MagicItemTables.MagicItemTable.MagicItem magicItem;
        public TreasureTables.MagicItemTables.MagicItemTable.MagicItem getMagicItem() { return this.magicItem; }

        @Override
        public String toString()
        {
            return getName();
        }
    }

    private DnDInfo dndInfo;
    private Spinner spinnerCR;
    private ListView listViewItems;
    /**
     * Null until DisplayCurrentTreasureList first runs with a non-null treasure, and replaced on
     * each later run.
     */
    private ArrayAdapter<ItemForItemView> arrayAdapterItems;
}
