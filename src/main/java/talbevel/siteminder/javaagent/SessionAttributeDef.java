package talbevel.siteminder.javaagent;

import java.util.HashMap;
import java.util.Map;
import java.util.Vector;

/**
 * Contains a set of int keys, each bound to a list of string values.
 * Values added for the same key are collected in the order they were added.
 */

public class SessionAttributeDef extends SessionDef
{
	public static final int GROUP_ONE = 1;
	public static final int GROUP_TWO = 2;
	public static final int GROUP_THREE = 3;

    /**
     * Internal member used to store all the key/value pairs.
     */
	private Map valuesByKey = null; //key = Integer, value=Vectors of values

	/**
	 * Stores the key/ value pair passed by the caller.
	 *
	 * @param pi_nKey The key that this value needs to be associated with.
	 * @param pi_szValue The vaue to associate with this key.
	 */
	public void addValue(int pi_nKey, String pi_szValue)
	{
	    // The map is created on the first add, so getKeys, getValues and getValueMap return null
	    // until then.
	    if (null == valuesByKey ){
	    	valuesByKey = new HashMap();
	    }
	    // Integer compares by value, so every add with the same int reaches the same list.
	    Integer nKey = new Integer(pi_nKey);
	    Vector allValues = (Vector)valuesByKey.get(nKey);

	    if (allValues == null){
	    	allValues =  new Vector();
	    	valuesByKey.put(nKey, allValues);
	    }
	    // Duplicate values are kept; the order of adding is kept.
	    allValues.add(pi_szValue);
	}

	/**
	 * Returns the values associated with the key.
	 *
	 * @param nKey The key for which the values need to be returned.
	 * @return the values, or null if the key has none.
	 */
	public String[] getValues(int nKey)
	{
		Vector allValues = null;
		if (valuesByKey != null)
			allValues = (Vector)valuesByKey.get(new Integer(nKey));
		if (allValues == null)
			return null;
		String[] retValue = new String[allValues.size()];
		for (int i = 0; i < allValues.size(); i++)
			retValue[i] = allValues.get(i).toString();
		return retValue;
	}

	/**
	 * @return An array as int[] of the keys that are currently available in this
	 * SessionAttributeDef, or null if none were added.
	 */
	public int[] getKeys()
	{
		if (valuesByKey == null)
			return null;
		// Keys come in HashMap order, not in the order they were added.
		Object[] allKeys = valuesByKey.keySet().toArray();
		int[] retArray = new int[allKeys.length];
		for (int i = 0; i < allKeys.length; i++)
			retArray[i] = ((Integer)allKeys[i]).intValue();
		return retArray;
	}

	/**
	 * @return the Map that stores all the key/value pairs for this SessionAttributeDef.
	 */
	public Map getValueMap()
	{
		// The live map is returned; changes to it change this definition.
		return this.valuesByKey;
	}

    /**
	 * Sets the content of this SessionAttributeDef to the content of the supplied Map.
	 *
	 * @param pi_valMap The map of key values pairs that need to be associated for this session.
	 */
	public void setValueMap(Map pi_valMap)
	{
		// The map is used directly; its keys must be Integer and its values Vector, or the casts
		// in addValue, getValues and getKeys fail.
		this.valuesByKey = pi_valMap;
	}
}
