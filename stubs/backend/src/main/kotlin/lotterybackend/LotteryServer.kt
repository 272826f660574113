/*
 * Stand-in for the lottery's backend web API (the app's LotteryApi), which can't be had here.
 * It serves the 14 endpoints under /api/ltb/ in the JSON the app's models read, keeps what the app
 * sends in memory, and answers from that and from a data file of what only the operator enters:
 * users' balances, each day's lottery, the notice and the drawn winners. Files beside the data file
 * (the notice image) are served under /files/.
 */
package lotterybackend

import com.google.gson.Gson
import com.google.gson.JsonArray
import com.google.gson.JsonElement
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.google.gson.JsonPrimitive
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.util.concurrent.ConcurrentHashMap

class LotteryServer(data: String, private val filesDir: File? = null) {
    private val gson = Gson()
    private val seed = JsonParser().parse(data).asJsonObject
    private var nextId = 1
    private lateinit var server: HttpServer

    val users = table("users")
    val lotteries = table("lotteries")
    val winners = table("winners")
    val players = table("players")
    val playerCounts = table("playerCounts")
    val addMoneyRequests = table("addMoneyRequests")
    val withdrawals = table("withdrawals")
    private val notice: JsonObject? = seed.getAsJsonObject("notice")

    /** Endpoints taken out of service, e.g. "add_player.php": they answer 503 until removed. */
    val refused: MutableSet<String> = ConcurrentHashMap.newKeySet()

    private fun table(name: String) = mutableListOf<JsonObject>().also { table ->
        seed.getAsJsonArray(name)?.forEach { insertInto(table, it.asJsonObject) }
    }

    /** Starts on 127.0.0.1 at the given port (0 picks a free one) and returns the port. */
    fun start(port: Int): Int {
        server = HttpServer.create(InetSocketAddress("127.0.0.1", port), 0)
        server.createContext("/api/ltb/") { exchange ->
            try {
                if (exchange.requestURI.path.substringAfterLast("/") in refused) exchange.sendResponseHeaders(503, -1)
                else reply(exchange, answer(exchange))
            } finally { exchange.close() }
        }
        server.createContext("/files/") { exchange ->
            try { sendFile(exchange) } finally { exchange.close() }
        }
        server.start()
        return server.address.port
    }

    fun stop() = server.stop(0)

    private fun answer(exchange: HttpExchange): JsonElement? {
        val query = (exchange.requestURI.rawQuery ?: "").split("&").filter { "=" in it }
            .associate { it.substringBefore("=") to URLDecoder.decode(it.substringAfter("="), "UTF-8") }
        val date = query["date"]?.toLong()
        val body: JsonObject? = if (exchange.requestMethod == "POST")
            JsonParser().parse(exchange.requestBody.reader().readText()).asJsonObject else null
        return when (exchange.requestURI.path.substringAfterLast("/")) {
            "add_user.php" -> users.byField("userId", body!!["userId"])
                ?.also { it.add("name", body["name"]); it.add("email", body["email"]) }
                ?: insertInto(users, body)
            "get_user.php" -> users.byField("userId", query["userId"])
            "update_user.php" -> users.byField("userId", query["userId"])?.also { user ->
                body!!.entrySet().filter { it.key != "id" }.forEach { user.add(it.key, it.value) }
            }
            "add_money.php" -> insertInto(addMoneyRequests, body!!)
            "withdraw_money.php" -> insertInto(withdrawals, body!!)
            "add_player.php" -> insertInto(players, body!!)
            "get_player.php" -> players.onDate(date).byField("playerId", query["playerId"])
            "get_player_list.php" -> players.onDate(date).toJson()
            "get_player_count.php" -> playerCounts.onDate(date).firstOrNull() ?: JsonObject().apply {
                addProperty("id", 0); addProperty("count", 0); addProperty("date", date)
            }
            "update_player_count.php" -> (playerCounts.onDate(date).firstOrNull()
                ?: insertInto(playerCounts, JsonObject().apply { addProperty("date", date) }))
                .apply { add("count", body!!["count"]) }
            // A lottery without a date stands for every day that has none of its own.
            "get_lottery.php" -> lotteries.onDate(date).firstOrNull()
                ?: lotteries.onDate(null).firstOrNull()?.deepCopy()?.apply { addProperty("date", date) }
            "get_notice.php" -> notice?.deepCopy()?.apply {
                val img = get("imgUrl").asString
                if (!img.contains("://")) addProperty("imgUrl", "http://${exchange.requestHeaders.getFirst("Host")}/files/$img")
            }
            "get_winners.php" -> winners.onDate(date).toJson()
            "get_all_winners.php" -> winners.toJson()
            else -> null
        }
    }

    private fun insertInto(table: MutableList<JsonObject>, record: JsonObject): JsonObject {
        record.addProperty("id", nextId++)
        table.add(record)
        return record
    }

    private fun List<JsonObject>.byField(name: String, value: Any?): JsonObject? =
        firstOrNull { it[name] == (value as? JsonElement ?: JsonPrimitive(value.toString())) }

    /** Records of that date; null asks for those that have no date. */
    private fun List<JsonObject>.onDate(date: Long?): List<JsonObject> =
        filter { it["date"]?.asLong == date }

    private fun List<JsonObject>.toJson() = JsonArray().also { array -> forEach { array.add(it) } }

    private fun reply(exchange: HttpExchange, answer: JsonElement?) {
        val bytes = gson.toJson(answer ?: JsonObject()).toByteArray()
        exchange.responseHeaders.add("Content-Type", "application/json")
        exchange.sendResponseHeaders(if (answer == null) 404 else 200, bytes.size.toLong())
        exchange.responseBody.write(bytes)
    }

    private fun sendFile(exchange: HttpExchange) {
        val file = filesDir?.resolve(exchange.requestURI.path.removePrefix("/files/"))
        if (file == null || !file.isFile) return exchange.sendResponseHeaders(404, -1)
        exchange.sendResponseHeaders(200, file.length())
        exchange.responseBody.write(file.readBytes())
    }
}

/** Arguments: the data file and the port (8080 when left out). */
fun main(args: Array<String>) {
    val dataFile = File(args[0])
    val port = LotteryServer(dataFile.readText(), dataFile.absoluteFile.parentFile)
        .start(args.getOrNull(1)?.toInt() ?: 8080)
    println("Lottery backend on http://127.0.0.1:$port/api/ltb/")
}
