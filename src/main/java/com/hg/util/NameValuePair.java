/*
 * Public mutable pair of a name and a value of any type; type starts at 1.
 */
package com.hg.util;

public class NameValuePair {
    public String name;
    public Object value;
    public int type = 1;
    public NameValuePair(String name, Object value) {
       this.name = name;
       this.value = value;
    }
}
