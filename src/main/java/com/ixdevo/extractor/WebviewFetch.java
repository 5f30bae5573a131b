/*
 * A Flowable that, on each subscription, creates a WebviewLoader, starts the configured extractor
 * for the item's video id and emits the MediaItem once through WebviewCallback. Progress stage 0
 * is reported first; later stages come from the callback. Cancelling schedules the loader's
 * destroy on the main thread, and the callback destroys it after a result.
 */
package com.ixdevo.extractor;

import android.content.Context;

import com.ixdevo.abb.model.ExtractorConfig;
import com.ixdevo.abb.model.MediaItem;
import com.ixdevo.abb.model.SourceType;
import com.ixdevo.abb.player.progress.ProgressTracker;
import com.ixdevo.abb.util.WebviewLoader;

import io.reactivex.Flowable;
import io.reactivex.android.schedulers.AndroidSchedulers;

import org.reactivestreams.Subscriber;
import org.reactivestreams.Subscription;

class WebviewFetch extends Flowable<MediaItem> {

	final Context context;
	final ProgressTracker.Progress progress;
	final SourceType sourceType;
	final ExtractorConfig extractor;
	final MediaItem mediaItem;

	WebviewFetch(Context context, ProgressTracker.Progress progress, SourceType sourceType, MediaItem mediaItem, ExtractorConfig extractor) {
		this.context = context;
		this.progress = progress;
		this.sourceType = sourceType;
		this.mediaItem = mediaItem;
		this.extractor = extractor;
	}

	@Override
	protected void subscribeActual(Subscriber<? super MediaItem> subscriber) {
		// A new loader per subscription, so each subscribe starts a separate load.
		WebviewLoader loader = new WebviewLoader(context);
		// One item is sent whatever is requested; cancelling destroys the loader on the main thread.
		subscriber.onSubscribe(new Subscription() {
			@Override
			public void request(long n) {
			}

			@Override
			public void cancel() {
				AndroidSchedulers.mainThread().scheduleDirect(loader::destroy);
			}
		});
		// The callback is attached before load so every event from the load reaches this
		// subscriber.
		loader.setCallback(new WebviewCallback(this, subscriber));
		progress.update(0, 0);
		loader.load(extractor, mediaItem.getVideoId());
	}
}
