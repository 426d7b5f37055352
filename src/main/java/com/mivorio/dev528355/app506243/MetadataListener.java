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
        // Only size codes -3 and -1 store the icon URL. Any other size is ignored.
        if (size == -3 || size == -1)
            owner.trackIconUrl = iconUrl;
    }
}
