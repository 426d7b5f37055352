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
    public final void onIconLoaded(String iconUrl, int size) {
        // Only parse and read errors store the icon URL. Any other size is ignored.
        if (size == MetadataFetchTask.ERROR_PARSE || size == MetadataFetchTask.ERROR_READ)
            owner.trackIconUrl = iconUrl;
    }
}
