/*
 * Asks for permission to read external storage, opens the system file picker and reports the
 * chosen file's path, name, size and extension through the caller's success, fail and complete
 * callbacks. fileSelectByJs wraps JSON options into InfoOptions and calls fileSelect, which sets
 * up a permission-result listener and then requests the permission. When the permission is
 * granted, fileSelectStart launches the picker and listens for its result. getRealPathFromURI
 * turns the returned Uri into a path in one of three ways: by building a storage path, by querying
 * the _data column, or by copying the content into the app's external cache. Each listener removes
 * itself on its first call, so every selection needs a fresh call to fileSelect.
 */
package uts.sdk.modules.lemonFilePicker

import android.Manifest
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.database.Cursor
import android.net.Uri
import android.os.Build
import android.os.Environment
import android.os.FileUtils
import android.provider.DocumentsContract
import android.provider.MediaStore

import androidx.core.app.ActivityCompat

import io.dcloud.uts.UTSAndroid
import io.dcloud.uts.UTSArray
import io.dcloud.uts.UTSJSONObject
import io.dcloud.uts.console
import io.dcloud.uts.lastIndexOf
import io.dcloud.uts.replaceAll
import io.dcloud.uts.split
import io.dcloud.uts.utsArrayOf

import java.io.File
import java.io.FileOutputStream

fun fileSelect (options: InfoOptions){

    // 请求外部存储读取权限
    // 将方法注册为app的权限接收监听
    UTSAndroid.onAppActivityRequestPermissionsResult { requestCode, permissions, grantResults ->
        // 取消注册
        UTSAndroid.offAppActivityRequestPermissionsResult();
        // 判断是否同意授权  0-同意授权  -1-未授权 
        if (requestCode == 1001 && grantResults[0] == PackageManager.PERMISSION_DENIED) {
            // 返回失败结果
            if (options.fail != null) {
                // Only fail is called when the permission is denied; complete is not called on
                // this path.
                options.fail?.invoke(object : UTSJSONObject() {
                    var code = "1001"
                    var errMsg = "fileselect:fail"
                    var detail = "未获得存储权限"
                })
            }
            // 根据配置跳转到应用设置页
            if (options.permission != null) {
                // Only an explicit true opens the settings page; null or false just ends after the
                // fail callback.
                val permission = options.permission
                if (permission == true) {
                    // 编写Intent，利用这个Intent在Android的应用信息界面中，打开指定应用的信息页
                    val intent = Intent()
                    // This action string is the app-details settings screen, and it needs a
                    // package: Uri to know which app to show.
                    intent.setAction("android.settings.APPLICATION_DETAILS_SETTINGS")
                    // fromParts with an empty fragment gives "package:" followed by this app's
                    // package name.
                    intent.setData(Uri.fromParts("package", UTSAndroid.getUniActivity()?.getPackageName(), ""))
                    // 开启
                    UTSAndroid.getUniActivity()?.startActivity(intent)
                }
            }

        } else {
            // 执行文件选择
            fileSelectStart(options = options);
        }

    }
    // The listener above is set up first so it is already waiting when the result comes back. The
    // request code 1001 is the one it checks for.
    ActivityCompat.requestPermissions(
        UTSAndroid.getUniActivity()!!,
        arrayOf(Manifest.permission.READ_EXTERNAL_STORAGE),
        1001
    )
}

/**
 * Must run after the permission check. It starts the picker with request code 110 and then waits
 * for the matching activity result.
 */
