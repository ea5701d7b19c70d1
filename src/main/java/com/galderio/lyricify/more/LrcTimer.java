package com.galderio.lyricify.more;

import java.util.ArrayList;
import java.util.List;

//处理Lrc文本，可计算出毫秒时间
public class LrcTimer {

    private List<Integer> times=new ArrayList<>();

    private List<String>lyrics=new ArrayList<>();

    public LrcTimer(String lrcText){
        // Each line yields one time and one lyric, so index i refers to the same line in both
        // lists.
        String[] lrcSplit=lrcText.split("\n");//分割

        for(String item:lrcSplit){

            String time= StringGetter.GetStringMid(item,"[","]");//中时间[00:23.38]

            String lyric=StringGetter.GetStringRight(item,"]");//右歌词[00:23.38]屁放

            int min=0;
            int sec=0;
            int ms=0;

            boolean haveMinutes=false;

            try {
                //尝试得到分钟
                min = Integer.parseInt(StringGetter.GetStringLeft(time, ":"));
                haveMinutes=true;
            }catch(Exception e){
            }

            // Seconds and milliseconds are read only when minutes parsed. Otherwise the line keeps
            // time 0. The fraction is hundredths or milliseconds by its digits, and may be absent.
            // If neither format parses below, the NumberFormatException escapes the constructor.
            if(haveMinutes) {


                try {
                    //[00:23.38]
                    sec = Integer.parseInt(StringGetter.GetStringMid(time, ":", "."));
                    ms = StringGetter.GetMs(StringGetter.GetStringRight(time, "."));
                } catch (Exception e) {
                    //[00:23:123] or [00:23]
                    sec = Integer.parseInt(StringGetter.GetStringMid(time + ":", ":", ":"));
                    ms = time.indexOf(":") == time.lastIndexOf(":") ? 0 : StringGetter.GetMs(StringGetter.GetStringRight(time, ":"));
                }
            }
            // "[01:02.50]" gives ((1*60)+2)*1000+500 = 62500.
            int truetime=((min*60)+sec)*1000+ms;
            times.add(truetime);
            lyrics.add(lyric);
        }

    }

    /**
     * An index past the end returns "" instead of throwing.
     */
    public String GetLyric(int i){
        if(lyrics.size()>i)
            return lyrics.get(i);
        else
            return "";
    }

    /**
     * An index past the end returns -1.
     */
    public int GetTime(int i){
        if(times.size()>i)
            return times.get(i);
        else
            return -1;
    }

    public int size(){
        return times.size();
    }

}
