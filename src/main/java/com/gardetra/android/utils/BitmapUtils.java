/*
 * Loads images from a URL, a file or a content URI into bitmaps that are downsampled to a
 * requested size and turned upright, saves bitmaps as JPEG, and rescales bitmaps to fit or fill a
 * target size. A download is first written to a file in the cache directory, named after the URL's
 * hash code, and is then decoded through loadFromFile. Both loadFromFile and loadFromUri read the
 * orientation first, swap the requested sides for 90 or 270 degrees, and then open the image
 * twice: once so buildDecodingOption can read the bounds, and once to decode with the chosen
 * sample size. Failures are caught and give null, false or 0 instead of an exception.
 */
package com.gardetra.android.utils;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.net.Uri;
import android.provider.MediaStore;

import com.fedorvlasov.lazylist.Utils;
import com.gardetra.android.application.GardetraApplication;
import com.gardetra.android.fix.FlushedInputStream;
import com.gardetra.android.manager.GardetraFileManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

public class BitmapUtils {

    /**
     * Single fixed file name inside the cache directory, shared by saveToCacheFile and
     * loadFromCacheFile, so each save replaces the previous cached image.
     */
    private static final String IMAGE_CACHE_FILENAME = "gardetra_cache";
    
    public static final Bitmap.CompressFormat IMAGE_COMPRESSION_FORMAT = Bitmap.CompressFormat.JPEG;
    public static final int IMAGE_COMPRESSION_QUALITY = 80;
    public static final String IMAGE_CACHE_CONTENT_TYPE = "image/jpeg";
    
    /**
     * Scale method codes read by buildDecodingOption; any value other than FIT or ONE_SIDE_FIT is
     * handled the same as FILL.
     */
    public static final int IMAGE_SCALE_FILL = 0;
    public static final int IMAGE_SCALE_FIT = 1;
    public static final int IMAGE_SCALE_ONE_SIDE_FIT = 2;
    
    public static File getCacheDir(Context context) {
        return GardetraFileManager.getInstance().getFixedCacheDir(context);
    }
    
    public static String getCacheDirName(Context context) {
        return getCacheDir(context).getAbsolutePath();
    }
    
    public static String getCacheFilePath(Context context) {
        return getCacheDirName(context) + "/" + IMAGE_CACHE_FILENAME;
    }
    
    /**
     * The URI must have a scheme. A file URI gives its path directly; any other scheme queries the
     * media store DATA column and takes the first row, so the result is null when the cursor is
     * null or has no rows.
     */
    public static String getPathForContentUri(Context c, Uri uri) {
        String path = null;
        if (uri.getScheme().equals("file")) {
            path = uri.getPath();
        } else {
            // get real path from content uri
            String[] filePathColumn = { MediaStore.Images.Media.DATA };
            Cursor cursor = c.getContentResolver().query(uri, filePathColumn, null, null, null);
            if (cursor != null && cursor.moveToFirst()) {
                path = cursor.getString(0);
            }
        }
        return path;
    }
    
    /**
     * Turns the EXIF orientation tag into clockwise degrees. Orientations other than the three
     * pure rotations leave 0, and a file that can't be read also gives 0.
     */
    public static int getRotationForImage(String imagePath) {
        int rotation = 0;
        try {
            ExifInterface ei = new ExifInterface(imagePath);
            int orientation = ei.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
            switch (orientation) {
            case ExifInterface.ORIENTATION_NORMAL:
                // not rotated
                break;
            case ExifInterface.ORIENTATION_ROTATE_90:
                //rotated 90
                rotation = 90;
                break;
            case ExifInterface.ORIENTATION_ROTATE_270:
                //rotated 270
                rotation = 270;
                break;
            case ExifInterface.ORIENTATION_ROTATE_180:
                //rotated 180
                rotation = 180;
                break;
            }
        } catch (IOException e) {
            GardetraUtils.trackEvent(null, "error", "image", "BitmapUtils.rotationForImage", 0);
        }
        return rotation;
    }
    
    /**
     * Content URIs read the media store ORIENTATION column, which already holds degrees; file URIs
     * go through EXIF; any other scheme gives 0.
     */
    public static int getRotationForImage(Context c, Uri uri) {
        int rotation = 0;
        if (uri.getScheme().equals("content")) {
            String[] projection = { MediaStore.Images.ImageColumns.ORIENTATION };
            Cursor cursor = c.getContentResolver().query(uri, projection, null, null, null);
            if (cursor != null && cursor.moveToFirst()) {
                rotation = cursor.getInt(0);
            }
        } else if (uri.getScheme().equals("file")) {
            rotation = getRotationForImage(uri.getPath());
        }
        return rotation;
    }
    
