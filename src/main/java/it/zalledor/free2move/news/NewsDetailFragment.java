/*
 * Pages through news articles in a ViewPager whose count and items come from the shared SimplePoi
 * news results. A page whose article content is already present is bound at once. A page with
 * empty content starts a NewsByIdTask that fetches the full article, binds it and writes it back
 * into the shared list. Scrolling reports the 0-based page and total to a PositionListener and
 * moves the shared selection. Links tapped inside an article are either downloaded into the public
 * Downloads folder and opened through a chooser, or handed to an external viewer, depending on a
 * resource flag.
 */
package it.zalledor.free2move.news;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.Parcelable;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.MimeTypeMap;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockFragment;

import it.zalledor.free2move.AppSettings;
import it.zalledor.free2move.business.SignatureUtils;
import it.zalledor.free2move.business.SimplePoi;
import it.zalledor.free2move.business.news.News;
import it.zalledor.free2move.business.news.NewsByIdTask;
import it.zalledor.freetomove.tiemme.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.DateFormat;
import java.util.ArrayList;

import org.apache.http.Header;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;

public final class NewsDetailFragment extends SherlockFragment {
    /**
     * Implemented by the hosting activity to show a counter; position is 0-based and total is
     * results.first, which the code allows to exceed the number of loaded items.
     */
    public interface PositionListener {
        public void onPositionChanged(final int position, final int total);
    }

    /**
     * Package-visible so the host can assign it right after create(); while it is null, scroll
     * events are not reported and the shared selection is not moved.
     */
    PositionListener listener = null;

    /**
     * Holds only the most recently started article fetch, since each instantiateItem that needs a
     * fetch overwrites it; onDestroy cancels this one.
     */
    private NewsByIdTask detailTask = null;
    /**
     * Shared with the download task: created and shown in its onPreExecute, dismissed in its
     * onPostExecute, and cancelled in onDestroy if still showing.
     */
    ProgressDialog progressDialog = null;

    private NewsPagerAdapter pagerAdapter = null;
    private ViewPager viewPager = null;

    /**
     * Used by both hosting activities, which set the listener field on the returned instance.
     */
    final static NewsDetailFragment create() {
        return new NewsDetailFragment();
    }

    @Override
    public final void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Lets this fragment contribute items to the activity's options menu.
        setHasOptionsMenu(true);

