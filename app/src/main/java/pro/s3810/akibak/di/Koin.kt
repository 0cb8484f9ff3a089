/*
 * Builds the Koin dependency graph: one HttpClient that routes through DemoSwitchEngine over the
 * platform engine, plus repository and store singletons that resolve it and each other by type
 * through get(). initKoin must run before any lookup.
 */
package pro.s3810.akibak.di

import io.ktor.client.HttpClient
import io.ktor.client.plugins.HttpTimeout
import io.ktor.client.plugins.UserAgent
import org.koin.core.context.startKoin
import org.koin.core.module.Module
import org.koin.core.qualifier.named
import org.koin.dsl.module
import pro.s3810.akibak.api.AkibaClient
import pro.s3810.akibak.api.dev0AccessHeaders
import pro.s3810.akibak.data.AccountStore
import pro.s3810.akibak.data.AccountSync
import pro.s3810.akibak.data.AppStore
import pro.s3810.akibak.data.EventsRepository
import pro.s3810.akibak.data.MoeRepository
import pro.s3810.akibak.data.NewsRepository
import pro.s3810.akibak.data.ScheduleRepository
import pro.s3810.akibak.demo.DemoSwitchEngine
import pro.s3810.akibak.platform.platformHttpEngine

const val SECURE = "secure"

/** platformModule と dataModule を読み込んで Koin を開始する */
fun initKoin(platformModule: Module) {
    // Koin's startKoin sets up a global context, so calling initKoin a second time while it is
    // running throws.
    startKoin {
        modules(platformModule, dataModule)
    }
}

val dataModule = module {
    // Each single is created on first lookup and then reused.
    single {
        HttpClient(DemoSwitchEngine(platformHttpEngine())) {
            install(HttpTimeout) {
                connectTimeoutMillis = 10_000
                // The connect step fails after 10 s, and a whole request fails after 30 s.
                requestTimeoutMillis = 30_000
            }
            install(UserAgent) { agent = "AkibaK-App" }
            install(dev0AccessHeaders)
        }
    }
    single { AkibaClient(get()) }
    single { EventsRepository(get()) }
    single { ScheduleRepository(get(), get()) }
    single { MoeRepository() }
    single { AppStore(get()) }
    // named(SECURE) asks for the binding registered under that qualifier, not an unqualified one
    // of the same type.
    single { AccountStore(get(named(SECURE))) }
    // HTTP は get() の共通 HttpClient をそのまま使う。
    single { AccountSync(get(), get(), get(), get(), get()) }
    single { NewsRepository(get(), get(), get()) }
}
