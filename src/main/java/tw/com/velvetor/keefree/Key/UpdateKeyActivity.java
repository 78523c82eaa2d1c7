/*
 * Lets the user view one stored key, rename it, or queue its removal from its lock. onCreate reads
 * a two-element string array from the launching intent, holding the key UUID and then the caller's
 * activity name. It loads the key through the shared DbAdapter and fills the name field, the type
 * label and the start and end dates. The remove button writes a "deleteKey" Task for the key's
 * lock slot, deletes the key row and returns a result code chosen by the caller's name. The Up
 * arrow saves the edited name instead and returns 40.
 */
package tw.com.velvetor.keefree.Key;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import java.text.SimpleDateFormat;

import tw.com.velvetor.keefree.R;
import tw.com.velvetor.keefree.db.DbAdapter;
import tw.com.velvetor.keefree.model.Key;
import tw.com.velvetor.keefree.model.Lock;
import tw.com.velvetor.keefree.model.Task;

public class UpdateKeyActivity extends AppCompatActivity {

    private static final String logTitle = "UpdateKeyActivity";

    /**
     * Caller's activity name from the intent's second element; it decides the result code after a
     * removal.
     */
    private String mParentActivity;
    /**
     * Key loaded in onCreate and shared by both handlers; the Up handler edits its name in place
     * before saving it.
     */
    private Key mKey;

    private EditText mUpdateKeyNameTxt;
    private TextView mKeyNameView;
    private TextView mStartTimeView;
    private TextView mEndTimeView;
    private TextView mKeyTypeView;
    private TextView mKeyNumberView;

    private DbAdapter mDbAdapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_update_key);
        final Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        assert getSupportActionBar() != null;
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        getSupportActionBar().setTitle("Update Key");

        // Element 0 must be the key UUID and element 1 the caller's name; a missing extra or a
        // shorter array throws here.
        final String [] keyInfo = getIntent().getExtras().getStringArray("UPDATE_KEY_INFO");
        final String keyUUID = keyInfo[0];
        mParentActivity = keyInfo[1];

        mDbAdapter = DbAdapter.getDbAdapter();
        mDbAdapter.open(getApplicationContext());
        // Later lines dereference mKey without a null check, so the UUID must match a stored key.
        mKey = mDbAdapter.getKeyUsingUUID(keyUUID);

        Log.d(logTitle, "keyUUID=" + mKey.getUuid() + " keyName=" + mKey.getName());

        Button removeKeyBtn = (Button) findViewById(R.id.removeKeyButton);
        assert removeKeyBtn != null;
        removeKeyBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Reloads the key by UUID so the task is built from current database values; the
                // lock row is then found by the device name the key records.
                final Key key = mDbAdapter.getKeyUsingUUID(keyUUID);
                final Lock lock = mDbAdapter.getLock(key.getLockDeviceName());

                final Task task = new Task();

                task.setLockID(lock.getDeviceName());
                task.setAssignedSlot(key.getAssignedSlot());
                task.setKeyEncryptedID(key.getEncryptedKey());
                task.setKeyID(key.getUuid());
                // The message starts with the slot, so slot "3" gives "3 " followed by the
                // remove_key_message string resource.
                task.setMessage(key.getAssignedSlot() + " " + getResources().getString(R.string.remove_key_message));
                task.setEvent("deleteKey");

                // The task is inserted before the key row is deleted, and all of the key's fields
                // have already been copied into it.
                mDbAdapter.insertTask(task);
                mDbAdapter.deleteKey(mKey);

                // Result 40 goes back to ShareKeyActivity and 50 to any other caller.
                if (mParentActivity.equals("ShareKeyActivity")) {
                    setResult(40);
                }
                else {
                    setResult(50);
                }
                finish();
            }
        });

        mUpdateKeyNameTxt = (EditText) findViewById(R.id.updateKeyNameText);
        assert mUpdateKeyNameTxt != null;
        mUpdateKeyNameTxt.setText(mKey.getName());

        TextView keyTypeView = (TextView) findViewById(R.id.keyTypeLabel);
        assert keyTypeView != null;
        // Single-letter type codes A, M and G get readable labels; any other code is shown
        // unchanged.
        switch (mKey.getType()) {
            case "A":
                keyTypeView.setText("Admin");
                break;
            case "M":
                keyTypeView.setText("Master");
                break;
            case "G":
                keyTypeView.setText("Guest");
                break;
            default:
                keyTypeView.setText(mKey.getType());
                break;
        }

        TextView keyStartDateView = (TextView) findViewById(R.id.keyStartDateLabel);
        assert keyStartDateView != null;
        // The pattern gives month/day/year with 24-hour time, in the device's default time zone.
        final String startDateStr = new SimpleDateFormat("MM/dd/yyyy HH:mm").format(mKey.getStartTime());
        keyStartDateView.setText(startDateStr);

        TextView keyEndDateView = (TextView) findViewById(R.id.keyEndDateLabel);
        assert keyEndDateView != null;
        final String endDateStr = new SimpleDateFormat("MM/dd/yyyy HH:mm").format(mKey.getEndTime());
        keyEndDateView.setText(endDateStr);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch(item.getItemId()) {
            case android.R.id.home:
                // Save the edited name before leaving
                mKey.setName(mUpdateKeyNameTxt.getText().toString());
                // updateKey writes the whole key with its new name; result 40 is returned
                // whichever activity opened this screen.
                mDbAdapter.updateKey(mKey);
                setResult(40);
                onBackPressed();
                return true;

            default:
                return super.onOptionsItemSelected(item);
        }
    }
}
