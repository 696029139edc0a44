/*
 * Builds a new DownloadService on every call. The OkHttp client allows five minutes for both reads
 * and writes. The Gson converter writes null fields, and the RxJava2 adapter lets the service
 * methods return Observable.
 */
package cn.com.zenvifen.nsh.network;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;

import retrofit2.Retrofit;
import retrofit2.adapter.rxjava2.RxJava2CallAdapterFactory;
import retrofit2.converter.gson.GsonConverterFactory;

public class HttpClientHelper {

    /**
     * 获取下载服务接口 用于下载文件
     */
    public static DownloadService getDownloadService(String baseUrl) {
        OkHttpClient.Builder httpClientBuilder = new OkHttpClient.Builder();
        // Only the read and write timeouts are raised, so the connect timeout stays at OkHttp's
        // default.
        httpClientBuilder.writeTimeout(5, TimeUnit.MINUTES).readTimeout(5, TimeUnit.MINUTES);
        Gson gson = new GsonBuilder().serializeNulls().create();

        OkHttpClient client = httpClientBuilder.build();
        // Retrofit rejects a baseUrl whose path does not end in "/". DownloadService passes a full
        // @Url, and that URL replaces the base for the request.
        Retrofit retrofit = new Retrofit.Builder()
                .addConverterFactory(GsonConverterFactory.create(gson))
                .addCallAdapterFactory(RxJava2CallAdapterFactory.create())
                .baseUrl(baseUrl)
                .client(client)
                .build();

        return retrofit.create(DownloadService.class);
    }
}
