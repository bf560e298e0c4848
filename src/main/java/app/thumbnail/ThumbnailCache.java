package app.thumbnail;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.MediaMetadataRetriever;
import android.media.ThumbnailUtils;
import android.net.Uri;
import android.os.Build;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.util.Log;
import android.util.LruCache;

import androidx.core.content.FileProvider;
import androidx.lifecycle.MutableLiveData;

import com.garvirio.android.PrivateDroidApplication;
import com.garvirio.beta.R;

import app.executor.ExecutorManager;
import app.contacthistory.ui.HistoryCache;
import app.contacts.ContactInfo;
import app.contacts.ContactsProvider;
import app.log.Log2;
import app.media.MediaItem;
import phone.PhoneNumberFormatter;

import java.io.File;
import java.io.FileDescriptor;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.logging.Level;

import org.apache.commons.io.FileUtils;


import app.upload.AttachmentManager;
import app.upload.FileTypes;
import app.upload.TransferDatabase;

/**
 * A singleton that holds per-prefix thumbnails in memory. It runs every load and delete on the
 * shared executor pool and posts results to one LiveData per view.
 */
final public class ThumbnailCache
implements CacheTarget 
{
	private final ThumbnailCache self;
	private final MutableLiveData<List<MediaItem>> fileNameResults;
	private final MutableLiveData<List<MediaItem>> groupResults;
	private final MutableLiveData<List<MediaItem>> prefixResults;
	private final MutableLiveData<List<MediaItem>> groupIdResults;
	private final MutableLiveData<List<MediaItem>> phoneResults;
	private final MutableLiveData<List<MediaItem>> groupFilterResults;
	private final MutableLiveData<List<MediaItem>> allResults;
	
	private LruCache<String, Bitmap> bitmapCache;

	private static ThumbnailCache instance = null;
	
	static private class LoadGroupTask
	implements Callable<Object>
	{
		// FIELDS
		private final CacheTarget target;
		/**
		 * This field is static, so all LoadGroupTask instances share one value. Every constructor
		 * sets it to 2, which makes call() query by id and post through dispatchLoaded to
		 * phoneResults.
		 */
		private static int mode;
		long groupId;
		private final String selectedName; 
		// CONSTRUCTORS
		LoadGroupTask(long id, String mediaItemName, ThumbnailCache cache)
		{
			groupId = id;
			target = cache;
			mode=2;
			selectedName=mediaItemName;
		}	
		// PUBLIC
		public Object call()
		{
			ArrayList<MediaItem> list = new ArrayList<MediaItem>();
			Cursor cursor = null;
			try {
				// Only mode 2 (mode - 1 == 1) opens a cursor. Any other value leaves the cursor
				// null and posts an empty list.
				switch(mode - 1){

					case 1: 
						cursor = TransferDatabase.getInstance().queryById(groupId);
						break;
				}
				if (cursor!=null && cursor.moveToFirst()) 
				do{
					@SuppressWarnings("unused")	long id 					= 		cursor.getLong  (cursor.getColumnIndexOrThrow("_id"));
					String uri					= 		cursor.getString(cursor.getColumnIndexOrThrow("downloaded_file_path"));
					String mimeType				= 		cursor.getString(cursor.getColumnIndexOrThrow("mime_type"));
					String name 					= 		cursor.getString(cursor.getColumnIndexOrThrow("display_name"));
					String prefix				= 		cursor.getString(cursor.getColumnIndexOrThrow("file_prefix"));
					long   groupId				= 		cursor.getLong  (cursor.getColumnIndexOrThrow("group_id"));
					long   timestamp				= 		cursor.getLong  (cursor.getColumnIndexOrThrow("timestamp"));
					Date   date  	 				=       new Date(timestamp);
					int    status              		= 		cursor.getInt   (cursor.getColumnIndexOrThrow("file_status"));
					String contactName;
					String contactNumber 		= 		cursor.getString(cursor.getColumnIndexOrThrow("phone_number"));
					@SuppressWarnings("unused")	int    filesize	            	=		cursor.getInt   (cursor.getColumnIndexOrThrow("file_size"));
					if (!TextUtils.isEmpty(contactNumber)){
						final ContactInfo contact = ContactsProvider.findContact(contactNumber);
						contactName = contact == null ? "" : contact.getDisplayName();
						contactName = (contactName == null) ? contactNumber : contactName;
					}else 
						contactName = "";
					
					// A "<prefix>_PLAIN" file in the files directory takes precedence over the
					// stored uri. It is renamed to a unique file named after the display name, and
					// the new FileProvider uri is written back to the database. If the rename
					// fails, contentUri stays null.
					File decoded = new File(PrivateDroidApplication.getContext().getFilesDir(), prefix + "_PLAIN");
					Uri contentUri;
					if(decoded.exists())
					{
						File newName = FileTypes.makeUniqueFile(new File(PrivateDroidApplication.getContext().getFilesDir(), name));
						if(isInFilesDir(newName) && decoded.renameTo(newName)) {
							Uri newUri = FileProvider.getUriForFile(PrivateDroidApplication.getContext(), FileTypes.getLogFileAuthority(), newName);
							uri = newUri.toString();
							TransferDatabase.getInstance().updateUri(newUri, prefix);
							contentUri = newUri;
						}else
							contentUri = null;
					} else
					if(!TextUtils.isEmpty(uri))
						contentUri = Uri.parse(uri);
					else
						contentUri = null;
					
					Bitmap thumbnail = ThumbnailCache.getInstance().getBitmap(prefix);
					MediaItem media = new MediaItem(name, thumbnail, thumbnail!=null, contactName, prefix, mimeType, uri, date, groupId, status);
					// resolveUri may throw here. Any exception from a row lands in the outer catch
					// and discards the whole list.
					if(!FileTypes.uriExists(contentUri)) {
						Uri fileUri = resolveUri(media);
						media.setUri(fileUri.toString());
						}
					list.add(media);
				}while(cursor.moveToNext());
			} catch (Exception e) {
				Log.e("FillGridTask", e.getMessage() + "!");
				e.printStackTrace();
				// A null list means nothing is posted, so observers keep their previous value.
				list = null;
			}finally{
				if (cursor!=null)
					cursor.close();
			}
			if (list != null){
				// selectedName is compared with each item's prefix, not its display name. Only the
				// first match moves to index 0; the other items keep query order.
				if(selectedName!=null && list.size()>0)
				{
					int index = -1;
					for(int i = 0; i < list.size(); i++)
						if(list.get(i).getPrefix().equals(selectedName))
						{
							index = i; 
							break;
						}
					if(index != -1) {
						MediaItem item = list.get(index);
						list.remove(index);
						list.add(0, item);
						}
				}
				((ThumbnailCache) target).dispatchLoaded(list, mode);
			}
			return null;
		}	
	} 
	static private class LoadFilesTask
	implements Callable<Object>
	{ 

		private final CacheTarget target;
		private int mode;
		private String phone;
		long groupId=-1;
		boolean filtered=false;
		// CONSTRUCTORS
		LoadFilesTask(String phoneNumber, boolean filtered, ThumbnailCache cache)
		{
			phone=phoneNumber;
			target = cache;
			this.filtered=filtered;
			mode=1;
		}
		LoadFilesTask(long groupId, boolean filtered, ThumbnailCache cache)
		{
			this.groupId = groupId;
			target = cache;
			mode=2;
			this.filtered=filtered;
		}
		LoadFilesTask(ThumbnailCache cache)
		{
			target = cache;
			mode=3;
		}

		// PUBLIC
		public Object call()
		{
			ArrayList<MediaItem> list = new ArrayList<MediaItem>();
			Cursor cursor = null;
			try {
				// Mode 1 queries by phone, mode 2 queries expired rows of a group, and mode 3
				// queries pending rows.
				switch(mode - 1){
				
				case 0:
					cursor = TransferDatabase.getInstance().queryByStatus(phone, filtered);
					break;
				
				case 1: 
					cursor = TransferDatabase.getInstance().queryExpired(groupId);
					break;
					
				case 2: 
					cursor = TransferDatabase.getInstance().queryPending();
					break;
				}
				if (cursor!=null && cursor.moveToFirst()) 
					do{
						@SuppressWarnings("unused")	long id 					= 		cursor.getLong  (cursor.getColumnIndexOrThrow("_id"));
						String uri					= 		cursor.getString(cursor.getColumnIndexOrThrow("downloaded_file_path"));
						String mimeType				= 		cursor.getString(cursor.getColumnIndexOrThrow("mime_type"));
						String name 				= 		cursor.getString(cursor.getColumnIndexOrThrow("display_name"));
						String prefix				= 		cursor.getString(cursor.getColumnIndexOrThrow("file_prefix"));
						long   groupId				= 		cursor.getLong  (cursor.getColumnIndexOrThrow("group_id"));
						long   timestamp			= 		cursor.getLong  (cursor.getColumnIndexOrThrow("timestamp"));
						Date   date  	 			=       new Date(timestamp);
						int    status              	= 		cursor.getInt   (cursor.getColumnIndexOrThrow("file_status"));
						String contactName			=		"";
						String contactNumber 		= 		cursor.getString(cursor.getColumnIndexOrThrow("phone_number"));
						@SuppressWarnings("unused")	int    filesize	            =		cursor.getInt   (cursor.getColumnIndexOrThrow("file_size"));

						File decoded = new File(PrivateDroidApplication.getContext().getFilesDir(), prefix + "_PLAIN");
						Uri contentUri;
						if(decoded.exists())
						{
							File newName = FileTypes.makeUniqueFile(new File(PrivateDroidApplication.getContext().getFilesDir(), name));
							if(isInFilesDir(newName) && decoded.renameTo(newName))
							{
								Uri newUri = FileProvider.getUriForFile(PrivateDroidApplication.getContext(), FileTypes.getLogFileAuthority(), newName);
								uri = newUri.toString();
								TransferDatabase.getInstance().updateUri(newUri, prefix);
								contentUri = newUri;
							} else
								contentUri = null;
						}
						else
							if(!TextUtils.isEmpty(uri))
								contentUri = Uri.parse(uri);
							else
								contentUri = null;
						
						// Rows with status 3 and no stored uri are left out of the results.
						if(status != 3 || !TextUtils.isEmpty(uri))
						{
							if (!TextUtils.isEmpty(contactNumber)){
								final ContactInfo contact = ContactsProvider.findContact(contactNumber);
								contactName = contact == null ? "" : contact.getDisplayName();
								contactName = (contactName == null) ? contactNumber : contactName;
							}else 
								contactName = "";
							Bitmap thumbnail = ThumbnailCache.getInstance().getBitmap(prefix);
							MediaItem media = new MediaItem(name, thumbnail, thumbnail!=null, contactName, prefix, mimeType, uri, date, groupId, status);
							// A failing lookup skips only this row's uri update, unlike
							// LoadGroupTask, where it drops the whole list.
							try {
									if(!FileTypes.uriExists(contentUri)) {
										Uri fileUri = resolveUri(media);
										media.setUri(fileUri.toString());
									}
								}
								catch (Exception e){
										// the stored uri is kept
								}
							list.add(media);
						}
					}while(cursor.moveToNext());
			} catch (Exception e) {
				Log.e("FillGridTask", e.getMessage() + "!");
				e.printStackTrace();
				list = null;
			}finally{
				if (cursor!=null)
					cursor.close();
			}
			if (list != null){
				// Filtered results go through dispatchChanged (groupResults, groupFilterResults,
				// allResults for modes 1–3). Unfiltered results go through dispatchUpdated
				// (fileNameResults, groupIdResults, allResults).
				if(filtered)
					((ThumbnailCache) target).dispatchChanged(list, mode);
				else
					((ThumbnailCache) target).dispatchUpdated(list, mode);
			}
			return null;
		}
	} 

	static private class CleanupTask
	implements Callable<Object>
	{
		private final CacheTarget target;;
		private String name = null;
		private long groupId = -1;
		
		CleanupTask(String selectedName, ThumbnailCache cache)
		{
			name = selectedName;
			target = cache;
		}
		CleanupTask(long id, ThumbnailCache cache)
		{
			groupId = id;
			target = cache;
		}
		CleanupTask(ThumbnailCache cache)
		{
			target = cache;
		}
		public Object call()
		{
			Cursor cursor = null;
			
			try
			{
				File filesDir = new File(PrivateDroidApplication.getContext().getFilesDir(), "/");
				if(name != null) {
					ThumbnailCache.deleteFilesByName(name);
					((ThumbnailCache) target).refreshByName(name);
				} else
				if (groupId != -1) {
					ThumbnailCache.deleteFilesByGroup(groupId);
					ThumbnailCache ftarget = (ThumbnailCache)target;
					ftarget.loadFilesByGroup(groupId);
					ftarget.loadGroupFilesFiltered(groupId);
					ftarget.loadGroupFilesByPhone(groupId, null);
				} else {
					cursor = TransferDatabase.getInstance().queryAll();
					// The directory is listed once, before the loop, and every row is matched
					// against that same listing.
					File[] fileslist = filesDir.listFiles();
					while (cursor.moveToNext()) {
						String prefix = cursor.getString(cursor.getColumnIndexOrThrow("file_prefix"));
						String displayName = cursor.getString(cursor.getColumnIndexOrThrow("display_name"));
						String uriStr = cursor.getString(cursor.getColumnIndexOrThrow("downloaded_file_path"));
						boolean delete = false;
						
						// The content resolver delete is tried first. Only when it removes nothing
						// is the files directory scanned.
						delete = TextUtils.isEmpty(uriStr) ? false : PrivateDroidApplication.getContext().getContentResolver().delete(Uri.parse(uriStr), null, null) > 0;
						
						if (!delete && fileslist!=null) {
							for (File f : fileslist) {
								boolean exactpref = f.getName().startsWith(prefix);
								boolean plain     = f.getName().endsWith("_PLAIN");
								// Files starting with the prefix and ending in "_PLAIN", or named
								// exactly as the display name, are deleted.
								if ((exactpref && plain) || f.getName().equals(displayName)) {
									if (f.delete()) {
										Log2.logAt(Level.INFO, "file " + displayName + " deleted");
									}
								}
							}
						} else
							Log2.logAt(Level.INFO, "file " + displayName + " deleted : " + delete);
					}
					// This is reached only if the loop finishes. An exception skips it, and the
					// records stay.
					TransferDatabase.getInstance().clearAll();
				}
			}
			catch(Exception e)
			{
				e.printStackTrace();
			} finally
			{
				if(cursor != null)
					cursor.close();
			}
			return null;
		}
	}
	
	static private class FileNameDeleteTask 
	implements Callable<Object>
	{
		private final CacheTarget target;
		private final String fileName;
				
		FileNameDeleteTask(String fileName, ThumbnailCache cache)
		{
			target = cache;
			this.fileName = fileName;
		}
			public Object call()
			{
				Cursor cursor = null;
				try {
					cursor = TransferDatabase.getInstance().queryByKey(fileName);
					if(cursor != null && cursor.moveToFirst())
					{
						String phoneStr = cursor.getString(cursor.getColumnIndexOrThrow("phone_number"));
						long groupId = cursor.getLong(cursor.getColumnIndexOrThrow("group_id"));
						String displayName = cursor.getString(cursor.getColumnIndexOrThrow("display_name"));
						String uriStr = cursor.getString(cursor.getColumnIndexOrThrow("downloaded_file_path"));
						boolean delete = false;
						if(uriStr != null) {
							boolean groupDelete = true;
							Cursor mime = TransferDatabase.getInstance().queryByMime(uriStr);
							try {
								// The looked-up row is still present, so a count above one means
								// another record references the same file. In that case only the
								// record is removed. A failing count query deletes the file.
								if(mime != null)
									if(mime.getCount() > 1)
										groupDelete = false;			
							}
							catch(Exception e) {}
							finally
							{
								if(mime != null && !mime.isClosed())
									mime.close();
							}
							if(groupDelete) {
								// Deletion is tried through the content resolver first. The
								// files-directory fallback tries the key as a file name, then
								// "<key>_PLAIN".
								delete = PrivateDroidApplication.getContext().getContentResolver().delete(Uri.parse(uriStr), null, null) > 0;
								if (!delete) {
									File filesDir = new File(PrivateDroidApplication.getContext().getFilesDir(), fileName);
									if (filesDir.exists())
										delete = filesDir.delete();
									else {
										File plainFile = new File(PrivateDroidApplication.getContext().getFilesDir(), fileName + "_PLAIN");
										if (plainFile.exists())
											delete = plainFile.delete();
									}
								}
							}
							
							Log2.logAt(Level.INFO, "file " + displayName + " deleted : " + delete);
							// The record is removed whether or not a file was deleted, but only
							// when it had a stored uri.
							TransferDatabase.getInstance().deleteByPrefix(fileName);
						}
						ThumbnailCache cache = (ThumbnailCache) target;
						// A row with group id -1 belongs to no group, so the phone number's views
						// are refreshed instead of the group's three views.
						if(groupId != -1) {
							cache.loadFilesByGroup(groupId);
							cache.loadGroupFilesFiltered(groupId);
							cache.loadGroupFilesByPhone(groupId, null);
						} else
							cache.refreshByName(phoneStr);
					}
				} catch (Exception e) {
					Log2.logAt(Level.INFO, "test" + e.getMessage());
				} finally 
				{
					if(cursor != null && !cursor.isClosed())
						cursor.close();
				}
				return null;
			}
	}
	
	static private class DeleteItemsTask
	implements Callable<Object>
	{
		private int mode;
		private final List<MediaItem> items;
		private final CacheTarget target;
		private String name = null;
		private long groupId = -1;
		
		DeleteItemsTask(List<MediaItem> items, ThumbnailCache cache)
		{
			this.items = items;
			target = cache;
			mode = 3;
		}
		DeleteItemsTask(List<MediaItem> items, String mediaItemName, ThumbnailCache cache)
		{
			this.items = items;
			name = mediaItemName;
			target = cache;
			mode = 1;
		}
		
		DeleteItemsTask(List<MediaItem> items,long id,ThumbnailCache cache)
		{
			this.items = items;
			groupId = id;
			target = cache;
			mode = 2;
		}
		
		public Object call()
		{
			try {
				for(MediaItem item : items)
					ThumbnailCache.deleteFile(item);
				switch(mode - 1){
				
				case 0: 
					((ThumbnailCache) target).refreshByName(name);
					break;
					
				case 1: 
					ThumbnailCache thumb = (ThumbnailCache) target;
					thumb.loadFilesByGroup(groupId);
					thumb.loadGroupFilesFiltered(groupId);
					thumb.loadGroupFilesByPhone(groupId, null);
					break;
				case 2: 
					((ThumbnailCache) target).loadAllFiles();
					break;
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			return null;
		}
	}
	
	private ThumbnailCache() {

		// The value is in KiB. For example, a 256 MiB heap gives 262144 KiB, and one eighth of
		// that is 32768 KiB.
		final int maxMemory = (int) (Runtime.getRuntime().maxMemory() / 1024);

		final int cacheSize = maxMemory / 8;
		fileNameResults = new MutableLiveData<List<MediaItem>>();
		groupResults = new MutableLiveData<List<MediaItem>>();
		prefixResults = new MutableLiveData<List<MediaItem>>();
		groupIdResults = new MutableLiveData<List<MediaItem>>();
		phoneResults = new MutableLiveData<List<MediaItem>>();
		groupFilterResults = new MutableLiveData<List<MediaItem>>();
		allResults = new MutableLiveData<List<MediaItem>>();
		self= this;
		bitmapCache = new ThumbnailLruCache(cacheSize);
	}
	
	public void putBitmap(String prefix, Bitmap thumbnail)
	{
		// The first bitmap stored for a prefix wins. Later puts for the same prefix are ignored
		// until the entry is evicted.
		if(getBitmap(prefix) == null) {
			bitmapCache.put(prefix, thumbnail);
		}
	}
	
	public Bitmap getBitmap(String prefix)
	{
		return bitmapCache.get(prefix);
	}
	
	private static boolean isInFilesDir(File file)
	{
		try {
			String base = PrivateDroidApplication.getContext().getFilesDir().getCanonicalPath();
			// The separator is appended so a sibling folder whose name merely starts with the same
			// text does not count as inside the files directory. Canonical paths resolve ".." in a
			// display name before the comparison, and an IOException counts as outside.
			return file.getCanonicalPath().startsWith(base + File.separator);
		} catch (IOException e) {
			return false;
		}
	}
	
	/**
	 * The image is decoded at full resolution. The result is null when no descriptor is returned
	 * or the data cannot be decoded.
	 */
	public static Bitmap decodeFromUri(Context context, Uri uri) throws Exception {
		Bitmap thumbnail = null;
		
		ParcelFileDescriptor parcelFile = context.getContentResolver().openFileDescriptor(uri, "r");
        if(parcelFile != null) {
        		FileDescriptor fileDescriptor = parcelFile.getFileDescriptor();
                thumbnail = BitmapFactory.decodeFileDescriptor(fileDescriptor);
                parcelFile.close();
        }
        
        return thumbnail;
	}
	
	/**
	 * This method is used to extract frame as bitmap from Uri source.
	 *
	 * @param context
	 * @param videoPath
	 * @return Return bitmap of frame if frame is available, if frame is not found then it return null
	 * @throws Throwable  throws exception if Uri is given wrong or source video is not accessible.
	 */
	public static Bitmap extractVideoFrame(Context context, Uri videoPath) throws Throwable {
			Bitmap bm = null;
	        MediaMetadataRetriever retriever = null;
	        try {
	            retriever = new MediaMetadataRetriever();
	            retriever.setDataSource(context, videoPath);
	            // The time argument is in microseconds, so 1000 asks for the frame closest to 1
	            // ms.
	            bm = retriever.getFrameAtTime(1000, MediaMetadataRetriever.OPTION_CLOSEST);
	        } catch (Exception e) {
	            e.printStackTrace();
	            // Any retrieval failure is rethrown as a plain Throwable carrying the original
	            // message. The retriever is still released in the finally block.
	            throw new Throwable("Exception in retriveVideoFrameFromVideo(String videoPath)" + e.getMessage());

	        } finally {
	            if (retriever != null) {
	                retriever.release();
	            }
	        }
	        return bm;
	}
	
	private static Uri resolveUri(MediaItem item) throws FileNotFoundException
	{
		String[] projection;
		Uri EXTERNAL_CONTENT_URI ;
		Uri INTERNALE_CONTENT_URI ;
		final int SDK_INT = Build.VERSION.SDK_INT;
		String audio = FileTypes.mimeForType(7);
		String video = FileTypes.mimeForType(2);
		String image = FileTypes.mimeForType(1);
		
		// The MediaStore collection is chosen by MIME prefix, in the order image, video, audio,
		// then generic files. From API 29 the collection is taken from getContentUri with the
		// volume name instead of the static constants.
		if(SDK_INT>=29) {
			 EXTERNAL_CONTENT_URI = item.getMimeType().startsWith(image) ? MediaStore.Images.Media.getContentUri("external") :
				item.getMimeType().startsWith(video) ? MediaStore.Video.Media.getContentUri("external") :
					item.getMimeType().startsWith(audio) ? MediaStore.Audio.Media.getContentUri("external") :
						MediaStore.Files.getContentUri("external");
			 INTERNALE_CONTENT_URI = item.getMimeType().startsWith(image) ? MediaStore.Images.Media.getContentUri("internal") :
				item.getMimeType().startsWith(video) ? MediaStore.Video.Media.getContentUri("internal") :
					item.getMimeType().startsWith(audio)? MediaStore.Audio.Media.getContentUri("internal") :
					MediaStore.Files.getContentUri("internal");
		}
		else
		{
			  EXTERNAL_CONTENT_URI = item.getMimeType().startsWith(image) ? MediaStore.Images.Media.EXTERNAL_CONTENT_URI :
				item.getMimeType().startsWith(video)? MediaStore.Video.Media.EXTERNAL_CONTENT_URI :
					item.getMimeType().startsWith(audio) ? MediaStore.Audio.Media.EXTERNAL_CONTENT_URI :
						MediaStore.Files.getContentUri("external");
			 INTERNALE_CONTENT_URI = item.getMimeType().startsWith(image) ? MediaStore.Images.Media.INTERNAL_CONTENT_URI :
				item.getMimeType().startsWith(video) ? MediaStore.Video.Media.INTERNAL_CONTENT_URI :
					item.getMimeType().startsWith(audio) ? MediaStore.Audio.Media.INTERNAL_CONTENT_URI :
					MediaStore.Files.getContentUri("internal");
	}
		projection = new String[] { MediaStore.Images.Media.DATA, MediaStore.Images.Media.TITLE };
		String selectionArgs[] = {item.getDisplayName()};
		Uri fileUri = null;
		ArrayList<String> fileNames = new ArrayList<String>();
		Cursor cursor = null;
		try {
				// The internal volume is searched first by display name. The external volume is
				// searched only if that search yields no paths. Query errors count as no match.
				cursor = PrivateDroidApplication.getContext().getContentResolver().query(INTERNALE_CONTENT_URI, projection, MediaStore.Images.Media.DISPLAY_NAME+"=?", selectionArgs, null);
				if(cursor!=null) {
					while (cursor.moveToNext()) {
						fileNames.add(cursor.getString(cursor.getColumnIndex(MediaStore.Images.Media.DATA)));
					}
				}
		}catch (Exception e){
		}finally {
			if(cursor != null && !cursor.isClosed())
				cursor.close();
		}
		if(fileNames.size()==0) {
			projection = new String[]{MediaStore.Images.Media.DATA, MediaStore.Images.Media.TITLE};
			selectionArgs = new String[]{item.getDisplayName()};
			cursor = null;
			fileNames = new ArrayList<String>();
			try {
				cursor = PrivateDroidApplication.getContext().getContentResolver().query(EXTERNAL_CONTENT_URI, projection, MediaStore.Images.Media.DISPLAY_NAME+"=?", selectionArgs, null);
				if (cursor != null) {
					while (cursor.moveToNext()) {
						fileNames.add(cursor.getString(cursor.getColumnIndex(MediaStore.Images.Media.DATA)));
					}
				}
			} catch (Exception e) {

			} finally {
				if (cursor != null && !cursor.isClosed())
					cursor.close();
			}
		}
		for(String fileName:fileNames){
			File file = new File(fileName);
			// A FileNotFoundException here is not caught inside the loop and propagates to the
			// caller.
			ParcelFileDescriptor parcelFile = PrivateDroidApplication.getContext().getContentResolver().openFileDescriptor(Uri.fromFile(file), "r");
			// A candidate is used only when its on-disk length equals the size reported through
			// the descriptor.
			if(parcelFile!=null && file.length() == parcelFile.getStatSize()){
				File copied = null;
				try {
					File cacheTarget = new File(PrivateDroidApplication.getContext().getFilesDir(), item.getDisplayName());
					if (!isInFilesDir(cacheTarget))
						throw new FileNotFoundException(item.getDisplayName());
					// A same-named file with identical content is reused. A different file gets a
					// unique name, and the new name is written to the item and through
					// updateNonce.
					if (cacheTarget.exists()) {
						if (!FileUtils.contentEquals(file, cacheTarget)) {
							File newFile = FileTypes.makeUniqueFile(file);
							String fileNameUnique = newFile.getName();
							FileTypes.copyFile(file, new File(PrivateDroidApplication.getContext().getFilesDir(), fileNameUnique));
							copied = new File(PrivateDroidApplication.getContext().getFilesDir(), fileNameUnique);
							item.setDisplayName(fileNameUnique);
							TransferDatabase.getInstance().updateNonce(item.getPrefix(),fileNameUnique);
						} else
							copied = cacheTarget;
					} else {
						FileTypes.copyFile(file, cacheTarget);
						copied = cacheTarget;
					}
				}catch (Exception e){

				}
				// When several candidates qualify, the last one copied sets the returned uri and
				// the stored uri.
				if (copied != null) {
					fileUri = FileProvider.getUriForFile(PrivateDroidApplication.getContext(), FileTypes.getLogFileAuthority(), copied);

					TransferDatabase.getInstance().updateUri(fileUri,item.getPrefix());
				}
			}
			if(parcelFile!=null)
				try
				{
					parcelFile.close();
				}
				catch (IOException e)
				{
					e.printStackTrace();
				}

		}
	// If no candidate was copied, the stored uri is returned unchanged.
	if(fileUri==null)
		fileUri = Uri.parse(item.getUri());
	return fileUri;
	}
	
	public static Bitmap loadThumbnail(MediaItem item) throws Throwable {
		Bitmap thumbnail = null;
	
		File decoded = new File(PrivateDroidApplication.getContext().getFilesDir(), item.getPrefix() + "_PLAIN");
		Uri uri = null;
		if(decoded.exists())
		{
			// Unlike the load tasks, this target name is not made unique before the rename. If the
			// rename fails, uri stays null and no thumbnail is made.
			File newName = new File(PrivateDroidApplication.getContext().getFilesDir(), item.getDisplayName());
			if(isInFilesDir(newName) && decoded.renameTo(newName)) {
				Uri newUri = FileProvider.getUriForFile(PrivateDroidApplication.getContext(), FileTypes.getLogFileAuthority(), newName);
				uri = newUri;
				TransferDatabase.getInstance().updateUri(uri, item.getPrefix());
			}
		}else //if cache already has the file use that else use from device local storage 
				if (!TextUtils.isEmpty(item.getUri()))
					uri = Uri.parse(item.getUri());
				else try {
					// A lookup failure leaves uri null, so the method returns null instead of
					// throwing.
					uri = resolveUri(item);
				} catch (Exception e) {

				}
		if(uri!=null)
			if (item.getMimeType().startsWith("image")) {
				// extractThumbnail scales and center-crops the image to 96×96. EXIF rotation is
				// then applied using the item's stored uri.
				thumbnail = ThumbnailUtils.extractThumbnail(decodeFromUri(PrivateDroidApplication.getContext(), uri), 
						96, 96);
				thumbnail = AttachmentManager.rotateByExif(thumbnail, Uri.parse(item.getUri()));
			} else
				if (item.getMimeType().startsWith("video")){
					thumbnail = getInstance().extractVideoFrame(PrivateDroidApplication.getContext(), uri);
				} else
					if (FileTypes.isVoiceOrAudio(item.getMimeType())){
						// Voice and audio items get the microphone icon scaled to 96×96. Other
						// types return null.
						thumbnail = Bitmap.createScaledBitmap(BitmapFactory.decodeResource(PrivateDroidApplication.getContext().getResources(),R.drawable.ic_mic_black_48dp), 96, 96, false);
					}

		return thumbnail;
	}
	
	static void deleteFile(MediaItem item) {
		// Pending items are re-marked instead of deleted, and their history entry gets the sync
		// flag. Other items lose their record and get the read flag. A group id of -1 passes false
		// for the group argument.
		if(TransferDatabase.getInstance().isPending(item.getStatus()))
		{
			TransferDatabase.getInstance().updateStatus(item.getPrefix());
			HistoryCache.getInstance().setSyncFlag(item.getPrefix(), item.getGroupId() == -1 ? false : true);
		}
		else {
			TransferDatabase.getInstance().deleteByPrefix(item.getPrefix());
			HistoryCache.getInstance().setReadFlag(item.getPrefix(), item.getGroupId() == -1 ? false : true);
		}

		String prefix = item.getPrefix();
		String uri = item.getUri();
		boolean groupDelete = true;
		// This lookup follows the row's own deletion or status update, so any matching row keeps
		// the shared file. FileNameDeleteTask looks up before removing its row and therefore needs
		// more than one match.
		Cursor mime = uri == null ? null : TransferDatabase.getInstance().queryByMime(uri);
		try {
			if(mime != null)
				if(mime.getCount() > 0)
					groupDelete = false;			
		}
		catch(Exception ex) {}
		finally
		{
			if(mime != null && !mime.isClosed())
				mime.close();
		}
		boolean delete = false;
		if(groupDelete) {
			// An empty uri skips the resolver. The files-directory fallback tries the prefix as a
			// file name, then "<prefix>_PLAIN".
			delete = !TextUtils.isEmpty(uri) && PrivateDroidApplication.getContext().getContentResolver().delete(Uri.parse(uri), null, null) > 0;
			if (!delete) {
				File filesDir = new File(PrivateDroidApplication.getContext().getFilesDir(), item.getPrefix());
				if (filesDir.exists())
					delete = filesDir.delete();
				else {
					File plainFile = new File(PrivateDroidApplication.getContext().getFilesDir(), prefix + "_PLAIN");
					if (plainFile.exists())
						delete = plainFile.delete();
				}
			}
		}
		Log2.logAt(Level.INFO, "file " + item.getDisplayName() + " deleted : " + delete);
		
	}
	
	static void deleteFilesByName(String selectedName) {
		
		Cursor grouped = TransferDatabase.getInstance().queryByPhone(selectedName);
		try
		{
			if(grouped != null && grouped.moveToFirst())
			do {
				String prefix = grouped.getString(grouped.getColumnIndexOrThrow("file_prefix"));
				String uri = grouped.getString(grouped.getColumnIndexOrThrow("downloaded_file_path"));
				String displayName = grouped.getString(grouped.getColumnIndexOrThrow("display_name"));
				boolean groupDelete = true;
				Cursor mime = TransferDatabase.getInstance().queryByMime(uri);
				try {
					if(mime != null)
						while(mime.moveToNext())
							if(!mime.getString(mime.getColumnIndexOrThrow("normalized_phone_number")).equals(PhoneNumberFormatter.normalize(selectedName)))
								{
								groupDelete = false;
								break;
							}			
				}
				catch(Exception e) {}
				finally
				{
					if(mime != null && !mime.isClosed())
						mime.close();
				}
				boolean delete = false;
				if(groupDelete) {
					delete = PrivateDroidApplication.getContext().getContentResolver().delete(Uri.parse(uri), null, null) > 0;
					if (!delete) {
						File filesDir = new File(PrivateDroidApplication.getContext().getFilesDir(), displayName);
						if (isInFilesDir(filesDir) && filesDir.exists())
							delete = filesDir.delete();
						else {
							File plainFile = new File(PrivateDroidApplication.getContext().getFilesDir(), prefix + "_PLAIN");
							if (plainFile.exists())
								delete = plainFile.delete();
						}
					}
				}
				Log2.logAt(Level.INFO, "file " + displayName + " : " + delete);
			} while(grouped.moveToNext());
		} catch (Exception ex) {
			// the records are removed below anyway
		} finally {
			if(grouped != null && !grouped.isClosed())
				grouped.close();
		}
		// This runs even when the loop above throws, so records can outlive files that were not
		// deleted.
		TransferDatabase.getInstance().deleteByPhone(selectedName); 
	}
	
	static void deleteFilesByGroup(long groupId)
	{
		
		Cursor grouped = TransferDatabase.getInstance().queryByGroup(groupId);
		
		try {
			if(grouped != null && grouped.moveToFirst())
			do {
				String prefix = grouped.getString(grouped.getColumnIndexOrThrow("file_prefix"));
				String uri = grouped.getString(grouped.getColumnIndexOrThrow("downloaded_file_path"));
				String displayName = grouped.getString(grouped.getColumnIndexOrThrow("display_name"));
				boolean groupDelete = true;
				Cursor mime = TransferDatabase.getInstance().queryByMime(uri);
				try {
					if(mime != null)
						while(mime.moveToNext())
							if(mime.getLong(mime.getColumnIndexOrThrow("group_id")) != groupId)
								{
								groupDelete = false;
								break;
							}			
				}
				catch(Exception e) {}
				finally
				{
					if(mime != null && !mime.isClosed())
						mime.close();
				}
				boolean delete = false;
				if(groupDelete) {
					delete = PrivateDroidApplication.getContext().getContentResolver().delete(Uri.parse(uri), null, null) > 0;
					if (!delete) {
						File filesDir = new File(PrivateDroidApplication.getContext().getFilesDir(), displayName);
						if (isInFilesDir(filesDir) && filesDir.exists())
							delete = filesDir.delete();
						else {
							File plainFile = new File(PrivateDroidApplication.getContext().getFilesDir(), prefix + "_PLAIN");
							if (plainFile.exists())
								delete = plainFile.delete();
						}
					}
				}
				Log2.logAt(Level.INFO, "file " + displayName + " deleted : " + delete);
			} while(grouped.moveToNext());
		} catch (Exception ex) {
			// the records are removed below anyway
		} finally {
			if(grouped != null && !grouped.isClosed())
				grouped.close();
		}
		// This runs even when the loop above throws.
		TransferDatabase.getInstance().deleteByGroup(groupId);
	}
	
	public final static ThumbnailCache getInstance() {
		// The instance is created on the first call and reused afterwards.
		if (instance  == null)
			instance  = new ThumbnailCache();
			return instance;
	}

	

	
	/**
	 * Loads all files in the background
	 */
	public final MutableLiveData<List<MediaItem>> loadAllFiles()
	{

		// The call returns at once with the same LiveData object each time. The value arrives
		// later through postValue, and several posts before delivery on the main thread collapse
		// into the last one.
		ExecutorManager.getInstance().getPool().submit(new LoadFilesTask(self));
		return allResults;
	}

	public final MutableLiveData<List<MediaItem>> loadFilesByGroup(long mediaItemId)
	{
		ExecutorManager.getInstance().getPool().submit(new LoadFilesTask(mediaItemId, false, self));
		return groupIdResults;
	}
	
	public final MutableLiveData<List<MediaItem>> loadFilesByName(String mediaItemName)
	{
		ExecutorManager.getInstance().getPool().submit(new LoadFilesTask(mediaItemName, false, self));
		return fileNameResults;
	}

	public final MutableLiveData<List<MediaItem>> loadGroupFilesFiltered(long groupId)
	{
		ExecutorManager.getInstance().getPool().submit(new LoadFilesTask(groupId,true, self));
		return groupFilterResults;
	}

	public final MutableLiveData<List<MediaItem>> loadGroupFilesByPhone(long groupId, String mediaItemName)
	{
		ExecutorManager.getInstance().getPool().submit(new LoadGroupTask(groupId,mediaItemName, self));
		return phoneResults;
	}

	
	public final void dispatchChanged(ArrayList<MediaItem> files, int mode) {
		
		// Mode 0 throws explicitly. Values outside 1–3 are ignored.
		if (mode == 0)
			throw new NullPointerException();
		switch(mode - 1){

		case 0: groupResults.postValue(files); break;

		case 1: groupFilterResults.postValue(files);   break;
		
		case 2: allResults.postValue(files); break;
		}
	}
	
	public final void dispatchUpdated(ArrayList<MediaItem> files, int mode) 
	{
		
		if (mode == 0)
			throw new NullPointerException();
		switch(mode - 1){

		case 0: fileNameResults.postValue(files); break;

		case 1: groupIdResults.postValue(files); break;
		
		case 2: allResults.postValue(files); break;
			
		}
	}
	public final void dispatchLoaded(ArrayList<MediaItem> files, int mode) 
	{
		
		if (mode == 0)
			throw new NullPointerException();
		switch(mode - 1){

		case 0: prefixResults.postValue(files); 
				break;
		
		case 1: phoneResults.postValue(files);    
				break;
			
		// Mode 3 posts to fileNameResults, the same LiveData that dispatchUpdated uses for mode 1.
		case 2: fileNameResults.postValue(files);    
				break;
		}
	}
	
	public final void refreshByName(String selectedName) 
	{
		loadFilesByName(selectedName);
		// The unfiltered and filtered loads for the same name are queued separately, and their
		// results go to different LiveData objects.
		ExecutorManager.getInstance().getPool().submit(new LoadFilesTask(selectedName, true, self));
	}
	
	public final void cleanupAllFiles() 
	{
		ExecutorManager.getInstance().getPool().submit(new CleanupTask(self));
	}
	
	public final void deleteByName(String selectedName) 
	{
		ExecutorManager.getInstance().getPool().submit(new FileNameDeleteTask(selectedName, self));
	}
	
	public final void cleanupGroup(long groupId) 
	{
		ExecutorManager.getInstance().getPool().submit(new CleanupTask(groupId, self));
	}
	
	public final void cleanupName(String name) 
	{
		ExecutorManager.getInstance().getPool().submit(new CleanupTask(name, self));
	}

	public final void updateNamedItems(String name, List<MediaItem> itemsListToUpdate) {
		// The items are deleted first, then both views for this name are refreshed.
		ExecutorManager.getInstance().getPool().submit(new DeleteItemsTask(itemsListToUpdate, name, self));
	}
	
	public final void deleteItemsList(List<MediaItem> itemsListToDelete) {
		ExecutorManager.getInstance().getPool().submit(new DeleteItemsTask(itemsListToDelete, self));
	}
	
	public final void deleteItemsGroup(List<MediaItem> itemsListToDelete, long groupId_Id) {
		ExecutorManager.getInstance().getPool().submit(new DeleteItemsTask(itemsListToDelete, groupId_Id, self));
	}
	
}
