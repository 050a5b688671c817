/*
 * Callback contract with onConnectionInternet and onLoadFinished, which receives loaded RSSEntry
 * items.
 */
package com.pellalor.sampskins.interfaces;

import com.pellalor.sampskins.models.rss.RSSEntry;

import java.util.List;

public interface IAsyncTask {
    void onConnectionInternet();

    void onLoadFinished(List<RSSEntry> loadedData);

}
