/*
 * Binds the shared record list to rows that show each record's formatted time and log text, and
 * passes row clicks to an optional listener. Records enter through RecordContent.addRecordItem,
 * which appends to its static list and skips ids already listed; this adapter then announces the
 * new last position. This works only when the list given to the constructor is
 * RecordContent.ITEMS, because inserts and clears change that list, while the adapter counts and
 * reads mValues.
 */
package tw.com.velvetor.keefree.Record;

import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;

import tw.com.velvetor.keefree.R;
import tw.com.velvetor.keefree.model.Record;

/**
 * {@link RecyclerView.Adapter} that can display a {@link RecordContent.RecordItem} and makes a call to the
 * specified {@link RecordFragment.OnListFragmentInteractionListener}.
 */
public class RecordRecyclerViewAdapter extends RecyclerView.Adapter<RecordRecyclerViewAdapter.ViewHolder> {

    private static final String logTitle = "RecordRecyViewAdapter";
    /**
     * Refers to this adapter itself; the add and clear methods use it to send change
     * notifications.
     */
    private RecordRecyclerViewAdapter recordAdapter = RecordRecyclerViewAdapter.this;
    private final List<RecordContent.RecordItem> mValues;
    private final RecordFragment.OnListFragmentInteractionListener mListener;

    public RecordRecyclerViewAdapter(List<RecordContent.RecordItem> items,
                                     RecordFragment.OnListFragmentInteractionListener listener) {
        mValues = items;
        mListener = listener;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.fragment_record, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(final ViewHolder holder, int position) {
        // The holder keeps the bound item, so a click reads the item bound last, not the one from
        // when the view was created.
        holder.mItem = mValues.get(position);
        holder.mDateTimeView.setText(mValues.get(position).dateTime);
        holder.mLogView.setText(mValues.get(position).log);

        holder.mView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // When no listener is given, clicks do nothing.
                if (null != mListener) {
                    // Notify the listener that an item has been selected.
                    mListener.onListFragmentInteraction(holder.mItem);
                }
            }
        });
    }

    @Override
    public int getItemCount() {
        return mValues.size();
    }

    // Load all old records to fragment list
    public void loadAllRecordToFragment(ArrayList<Record> recordList) {
        // Ids already listed are skipped by RecordContent, so loading the same records again adds
        // nothing and sends no notification.
        for (Record record : recordList) {
            addNewRecordToFragment(
                    record.getEventID().toString(),
                    new SimpleDateFormat("MM/dd HH:mm").format(record.getEventTime()),
                    record.getEventDetail()
            );
        }
    }

    // add new record to fragment list
    public void addNewRecordToFragment(String eventId, String eventTime, String eventDetail) {
        if (RecordContent.addRecordItem(eventId, eventTime, eventDetail)) {
            // update fragment list
            Log.d(logTitle, "Add new record (" + eventId + ") to fragment list");
            // Assumes the new item is last: after one is added to a list of 3 items, the count is
            // 4, so position 3 is announced.
            recordAdapter.notifyItemInserted(recordAdapter.getItemCount() - 1);
        }
    }

    public void clearAllRecordItem() {
        if (RecordContent.ITEMS != null) {
            RecordContent.removeAllItem();
            // A whole-list change is sent because every row is removed at once.
            recordAdapter.notifyDataSetChanged();
        }
    }

    public class ViewHolder extends RecyclerView.ViewHolder {
        public final View mView;
        public final TextView mDateTimeView;
        public final TextView mLogView;
        public RecordContent.RecordItem mItem;

        public ViewHolder(View view) {
            super(view);
            mView = view;
            mDateTimeView = (TextView) view.findViewById(R.id.date_time_view);
            mLogView = (TextView) view.findViewById(R.id.log_view);
        }
    }
}
