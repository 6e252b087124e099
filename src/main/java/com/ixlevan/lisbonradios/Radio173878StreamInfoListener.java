/*
 * Track listener bound to one Radio173878 station and one AudioItem. A successful lookup goes to
 * showTrackInfo together with that item. A failure may record its text in lastHtml, replacing any
 * earlier value.
 */
package com.ixlevan.lisbonradios;

final class Radio173878StreamInfoListener
    implements StreamInfoTask.TrackListener
{

    final Radio173878 station;
    final AudioItem item;

    Radio173878StreamInfoListener(Radio173878 radio, AudioItem item)
    {
        station = radio;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo2 trackinfo)
    {
        station.showTrackInfo(item, trackinfo);
    }

    @Override
    public final void onError(String s, int i)
    {
        // 0xfffffffd is -3 as an int; only response codes -3 and -1 keep the response text.
        if(i == 0xfffffffd || i == -1)
            station.lastHtml = s;
    }
}
