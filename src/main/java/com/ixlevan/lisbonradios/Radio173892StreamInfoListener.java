/*
 * Forwards StreamInfoTask results for one AudioItem to its Radio173892 activity. Info reaches
 * showTrackInfo with the captured item, and errors with certain codes keep the returned string in
 * lastBadHtml.
 */
package com.ixlevan.lisbonradios;

final class Radio173892StreamInfoListener implements com.ixlevan.lisbonradios.StreamInfoTask.TrackListener
{

   final Radio173892 station;
   final AudioItem track;

   Radio173892StreamInfoListener(Radio173892 radio, AudioItem item)
   {
      station = radio;
      track = item;
   }

   @Override
   public final void onTrackInfo(TrackInfo2 trackinfo2)
   {
      station.showTrackInfo(track, trackinfo2);
   }

   @Override
   public final void onError(String s, int i)
   {
      // Only error codes -3 and -1 keep the returned string in lastBadHtml. Other codes are
      // ignored.
      if (i == -3 || i == -1)
         station.lastBadHtml = s;
   }
}
