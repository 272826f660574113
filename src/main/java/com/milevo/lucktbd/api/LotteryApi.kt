/*
 * Declares the lottery backend's HTTP endpoints as relative paths, resolved against a Retrofit
 * base URL such as the one retrofit() sets. Each method returns a Call that does nothing until the
 * caller executes or enqueues it. Models such as users, money requests, players, tickets, notices
 * and winners are sent and received as Gson-converted JSON, and day-scoped endpoints take the date
 * as a Long query parameter.
 */
package com.milevo.lucktbd.api

import com.milevo.lucktbd.models.AddMoney
import com.milevo.lucktbd.models.Notice
import com.milevo.lucktbd.models.Player
import com.milevo.lucktbd.models.PlayerCount
import com.milevo.lucktbd.models.Ticket
import com.milevo.lucktbd.models.User
import com.milevo.lucktbd.models.Winner
import com.milevo.lucktbd.models.Withdraw
import retrofit2.Call
import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.POST
import retrofit2.http.Query

interface LotteryApi {

    @POST("add_user.php")
    fun addUser(@Body user: User): Call<User>

    /**
     * The userId goes in the query string, while the User fields travel in the JSON body.
     */
    @POST("update_user.php")
    fun updateUser(@Query("userId") userId: String, @Body user: User): Call<User>

    @GET("get_user.php")
    fun getUser(@Query("userId") userId: String): Call<User>

    @POST("add_money.php")
    fun sendAddMoneyRequest(@Body addMoney: AddMoney): Call<AddMoney>

    @POST("withdraw_money.php")
    fun sendWithdrawMoneyRequest(@Body withdraw: Withdraw): Call<Withdraw>

    @GET("get_player_count.php")
    fun getPlayerCount(@Query("date") date: Long): Call<PlayerCount>

    /**
     * This is a POST that carries the date in the query string and the new count in the body.
     */
    @POST("update_player_count.php")
    fun updatePlayerCount(
        @Query("date") date: Long,
        @Body playerCount: PlayerCount
    ): Call<PlayerCount>

    @GET("get_lottery.php")
    fun getLottery(@Query("date") date: Long): Call<Ticket>

    /**
     * The response is a JSON array, which is decoded into a List of Player.
     */
    @GET("get_player_list.php")
    fun getPlayers(@Query("date") date: Long): Call<List<Player>>

    @GET("get_player.php")
    fun getPlayer(@Query("playerId") playerId: String, @Query("date") date: Long): Call<Player>

    @POST("add_player.php")
    fun addPlayer(@Body player: Player): Call<Player>

    @GET("get_notice.php")
    fun getNotice(): Call<Notice>

    @GET("get_all_winners.php")
    fun getAllWinners(): Call<List<Winner>>

    @GET("get_winners.php")
    fun getWinners(@Query("date") date: Long): Call<List<Winner>>
}
