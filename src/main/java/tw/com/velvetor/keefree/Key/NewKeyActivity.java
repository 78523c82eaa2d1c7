package tw.com.velvetor.keefree.Key;

import android.support.v7.app.AppCompatActivity;

// SKELETON: to be written.
public class NewKeyActivity extends AppCompatActivity {
}
