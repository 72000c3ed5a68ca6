/*
 * Downloads a PDF over HTTP on a background thread and shows it in a viewer on the calling screen.
 * The constructor looks up the viewer, its container and an optional logout button, so the context
 * must be an Activity whose layout holds them. onPreExecute takes a partial wake lock and shows
 * the progress dialog. doInBackground opens the connection and keeps its stream in a field.
 * onPostExecute releases the lock, closes the dialog and then either loads the stream or shows the
 * returned text, with a null result meaning success.
 */
package com.dradevio.quarorix.helpers;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;
import android.os.PowerManager;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.dradevio.quarorix.R;
import com.dradevio.quarorix.view.ButtonDangerous;
import com.github.barteksc.pdfviewer.PDFView;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class PDFDownloader extends AsyncTask<String, Integer, String> {

    private static final String TAG = PDFDownloader.class.getSimpleName();
    private ProgressDialog mProgressDialog;
    private PowerManager.WakeLock mWakeLock;
    /**
     * This is written on the background thread and read in onPostExecute, where it is handed open
     * to the viewer.
     */
    private InputStream mInputStream;
    private Context context;
    private PDFView pdfView;
    private RelativeLayout relativeLayoutPDF;
    private ButtonDangerous logoutButton;

    public PDFDownloader(Context context, ProgressDialog mProgressDialog) {
        this.context = context;
        this.mProgressDialog = mProgressDialog;
        pdfView = (PDFView) ((Activity) this.context).findViewById(R.id.pdfView);
        relativeLayoutPDF = (RelativeLayout) ((Activity) this.context).findViewById(R.id.relativeLayoutPDF);
        logoutButton = (ButtonDangerous) ((Activity) this.context).findViewById(R.id.logout_button);
    }

    @Override
    protected String doInBackground(String... params) {
        try {
            // Only the first parameter is used, and it goes through Utils.resolveUrl before
            // connecting.
            URL url = new URL(Utils.resolveUrl(params[0]));
            HttpURLConnection connection = (HttpURLConnection) url.openConnection();
            connection.connect();

            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                // Any status other than 200 becomes a message such as "Server returned HTTP 404
                // Not Found", which onPostExecute shows as a toast.
                return "Server returned HTTP " + connection.getResponseCode()
                        + " " + connection.getResponseMessage();
            }
            mInputStream = connection.getInputStream();
        } catch (Exception e) {
            // The exception's text becomes the result, so the failure is shown to the user and the
            // stream stays unset.
            return e.toString();
        }
        return null;
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
        // The partial wake lock keeps the CPU running through the download and is released first
        // thing in onPostExecute.
        mWakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, getClass().getName());
        mWakeLock.acquire();
        mProgressDialog.show();
    }


    @Override
    protected void onPostExecute(String result) {
        mWakeLock.release();
        mProgressDialog.dismiss();
        // On error the dialog closes and the message is shown instead of the PDF.
        if (result == null) {
            pdfView.fromStream(mInputStream).load();
            relativeLayoutPDF.setVisibility(View.VISIBLE);
            // findViewById gives null when the layout has no logout button, so hiding it is
            // conditional.
            if (logoutButton != null) {
                logoutButton.setVisibility(View.GONE);
            }
        } else {
            Toast.makeText(context, result, Toast.LENGTH_LONG).show();
        }
    }
}
