/*
 * Used on a Radio173875 when an item's details cannot be read; it replaces dialog 3 with dialog 2,
 * filled from the AudioItem alone.
 */
package com.ixlevan.lisbonradios;

final class Radio173875AssetInfoFailedRunnable
  implements Runnable
{
  final Radio173875 radio;
  final AudioItem item;

  Radio173875AssetInfoFailedRunnable(Radio173875 radio, AudioItem item)
  {
    this.radio = radio;
    this.item = item;
  }
  
  /**
   * Fallback that shows dialog 2 with only the item's title and description. Every other field is
   * blanked so no earlier values remain.
   */
  @Override
  public final void run()
  {
    this.radio.removeDialog(3);
    // Position is saved and then restored at once, before any field changes. The tag callback, by
    // contrast, restores last.
    this.radio.savePosition();
    this.radio.restorePosition();
    this.radio.trackInfoTitle = this.item.title;
    this.radio.trackInfoArtist = "";
    this.radio.trackInfoAlbum = "";
    this.radio.trackInfoYear = "";
    this.radio.trackInfoShoutcast = "";
    this.radio.trackInfoDescription = this.item.description;
    this.radio.syncPlaybackUi();
    this.radio.showingTrackInfo = true;
    this.radio.showDialog(2);
  }
}
