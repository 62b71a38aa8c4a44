/*
 * Fetches a web page off the main thread and builds a preview from it. It takes the og:image URL
 * or, failing that, the first img's absolute src, plus the page title and meta description. The
 * result comes back on the main thread through the FetchUrlListener set with AddFetchUrlListener.
 * That listener must be set before the task finishes, because onPostExecute calls it without a
 * null check.
 */
package com.rensario.imajournalist.Tasks;

import android.os.AsyncTask;
import android.webkit.URLUtil;

import java.io.IOException;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;

public class GetUrlInfo extends AsyncTask<String,Void,String[]> {

    private static String TAG = GetUrlInfo.class.getSimpleName();
    private FetchUrlListener fetchUrlListener;

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
    }

    @Override
    protected String[] doInBackground(String... strings) {
        try {
            // Only the first argument is used. An invalid URL, a network or parse failure, or a
            // page with no image all return null, which leads to error().
            if (URLUtil.isValidUrl(strings[0])) {
                Document doc = Jsoup.connect(strings[0]).
                        userAgent("Chrome/4.0.249.0 Safari/532.5").
                        get();
                String image = doc.select("meta[property=og:image]").attr("content");
                if(image.isEmpty()) {
                    // fall back to the first image on the page, if any
                    Element firstImage = doc.select("img").first();
                    image = firstImage != null ? firstImage.absUrl("src") : null;
                }
                String title = doc.title();
                String descr = doc.select("meta[name=description]").attr("content");
                if(image != null) {
                    return new String[]{image,title,descr};
                }
            }
        } catch (IllegalArgumentException e) {
        } catch (IOException e) {
        }
        return null;
    }

    @Override
    protected void onPostExecute(String[] links) {
        if(links != null) {
            // attr returns an empty string when the meta tag is absent, so links[2] is never null
            // here; single quotes are stripped from the description.
            fetchUrlListener.urlDetails(links[0],links[1],links[2].replaceAll("'",""));
        } else {
            fetchUrlListener.error();
        }
    }

    public void AddFetchUrlListener(FetchUrlListener fetchUrlListener) {
        this.fetchUrlListener = fetchUrlListener;
    }
}
