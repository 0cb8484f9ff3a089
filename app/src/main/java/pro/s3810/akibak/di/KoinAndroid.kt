/*
 * Starts Koin with Android implementations of the platform services, which the rest of the app
 * resolves through their interfaces.
 */
package pro.s3810.akibak.di

import android.content.Context

import org.koin.core.qualifier.named
import org.koin.dsl.module

import pro.s3810.akibak.data.KeyValueStore
import pro.s3810.akibak.data.PreferencesStore
import pro.s3810.akibak.platform.AndroidDeviceCalendar
import pro.s3810.akibak.platform.AndroidNotifier
import pro.s3810.akibak.platform.AndroidSso
import pro.s3810.akibak.platform.DeviceCalendar
import pro.s3810.akibak.platform.Notifier
import pro.s3810.akibak.platform.SecureStore
import pro.s3810.akibak.platform.SsoPlatform

fun initKoinAndroid(context: Context) {
    // The singletons keep the application context, not an activity that may have been passed in.
    val appContext = context.applicationContext
    initKoin(module {
        single<KeyValueStore> { PreferencesStore(appContext, "settings") }
        single<DeviceCalendar> { AndroidDeviceCalendar(appContext) }
        single<Notifier> { AndroidNotifier(appContext) }
        // There are two KeyValueStore singletons: the unqualified one backed by preferences named
        // "settings", and this one, reachable only with the SECURE qualifier.
        single<KeyValueStore>(named(SECURE)) { SecureStore(appContext) }
        single<SsoPlatform> { AndroidSso() }
    })
}