fun fileSelectStart (options: InfoOptions) {
    // 获取应用程序上下文
    val context = UTSAndroid.getAppContext()

    // Without an app context no picker is opened, and the caller gets code 1002 instead.
    if (context != null) {

        // 检查是否指定了默认目录
        if (options.scope != null) {

            // 转义目录路径以便在Uri中使用
            val path = options.scope?.replaceAll("/", "%2F")
            // Slashes are escaped so the folder fits into one document id. For example, scope
            // "Download/Docs" becomes "Download%2FDocs", and the Uri ends in
            // "primary%3ADownload%2FDocs", the encoded form of "primary:Download/Docs".
            console.log(path)
            // 创建指向特定目录的Uri
            val uri = Uri.parse("content://com.android.externalstorage.documents/document/primary%3A$path")

            // 创建Intent以选择文件
            val intent = Intent(Intent.ACTION_GET_CONTENT)
            // The picker allows every type by default. CATEGORY_OPENABLE limits it to items whose
            // content can be opened as a stream.
            intent.type = "*/*"
            intent.addCategory(Intent.CATEGORY_OPENABLE)

            // 如果指定了特定mimetype，设置它
            if (options.mimetype != null) {
                // A caller mimetype such as application/pdf replaces the default, so the picker
                // only offers matching files.
                intent.type = options.mimetype
            }

            // 添加额外参数以指定初始目录
            intent.putExtra("android.provider.extra.INITIAL_URI", uri)

            // 启动文件选择器
            UTSAndroid.getUniActivity()?.startActivityForResult(intent, 110)
        } else {

            // 如果没有指定默认目录，只选择文件
            val intent = Intent(Intent.ACTION_GET_CONTENT)
            // Same picker as above but without the initial-folder extra, so the system picks the
            // starting location.
            intent.type = "*/*"
            intent.addCategory(Intent.CATEGORY_OPENABLE)

            // 如果指定了特定mimetype，设置它
            if (options.mimetype != null) {
                // As above, a given mimetype narrows the choices shown in the picker.
                intent.type = options.mimetype
            }

            // 启动文件选择器
            UTSAndroid.getUniActivity()?.startActivityForResult(intent, 110)
        }

        // 监听应用程序活动结果
        UTSAndroid.onAppActivityResult { requestCode: Int, resultCode: Int, data: Intent? ->
            // 取消注册活动结果监听器
            UTSAndroid.offAppActivityResult()

            // 检查是否是文件选择结果
            if (requestCode == 110 && resultCode == Activity.RESULT_OK && data != null) {
                // If the user cancels, the result code is not OK, or no data comes back, none of
                // the callbacks run.
                val uri = data.getData()

                // If the Uri is null, no callback runs either.
                if (uri != null) {
                    // 将URI转换为文件路径
                    val file = File(getRealPathFromURI(context, uri))

                    // 检查文件是否存在
                    if (file.exists()) {
                        // An unresolved Uri gives an empty path, which does not exist and so goes
                        // to the fail branch below.
                        val filePath = file.toString()
                        val fileName = file.getName()
                        val fileSize = file.length()

                        // 获取文件类型（扩展名）
                        var fileType = ""
                        // The extension is the text after the last dot in the full path. For
                        // example, "/storage/emulated/0/Download/report.pdf" gives "pdf", and a
                        // path with no dot gives "".
                        val lastDotIndex = filePath.lastIndexOf(".")
                        if (lastDotIndex != -1) {
                            fileType = filePath.substring(lastDotIndex + 1)
                        }

                        // 成功返回结果
                        val res = object : UTSJSONObject() {
                            // Code "0" marks success. fileSize is the length in bytes from
                            // File.length. The same object goes to success and then to complete.
                            var code = "0"
                            var filePath = filePath
                            var fileName = fileName
                            var fileSize = fileSize
                            var fileType = fileType
                            var errMsg = "fileselect:ok"
                            var detail = "文件读取成功"
                        }
                        if (options.success != null) {
                            options.success?.invoke(res)
                        }
                        if (options.complete != null) {
                            options.complete?.invoke(res)
                        }
                    } else {
                        // 处理文件不存在的情况
                        val res = object : UTSJSONObject() {
                            // The file-missing result goes to fail and then to complete.
                            var code = "1001"
                            var errMsg = "fileselect:fail"
                            var detail = "文件不存在"
                        }
                        if (options.fail != null) {
                            options.fail?.invoke(res)
                        }
                        if (options.complete != null) {
                            options.complete?.invoke(res)
                        }
                    }
                }
            }
        }
    } else {
        // 如果应用程序上下文为空，返回文件不存在的结果
        val res = object : UTSJSONObject() {
            // Code 1002 separates a missing app context from the 1001 missing-file case.
            var code = "1002"
            var errMsg = "fileselect:fail"
            var detail = "文件不存在"
        }

        if (options.fail != null) {
            options.fail?.invoke(res)
        }
        if (options.complete != null) {
            options.complete?.invoke(res)
        }
    }
}

