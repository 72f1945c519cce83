package com.ixriza.sdk.component.preload;

import android.webkit.MimeTypeMap;
import android.webkit.WebResourceResponse;

import com.ixriza.sdk.component.util.EncryptUtil;
import com.ixriza.sdk.core.IxriZaCore;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.regex.Pattern;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okio.BufferedSink;
import okio.Okio;

/**
 * The preloaded resources of one H5 page version: a resource whose URL matches the page pattern is
 * fetched once into the cache directory of that version and then served from there.
 */
public class SonicSession {

    private static final OkHttpClient CLIENT = new OkHttpClient();

    private final Pattern pattern;
    private final File cacheDir;

    SonicSession(String matchKey, String version) {
        pattern = Pattern.compile(matchKey);
        cacheDir = new File(IxriZaCore.getApplicationContext().getCacheDir(), "sonic/" + EncryptUtil.md5(matchKey) + "/" + version);
    }

    /** The resource from the cache, or null to let the WebView load it itself. */
    public WebResourceResponse requestResource(String url) throws IOException {
        if (url == null || !pattern.matcher(url).find()) {
            return null;
        }
        File file = new File(cacheDir, EncryptUtil.md5(url));
        if (!file.exists() && !download(url, file)) {
            return null;
        }
        String extension = MimeTypeMap.getFileExtensionFromUrl(url);
        String mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);
        return new WebResourceResponse(mimeType == null ? "text/html" : mimeType, "UTF-8", new FileInputStream(file));
    }

    private boolean download(String url, File file) throws IOException {
        try (Response response = CLIENT.newCall(new Request.Builder().url(url).build()).execute()) {
            if (!response.isSuccessful() || response.body() == null) {
                return false;
            }
            cacheDir.mkdirs();
            File partial = new File(cacheDir, file.getName() + ".part");
            try (BufferedSink sink = Okio.buffer(Okio.sink(partial))) {
                sink.writeAll(response.body().source());
            }
            return partial.renameTo(file);
        }
    }
}
