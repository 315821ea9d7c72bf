/*
 * Rebuilds a JPEG from a compact buffer: byte 0 is a version, byte 1 picks a header asset, bytes 2
 * and 3 are patched into that header, and the rest is compressed payload. decode gets the header
 * through getHeader, which reads a per-type cache that loadHeader fills. It then calls
 * decodeBitmap, which patches the header via patchHeader and findMarker, appends the payload and
 * an end marker, and decodes the result with BitmapFactory.
 */
package com.belsatro.sdk.service.image;

import android.content.Context;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.SparseArray;

import app.log.Logger2;

import com.belsatro.sdk.util.engine.BelsatroUtil;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Rebuilds a JPEG thumbnail from a shared header, loaded from the assets,
 * and a small payload that carries the rest of the image.
 */

abstract class JpegThumbnail {

    /**
     * Keyed by the type byte; only successful reads are stored, so a type that failed is tried
     * again on the next call.
     */
    private static final SparseArray<byte[]> headerCache = new SparseArray<>();

    /**
     * Returns the index of the marker byte that follows a 0xFF, or -1 for a null buffer, an
     * out-of-range start or no match; for {0xFF, 0xD8, 0xFF, 0xC0} and marker 0xC0 it returns 3.
     */
    private static int findMarker(final byte marker, final int position, final byte[] buffer) {
        if (buffer == null || position >= buffer.length || position < 0) {
            return -1;
        }

        // Starting at 1 keeps buffer[i - 1] inside the array.
        int pos = position == 0 ? 1 : position;
        for (int i = pos; i < buffer.length; i++) {
            if (buffer[i - 1] == (byte) 0xFF && buffer[i] == marker) {
                return i;
            }
        }

        return -1;
    }

    /**
     * An unknown type makes loadHeader throw IllegalArgumentException, which is logged here; that
     * case and a failed read both return null.
     */
    public static byte[] getHeader(Context ctx, final byte type) {
        byte[] header = headerCache.get(type);

        // If the header isn't cached already, go grab it!
        if (header == null) {
            try {
                header = loadHeader(ctx, type);
            } catch (IllegalArgumentException e) {
                Logger2.logInfo("JpegThumbnail", "Header type not supported.");
            }
        }

        return header;
    }

    /**
     * Decodes a thumbnail, loading the header for its type from the assets.
     */
    public static Bitmap decode(byte[] buffer, Context ctx) {
        // Byte version number
        byte version = buffer[0];

        // The buffer needs at least four bytes, because decodeBitmap reads bytes 2 and 3.
        if (version > 0x01) {
            Logger2.logInfo("JpegThumbnail", "Version not supported (" + version + ")");
            return null;
        }

        // Byte header type
        byte type = buffer[1];
        byte[] header = getHeader(ctx, type);

        return decodeBitmap(buffer, header);
    }

    /**
     * Use this method if you have already loaded the header
     */
    public static Bitmap decodeBitmap(byte[] buffer, byte[] header) {
        // Byte version number
        byte version = buffer[0];

        if (version > 0x01) {
            Logger2.logInfo("JpegThumbnail", "Version not supported (" + version + ")");
            return null;
        }

        byte quality = buffer[2];
        byte sosIndex = buffer[3];

        // Writes into the array it is given, so when called from decode the cached header itself
        // is changed and keeps these bytes until the next decode.
        byte[] patchedHeader = patchHeader(header, quality, sosIndex);

        if (patchedHeader == null) {
            return null;
        }

        int payloadLength = buffer.length - 4;
        // Header, payload and a two-byte end marker: a 600-byte header and a 104-byte buffer give
        // 600 + 100 + 2 = 702.
        int imageLength = patchedHeader.length + payloadLength + 2;
        byte[] data = new byte[imageLength];
        System.arraycopy(patchedHeader, 0, data, 0, patchedHeader.length);
        System.arraycopy(buffer, 4, data, patchedHeader.length, payloadLength);
        // Add EOI to end of buffer
        data[data.length - 2] = (byte) 0xFF;
        data[data.length - 1] = (byte) 0xD9;

        Bitmap bitmap = null;
        try {
            bitmap = BitmapFactory.decodeByteArray(data, 0, data.length);
        } catch (Exception e) {
            Logger2.logWarnThrowable(e, "JpegThumbnail", "Image creation failed.");
        }

        return bitmap;
    }

    /**
     * Reads the whole asset in 1 KB chunks; only IOException is caught, so the unsupported-type
     * exception leaves this method.
     */
    private static byte[] loadHeader(Context ctx, final byte type) {
        byte bytes[] = null;
        InputStream stream = null;
        ByteArrayOutputStream os = null;

        try {
            AssetManager assetManager = ctx.getApplicationContext().getAssets();

            switch (type) {
                case 0x01:
                    stream = assetManager.open("ios-header.bin");
                    break;
                case 0x02:
                    stream = assetManager.open("web-header.bin");
                    break;
                case 0x03:
                    stream = assetManager.open("android-header.bin");
                    break;
                case 0x04:
                    stream = assetManager.open("pil_header.bin");
                    break;
                default:
                    throw new IllegalArgumentException("Type not supported");
            }

            if (stream != null) {
                byte[] buffer = new byte[1024];
                os = new ByteArrayOutputStream();

                int lenght;

                while ((lenght = stream.read(buffer)) != -1) {
                    os.write(buffer, 0, lenght);
                }

                bytes = os.toByteArray();
            }

        } catch (IOException e) {
            Logger2.logWarnThrowable(e, "JpegThumbnail", "Header file not found. Ensure that the <platform>-header.bin file is in the assets folder.");
        } finally {
            BelsatroUtil.file().close(stream, os);
        }

        if (bytes != null) {
            headerCache.put(type, bytes);
        }

        return bytes;
    }

    /**
     * Finds the 0xC0 start-of-frame marker and overwrites the two big-endian 16-bit fields after
     * its length and precision bytes, which in that segment hold height and width: 0 then
     * sosIndex, 0 then quality. Without the marker, or for null, the source is returned untouched.
     */
    private static byte[] patchHeader(byte[] source, byte quality, byte sosIndex) {
        int offset = findMarker((byte) 0xC0, 0, source);

        if (source != null && offset > -1) {
            source[offset + 4] = 0x00;
            source[offset + 5] = sosIndex;
            source[offset + 6] = 0x00;
            source[offset + 7] = quality;
        }

        return source;
    }
}
