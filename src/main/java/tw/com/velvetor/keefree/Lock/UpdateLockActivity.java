/*
 * Shows and edits one lock's stored settings, found by the device name passed in the
 * UPDATE_LOCK_INFO extra, and lets the user open the sensitivity or key-sharing screens or delete
 * the lock. onCreate reads the lock and the current owner's key through the DB adapter, fills the
 * fields, and shows the auto-lock and share rows only for a key of type "A". Each edit of the
 * auto-lock field is range-checked, and the result is kept in a flag that the home button reads
 * when it writes the name and time back. On each pause, an owner key of type "A" queues an
 * updateAutoLockTime task, and onDestroy closes the adapter that onCreate opened.
 */
package tw.com.velvetor.keefree.Lock;

import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.LightingColorFilter;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.Gravity;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;

import tw.com.velvetor.keefree.Key.ShareKeyActivity;
import tw.com.velvetor.keefree.R;
import tw.com.velvetor.keefree.db.DbAdapter;
import tw.com.velvetor.keefree.model.Key;
import tw.com.velvetor.keefree.model.Lock;
import tw.com.velvetor.keefree.model.Setting;
import tw.com.velvetor.keefree.model.Task;

public class UpdateLockActivity extends AppCompatActivity {
    private static final String logTitle = "UpdateLockActivity";
    private DbAdapter mDbAdapter;
    private Lock mLock;
    /**
     * The current owner's key for this lock, or the blank Key made in onCreate when no key matches
     * the setting's owner ID; its type decides which rows show and whether onPause queues a task.
     */
    private Key mLockKey;
    private EditText mLockNameEditText;
    private EditText mAutoLockEditText;
    /**
     * Forced to true on every home press before it is read, so the field's text is always saved as
     * the name.
     */
    private boolean mIsUpdateLockNameOK = false;
    /**
     * Starts false, so unless the field is edited to a valid value, the time read from the DB is
     * written back unchanged.
     */
    private boolean mIsUpdateAutoLockTimeOK = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_update_lock);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        assert getSupportActionBar() != null;
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setTitle("Update Lock");

        // Unpack LockInfo from Bundle
        Bundle bundle = this.getIntent().getExtras();
        // Element 1 is the device name that keys every DB lookup below and the extras sent to the
        // next screens.
        String[] lockInfo = bundle.getStringArray("UPDATE_LOCK_INFO");
        String lockDeviceName = lockInfo[1];
        String lockExtraInfo = lockInfo[2];

        // Get remove lock button and tint its background
        View removeLockButton = findViewById(R.id.removeLockButton);
        if (removeLockButton == null) {
            throw new RuntimeException();
        }
        removeLockButton.getBackground().setColorFilter(new LightingColorFilter(0xFFFFFFFF, 0xFFFFFFFF));

        // Setup DB
        mDbAdapter = DbAdapter.getDbAdapter();
        // Opened here with the application context; onDestroy closes it and sets the field to
        // null.
        mDbAdapter.open(this.getApplicationContext());

        // Get owner ID
        Setting setting = mDbAdapter.getSetting();

        // Find lock by device name and get owner key to determine authority
        mLockKey = new Key();
        // All keys of this lock; their count later decides whether sharing is enabled.
        final ArrayList<Key> keys = mDbAdapter.getKeyListForLock(lockDeviceName);
        for (Key key : keys) {
            // The first key whose owner ID matches the stored setting is taken; with no match,
            // mLockKey stays the blank Key created above.
            if (key.getOwnerID().equals(setting.getOwnerID())) {
                mLockKey = key;
                break;
            }
        }

        // Get lock from DB
        mLock = mDbAdapter.getLock(lockDeviceName);

        // Set EditText
        mLockNameEditText = (EditText) findViewById(R.id.updateNameEditText);
        mLockNameEditText.setText(mLock.getName());
        mAutoLockEditText = (EditText) findViewById(R.id.updateAutoLockEditText);
        // This runs before the watcher is attached, so loading the stored value does not trigger
        // the range check and the save flag stays false.
        mAutoLockEditText.setText(mLock.getAutoLockTime().toString());

        // Get divider view
        final View autoLockDivider = findViewById(R.id.autoLockDivider);
        if (autoLockDivider == null) {
            throw new RuntimeException();
        }
        // Get linear view
        final View autoLockLinearView = findViewById(R.id.autoLockLinearView);
        if (autoLockLinearView == null) {
            throw new RuntimeException();
        }

        // Set textChangeListener
        mAutoLockEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // An empty field is not valid, so clearing the text keeps the stored time. The
                // colour stays.
                if (s.length() > 0) {
                    Integer autoLockSecs = Integer.parseInt(s.toString());
                    // Valid values are 0 (disabled) or 5..99 seconds
                    if ((autoLockSecs < 5 && autoLockSecs != 0)
                            || autoLockSecs > 99) {
                        mIsUpdateAutoLockTimeOK = false;
                        mAutoLockEditText.setTextColor(getResources().getColor(R.color.colorNotValid));
                        Toast toast = Toast.makeText(UpdateLockActivity.this,
                                getString(R.string.set_autolock_error_message), Toast.LENGTH_LONG);
                        toast.setGravity(Gravity.TOP | Gravity.CENTER_HORIZONTAL, 0, 0);
                        toast.show();
                    } else {
                        mIsUpdateAutoLockTimeOK = true;
                        mAutoLockEditText.setTextColor(getResources().getColor(R.color.colorValid));
                    }
                } else {
                    mIsUpdateAutoLockTimeOK = false;
                }
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

        // Get sensitivity navigate button
        View sensitivityNavBtn = findViewById(R.id.sensitivityNavBtn);
        if (sensitivityNavBtn == null) {
            throw new RuntimeException();
        }
        // Hide the sensitivity divider & item for "_A" locks
        if (mLock.getDeviceName().contains("_A")) {
            // Get divider view
            final View sensDividerView = findViewById(R.id.sensDividerView);
            assert sensDividerView != null;
            // Get linear view
            final View sensLinearView = findViewById(R.id.sensLinearView);
            assert sensLinearView != null;
            sensDividerView.setVisibility(View.INVISIBLE);
            sensLinearView.setVisibility(View.INVISIBLE);
        }
        sensitivityNavBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent sensitivityIntent = new Intent(getApplicationContext(), AdjustSensitivityActivity.class);
                Bundle bundle = new Bundle();
                // The first element names this screen as the caller; the second is the device
                // name.
                bundle.putStringArray("ADJUST_SENSITIVITY_INFO",
                        new String[] {"UpdateLockActivity", mLock.getDeviceName()});
                sensitivityIntent.putExtras(bundle);
                startActivity(sensitivityIntent);
            }
        });
        removeLockButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(UpdateLockActivity.this);
                alertDialogBuilder.setTitle(getString(R.string.remove_lock_title));
                alertDialogBuilder.setMessage(getString(R.string.remove_lock_message));

                alertDialogBuilder
                        .setPositiveButton(R.string.yes,
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialogInterface, int i) {
                                        // remove lock
                                        mDbAdapter.deleteLock(mLock);
                                        setResult(10);
                                        finish();
                                    }
                                })
                        .setNegativeButton(R.string.no,
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int id) {
                                    }
                                });
                // create remove lock Dialog
                AlertDialog alertDialog = alertDialogBuilder.create();
                // show remove lock Dialog
                alertDialog.show();
            }
        });

        // Set battery level on view
        TextView batteryView = (TextView) findViewById(R.id.batteryLevelLabel);
        assert batteryView != null;
        batteryView.setText(mLock.getBatteryLevel().toString());
        // Get divider view
        final View shareKeyDivider = findViewById(R.id.shareKeyDivider);
        if (shareKeyDivider == null) {
            throw new RuntimeException();
        }
        // Get linear view
        final View shareKeyLinearView = findViewById(R.id.shareLinearView);
        if (shareKeyLinearView == null) {
            throw new RuntimeException();
        }
        // Get share key navigate bar
        final View shareKeyNavBtn = findViewById(R.id.shareKeyNavBtn);
        if (shareKeyNavBtn == null) {
            throw new RuntimeException();
        }
        shareKeyNavBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent shareKeyIntent = new Intent(getApplicationContext(), ShareKeyActivity.class);
                // Send deviceName to ShareKeyActivity
                Bundle bundleShareKeyIntent = new Bundle();
                // Only the device name is sent, as a one-element array.
                bundleShareKeyIntent.putStringArray("SHARE_KEY_INFO",
                        new String[] {mLock.getDeviceName()});
                shareKeyIntent.putExtras(bundleShareKeyIntent);
                startActivity(shareKeyIntent);
            }
        });
        // Only an owner key of type "A" shows the auto-lock and share rows; for any other type
        // they are hidden and collapsed.
        if (mLockKey.getType().equals("A")) {
            float scale = getResources().getDisplayMetrics().density;
            // Converts 60 dp to pixels, rounding to nearest: at density 2.0, 60*2.0+0.5 = 120.5,
            // which is cast to 120 pixels.
            int dpAsPixels = (int) (60*scale + 0.5f);
            autoLockDivider.setVisibility(View.VISIBLE);
            autoLockLinearView.getLayoutParams().height = dpAsPixels;
            shareKeyDivider.setVisibility(View.VISIBLE);
            shareKeyLinearView.getLayoutParams().height = dpAsPixels;
        } else {
            autoLockDivider.setVisibility(View.INVISIBLE);
            // A height of 0 collapses the row, so the rows below move up instead of leaving a gap.
            autoLockLinearView.getLayoutParams().height = 0;
            shareKeyDivider.setVisibility(View.INVISIBLE);
            shareKeyLinearView.getLayoutParams().height = 0;
        }
        // Sharing is turned off once the lock has 40 or more keys, counting every key returned for
        // this device name.
        if (keys.size() >= 40) {
            shareKeyNavBtn.setEnabled(false);
        } else {
            shareKeyNavBtn.setEnabled(true);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
            {
                // Save update
                Log.i(logTitle, "Update lock info");

                // Get string of autoLock
                String autoLockString = mAutoLockEditText.getText().toString();
                Log.d(logTitle, "autoLockString=" + autoLockString);

                // Verify lockName
                mIsUpdateLockNameOK = true;

                // Save verified data to lock
                // save new lockName
                if (mIsUpdateLockNameOK) {
                    mLock.setName(mLockNameEditText.getText().toString());
                }
                // save new autoLockTime
                if (mIsUpdateAutoLockTimeOK) {
                    // This reads the field's current text and is applied only if the last edit
                    // passed the range check.
                    mLock.setAutoLockTime(Integer.parseInt(autoLockString));
                }

                // Write updated lock to DB
                mDbAdapter.updateLock(mLock);

                setResult(10);

                // Returning false leaves the press unconsumed, so the action bar's default up
                // handling can still run after the save.
                return false;
            }
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        Log.d(logTitle, "onPause");
        // insert updateAutoLockTime task if lock authority is A
        if (mLockKey.getType().equals("A")) {
            // Earlier updateAutoLockTime tasks under key ID "None" are cleared before the insert,
            // so repeated pauses do not stack copies.
            mDbAdapter.deleteTaskByEvent("None", "updateAutoLockTime");
            Task updateTask = new Task();

            updateTask.setKeyID("None");
            updateTask.setKeyEncryptedID("None");
            updateTask.setEvent("updateAutoLockTime");
            updateTask.setMessage("None");
            updateTask.setAssignedSlot(1);

            mDbAdapter.open(this);
            mDbAdapter.insertTask(updateTask);
        }
    }

    @Override
    public void onBackPressed() {
        // Back leaves without the save that the home button does; only the task queued in onPause
        // runs.
        super.onBackPressed();
        Log.i(logTitle, "onBackPressed");
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Closes the adapter opened in onCreate and drops the reference.
        if (mDbAdapter != null) {
            mDbAdapter.close();
            mDbAdapter = null;
        }
    }
}
