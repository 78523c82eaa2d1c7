/*
 * Shows five sensitivity choices for one lock and applies a change as soon as the user picks one.
 * onCreate reads the caller's name and the lock device name from the intent and broadcasts a
 * connection request tagged "Adjust" for that device. It then checks the radio button whose stored
 * value matches the lock's saved sensitivity. Each later selection writes the mapped value to the
 * lock row through DbAdapter and broadcasts it with the LOCK_ADJUST_SENSITIVITY action. Done
 * returns result 20, and Back returns to MainActivity when the screen was opened from
 * RegisterLockActivity.
 */
package tw.com.velvetor.keefree.Lock;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import tw.com.velvetor.keefree.R;
import tw.com.velvetor.keefree.db.DbAdapter;
import tw.com.velvetor.keefree.main.MainActivity;
import tw.com.velvetor.keefree.model.Lock;

public class AdjustSensitivityActivity extends AppCompatActivity {

    private static final String logTitle = "AdjustSensitivity";

    private DbAdapter mDbAdapter;

    /**
     * Caller's name from the intent; it is read only in onBackPressed.
     */
    private String mFromActivityName;

    /**
     * Device name that keys the lock row and is sent as the connection target.
     */
    private String mLockDeviceName;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_adjust_sensitivity);
        final Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        assert getSupportActionBar() != null;
        // The Up arrow is hidden, leaving Done or Back as the ways out.
        getSupportActionBar().setDisplayHomeAsUpEnabled(false);

        getSupportActionBar().setTitle("Adjust Sensitivity");

        // Element 0 is the caller's name and element 1 the lock device name.
        final String [] adjustSensInfo = getIntent().getExtras().getStringArray("ADJUST_SENSITIVITY_INFO");
        mFromActivityName = adjustSensInfo[0];
        mLockDeviceName = adjustSensInfo[1];

        Log.d(logTitle, "mLockDeviceName=" + mLockDeviceName);

        // Local broadcast asking a receiver registered elsewhere to connect to this lock; it is
        // tagged "Adjust" where ControlLockActivity uses "Connect".
        final Intent connIntent = new Intent("tw.com.velvetor.keefree.LOCK_SET_CONNECTION_DEVICE");
        final Bundle connBundle = new Bundle();
        connBundle.putStringArray("CONNECTION_INFO", new String[]{"Adjust", mLockDeviceName});
        connIntent.putExtras(connBundle);
        LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(connIntent);


        mDbAdapter = DbAdapter.getDbAdapter();
        mDbAdapter.open(this);

        final Lock lock = mDbAdapter.getLock(mLockDeviceName);
        // The button is chosen by exact stored value, using the same pairs onCheckedChanged
        // writes; a stored value outside these five leaves no button checked.
        switch(lock.getSensitivity() ) {

            case 100:
                RadioButton sensitivityLvl5 = (RadioButton) findViewById(R.id.sensitivityLvl5);
                assert sensitivityLvl5 != null;
                // This runs before the group listener is attached below, so restoring the saved
                // level neither writes to the database nor broadcasts.
                sensitivityLvl5.setChecked(true);
                break;
            case 102:
                RadioButton sensitivityLvl4 = (RadioButton)findViewById(R.id.sensitivityLvl4);
                assert sensitivityLvl4 != null;
                sensitivityLvl4.setChecked(true);
                break;
            case 107:
                RadioButton sensitivityLvl3 = (RadioButton)findViewById(R.id.sensitivityLvl3);
                assert sensitivityLvl3 != null;
                sensitivityLvl3.setChecked(true);
                break;
            case 137:
                RadioButton sensitivityLvl2 = (RadioButton)findViewById(R.id.sensitivityLvl2);
                assert sensitivityLvl2 != null;
                sensitivityLvl2.setChecked(true);
                break;
            case 163:
                RadioButton sensitivityLvl1 = (RadioButton)findViewById(R.id.sensitivityLvl1);
                assert sensitivityLvl1 != null;
                sensitivityLvl1.setChecked(true);
                break;
            default:
                break;
        }

        final Button doneButton = (Button) findViewById(R.id.doneButton);
        assert doneButton != null;
        doneButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setResult(20);
                finish();
            }
        });

        final RadioGroup radioGroup = (RadioGroup) findViewById(R.id.sensRadioGroup);
        assert radioGroup != null;
        radioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                // Stays 0 if checkedId matches none of the five buttons, and 0 is then stored and
                // broadcast.
                int sensitivityLvl = 0;
                switch(checkedId) {
                    case R.id.sensitivityLvl1:
                        // Level 1 maps to the largest stored value (163) and level 5 to the
                        // smallest (100); these are the pairs the switch in onCreate reads back.
                        sensitivityLvl = 163;
                        break;
                    case R.id.sensitivityLvl2:
                        sensitivityLvl = 137;
                        break;
                    case R.id.sensitivityLvl3:
                        sensitivityLvl = 107;
                        break;
                    case R.id.sensitivityLvl4:
                        sensitivityLvl = 102;
                        break;
                    case R.id.sensitivityLvl5:
                        sensitivityLvl = 100;
                        break;
                    default:
                        break;
                }
                // The lock is re-read on every change, so only its sensitivity field differs from
                // the stored row when it is saved.
                mDbAdapter.open(AdjustSensitivityActivity.this);
                final Lock lock = mDbAdapter.getLock(mLockDeviceName);
                lock.setSensitivity(sensitivityLvl);
                mDbAdapter.updateLock(lock);

                final Intent intent = new Intent("tw.com.velvetor.keefree.LOCK_ADJUST_SENSITIVITY");
                // The extra carries the int value, so choosing level 3 sends 107.
                intent.putExtra("SENSITIVITY_LEVEL", sensitivityLvl);
                LocalBroadcastManager.getInstance(AdjustSensitivityActivity.this.getApplicationContext()).sendBroadcast(intent);
            }
        });
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        Log.i(logTitle, "onBackPressed");
        // super.onBackPressed runs first and finishes this screen. For the RegisterLockActivity
        // caller, MainActivity is then started with CLEAR_TOP, which closes activities above an
        // existing MainActivity in the task.
        if ("RegisterLockActivity".equals(mFromActivityName)) {
            final Intent main = new Intent(AdjustSensitivityActivity.this, MainActivity.class);
            main.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(main);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        Log.d(logTitle, "onPause");
    }

    @Override
    protected void onResume() {
        super.onResume();
        Log.d(logTitle, "onResume");
    }
}
