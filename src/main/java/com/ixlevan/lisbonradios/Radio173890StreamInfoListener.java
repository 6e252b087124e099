package com.ixlevan.lisbonradios;

final class Radio173890StreamInfoListener implements StreamInfoTask.TrackListener {
  final Radio173890 this$0;
  final AudioItem val$item;
  
  Radio173890StreamInfoListener(Radio173890 radio, AudioItem audioitem) {
	  this$0 = radio;
	  val$item = audioitem;
  }

  @Override
  public final void onTrackInfo(TrackInfo2 info) {
	if (!this$0.isFinishing()) {
		this$0.showTrackInfo(val$item, info);
	}
  }
  
  @Override
  public final void onError(String url, int statusCode)
  {
    // Only status codes -3 and -1 record the failed URL. Every other failure is ignored.
    if ((statusCode == -3) || (statusCode == -1))
    {
      this$0.lastFailedUrl = url;
      return;
    }    
  }
}
