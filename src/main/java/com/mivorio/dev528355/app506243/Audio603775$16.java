package com.mivorio.dev528355.app506243;

final class Audio603775$16 implements MetadataFetchTask.LoadCallback {

    Audio603775$16(Audio603775 activity, AudioItem audioItem)
    {
        this.owner = activity;
        this.item = audioItem;
    }

    final Audio603775 owner;
    final AudioItem item;
    @Override // MetadataFetchTask$LoadCallback
    public final void onLoaded(TrackMetadata metadata) {
        Audio603775.access$3100(this.owner, this.item, metadata);
    }

    @Override // MetadataFetchTask$LoadCallback
    public final void onError(String url, int code) {
        // Only parse and read errors keep the URL in lastBadHtml. Any other code is dropped without
        // effect.
        if ((code == MetadataFetchTask.ERROR_PARSE) || (code == MetadataFetchTask.ERROR_READ)) {
            owner.lastBadHtml = url;
        }
    }
}
