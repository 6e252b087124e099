package com.ixlevan.lisbonradios;

final class Radio173878$15
    implements TrackInfoTask.TrackListener
{

    final Radio173878 this$0;
    final AudioItem val$item;

    Radio173878$15(Radio173878 radio, AudioItem item)
    {
        this$0 = radio;
        val$item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackinfo)
    {
        Radio173878.showTrackInfo(this$0, val$item, trackinfo);
    }

    @Override
    public final void onResponse(String s, int i)
    {
        // 0xfffffffd is -3 as an int; only response codes -3 and -1 keep the response text.
        if(i == 0xfffffffd || i == -1)
            this$0.lastHtml = s;
    }
}
