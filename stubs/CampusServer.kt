/*
 * Stand-in for the campus server, which can't be had here. It serves the app's API over HTTPS on
 * localhost with a certificate made when it starts, and keeps its state in memory, loaded from
 * stubs/campus.json: accounts with passwords and roles, sections, rooms with their Wi-Fi BSSIDs,
 * map edges, checkpoints and drills. It checks passwords, issues and validates tokens, places a
 * device from the BSSIDs it sends, routes over the map, and records arrivals, photos, reports and
 * checkpoint actions. Matching a face to the enrolled photo is a renderer-like job that no served
 * package does: any photo that decodes as a JPEG is accepted as a match.
 */
package com.garrinia.stub

import com.google.gson.Gson
import com.google.gson.JsonArray
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpsConfigurator
import com.sun.net.httpserver.HttpsServer
import java.io.File
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.security.KeyStore
import java.time.Instant
import java.util.Base64
import java.util.UUID
import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SSLContext
import okhttp3.tls.HeldCertificate

class CampusServer(dataFile: File = File("stubs/campus.json")) {
    private class Failure(val code: Int, message: String) : Exception(message)
    private class Mark(val pointId: String, val at: String, val by: String? = null)

    private val gson = Gson()
    private val data = JsonParser.parseString(dataFile.readText()).asJsonObject
    private val accounts = data["accounts"].asJsonArray.map { it.asJsonObject }.associateBy { it["id"].asString }
    private val passwords = accounts.mapValues { it.value["password"].asString }.toMutableMap()
    private val rooms = data["rooms"].asJsonArray.map { it.asJsonObject }
    private val edges = data["edges"].asJsonArray.map { it.asJsonObject }
    private val checkpoints = data["checkpoints"].asJsonArray.map { it.asJsonObject }
    private val tokens = mutableMapOf<String, String>()
    private val photos = mutableMapOf<String, ByteArray>()
    /** The room or checkpoint id each account was last placed at. */
    private val places = mutableMapOf<String, String>()
    private val arrivals = mutableMapOf<String, Mark>()
    private val requests = mutableMapOf<String, String>()
    private val reports = mutableMapOf<String, Mark>()
    private val verified = mutableMapOf<String, Mark>()
    private val safe = mutableMapOf<String, String>()
    private val classLists = mutableMapOf<String, List<String>>()
    /** The campus settings that the app reads; a test may change them in-process. */
    val campus: JsonObject = data["campus"].asJsonObject
    /** Every assistance alert received, as sent, with the sender's id under "from". */
    val alerts = mutableListOf<JsonObject>()
    /** The drill that is under way, by id; none when the server starts. */
    @Volatile var activeDrillId: Int? = null
    private lateinit var server: HttpsServer

