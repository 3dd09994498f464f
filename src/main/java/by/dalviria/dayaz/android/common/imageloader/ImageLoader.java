/*
 * Loads images into ImageViews through a chain of three levels: the shared memory cache, then a
 * file in the cache folder, then an HTTP download. displayImage runs on the UI thread and either
 * sets a bitmap from memory at once or queues a LoadTask on the shared pool. The task fetches or
 * decodes the file, may put the bitmap in the memory cache, and posts the result back to the main
 * thread through the handler. The pool, the memory cache and the per-Context loader map are
 * static, so every loader shares them.
 */
package by.dalviria.dayaz.android.common.imageloader;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;
import android.util.LruCache;
import android.widget.ImageView;

import by.dalviria.dayaz.android.R;
import by.dalviria.dayaz.android.common.util.ImageLoadListener;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

/**
 * Loads images by URL into ImageViews. Downloads run on a small pool of background threads; each
 * image is kept as a file in the cache folder, named by the URL's hashCode, and in a memory cache
 * shared by all loaders. The bitmap is set on the UI thread, and only if the view's tag still
 * equals the URL: displayImage sets that tag, so a view reused for another URL meanwhile keeps
 * the newer image.
 */
public class ImageLoader {

	private static final String TAG = ImageLoader.class.getSimpleName();

	/** Cache folder on the card, the one the gallery export reads. */
	private static final String EXTERNAL_CACHE_PATH = "/Android/data/by.dalviria.dayaz.android/cache/";

	/**
	 * Timeouts of the image download in ms: 15 s to connect, 30 s of silence while reading.
	 */
	private static final int CONNECT_TIMEOUT = 15000;
	private static final int READ_TIMEOUT = 30000;
	private static final int THREAD_COUNT = 3;

	/** Options of displayImage(String, ImageView): stub while loading, keep in memory. */
	private static final DisplayImageOptions DEFAULT_OPTIONS = new DisplayImageOptions(false, true, true);

	/**
	 * Keys are weak, so a loader's entry goes away once its Context is no longer referenced
	 * elsewhere. Access goes through the synchronized getInstance.
	 */
	private static final Map<Context, ImageLoader> instances = new WeakHashMap<Context, ImageLoader>();

	/**
	 * At most three downloads run at once; further tasks wait in the pool's queue in submission
	 * order. The threads are daemons, so they alone do not keep the process's VM running.
	 */
	private static final ExecutorService executor = Executors.newFixedThreadPool(THREAD_COUNT,
			new ThreadFactory() {
				@Override
				public Thread newThread(Runnable runnable) {
					Thread thread = new Thread(runnable, "ImageLoader");
					thread.setDaemon(true);
					return thread;
				}
			});

	/** Sized in bytes: an eighth of the heap. */
	private static final LruCache<String, Bitmap> memoryCache = new LruCache<String, Bitmap>(
			(int) Math.min(Runtime.getRuntime().maxMemory() / 8, Integer.MAX_VALUE)) {
		@Override
		protected int sizeOf(String url, Bitmap bitmap) {
			// Bytes per row times the row count is the bitmap's pixel memory, so the limit above
			// counts bytes, not entries.
			return bitmap.getRowBytes() * bitmap.getHeight();
		}
	};

	private final Context context;
	/**
	 * Bound to the main looper, so posted results reach the views on the UI thread whatever thread
	 * built the loader.
	 */
	private final Handler handler = new Handler(Looper.getMainLooper());

	private ImageLoader(Context context) {
		this.context = context;
	}

	/**
	 * Returns the loader of this context, creating it on first use. The loader keeps only the
	 * application context, so it does not hold the activity.
	 */
	public static synchronized ImageLoader getInstance(Context context) {
		ImageLoader loader = instances.get(context);
		if (loader == null) {
			loader = new ImageLoader(context.getApplicationContext());
			instances.put(context, loader);
		}
		return loader;
	}

	/**
	 * Shows the stub while the image loads and keeps it in memory afterwards.
	 */
	public void displayImage(String url, ImageView imageView) {
		displayImage(url, imageView, DEFAULT_OPTIONS, null);
	}

