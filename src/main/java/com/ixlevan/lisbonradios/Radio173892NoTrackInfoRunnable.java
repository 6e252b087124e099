package com.ixlevan.lisbonradios;

import android.widget.Toast;

final class Radio173892NoTrackInfoRunnable
   implements Runnable
{

   final Radio173892 this$0;

   Radio173892NoTrackInfoRunnable(Radio173892 radio)
   {
      this$0 = radio;
   }

   @Override
   public final void run()
   {
      this$0.removeDialog(3);
      // Duration 1 is Toast.LENGTH_LONG.
      Toast.makeText(this$0, R.string.unable_to_get_track_info, 1).show();
   }
}
