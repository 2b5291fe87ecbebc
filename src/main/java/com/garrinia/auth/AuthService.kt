/*
 * The campus server's API as Retrofit calls. Every token argument is the whole Authorization
 * header value, "Bearer <token>".
 */
package com.garrinia.auth

import com.google.gson.JsonObject
import retrofit2.Call
import retrofit2.http.Body
import retrofit2.http.DELETE
import retrofit2.http.GET
import retrofit2.http.Header
import retrofit2.http.POST
import retrofit2.http.Path
import retrofit2.http.Query

/**
 * Declares the Retrofit calls the app makes on the campus server. Each method returns an unstarted
 * Call that the caller either enqueues or executes. Paths are relative, so they resolve against
 * the base URL the Retrofit instance was built with. Only login and getCampusAuth send no
 * Authorization header. The map and indoor-location calls return a raw JsonObject, so callers read
 * those shapes themselves instead of binding them to data classes.
 */
interface AuthService {
    @POST("api/auth/login")
    fun login(@Body request: LoginRequest): Call<AuthResponse>

    @GET("api/auth/validate")
    fun validateToken(@Header("Authorization") token: String): Call<AuthResponse>

    @POST("api/auth/password")
    fun changePassword(@Header("Authorization") token: String, @Body change: CampusPasswordChange): Call<AuthResponse>

    @GET("api/campus/auth")
    fun getCampusAuth(): Call<CampusAuth>

    @GET("api/student/photo")
    fun getPhotoStatus(@Header("Authorization") token: String): Call<PhotoStatusResponse>

    @POST("api/student/photo")
    fun registerStudentPhoto(@Header("Authorization") token: String, @Body request: PhotoRegistrationRequest): Call<AuthResponse>

    @DELETE("api/student/photo")
    fun removeStudentPhoto(@Header("Authorization") token: String): Call<AuthResponse>

    @GET("api/drills/active")
    fun getActiveDrill(@Header("Authorization") token: String): Call<ActiveDrillResponse>

    @POST("api/attendance/arrival")
    fun detectArrival(@Header("Authorization") token: String, @Body request: DetectArrivalRequest): Call<DetectArrivalResponse>

    /**
     * This call takes and returns the same types as detectArrival, so only the path tells the two
     * requests apart.
     */
    @POST("api/attendance/companion")
    fun verifyCompanion(@Header("Authorization") token: String, @Body request: DetectArrivalRequest): Call<DetectArrivalResponse>

    @POST("api/attendance/face")
    fun submitFaceCheckIn(@Header("Authorization") token: String, @Body request: FaceCheckInRequest): Call<CheckInResponse>

    @POST("api/attendance/peer")
    fun submitPeerCheckIn(@Header("Authorization") token: String, @Body request: PeerCheckInRequest): Call<CheckInResponse>

    @POST("api/distress")
    fun submitDistressAlert(@Header("Authorization") token: String, @Body request: DistressRequest): Call<DistressResponse>

    @POST("api/location/indoor")
    fun locateIndoors(@Header("Authorization") token: String, @Body request: ScanPresenceRequest): Call<JsonObject>

    /**
     * Both values go in the query string: Retrofit URL-encodes the building text, and the floor is
     * written as its decimal text.
     */
    @GET("api/map/plan")
    fun getFloorPlan(@Header("Authorization") token: String, @Query("building") building: String, @Query("floor") floor: Int): Call<JsonObject>

    @GET("api/map/nodes")
    fun getMapNodes(@Header("Authorization") token: String): Call<JsonObject>

    @GET("api/map/edges")
    fun getMapEdges(@Header("Authorization") token: String): Call<JsonObject>

    @GET("api/map/route")
    fun getMapRoute(@Header("Authorization") token: String, @Query("from") origin: String): Call<JsonObject>

    @GET("api/peers")
    fun peers(@Header("Authorization") token: String): Call<PeerRoster>

    @POST("api/peers/report")
    fun reportPeer(@Header("Authorization") token: String, @Body report: PeerPhotoReport): Call<AuthResponse>

    @GET("api/checkpoint")
    fun checkpoint(@Header("Authorization") token: String, @Query("point") point: String, @Query("student") student: String): Call<TeacherCheckpoint>

    /**
     * The caller's action string becomes a path segment, so it decides which endpoint is hit.
     * Retrofit percent-encodes the value, including any slash in it.
     */
    @POST("api/checkpoint/{action}")
    fun checkpointAction(@Header("Authorization") token: String, @Path("action") action: String, @Body request: CheckpointAction): Call<AuthResponse>

    /**
     * The reply uses the same ClassListUpload type that was sent, so the caller reads back the
     * server's version of the list in the same shape.
     */
    @POST("api/checkpoint/class-list")
    fun uploadClassList(@Header("Authorization") token: String, @Body upload: ClassListUpload): Call<ClassListUpload>
}
