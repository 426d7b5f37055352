/*
 * A listener that copies received track info into the activity's fields. It then refreshes the
 * controls and player, marks the activity as loading and shows dialog 2.
 */
package com.mivorio.dev528355.app506243;

final class TrackInfoUpdater implements TrackInfoListener {
	final Audio603647 outer;
	final AudioItem item;

	TrackInfoUpdater(Audio603647 activity, AudioItem thisItem) {
		outer = activity;
		item = thisItem;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		outer.removeDialog(3);
		outer.checkLen();
		outer.stationName = item.name; // station
		// A null trackInfo clears the title, artist and album. Album art is cleared in every case,
		// and the genre always comes from the item.
		if (trackInfo != null) {
			outer.trackName = trackInfo.title;
			outer.artistName = trackInfo.artist;
			outer.album = trackInfo.album;
		} else {
			outer.trackName = "";
			outer.artistName = "";
			outer.album = "";
		}
		outer.albumart = "";
		outer.genre = item.genre;
		outer.setControls();
		outer.loading = true;
		outer.updatePlayer();
		outer.showDialog(2);
	}
}
