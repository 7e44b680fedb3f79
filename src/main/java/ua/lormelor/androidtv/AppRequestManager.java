package ua.lormelor.androidtv;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestManager;

import com.bumptech.glide.manager.Lifecycle;
import com.bumptech.glide.manager.RequestManagerTreeNode;
import com.bumptech.glide.request.RequestOptions;

public class AppRequestManager extends RequestManager {

	public AppRequestManager(
			Glide glide, Lifecycle lifecycle, RequestManagerTreeNode treeNode, Context context
	) {
		super(glide, lifecycle, treeNode, context);
	}

	/**
	 * Builders are created here as AppRequestBuilder. The casts in asBitmap, asDrawable and load hold only while the
	 * superclass builds its results through this method.
	 */
	@Override
	public <ResourceType> AppRequestBuilder<ResourceType> as(Class<ResourceType> resourceClass) {
		return new AppRequestBuilder<>(glide, this, resourceClass, context);
	}

	@Override
	public AppRequestBuilder<Bitmap> asBitmap() {
		return (AppRequestBuilder<Bitmap>) super.asBitmap();
	}

	@Override
	public AppRequestBuilder<Drawable> asDrawable() {
		return (AppRequestBuilder<Drawable>) super.asDrawable();
	}

	@Override
	public AppRequestBuilder<Drawable> load(String string) {
		return (AppRequestBuilder<Drawable>) super.load(string);
	}

	@Override
	protected void setRequestOptions(RequestOptions requestOptions) {
		// Options of another type are wrapped into the app's own options type
		if (requestOptions instanceof AppRequestOptions) {
			super.setRequestOptions(requestOptions);
		} else {
			// A fresh AppRequestOptions takes in the given options, so whatever is passed to
			// super.setRequestOptions is always an AppRequestOptions.
			super.setRequestOptions(new AppRequestOptions().apply(requestOptions));
		}
	}
}
