/*
 * Fetches the first URL passed to execute. Only for a 200 response whose content type contains
 * "html" does it search the body for the first title element, turning that into a LoadResult.
 * Every failure, including a network error or a non-HTTP URL (the ClassCastException), ends in the
 * shared empty result.
 */
package com.mivorio.dev452380.app449667;

import android.text.Html;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Looks up any other URL: run with it, its {@link ProgressCallback} gets a {@link LoadResult}
 * whose description is the page's title, or {@link LoadResult#empty()} when the URL gives no
 * HTML page with a title.
 */
public class HtmlInfoTask extends ProgressTask<String, LoadResult> {
    /**
     * The lazy group with DOTALL takes the shortest text up to the first closing tag, across line
     * breaks, whatever the tag's attributes or letter case.
     */
    private static final Pattern TITLE = Pattern.compile("<title[^>]*>(.*?)</title>",
            Pattern.CASE_INSENSITIVE | Pattern.DOTALL);

    public HtmlInfoTask(ProgressCallback listener) {
        super(listener);
    }

    @Override
    protected LoadResult doInBackground(String... urls) {
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(urls[0]).openConnection();
            connection.setConnectTimeout(10000);
            connection.setReadTimeout(10000);
            try {
                String type = connection.getContentType();
                if (connection.getResponseCode() != HttpURLConnection.HTTP_OK
                        || type == null || !type.toLowerCase().contains("html")) {
                    return LoadResult.empty();
                }
                Matcher title = TITLE.matcher(RemoteInfoTask.read(connection.getInputStream(), 65536));
                if (title.find()) {
                    // Html.fromHtml decodes entities and drops tags, and runs of whitespace become
                    // one space, so "  Foo\n &amp; Bar " gives "Foo & Bar".
                    String text = Html.fromHtml(title.group(1)).toString().replaceAll("\\s+", " ").trim();
                    // A title of only whitespace yields the shared empty result rather than a
                    // LoadResult with an empty description.
                    return text.isEmpty() ? LoadResult.empty() : new LoadResult(text);
                }
            } finally {
                connection.disconnect();
            }
        } catch (IOException | ClassCastException e) {
            // no page: nothing to show
        }
        return LoadResult.empty();
    }
}
