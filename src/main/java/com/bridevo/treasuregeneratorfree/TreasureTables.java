/*
 * Loads treasure and magic item tables from the bundled XML resource dnd_magic_items and rolls
 * random treasure from them. The constructor parses the resource once. It builds Individual and
 * Horde table sets from the treasureTables element and a MagicItemTables set from the magicItems
 * element. getAllTreasureTables hands both treasure sets out as TreasureTableBase objects, and
 * getCreatedTreasure on each of them produces a CreatedTreasure. Individual tables roll coins
 * only; horde tables roll coins, then pick a roll row that may add gems or art from DnDInfo and
 * magic items from one or two named magic tables. Magic item names may hold a {0} placeholder,
 * filled from a weighted list each time a name is taken, and shared preferences control coin
 * randomising and per-subtype duplicate prevention.
 */
package com.bridevo.treasuregeneratorfree;

import android.content.Context;
import android.content.SharedPreferences;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Every nested type here is an inner, non-static class, so each needs an enclosing TreasureTables
 * instance. That is how horde tables reach the shared MagicItems field when they generate
 * treasure.
 */
public class TreasureTables
{
	// Internal Members
	private TreasureIndividual Individual = null; //Stores the Individual treasure tables
	private TreasureHorde Horde = null; //Stores the Horde treasure tables
	/**
	 * Set from the magicItems element. It stays null if that element is absent or loading fails
	 * before it, and horde tables then produce coins only. It is read when treasure is generated,
	 * not when tables are built, so the order of the XML elements does not matter.
	 */
	private MagicItemTables MagicItems = null;
	private static final int MAX_ATTEMPTS_PER_ITEM = 1000; //Rolls refused as duplicates before an item is given up

	//Default Constructor
	public TreasureTables(Context _activityContext, DnDInfo _dndInfo)
	{
		// With a null context nothing is parsed and all three table fields stay null.
		if (_activityContext != null)
		{
	    	//Create a new instance of the Document Builder Factory
	    	DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
	    	
	    	//Open the DnD XML Resources File, closed again when the tables are loaded
	    	try (InputStream rawResource = _activityContext.getResources().openRawResource(R.raw.dnd_magic_items))
	    	{
	    		//Create a new instance of the Document Builder
	    		DocumentBuilder db = dbf.newDocumentBuilder();
	    		
	    		// The whole resource is parsed into memory before any table is built, so a parse
	    		// failure leaves every table null.
	    		Document doc = db.parse(rawResource); 
	    		
	    		if (doc != null)
	    		{
	    			Element docEl = doc.getDocumentElement();
	    			
	    			// Only direct children of the root are examined. Unknown tags are skipped, and
	    			// a repeated tag builds a new set that replaces the earlier one.
	    			NodeList nodeList = docEl.getChildNodes();
	    			
	    			for (int iNodeLoop = 0; iNodeLoop < nodeList.getLength(); iNodeLoop++)
	    			{
	    				Node node = nodeList.item(iNodeLoop);
	    				
	    				// Skips text and comment nodes, such as the whitespace between elements.
	    				if (node != null && Node.ELEMENT_NODE == node.getNodeType())
	    				{
	    					Element eleNode = (Element)node;
	    					
	    					switch(eleNode.getTagName())
	    					{
	    						case "treasureTables":
	    							LoadTreasureTables(eleNode, _dndInfo);
	    							break;
	    						case "magicItems":
	    							LoadMagicItemTables(eleNode,  _dndInfo);
	    							break;
	    					}
	    				}
	    			}
	    		}
	    	}
	    	catch (Exception ex)
	    	{
	    		// Any failure, in parsing or while building a table, is only printed. Tables
	    		// assigned before the failure are kept and the rest stay null.
	    		ex.printStackTrace();
	    	}
    	}
	}
	
	//Returns an array of all TreasureTableBase Objects
	public TreasureTableBase[] getAllTreasureTables()
	{
        // Individual tables come first and then horde tables, each group in XML document order.
        List<TreasureTableBase> lstAllTreasureTables = new ArrayList<TreasureTableBase>();
        lstAllTreasureTables.addAll(Individual.lstTreasureTables);
        lstAllTreasureTables.addAll(Horde.lstTreasureTables);

        //Return the array
        return lstAllTreasureTables.toArray(new TreasureTableBase[lstAllTreasureTables.size()]);
	}
	
	//Loads the Individual and Horde treasure tables
	private void LoadTreasureTables(Element _eleTreasureTables, DnDInfo _dndInfo)
	{
        // Only direct children named individual or horde are used. If either appears twice, the
        // later element's tables replace the earlier ones.
        if (_eleTreasureTables != null)
        {
            NodeList nodeList = _eleTreasureTables.getChildNodes();
            
            for (int iNodeLoop = 0; iNodeLoop < nodeList.getLength(); iNodeLoop++)
            {
            	Node node = nodeList.item(iNodeLoop);
            	
            	if (node != null && Node.ELEMENT_NODE == node.getNodeType())
            	{
            		Element eleNode = (Element)node;
            		
            		switch (eleNode.getTagName())
            		{
	            		case "individual":
	            			Individual = new TreasureIndividual(eleNode);
	            			break;
	            		case "horde":
	            			Horde = new TreasureHorde(eleNode, _dndInfo);	    					
	            			break;
            		}
            	}
            }
        }
	}
	
	/**
	 * Builds the magic item set from the whole magicItems element. DnDInfo is passed down so that
	 * items can fill placeholders from its weapon, armour, ammunition and spell lists.
	 */
	private void LoadMagicItemTables(Element _eleMagicItemTables, DnDInfo _dndInfo)
	{
		MagicItems = new MagicItemTables(_eleMagicItemTables, _dndInfo);
	}
	
	/**
	 * Result of one treasure roll: coin text, mundane item names and magic items. The generators
	 * in this class fill parts they do not produce with empty arrays rather than null.
	 */
	public class CreatedTreasure
	{
		public String Coins;
		public String[] MundaneItems;
		public MagicItemTables.MagicItemWithName[] MagicalItems;
		
		public CreatedTreasure(String _coins, String[] _mundaneItems, MagicItemTables.MagicItemWithName[] _magicalItems)
		{
			Coins = _coins;
			MundaneItems = _mundaneItems;
			MagicalItems = _magicalItems;
		}
	}
	
	// Main TreasureTableBase Class
	public abstract class TreasureTableBase
	{
		public TreasureTableBase()
		{

		}
		
		public abstract String getTableName();
		
		/**
		 * A table's string form is its name, so a horde table for ratings 5 to 10 prints as Horde
		 * Treasure Table (5 - 10).
		 */
		public String toString()
		{
			return getTableName();
		}
		
	    /**
	     * The implementations read the randomiseCoins preference, and the magic item generation
	     * reached from horde tables reads the duplicate-prevention preferences. A null preferences
	     * object is accepted and leaves these flags false.
	     */
	    public abstract CreatedTreasure getCreatedTreasure(SharedPreferences _appPreferences);
	}
	
	//A class storing Individual Treasure Type
	public class TreasureIndividual
	{
		//Internal Class Members
		public List<TreasureTableBase> lstTreasureTables = new ArrayList<TreasureTableBase>();
		
