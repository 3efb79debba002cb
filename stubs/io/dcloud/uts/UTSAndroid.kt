// Stand-in of the uni-app runtime (io.dcloud.uts), which the host app provides in real use.
// The host sets the activity and the context, and hands its activity's results to the listeners.
package io.dcloud.uts

import android.app.Activity
import android.content.Context
import android.content.Intent

object UTSAndroid {
    var activity: Activity? = null
    var context: Context? = null
    var requestPermissionsResultListener: ((requestCode: Int, permissions: Array<String>, grantResults: IntArray) -> Unit)? = null
    var activityResultListener: ((requestCode: Int, resultCode: Int, data: Intent?) -> Unit)? = null

    fun getUniActivity(): Activity? = activity

    fun getAppContext(): Context? = context

    fun onAppActivityRequestPermissionsResult(listener: (requestCode: Int, permissions: Array<String>, grantResults: IntArray) -> Unit) {
        requestPermissionsResultListener = listener
    }

    fun offAppActivityRequestPermissionsResult() {
        requestPermissionsResultListener = null
    }

    fun onAppActivityResult(listener: (requestCode: Int, resultCode: Int, data: Intent?) -> Unit) {
        activityResultListener = listener
    }

    fun offAppActivityResult() {
        activityResultListener = null
    }
}
