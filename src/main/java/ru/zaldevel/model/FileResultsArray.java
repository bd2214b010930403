/*
 * Turns result strings into FileResult entries and downloads their files into the public Downloads
 * folder. Files go either through the system DownloadManager or, for sharing, through
 * HttpFileRequest followed by a share chooser. processFileResults runs the work in an AsyncTask. A
 * progress dialog shows first. The background step derives file names, encodes the URLs, deletes
 * existing files with those names and downloads. The final step hides the dialog and, when
 * sending, opens ACTION_SEND or ACTION_SEND_MULTIPLE with the PDF type.
 */
package ru.zaldevel.model;

import android.app.Activity;
import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Environment;

import com.briletec.dialogs.ProgressFragment;
import com.briletec.server.http.HttpFileRequest;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;

import ru.zaldevel.R;

public class FileResultsArray extends ArrayList<FileResult> {

    /**
     * Returns the URLs of every entry except the first: three entries give two URLs, from indices
     * 1 and 2. The list needs at least one entry, because an empty list makes the array size -1
     * and the allocation throws.
     */
    public String[] getUrlsToProcess() {
        String[] urlsToProcess = new String[size() - 1];
        for (int i = 0; i < urlsToProcess.length; i++) {
            urlsToProcess[i] = get(i + 1).getUrl();
        }
        return urlsToProcess;
    }

    /**
     * Wraps one entry's URL in a one-element array so it fits the urls input of
     * processFileResults.
     */
    public String[] getUrlToProcess(int position) {
        String[] urlsToProcess = new String[1];
        urlsToProcess[urlsToProcess.length - 1] = get(position).getUrl();
        return urlsToProcess;
    }

    /**
     * Parses each string in order. Entries whose parts are missing still appear, with a null title
     * or URL.
     */
    public static FileResultsArray getFileResults(ArrayList<String> resultsStrings) {
        FileResultsArray fileResults = new FileResultsArray();
        for (String resultString : resultsStrings) {
            fileResults.add(FileResult.getFileResult(resultString));
        }
        return fileResults;
    }

    /**
     * @param activity - Your activity to show progress dialog and after send
     * @param uId      - Current user id
     * @param urls     - Urls to download
     * @param send     - Send file, or simple download
     */
    public static void processFileResults(final Activity activity, final String uId, String[] urls, final boolean send) {
        // AsyncTask requires execute to be called from the main thread. The urls array becomes
        // params in doInBackground.
        new AsyncTask<String, Void, ArrayList<String>>() {

            @Override
            protected void onPreExecute() {
                super.onPreExecute();
                ProgressFragment.show(activity);
            }

            @Override
            protected ArrayList<String> doInBackground(String... params) {
                ArrayList<String> fileNames = getFileNames(params);
                ArrayList<String> urls = getEncodedUrls(fileNames, params);
                File downloadFolder = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
                // Removes any old file with the same name, so both paths write to the exact names
                // later used to build the share URIs.
                for (int i = 0; i < urls.size(); i++) {
                    File file = new File(downloadFolder, fileNames.get(i));
                    if (file.exists()) {
                        file.delete();
                    }
                }

                // When sending, each file is fetched with HttpFileRequest inside this background
                // step, and onPostExecute shares the files afterwards. Otherwise DownloadManager
                // requests are only queued and finish on their own later.
                if (send) {
                    for (int i = 0; i < urls.size(); i++) {
                        downloadFileForSend(urls.get(i), uId, new File(downloadFolder, fileNames.get(i)));
                    }
                } else {
                    for (int i = 0; i < urls.size(); i++) {
                        downloadFile(activity, urls.get(i), uId, fileNames.get(i));
                    }
                }

                // The returned names are the raw, unencoded ones, which match the files on disk.
                return fileNames;
            }

            @Override
            protected void onPostExecute(ArrayList<String> fileNames) {
                super.onPostExecute(fileNames);
                ProgressFragment.dismiss(activity);
                // Only the send path shares. One name uses ACTION_SEND, more names use
                // ACTION_SEND_MULTIPLE, and zero names open nothing.
                if (send) {
                    File downloadFolder = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
                    if (fileNames.size() == 1) {
                        sendFile(activity, downloadFolder, fileNames.get(0));
                    } else if (fileNames.size() > 1) {
                        sendFiles(activity, downloadFolder, fileNames);
                    }
                }
            }
        }.execute(urls);
    }

