/*
 * One shared OkHttpClient makes two kinds of asynchronous calls: post for the latest-package info
 * and download for the package itself. Each reports to the callback registered before the call, on
 * OkHttp's worker threads. cancel stops every call in flight, and a cancelled call is reported as
 * ERROR_CANCELED so callers can tell it from a network failure.
 */
package unnamed;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.ResponseBody;

/**
 * 请求最新安装包信息与断点续传下载安装包；回调都在网络线程上
 */
public class HttpClient {
    /** 请求被 {@link #cancel()} 取消 */
    public static final int ERROR_CANCELED = 1;
    /** 网络或读写失败 */
    public static final int ERROR_NETWORK = 2;
    /** 服务器返回了失败的 HTTP 状态码 */
    public static final int ERROR_SERVER = 3;

    private static final HttpClient INSTANCE = new HttpClient();

    private final OkHttpClient client = new OkHttpClient();
    private RequestCallback requestCallback;
    private DownloadListener downloadListener;

    public static HttpClient getInstance() {
        return INSTANCE;
    }

    public void setRequestCallback(RequestCallback callback) {
        requestCallback = callback;
    }

    public void setDownloadListener(DownloadListener listener) {
        downloadListener = listener;
    }

    public void post(String url, RequestBody body) {
        // Copied to a local when the call starts, so a later setRequestCallback does not redirect
        // calls already running; it must be set before post, since a null callback throws on the
        // worker thread.
        final RequestCallback callback = requestCallback;
        client.newCall(new Request.Builder().url(url).post(body).build()).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                callback.onLatestApkFail(failureCode(call));
            }

            @Override
            public void onResponse(Call call, Response response) {
                // try-with-resources closes the body on every path, returning the connection to
                // OkHttp's pool.
                try (ResponseBody body = response.body()) {
                    if (response.isSuccessful()) {
                        callback.onLatestApkSuccess(body.string());
                    } else {
                        callback.onLatestApkFail(ERROR_SERVER);
                    }
                } catch (IOException e) {
                    callback.onLatestApkFail(failureCode(call));
                }
            }
        });
    }

    /**
     * 下载到 path，从文件已有的长度处续传
     */
    public void download(String url, String path) {
        final DownloadListener listener = downloadListener;
        final File file = new File(path);
        // The file's current length is the resume point: a missing file gives 0 and a full
        // download, while 102400 bytes on disk give "bytes=102400-".
        final long start = file.length();
        Request request = new Request.Builder().url(url).header("Range", "bytes=" + start + "-").build();
        client.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                listener.onDownloadFail(failureCode(call));
            }

            @Override
            public void onResponse(Call call, Response response) {
                try (ResponseBody body = response.body()) {
                    if (!response.isSuccessful()) {
                        listener.onDownloadFail(ERROR_SERVER);
                        return;
                    }
                    // 206: the server resumes at start; 200: it sends the whole file again
                    boolean resume = response.code() == 206;
                    // With 206 the new bytes are appended after start; with 200 the file is opened
                    // without append, so it is truncated and counting restarts at 0.
                    long done = resume ? start : 0;
                    long total = done + body.contentLength();
                    int percent = -1;
                    byte[] buffer = new byte[8192];
                    try (InputStream in = body.byteStream(); OutputStream out = new FileOutputStream(file, resume)) {
                        int len;
                        while ((len = in.read(buffer)) != -1) {
                            out.write(buffer, 0, len);
                            done += len;
                            // Whole percent of the full file, e.g. 102400 of 262144 bytes gives
                            // 39; the listener is called only when that number changes, not on
                            // every 8 KB read.
                            int now = (int) (done * 100 / total);
                            if (percent != now) {
                                percent = now;
                                listener.onDownloadProgress(percent);
                            }
                        }
                    }
                } catch (IOException e) {
                    listener.onDownloadFail(failureCode(call));
                    return;
                }
                // Reached only when the body was read to its end; both failure paths return before
                // this.
                listener.onDownloadSuccess();
            }
        });
    }

    /**
     * 取消所有进行中的请求和下载
     */
    public void cancel() {
        client.dispatcher().cancelAll();
    }

    /** 失败时：被取消的请求为 ERROR_CANCELED，其余为 ERROR_NETWORK */
    private static int failureCode(Call call) {
        // isCanceled is true after cancel(), so the IOException a cancelled call raises maps to
        // ERROR_CANCELED.
        return call.isCanceled() ? ERROR_CANCELED : ERROR_NETWORK;
    }

    public interface RequestCallback {
        void onLatestApkSuccess(String body);

        void onLatestApkFail(int errorCode);
    }

    public interface DownloadListener {
        void onDownloadProgress(int percent);

        void onDownloadSuccess();

        void onDownloadFail(int errorCode);
    }
}
