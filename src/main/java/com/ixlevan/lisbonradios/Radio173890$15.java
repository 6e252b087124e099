package com.ixlevan.lisbonradios;

final class Radio173890$15 implements StreamInfoTask.TrackCallback {
  final Radio173890 this$0;
  final AudioItem val$item;
  
  Radio173890$15(Radio173890 radio, AudioItem audioitem) {
	  this$0 = radio;
	  val$item = audioitem;
  }

  @Override
  public final void onTrackInfo(TrackInfo2 info) {
	Radio173890.access$3100(this$0, val$item, info);
  }
  
  @Override
  public final void onFailure(String url, int statusCode)
  {
    // Only status codes -3 and -1 record the failed URL. Every other failure is ignored.
    if ((statusCode == -3) || (statusCode == -1))
    {
      this$0.lastFailedUrl = url;
      return;
    }    
  }
}
