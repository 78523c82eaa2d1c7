/*
 * Runs the app's single screen: a navigation drawer that swaps the control, lock, record and
 * setting fragments into one container, plus the binding to LockService and an accelerometer
 * gesture detector. onCreate reads the setting and the lock list from DbAdapter and picks the
 * first fragment. onStart starts and binds the service when Bluetooth is on, and
 * onServiceConnected hands it the lock list. Sensor callbacks store the raw readings, and a 300 ms
 * Handler loop moves them through history fields; a recognised gesture sets the service's
 * open-lock flag and plays a sound. Screen broadcasts, lifecycle methods and drawer choices each
 * push connection and scan flags into the service.
 */
package tw.com.velvetor.keefree.main;

import android.Manifest;
import android.annotation.TargetApi;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.support.design.widget.NavigationView;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.UUID;

import tw.com.velvetor.keefree.Accelerometer.AccelerometerListener;
import tw.com.velvetor.keefree.Accelerometer.AccelerometerManager;
import tw.com.velvetor.keefree.Key.KeyContent;
import tw.com.velvetor.keefree.Key.KeyFragment;
import tw.com.velvetor.keefree.Lock.ControlFragment;
import tw.com.velvetor.keefree.Lock.LockContent;
import tw.com.velvetor.keefree.Lock.LockFragment;
import tw.com.velvetor.keefree.R;
import tw.com.velvetor.keefree.Record.RecordContent;
import tw.com.velvetor.keefree.Record.RecordFragment;
import tw.com.velvetor.keefree.Setting.SettingFragment;
import tw.com.velvetor.keefree.db.DbAdapter;
import tw.com.velvetor.keefree.model.Key;
import tw.com.velvetor.keefree.model.Lock;
import tw.com.velvetor.keefree.model.Record;
import tw.com.velvetor.keefree.model.Setting;

/**
 * Implements the listener interfaces of every hosted fragment; the list and setting callbacks
 * below only log or do nothing, so the fragments reach this screen only through those calls.
 */
