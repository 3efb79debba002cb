/*
 * Drives one file selection from start to end under Robolectric. It builds the host activity,
 * registers the external-storage documents provider and writes the chosen file under the external
 * storage root. It then calls fileSelectByJs with options read from system properties and
 * callbacks that print each result. Next it answers the permission dialog and then the picker, in
 * that order, because each answer takes the next activity started for a result. Last, it prints
 * the app-details settings page if one was opened.
 */
package uts.sdk.modules.lemonFilePicker

import android.app.Activity
import android.content.Intent
import android.os.Environment
import android.provider.Settings
import io.dcloud.uts.UTSCallback
import io.dcloud.uts.console
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.io.File

/**
 * The start: plays the host app, its JavaScript call and its user, under Robolectric as the device.
 * Input: -Dfile (under the external storage root), -Dscope, -Dmimetype, -Dpermission, -Dgranted.
 */
@RunWith(RobolectricTestRunner::class)
class FileSelectExample {
    @Test
    fun run() {
        val activity = Robolectric.buildActivity(HostActivity::class.java).setup().get()
        addDocumentsProvider("com.android.externalstorage.documents")
        val path = System.getProperty("file", "Download/report.pdf")
        File(Environment.getExternalStorageDirectory(), path).apply { parentFile?.mkdirs() }.writeText("content of $path\n")

        fileSelectByJs(InfoOptionsJSONObject().apply {
            scope = System.getProperty("scope")
            mimetype = System.getProperty("mimetype")
            // Stays null when -Dpermission is unset, so the plug-in's own default applies.
            permission = System.getProperty("permission")?.toBoolean()
            success = UTSCallback { res -> console.log("success", res) }
            fail = UTSCallback { res -> console.log("fail", res) }
            complete = UTSCallback { res -> console.log("complete", res) }
        })

        activity.answerPermission(System.getProperty("granted", "true").toBoolean())
        activity.answerPicker(Activity.RESULT_OK, Intent().setData(externalStorageDocument(path)))
        shadowOf(activity).nextStartedActivity?.takeIf { it.action == Settings.ACTION_APPLICATION_DETAILS_SETTINGS }?.let { console.log("settings", it.action, it.data) }
    }
}
