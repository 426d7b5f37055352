package com.mivorio.dev528355.app506243;

final class MetadataListener implements TrackMetadataLoader.Listener {
    final Audio603768 owner;
    final AudioItem item;

    MetadataListener(Audio603768 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onMetadataLoaded(TrackMetadata metadata) {
        Audio603768.access$3100(owner, item, metadata);
    }

    @Override
    public final void onIconLoaded(String url, int code) {
        // Only parse and read errors store the URL. Any other code is ignored.
        if (code == MetadataFetchTask.ERROR_PARSE || code == MetadataFetchTask.ERROR_READ)
            owner.trackIconUrl = url;
    }
}
