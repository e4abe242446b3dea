/*
 * Declares the Retrofit contract for the workshop backend: each suspend method maps to one
 * relative path under api/v1, resolved against the client's base URL, and returns the decoded
 * body. Single resources and actions come back wrapped in ApiEnvelope, while list endpoints return
 * their own page types directly. Password login, refresh, enrollment and the passkey variants each
 * yield SessionData. No method takes a header or token parameter.
 */
package de.lanrerex.werkstatt.api

import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.PATCH
import retrofit2.http.POST
import retrofit2.http.Path
import retrofit2.http.Query

interface WorkshopApi {

    @POST("api/v1/auth/token")
    suspend fun login(@Body request: LoginRequest): ApiEnvelope<SessionData>

    @POST("api/v1/auth/refresh")
    suspend fun refresh(@Body request: RefreshRequest): ApiEnvelope<SessionData>

    @POST("api/v1/auth/enroll")
    suspend fun enroll(@Body request: EnrollmentRequest): ApiEnvelope<SessionData>

    /**
     * Passkey sign-in takes two requests: this one returns PasskeyOptionsData, and
     * loginWithPasskey then sends a PasskeyLoginRequest that yields the session.
     */
    @POST("api/v1/auth/passkey/login/options")
    suspend fun passkeyLoginOptions(@Body request: PasskeyLoginOptionsRequest): ApiEnvelope<PasskeyOptionsData>

    @POST("api/v1/auth/passkey/login")
    suspend fun loginWithPasskey(@Body request: PasskeyLoginRequest): ApiEnvelope<SessionData>

    /**
     * Passkey enrollment follows the same two-step pattern, with enrollWithPasskey returning the
     * session.
     */
    @POST("api/v1/auth/passkey/options")
    suspend fun passkeyOptions(@Body request: PasskeyOptionsRequest): ApiEnvelope<PasskeyOptionsData>

    @POST("api/v1/auth/enroll/passkey")
    suspend fun enrollWithPasskey(@Body request: PasskeyEnrollmentRequest): ApiEnvelope<SessionData>

    @GET("api/v1/me")
    suspend fun me(): ApiEnvelope<UserData>

    /**
     * Retrofit omits a null query value, so customers() requests api/v1/customers?per_page=50 with
     * no search parameter.
     */
    @GET("api/v1/customers")
    suspend fun customers(
        @Query("search") search: String? = null,
        @Query("per_page") perPage: Int = 50,
    ): CustomerPage

    @GET("api/v1/customers/{customer}")
    suspend fun customer(@Path("customer") customerId: Long): ApiEnvelope<CustomerSummary>

    @GET("api/v1/vehicles")
    suspend fun vehicles(
        @Query("search") search: String? = null,
        @Query("per_page") perPage: Int = 50,
    ): VehiclePage

    @GET("api/v1/vehicles/{vehicle}")
    suspend fun vehicle(@Path("vehicle") vehicleId: Long): ApiEnvelope<VehicleSummary>

    /**
     * Each null filter is dropped on its own, so parts(brandCode = b) sends brand_code and
     * per_page=50 but no search.
     */
    @GET("api/v1/parts")
    suspend fun parts(
        @Query("search") search: String? = null,
        @Query("brand_code") brandCode: String? = null,
        @Query("per_page") perPage: Int = 50,
    ): PartPage

    @GET("api/v1/orders")
    suspend fun orders(@Query("per_page") perPage: Int = 50): OrderPage

    @GET("api/v1/orders/{order}")
    suspend fun order(@Path("order") orderId: Long): ApiEnvelope<OrderDetail>

    @POST("api/v1/sync/operations")
    suspend fun sync(@Body request: SyncRequest): ApiEnvelope<SyncResult>

    /**
     * Starting or finishing a work step returns the whole updated OrderDetail rather than the step
     * alone.
     */
    @POST("api/v1/orders/{order}/work-steps/{workStep}/start")
    suspend fun startWorkStep(@Path("order") orderId: Long, @Path("workStep") workStepId: Long): ApiEnvelope<OrderDetail>