		//Default Constructor
		public TreasureIndividual(Element _treasureTables)
		{
	        if (_treasureTables != null)
	        {
	            // getElementsByTagName matches table elements at any depth below this element, in
	            // document order, not just direct children.
	            NodeList nodeList = _treasureTables.getElementsByTagName("table");
	            
	            for (int iNodeLoop = 0; iNodeLoop < nodeList.getLength(); iNodeLoop++)
	            {
	            	Node node = nodeList.item(iNodeLoop);
	            	
	            	if (node != null && Node.ELEMENT_NODE == node.getNodeType())
	            	{
	            		lstTreasureTables.add(new TreasureTableIndividual((Element)node));
	            	}
	            }
	        }
	        
		}
		
		//Internal Class Containing an individual roll (in a table) for Individual Treasures
		public class TreasureTableRollIndividual
		{
			/**
			 * Inclusive range of the table's dice roll that selects this row. A missing or
			 * non-integer attribute leaves 0.
			 */
			public int RollLow = 0;
			public int RollHigh = 0;
			/**
			 * Dice expressions for each coin type, kept as text for RollDice. An absent attribute
			 * leaves an empty string.
			 */
			public String CopperRoll = "";
			public String SilverRoll = "";
			public String ElectrumRoll = "";
			public String GoldRoll = "";
			public String PlatinumRoll = "";
			
			public TreasureTableRollIndividual(Element _creatorElement)
			{
				if (_creatorElement != null)
				{
					String strAttributeValue = _creatorElement.getAttribute("low");
					
					// TryParse.ParseInteger screens the text first, so a bad value keeps the
					// default instead of making Integer.parseInt throw.
					if (strAttributeValue != null && !strAttributeValue.isEmpty() && TryParse.ParseInteger(strAttributeValue))
					{
						RollLow = Integer.parseInt(strAttributeValue);
					}
					
					strAttributeValue = _creatorElement.getAttribute("high");
					
					if (strAttributeValue != null && !strAttributeValue.isEmpty() && TryParse.ParseInteger(strAttributeValue))
					{
						RollHigh = Integer.parseInt(strAttributeValue);
					}
					
					strAttributeValue = _creatorElement.getAttribute("cp");
					
					if (strAttributeValue != null && !strAttributeValue.isEmpty())
					{
						CopperRoll = strAttributeValue;
					}
					
					strAttributeValue = _creatorElement.getAttribute("sp");
					
					if (strAttributeValue != null && !strAttributeValue.isEmpty())
					{
						SilverRoll = strAttributeValue;
					}
					
					strAttributeValue = _creatorElement.getAttribute("ep");
					
					if (strAttributeValue != null && !strAttributeValue.isEmpty())
					{
						ElectrumRoll = strAttributeValue;
					}
					
					strAttributeValue = _creatorElement.getAttribute("gp");
					
					if (strAttributeValue != null && !strAttributeValue.isEmpty())
					{
						GoldRoll = strAttributeValue;
					}
					
					strAttributeValue = _creatorElement.getAttribute("pp");
					
					if (strAttributeValue != null && !strAttributeValue.isEmpty())
					{
						PlatinumRoll = strAttributeValue;
					}					
				}
			}
		}
		
		//Internal Class Containing an individual table
		public class TreasureTableIndividual extends TreasureTableBase
		{
			/**
			 * The rating range is used only to build the table name. A RatingHigh of 0 marks a
			 * range with no upper end.
			 */
			public int RatingLow = 0;
			public int RatingHigh = 0;
			/**
			 * Dice rolled to choose one of lstTreasureTableRolls.
			 */
			public String Dice = "";
			List<TreasureTableRollIndividual> lstTreasureTableRolls = new ArrayList<TreasureTableRollIndividual>();
			
			public TreasureTableIndividual(Element _creatorElement)
			{
				if (_creatorElement != null)
				{
					String strAttributeValue = _creatorElement.getAttribute("ratingLow");
					
					if (strAttributeValue != null && !strAttributeValue.isEmpty() && TryParse.ParseInteger(strAttributeValue))
					{
						RatingLow = Integer.parseInt(strAttributeValue);
					}
					
					strAttributeValue = _creatorElement.getAttribute("ratingHigh");
					
					if (strAttributeValue != null && !strAttributeValue.isEmpty() && TryParse.ParseInteger(strAttributeValue))
					{
						RatingHigh = Integer.parseInt(strAttributeValue);
					}
					
	                strAttributeValue = _creatorElement.getAttribute("dice");
	                
	                if (strAttributeValue != null && !strAttributeValue.isEmpty())
	                {
	                	Dice = strAttributeValue;
	                }
	                
	                // Collects roll elements at any depth below the table, in document order.
	                NodeList nodeList = _creatorElement.getElementsByTagName("roll");
	                
	                for (int iNodeLoop = 0; iNodeLoop < nodeList.getLength(); iNodeLoop++)
	                {
	                	Node node = nodeList.item(iNodeLoop);
	                	
	                	if (node != null && Node.ELEMENT_NODE == node.getNodeType())
	                	{
	                		lstTreasureTableRolls.add(new TreasureTableRollIndividual((Element)node));
	                	}
	                }
				}
			}

			public String getTableName()
			{
				// Example: RatingLow 0 and RatingHigh 4 give (0 - 4); RatingLow 17 and RatingHigh
				// 0 give (17+).
				return "Individual Treasure Table (" + Integer.toString(RatingLow) + (RatingHigh == 0 ? "+" : " - ") + (RatingHigh == 0 ? "": Integer.toString(RatingHigh)) + ")";
			}
			
		    protected String getGeneratedCoins(SharedPreferences _appPreferences)
		    {
				RollDice diceRoller = new RollDice();
				// This roll selects the coin row. The first row whose inclusive range holds it
				// wins, so overlapping ranges resolve in document order.
				int iRandomRoll = diceRoller.Roll(Dice);
				TreasureTableRollIndividual ttirToGenerate = null;
				// This stays the error text when no row's range holds the roll, for example when
				// the row ranges leave gaps.
				String strGeneratedCoins = "!!ERROR!!";

				boolean bRandomiseCoins = false;
				if (_appPreferences != null)
				{
					// A null preferences object and a missing key both mean false. The flag is
					// passed to every coin roll below.
					bRandomiseCoins = _appPreferences.getBoolean("randomiseCoins", bRandomiseCoins);
				}

				for(TreasureTableRollIndividual ttir : lstTreasureTableRolls)
				{
					if(ttir != null && iRandomRoll >= ttir.RollLow && iRandomRoll <= ttir.RollHigh)
					{
						ttirToGenerate = ttir;
						break;
					}
				}

				if(ttirToGenerate != null)
				{
					// Records whether a coin part has been written, so a space goes only between
					// parts. Example: cp 0, sp 12, ep 0, gp 3, pp 0 give 12sp 3gp.
					boolean bInitialValueAdded = false;
					strGeneratedCoins = "";
					
					// Coins are rolled in the fixed order cp, sp, ep, gp, pp, and any result of
					// zero or less is left out of the text.
					iRandomRoll = diceRoller.Roll(ttirToGenerate.CopperRoll,  bRandomiseCoins);
					
					if(iRandomRoll > 0)
					{
						strGeneratedCoins += Integer.toString(iRandomRoll) + "cp";
						bInitialValueAdded = true;
					}

					iRandomRoll = diceRoller.Roll(ttirToGenerate.SilverRoll,  bRandomiseCoins);

					if(iRandomRoll > 0)
					{
						if(bInitialValueAdded)
						{
							strGeneratedCoins += " ";
						}

						strGeneratedCoins += Integer.toString(iRandomRoll) + "sp";
						bInitialValueAdded = true;
					}

					iRandomRoll = diceRoller.Roll(ttirToGenerate.ElectrumRoll,  bRandomiseCoins);

					if(iRandomRoll > 0)
					{
						if(bInitialValueAdded)
						{
							strGeneratedCoins += " ";
						}

						strGeneratedCoins += Integer.toString(iRandomRoll) + "ep";
						bInitialValueAdded = true;
					}

					iRandomRoll = diceRoller.Roll(ttirToGenerate.GoldRoll,  bRandomiseCoins);

					if(iRandomRoll > 0)
					{
						if(bInitialValueAdded)
						{
							strGeneratedCoins += " ";
						}

						strGeneratedCoins += Integer.toString(iRandomRoll) + "gp";
						bInitialValueAdded = true;
					}

					iRandomRoll = diceRoller.Roll(ttirToGenerate.PlatinumRoll,  bRandomiseCoins);

					if(iRandomRoll > 0)
					{
						if(bInitialValueAdded)
						{
							strGeneratedCoins += " ";
						}

						strGeneratedCoins += Integer.toString(iRandomRoll) + "pp";
						bInitialValueAdded = true;
					}
					
					// Reached when all five results were zero or less, so the row gave no coins.
					if((bInitialValueAdded == false))
					{
						strGeneratedCoins = "Nothing...";
					}
				}

			
				//Return the string that has been created
				return strGeneratedCoins;
		    }
		    
