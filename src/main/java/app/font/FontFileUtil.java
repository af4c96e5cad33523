/*
 * Turns font data from a raw resource or a content URI into a read-only memory-mapped ByteBuffer.
 * A raw resource goes through the cache directory: createTempFile reserves a unique file,
 * copyRawResource fills it via copyStreamToFile, mapFile maps it, and mapRawResource deletes the
 * file afterward. A URI is mapped directly from the file descriptor the ContentResolver opens.
 * Failures come back as null or false rather than as exceptions.
 */
package app.font;

import android.content.ContentResolver;
import android.content.Context;
import android.content.res.Resources;
import android.net.Uri;
import android.os.CancellationSignal;
import android.os.ParcelFileDescriptor;
import android.os.Process;
import android.os.StrictMode;
import android.util.Log;

import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;

/**
 * Utility for various operation about font files.
 */
public class FontFileUtil {
    private static final String TAG = "TypefaceCompatUtil";
    private static final String CACHE_FILE_PREFIX = ".font";

    /**
     * Overwrites the file from its start and copies in 1024-byte chunks until read returns -1. The
     * input stream stays open for the caller to close. Any IOException gives false and may leave a
     * partly written file behind.
     */
    public static boolean copyStreamToFile(final File file, final InputStream in) {
        // Disk writes are allowed on this thread only for the copy; the finally block restores the
        // previous policy whether or not the copy fails.
        StrictMode.ThreadPolicy oldPolicy = StrictMode.allowThreadDiskWrites();
        boolean copied = false;
        FileOutputStream out = null;
        try {
            out = new FileOutputStream(file, false);
            byte[] buffer = new byte[1024];
            int readLen;
            while ((readLen = in.read(buffer)) != -1) {
                out.write(buffer, 0, readLen);
            }
            copied = true;
        } catch (IOException e) {
            Log.e(TAG, "Error copying resource contents to temp file: " + e.getMessage());
        } finally {
            closeQuietly(out);
            StrictMode.setThreadPolicy(oldPolicy);
        }
        return copied;
    }

    public static void closeQuietly(Closeable stream) {
        if (stream != null) {
            try {
                stream.close();
            } catch (IOException e) {
                // ignore exception
            }
        }
    }

    /**
     * Returns null when no temp file can be made, when the copy fails or when mapping throws; once
     * a temp file exists it is deleted on every path.
     */
    public static ByteBuffer mapRawResource(Context context,
                                            Resources res, int resourceId) {
        File tmpFile = createTempFile(context);
        if (tmpFile == null) {
            return null;
        }
        try {
            if (!copyRawResource(tmpFile, res, resourceId)) {
                return null;
            }
            return mapFile(tmpFile);
        } finally {
            tmpFile.delete();
        }
    }

    /**
     * The finally block closes the resource stream, since copyStreamToFile leaves its input open.
     */
    public static boolean copyRawResource(File tmpFile, Resources res,
                                          int resourceId) {
        InputStream in = null;
        try {
            in = res.openRawResource(resourceId);
            return copyStreamToFile(tmpFile, in);
        } finally {
            closeQuietly(in);
        }
    }

    public static File createTempFile(Context context) {
        File cacheDir = context.getCacheDir();
        if (cacheDir == null) {
            return null;
        }

        StringBuilder buffer = new StringBuilder();
        int myPid = Process.myPid();
        // For pid 1234 and tid 1240 the names tried are .font1234-1240-0 through
        // .font1234-1240-99, at most 100 tries before giving up with null.
        buffer.append(CACHE_FILE_PREFIX).append(myPid).append("-");
        int myTid = Process.myTid();
        buffer.append(myTid).append("-");

        final int MAX_TRIES = 100;
        for (int i = 0; i < MAX_TRIES; i++) {
            File f = new File(cacheDir, buffer.toString() + i);
            try {
                // createNewFile is true only if this call created the file, so no two callers are
                // handed the same name; an existing name or an IOException just moves on to the
                // next counter.
                if (f.createNewFile()) {
                    return f;
                }
            } catch (IOException e) {
                // ignore.
            }
        }
        return null;
    }

    /**
     * Maps the whole content at the URI read-only, from offset 0 to the channel size. An
     * IOException from opening, mapping or closing yields null; any other throwable is rethrown
     * after the stream and the descriptor are closed.
     */
    public static ByteBuffer mapUri(Context context, CancellationSignal cancellationSignal,
                                    Uri uri) {
        ByteBuffer buffer;
        ContentResolver resolver = context.getContentResolver();
        try {
            ParcelFileDescriptor pfd = resolver.openFileDescriptor(uri, "r", cancellationSignal);
            if (pfd == null) {
                if (pfd != null) {
                    pfd.close();
                }
                return null;
            }
            try {
                FileInputStream fis = new FileInputStream(pfd.getFileDescriptor());
                try {
                    FileChannel channel = fis.getChannel();
                    long size = channel.size();
                    buffer = channel.map(FileChannel.MapMode.READ_ONLY, 0, size);
                } catch (Throwable th) {
                    try {
                        fis.close();
                    } catch (Throwable ignored) {
                        // ignore exception
                    }
                    throw th;
                }
                fis.close();
            } catch (Throwable th3) {
                try {
                    pfd.close();
                } catch (Throwable ignored) {
                    // ignore exception
                }
                throw th3;
            }
            pfd.close();
        } catch (IOException e) {
            return null;
        }
        return buffer;
    }

    /**
     * Same mapping and close handling as mapUri, but reading a local file instead of a descriptor.
     */
    private static ByteBuffer mapFile(File tmpFile) {
        try {
            FileInputStream inputStream = new FileInputStream(tmpFile);
            ByteBuffer buffer;
            try {
                FileChannel channel = inputStream.getChannel();
                long size = channel.size();
                buffer = channel.map(FileChannel.MapMode.READ_ONLY, 0, size);
            } catch (Throwable th) {
                try {
                    inputStream.close();
                } catch (Throwable ignored) {
                    // ignore exception
                }
                throw th;
            }
            inputStream.close();
            return buffer;
        } catch (IOException e) {
            return null;
        }
    }
}
