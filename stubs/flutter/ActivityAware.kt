// Stands in for Flutter's embedding (io.flutter.embedding.engine.plugins.activity), which no
// registry serves here: only what the plugin calls.
package io.flutter.embedding.engine.plugins.activity

import android.app.Activity

interface ActivityAware {
    fun onAttachedToActivity(binding: ActivityPluginBinding)
    fun onDetachedFromActivity()
    fun onReattachedToActivityForConfigChanges(binding: ActivityPluginBinding)
    fun onDetachedFromActivityForConfigChanges()
}

/**
 * Flutter's ActivityPluginBinding is an interface offering more than the activity, such as
 * listener registration; this one holds only the activity.
 */
class ActivityPluginBinding(val activity: Activity)