    @POST("api/v1/orders/{order}/work-steps/{workStep}/finish")
    suspend fun finishWorkStep(@Path("order") orderId: Long, @Path("workStep") workStepId: Long): ApiEnvelope<OrderDetail>

    /**
     * action fills a path segment, so it selects which lookup endpoint is called; Retrofit
     * URL-encodes it and scan_value.
     */
    @GET("api/v1/inventory/{action}/lookup")
    suspend fun inventoryLookup(
        @Path("action") action: String,
        @Query("scan_value") scanValue: String,
    ): ApiEnvelope<InventoryLookup>

    /**
     * Receive, issue and transfer share the InventoryMovementRequest body; only the path decides
     * the kind of movement.
     */
    @POST("api/v1/inventory/receive")
    suspend fun receiveInventory(@Body request: InventoryMovementRequest): ApiEnvelope<InventoryMovement>

    @POST("api/v1/inventory/issue")
    suspend fun issueInventory(@Body request: InventoryMovementRequest): ApiEnvelope<InventoryMovement>

    @POST("api/v1/inventory/transfer")
    suspend fun transferInventory(@Body request: InventoryMovementRequest): ApiEnvelope<InventoryMovement>

    /**
     * per_page defaults to 25 here rather than 50, and a null status sends no status filter.
     */
    @GET("api/v1/inventory/pick-lists")
    suspend fun pickLists(
        @Query("status") status: String? = null,
        @Query("per_page") perPage: Int = 25,
    ): PickListPage

    @POST("api/v1/inventory/pick-lists/orders/{order}")
    suspend fun createPickList(@Path("order") orderId: Long): ApiEnvelope<PickList>

    /**
     * Pick lists are addressed by a String public id, whereas createPickList takes the numeric
     * order id.
     */
    @GET("api/v1/inventory/pick-lists/{pickList}")
    suspend fun pickList(@Path("pickList") publicId: String): ApiEnvelope<PickList>

    @POST("api/v1/inventory/pick-lists/{pickList}/reserve")
    suspend fun reservePickList(@Path("pickList") publicId: String): ApiEnvelope<PickList>

    /**
     * Scanning and picking act on one item, and both return the whole updated PickList.
     */
    @POST("api/v1/inventory/pick-lists/{pickList}/items/{pickListItem}/scan")
    suspend fun scanPickListItem(
        @Path("pickList") publicId: String,
        @Path("pickListItem") itemId: Long,
        @Body request: ScanRequest,
    ): ApiEnvelope<PickList>

    @POST("api/v1/inventory/pick-lists/{pickList}/items/{pickListItem}/pick")
    suspend fun pickListItem(
        @Path("pickList") publicId: String,
        @Path("pickListItem") itemId: Long,
        @Body request: PickQuantityRequest,
    ): ApiEnvelope<PickList>

    /**
     * Takes no search or paging parameters, unlike the other list calls; counts are then addressed
     * by String id.
     */
    @GET("api/v1/inventory/counts")
    suspend fun inventoryCounts(): InventoryCountPage

    @POST("api/v1/inventory/counts")
    suspend fun createInventoryCount(@Body request: CreateInventoryCountRequest): ApiEnvelope<InventoryCount>

    @GET("api/v1/inventory/counts/{inventoryCount}")
    suspend fun inventoryCount(@Path("inventoryCount") countId: String): ApiEnvelope<InventoryCount>

    @POST("api/v1/inventory/counts/{inventoryCount}/lines/{line}/scan")
    suspend fun scanInventoryCountLine(
        @Path("inventoryCount") countId: String,
        @Path("line") lineId: Long,
        @Body request: ScanRequest,
    ): ApiEnvelope<InventoryCount>

    /**
     * Submit is the only PATCH in this interface; applying a count is a separate POST.
     */
    @PATCH("api/v1/inventory/counts/{inventoryCount}/submit")
    suspend fun submitInventoryCount(
        @Path("inventoryCount") countId: String,
        @Body request: SubmitInventoryCountRequest,
    ): ApiEnvelope<InventoryCount>

    @POST("api/v1/inventory/counts/{inventoryCount}/apply")
    suspend fun applyInventoryCount(@Path("inventoryCount") countId: String): ApiEnvelope<InventoryCount>
}
