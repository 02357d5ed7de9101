/*
 * Single callback taking a ViewportImage sender and a CGRect viewport.
 */
package com.obtetra.accmobile.library.video;

import com.obtetra.accmobile.library.CGRect;

interface ImageUpdateCallback
{
	public void imageViewDidScroll(ViewportImage sender, CGRect viewportRect);
}
