package com.ixriza.sdk.component.preload;

import android.webkit.WebResourceResponse;

import com.ixriza.sdk.component.util.EncryptUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.nio.charset.Charset;
import java.util.regex.Pattern;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;
import okio.Buffer;
import okio.BufferedSink;
import okio.BufferedSource;
import okio.Okio;
import okio.Source;

/**
 * The preload cache of one preload key and version: a web resource whose URL matches the key is
 * fetched once, kept in the session's folder with its content type and answered from there
 * afterwards. Other resources (the pages' data requests among them) are left to the WebView.
 */
public class SonicSession {

    private static final Charset UTF_8 = Charset.forName("UTF-8");
    private static final String TYPE_SUFFIX = ".type";

    private final Pattern key;
    private final String version;
    private final File folder;
    private final OkHttpClient client;

    SonicSession(String key, String version, File folder, OkHttpClient client) {
        this.key = Pattern.compile(key);
        this.version = version;
        this.folder = folder;
        this.client = client;
    }

    boolean isVersion(String version) {
        return this.version == null ? version == null : this.version.equals(version);
    }

    /**
     * The resource of {@code url} from the cache, fetched into it first if it is not there yet.
     * Null for a URL the key does not match, anything but http(s), or when the fetch fails: the
     * WebView then loads it itself.
     */
    public WebResourceResponse requestResource(String url) throws IOException {
        if (url == null || !(url.startsWith("http://") || url.startsWith("https://")) || !key.matcher(url).find()) {
            return null;
        }
        String name = EncryptUtil.md5(url);
        File body = new File(folder, name);
        File type = new File(folder, name + TYPE_SUFFIX);
        if (!body.exists() || !type.exists()) {
            if (!fetch(url, body, type)) {
                return null;
            }
        }
        BufferedSource typeSource = Okio.buffer(Okio.source(type));
        MediaType mediaType;
        try {
            mediaType = MediaType.parse(typeSource.readUtf8());
        } finally {
            typeSource.close();
        }
        String mimeType = mediaType != null ? mediaType.type() + "/" + mediaType.subtype() : "application/octet-stream";
        Charset charset = mediaType != null ? mediaType.charset(UTF_8) : UTF_8;
        return new WebResourceResponse(mimeType, charset.name(), new FileInputStream(body));
    }

    private boolean fetch(String url, File body, File type) throws IOException {
        Response response = client.newCall(new Request.Builder().url(url).build()).execute();
        try {
            ResponseBody responseBody = response.body();
            if (!response.isSuccessful() || responseBody == null) {
                return false;
            }
            if (!folder.isDirectory() && !folder.mkdirs()) {
                return false;
            }
            File part = new File(folder, body.getName() + ".part");
            MediaType mediaType = responseBody.contentType();
            write(part, responseBody.source());
            write(type, new Buffer().writeUtf8(mediaType != null ? mediaType.toString() : "application/octet-stream"));
            return part.renameTo(body);
        } finally {
            response.close();
        }
    }

    private static void write(File file, Source source) throws IOException {
        BufferedSink sink = Okio.buffer(Okio.sink(file));
        try {
            sink.writeAll(source);
        } finally {
            sink.close();
        }
    }
}
