/*
 * Declares an empty class that holds an empty nested item class.
 */
package com.cysavan.android.gpulumera.edit;

public class EditOptions {
    public static class EditOptionsItem {

    }
}
