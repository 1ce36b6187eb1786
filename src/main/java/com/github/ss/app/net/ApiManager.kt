/*
 * Declares a Retrofit service in which every call posts the caller's map as form-encoded fields to
 * a relative path and returns the response body as an RxJava Observable of String. Callers build
 * the field map and parse the returned string themselves, because nothing here binds a response to
 * a type such as UserInfoBean.
 */
package com.github.ss.app.net

import io.reactivex.Observable
import retrofit2.http.FieldMap
import retrofit2.http.FormUrlEncoded
import retrofit2.http.POST

/**
 * Retrofit generates the implementation at runtime, and each path, having no leading slash,
 * resolves against that Retrofit instance's base URL.
 */
interface ApiManager {

    /**
     * Each map entry becomes one form field of the POST body.
     */
    @FormUrlEncoded
    @POST("user/login")
    fun login(@FieldMap param: Map<String, String>): Observable<String>

    @FormUrlEncoded
    @POST("user/getuserinfo")
    fun getUserInfo(@FieldMap param: Map<String, String>): Observable<String>

    @FormUrlEncoded
    @POST("user/getserver")
    fun getServer(@FieldMap param: Map<String, String>): Observable<String>

    @FormUrlEncoded
    @POST("user/ping")
    fun ping(@FieldMap param: Map<String, String>): Observable<String>

    @FormUrlEncoded
    @POST("user/getpaylist")
    fun getPayList(@FieldMap param: Map<String, String>): Observable<String>

    /**
     * This path and the one for getOrderStatus use Payment and Order prefixes instead of user, but
     * resolve against the same base URL.
     */
    @FormUrlEncoded
    @POST("Payment/alipay_sign")
    fun alipay(@FieldMap param: Map<String, String>): Observable<String>

    @FormUrlEncoded
    @POST("Order/getOrderStatus")
    fun getOrderStatus(@FieldMap param: Map<String, String>): Observable<String>

    @FormUrlEncoded
    @POST("user/getInfo")
    fun getInfo(@FieldMap param: Map<String, String>): Observable<String>

    @FormUrlEncoded
    @POST("user/getlist")
    fun getServerList(@FieldMap param: Map<String, String>): Observable<String>

    @FormUrlEncoded
    @POST("user/paylog")
    fun paylog(@FieldMap param: Map<String, String>): Observable<String>

    @FormUrlEncoded
    @POST("user/emailHandle")
    fun bindEmail(@FieldMap param: Map<String, String>): Observable<String>

    @FormUrlEncoded
    @POST("user/unlock")
    fun unlock(@FieldMap param: Map<String, String>): Observable<String>

    @FormUrlEncoded
    @POST("user/useInviteCode")
    fun useInviteCode(@FieldMap param: Map<String, String>): Observable<String>

    @FormUrlEncoded
    @POST("user/getShareStats")
    fun getShareStats(@FieldMap param: Map<String, String>): Observable<String>

    @FormUrlEncoded
    @POST("user/getShareLink")
    fun getShareLink(@FieldMap param: Map<String, String>): Observable<String>
}
