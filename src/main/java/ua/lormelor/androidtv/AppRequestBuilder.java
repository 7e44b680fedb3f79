package ua.lormelor.androidtv;

import android.content.Context;
import android.graphics.Bitmap;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestBuilder;
import com.bumptech.glide.RequestManager;
import com.bumptech.glide.TransitionOptions;
import com.bumptech.glide.load.resource.bitmap.l_2;

import t0.b_2;

/**
 * Every override only narrows the return type to AppRequestBuilder, so a chain of calls started
 * from AppRequestManager keeps this type to the end. Each cast relies on the superclass call
 * returning an AppRequestBuilder instance; if it ever returns a plain RequestBuilder, the call
 * throws ClassCastException.
 */
public class AppRequestBuilder<TranscodeType> extends RequestBuilder<TranscodeType> {

	/**
	 * Package-private, so outside code gets builders only through AppRequestManager.b, which
	 * passes the manager's own glide and context.
	 */
	AppRequestBuilder(Glide glide, RequestManager requestManager, Class<TranscodeType> transcodeClass, Context context) {
		super(glide, requestManager, transcodeClass, context);
	}

	@Override
	public AppRequestBuilder<TranscodeType> r0(l1.e_2<TranscodeType> requestListener) {
		return (AppRequestBuilder<TranscodeType>) super.r0(requestListener);
	}

	@Override
	public AppRequestBuilder<TranscodeType> a(l1.a_2<?> requestOptions) {
		return (AppRequestBuilder<TranscodeType>) super.a(requestOptions);
	}

	@Override
	public AppRequestBuilder<TranscodeType> c() {
		return (AppRequestBuilder<TranscodeType>) super.c();
	}

	@Override
	public AppRequestBuilder<TranscodeType> d() {
		return (AppRequestBuilder<TranscodeType>) super.d();
	}

	/**
	 * super.clone() keeps the runtime class, so the copy can be cast back and further changes to
	 * it leave the original builder's type intact.
	 */
	@Override
	public AppRequestBuilder<TranscodeType> clone() {
		return (AppRequestBuilder<TranscodeType>) super.clone();
	}

	@Override
	public AppRequestBuilder<TranscodeType> g(Class<?> resourceClass) {
		return (AppRequestBuilder<TranscodeType>) super.g(resourceClass);
	}

	@Override
	public AppRequestBuilder<TranscodeType> l(w0.a_2 decodeFormat) {
		return (AppRequestBuilder<TranscodeType>) super.l(decodeFormat);
	}

	@Override
	public AppRequestBuilder<TranscodeType> m() {
		return (AppRequestBuilder<TranscodeType>) super.m();
	}

	@Override
	public AppRequestBuilder<TranscodeType> n(l_2 transformation) {
		return (AppRequestBuilder<TranscodeType>) super.n(transformation);
	}

	@Override
	public AppRequestBuilder<TranscodeType> o(int resourceId) {
		return (AppRequestBuilder<TranscodeType>) super.o(resourceId);
	}

	@Override
	public AppRequestBuilder<TranscodeType> p(int resourceId) {
		return (AppRequestBuilder<TranscodeType>) super.p(resourceId);
	}

	@Override
	public AppRequestBuilder<TranscodeType> E0(l1.e_2<TranscodeType> requestListener) {
		return (AppRequestBuilder<TranscodeType>) super.E0(requestListener);
	}

	@Override
	public AppRequestBuilder<TranscodeType> F0(Object model) {
		return (AppRequestBuilder<TranscodeType>) super.F0(model);
	}

	@Override
	public AppRequestBuilder<TranscodeType> G0(String string) {
		return (AppRequestBuilder<TranscodeType>) super.G0(string);
	}

	@Override
	public AppRequestBuilder<TranscodeType> V() {
		return (AppRequestBuilder<TranscodeType>) super.V();
	}

	@Override
	public AppRequestBuilder<TranscodeType> W() {
		return (AppRequestBuilder<TranscodeType>) super.W();
	}

	@Override
	public AppRequestBuilder<TranscodeType> X() {
		return (AppRequestBuilder<TranscodeType>) super.X();
	}

	@Override
	public AppRequestBuilder<TranscodeType> a0(int width, int height) {
		return (AppRequestBuilder<TranscodeType>) super.a0(width, height);
	}

	@Override
	public AppRequestBuilder<TranscodeType> b0(int timeoutMillis) {
		return (AppRequestBuilder<TranscodeType>) super.b0(timeoutMillis);
	}

	@Override
	public AppRequestBuilder<TranscodeType> c0(com.bumptech.glide.Priority priority) {
		return (AppRequestBuilder<TranscodeType>) super.c0(priority);
	}

	@Override
	public <Y> AppRequestBuilder<TranscodeType> h0(t0.d_2<Y> option, Y value) {
		return (AppRequestBuilder<TranscodeType>) super.h0(option, value);
	}

	@Override
	public AppRequestBuilder<TranscodeType> i0(b_2 signature) {
		return (AppRequestBuilder<TranscodeType>) super.i0(signature);
	}

	@Override
	public AppRequestBuilder<TranscodeType> j0(float sizeMultiplier) {
		return (AppRequestBuilder<TranscodeType>) super.j0(sizeMultiplier);
	}

	@Override
	public AppRequestBuilder<TranscodeType> k0(boolean skipMemoryCache) {
		return (AppRequestBuilder<TranscodeType>) super.k0(skipMemoryCache);
	}

	@Override
	public AppRequestBuilder<TranscodeType> n0(t0.g_2<Bitmap> bitmapTransformation) {
		return (AppRequestBuilder<TranscodeType>) super.n0(bitmapTransformation);
	}

	/**
	 * Declared with raw types, so TranscodeType is not carried through this call and later chained
	 * calls are unchecked.
	 */
	@Override
	public AppRequestBuilder p0(t0.g_2... transformations) {
		return (AppRequestBuilder) super.p0(transformations);
	}

	@Override
	public AppRequestBuilder<TranscodeType> J0(TransitionOptions<?, ? super TranscodeType> transitionOptions) {
		return (AppRequestBuilder<TranscodeType>) super.J0(transitionOptions);
	}

	@Override
	public AppRequestBuilder<TranscodeType> q0(boolean onlyRetrieveFromCache) {
		return (AppRequestBuilder<TranscodeType>) super.q0(onlyRetrieveFromCache);
	}
}