		    public CreatedTreasure getCreatedTreasure(SharedPreferences _appPreferences)
		    {
		    	CreatedTreasure created = null;
		    	
		    	String strGeneratedCoins = getGeneratedCoins(_appPreferences);
		    	
		    	// Individual tables give coins only, so the mundane and magic parts are empty
		    	// arrays.
		    	created = new CreatedTreasure(strGeneratedCoins, new String[0], new MagicItemTables.MagicItemWithName[0]);
		    	
		    	return created;
		    }
		}
		
	}
	
	
	public class TreasureHorde
	{
		public List<TreasureTableBase> lstTreasureTables = new ArrayList<TreasureTableBase>();
		
		public TreasureHorde(Element _treasureTables, DnDInfo _dndInfo)
		{
	        if (_treasureTables != null)
	        {
	            // Like the individual set, this collects table elements at any depth, in document
	            // order.
	            NodeList nodeList = _treasureTables.getElementsByTagName("table");
	            
	            for (int iNodeLoop = 0; iNodeLoop < nodeList.getLength(); iNodeLoop++)
	            {
	            	Node node = nodeList.item(iNodeLoop);
	            	
	            	if (node != null && Node.ELEMENT_NODE == node.getNodeType())
	            	{
	            		lstTreasureTables.add(new TreasureTableHorde((Element)node, _dndInfo));
	            	}
	            }
	        }
		}
		
		public class TreasureTableHorde extends TreasureTableBase
		{
			/**
			 * Candidate rows for the extra contents of a horde, chosen by rolling Dice.
			 */
			public List<TreasureTableHordeRoll> lstTreasureTableRolls = new ArrayList<TreasureTableHordeRoll>();
			
			/**
			 * Kept so getMundaneItems can reach the gem and art lists.
			 */
			public DnDInfo dndInfo;
			
			/**
			 * Unlike the individual tables, these fields stay null when their attribute is absent
			 * or empty. A horde table without cp therefore passes null as the copper expression.
			 */
			public int RatingLow;
			public int RatingHigh;
			public String Dice;
			public String CopperRoll;
			public String SilverRoll;
			public String ElectrumRoll;
			public String GoldRoll;
			public String PlatinumRoll;

	        /**
	         * Horde coins do not depend on the chosen roll row. The five table-level expressions
	         * are rolled on every call, in cp, sp, ep, gp, pp order.
	         */
	        protected String getGeneratedCoins(SharedPreferences _appPreferences)
	        {
	            RollDice diceRoller = new RollDice();
	            int iRandomRoll;

	            String strGeneratedCoins = "";
	            // Ensures a space goes only between written parts. Example: cp 0, sp 0, ep 0, gp
	            // 40, pp 5 give 40gp 5pp.
	            boolean bInitialValueAdded = false;

				boolean bRandomiseCoins = false;
				if (_appPreferences != null)
				{
					bRandomiseCoins = _appPreferences.getBoolean("randomiseCoins", bRandomiseCoins);
				}

	            iRandomRoll = diceRoller.Roll(CopperRoll, bRandomiseCoins);

	            if (iRandomRoll > 0)
	            {
	                strGeneratedCoins += Integer.toString(iRandomRoll) + "cp";
	                bInitialValueAdded = true;
	            }

	            iRandomRoll = diceRoller.Roll(SilverRoll, bRandomiseCoins);

	            if (iRandomRoll > 0)
	            {
	                if (bInitialValueAdded)
	                {
	                	strGeneratedCoins = strGeneratedCoins + " ";
	                }

	                strGeneratedCoins += Integer.toString(iRandomRoll) + "sp";
	                bInitialValueAdded = true;
	            }

	            iRandomRoll = diceRoller.Roll(ElectrumRoll, bRandomiseCoins);

	            if (iRandomRoll > 0)
	            {
	                if (bInitialValueAdded)
	                {
	                    strGeneratedCoins += " ";
	                }

	                strGeneratedCoins += Integer.toString(iRandomRoll) + "ep";
	                bInitialValueAdded = true;
	            }

	            iRandomRoll = diceRoller.Roll(GoldRoll, bRandomiseCoins);

	            if (iRandomRoll > 0)
	            {
	                if (bInitialValueAdded)
	                {
	                	strGeneratedCoins += " ";
	                }

	                strGeneratedCoins += Integer.toString(iRandomRoll) + "gp";
	                bInitialValueAdded = true;
	            }

	            iRandomRoll = diceRoller.Roll(PlatinumRoll, bRandomiseCoins);

	            if (iRandomRoll > 0)
	            {
	                if (bInitialValueAdded)
	                {
	                	strGeneratedCoins += " ";
	                }

	                strGeneratedCoins += Integer.toString(iRandomRoll) + "pp";
	                bInitialValueAdded = true;
	            }
	            
	            if (!bInitialValueAdded)
	            {
	                // Used when every coin result is zero or less. Individual tables show a
	                // different text in this case.
	                strGeneratedCoins = "No Cash...";
	            }

	            //Return the generated cash!
	            return strGeneratedCoins;
	        }

