@file:JvmName("ArticleDetailActivityKt")

package com.alsavo.tvoepravo.views

import android.content.Context
import android.widget.Toast

import androidx.fragment.app.Fragment

import com.alsavo.tvoepravo.R

import kotlin.text.Regex

fun String._htmlAddhead(): String {
    // The check ignores case. Text that already has a head tag comes back unchanged, so a second
    // call never nests documents.
    if (contains("<head>", true)) return this
    return "<head><style>\n" +
            "a[href^=\"redirect://page\"] {\n color: #008000 !important;\n}\n" +
            "a[href^=\"redirect://category\"] {\n color: #800000 !important;\n}\n" +
            "a[href^=\"redirect://category\"]:after, a[href^=\"redirect://page\"]:after {\n" +
            "content: '\\25BA'; display:inline-block; margin-left: 5px;\n" +
            "}\n</style></head><body>$this</body>"
}

// Turns blockquotes into collapsible sections with a toggle script
fun String._addBlockquoteIfNeed(context: Context): String {
    // Text without "blockquote" in any case comes back unchanged.
    if (indexOf("blockquote", ignoreCase = true) != -1) {

        val more = context.getString(R.string.collapse)
        val less = context.getString(R.string.expand)

        // Inline styles are stripped first so the plain "<blockquote>" replacement below matches.
        // This regex is case-sensitive; the later replacements ignore case. The styles go in only
        // if "<head>" exists and the script only if "</body>" exists, so run _htmlAddhead first.
        return replace(Regex("<blockquote style=\".*?\">"), "<blockquote>")
                .replace("<head>",
                        "<head> \n" +
                                "<meta name=\"viewport\" content=\"width=device-width,initial-scale=1\">\n" +
                                "<style>" +
                                ".collapsible {background-color: #777;color: white;cursor: pointer;padding: 10px;width: 100%;" +
                                "border: none;text-align: left;outline: none;font-size: 15px;}" +
                                ".collapsible:after {content: '$less';color: white;font-weight: bold;float: right;margin-left: 5px;}" +
                                ".active:after {content: '$more';}" +
                                ".content {padding: 0 10px;max-height: 0;overflow: hidden;transition: max-height 0.2s ease-out;background-color: #f1f1f1;}" +
                                "</style>\n",
                        true)
                .replace("<blockquote>", "<button class=\"collapsible\"> </button><div class=\"content\"><p>", true)
                .replace("</blockquote>", "</p></div>", true)
                .replace("</body>", "</body>\n" +
                        "<script>\n" +
                        "  var coll = document.getElementsByClassName(\"collapsible\");\n" +
                        "  var i;\n" +
                        "  for (i = 0; i < coll.length; i++) {\n" +
                        "    coll[i].addEventListener(\"click\", \n" +
                        "    function() {\n" +
                        "      this.classList.toggle(\"active\");\n" +
                        "      var content = this.nextElementSibling;\n" +
                        "      if (content.style.maxHeight) {\n" +
                        "        content.style.maxHeight = null;\n" +
                        "      } \n" +
                        "      else {\n" +
                        "        content.style.maxHeight = content.scrollHeight + \"px\";\n" +
                        "      }\n" +
                        "    });\n" +
                        "  }\n" +
                        "</script>", true)

    }
    return this
}

fun Context.toast(string: String) {
    Toast.makeText(this, string, Toast.LENGTH_SHORT).show()
}

fun Context.toast(id: Int) {
    Toast.makeText(this, id, Toast.LENGTH_SHORT).show()
}

fun Context.toastFunctionInDevelopment() {
    toast("Function in development.")
}

fun Fragment.toast(string: String) {
    // A fragment that is not attached has no context, so the toast is skipped silently.
    val context = context ?: return
    context.toast(string)
}

fun Fragment.toast(id: Int) {
    val context = context ?: return
    context.toast(id)
}

fun Fragment.toastFunctionInDevelopment() {
    toast("Function in development.")
}
