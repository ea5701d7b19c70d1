package com.galderio.lyricify.api

import android.util.Log
import okhttp3.FormBody
import okhttp3.OkHttpClient
import okhttp3.Request
import org.json.JSONObject
import java.io.IOException

class NetEaseMusicApi {
    private var client:OkHttpClient?=null

    fun init():NetEaseMusicApi{
        client=OkHttpClient()
        return this
    }

    /**
     * The songs found for the keyword as a JSON array, each with its id; null when the request
     * fails. Blocking, so callers must be off the main thread.
     */
    fun Search(keyword:String):String?{
        Log.w("NetEase",keyword)
        val body=FormBody.Builder()
            .add("s",keyword)
            .add("type","1")
            .add("offset","0")
            .add("limit","1")
            .build()
        val res=post("https://music.163.com/api/search/get/web",body) ?: return null
        val result=JSONObject(res).getJSONObject("result")
        return result.optJSONArray("songs")?.toString() ?: "[]"
    }

    /** JSON with lrc.lyric and tlyric.lyric; null when the request fails. */
    fun GetLyric(id:String):String?{
        val body=FormBody.Builder()
            .add("id",id)
            .add("lv","-1")
            .add("tv","-1")
            .build()
        return post("https://music.163.com/api/song/lyric",body)
    }

    private fun post(url:String,body:FormBody):String?{
        val request=Request.Builder().url(url).header("Referer","https://music.163.com/").post(body).build()
        try {
            return (client ?: OkHttpClient()).newCall(request).execute().body!!.string()
        }catch (e:IOException){
            e.printStackTrace()
        }
        return null
    }
}
