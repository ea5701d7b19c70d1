/*
 * Manages a floating lyric window drawn over other apps through WindowManager. start inflates the
 * layout, attaches it with layout params kept in a field, and must run first. setLrc, setLock and
 * refreshView then change that view and push the params back with updateViewLayout, and
 * setBackground changes its image; destroy removes the view. Display settings come from the config
 * SharedPreferences and are applied by refreshView. The view, params and manager are kept in
 * fields so each method works on the same window.
 */
package com.galderio.lyricify.more

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.PixelFormat
import android.os.Build
import android.provider.Settings
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.WindowManager
import android.widget.RelativeLayout
import android.widget.TextView
import android.widget.ImageView
import android.widget.Toast
import com.galderio.lyricify.R
import com.galderio.lyricify.layout.FastBlur
import com.galderio.lyricify.layout.RoundImageView

class DesktopLyric {

    private var windowManager:WindowManager?=null
    private var view:View?=null
    private var isApple=false
    private var lp:WindowManager.LayoutParams?=null
    private var locked=false
    /**
     * Returns whether overlays may be drawn: from Android 6.0 on this needs the user-granted
     * permission, while older versions grant it at install, so true is returned there.
     */
    fun checkUtils(context:Context):Boolean{
        return if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.M){
            Settings.canDrawOverlays(context)
        }else{
            true
        }
    }
    /**
     * Builds and shows the window; for a 1080 px wide screen the width is 1080 × 0.85 = 918 px,
     * the height follows the content, and the window starts centred.
     */
    fun start(context: Context){
        val dm=context.resources.displayMetrics
        val width=dm.widthPixels
        val height=dm.heightPixels
        if(windowManager==null){
            windowManager= context.getSystemService(Context.WINDOW_SERVICE) as WindowManager
        }
        lp=WindowManager.LayoutParams()
        lp!!.height=WindowManager.LayoutParams.WRAP_CONTENT
        lp!!.width=(width*0.85).toInt()
        // Android 8.0 and later allow only TYPE_APPLICATION_OVERLAY for app overlays; TYPE_PHONE
        // is used below that.
        lp!!.type=if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.O) WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY else WindowManager.LayoutParams.TYPE_PHONE
        lp!!.format=PixelFormat.RGBA_8888
        // Not focusable, so key input stays with the app underneath, and not touch modal, so
        // touches outside the window go to the windows behind it.
        lp!!.flags=WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE or WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL
        lp!!.gravity=Gravity.CENTER
        view=LayoutInflater.from(context).inflate(R.layout.layout_desktoplrc,null)
        // The touch listener is given the same params object and manager, so changes it makes to
        // the params apply to this window.
        view?.setOnTouchListener(ItemViewTouchListener(lp!!,windowManager!!))
        view?.findViewById<ImageView>(R.id.desk_ib_lock)?.setOnClickListener {
            setLock(true)
            view?.findViewById<RelativeLayout>(R.id.desk_rv_lock)?.visibility=View.INVISIBLE
            Toast.makeText(context,context.getString(R.string.locked),Toast.LENGTH_SHORT).show()
        }
        view?.findViewById<RelativeLayout>(R.id.desk_rv_lock)?.setOnClickListener{
            view?.findViewById<RelativeLayout>(R.id.desk_rv_lock)?.visibility=View.VISIBLE
        }
        // The view must be attached before refreshView runs, since updateViewLayout only works on
        // a view the manager already holds.
        windowManager!!.addView(view,lp)
        refreshView(context)
    }
    /**
     * Text is written only when apple is true: mLrc and mLrc2 go to the two mLrc TextViews, and
     * tLrc and tLrc2 go to the two sLrc ones. The lock panel is hidden on every call.
     */
    fun setLrc(mLrc:String,tLrc:String,mLrc2:String,tLrc2:String,apple:Boolean){
        if(apple){
            isApple=true
            view?.findViewById<TextView>(R.id.desk_tv_mLrc)?.text=mLrc
            view?.findViewById<TextView>(R.id.desk_tv2_mLrc)?.text=mLrc2
            view?.findViewById<TextView>(R.id.desk_tv_sLrc)?.text=tLrc
            view?.findViewById<TextView>(R.id.desk_tv2_sLrc)?.text=tLrc2
        }
        view?.findViewById<RelativeLayout>(R.id.desk_rv_lock)?.visibility=View.INVISIBLE
        windowManager?.updateViewLayout(view,lp)
    }
    fun getLock():Boolean{
        return locked
    }
    /**
     * Locking makes the window untouchable, so all input passes through to the apps below, and
     * lowers its opacity to 0.8. Unlocking restores the flags set in start. Before start the
     * manager is null, so only the field changes.
     */
    fun setLock(boolean:Boolean){
        locked=boolean
        if(locked){
            lp?.alpha=0.8f
            lp?.flags=WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE or WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
        }else{
            lp?.flags=WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE or WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL
        }
        windowManager?.updateViewLayout(view,lp)
    }
    /**
     * Detaches the view; afterwards the methods that call updateViewLayout must not run until
     * start has attached a new view.
     */
    fun destroy(){
        windowManager?.removeView(view)
    }
    fun setBackground(bitmap:Bitmap){
        // The bitmap goes through FastBlur.doBlur with 20 and false, and the result becomes the
        // image of desk_iv_bg, which ds_bg mode 2 makes visible.
        val res=FastBlur.doBlur(bitmap,20,false)
        view?.findViewById<RoundImageView>(R.id.desk_iv_bg)?.setImageBitmap(res)
    }
    fun refreshView(context: Context){
        // Settings are read on each call, so saving new values and calling this again applies
        // them. It requires start to have run, since bg is dereferenced with !!.
        val sp=context.getSharedPreferences("config", Context.MODE_PRIVATE)
        val bg=view?.findViewById<RelativeLayout>(R.id.desk_rl_bg)
        val mLrc=view?.findViewById<TextView>(R.id.desk_tv_mLrc)
        val sLrc=view?.findViewById<TextView>(R.id.desk_tv_sLrc)
        val mLrc2=view?.findViewById<TextView>(R.id.desk_tv2_mLrc)
        val sLrc2=view?.findViewById<TextView>(R.id.desk_tv2_sLrc)
        val deskBgParams=bg!!.layoutParams as RelativeLayout.LayoutParams
        // A row count of 1, the default, hides the second pair of lines. addRule replaces any
        // earlier ALIGN_BOTTOM rule, so the background ends at the last visible line either way.
        if(sp.getInt("ds_rowNumber",1)==1){
            mLrc2?.visibility=View.GONE
            sLrc2?.visibility=View.GONE
            deskBgParams.addRule(RelativeLayout.ALIGN_BOTTOM,R.id.desk_tv_sLrc)
        }else{
            mLrc2?.visibility=View.VISIBLE
            sLrc2?.visibility=View.VISIBLE
            deskBgParams.addRule(RelativeLayout.ALIGN_BOTTOM,R.id.desk_tv2_sLrc)
        }
        // ds_bg picks the style: 1 (the default) uses the float_window_background drawable with
        // black text, 2 shows the blurred image with white text, and any other value has no
        // background. Second-row lines use alpha 100 of 255, about 39% opacity.
        if(sp.getInt("ds_bg",1)==1){
            bg.visibility=View.GONE
            view?.findViewById<RelativeLayout>(R.id.desk_rl_ground)?.background=context.getDrawable(R.drawable.float_window_background)
            mLrc?.setTextColor(Color.argb(255,0,0,0))
            sLrc?.setTextColor(Color.argb(255,0,0,0))
            mLrc2?.setTextColor(Color.argb(100,0,0,0))
            sLrc2?.setTextColor(Color.argb(100,0,0,0))
        }else if(sp.getInt("ds_bg",1)==2){
            bg.visibility=View.VISIBLE
            view?.findViewById<RelativeLayout>(R.id.desk_rl_ground)?.setBackgroundColor(Color.argb(0,255,255,255))
            mLrc?.setTextColor(Color.argb(255,255,255,255))
            sLrc?.setTextColor(Color.argb(255,255,255,255))
            mLrc2?.setTextColor(Color.argb(100,255,255,255))
            sLrc2?.setTextColor(Color.argb(100,255,255,255))
        }else{
            bg.visibility=View.GONE
            view?.findViewById<RelativeLayout>(R.id.desk_rl_ground)?.setBackgroundColor(Color.argb(0,255,255,255))
            mLrc?.setTextColor(Color.argb(255,0,0,0))
            sLrc?.setTextColor(Color.argb(255,0,0,0))
            mLrc2?.setTextColor(Color.argb(100,50,50,50))
            sLrc2?.setTextColor(Color.argb(100,50,50,50))
        }
        // These run after the branch above, so each TextView ends with the stored ds_textColor,
        // black by default, in every mode.
        mLrc?.setTextColor(sp.getInt("ds_textColor",Color.BLACK))
        sLrc?.setTextColor(sp.getInt("ds_textColor",Color.BLACK))
        mLrc2?.setTextColor(sp.getInt("ds_textColor",Color.BLACK))
        sLrc2?.setTextColor(sp.getInt("ds_textColor",Color.BLACK))
        windowManager?.updateViewLayout(view,lp)
    }
}
