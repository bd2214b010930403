// Stand-in for the com.seppius.i18n.plurals library (not served by any registry): hands on to
// Resources.getQuantityString, which applies the platform's plural rules.
package com.seppius.i18n.plurals;

import android.content.Context;

public class PluralResources {

    public static String getQuantityString(Context context, int id, int quantity, Object... formatArgs) {
        return context.getResources().getQuantityString(id, quantity, formatArgs);
    }
}
