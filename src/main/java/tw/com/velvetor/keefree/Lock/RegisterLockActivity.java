/*
 * Drives registration of one discovered lock through local broadcasts. onCreate names the device
 * in a LOCK_SET_CONNECTION_DEVICE broadcast right away, and each Register tap sends
 * LOCK_REGISTRATION for it. The answer is received only between onResume and onPause. Any status
 * other than SUCCESS keeps this screen open behind a dialog, so the user can tap Register again.
 */
package tw.com.velvetor.keefree.Lock;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.View;
import android.widget.Button;

import tw.com.velvetor.keefree.R;

/**
 * Registers a discovered lock. The service is told which device to register; once the user has
 * pressed the lock's registration button, Register lets the service connect, and its answer
 * (LOCK_REGISTRATION_RESPONSE) either opens the sensitivity screen or is shown in a dialog.
 */
public class RegisterLockActivity extends AppCompatActivity {

    private static final String logTitle = "RegisterLockActivity";

    /**
     * Index 0 of REGISTER_LOCK_INFO, set once in onCreate and carried by every broadcast this
     * screen sends.
     */
    private String mLockDeviceName;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_register_lock);

        final Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        // getSupportActionBar is not null here, because setSupportActionBar has just been given
        // the toolbar.
        getSupportActionBar().setTitle(R.string.register_lock_title);

        mLockDeviceName = getIntent().getExtras().getStringArray("REGISTER_LOCK_INFO")[0];
        Log.d(logTitle, "mLockDeviceName=" + mLockDeviceName);

        // The service selects the device for registration but waits for LOCK_REGISTRATION to connect.
        final Intent connIntent = new Intent("tw.com.velvetor.keefree.LOCK_SET_CONNECTION_DEVICE");
        final Bundle connBundle = new Bundle();
        // The first element marks the connection as a registration; the second names the device.
        connBundle.putStringArray("CONNECTION_INFO", new String[]{"Register", mLockDeviceName});
        connIntent.putExtras(connBundle);
        // LocalBroadcastManager delivers this only to receivers registered inside this app's
        // process.
        LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(connIntent);

        final Button registerButton = (Button) findViewById(R.id.registerButton);
        registerButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Log.i(logTitle, "LOCK_REGISTRATION");
                final Intent regIntent = new Intent("tw.com.velvetor.keefree.LOCK_REGISTRATION");
                regIntent.putExtra("LOCK_DEVICE_NAME", mLockDeviceName);
                // Each press sends another request for the same device; nothing blocks repeated
                // presses.
                LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(regIntent);
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        Log.i(logTitle, "onResume");
        // The receiver is registered only while this screen is in front, so a response sent while
        // it is paused does not reach it.
        LocalBroadcastManager.getInstance(this).registerReceiver(mRegistrationBroadcastReceiver,
                new IntentFilter("tw.com.velvetor.keefree.LOCK_REGISTRATION_RESPONSE"));
    }

    @Override
    protected void onPause() {
        super.onPause();
        Log.i(logTitle, "onPause");
        LocalBroadcastManager.getInstance(this).unregisterReceiver(mRegistrationBroadcastReceiver);
    }

    /**
     * A response without REGISTRATION_STATUS (a key activation) is not about this screen.
     */
    private final BroadcastReceiver mRegistrationBroadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String status = intent.getStringExtra("REGISTRATION_STATUS");
            Log.d(logTitle, "LOCK_REGISTRATION_RESPONSE status=" + status);

            if (status == null) {
                return;
            }
            // "SUCCESS", "DUPLICATE" and "NOTINREG" each have their own outcome; any other status
            // shows the generic failure message.
            switch (status) {
                case "SUCCESS":
                    final Intent sensitivityIntent = new Intent(RegisterLockActivity.this, AdjustSensitivityActivity.class);
                    final Bundle bundle = new Bundle();
                    // The first element tells the sensitivity screen it was opened from
                    // registration; the second names the lock.
                    bundle.putStringArray("ADJUST_SENSITIVITY_INFO", new String[]{"RegisterLockActivity", mLockDeviceName});
                    sensitivityIntent.putExtras(bundle);
                    startActivity(sensitivityIntent);
                    // finish removes this screen, so Back from the sensitivity screen does not
                    // return to registration.
                    finish();
                    break;
                case "DUPLICATE":
                    showAlertMessage(getString(R.string.register_duplicate_message));
                    break;
                case "NOTINREG":
                    showAlertMessage(getString(R.string.register_notinreg_message));
                    break;
                default:
                    showAlertMessage(getString(R.string.register_failed_message));
                    break;
            }
        }
    };

    private void showAlertMessage(String message) {
        AlertDialog.Builder alertDialog = new AlertDialog.Builder(RegisterLockActivity.this);
        alertDialog.setTitle(R.string.register_lock_title);
        alertDialog.setMessage(message);
        // With a null click listener, the neutral button just dismisses the dialog.
        alertDialog.setNeutralButton(R.string.alert_ok, null);
        alertDialog.show();
    }
}
