/*
 * Shows objects in listitem_arrow rows. ArrayAdapter inflates or reuses the row and fills text1
 * from toString. getView then writes the getDisplayText value over that text and styles the arrow
 * image.
 */
package hk.ralteto.schoolinkdev.adapters;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import hk.ralteto.schoolinkdev.R;
import hk.ralteto.schoolinkdev.helpers.UIHelpers;

import java.util.List;

/**
 * A list of any objects, one row each with its text and an arrow. Subclasses choose the text by
 * overriding getDisplayText.
 */
public class ObjectListArrowAdapter extends ArrayAdapter<Object> {

    /**
     * The raw List is handed to ArrayAdapter<Object>, hence the suppressed unchecked warning.
     */
    @SuppressWarnings("unchecked")
    public ObjectListArrowAdapter(Context context, List objects) {
        super(context, R.layout.listitem_arrow, android.R.id.text1, objects);
    }

    /**
     * Defaults to String.valueOf, so a null item shows as "null".
     */
    public String getDisplayText(Object object) {
        return String.valueOf(object);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = super.getView(position, convertView, parent);

        ((TextView) view.findViewById(android.R.id.text1)).setText(getDisplayText(getItem(position)));
        // The arrow style is applied on every bind, so reused rows get it too.
        UIHelpers.setArrowStyle((ImageView) view.findViewById(R.id.arrow), getContext());

        return view;
    }
}
