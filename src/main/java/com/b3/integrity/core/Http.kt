/*
 * One shared OkHttp client with 8-second connect and read timeouts, a 12-second limit per call,
 * and retry on connection failure.
 */
package com.b3.integrity.core

import okhttp3.OkHttpClient
import java.util.concurrent.TimeUnit

object Http {
    val client: OkHttpClient = OkHttpClient.Builder()
        .connectTimeout(8, TimeUnit.SECONDS)
        .readTimeout(8, TimeUnit.SECONDS)
        .callTimeout(12, TimeUnit.SECONDS)
        .retryOnConnectionFailure(true)
        .build()
}
