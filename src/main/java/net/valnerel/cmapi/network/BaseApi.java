/*
 * Gives every subclass one shared OkHttpClient, built once in a static block with a JSON
 * Content-Type header, timeouts and TLS settings from SslUtils. Each instance gets its own
 * Retrofit pointed at https on port 8445 of AppInfo.asHost. buildParams adds partid, appid and a
 * fresh six-digit random value to each request's query.
 */
package net.valnerel.cmapi.network;

import android.support.annotation.NonNull;

import java.io.IOException;
import java.util.HashMap;
import java.util.Random;
import java.util.concurrent.TimeUnit;

import net.valnerel.cmapi.app.AppInfo;
import net.valnerel.cmapi.util.LogUtils;

import okhttp3.HttpUrl;
import okhttp3.Interceptor;
import okhttp3.OkHttpClient;
import okhttp3.Response;

import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

public class BaseApi {
    protected static OkHttpClient okHttpClient;
    /**
     * Static initialization finishes before any instance exists, so okHttpClient is already built
     * when this field initializer runs createRetrofit.
     */
    protected final Retrofit retrofit = createRetrofit();
    static {
        // Connect timeout is 10 seconds; write and read timeouts are 30 seconds each.
        OkHttpClient.Builder okHttpBuilder = new OkHttpClient.Builder()
                .addInterceptor(new Interceptor() {
                    @Override
                    public Response intercept(@NonNull Chain chain) throws IOException {
                        // header() replaces any Content-Type already on the request, so every call
                        // is labelled as UTF-8 JSON.
                        return chain.proceed(chain.request().newBuilder()
                                .header("Content-Type", "application/json; charset=UTF-8")
                                .build());
                    }
                })
                .connectTimeout(10, TimeUnit.SECONDS)
                .writeTimeout(30, TimeUnit.SECONDS)
                .readTimeout(30, TimeUnit.SECONDS);
        // The socket factory, trust manager and hostname verifier all come from SslUtils, so TLS
        // behaviour is decided there.
        SslUtils.SslParams sslParams = SslUtils.createSslParams();
        okHttpBuilder.sslSocketFactory(sslParams.socketFactory, sslParams.trustManager);
        okHttpBuilder.hostnameVerifier(SslUtils.hostnameVerifier);
        BaseApi.okHttpClient = okHttpBuilder.build();
    }

    /**
     * The host is read from AppInfo.asHost when each instance is constructed. Later changes to it
     * affect only instances created afterwards.
     */
    private Retrofit createRetrofit() {
        Retrofit.Builder retrofitBuilder = new Retrofit.Builder();
        HttpUrl httpUrl = new HttpUrl.Builder()
                .scheme("https").host(AppInfo.asHost).port(8445).build();
        LogUtils.d("SdvnBaseApi", httpUrl.toString());
        retrofitBuilder.baseUrl(httpUrl)
                .addConverterFactory(GsonConverterFactory.create());
        if (okHttpClient != null) {
            retrofitBuilder.client(okHttpClient);
        }
        return retrofitBuilder.build();

    }

    @NonNull
    protected HashMap<String, String> buildParams() {
        HashMap<String, String> params = new HashMap<>();
        // Both ids must be non-empty. Otherwise this throws IllegalStateException on the calling
        // thread before any request is enqueued.
        if (AppInfo.partnerId.isEmpty() || AppInfo.appId.isEmpty()) {
            throw new IllegalStateException("Request this api Must be CMAPI init");
        }
        params.put("partid", AppInfo.partnerId);
        params.put("appid", AppInfo.appId);
        // A new random value is generated for each call, so two requests normally carry different
        // values.
        params.put("random", genRandomNum());
        return params;
    }


    /**
     * 生成6位数字的随机码
     */
    public String genRandomNum() {
        int maxNum = 10;
        int i;
        int count = 0;
        char[] digits = {'0', '1', '2', '3', '4',
                '5', '6', '7', '8', '9'};
        StringBuilder code = new StringBuilder();
        // nextInt(10) returns 0 to 9, so each pass appends exactly one digit, and the loop runs
        // six times. Leading zeros are kept, for example "043917".
        Random r = new Random();
        while (count < 6) {
            i = Math.abs(r.nextInt(maxNum));
            if (i >= 0 && i < digits.length) {
                code.append(digits[i]);
                count++;
            }
        }

        return code.toString();
    }
}
