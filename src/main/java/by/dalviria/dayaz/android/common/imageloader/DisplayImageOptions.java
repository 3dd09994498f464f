/*
 * Holds three display flags (reset the view before loading, show a stub while loading, cache the
 * loaded image). They are fixed at construction and read through getters, and nothing here changes
 * them afterwards.
 */
package by.dalviria.dayaz.android.common.imageloader;

/**
 * Contains options of displaying image
 * 
 */
public class DisplayImageOptions {
	private boolean resetViewBeforeLoading;
	private boolean showStubImageWhileLoading;
	private boolean cacheLoadedImage;
	
	public DisplayImageOptions(boolean resetViewBeforeLoading, boolean showStubImageWhileLoading, boolean cacheLoadedImage) {
		this.resetViewBeforeLoading = resetViewBeforeLoading;
		this.showStubImageWhileLoading = showStubImageWhileLoading;
		this.cacheLoadedImage = cacheLoadedImage;
	}

	public boolean isResetViewBeforeLoading() {
		return resetViewBeforeLoading;
	}

	public boolean isShowStubImageWhileLoading() {
		return showStubImageWhileLoading;
	}

	public boolean isCacheLoadedImage() {
		return cacheLoadedImage;
	}
}