	        /**
	         * Returns gem or art names from DnDInfo for the given type text. Any other type,
	         * including the text null that a missing Type becomes, gives an empty array, and so
	         * does a null dndInfo.
	         */
	        protected String []getMundaneItems(StringBuilder _type, StringBuilder _valueCount)
	        {
	            List<String> lstGeneratedMundaneItems = new ArrayList<String>();
	            
	            if (dndInfo != null && _type != null && _valueCount != null)
	            {
		        	//Generate the required random collections
		        	switch(_type.toString())
		        	{
		        		case "gem":
		        			// The generator receives a fresh StringBuilder copy of the value text
		        			// rather than the caller's builder.
		        			lstGeneratedMundaneItems.addAll(Arrays.asList(dndInfo.Gems.GenerateRandomCollection(new StringBuilder(_valueCount))));
		        			break;
		        		case "art":
		        			lstGeneratedMundaneItems.addAll(Arrays.asList(dndInfo.ArtObjects.GenerateRandomCollection(new StringBuilder(_valueCount))));
		        			break;
		        	}
	            }
	            
	            //Return the mundane items
	            return lstGeneratedMundaneItems.toArray(new String[lstGeneratedMundaneItems.size()]);
	        }

	        public CreatedTreasure getCreatedTreasure(SharedPreferences _appPreferences)
	        {
	            // Mundane and magic items are produced only when a row matches the roll and magic
	            // item tables were loaded. Otherwise the result below holds coins only.
	            TreasureTableHordeRoll tthrToGenerate = getRandomTreasureTableRoll();

	            //Declare variables that will be used to find results
	            CreatedTreasure genTreasure;

	            //Generate the data for the treasure
	            if (tthrToGenerate != null && MagicItems != null)
	            {
	                int iMagicItemCount;
	                RollDice diceRoller = new RollDice();

	                List<MagicItemTables.MagicItemWithName> lstMagicItemsWithName = new ArrayList<MagicItemTables.MagicItemWithName>(); //Create a list to store the Names of all Magical Items

	                //Check if magic items should be output, and if so, how many
	                if ((tthrToGenerate.MagicTable01 != null && !tthrToGenerate.MagicTable01.isEmpty()) && (tthrToGenerate.MagicCount01 != null && !tthrToGenerate.MagicCount01.isEmpty()))
	                {
	                    // Rolls how many items to draw. A count of zero or less gives none, since
	                    // the generator returns an empty array unless the count is positive.
	                    iMagicItemCount = diceRoller.Roll(tthrToGenerate.MagicCount01);

	                    //Generate 'x' number of magical items
	                    lstMagicItemsWithName.addAll(Arrays.asList(MagicItems.GenerateRandomMagicItemsAsObjects(_appPreferences, new StringBuilder(tthrToGenerate.MagicTable01), iMagicItemCount, new String[0])));
	                }

	                //If the second item value has been populated, check if we need to also generate items from here!
	                if ((tthrToGenerate.MagicTable02 != null && !tthrToGenerate.MagicTable02.isEmpty()) && (tthrToGenerate.MagicCount02 != null && !tthrToGenerate.MagicCount02.isEmpty()))
	                {
	                    iMagicItemCount = diceRoller.Roll(tthrToGenerate.MagicCount02);
	                    // Names from the first table are passed as already created, so the second
	                    // table rerolls any item whose name matches one of them, whatever the
	                    // duplicate preferences say.
	                    List<String> lstItemsAlreadyAdded = new ArrayList<String>();

	            		for(MagicItemTables.MagicItemWithName magicItemWithName : lstMagicItemsWithName)
	            		{
	            			if(magicItemWithName != null && magicItemWithName.Name != null)
	            			{
	            				lstItemsAlreadyAdded.add(magicItemWithName.Name);
	            			}
	            		}

	                    //Generate 'x' number of magical items
	                    lstMagicItemsWithName.addAll(Arrays.asList(MagicItems.GenerateRandomMagicItemsAsObjects(_appPreferences, new StringBuilder(tthrToGenerate.MagicTable02), iMagicItemCount, lstItemsAlreadyAdded.toArray(new String[lstItemsAlreadyAdded.size()]))));
	                }
	            	
	                //Sort the item names so they appear alphabetically
	            	Collections.sort(lstMagicItemsWithName, new MagicItemWithNameComparator());

	                //Get the value of the items that we should be checking for
	                String strValueCount = tthrToGenerate.Value + "*" + tthrToGenerate.Count;

	                // The combined list was sorted above because each batch was sorted only within
	                // itself. Value and Count are joined with *, so Value 50 and Count 2d6 give
	                // 50*2d6. Appending a null Type to an empty builder produces the text null,
	                // which matches no mundane type.
	                genTreasure = new CreatedTreasure(
	                		getGeneratedCoins(_appPreferences),
	                		getMundaneItems(new StringBuilder().append(tthrToGenerate.Type), new StringBuilder(strValueCount)), 
	                		lstMagicItemsWithName.toArray(new MagicItemTables.MagicItemWithName[lstMagicItemsWithName.size()]));
	            }
	            else
	            {
	                // No matching row, or no magic item tables: coins only.
	                genTreasure = new CreatedTreasure(getGeneratedCoins(_appPreferences), new String[0], new MagicItemTables.MagicItemWithName[0]);
	            }

	            return genTreasure;
	        }
	        
	        /**
	         * Unlike the other lookups here, this loop does not stop at a match. When ranges
	         * overlap, the last matching row in document order is returned, and null when none
	         * match.
	         */
	        TreasureTableHordeRoll getRandomTreasureTableRoll()
	        {
	            RollDice diceRoller = new RollDice();
	            int iRandomRoll = diceRoller.Roll(Dice);

	            TreasureTableHordeRoll toReturn = null;

	            for (TreasureTableHordeRoll tthrLoop : lstTreasureTableRolls)
	            {
	                if (tthrLoop != null && iRandomRoll >= tthrLoop.RollLow && iRandomRoll <= tthrLoop.RollHigh)
	                {
	                	toReturn = tthrLoop;
	                }
	            }

	            return toReturn;
	        }
	        
			public TreasureTableHorde(Element _creatorElement, DnDInfo _dndInfo)
			{
				if (_creatorElement != null)
				{
					// dndInfo is stored only for a non-null element; otherwise it stays null and
					// getMundaneItems returns nothing.
					dndInfo = _dndInfo;
					
					String strAttributeValue = _creatorElement.getAttribute("ratingLow");
					
					if (strAttributeValue != null && !strAttributeValue.isEmpty() && TryParse.ParseInteger(strAttributeValue))
					{
						RatingLow = Integer.parseInt(strAttributeValue);
					}
					
					strAttributeValue = _creatorElement.getAttribute("ratingHigh");
					
					if (strAttributeValue != null && !strAttributeValue.isEmpty() && TryParse.ParseInteger(strAttributeValue))
					{
						RatingHigh = Integer.parseInt(strAttributeValue);
					}
	                
					strAttributeValue = _creatorElement.getAttribute("dice");
	                
					if (strAttributeValue != null && !strAttributeValue.isEmpty())
					{
						Dice = strAttributeValue;
					}
	                
					strAttributeValue = _creatorElement.getAttribute("cp");
	                
					if (strAttributeValue != null && !strAttributeValue.isEmpty())
					{
						CopperRoll = strAttributeValue;
					}
	                
					strAttributeValue = _creatorElement.getAttribute("sp");
	                
					if (strAttributeValue != null && !strAttributeValue.isEmpty())
					{
						SilverRoll = strAttributeValue;
					}
	                
					strAttributeValue = _creatorElement.getAttribute("ep");
	                
					if (strAttributeValue != null && !strAttributeValue.isEmpty())
					{
						ElectrumRoll = strAttributeValue;
					}
	                
					strAttributeValue = _creatorElement.getAttribute("gp");
	                
					if (strAttributeValue != null && !strAttributeValue.isEmpty())
					{
						GoldRoll = strAttributeValue;
					}
	                
					strAttributeValue = _creatorElement.getAttribute("pp");
	                
					if (strAttributeValue != null && !strAttributeValue.isEmpty())
					{
						PlatinumRoll = strAttributeValue;
					}
					
	                // Roll rows are collected at any depth below the table, in document order.
	                NodeList nodeList = _creatorElement.getElementsByTagName("roll");
	                
	                for (int iNodeLoop = 0; iNodeLoop < nodeList.getLength(); iNodeLoop++)
	                {
	                	Node node = nodeList.item(iNodeLoop);
	                	
	                	if (node != null && Node.ELEMENT_NODE == node.getNodeType())
	                	{
	                		lstTreasureTableRolls.add(new TreasureTableHordeRoll((Element)node));
	                	}
	                }
				}
			}
			
