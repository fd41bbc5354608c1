/*
 * Stands in for the app's backend API (the site's catalogue, customers, lists, play states,
 * comments and analytics collector), which cannot be reached here. A small HTTP server on the
 * JDK's com.sun.net.httpserver, serving the sample data of stubs/data/api.json and keeping what
 * the app stores in memory. Its customers are unpaid: only grantSubscription / grantPurchase,
 * called by a test, give one access.
 */
package tv.vhx.stubs

import com.google.gson.Gson
import com.google.gson.JsonArray
import com.google.gson.JsonElement
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.ByteArrayOutputStream
import java.io.File
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.nio.ByteBuffer
import java.util.UUID
import java.util.zip.CRC32
import java.util.zip.DeflaterOutputStream

class StandInApiServer(dataFile: File = File("stubs/data/api.json")) {

    private class HttpError(val status: Int, message: String) : Exception(message)

    private class Reply(val status: Int, val body: ByteArray = ByteArray(0), val contentType: String = "application/json")

    private class Request(val method: String, val path: List<String>, val query: Map<String, String>, val body: String, val customerId: String?)

    private val gson = Gson()
    private val data = JsonParser.parseString(dataFile.readText()).asJsonObject

    /** Every catalogue entry by id (ids are unique across kinds), tagged with its "entity". */
    private val items = LinkedHashMap<Long, JsonObject>()
    private val customers = LinkedHashMap<String, JsonObject>()
    private val comments = data.getAsJsonArray("comments").map { it.asJsonObject }.toMutableList()
    private val tokens = HashMap<String, String>()
    private val subscribed = HashSet<String>()
    private val purchases = HashMap<String, MutableSet<Long>>()
    private val myLists = HashMap<String, LinkedHashSet<Long>>()
    private val playStates = HashMap<String, LinkedHashMap<Long, JsonObject>>()
    private val blockedUsers = HashMap<String, MutableSet<Long>>()
    private val liveStatuses = HashMap<Long, String>()
    private val analyticsEvents = mutableListOf<JsonElement>()

    private var server: HttpServer? = null
    private var baseUrl = ""

    init {
        for ((list, entity) in listOf("collections" to "collection", "videos" to "video", "live_events" to "live_event",
                "products" to "product", "extras" to "extra")) {
            data.getAsJsonArray(list).forEach { items[it.asJsonObject["id"].asLong] = it.asJsonObject.apply { addProperty("entity", entity) } }
        }
        data.getAsJsonArray("customers").forEach { customers[it.asJsonObject["id"].asString] = it.asJsonObject }
    }

    /** Starts on 127.0.0.1 (port 0: any free one) and returns the base URL, ending in "/". */
    fun start(port: Int = 0): String {
        val httpServer = HttpServer.create(InetSocketAddress("127.0.0.1", port), 0)
        httpServer.createContext("/") { exchange ->
            try {
                respond(exchange)
            } finally {
                exchange.close()
            }
        }
        httpServer.start()
        server = httpServer
        baseUrl = "http://127.0.0.1:${httpServer.address.port}/"
        return baseUrl
    }

    fun stop() {
        server?.stop(0)
        server = null
    }

    @Synchronized
    fun grantSubscription(customerId: String) {
        subscribed += customerId
    }

    @Synchronized
    fun grantPurchase(customerId: String, itemId: Long) {
        purchases.getOrPut(customerId) { mutableSetOf() } += itemId
    }

    /** The customer's play state of videoId at timecode seconds, as if watched on another device. */
    @Synchronized
    fun setPlayState(customerId: String, videoId: Long, timecode: Long) {
        val duration = items[catalogueId(videoId, "video")]!!["duration"].asJsonObject["seconds"].asLong
        playStates.getOrPut(customerId) { LinkedHashMap() }[videoId] = JsonObject().apply {
            addProperty("video_id", videoId)
            addProperty("timecode", timecode.coerceIn(0, duration))
            addProperty("duration", duration)
            addProperty("completed", timecode >= duration)
        }
    }

    /** Moves a live video or live event to a status: pending, started, ended or disconnected. */
    @Synchronized
    fun setLiveStatus(id: Long, status: String) {
        liveStatuses[id] = status
    }

