/*
 * Options object built on UTSJSONObject; every field is nullable and defaults to null, including
 * the success, fail and complete callbacks.
 */
package uts.sdk.modules.lemonFilePicker

import io.dcloud.uts.UTSCallback
import io.dcloud.uts.UTSJSONObject

open class InfoOptionsJSONObject : UTSJSONObject() {
    var scope:String? = null
    var permission:Boolean? = null
    var mimetype:String? = null
    var success:UTSCallback? = null
    var fail:UTSCallback? = null
    var complete:UTSCallback? = null
}
