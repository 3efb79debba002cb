// Stand-in of the uni-app runtime (io.dcloud.uts), which the host app provides in real use:
// the callback, array, string and console members that the plug-in calls, with JavaScript's meaning.
package io.dcloud.uts

import kotlin.text.lastIndexOf as lastIndexOfText
import kotlin.text.split as splitText

fun interface UTSCallback {
    fun invoke(res: Any)
}

class UTSArray<E> : ArrayList<E>()

fun <E> utsArrayOf(vararg elements: E): UTSArray<E> = UTSArray<E>().apply { addAll(elements) }

fun String.split(separator: String): UTSArray<String> = UTSArray<String>().apply { addAll(this@split.splitText(separator)) }

fun String.replaceAll(searchValue: String, replaceValue: String): String = replace(searchValue, replaceValue)

fun String.lastIndexOf(searchString: String): Int = lastIndexOfText(searchString)

object console {
    fun log(vararg args: Any?) {
        println(args.joinToString(" "))
    }
}
