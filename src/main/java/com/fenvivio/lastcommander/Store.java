/*
 * Declares a key-value storage contract for ints, strings and booleans, with a default argument on
 * each read.
 */
package com.fenvivio.lastcommander;

/** طبقة تخزين مجرّدة. */
interface Store {
    int getInt(String k,int d);
    void putInt(String k,int v);
    String getString(String k,String d);
    void putString(String k,String v);
    boolean getBool(String k,boolean d);
    void putBool(String k,boolean v);
    void remove(String k);
}