    /** A comment by customerId on videoId, as if posted from the site; returns its id. */
    @Synchronized
    fun addComment(videoId: Long, customerId: String, content: String): Long {
        val id = (comments.maxOfOrNull { it["id"].asLong } ?: 0) + 1
        comments += JsonObject().apply {
            addProperty("id", id)
            addProperty("video_id", videoId)
            addProperty("user_id", customerId.toLong())
            add("user_name", customers[customerId]?.get("name"))
            addProperty("content", content)
        }
        return id
    }

    @Synchronized
    fun analyticsEvents(): List<JsonObject> = analyticsEvents.map { it.asJsonObject }

    private fun respond(exchange: HttpExchange) {
        val uri = exchange.requestURI
        val query = uri.rawQuery.orEmpty().split('&').filter { it.contains('=') }.associate {
            it.substringBefore('=') to URLDecoder.decode(it.substringAfter('='), "UTF-8")
        }
        val token = exchange.requestHeaders.getFirst("Authorization")?.removePrefix("Bearer ")
        val reply = synchronized(this) {
            val request = Request(exchange.requestMethod, uri.path.trim('/').split('/'), query,
                exchange.requestBody.readBytes().decodeToString(), token?.let(tokens::get))
            try {
                route(request)
            } catch (e: HttpError) {
                json(JsonObject().apply { addProperty("error", e.message) }, e.status)
            } catch (e: RuntimeException) {
                json(JsonObject().apply { addProperty("error", "bad request: ${e.message}") }, 400)
            }
        }
        exchange.responseHeaders.set("Content-Type", reply.contentType)
        exchange.sendResponseHeaders(reply.status, if (reply.body.isEmpty()) -1 else reply.body.size.toLong())
        if (reply.body.isNotEmpty()) exchange.responseBody.write(reply.body)
    }

    private fun route(r: Request): Reply {
        val p = r.path
        val id = p.getOrNull(1)?.toLongOrNull()
        return when {
            r.method == "GET" && p == listOf("browse") -> json(page(data.getAsJsonArray("browse").map { itemJson(it.asLong) }, r))
            r.method == "GET" && p[0] == "collections" && p.size == 2 -> json(itemJson(catalogueId(id, "collection")))
            r.method == "GET" && p[0] == "collections" && p.getOrNull(2) == "items" ->
                json(page(childIds(catalogueId(id, "collection")).map { itemJson(it, r.query["metadata"] != "false") }, r))
            p[0] == "videos" -> video(r, catalogueId(id, "video"))
            r.method == "DELETE" && p[0] == "comments" -> deleteComment(r, id)
            r.method == "POST" && p[0] == "comments" && p.getOrNull(2) == "report" -> {
                signedIn(r)
                comment(id)
                Reply(204)
            }
            p[0] == "users" && p.getOrNull(2) == "block" -> {
                val blocked = blockedUsers.getOrPut(signedIn(r)) { mutableSetOf() }
                if (r.method == "POST") blocked += id!! else blocked -= id!!
                Reply(204)
            }
            r.method == "GET" && p == listOf("search") -> json(page(search(r.query["query"].orEmpty()), r))
            r.method == "POST" && p == listOf("customers") -> createCustomer(r)
            // Only checks that the email belongs to some customer, ignoring case. No reset mail is
            // sent, and the stored password stays as it is.
            r.method == "POST" && p == listOf("password_resets") -> {
                val email = body(r)["email"]?.asString.orEmpty()
                if (customers.values.none { it["email"].asString.equals(email, ignoreCase = true) }) throw HttpError(404, "unknown email")
                Reply(204)
            }
            p[0] == "customers" -> customer(r)
            r.method == "GET" && p[0] == "extras" && p.getOrNull(2) == "download" -> {
                val customerId = signedIn(r)
                if (!entitled(customerId, catalogueId(id, "extra"))) throw HttpError(403, "subscription or purchase required")
                json(JsonObject().apply { addProperty("url", "${baseUrl}downloads/$id") })
            }
            // The download is a one-line text file holding the extra's title, not the extra's own
            // file.
            r.method == "GET" && p[0] == "downloads" ->
                Reply(200, "${items[catalogueId(id, "extra")]!!["title"].asString}\n".toByteArray(), "text/plain")
            p == listOf("analytics", "events") -> if (r.method == "POST") {
                // Each posted event is kept as parsed JSON for analyticsEvents() and the GET
                // route. Nothing else is checked or aggregated, so any valid JSON is accepted.
                analyticsEvents += JsonParser.parseString(r.body)
                Reply(204)
            } else {
                json(JsonArray().apply { analyticsEvents.forEach(::add) })
            }
            r.method == "GET" && p[0] == "images" -> image(p.last())
            // Every subtitle file is the same single cue from 1 s to 5 s, whose text is the file's
            // base name, not captions of the video. For example, subtitles/fr.vtt shows "fr".
            r.method == "GET" && p[0] == "subtitles" ->
                Reply(200, "WEBVTT\n\n00:00:01.000 --> 00:00:05.000\n${p.last().substringBefore('.')}\n".toByteArray(), "text/vtt")
            else -> throw HttpError(404, "no route ${r.method} ${p.joinToString("/")}")
        }
    }

