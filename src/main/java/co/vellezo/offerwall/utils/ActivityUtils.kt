/*
 * Extension helpers let an activity swap the fragment shown in a container and install a toolbar
 * as its action bar before configuring it; ActivityUtils forwards to them for callers passing the
 * activity explicitly.
 */
package co.vellezo.offerwall.utils

import android.support.annotation.IdRes
import android.support.v4.app.Fragment
import android.support.v7.app.ActionBar
import android.support.v7.app.AppCompatActivity
import android.support.v7.widget.Toolbar

fun AppCompatActivity.replaceFragment(fragment: Fragment, @IdRes containerId: Int) {
    supportFragmentManager.beginTransaction().apply {
        replace(containerId, fragment)
        // commit() schedules the replacement to run later rather than immediately.
        commit()
    }
}

fun AppCompatActivity.setupActionBar(@IdRes toolbarId: Int, action: ActionBar.() -> Unit) {
    setSupportActionBar(findViewById<Toolbar>(toolbarId))
    // The configuration block is skipped when no action bar exists.
    supportActionBar?.run {
        action()
    }
}

/** The same helpers for callers that name the activity. */
object ActivityUtils {
    fun replaceFragment(activity: AppCompatActivity, fragment: Fragment, @IdRes containerId: Int) =
            activity.replaceFragment(fragment, containerId)

    fun setupActionBar(activity: AppCompatActivity, @IdRes toolbarId: Int, action: ActionBar.() -> Unit) =
            activity.setupActionBar(toolbarId, action)
}