    /** Starts on a free port of this machine and makes this JVM trust its certificate. */
    fun start(): String {
        val certificate = HeldCertificate.Builder().addSubjectAlternativeName("localhost").build()
        val password = "stand-in".toCharArray()
        val keys = KeyStore.getInstance("PKCS12").apply {
            load(null, null)
            setKeyEntry("server", certificate.keyPair().private, password, arrayOf(certificate.certificate()))
        }
        val trust = File.createTempFile("campus-trust", ".p12").apply { deleteOnExit() }
        KeyStore.getInstance("PKCS12").apply {
            load(null, null)
            setCertificateEntry("campus", certificate.certificate())
            trust.outputStream().use { store(it, password) }
        }
        System.setProperty("javax.net.ssl.trustStore", trust.path)
        System.setProperty("javax.net.ssl.trustStorePassword", String(password))
        System.setProperty("javax.net.ssl.trustStoreType", "PKCS12")
        val managers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm()).apply { init(keys, password) }
        server = HttpsServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0)
        server.httpsConfigurator = HttpsConfigurator(SSLContext.getInstance("TLS").apply { init(managers.keyManagers, null, null) })
        server.createContext("/") { exchange -> synchronized(this) { handle(exchange) } }
        server.start()
        return "https://localhost:${server.address.port}/"
    }

    fun stop() = server.stop(0)

    private fun handle(exchange: HttpExchange) {
        val (code, reply) = try {
            200 to route(exchange)
        } catch (failure: Failure) {
            failure.code to mapOf("status" to "error", "message" to failure.message)
        } catch (error: RuntimeException) {
            400 to mapOf("status" to "error", "message" to "The request could not be read.")
        }
        val bytes = gson.toJson(reply).toByteArray()
        exchange.responseHeaders.add("Content-Type", "application/json")
        exchange.sendResponseHeaders(code, bytes.size.toLong())
        exchange.responseBody.use { it.write(bytes) }
    }

    private fun route(exchange: HttpExchange): Any {
        val path = exchange.requestURI.path.removePrefix("/")
        val query = exchange.requestURI.rawQuery.orEmpty().split('&').filter { '=' in it }
            .associate { it.substringBefore('=') to URLDecoder.decode(it.substringAfter('='), "UTF-8") }
        val body = exchange.requestBody.readBytes().decodeToString().takeIf { it.isNotBlank() }
            ?.let { JsonParser.parseString(it).asJsonObject } ?: JsonObject()
        val route = "${exchange.requestMethod} $path"
        when (route) {
            "GET api/campus/auth" -> return campus
            "POST api/auth/login" -> return login(body)
        }
        val user = exchange.requestHeaders.getFirst("Authorization")?.removePrefix("Bearer ")
            ?.let(tokens::get)?.let(accounts::get) ?: throw Failure(401, "Your session has ended. Sign in again.")
        val id = user["id"].asString
        return when (route) {
            "GET api/auth/validate" -> success("session" to mapOf("isValid" to true))
            "POST api/auth/password" -> changePassword(exchange, id, body)
            "GET api/student/photo" -> success("hasPhoto" to (id in photos), "photoBase64" to photos[id]?.let(Base64.getEncoder()::encodeToString))
            "POST api/student/photo" -> {
                if (body["consent"]?.asBoolean == false) throw Failure(400, "Consent is needed to keep a check-in photo.")
                photos[id] = jpeg(body["photoBase64"].asString)
                success("message" to "Check-in photo saved.")
            }
            "DELETE api/student/photo" -> success("message" to "Check-in photo removed.").also { photos.remove(id) }
            "GET api/drills/active" -> success("activeDrill" to activeDrill())
            "POST api/location/indoor" -> locate(id, body)
            "POST api/attendance/arrival" -> arrival(user)
            "POST api/attendance/companion" -> {
                val peer = student(body["studentId"].asString)
                success("action" to "verified", "student" to person(peer), "message" to "Campus ID verified.", "errors" to emptyList<String>())
            }
            "POST api/attendance/face" -> faceCheckIn(user, body)
            "POST api/attendance/peer" -> {
                val peer = student(body["peerId"].asString)
                jpeg(body["photo"].asString)
                if (peer["id"].asString !in photos) throw Failure(400, "${peer["name"].asString} has no enrolled photo.")
                arrivals[peer["id"].asString] = Mark(places[id] ?: "", Instant.now().toString(), id)
                checkedIn(peer["id"].asString, "Companion ${peer["name"].asString} checked in.")
            }
            "POST api/distress" -> {
                alerts += body.deepCopy().apply { addProperty("from", id) }
                val place = body["location"]?.asString?.takeIf { it.isNotBlank() }
                    ?: (joinedPlace(body) ?: placeOf(scans(body)))?.get("name")?.asString ?: "an unknown place"
                success("message" to "Help is on the way to $place. Stay where you are if it is safe.")
            }
            "GET api/map/nodes" -> success("nodes" to rooms.map(::node))
            "GET api/map/edges" -> success("edges" to edges)
            "GET api/map/route" -> success("route" to (routeFrom(query["from"].orEmpty()) ?: throw Failure(404, "No route from this place.")))
            "GET api/map/plan" -> plan(query["building"].orEmpty(), query["floor"]?.toIntOrNull())
            "GET api/peers" -> peers(user)
            "POST api/peers/report" -> report(user, body)
            "GET api/checkpoint" -> checkpoint(staff(user), query["point"].orEmpty(), query["student"].orEmpty())
            "POST api/checkpoint/class-list" -> {
                val ids = body["studentIds"].asJsonArray.map { it.asString }
                ids.forEach(::student)
                classLists[staff(user)["id"].asString] = ids
                mapOf("studentIds" to ids)
            }
            "POST api/checkpoint/verify", "POST api/checkpoint/safe" -> checkpointAction(staff(user), path.substringAfterLast('/'), body)
            else -> throw Failure(404, "Not found.")
        }
    }

    private fun success(vararg fields: Pair<String, Any?>) = mapOf("status" to "success", *fields)

    private fun login(body: JsonObject): Any {
        val email = body["email"]?.asString.orEmpty().trim()
        val account = accounts.values.firstOrNull { it["email"].asString.equals(email, ignoreCase = true) }
        if (account == null || passwords[account["id"].asString] != body["password"]?.asString) {
            throw Failure(401, "Incorrect email or password.")
        }
        return success(
            "action" to "login",
            "user" to mapOf("id" to account["id"], "name" to account["name"], "email" to account["email"], "role" to account["role"]),
            "session" to mapOf("token" to issue(account["id"].asString), "expiresIn" to "8h", "isValid" to true),
            "campusId" to data["campusId"],
        )
    }

    private fun issue(id: String) = UUID.randomUUID().toString().also { tokens[it] = id }

    private fun changePassword(exchange: HttpExchange, id: String, body: JsonObject): Any {
        if (passwords[id] != body["currentPassword"]?.asString) throw Failure(403, "Your current password is incorrect.")
        val next = body["newPassword"].asString
        if (next.trim().length < 12 || next.length > 128) throw Failure(400, "Use 12 to 128 characters.")
        passwords[id] = next
        tokens.remove(exchange.requestHeaders.getFirst("Authorization").removePrefix("Bearer "))
        return success("message" to "Password changed.", "session" to mapOf("token" to issue(id), "isValid" to true))
    }

    private fun jpeg(base64: String): ByteArray {
        val bytes = runCatching { Base64.getDecoder().decode(base64.substringAfter(',')) }.getOrNull()
        if (bytes == null || bytes.size < 4 || bytes[0] != 0xFF.toByte() || bytes[1] != 0xD8.toByte()) {
            throw Failure(400, "The photo is not a JPEG image.")
        }
        return bytes
    }

    private fun activeDrill() = data["drills"].asJsonArray.map { it.asJsonObject }.firstOrNull { it["id"].asInt == activeDrillId }

    /** Refuses an action whose drill is not the one under way. */
    private fun requireDrill(body: JsonObject) {
        if (activeDrill()?.get("id")?.asLong != body["drillId"].asLong) throw Failure(409, "This drill is no longer active.")
    }

    private fun points() = checkpoints.map { mapOf("id" to it["id"], "name" to it["name"]) }

    private fun student(id: String) = accounts[id]?.takeIf { it["role"].asString == "Student" } ?: throw Failure(404, "No student with this campus ID.")
    private fun staff(user: JsonObject) = user.takeIf { it["role"].asString != "Student" } ?: throw Failure(403, "Only staff can use checkpoints.")
    private fun person(account: JsonObject) = mapOf("id" to account["id"], "name" to account["name"])
    private fun sections(account: JsonObject) = account["sections"].asJsonArray.map { it.asString }
    private fun point(id: String) = checkpoints.firstOrNull { it["id"].asString == id } ?: throw Failure(404, "Unknown point.")
    private fun placeName(id: String) = (checkpoints + rooms).firstOrNull { it["id"].asString == id }?.get("name")?.asString

    private fun scans(body: JsonObject): List<Pair<String, Int>> =
        body["scans"]?.takeIf { it.isJsonArray }?.asJsonArray.orEmpty().map { it.asJsonObject }
            .map { it["macAddress"].asString.lowercase() to it["rssi"].asInt }

    /** The room or checkpoint whose access point is heard strongest. */
    private fun placeOf(scans: List<Pair<String, Int>>): JsonObject? = scans.sortedByDescending { it.second }
        .firstNotNullOfOrNull { (bssid, _) -> (checkpoints + rooms).firstOrNull { place -> place["bssids"].asJsonArray.any { it.asString == bssid } } }

    /** The room or checkpoint of the joined network. */
    private fun joinedPlace(body: JsonObject) = body["connectedWifi"]?.takeIf { it.isJsonObject }?.asJsonObject
        ?.let { placeOf(listOf(it["macAddress"].asString.lowercase() to it["rssi"].asInt)) }

    private fun locate(id: String, body: JsonObject): Any {
        val byConnection = joinedPlace(body)
        val place = byConnection ?: placeOf(scans(body)) ?: return success("message" to "No campus access point was recognised.")
        val placeId = place["id"].asString
        places[id] = placeId
        if (place.has("staff")) {
            return success("checkpointArrival" to mapOf(
                "id" to placeId, "name" to place["name"], "connected" to (byConnection != null),
                "confirmed" to (placeId in listOf(arrivals[id]?.pointId, verified[id]?.pointId)), "requested" to (requests[id] == placeId),
            ))
        }
        val method = if (byConnection != null) "wifi-connected-floor" else "wifi-scan"
        val route = routeFrom(placeId)
        return success(
            "location" to node(place) + mapOf("roomId" to placeId, "method" to method, "connected" to (byConnection != null)),
            "route" to route,
            "message" to if (route == null) "No route from this place." else null,
        )
    }

    private fun arrival(user: JsonObject): Any {
        val id = user["id"].asString
        val placeId = places[id] ?: throw Failure(409, "Your place is not known yet. Keep Wi-Fi on.")
        val place = checkpoints.firstOrNull { it["id"].asString == placeId }
        val name = placeName(placeId)
        return when {
            place?.get("staff")?.asBoolean == true -> {
                requests[id] = placeId
                success("action" to "requested", "student" to person(user), "message" to "Check-in requested at $name. Wait for staff.", "errors" to emptyList<String>(), "checkInRequested" to true)
            }
            place != null || placeId.startsWith("EXIT-") -> {
                arrivals[id] = Mark(placeId, Instant.now().toString())
                success("action" to "arrived", "student" to person(user), "message" to "Arrival recorded at $name.", "errors" to emptyList<String>())
            }
            else -> throw Failure(409, "You are not at an assembly area yet.")
        }
    }

    private fun faceCheckIn(user: JsonObject, body: JsonObject): Any {
        val id = user["id"].asString
        if (body["studentId"]?.asString != id) throw Failure(403, "You can only check yourself in.")
        if (id !in photos) throw Failure(409, "Register your check-in photo first.")
        jpeg(body["photo"].asString)
        val checkpoint = body["checkpointId"]?.takeIf { !it.isJsonNull }?.asString
        if (checkpoint != null && places[id] != checkpoint) throw Failure(409, "You are not at this checkpoint.")
        arrivals[id] = Mark(checkpoint ?: places[id].orEmpty(), Instant.now().toString())
        return checkedIn(id, "Check-in confirmed${checkpoint?.let { " at ${placeName(it)}" }.orEmpty()}.")
    }

    private fun checkedIn(id: String, message: String) = success(
        "attendance" to mapOf("id" to arrivals.size, "status" to "verified", "arrivalTime" to arrivals.getValue(id).at),
        "faceConfidence" to 1.0, "message" to message,
    )

    private fun node(room: JsonObject) = mapOf(
        "id" to room["id"], "name" to room["name"], "building" to room["building"],
        "floor" to room["floor"], "x" to room["x"], "y" to room["y"],
    )

    /** The shortest walk over the map's edges from a room to the nearest exit. */
    private fun routeFrom(origin: String): Map<String, Any>? {
        if (rooms.none { it["id"].asString == origin }) return null
        val distance = mutableMapOf(origin to 0.0)
        val previous = mutableMapOf<String, String>()
        val open = mutableSetOf(origin)
        while (open.isNotEmpty()) {
            val here = open.minBy { distance.getValue(it) }
            open -= here
            if (here.startsWith("EXIT-")) {
                val path = generateSequence(here) { previous[it] }.toList().reversed()
                val nodes = path.map { step -> rooms.first { it["id"].asString == step } }
                return mapOf(
                    "origin" to origin, "destination" to here, "totalDistance" to distance.getValue(here),
                    "path" to nodes.map(::node),
                    "instructions" to nodes.drop(1).mapIndexed { index, next ->
                        mapOf("step" to index + 1, "instruction" to "Go to ${next["name"].asString}",
                            "distance" to distance.getValue(next["id"].asString) - distance.getValue(path[index]))
                    },
                )
            }
            for (edge in edges) {
                val (a, b) = edge["from"].asString to edge["to"].asString
                val next = if (a == here) b else if (b == here) a else continue
                val total = distance.getValue(here) + edge["distance"].asDouble
                if (total < (distance[next] ?: Double.MAX_VALUE)) { distance[next] = total; previous[next] = here; open += next }
            }
        }
        return null
    }

    private fun plan(building: String, floor: Int?): Any {
        val onFloor = rooms.filter { it["building"].asString == building && it["floor"].asInt == floor }
        if (onFloor.isEmpty()) throw Failure(404, "No plan for this floor.")
        val ids = onFloor.map { it["id"].asString }.toSet()
        return success("building" to building, "floor" to floor, "rooms" to onFloor.map(::node),
            "edges" to edges.filter { it["from"].asString in ids && it["to"].asString in ids })
    }

    private fun peers(user: JsonObject): Any {
        val drill = activeDrill()
        val classmates = accounts.values.filter {
            it["role"].asString == "Student" && it["id"] != user["id"] && sections(it).any(sections(user)::contains)
        }
        return mapOf(
            "activeDrill" to drill,
            "points" to points(),
            "students" to classmates.map {
                val id = it["id"].asString
                mapOf("id" to id, "name" to it["name"], "sections" to it["sections"],
                    "status" to when { id in arrivals || id in safe -> "Verified safe"; id in reports -> "Reported"; else -> "Not checked in" },
                    "reportedPoint" to (reports[id] ?: arrivals[id])?.let { mark -> placeName(mark.pointId) })
            },
            "photoVerificationAvailable" to campus["faceVerification"].asBoolean,
        )
    }

    private fun report(user: JsonObject, body: JsonObject): Any {
        requireDrill(body)
        val peer = student(body["studentId"].asString)
        if (sections(peer).none(sections(user)::contains)) throw Failure(403, "You can only report your classmates.")
        if (body["consent"]?.asBoolean != true) throw Failure(400, "Consent is needed to send a photo.")
        val point = point(body["pointId"].asString)
        jpeg(body["photo"].asString)
        reports[peer["id"].asString] = Mark(point["id"].asString, Instant.now().toString(), user["id"].asString)
        return success("message" to "${peer["name"].asString} reported at ${point["name"].asString}.")
    }

    private fun inClass(teacher: JsonObject, student: JsonObject) = classLists[teacher["id"].asString]
        ?.contains(student["id"].asString) ?: sections(student).any(sections(teacher)::contains)

    private fun checkpoint(teacher: JsonObject, pointId: String, query: String): Any {
        val students = accounts.values.filter { it["role"].asString == "Student" }.filter {
            val id = it["id"].asString
            if (query.isNotEmpty()) id == query
            else inClass(teacher, it) || pointId.isNotEmpty() && pointId in listOfNotNull(verified[id]?.pointId, reports[id]?.pointId)
        }
        return mapOf(
            "activeDrill" to activeDrill(),
            "points" to points(),
            "students" to students.map {
                val id = it["id"].asString
                mapOf("id" to id, "name" to it["name"], "inClass" to inClass(teacher, it),
                    "checkpointName" to verified[id]?.let { mark -> placeName(mark.pointId) },
                    "verifiedAt" to verified[id]?.at, "verifiedBy" to verified[id]?.by?.let { by -> accounts[by]?.get("name")?.asString },
                    "safeAt" to safe[id], "reportedPoint" to reports[id]?.let { mark -> placeName(mark.pointId) })
            },
        )
    }

    private fun checkpointAction(teacher: JsonObject, kind: String, body: JsonObject): Any {
        requireDrill(body)
        val student = student(body["studentId"].asString)
        val id = student["id"].asString
        if (kind == "verify") {
            if (id in verified) throw Failure(409, "${student["name"].asString} is already verified.")
            val point = point(body["pointId"].asString)
            verified[id] = Mark(point["id"].asString, Instant.now().toString(), teacher["id"].asString)
            reports.remove(id)
            return success("message" to "${student["name"].asString} verified at ${point["name"].asString}.")
        }
        if (!inClass(teacher, student) || id !in verified) throw Failure(409, "Verify this student of your class at a point first.")
        safe[id] = Instant.now().toString()
        return success("message" to "${student["name"].asString} marked safe.")
    }
}

private fun JsonArray?.orEmpty(): JsonArray = this ?: JsonArray()
