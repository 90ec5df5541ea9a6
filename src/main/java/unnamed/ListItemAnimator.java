package unnamed;

import androidx.recyclerview.widget.DefaultItemAnimator;

/** The lists' item animator, with the default animations. */
public class ListItemAnimator extends DefaultItemAnimator {
}
