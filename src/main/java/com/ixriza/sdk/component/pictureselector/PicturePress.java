/*
 * Compresses image files in two stages and returns the results as byte arrays. Luban first writes
 * compressed files at quality 80 with ignoreBy COMPRESS_THRESHOLD, then compressFile passes each
 * output path to ImageCompressor.compress with the caller's width, height and size limits.
 * pressPath and pressPaths validate input and run Luban asynchronously, reporting through
 * callbacks held in the static pathCallback and pathsCallback fields. pressFileSync and
 * pressFilesSync validate the same way but go through the blocking compressToFiles and return the
 * bytes directly. Because the callbacks are static, a result that arrives after a newer call has
 * replaced the field goes to the newer callback.
 */
package com.ixriza.sdk.component.pictureselector;

import android.content.Context;
import android.text.TextUtils;

import com.luck.picture.lib.compress.OnCompressListener;
import com.luck.picture.lib.entity.LocalMedia;
import com.ixriza.sdk.component.util.FileUtil;
import com.ixriza.sdk.component.util.LogUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class PicturePress {

    public static final int COMPRESS_THRESHOLD = 50;
    /**
     * pathsCallback and pathCallback are set by pressPaths and pressPath before validation and are
     * read only when Luban reports back. Each therefore holds the callback of the latest call,
     * even one that failed validation.
     */
    public static GetPressPathsCallback pathsCallback;
    public static GetPressPathCallback pathCallback;
    public static final String TAG = PicturePress.class.getSimpleName();

    public static void pressPaths(Context context, List<String> paths, int maxWidth, int maxHeight, int maxSize, GetPressPathsCallback callback) {
        if (callback == null) {
            LogUtil.i(TAG, "callback == null");
            return;
        }
        // The callback is stored before validation. When validation fails the method returns
        // without calling it, so the caller gets no error callback.
        pathsCallback = callback;
        if (!checkParams(context, paths, maxWidth, maxHeight, maxSize)) {
            return;
        }
        compressPaths(context, paths, maxWidth, maxHeight, maxSize);
    }

    public static void pressPath(Context context, String path, int maxWidth, int maxHeight, int maxSize, GetPressPathCallback callback) {
        if (callback == null) {
            LogUtil.i(TAG, "callback == null");
            return;
        }
        pathCallback = callback;
        if (!checkSingleParams(context, path, maxWidth, maxHeight, maxSize)) {
            return;
        }
        pressSingle(context, path, maxWidth, maxHeight, maxSize);
    }

    /**
     * Compresses one file without validation; pressPath validates first. pathCallback must be set
     * before this is called, since the listener calls it without a null check.
     */
    public static void pressSingle(Context context, String path, final int maxWidth, final int maxHeight, final int maxSize) {
        List<LocalMedia> medias = new ArrayList<>();
        LocalMedia media = new LocalMedia();
        media.setCut(false);
        media.setPath(path);
        medias.add(media);
        com.luck.picture.lib.compress.Luban.with(context).loadMediaData(medias).ignoreBy(COMPRESS_THRESHOLD).isCamera(false).setCompressQuality(80).setTargetDir("").setFocusAlpha(false).setNewCompressFileName("").setCompressListener(new OnCompressListener() {
            @Override
            public void onStart() {
                LogUtil.i(TAG, "onStart...");
            }

            @Override
            public void onSuccess(List<LocalMedia> compressed) {
                // A null or empty result is only logged, and pathCallback is not called in that
                // case.
                if (compressed != null && compressed.size() != 0) {
                    Iterator<LocalMedia> iterator = compressed.iterator();
                    // Only the first compressed item is used, which matches the single input.
                    if (iterator.hasNext()) {
                        LocalMedia compressedMedia = iterator.next();
                        LogUtil.i(TAG, "localMedia getCompressPath is:" + compressedMedia.getCompressPath());
                        // A null from compressFile, as for an empty compress path, is passed to
                        // getByte as is.
                        byte[] bytes = compressFile(compressedMedia.getCompressPath(), maxWidth, maxHeight, maxSize);
                        pathCallback.getByte(bytes);
                    }

                } else {
                    LogUtil.e(TAG, "press fail");
                }
            }

            @Override
            public void onError(Throwable e) {
                LogUtil.e(TAG, "press error");
                // The error callback always receives null here.
                pathCallback.happenError(null);
            }
        }).launch();
    }

    /**
     * Builds one LocalMedia per path and compresses them all in one Luban run. The bytes of every
     * output are collected into results in Luban's order before pathsCallback is called once.
     */
    public static void compressPaths(Context context, List<String> paths, final int maxWidth, final int maxHeight, final int maxSize) {
        List<LocalMedia> medias = new ArrayList<>();
        final List<byte[]> results = new ArrayList<>();
        Iterator<String> iterator = paths.iterator();

        while (iterator.hasNext()) {
            String path = iterator.next();
            LocalMedia media = new LocalMedia();
            media.setCut(false);
            media.setPath(path);
            medias.add(media);
        }

        com.luck.picture.lib.compress.Luban.with(context).loadMediaData(medias).ignoreBy(COMPRESS_THRESHOLD).isCamera(false).setCompressQuality(80).setTargetDir("").setFocusAlpha(false).setNewCompressFileName("").setCompressListener(new OnCompressListener() {
            @Override
            public void onStart() {
                LogUtil.i(PicturePress.TAG, "onStart...");
            }

            @Override
            public void onSuccess(List<LocalMedia> compressed) {
                if (compressed != null && compressed.size() != 0) {
                    Iterator<LocalMedia> compressedIterator = compressed.iterator();

                    while (compressedIterator.hasNext()) {
                        LocalMedia compressedMedia = compressedIterator.next();
                        LogUtil.i(PicturePress.TAG, "localMedia getCompressPath is:" + compressedMedia.getCompressPath());
                        byte[] bytes = compressFile(compressedMedia.getCompressPath(), maxWidth, maxHeight, maxSize);
                        // Null bytes are added too, so results keeps one entry per compressed
                        // item.
                        results.add(bytes);
                    }

                    pathsCallback.getBytes(results);
                } else {
                    LogUtil.e(PicturePress.TAG, "press fail");
                }
            }

            @Override
            public void onError(Throwable e) {
                LogUtil.e(PicturePress.TAG, "press error");
                // results is filled only in onSuccess, so unless onSuccess ran first the error
                // callback receives an empty list.
                pathsCallback.happenError(results);
            }
        }).launch();
    }

    /**
     * Checks run in this order: context, non-empty path, file existence, an image extension, then
     * positive limits. The first failure is logged and returns false. The extension test ignores
     * case, so "IMG_1.JPG" passes and "a.heic" fails, and a maxSize of 0 fails.
     */
    public static boolean checkSingleParams(Context context, String path, int maxWidth, int maxHeight, int maxSize) {
        if (context == null) {
            LogUtil.e(TAG, "context is null");
            return false;
        } else if (TextUtils.isEmpty(path)) {
            LogUtil.e(TAG, "oldPath is null or ''");
            return false;
        } else if (!FileUtil.exists(path)) {
            LogUtil.e(TAG, "oldPath is  exists''");
            return false;
        } else {
            String lowerPath = path.toLowerCase();
            if (!lowerPath.endsWith(".png") && !lowerPath.endsWith(".jpeg") && !lowerPath.endsWith(".jpg") && !lowerPath.endsWith(".gif") && !lowerPath.endsWith(".bmp") && !lowerPath.endsWith(".webp")) {
                LogUtil.e(TAG, "oldPath is not image path");
                return false;
            } else if (maxWidth > 0 && maxHeight > 0 && maxSize > 0) {
                return true;
            } else {
                LogUtil.e(TAG, "number has errror");
                return false;
            }
        }
    }

    /**
     * Runs the same checks as checkSingleParams on every path. A single empty, missing or
     * non-image path rejects the whole list, as does a null or empty list. The limits are checked
     * once, after all paths pass.
     */
    public static boolean checkParams(Context context, List<String> paths, int maxWidth, int maxHeight, int maxSize) {
        if (context == null) {
            LogUtil.e(TAG, "context is null");
            return false;
        } else if (paths == null || paths.size() == 0) {
            LogUtil.e(TAG, "paths is null or  paths size is zero");
            return false;
        } else {
            Iterator<String> iterator = paths.iterator();

            while (iterator.hasNext()) {
                String path = iterator.next();
                if (TextUtils.isEmpty(path)) {
                    LogUtil.e(TAG, "path is null or ''");
                    return false;
                }

                if (!FileUtil.exists(path)) {
                    LogUtil.e(TAG, "oldPath is  exists");
                    return false;
                }

                String lowerPath = path.toLowerCase();
                if (!lowerPath.endsWith(".png") && !lowerPath.endsWith(".jpeg") && !lowerPath.endsWith(".jpg") && !lowerPath.endsWith(".gif") && !lowerPath.endsWith(".bmp") && !lowerPath.endsWith(".webp")) {
                    LogUtil.e(TAG, "oldPath is not image path");
                    return false;
                }
            }

            if (maxWidth > 0 && maxHeight > 0 && maxSize > 0) {
                return true;
            } else {
                LogUtil.e(TAG, "number has errror");
                return false;
            }
        }
    }

    /**
     * An empty path returns null without calling ImageCompressor.compress.
     */
    public static byte[] compressFile(String path, int maxWidth, int maxHeight, int maxSize) {
        if (TextUtils.isEmpty(path)) {
            LogUtil.e(TAG, "path is null");
            return null;
        }
        return ImageCompressor.compress(path, maxWidth, maxHeight, maxSize);
    }

    /**
     * Blocking counterpart of the Luban calls above. It returns the absolute paths of the
     * compressed files in Luban's order, or null when Luban returns nothing or throws. It does no
     * validation and needs a non-null list, because the list is walked before the try block.
     */
    public static List<String> compressToFiles(Context context, List<String> paths) {
        List<LocalMedia> medias = new ArrayList<>();
        List<String> resultPaths = new ArrayList<>();
        Iterator<String> pathIterator = paths.iterator();

        while (pathIterator.hasNext()) {
            String path = pathIterator.next();
            LocalMedia media = new LocalMedia();
            media.setCut(false);
            media.setPath(path);
            medias.add(media);
        }

        List<LocalMedia> files;
        try {
            // Uses the same settings as the asynchronous calls but returns the files directly
            // through get().
            files = com.luck.picture.lib.compress.Luban.with(context).loadMediaData(medias).isCamera(false).setTargetDir("").setCompressQuality(80).setFocusAlpha(false).setNewCompressFileName("").ignoreBy(COMPRESS_THRESHOLD).get();
            if (files != null && files.size() != 0) {
                Iterator<LocalMedia> fileIterator = files.iterator();

                while (fileIterator.hasNext()) {
                    File file = new File(fileIterator.next().getCompressPath());
                    resultPaths.add(file.getAbsolutePath());
                    LogUtil.i(TAG, "PicturePress press file.getAbsolutePath() " + file.getAbsolutePath());
                }

                return resultPaths;
            }

            LogUtil.e(TAG, "files is null");
            return null;
        } catch (Exception exception) {
            LogUtil.e(TAG, "press has error: " + exception);
        }

        return null;
    }

    public static byte[] pressFileSync(Context context, String path, int maxWidth, int maxHeight, int maxSize) {
        if (!checkSingleParams(context, path, maxWidth, maxHeight, maxSize)) {
            return null;
        } else {
            List<String> paths = new ArrayList<>();
            paths.add(path);
            List<String> compressedPaths = compressToFiles(context, paths);
            if (compressedPaths != null && compressedPaths.size() != 0) {
                byte[] bytes = null;
                Iterator<String> iterator = compressedPaths.iterator();

                // The loop stops at the first non-null bytes. If every output fails, null is
                // returned.
                while (iterator.hasNext()) {
                    String compressedPath = iterator.next();
                    bytes = compressFile(compressedPath, maxWidth, maxHeight, maxSize);
                    if (bytes != null) {
                        break;
                    }
                }

                return bytes;
            } else {
                LogUtil.e(TAG, "asy press fail");
                return null;
            }
        }
    }

    public static List<byte[]> pressFilesSync(Context context, List<String> paths, int maxWidth, int maxHeight, int maxSize) {
        if (!checkParams(context, paths, maxWidth, maxHeight, maxSize)) {
            return null;
        } else {
            List<String> compressedPaths = compressToFiles(context, paths);
            if (compressedPaths != null && compressedPaths.size() != 0) {
                List<byte[]> results = new ArrayList<>();

                byte[] bytes;
                // results.add sits in the for update clause, so it runs after each compressFile
                // call and adds one entry per compressed path, nulls included; 3 outputs give a
                // list of 3.
                for (Iterator<String> iterator = compressedPaths.iterator(); iterator.hasNext(); results.add(bytes)) {
                    String compressedPath = iterator.next();
                    bytes = compressFile(compressedPath, maxWidth, maxHeight, maxSize);
                }

                return results;
            } else {
                LogUtil.e(TAG, "asy press fail");
                return null;
            }
        }
    }

    /**
     * Result callback for pressPath: getByte receives the single image's bytes, and happenError is
     * called with null when Luban reports an error.
     */
    public interface GetPressPathCallback {
        void getByte(byte[] bytes);

        void happenError(byte[] bytes);
    }

    /**
     * Result callback for pressPaths: getBytes receives one entry per compressed image, and
     * happenError receives the results list as collected so far.
     */
    public interface GetPressPathsCallback {
        void getBytes(List<byte[]> bytesList);

        void happenError(List<byte[]> bytesList);
    }
}
