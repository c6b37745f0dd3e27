/*
 * Holds an item's path, title and state, which starts at 0.
 */
package com.cysavan.android.gpulumera.e;

public class ItemInfo {

    public int state = 0;
    public String path;
    public String title;
}