			public String getTableName()
			{
				// Uses the same naming rule as individual tables: RatingLow 11 and RatingHigh 16
				// give Horde Treasure Table (11 - 16).
				return "Horde Treasure Table (" + Integer.toString(RatingLow) + (RatingHigh == 0 ? "+" : " - ") + (RatingHigh == 0 ? "": Integer.toString(RatingHigh)) + ")";
			}
						
			public class TreasureTableHordeRoll
			{
				public int RollLow;
				public int RollHigh;
				/**
				 * Value defaults to 0, while Type, Count and the magic fields stay null when their
				 * attributes are absent or empty.
				 */
				public int Value;
				public String Type;
				public String Count;
				/**
				 * Two optional pairs of magic table name and item count. A pair is used only when
				 * both its table and its count are non-empty.
				 */
				public String MagicTable01;
				public String MagicTable02;
				public String MagicCount01;
				public String MagicCount02;
				
				public TreasureTableHordeRoll(Element _creatorElement)
				{
					if(_creatorElement != null)
					{
						String strAttributeValue = _creatorElement.getAttribute("low");
						
					    if (strAttributeValue != null && !strAttributeValue.isEmpty() && TryParse.ParseInteger(strAttributeValue))
					    {
					        RollLow = Integer.parseInt(strAttributeValue);
					    }

					    strAttributeValue = _creatorElement.getAttribute("high");
					    
					    if (strAttributeValue != null && !strAttributeValue.isEmpty() && TryParse.ParseInteger(strAttributeValue))
					    {
					        RollHigh = Integer.parseInt(strAttributeValue);
					    }

					    strAttributeValue = _creatorElement.getAttribute("value");
					    
					    if (strAttributeValue != null && !strAttributeValue.isEmpty() && TryParse.ParseInteger(strAttributeValue))
					    {
					        Value = Integer.parseInt(strAttributeValue);
					    }

					    strAttributeValue = _creatorElement.getAttribute("type");
					    
					    if (strAttributeValue != null && !strAttributeValue.isEmpty())
					    {
					        Type = strAttributeValue;
					    }

					    strAttributeValue = _creatorElement.getAttribute("count");
					    
					    if (strAttributeValue != null && !strAttributeValue.isEmpty())
					    {
					        Count = strAttributeValue;
					    }

					    strAttributeValue = _creatorElement.getAttribute("magicTable");
					    
					    if (strAttributeValue != null && !strAttributeValue.isEmpty())
					    {
					        MagicTable01 = strAttributeValue;
					    }

					    strAttributeValue = _creatorElement.getAttribute("magicTable2");
					    
					    if (strAttributeValue != null && !strAttributeValue.isEmpty())
					    {
					        MagicTable02 = strAttributeValue;
					    }

					    strAttributeValue = _creatorElement.getAttribute("magicCount");
					    
					    if (strAttributeValue != null && !strAttributeValue.isEmpty())
					    {
					        MagicCount01 = strAttributeValue;
					    }

					    strAttributeValue = _creatorElement.getAttribute("magicCount2");
					    
					    if (strAttributeValue != null && !strAttributeValue.isEmpty())
					    {
					        MagicCount02 = strAttributeValue;
					    }
					}
				}
			}
		}
	}

	public class MagicItemTables
	{
		/**
		 * Flat list of all magic tables, searched by exact Name in GetMagicItem.
		 */
		List<MagicItemTable> lstMagicItemTables = new ArrayList<MagicItemTable>();
		
		public MagicItemTables(Element _magicItemTables, DnDInfo _dndInfo)
		{
			if(_magicItemTables != null)
			{
	            // Reads table elements inside every tables element at any depth, so all groups
	            // merge into one list.
	            NodeList nodeList = _magicItemTables.getElementsByTagName("tables");
	            
	            for (int iNodeLoop = 0; iNodeLoop < nodeList.getLength(); iNodeLoop++)
	            {
	            	Node node = nodeList.item(iNodeLoop);
	            	
	            	if (node != null && Node.ELEMENT_NODE == node.getNodeType())
	            	{
	            		Element eleNode = (Element)node;
	            		
		                NodeList nodeTableList = eleNode.getElementsByTagName("table");
		                
		                for (int iNodeTableLoop = 0; iNodeTableLoop < nodeTableList.getLength(); iNodeTableLoop++)
		                {
		                	Node tableNode = nodeTableList.item(iNodeTableLoop);
		                	
		                	if (tableNode != null && Node.ELEMENT_NODE == tableNode.getNodeType())
		                	{
			                	lstMagicItemTables.add(new MagicItemTable((Element)tableNode, _dndInfo));			                	
		                	}
		                }
	            	}
	            }
			}
		}

		public class MagicItemTable
		{
			/**
			 * From the itemTable attribute, and stays null when that attribute is absent. It must
			 * equal the table text given in a horde row.
			 */
			public String Name;
			public String DiceRoll;			
			List<MagicItem> lstMagicItems = new ArrayList<MagicItem>();
			
			public MagicItemTable(Element _magicTable, DnDInfo _dndInfo)
			{
				if(_magicTable != null)
				{
					String strAttributeValue = _magicTable.getAttribute("itemTable");
					
					if(strAttributeValue != null && !strAttributeValue.isEmpty())
					{
						Name = strAttributeValue;
					}

					strAttributeValue = _magicTable.getAttribute("dice");
					
					if(strAttributeValue != null && !strAttributeValue.isEmpty())
					{
						DiceRoll = strAttributeValue;
					}

			        // Every direct child element becomes a MagicItem, whatever its tag.
			        NodeList nodeList = _magicTable.getChildNodes();
			        
			        for (int iNodeLoop = 0; iNodeLoop < nodeList.getLength(); iNodeLoop++)
			        {
			        	Node node = nodeList.item(iNodeLoop); 
			                			    	
				        if (node != null && Node.ELEMENT_NODE == node.getNodeType())
				        {
				        	lstMagicItems.add(new MagicItem((Element)node, _dndInfo));
				        }
			        }
				}
			}
			
