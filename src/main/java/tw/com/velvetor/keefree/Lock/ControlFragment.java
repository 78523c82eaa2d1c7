/*
 * Fragment holding one button that toggles the connected lock between locked and unlocked. The
 * button's state starts at 2 (unknown, Bluetooth icon) and is updated only by GATT_LOCK_STATUS
 * local broadcasts, which set both the icon and the state. A click sends GATT_UNLOCK_DOOR when the
 * lock is reported closed and GATT_LOCK_DOOR when it is open, and does nothing while the state is
 * unknown. Resuming and pausing announce the foreground state with APP_IN_BACKGROUND and register
 * or unregister the status receiver, so status updates reach the button only while the fragment is
 * resumed.
 */
package tw.com.velvetor.keefree.Lock;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import tw.com.velvetor.keefree.R;

/**
 * A simple {@link Fragment} subclass.
 * Use the {@link ControlFragment#newInstance} factory method to
 * create an instance of this fragment.
 */
public class ControlFragment extends Fragment {

    private static final String logTitle = "ControlFragment";

    private Button mControlButton;
    /**
     * 0 closed, 1 open, 2 unknown; read by the click handler and written by onCreateView and the
     * receiver.
     */
    private Integer mControlButtonStatus;

    /**
     * True from onPause until the next onResume; sent as 1 or 0 in the Background extra.
     */
    private boolean mIsInBackground;


    public ControlFragment() {
        // Required empty public constructor
    }

    /**
     * Use this factory method to create a new instance of
     * this fragment.
     *
     * @return A new instance of fragment ControlFragment.
     */
    public static ControlFragment newInstance() {
        // No arguments bundle is set, so the fragment carries no per-instance data.
        ControlFragment fragment = new ControlFragment();
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final View view = inflater.inflate(R.layout.fragment_control, container, false);

        mControlButton = (Button) view.findViewById(R.id.controlButton);
        mControlButton.setBackgroundResource(R.mipmap.bluetooth);
        // Each new view starts unknown, so clicks are ignored until a status broadcast arrives.
        mControlButtonStatus = 2;

        mControlButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // 0: closed, 1: open, otherwise unknown
                switch(mControlButtonStatus) {
                    case 0:
                        Intent unlockIntent = new Intent("tw.com.velvetor.keefree.GATT_UNLOCK_DOOR");
                        // getContext is read at click time, which requires the fragment to still
                        // be attached.
                        LocalBroadcastManager.getInstance(getContext()).sendBroadcast(unlockIntent);
                        break;
                    case 1:
                        Intent lockIntent = new Intent("tw.com.velvetor.keefree.GATT_LOCK_DOOR");
                        LocalBroadcastManager.getInstance(getContext()).sendBroadcast(lockIntent);
                        break;
                    default:
                        break;
                }
            }
        });
        return view;
    }

    public void onButtonPressed(Uri uri) {
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }

    @Override
    public void onPause() {
        super.onPause();
        Log.i(logTitle, "onPause");

        mIsInBackground = true;
        final Intent fragmentInBackgroundIntent = new Intent("tw.com.velvetor.keefree.APP_IN_BACKGROUND");
        // The Background extra is 1 here; onResume sends 0 under the same action.
        fragmentInBackgroundIntent.putExtra("Background", mIsInBackground? 1:0);
        LocalBroadcastManager.getInstance(getActivity()).sendBroadcast(fragmentInBackgroundIntent);
        // Unregister since the fragment is paused.
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(mLockControlBroadcastReceiver);
    }

    @Override
    public void onResume() {
        super.onResume();
        Log.i(logTitle, "onResume");
        mIsInBackground = false;

        final Intent fragmentInBackgroundIntent = new Intent("tw.com.velvetor.keefree.APP_IN_BACKGROUND");
        fragmentInBackgroundIntent.putExtra("Background", mIsInBackground? 1:0);
        // The receiver is registered after this announcement and is removed again in onPause, so
        // each resume is paired with one registration.
        LocalBroadcastManager.getInstance(getActivity()).sendBroadcast(fragmentInBackgroundIntent);

        // Register broadcast receiver
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(mLockControlBroadcastReceiver, lockIntentFilter());
    }

    /**
     * It writes mControlButton, which onCreateView sets before onResume can register this
     * receiver.
     */
    final private BroadcastReceiver mLockControlBroadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if (action.equals("tw.com.velvetor.keefree.GATT_LOCK_STATUS")) {
                // A missing LOCK_STATUS extra defaults to 1 and shows the open icon; any value
                // other than 0 or 1 falls back to unknown.
                final int lockStatus = intent.getIntExtra("LOCK_STATUS", 1);
                Log.d(logTitle, "FragmentControlReceiver LOCK_STATUS=" + lockStatus);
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
        }
    };
    /**
     * Only GATT_LOCK_STATUS is added, so the action test in onReceive holds for every broadcast
     * delivered through this filter.
     */
    private static IntentFilter lockIntentFilter() {
        final IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("tw.com.velvetor.keefree.GATT_LOCK_STATUS");
        return intentFilter;
    }
}