	/**
	 * Must be called on the UI thread. An image found in memory is set at once; otherwise the view
	 * is cleared and/or shows the stub, as the options say, until the load ends. The listener (may
	 * be null) hears onLoadStarted now and onLoadComplete when the image is set or failed, but not
	 * when the view was meanwhile given another URL. A null or empty URL only clears the view.
	 */
	public void displayImage(String url, ImageView imageView, DisplayImageOptions options,
			ImageLoadListener listener) {
		// The tag is set before any other step, including on an empty URL, so a load still pending
		// for an earlier URL finds a different tag and drops its result.
		imageView.setTag(url);
		if (TextUtils.isEmpty(url)) {
			imageView.setImageDrawable(null);
			return;
		}
		if (listener != null) {
			listener.onLoadStarted();
		}

		// A memory hit sets the bitmap synchronously, so the listener hears onLoadStarted and
		// onLoadComplete within this call.
		Bitmap bitmap = memoryCache.get(url);
		if (bitmap != null) {
			imageView.setImageBitmap(bitmap);
			if (listener != null) {
				listener.onLoadComplete();
			}
			return;
		}

		// Both options apply in order, so with both on the view is cleared and then shows the
		// stub.
		if (options.isResetViewBeforeLoading()) {
			imageView.setImageDrawable(null);
		}
		if (options.isShowStubImageWhileLoading()) {
			imageView.setImageResource(R.drawable.image_stub);
		}
		executor.execute(new LoadTask(url, imageView, options, listener));
	}

	/**
	 * The card's cache folder when the card is mounted, else the internal cache folder.
	 */
	private File getCacheDir() {
		File cacheDir;
		// When the card is mounted the folder is rebuilt from the storage root every call, so a
		// card mounted or removed later changes where later files go.
		if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
			cacheDir = new File(Environment.getExternalStorageDirectory(), EXTERNAL_CACHE_PATH);
		} else {
			cacheDir = context.getCacheDir();
		}
		if (!cacheDir.exists()) {
			cacheDir.mkdirs();
		}
		return cacheDir;
	}

	/**
	 * Decodes the cached file, downloading it first if there is none. Returns null on failure.
	 */
	private Bitmap loadBitmap(String url) {
		File cacheDir = getCacheDir();
		// Example: a URL whose hashCode is -12345 is cached as a file named "-12345". Any URL with
		// the same hashCode maps to the same file.
		File file = new File(cacheDir, String.valueOf(url.hashCode()));
		try {
			if (!file.exists()) {
				download(url, cacheDir, file);
			}
			// decodeFile gives null for data that is not an image, so a bad download also ends as
			// null here.
			return BitmapFactory.decodeFile(file.getPath());
		} catch (IOException e) {
			Log.e(TAG, "Unable to load " + url + ": " + e.getMessage());
			return null;
		}
	}

	/**
	 * Writes to a temporary file first, so the cache file appears only when complete.
	 */
	private void download(String url, File cacheDir, File file) throws IOException {
		// The connection only opens here; the request is sent when getInputStream is called.
		HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
		connection.setConnectTimeout(CONNECT_TIMEOUT);
		connection.setReadTimeout(READ_TIMEOUT);
		// The temporary file sits in the cache folder itself, so the rename stays within one
		// folder.
		File tmp = File.createTempFile(file.getName(), ".tmp", cacheDir);
		try {
			InputStream in = connection.getInputStream();
			OutputStream out = new FileOutputStream(tmp);
			try {
				byte[] buffer = new byte[8192];
				int count;
				while ((count = in.read(buffer)) != -1) {
					out.write(buffer, 0, count);
				}
			} finally {
				// Closing out before in ensures the written data is flushed before the rename.
				out.close();
				in.close();
			}
			if (!tmp.renameTo(file)) {
				throw new IOException("Unable to write " + file);
			}
		} finally {
			// After a successful rename the temporary file no longer exists and this delete does
			// nothing; after a failed copy or rename it removes the partial file.
			tmp.delete();
			connection.disconnect();
		}
	}

	/**
	 * Runs on a pool thread. It holds the view strongly until it finishes.
	 */
	private class LoadTask implements Runnable {

		private final String url;
		private final ImageView imageView;
		private final DisplayImageOptions options;
		private final ImageLoadListener listener;

		LoadTask(String url, ImageView imageView, DisplayImageOptions options, ImageLoadListener listener) {
			this.url = url;
			this.imageView = imageView;
			this.options = options;
			this.listener = listener;
		}

		@Override
		public void run() {
			// Disk and network work happen here, off the UI thread.
			final Bitmap bitmap = loadBitmap(url);
			if (bitmap != null && options.isCacheLoadedImage()) {
				// The bitmap is cached even when the view has meanwhile switched URL, so a later
				// request for this URL is a memory hit.
				memoryCache.put(url, bitmap);
			}
			handler.post(new Runnable() {
				@Override
				public void run() {
					// Checked on the UI thread, where displayImage sets the tag, so the view's tag
					// and its image cannot drift apart.
					if (!url.equals(imageView.getTag())) {
						return;
					}
					// On failure the view keeps whatever it had, the stub or nothing, but the
					// listener still hears onLoadComplete.
					if (bitmap != null) {
						imageView.setImageBitmap(bitmap);
					}
					if (listener != null) {
						listener.onLoadComplete();
					}
				}
			});
		}
	}
}
