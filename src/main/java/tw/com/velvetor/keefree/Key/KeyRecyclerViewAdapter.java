/*
 * Binds key items to RecyclerView rows, each showing the key's name and a navigation button that
 * opens UpdateKeyActivity for that key. New items go through addNewKeyToFragment, which stores
 * them in KeyContent and then reports an insertion at the end of mValues, so this relies on
 * mValues being KeyContent.KEY_ITEMS. The host must call setParentActivityName before any
 * navigation click, because that name picks the request code and the caller tag passed on. The
 * constructor's context must be an Activity, since results are requested through it.
 */
package tw.com.velvetor.keefree.Key;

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
import tw.com.velvetor.keefree.model.Key;

public class KeyRecyclerViewAdapter extends RecyclerView.Adapter<KeyRecyclerViewAdapter.ViewHolder> {
    public KeyRecyclerViewAdapter keyAdapter = this;

    private final List<KeyContent.KeyItem> mValues;
    private final KeyFragment.OnListFragmentInteractionListener mListener;
    private Context mContext;
    private String mParentActivityName;

    private static final String logTitle = "KeyRecyclerViewAdapter";

    public KeyRecyclerViewAdapter(Context context, List<KeyContent.KeyItem> items, KeyFragment.OnListFragmentInteractionListener listener) {
        mContext = context;
        mValues = items;
        mListener = listener;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.fragment_key, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(final ViewHolder holder, final int position) {
        holder.mItem = mValues.get(position);
        holder.mKeyNameView.setText(mValues.get(position).keyName);
        holder.mNavButton.setBackgroundResource(R.mipmap.ic_chevron_right_black_24dp);

        holder.mView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (null != mListener) {
                    // Notify the active callbacks interface (the activity, if the
                    // fragment is attached to one) that an item has been selected.
                    mListener.onListFragmentInteraction(holder.mItem);
                }
            }
        });

        holder.mNavButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Context context = v.getContext();
                String keyName = mValues.get(position).keyName;
                String uuid = mValues.get(position).id;
                Bundle bundle = new Bundle();

                // The parent name decides the request code: 110 for ShareKeyActivity and 100 for
                // MainActivity. Both pass the key's uuid and the parent's name as the two-element
                // UPDATE_KEY_INFO array. Any other name only logs an error and opens nothing.
                if(mParentActivityName.equals("ShareKeyActivity")) {
                    bundle.putStringArray("UPDATE_KEY_INFO", new String[]{uuid, "ShareKeyActivity"});

                    Intent intent = new Intent(context, UpdateKeyActivity.class);
                    intent.putExtras(bundle);
                    ((Activity) mContext).startActivityForResult(intent, 110);

                } else if(mParentActivityName.equals("MainActivity")) {
                    bundle.putStringArray("UPDATE_KEY_INFO", new String[]{uuid, "MainActivity"});

                    Intent intent = new Intent(context, UpdateKeyActivity.class);
                    intent.putExtras(bundle);
                    ((Activity) mContext).startActivityForResult(intent, 100);

                } else {
                    Log.e(logTitle, "Incorrect activity name="+mParentActivityName);
                }

            }
        });


    }

    @Override
    public int getItemCount() {
        return mValues.size();
    }

    public class ViewHolder extends RecyclerView.ViewHolder {
        public final View mView;
        public final TextView mKeyNameView;
        public final Button mNavButton;
        public KeyContent.KeyItem mItem;

        public ViewHolder(View view) {
            super(view);
            mView = view;
            mKeyNameView = (TextView) view.findViewById(R.id.keyName);
            mNavButton = (Button) view.findViewById(R.id.navButton);
        }

    }

    /**
     * Returns the index of the first item whose id matches, or -1 when none does;
     * removeKeyFromFragment treats -1 as not found.
     */
    public int getItemById(String id) {
        int position = -1;
        for(int i=0; i<mValues.size(); i++) {
            if(mValues.get(i).id.equals(id)){
                position = i;
                break;
            }
        }

        return position;
    }

    public void setParentActivityName(String activityName) {
        mParentActivityName = activityName;
    }

    /**
     * Keys whose uuid is already listed are skipped by KeyContent.addKeyItem, so reloading the
     * same list adds nothing twice.
     */
    public void loadAllKeyToFragment(ArrayList<Key> keyList) {
        for(Key key: keyList) {
            addNewKeyToFragment(key.getUuid(), key.getName(), key.getLockDeviceName());
        }
    }

    public void addNewKeyToFragment(String uuid, String keyName, String lockName){
        if(KeyContent.addKeyItem(uuid, keyName, lockName)){

            Log.d(logTitle, "Add new key (" + keyName + ") to fragment list");

            // The new item was appended last, so its position is the count minus one; for example,
            // after appending to a list of three the count is 4 and the insert is reported at 3.
            keyAdapter.notifyItemInserted(getItemCount() - 1);

        }

    }

    /**
     * Removes the row from mValues only, chosen by id; name appears only in the log.
     */
    public void removeKeyFromFragment(String name, String id){
        int position=getItemById(id);

        if(position >= 0) {
            Log.d(logTitle, "Key (" + name + ") is removed from fragment list");
            mValues.remove(position);
            keyAdapter.notifyItemRemoved(position);
        } else {
            Log.e(logTitle, "Key (" + name + ") doesn't exist");
        }
    }

    public void clearAllItem(){

        Log.i(logTitle, "clearAllItem");
        if(KeyContent.KEY_ITEMS != null) {
            KeyContent.removeAllKeyItem();
            // A full refresh instead of per-item removals, since every row is gone.
            keyAdapter.notifyDataSetChanged();
        }

    }

}
