/*
 * Decodes fetched image bytes into a Bitmap on a background thread. When decoding finishes, it
 * stores the bitmap in the AlarmListingActivity memory cache, removes the key from that activity's
 * pending-request set, and sets the bitmap on the originating ImageView and on every visible view
 * queued under the same key. The activity passed in must be an AlarmListingActivity, because the
 * constructor casts it.
 */
package com.obtetra.accmobile.library.alarm;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.view.View;
import android.widget.ImageView;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

public class BitmapDataConvertor extends AsyncTask<byte[], Void, Bitmap> {
	
	private AlarmListingActivity m_activity;
	private final String m_cachekey;
	/**
	 * Held weakly so that a pending decode does not keep the view from being garbage collected.
	 */
	private final WeakReference<ImageView> m_imageViewReference;
	
	public BitmapDataConvertor(Activity activity, AlarmThumbnailResult thumbnailResult) {
		m_imageViewReference = new WeakReference<ImageView>(thumbnailResult.getImageView());
		m_cachekey = thumbnailResult.getCacheKey();
		m_activity = (AlarmListingActivity) activity;
	}

	 // Decode image in background.
    @Override
    protected Bitmap doInBackground(byte[]... params) {

        final BitmapFactory.Options options = new BitmapFactory.Options();
        options.inPurgeable = true;
		// Only the first byte array passed to execute is decoded, over its full length.
		return BitmapFactory.decodeByteArray(params[0], 0, params[0].length , options);
    }

    // Once complete, see if ImageView is still around and set bitmap.
    @Override
    protected void onPostExecute(final Bitmap bitmap) {
        // A null bitmap means the bytes could not be decoded, so nothing is cached and the key
        // stays in the request set.
        if (bitmap != null && m_imageViewReference != null) {
        	
            m_activity.addBitmapToMemoryCache(m_cachekey, bitmap);
            
            m_activity.removeFromRequestSet(m_cachekey);
            
            final ImageView imageView = m_imageViewReference.get();
            
            // The views waiting on the same key are updated even if this view is gone or not
            // visible.
            if (imageView != null && imageView.getVisibility() == View.VISIBLE) {
                imageView.setImageBitmap(bitmap);
            }
            
            if(m_activity.getimageViewsWaitingForUrlsMap().containsKey(m_cachekey)) {
            	
            	final ArrayList<ImageView> list = m_activity.getimageViewsWaitingForUrlsMap().get(m_cachekey);
            	
            	if(list != null) {
            		
            		m_activity.runOnUiThread(new Runnable() {
            		    @Override
            		    public void run() {

            		    	for(ImageView view : list) {
            		    		
            		    		if(view != null && view.getVisibility() == View.VISIBLE) {
	            		    		
	            		    		view.setImageBitmap(bitmap);
	            		    		
	            		    		view.refreshDrawableState();
	            		    	}
            		    	}
            		    	 // Once every queued view has been handled, the waiting list for this
            		    	 // key is dropped from the activity's map.
            		    	 m_activity.removeToimageViewsWaitingForUrlsMap(m_cachekey);
            		    }
            		});
            	}
            }
        }
    }
}
