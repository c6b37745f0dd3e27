/*
 * A stateless singleton whose every activity lifecycle hook has an empty body, so registering it
 * changes nothing in the host's activities.
 */
package co.vellezo.offerwall

import android.app.Activity
import android.app.Application
import android.os.Bundle

/** Registered by [VellezoManager] on the host's Application; the SDK needs no lifecycle event yet. */
object VellezoLifecycleCallbacks : Application.ActivityLifecycleCallbacks {
    /**
     * Each override must stay cheap, as the system calls it for every activity of the host app.
     */
    override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {}
    override fun onActivityStarted(activity: Activity) {}
    override fun onActivityResumed(activity: Activity) {}
    override fun onActivityPaused(activity: Activity) {}
    override fun onActivityStopped(activity: Activity) {}
    override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) {}
    override fun onActivityDestroyed(activity: Activity) {}
}
