/*
 * Shows KeyValueStringPair items in a list or spinner by their value while letting callers look up
 * positions by key. Both the closed row and the drop-down row are built by ArrayAdapter and then
 * relabeled with getValue. getPosition(String) scans the items for a matching key.
 */
package jp.co.welrirel.printsystem.sharpprintserviceplugin.views.adapters;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.List;

import jp.co.welrirel.printsystem.sharpprintserviceplugin.models.KeyValueStringPair;

public class KeyValueStringPairArrayAdapter extends ArrayAdapter<KeyValueStringPair> {

    public KeyValueStringPairArrayAdapter(@NonNull final Context context, final int resource) {
        super(context, resource);
    }

    public KeyValueStringPairArrayAdapter(@NonNull final Context context, final int resource, @NonNull final List<KeyValueStringPair> objects) {
        super(context, resource, objects);
    }

    @NonNull
    @Override
    public View getView(final int position, @Nullable final View convertView, @NonNull final ViewGroup parent) {
        // The cast holds only when the layout resource is itself a TextView, since no field ID is
        // passed to ArrayAdapter. The toString text ArrayAdapter sets is replaced here.
        final TextView layout = (TextView)super.getView(position, convertView, parent);
        layout.setText(getItem(position).getValue());
        return layout;
    }

    @NonNull
    @Override
    public View getDropDownView(final int position, @Nullable final View convertView, @NonNull final ViewGroup parent) {
        final TextView layout = (TextView)super.getDropDownView(position, convertView, parent);
        layout.setText(getItem(position).getValue());
        return layout;
    }

    /**
     * Overloads the inherited getPosition(KeyValueStringPair). Returns the first index whose key
     * equals the argument, or -1 when none match, including on an empty adapter.
     */
    public int getPosition(@NonNull final String key) {
        for (int i = 0; i < getCount(); i++) {
            if (key.equals(getItem(i).getKey())) {
                return i;
            }
        }
        return -1;
    }
}
