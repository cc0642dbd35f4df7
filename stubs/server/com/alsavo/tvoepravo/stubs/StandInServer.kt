// Stand-in for the app's content/account API (Config.baseUrl) and help desk (Config.helpDeskUrl), serving both on this machine (127.0.0.1).
package com.alsavo.tvoepravo.stubs

import com.google.gson.Gson
import com.google.gson.GsonBuilder
import com.google.gson.JsonObject
import okhttp3.HttpUrl
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import okio.Buffer
import java.awt.Color
import java.awt.image.BufferedImage
import java.io.File
import java.net.InetAddress
import java.net.URLDecoder
import java.time.Instant
import java.time.LocalDateTime
import java.time.OffsetDateTime
import java.time.ZoneId
import java.time.ZoneOffset
import java.time.format.DateTimeFormatter
import java.util.Base64
import java.util.UUID
import java.util.concurrent.CopyOnWriteArrayList
import java.util.logging.Level
import java.util.logging.Logger
import javax.imageio.ImageIO

/**
 * Content comes from [contentJson]: lists "segments", "categories", "pages", "articles", "files", "contacts" in
 * the app's JSON shape; relative image/url values are served from this server (images drawn, files from "text").
 * Accounts, tickets, posts and feedback live in memory. One server serves both APIs: help desk paths are api/v2/.
 */
class StandInServer(contentJson: File) {
    class Account(
        val id: String, var name: String, val email: String, var phone: String, @Transient var password: String,
        val api_token: String, val helpdesk_token: String, val helpdesk_user_id: Int, val created_at: String,
        @Transient var fcm: String? = null
    )

    class Ticket(
        val id: Int, val unique_id: String, val date_created: String, var date_updated: String, val title: String,
        val status_id: String, val department_id: Int, val department_name: String, val owner_id: Int,
        val owner_name: String, val user_id: Int, val user_name: String, val user_email: String, val deleted: Int
    )

    class Post(
        val ticket_id: Int, val id: Int, val user_id: Int, val text: String, val date_created: String,
        val date_updated: String, val files: List<Map<String, String>> = emptyList()
    )

    val content: JsonObject = contentJson.reader(Charsets.UTF_8).use { Gson().fromJson(it, JsonObject::class.java) }
    val server = MockWebServer()
    val accounts = CopyOnWriteArrayList<Account>()
    val tickets = CopyOnWriteArrayList<Ticket>()
    val posts = CopyOnWriteArrayList<Post>()
    val feedbacks = CopyOnWriteArrayList<Map<String, String>>()
    val passwordResets = CopyOnWriteArrayList<String>()
    var url = ""
        private set

    private val gson = GsonBuilder().serializeNulls().create()
    private val iso = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ssZ")
    private val local = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss")

    fun start(): StandInServer {
        server.setDispatcher(object : Dispatcher() {
            override fun dispatch(request: RecordedRequest): MockResponse = handle(request)
        })
        Logger.getLogger(MockWebServer::class.java.name).level = Level.WARNING
        server.start(InetAddress.getByName("127.0.0.1"), 0)
        url = "http://127.0.0.1:${server.port}/"
        for (kind in KINDS) items(kind).forEach { o ->
            for (f in listOf("image", "image_60", "url")) o.get(f)?.takeIf { it.isJsonPrimitive }?.asString
                ?.let { if (!it.contains("://")) o.addProperty(f, url + it.trimStart('/')) }
            o.get("text")?.let { o.addProperty("file_size", it.asString.toByteArray().size) }
        }
        System.setProperty("tvoepravo.baseUrl", url)
        System.setProperty("tvoepravo.helpDeskUrl", url)
        return this
    }

    fun shutdown() = server.shutdown()

    private fun items(kind: String) = content.getAsJsonArray(kind)?.map { it.asJsonObject } ?: emptyList()

