package fi.fennovo.goteam.client.utilities;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;

import fi.fennovo.goteam.client.Helpers;

import java.io.InputStream;

/**
 * Helper class for image decoding. Provides asynchronous versions of image
 * decoding operations.
 */
public class ImageDecoder {
	/**
	 * This will decode given byte array as an image.
	 * 
	 * @param data
	 *            byte array containing image
	 * @return Promise that resolves into a decoded image, or null if an error
	 *         occurs
	 */
	public static Promise decodeImageAsync(final byte[] data) {
		final Promise.Deferred deferred = Promise.defer();
		if (data == null) {
			// A null input resolves immediately to null, without starting a task.
			deferred.resolve(null);
		} else {
			AsyncTask<byte[], Void, Bitmap> decoderTask = new AsyncTask<byte[], Void, Bitmap>() {
				@Override
				protected Bitmap doInBackground(byte[]... data) {
					return decodeImage(data[0]);
				}

				@Override
				protected void onPostExecute(Bitmap bitmap) {
					// Runs on the UI thread, so the deferred is resolved there; an undecodable
					// image resolves to null rather than rejecting.
					deferred.resolve(bitmap);
				}
			};

			decoderTask.execute(data);
		}

		return deferred.promise;
	}

	/**
	 * This will decode given stream as an image.
	 * 
	 * @param inputStream
	 *            stream containing image
	 * @return Promise that resolves into a decoded image, or null if an error
	 *         occurs
	 */
	public static Promise decodeImageAsync(final InputStream inputStream) {
		final Promise.Deferred deferred = Promise.defer();
		if (inputStream == null) {
			deferred.resolve(null);
		} else {
			AsyncTask<InputStream, Void, Bitmap> decoderTask = new AsyncTask<InputStream, Void, Bitmap>() {
				@Override
				protected Bitmap doInBackground(InputStream... input) {
					return decodeImage(input[0]);
				}

				@Override
				protected void onPostExecute(Bitmap bitmap) {
					deferred.resolve(bitmap);
				}
			};

			decoderTask.execute(inputStream);
		}

		return deferred.promise;
	}

	/**
	 * Decodes the given resource using BitmapFactory in an asynchronous AsyncTask.
	 * 
	 * @param context
	 *            context
	 * @param resource
	 *            R.drawable resource
	 * @return Promise resolving into a decoded image or erroring
	 */
	public static Promise decodeRawResourceAsync(Context context,
			final int resource) {
		// The stream is opened here and closed by whichever of the two callbacks runs, so both
		// outcomes release it.
		final InputStream inputStream = context.getResources()
				.openRawResource(resource);
		return decodeImageAsync(inputStream)
				.then(new Promise.Callback<Bitmap>() {
					@Override
					public Object run(Bitmap bitmap) {
						try {
							inputStream.close();
						} catch (Exception e) {
							// Rethrown unchecked because run declares no checked exceptions.
							throw new RuntimeException(e);
						}
						return bitmap;
					}
				})
				.error(new Promise.Callback() {
					@Override
					public Object run(Object input) {
						try {
							inputStream.close();
						} catch (Exception e) {
							throw new RuntimeException(e);
						}
						// Returns a rejection carrying the original input, so the error still
						// reaches the caller after the stream is closed.
						return Promise.reject(input);
					}
				});
	}

	/**
	 * This will decode given byte array as an image.
	 * 
	 * @param input
	 *            byte array containing image
	 * @return decoded image or null on error
	 */
	public static Bitmap decodeImage(byte[] input) {
		// The input must not be null, since input.length would throw; the async variant checks for
		// null first.
		return BitmapFactory.decodeByteArray(input, 0, input.length);
	}

	/**
	 * This will decode given stream as an image.
	 * 
	 * @param input
	 *            stream containing image
	 * @return decoded image or null on error
	 */
	public static Bitmap decodeImage(InputStream input) {
		return BitmapFactory.decodeStream(input);
	}

	/**
	 * Decodes the given resource using BitmapFactory.
	 * 
	 * @param context
	 *            context
	 * @param resource
	 *            R.drawable resource
	 * @return decoded image or null on error
	 */
	public static Bitmap decodeRawResource(Context context, int resource) {
		return decodeImage(readRawResourceData(context, resource));
	}

	public static byte[] readRawResourceData(Context context, int resource) {
		InputStream stream = context.getResources().openRawResource(resource);
		// Close failures are ignored; the data already read is returned regardless.
		byte[] data = Helpers.readStream(stream);
		try {
			stream.close();
		} catch (Exception ignored) {
		}
		return data;
	}
}
