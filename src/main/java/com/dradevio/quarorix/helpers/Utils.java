package com.dradevio.quarorix.helpers;

import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.VectorDrawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.text.InputFilter;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;

import com.dradevio.quarorix.R;
import com.dradevio.quarorix.connection.RequestService;
import com.dradevio.quarorix.main.QuarorixFragment;
import com.quarorix.liblabclient.domain.MapThresholds;
import com.quarorix.liblabclient.domain.Thresholds;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import static android.text.format.DateUtils.FORMAT_ABBREV_ALL;
import static android.text.format.DateUtils.FORMAT_NO_YEAR;
import static android.text.format.DateUtils.FORMAT_NUMERIC_DATE;
import static android.text.format.DateUtils.FORMAT_SHOW_DATE;
import static android.text.format.DateUtils.FORMAT_SHOW_TIME;
import static android.text.format.DateUtils.FORMAT_SHOW_WEEKDAY;
import static android.text.format.DateUtils.FORMAT_SHOW_YEAR;

/**
 * Utility class
 * Gethering all useful functions that don't fall into another class
 */
public class Utils {
    private static AlertDialog noConnectionDialog;

    /**
     * The address of an outside service (legal documents, BreezoMeter, Nest, LuxGEO). Like the lab
     * hosts in ServiceResolver, with the system property DEV set it goes to the stand-in on this
     * machine, keeping the scheme: "https://host/path" gives "https://localhost:8443/host/path" and
     * "http://host/path" gives "http://localhost:8080/host/path". Otherwise it is left as it is.
     */
    public static String resolveUrl(String url) {
        if (System.getProperty("DEV") == null) {
            return url;
        }
        if (url.startsWith("https://")) {
            return "https://localhost:8443/" + url.substring("https://".length());
        }
        return url.replaceFirst("^http://", "http://localhost:8080/");
    }

    /**
     * Get the string value of a resource identified by its name
     * @param context Context to use
     * @param stringResourceName Name of the resource to find
     * @return Value of the string resource
     */
    public static String getStringResourceByName(Context context, String stringResourceName) {
        String packageName = context.getPackageName();
        // getIdentifier returns 0 for an unknown name, and getString(0) then throws
        // Resources.NotFoundException.
        int resId = context.getResources().getIdentifier(stringResourceName, "string", packageName);
        return context.getString(resId);
    }

    /**
     * Display informations about the user device's screen size and DPI resolution
     * @param context Context to use
     */
    public static void displayInfoAboutDevice(Context context) {
        String deviceInfo;
        DisplayMetrics dm = context.getResources().getDisplayMetrics();
        // Dividing by density gives the size in dp.
        float screenHeight = dm.heightPixels / dm.density;
        float screenWidth = dm.widthPixels / dm.density;
        int density = context.getResources().getDisplayMetrics().densityDpi;

        deviceInfo = String.valueOf(screenWidth) + "x" + String.valueOf(screenHeight) + " ";

        switch (density) {
            case DisplayMetrics.DENSITY_LOW:
                deviceInfo += "DENSITY LOW (" + String.valueOf(density) + "dpi)";
                break;
            case DisplayMetrics.DENSITY_MEDIUM:
                deviceInfo += "DENSITY MEDIUM (" + String.valueOf(density) + "dpi)";
                break;
            case DisplayMetrics.DENSITY_HIGH:
                deviceInfo += "DENSITY HIGH (" + String.valueOf(density) + "dpi)";
                break;
            case DisplayMetrics.DENSITY_XHIGH:
                deviceInfo += "DENSITY XHIGH (" + String.valueOf(density) + "dpi)";
                break;
            case DisplayMetrics.DENSITY_XXHIGH:
                deviceInfo += "DENSITY XXHIGH (" + String.valueOf(density) + "dpi)";
                break;
            // Intermediate or higher densities, such as 420 or 640 dpi, fall here.
            default:
                deviceInfo += "DENSITY NOT SUPPORTED (" + String.valueOf(density) + "dpi)";
                break;
        }
        Log.d("Bigint", "Device info: " + deviceInfo);
    }

    /**
     * Convert seconds to days
     * @param seconds in seconds
     * @return converted time in days
     */
    public static int secondsToDays(int seconds) {
        // Truncates toward zero: 86399 gives 0, and 86400 gives 1.
        return (int) TimeUnit.SECONDS.toDays(seconds);
    }

    /**
     * Format a short local time
     * @param calendar Time to format
     * @return time formatted with given locale
     */
    public static String formatShortTime(Calendar calendar) {
        // Uses the default locale and time zone, not the calendar's own time zone.
        return SimpleDateFormat.getTimeInstance(DateFormat.SHORT).format(calendar.getTime());
    }

