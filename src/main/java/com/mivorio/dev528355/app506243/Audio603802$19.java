package com.mivorio.dev528355.app506243;

import android.widget.Toast;

final class Audio603802$19 implements Runnable {
	final Audio603802 activity;

	Audio603802$19(Audio603802 activity) {
		super();
		this.activity = activity;
	}

	@Override
	public void run() {
		this.activity.removeDialog(3);
		// Dialog 3 is removed first so the toast is not hidden
		// behind it.
		Toast.makeText(this.activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
