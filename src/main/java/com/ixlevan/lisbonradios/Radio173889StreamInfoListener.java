/*
 * Relays StreamInfoTask results for one AudioItem to its Radio173889 activity. Track info goes to
 * showTrackInfo with the item captured at construction, and failures with certain codes leave the
 * returned HTML in lastTrackInfoHtml.
 */
package com.ixlevan.lisbonradios;

final class Radio173889StreamInfoListener
implements StreamInfoTask.TrackListener
{
  
  final Radio173889 station;
  final AudioItem item;
  
  Radio173889StreamInfoListener(Radio173889 radio, AudioItem item)
  {
    this.station = radio;
    this.item = item;
  }
  
  @Override
  public final void onTrackInfo(TrackInfo2 trackInfo)
  {
    this.station.showTrackInfo(this.item, trackInfo);
  }
  
  @Override
  public final void onError(String trackInfoHtml, int statusCode)
  {
    // Only codes -3 and -1 keep the returned HTML; any other code leaves lastTrackInfoHtml as it
    // was.
    if ((statusCode == -3) || (statusCode == -1))
    {
      this.station.lastTrackInfoHtml = trackInfoHtml;
    }
  }
}
