/*
 * Listener for one track lookup. A result is passed with its list item to the activity's
 * showTrackInfo, and a parse or read error stores the failing URL in the activity's lastBadHtml;
 * other error codes change nothing.
 */
package com.mivorio.dev528355.app506243;

final class Audio603670$16 implements TrackLoader.ResultListener {
    final Audio603670 audio;
    final AudioItem   item;
    
    Audio603670$16(final Audio603670 activity, final AudioItem listItem)
    {
        super();
        this.audio = activity;
        this.item = listItem;
    }
    
    @Override
    public final void onResult(final PlaylistResult result)
    {
        audio.showTrackInfo(item, result);
    }
    
    @Override
    public final void onError(final String url, final int errorCode)
    {
        // Keeps the URL only for parse and read errors. All other errors are ignored.
        if (errorCode == MetadataFetchTask.ERROR_PARSE || errorCode == MetadataFetchTask.ERROR_READ) {
            this.audio.lastBadHtml =  url;
        }
    }
}
