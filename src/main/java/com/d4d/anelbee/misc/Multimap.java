/*
 * HashMap from each key to a list of values, grown one value at a time by putOne.
 */
package com.d4d.anelbee.misc;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class Multimap<K, V> extends HashMap<K, List<V>>
{
    /**
     * Returns true if the key already had a list and false if a new one was made: putOne("a",1)
     * gives false and {a=[1]}, then putOne("a",2) gives true and {a=[1,2]}.
     */
    public boolean putOne(K key, V value)
    {
        if(this.containsKey(key))
        {
            List<V> list = this.get(key); // Guaranteed not null
            list.add(value);
            return true;
        }
        else
        {
            List<V> list  = new ArrayList<>();
            list.add(value);
            this.put(key, list);
            return false;
        }
    }
}
