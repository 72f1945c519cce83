/*
 * Tests PicturePress, which compresses images to a width, height and kilobyte limit, in its async
 * single and list forms, its blocking forms and its file-output form. Pictures are random-noise
 * bitmaps so their files stay large. The async forms report through callbacks that append to
 * results, and the tests wait for them by driving the main looper. Each byte result is decoded
 * only for its bounds and checked against 400 × 300 pixels and 30 KB. Broken files are expected to
 * end in an error callback. Missing, non-image or out-of-range input gets no callback, or null
 * from the blocking forms.
 */
package com.ixriza.sdk.component.pictureselector;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Random;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PicturePressTest {

    /**
     * Every call passes these limits and assertWithinLimits checks them. 30 KB means at most 30 ×
     * 1024 = 30720 bytes.
     */
    private static final int MAX_W = 400;
    private static final int MAX_H = 300;
    private static final int MAX_KB = 30;

    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * Each callback appends one entry: the byte array, the list, or the string "error". A test
     * reads entry 0 after awaitResult.
     */
    private final List<Object> results = new ArrayList<>();

    /** A noisy picture, so that its JPEG is well above the 50 KB the compressor skips. */
    static File image(Context context, String name, int width, int height) throws IOException {
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        // Seeding with the width gives the same pixels for the same size on every run.
        Random random = new Random(width);
        int[] pixels = new int[width * height];
        for (int i = 0; i < pixels.length; i++) {
            // Opaque alpha with random RGB; noise compresses poorly, so the encoded file stays
            // large.
            pixels[i] = 0xFF000000 | random.nextInt(0xFFFFFF);
        }
        bitmap.setPixels(pixels, 0, width, 0, 0, width, height);
        File file = new File(context.getCacheDir(), name);
        try (FileOutputStream out = new FileOutputStream(file)) {
            // The name's extension picks the format: ".png" gives PNG, anything else JPEG at
            // quality 90.
            bitmap.compress(name.endsWith(".png") ? Bitmap.CompressFormat.PNG : Bitmap.CompressFormat.JPEG, 90, out);
        }
        return file;
    }

    private File garbage(String name) throws IOException {
        // 80 KB of fixed random bytes that carry no valid image, saved under whatever name the
        // test gives.
        byte[] bytes = new byte[80 * 1024];
        new Random(1).nextBytes(bytes);
        File file = new File(context.getCacheDir(), name);
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(bytes);
        }
        return file;
    }

    private static void assertWithinLimits(byte[] bytes) {
        assertNotNull(bytes);
        assertTrue("size " + bytes.length, bytes.length <= MAX_KB * 1024);
        BitmapFactory.Options options = new BitmapFactory.Options();
        // inJustDecodeBounds reads only the dimensions without allocating pixels. A failed decode
        // leaves outWidth not positive, which the asserts below catch.
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeByteArray(bytes, 0, bytes.length, options);
        assertTrue(options.outWidth > 0 && options.outWidth <= MAX_W);
        assertTrue(options.outHeight > 0 && options.outHeight <= MAX_H);
    }

    /** Luban works on its own thread and answers on the main looper. */
    private void awaitResult() throws InterruptedException {
        // Polls up to 400 times at 25 ms, about 10 seconds, and idles the main looper each round
        // so callbacks posted to it run.
        for (int i = 0; i < 400 && results.isEmpty(); i++) {
            Thread.sleep(25);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertFalse("no callback", results.isEmpty());
    }

    private PicturePress.GetPressPathCallback pathCallback() {
        return new PicturePress.GetPressPathCallback() {
            @Override
            public void getByte(byte[] bytes) {
                results.add(bytes);
            }

            @Override
            public void happenError(byte[] bytes) {
                // The bytes given on error are ignored; only the "error" marker is recorded.
                results.add("error");
            }
        };
    }

    private PicturePress.GetPressPathsCallback pathsCallback() {
        return new PicturePress.GetPressPathsCallback() {
            @Override
            public void getBytes(List<byte[]> bytesList) {
                results.add(bytesList);
            }

            @Override
            public void happenError(List<byte[]> bytesList) {
                results.add("error");
            }
        };
    }

    @Test
    public void pressPathGivesBytesWithinTheLimits() throws Exception {
        File file = image(context, "one.jpg", 1200, 900);
        // A 1200 × 900 picture must come down to at most 400 × 300 and 30 KB.
        PicturePress.pressPath(context, file.getPath(), MAX_W, MAX_H, MAX_KB, pathCallback());
        awaitResult();
        assertWithinLimits((byte[]) results.get(0));
    }

    @Test
    @SuppressWarnings("unchecked")
    public void pressPathsGivesOneEntryPerImage() throws Exception {
        // A portrait PNG of 900 × 1200 must shrink to fit 300 high, and a wide JPEG of 800 × 200
        // must shrink to fit 400 wide.
        List<String> paths = Arrays.asList(image(context, "a.png", 900, 1200).getPath(), image(context, "b.jpg", 800, 200).getPath());
        PicturePress.pressPaths(context, paths, MAX_W, MAX_H, MAX_KB, pathsCallback());
        awaitResult();
        List<byte[]> list = (List<byte[]>) results.get(0);
        // One entry per input path, in the same order.
        assertEquals(2, list.size());
        assertWithinLimits(list.get(0));
        assertWithinLimits(list.get(1));
    }

    @Test
    public void aFileThatIsNoImageEndsInHappenError() throws Exception {
        // Named ".jpg" but not decodable, unlike notes.txt below. The failure shows up while
        // compressing and is reported through happenError.
        String path = garbage("broken.jpg").getPath();
        PicturePress.pressPath(context, path, MAX_W, MAX_H, MAX_KB, pathCallback());
        awaitResult();
        assertEquals("error", results.get(0));

        results.clear();
        // A list holding only the broken path also ends in the error callback, not in a partial
        // list.
        PicturePress.pressPaths(context, Arrays.asList(path), MAX_W, MAX_H, MAX_KB, pathsCallback());
        awaitResult();
        assertEquals("error", results.get(0));
    }

    /** Rejected input returns before compressing, without calling the callback. */
    @Test
    public void rejectedInputNeverCallsBack() throws Exception {
        // 300 × 300 already fits the limits, so it is good input.
        String good = image(context, "good.jpg", 300, 300).getPath();
        String missing = new File(context.getCacheDir(), "missing.jpg").getPath();
        String text = garbage("notes.txt").getPath();
        // The next five calls are each rejected: a missing file, a ".txt" name, a zero width, a
        // list with one missing path, and an empty list.
        PicturePress.pressPath(context, missing, MAX_W, MAX_H, MAX_KB, pathCallback());
        PicturePress.pressPath(context, text, MAX_W, MAX_H, MAX_KB, pathCallback());
        PicturePress.pressPath(context, good, 0, MAX_H, MAX_KB, pathCallback());
        // One missing path rejects the whole list even though the other path is good.
        PicturePress.pressPaths(context, Arrays.asList(good, missing), MAX_W, MAX_H, MAX_KB, pathsCallback());
        PicturePress.pressPaths(context, new ArrayList<String>(), MAX_W, MAX_H, MAX_KB, pathsCallback());
        // Waits 300 ms and then runs anything posted to the main looper, so a late callback would
        // land in results before the check.
        Thread.sleep(300);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(results.isEmpty());
        // The blocking forms reject the same input by returning null.
        assertNull(PicturePress.pressFileSync(context, missing, MAX_W, MAX_H, MAX_KB));
        // One non-image name in the list makes the blocking list form return null as a whole.
        assertNull(PicturePress.pressFilesSync(context, Arrays.asList(good, text), MAX_W, MAX_H, MAX_KB));
    }

    @Test
    public void compressToFilesGivesTheCompressedFiles() throws Exception {
        File big = image(context, "big.jpg", 1600, 1200);
        // compressToFiles takes no limits. It returns one path per input, absolute and existing,
        // and its file is smaller than the 1600 × 1200 source.
        List<String> files = PicturePress.compressToFiles(context, Arrays.asList(big.getPath()));
        assertEquals(1, files.size());
        File out = new File(files.get(0));
        assertTrue(out.isAbsolute() && out.exists());
        assertTrue(out.length() < big.length());
    }

    @Test
    public void syncPressesGiveBytesWithinTheLimits() throws Exception {
        String first = image(context, "s1.jpg", 1000, 1000).getPath();
        // The ".jpeg" extension is accepted as well as ".jpg".
        String second = image(context, "s2.jpeg", 640, 480).getPath();
        assertWithinLimits(PicturePress.pressFileSync(context, first, MAX_W, MAX_H, MAX_KB));
        // The list form reuses the first picture and gives one entry per path, in order.
        List<byte[]> list = PicturePress.pressFilesSync(context, Arrays.asList(first, second), MAX_W, MAX_H, MAX_KB);
        assertEquals(2, list.size());
        assertWithinLimits(list.get(0));
        assertWithinLimits(list.get(1));
    }
}
