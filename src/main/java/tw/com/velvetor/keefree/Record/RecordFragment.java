/*
 * Turns the Parcelable record list from its arguments into a vertical list. onCreate keeps the
 * list. onCreateView empties the shared static RecordContent.ITEMS through a new
 * RecordRecyclerViewAdapter and reloads it. The hosting activity, cast on attach, is handed to the
 * adapter as the row interaction listener.
 */
package tw.com.velvetor.keefree.Record;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;

import tw.com.velvetor.keefree.R;
import tw.com.velvetor.keefree.model.Record;

/**
 * Lists the stored records handed over in "RecordFromDB", one row of time and detail each.
 */
public class RecordFragment extends Fragment {

    private static final String logTitle = "RecordFragment";

    /**
     * Null when the fragment was created without arguments.
     */
    private ArrayList<Record> mRecordList;
    private OnListFragmentInteractionListener mListener;

    public RecordFragment() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (getArguments() != null) {
            mRecordList = getArguments().getParcelableArrayList("RecordFromDB");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        RecyclerView recyclerView = (RecyclerView) inflater.inflate(R.layout.fragment_record_list, container, false);
        recyclerView.setLayoutManager(new LinearLayoutManager(getContext()));

        Log.d(logTitle, "records=" + mRecordList.size());

        // mListener is already set here, because onAttach runs before onCreateView.
        RecordRecyclerViewAdapter recordAdapter = new RecordRecyclerViewAdapter(RecordContent.ITEMS, mListener);
        // RecordContent.ITEMS is static and kept across fragments, so it is emptied first, or rows
        // of an earlier list would remain.
        recordAdapter.clearAllRecordItem();
        recordAdapter.loadAllRecordToFragment(mRecordList);
        recyclerView.setAdapter(recordAdapter);

        return recyclerView;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The hosting activity must implement OnListFragmentInteractionListener, or this cast
        // throws ClassCastException.
        mListener = (OnListFragmentInteractionListener) context;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mListener = null;
    }

    public interface OnListFragmentInteractionListener {
        void onListFragmentInteraction(RecordContent.RecordItem item);
    }
}
