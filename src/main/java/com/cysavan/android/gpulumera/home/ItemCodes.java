/*
 * Translates home item id strings into integer codes for features and filters, using one stateless
 * static chain of comparisons.
 */
package com.cysavan.android.gpulumera.home;

public class ItemCodes {

    // Maps an item id to its numeric code; null or unknown ids give -1.
    public static int toItemCode(String id) {
        int code = -1;

        if (id == null) {
            return code;
        }

        // Comparison ignores case, so "item_feature_leg" also gives 103. Codes are not in branch
        // order: feature codes run from 101 to 116 with 112 unused, ITEM_EDIT_FILTER is 200 and
        // ITEM_FILTER_NEWYORK is 201.
        if (id.equalsIgnoreCase("ITEM_FEATURE_FACELIFT")) {
            code = 101;
        } else if (id.equalsIgnoreCase("ITEM_FEATURE_BLEMISHES")) {
            code = 102;
        } else if (id.equalsIgnoreCase("ITEM_FEATURE_LEG")) {
            code = 103;
        } else if (id.equalsIgnoreCase("ITEM_FEATURE_FABS")) {
            code = 104;
        } else if (id.equalsIgnoreCase("ITEM_FEATURE_MABS")) {
            code = 105;
        } else if (id.equalsIgnoreCase("ITEM_FEATURE_WAIST")) {
            code = 106;
        } else if (id.equalsIgnoreCase("ITEM_FEATURE_SOFTENING")) {
            code = 107;
        } else if (id.equalsIgnoreCase("ITEM_FEATURE_LIQUIFY")) {
            code = 108;
        } else if (id.equalsIgnoreCase("ITEM_FEATURE_PELVIS")) {
            code = 109;
        } else if (id.equalsIgnoreCase("ITEM_FEATURE_NOSE")) {
            code = 110;
        } else if (id.equalsIgnoreCase("ITEM_FEATURE_WHITENING")) {
            code = 111;
        } else if (id.equalsIgnoreCase("ITEM_FILTER_NEWYORK")) {
            code = 201;
        } else if (id.equalsIgnoreCase("ITEM_FEATURE_BREAST")) {
            code = 113;
        } else if (id.equalsIgnoreCase("ITEM_FEATURE_PECS")) {
            code = 114;
        } else if (id.equalsIgnoreCase("ITEM_FEATURE_TANNING")) {
            code = 115;
        } else if (id.equalsIgnoreCase("ITEM_EDIT_FILTER")) {
            code = 200;
        } else if (id.equalsIgnoreCase("ITEM_FEATURE_WHITE_TANNING")) {
            code = 116;
        }

        return code;
    }
}
