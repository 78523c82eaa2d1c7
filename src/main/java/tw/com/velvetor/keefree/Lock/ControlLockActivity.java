/*
 * Full-screen lock toggle for one named lock. onCreate reads the device name and the display name
 * from the intent, broadcasts a "Connect" request for that device, titles the toolbar with the
 * lock name and sets the button to the unknown Bluetooth state. A GATT_LOCK_STATUS broadcast sets
 * the button's icon and state, which the click handler reads to choose between GATT_UNLOCK_DOOR
 * and GATT_LOCK_DOOR. A GATT_ALERT_MESSAGE broadcast opens a dialog with the given title and text.
 * The receiver is registered in onResume and removed in onPause, and Back presses and key-down
 * events are consumed.
 */
package tw.com.velvetor.keefree.Lock;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;

import tw.com.velvetor.keefree.R;

public class ControlLockActivity extends AppCompatActivity {

    private static final String logTitle = "ControlLockActivity";

    private Button mControlButton;
    /**
     * 0 closed, 1 open, 2 unknown; the click handler does nothing for 2.
     */
    private Integer mControlButtonStatus;

    /**
     * Tracks pause state and is sent as the Background extra: 1 when paused, 0 when resumed.
     */
    private boolean mIsInBackground;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_control_lock);

        // Element 0 is the lock's device name and element 1 the name shown in the toolbar.
        final String [] lockInfo = getIntent().getExtras().getStringArray("LOCK_CONTROL_INFO");
        final String lockDeviceName = lockInfo[0];
        final String lockName = lockInfo[1];

        Log.d(logTitle, "ControlLockActivity lockName=" + lockName + " lockDeviceName=" + lockDeviceName);

        // Same action as the sensitivity screen, tagged "Connect" where that screen sends
        // "Adjust".
        final Intent connIntent = new Intent("tw.com.velvetor.keefree.LOCK_SET_CONNECTION_DEVICE");
        final Bundle connBundle = new Bundle();
        connBundle.putStringArray("CONNECTION_INFO", new String[]{"Connect", lockDeviceName});
        connIntent.putExtras(connBundle);
        LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(connIntent);

        final Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        // getSupportActionBar is dereferenced without a check, so the layout must supply the
        // toolbar.
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setTitle(lockName);

        mControlButton = (Button) findViewById(R.id.controlButton);
        mControlButton.setBackgroundResource(R.mipmap.bluetooth);
        // Starts unknown, so clicks are ignored until the first status broadcast.
        mControlButtonStatus = 2;

        mControlButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // 0: closed, 1: open, otherwise unknown
                switch(mControlButtonStatus) {
                    // Closed sends unlock and open sends lock; the button state is not changed
                    // here and waits for the next status broadcast.
                    case 0:
                        Intent unlockIntent = new Intent("tw.com.velvetor.keefree.GATT_UNLOCK_DOOR");
                        LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(unlockIntent);
                        break;
                    case 1:
                        Intent lockIntent = new Intent("tw.com.velvetor.keefree.GATT_LOCK_DOOR");
                        LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(lockIntent);
                        break;
                    default:
                        break;
                }
            }
        });
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        Log.i(logTitle, "onDestroy");
        super.onDestroy();
    }

    @Override
    protected void onPause() {
        super.onPause();
        Log.i(logTitle, "onPause");

        mIsInBackground = true;
        // The Background extra is 1 here and 0 in onResume.
        final Intent activityInBackgroundIntent = new Intent("tw.com.velvetor.keefree.APP_IN_BACKGROUND");
        activityInBackgroundIntent.putExtra("Background", mIsInBackground? 1:0);
        LocalBroadcastManager.getInstance(this).sendBroadcast(activityInBackgroundIntent);

        // Unregister since the activity is paused.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(mLockControlBroadcastReceiver);
    }

    @Override
    protected void onResume() {
        super.onResume();
        Log.i(logTitle, "onResume");
        // Registration follows this announcement and is undone in onPause, keeping receiver
        // registration tied to the resumed period.
        mIsInBackground = false;

        final Intent activityInBackgroundIntent = new Intent("tw.com.velvetor.keefree.APP_IN_BACKGROUND");
        activityInBackgroundIntent.putExtra("Background", mIsInBackground? 1:0);
        LocalBroadcastManager.getInstance(this).sendBroadcast(activityInBackgroundIntent);

        // Register broadcast receiver
        LocalBroadcastManager.getInstance(this).registerReceiver(mLockControlBroadcastReceiver, lockIntentFilter());
    }

    @Override
    public void onBackPressed() {
        // super is not called, so Back does not finish the activity; only the log line runs.
        Log.i(logTitle, "onBackPressed");
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        Log.i(logTitle, "onKeyDown keyCode=" + keyCode);
        // Returning true marks every key-down as handled, so Activity's default key handling never
        // runs.
        return true;
    }

    private final BroadcastReceiver mLockControlBroadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if (action.equals("tw.com.velvetor.keefree.GATT_LOCK_STATUS")) {
                // A missing extra defaults to 1 (open icon); values other than 0 and 1 reset the
                // button to unknown.
                final int lockStatus = intent.getIntExtra("LOCK_STATUS", 1);
                Log.d(logTitle, "LockControlReceiver LOCK_STATUS=" + lockStatus);
                switch(lockStatus) {
                    case 0:
                        mControlButton.setBackgroundResource(R.mipmap.ic_close_lock);
                        mControlButtonStatus = 0;
                        break;
                    case 1:
                        mControlButton.setBackgroundResource(R.mipmap.ic_open_lock);
                        mControlButtonStatus = 1;
                        break;
                    default:
                        mControlButton.setBackgroundResource(R.mipmap.bluetooth);
                        mControlButtonStatus = 2;
                        break;
                }
            }
            else if (action.equals("tw.com.velvetor.keefree.GATT_ALERT_MESSAGE")) {
                Log.d(logTitle, "LockControlReceiver GATT_ALERT_MESSAGE");

                // Element 0 is the dialog title and element 1 its message; a missing extra throws
                // here.
                final String [] alertInfo = intent.getExtras().getStringArray("ALERT_MESSAGE_INFO");
                final String title = alertInfo[0];
                final String message = alertInfo[1];
                showAlertMessage(title, message);
            }
        }
    };

    /**
     * Builds and shows the dialog on this activity; the neutral button's handler is empty, so
     * pressing it only dismisses the dialog.
     */
    private void showAlertMessage(String title, String message) {
        AlertDialog.Builder alertDialog = new AlertDialog.Builder(ControlLockActivity.this);
        alertDialog.setTitle(title);
        alertDialog.setMessage(message);

        alertDialog.setNeutralButton(R.string.alert_ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {

            }
        });
        alertDialog.show();
    }

    /**
     * Adds both actions the receiver handles, so only these two broadcasts reach it.
     */
    private static IntentFilter lockIntentFilter() {
        final IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("tw.com.velvetor.keefree.GATT_LOCK_STATUS");
        intentFilter.addAction("tw.com.velvetor.keefree.GATT_ALERT_MESSAGE");
        return intentFilter;
    }
}
