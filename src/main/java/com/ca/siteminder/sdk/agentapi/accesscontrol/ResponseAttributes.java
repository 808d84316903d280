/*
 * Stores PolicyInfo fields plus string values grouped by an integer kind, in a map from Integer
 * kind to a Vector of values. addAttribute fills the map, creating it and each kind's Vector on
 * first use. getAttributes and getKinds read it back as arrays, and setAttributeMap can replace it
 * outright.
 */
package com.ca.siteminder.sdk.agentapi.accesscontrol;

import java.util.HashMap;
import java.util.Map;
import java.util.Vector;

/**
 * Class to hold response attributes for PolicyServer, grouped by kind
 *
 */
public class ResponseAttributes extends PolicyInfo {

    static public final int KIND_FIRST = 1;
    static public final int KIND_SECOND = 2;
    static public final int KIND_THIRD = 3;

    private Map attributes;
     
    public ResponseAttributes() { }
    
    public ResponseAttributes(int type, int status, int version, 
        int scope, int mode, String id, String description) {
        super(type, status, version, scope, mode, id, description);
    }

    public void addAttribute(int kind, String value) {
        if (attributes==null) attributes = new HashMap();
        // Kinds are boxed so they can serve as map keys.
        Integer key = new Integer(kind);
        Vector vec = (Vector)attributes.get(key);
        if (vec==null) {
            vec = new Vector();
            attributes.put(key, vec);
        }
        vec.add(value);
    }

    public String[] getAttributes(int kind) {
        Vector vec = 
            attributes!=null?(Vector)attributes.get(new Integer(kind)):null;
        // Stays null when nothing was added or the kind is unknown; it is never an empty array.
        String[] toreturn = null;
        if (vec!=null) {
            toreturn = new String[vec.size()];
            for(int i=0;i<vec.size();i++) {
                toreturn[i] = vec.get(i).toString();
            }
        }
        return toreturn;
    }
    
    public int[] getKinds() {
        // Key order follows the map's iteration order, not the order kinds were added.
        if (attributes==null) return null;
        
        Object[] keys = attributes.keySet().toArray();
        int[] toreturn = new int[keys.length];
        for(int i=0;i<keys.length;i++) {
            toreturn[i] = ((Integer)keys[i]).intValue();
        }
        return toreturn;
    }

    public Map getAttributeMap() { return attributes; }

    /**
     * A map set here must hold Integer keys and Vector values, or the getters throw
     * ClassCastException.
     */
    public void setAttributeMap(Map map) { attributes = map; }

}
