// Host part of a device's app start, which Robolectric leaves out: Robolectric runs this in place of
// MyApplication. It starts the replacement servers (stubs/server) with their starting data, gives the
// device an id, clears the S3 transfer singletons a new process would not have, and creates the
// manifest's content providers before the app's own onCreate.
package com.taltatro.instaconnect_doctor.MyApplication;

import android.content.ContentProvider;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;
import android.provider.Settings;

import com.amazonaws.mobileconnectors.s3.transferutility.TransferNetworkLossHandler;

import org.robolectric.Robolectric;
import org.robolectric.util.ReflectionHelpers;

import stubs.server.Servers;

public class TestMyApplication extends MyApplication {
    private static final String TRANSFER = "com.amazonaws.mobileconnectors.s3.transferutility.";

    @Override
    public void onCreate() {
        try {
            Servers.start();
            Settings.Secure.putString(getContentResolver(), Settings.Secure.ANDROID_ID, "a1b2c3d4e5f60718");
            ReflectionHelpers.setStaticField(TransferNetworkLossHandler.class, "transferNetworkLossHandler", null);
            ReflectionHelpers.setStaticField(Class.forName(TRANSFER + "TransferDBUtil"), "transferDBBase", null);
            ReflectionHelpers.setStaticField(Class.forName(TRANSFER + "TransferStatusUpdater"), "transferStatusUpdater", null);
            ReflectionHelpers.setStaticField(Class.forName(TRANSFER + "TransferStatusUpdater"), "dbUtil", null);
            for (ProviderInfo provider : getPackageManager().getPackageInfo(getPackageName(), PackageManager.GET_PROVIDERS).providers) {
                Robolectric.buildContentProvider(Class.forName(provider.name).asSubclass(ContentProvider.class)).create(provider);
            }
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
        super.onCreate();
    }
}
