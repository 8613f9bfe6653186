/*
 * Tests the app's shipped treasure data. One test walks the parsed magic item XML, checking dice
 * coverage, value lists against DnDInfo, and horde rows against the item tables they name. The
 * other generates treasure from every spinner table and every magic item, and rejects any text
 * holding an error marker or an unfilled placeholder. setUp creates the activity and DnDInfo and
 * parses the raw magic item resource again before each test.
 */
package com.bridevo.treasuregeneratorfree;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.widget.ListView;
import android.widget.Spinner;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.xml.parsers.DocumentBuilderFactory;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Checks the app's own treasure data, res/raw/dnd_magic_items.xml and res/raw/dnd_info.xml, as
 * the app reads them.
 */
@RunWith(RobolectricTestRunner.class)
public class TreasureDataTest
{
    private MainActivityListView activity;
    private DnDInfo dndInfo;
    /**
     * This is the document element of res/raw/dnd_magic_items.xml, parsed independently of the
     * app.
     */
    private Element magicItemsRoot;

    @Before
    public void setUp() throws Exception
    {
        activity = Robolectric.setupActivity(MainActivityListView.class);
        dndInfo = new DnDInfo(activity);
        magicItemsRoot = DocumentBuilderFactory.newInstance().newDocumentBuilder()
                .parse(activity.getResources().openRawResource(R.raw.dnd_magic_items)).getDocumentElement();
    }

    @Test
    public void everyTableCoversItsDiceAndNamesWhatExists()
    {
        Map<String, Set<String>> itemNamesByTable = new HashMap<String, Set<String>>();
        // "*" returns every element under the root in document order, so tables, rows and value
        // lists are all visited.
        for (Element element : elements(magicItemsRoot, "*"))
        {
            // Every roll of a table's (or a value's) dice falls in exactly one of its rows.
            if (element.getAttribute("dice").matches("d\\d+"))
            {
                // For example, "d12" gives 12. The array has one slot per roll value, and index 0
                // is unused.
                int iSides = Integer.parseInt(element.getAttribute("dice").substring(1));
                int[] rowsPerRoll = new int[iSides + 1];
                for (Node row = element.getFirstChild(); row != null; row = row.getNextSibling())
                {
                    if (row instanceof Element)
                    {
                        // A row with low 1 and high 4 counts rolls 1 to 4. A high above the sides
                        // goes past the array and fails the test with an exception.
                        for (int iRoll = Integer.parseInt(((Element) row).getAttribute("low")); iRoll <= Integer.parseInt(((Element) row).getAttribute("high")); ++iRoll)
                        {
                            rowsPerRoll[iRoll] += 1;
                        }
                    }
                }
                for (int iRoll = 1; iRoll <= iSides; ++iRoll)
                {
                    // The message names the table or rating, so a gap or overlap points to its
                    // element.
                    assertEquals(element.getAttribute("itemTable") + element.getAttribute("ratingLow") + " roll " + iRoll, 1, rowsPerRoll[iRoll]);
                }
            }
            if (element.hasAttribute("item"))
            {
                // Item names are grouped by the itemTable of their parent, for the horde count
                // check below.
                String strTable = ((Element) element.getParentNode()).getAttribute("itemTable");
                if (!itemNamesByTable.containsKey(strTable))
                {
                    itemNamesByTable.put(strTable, new HashSet<String>());
                }
                itemNamesByTable.get(strTable).add(element.getAttribute("item"));
            }
            // A value list without dice names weapons, armours or ammunition that DnDInfo holds.
            if (element.getTagName().equals("value") && !element.hasAttribute("dice"))
            {
                String strSubType = ((Element) element.getParentNode()).getAttribute("subType");
                // Any subType other than weapon or armour is looked up in Ammunition.
                DnDInfo.GenericItemList list = strSubType.equals("weapon") ? dndInfo.Weapons : strSubType.equals("armour") ? dndInfo.Armours : dndInfo.Ammunition;
                for (Element roll : elements(element, "roll"))
                {
                    assertTrue(roll.getTextContent(), list.getItemByName(new StringBuilder(roll.getTextContent())) != null);
                }
            }
        }

        // Only the roll rows of the first horde element are checked.
        for (Element row : elements((Element) magicItemsRoot.getElementsByTagName("horde").item(0), "roll"))
        {
            if (row.hasAttribute("value"))
            {
                int iValue = Integer.parseInt(row.getAttribute("value"));
                DnDInfo.GenericItemList list = row.getAttribute("type").equals("gem") ? dndInfo.Gems : dndInfo.ArtObjects;
                // The value must name an exact cost in the list, so the gem or art returned for it
                // costs that value.
                assertEquals(row.getAttribute("type"), iValue, list.RandomItemBasedOnCost(iValue).Cost);
            }
            if (row.hasAttribute("magicTable2"))
            {
                // A row that rolls on two magic tables must name two different ones.
                assertNotEquals(row.getAttribute("magicTable"), row.getAttribute("magicTable2"));
            }
            for (String strSuffix : new String[] {"", "2"})
            {
                if (row.hasAttribute("magicTable" + strSuffix))
                {
                    Set<String> names = itemNamesByTable.get(row.getAttribute("magicTable" + strSuffix));
                    // A count of "1d6" gives six items at the most, "1" gives one.
                    String[] countDice = row.getAttribute("magicCount" + strSuffix).split("d");
                    // For example, "2d4" gives 2 * 4 = 8 and "1" gives 1 * 1 = 1.
                    int iMostItems = Integer.parseInt(countDice[0]) * (countDice.length > 1 ? Integer.parseInt(countDice[1]) : 1);
                    // The table must exist and hold more distinct names than the largest count. A
                    // table name with no items gives null and fails.
                    assertTrue(row.getAttribute("magicTable" + strSuffix), names != null && names.size() > iMostItems);
                }
            }
        }
    }

