package tw.com.velvetor.keefree.Lock;

import android.support.v4.app.Fragment;

// SKELETON: to be written.
public class LockFragment extends Fragment {

    public interface OnListFragmentInteractionListener {
        void onListFragmentInteraction(LockContent.LockItem item);
    }
}
