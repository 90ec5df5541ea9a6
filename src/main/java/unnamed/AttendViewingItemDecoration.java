package unnamed;

import android.content.Context;

import androidx.recyclerview.widget.DividerItemDecoration;

/** A divider line between the rows of a vertical list. */
public class AttendViewingItemDecoration extends DividerItemDecoration {

    public AttendViewingItemDecoration(Context context) {
        super(context, VERTICAL);
    }
}
