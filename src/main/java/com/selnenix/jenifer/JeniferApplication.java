/*
 * Starts the Yandex Metrica and AppsFlyer SDKs in the application's onCreate, each with a key read
 * from string resources, before any activity is created.
 */
package com.selnenix.jenifer;

import android.app.Application;

import com.appsflyer.AppsFlyerLib;
import com.yandex.metrica.YandexMetrica;
import com.yandex.metrica.YandexMetricaConfig;

public class JeniferApplication extends Application {

    @Override
    public void onCreate() {
        super.onCreate();
        YandexMetrica.activate(this, YandexMetricaConfig.newConfigBuilder(getString(R.string.appmetrica_api_key)).build());
        AppsFlyerLib.getInstance().init(getString(R.string.appsflyer_dev_key), null, this);
    }
}
