/*
 * Declares the progress show and hide calls that every activity here must provide, leaving the
 * meaning of isDelay to each subclass.
 */
package hk.ralteto.schoolinkdev.base;

import android.support.v7.app.AppCompatActivity;

/**
 * Root of the app's activities. The progress indicator belongs to the concrete activity's layout,
 * so showing and hiding it is left to the subclass.
 */
public abstract class BaseActivity extends AppCompatActivity {

    public abstract void showProgress(boolean isDelay);

    public abstract void hideProgress();
}
