/*
 * A Runnable that resets the activity's track display. It removes dialog 3, keeps the item's
 * station name and genre, and empties the track, artist, album and art. It then refreshes the
 * controls and shows dialog 2.
 */
package com.mivorio.dev528355.app506243;

final class ResetTrackInfo implements Runnable {
	final Audio603647 outer;
	final AudioItem item;

	ResetTrackInfo(Audio603647 activity, AudioItem thisItem) {
		outer = activity;
		item = thisItem;
	}

	@Override
	public final void run() {

		outer.removeDialog(3);
		outer.checkLen();
		outer.updatePlayer();
		outer.stationName = item.name;
		outer.trackName = "";
		outer.artistName = "";
		outer.album = "";
		outer.albumart = "";
		outer.genre = item.genre;
		outer.setControls();
		outer.loading = true;
		outer.showDialog(2);
	}
}
