package com.branetor.kbsintranett;

import android.os.Handler;
import android.os.Looper;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

/**
 * The app's one REST client. Every request carries the WordPress session cookie that UserManager
 * holds at the time it is sent. The site's address is the setting "kbs.baseUrl" (a system
 * property), by default the intranet site, so a run can point the app at another server.
 */
public class RetrofitClient {

    public static final String DEFAULT_BASE_URL = "https://intranet.example/";

    private static WordPressApiService apiService;

    /**
     * Ends with a slash, so the endpoint paths resolve under it.
     */
    public static String getBaseUrl() {
        return System.getProperty("kbs.baseUrl", DEFAULT_BASE_URL);
    }

    public static synchronized WordPressApiService getApiService() {
        if (apiService == null) {
            OkHttpClient client = new OkHttpClient.Builder()
                    .addInterceptor(chain -> {
                        Request request = chain.request();
                        String cookie = UserManager.getInstance().getCookie();
                        if (cookie != null) {
                            request = request.newBuilder().header("Cookie", cookie).build();
                        }
                        return chain.proceed(request);
                    })
                    .build();

            Handler mainHandler = new Handler(Looper.getMainLooper());
            apiService = new Retrofit.Builder()
                    .baseUrl(getBaseUrl())
                    .client(client)
                    // Callbacks touch views, so they run on the main thread.
                    .callbackExecutor(mainHandler::post)
                    .addConverterFactory(GsonConverterFactory.create())
                    .build()
                    .create(WordPressApiService.class);
        }
        return apiService;
    }

    /**
     * Drops the client (at logout), so the next call builds a new one.
     */
    public static synchronized void clearClient() {
        apiService = null;
    }
}
