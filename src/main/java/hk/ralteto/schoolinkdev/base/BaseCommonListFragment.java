/*
 * Builds its view as a bare ListView created in code and makes the fragment its click listener, so
 * subclasses only set an adapter on listView and implement onItemClick.
 */
package hk.ralteto.schoolinkdev.base;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

/**
 * A screen that is one list; subclasses fill listView and answer taps in onItemClick.
 */
public abstract class BaseCommonListFragment extends BaseFragment implements AdapterView.OnItemClickListener {

    protected ListView listView;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // A new ListView is made on each view creation, so listView always points at the current
        // view after a rebuild.
        listView = new ListView(getActivity());
        listView.setOnItemClickListener(this);
        return listView;
    }

    @Override
    public abstract void onItemClick(AdapterView<?> parent, View view, int position, long id);
}
