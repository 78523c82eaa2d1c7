/*
 * Collects a key name, owner ID, key type and a start and end date-time from the form and checks
 * them. It then stores a new key for the lock named in NEW_KEY_INFO, together with a pending task
 * for that lock. onCreate reads the intent extras, opens the shared DbAdapter and wires the
 * pickers and the save button. saveKey does all validation and storage and, after inserting both
 * rows, finishes the screen with result code 40.
 */
package tw.com.velvetor.keefree.Key;

import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;

import java.sql.Timestamp;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.UUID;

import tw.com.velvetor.keefree.R;
import tw.com.velvetor.keefree.Utilities;
import tw.com.velvetor.keefree.db.DbAdapter;
import tw.com.velvetor.keefree.model.Key;
import tw.com.velvetor.keefree.model.Task;

/**
 * Shares a new key of a lock with the owner ID that a requester mailed. The key is stored in the
 * lowest free slot, and an addKey task writes it into the lock at the next connection.
 */
public class NewKeyActivity extends AppCompatActivity {

    private static final String logTitle = "NewKeyActivity";

    // NEW_KEY_INFO {lockDeviceName, ownerID, ownerKeyUuid, ownerKeyType, ownerKeyAssignedSlot, ownerKeyEncryptedKey}
    private String mLockDeviceName;
    /**
     * Index 2 of NEW_KEY_INFO; it is passed to the new Key alongside the lock's device name.
     */
    private String mOwnerKeyUuid;

    /**
     * Shared adapter from DbAdapter.getDbAdapter(); saveKey calls open again before its queries.
     */
    private DbAdapter mDbAdapter;

