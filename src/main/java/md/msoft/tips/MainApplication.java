/*
 * Sets up process-wide state once, when the application starts. The state is the application
 * context, Crashlytics, a device id stored in preferences, the signed-in Firebase user, the
 * Realtime Database with disk persistence, Remote Config, a notification channel and the image
 * loader, all kept in static fields that other code reads. The Remote Config URLs are copied into
 * ApiConstants twice: first from the values Remote Config already holds, then again after a
 * successful fetch-and-activate. Only after that fetch does RestClient.init run and a
 * RestClientOnInitilizeEvent get posted, so subscribers learn that the client is ready. Activity
 * lifecycle callbacks keep a static flag that tells whether an activity is currently resumed.
 */
package md.msoft.tips;

import android.app.Activity;
import android.app.Application;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.widget.Toast;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.google.firebase.remoteconfig.FirebaseRemoteConfigSettings;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;

import java.util.Date;

import md.msoft.tips.api.ApiConstants;
import md.msoft.tips.api.RestClient;
import md.msoft.tips.data.event.RestClientOnInitilizeEvent;
import md.msoft.tips.repository.PreferenceRepository;
import md.msoft.tips.utils.AppUtils;

import org.greenrobot.eventbus.EventBus;

public class MainApplication extends Application implements Application.ActivityLifecycleCallbacks {
    public static String ApiToken = "";

    public static Date ApiTokenExpired;
    public static String ApiILabToken = "";
    public static Date ApiILabToken_LastUse;
    public static final String TAG = "Tips.Md";
    public static FirebaseUser currentUser;

    public static FirebaseCrashlytics crashlytics;
    public static FirebaseDatabase database;
    public static Context context;
    public static FirebaseRemoteConfig firebaseRemoteConfig;

    /**
     * Any resume sets this and any pause clears it. Android pauses the old activity before it
     * resumes the new one, so the flag ends up true while any activity is in front.
     */
    private static boolean applicationActivityIsVisible;

    public static int navigationCurrentItem = 0;

    @Override
    public void onCreate() {
        super.onCreate();
        // Registering here, in Application.onCreate, comes before any activity is created, so no
        // resume or pause is missed.
        registerActivityLifecycleCallbacks(this);
        initApplication();
    }

    private void initApplication() {
        // Set first so the steps below, and anything they call, can already read
        // MainApplication.context.
        MainApplication.context = getApplicationContext();
        // The steps run in order: preferences, Firebase, channel, image loader. An exception from
        // any of them skips every later step and only shows its message as a toast.
        try {
            crashlytics = FirebaseCrashlytics.getInstance();
            initAppPreferences();
            initFirebase();
            initFirebaseMessaging();
            final IntentFilter intentFilter = new IntentFilter();
            intentFilter.addAction(Intent.ACTION_PACKAGE_REMOVED);
            intentFilter.addAction(Intent.ACTION_PACKAGE_FULLY_REMOVED);
            intentFilter.addDataScheme("package");
            initImageLoader();
        } catch (Exception ex) {
            Toast.makeText(this, ex.getMessage(), Toast.LENGTH_LONG).show();
        }
    }

