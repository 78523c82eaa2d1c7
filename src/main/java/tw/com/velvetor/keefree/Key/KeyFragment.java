/*
 * Builds a vertical list of keys from the Parcelable key list and parent screen name passed in its
 * arguments. onCreate reads the arguments. onCreateView clears the shared KeyContent.KEY_ITEMS
 * through a new KeyRecyclerViewAdapter and reloads it from that list. The hosting activity, cast
 * to the interaction listener on attach, receives row interactions.
 */
package tw.com.velvetor.keefree.Key;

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
import tw.com.velvetor.keefree.model.Key;

/**
 * Lists the keys handed over in "KeyListFromDB". "ParentActivity" names the screen that shows the
 * list, which picks the request code when a row's nav button opens UpdateKeyActivity.
 */
public class KeyFragment extends Fragment {

    private static final String logTitle = "KeyFragment";

    /**
     * Set in onCreate from "KeyListFromDB" and stays null when the fragment has no arguments.
     */
    private ArrayList<Key> mKeyList;
    private String mParentActivityName;
    private OnListFragmentInteractionListener mListener;

    public KeyFragment() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (getArguments() != null) {
            mKeyList = getArguments().getParcelableArrayList("KeyListFromDB");
            mParentActivityName = getArguments().getString("ParentActivity");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        RecyclerView recyclerView = (RecyclerView) inflater.inflate(R.layout.fragment_key_list, container, false);
        recyclerView.setLayoutManager(new LinearLayoutManager(getContext()));

        Log.d(logTitle, "parent=" + mParentActivityName + " keys=" + mKeyList.size());

        // mListener is already set here, because onAttach runs before onCreateView.
        KeyRecyclerViewAdapter keyAdapter = new KeyRecyclerViewAdapter(getActivity(), KeyContent.KEY_ITEMS, mListener);
        keyAdapter.setParentActivityName(mParentActivityName);
        // KEY_ITEMS is static and outlives this fragment, so it is emptied before loading, or rows
        // from an earlier list would remain.
        keyAdapter.clearAllItem();
        keyAdapter.loadAllKeyToFragment(mKeyList);
        recyclerView.setAdapter(keyAdapter);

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
        // Dropped on detach so the fragment keeps no reference to the activity it has left.
        mListener = null;
    }

    public interface OnListFragmentInteractionListener {
        void onListFragmentInteraction(KeyContent.KeyItem item);
    }
}