    private fun video(r: Request, id: Long): Reply {
        val video = items[id]!!
        return when (r.path.getOrNull(2)) {
            null -> json(itemJson(id))
            "live" -> {
                val status = liveStatuses[id] ?: video["live_status"]?.asString ?: throw HttpError(404, "not a live video")
                json(JsonObject().apply {
                    addProperty("status", status)
                    add("scheduled_at", video["scheduled_at"])
                })
            }
            "files" -> {
                val free = video["is_free"]?.asBoolean == true
                if (!free && !entitled(signedIn(r), id)) throw HttpError(403, "subscription or purchase required")
                json(JsonObject().apply {
                    addProperty("stream_url", "${baseUrl}streams/$id.m3u8")
                    add("duration", video["duration"])
                    add("text_tracks", JsonArray().apply {
                        video.getAsJsonArray("text_tracks")?.forEach { track ->
                            add(track.deepCopy().asJsonObject.apply { addProperty("url", baseUrl + track.asJsonObject["url"].asString) })
                        }
                    })
                    video["ad_tag_url"]?.let { addProperty("ad_tag_url", baseUrl + it.asString) }
                })
            }
            "comments" -> json(page(comments.filter { it["video_id"].asLong == id }.map { commentJson(it, r.customerId) }, r))
            else -> throw HttpError(404, "no route")
        }
    }

    private fun deleteComment(r: Request, id: Long?): Reply {
        val comment = comment(id)
        if (comment["user_id"].asString != signedIn(r)) throw HttpError(403, "not the comment's owner")
        comment.addProperty("deleted", true)
        return Reply(204)
    }

    private fun comment(id: Long?) = comments.firstOrNull { it["id"].asLong == id } ?: throw HttpError(404, "no comment $id")

    private fun commentJson(comment: JsonObject, customerId: String?) = comment.deepCopy().apply {
        remove("video_id")
        addProperty("deleted", comment["deleted"]?.asBoolean == true)
        if (comment["deleted"]?.asBoolean == true) remove("content")
        addProperty("is_owner", comment["user_id"].asString == customerId)
        addProperty("user_blocked", blockedUsers[customerId].orEmpty().contains(comment["user_id"].asLong))
    }

    private fun createCustomer(r: Request): Reply {
        val body = body(r)
        val email = body["email"]?.asString.orEmpty().trim()
        val password = body["password"]?.asString.orEmpty()
        if (!Regex("[^@\\s]+@[^@\\s]+\\.[^@\\s]+").matches(email)) throw HttpError(400, "invalid email")
        if (password.length < 8) throw HttpError(400, "password too short")
        if (customers.values.any { it["email"].asString.equals(email, ignoreCase = true) }) throw HttpError(422, "email already registered")
        val id = ((customers.keys.maxOfOrNull { it.toLong() } ?: 0) + 1).toString()
        val customer = JsonObject().apply {
            addProperty("id", id)
            addProperty("email", email)
            add("name", body["name"])
            addProperty("password", password)
            add("marketing_opt_in", body["marketing_opt_in"])
        }
        customers[id] = customer
        val token = UUID.randomUUID().toString()
        tokens[token] = id
        return json(JsonObject().apply {
            addProperty("access_token", token)
            add("customer", customerJson(customer))
        }, 201)
    }