    public static Bitmap downloadFromUrl(Context context, String url) {
        // Defaults to a 1000 by 1000 bound with FIT scaling.
        return downloadFromUrl(context, url, 1000, 1000, BitmapUtils.IMAGE_SCALE_FIT);
    }
    
    public static Bitmap downloadFromUrl(Context context, String url, final int reqWidth, final int reqHeight, int method) {
        Bitmap bitmap = null;
        // Different URLs with the same hashCode map to the same file, and a later download
        // overwrites it; a negative hash gives a name starting with '-'.
        String fileName = String.valueOf(url.hashCode()); // cache file is named after the hash code of the url
        String filePath = getCacheDirName(context) + "/" + fileName;
        boolean success = false;
        
        HttpURLConnection conn = null;
        try {
            URL urlObj = new URL(GardetraApplication.rewriteURL(url));
            conn = (HttpURLConnection) urlObj.openConnection();
            conn.setConnectTimeout(30000);
            conn.setReadTimeout(30000);
            conn.setInstanceFollowRedirects(true);
            // success is set only after the whole body is copied and both streams are closed, so
            // an interrupted download is never decoded.
            InputStream is = conn.getInputStream();
            OutputStream os = new FileOutputStream(new File(filePath));
            Utils.CopyStream(is, os);
            is.close();
            os.close();
            success = true;
        } catch (MalformedURLException e) {
            GardetraUtils.trackEvent(null, "error", "image", "BitmapUtils.downloadFromUrl.MalformedURL", 0);
        } catch (IOException e) {
            GardetraUtils.trackEvent(null, "error", "image", "BitmapUtils.downloadFromUrl.IO", 0);
        } catch (Exception e) {
            GardetraUtils.trackEvent(null, "error", "image", "BitmapUtils.downloadFromUrl.unknown", 0);
        } finally {
            if (conn != null) conn.disconnect();
        }
        // Decoding from the saved file rather than the network stream leaves the image on disk and
        // lets the EXIF rotation be read from it.
        if (success) {
            bitmap = loadFromFile(filePath, reqWidth, reqHeight, method);
        }
        return bitmap;
    }
    
    public static Bitmap loadFromFile(String filePath) {
        return loadFromFile(filePath, 1000, 1000, BitmapUtils.IMAGE_SCALE_FIT);
    }
    
    /**
     * The request bounds are given in the upright orientation. For a 90 or 270 degree image the
     * stored pixels are sideways, so a request of 400 wide by 800 high is checked against the
     * stored image as 800 wide by 400 high.
     */
    public static Bitmap loadFromFile(String filePath, final int reqWidth, final int reqHeight, int method) {
        try {
            // check rotation
            int rotation = getRotationForImage(filePath);
            int actualReqWidth = reqWidth;
            int actualReqHeight = reqHeight;
            if (rotation == 90 || rotation == 270) {
                actualReqWidth = reqHeight;
                actualReqHeight = reqWidth;
            }
            
            // Decode image size
            File file = new File(filePath);
            // The bounds pass consumes the stream, so the file is opened again for the real
            // decode.
            InputStream photoStream = new FileInputStream(file);
            BitmapFactory.Options options = buildDecodingOption(photoStream, actualReqWidth, actualReqHeight, method);
            photoStream.close();
            
            // Decode bitmap with inSampleSize set
            photoStream = new FileInputStream(file);
            Bitmap bitmap = BitmapFactory.decodeStream(new FlushedInputStream(photoStream), null, options);
            photoStream.close();
            
            // rotate if necessary
            if (rotation != 0) {
                Matrix matrix = new Matrix();
                matrix.setRotate(rotation);
                bitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
            }
            return bitmap;
        } catch (FileNotFoundException e) {
            GardetraUtils.trackEvent(null, "error", "image", "BitmapUtils.loadFromFile.FileNotFound", 0);
            System.gc();
        } catch (Exception e) {
            GardetraUtils.trackEvent(null, "error", "image", "BitmapUtils.loadFromFile", 0);
            System.gc();
        }
        return null;
    }
    
    public static Bitmap loadFromUri(Context c, Uri uri) {
        return loadFromUri(c, uri, 1000, 1000, BitmapUtils.IMAGE_SCALE_FIT);
    }
    
