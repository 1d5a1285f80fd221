/*
 * Narrows ObjectListArrowAdapter to strings, shown as themselves through the default
 * getDisplayText.
 */
package hk.ralteto.schoolinkdev.adapters;

import android.content.Context;

import java.util.List;

/**
 * A list of texts, one row each with an arrow.
 */
public class CommonListArrowAdapter extends ObjectListArrowAdapter {

    public CommonListArrowAdapter(Context context, List<String> items) {
        super(context, items);
    }
}
