package tw.com.velvetor.keefree.Lock;

import android.support.v7.app.AppCompatActivity;

// SKELETON: to be written.
public class RegisterLockActivity extends AppCompatActivity {
}
