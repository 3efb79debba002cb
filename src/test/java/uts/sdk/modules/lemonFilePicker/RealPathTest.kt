/*
 * Exercises getRealPathFromURI and its helpers against FileProvider instances registered under
 * chosen authorities. A query to FileProvider returns one row with the file's path and name when
 * its id matches the selection args or when none are given. The provider also opens the file
 * read-only so that it can be copied. The tests map external-storage documents to paths, copy
 * downloads and media documents into the external cache, look media up by id, and resolve plain
 * content and file URIs. They also expect empty strings whenever nothing is found.
 */
package uts.sdk.modules.lemonFilePicker

import android.content.ContentProvider
import android.content.ContentValues
import android.database.MatrixCursor
import android.net.Uri
import android.os.Environment
import android.os.ParcelFileDescriptor
import android.provider.MediaStore
import io.dcloud.uts.utsArrayOf
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import java.io.File

/** A content provider of the device that serves one file: its _data and _display_name, and its content. */
class FileProvider : ContentProvider() {
    /**
     * When null, every query returns an empty cursor, which the helpers turn into "".
     */
    var file: File? = null
    var id = ""
    /**
     * Records the last URI asked for, so a test can check which collection was queried.
     */
    var queried: Uri? = null

    override fun query(uri: Uri, projection: Array<String>?, selection: String?, selectionArgs: Array<String>?, sortOrder: String?) =
        MatrixCursor(arrayOf("_data", "_display_name")).apply {
            queried = uri
            // When selection args are given they must be exactly [id]: with id "42", image%3A42
            // gets a row while image%3A43 gets none.
            file?.takeIf { selectionArgs == null || selectionArgs.contentEquals(arrayOf(id)) }?.let { addRow(arrayOf(it.path, it.name)) }
        }

    /**
     * Ignores the URI and mode and always serves the one file.
     */
    override fun openFile(uri: Uri, mode: String): ParcelFileDescriptor = ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY)
    override fun onCreate() = true
    override fun getType(uri: Uri): String? = null
    override fun insert(uri: Uri, values: ContentValues?): Uri? = null
    override fun delete(uri: Uri, selection: String?, selectionArgs: Array<String>?) = 0
    override fun update(uri: Uri, values: ContentValues?, selection: String?, selectionArgs: Array<String>?) = 0
}

@RunWith(RobolectricTestRunner::class)
class RealPathTest {
    private val context = RuntimeEnvironment.getApplication()

    /**
     * Returns the created instance so the test can set its file and id after registration.
     */
    private fun provide(authority: String, file: File?, id: String = "") =
        Robolectric.setupContentProvider(FileProvider::class.java, authority).also { it.file = file; it.id = id }

    private fun source(name: String) = File(context.filesDir, name).apply { writeText("content of $name") }

    private fun path(uri: String) = getRealPathFromURI(context, Uri.parse(uri))

    @Test
    fun resolvesExternalStorageDocuments() {
        addDocumentsProvider("com.android.externalstorage.documents")
        val root = Environment.getExternalStorageDirectory().absolutePath
        assertEquals("$root/Download/a.txt", path("content://com.android.externalstorage.documents/document/primary%3ADownload%2Fa.txt"))
        // A volume other than primary maps to /storage/<volume id>/ followed by the decoded path.
        assertEquals("/storage/1A2B-3C4D/DCIM/b.jpg", path("content://com.android.externalstorage.documents/document/1A2B-3C4D%3ADCIM%2Fb.jpg"))
    }

    @Test
    fun copiesDownloadsAndMediaDocumentsIntoTheExternalCache() {
        for ((authority, document) in listOf("com.android.providers.downloads.documents" to "7", "com.android.providers.media.documents" to "document%3A12")) {
            addDocumentsProvider(authority)
            val source = source("$document.pdf")
            provide(authority, source)
            val copy = File(path("content://$authority/document/$document"))
            // The copy lands one directory below externalCacheDir; only that grandparent is
            // checked, not the subdirectory's name.
            assertEquals(context.externalCacheDir, copy.parentFile!!.parentFile)
            assertEquals(source.readText(), copy.readText())
        }
    }

    @Test
    fun resolvesMediaByIdAndOtherUris() {
        addDocumentsProvider("com.android.providers.media.documents")
        val media = provide("media", File("/storage/emulated/0/DCIM/42.jpg"), id = "42")
        assertEquals("/storage/emulated/0/DCIM/42.jpg", path("content://com.android.providers.media.documents/document/image%3A42"))
        // A media document with an image: id is looked up in the external images collection, whose
        // authority is "media".
        assertEquals(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, media.queried)
        assertEquals("", path("content://com.android.providers.media.documents/document/image%3A43"))

        provide("some.app", File("/data/some/file.txt"))
        assertEquals("/data/some/file.txt", path("content://some.app/files/3"))
        assertEquals("/sdcard/x.txt", path("file:///sdcard/x.txt"))
        // A scheme that is neither content nor file resolves to "".
        assertEquals("", path("https://example.com/x.txt"))
    }

    @Test
    fun helpersGiveEmptyWhenNothingIsFound() {
        val uri = Uri.parse("content://empty.app/files/1")
        provide("empty.app", null)
        assertEquals("", getDataColumn(context, uri, "_id=?", utsArrayOf("1")))
        assertEquals("", getFileName(context, uri))
        assertEquals("", saveFileFromUri(context, uri))
    }
}
