/*
 * Adapts label/value pairs for a spinner. The closed spinner and its drop-down rows both take the
 * view that ArrayAdapter builds and overwrite its text with the pair's first element, so the
 * second element stays unseen for the caller to use.
 */
package unnamed;

import android.content.Context;
import android.util.Pair;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.util.ArrayList;

/** The sort spinner's adapter: each option shows its label, the first value of its pair. */
public class SortMethodAdapter extends ArrayAdapter<Pair<String, String>> {

    public SortMethodAdapter(Context context, int resource, ArrayList<Pair<String, String>> options) {
        super(context, resource, options);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // The row resource must be a bare TextView for this cast; without the setText below, the
        // row would show the Pair's toString.
        TextView view = (TextView) super.getView(position, convertView, parent);
        view.setText(getItem(position).first);
        return view;
    }

    @Override
    public View getDropDownView(int position, View convertView, ViewGroup parent) {
        TextView view = (TextView) super.getDropDownView(position, convertView, parent);
        view.setText(getItem(position).first);
        return view;
    }
}
