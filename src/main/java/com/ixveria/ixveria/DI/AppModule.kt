/*
 * Wires the app's Koin dependency graph: Room storage, preferences and auth, two HTTP stacks,
 * Retrofit services, helper singletons and view models. Data flows from the Room database through
 * its DAOs into the ad repositories, and from AppPreferences through AuthInterceptor and the
 * "apiClient" OkHttp client into both Retrofit instances and their API services. Koin builds each
 * definition on first request, so the order of declarations in the block does not matter. Named
 * qualifiers keep the two OkHttpClient and the two Retrofit definitions apart, and every other
 * definition is resolved by type alone.
 */
package com.ixveria.ixveria.DI

import androidx.room.Room
import com.google.firebase.firestore.FirebaseFirestore
import com.ixveria.ixveria.BuildConfig
import com.ixveria.ixveria.Firebase.analytics.AnalyticsTracker
import com.ixveria.ixveria.Firebase.analytics.FirebaseAnalyticsTracker
import com.ixveria.ixveria.Firebase.fireStoreDataBase.PresenceWriter
import com.ixveria.ixveria.Presention.viewModel.AdsViewModel
import com.ixveria.ixveria.Presention.viewModel.DriverEnrollViewModel
import com.ixveria.ixveria.Presention.viewModel.FaceViewModel
import com.ixveria.ixveria.Presention.viewModel.KioskViewModel
import com.ixveria.ixveria.Presention.viewModel.LocationViewModel
import com.ixveria.ixveria.Presention.viewModel.LoginViewModel
import com.ixveria.ixveria.Presention.viewModel.PixPresenceViewModel
import com.ixveria.ixveria.Presention.viewModel.QrViewModel
import com.ixveria.ixveria.Presention.viewModel.SplashViewModel
import com.ixveria.ixveria.data.local.dp.AppDatabase
import com.ixveria.ixveria.data.network.ApiService
import com.ixveria.ixveria.data.network.AuthInterceptor
import com.ixveria.ixveria.data.network.SecondApiService
import com.ixveria.ixveria.data.network.downloader.AdsDownloader
import com.ixveria.ixveria.data.network.downloader.DownloadLimiter
import com.ixveria.ixveria.data.repository.AdAssetsRepository
import com.ixveria.ixveria.data.repository.AdVideoStateRepository
import com.ixveria.ixveria.data.repository.NetworkRepository
import com.ixveria.ixveria.ml.AgeGenderEstimator
import com.ixveria.ixveria.util.AppPreferences
import com.ixveria.ixveria.util.ArcFaceEmbedder
import com.ixveria.ixveria.util.LocationUpdatesDataSource
import okhttp3.Cache
import okhttp3.OkHttpClient
import okhttp3.logging.HttpLoggingInterceptor
import org.koin.android.ext.koin.androidContext
import org.koin.androidx.viewmodel.dsl.viewModel
import org.koin.core.qualifier.named
import org.koin.dsl.module
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory
import java.io.File
import java.util.concurrent.TimeUnit

