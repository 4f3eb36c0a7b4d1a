/*
 * Shows a tinted progress spinner for five seconds, then chooses the next screen. HomeActivity
 * opens when FirebaseAuth has a current user and LOGIN_SP holds a non-empty "grpId"; any other
 * case opens LoginActivity. Before HomeActivity it starts DeleteOldDataFromDbAsync with the login
 * preferences. initGUI must set loginSp before the delayed runnable reads it.
 */
package tokens.versionx.tokens.Activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.widget.ProgressBar;

import com.google.firebase.auth.FirebaseAuth;

import tokens.versionx.tokens.R;
import tokens.versionx.tokens.Util.DeleteOldDataFromDbAsync;

public class SplashScreenActivity extends Activity {

    private ProgressBar progressBar;
    private SharedPreferences loginSp;
    private final Handler handler = new Handler();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_splash_screen);
        initGUI();
        handler.postDelayed(new Runnable() {
            public void run() {

                Intent intent;
                // A missing "grpId" defaults to "" and counts as empty, so a signed-in user
                // without a group still goes to LoginActivity.
                if (FirebaseAuth.getInstance() != null && FirebaseAuth.getInstance().getCurrentUser() != null && !loginSp.getString("grpId","").isEmpty()) {
                    deleteOldData();
                    intent = new Intent(getApplicationContext(), HomeActivity.class);
                    intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    // Finishing the splash removes it from the back stack, so Back from the next
                    // screen does not return here.
                    finish();
                    startActivity(intent);
                } else {
                    intent = new Intent(getApplicationContext(), LoginActivity.class);
                    intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    finish();
                    startActivity(intent);
                }

            }


        }, 5000); // splash delay in milliseconds
    }

    public void initGUI() {
        progressBar = findViewById(R.id.pb_splashScreen);
        loginSp = getSharedPreferences("LOGIN_SP", Context.MODE_PRIVATE);
        // MULTIPLY blends the spinner drawable with the given colour to tint it.
        progressBar.getIndeterminateDrawable().setColorFilter(Color.parseColor("#009A9A"), PorterDuff.Mode.MULTIPLY);
    }

    private void deleteOldData(){
        DeleteOldDataFromDbAsync deleteOldDataFromDbAsync = new DeleteOldDataFromDbAsync(loginSp,SplashScreenActivity.this);
        // From HONEYCOMB on, execute() runs tasks one at a time on a shared serial thread, so the
        // thread-pool executor lets this task run alongside other AsyncTasks.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            deleteOldDataFromDbAsync.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        } else {
            deleteOldDataFromDbAsync.execute();
        }
    }
    @Override
    protected void onResume() {
        // Adds nothing to the base behaviour.
        super.onResume();
    }

    @Override
    protected void onDestroy() {
        // A splash left before the delay opens no further screen.
        handler.removeCallbacksAndMessages(null);
        super.onDestroy();
    }
}
