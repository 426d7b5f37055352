/*
 * Closes dialog 3 on the owner and shows a long toast with the unable_to_get_track_info string.
 */
package com.mivorio.dev528355.app506243;

import android.widget.Toast;

final class Audio603718$19 implements Runnable {
	
    final Audio603718 owner; 
    
	Audio603718$19(final Audio603718 owner) {
		this.owner = owner;
	}
	
	@Override
    public final void run() {
		this.owner.removeDialog(3);
        Toast.makeText(this.owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
