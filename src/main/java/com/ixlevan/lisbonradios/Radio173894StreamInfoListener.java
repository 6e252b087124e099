/*
 * Passes StreamInfoTask results for one AudioItem to its Radio173894 activity. Track info goes to
 * showTrackInfo, and onError keeps the HTML of certain failures on the activity.
 */
package com.ixlevan.lisbonradios;

final class Radio173894StreamInfoListener implements StreamInfoTask.TrackListener {
   final Radio173894 station;
   final AudioItem audioItem;

   Radio173894StreamInfoListener(Radio173894 radio, AudioItem item) {
      this.station = radio;
      this.audioItem = item;
   }

   @Override
   public final void onError(String html, int messageId) {
      // Only message IDs -3 and -1 keep the HTML in lastBad7Html; other errors are dropped.
      if (messageId == -3 || messageId == -1) {
         this.station.lastBad7Html = html;
      }
   }

   @Override
   public final void onTrackInfo(TrackInfo2 trackInfo2) {
      // Passes along the item captured when this listener was created.
      this.station.showTrackInfo(this.audioItem, trackInfo2);
   }
}