    /**
     * Format an absolute short numeric date
     * @param context Context to use
     * @param calendar Date to format
     * @param withTime Include the time
     * @return numeric date with the weekday, without the year
     */
    public static String formatShortDateNumeric(Context context, Calendar calendar, Boolean withTime) {
        int flags = FORMAT_SHOW_DATE | FORMAT_NUMERIC_DATE | FORMAT_NO_YEAR | FORMAT_SHOW_WEEKDAY;
        // withTime must not be null, or unboxing throws.
        if (withTime)
            flags |= FORMAT_SHOW_TIME;
        return DateUtils.formatDateTime(context, calendar.getTimeInMillis(), flags);
    }

    /**
     * Format an absolute full numeric date
     * @param context Context to use
     * @param calendar Date to format
     * @return numeric date with the year and the time
     */
    public static String formatFullDateNumeric(Context context, Calendar calendar) {
        int flags = FORMAT_SHOW_DATE | FORMAT_SHOW_YEAR | FORMAT_NUMERIC_DATE | FORMAT_SHOW_TIME;
        return DateUtils.formatDateTime(context, calendar.getTimeInMillis(), flags);
    }

    /**
     * Format a short date
     * @param context Context to use
     * @param calendar Date to format
     * @return abbreviated date with the weekday, without the year
     */
    public static String formatShortDate(Context context, Calendar calendar) {
        int flags = FORMAT_SHOW_DATE | FORMAT_NO_YEAR | FORMAT_SHOW_WEEKDAY | FORMAT_ABBREV_ALL;
        return DateUtils.formatDateTime(context, calendar.getTimeInMillis(), flags);
    }

    /**
     * Search for number of days between two dates
     * @param c1 date 1
     * @param c2 date 2 to compare
     * @return number of days between these two dates
     */
    public static int daysBetween(Calendar c1, Calendar c2) {
        // Days are counted from the epoch in UTC and truncated, not in local calendar days.
        // Example: 23:00 and 01:00 the next UTC day give 1. Two moments 23 hours apart on the same
        // UTC day give 0.
        int c1epoch = (int) (c1.getTimeInMillis() / (1000 * 60 * 60 * 24));
        int c2epoch = (int) (c2.getTimeInMillis() / (1000 * 60 * 60 * 24));
        return c1epoch - c2epoch;
    }

    /**
     * Convert a sizing value from dp to px (absolute pixel) for current device resolution
     * @param resources Context's Resources
     * @param dp Value in dp
     * @return size in absolute pixels
     */
    public static float convertDpToPixel(Resources resources, float dp) {
        float density = resources.getDisplayMetrics().densityDpi;
        // Scales by densityDpi / 160. Example: at 480 dpi, 10 dp gives 30 px.
        return dp * (density / DisplayMetrics.DENSITY_DEFAULT);
    }

    /**
     * Convert sizing value from absolute pixels (px) to dp for current device resolution
     * @param resources Context's Resources
     * @param px size in absolute pixels to convert
     * @return size in dp
     */
    public static float convertPixelToDp(Resources resources, float px) {
        float density = resources.getDisplayMetrics().densityDpi;
        return px / (density / DisplayMetrics.DENSITY_DEFAULT);
    }

