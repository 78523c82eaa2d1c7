/*
 * Binds each lock item to a row that shows the lock name and a nav button, and uses the item's
 * isLockInDatabase flag to decide which screen a tap opens. The adapter shows the list passed in,
 * so rows are added through addNewLockToFragment, which appends to LockContent and then notifies
 * the last position. The Context given to the constructor starts the activities; for the nav
 * button it must be an Activity.
 */
package tw.com.velvetor.keefree.Lock;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import tw.com.velvetor.keefree.R;
import tw.com.velvetor.keefree.model.Lock;

/**
 * Shows the lock items. A stored lock opens its control screen and, through the nav button, its
 * update screen; a discovered lock opens the registration screen.
 */
public class LockRecyclerViewAdapter extends RecyclerView.Adapter<LockRecyclerViewAdapter.ViewHolder> {
    /**
     * Expected to be LockContent.LOCK_ITEMS, as LockFragment passes it, because
     * addNewLockToFragment appends there and then only notifies this adapter.
     */
    private final List<LockContent.LockItem> mValues;
    private final LockFragment.OnListFragmentInteractionListener mListener;
    private Context mContext;

    private static final String logTitle = "LockRecyclerViewAdapter";

    public LockRecyclerViewAdapter(Context context, List<LockContent.LockItem> items, LockFragment.OnListFragmentInteractionListener listener) {
        mContext = context;
        mValues = items;
        mListener = listener;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.fragment_lock, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(final ViewHolder holder, int position) {
        holder.mItem = mValues.get(position);
        holder.mLockNameView.setText(holder.mItem.lockName);
        // Background and visibility are set on every bind, because a recycled row keeps the values
        // of the item it showed before.
        holder.mNavButton.setBackgroundResource(R.mipmap.ic_chevron_right_black_24dp);
        // Only a stored lock can be updated.
        holder.mNavButton.setVisibility(holder.mItem.isLockInDatabase ? View.VISIBLE : View.INVISIBLE);

        holder.mView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Bundle bundle = new Bundle();
                Intent intent;

                if(holder.mItem.isLockInDatabase) {
                    // A stored lock's control screen receives {device name, lock name}; a
                    // discovered lock's registration screen receives only the device name.
                    bundle.putStringArray("LOCK_CONTROL_INFO", new String[]{holder.mItem.id, holder.mItem.lockName});
                    intent = new Intent(mContext, ControlLockActivity.class);
                } else {
                    bundle.putStringArray("REGISTER_LOCK_INFO", new String[]{holder.mItem.id});
                    intent = new Intent(mContext, RegisterLockActivity.class);
                }
                Log.d(logTitle, "open lock=" + holder.mItem.id + " isLockInDatabase=" + holder.mItem.isLockInDatabase);
                intent.putExtras(bundle);
                mContext.startActivity(intent);

                // The host is told of the tap after the new screen has been started.
                if (null != mListener) {
                    mListener.onListFragmentInteraction(holder.mItem);
                }
            }
        });

        holder.mNavButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Bundle bundle = new Bundle();
                // The order here is {lock name, device name, owner ID}, unlike the control
                // screen's {device name, lock name}.
                bundle.putStringArray("UPDATE_LOCK_INFO", new String[]{holder.mItem.lockName, holder.mItem.id, holder.mItem.ownerID});

                // MainActivity reloads the lock list on request code 10.
                Intent intent = new Intent(mContext, UpdateLockActivity.class);
                // The cast below requires the adapter's Context to be an Activity.
                intent.putExtras(bundle);
                ((Activity) mContext).startActivityForResult(intent, 10);
            }
        });
    }

    @Override
    public int getItemCount() {
        return mValues.size();
    }

    public class ViewHolder extends RecyclerView.ViewHolder {
        public final View mView;
        public final TextView mLockNameView;
        public final Button mNavButton;
        public LockContent.LockItem mItem;

        public ViewHolder(View view) {
            super(view);
            mView = view;
            mLockNameView = (TextView) view.findViewById(R.id.lockName);
            mNavButton = (Button) view.findViewById(R.id.navButton);
        }
    }

    /**
     * Each stored lock is added with isLockInDatabase true; duplicate device names in the list
     * produce one row.
     */
    public void loadAllLockToFragment(ArrayList<Lock> lockList) {
        for(Lock lock: lockList) {
            addNewLockToFragment(lock.getDeviceName(), lock.getName(), lock.getOwnerID(), true);
        }
    }

    public void addNewLockToFragment(String deviceName, String lockName, String ownerID, boolean isLockInDatabase){
        // addLockItem returns false for a device name it already holds, so no change is notified
        // for it.
        if(LockContent.addLockItem(deviceName, lockName, ownerID, isLockInDatabase)){

            Log.d(logTitle, "Add new lock (" + deviceName + ") to fragment list");

            // Items are always appended, so the new one is at the last index; with 3 items after
            // the add, position 2 is notified.
            notifyItemInserted(getItemCount() - 1);
        }
    }
}