    @Synchronized
    private fun handle(r: RecordedRequest): MockResponse = try {
        val u = r.requestUrl
        val p = u.encodedPath().trim('/').split('/')
        val m = r.method
        when {
            p[0] == "images" && m == "GET" -> picture(p.last(), u.queryParameter("s"))
            p[0] == "storage" && m == "GET" -> items("files").firstOrNull { it.str("url")?.endsWith(u.encodedPath()) == true }
                ?.let { MockResponse().setBody(it.str("text") ?: "") } ?: notFound()
            p[0] != "api" || p.size < 2 -> notFound()
            p[1] == "v2" -> helpDesk(r, m, p.drop(2))
            p[1] == "segments" && p.size == 2 && m == "GET" -> since(r, "segments")?.let { json(200, mapOf("data" to it)) }
                ?: invalidDate()
            p[1] in KINDS && p.size == 2 && m == "GET" -> since(r, p[1])?.let { page(u, it) } ?: invalidDate()
            p[1] in BY_ID && p.size == 3 && m == "GET" -> items(p[1]).firstOrNull { it.str("id") == p[2] }
                ?.let { json(200, mapOf("data" to it)) } ?: notFound()
            p[1] == "auth" && p.size == 3 -> auth(r, "$m ${p[2]}")
            p[1] == "feedbacks" && p.size == 2 && m == "POST" -> feedback(form(r))
            else -> notFound()
        }
    } catch (e: Exception) {
        json(500, mapOf("message" to e.toString()))
    }

    private fun since(r: RecordedRequest, kind: String): List<JsonObject>? {
        val from = r.requestUrl.queryParameter("updated_at_from") ?: return items(kind)
        val t = instant(from) ?: return null
        return items(kind).filter { o -> o.str("updated_at")?.let(::instant)?.let { !it.isBefore(t) } ?: true }
    }

    private fun page(u: HttpUrl, all: List<JsonObject>): MockResponse {
        val per = u.queryParameter("per_page")?.toIntOrNull()?.takeIf { it > 0 } ?: 15
        val last = maxOf(1, (all.size + per - 1) / per)
        val n = u.queryParameter("page")?.toIntOrNull()?.coerceIn(1, last) ?: 1
        val rows = all.drop((n - 1) * per).take(per)
        val base = HttpUrl.get(url).newBuilder().encodedPath(u.encodedPath()).encodedQuery(u.encodedQuery())
        fun link(i: Int) = base.setQueryParameter("page", i.toString()).build().toString()
        val from = if (rows.isEmpty()) null else (n - 1) * per + 1
        return json(200, mapOf(
            "data" to rows,
            "links" to mapOf("first" to link(1), "last" to link(last), "prev" to (if (n > 1) link(n - 1) else null),
                "next" to (if (n < last) link(n + 1) else null)),
            "meta" to mapOf("current_page" to n, "from" to from, "last_page" to last, "path" to url + u.encodedPath().trimStart('/'),
                "per_page" to per, "to" to from?.let { (it + rows.size - 1).toString() }, "total" to all.size)
        ))
    }

    private fun auth(r: RecordedRequest, route: String): MockResponse {
        if (route == "POST register" || route == "POST login" || route == "POST reset-password") {
            val f = form(r)
            val email = f["email"]?.trim() ?: ""
            val known = accounts.firstOrNull { it.email.equals(email, true) }
            return when (route) {
                "POST login" -> known?.takeIf { it.password == f["password"] }?.let { json(200, mapOf("data" to it)) }
                    ?: json(401, mapOf("message" to "Невірний email або пароль"))
                "POST reset-password" -> if (known == null) invalid(mapOf("email" to listOf("Користувача з таким email не знайдено")))
                else { passwordResets += known.email; json(200, mapOf("message" to "Новий пароль надіслано на ${known.email}")) }
                else -> {
                    val errors = check(f, true).toMutableMap()
                    if (!email.contains('@')) errors["email"] = listOf("Вкажіть коректний email")
                    else if (known != null) errors["email"] = listOf("Такий email вже зареєстровано")
                    if (errors.isNotEmpty()) return invalid(errors)
                    val a = Account((accounts.size + 1).toString(), f["name"]!!.trim(), email, f["phone"]!!.trim(), f["password"]!!,
                        UUID.randomUUID().toString().replace("-", ""),
                        Base64.getEncoder().encodeToString("$email:${UUID.randomUUID()}".toByteArray()),
                        100 + accounts.size + 1, OffsetDateTime.now(ZoneOffset.UTC).format(iso))
                    accounts += a
                    json(201, mapOf("data" to a))
                }
            }
        }
        val a = r.getHeader("Authorization")?.removePrefix("Bearer ")?.let { t -> accounts.firstOrNull { it.api_token == t } }
            ?: return json(401, mapOf("message" to "Unauthenticated."))
        return when (route) {
            "GET profile" -> json(200, mapOf("data" to a))
            "PUT profile" -> {
                val f = form(r)
                val errors = check(f, f["password"].isNullOrEmpty().not())
                if (errors.isNotEmpty()) return invalid(errors)
                a.name = f["name"]!!.trim(); a.phone = f["phone"]!!.trim()
                f["password"]?.takeIf { it.isNotEmpty() }?.let { a.password = it }
                json(200, mapOf("message" to "Профіль оновлено", "data" to a))
            }
            "PUT fcm" -> { a.fcm = form(r)["fcm"]; json(200, mapOf("message" to "OK")) }
            "DELETE logout" -> { if (a.fcm == form(r)["fcm"]) a.fcm = null; json(200, mapOf("message" to "Ви вийшли з облікового запису")) }
            else -> notFound()
        }
    }

