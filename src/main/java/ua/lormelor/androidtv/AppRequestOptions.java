/*
 * Narrows Glide's RequestOptions so that every chained option call returns AppRequestOptions. Each
 * override calls the superclass method and casts the result, which holds because those methods
 * return this object or a clone of the same runtime class. AppRequestManager.setRequestOptions
 * relies on this type, copying options of any other type onto a fresh instance through apply, so
 * the manager only stores an AppRequestOptions.
 */
package ua.lormelor.androidtv;

import android.graphics.Bitmap;

import com.bumptech.glide.Priority;
import com.bumptech.glide.load.DecodeFormat;
import com.bumptech.glide.load.Key;
import com.bumptech.glide.load.Option;
import com.bumptech.glide.load.Transformation;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.resource.bitmap.DownsampleStrategy;
import com.bumptech.glide.request.BaseRequestOptions;
import com.bumptech.glide.request.RequestOptions;

public final class AppRequestOptions extends RequestOptions {

	@Override
	public AppRequestOptions disallowHardwareConfig() {
		// Keeps decoded bitmaps out of the hardware config, which matters where pixels must be
		// read or drawn on a software canvas.
		return (AppRequestOptions) super.disallowHardwareConfig();
	}

	@Override
	public AppRequestOptions diskCacheStrategy(DiskCacheStrategy strategy) {
		return (AppRequestOptions) super.diskCacheStrategy(strategy);
	}

	@Override
	public AppRequestOptions downsample(DownsampleStrategy transformation) {
		return (AppRequestOptions) super.downsample(transformation);
	}

	@Override
	public AppRequestOptions error(int resourceId) {
		return (AppRequestOptions) super.error(resourceId);
	}

	@Override
	public AppRequestOptions fallback(int resourceId) {
		return (AppRequestOptions) super.fallback(resourceId);
	}

	@Override
	public AppRequestOptions format(DecodeFormat format) {
		// Chooses the bitmap format used for decoding; a lower-memory format trades color depth
		// for size.
		return (AppRequestOptions) super.format(format);
	}

	@Override
	public AppRequestOptions optionalCenterCrop() {
		// Optional variants apply the transformation only to resource types that have one
		// registered and skip other types instead of failing, unlike circleCrop below.
		return (AppRequestOptions) super.optionalCenterCrop();
	}

	@Override
	public AppRequestOptions optionalCenterInside() {
		return (AppRequestOptions) super.optionalCenterInside();
	}

	@Override
	public AppRequestOptions optionalCircleCrop() {
		return (AppRequestOptions) super.optionalCircleCrop();
	}

	@Override
	public AppRequestOptions optionalFitCenter() {
		return (AppRequestOptions) super.optionalFitCenter();
	}

	@Override
	public AppRequestOptions override(int width, int height) {
		return (AppRequestOptions) super.override(width, height);
	}

	@Override
	public AppRequestOptions placeholder(int resourceId) {
		return (AppRequestOptions) super.placeholder(resourceId);
	}

	@Override
	public AppRequestOptions priority(Priority priority) {
		return (AppRequestOptions) super.priority(priority);
	}

	@Override
	public <Y> AppRequestOptions set(Option<Y> option, Y value) {
		// The type parameter ties the value to its option, so a mismatched pair fails at compile
		// time.
		return (AppRequestOptions) super.set(option, value);
	}

	@Override
	public AppRequestOptions signature(Key signature) {
		return (AppRequestOptions) super.signature(signature);
	}

	@Override
	public AppRequestOptions sizeMultiplier(float multiplier) {
		return (AppRequestOptions) super.sizeMultiplier(multiplier);
	}

	@Override
	public AppRequestOptions skipMemoryCache(boolean doSkip) {
		return (AppRequestOptions) super.skipMemoryCache(doSkip);
	}

	@Override
	public AppRequestOptions transform(Transformation<Bitmap> bitmapTransformation) {
		return (AppRequestOptions) super.transform(bitmapTransformation);
	}

	@Override
	public AppRequestOptions useAnimationPool(boolean flag) {
		return (AppRequestOptions) super.useAnimationPool(flag);
	}

	/**
	 * AppRequestManager.setRequestOptions wraps options of another type by passing them here on a fresh instance,
	 * so this method must keep returning AppRequestOptions.
	 */
	@Override
	public AppRequestOptions apply(BaseRequestOptions<?> toApply) {
		return (AppRequestOptions) super.apply(toApply);
	}

	@Override
	public AppRequestOptions autoClone() {
		// After this call, further option changes work on a clone, so a shared instance stays
		// unchanged; the cast holds because clone returns this class.
		return (AppRequestOptions) super.autoClone();
	}

	@Override
	public AppRequestOptions circleCrop() {
		return (AppRequestOptions) super.circleCrop();
	}

	@Override
	public AppRequestOptions clone() {
		return (AppRequestOptions) super.clone();
	}

	@Override
	public AppRequestOptions decode(Class<?> clazz) {
		return (AppRequestOptions) super.decode(clazz);
	}
}