    private fun customerJson(customer: JsonObject) = JsonObject().apply {
        listOf("id", "email", "name").forEach { add(it, customer[it]) }
    }

    /** customers/{id}/...: only for the customer the token belongs to. */
    private fun customer(r: Request): Reply {
        val customerId = signedIn(r)
        if (r.path.getOrNull(1) != customerId) throw HttpError(403, "another customer")
        val itemId = r.path.getOrNull(3)?.toLongOrNull()
        return when (r.path.getOrNull(2)) {
            "subscription" -> json(JsonObject().apply {
                add("_embedded", JsonObject().apply {
                    add("products", JsonArray().apply {
                        if (customerId in subscribed) add(JsonObject().apply {
                            addProperty("id", SUBSCRIPTION_PRODUCT_ID)
                            addProperty("platform", "web")
                        })
                    })
                })
            })
            "purchases" -> json(JsonObject().apply {
                add("item_ids", JsonArray().apply { purchasedIds(customerId).forEach(::add) })
            })
            "my_list" -> {
                val list = myLists.getOrPut(customerId) { LinkedHashSet() }
                when {
                    itemId == null -> throw HttpError(404, "no route")
                    r.method == "GET" -> json(JsonObject().apply { addProperty("on_list", itemId in list) })
                    r.method == "PUT" -> Reply(204).also { list += catalogueId(itemId, null) }
                    else -> Reply(204).also { list -= itemId }
                }
            }
            "play_states" -> {
                val states = playStates.getOrPut(customerId) { LinkedHashMap() }
                val ids = r.query["video_ids"].orEmpty().split(',').mapNotNull { it.toLongOrNull() }
                json(JsonObject().apply { add("items", JsonArray().apply { ids.mapNotNull(states::get).forEach(::add) }) })
            }
            else -> throw HttpError(404, "no route")
        }
    }

    private fun signedIn(r: Request) = r.customerId ?: throw HttpError(401, "sign in required")

    private fun entitled(customerId: String, itemId: Long) = customerId in subscribed || itemId in purchasedIds(customerId)

    /** The purchased items with all they hold: collections, their videos and the videos' extras. */
    private fun purchasedIds(customerId: String): Set<Long> {
        val ids = LinkedHashSet<Long>()
        fun add(id: Long) {
            if (ids.add(id)) (childIds(id) + items[id]?.getAsJsonArray("extra_ids").orEmpty().map { it.asLong }).forEach(::add)
        }
        purchases[customerId].orEmpty().forEach(::add)
        return ids
    }

    private fun catalogueId(id: Long?, entity: String?): Long {
        val item = items[id] ?: throw HttpError(404, "no item $id")
        if (entity != null && item["entity"].asString != entity) throw HttpError(404, "$id is no $entity")
        return id!!
    }

    private fun childIds(id: Long) = items[id]?.getAsJsonArray("item_ids").orEmpty().map { it.asLong }

    private fun JsonArray?.orEmpty() = this ?: JsonArray()

    /** An item as the API lists it: counts, thumbnails and extras filled in, live status current. */
    private fun itemJson(id: Long, metadata: Boolean = true): JsonObject {
        val source = items[id]!!
        return source.deepCopy().apply {
            listOf("item_ids", "extra_ids", "text_tracks", "featured").forEach { remove(it) }
            if (!metadata) remove("metadata")
            source["item_ids"]?.let { addProperty("items_count", it.asJsonArray.size()) }
            liveStatuses[id]?.let { addProperty(if (has("status")) "status" else "live_status", it) }
            if (source["entity"].asString == "extra") {
                remove("video_id")
                return@apply
            }
            add("extras", JsonArray().apply { source.getAsJsonArray("extra_ids")?.forEach { add(itemJson(it.asLong)) } })
            add("thumbnail", JsonObject().apply {
                listOf("list", "square", "vertical").forEach { addProperty(it, "${baseUrl}images/$id-$it.png") }
                if (source["featured"]?.asBoolean == true) addProperty("full_takeover", "${baseUrl}images/$id-full_takeover.png")
            })
        }
    }