    private void initFirebase() {
        // A snapshot taken at start; it is null when no user is signed in.
        currentUser = FirebaseAuth.getInstance().getCurrentUser();
        database = FirebaseDatabase.getInstance();
        // Firebase requires persistence to be set before the database instance is used in any
        // other way, which is why it comes right after getInstance.
        database.setPersistenceEnabled(true);
        firebaseRemoteConfig = FirebaseRemoteConfig.getInstance();
        // These XML defaults are what getString returns until fetched values are activated.
        firebaseRemoteConfig.setDefaultsAsync(R.xml.remote_app_config);

        // A one-second minimum interval means the fetch on each start goes to the server instead
        // of reusing an older cached result.
        FirebaseRemoteConfigSettings configSettings = new FirebaseRemoteConfigSettings.Builder()
                .setMinimumFetchIntervalInSeconds(1L)
                .build();
        firebaseRemoteConfig.setConfigSettingsAsync(configSettings);
        // These reads take whatever Remote Config holds at this moment: values activated in an
        // earlier run, or defaults. api_base_url is read only here, not in the completion
        // listener.
        ApiConstants.BASE_URL = firebaseRemoteConfig.getString("api_base_url");
        ApiConstants.PAY_URL= firebaseRemoteConfig.getString("pay_url");
        ApiConstants.CONTACTS_URL= firebaseRemoteConfig.getString("contacts_url");
        ApiConstants.OFERTA_URL= firebaseRemoteConfig.getString("oferta_url");
        ApiConstants.PRIVACY_URL= firebaseRemoteConfig.getString("privacy_url");

        Task<Boolean> fetchAndActivate = firebaseRemoteConfig.fetchAndActivate();
        fetchAndActivate.addOnCompleteListener(new OnCompleteListener<Boolean>() {
            @Override
            public void onComplete(Task<Boolean> task) {
                // When the task fails, nothing here runs, so this path neither calls
                // RestClient.init nor posts the event.
                if (task.isSuccessful()) {
                    ApiConstants.PAY_URL= firebaseRemoteConfig.getString("pay_url");
                    ApiConstants.CONTACTS_URL= firebaseRemoteConfig.getString("contacts_url");
                    ApiConstants.OFERTA_URL= firebaseRemoteConfig.getString("oferta_url");
                    ApiConstants.PRIVACY_URL= firebaseRemoteConfig.getString("privacy_url");
                    RestClient.init();
                    EventBus.getDefault().post(new RestClientOnInitilizeEvent());
                }
            }
        });
    }

    private void initFirebaseMessaging() {
        // Notification channels exist only from API 26; older versions skip this. Creating a
        // channel whose id already exists leaves its user settings as they are.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            String channelId = getString(R.string.default_notification_channel_id);
            String channelName = getString(R.string.default_notification_channel_name);
            NotificationManager notificationManager =
                    getSystemService(NotificationManager.class);
            NotificationChannel channel = new NotificationChannel(channelId,
                    channelName,  NotificationManager.IMPORTANCE_DEFAULT);
            channel.enableLights(true);
            channel.setLightColor(Color.RED);
            channel.enableVibration(true);

            notificationManager.createNotificationChannel(channel);
        }
    }

    private void initAppPreferences() {
        String deviceId = Settings.Secure.getString(this.getContentResolver(), Settings.Secure.ANDROID_ID);
        // ANDROID_ID may be "unknown" or null; either case gets a random UUID instead.
        if ("unknown".equals(deviceId)) {
            deviceId = AppUtils.createRandomUUID();
        }
        if (deviceId == null) {
            deviceId = AppUtils.createRandomUUID();
        }
        // Only the first id is kept; on later starts the id computed above is thrown away.
        if (!PreferenceRepository.current().isDeviceIdSet()) {
            PreferenceRepository.current().updateDeviceId(deviceId);
        }
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle bundle) {

    }

    @Override
    public void onActivityDestroyed(Activity activity) {

    }

    @Override
    public void onActivityPaused(Activity activity) {
        applicationActivityIsVisible = false;
    }

    @Override
    public void onActivityResumed(Activity activity) {
        applicationActivityIsVisible = true;
    }

    /**
     * Reports the last resume or pause seen by the callbacks.
     */
    public static boolean isActivityVisible() {
        return applicationActivityIsVisible;
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle bundle) {

    }

    @Override
    public void onActivityStarted(Activity activity) {

    }

    @Override
    public void onActivityStopped(Activity activity) {

    }

    /**
     * Images are cached in memory and on disk, and ic_empty is shown while loading, for an empty
     * URI and on failure. denyCacheImageMultipleSizesInMemory keeps a single decoded size for each
     * URI in memory. init must run before any image is displayed.
     */
    private void initImageLoader() {
        // CACHE
        DisplayImageOptions defaultOptions = new DisplayImageOptions.Builder()
                .cacheInMemory(true)
                .cacheOnDisk(true)
                .showImageOnLoading(R.drawable.ic_empty)
                .showImageForEmptyUri(R.drawable.ic_empty)
                .showImageOnFail(R.drawable.ic_empty)
                .build();

        ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(this)
                .denyCacheImageMultipleSizesInMemory()
                .defaultDisplayImageOptions(defaultOptions)
                .build();
        ImageLoader.getInstance().init(config);
    }
}