			//Rolls the table dice and returns the item whose range contains the roll
			public MagicItem GetRandomMagicItem()
			{
				RollDice diceRoller = new RollDice();
				// The first item whose inclusive range holds the roll wins. When none does the
				// result is null, which makes the caller's naming step throw and its catch return
				// no items.
				int iDiceRoll = diceRoller.Roll(DiceRoll);
				
				MagicItem toReturn = null;
				
				for(MagicItem item : lstMagicItems)
				{
					if(item != null && iDiceRoll >= item.RollLow && iDiceRoll <= item.RollHigh)
					{
						toReturn = item;
						break;
					}
				}
				
				return toReturn;
			}
			
			public class MagicItem
			{
				public int RollLow;
				public int RollHigh;
				String Name;
				public String SubType;
				public String Book;
				public String Page;
				public String Rarity;
				/**
				 * Read through DnDInfo.SpellLevel.getSpellLevel. Below, it is used only for scroll
				 * items, to choose the spell list.
				 */
				public DnDInfo.SpellLevel SpellLevel = DnDInfo.SpellLevel.Unknown;
				/**
				 * Source of the text that replaces {0} in Name. When it is null, getName returns
				 * Name unchanged.
				 */
				RandomItemValue randomItemValue = null;
				
				DnDInfo dndInfo = null;
				
				public MagicItem(Element _magicItem, DnDInfo _dndInfo)
				{
					dndInfo = _dndInfo;
					
					if(_magicItem != null)
					{
						String strAttributeValue = _magicItem.getAttribute("low");
						
						if(strAttributeValue != null && !strAttributeValue.isEmpty() && TryParse.ParseInteger(strAttributeValue))
						{
							RollLow = Integer.parseInt(strAttributeValue);
						}

						strAttributeValue = _magicItem.getAttribute("high");
						
						if(strAttributeValue != null && !strAttributeValue.isEmpty() && TryParse.ParseInteger(strAttributeValue))
						{
							RollHigh = Integer.parseInt(strAttributeValue);
						}
						
						// For an absent attribute getAttribute returns an empty string, not null,
						// so Name and the text fields below become empty rather than null.
						Name = _magicItem.getAttribute("item");
						
						SubType = _magicItem.getAttribute("subType");

						Book = _magicItem.getAttribute("book");
						Page = _magicItem.getAttribute("page");
						Rarity = _magicItem.getAttribute("rarity");
						SpellLevel = DnDInfo.SpellLevel.getSpellLevel(_magicItem.getAttribute("spellLevel"));						
					}
					
					// Only names with a {0} placeholder get a value source.
					if(Name != null && Name.contains("{0}"))
					{	
						DnDInfo.GenericItemList randomGenericItemList = null;
						boolean bAttributesFound = false;
						Element eleValue = null;

				        NodeList nodeList = _magicItem.getElementsByTagName("value");
				        
				        if(nodeList.getLength() > 0)
				        {
				        	// Only the first value element below the item is used. With
				        	// attributes, it is taken as a complete dice and roll list; without
				        	// them, its roll texts name the DnDInfo entries to keep.
				        	eleValue = (Element)(nodeList.item(0));
				        	
				        	if(eleValue.getAttributes().getLength() > 0)
				        	{
				        		bAttributesFound = true;
				        	}
				        	else
				        	{
				        		bAttributesFound = false;
				        	}
				        }
				        
				        //Check whether the subtype contains a specific series of weapons/armour/ammunition
				        switch(SubType)
				        {
				        	// Weapons, armour and ammunition share one rule. With no value element
				        	// the whole DnDInfo list is used; a value element without attributes
				        	// filters that list; a value element with attributes is used as given.
				        	case "weapon":
					        	if(eleValue == null) //If no element has been found, use the basic item list
					        	{
					        		randomGenericItemList = dndInfo.Weapons;
					        	}
					        	else if(bAttributesFound == false) //No attributes, only possible values
					        	{
					        		randomGenericItemList = GetListOfMatchingGenericItems(dndInfo.Weapons, eleValue);
					        	}
					        	else //Attribues found - use these directly
					        	{
					        		randomItemValue = new RandomItemValue(eleValue);
					        	}
				        		break;
				        	case "armour":
					        	if(eleValue == null) //If no element has been found, use the basic item list
					        	{
					        		randomGenericItemList = dndInfo.Armours;
					        	}
					        	else if(bAttributesFound == false) //No attributes, only possible values
					        	{
					        		randomGenericItemList = GetListOfMatchingGenericItems(dndInfo.Armours, eleValue);
					        	}
					        	else //Attribues found - use these directly
					        	{
					        		randomItemValue = new RandomItemValue(eleValue);
					        	}
				        		break;
				        	case "ammunition":
					        	if(eleValue == null) //If no element has been found, use the basic item list
					        	{
					        		randomGenericItemList = dndInfo.Ammunition;
					        	}
					        	else if(bAttributesFound == false) //No attributes, only possible values
					        	{
					        		randomGenericItemList = GetListOfMatchingGenericItems(dndInfo.Ammunition, eleValue);
					        	}
					        	else //Attribues found - use these directly
					        	{
					        		randomItemValue = new RandomItemValue(eleValue);
					        	}
				        		break;
				        	case "scroll":
					        	// Scrolls ignore any value element and pick evenly among the spell
					        	// names DnDInfo returns for SpellLevel.
					        	randomItemValue = new RandomItemValue(dndInfo.Spells.GetSpellList(SpellLevel));
				        		break;
		            		default:
		            			// Other subtypes get a value source only from an explicit value
		            			// element.
		            			if(eleValue != null)
		            			{
							        randomItemValue = new RandomItemValue(eleValue);
		            			}
		            			break;
				        }
				        
			            // A DnDInfo list was chosen, so it is turned into a built value element
			            // and then read the same way as one from XML. If no entry matched, this is
			            // null and the placeholder stays unfilled.
			            if (randomGenericItemList != null)
			            {
			                int iRandomCounter = 0;
			                Document doc = null;
			                
			            	// A failure to create the document is ignored, and randomItemValue
			            	// then stays null.
			            	try
			            	{
					            DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
					            DocumentBuilder db = dbf.newDocumentBuilder();
					            doc = db.newDocument();
			            	}
			            	catch (Exception ex)
			            	{
			            		
			            	}
			            	
			            	if(doc != null)
			            	{
				            	Element eleRoot = doc.createElement("value");
				            	
			                    for (DnDInfo.GenericItemList.GenericItem genericItem : randomGenericItemList.lstGenericItems)
			                    {
			                    	if(genericItem != null)
			                    	{
			                    		Element eleRandomItem = doc.createElement("roll");
			                    		
			                    		// Builds consecutive inclusive ranges sized by
			                    		// RandomWeight. Example: weights 3, 1 and 2 give rolls
			                    		// 1-3, 4-4 and 5-6, and the dice below becomes d6.
			                    		eleRandomItem.setAttribute("low", Integer.toString(iRandomCounter + 1));
			                            iRandomCounter += genericItem.RandomWeight;
			                            eleRandomItem.setAttribute("high", Integer.toString(iRandomCounter));
			                            eleRandomItem.setTextContent(genericItem.Name);
			                            
			                            eleRoot.appendChild(eleRandomItem);
			                    	}
			                    }

			                    // The total weight sets the die size. When every weight is
			                    // positive, the ranges run from 1 up to that total with no gaps.
			                    eleRoot.setAttribute("dice", "d" + Integer.toString(iRandomCounter));
			                    
			                    randomItemValue = new RandomItemValue(eleRoot);
			            	}
			            }
					}
				}
				
