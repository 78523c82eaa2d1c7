/*
 * Shows a list of locks that starts with the stored locks passed in the arguments and grows as
 * discovered ones are broadcast. onCreateView empties the shared LockContent list and fills it
 * through a LockRecyclerViewAdapter. Between onResume and onPause, a local broadcast receiver adds
 * each broadcast lock that is not in the database. The adapter skips device names it already
 * holds.
 */
package tw.com.velvetor.keefree.Lock;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;

import tw.com.velvetor.keefree.R;
import tw.com.velvetor.keefree.model.Lock;
import tw.com.velvetor.keefree.model.LockConnect;

/**
 * The lock list: the stored locks from "LockListFromDB", and while resumed the locks that
 * LockService discovers (LOCKCONNECT_LIST_REFRESH).
 */
public class LockFragment extends Fragment {

    private static final String logTitle = "LockFragment";

    private OnListFragmentInteractionListener mListener;
    /**
     * Created in onCreateView; the receiver relies on it being set, which holds because the
     * receiver is registered in onResume, after the view exists.
     */
    private LockRecyclerViewAdapter mLockAdapter;

    private final BroadcastReceiver mLockListBroadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            ArrayList<LockConnect> lockConnectList = intent.getParcelableArrayListExtra("LockConnectList");
            Log.d(logTitle, "LOCKCONNECT_LIST_REFRESH size=" + lockConnectList.size());

            // Stored locks come from the database list; only discovered ones are added here.
            for(LockConnect lockConnect : lockConnectList) {
                if(!lockConnect.getIsLockInDatabase()) {
                    // addNewLockToFragment ignores a device name that is already listed, so
                    // repeated broadcasts of the same lock add a single row.
                    mLockAdapter.addNewLockToFragment(lockConnect.getLockDeviceName(), lockConnect.getLockName(),
                            lockConnect.getLockOwnerID(), false);
                }
            }
        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_lock_list, container, false);

        // A new list starts without the items of the previous one.
        LockContent.removeAllLockItem();

        // mListener is already set by onAttach, which runs before onCreateView.
        RecyclerView recyclerView = (RecyclerView) view.findViewById(R.id.lockList);
        recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
        mLockAdapter = new LockRecyclerViewAdapter(getActivity(), LockContent.LOCK_ITEMS, mListener);
        recyclerView.setAdapter(mLockAdapter);

        // These stored locks are added first with isLockInDatabase true, so a later broadcast with
        // the same device name cannot add a second, unstored row for it.
        ArrayList<Lock> lockList = getArguments().getParcelableArrayList("LockListFromDB");
        mLockAdapter.loadAllLockToFragment(lockList);

        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        Log.i(logTitle, "onResume");
        // Broadcasts sent while the fragment is paused are not applied to the list, because the
        // receiver is registered only while resumed.
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(mLockListBroadcastReceiver,
                new IntentFilter("tw.com.velvetor.keefree.LOCKCONNECT_LIST_REFRESH"));
    }

    @Override
    public void onPause() {
        super.onPause();
        Log.i(logTitle, "onPause");
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(mLockListBroadcastReceiver);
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
        void onListFragmentInteraction(LockContent.LockItem item);
    }
}
