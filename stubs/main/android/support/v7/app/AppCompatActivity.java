package android.support.v7.app;

/**
 * Stand-in for the old support library's AppCompatActivity, which no registry here serves whole:
 * it hands everything on to androidx.appcompat's AppCompatActivity.
 */
public class AppCompatActivity extends androidx.appcompat.app.AppCompatActivity {
}
