/*
 * Keeps pending requests as an insertion-ordered list of key and value pairs. Two parallel lists
 * back it, and every mutator changes both together, so index i in keys always matches index i in
 * values. Being Serializable, the whole queue can be persisted, provided eMMaRequestDetails is
 * serializable too.
 */
package com.solvalio.android;

import java.io.Serializable;
import java.util.ArrayList;

class eMMaPendingRequests implements Serializable
{

    private static final long serialVersionUID = 1L;

    //============================================================================//
    // members
    //============================================================================//

    private ArrayList<String> keys = new ArrayList<String>();
    private ArrayList<eMMaRequestDetails> values = new ArrayList<eMMaRequestDetails>();

    //============================================================================//
    // Public implementation
    //============================================================================//


    int size()
    {
        return keys.size();
    }
    
    boolean containsKey (String key)
    {
        return (keys.contains(key));
    }
    
    eMMaRequestDetails get (String key)
    {
        int index = keys.indexOf(key);
        if (index == -1) return null;
        return values.get(index); 
    }
    /**
     * There is no duplicate check, so putting an existing key adds a second entry, and get and
     * removeKey then act only on the first one.
     */
    void put (String key, eMMaRequestDetails value)
    {
        keys.add(key);
        values.add(value);
    }
    
    void removeKey (String key)
    {
        int index = keys.indexOf(key);
        if (index >= 0 )
        {
            keys.remove(index); 
            values.remove(index);
        }
    }
    /**
     * Finds the value with equals and removes the first match together with its key at the same
     * index.
     */
    void removeValue (eMMaRequestDetails value)
    {
        int index = values.indexOf(value);
        if (index >= 0)
        {
            keys.remove(index); 
            values.remove(index);
        }
    }
    
    /**
     * Returns the backing list itself; callers must not add or remove through it, or keys and
     * values fall out of step.
     */
    ArrayList<eMMaRequestDetails> requests()
    {
        return values;
    }
    
    void clear ()
    {
        keys.clear();
        values.clear();
    }

}
