/*
 * Forwards stream track info and errors for a captured AudioItem to a Radio173875's showTrackInfo
 * and lastBadHtml.
 */
package com.ixlevan.lisbonradios;

/**
 * Receives track results for one AudioItem.
 */
final class Radio173875StreamInfoListener
  implements StreamInfoTask.TrackListener
{
  final Radio173875 radio;
  final AudioItem item;

  Radio173875StreamInfoListener(Radio173875 radio, AudioItem item)
  {
    this.radio = radio;
    this.item = item;
  }
  
  @Override
  public final void onError(String message, int code)
  {
    // Only codes -3 and -1 store the message as error text; other codes are ignored.
    if ((code == -3) || (code == -1))
    {
      this.radio.lastBadHtml = message;
    }
  }
  
  @Override
  public final void onTrackInfo(TrackInfo2 trackInfo)
  {
    // The info is shown with the captured item, so one listener instance serves exactly one item.
    this.radio.showTrackInfo(this.item, trackInfo);
  }
}
