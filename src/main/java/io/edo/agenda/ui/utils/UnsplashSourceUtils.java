/*
 * Loads random or keyword-based square images from the Unsplash Source service into ImageViews
 * with Glide. getInstance builds a new helper on each call, so the per-instance cache flag starts
 * fresh each time. The first load from an instance skips Glide's memory cache, and also skips its
 * disk cache when the device is online, so a new image is fetched. Later loads from the same
 * instance may reuse cached images.
 */
package io.edo.agenda.ui.utils;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestBuilder;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.RequestOptions;

import io.edo.edomobile.App;
import io.edo.ui.utils.eLog;
import io.edo.utils.AndroidOS;

public class UnsplashSourceUtils {
    /**
     * True only until the first load on this instance; each load method sets it to false
     * afterward.
     */
    boolean skipMemoryCache = true;
    Context mContext;
    /**
     * Both SIZE placeholders are replaced with maxSize and KEYWORD with the search term.
     */
    public static String URL = "https://source.unsplash.com/SIZExSIZE/?KEYWORD";
    int maxSize = 700;
    private UnsplashSourceUtils(Context mContext) {
        this.mContext = mContext;
        // Half the shorter screen side replaces the default of 700; for example, a 1080x1920
        // display gives 540, so the request asks for a 540x540 image.
        maxSize = Math.min(mContext.getResources().getDisplayMetrics().widthPixels, mContext.getResources().getDisplayMetrics().heightPixels) /2;
    }


    public static UnsplashSourceUtils getInstance(){
        return new UnsplashSourceUtils(App.getInstance());
    }


    public void loadDayImage(ImageView imageView){
        String url = URL.replace("SIZE",""+ maxSize).replace("KEYWORD", "random");
        // Offline, the disk strategy is RESOURCE even on the first load, so a previously cached
        // image can still be shown.
        RequestOptions requestOptions =  RequestOptions.centerCropTransform().skipMemoryCache(skipMemoryCache).diskCacheStrategy((skipMemoryCache && AndroidOS.isInternetOn(App.getInstance())) ? DiskCacheStrategy.NONE : DiskCacheStrategy.RESOURCE);
        // A thumbnail at one tenth of the size is shown while the full image loads.
        RequestBuilder<Drawable>  requestBuilder = Glide.with(mContext).load(url).thumbnail(0.1f).apply(requestOptions);
        try{
            requestBuilder.into(imageView);
        }catch (Exception e){}
        skipMemoryCache=false;
    }

    public void loadWeatherImage(ImageView imageView,String keyword){
        String url = URL.replace("SIZE",""+ maxSize).replace("KEYWORD", keyword);
        eLog.i("UNSPLASH", url);
        // Unlike the day image, this one is loaded without center cropping.
        RequestOptions requestOptions =  RequestOptions.noTransformation().skipMemoryCache(skipMemoryCache).diskCacheStrategy((skipMemoryCache && AndroidOS.isInternetOn(App.getInstance())) ? DiskCacheStrategy.NONE : DiskCacheStrategy.RESOURCE);
        RequestBuilder<Drawable> requestBuilder = Glide.with(mContext).load(url).thumbnail(0.1f).apply(requestOptions);
        try{
            requestBuilder.into(imageView);
        }catch (Exception e){}

        skipMemoryCache=false;
    }
}
