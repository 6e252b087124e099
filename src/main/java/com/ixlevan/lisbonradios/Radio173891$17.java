package com.ixlevan.lisbonradios;

final class Radio173891$17 implements Runnable {
	final Radio173891 owner;
	final AudioItem item;

	Radio173891$17(Radio173891 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void run() {
		owner.removeDialog(3);
		Radio173891.access$5200(owner);
		Radio173891.access$5400(owner);
		owner.trackInfoTitle = item.title;
		owner.trackInfoArtist = "";
		owner.trackInfoAlbum = "";
		owner.trackInfoYear = "";
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		Radio173891.access$5000(owner);
		owner.showingTrackInfo = true;
		owner.showDialog(2);
	}
}