    private fun search(query: String): List<JsonObject> {
        val needle = query.trim().lowercase()
        if (needle.isEmpty()) return emptyList()
        return items.filterValues { it["entity"].asString != "extra" }.keys
            .filter { id ->
                val item = items[id]!!
                val names = item["metadata"]?.asJsonObject?.entrySet().orEmpty()
                    .flatMap { (_, value) -> if (value.isJsonArray) value.asJsonArray.map { it.asJsonObject["name"].asString } else emptyList() }
                (listOf("title", "short_description", "description").mapNotNull { item[it]?.asString } + names)
                    .any { it.lowercase().contains(needle) }
            }
            .map { itemJson(it) }
    }

    /** A page of list, by the page (from 1) and per_page (1..100, default 10) query parameters. */
    private fun page(list: List<JsonElement>, r: Request): JsonObject {
        val page = r.query["page"]?.toIntOrNull() ?: 1
        val perPage = r.query["per_page"]?.toIntOrNull() ?: 10
        if (page < 1 || perPage !in 1..100) throw HttpError(400, "invalid page")
        val from = ((page - 1).toLong() * perPage).coerceAtMost(list.size.toLong()).toInt()
        val to = minOf(list.size, from + perPage)
        return JsonObject().apply {
            add("items", JsonArray().apply { list.subList(from, to).forEach(::add) })
            add("pagination", JsonObject().apply {
                addProperty("page", page)
                addProperty("per_page", perPage)
                addProperty("total", list.size)
                addProperty("has_next_page", to < list.size)
            })
        }
    }

    private fun body(r: Request) = JsonParser.parseString(r.body.ifBlank { "{}" }).asJsonObject

    private fun json(element: JsonElement, status: Int = 200) = Reply(status, gson.toJson(element).toByteArray())

    /** images/{id}-{shape}.png: a solid PNG in the shape's proportions, its colour from the name. */
    private fun image(name: String): Reply {
        val (width, height) = when {
            "square" in name -> 16 to 16
            "vertical" in name -> 16 to 24
            else -> 32 to 18
        }
        // Every thumbnail is a flat colour from the name's hash, not artwork, so the same name
        // always gives the same image. The mask keeps each channel between 0x30 and 0x7f.
        return Reply(200, png(width, height, name.hashCode() and 0x7f7f7f or 0x303030), "image/png")
    }

    private fun png(width: Int, height: Int, rgb: Int): ByteArray {
        val pixels = ByteArrayOutputStream()
        DeflaterOutputStream(pixels).use { out ->
            repeat(height) {
                out.write(0)
                repeat(width) { out.write(byteArrayOf((rgb shr 16).toByte(), (rgb shr 8).toByte(), rgb.toByte())) }
            }
        }
        val png = ByteArrayOutputStream()
        png.write(byteArrayOf(0x89.toByte(), 'P'.code.toByte(), 'N'.code.toByte(), 'G'.code.toByte(), 13, 10, 26, 10))
        fun chunk(type: String, bytes: ByteArray) {
            val typed = type.toByteArray() + bytes
            png.write(ByteBuffer.allocate(4).putInt(bytes.size).array())
            png.write(typed)
            png.write(ByteBuffer.allocate(4).putInt(CRC32().apply { update(typed) }.value.toInt()).array())
        }
        chunk("IHDR", ByteBuffer.allocate(13).putInt(width).putInt(height).put(byteArrayOf(8, 2, 0, 0, 0)).array())
        chunk("IDAT", pixels.toByteArray())
        chunk("IEND", ByteArray(0))
        return png.toByteArray()
    }

    companion object {
        /** The site's subscription product (the app's branded_product_id). */
        const val SUBSCRIPTION_PRODUCT_ID = 100L
    }
}
