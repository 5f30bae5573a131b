/*
 * Receives WebviewLoader events for one WebviewFetch and turns the outcome into a single onNext
 * and onComplete. On finish it adds the URL as an audio or video source and reports stage 4. On
 * error it reports stage -2 but still emits the item unchanged, so loadSources moves to its next
 * extractor instead of failing. Progress events only forward the percent as stage 3.
 */
package com.ixdevo.extractor;

import android.util.Log;

import com.ixdevo.abb.model.AudioFormat;
import com.ixdevo.abb.model.AudioSource;
import com.ixdevo.abb.model.SourceType;
import com.ixdevo.abb.model.VideoSource;
import com.ixdevo.abb.util.WebviewLoader;

import org.reactivestreams.Subscriber;

class WebviewCallback implements WebviewLoader.Callback {

	final WebviewFetch fetch;
	final Subscriber subscriber;

	WebviewCallback(WebviewFetch fetch, Subscriber subscriber) {
		this.fetch = fetch;
		this.subscriber = subscriber;
	}

	@Override
	public void onDownloadFinished(String downloadUrl, WebviewLoader loader) {
		Log.d("DownloadWebview","FINISH URL => "+downloadUrl);
		fetch.progress.update(4, 100);
		if (fetch.sourceType == SourceType.AUDIO_STREAM) {
			fetch.mediaItem.getAudioSources().add(new AudioSource(downloadUrl, AudioFormat.MP3, 250));
		} else {
			fetch.mediaItem.getVideoSources().add(new VideoSource(downloadUrl, AudioFormat.MPEG_4, "800x600"));
		}
		// The loader is destroyed through its own post instead of directly inside this callback,
		// and before the subscriber is signalled.
		loader.post(loader::destroy);
		subscriber.onNext(fetch.mediaItem);
		subscriber.onComplete();
	}

	@Override
	public void onDownloadError(String message, WebviewLoader loader) {
		Log.d("DownloadWebview","ERROR =>"+message);
		fetch.progress.update(-2, 0);
		loader.post(loader::destroy);
		subscriber.onNext(fetch.mediaItem);
		subscriber.onComplete();
	}

	@Override
	public void onDownloadProgress(int percent, WebviewLoader loader) {
		Log.d("DownloadWebview","PROGRESS => "+percent);
		fetch.progress.update(3, percent);
	}
}