    private EditText mKeyNameTxt;
    private EditText mOwnerIdTxt;
    private RadioGroup mKeyTypeGroup;
    private TextView mStartDateView;
    private TextView mStartTimeView;
    private TextView mEndDateView;
    private TextView mEndTimeView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_new_key);
        final Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        assert getSupportActionBar() != null;
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setTitle("New Key");

        // Only index 0 (the lock's device name) and index 2 (the owner key UUID) of this array are
        // used here.
        final String[] newKeyInfo = getIntent().getExtras().getStringArray("NEW_KEY_INFO");
        mLockDeviceName = newKeyInfo[0];
        mOwnerKeyUuid = newKeyInfo[2];
        Log.d(logTitle, "mLockDeviceName=" + mLockDeviceName + " ownerKeyUuid=" + mOwnerKeyUuid);

        mDbAdapter = DbAdapter.getDbAdapter();
        mDbAdapter.open(this);

        mKeyNameTxt = (EditText) findViewById(R.id.keyNameText);
        mOwnerIdTxt = (EditText) findViewById(R.id.ownerIdText);
        mKeyTypeGroup = (RadioGroup) findViewById(R.id.keyTypeGroup);
        mStartDateView = (TextView) findViewById(R.id.startDateText);
        mStartTimeView = (TextView) findViewById(R.id.startTimeText);
        mEndDateView = (TextView) findViewById(R.id.endDateText);
        mEndTimeView = (TextView) findViewById(R.id.endTimeText);

        // Each field gets its own listener; the type constant chooses a date or a time picker, and
        // the captured view receives the chosen text.
        setDateTimePicker(mStartDateView, KeyConstant.DATE_TYPE_START);
        setDateTimePicker(mStartTimeView, KeyConstant.TIME_TYPE_START);
        setDateTimePicker(mEndDateView, KeyConstant.DATE_TYPE_END);
        setDateTimePicker(mEndTimeView, KeyConstant.TIME_TYPE_END);

        Button saveKeyBtn = (Button) findViewById(R.id.saveKeyButton);
        saveKeyBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                saveKey();
            }
        });
    }

    // A tap on a date field opens a date picker ("MM/dd/yyyy"), on a time field a time picker ("HH:mm").
    private void setDateTimePicker(final TextView view, final int type) {
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Log.d(logTitle, "pick type=" + type);
                // A new Calendar on each tap makes every picker open at the current date or time,
                // not at the field's previous value.
                Calendar calendar = Calendar.getInstance();

                if (type == KeyConstant.DATE_TYPE_START || type == KeyConstant.DATE_TYPE_END) {
                    new DatePickerDialog(NewKeyActivity.this, new DatePickerDialog.OnDateSetListener() {
                        @Override
                        public void onDateSet(DatePicker picker, int year, int month, int day) {
                            // DatePicker months are zero-based, hence month + 1. For example,
                            // month 2 and day 5 give "03/05/" followed by the four-digit year, the
                            // form the "MM/dd/yyyy" part of the parse pattern expects.
                            view.setText(String.format("%02d/%02d/%04d", month + 1, day, year));
                        }
                    }, calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH)).show();
                } else {
                    new TimePickerDialog(NewKeyActivity.this, new TimePickerDialog.OnTimeSetListener() {
                        @Override
                        public void onTimeSet(TimePicker picker, int hour, int minute) {
                            // The true passed to the dialog selects 24-hour mode, so hours run 0
                            // to 23 to match HH in the parse pattern; 9:05 becomes "09:05".
                            view.setText(String.format("%02d:%02d", hour, minute));
                        }
                    }, calendar.get(Calendar.HOUR_OF_DAY), calendar.get(Calendar.MINUTE), true).show();
                }
            }
        });
    }

    private void saveKey() {
        String keyName = mKeyNameTxt.getText().toString();
        String ownerID = mOwnerIdTxt.getText().toString();
        // Date and time are joined with "|", the separator the parse pattern below expects.
        String startDateTime = mStartDateView.getText() + "|" + mStartTimeView.getText();
        String endDateTime = mEndDateView.getText() + "|" + mEndTimeView.getText();

        String keyType = null;
        // With no button checked the group returns -1, which matches no case and leaves keyType
        // null; the empty-field check then counts it as missing.
        switch (mKeyTypeGroup.getCheckedRadioButtonId()) {
            case R.id.keyTypeMaster:
                keyType = KeyConstant.KEY_TYPE_MASTER;
                break;
            case R.id.keyTypeUser:
                keyType = KeyConstant.KEY_TYPE_USER;
                break;
            case R.id.keyTypeGuest:
                keyType = KeyConstant.KEY_TYPE_GUEST;
                break;
            default:
                break;
        }

        boolean isEmptyField = keyType == null;
        // Every field is checked, and one toast covers any number of empty ones.
        for (TextView field : new TextView[]{mKeyNameTxt, mOwnerIdTxt, mStartDateView, mStartTimeView, mEndDateView, mEndTimeView}) {
            if (field.getText().length() == 0) {
                isEmptyField = true;
            }
        }

        if (isEmptyField) {
            Log.e(logTitle, "empty field");
            Toast.makeText(this, R.string.new_key_empty_field, Toast.LENGTH_SHORT).show();
            return;
        }

        // Both strings must pass Utilities.validDateRange before they are parsed; a failure shows
        // its own toast and stores nothing.
        if (!Utilities.validDateRange(startDateTime, endDateTime)) {
            Log.e(logTitle, "end not after start");
            Toast.makeText(this, R.string.new_key_invalid_range, Toast.LENGTH_SHORT).show();
            return;
        }

        Timestamp startTime;
        Timestamp endTime;
        try {
            // Parsing uses the text format the pickers write; on a ParseException the save stops
            // after logging, without a toast.
            SimpleDateFormat dateFormat = new SimpleDateFormat("MM/dd/yyyy|HH:mm");
            // SimpleDateFormat reads the text in the device's default time zone, so the Timestamp
            // is that local wall-clock time.
            startTime = new Timestamp(dateFormat.parse(startDateTime).getTime());
            endTime = new Timestamp(dateFormat.parse(endDateTime).getTime());
        } catch (ParseException e) {
            Log.e(logTitle, e.getLocalizedMessage());
            return;
        }

        // Slot 1 is the admin's; the new key takes the lowest slot no key of the lock uses.
        mDbAdapter.open(this);
        ArrayList<Integer> usedSlots = new ArrayList<>();
        for (Key key : mDbAdapter.getKeyListForLock(mLockDeviceName)) {
            usedSlots.add(key.getAssignedSlot());
        }
        // Worked example: used slots 1, 2 and 4 give slot 3; used slots 1, 2 and 3 give slot 4. A
        // gap left by a removed key is filled first.
        int slot = 2;
        while (usedSlots.contains(slot)) {
            slot++;
        }

        // 8 random bytes make the key that the lock will hold in this slot.
        String encryptedKey = Utilities.getHex(Arrays.copyOf(Utilities.randomGenerator(), 8));

        // encryptedKey is the hex text of the first 8 bytes of randomGenerator's output,
        // zero-padded by Arrays.copyOf if it gives fewer. A fresh random UUID identifies the key,
        // and the task below carries the same UUID.
        Key key = new Key(keyName, mLockDeviceName, mOwnerKeyUuid, UUID.randomUUID().toString(), slot,
                keyType, encryptedKey, startTime, endTime, ownerID);
        mDbAdapter.insertKey(key);

        // The task holds event addKey, the lock, slot, key bytes and key UUID. Its message starts
        // with the slot number, so slot 3 gives "3 " followed by the add-key text.
        Task task = new Task();
        task.setEvent("addKey");
        task.setLockID(mLockDeviceName);
        task.setAssignedSlot(slot);
        task.setKeyEncryptedID(encryptedKey);
        task.setKeyID(key.getUuid());
        task.setMessage(slot + " " + getResources().getString(R.string.add_key_message));
        mDbAdapter.insertTask(task);

        Log.i(logTitle, "new key slot=" + slot + " type=" + keyType + " owner=" + ownerID);
        // The calling screen gets result code 40 through onActivityResult.
        setResult(40);
        finish();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                // The toolbar's up arrow acts like Back and leaves without saving.
                onBackPressed();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }
}