public class MainActivity extends AppCompatActivity
        implements NavigationView.OnNavigationItemSelectedListener,
        AccelerometerListener,
        LockFragment.OnListFragmentInteractionListener,
        KeyFragment.OnListFragmentInteractionListener,
        RecordFragment.OnListFragmentInteractionListener,
        SettingFragment.OnFragmentInteractionListener{

    private final static String logTitle = "MainActivity";
    /**
     * Passed to startActivityForResult when asking the user to turn Bluetooth on. onActivityResult
     * does not handle code 1, so it only records it in mActivityRequestCode.
     */
    private static final int K_REQUEST_ENABLE_BT = 1;
    /**
     * Shares the value 1 with K_REQUEST_ENABLE_BT without conflict, because permission results and
     * activity results arrive in separate callbacks.
     */
    private static final int PERMISSION_REQUEST_COARSE_LOCATION = 1;
    private static final int PERMISSION_REQUEST_WRITE_EXTERNAL_STORAGE = 2;
    /**
     * Zero means the next onResume is not a return from startActivityForResult. onActivityResult
     * stores the code, and onResume reads it and then resets it to 0.
     */
    private int mActivityRequestCode = 0;
    /**
     * Stops onStart from binding twice and picks the branch in onServiceConnected;
     * onServiceDisconnected clears it so a later onStart binds again.
     */
    private boolean mIsServiceBound = false;
    /**
     * Loaded from the database in onCreate and reloaded in onResume and onActivityResult; handed
     * to fragments and the service under the key "LockListFromDB".
     */
    private ArrayList<Lock> mLockList;
    /**
     * Null until onCreateOptionsMenu runs; the drawer handler shows this item only on the lock
     * screen.
     */
    private MenuItem mRequestKeyMenuItem;
    /**
     * Set in isBleSupported, which must run before monitorMotionEvent, because the motion loop
     * calls isEnabled on it every tick.
     */
    private BluetoothAdapter mBluetoothAdapter;

    /**
     * onResume sends lock action 11 when this is true and 10 otherwise. onCreate leaves it false
     * even when it shows ControlFragment, so only choosing home in the drawer sets it.
     */
    private boolean mIsInControlFragment = false;

    private double mXData,mYData,mZData;      //  latest sampled three axis acceleration value
    /**
     * Written by onAccelerationChanged at sensor rate and copied into mXData, mYData and mZData
     * only once per 300 ms tick, so samples between ticks are overwritten.
     */
    private double mCurrentXData,mCurrentYData,mCurrentZData;      //  to record current acceleration value
    private double mLastXdata,mLastYdata,mLastZdata;      //  to record one past acceleration value
    /**
     * After tick n, with c(k) the sample taken at tick k, mXData holds c(n), mLastXdata c(n-1),
     * mPastX1 c(n-2), mPastX2 c(n-3) and mPastX3 c(n-4).
     */
    private double mPastX1,mPastX2,mPastX3;       //  to record older X acceleration values

    /**
     * Armed by the X pattern; while armed, the next Z change of more than 2 between ticks opens
     * the lock.
     */
    private boolean mResetOpenXLock;     //  open lock by gesture think open by tilt + motion
    private boolean mResetOpenYLock;
    /**
     * Counted in 300 ms ticks, so the 60 set on arming gives an 18 second window before the flag
     * is cleared.
     */
    private int mResetXcnt;      //  countdown used to reset the X gesture flag

    /**
     * Null before binding, after disconnect and after onDestroy; every caller outside motionEvent
     * checks for null, and motionEvent runs only after the loop's own check.
     */
    private LockService mLockService;
    /**
     * Created on the main thread in onCreate, so the motion loop and its service calls run on the
     * UI thread.
     */
    private Handler mHandler;

    /**
     * Shared adapter from DbAdapter.getDbAdapter; open is called again before most reads, and
     * onDestroy closes it.
     */
    private DbAdapter mDbAdapter;

    /**
     * Registered at the end of onCreate with mainActivityIntentFilter and unregistered first in
     * onDestroy.
     */
    private final BroadcastReceiver mMainBroadcastReceiver = new BroadcastReceiver()
    {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            Log.d(logTitle, "action=" + action );
            if( action == Intent.ACTION_SCREEN_ON && mLockService != null) {
                Log.d(logTitle, "ACTION_SCREEN_ON");
                // When the screen comes on, connections are allowed again; the current connection
                // is cancelled before scanning restarts.
                mLockService.setIsScreenOff( false);
                mLockService.setIsAppInBackground( true);
                mLockService.setIsAllowToConnect( true);
                mLockService.cancelCurrentLockConnection();
                Log.e(logTitle, "startBleScan 2");
                mLockService.startBleScan();
            } else if( action == Intent.ACTION_SCREEN_OFF && mLockService != null) {
                Log.d(logTitle, "ACTION_SCREEN_OFF");
                // When the screen goes off, connections are refused and scanning stops; the
                // startBleScan in the screen-on branch restarts it.
                mLockService.setIsScreenOff( true);
                mLockService.setIsAppInBackground( true);
                mLockService.setIsAllowToConnect( false);
                mLockService.stopBleScan();
            } else if( action == "tw.com.velvetor.keefree.LOCK_CONNECTION_NAME") {
                // Expects a LOCK_NAME string in the extras and shows it as the toolbar title until
                // a drawer choice resets the title.
                String lockName = intent.getExtras().getString( "LOCK_NAME");
                getSupportActionBar().setTitle(lockName);
            }
        }
    };

    /**
     * Posts a runnable that reposts itself after 300 ms whatever the outcome, so the loop runs for
     * the Handler's lifetime; stopListeningMotionSensor stops the sensor but not this loop.
     */
    private void monitorMotionEvent() {
        long monitorMotionPeriod = 300L;   // unit is ms
        mHandler.postDelayed( new Runnable() {
            @Override
            public void run() {
                // Analysis pauses while Bluetooth is off, the service is unbound or the open-lock
                // flag is set; onResume clears the flag, which resumes gesture detection.
                if( mBluetoothAdapter.isEnabled() && mLockService != null && !mLockService.getIsOpenLock()) {
                    motionEvent();
                }
                monitorMotionEvent();
            }
        }, monitorMotionPeriod);
    }

    /**
     * One step of the gesture state machine: it shifts the history, arms on an X pattern, fires on
     * a Z jump while armed, and disarms on large Y or when the countdown ends.
     */
    private void motionEvent() {
        Log.i(logTitle, "motionEvent xData=" + mXData + " yData=" + mYData + " zData=" + mZData );

        // The oldest values are shifted first so each slot takes its neighbour's value before that
        // value is overwritten.
        mPastX3 = mPastX2;    // store past acceleration value
        mPastX2 = mPastX1;
        mPastX1 = mLastXdata;
        mLastXdata = mXData;
        mLastYdata = mYData;
        mLastZdata = mZData;
        mXData = mCurrentXData;  //  update acceleration values
        mYData = mCurrentYData;
        mZData = mCurrentZData;

        // lock open gesture
        if(  mYData<1 && (((mLastXdata>-9)&&(mPastX1<-9)) || ((mLastXdata>9)&&(mPastX1>9))) ) {
            // Reached when Y is below 1 and X either rose from below -9 to above -9, or stayed
            // above 9 over two ticks. Example: c(n-2)=-9.5, c(n-1)=-8, Y=0.3 arms with a countdown
            // of 60. With the sensor off, every reading stays 0, mPastX1 is never beyond ±9, and
            // the detector never arms.
            mResetOpenXLock = true;
            mResetOpenYLock = false;
            mResetXcnt = 60;
        }

        // open lock if detected Z axis value changed
        if(mResetOpenXLock == true) {
            // Compares only the two newest Z samples. Example: Z going 1.0 to 3.5 gives 2.5 and
            // fires, while 1.0 to 2.5 gives 1.5 and does not.
            if((mZData - mLastZdata) >2 || (mZData - mLastZdata) < -2 ) {
                if( mLockService.getIsOpenLock() == false) {
                    // send out sound
                    if( mLockService.getIsOpenLock() == false) {
                        Log.e(logTitle, "Gesture detected");
                        // Disarming before setting the open flag means one gesture opens once; the
                        // open flag then also stops the loop from calling motionEvent.
                        mResetOpenXLock = false;
                        mLockService.setIsOpenLock( true);
                        // A new MediaPlayer is created for each detected gesture to play the
                        // notification sound.
                        MediaPlayer mp = MediaPlayer.create(getApplicationContext(), R.raw.notification);
                        mp.start();
                    }
                }
            }
        }

        // if |Y| large enough, we assume device is in high motion state, reset m_ResetOpenXLock
        if(mYData<-5 || mYData>5) {
            // Any |Y| over 5 disarms and zeroes the countdown, so the countdown block below skips
            // this tick.
            mResetXcnt = 0;
            mResetOpenXLock = false;
        }

        if( mYData>7) {
            // Every Y over 7 has already passed the branch above; this then sets the countdown to
            // 3. Example: Y=8 sets it to 0, then 3, and the block below lowers it to 2 in the same
            // tick.
            mResetOpenYLock = false;
            mResetOpenXLock = false;
            mResetXcnt = 3;
        }

        // reset X gesture flag when the countdown ends
        if(mResetXcnt>0) {
            // When the count reaches zero the flag is cleared and the count restarts at 3, so once
            // expired it cycles 3, 2, 1 and clears the flag every third tick (0.9 s) until a new
            // arm sets 60.
            mResetXcnt--;
            if(mResetXcnt ==0) {

                mResetOpenXLock = false;
                mPastX2 = 4;
                mPastX3 = 4;
                mResetXcnt=3;
            }
        }
    }

    /**
     * Registers this activity as the AccelerometerListener only if the device reports an
     * accelerometer; onAccelerationChanged then receives the samples.
     */
    public void startListeningMotionSensor() {
        Log.i(logTitle, "startListeningMotionSensor");
        if(AccelerometerManager.isSupported(this))
            AccelerometerManager.startListening(this);
    }

    /**
     * Unregisters only if listening, so calling it when the sensor never started does nothing.
     */
    public void stopListeningMotionSensor() {
        Log.i(logTitle, "stopListeningMotionSensor");
        if(AccelerometerManager.isListening())
            AccelerometerManager.stopListening();
    }

    private final ServiceConnection mServiceConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName componentName, IBinder service) {
            Log.i(logTitle, "onServiceConnected mIsServiceBound=" + mIsServiceBound);
            // On the first connection, takes the service from the local binder and initializes it;
            // later connections while already bound only resend lock action 11.
            if( !mIsServiceBound) {
                LockService.LocalBinder binder = (LockService.LocalBinder) service;
                mLockService = binder.getService();
                if( !mLockService.initialize()) {
                    Log.e( logTitle, "Unable to initialize service");
                    // finish only schedules the activity's end; the lines after it still run in
                    // this call.
                    finish();
                }
                // Hands the service the list loaded in onCreate so it knows which locks to connect
                // to.
                mLockService.reloadLockServiceLockConnectList( mLockList, false);

                Log.i( logTitle, "service uuid=" + mLockService.serviceUUID);
                // The first bind sets lock action 10 and marks the service bound.
                mLockService.setLockAction( 10);
                mIsServiceBound = true;
            } else {
                mLockService.setLockAction( 11);
            }

        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            Log.i(logTitle, "onServiceDisconnected");
            // Clearing both fields makes the null checks elsewhere skip the service and lets
            // onStart bind again.
            mLockService = null;
            mIsServiceBound = false;
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        Log.i( logTitle, "onCreate");
        // Must come before monitorMotionEvent, because it sets mBluetoothAdapter, which every loop
        // tick reads.
        isBleSupported();

        // If Bluetooth is off, this asks the system to enable it; the result returns with code 1,
        // and onStart skips binding this time because the check runs before the user answers.
        if( !isBLEEnabled()) {
            showBLEDialog();
        }

        if( Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // From API 23 on, coarse location must be granted at runtime for BLE scans; this shows
            // an explanation first and then requests it.
            promptBluetoothPermission();
        }

        // The return value is ignored; the call only triggers the storage request, whose answer
        // arrives in onRequestPermissionsResult.
        isStoragePermissionGranted();

        // Initial toolbar
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        // Initial navigation drawer
        DrawerLayout drawer = (DrawerLayout) findViewById(R.id.drawer_layout);
        ActionBarDrawerToggle toggle = new ActionBarDrawerToggle(
                this, drawer, toolbar, R.string.navigation_drawer_open, R.string.navigation_drawer_close);
        drawer.setDrawerListener(toggle);
        // Syncs the hamburger icon with the drawer's current open or closed state.
        toggle.syncState();

        //initialize database adapter
        mDbAdapter = DbAdapter.getDbAdapter();
        mDbAdapter.open(this);

        // if there is no setting, insert a default one
        Setting setting = mDbAdapter.getSetting();
        // A setting with a null id means no row exists yet, on first install. Gesture and
        // notification default to 1, and the random owner ID later becomes the body of the
        // request-key email.
        if( setting.getId() == null) {
            Log.d(logTitle, "insert new setting");
            // initial default setting for first time install
            setting = new Setting();
            setting.setGesture(1);
            setting.setNotification(1);
            setting.setOwnerID(UUID.randomUUID().toString());
            mDbAdapter.insertSetting( setting);
        }

        // Poll the motion sensor; it listens only while the gesture setting is on.
        mHandler = new Handler();
        // The loop starts whatever the gesture setting is; with gesture off, the sensor never
        // starts, readings stay 0 and the detector never arms.
        monitorMotionEvent();
        if( setting.getGesture() == 1)
            startListeningMotionSensor();

        // get lock list
        mLockList = mDbAdapter.getLockList();

        // Debug dump of each lock and its keys as read from the database.
        for( Lock lock : mLockList) {
            Log.d(logTitle, "=== Lock ==============");
            Log.d(logTitle, "Name=" + lock.getDeviceName());
            Log.d(logTitle, "ownerID=" + lock.getOwnerID());
            Log.d(logTitle, "touchEnabled=" + lock.getTouchEnabled());

            ArrayList<Key> keyList = mDbAdapter.getKeyListForLock(lock.getDeviceName());
            for( Key key : keyList) {
                Log.d(logTitle, "====== Key ==============");
                Log.d(logTitle, "Name=" + key.getName());
                Log.d(logTitle, "KeySlot="+key.getAssignedSlot());
                Log.d(logTitle, "ownerID="+key.getOwnerID());
                Log.d(logTitle, "startDate=" + new SimpleDateFormat( "yyyy-MM-dd HH:mm").format(key.getEndTime()));
                Log.d(logTitle, "endDate=" + new SimpleDateFormat( "yyyy-MM-dd HH:mm").format(key.getEndTime()));
            }
        }

        Bundle bundle = new Bundle();
        bundle.putParcelableArrayList( "LockListFromDB", mLockList);
        NavigationView navigationView = (NavigationView) findViewById(R.id.nav_view);
        navigationView.setNavigationItemSelectedListener(this);
        // open control or lock fragment according to initial number of lock.
        Fragment fragment;
        // With at least one lock, drawer item 0 is checked and ControlFragment is shown; with
        // none, item 1 and LockFragment. Both get the lock list.
        if( mLockList.size() > 0) {
            navigationView.getMenu().getItem(0).setChecked(true);
            fragment = new ControlFragment();
        } else {
            navigationView.getMenu().getItem(1).setChecked(true);
            fragment = new LockFragment();
        }
        fragment.setArguments(bundle);
        FragmentManager fragmentManager = getSupportFragmentManager();
        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
        fragmentTransaction.replace(R.id.container_body, fragment);
        fragmentTransaction.commit();
        mIsInControlFragment = false;
        // Registered last, after the service-independent setup; the screen branches in the
        // receiver also check mLockService for null.
        registerReceiver( mMainBroadcastReceiver, mainActivityIntentFilter());
    }

    @Override
    protected void onPostResume() {
        super.onPostResume();
        Log.i( logTitle, "onPostResume");
    }

    @Override
    protected void onResume() {
        super.onResume();
        Log.i(logTitle, "onResume");

        // On first launch the service is usually not bound yet, so this block is skipped and
        // onServiceConnected applies the initial state instead.
        if( mLockService != null) {

            // If the activity in resume is not from activity result, update lock list back to service object.
            if( mActivityRequestCode == 0) {
                Log.d(logTitle, "onResume mLockService is not null");

                // re-open db
                mDbAdapter = DbAdapter.getDbAdapter();
                mDbAdapter.open(this);
                // update lock list from db
                mLockList = mDbAdapter.getLockList();
                mLockService.reloadLockServiceLockConnectList(mLockList, false);

                // Set up lock fragment
                Bundle bundle = new Bundle();
                bundle.putParcelableArrayList("LockListFromDB", mLockList);
                Fragment fragment = new LockFragment();
                fragment.setArguments(bundle);
                FragmentManager fragmentManager = getSupportFragmentManager();
                FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
                fragmentTransaction.replace(R.id.container_body, fragment);
                fragmentTransaction.commit();
            }
            // Reset so the next plain resume reloads again.
            mActivityRequestCode = 0;
            // Clearing the open flag lets the motion loop analyse gestures again; the current
            // connection is cancelled so the service starts from a clean state.
            mLockService.setIsOpenLock(false);
            mLockService.cancelCurrentLockConnection();
            mLockService.setIsAppInBackground(false);
            mLockService.setIsTouchResponded( false);
            mLockService.setIsAllowToConnect( true);

            // Home sends action 11; every other screen sends 10, the same values the drawer
            // handler sends.
            if( mIsInControlFragment)
                mLockService.setLockAction( 11);
            else
                mLockService.setLockAction( 10);
        }

    }

    @Override
    protected void onResumeFragments() {
        super.onResumeFragments();
        Log.i( logTitle, "onResumeFragments");
    }

    @Override
    protected void onPause() {
        super.onPause();
        Log.i( logTitle, "onPause");
        if( mLockService != null) {
            // In the background, connections stay allowed so the service can keep working with the
            // UI hidden.
            mLockService.setIsAppInBackground(true);
            mLockService.setIsAllowToConnect(true);
        }
    }

    @Override
    protected void onDestroy() {
        Log.i(logTitle, "onDestroy");
        // Teardown runs in this order: receiver, sensor, service close and database close;
        // unbinding comes after super and only if bound, and then the service reference is
        // dropped.
        unregisterReceiver( mMainBroadcastReceiver);
        stopListeningMotionSensor();
        if( mLockService != null)
            mLockService.close();
        mDbAdapter.close();
        super.onDestroy();
        if( mIsServiceBound)
            unbindService( mServiceConnection);
        mLockService = null;
    }

    @Override
    protected void onStart() {
        super.onStart();
        Log.i(logTitle, "onStart action=" + getIntent().getAction());

        // Binds only when Bluetooth is on and not already bound. startService before bindService
        // keeps the service running after unbinding, as Android defines for started services.
        if( isBLEEnabled() && !mIsServiceBound) {
            Log.i( logTitle, "bind lockServiceIntent");
            Bundle bundle = new Bundle();
            // On the first onStart this is the list that onCreate loaded.
            bundle.putParcelableArrayList("LockListFromDB", mLockList);

            Intent lockServiceIntent = new Intent( this, LockService.class);
            lockServiceIntent.putExtras( bundle);
            startService( lockServiceIntent);
            bindService( lockServiceIntent, mServiceConnection, Context.BIND_AUTO_CREATE);
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        Log.i( logTitle, "onStop");
    }

    @Override
    public void onBackPressed() {
        Log.i( logTitle, "onBackPressed");
        DrawerLayout drawer = (DrawerLayout) findViewById(R.id.drawer_layout);
        // Back closes an open drawer first; only with the drawer closed does it leave the
        // activity.
        if (drawer.isDrawerOpen(GravityCompat.START)) {
            drawer.closeDrawer(GravityCompat.START);
        } else {
            super.onBackPressed();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.main, menu);
        // Keeps the item so the drawer can hide it; it starts visible, matching the lock screen's
        // state.
        mRequestKeyMenuItem = menu.findItem( R.id.action_request_key);
        mRequestKeyMenuItem.setVisible( true);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        Log.i( logTitle, "onOptionsItemSelected");
        int id = item.getItemId();
        boolean mailSuccess;
        //noinspection SimplifiableIfStatement
        if( id == R.id.action_request_key) {
            mDbAdapter.open(this);
            Setting setting = mDbAdapter.getSetting();
            Intent emailIntent = new Intent(Intent.ACTION_SEND);
            String subject = getResources().getString( R.string.request_key_email_title);
            String emailtext = setting.getOwnerID();
            emailIntent.setType("plain/text");
            emailIntent.putExtra(Intent.EXTRA_EMAIL, new String[]{});
            emailIntent.putExtra(Intent.EXTRA_SUBJECT, subject);
            emailIntent.putExtra(Intent.EXTRA_TEXT, emailtext);
            startActivity(Intent.createChooser(emailIntent, "Send mail"));

            mailSuccess = true;
        }else {
            // Other menu items fall through to the default handling, whose result is returned.
            mailSuccess = super.onOptionsItemSelected(item);
        }
        return mailSuccess;
    }


    @Override
    public void onAccelerationChanged(float x, float y, float z) {
        // Only stores the sample; all analysis happens on the next 300 ms tick in motionEvent.
        mCurrentXData = x;
        mCurrentYData = y;
        mCurrentZData = z;

    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult( requestCode, resultCode, data);
        Log.d( logTitle, "onActivityResult requestCode=" + requestCode + " resultCode=" + resultCode);
        // Only result code 10 reloads the lock list, refreshes the service (if bound) and shows
        // LockFragment.
        if( requestCode == 10) {

            mDbAdapter.open(this);
            mLockList = mDbAdapter.getLockList();

            if( mLockService != null)
                mLockService.reloadLockServiceLockConnectList(mLockList, false);
            Bundle bundle = new Bundle();
            bundle.putParcelableArrayList("LockListFromDB", mLockList);
            Fragment fragment = new LockFragment();
            fragment.setArguments(bundle);
            FragmentManager fragmentManager = getSupportFragmentManager();
            FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
            fragmentTransaction.replace( R.id.container_body, fragment);
            fragmentTransaction.commit();
        }
        // Every code is stored, including 1 from the Bluetooth prompt, so the onResume that
        // follows skips its reload and then resets the code to 0.
        mActivityRequestCode = requestCode;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        switch(requestCode) {
            case PERMISSION_REQUEST_COARSE_LOCATION: {
                // A denial only shows an information dialog; nothing here asks again.
                if( grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    Log.d( logTitle, "coarse location permission granted");
                } else {
                    final AlertDialog.Builder builder = new AlertDialog.Builder(this);
                    builder.setTitle( "Functionality limited");
                    builder.setMessage( "Since location access has not been granted, this app will not be able to discover beacons when in the background.");
                    builder.setPositiveButton( android.R.string.ok, null);
                    builder.setOnDismissListener( new DialogInterface.OnDismissListener() {
                        @Override
                        public void onDismiss(DialogInterface dialog) {
                        }
                    });
                    builder.show();
                }
                return;
            }
            case PERMISSION_REQUEST_WRITE_EXTERNAL_STORAGE: {
            // Code 2 is the storage request from isStoragePermissionGranted; a denial shows that
            // key sharing is disabled.
            if( grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                Log.d( logTitle, "coarse location permission granted");
            }else {
                final AlertDialog.Builder builder = new AlertDialog.Builder( this );
                builder.setTitle( "Functionality limited" );
                builder.setMessage( "Share key function disabled" );
                builder.setPositiveButton( android.R.string.ok, null );
                builder.setOnDismissListener( new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialog) {
                    }
                } );
                builder.show();
            }
            return;
            }
        }
    }


    /**
     * Runs only from API 23 on, guarded by the SDK check in onCreate. The system request is made
     * in the dialog's dismiss listener, so it follows the explanation whether the user taps OK or
     * dismisses otherwise.
     */
    @TargetApi(Build.VERSION_CODES.M)
    private void promptBluetoothPermission() {
        if( this.checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
             final AlertDialog.Builder builder = new AlertDialog.Builder(this);
             builder.setTitle( "This app needs location access");
             builder.setMessage( "Please grant location access so this app can detect beacons.");
             builder.setPositiveButton( android.R.string.ok, null);
             builder.setOnDismissListener( new DialogInterface.OnDismissListener() {
                 @Override
                 public void onDismiss(DialogInterface dialog) {
                     requestPermissions( new String[] { Manifest.permission.ACCESS_COARSE_LOCATION}, PERMISSION_REQUEST_COARSE_LOCATION);
                 }
             });
             builder.show();
        }
    }

    /**
     * Returns true when granted or below API 23. Otherwise it fires the request and returns false
     * at once, before the user answers.
     */
    public  boolean isStoragePermissionGranted() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (checkSelfPermission(android.Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
                Log.v(logTitle,"Permission is granted");
                return true;
            } else {

                Log.v(logTitle,"Permission is revoked");
                ActivityCompat.requestPermissions(this, new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE}, PERMISSION_REQUEST_WRITE_EXTERNAL_STORAGE);
                return false;
            }
        }
        else { //permission is automatically granted on sdk<23 upon installation
            Log.v(logTitle,"Permission is granted");
            return true;
        }
    }

    /**
     * A device without BLE gets a dialog whose button finishes the activity, but execution
     * continues to fetch the adapter; a null adapter finishes the activity.
     */
    private void isBleSupported() {
        if( !getPackageManager().hasSystemFeature( PackageManager.FEATURE_BLUETOOTH_LE)) {
            new AlertDialog.Builder(this)
                    .setTitle( getString( R.string.ble_not_supported))
                    .setMessage( getString( R.string.ble_not_supported_description))
                    .setNeutralButton( R.string.close_app, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            finish();
                        }
                    })
                    .show();
        }

        final BluetoothManager bluetoothManager = (BluetoothManager)getSystemService( BLUETOOTH_SERVICE);
        mBluetoothAdapter = bluetoothManager.getAdapter();
        if( mBluetoothAdapter == null) {
            Log.e(logTitle, "Bluetooth adapter is null");
            finish();
        }
    }

    /**
     * Looks the adapter up again on each call instead of using mBluetoothAdapter; it returns false
     * when there is no adapter or it is disabled.
     */
    private boolean isBLEEnabled() {
        final BluetoothManager bluetoothManager = (BluetoothManager)getSystemService( Context.BLUETOOTH_SERVICE);
        BluetoothAdapter bluetoothAdapter = bluetoothManager.getAdapter();

        if(bluetoothAdapter==null || !bluetoothAdapter.isEnabled() ){
            return false;
        }
        return true;
    }

    /**
     * Shows the system dialog for turning Bluetooth on; the answer comes back through
     * onActivityResult with K_REQUEST_ENABLE_BT.
     */
    private void showBLEDialog() {
        Intent enableIntent = new Intent(
                BluetoothAdapter.ACTION_REQUEST_ENABLE
        );
        startActivityForResult(enableIntent, K_REQUEST_ENABLE_BT);
    }

    @Override
    public boolean onNavigationItemSelected(MenuItem item) {
        Log.i( logTitle, "onNavigationItemSelected");
        // Handle navigation view item clicks here.
        int id = item.getItemId();
        Fragment fragment=null;

        // Only the home screen sets mIsInControlFragment, and every other item clears it.
        // onResume reads it to choose the lock action. The service is null while Bluetooth is off.
        mIsInControlFragment = false;
        switch( id) {
            case R.id.nav_home:
                // Home hides the request-key item, sends action 11 and allows connections,
                // clearing the background and touch flags.
                mRequestKeyMenuItem.setVisible(false);
                mIsInControlFragment = true;
                if( mLockService != null) {
                    mLockService.setLockAction( 11);
                    mLockService.setIsAllowToConnect(true);
                    mLockService.setIsAppInBackground( false);
                    mLockService.setIsTouchResponded( false);
                }
                fragment = new ControlFragment();
                break;
            case R.id.nav_lock:
                // The lock list shows the request-key item, sends action 10 and refuses
                // connections; it gets the list held in mLockList without rereading the database.
                mRequestKeyMenuItem.setVisible(true);
                if( mLockService != null) {
                    mLockService.setLockAction( 10);
                    mLockService.setIsAllowToConnect( false);
                    mLockService.setIsAppInBackground( false);
                    mLockService.setIsTouchResponded( false);
                }

                Bundle bundle = new Bundle();
                bundle.putParcelableArrayList("LockListFromDB", mLockList);
                fragment = new LockFragment();
                fragment.setArguments(bundle);
                break;

            case R.id.nav_records:

                mRequestKeyMenuItem.setVisible(false);
                // Records are read fresh from the database on every visit and passed as
                // "RecordFromDB".
                mDbAdapter.open(this);
                ArrayList<Record> recordList =  mDbAdapter.getRecordList();

                Log.d(logTitle, "RecordFromDB -----");
                for( Record record : recordList) {
                    Log.d(logTitle, record.getEventDetail());
                }

                Bundle recordBundle = new Bundle();
                recordBundle.putParcelableArrayList( "RecordFromDB", recordList);

                fragment = new RecordFragment();
                fragment.setArguments(recordBundle);
                break;

            case R.id.nav_setting:
                mRequestKeyMenuItem.setVisible(false);
                fragment = new SettingFragment();
                break;
        }

        // Resets the title that the lock-name broadcast may have set.
        getSupportActionBar().setTitle(getString(R.string.app_name));

        // An id outside the four cases leaves fragment null, so only the drawer closes.
        if( fragment != null) {
            FragmentManager fragmentManager = getSupportFragmentManager();
            FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
            fragmentTransaction.replace( R.id.container_body, fragment);
            fragmentTransaction.commit();
        }
        DrawerLayout drawer = (DrawerLayout) findViewById(R.id.drawer_layout);
        drawer.closeDrawer(GravityCompat.START);
        // Returning true marks the chosen item as selected in the drawer.
        return true;
    }

    @Override
    public void onListFragmentInteraction( LockContent.LockItem item) {
        Log.i(logTitle, "LockItem onListFragmentInteraction");
    }

    @Override
    public void onListFragmentInteraction(KeyContent.KeyItem item) {
        Log.i(logTitle, "KeyItem onListFragmentInteraction");
    }

    @Override
    public void onListFragmentInteraction(RecordContent.RecordItem item){
        Log.i(logTitle, "RecordItem onListFragmentInteraction");
    }

    @Override
    public void onFragmentInteraction(Uri uri) {

    }

    /**
     * The same three actions are handled in mMainBroadcastReceiver; the third is the app's own
     * lock-name broadcast.
     */
    private static IntentFilter mainActivityIntentFilter() {
        final IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction( Intent.ACTION_SCREEN_ON);
        intentFilter.addAction( Intent.ACTION_SCREEN_OFF);
        intentFilter.addAction( "tw.com.velvetor.keefree.LOCK_CONNECTION_NAME");
        return intentFilter;
    }
}