    /**
     * Works the same way as loadFromFile, except that the ContentResolver opens each of the two
     * passes and the rotation comes from the URI.
     */
    public static Bitmap loadFromUri(Context c, Uri uri, final int reqWidth, final int reqHeight, int method) {
        try {
            // check rotation
            int rotation = getRotationForImage(c, uri);
            int actualReqWidth = reqWidth;
            int actualReqHeight = reqHeight;
            if (rotation == 90 || rotation == 270) {
                actualReqWidth = reqHeight;
                actualReqHeight = reqWidth;
            }
    
            // Decode image size
            InputStream photoStream = c.getContentResolver().openInputStream(uri);
            BitmapFactory.Options options = buildDecodingOption(photoStream, actualReqWidth, actualReqHeight, method);
            photoStream.close();
            
            // Decode bitmap with inSampleSize set
            photoStream = c.getContentResolver().openInputStream(uri);
            Bitmap bitmap = BitmapFactory.decodeStream(new FlushedInputStream(photoStream), null, options);
            photoStream.close();
            
            // rotate if necessary
            if (rotation != 0) {
                Matrix matrix = new Matrix();
                matrix.setRotate(rotation);
                bitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
            }
            return bitmap;
        } catch (FileNotFoundException e) {
            GardetraUtils.trackEvent(null, "error", "image", "BitmapUtils.loadFromUri.FileNotFound", 0);
            System.gc();
        } catch (Exception e) {
            GardetraUtils.trackEvent(null, "error", "image", "BitmapUtils.loadFromUri", 0);
            System.gc();
        }
        return null;
    }
    
    /**
     * The first decode sets only outWidth and outHeight. A power-of-two inSampleSize is then
     * chosen for the scale method. If the bounds can't be read, both are -1, and with positive
     * requests the loops don't run, so the sample size stays 1. Any exception gives null.
     */
    private static BitmapFactory.Options buildDecodingOption(InputStream stream, 
    		final int reqWidth, final int reqHeight, int method) {
        
    	BitmapFactory.Options options = null;
    	try {
	        // Decode image bounds only
	        options = new BitmapFactory.Options();
	    	options.inJustDecodeBounds = true;
	        BitmapFactory.decodeStream(new FlushedInputStream(stream), null, options);
	    	int imageWidth = options.outWidth;
	    	int imageHeight = options.outHeight;
	
	    	// Find the power-of-two sample size for the chosen scale method
	    	int inSampleSize = 1;
	    	// FIT halves the image until both sides are within the request. For 4000x3000 against
	    	// 1000x1000 it goes 2000x1500 (2), then 1000x750 (4), and stops at 4.
	    	if (method == IMAGE_SCALE_FIT) {
	    		// downscale until both width and height fit within the requested dimensions
		        while (imageWidth > reqWidth || imageHeight > reqHeight) {
		            imageWidth /= 2;
		            imageHeight /= 2;
		            inSampleSize *= 2;
		        } 
	    	} else if (method == IMAGE_SCALE_ONE_SIDE_FIT) {
	    		// ONE_SIDE_FIT stops as soon as either side fits. For 4000x1200 against 1000x1000
	    		// it halves once to 2000x600 and stops at 2, where FIT would go on to 4.
	    		while (imageWidth > reqWidth && imageHeight > reqHeight) {
					imageWidth /= 2;
					imageHeight /= 2;
					inSampleSize *= 2;
				}
	    	} else {
		        // FILL halves only while the halved size still meets the request on both sides, so
		        // an image at least as large as the request never decodes smaller than it. For
		        // 4000x3000 against 1000x1000 it stops at 2000x1500 with a sample size of 2.
		        while ((imageWidth / 2) >= reqWidth && (imageHeight / 2) >= reqHeight) {
		            imageWidth /= 2;
		            imageHeight /= 2;
		            inSampleSize *= 2;
		        }
	    	}
	    	
	    	// A fresh Options object is used so that inJustDecodeBounds is false for the real
	    	// decode; it also sets a 64 KB temp buffer and purgeable pixels.
	    	options = new BitmapFactory.Options();
	        options.inSampleSize = inSampleSize;
	        options.inTempStorage = new byte[64 * 1024];
	        options.inPurgeable = true;
        } catch (Exception e) {
        	GardetraUtils.trackEvent(null, "error", "image", "BitmapUtils.buildDecodingOption", 0);
            System.gc();
            return null;
        }
        return options;
    }
    
    /**
     * Writes the bitmap as JPEG at quality 80 and returns the result of compress; any exception
     * gives false.
     */
    public static boolean saveToFile(String filePath, Bitmap bitmap) {
        try {
            // Open file for writing and compress the bitmap into it
            FileOutputStream fileOutputStream = new FileOutputStream(filePath);
            boolean ok = bitmap.compress(IMAGE_COMPRESSION_FORMAT, IMAGE_COMPRESSION_QUALITY, fileOutputStream);
            fileOutputStream.flush();
            fileOutputStream.close();
            return ok;
        } catch (FileNotFoundException e) {
            GardetraUtils.trackEvent(null, "error", "image", "BitmapUtils.saveToFile.FileNotFound", 0);
        } catch (IOException e) {
            GardetraUtils.trackEvent(null, "error", "image", "BitmapUtils.saveToFile.IO", 0);
        } catch (Exception e) {
            GardetraUtils.trackEvent(null, "error", "image", "BitmapUtils.saveToFile.unknown", 0);
        }
        return false;
    }

