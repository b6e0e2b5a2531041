/*
 * Sets up process-wide state when the app starts and keeps a download client that is opened only
 * when needed. onCreate runs in a fixed order: Realm configuration, logging and third-party SDKs,
 * then preferences, the restored session, the dependency graph, the my-list sync manager, and
 * finally a process lifecycle observer. Later steps read objects built by earlier ones. The
 * companion exposes the built graph and the running instance for static access. getFetch and
 * closeFetchIfIdle share the fetch field: getFetch reopens a client whenever the field is null or
 * closed, and closeFetchIfIdle closes it once nothing is left to download.
 */
package me.optimize

import android.app.Application
import android.content.Context
import android.os.Build
import androidx.lifecycle.ProcessLifecycleOwner
import app.account.PreferencesStore
import api.ApiV3
import app.component.AppComponent
import app.component.ContextHolder
import app.component.DaggerAppComponent
import app.di.NetworkModule
import app.di.SubscriptionModule
import app.di.FeaturesModule
import app.di.SessionModule
import app.di.PreferencesModule
import app.di.ResourcesModule
import app.features.RemoteFeaturesProvider
import eventbus.EventBus
import events.AppEvent
import base.DaggerInjector
import logging.Logger
import app.logging.ReleaseTree
import app.mylist.MyListRepositoryImpl
import app.mylist.MyListSyncManager
import app.network2.SessionManager
import app.notification.PushNotifications
import app.notification.PushTokenRegistrar
import app.reporting.ErrorReporter
import app.storage.MediaRealmMigration
import app.storage.PreferencesCredentialsStore
import app.sync.DownloadListener
import app.tracking.AnalyticsTracker
import app.tracking.registerUser
import androidx.multidex.MultiDex
import com.google.firebase.analytics.FirebaseAnalytics
import com.google.firebase.messaging.FirebaseMessaging
import com.tonyodev.fetch2.Download
import com.tonyodev.fetch2.Fetch
import com.tonyodev.fetch2.FetchConfiguration
import com.tonyodev.fetch2.Status
import com.tonyodev.fetch2okhttp.OkHttpDownloader
import com.vimeo.networking.Configuration
import com.vimeo.networking.VimeoClient
import io.intercom.android.sdk.Intercom
import io.realm.Realm
import io.realm.RealmConfiguration
import me.optimize.features.RemoteFeatures
import okhttp3.OkHttpClient

class App : Application() {
    /**
     * Null until the first getFetch. After closeFetchIfIdle it may hold a closed instance, which
     * isFetchOpen treats the same as null.
     */
    private var fetch: Fetch? = null

    override fun attachBaseContext(context: Context) {
        super.attachBaseContext(context)
        // Installs multidex support before onCreate runs, so the startup code can load classes
        // from secondary dex files.
        MultiDex.install(this)
    }

    private fun isFetchOpen(): Boolean {
        return if (fetch == null) {
            false
        } else !fetch!!.isClosed
    }

    fun getFetch(): Fetch {
        // A new client is built whenever none exists or the previous one was closed, so this
        // method never returns a closed instance. The download listener is attached once to each
        // new instance.
        if (!isFetchOpen()) {
            val okHttpClient = OkHttpClient.Builder()
                .build()
            val fetchDownloader = OkHttpDownloader(okHttpClient)
            val fetchConfiguration = FetchConfiguration.Builder(this)
                .setHttpDownloader(fetchDownloader)
                .enableRetryOnNetworkGain(true)
                .setDownloadConcurrentLimit(4)
                .build()
            fetch = Fetch.Impl.getInstance(fetchConfiguration).enableLogging(true)
            fetch?.addListener(DownloadListener())
        }
        return fetch!!
    }

    /**
     * Compares the installed version code with the one saved in preferences and stores the
     * installed one when they differ. With deleteDb true, a change first clears the account and
     * every Realm object; for example, saved 0 and installed 57 would wipe the data and then save
     * 57. If package info yields no code, nothing changes. onCreate calls this with the default
     * false, so there only the saved code is updated.
     */
    private fun handleVersionChange(preferences: PreferencesStore, deleteDb: Boolean = false) {
        val packageManager = applicationContext.packageManager
        val currentVersionCode: Long?

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            currentVersionCode = packageManager?.getPackageInfo(
                "me.optimize",
                0
            )?.longVersionCode
        } else {
            currentVersionCode = packageManager?.getPackageInfo(
                "me.optimize",
                0
            )?.versionCode?.toLong()

        }