    /**
     * Get next view id from the View ID pool (SDK < 17)
     * OR generate a new view id not currently in use (SDK >= 17)
     * Usefull for creating programatically views
     * @param v Unused
     * @return next view id available
     */
    private static final AtomicInteger sNextGeneratedId = new AtomicInteger(1);
    /**
     * The parameter is not read.
     */
    public static int generateViewId(View v) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR1) {
            for (;;) {
                final int result = sNextGeneratedId.get();
                int newValue = result + 1;
                // IDs cycle through 1..0x00FFFFFF and keep the top byte zero, which aapt-generated
                // resource IDs never do. The compare-and-set retries if another thread took the
                // same value.
                if (newValue > 0x00FFFFFF) newValue = 1;
                if (sNextGeneratedId.compareAndSet(result, newValue)) {
                    return result;
                }
            }
        } else {
            return View.generateViewId();
        }
    }

    /**
     * Formats a MAC address to the format: XX:XX:XX:XX:XX:XX
     * @param macAddr Address to format, expected as 12 characters without separators
     * @return Formated MAC address or the same if not 12 characters long
     */
    public static String formatMacAddr(String macAddr) {
        // Only the length is checked, not the characters, and case is kept. Example:
        // "A1B2C3D4E5F6" gives "A1:B2:C3:D4:E5:F6".
        if (macAddr.length() != 12) {
            return macAddr;
        }
        // adding ":" every 2 chars
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < 6; i++) {
            sb.append(macAddr.substring(2 * i, 2 * (i + 1)));
            if (i < 5) {
                sb.append(":");
            }
        }
        return sb.toString();
    }

    /**
     * Tests connection state
     * @param context App context
     * @return True if the user is currently connected to the internet
     */
    public static boolean isConnectedToInternet(Context context) {
        ConnectivityManager connectivity = (ConnectivityManager)
                context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (connectivity != null) {
            NetworkInfo[] info = connectivity.getAllNetworkInfo();
            if (info != null) {
                for (int i = 0; i < info.length; i++) {
                    // Any network in the CONNECTED state is enough.
                    if (info[i].getState() == NetworkInfo.State.CONNECTED) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    /**
     * Tests connection state and show a dialog with an alert if user does not have any connection.
     * Can also just simply test the connection state returned by {@link RequestService} service.
     * @param ctx App context
     * @return True if the user is currently connected to the internet
     */
    public static boolean checkConnection(Context ctx, boolean alert) {
        try {
            Boolean isConnected = RequestService.isNetworkAvailable;
            if (noConnectionDialog != null)
                noConnectionDialog.dismiss();
            // A null state, meaning nothing known yet, counts as connected. Any dialog left from
            // an earlier call is dismissed first, even when the result is true.
            if (isConnected == null || isConnected) { // -----------> If there's network connection
                return true;
            } else if (ctx == null) {
                return false;
            } else { // -------------------------------------------> There's no connection, we'll show an dialog
                noConnectionDialog = new AlertDialog.Builder(ctx).create();
                // Together with the empty cancel listener below, the dialog cannot be closed by
                // the user. It stays open until a later call dismisses it.
                noConnectionDialog.setCancelable(false);
                noConnectionDialog.setTitle(ctx.getResources().getString(R.string.splash_no_connection_state_title));
                noConnectionDialog.setMessage(ctx.getResources().getString(R.string.splash_no_connection_state));
                noConnectionDialog.show();
                noConnectionDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // disabling user exit
                    }
                });
            }
        } catch (RuntimeException e) {
            Log.e("Utils", "RuntimeException :");
            e.printStackTrace();
        }
        // Reached after the dialog is shown, and also after any caught exception.
        return false;
    }

    /**
     * Transform bytes to string hexadecimal values
     * Used for SHA-1 converion
     * @param data Bytes to convert
     * @return String of the converted bytes
     */
    private static String convertToHex(byte[] data) {
        StringBuilder buf = new StringBuilder();
        for (byte aData : data) {
            // Bytes are signed, so the shift sign-extends; masking with 0x0F still keeps only the
            // high nibble. Example: (byte)0xF0 gives 15.
            int halfbyte = (aData >>> 4) & 0x0F;
            int two_halfs = 0;
            // Runs twice per byte, high nibble first, so every byte gives two lowercase digits:
            // 0x05 becomes "05" and 0xAB becomes "ab".
            do {
                buf.append((0 <= halfbyte) && (halfbyte <= 9) ? (char) ('0' + halfbyte) : (char) ('a' + (halfbyte - 10)));
                halfbyte = aData & 0x0F;
            } while (two_halfs++ < 1);
        }
        return buf.toString();
    }

    /**
     * SHA-1 converter
     * @param text Text to convert into SHA-1
     * @return SHA-1 hash
     * @throws NoSuchAlgorithmException
     * @throws UnsupportedEncodingException
     */
    public static String SHA1(String text) throws NoSuchAlgorithmException, UnsupportedEncodingException  {
        MessageDigest md;
        md = MessageDigest.getInstance("SHA-1");
        byte[] sha1hash;
        // ISO-8859-1 gives one byte per char, so text.length() equals the byte count; with a
        // multi-byte charset this length would cut the input short.
        md.update(text.getBytes("iso-8859-1"), 0, text.length());
        sha1hash = md.digest();

        return convertToHex(sha1hash);
    }

    /**
     * Get a cached version of a file on external device (sd card). If the file's already in the
     * cache, is will be used. If not, it'll be copied from the assets.
     * @param context App context
     * @param assetName Asset file name
     * @param assetPath Asset file path
     * @return Local cached file
     * @throws IOException
     */
    public static File getCachedAssetsFile(Context context, String assetName, String assetPath) throws IOException {
        File outFile = new File(context.getExternalCacheDir(), assetName);
        // Only existence is checked, so a file already in the cache is returned without comparing
        // it with the asset.
        if (!outFile.exists()) {
            try (InputStream in = context.getAssets().open(assetPath)) {
                try (FileOutputStream out = new FileOutputStream(outFile)) {
                    int size;
                    byte[] buffer = new byte[1024];
                    while ((size = in.read(buffer)) > 0) {
                        out.write(buffer, 0, size);
                    }
                }
            } catch (IOException e) {
                // A partial copy would be taken for the cached file next time.
                outFile.delete();
                throw new IOException("Could not open " + assetPath, e);
            }
        }
        return outFile;
    }

    /**
     * Fix Threshold extracted from Bundle
     * @param args Bundle containing the threshold to fix
     * @return MapThresholds object corresponding to bundle
     */
    public static MapThresholds fixThreshold(Bundle args){
        MapThresholds fixedMapThreholds;
        try {
            // A null value casts without error, so null is returned.
            fixedMapThreholds = (MapThresholds) args.getSerializable(QuarorixFragment.ARG_THRESHOLDS_MAP);
        }
        catch(ClassCastException e){
            // After the bundle has been parcelled, the value can come back as a plain HashMap, and
            // the cast above then fails. Its entries are copied into a new MapThresholds. Any
            // other type still throws from this cast.
            Map<String, Object> rawMap = (HashMap<String, Object>) args.getSerializable(QuarorixFragment.ARG_THRESHOLDS_MAP);
            fixedMapThreholds = new MapThresholds();
            for(Map.Entry<String, Object> entry : rawMap.entrySet()){
                fixedMapThreholds.put(entry.getKey(), (Thresholds) entry.getValue());
            }
        }

        return fixedMapThreholds;
    }

    /**
     * Convert a VectorDrawable to Bitmap
     * @param drawable Drawable to convert
     * @return Bitmap object corresponding to drawable
     */
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public static Bitmap getBitmap(VectorDrawable drawable) {
        // Both intrinsic sizes must be positive, or createBitmap throws IllegalArgumentException.
        Bitmap bitmap = Bitmap.createBitmap(drawable.getIntrinsicWidth(),
                drawable.getIntrinsicHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        drawable.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
        drawable.draw(canvas);
        return bitmap;
    }

    /**
     * Get bitmap from a drawable object
     * @param drawable Drawable to convert
     * @return Bitmap object corresponding to drawable
     */
    public static Bitmap getBitmap(Drawable drawable) {
        if (drawable instanceof BitmapDrawable) {
            // Returns the drawable's own backing bitmap.
            return ((BitmapDrawable) drawable).getBitmap();
        } else if (drawable instanceof VectorDrawable) {
            return getBitmap((VectorDrawable) drawable);
        } else {
            // Every drawable type other than BitmapDrawable and VectorDrawable ends up here.
            throw new IllegalArgumentException("unsupported drawable type");
        }
    }

    /**
     * Get bitmap from a drawable resource
     * @param context Context to use
     * @param id Drawable resource id
     * @return Bitmap corresponding to given drawable id
     */
    public static Bitmap getBitmap(Context context, int id) {
        Drawable drawable = ContextCompat.getDrawable(context, id);
        return getBitmap(drawable);
    }

    /**
     * Removes the quotes surrounding an SSID
     * @param ssid SSID to test for surrounding quotes
     * @return SSID without surrounding quotes, empty if null
     */
    public static String testSSID(String ssid) {
        if (ssid == null
                || ssid.length() <= 0)
            return "";

        int len = ssid.length();
        // The last quote must be the final character, so only a fully quoted value is stripped.
        // Example: "\"home\"" gives "home".
        if (ssid.startsWith("\"") && ssid.lastIndexOf("\"") == len - 1) {
            return ssid.substring(1, len - 1);
        } else {
            return ssid;
        }
    }

    /**
     * Input filter for editTexts
     * Only accepts lowercase inputs and converts everything to lowercase.
     */
    public static class LowerCaseInputFilter implements InputFilter {
        @Override
        public CharSequence filter (CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
            for (int i = start; i < end; i++) {
                // On the first uppercase char, the whole source range is lowercased and its spans
                // are copied over.
                if (Character.isUpperCase(source.charAt(i))) {
                    char[] v = new char[end - start];
                    TextUtils.getChars(source, start, end, v, 0);
                    String s = new String(v).toLowerCase();
                    if (source instanceof Spanned) {
                        SpannableString spannableString = new SpannableString(s);
                        TextUtils.copySpansFrom((Spanned)source, start, end, null, spannableString, 0);
                        return spannableString;
                    } else {
                        return s;
                    }
                }
            }

            // Null tells the framework to accept the input unchanged.
            return null;
        }
    }
}
