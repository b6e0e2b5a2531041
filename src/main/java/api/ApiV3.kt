/*
 * Declares the Retrofit calls for content listing, search, account, saved lists and push tokens,
 * each returning an RxJava Observable. Content calls return raw JsonElement or
 * ListingPayload<JsonElement>, so the caller does the parsing, while account calls return typed
 * payloads. Kotlin default arguments fill in page size, order and include fields when the methods
 * are called from Kotlin, so Retrofit receives a value for each of them.
 */
package api

import com.google.gson.JsonElement
import io.reactivex.Observable
import api.payload.MyListAddItemPayload
import api.payload.PushNotificationRegisterDevicePayload
import api.payload.PushNotificationUnregisterDevicePayload
import api.payload.UserAuthenticatePayload
import api.payload.UserCreatePayload
import api.payload.UserPasswordResetPayload
import api.payload.UserProfilePayload
import app.content.payload.AnnouncementPayloadFields
import app.content.payload.ContentReference
import app.content.payload.DashboardPayload
import app.content.payload.ListingPayload
import app.content.payload.PostPayload
import app.content.payload.UserPayload
import retrofit2.http.Body
import retrofit2.http.DELETE
import retrofit2.http.GET
import retrofit2.http.POST
import retrofit2.http.PUT
import retrofit2.http.Path
import retrofit2.http.Query

/**
 * Communication interface to the /api/v3 endpoints
 */
interface ApiV3 {

    companion object {
        val baseUrl: String get() = (System.getProperty("optimize.server") ?: "https://www.service.example") + "/api/v3/"
    }

    @GET("search")
    fun search(
        @Query("search") search: String,
        @Query("page") page: Int,
        @Query("per_page") perPage: Int = 20,
        @Query("order") order: String = "score",
        @Query("section") section: String = "",
        @Query("include") include: String = "relatedBigIdeas,relatedQuotes,relatedAuthor"
    ): Observable<ListingPayload<JsonElement>>

    /**
     * The type path segment selects the collection, so one method serves every post type. Retrofit
     * URL-encodes the value, so it must be a single segment.
     */
    @GET("{type}")
    fun posts(
        @Path("type") type: String,
        @Query("page") page: Int,
        @Query("per_page") perPage: Int = 20,
        @Query("order") order: String = "postDate desc",
        @Query("include") include: String = "relatedBigIdeas,relatedQuotes,relatedAuthor"
    ): Observable<JsonElement>

    /**
     * Fetches one item of the given type by numeric id, with the same default include list as
     * posts.
     */
    @GET("{type}/{id}")
    fun post(
        @Path("type") type: String,
        @Path("id") id: Int,
        @Query("include") include: String = "relatedBigIdeas,relatedQuotes,relatedAuthor"
    ): Observable<JsonElement>
    
    @GET("announcements")
    fun getAnnouncements(): Observable<ListingPayload<PostPayload<AnnouncementPayloadFields>>>

    // MARK: - User

    @POST("account/login")
    fun login(@Body credentials: UserAuthenticatePayload): Observable<UserPayload>

    /**
     * Three verbs share account/user: PUT here sends a UserCreatePayload, GET reads the user, and
     * POST sends profile fields.
     */
    @PUT("account/user")
    fun updateUser(@Body credentials: UserCreatePayload): Observable<UserPayload>

    @GET("account/user")
    fun getUser(): Observable<UserPayload>

    @POST("account/user")
    fun updateUserProfile(@Body profilePayload: UserProfilePayload): Observable<JsonElement>

    /**
     * version defaults to 2 and is sent as a query parameter.
     */
    @GET("account/user/dashboard")
    fun userDashboard(@Query("version") version: Int = 2): Observable<DashboardPayload>

    // MARK: - User data lists

    @GET("account/user/lists/{handle}")
    fun getList(@Path("handle") handle: String): Observable<ContentReference>

    @POST("account/user/lists/{handle}")
    fun updateList(
        @Path("handle") handle: String,
        @Body payload: MyListAddItemPayload
    ): Observable<ContentReference>

    /**
     * Removes one item from the named list, addressed by postId in the path rather than by a body.
     */
    @DELETE("account/user/lists/{handle}/{postId}")
    fun deleteListItem(
        @Path("handle") handle: String,
        @Path("postId") postId: String
    ): Observable<ContentReference>

    /**
     * Pages through the named list's items with the same paging and include defaults as search.
     */
    @GET("account/user/lists/{handle}/items")
    fun listItems(
        @Path("handle") handle: String,
        @Query("page") page: Int,
        @Query("per_page") perPage: Int = 20,
        @Query("include") include: String = "relatedBigIdeas,relatedQuotes,relatedAuthor"
    ): Observable<ListingPayload<JsonElement>>

    // MARK: - forgot-password

    @POST("account/send-password-reset-email")
    fun sendPasswordResetEmail(@Body emailPayload: UserPasswordResetPayload): Observable<JsonElement>

    // MARK: - Push notifications

    @POST("account/user/push-notifications/token")
    fun registerPushToken(@Body payload: PushNotificationRegisterDevicePayload): Observable<JsonElement>

    /**
     * Deletion goes through POST to a delete path, since Retrofit's DELETE annotation does not
     * accept a Body parameter.
     */
    @POST("account/user/push-notifications/token/delete")
    fun deletePushToken(@Body payload: PushNotificationUnregisterDevicePayload): Observable<JsonElement>

}