// 处理 API 变化的适配器
fun getRealPathFromURI(context: Context, uri: Uri): String {
    // 检查 API 级别
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
        // 检查是否是文档 URI
        if (DocumentsContract.isDocumentUri(context, uri)) {
            // External storage document ids look like "volume:relative/path". For example,
            // "primary:Download/a.txt" becomes the external storage root plus "/Download/a.txt",
            // and "ABCD-1234:a.txt" becomes "/storage/ABCD-1234/a.txt".
            if (isExternalStorageDocument(uri)) {
                // 处理外部存储文档
                val docId = DocumentsContract.getDocumentId(uri)
                val split: UTSArray<String> = docId.split(":")
                console.log(docId, split)
                if ("primary" == split[0]) {
                    return Environment.getExternalStorageDirectory().absolutePath + "/" + split[1]
                }
                return "/storage/" + split[0] + "/" + split[1]
            } else if (isDownloadsDocument(uri)) {
                console.log("文件选择器：【下载目录】DownloadsProvider")
                // 处理下载目录文档
                // 针对android 10 以上的库
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    // On Android 10 and newer, downloads are copied into the app cache and the
                    // copy's path is returned.
                    return saveFileFromUri(context, uri)
                } else {
                    // 针对android 10 以下的库
                    return Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).absolutePath + "/" + getFileName(
                        context,
                        uri
                    )
                }
            } else if (isMediaDocument(uri)) {
                // 处理媒体文档
                val docId = DocumentsContract.getDocumentId(uri)
                // Media document ids look like "image:42". The part before the colon picks the
                // MediaStore table, and the part after it is used as the row _id.
                val split: UTSArray<String> = docId.split(":")
                val type = split[0]

                var contentUri: Uri? = null
                if ("image" == type) {
                    contentUri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI
                } else if ("video" == type) {
                    contentUri = MediaStore.Video.Media.EXTERNAL_CONTENT_URI
                } else if ("audio" == type) {
                    contentUri = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI
                } else if ("document" == type) {
                    // 针对android 10 以上的库
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                        return saveFileFromUri(context, uri)
                    } else {
                        // Below Android 10 the "document" media type cannot be resolved, so an
                        // empty path is returned and the caller ends in the file-missing fail
                        // branch.
                        return ""
                    }
                }

                val selection = "_id=?"
                // If the id is "image:42", this gives ["42"], which fills the "_id=?" placeholder.
                val selectionArgs = utsArrayOf(split[1])

                if (contentUri != null) {
                    // A type other than image, video or audio leaves contentUri null, and the
                    // function returns "" at the end.
                    return getDataColumn(context, contentUri, selection, selectionArgs)
                }
            }
        } else if ("content" == uri.getScheme()) {
            // 处理内容 URI
            return getDataColumn(context, uri, null, null)
        } else if ("file" == uri.getScheme()) {
            // 处理文件 URI
            return uri.getPath() as String
        }
    }
    // 默认返回空字符串
    return ""

}
fun isExternalStorageDocument(uri: Uri): Boolean {
    // These three checks compare the Uri authority with the system providers for external storage,
    // downloads and media documents.
    return "com.android.externalstorage.documents" == uri.getAuthority()
}
fun isDownloadsDocument(uri: Uri): Boolean {
    return "com.android.providers.downloads.documents" == uri.getAuthority()
}

