/*
 * Closes dialog 3, then fills the owner's info fields from the item's title and description alone,
 * blanking the other fields, marks them ready and shows dialog 2.
 */
package com.mivorio.dev528355.app506243;

final class Audio603718$18 implements Runnable {
	
    final Audio603718 owner;
	final AudioItem item;
	
	Audio603718$18(final Audio603718 owner, final AudioItem item) {
		this.owner = owner;
		this.item = item;
	}
	
	@Override
    public final void run() {
		this.owner.removeDialog(3);
        
        Audio603718.access$4900(this.owner);
        
		// Here access$5100 runs before the info fields are filled.
		Audio603718.access$5100(this.owner);
        
        this.owner.infoTitle = this.item.title;	
	    this.owner.infoArtist = "";
	    this.owner.infoAlbum = "";
	    this.owner.infoYear = "";
	    this.owner.infoComment = "";
	    this.owner.infoDescription = this.item.description;

		Audio603718.access$4700(this.owner);
	    this.owner.infoReady = true;	
	    
	    this.owner.showDialog(2);
    }
}
