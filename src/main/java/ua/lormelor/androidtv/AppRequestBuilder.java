/*
 * Narrows the return type of Glide's RequestBuilder so that fluent option chains stay typed as
 * AppRequestBuilder. Each override calls the superclass method and casts its result; the cast
 * holds because those superclass methods hand back this builder or, for clone, a copy of the same
 * runtime class. Instances come from AppRequestManager.as, so builders the manager creates through
 * it, including asBitmap and asDrawable results, are of this type.
 */
package ua.lormelor.androidtv;

import android.content.Context;
import android.graphics.Bitmap;

import com.bumptech.glide.Glide;
import com.bumptech.glide.Priority;
import com.bumptech.glide.RequestBuilder;
import com.bumptech.glide.RequestManager;
import com.bumptech.glide.TransitionOptions;
import com.bumptech.glide.load.Option;
import com.bumptech.glide.load.Transformation;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.resource.bitmap.DownsampleStrategy;
import com.bumptech.glide.request.BaseRequestOptions;
import com.bumptech.glide.request.RequestListener;

import com.bumptech.glide.load.Key;

public class AppRequestBuilder<TranscodeType> extends RequestBuilder<TranscodeType> {

	/**
	 * Package-private, so outside code gets builders only through AppRequestManager.as, which
	 * passes the manager's own glide and context.
	 */
	AppRequestBuilder(Glide glide, RequestManager requestManager, Class<TranscodeType> transcodeClass, Context context) {
		super(glide, requestManager, transcodeClass, context);
	}

	@Override
	public AppRequestBuilder<TranscodeType> addListener(RequestListener<TranscodeType> requestListener) {
		// Adds to any listeners already set, whereas listener below replaces them; either way the
		// same builder comes back and is cast.
		return (AppRequestBuilder<TranscodeType>) super.addListener(requestListener);
	}

	@Override
	public AppRequestBuilder<TranscodeType> apply(BaseRequestOptions<?> requestOptions) {
		// Merges the given options into this builder's own, so options applied later in the chain
		// override matching ones applied earlier.
		return (AppRequestBuilder<TranscodeType>) super.apply(requestOptions);
	}

	@Override
	public AppRequestBuilder<TranscodeType> centerCrop() {
		return (AppRequestBuilder<TranscodeType>) super.centerCrop();
	}

	@Override
	public AppRequestBuilder<TranscodeType> centerInside() {
		return (AppRequestBuilder<TranscodeType>) super.centerInside();
	}

	@Override
	public AppRequestBuilder<TranscodeType> clone() {
		// The copy is made from this object's runtime class, so it is an AppRequestBuilder too,
		// and later changes to the copy leave this builder untouched.
		return (AppRequestBuilder<TranscodeType>) super.clone();
	}

	@Override
	public AppRequestBuilder<TranscodeType> decode(Class<?> resourceClass) {
		return (AppRequestBuilder<TranscodeType>) super.decode(resourceClass);
	}

	@Override
	public AppRequestBuilder<TranscodeType> diskCacheStrategy(DiskCacheStrategy strategy) {
		return (AppRequestBuilder<TranscodeType>) super.diskCacheStrategy(strategy);
	}

	@Override
	public AppRequestBuilder<TranscodeType> dontAnimate() {
		return (AppRequestBuilder<TranscodeType>) super.dontAnimate();
	}

	@Override
	public AppRequestBuilder<TranscodeType> downsample(DownsampleStrategy transformation) {
		return (AppRequestBuilder<TranscodeType>) super.downsample(transformation);
	}

	@Override
	public AppRequestBuilder<TranscodeType> error(int resourceId) {
		return (AppRequestBuilder<TranscodeType>) super.error(resourceId);
	}

	@Override
	public AppRequestBuilder<TranscodeType> fallback(int resourceId) {
		return (AppRequestBuilder<TranscodeType>) super.fallback(resourceId);
	}