        // The adapter reads count and items from SimplePoi.getInstance().news.results at each call,
        // not from a copy.
        viewPager.setAdapter(pagerAdapter = new NewsPagerAdapter());
        // Opens the pager on the currently selected article; indexOf gives -1 when the selection
        // is absent from the loaded list.
        viewPager
                .setCurrentItem(SimplePoi.getInstance().news.results.second
                        .indexOf(SimplePoi.getInstance().news.selected));
        viewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {

            @Override
            public void onPageScrollStateChanged(int state) {
            }

            @Override
            public void onPageSelected(int value) {
            }

            // Selection is tracked from scroll callbacks, where position is the leftmost page in
            // view, so it updates repeatedly while the user drags.
            @Override
            public void onPageScrolled(final int position, final float positionOffset, final int positionOffsetPixels) {
                if (listener != null) {
                    // Pages beyond the loaded items (the count comes from results.first) are
                    // skipped, so get() is only called with an index inside the list.
                    if (position < SimplePoi.getInstance().news.results.second.size()) {
                        listener.onPositionChanged(position,
                                (Integer) SimplePoi.getInstance().news.results.first);
                        // Keeps the shared selection on the visible page, so a pager built later
                        // opens on the same article.
                        SimplePoi.getInstance().news.selected = SimplePoi.getInstance().news.results.second
                                .get(position);
                    }
                }
            }
        });
        // Makes the pager re-read its count from the shared results now that the listener is
        // attached.
        pagerAdapter.notifyDataSetChanged();
    }

    @Override
    public final View onCreateView(final LayoutInflater inflater,
            final ViewGroup container, final Bundle savedInstanceState) {
        // Inflated without a parent; the returned root is attached to the container by the
        // fragment manager.
        final View root = inflater.inflate(R.layout.base_view_pager, null);
        viewPager = (ViewPager) root.findViewById(R.id.base_view_pager);
        return root;
    }

    @Override
    public final void onDestroy() {
        // Cancels the latest article fetch and closes a download spinner that is still showing
        // before the fragment goes away.
        if (detailTask != null) {
            detailTask.cancel(true);
        }
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.cancel();
        }
        super.onDestroy();
    }

    /**
     * Builds one inflated news_details view per page and identifies pages by that view; a view is
     * added to the pager either at once or when its article fetch completes.
     */
    private final class NewsPagerAdapter extends PagerAdapter {
        /**
         * Downloads a link target in the background and opens the saved file through a chooser;
         * when it returns false the link URL is opened in an external viewer instead.
         */
        private final class AttachmentDownloadTask extends
                AsyncTask<String, Integer, Boolean> {

            /**
             * Written by downloadFile on the worker thread and read in onPostExecute; url is kept
             * for the fallback.
             */
            File downloadedFile = null;
            String url = null;

            @Override
            protected Boolean doInBackground(final String... params) {
                return downloadFile(params);
            }

            /**
             * Only params[0] is used; the result is true only when a Content-Disposition header
             * supplies a non-empty name that resolves directly inside Downloads and the response
             * body is written there.
             */
            private Boolean downloadFile(final String... params) {
                final File targetFolder = Environment
                        .getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);

                try {
                    // Stored before the request, so onPostExecute can still open the URL when
                    // anything below fails.
                    url = params[0];

                    // Download file
                    final HttpClient client = new DefaultHttpClient();
                    final HttpGet get = new HttpGet(url);
                    final HttpResponse response = client.execute(get);
                    final Header disHeader = response
                            .getFirstHeader("Content-Disposition");
                    // Without a Content-Disposition header there is no file name to save under, so
                    // the task reports false.
                    if (disHeader != null) {
                        // Use the content disposition header to get the file
                        // name
                        String filename = disHeader.getValue().substring(
                                disHeader.getValue().lastIndexOf("=") + 1);
                        // The text after the last '=' becomes the name, e.g. "attachment;
                        // filename=report.pdf" gives "report.pdf"; getName then drops any
                        // directory part, so "../x.pdf" becomes "x.pdf".
                        filename = new File(filename).getName();

                        downloadedFile = new File(targetFolder.getPath(),
                                filename);
                        // Canonical paths are compared, so the file is written only when its
                        // parent resolves to the Downloads folder itself; an empty name also
                        // returns false before anything is written.
                        final File parent = downloadedFile.getCanonicalFile()
                                .getParentFile();
                        if (filename.length() == 0 || parent == null
                                || !parent.equals(targetFolder.getCanonicalFile())) {
                            return false;
                        }
                        // The stream is closed in finally even when writing fails; the IOException
                        // still reaches the catch below and yields false.
                        final FileOutputStream outData = new FileOutputStream(
                                downloadedFile);
                        try {
                            response.getEntity().writeTo(outData);
                        } finally {
                            outData.close();
                        }

                        return true;
                    } else {
                        return false;
                    }

                } catch (IOException e) {
                    // Any I/O failure, including one from executing the request, becomes false and
                    // leads to the URL fallback.
                    return false;
                }
            }

            @Override
            protected void onPostExecute(final Boolean result) {
                super.onPostExecute(result);

                // Hide progress dialog
                if (progressDialog != null && progressDialog.isShowing()) {
                    progressDialog.dismiss();
                }

                // On success the extension is the text after the last '.' in the path, e.g.
                // ".../Download/report.pdf" gives "pdf", and the MIME type is looked up from it.
                if (result) {
                    // Open file
                    final Intent intent = new Intent(Intent.ACTION_VIEW);
                    // file extension from filename
                    final String newMimeType = MimeTypeMap
                            .getSingleton()
                            .getMimeTypeFromExtension(
                                    downloadedFile
                                            .getPath()
                                            .substring(
                                                    downloadedFile.getPath()
                                                            .lastIndexOf(".") + 1));
                    // Set mime type
                    intent.setDataAndType(Uri.fromFile(downloadedFile),
                            newMimeType);
                    // NO_HISTORY keeps the viewer out of the back stack once the user leaves it.
                    intent.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
                    // Create intent to show chooser
                    final Intent chooser = Intent.createChooser(intent,
                            getActivity().getString(R.string.stop_point__real_time_open_file));

                    // Try to show
                    try {
                        // If no app can open the file, the exception is caught and nothing further
                        // happens.
                        startActivity(chooser);
                    } catch (final ActivityNotFoundException e) {
                    }
                } else {
                    // Fallback when no file was saved: the original link is handed to whichever
                    // app handles the URL.
                    final Intent download = new Intent(Intent.ACTION_VIEW,
                            Uri.parse(url));
                    startActivity(download);
                }
            }

            @Override
            protected void onPreExecute() {
                // Runs on the UI thread before the download; the dialog goes into the fragment
                // field so onPostExecute and onDestroy can close it.
                progressDialog = new ProgressDialog(getActivity());
                progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
                progressDialog.setMessage(getString(R.string.global__loading));
                progressDialog.show();

                super.onPreExecute();
            }
        }

        /**
         * Fills one page from a News item; the HTML content is wrapped in a page whose style
         * zeroes body and html margins, then rendered in the WebView.
         */
        final void bindNews(final View view, final News news) {
            ((TextView) view.findViewById(R.id.news_details_view__title))
                    .setText(news.title);

            String content = String
                    .format("<html><head><style>body,html {margin:0;padding:0;}</style></head><body>%1$s</body></html>",
                            news.content);
            final WebView webView = ((WebView) view
                    .findViewById(R.id.news_details_view__content));
            // Every link tap is handled here, and returning true keeps the WebView itself from
            // navigating.
            webView.setWebViewClient(new WebViewClient() {
                @Override
                public boolean shouldOverrideUrlLoading(final WebView view,
                        final String url) {
                    // A resource flag chooses between downloading the target through
                    // AttachmentDownloadTask and opening the URL in an external app.
                    if (getActivity().getResources().getBoolean(
                            R.bool.parameters__download_in_web_view)) {
                        new AttachmentDownloadTask().execute(url);
                    } else {
                        final Intent intent = new Intent(Intent.ACTION_VIEW,
                                Uri.parse(url));
                        startActivity(intent);
                    }
                    return true;
                }
            });

            // With a null base URL, the wrapped HTML is loaded from the string as utf-8 text.
            webView.loadDataWithBaseURL(null, content, "text/html", "utf-8",
                    null);

            ((TextView) view.findViewById(R.id.news_details_view__author))
                    .setText(news.author);
            ((TextView) view.findViewById(R.id.news_details_view__creation))
                    .setText(DateFormat.getDateInstance(DateFormat.SHORT)
                            .format(news.startDate));
            // A transparent WebView background lets the page layout's own background show through.
            view.findViewById(R.id.news_details_view__content)
                    .setBackgroundColor(Color.TRANSPARENT);
        }

        /**
         * Removes a page view the pager no longer keeps; the object is the view that
         * instantiateItem returned.
         */
        @Override
        public final void destroyItem(final ViewGroup container,
                final int position, Object object) {
            ((ViewPager) container).removeView((View) object);
        }

        @Override
        public final void finishUpdate(ViewGroup container) {
        }

        /**
         * The count is results.first, which may be larger than the loaded list; positions past the
         * list get a view that is returned but never added to the pager.
         */
        @Override
        public final int getCount() {
            return (Integer) SimplePoi.getInstance().news.results.first;
        }

        @Override
        public final Object instantiateItem(final ViewGroup container,
                final int position) {
            // Inflate layout
            final LayoutInflater inflater = (LayoutInflater) getActivity()
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            // Inflated without a parent and added to the container by hand, either right away or
            // after the fetch.
            final View view = inflater.inflate(R.layout.news_details, null);

            // Three cases: a loaded item with content is bound and added now; a loaded item with
            // empty content is fetched by id; a position past the loaded items gets a bare view.
            if (position < SimplePoi.getInstance().news.results.second.size()
                    && !SimplePoi.getInstance().news.results.second.get(position).content
                    .equals("")) {
                bindNews(view,
                        SimplePoi.getInstance().news.results.second.get(position));
                ((ViewPager) container).addView(view);
            } else if (position < SimplePoi.getInstance().news.results.second
                    .size()) {
                // The fetch is built from the current city's location and single-news service URL,
                // a request-method flag and a time-based signature; only this latest task is kept
                // for cancellation.
                detailTask = new NewsByIdTask(
                        ((News) SimplePoi.getInstance().news.results.second
                                .get(position)).getPoiId(),
                        AppSettings.getInstance(getActivity()).getCurrentCity().location,
                        AppSettings.getInstance(getActivity()).getCurrentCity().getService("SingleNews").url,
                        getResources().getBoolean(R.bool.parameters__use_post_method),
                        SignatureUtils.computeTimeSignature(
                                getString(R.string.parameters__authentication_password))) {

                    @Override
                    public void beforeFetch() {
                        // While the fetch runs, the loading indicator is shown and the page body
                        // hidden; each view is looked up and null-checked before use.
                        if ((LinearLayout) view
                                .findViewById(R.id.news_details_view__loading) != null) {
                            ((LinearLayout) view
                                    .findViewById(R.id.news_details_view__loading))
                                    .setVisibility(View.VISIBLE);
                        }
                        if ((RelativeLayout) view
                                .findViewById(R.id.news_details_view__root) != null) {
                            ((RelativeLayout) view
                                    .findViewById(R.id.news_details_view__root))
                                    .setVisibility(View.GONE);
                        }
                    }

                    @Override
                    public void onFetched(News news) {
                        // Parent handling runs first; a non-null article is then bound, its view
                        // added, and the article replaces the entry in the shared list.
                        super.onFetched(news);
                        if (news != null) {
                            bindNews(view, news);
                            ((ViewPager) container).addView(view);
                            // The size is checked again because the shared list can be cleared
                            // while the fetch is running.
                            if (SimplePoi.getInstance().news.results.second
                                    .size() > position) {
                                SimplePoi.getInstance().news.results.second
                                        .set(position, news);
                            }
                        } else {
                            // A null article is treated as a lost connection, and the user is
                            // offered the wireless settings screen.
                            final NewsDetailFragment fragment = NewsDetailFragment.this;
                            // Failures while building or showing the dialog, such as a fragment no
                            // longer attached to an activity, are caught and printed so the page
                            // stays as it is.
                            try {
                                final AlertDialog.Builder builder = new AlertDialog.Builder(fragment.getActivity());
                                builder.setMessage(fragment.getString(R.string.global__no_network_connection))
                                        .setPositiveButton(R.string.global__wireless_settings,
                                                new DialogInterface.OnClickListener() {
                                                    @Override
                                                    public void onClick(DialogInterface dialog, int which) {
                                                        fragment.startActivity(new Intent("android.settings.WIRELESS_SETTINGS"));
                                                    }
                                                })
                                        .setNegativeButton(R.string.global__close,
                                                new DialogInterface.OnClickListener() {
                                                    @Override
                                                    public void onClick(DialogInterface dialog, int which) {
                                                        dialog.cancel();
                                                    }
                                                });
                                builder.create().show();
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    }

                    @Override
                    public void afterFetch() {
                        // Reverses beforeFetch: hides the loading indicator and shows the page
                        // body again.
                        if ((LinearLayout) view
                                .findViewById(R.id.news_details_view__loading) != null) {
                            ((LinearLayout) view
                                    .findViewById(R.id.news_details_view__loading))
                                    .setVisibility(View.GONE);
                        }
                        if ((RelativeLayout) view
                                .findViewById(R.id.news_details_view__root) != null) {
                            ((RelativeLayout) view
                                    .findViewById(R.id.news_details_view__root))
                                    .setVisibility(View.VISIBLE);
                        }
                    }

                    @Override
                    public void onPostExecute(Object o) {
                        // Casts the task's untyped result and passes it to onFetched, so a null
                        // result reaches the no-network branch.
                        News result = (News)o;
                        onFetched(result);
                    }
                };

                // The view is returned below before this fetch finishes; onFetched adds it to the
                // pager later.
                detailTask.execute();
            }

            return view;
        }

        @Override
        public final boolean isViewFromObject(final View view,
                final Object object) {
            // Pages are matched by identity with the view that instantiateItem returned.
            return view == (View) object;
        }

        @Override
        public final void restoreState(final Parcelable state,
                final ClassLoader loader) {
        }

        @Override
        public final Parcelable saveState() {
            // No adapter state is saved; pages are rebuilt from SimplePoi when needed.
            return null;
        }

        @Override
        public final void startUpdate(final ViewGroup container) {
        }
    }
}
