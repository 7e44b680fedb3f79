package ua.lormelor.androidtv;

import android.graphics.Bitmap;

import com.bumptech.glide.load.b_2;
import com.bumptech.glide.load.resource.bitmap.l_2;

/**
 * Each override calls the superclass and casts the result, so chained calls keep the
 * AppRequestOptions type. Each cast holds only while the superclass returns an AppRequestOptions
 * instance; any other instance throws ClassCastException at the call.
 */
public final class AppRequestOptions extends l1.f_2 {

	@Override
	public AppRequestOptions h() {
		return (AppRequestOptions) super.h();
	}

	@Override
	public AppRequestOptions l(w0.a_2 decodeFormat) {
		return (AppRequestOptions) super.l(decodeFormat);
	}

	@Override
	public AppRequestOptions n(l_2 transformation) {
		return (AppRequestOptions) super.n(transformation);
	}

	@Override
	public AppRequestOptions o(int resourceId) {
		return (AppRequestOptions) super.o(resourceId);
	}

	@Override
	public AppRequestOptions p(int resourceId) {
		return (AppRequestOptions) super.p(resourceId);
	}

	@Override
	public AppRequestOptions r(b_2 strategy) {
		return (AppRequestOptions) super.r(strategy);
	}

	@Override
	public AppRequestOptions U() {
		return (AppRequestOptions) super.U();
	}

	@Override
	public AppRequestOptions V() {
		return (AppRequestOptions) super.V();
	}

	@Override
	public AppRequestOptions W() {
		return (AppRequestOptions) super.W();
	}

	@Override
	public AppRequestOptions X() {
		return (AppRequestOptions) super.X();
	}

	@Override
	public AppRequestOptions a0(int width, int height) {
		return (AppRequestOptions) super.a0(width, height);
	}

	@Override
	public AppRequestOptions b0(int timeoutMillis) {
		return (AppRequestOptions) super.b0(timeoutMillis);
	}

	@Override
	public AppRequestOptions c0(com.bumptech.glide.Priority priority) {
		return (AppRequestOptions) super.c0(priority);
	}

	@Override
	public <Y> AppRequestOptions h0(t0.d_2<Y> option, Y value) {
		return (AppRequestOptions) super.h0(option, value);
	}

	@Override
	public AppRequestOptions i0(t0.b_2 signature) {
		return (AppRequestOptions) super.i0(signature);
	}

	@Override
	public AppRequestOptions j0(float multiplier) {
		return (AppRequestOptions) super.j0(multiplier);
	}

	@Override
	public AppRequestOptions k0(boolean doSkip) {
		return (AppRequestOptions) super.k0(doSkip);
	}

	@Override
	public AppRequestOptions n0(t0.g_2<Bitmap> bitmapTransformation) {
		return (AppRequestOptions) super.n0(bitmapTransformation);
	}

	@Override
	public AppRequestOptions q0(boolean onlyRetrieveFromCache) {
		return (AppRequestOptions) super.q0(onlyRetrieveFromCache);
	}

	/**
	 * AppRequestManager.x wraps options of another type by passing them here on a fresh instance,
	 * so this method must keep returning AppRequestOptions.
	 */
	@Override
	public AppRequestOptions a(l1.a_2<?> toApply) {
		return (AppRequestOptions) super.a(toApply);
	}

	@Override
	public AppRequestOptions b() {
		return (AppRequestOptions) super.b();
	}

	@Override
	public AppRequestOptions e() {
		return (AppRequestOptions) super.e();
	}

	/**
	 * The cast holds because super.clone() keeps the runtime class of the object being copied.
	 */
	@Override
	public AppRequestOptions clone() {
		return (AppRequestOptions) super.clone();
	}

	@Override
	public AppRequestOptions g(Class<?> clazz) {
		return (AppRequestOptions) super.g(clazz);
	}
}
