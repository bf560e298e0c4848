package pin;

import app.contacthistory.ui.HistoryCache;
import app.contacthistory.ui.HistoryEntry;

// Mode 1: publishes a history entry to the cache's observers on the main thread.
public final class ErrorUpdateTask implements Runnable {
	private final int mode;
	private final HistoryCache cache;
	private final HistoryEntry entry;

	public ErrorUpdateTask(int mode, HistoryCache cache, HistoryEntry entry) {
		this.mode = mode;
		this.cache = cache;
		this.entry = entry;
	}

	@Override
	public final void run() {
		if (mode == 1) {
			HistoryCache.publishEntry(cache, entry);
		}
	}
}
