package com.ixlevan.lisbonradios;

import android.widget.Toast;

final class Radio173889NoTrackInfoRunnable
implements Runnable
{
  
  final Radio173889 this$0;
  
  Radio173889NoTrackInfoRunnable(Radio173889 radio)
  {
    this.this$0 = radio;
  }
  
  @Override
  public final void run()
  {
    this.this$0.removeDialog(3);
    // Duration 1 is Toast.LENGTH_LONG.
    Toast.makeText(this.this$0, R.string.unable_to_get_track_info, 1).show();
  }
}
