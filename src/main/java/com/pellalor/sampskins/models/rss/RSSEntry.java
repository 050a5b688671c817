package com.pellalor.sampskins.models.rss;

/**
 * One entry of an RSS feed, as IAsyncTask hands the loaded entries on.
 */
public class RSSEntry {
}
