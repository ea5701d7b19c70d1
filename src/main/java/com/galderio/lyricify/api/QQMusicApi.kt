/*
 * Client for two QQ Music web endpoints; each call builds a fresh OkHttpClient and runs a blocking
 * request, so callers must be off the main thread. Search posts a JSON request and returns the
 * song list array as a string. GetLyric posts a form and returns the text held inside the JSONP
 * reply. Both return null when the request fails with an IOException or the reply body is empty.
 */
package com.galderio.lyricify.api

import android.util.Log
import com.galderio.lyricify.more.StringGetter
import okhttp3.FormBody
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject
import java.io.IOException

class QQMusicApi {
    fun Search(keyword:String):String?{
        // Request template: the query field is filled with the keyword below, and the first page
        // with one result per page is asked for.
        val json_r="{\n" +
                "    \"req_1\": {\n" +
                "        \"module\": \"music.search.SearchCgiService\",\n" +
                "        \"method\": \"DoSearchForQQMusicDesktop\",\n" +
                "        \"param\": {\n" +
                "            \"num_per_page\": \"1\",\n" +
                "            \"page_num\": \"1\",\n" +
                "            \"query\": \"\",\n" +
                "            \"search_type\": 0\n" +
                "        }\n" +
                "    }\n" +
                "}"
        Log.w("QQMusic",keyword)
        // The template is parsed, its param object gets the keyword, and it is wrapped again under
        // req_1; put changes the parsed objects in place and returns them, so param and req_1 are
        // the same objects that json holds.
        val json=JSONObject(json_r).getJSONObject("req_1")
        val param=json.getJSONObject("param").put("query",keyword)
        val req_1=json.put("param",param)
        val enter=JSONObject().put("req_1",req_1)
        val JSON = "application/json; charset=utf-8".toMediaType()
        val body=enter.toString().toRequestBody(JSON)
        val client=OkHttpClient()
        val request=Request.Builder().url("https://u.y.qq.com/cgi-bin/musicu.fcg").post(body).build()
        // Stays empty when execute throws an IOException, which then leads to the null return.
        var res=""
        try {
            res=client.newCall(request).execute().body!!.string()
        }catch (e:IOException){
            e.printStackTrace()
        }
        if(res!=""){
            // Drills through req_1.data.body.song.list; a reply lacking any of these keys throws
            // JSONException to the caller.
            val data=JSONObject(res).getJSONObject("req_1").getJSONObject("data").getJSONObject("body").getJSONObject("song").getJSONArray("list")
            return data.toString()
        }else{
            return null
        }
    }
    fun GetLyric(songMid:String):String?{
        // Current time in milliseconds, sent as pcachetime, so each request carries a different
        // value.
        val time=System.currentTimeMillis()
        val body=FormBody.Builder()
            .add("callback","MusicJsonCallback_lrc")
            .add("pcachetime",time.toString())
            .add("songmid",songMid)
            .add("g_tk","5381")
            .add("jsonpCallback","MusicJsonCallback_lrc")
            .add("loginUin","0")
            .add("hostUin","0")
            .add("format","jsonp")
            .add("inCharset","utf8")
            .add("outCharset","utf8")
            .add("notice","0")
            .add("platform","yqq")
            .add("needNewCode","0")
            .build()
        val client=OkHttpClient()
        val request=Request.Builder().url("https://c.y.qq.com/lyric/fcgi-bin/fcg_query_lyric_new.fcg").header("Referer","https://c.y.qq.com/").post(body).build()
        // An empty reply is treated the same as a failed call and yields null.
        var res:String=""
        try{
            res=client.newCall(request).execute().body!!.string()
        }catch (e:IOException){
            e.printStackTrace()
        }
        if(res!=""){
            // strip the JSONP callback wrapper
            res=StringGetter.GetStringMid(res,"MusicJsonCallback_lrc(",")")
            return res
        }else{
            return null
        }
    }
}
