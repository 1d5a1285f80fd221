/*
 * Base for forms drawn with the qmbform library. onCreateView inflates fragment_form and keeps its
 * list view. buildForm starts a fresh descriptor for subclasses to fill, and storedValues carries
 * answers between rebuilds.
 */
package hk.ralteto.schoolinkdev.base;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.quemb.qmbform.FormManager;
import com.quemb.qmbform.descriptor.FormDescriptor;
import com.quemb.qmbform.descriptor.Value;

import hk.ralteto.schoolinkdev.R;

import java.util.HashMap;

/**
 * A form shown in a list view. Answers are kept by row tag in storedValues, so a rebuilt form
 * gets them back; the fragment instance (and with it storedValues) outlives its view.
 */
public class BaseFormFragment extends BaseFragment {

    protected FormDescriptor formDescriptor;
    protected ListView listView;
    protected FormManager formManager;
    protected HashMap<String, Value<?>> storedValues = new HashMap<>();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_form, container, false);
        listView = (ListView) view.findViewById(R.id.formListView);
        return view;
    }

    /**
     * Starts a new, empty form; subclasses add their sections after calling this.
     */
    public void buildForm() {
        // The previous descriptor is dropped; values survive only through storedValues.
        formDescriptor = FormDescriptor.newInstance();
    }

    /**
     * The cell config for rows; a new map on each call, so callers may change it for one row.
     */
    public HashMap<String, Object> getFormConfig() {
        return new HashMap<String, Object>();
    }

    public void storeValue(String tag, Value<?> value) {
        // A later value for the same tag replaces the earlier one.
        storedValues.put(tag, value);
    }

    public Value<?> getStoredValue(String tag) {
        // Null when the tag was never stored.
        return storedValues.get(tag);
    }

    public boolean hasStoredValue(String tag) {
        // A tag stored with a null value counts as absent.
        return storedValues.get(tag) != null;
    }
}
