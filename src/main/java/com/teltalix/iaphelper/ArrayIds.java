/*
 * Holds integer resource IDs for the donation name and product ID arrays.
 */
package com.teltalix.iaphelper;

public final class ArrayIds {
    public static final int donate_names = 2130903045;
    public static final int donate_product_ids;

    static {
        donate_product_ids = 2130903046;
    }
}
