/*
 * Declares back-press handling and the mapping of an item id to an integer code.
 */
package com.cysavan.android.gpulumera.home;

public interface HomeNavigator {
    boolean onBackPressed();

    int getItemCode(final String id);
}
