// Stand-in for the toro user service, which can't be had here. Users come from a JSON data file;
// the bearer JWT of GET /auth/user is checked with the jwtfilter stand-in and the server's key pair.
package de.braretix.toro

import com.fasterxml.jackson.databind.ObjectMapper
import com.fasterxml.jackson.databind.node.ObjectNode
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import de.braretix.jwtfilter.keys.PublicKeyCache
import de.braretix.jwtfilter.verifier.JwtVerificationConstraintBuilder
import de.braretix.jwtfilter.verifier.JwtVerifier
import de.braretix.jwtfilter.verifier.JwtVerifiers
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.nio.charset.StandardCharsets
import java.nio.file.Path
import java.util.Base64
import java.util.Optional

class ToroStub(private val users: List<ObjectNode>, private val jwtVerifier: JwtVerifier) {

    fun start(port: Int): HttpServer {
        val server = HttpServer.create(InetSocketAddress("localhost", port), 0)
        server.createContext("/auth/") { exchange -> exchange.use { handle(it) } }
        server.start()
        return server
    }

    private fun handle(exchange: HttpExchange) {
        val path = exchange.requestURI.path
        val (status, user) = when {
            exchange.requestMethod == "POST" && path == "/auth/login/" -> login(exchange)
            exchange.requestMethod == "GET" && path == "/auth/user" -> currentUser(exchange)
            exchange.requestMethod == "GET" && path.startsWith("/auth/user/") ->
                findUser("username", URLDecoder.decode(path.removePrefix("/auth/user/"), StandardCharsets.UTF_8))
                    ?.let { 200 to it } ?: (404 to null)
            else -> 404 to null
        }
        val body = user?.deepCopy()?.apply { remove("password") }?.let { MAPPER.writeValueAsBytes(it) }
        exchange.responseHeaders.add("Content-Type", "application/json")
        exchange.sendResponseHeaders(status, body?.size?.toLong() ?: -1)
        body?.let { exchange.responseBody.write(it) }
    }

    private fun login(exchange: HttpExchange): Pair<Int, ObjectNode?> {
        val login = MAPPER.readTree(exchange.requestBody)
        val user = findUser("username", login.path("username").asText())
        return if (user != null && user.path("password").asText() == login.path("password").asText()) 200 to user else 401 to null
    }

    private fun currentUser(exchange: HttpExchange): Pair<Int, ObjectNode?> {
        val header = exchange.requestHeaders.getFirst("Authorization") ?: return 401 to null
        if (!header.startsWith("Bearer ")) return 401 to null
        val subject = try {
            jwtVerifier.verify(JwtVerificationConstraintBuilder().withRequireSubject(), header.removePrefix("Bearer ").trim()).subject
        } catch (e: Exception) {
            return 401 to null
        }
        return findUser("profileId", "PROFILE,$subject")?.let { 200 to it } ?: (401 to null)
    }

    private fun findUser(field: String, value: String) = users.firstOrNull { it.path(field).asText() == value }

    companion object {
        private val MAPPER = ObjectMapper()

        fun readUsers(file: Path): List<ObjectNode> = MAPPER.readValue(file.toFile(), Array<ObjectNode>::class.java).toList()
    }
}

/**
 * Arguments: the users file (users.json) and the port (8081). The key pair comes from the same
 * settings as the server's, JUST_COMMON_JWT_PRIVATEKEY and JUST_COMMON_JWT_PUBLICKEY (Base64).
 */
fun main(args: Array<String>) {
    fun key(name: String) = { Optional.ofNullable(System.getenv(name)).map { Base64.getDecoder().decode(it) } }
    val keys = PublicKeyCache(key("JUST_COMMON_JWT_PRIVATEKEY"), key("JUST_COMMON_JWT_PUBLICKEY"))
    val users = ToroStub.readUsers(Path.of(args.getOrElse(0) { "users.json" }))
    ToroStub(users, JwtVerifiers.createEncryptedTokenVerifier(keys)).start(args.getOrElse(1) { "8081" }.toInt())
}
