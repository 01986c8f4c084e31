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

        // Uncaught throwables are recorded, then handed on to the previous handler, which ends the
        // process as the system does.
        val previousHandler = Thread.getDefaultUncaughtExceptionHandler()
        Thread.setDefaultUncaughtExceptionHandler { thread, throwable ->
            FirebaseCrashlytics.getInstance().recordException(throwable)
            previousHandler?.uncaughtException(thread, throwable)
        }

        // Koin starts after Crashlytics, so errors during module setup are recorded.
        startKoin {
            androidContext(this@MyApp)
            modules(appModule)
        }
    }
}
