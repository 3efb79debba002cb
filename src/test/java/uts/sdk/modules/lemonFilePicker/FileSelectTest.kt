/*
 * Checks fileSelectByJs from start to end against HostActivity. Each test calls select, which
 * builds the options with callbacks that append "kind res" strings to calls, then answers the
 * permission dialog at once. The picker's answer is fed in through answerPicker, and the
 * assertions compare calls with the exact JSON that the result objects print. setUp runs before
 * every test, so each case starts with a fresh activity, a registered external-storage documents
 * provider and a five-byte report file.
 */
package uts.sdk.modules.lemonFilePicker

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.os.Environment
import io.dcloud.uts.UTSAndroid
import io.dcloud.uts.UTSCallback
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.io.File

@RunWith(RobolectricTestRunner::class)
class FileSelectTest {
    private lateinit var activity: HostActivity
    /**
     * Assertions compare whole lists, so both the order (success before complete) and the number
     * of callbacks matter.
     */
    private val calls = mutableListOf<String>()
    private val report = "Download/report.pdf"

    @Before
    fun setUp() {
        // Creating the activity also sets UTSAndroid.context again, which undoes the null that
        // missingFileOrContextFails leaves in the shared object.
        activity = Robolectric.buildActivity(HostActivity::class.java).setup().get()
        addDocumentsProvider("com.android.externalstorage.documents")
        // "hello" is five bytes, which is where fileSize 5 in picksFile comes from.
        File(Environment.getExternalStorageDirectory(), report).apply { parentFile!!.mkdirs() }.writeText("hello")
    }

    private fun select(scope: String? = null, mimetype: String? = null, permission: Boolean? = null, granted: Boolean = true) {
        fileSelectByJs(InfoOptionsJSONObject().also {
            it.scope = scope
            it.mimetype = mimetype
            it.permission = permission
            it.success = UTSCallback { res -> calls += "success $res" }
            it.fail = UTSCallback { res -> calls += "fail $res" }
            it.complete = UTSCallback { res -> calls += "complete $res" }
        })
        // Takes the next activity started for a result, the permission request, so a later
        // answerPicker or opened() sees only what followed it.
        activity.answerPermission(granted)
    }

    /** What the plug-in opened since the user's last answer: the picker for a result, the settings page with requestCode -1. */
    private fun opened() = generateSequence { shadowOf(activity).nextStartedActivityForResult }.toList()

    private fun picked(path: String) = Intent().setData(externalStorageDocument(path))

    @Test
    fun picksFile() {
        select()
        val request = shadowOf(activity).lastRequestedPermission
        assertEquals(1001, request.requestCode)
        assertArrayEquals(arrayOf(Manifest.permission.READ_EXTERNAL_STORAGE), request.requestedPermissions)
        activity.answerPicker(Activity.RESULT_OK, picked(report))

        val path = File(Environment.getExternalStorageDirectory(), report).path
        // filePath is the absolute path on external storage, not the content URI, and fileType is
        // the file's extension.
        val res = """{"code":"0","filePath":"$path","fileName":"report.pdf","fileSize":5,"fileType":"pdf","errMsg":"fileselect:ok","detail":"文件读取成功"}"""
        assertEquals(listOf("success $res", "complete $res"), calls)
    }

    @Test
    fun deniedPermissionFailsAndOpensSettingsOnlyWhenPermissionIsTrue() {
        val res = """{"code":"1001","errMsg":"fileselect:fail","detail":"未获得存储权限"}"""
        select(permission = false, granted = false)
        assertEquals(listOf("fail $res"), calls)
        // With permission false, a denial neither opens the picker nor the settings page.
        assertEquals(listOf<Any>(), opened())

        select(permission = true, granted = false)
        assertEquals(listOf("fail $res", "fail $res"), calls)
        // Only one entry, because the first denied call opened nothing and its queue was already
        // drained.
        val settings = opened().single()
        assertEquals(-1, settings.requestCode)
        assertEquals("android.settings.APPLICATION_DETAILS_SETTINGS", settings.intent.action)
        assertEquals(Uri.parse("package:uni.UNI1A023A6"), settings.intent.data)
    }

    @Test
    fun pickerOpensWithScopeAndMimetype() {
        select(scope = "Download/sub", mimetype = "application/pdf")
        val scoped = shadowOf(activity).nextStartedActivityForResult
        assertEquals(110, scoped.requestCode)
        assertEquals(Intent.ACTION_GET_CONTENT, scoped.intent.action)
        assertEquals(setOf(Intent.CATEGORY_OPENABLE), scoped.intent.categories)
        assertEquals("application/pdf", scoped.intent.type)
        // The scope becomes the initial URI under the primary volume, with ':' and '/' encoded as
        // %3A and %2F.
        assertEquals("content://com.android.externalstorage.documents/document/primary%3ADownload%2Fsub",
            scoped.intent.getParcelableExtra("android.provider.extra.INITIAL_URI", Uri::class.java).toString())

        select()
        val plain = shadowOf(activity).nextStartedActivityForResult.intent
        assertEquals("*/*", plain.type)
        assertNull(plain.extras)
    }

    @Test
    fun cancelledOrSecondAnswerIsNotHandled() {
        select()
        activity.answerPicker(Activity.RESULT_CANCELED, picked(report))
        select()
        activity.answerPicker(Activity.RESULT_OK, null)
        // Neither a cancelled result nor OK with null data calls any callback, not even fail or
        // complete.
        assertEquals(listOf<String>(), calls)

        select()
        val picker = activity.answerPicker(Activity.RESULT_OK, picked(report))!!
        // Delivering the same answer again adds nothing, so only the first success and complete
        // remain.
        shadowOf(activity).receiveResult(picker, Activity.RESULT_OK, picked(report))
        assertEquals(2, calls.size)
    }

    @Test
    fun missingFileOrContextFails() {
        select()
        activity.answerPicker(Activity.RESULT_OK, picked("Download/missing.pdf"))
        val missing = """{"code":"1001","errMsg":"fileselect:fail","detail":"文件不存在"}"""
        assertEquals(listOf("fail $missing", "complete $missing"), calls)

        calls.clear()
        UTSAndroid.context = null
        select()
        // With no app context the call fails with code 1002 before anything is opened, while its
        // detail text matches the missing-file case.
        val noContext = """{"code":"1002","errMsg":"fileselect:fail","detail":"文件不存在"}"""
        assertEquals(listOf("fail $noContext", "complete $noContext"), calls)
        assertEquals(listOf<Any>(), opened())
    }
}