        val savedVersionCode: Long = preferences.versionCode
        if (currentVersionCode != null && savedVersionCode != currentVersionCode) {
            if (deleteDb) {
                preferences.clearAccount()
                // Runs after setDefaultConfiguration in onCreate, so the default instance opens
                // with the configured schema and migration.
                Realm.getDefaultInstance().executeTransaction { realm -> clearRealm(realm) }
            }
            preferences.versionCode = currentVersionCode
        }
    }

    private fun clearRealm(realm: Realm) {
        realm.deleteAll()
    }

    /**
     * Treats every download whose status value is below COMPLETED's as still pending. When none
     * are pending, including an empty list, the client is closed and the next getFetch builds a
     * fresh one.
     */
    private fun onFetchListUpdated(downloads: List<Download>) {
        val pending = ArrayList<Download>()
        for (download in downloads) {
            if (download.status.value < Status.COMPLETED.value) {
                pending.add(download)
            }
        }
        if (pending.isEmpty() && fetch != null) {
            fetch!!.close()
        }
    }

    fun closeFetchIfIdle() {
        if (isFetchOpen()) {
            // The list arrives through an asynchronous callback, so the close can happen after
            // this method has returned.
            fetch?.getDownloads { downloads: List<Download> ->
                onFetchListUpdated(
                    downloads
                )
            }
        }
    }

    override fun onCreate() {
        super.onCreate()
        instance = this

        // Realm must be initialized and its default configuration set before handleVersionChange
        // or any repository opens the default instance.
        Realm.init(this)
        val config: RealmConfiguration = RealmConfiguration.Builder()
            .schemaVersion(22)
            .compactOnLaunch()
            .migration(MediaRealmMigration())
            .allowWritesOnUiThread(true)
            .build()
        Realm.setDefaultConfiguration(config)

        //Init logging
        ErrorReporter.init(this, "YOUR_ERROR_REPORTER_API_KEY")
        Logger.plant(ReleaseTree())

        //Init Vimeo, Intercom
        val configurationBuilder = Configuration.Builder("YOUR_VIMEO_ACCESS_TOKEN").setCacheDirectory(
            this.getCacheDir()
        )
        // The optimize.server setting points Vimeo's /videos/{id} at the local server.
        System.getProperty("optimize.server")?.let { configurationBuilder.setBaseUrl("$it/") }
        val configuration = configurationBuilder.build()
        VimeoClient.initialize(configuration)
        Intercom.initialize(
            this,
            "YOUR_INTERCOM_API_KEY",
            "YOUR_INTERCOM_APP_ID"
        )
        val firebaseMessaging = FirebaseMessaging.getInstance()
        firebaseMessaging.subscribeToTopic("daily_wisdom")
        PushNotifications.initialize(this)

        AnalyticsTracker.init(FirebaseAnalytics.getInstance(this))
        // The tracker is initialized on the line above, so sharedInstance is ready to log the
        // launch event.
        AnalyticsTracker.sharedInstance.track(AnalyticsTracker.AnalyticsEvent.AppLaunch)

        // Build app component.
        val ctx = this.getApplicationContext()

        val sharedPreferenceModule = PreferencesModule(ctx)
        // The same preferences module is also passed to the component builder below.
        val preferences: PreferencesStore = sharedPreferenceModule.providePreferences()

        handleVersionChange(preferences)

        val credentialsStore = PreferencesCredentialsStore(preferences)
        // The account is read once here. It decides below whether user identity goes to logging,
        // Intercom and Firebase, and whether the push token is registered or the my-list state is
        // reset.
        val userSession = SessionManager(credentialsStore, preferences)
        val account = userSession.account

        if (account != null) {
            ReleaseTree.setSessionId(account.id.toString())
            Intercom.client().registerUser(
                this,
                account
            );
            FirebaseAnalytics.getInstance(this).setUserId(account.id.toString())
        }

        // The graph receives the session manager and preferences module created above, so injected
        // code works with the session restored here.
        appComponent = DaggerAppComponent.builder()
            .contextHolder(ContextHolder(this))
            .networkModule(NetworkModule(ApiV3.baseUrl))
            .resourcesModule(ResourcesModule())
            .preferencesModule(sharedPreferenceModule)
            .sessionModule(SessionModule(userSession))
            .subscriptionModule(SubscriptionModule())
            .featuresModule(
                FeaturesModule(
                    RemoteFeaturesProvider(
                        cacheDirectory = filesDir
                    )
                )
            )
            .build()

        // Fetched features that require an upgrade open the upgrade wall on the screen in front.
        appComponent.featureManager.setFeaturesListener { flags: RemoteFeatures ->
            if (flags.upgrade_required_reason_apiv3) EventBus.post(AppEvent.UpgradeRequired())
        }

        // Assigned only after the component is built, because the registrar needs the component's
        // apiV3 client.
        userSession.pushTokenRegistrar = PushTokenRegistrar(appComponent.apiV3)

        val injector = DaggerInjector.builder().appComponent(
            appComponent
        ).build()

        // Initialize MyListSyncManager with its local and remote sources.
        val prefStore: PreferencesStore =
            appComponent.preferences
        // Local list storage reads the component's preferences, while the remote source is the
        // injector's feed repository. initialize runs before sharedInstance is used below and by
        // the lifecycle observer.
        val localSource = MyListRepositoryImpl(
            sharedPreferencesProvider = prefStore
        )
        val remoteSource = injector.feedRepository
        app.mylist.MyListSyncManager.initialize(
            localSource,
            remoteSource
        )

        if (account == null) {
            // Make sure that local state is cleared.
            app.mylist.MyListSyncManager.sharedInstance.reset()
        } else {
            // With an account present, the registrar assigned above sends the push token; the safe
            // call skips this if the registrar is null.
            userSession.pushTokenRegistrar?.register(null)
        }

        val processLifecycleOwner = ProcessLifecycleOwner.get()

        // Because it observes the process lifecycle, the listener reacts to the whole app entering
        // or leaving the foreground, not to single activities.
        processLifecycleOwner.lifecycle.addObserver(
            AppLifecycleListener(
                injector.userProvider,
                appComponent
                    .billingSubscription,
                app.mylist.MyListSyncManager.sharedInstance,
                appComponent
                    .featureManager
            )
        )
    }

    companion object {
        /**
         * Assigned once in onCreate, and only this class can set it. Reading it before then throws
         * UninitializedPropertyAccessException.
         */
        lateinit var appComponent: AppComponent
            private set

        /**
         * The running application, set first thing in onCreate.
         */
        lateinit var instance: App
            private set
    }
}