    private fun check(f: Map<String, String>, password: Boolean) = listOfNotNull(
        if ((f["name"]?.trim()?.length ?: 0) < 3) "name" to listOf("Ім'я має містити щонайменше 3 символи") else null,
        if (f["phone"].isNullOrBlank()) "phone" to listOf("Вкажіть номер телефону") else null,
        if (password && (f["password"]?.length ?: 0) < 8) "password" to listOf("Пароль має містити щонайменше 8 символів") else null
    ).toMap()

    private fun feedback(f: Map<String, String>): MockResponse {
        val errors = listOfNotNull(
            if (f["message"].isNullOrBlank()) "message" to listOf("Напишіть повідомлення") else null,
            if (f["email"].isNullOrBlank() && f["phone"].isNullOrBlank()) "email" to listOf("Вкажіть email або телефон") else null,
            if (items("segments").none { it.str("id") == f["segment_id"] }) "segment_id" to listOf("Невідомий сегмент") else null
        ).toMap()
        if (errors.isNotEmpty()) return invalid(errors)
        feedbacks += f
        val to = if (f["email"].isNullOrBlank()) "за номером ${f["phone"]}" else "на ${f["email"]}"
        return json(200, mapOf("message" to "Дякуємо! Ваше звернення №${feedbacks.size} прийнято, відповідь надійде $to"))
    }

    private fun helpDesk(r: RecordedRequest, m: String, p: List<String>): MockResponse {
        val a = r.getHeader("Authorization")?.removePrefix("Basic ")?.let { t -> accounts.firstOrNull { it.helpdesk_token == t } }
            ?: return json(401, mapOf("message" to "Unauthorized"))
        if (p[0] != "tickets") return notFound()
        val now = LocalDateTime.now().format(local)
        if (p.size == 1) return when (m) {
            "GET" -> tickets.filter { it.user_id == a.helpdesk_user_id }.sortedWith(compareBy({ it.date_created }, { it.id }))
                .let { hd(it.associateBy { t -> t.id.toString() }, it.size) }
            "POST" -> {
                val f = form(r)
                val errors = listOfNotNull(
                    if (f["title"].isNullOrBlank()) "title" to listOf("Вкажіть тему") else null,
                    if (f["description"].isNullOrBlank()) "description" to listOf("Опишіть питання") else null
                ).toMap()
                if (errors.isNotEmpty()) return invalid(errors)
                val id = (tickets.maxOfOrNull { it.id } ?: 0) + 1
                val t = Ticket(id, "TP-%06d".format(id), now, now, f["title"]!!, "1", 1, "Безоплатна правова допомога",
                    0, "", a.helpdesk_user_id, a.name, a.email, 0)
                tickets += t
                posts += Post(id, nextPost(), a.helpdesk_user_id, f["description"]!!, now, now)
                hd(t, 1)
            }
            else -> notFound()
        }
        val t = tickets.firstOrNull { it.id.toString() == p[1] && it.user_id == a.helpdesk_user_id }
        if (t == null || p.getOrNull(2) != "posts") return notFound()
        return when {
            p.size == 3 && m == "GET" -> posts.filter { it.ticket_id == t.id }
                .sortedWith(compareBy({ it.date_created }, { it.id })).let { hd(it, it.size) }
            p.size == 3 && m == "POST" -> {
                val text = form(r)["text"]
                if (text.isNullOrBlank()) return invalid(mapOf("text" to listOf("Напишіть повідомлення")))
                val post = Post(t.id, nextPost(), a.helpdesk_user_id, text, now, now)
                posts += post
                t.date_updated = now
                hd(post, 1)
            }
            p.size == 4 && m == "DELETE" -> {
                val post = posts.firstOrNull { it.ticket_id == t.id && it.id.toString() == p[3] } ?: return notFound()
                if (post.user_id != a.helpdesk_user_id) return json(403, mapOf("message" to "Можна видалити лише власне повідомлення"))
                posts.remove(post)
                json(200, mapOf("message" to "Повідомлення видалено"))
            }
            else -> notFound()
        }
    }

