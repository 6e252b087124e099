/*
 * Holds a Radio173882 and an AudioItem. onTrackInfo hands the result and that item to
 * showTrackInfo, and onError keeps the HTML.
 */
package com.ixlevan.lisbonradios;

/**
 * Track listener bound to one audio item.
 */
final class Radio173882StreamInfoListener implements StreamInfoTask.TrackListener { final Radio173882 station; final AudioItem audioItem;

Radio173882StreamInfoListener( final Radio173882 radio, final AudioItem audioItem ) {
   this.station = radio;
   this.audioItem = audioItem;
}

@Override
public final void onTrackInfo(final TrackInfo2 trackInfo) {
   this.station.showTrackInfo(this.audioItem, trackInfo);
}

@Override
public final void onError(final String html, final int code) {
   // Only codes -3 and -1 keep the HTML in lastBadHtml. Other errors are dropped.
   if (code == -3 || code == -1) {
      // Replaces any earlier HTML, so only the latest -1 or -3 failure is kept.
      this.station.lastBadHtml = html;
   }
}
}
