/*
 * Bundles the ImageView to fill, the fetched image bytes and the cache key they belong to, so
 * BitmapDataConvertor can decode and place them.
 */
package com.obtetra.accmobile.library.alarm;

import android.widget.ImageView;

public class AlarmThumbnailResult {
	
	private String m_cachekey;
	private byte[] m_data;
	private ImageView m_imageView;
	
	public AlarmThumbnailResult(ImageView imageView, byte[] data, String cachekey) {
		m_imageView = imageView;
		m_data = data;
		m_cachekey = cachekey;
	}

	public ImageView getImageView() {
		return m_imageView;
	}

	public String getCacheKey() {
		return m_cachekey;
	}

	public byte[] getData() {
		return m_data;
	}
	
	
}