val appModule = module {

    // ── Database ──────────────────────────────────────────────────────────────
    single {
        // If the schema version changes with no migration available, Room drops and recreates the
        // tables, so stored ad state and asset records are lost instead of the app crashing on
        // open.
        Room.databaseBuilder(
            androidContext(),
            AppDatabase::class.java,
            "ixveria.db"
        ).fallbackToDestructiveMigration().build()
    }
    // Both DAOs come from the one database singleton, so every repository works against the same
    // Room instance.
    single { get<AppDatabase>().adVideoStateDao() }
    single { get<AppDatabase>().adAssetsDao() }

    single { AdVideoStateRepository(get()) }
    single { AdAssetsRepository(get()) }

    // ── Preferences / Auth ────────────────────────────────────────────────────
    single { AppPreferences(androidContext()).also { it.init() } }
    single { AuthInterceptor(get()) }

    // ── OkHttp clients ────────────────────────────────────────────────────────
    single {
        // Debug builds log full headers and bodies, with the Authorization value masked; a release
        // build logs nothing, since URLs and bodies carry passwords and tokens.
        HttpLoggingInterceptor().apply {
            level = if (BuildConfig.DEBUG) HttpLoggingInterceptor.Level.BODY else HttpLoggingInterceptor.Level.NONE
            redactHeader("Authorization")
        }
    }

    /**
     * Main API client:
     *   connect/read/write timeouts = 30s
     *   disk cache = 50 MB
     */
    single(named("apiClient")) {
        // Application interceptors run in the order they are added, so the logger sees each
        // request after AuthInterceptor has changed it. The cache holds 50 × 1024 × 1024 =
        // 52,428,800 bytes under cacheDir, where the system may clear it.
        OkHttpClient.Builder()
            .addInterceptor(get<AuthInterceptor>())
            .addInterceptor(get<HttpLoggingInterceptor>())
            .connectTimeout(30, TimeUnit.SECONDS)
            .readTimeout(30, TimeUnit.SECONDS)
            .writeTimeout(30, TimeUnit.SECONDS)
            .retryOnConnectionFailure(true)
            .cache(Cache(File(androidContext().cacheDir, "http_cache"), 50L * 1_024 * 1_024))
            .build()
    }

    /** Download client — 180s read/write window, no call timeout */
    single(named("downloadClient")) {
        // This client has no interceptors, so downloads carry no auth header and are never logged.
        // With callTimeout at 0 there is no overall limit, so a large file can keep streaming as
        // long as each read or write finishes within 180 seconds.
        OkHttpClient.Builder()
            .connectTimeout(30, TimeUnit.SECONDS)
            .readTimeout(180, TimeUnit.SECONDS)
            .writeTimeout(180, TimeUnit.SECONDS)
            .callTimeout(0, TimeUnit.SECONDS)
            .retryOnConnectionFailure(true)
            .build()
    }

    // ── Retrofit ──────────────────────────────────────────────────────────────
    single<Retrofit>(named("mainApi")) {
        // When the "ads.server.url" system property is set, this Retrofit and the "secondApi" one
        // both use it as their base URL. Retrofit rejects a base URL that does not end in "/".
        Retrofit.Builder()
            .baseUrl(System.getProperty("ads.server.url") ?: "https://api.kiosk-ads.example/")
            .client(get(named("apiClient")))
            .addConverterFactory(GsonConverterFactory.create())
            .build()
    }
    // This is a separate Retrofit so that SecondApiService can target its own host. It still
    // shares apiClient, and with it the auth, cache and logging.
    single<Retrofit>(named("secondApi")) {
        Retrofit.Builder()
            .baseUrl(System.getProperty("ads.server.url") ?: "https://www.kiosk-ads.example/")
            .client(get(named("apiClient")))
            .addConverterFactory(GsonConverterFactory.create())
            .build()
    }

    // ── API services ──────────────────────────────────────────────────────────
    single<ApiService> { get<Retrofit>(named("mainApi")).create(ApiService::class.java) }
    single<SecondApiService> { get<Retrofit>(named("secondApi")).create(SecondApiService::class.java) }

    // ── Repository ────────────────────────────────────────────────────────────
    single { NetworkRepository(get(), get()) }

    // ── Non-ViewModel singletons ──────────────────────────────────────────────
    single { LocationUpdatesDataSource(androidContext()) }
    single { AgeGenderEstimator(androidContext()) }

    single { DownloadLimiter(3) }

    // AdsDownloader is given the download client with its long timeouts rather than apiClient.
    single { AdsDownloader(get(named("downloadClient"))) }

    // ── ViewModels ────────────────────────────────────────────────────────────
    viewModel { LoginViewModel(get(), get(), get(), get()) }
    // Each bare get() is resolved by the type of the matching constructor parameter. The arguments
    // must stay in constructor order, or Koin will look up the wrong type.
    viewModel {
        AdsViewModel(
            get(), get(), get(), get(), get(),
            get(),  // DownloadLimiter
            get(),  // AnalyticsTracker
            androidContext()
        )
    }
    viewModel { LocationViewModel(get()) }
    viewModel { KioskViewModel(get()) }
    // The qualifier is required here: both OkHttpClient definitions are named, so an unqualified
    // get() for OkHttpClient would find no definition.
    viewModel {
        SplashViewModel(
            get(), get(), get(),
            get(named("downloadClient")),
            get(),
            get(),     // AnalyticsTracker
            androidContext()
        )
    }
    viewModel { FaceViewModel(get(), get()) }
    viewModel { DriverEnrollViewModel(get(), get(), get(), get()) }
    // All seven get() calls are resolved by parameter type, and the Android context comes last.
    viewModel { QrViewModel(get(), get(), get(), get(), get(), get(), get(), androidContext()) }
    // ── Presence / Face / Firebase ────────────────────────────────────────────
    single { FirebaseFirestore.getInstance() }
    single { PresenceWriter(get()) }
    single { ArcFaceEmbedder(androidContext()) }
    viewModel { PixPresenceViewModel(get()) }

    // ── Analytics ─────────────────────────────────────────────────────────────
    single<AnalyticsTracker> { FirebaseAnalyticsTracker(androidContext()) }
}
