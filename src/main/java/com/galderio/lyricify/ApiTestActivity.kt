/*
 * Debug screen whose six buttons each start a background thread that calls one of the two lyric
 * APIs and writes the raw result to the error log. The first three buttons exercise
 * NetEaseMusicApi and the last three QQMusicApi. For each service, one button searches, one
 * fetches lyrics for a fixed id, and one feeds the search's first hit into a lyric request.
 * Nothing is shown on screen, so results appear only in the log.
 */
package com.galderio.lyricify

import android.os.Bundle
import android.util.Base64
import android.util.Log
import android.widget.Button
import androidx.appcompat.app.AppCompatActivity
import com.galderio.lyricify.api.NetEaseMusicApi
import com.galderio.lyricify.api.QQMusicApi
import org.json.JSONArray
import org.json.JSONObject

class ApiTestActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_api_test)
        // One NetEase object, the value returned by init(), is created here and shared by all
        // three NetEase buttons.
        val netEase=NetEaseMusicApi().init()
        val qq=QQMusicApi()
        findViewById<Button>(R.id.test_btn_search).setOnClickListener {
            // Network calls run on a new plain Thread because Android rejects network I/O on the
            // main thread; each click starts another thread.
            Thread{
                val resp=netEase.Search("朝汐")
                Log.e("search",resp.toString())
            }.start()
        }
        findViewById<Button>(R.id.test_btn_lyric).setOnClickListener {
            Thread{
                val resp=netEase.GetLyric("1316479227")
                Log.e("lyric",resp.toString())
            }.start()
        }
        findViewById<Button>(R.id.test_btn_get).setOnClickListener {
            Thread {
                try {
                    val search=netEase.Search("朝汐")
                    // Only the first hit is used; an empty result list or a failed request throws
                    // here, and the error is logged.
                    val id = JSONArray(search).getJSONObject(0).getString("id")
                    val lyric=netEase.GetLyric(id)
                    // The lyric text sits in the lyric field of the lrc object in the response.
                    val lrc = JSONObject(lyric).getJSONObject("lrc").getString("lyric")
                    Log.e("get", lrc)
                } catch (e: Exception) {
                    Log.e("get", e.toString())
                }
            }.start()
        }
        findViewById<Button>(R.id.test_btn_qsearch).setOnClickListener {
            Thread{
                val resp=qq.Search("朝汐")
                Log.e("search", resp.toString())
            }.start()
        }
        findViewById<Button>(R.id.test_btn_qlyric).setOnClickListener {
            Thread{
                val resp=qq.GetLyric("002wpF9B375IJs")
                Log.e("lyric", resp.toString())
            }.start()
        }
        findViewById<Button>(R.id.test_btn_qget).setOnClickListener {
            Thread {
                try {
                    val search=qq.Search("朝汐")
                    // Search already returns the song list as a JSON array
                    val id = JSONArray(search).getJSONObject(0).getString("mid")
                    val lyric=qq.GetLyric(id)
                    val lrc = JSONObject(lyric).getString("lyric")
                    // The lyric field holds Base64 text, which is decoded to bytes and turned back
                    // into a String with Kotlin's default UTF-8 charset.
                    val lrcDecoded=Base64.decode(lrc,Base64.DEFAULT)
                    Log.e("get", String(lrcDecoded))
                } catch (e: Exception) {
                    Log.e("get", e.toString())
                }
            }.start()
        }
    }
}