    private fun nextPost() = (posts.maxOfOrNull { it.id } ?: 0) + 1

    private fun hd(data: Any, total: Int) = json(200, mapOf("data" to data,
        "pagination" to mapOf("total" to total, "per_page" to maxOf(total, 1), "current_page" to 1, "total_pages" to 1)))

    private fun picture(name: String, size: String?): MockResponse {
        val s = size?.toIntOrNull()?.coerceIn(8, 512) ?: 96
        val img = BufferedImage(s, s, BufferedImage.TYPE_INT_RGB)
        img.createGraphics().run { color = Color(name.hashCode() and 0xFFFFFF); fillRect(0, 0, s, s); dispose() }
        val out = Buffer()
        ImageIO.write(img, "png", out.outputStream())
        return MockResponse().setHeader("Content-Type", "image/png").setBody(out)
    }

    /** Form fields of a urlencoded or multipart/form-data body. */
    private fun form(r: RecordedRequest): Map<String, String> {
        val body = r.body.clone().readUtf8()
        val boundary = Regex("boundary=\"?([^\";]+)").find(r.getHeader("Content-Type") ?: "")?.groupValues?.get(1)
            ?: return body.split('&').filter { '=' in it }.associate {
                it.substringBefore('=').let { k -> URLDecoder.decode(k, "UTF-8") } to URLDecoder.decode(it.substringAfter('='), "UTF-8")
            }
        return body.split("--$boundary").mapNotNull { part ->
            val i = part.indexOf("\r\n\r\n")
            val name = if (i < 0) null else Regex("name=\"([^\"]*)\"").find(part.substring(0, i))?.groupValues?.get(1)
            name?.let { it to part.substring(i + 4).removeSuffix("\r\n") }
        }.toMap()
    }

    private fun instant(s: String): Instant? {
        val t = s.trim().replace(Regex("(T\\S+) (\\d{2}:?\\d{2})$"), "$1+$2")
        for (f in listOf("yyyy-MM-dd'T'HH:mm:ss[.SSS]Z", "yyyy-MM-dd'T'HH:mm:ss[.SSS]XXX"))
            runCatching { return OffsetDateTime.parse(t, DateTimeFormatter.ofPattern(f)).toInstant() }
        for (f in listOf("yyyy-MM-dd HH:mm:ss", "HH:mm:ss dd.MM.yyyy"))
            runCatching { return LocalDateTime.parse(t, DateTimeFormatter.ofPattern(f)).atZone(ZoneId.systemDefault()).toInstant() }
        return null
    }

    private fun JsonObject.str(k: String) = get(k)?.takeIf { it.isJsonPrimitive }?.asString

    private fun json(code: Int, body: Any?) = MockResponse().setResponseCode(code)
        .setHeader("Content-Type", "application/json; charset=utf-8").setBody(gson.toJson(body))

    /** Like Laravel: the message is the first error, with a count of the others. */
    private fun invalid(errors: Map<String, List<String>>) = json(422, mapOf("errors" to errors, "message" to
        errors.values.flatten().let { e -> e[0] + if (e.size > 1) " (та ще помилок: ${e.size - 1})" else "" }))

    private fun invalidDate() = invalid(mapOf("updated_at_from" to listOf("Невірний формат дати")))

    private fun notFound() = json(404, mapOf("message" to "Не знайдено"))

    private companion object {
        val KINDS = listOf("segments", "categories", "pages", "articles", "files", "contacts")
        val BY_ID = listOf("articles", "categories", "contacts", "pages")
    }
}