fun isMediaDocument(uri: Uri): Boolean {
    return "com.android.providers.media.documents" == uri.getAuthority()
}

/**
 * Returns the _data column of the first matching row. No row, any error or a missing column gives
 * "". The finally block closes the cursor even after the early return.
 */
fun getDataColumn(context: Context, uri: Uri, selection: String?, selectionArgs: UTSArray<String>?): String {
    var cursor: Cursor? = null
    val column = "_data"
    val projection = arrayOf<String>(column);

    try {
        cursor = context.getContentResolver().query(uri, projection, selection, selectionArgs?.toTypedArray(), null)
        if (cursor != null && cursor.moveToFirst()) {
            val columnIndex = cursor.getColumnIndexOrThrow(column)
            return cursor.getString(columnIndex)
        }
    } catch (e: Throwable) {
        console.log(e)
    } finally {
        if (cursor != null) cursor.close()
    }
    return ""
}

/**
 * Reads the display name of the first row of the Uri, or "" if there is no row or the read fails.
 */
fun getFileName(context: Context, uri: Uri): String {
    val projection = arrayOf(MediaStore.Images.ImageColumns.DISPLAY_NAME)
    val cursor = context.getContentResolver().query(uri, projection, null, null, null)
    if (cursor != null) {
        try {
            if (cursor.moveToFirst()) {
                val columnIndex = cursor.getColumnIndex(projection[0])
                return cursor.getString(columnIndex)
            }
        } catch (e: Throwable) {
            console.log(e)
        } finally {
            cursor.close()
        }
    }
    return ""
}

/**
 * Copies the Uri's content into a new folder under the external cache and returns the copy's
 * absolute path. It returns "" if the Uri has no rows, no stream opens, or the copy fails.
 */
fun saveFileFromUri(context: Context, uri: Uri): String {
    var path = ""
    val contentResolver = context.getContentResolver()
    val cursor = contentResolver.query(uri, null, null, null, null)
    if (cursor != null && cursor.moveToFirst()) {
        val fileName = getFileName(context, uri)
        try {
            val input = contentResolver.openInputStream(uri)
            if (input != null) {
                // The folder is named after the current time in milliseconds, so each pick gets
                // its own folder.
                val cache = File(context.getExternalCacheDir()?.getAbsolutePath() + "/" + System.currentTimeMillis())
                if (!cache.exists()) {
                    cache.mkdir()
                }
                // getName keeps only the last part of the display name. For example, "../x.pdf"
                // becomes "x.pdf".
                val file = File(cache.getPath(), File(fileName).getName())
                // The file is written only if its canonical parent is the new cache folder;
                // otherwise nothing is copied and "" is returned.
                if (file.getCanonicalFile().getParentFile() == cache.getCanonicalFile()) {
                    val output = FileOutputStream(file)
                    // FileUtils.copy needs API 29, and this function is only called from the
                    // Android 10 and newer branches.
                    FileUtils.copy(input, output)
                    output.close()
                    path = file.absolutePath
                }
                input.close()
            }
        } catch (e: Throwable) {
            console.log(e)
        }
    }
    cursor?.close()
    return path
}

/**
 * Turns the JSON options into InfoOptions. Each callback passes the result on only if the JSON
 * side set that callback.
 */
fun fileSelectByJs (options: InfoOptionsJSONObject){
    fileSelect(InfoOptions(
//获取参数
        scope = options.scope,
        permission=options.permission,
        mimetype = options.mimetype,
        success={res:Any->
            if (options.success!=null){
                options.success?.invoke(res)
            }
        },
        fail = {res:Any->
            if (options.fail!=null){
                options.fail?.invoke(res)
            }
        },
        complete={res:Any->
            if (options.complete!=null){
                options.complete?.invoke(res)
            }
        }
    ))

}
