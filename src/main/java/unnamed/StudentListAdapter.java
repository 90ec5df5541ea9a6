/*
 * Renders each entry of a caller-owned list as one line of text and reports taps to an optional
 * listener. Sorting or refilling that list changes what is shown once the caller notifies the
 * adapter. Each row layout is used directly as a TextView, and onChildClick is the only listener
 * method called from here.
 */
package unnamed;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.libeka.attendance.ucheckplusprof_gyotong_native.R;
import com.libeka.attendance.ucheckplusprof_gyotong_native.VO_StudentList.RootItem;
import com.libeka.attendance.ucheckplusprof_gyotong_native.VO_StudentList.StudentItem;

import java.util.ArrayList;

/** Shows the students of the list it is given; it keeps that list object and never copies it. */
public class StudentListAdapter extends RecyclerView.Adapter<StudentListAdapter.ViewHolder> {

    /**
     * onGroupClick and onChildLongClick belong to the contract, but nothing in this adapter calls
     * them.
     */
    public interface ItemActionListener {
        void onGroupClick(int groupPosition, int childPosition, RootItem rootItem);

        void onChildClick(int groupPosition, RootItem item);

        void onChildLongClick(int groupPosition, RootItem item);
    }

    /**
     * Keeps no view references, since each row is a single TextView reached through itemView.
     */
    static class ViewHolder extends RecyclerView.ViewHolder {
        ViewHolder(View itemView) {
            super(itemView);
        }
    }

    private final ArrayList<RootItem> items;
    private final Context context;
    private ItemActionListener itemActionListener;

    public StudentListAdapter(ArrayList<RootItem> items, Context context) {
        this.items = items;
        this.context = context;
    }

    public void setItemActionListener(ItemActionListener itemActionListener) {
        this.itemActionListener = itemActionListener;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // attachToRoot is false because RecyclerView adds the row itself; parent is still passed
        // so the layout's size params apply.
        return new ViewHolder(LayoutInflater.from(context).inflate(R.layout.studentlist_item, parent, false));
    }

    @Override
    public void onBindViewHolder(final ViewHolder holder, int position) {
        // Every entry must be a StudentItem; any other RootItem fails this cast.
        StudentItem item = (StudentItem) items.get(position);
        ((TextView) holder.itemView).setText(context.getString(R.string.student_row,
                item.accountName, item.accountId, item.deptName, item.totalAccrueTime));
        // The listener is set again on each bind and reads the position at click time, since the
        // bound position may be stale after items move.
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                int position = holder.getAdapterPosition();
                // With no listener set, a tap does nothing.
                if ( itemActionListener != null ) itemActionListener.onChildClick(position, items.get(position));
            }
        });
    }

    @Override
    public int getItemCount() {
        // Counts the shared list as it is now, so the caller must notify the adapter after
        // changing it.
        return items.size();
    }
}
