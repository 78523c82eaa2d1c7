package tw.com.velvetor.keefree.Setting;

import android.support.v4.app.Fragment;

// SKELETON: to be written.
public class SettingFragment extends Fragment {

    public interface OnFragmentInteractionListener {
        void onFragmentInteraction(android.net.Uri uri);
    }
}
