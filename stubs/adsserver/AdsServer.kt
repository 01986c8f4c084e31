// Stand-in for the ads server behind https://api.kiosk-ads.example/ and https://www.kiosk-ads.example/
// (ApiService and SecondApiService): an HTTP server on 127.0.0.1 answering every endpoint the app calls from
// data.json beside this file, serving the ad media and the APK from media/, checking passwords and Bearer
// tokens (issued at login, with an expiry) and recording views, clicks, likes, dislikes, heartbeats and uploads.
// In a test: val server = AdsServer(); System.setProperty("ads.server.url", server.start()); ...; server.stop()
// As a process: AdsServerKt [port] [data dir]  (prints its base URL).
package stubs.adsserver

import com.google.gson.Gson
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.security.SecureRandom
import java.text.SimpleDateFormat
import java.time.Instant
import java.util.Locale
import java.util.UUID
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.Executors
import kotlin.math.asin
import kotlin.math.cos
import kotlin.math.pow
import kotlin.math.sin
import kotlin.math.sqrt

class AdsServer(private val dir: File = File("stubs/adsserver")) {
    /** faceStatus: "none" (no upload), "pending" (uploaded, not approved) or "approved". */
    data class Driver(
        val email: String = "", val password: String = "", val userId: Int = 0, val name: String = "",
        val tabletId: Int = 0, val closeCode: String = "", var faceStatus: String = "none", val publisherId: Int = 0
    )
    data class City(val id: Int = 0, val name: String = "", val nameLT: String = "", val countryId: Int = 0, val lat: Double = 0.0, val lng: Double = 0.0)
    /** Media are paths under the data dir (e.g. "media/video/101.mp4") or whole URLs; slots: tablet id -> assigned video slots. */
    data class Ad(
        val id: Int = 0, val name: String = "", val cityId: Int = 0, val lat: Double = 0.0, val lng: Double = 0.0,
        val bigWindow: Boolean = false, val video: String? = null, val photo: String? = null, val qr: String? = null,
        val videoSeconds: Int = 15, val valid: Boolean = true, val slots: Map<String, Int> = emptyMap()
    )
    data class Version(val appName: String = "", var version: String = "", val apk: String = "", val uploadDate: String = "")
    data class Data(
        val drivers: List<Driver> = emptyList(), val cities: List<City> = emptyList(), var ads: List<Ad> = emptyList(),
        val version: Version = Version(), val tokenHours: Int = 24, val radiusKm: Double = 30.0
    )
    /** type: "view", "click", "like" or "dislike"; body: the JSON the app sent. */
    data class Event(val type: String, val adId: Int, val email: String, val body: JsonObject, val atMs: Long)
    data class Heartbeat(val email: String, val atMs: Long)
    /** fields: userID, username; files: part name (front, right, left, license) -> bytes. */
    data class Upload(val fields: Map<String, String>, val files: Map<String, ByteArray>)

    private class Token(val email: String, var expiresAt: Long)
    private class Reply(val code: Int, val bytes: ByteArray, val type: String = "application/json; charset=utf-8")

    private val gson = Gson()
    val data: Data = gson.fromJson(File(dir, "data.json").readText(), Data::class.java)
    val events = CopyOnWriteArrayList<Event>()
    val heartbeats = CopyOnWriteArrayList<Heartbeat>()
    val uploads = CopyOnWriteArrayList<Upload>()
    private val tokens = HashMap<String, Token>()
    private val sessions = HashMap<String, String>() // guid -> e-mail of a logged-in driver
    private val removedMedia = HashSet<String>()
    private val statusUpdated = HashMap<String, Long>()
    private var server: HttpServer? = null
    var baseUrl = ""
        private set