    @Test
    public void everyTableAndItemGivesTreasureWithNoErrorOrPlaceholder()
    {
        Spinner spinner = activity.findViewById(R.id.spinnerChallengeRatingListView);
        ListView listView = activity.findViewById(R.id.listViewItems);
        // Every table is generated 25 times, and every row is checked.
        for (int iTable = 0; iTable < spinner.getCount(); ++iTable)
        {
            spinner.setSelection(iTable);
            for (int iLoop = 0; iLoop < 25; ++iLoop)
            {
                activity.findViewById(R.id.buttonGenerateListView).performClick();
                for (int iLine = 0; iLine < listView.getCount(); ++iLine)
                {
                    assertNoErrorOrPlaceholder(listView.getItemAtPosition(iLine).toString());
                }
            }
        }

        // getElementsByTagName searches below the root, so this finds the nested magicItems
        // element.
        TreasureTables.MagicItemTables magicItems = new TreasureTables(activity, dndInfo).new MagicItemTables((Element) magicItemsRoot.getElementsByTagName("magicItems").item(0), dndInfo);
        // The parsed data must hold exactly nine magic item tables.
        assertEquals(9, magicItems.lstMagicItemTables.size());
        for (TreasureTables.MagicItemTables.MagicItemTable table : magicItems.lstMagicItemTables)
        {
            for (TreasureTables.MagicItemTables.MagicItemTable.MagicItem item : table.lstMagicItems)
            {
                // getName is called ten times per item, so any variation between calls is checked
                // more than once.
                for (int iLoop = 0; iLoop < 10; ++iLoop)
                {
                    assertNoErrorOrPlaceholder(item.getName());
                }
            }
        }
    }

    private static void assertNoErrorOrPlaceholder(String _text)
    {
        assertFalse(_text, _text.contains("!!ERROR!!") || _text.contains("{0}"));
    }

    private static Iterable<Element> elements(Element _parent, String _tagName)
    {
        // The NodeList is copied into a List so callers can use it in a for-each loop.
        NodeList nodeList = _parent.getElementsByTagName(_tagName);
        List<Element> elements = new ArrayList<Element>();
        for (int iNode = 0; iNode < nodeList.getLength(); ++iNode)
        {
            elements.add((Element) nodeList.item(iNode));
        }
        return elements;
    }
}
