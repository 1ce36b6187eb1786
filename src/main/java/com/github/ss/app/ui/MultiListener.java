/*
 * One object serving as a preference-change listener, an RxJava BiFunction and a bottom-navigation
 * listener, with one untyped target. Each callback casts the target to a different class, so an
 * instance works only in the role matching what it was built with.
 */
package com.github.ss.app.ui;

import android.view.MenuItem;

import androidx.preference.Preference;

import com.google.android.material.bottomnavigation.BottomNavigationView;

import io.reactivex.functions.BiFunction;

/**
 * Implement different type listener
 */
public final class MultiListener implements Preference.OnPreferenceChangeListener, BiFunction, BottomNavigationView.OnNavigationItemSelectedListener {
    public final Object target;

    public MultiListener(final Object obj) {
        this.target = obj;
    }

    public final Object apply(final Object t1, final Object t2) {
        // Needs a DialogStringFunction target.
        return HomeFragment.applyZipFunction((DialogStringFunction) this.target, t1, t2);
    }

    public final boolean onNavigationItemSelected(final MenuItem item) {
        // Needs a MainActivity target.
        return MainActivity.handleNavigationSelection((MainActivity) this.target, item);
    }

    public final boolean onPreferenceChange(final Preference preference, final Object newValue) {
        // Needs a HomeFragment target.
        return HomeFragment.onServiceModeChanged((HomeFragment) this.target, preference, newValue);
    }
}
