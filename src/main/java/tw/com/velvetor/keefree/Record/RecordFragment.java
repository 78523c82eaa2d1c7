package tw.com.velvetor.keefree.Record;

import android.support.v4.app.Fragment;

// SKELETON: to be written.
public class RecordFragment extends Fragment {

    public interface OnListFragmentInteractionListener {
        void onListFragmentInteraction(RecordContent.RecordItem item);
    }
}
