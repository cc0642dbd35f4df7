/*
 * Builds the Gson, OkHttp and Retrofit objects for two backends: the main server and the help
 * desk. Each provide*Retrofit call creates its own Gson and its own client. Both clients get their
 * cache from provideHttpCache, so they share one 10 MiB disk cache in context.cacheDir. An
 * interceptor on each client adds JSON headers, the current app language and that backend's
 * credentials to every request. FLAVOR decides which Config URL each Retrofit uses.
 */
package com.alsavo.tvoepravo.data

import android.content.Context
import com.alsavo.tvoepravo.Config
import com.alsavo.tvoepravo.data.local.DateTimeDeserializer
import com.alsavo.tvoepravo.data.local.HelpDeskDateTimeDeserializer
import com.alsavo.tvoepravo.data.local.LocaleHelper
import com.google.gson.FieldNamingPolicy
import com.google.gson.Gson
import com.google.gson.GsonBuilder
import okhttp3.Cache
import okhttp3.Interceptor
import okhttp3.OkHttpClient
import okhttp3.Request
import org.joda.time.DateTime
import retrofit2.Retrofit
import retrofit2.adapter.rxjava2.RxJava2CallAdapterFactory
import retrofit2.converter.gson.GsonConverterFactory
import retrofit2.converter.scalars.ScalarsConverterFactory

/**
 * The build flavour; "dev" would point the clients at the test servers.
 */
private const val FLAVOR = "prod"

object RetrofitModule {

    /**
     * Holds the last cache handed out for the life of the process. It is replaced when a caller's
     * cacheDir differs from its directory.
     */
    private var httpCache: Cache? = null

    /**
     * Every client shares one cache per directory, since two caches must not use one directory.
     */
    @Synchronized
    fun provideHttpCache(context: Context): Cache {
        // 10 * 1024 * 1024 = 10,485,760 bytes.
        val cacheSize = (10 * 1024 * 1024).toLong()
        httpCache?.takeIf { it.directory() == context.cacheDir }?.let { return it }
        return Cache(context.cacheDir, cacheSize).also { httpCache = it }
    }

    /**
     * Server JSON uses snake_case keys, so a field named updatedAt is read from updated_at. Dates
     * go through DateTimeDeserializer.
     */
    fun provideGson(): Gson {
        return GsonBuilder()
            .registerTypeAdapter(DateTime::class.java, DateTimeDeserializer())
            .setFieldNamingPolicy(FieldNamingPolicy.LOWER_CASE_WITH_UNDERSCORES)
            .create()
    }

    /**
     * Unlike provideGson, field names are kept as written and dates use
     * HelpDeskDateTimeDeserializer.
     */
    fun provideHelpDeskGson(): Gson {
        return GsonBuilder()
            .registerTypeAdapter(DateTime::class.java, HelpDeskDateTimeDeserializer())
            .create()
    }

    fun provideServerOkHttpClient(context: Context, authKey: String?): OkHttpClient {
        val clientBuilder = OkHttpClient.Builder()
        clientBuilder.cache(provideHttpCache(context))
        // The interceptor runs on every call. The lang header therefore follows LocaleHelper at
        // request time, and a later setLocale applies without rebuilding the client. header()
        // replaces any value the request already had under that name.
        clientBuilder.addInterceptor(Interceptor { chain ->
            val original = chain.request()
            val request: Request.Builder = original.newBuilder()
                .header("Accept-Charset", "utf-8")
                .header("Accept", "application/json")
                .header("Api-Token", "YOUR_API_TOKEN")
                .header("lang", LocaleHelper.getLanguage(context))

            // With a null authKey the request is sent with no Authorization header.
            if (authKey != null) request.header("Authorization", "Bearer $authKey")

            request.method(original.method(), original.body())

            chain.proceed(request.build())
        })
        return clientBuilder.build()
    }

    fun provideHelpDeskOkHttpClient(context: Context, apiToken: String): OkHttpClient {
        val clientBuilder = OkHttpClient.Builder()
        clientBuilder.cache(provideHttpCache(context))
        clientBuilder.addInterceptor(Interceptor { chain ->
            val original = chain.request()
            val request: Request.Builder = original.newBuilder()
                .header("Accept-Charset", "utf-8")
                .header("Accept", "application/json")
                .header("Authorization", "Basic $apiToken")
                .header("lang", LocaleHelper.getLanguage(context))
            chain.proceed(request.build())
        })
        return clientBuilder.build()
    }

    fun provideServerRetrofit(context: Context, authKey: String?): Retrofit {
        val gson = provideGson()
        val client: OkHttpClient = provideServerOkHttpClient(context, authKey)
        // The RxJava2 adapter lets service methods return Rx types, such as the Singles that
        // SyncManager subscribes to.
        val builder: Retrofit.Builder = Retrofit.Builder()
            .addConverterFactory(GsonConverterFactory.create(gson))
            .addConverterFactory(ScalarsConverterFactory.create())
            .addCallAdapterFactory(RxJava2CallAdapterFactory.create())
            .client(client)

        // FLAVOR is fixed to "prod" above, so Config.baseUrl is the one used.
        if (FLAVOR == "dev")
            builder.baseUrl(Config.devUrl)
        else
            builder.baseUrl(Config.baseUrl)

        return builder.build()
    }

    fun provideHelpDeskRetrofit(context: Context, apiToken: String): Retrofit {
        val gson = provideHelpDeskGson()
        val client: OkHttpClient = provideHelpDeskOkHttpClient(context, apiToken)
        // Only the Gson converter is added here; there is no scalars converter.
        val builder: Retrofit.Builder = Retrofit.Builder()
            .addConverterFactory(GsonConverterFactory.create(gson))
            .addCallAdapterFactory(RxJava2CallAdapterFactory.create())
            .client(client)

        if (FLAVOR == "dev")
            builder.baseUrl(Config.devHelpDeskUrl)
        else
            builder.baseUrl(Config.helpDeskUrl)

        return builder.build()
    }
}