    /**
     * Reads the single cache file written by saveToCacheFile.
     */
    public static Bitmap loadFromCacheFile(Context context, final int reqWidth, final int reqHeight, int method) {
        String cacheFilePath = getCacheFilePath(context);
        return BitmapUtils.loadFromFile(cacheFilePath, reqWidth, reqHeight, method);
    }
    
    public static boolean saveToCacheFile(Context context, Bitmap bitmap) {
        String cacheFilePath = getCacheFilePath(context);
        boolean ok = BitmapUtils.saveToFile(cacheFilePath, bitmap);
        return ok;
    }
    
    /**
     * Takes the smaller of the two scale factors and recomputes the other side. For 2000x1000 into
     * 500x500 the factors are 0.25 and 0.5, so the scale is 0.25 and the result is 500x250. A null
     * bitmap gives null.
     */
    public static Bitmap scaleImageAspectFit(Bitmap bitmap, int newWidth, int newHeight) {
        Bitmap newBitmap = null;
        if (bitmap != null) {
            int bitmapWidth = bitmap.getWidth();
            int bitmapHeight = bitmap.getHeight();
            float widthScale = newWidth / (float)bitmapWidth;
            float heightScale = newHeight / (float)bitmapHeight;
            float finalScale = 1.0f;
            if (widthScale < heightScale) {
                finalScale = widthScale;
                newHeight = (int) (bitmapHeight * finalScale);
            } else {
                finalScale = heightScale;
                newWidth = (int) (bitmapWidth * finalScale);
            }
            
            newBitmap = Bitmap.createScaledBitmap(bitmap, newWidth, newHeight, true);
        }
        return newBitmap;
    }
    
    /**
     * Takes the larger factor so the scaled image covers the target, then crops the centre. For
     * 2000x1000 into 500x500 the scale is 0.5, giving 1000x500, and the crop starts at x 250,
     * giving 500x500.
     */
    public static Bitmap scaleImageAspectFill(Bitmap bitmap, int newWidth, int newHeight) {
        Bitmap newBitmap = null;
        if (bitmap != null) {
            int bitmapWidth = bitmap.getWidth();
            int bitmapHeight = bitmap.getHeight();
            float widthScale = newWidth / (float)bitmapWidth;
            float heightScale = newHeight / (float)bitmapHeight;
            float finalScale = 1.0f;
            int scaledWidth = newWidth;
            int scaledHeight = newHeight;
            if (widthScale > heightScale) {
                finalScale = widthScale;
                scaledHeight = (int) (bitmapHeight * finalScale);
            } else {
                finalScale = heightScale;
                scaledWidth = (int) (bitmapWidth * finalScale);
            }
            
            // scale to cover the target, then crop the centre to the target size
            newBitmap = Bitmap.createScaledBitmap(bitmap, scaledWidth, scaledHeight, true);
            newBitmap = Bitmap.createBitmap(newBitmap, (scaledWidth - newWidth) / 2, (scaledHeight - newHeight) / 2, newWidth, newHeight);
        }
        return newBitmap;
    }
    
    /**
     * Scales only when the bitmap is larger than the bound on either side; otherwise it returns
     * the same instance.
     */
    public static Bitmap downSampleImageAspectFit(Bitmap bitmap, int maxWidth, int maxHeight) {
        Bitmap newBitmap = null;
        if (bitmap != null) {
            if (maxWidth < bitmap.getWidth() || maxHeight < bitmap.getHeight()) {
                newBitmap = scaleImageAspectFit(bitmap, maxWidth, maxHeight);
            } else {
                newBitmap = bitmap;
            }
        }
        return newBitmap;
    }
    
    /**
     * Fills only when the bitmap is larger than the bound on both sides; otherwise it returns the
     * same instance.
     */
    public static Bitmap downSampleImageAspectFill(Bitmap bitmap, int maxWidth, int maxHeight) {
        Bitmap newBitmap = null;
        if (bitmap != null) {
            if (maxWidth < bitmap.getWidth() && maxHeight < bitmap.getHeight()) {
                newBitmap = scaleImageAspectFill(bitmap, maxWidth, maxHeight);
            } else {
                newBitmap = bitmap;
            }
        }
        return newBitmap;
    }
}
