package uts.sdk.modules.lemonFilePicker

import android.app.Activity
import android.content.ComponentName
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageManager
import android.content.pm.ProviderInfo
import android.net.Uri
import android.os.Bundle
import android.provider.DocumentsContract
import io.dcloud.uts.UTSAndroid
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** Plays the uni-app app's activity: it is the runtime's activity and hands its results to the runtime's listeners. */
class HostActivity : Activity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The plug-in reaches the activity and the context only through UTSAndroid, so both must
        // be set before any select.
        UTSAndroid.activity = this
        UTSAndroid.context = application
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        // Only the one listener set last gets the answer; when none is set, the answer is dropped.
        UTSAndroid.requestPermissionsResultListener?.invoke(requestCode, permissions, grantResults)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        UTSAndroid.activityResultListener?.invoke(requestCode, resultCode, data)
    }

    /** The user answers the system's permission dialog of the last request. */
    fun answerPermission(granted: Boolean) {
        val request = shadowOf(this).lastRequestedPermission
        // Robolectric records a permission request as an activity started for a result, and
        // answering that intent calls onRequestPermissionsResult. 0 is PERMISSION_GRANTED and -1
        // is PERMISSION_DENIED, given as one result for the request.
        shadowOf(this).receiveResult(shadowOf(this).nextStartedActivityForResult.intent, RESULT_OK, Intent()
            .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, request.requestedPermissions)
            .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, intArrayOf(if (granted) 0 else -1)))
    }

    /** The system picker that was opened answers with [data]; returns the picker's intent, null if none opened. */
    fun answerPicker(resultCode: Int, data: Intent?): Intent? {
        // Taking the started activity removes it, so a second call answers the next one or returns
        // null.
        val picker = shadowOf(this).nextStartedActivityForResult ?: return null
        shadowOf(this).receiveResult(picker.intent, resultCode, data)
        return picker.intent
    }
}

/** The device lists [authority] as a documents provider, as it does for its system providers. */
fun addDocumentsProvider(authority: String) {
    val packageManager = shadowOf(RuntimeEnvironment.getApplication().packageManager)
    val provider = ProviderInfo().apply { this.authority = authority; packageName = authority; name = "$authority.Provider" }
    packageManager.addOrUpdateProvider(provider)
    packageManager.addIntentFilterForProvider(ComponentName(authority, provider.name), IntentFilter(DocumentsContract.PROVIDER_INTERFACE))
}

/** The external-storage document URI that the system picker gives for [path] under the external storage root. */
fun externalStorageDocument(path: String): Uri =
    Uri.parse("content://com.android.externalstorage.documents/document/primary%3A" + Uri.encode(path))
