/*
 * Retrofit interface whose one GET takes a full URL through @Url and emits the raw response body.
 */
package cn.com.zenvifen.nsh.network;

import io.reactivex.Observable;

import okhttp3.ResponseBody;

import retrofit2.http.GET;
import retrofit2.http.Url;

/**
 * 文件下载接口
 */
public interface DownloadService {

    @GET
    Observable<ResponseBody> downloadFile(@Url String downloadUrl);

}
