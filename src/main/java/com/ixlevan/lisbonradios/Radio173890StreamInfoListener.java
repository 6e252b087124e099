/*
 * Sends StreamInfoTask results for one AudioItem to its Radio173890 activity. Track info reaches
 * showTrackInfo with the captured item, and certain failures store the URL on the activity.
 */
package com.ixlevan.lisbonradios;

final class Radio173890StreamInfoListener implements StreamInfoTask.TrackListener {
  final Radio173890 station;
  final AudioItem item;
  
  Radio173890StreamInfoListener(Radio173890 radio, AudioItem audioitem) {
	  station = radio;
	  item = audioitem;
  }

  @Override
  public final void onTrackInfo(TrackInfo2 info) {
	// Results are not shown once the activity is finishing.
	if (!station.isFinishing()) {
		station.showTrackInfo(item, info);
	}
  }
  
  @Override
  public final void onError(String url, int statusCode)
  {
    // Only status codes -3 and -1 record the failed URL. Every other failure is ignored.
    if ((statusCode == -3) || (statusCode == -1))
    {
      station.lastFailedUrl = url;
      return;
    }    
  }
}