    /** Starts on 127.0.0.1 (port 0: a free one) and returns the base URL, e.g. "http://127.0.0.1:40123/". */
    fun start(port: Int = 0): String {
        val s = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0)
        s.createContext("/") { ex -> handle(ex) }
        s.executor = Executors.newFixedThreadPool(4) { r -> Thread(r, "ads-server").apply { isDaemon = true } }
        s.start()
        server = s
        baseUrl = "http://127.0.0.1:${s.address.port}/"
        return baseUrl
    }

    fun stop() = server?.stop(0)

    fun events(type: String, adId: Int? = null) = events.filter { it.type == type && (adId == null || it.adId == adId) }

    @Synchronized fun setFaceStatus(email: String, status: String) { driver(email)!!.faceStatus = status }
    @Synchronized fun setLatestVersion(version: String) { data.version.version = version }
    @Synchronized fun replaceAds(ads: List<Ad>) { data.ads = ads }
    /** The media of this city's ads answer 404 from now on. */
    @Synchronized fun removeCityMedia(cityName: String) {
        val city = city(cityName)!!
        data.ads.filter { it.cityId == city.id }.forEach { removedMedia += listOfNotNull(it.video, it.photo, it.qr) }
    }
    /** Moves the expiry of the driver's issued tokens (a time in the past makes them invalid). */
    @Synchronized fun setTokenExpiry(email: String, expiresAtMs: Long) {
        tokens.values.filter { it.email.equals(email, true) }.forEach { it.expiresAt = expiresAtMs }
    }

    private fun handle(ex: HttpExchange) {
        val reply = try {
            synchronized(this) { route(ex) }
        } catch (e: Exception) {
            json(500, mapOf("ok" to false, "message" to (e.message ?: e.toString())))
        }
        ex.responseHeaders.set("Content-Type", reply.type)
        if (ex.requestMethod == "HEAD") {
            ex.responseHeaders.set("Content-Length", reply.bytes.size.toString())
            ex.sendResponseHeaders(reply.code, -1)
        } else {
            ex.sendResponseHeaders(reply.code, if (reply.bytes.isEmpty()) -1 else reply.bytes.size.toLong())
            ex.responseBody.write(reply.bytes)
        }
        ex.close()
    }

    private fun route(ex: HttpExchange): Reply {
        val path = ex.requestURI.path
        if (path.startsWith("/media/")) return media(path.removePrefix("/"))
        val q = ex.requestURI.rawQuery.orEmpty().split('&').filter { '=' in it }
            .associate { URLDecoder.decode(it.substringBefore('='), "UTF-8") to URLDecoder.decode(it.substringAfter('='), "UTF-8") }
        val post = ex.requestMethod == "POST"
        val body = if (post && ex.requestHeaders.getFirst("Content-Type")?.startsWith("multipart/") != true) {
            JsonParser.parseString(ex.requestBody.readBytes().toString(Charsets.UTF_8).ifBlank { "{}" }).asJsonObject
        } else JsonObject()
        val user = bearer(ex)
        fun authed(block: (Driver) -> Reply) = if (user == null) {
            json(401, mapOf("metas" to mapOf("result" to "unauthorized", "message" to "Missing, invalid or expired token"), "errors" to mapOf<String, Any>()))
        } else block(user)
        val name = path.removePrefix("/api/")
        val posts = setOf("Advertise/oodi_pix_2026_73_AddView", "Advertise/oodi_pix_2026_73_AddClick", "Advertise/oodi_pix_2026_73_LikeAdvertise",
            "Advertise/oodi_pix_2026_73_DislikeAdvertise", "presence/oodi_pix_2026_73_tablet-heartbeat", "faces/oodi_pix_2026_73_upload")
        if ((name in posts) != post) return json(405, mapOf("ok" to false, "message" to "Method not allowed"))
        return when (name) {
            "Login/oodi_pix_2026_73_Login" -> login(q["UserName"].orEmpty(), q["Password"].orEmpty())
            "Login/oodi_pix_2026_73_CloseUser" -> driverById(q["UserId"])?.let { d ->
                sessions.values.removeAll { it == d.email }
                json(200, wrap(emptyList<Any>(), "success", "User closed"))
            } ?: json(404, wrap(emptyList<Any>(), "error", "Unknown user"))
            "Login/oodi_pix_2026_73_Read" -> sessions[q["Guid"]]?.let { e -> json(200, wrap(driver(e)!!.userId, "success", "OK")) }
                ?: json(404, wrap(0, "error", "Session not found"))
            "Login/oodi_pix_2026_73_IsLoggedIn" -> json(200, mapOf("LoggedIn" to (q["Guid"]?.let { it in sessions } == true)))
            "Login/oodi_pix_2026_73_CheckOpenClose" ->
                json(200, wrap(driverById(q["UserId"])?.email.let { it != null && sessions[q["Guid"]] == it }, "success", "OK"))
            "token/oodi_pix_2026_73_checkTokenValidation" -> tokens[q["token"]].let { t ->
                val left = (t?.expiresAt ?: 0L) - System.currentTimeMillis()
                json(200, mapOf("isValid" to (left > 0), "expiresAt" to (t?.let { localTime(it.expiresAt) } ?: ""),
                    "timeRemaining" to if (left > 0) "%02d:%02d:%02d".format(left / 3_600_000, left / 60_000 % 60, left / 1000 % 60) else "00:00:00"))
            }
            "City/oodi_pix_2026_73_GetAllCities" ->
                json(200, wrap(data.cities.map { mapOf("Id" to it.id, "Name" to it.name, "NameLT" to it.nameLT, "CountryId" to it.countryId) }, "success", "OK"))
            "Advertise/oodi_pix_2026_73_GetSlotsPerTablet" -> authed { slots() }
            "Publisher/oodi_pix_2026_73_GetPublisherCloseCode" -> authed {
                val d = driver(q["email"].orEmpty()) ?: return@authed json(404, wrap(null, "error", "Unknown publisher"))
                json(200, wrap(mapOf("PublisherId" to d.publisherId, "PublisherEmail" to d.email, "CloseCodeId" to d.userId, "CloseCodeText" to d.closeCode), "success", "OK"))
            }
            "Advertise/oodi_pix_2026_73_IsThereAdvertises" -> authed {
                val n = adsNear(q["Latitude"], q["Longitude"]).size
                json(200, mapOf("HasAdvertises" to (n > 0), "TotalAdsInLocation" to n, "Reason" to if (n > 0) null else "no_ads_in_radius",
                    "Message" to if (n > 0) "$n ads in this location" else "No ads in this location"))
            }
            "Advertise/oodi_pix_2026_73_GetAdvertises" -> authed { ads(adsNear(q["Latitude"], q["Longitude"])) }
            "Advertise/oodi_pix_2026_73_GetAdvertisesOld" -> authed {
                val c = city(q["City"].orEmpty()) ?: return@authed json(404, wrap(emptyList<Any>(), "error", "Unknown city"))
                ads(data.ads.filter { it.cityId == c.id })
            }
            "Advertise/oodi_pix_2026_73_CityCheck" -> authed {
                val c = data.cities.filter { km(q["lat"], q["lng"], it.lat, it.lng) <= data.radiusKm }.minByOrNull { km(q["lat"], q["lng"], it.lat, it.lng) }
                json(200, mapOf("CityExists" to (c != null), "CityId" to c?.id, "Message" to (c?.name ?: "No city here")))
            }
            "Advertise/oodi_pix_2026_73_AddView" -> authed { d -> record("view", d, body) { n -> mapOf("ok" to true, "views" to n) } }
            "Advertise/oodi_pix_2026_73_AddClick" -> authed { d ->
                record("click", d, body) { n -> mapOf("ok" to true, "advertiseId" to int(body, "AdvertiseId"), "adClicks" to n, "clientName" to d.name, "clientEmail" to d.email) }
            }
            "Advertise/oodi_pix_2026_73_LikeAdvertise" -> authed { d -> record("like", d, body) { n -> mapOf("ok" to true, "likes" to n) } }
            "Advertise/oodi_pix_2026_73_DislikeAdvertise" -> authed { d -> record("dislike", d, body) { n -> mapOf("ok" to true, "dislikes" to n) } }
            "faces/oodi_pix_2026_73_status" -> authed {
                val d = driverById(q["userID"])?.takeIf { it.email.equals(q["userName"], true) }
                    ?: return@authed json(404, mapOf("ok" to false, "hasUpload" to false, "approved" to false))
                json(200, mapOf("ok" to true, "hasUpload" to (d.faceStatus != "none"), "approved" to (d.faceStatus == "approved"),
                    "updatedUtc" to statusUpdated[d.email]?.let { Instant.ofEpochMilli(it).toString() }))
            }
            "ixveria/latestVersion" -> data.version.let { v ->
                json(200, mapOf("Success" to true, "Message" to "OK", "Data" to mapOf("AppName" to v.appName, "Version" to v.version,
                    "FileSize" to File(dir, v.apk).length(), "UploadDate" to v.uploadDate, "OriginalFileName" to "${v.appName}-${v.version}.apk",
                    "FilePath" to "${baseUrl}api/ixveria/DownloadLatestIxveria")))
            }
            "ixveria/DownloadLatestIxveria" -> Reply(200, File(dir, data.version.apk).readBytes(), "application/vnd.android.package-archive")
            "presence/oodi_pix_2026_73_tablet-heartbeat" -> authed { d -> heartbeat(body.get("email")?.asString ?: d.email) }
            "faces/oodi_pix_2026_73_upload" -> authed { d -> upload(d, ex) }
            else -> json(404, mapOf("ok" to false, "message" to "No such endpoint: $path"))
        }
    }

    private fun login(email: String, password: String): Reply {
        val d = driver(email)
        if (d == null || d.password != password) {
            return json(401, mapOf("metas" to mapOf("result" to false, "message" to "Wrong e-mail or password"), "errors" to mapOf("login" to "invalid_credentials")))
        }
        val token = ByteArray(24).also { SecureRandom().nextBytes(it) }.joinToString("") { "%02x".format(it) }
        val expires = System.currentTimeMillis() + data.tokenHours * 3_600_000L
        tokens[token] = Token(d.email, expires)
        val guid = UUID.randomUUID().toString()
        sessions[guid] = d.email
        val tablet = mapOf("TabletId" to d.tabletId, "TabletModel" to "Kiosk Tablet 10", "TabletType" to "10 inch",
            "LastSeen" to heartbeats.lastOrNull { it.email == d.email }?.let { Instant.ofEpochMilli(it.atMs).toString() }, "Active" to true)
        val model = mapOf("ID" to d.userId, "UserName" to d.email, "CreationDate" to "2024-01-01T00:00:00", "UserId" to d.userId, "RoleId" to 2,
            "Guid" to guid, "IFLogin" to true, "Active" to true, "CloseCode" to d.closeCode, "Token" to token,
            "TokenExpireDate" to localTime(expires), "TabletInfo" to tablet)
        return json(200, mapOf("model" to model, "CountLarge" to emptyList<Any>(), "CountSmall" to emptyList<Any>(),
            "metas" to mapOf("result" to true, "message" to "Welcome ${d.name}"), "errors" to null))
    }

    private fun slots(): Reply {
        val now = System.currentTimeMillis()
        val online = data.drivers.mapNotNull { d ->
            heartbeats.lastOrNull { it.email == d.email && now - it.atMs < 120_000 }
                ?.let { mapOf("TabletId" to d.tabletId, "ClientEmail" to d.email, "LastSeen" to Instant.ofEpochMilli(it.atMs).toString()) }
        }
        val distribution = data.ads.filter { it.slots.isNotEmpty() }.map { ad ->
            mapOf("AdvId" to ad.id, "AdvName" to ad.name, "TotalRemainingSlots" to ad.slots.values.sum(),
                "Distribute" to ad.slots.map { (tablet, n) -> mapOf("TabletId" to tablet.toInt(), "AssignedSlots" to n) })
        }
        return json(200, mapOf("onlineTablets" to online, "distribution" to distribution,
            "metas" to mapOf("result" to "success", "totalOnlineTablets" to online.size), "errors" to mapOf<String, Any>()))
    }

    private fun ads(list: List<Ad>): Reply = json(200, mapOf(
        "model" to list.map { ad ->
            fun url(p: String?) = p?.let { if ("://" in it) it else baseUrl + it }
            mapOf("Id" to ad.id, "Name" to ad.name, "Photo" to url(ad.photo), "Photo2" to null, "QrImage" to url(ad.qr), "Video" to url(ad.video),
                "ForBigWindow" to ad.bigWindow, "CreationDate" to "2024-01-01T00:00:00", "StartDate" to "2024-01-01T00:00:00", "WeeksCount" to 4,
                "TabletCount" to ad.slots.size, "TotalCost" to 0.0, "WindowCost" to null, "AdvertiseStatusId" to 2, "CustomerId" to 1,
                "CityId" to ad.cityId, "IsValidAdvertise" to ad.valid, "Langtuide" to ad.lng.toString(), "Latitude" to ad.lat.toString(),
                "AdvType" to if (ad.video != null) 1 else 2, "VideoDurationSec" to ad.video?.let { ad.videoSeconds }, "SlotCount" to ad.slots.values.sum(),
                "ImageImpressionsRequired" to 100, "VideoImpressionsRequired" to 100, "ImageCost" to 0.0, "VideoCost" to 0.0,
                "AdClicks" to events("click", ad.id).size)
        },
        "CountLarge" to list.count { it.bigWindow }.toString(), "CountSmall" to list.count { !it.bigWindow }.toString(),
        "metas" to mapOf("result" to "success", "message" to "${list.size} ads"), "errors" to mapOf<String, Any>()))

    private fun record(type: String, d: Driver, body: JsonObject, answer: (Int) -> Any): Reply {
        val id = int(body, "AdvertiseId") ?: return json(400, mapOf("ok" to false, "message" to "AdvertiseId missing"))
        if (data.ads.none { it.id == id }) return json(404, mapOf("ok" to false, "message" to "Unknown ad $id"))
        events += Event(type, id, d.email, body, System.currentTimeMillis())
        return json(200, answer(events(type, id).size))
    }

    private fun heartbeat(email: String): Reply {
        val now = System.currentTimeMillis()
        val mine = heartbeats.filter { it.email == email }
        heartbeats += Heartbeat(email, now)
        fun t(ms: Long?) = ms?.let { Instant.ofEpochMilli(it).toString() } ?: ""
        val first = mine.firstOrNull()?.atMs ?: now
        return json(200, mapOf("ok" to true, "email" to email, "serverUtc" to t(now),
            "lastSeenUtc_before" to t(mine.lastOrNull()?.atMs), "lastCountedUtc_before" to t(mine.lastOrNull()?.atMs),
            "lastSeenUtc_after" to t(now), "lastCountedUtc_after" to t(now),
            "latestPeriod" to mapOf("Id" to 1, "PeriodStartUtc" to t(first), "PeriodEndUtc" to t(now), "TotalSeconds" to (now - first) / 1000, "IsClosed" to false)))
    }

    /** multipart/form-data: text fields userID and username, file parts front, right, left and license. */
    private fun upload(d: Driver, ex: HttpExchange): Reply {
        val boundary = ex.requestHeaders.getFirst("Content-Type").orEmpty().substringAfter("boundary=", "").trim('"')
        if (boundary.isEmpty()) return json(400, mapOf("ok" to false, "message" to "multipart body expected"))
        val fields = HashMap<String, String>()
        val files = HashMap<String, ByteArray>()
        for (part in ex.requestBody.readBytes().toString(Charsets.ISO_8859_1).split("--$boundary").drop(1)) {
            if (part.startsWith("--")) break
            val headers = part.substringBefore("\r\n\r\n")
            val content = part.substringAfter("\r\n\r\n").removeSuffix("\r\n")
            val name = Regex("name=\"([^\"]*)\"").find(headers)?.groupValues?.get(1) ?: continue
            if ("filename=" in headers) files[name] = content.toByteArray(Charsets.ISO_8859_1) else fields[name] = String(content.toByteArray(Charsets.ISO_8859_1))
        }
        val missing = listOf("front", "right", "left", "license").filter { files[it]?.isNotEmpty() != true }
        if (fields["userID"] != d.userId.toString() || !fields["username"].equals(d.email, true) || missing.isNotEmpty()) {
            return json(400, mapOf("ok" to false, "message" to "Bad upload: user ${fields["userID"]}/${fields["username"]}, missing $missing"))
        }
        uploads += Upload(fields, files)
        d.faceStatus = "pending"
        statusUpdated[d.email] = System.currentTimeMillis()
        val dirName = "uploads/${d.userId}"
        return json(200, mapOf("ok" to true, "userID" to d.userId, "username" to d.email, "frontpath" to "$dirName/front.jpg",
            "rightpath" to "$dirName/right.jpg", "leftpath" to "$dirName/left.jpg", "licensepath" to "$dirName/license.jpg"))
    }

    private fun media(path: String): Reply {
        val root = File(dir, "media").canonicalFile
        val f = File(dir, path).canonicalFile
        if (path in removedMedia || !f.path.startsWith(root.path + File.separator) || !f.isFile) return json(404, mapOf("ok" to false, "message" to "Not found"))
        val type = when (f.extension.lowercase()) { "png" -> "image/png"; "jpg", "jpeg" -> "image/jpeg"; "mp4" -> "video/mp4"; else -> "application/octet-stream" }
        return Reply(200, f.readBytes(), type)
    }

    private fun bearer(ex: HttpExchange): Driver? {
        val t = tokens[ex.requestHeaders.getFirst("Authorization")?.removePrefix("Bearer ")?.trim()] ?: return null
        return if (t.expiresAt > System.currentTimeMillis()) driver(t.email) else null
    }

    private fun driver(email: String) = data.drivers.firstOrNull { it.email.equals(email.trim(), true) }
    private fun driverById(id: String?) = data.drivers.firstOrNull { it.userId.toString() == id }
    private fun city(name: String) = data.cities.firstOrNull { it.name.equals(name.trim(), true) || it.nameLT == name.trim() || it.id.toString() == name }
    private fun adsNear(lat: String?, lng: String?) = data.ads.filter { km(lat, lng, it.lat, it.lng) <= data.radiusKm }
    private fun int(body: JsonObject, key: String) = body.entrySet().firstOrNull { it.key.equals(key, true) }?.value?.takeIf { it.isJsonPrimitive }?.asInt

    private fun km(lat: String?, lng: String?, lat2: Double, lng2: Double): Double {
        val a = Math.toRadians(lat?.toDoubleOrNull() ?: return Double.MAX_VALUE)
        val b = Math.toRadians(lat2)
        val dl = Math.toRadians(lng2 - (lng?.toDoubleOrNull() ?: return Double.MAX_VALUE))
        return 2 * 6371.0 * asin(sqrt(sin((b - a) / 2).pow(2) + cos(a) * cos(b) * sin(dl / 2).pow(2)))
    }

    /** The format AuthInterceptor parses (device-local time). */
    private fun localTime(ms: Long) = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(ms)
    private fun wrap(model: Any?, result: String, message: String) = mapOf("model" to model, "CountLarge" to emptyList<Any>(),
        "CountSmall" to emptyList<Any>(), "metas" to mapOf("result" to result, "message" to message), "errors" to mapOf<String, Any>())
    private fun json(code: Int, obj: Any?) = Reply(code, gson.toJson(obj).toByteArray())
}

fun main(args: Array<String>) {
    val server = AdsServer(File(args.getOrNull(1) ?: "stubs/adsserver"))
    println(server.start(args.getOrNull(0)?.toInt() ?: 0))
    System.out.flush()
    Thread.currentThread().join()
}
