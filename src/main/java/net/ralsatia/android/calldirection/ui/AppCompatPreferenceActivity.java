/*
 * Lets a PreferenceActivity use AppCompat features by routing its lifecycle through an
 * AppCompatDelegate that is created on first use. onCreate installs the delegate's view factory
 * and calls the delegate's onCreate before the platform's, then sets the settings layout through
 * the delegate. The other overridden callbacks forward to the delegate after the platform call.
 * setSupportActionBar passes a toolbar to the delegate, so it only makes sense once onCreate has
 * set the layout.
 */
package net.ralsatia.android.calldirection.ui;

import android.os.Bundle;
import android.preference.PreferenceActivity;
import android.support.v7.app.AppCompatDelegate;
import android.support.v7.widget.Toolbar;

import net.ralsatia.android.calldirection.R;

/**
 * PreferenceActivity whose content view holds the prefvbar toolbar, which an AppCompatDelegate
 * makes the action bar.
 */
public abstract class AppCompatPreferenceActivity extends PreferenceActivity {

    private AppCompatDelegate mDelegate;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The view factory has to be installed before super.onCreate, so that it is in place
        // before any view is inflated.
        getDelegate().installViewFactory();
        getDelegate().onCreate(savedInstanceState);
        super.onCreate(savedInstanceState);
        getDelegate().setContentView(R.layout.settings);
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        getDelegate().onPostCreate(savedInstanceState);
    }

    @Override
    protected void onPostResume() {
        super.onPostResume();
        getDelegate().onPostResume();
    }

    @Override
    protected void onStop() {
        super.onStop();
        getDelegate().onStop();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        getDelegate().onDestroy();
    }

    public void setSupportActionBar(Toolbar toolbar) {
        getDelegate().setSupportActionBar(toolbar);
    }

    private AppCompatDelegate getDelegate() {
        if (mDelegate == null) {
            mDelegate = AppCompatDelegate.create(this, null);
        }
        return mDelegate;
    }
}
