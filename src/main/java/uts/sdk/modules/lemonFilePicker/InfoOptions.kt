package uts.sdk.modules.lemonFilePicker

/**
 * Options for fileSelect. complete follows success or fail once a file result arrives. It does not
 * run after a permission denial.
 */
open class InfoOptions(
    var scope: String? = null,//默认打开的文件夹
    var permission: Boolean? = null,//当没有权限时，是否跳转系统设置
    var mimetype: String? = null,//指定可以选择的文件类型，例如 application/pdf 只能选择PDF文档
    var success: ((res: Any) -> Unit)? = null,//操作成功
    var fail: ((res: Any) -> Unit)? = null,//失败
    var complete: ((res: Any) -> Unit)? = null,//无论 成功或失败 都会执行
) {
}
