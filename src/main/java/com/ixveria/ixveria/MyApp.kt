package com.ixveria.ixveria

import android.app.Application
import com.google.firebase.FirebaseApp
import com.google.firebase.crashlytics.FirebaseCrashlytics
import com.ixveria.ixveria.DI.appModule
import org.koin.android.ext.koin.androidContext
import org.koin.core.context.startKoin

open class MyApp : Application() {
    override fun onCreate() {
        super.onCreate()
        FirebaseApp.initializeApp(this)
        FirebaseCrashlytics.getInstance()
            .setCrashlyticsCollectionEnabled(true)

        // The previous handler is not chained, so only recordException runs for uncaught
        // throwables.
        Thread.setDefaultUncaughtExceptionHandler { _, throwable ->
            FirebaseCrashlytics.getInstance().recordException(throwable)
        }

        // Koin starts after Crashlytics, so errors during module setup are recorded.
        startKoin {
            androidContext(this@MyApp)
            modules(appModule)
        }
    }
}