    /**
     * A URL made only of slashes gives a null name.
     */
    private static ArrayList<String> getFileNames(String... urls) {
        ArrayList<String> fileNames = new ArrayList<String>();
        for (String url : urls) {
            fileNames.add(FileResult.getFileName(url));
        }
        return fileNames;
    }

    /**
     * Percent-encodes only the file name, the last segment of each URL: "/docs/a b.pdf" becomes
     * "/docs/a%20b.pdf". URLEncoder's plus signs for spaces are put back as %20, which a path reads
     * as a space.
     */
    private static ArrayList<String> getEncodedUrls(ArrayList<String> fileNames, String... params) {
        ArrayList<String> newUrls = new ArrayList<String>();
        try {
            for (int i = 0; i < params.length; i++) {
                String oldName = fileNames.get(i);
                String encodedName = URLEncoder.encode(oldName, "UTF-8").replace("+", "%20");
                // fileNames must line up with params index by index. lastIndexOf picks the
                // trailing segment, so in "/a.pdf/a.pdf" only the second name changes.
                int at = params[i].lastIndexOf(oldName);
                newUrls.add(params[i].substring(0, at) + encodedName + params[i].substring(at + oldName.length()));
            }
        } catch (UnsupportedEncodingException e) {
            // UTF-8 is always supported by the JVM, so this branch is not expected to run.
            e.printStackTrace();
        }
        return newUrls;
    }

    /**
     * The user id goes in the WebAccount cookie, together with a fixed second cookie.
     */
    private static void downloadFileForSend(String url, String uId, File dest) {
        new HttpFileRequest(url)
                .setFile(dest)
                .addHeader("Cookie", String.format("WebAccount=%s; HelixAnon=Yes", uId))
                .call();
    }

    /**
     * Queues the download with the system DownloadManager, and enqueue returns at once. The file
     * lands in public Downloads under fileName, sent with the same cookie header.
     */
    private static void downloadFile(Context context, String url, String uId, String fileName) {
        DownloadManager.Request request = new DownloadManager.Request(Uri.parse(url));
        request.setDescription(context.getString(R.string.download_description));
        request.setTitle(fileName);

        request.addRequestHeader("Cookie", String.format("WebAccount=%s; HelixAnon=Yes", uId));

        // Media scanning and the download-complete notification are set only on API 11 and above.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            request.allowScanningByMediaScanner();
            request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
        }
        request.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, fileName);

        DownloadManager manager = (DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE);
        manager.enqueue(request);
    }

    private static void sendFile(Activity context, File downloadFolder, String fileName) {
        Intent sendIntent = new Intent();
        sendIntent.setAction(Intent.ACTION_SEND);
        // Uri.fromFile gives a file URI. The type is fixed to PDF whatever the file holds.
        sendIntent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(new File(downloadFolder, fileName)));
        sendIntent.setType("application/pdf");
        context.startActivity(Intent.createChooser(sendIntent, context.getResources().getText(R.string.send_to)));
    }

    private static void sendFiles(Activity context, File downloadFolder, ArrayList<String> fileNames) {
        ArrayList<Uri> fileUris = new ArrayList<Uri>();
        for (String fileName : fileNames) {
            fileUris.add(Uri.fromFile(new File(downloadFolder, fileName)));
        }
        Intent sendIntent = new Intent();
        sendIntent.setAction(Intent.ACTION_SEND_MULTIPLE);
        sendIntent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, fileUris);
        sendIntent.setType("application/pdf");
        context.startActivity(Intent.createChooser(sendIntent, context.getResources().getText(R.string.send_multiple_to)));
    }
}
