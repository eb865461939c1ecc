/*
 * Downscales an image on external storage, turns it upright from its EXIF orientation, and writes
 * it back over the same file as PNG. compressImageToFile drives the steps. decodeSampledBitmap
 * reads the file twice, first for its bounds and then for sampled pixels. readExifRotation reads
 * the orientation tag, rotateBitmap makes the upright copy, and saveBitmap overwrites the file and
 * records it in lastSavedFile. The orientation is read before saveBitmap overwrites the file.
 */
package app.support;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.os.Environment;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class BitmapUtils {

    /**
     * Holds the file most recently written by saveBitmap; static, so it is shared across all
     * calls.
     */
    private static File lastSavedFile;

    public static void compressImageToFile(String fileName) {
        String filePath = Environment.getExternalStorageDirectory() + "/" + fileName;
        // reqSize 100 is the smallest edge, in pixels, that the sampled decode aims to keep.
        Bitmap bitmap = decodeSampledBitmap(new File(Environment.getExternalStorageDirectory(), fileName), 100);
        // A missing or undecodable file leaves the file as it is.
        if (bitmap == null) {
            return;
        }
        int rotation = readExifRotation(filePath);
        bitmap = rotateBitmap(bitmap, rotation);
        saveBitmap(bitmap, fileName);
    }

    private static void saveBitmap(Bitmap bitmap, String fileName) {

        try {
            lastSavedFile = new File(Environment.getExternalStorageDirectory(), fileName);
            FileOutputStream out = new FileOutputStream(lastSavedFile);
            // PNG is lossless, so the encoder ignores the quality value 50.
            bitmap.compress(Bitmap.CompressFormat.PNG, 50, out);
            out.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    public static Bitmap decodeSampledBitmap(File file, int reqSize) {
        Bitmap bitmap = null;
        try {
            InputStream inputStream = null;
            BitmapFactory.Options optionsBounds = new BitmapFactory.Options();
            // With inJustDecodeBounds set, only outWidth and outHeight are filled in and no pixel
            // memory is allocated.
            optionsBounds.inJustDecodeBounds = true;
            inputStream = new FileInputStream(file);
            BitmapFactory.decodeStream(inputStream, null, optionsBounds);
            inputStream.close();
            // A zero or negative size falls back to 70.
            if (reqSize <= 0) {
                reqSize = 70;
            }
            int scale = 1;
            int width_tmp = optionsBounds.outWidth, height_tmp = optionsBounds.outHeight;
            // Doubles scale while both halved edges stay at or above reqSize. For 4000x3000 and
            // reqSize 100, it goes 2000x1500, 1000x750, 500x375, 250x187, then stops because 187/2
            // is 93, leaving scale 16.
            while (true) {
                if (width_tmp / 2 < reqSize || height_tmp / 2 < reqSize) {
                    break;
                }
                width_tmp /= 2;
                height_tmp /= 2;
                scale *= 2;
            }

            // Backs off one step so each decoded edge stays at least about twice reqSize; in the
            // example above, 16 becomes 8, which decodes about 500x375.
            if (scale >= 2) {
                scale /= 2;
            }

            // decode with inSampleSize
            BitmapFactory.Options optionsDecode = new BitmapFactory.Options();
            optionsDecode.inSampleSize = scale;
            inputStream = new FileInputStream(file);
            bitmap = BitmapFactory.decodeStream(inputStream, null, optionsDecode);
            inputStream.close();
        } catch (FileNotFoundException e) {
        } catch (IOException e) {
            e.printStackTrace();
        }

        return bitmap;
    }

    public static int readExifRotation(String filePath) {
        ExifInterface exifInterface = null;
        try {
            // If EXIF can't be read, the rotation is taken as 0.
            exifInterface = new ExifInterface(filePath);
        } catch (IOException e) {
            e.printStackTrace();
            return 0;
        }
        int result = 0;
        int orientation = exifInterface.getAttributeInt(ExifInterface.TAG_ORIENTATION, 1);
        // Only the three pure rotations are mapped; flipped or transposed orientations and the
        // default 1 all give 0.
        switch (orientation) {
            case ExifInterface.ORIENTATION_ROTATE_90:
                result = 90;
                break;
            case ExifInterface.ORIENTATION_ROTATE_180:
                result = 180;
                break;
            case ExifInterface.ORIENTATION_ROTATE_270:
                result = 270;
                break;
        }
        return result;
    }

    public static Bitmap rotateBitmap(Bitmap srcBmp, int degree) {

        if (degree == 0 || srcBmp == null) {
            return srcBmp;
        }

        Matrix matrix = new Matrix();
        // Rotates about the centre, and createBitmap sizes the result to the rotated bounds, so 90
        // and 270 swap width and height.
        matrix.setRotate(degree, srcBmp.getWidth() / 2, srcBmp.getHeight() / 2);
        Bitmap destBmp = Bitmap.createBitmap(srcBmp, 0, 0, srcBmp.getWidth(), srcBmp.getHeight(), matrix, true);
        // The source is recycled, so after a non-zero rotation callers must use only the returned
        // bitmap.
        srcBmp.recycle();

        return destBmp;
    }
}
