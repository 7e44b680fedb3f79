package ua.lormelor.androidtv;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestManager;

import i1.h_2;
import i1.m_2;

public class AppRequestManager extends RequestManager {

	public AppRequestManager(
			Glide glide, h_2 lifecycle, m_2 treeNode, Context context
	) {
		super(glide, lifecycle, treeNode, context);
	}

	/**
	 * Builders are created here as AppRequestBuilder. The casts in h, n and s hold only while the
	 * superclass builds its results through this method.
	 */
	@Override
	public <ResourceType> AppRequestBuilder<ResourceType> b(Class<ResourceType> resourceClass) {
		return new AppRequestBuilder<>(o, this, resourceClass, p);
	}

	@Override
	public AppRequestBuilder<Bitmap> h() {
		return (AppRequestBuilder<Bitmap>) super.h();
	}

	@Override
	public AppRequestBuilder<Drawable> n() {
		return (AppRequestBuilder<Drawable>) super.n();
	}

	@Override
	public AppRequestBuilder<Drawable> s(String string) {
		return (AppRequestBuilder<Drawable>) super.s(string);
	}

	@Override
	protected void x(l1.f_2 requestOptions) {
		// Options of another type are wrapped into the app's own options type
		if (requestOptions instanceof AppRequestOptions) {
			super.x(requestOptions);
		} else {
			// A fresh AppRequestOptions takes in the given options, so whatever is passed to
			// super.x is always an AppRequestOptions.
			super.x(new AppRequestOptions().a(requestOptions));
		}
	}
}
