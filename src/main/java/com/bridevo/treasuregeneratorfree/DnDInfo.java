/*
 * Loads treasure reference data (armour, weapons, ammunition, gems, art objects and spells) from
 * an XML raw resource and makes random picks from it. The DnDInfo constructor parses the document
 * once and hands each top-level section to a GenericItemList or SpellList, which keep their
 * entries in lists. Callers then read the public list fields and ask them for uniform,
 * cost-filtered or weighted random picks. GetItemValueByName reads the "Nx Name" strings that
 * GenerateRandomCollection produces and looks up their cost again. Each random pick creates a new
 * RollDice, whose result is used as a 1-based index.
 */
package com.bridevo.treasuregeneratorfree;

import android.content.Context;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class DnDInfo {
	
	/**
	 * Maps spell levels to their numbers, with Unknown (-1) for any value outside 0 to 9.
	 */
	public enum SpellLevel {
		Cantrip(0), One(1), Two(2), Three(3), Four(4), Five(5), Six(6), Seven(7), Eight(8), Nine(9), Unknown(-1); 
		
		private final int iEnumValue; 
		
		private SpellLevel(int _iEnumValue) {
			iEnumValue = _iEnumValue;
		}
		
		private int getiEnumValue() {
			return iEnumValue;
		}
		
		/**
		 * Linear scan over the constants, so 4 gives Four, while 10 or -5 fall through to Unknown.
		 */
		public static SpellLevel getSpellLevel(int _iSpellLevel) {
			for(SpellLevel SpellLevelValue : SpellLevel.values()) {
				if(_iSpellLevel == SpellLevelValue.getiEnumValue()) {
					return SpellLevelValue;
				}
			}
			return Unknown;
		}
		
		/**
		 * Only the exact lowercase text "cantrip" is matched by name. Any other text must parse as
		 * an integer, so "3" gives Three, while "Cantrip", "" or null give Unknown.
		 */
		public static SpellLevel getSpellLevel(String _strSpellLevel) {
			if(_strSpellLevel != null
					&& !_strSpellLevel.isEmpty()) {
				switch(_strSpellLevel) {
					case "cantrip":
						return Cantrip;
					default:
						if(TryParse.ParseInteger(_strSpellLevel)) {
							return getSpellLevel(Integer.parseInt(_strSpellLevel));
						}
				}
			}
			
			
			return Unknown;
		}
	}
	
	/**
	 * Inner class, so it can only be created through a DnDInfo instance. The XML constructor keeps
	 * only direct child elements whose tag equals the child name, in document order.
	 */
	public class GenericItemList {
		protected final List<GenericItem> lstGenericItems = new ArrayList<>();
		
		public GenericItemList(StringBuilder _childName, Element _itemList) {
			String childName = _childName.toString();
			if(_itemList != null 
					&& !childName.isEmpty()) {
				
				NodeList nodeList = _itemList.getChildNodes();
				for(int iNodeLoop = 0 ; iNodeLoop < nodeList.getLength() ; iNodeLoop++) {
					Node node = nodeList.item(iNodeLoop);
					if(node != null
							&& Node.ELEMENT_NODE == node.getNodeType()) {
						Element eleNode = (Element) node;
						if(childName.equals(eleNode.getTagName())) {
							lstGenericItems.add(new GenericItem(eleNode));
						}
					}
				}
			}
		}
		
		/**
		 * Null entries in the array are dropped, so the list never holds nulls from this path.
		 */
		public GenericItemList(GenericItem[] arrayGenericItems) {
			if ( arrayGenericItems != null) {
				for (GenericItem genericItem : arrayGenericItems) {
					if(genericItem != null) {
						lstGenericItems.add(genericItem);
					}
				}
			}
		}
		
		public GenericItem[] getAllItems() {
			return lstGenericItems.toArray(new GenericItem[0]);
		}
		
		/**
		 * An empty list makes the get call throw, and the catch returns a default item whose Name
		 * is "!!ERROR!!".
		 */
		public GenericItem getRandomItem() {
			GenericItem toReturn;
			try {
				RollDice diceRoller = new RollDice();
				// The roll is shifted down by one to index the list, so a roll of 1 picks the
				// first item.
				toReturn = lstGenericItems.get(diceRoller.Roll(lstGenericItems.size()) - 1);
			} catch (Exception e) {
				toReturn = new GenericItem();
			}
			
			return toReturn;
		}
		
		/**
		 * Returns the first item whose Name matches exactly, or null when nothing matches or the
		 * argument is null.
		 */
		public GenericItem getItemByName(StringBuilder _toProcess) {
			GenericItem toReturn = null;
			if(_toProcess != null) {
				for(GenericItem giItem : lstGenericItems) {
					if(_toProcess.toString().equals(giItem.Name)) {
						toReturn = giItem;
						break;
					}
				}
			}
			
			return toReturn;
		}
		
		/**
		 * Collects every item with exactly this cost and picks one at random. With no match, it
		 * returns a default item named "!!ERROR!!" instead of null.
		 */
		public GenericItem RandomItemBasedOnCost(int _cost) {
			GenericItem toReturn = new GenericItem(); 
			List<GenericItem> lstGenericItemsWithMatchingCost = new ArrayList<>();
			for (GenericItem genericItem : lstGenericItems) {
				if(genericItem != null
						&& _cost == genericItem.Cost) {
					lstGenericItemsWithMatchingCost.add(genericItem);
				}
			}
			
			if(lstGenericItemsWithMatchingCost.size() > 0) {
				RollDice diceRoller = new RollDice();				
				toReturn = lstGenericItemsWithMatchingCost.get(diceRoller.Roll(lstGenericItemsWithMatchingCost.size()) - 1);
			}
			return toReturn;
		}
		
		/**
		 * Expects "cost*count" text. The part before '*' is the cost, and the part after it goes
		 * to the dice roller as the number of picks. Duplicate picks are merged and sorted by
		 * name, so picks Ruby, Onyx, Ruby give "1x Onyx" and "2x Ruby". A non-numeric cost gives
		 * an empty array.
		 */
		public String[] GenerateRandomCollection(StringBuilder _toProcess) {
			List<String> toReturn = new ArrayList<String>();
			if(_toProcess != null) {
				String[] strToProcessSplit = _toProcess.toString().split("\\x2A");
				if(strToProcessSplit.length > 0) {
					List<String>lstRandomItems = new ArrayList<>();
					
					if(TryParse.ParseInteger(strToProcessSplit[0])) {
						int iItemValue = Integer.parseInt(strToProcessSplit[0]);
						RollDice diceRoller = new RollDice();
						int iRandomCount = diceRoller.Roll(strToProcessSplit[1]);
						for(int iLoop = 0; iLoop < iRandomCount; iLoop++) {
							lstRandomItems.add(RandomItemBasedOnCost(iItemValue).Name);
						}
					}
					
					if(lstRandomItems.size() > 0) {
						// The TreeSet gives each distinct name once, in sorted order, and
						// frequency counts how often it occurs in the raw list.
						Set<String> setRandomItems = new TreeSet<String>(lstRandomItems);					
						for(String strRandomItem : setRandomItems) {
							toReturn.add(Integer.toString(Collections.frequency(lstRandomItems, strRandomItem)) + "x "
									   + strRandomItem);
						}						
					}
				}
			}
			
			return toReturn.toArray(new String[0]);
		}
		
		/**
		 * Weighted pick. Only the first list item matching each given name is used, and its
		 * RandomWeight is added to the total. Names with no match add nothing. If no name matches,
		 * or the weights sum to zero or less, the result stays "!!ERROR!!".
		 */
		public String GenerateRandomItem(String[] _strArrayOfItemsToPickFrom) {
			String toReturn = "!!ERROR!!";
			
			if(_strArrayOfItemsToPickFrom != null) {
				List<GenericItem> lstGenericItemsToCreateRandomItem = new ArrayList<>();
				
				int iRandomTotal = 0;
				
				for(String strItemName : _strArrayOfItemsToPickFrom) {
					for(GenericItem genericItemFromList : lstGenericItems) {
						if(genericItemFromList != null 
								&& genericItemFromList.Name.equals(strItemName)) {
							lstGenericItemsToCreateRandomItem.add(genericItemFromList);
							iRandomTotal += genericItemFromList.RandomWeight;
							break;
						}
					}
				}
				
				if(iRandomTotal > 0) {
					RollDice diceRoller = new RollDice();
					int iRandomNumber = diceRoller.Roll(iRandomTotal);
					int iRandomCounter = 0;
					// Walks the running weight sum. With weights 3 and 1 (total 4), rolls 1 to 3
					// land on the first item and a roll of 4 passes 3 and lands on the second.
					for(GenericItem genericItem : lstGenericItemsToCreateRandomItem) {
						iRandomCounter += genericItem.RandomWeight; 
						if(iRandomNumber <= iRandomCounter) {
							toReturn = genericItem.Name;
							break;
						}
					}
				}
				
			}
			
			return toReturn;
		}
		
		/**
		 * Picks from every item in the list, weighted by RandomWeight.
		 */
		public String GenerateRandomItem() {
			List<String> lstItems = new ArrayList<>();
			for(GenericItem genericItem : lstGenericItems) {
				if(genericItem != null) {
					lstItems.add(genericItem.Name);
				}
			}
			return GenerateRandomItem(lstItems.toArray(new String[0]));
		}
		
		/**
		 * Public fields hold the parsed attributes. The defaults stay in place for missing or
		 * non-numeric attributes, and the no-argument constructor returns them all unchanged.
		 */
		public class GenericItem {
			public int Cost = 0;
			public String Type = "unknown";
			public String Class = "N/A";
			public int RandomWeight = 1;
			public String Name = "!!ERROR!!";
			
			public GenericItem() {}
			
			public GenericItem(Element _itemElement) {
				this(_itemElement, new StringBuilder("unknown"));
			}
			
			/**
			 * The type override is used only when the element has no non-empty "type" attribute.
			 * Cost and randomWeight are kept only when they parse as integers.
			 */
			public GenericItem(Element _itemElement, StringBuilder _typeOverride) {
				if(_itemElement != null) {
					String strAttributeValue = _itemElement.getAttribute("cost");
					if(strAttributeValue != null
							&& !strAttributeValue.isEmpty()) {
						if(TryParse.ParseInteger(strAttributeValue)) {
							Cost = Integer.parseInt(strAttributeValue);
						}
					}
					
					strAttributeValue = _itemElement.getAttribute("type");
					if(strAttributeValue != null
							&& !strAttributeValue.isEmpty()) {
						Type = strAttributeValue;
					} else {
						Type = _typeOverride.toString();
					}
					
					strAttributeValue = _itemElement.getAttribute("class");
					if(strAttributeValue != null
							&& !strAttributeValue.isEmpty()) {
						Class = strAttributeValue;
					}
					
					strAttributeValue = _itemElement.getAttribute("randomWeight");
					if(strAttributeValue != null
							&& !strAttributeValue.isEmpty()) {
						if(TryParse.ParseInteger(strAttributeValue)) {
							RandomWeight = Integer.parseInt(strAttributeValue);
						}
					}	
					
					// The name is the element's full text content, taken without trimming.
					Name = _itemElement.getTextContent();
				}
			}
		}
	}
	
	/**
	 * getElementsByTagName searches all descendants, so nested "spellList" elements at any depth
	 * are loaded, each through LoadSpellList.
	 */
	public class SpellList {
		protected final List<Spell> lstSpells = new ArrayList<>();
		
		public SpellList(Element _spellList) {
			if(_spellList != null) {
				NodeList nodeList = _spellList.getElementsByTagName("spellList");
				for(int iNodeLoop = 0 ; iNodeLoop < nodeList.getLength() ; iNodeLoop++) {
					Node node = nodeList.item(iNodeLoop);
					if(node != null
							&& Node.ELEMENT_NODE == node.getNodeType()) {
						Element eleNode = (Element) node;
						LoadSpellList(eleNode);
					}
				}
			}
		}
		
		/**
		 * A list whose spellLevel attribute is missing or does not map to a level (e.g. "10") is
		 * skipped entirely. Spells with empty text are skipped too.
		 */
		protected void LoadSpellList(Element _spellList) {
			if(_spellList != null) {
				SpellLevel spellLevel = SpellLevel.Unknown;
				String strSpellLevel = _spellList.getAttribute("spellLevel");
				if(strSpellLevel != null) {
					spellLevel = SpellLevel.getSpellLevel(strSpellLevel);
				}
				
				if(SpellLevel.Unknown != spellLevel) {
					NodeList nodeList = _spellList.getElementsByTagName("spell");
					for(int iNodeLoop = 0 ; iNodeLoop < nodeList.getLength() ; iNodeLoop++) {
						Node node = nodeList.item(iNodeLoop);
						if(node != null
								&& Node.ELEMENT_NODE == node.getNodeType()) {
							Element eleNode = (Element) node;
							
							String strSpellName = eleNode.getTextContent();
							if(strSpellName != null
									&& !strSpellName.isEmpty()) {
								lstSpells.add(new Spell(new StringBuilder(strSpellName), spellLevel));
							}
						}
					}
				}
			}
		}
		
		
		
		/**
		 * Formats each matching spell for display. The level name comes from the enum constant, so
		 * a level-three spell gives "Fireball (Level Three)" and a cantrip gives "Light
		 * (Cantrip)".
		 */
		public String[] GetSpellList(SpellLevel _spellLevel) {
			List<String> lstSpellsOfMatchingLevel = new ArrayList<>();
			for(Spell spell : lstSpells) {
				if(spell != null
						&& _spellLevel == spell.Level) {
					lstSpellsOfMatchingLevel.add(spell.Name + " (" + (SpellLevel.Cantrip == _spellLevel ? "" : "Level ") + _spellLevel + ")");
				}
			}
			
			return lstSpellsOfMatchingLevel.toArray(new String[lstSpellsOfMatchingLevel.size()]);
		}
		
		/**
		 * Picks from the formatted strings, not the raw names. With no spells at that level, or if
		 * the pick throws, the result is "!!ERROR!!".
		 */
		public String GetRandomSpell(SpellLevel _spellLevel) {
			String toReturn = "!!ERROR!!";

			String[] spellList = GetSpellList(_spellLevel);
			
			if(spellList != null
					&& spellList.length > 0) {
				try {
					RollDice diceRoller = new RollDice();
					
					toReturn = spellList[diceRoller.Roll(spellList.length) - 1];
				} catch (Exception e) {}				
			}
			
			return toReturn;
		}
		
		protected class Spell {
			public String Name = "";
			public SpellLevel Level = SpellLevel.Unknown;
			
			public Spell(StringBuilder _name, SpellLevel _level) {
				Name = _name.toString();
				Level = _level;
			}
		}
	}
	
	
	/**
	 * A null context, a parse failure or a missing section leaves the matching public fields null.
	 * An exception is only printed, so sections parsed before the failure stay loaded.
	 */
	public DnDInfo(Context _activityContext) {
		
		if(_activityContext != null) {
			DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
			DocumentBuilder db;
			// try-with-resources closes the raw resource stream after parsing, on both success and
			// failure.
			try (InputStream rawResource = _activityContext.getResources().openRawResource(R.raw.dnd_info)) {
				db = dbf.newDocumentBuilder();
				Document doc = db.parse(rawResource);
				if(doc != null) {
					
					Element docEl = doc.getDocumentElement();
					
					NodeList nodeList = docEl.getChildNodes();
					for(int iNodeLoop = 0 ; iNodeLoop < nodeList.getLength() ; iNodeLoop++) {
						Node node = nodeList.item(iNodeLoop);
						if(node != null
								&& Node.ELEMENT_NODE == node.getNodeType()) {
							Element eleNode = (Element) node;
							// Each section tag has its own child tag name. Unrecognised tags are
							// ignored, and a repeated tag replaces the earlier list.
							switch(eleNode.getTagName()) {
								case "armours":
									Armours = new GenericItemList(new StringBuilder("armour"), eleNode);
									break;
								case "weapons":
									Weapons = new GenericItemList(new StringBuilder("weapon"), eleNode);
									break;
								case "ammunition":
									Ammunition = new GenericItemList(new StringBuilder("ammoType"), eleNode);
									break;
								case "gems":
									Gems = new GenericItemList(new StringBuilder("gem"), eleNode);
									break;
								case "artObjects":
									ArtObjects = new GenericItemList(new StringBuilder("artObject"), eleNode);
									break;
								case "spells":
									Spells = new SpellList(eleNode);
									break;
								}
						}
					}					
				}
			} catch (Exception ex) {
				ex.printStackTrace();
			} 
		}
	}
	
	/**
	 * These initialisers run before the constructor body even though they appear after it, so the
	 * assignments made while parsing are not overwritten.
	 */
	public GenericItemList Armours = null;
	public GenericItemList Weapons = null;
	public GenericItemList Ammunition = null; 
	public GenericItemList Gems = null;
	public GenericItemList ArtObjects = null;
	public SpellList Spells = null;
	
	/**
	 * Only Gems and ArtObjects are searched, in that order, and the first exact name match wins.
	 * Everything up to the first space is dropped, so "2x Ruby" looks up "Ruby"; text with no
	 * space is used whole. The result is 0 when nothing matches.
	 */
	public int GetItemValueByName(StringBuilder _toProcess) {
		int toReturn = 0;
		if(_toProcess != null) {
			List<GenericItemList> lstAllGenericItems = new ArrayList<>(); 
			lstAllGenericItems.add(Gems);
			lstAllGenericItems.add(ArtObjects);
			
			String strStringValuePassed = _toProcess.toString();
			
			if(strStringValuePassed != null
					&& !strStringValuePassed.isEmpty()) {
				
				// skip the leading quantity prefix, e.g. "2x "
				String strItemToFind = strStringValuePassed.substring(strStringValuePassed.indexOf(' ') + 1);				
				
				boolean bFound = false;
				
				// bFound ends the outer loop too, so a name present in both lists takes its cost
				// from Gems.
				for(GenericItemList gilstList : lstAllGenericItems) {
					if(gilstList != null) {
						for(GenericItemList.GenericItem giItem : gilstList.getAllItems()) {
							if(giItem != null
									&& giItem.Name != null
									&& true == giItem.Name.equals(strItemToFind)) {
								toReturn = giItem.Cost;
								bFound = true;
								break;
							}
						}
					}
					if(true == bFound) {
						break;
					}
				}
			}
		}
		
		return toReturn;
	}
}