				/**
				 * Rolls afresh on each call, so two calls on the same item can give different
				 * names. The generator therefore takes the name once per roll and keeps it.
				 */
				public String getName()
				{
					String toReturn;
					
					//Check if any generic substitution needs to be made
					if(Name.contains("{0}") && randomItemValue != null)
					{
						toReturn = Name.replace("{0}", randomItemValue.GetRandomItemValue());
					}
					else
					{
						toReturn = Name;
					}
					
					return toReturn;
				}
				
		        /**
		         * Keeps the DnDInfo entries whose Name exactly equals a roll's text, in roll
		         * order, with no check for repeats, so a repeated text adds its entry twice.
		         * Returns null when nothing matches.
		         */
		        DnDInfo.GenericItemList GetListOfMatchingGenericItems(DnDInfo.GenericItemList _genericItems, Element _genericValueList)
		        {
		            DnDInfo.GenericItemList toReturn = null;
		            
		            if(_genericItems != null && _genericValueList != null)
		            {
		            	List<DnDInfo.GenericItemList.GenericItem> lstGenericItems = new ArrayList<DnDInfo.GenericItemList.GenericItem>();
		            			            	
				        NodeList nodeList = _genericValueList.getElementsByTagName("roll");

				        for (int iNodeLoop = 0; iNodeLoop < nodeList.getLength(); iNodeLoop++)
				        {
				        	Node node = nodeList.item(iNodeLoop);
				        	
				        	if(node != null && Node.ELEMENT_NODE == node.getNodeType())
				        	{
				        		for(DnDInfo.GenericItemList.GenericItem giLoop : _genericItems.lstGenericItems)
				        		{
				        			if(giLoop != null && giLoop.Name.equals(node.getTextContent()))
				        			{
				        				lstGenericItems.add(giLoop);
				        				break;
				        			}
				        		}
				        	}
				        }

		                if (lstGenericItems.size() > 0)
		                {
		                    // Built through the dndInfo instance because GenericItemList is an
		                    // inner class of DnDInfo.
		                    toReturn = dndInfo.new GenericItemList(lstGenericItems.toArray(new DnDInfo.GenericItemList.GenericItem[lstGenericItems.size()]));
		                }
		            }

		            return toReturn;
		        }
		        
		        /**
		         * A dice expression plus ItemValues with inclusive ranges. Both constructors end
		         * in LoadRandomItemElement.
		         */
		        public class RandomItemValue
		        {
		        	String DiceRoll;
		        	List<ItemValue> lstItemValues = new ArrayList<ItemValue>();
		        	
		        	public RandomItemValue(Element _randomItemElement)
		        	{
		        		LoadRandomItemElement(_randomItemElement);
		        	}
		        	
		        	/**
		        	 * Gives each string a range one roll wide. Example: three names give dice d3
		        	 * and ranges 1-1, 2-2 and 3-3. A null array leaves DiceRoll null and the list
		        	 * empty.
		        	 */
		        	public RandomItemValue(String[] _lstRandomValues)
		        	{
		        		if(_lstRandomValues != null)
		        		{
		        			Document doc = null;
		        			
		        			try
		        			{
		        				DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
		        				DocumentBuilder db = dbf.newDocumentBuilder();
		        			    doc = db.newDocument();
		        			}
		        			catch(Exception e)
		        			{
		        				
		        			}
		        			
		        			if(doc != null)
		        			{
		        				Element xRandomItemElement = doc.createElement("value");
		        				xRandomItemElement.setAttribute("dice", "d" + Integer.toString(_lstRandomValues.length));
		        				
		        				int iCounter = 0;
		        				
		        				for(String strRandomItem : _lstRandomValues)
		        				{
		        					Element xRandomValue = doc.createElement("roll");
		        					iCounter += 1;
		        					xRandomValue.setAttribute("low", Integer.toString(iCounter));
		        					xRandomValue.setAttribute("high", Integer.toString(iCounter));
		        					xRandomValue.setTextContent(strRandomItem);
		        					xRandomItemElement.appendChild(xRandomValue);
		        				}

		        				LoadRandomItemElement(xRandomItemElement);
		        			}
		        		}

		        	}
		        	
		        	/**
		        	 * Appends to lstItemValues rather than replacing it, and finds roll elements
		        	 * at any depth.
		        	 */
		        	void LoadRandomItemElement(Element _randomItemElement)
		        	{
		        		if(_randomItemElement != null)
		        		{
		        			String strAttributeValue = _randomItemElement.getAttribute("dice");
		        			
		        			if(strAttributeValue != null && !strAttributeValue.isEmpty())
		        			{
		        				DiceRoll = strAttributeValue;
		        			}
		        			
		            		NodeList nodeList = _randomItemElement.getElementsByTagName("roll");
	            			
		            		for(int iNodeLoop = 0; iNodeLoop < nodeList.getLength(); iNodeLoop++)
		            		{
		            			Node node = nodeList.item(iNodeLoop);
		            			
		            			if (node != null && Node.ELEMENT_NODE == node.getNodeType())
		            			{
		            				lstItemValues.add(new ItemValue((Element)node));
		            			}
		            		}
		        		}
		        	}
		        	
		        	public String GetRandomItemValue()
		        	{
			        	//Roll to select a random item to be used
			            RollDice diceRoller = new RollDice();
			            // The first matching range wins. When none matches, the error text is
			            // returned and ends up inside the item name.
			            int iRandomRoll = diceRoller.Roll(DiceRoll);
			            
			            String toReturn = "!!ERROR!!";
			            
			            for(ItemValue itemValue : lstItemValues)
			            {
			            	if(itemValue != null && iRandomRoll >= itemValue.RollLow && iRandomRoll <= itemValue.RollHigh)
			            	{
			            		toReturn = itemValue.Value;
			            		break;
			            	}
			            }
			            
			            return toReturn;
		        	}
		        	
		        	public class ItemValue
		        	{
		        		public int RollLow;
		        		public int RollHigh;
		        		public String Value;
		        		
		        		public ItemValue(Element _itemValue)
		        		{
		        			if(_itemValue != null)
		        			{
		            			String strAttributeValue = _itemValue.getAttribute("low");
		            			
		            			if(strAttributeValue != null && !strAttributeValue.isEmpty() && TryParse.ParseInteger(strAttributeValue))
		            			{
		            				RollLow = Integer.parseInt(strAttributeValue);
		            			}

		            			strAttributeValue = _itemValue.getAttribute("high");
		            			
		            			if(strAttributeValue != null && !strAttributeValue.isEmpty() && TryParse.ParseInteger(strAttributeValue))
		            			{
		            				RollHigh = Integer.parseInt(strAttributeValue);
		            			}
		            			
		            			// The full text content of the element, including the text of any
		            			// nested elements.
		            			Value = _itemValue.getTextContent();
		        			}
		        		}
		        	}
		        }
			}
		}
		
