package tw.com.velvetor.keefree.Key;

import android.support.v4.app.Fragment;

// SKELETON: to be written.
public class KeyFragment extends Fragment {

    public interface OnListFragmentInteractionListener {
        void onListFragmentInteraction(KeyContent.KeyItem item);
    }
}
