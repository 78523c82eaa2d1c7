/*
 * Binds two switches to the single stored Setting. Each change re-reads the Setting from the
 * shared DbAdapter, changes only its own field and writes the whole row back, so the other field
 * keeps its stored value. The gesture switch also tells MainActivity to start or stop listening to
 * motion, which needs the hosting activity to be a MainActivity.
 */
package tw.com.velvetor.keefree.Setting;

import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.Switch;

import tw.com.velvetor.keefree.R;
import tw.com.velvetor.keefree.db.DbAdapter;
import tw.com.velvetor.keefree.main.MainActivity;
import tw.com.velvetor.keefree.model.Setting;

/**
 * Shows the gesture and notification switches of the stored Setting (1 on, 0 off) and stores each
 * change. The gesture switch also starts or stops MainActivity's motion sensor.
 */
public class SettingFragment extends Fragment {

    private static final String logTitle = "SettingFragment";

    private DbAdapter mDbAdapter;

    public SettingFragment() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_setting, container, false);

        mDbAdapter = DbAdapter.getDbAdapter();
        // The shared adapter is opened here and again in each listener before it is used.
        mDbAdapter.open(getContext());
        Setting setting = mDbAdapter.getSetting();
        Log.d(logTitle, "gesture=" + setting.getGesture() + " notification=" + setting.getNotification());

        // The stored values are shown before the listeners are set, so showing them stores nothing.
        Switch gestureSwitch = (Switch) view.findViewById(R.id.gestureSwitch);
        gestureSwitch.setChecked(setting.getGesture() == 1);
        gestureSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                Log.i(logTitle, "gesture=" + isChecked);
                mDbAdapter.open(getContext());
                Setting setting = mDbAdapter.getSetting();
                // Checked is stored as 1 and unchecked as 0, the same encoding read back when the
                // view is built.
                setting.setGesture(isChecked ? 1 : 0);
                mDbAdapter.updateSetting(setting);

                // The motion sensor follows the new state right after it is stored; getActivity
                // must be a MainActivity, or the cast throws.
                if (isChecked) {
                    ((MainActivity) getActivity()).startListeningMotionSensor();
                } else {
                    ((MainActivity) getActivity()).stopListeningMotionSensor();
                }
            }
        });

        Switch notificationSwitch = (Switch) view.findViewById(R.id.notificationSwitch);
        notificationSwitch.setChecked(setting.getNotification() == 1);
        notificationSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                Log.i(logTitle, "notification=" + isChecked);
                mDbAdapter.open(getContext());
                Setting setting = mDbAdapter.getSetting();
                // Only the notification field changes; the gesture value read with it is written
                // back as it was.
                setting.setNotification(isChecked ? 1 : 0);
                mDbAdapter.updateSetting(setting);
            }
        });

        return view;
    }

    public interface OnFragmentInteractionListener {
        void onFragmentInteraction(Uri uri);
    }
}