		/**
		 * Rolls _itemCount items from the named table, fewer when it has no allowed name left, and
		 * returns them sorted by name, with repeats merged into Count where duplicates are allowed.
		 */
		public MagicItemWithName[] GenerateRandomMagicItemsAsObjects(SharedPreferences _appPreferences, StringBuilder _table, int _itemCount, String[] _magicalItemsAlreadyCreated)
	    {
	        //Declare the list of magical items that will be returned
	        List<MagicItemWithName> lstToReturn = new ArrayList<MagicItemWithName>();

	        //Check if all required elements are set
	        if (_itemCount > 0)
	        {
	            // Any exception discards every item built so far and returns an empty array. One
	            // example is a table name that matches no table, which makes GetMagicItem return
	            // null and the naming step throw.
	            try
	            {
	                //Loop through and generate the magic items
	                for (int iLoop = 0; iLoop < _itemCount; iLoop++)
	                {
	                    // Per-item state. Because the counter is pre-incremented in the loop test,
	                    // an item is given up after exactly 1000 refused rolls, and generation
	                    // goes on with the next one.
	                    boolean bItemAdded = false;
	                    int iAttempts = 0;

	                    //Loop to attempt to generate a 'new' item, giving up once MAX_ATTEMPTS_PER_ITEM rolls are all refused,
	                    //as when every name the table gives is already in use
	                    do
	                    {
	                        // The table is looked up by name on every attempt, so each retry is a
	                        // fresh roll.
	                        MagicItemTable.MagicItem randomMagicItem = GetMagicItem(_table.toString());

	                        // The name has {0} already filled, so items that differ only in the
	                        // filled value count as different names.
	                        String magicItemName = randomMagicItem.getName();

	                        //Variables determining the possibility of this being a duplicate item
	                        String prefLookupName = "";
	                        boolean bUniqueItem = false;

	                        // Maps each listed subtype to the preference that turns on duplicate
	                        // prevention for it.
	                        switch (randomMagicItem.SubType)
	                        {
	                            case "wondrousItem":
	                                prefLookupName = "duplicateWondrousItemsPrevention";
	                                break;
	                            case "potion":
	                                prefLookupName = "duplicatePotionsPrevention";
	                                break;
	                            case "scroll":
	                                prefLookupName = "duplicateScrollsPrevention";
	                                break;
	                            case "weapon":
	                                prefLookupName = "duplicateWeaponsPrevention";
	                                break;
	                            case "ammunition":
	                                prefLookupName = "duplicateAmmunitionPrevention";
	                                break;
	                            case "armour":
	                                prefLookupName = "duplicateArmourPrevention";
	                                break;
	                            case "ring":
	                                prefLookupName = "duplicateRingsPrevention";
	                                break;
	                            case "rod":
	                                prefLookupName = "duplicateRodsPrevention";
	                                break;
	                            case "staff":
	                                prefLookupName = "duplicateStaffsPrevention";
	                                break;
	                        }

	                        //Try to obtain the value of the preference
	                        if (_appPreferences != null)
	                        {
	                        	// Defaults to false, which allows duplicates, when preferences are
	                        	// null or the key is unset.
	                        	bUniqueItem = _appPreferences.getBoolean(prefLookupName, bUniqueItem);
	                        }

	                        //Define current match so it can be determined if there should be duplicates
	                        boolean bCheckForUniqueItem = true; //Default True
	                        
	                        MagicItemWithName miwnMatch = null; //By default, don't return an item

	                        // Looks for an item already produced in this call that has the same
	                        // name.
	                        for(MagicItemWithName miwnLoop : lstToReturn)
	                        {
	                        	if(miwnLoop != null && miwnLoop.Name.equals(magicItemName))
	                        	{
	                        		miwnMatch = miwnLoop;
	                        		break;
	                        	}
	                        }

	                        //Only attempt to add the item to the collection if the item is either unique, or the preference has been turned off for duplicate prevention
	                        if (bCheckForUniqueItem == false || !bUniqueItem || miwnMatch == null)
	                        {
	                            //Ensure that this item hasn't already been created.  If so, we need to regenerate
	                            if (_magicalItemsAlreadyCreated == null || !Arrays.asList(_magicalItemsAlreadyCreated).contains(magicItemName))
	                            {
	                                // Reached when duplicates are allowed or the name is new. A
	                                // repeat raises Count instead of adding an entry, so three
	                                // rolls of one name give one entry with Count 3. Names listed
	                                // in _magicalItemsAlreadyCreated are always rerolled, whatever
	                                // the preference.
	                                if (miwnMatch != null)
	                                {
	                                	miwnMatch.Count += 1;
	                                }
	                                else
	                                {
	                                    //Add this item to the list to be returned
	                                	lstToReturn.add(new MagicItemWithName(new StringBuilder(magicItemName), randomMagicItem));
	                                }

	                                //Flag that the item has been added so we can break out of this loop
	                                bItemAdded = true;
	                            }
	                        }
	                    } while (!bItemAdded && ++iAttempts < MAX_ATTEMPTS_PER_ITEM);
	                }

	                // Sort list alphabetically 
	                Collections.sort(lstToReturn, new MagicItemWithNameComparator()); 
	            }
	            catch(Exception ex)
	            {
	            	lstToReturn = new ArrayList<MagicItemWithName>();
	            }
	        }

	        //Generate the array that will be returned
	        return lstToReturn.toArray(new MagicItemWithName[lstToReturn.size()]);
	    }
		
	    /**
	     * Uses the first table whose Name equals the text exactly. Returns null when no table
	     * matches or the chosen table's roll hits no item.
	     */
	    MagicItemTable.MagicItem GetMagicItem(String _table)
	    {
	        MagicItemTable.MagicItem toReturn = null;

	        for (MagicItemTable magicItemTable : lstMagicItemTables)
	        {
	            if (magicItemTable != null && magicItemTable.Name.equals(_table))
	            {
	                toReturn = magicItemTable.GetRandomMagicItem();
	                break;
	            }
	        }
	        
	        return toReturn;
	    }
		
		/**
		 * Pairs a rolled item with the name fixed when it was rolled, because MagicItem.getName
		 * can fill {0} differently on each call. Count holds the number of merged repeats.
		 */
		public class MagicItemWithName
		{
			public String Name;
			public MagicItemTable.MagicItem Item;
			public int Count = 1;
			
			public MagicItemWithName(StringBuilder _name, MagicItemTable.MagicItem _magicItem)
			{
				Name = _name.toString();
				Item = _magicItem;
			}
			
			/**
			 * Example: Count 2 and Name Potion give 2x Potion; a null Name gives an empty string.
			 */
			public String toString()
			{
				String strToReturn = "";
				
				if (Name != null)
				{
					strToReturn = Integer.toString(Count) + "x " + Name;
				}
				
				return strToReturn;
			}
		}
	}
	
	/**
	 * Orders by String.compareTo on Name, which is case-sensitive, so uppercase letters sort
	 * before lowercase. A null item or a null name compares equal to everything.
	 */
	private class MagicItemWithNameComparator implements Comparator<MagicItemTables.MagicItemWithName>
	{
		public int compare(MagicItemTables.MagicItemWithName _miwnFirst, MagicItemTables.MagicItemWithName _miwnSecond)
		{
			int iToReturn = 0;
			
			//If first and second items, and names are not null...
			if (_miwnFirst != null && _miwnSecond != null && _miwnFirst.Name != null && _miwnSecond.Name != null)
			{
				iToReturn = _miwnFirst.Name.compareTo(_miwnSecond.Name); 
			}
			
			return iToReturn;
		}
	}
}
