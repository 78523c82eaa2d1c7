/*
 * Screen listing the keys the signed-in owner has shared for one lock, with a button to create
 * another. The lock's device name comes from the first entry of the SHARE_KEY_INFO string array in
 * the starting intent. The shared keys are read from the database and handed to a new KeyFragment
 * tagged with this activity's name. A new key is created through NewKeyActivity using the owner's
 * own key details, and a result code of 40 rebuilds the list from the database.
 */
package tw.com.velvetor.keefree.Key;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;

import java.util.ArrayList;

import tw.com.velvetor.keefree.R;
import tw.com.velvetor.keefree.db.DbAdapter;
import tw.com.velvetor.keefree.model.Key;
import tw.com.velvetor.keefree.model.Setting;

public class ShareKeyActivity extends AppCompatActivity
        implements KeyFragment.OnListFragmentInteractionListener {

    private static final String logTitle = "ShareKeyActivity";

    private String mLockDeviceName;
    private DbAdapter mDbAdapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_share_key);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setTitle("Share Key");

        // The starting intent must carry SHARE_KEY_INFO; only its first entry, the lock device
        // name, is used.
        mLockDeviceName = getIntent().getExtras().getStringArray("SHARE_KEY_INFO")[0];

        // Opened before the setting and key reads that follow.
        mDbAdapter = DbAdapter.getDbAdapter();
        mDbAdapter.open(this);

        Setting setting = mDbAdapter.getSetting();
        ArrayList<Key> shareKeyList = mDbAdapter.getShareKeyListForLock(mLockDeviceName, setting.getOwnerID());

        Bundle bundle = new Bundle(2);
        // ParentActivity carries this screen's name and KeyListFromDB the shared keys to display.
        bundle.putString("ParentActivity", "ShareKeyActivity");
        bundle.putParcelableArrayList("KeyListFromDB", shareKeyList);

        // Initialize Fragment class and set the argument
        Fragment keyFragment = new KeyFragment();
        keyFragment.setArguments(bundle);

        // Show the fragment
        FragmentManager fragmentManager = getSupportFragmentManager();
        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
        fragmentTransaction.replace(R.id.container_body, keyFragment);
        fragmentTransaction.commit();

        View addNewKeyBtn = findViewById(R.id.addNewKeyBtn);
        assert addNewKeyBtn != null;

        addNewKeyBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                String ownerKeyUuid = null;
                String ownerKeyType = null;
                String ownerKeyEncryptedKey = null;
                String ownerKeyAssignedSlot = null;

                Setting setting = mDbAdapter.getSetting();

                ArrayList<Key> keyList = mDbAdapter.getKeyListForLock(mLockDeviceName);

                Log.d(logTitle, "mKeyList size="+keyList.size());
                // If several keys for this lock belong to the owner, the last one in the list
                // wins, since each match overwrites all four fields.
                for(final Key key: keyList)
                {
                    Log.d(logTitle, "ownerId="+setting.getOwnerID()+" keyOwnerId="+key.getOwnerID());
                    if(key.getOwnerID().equals(setting.getOwnerID())) { //owner is login user
                        ownerKeyUuid = key.getUuid();
                        ownerKeyType = key.getType();
                        ownerKeyEncryptedKey = key.getEncryptedKey();
                        ownerKeyAssignedSlot = key.getAssignedSlot().toString();
                    }
                }

                // Slot and encrypted key both being set means a matching key was found; otherwise
                // nothing is launched and only an error is logged.
                if(ownerKeyAssignedSlot != null && ownerKeyEncryptedKey != null) {
                    Intent intent = new Intent(ShareKeyActivity.this, NewKeyActivity.class);
                    Bundle bundle = new Bundle();
                    // The receiver reads these by position: lock device name, owner id, owner key
                    // uuid, key type, assigned slot as a string, encrypted key.
                    bundle.putStringArray("NEW_KEY_INFO", new String[]{mLockDeviceName,
                            setting.getOwnerID(),
                            ownerKeyUuid,
                            ownerKeyType,
                            ownerKeyAssignedSlot,
                            ownerKeyEncryptedKey});
                    intent.putExtras(bundle);
                    // Request code 30; the refresh in onActivityResult checks the result code, not
                    // this value.
                    startActivityForResult(intent, 30);
                } else {
                    Log.e(logTitle, "Owner key not found");
                }

            }
        });

    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Only the result code is checked, so a 40 from any started activity refreshes. The
        // database is reopened and the fragment replaced by a fresh one built as in onCreate, so
        // the list includes keys saved in the meantime.
        if(resultCode == 40) {
            mDbAdapter.open(this);
            Setting setting = mDbAdapter.getSetting();
            ArrayList<Key> shareKeyList = mDbAdapter.getShareKeyListForLock(mLockDeviceName, setting.getOwnerID());

            Bundle bundle = new Bundle(2);
            bundle.putString("ParentActivity", "ShareKeyActivity");
            bundle.putParcelableArrayList("KeyListFromDB", shareKeyList);

            // Initialize Fragment class and set the argument
            Fragment keyFragment = new KeyFragment();
            keyFragment.setArguments(bundle);

            // Show the fragment
            FragmentManager fragmentManager = getSupportFragmentManager();
            FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
            fragmentTransaction.replace(R.id.container_body, keyFragment);
            fragmentTransaction.commit();

        }

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                // The toolbar up arrow behaves like the back button.
                onBackPressed();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    /**
     * Row taps need no action on this screen; editing goes through each row's navigation button.
     */
    @Override
    public void onListFragmentInteraction(KeyContent.KeyItem item) {

    }
}