	@Override
	public AppRequestBuilder<TranscodeType> listener(RequestListener<TranscodeType> requestListener) {
		// Replaces every listener set so far, including those from addListener, with this single
		// one.
		return (AppRequestBuilder<TranscodeType>) super.listener(requestListener);
	}

	@Override
	public AppRequestBuilder<TranscodeType> load(Object model) {
		return (AppRequestBuilder<TranscodeType>) super.load(model);
	}

	@Override
	public AppRequestBuilder<TranscodeType> load(String string) {
		// Both load overloads need overriding, because a String argument binds to this one and
		// without it the chain would fall back to the plain RequestBuilder return type.
		return (AppRequestBuilder<TranscodeType>) super.load(string);
	}

	@Override
	public AppRequestBuilder<TranscodeType> optionalCenterInside() {
		return (AppRequestBuilder<TranscodeType>) super.optionalCenterInside();
	}

	@Override
	public AppRequestBuilder<TranscodeType> optionalCircleCrop() {
		return (AppRequestBuilder<TranscodeType>) super.optionalCircleCrop();
	}

	@Override
	public AppRequestBuilder<TranscodeType> optionalFitCenter() {
		return (AppRequestBuilder<TranscodeType>) super.optionalFitCenter();
	}

	@Override
	public AppRequestBuilder<TranscodeType> override(int width, int height) {
		// Width and height are target pixel sizes used for decoding in place of the target's
		// measured size, and reach the superclass unchanged.
		return (AppRequestBuilder<TranscodeType>) super.override(width, height);
	}

	@Override
	public AppRequestBuilder<TranscodeType> placeholder(int resourceId) {
		return (AppRequestBuilder<TranscodeType>) super.placeholder(resourceId);
	}

	@Override
	public AppRequestBuilder<TranscodeType> priority(Priority priority) {
		return (AppRequestBuilder<TranscodeType>) super.priority(priority);
	}

	@Override
	public <Y> AppRequestBuilder<TranscodeType> set(Option<Y> option, Y value) {
		return (AppRequestBuilder<TranscodeType>) super.set(option, value);
	}

	@Override
	public AppRequestBuilder<TranscodeType> signature(Key signature) {
		return (AppRequestBuilder<TranscodeType>) super.signature(signature);
	}

	@Override
	public AppRequestBuilder<TranscodeType> sizeMultiplier(float sizeMultiplier) {
		// Glide accepts only values from 0 to 1 and throws IllegalArgumentException otherwise; 0.5
		// on a 400x300 target loads about 200x150.
		return (AppRequestBuilder<TranscodeType>) super.sizeMultiplier(sizeMultiplier);
	}

	@Override
	public AppRequestBuilder<TranscodeType> skipMemoryCache(boolean skipMemoryCache) {
		return (AppRequestBuilder<TranscodeType>) super.skipMemoryCache(skipMemoryCache);
	}

	@Override
	public AppRequestBuilder<TranscodeType> transform(Transformation<Bitmap> bitmapTransformation) {
		// A single Bitmap transformation, applied in place of any set earlier.
		return (AppRequestBuilder<TranscodeType>) super.transform(bitmapTransformation);
	}

	@Override
	public AppRequestBuilder transform(Transformation... transformations) {
		// Several transformations are applied in the given order; the raw return type means a
		// chain continued after this call loses TranscodeType.
		return (AppRequestBuilder) super.transform(transformations);
	}

	@Override
	public AppRequestBuilder<TranscodeType> transition(TransitionOptions<?, ? super TranscodeType> transitionOptions) {
		// Transition options must accept TranscodeType or a supertype of it, matching the resource
		// this builder produces.
		return (AppRequestBuilder<TranscodeType>) super.transition(transitionOptions);
	}

	@Override
	public AppRequestBuilder<TranscodeType> useAnimationPool(boolean flag) {
		return (AppRequestBuilder<TranscodeType>) super.useAnimationPool(flag);
	}
}
