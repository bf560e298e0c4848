/*
 * Keeps one process-wide object in front of the encrypted call and message history database, and
 * turns call records and SecureMessage events into rows and status changes. While the database
 * handle is null, writes are buffered instead: call records become six-line ".call" files under
 * cacheDir, messages go to pendingMessages, and status changes go to pendingOperations.
 * openDatabase replays all three once a handle exists. Reads return sqlcipher Cursors, entry lists
 * or counts, and give null, an empty list or 0 while the database is closed. Changes reach
 * registered HistoryListener objects synchronously on the calling thread, and reach LiveData
 * streams whose values are set on the main handler.
 */
package app.contacthistory.ui;

import android.database.Cursor;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.util.Linkify;
import android.widget.Toast;

import androidx.lifecycle.MutableLiveData;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.garvirio.android.PrivateDroidApplication;
import com.garvirio.beta.R;

import app.alarm.AlarmScheduler;
import app.call.audio.AppSecurityController;
import app.call2.CallInfo;
import app.context.AppPreferences;
import app.contacts.ContactInfo;
import app.contacts.ContactsProvider;
import app.contactpicker.HistoryKind;
import app.core.EventLiveData;
import app.crash.SipSettingsHelper;
import app.dialog.NotificationHelper;
import app.info.AppInfo;
import app.log.Log2;
import app.messaging2.SecureMessage;
import app.model.ChatMessage;
import app.model.Message2;
import app.model.PendingMessage;
import app.model.Receipt;
import app.storage.GroupRepository;
import app.storage.HistoryLogDb;
import app.storage.PinManager;
import app.storage.UnreadEventsStore;
import app.thumbnail.ThumbnailCache;
import app.threads.AppThreads;
import pin.ErrorUpdateTask;
import pin.PinException;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.logging.Level;

import zorg.platform.android.AndroidContact;

/**
 * Manage and buffer the Call/Message history received.
 */
public final class HistoryCache
{

  /**
   * Prefix for every buffered call file; saveCallLogEntry, readCachedCallLogs and deleteCallFile
   * all append names directly to it. The files-dir path and "cache" are joined with no separator,
   * so editing this string moves where pending call files are written and looked for.
   */
  private static final String cacheDir =
      PrivateDroidApplication.getContext().getFilesDir() + "cache" + File.separator;
  /**
   * The same pattern names each call file and forms the file's first line, so deleteCallFile can
   * rebuild a file name from a parsed date. With millisecond precision, two calls saved in the
   * same millisecond map to one file, and the later write replaces the earlier one.
   */
  private static final SimpleDateFormat dateFormat =
      new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.ITALY);

  /**
   * Null means closed or locked: openDatabase is the only place that assigns it, and almost every
   * other method checks it through isDatabaseOpen before touching it.
   */
  private HistoryLogDb db;
  /**
   * Holds at most one listener per concrete class, because addListener rejects a second instance
   * of a class already present.
   */
  private final ArrayList<HistoryListener> listeners = new ArrayList<>();
  /**
   * Messages saved while the database was closed; a copy-on-write list lets openDatabase and
   * removePendingByUuid remove entries while looping over a snapshot.
   */
  private final CopyOnWriteArrayList<SecureMessage> pendingMessages = new CopyOnWriteArrayList<>();
  /**
   * Status changes recorded while the database was closed; openDatabase applies each one in
   * insertion order and then removes it.
   */
  private final ArrayList<PendingOperation> pendingOperations = new ArrayList<>();
  /**
   * Stream fed by publishEntry; getEntries resets it to null before handing it out.
   */
  private final EventLiveData<HistoryEntry> entries = new EventLiveData<>();

  private final EventLiveData<Long> rowIds = new EventLiveData<>();
  private final MutableLiveData<PendingMessage> groupMessages = new MutableLiveData<>();
  private final EventLiveData<ChatMessage> rowStatusChanges = new EventLiveData<>();
  private final EventLiveData<Receipt> deliveryEvents = new EventLiveData<>();
  private final EventLiveData<StatusUpdate> statusUpdates = new EventLiveData<>();
  private final EventLiveData<String> receiptUuids = new EventLiveData<>();
  private final EventLiveData<String> conversationEvents = new EventLiveData<>();
  /**
   * Parses the JSON recipient list that saveGroupMessage reads from a group message's display
   * text.
   */
  private final ObjectMapper jsonMapper = new ObjectMapper();

  /**
   * Created lazily by getInstance and never reset, so every caller shares one set of queues,
   * listeners and database handle.
   */
  private static HistoryCache instance;

  /**
   * Private so that instances come only from getInstance.
   */
  private HistoryCache()
  {

  }

  /**
   * Rebuilds CallEntry objects from the ".call" files that saveCallLogEntry wrote while the
   * database was closed, oldest first. A file with fewer than six lines, an unparsable date or a
   * read error is logged and skipped. A non-numeric type, duration or return code throws
   * NumberFormatException, which is not caught here. Files are left on disk; openDatabase deletes
   * each one only after its entry is inserted.
   */
  private static ArrayList readCachedCallLogs()
  {
    FileReader fileReader = null;
    BufferedReader inputStream = null;
    ArrayList<File> files;
    // listFiles returns null when the folder does not exist or cannot be read, which is handled as
    // no files.
    File[] entries = new File(cacheDir).listFiles(file -> file.getName().endsWith(".call"));
    if (entries == null) {
      files = new ArrayList<>();
    } else {
      // Names are fixed-width formatted dates, so sorting them as strings puts them in time order.
      Arrays.sort(entries, (file1, file2) -> file1.getName().compareTo(file2.getName()));
      files = new ArrayList<>(Arrays.asList(entries));
    }
    ArrayList<CallEntry> callLogEntries = new ArrayList<>();
    for (File file : files) {
      try {
        Log2.logAt(Log2.debugLevel, "Reading from cache " + file.getName());
        fileReader = new FileReader(file);
        inputStream = new BufferedReader(fileReader);
        ArrayList<String> data = new ArrayList<>();
        String line;
        while ((line = inputStream.readLine()) != null) {
          data.add(line);
        }
        inputStream.close();
        fileReader.close();
        // Line order matches the write in saveCallLogEntry: date, phone number, contact name, call
        // type, duration, return code. Lines past the sixth are ignored.
        callLogEntries.add(new CallEntry(dateFormat.parse(data.get(0)), data.get(1), data.get(2),
            Integer.parseInt(data.get(3)), Long.parseLong(data.get(4)), Integer.parseInt(data.get(5))));
      } catch (IndexOutOfBoundsException e) {
        Log2.logError("Unable to get info from file", e);
      } catch (IOException e) {
        Log2.logError("Unable to read call log entries", e);
      } catch (ParseException e) {
        Log2.logError("Unable to parse the date from file", e);
      } finally {
        if (inputStream != null) {
          try {
            inputStream.close();
          } catch (IOException ex) {
          }
        }
        if (fileReader != null) {
          try {
            fileReader.close();
          } catch (IOException ex) {
          }
        }
      }
    }
    return callLogEntries;
  }

  /**
   * Recomputes a group message's overall status from the statuses of all its child rows and stores
   * it on the parent row. The first query maps the child uuid to a row id. If it finds nothing,
   * rowId stays -1 and is still passed to the second query, which lists the statuses of the
   * children under that id. Errors in either query are swallowed and leave the lists empty, so
   * nothing is written.
   */
  private void refreshMessageStatus(String uuid)
  {
    Cursor groupCursor = null;
    long rowId = -1;
    try {
      HistoryCache cache = this.getInstance();
      groupCursor = cache.isDatabaseOpen() ?
          cache.db.getChildMessageByUuid(uuid) : null;
      if (groupCursor != null && groupCursor.getCount() > 0) {
        groupCursor.moveToFirst();
        rowId = groupCursor.getLong(groupCursor.getColumnIndexOrThrow("_id"));
      }
    } catch (Exception e) {
    } finally {
      if (groupCursor != null && !groupCursor.isClosed()) {
        groupCursor.close();
      }
    }

    Cursor cursor = null;
    ArrayList<Integer> messages = new ArrayList<Integer>();

    try {
      HistoryCache cache = this.getInstance();
      cursor = cache.queryStatusByRowId(rowId);

      // The second ArrayList replaces an equally empty one, so the result is the same whether or
      // not any rows come back.
      if (cursor != null && cursor.moveToFirst()) {
        messages = new ArrayList<Integer>();
        do {
          messages.add(cursor.getInt(cursor.getColumnIndexOrThrow("message_status")));
        } while (cursor.moveToNext());
      }
    } catch (Exception e) {
    } finally {
      if (cursor != null && !cursor.isClosed()) {
        cursor.close();
      }
    }

    // Statuses outside 3 to 7 count only toward size. So children with status 1 and status 1 give
    // no counts at all, newGroupStatus stays -1, and nothing is written.
    if (messages.size() > 0) {
      int status3Count = 0;
      int status4To7Count = 0;
      int status5To7Count = 0;
      int status5Or7Count = 0;
      int status5Count = 0;
      for (int status : messages) {
        switch (status) {
          case 3:
            status3Count++;
            break;

          case 4:
            status4To7Count++;
            break;

          case 5:
            status4To7Count++;
            status5To7Count++;
            status5Or7Count++;
            status5Count++;
            break;

          case 6:
            status4To7Count++;
            status5To7Count++;
            break;

          case 7:
            status4To7Count++;
            status5To7Count++;
            status5Or7Count++;
            break;

        }
      }
      int size = messages.size();
      // each later check overrides the status chosen by the earlier ones
      int newGroupStatus = status4To7Count == size ? 4 : -1;
      // Worked cases: children 5, 7 and 6 give 4, then 6, and no later check matches, so the
      // result is 6. Children 5 and 5 give 4, 6, 7 and finally 5. Children 3 and 5 skip 4 but
      // reach 6. A result of 4 survives only when every child is 4.
      if (status5To7Count >= 1) {
        newGroupStatus = 6;
      }
      if (status5Or7Count == size) {
        newGroupStatus = 7;
      }
      if (status5Count == size) {
        newGroupStatus = 5;
      }
      if (status3Count == size) {
        newGroupStatus = 3;
      }
      // The parent row is updated on the calling thread. Only the LiveData notification is posted
      // to the main handler, because LiveData.setValue must run on the main thread.
      if (newGroupStatus != -1) {
        db.updateGroupStatus(newGroupStatus, rowId);

        final long finalRowId = rowId;
        final int finalGroupMessageStatus = newGroupStatus;
        AppThreads.getInstance().getMainHandler().post(() -> rowStatusChanges.setValue(new ChatMessage(finalRowId, finalGroupMessageStatus)));

        // 6 is the child status that markMessageSent writes. When the overall status becomes 6 and
        // message expiry is enabled, an expiry alarm is registered using the parent row's message
        // uuid and group id.
        if (newGroupStatus == 6) {
          if (AppPreferences.getInstance().getSettingsManager().getConfigStore().isMessageExpiryEnabled()) {
            HistoryCache cache = this.getInstance();
            Cursor groupRecord = cache.isDatabaseOpen() ?
                cache.db.getGroupMessageById(rowId) : null;
            try {
              if (groupRecord != null && groupRecord.moveToFirst()) {
                AlarmScheduler.registerMessageAlarm(
                    PrivateDroidApplication.getContext(),
                    groupRecord.getString(groupRecord.getColumnIndexOrThrow("message_uuid")),
                    groupRecord.getLong(groupRecord.getColumnIndexOrThrow("group_id"))
                );
              }
            } catch (Exception e) {
            } finally {
              if (groupRecord != null && !groupRecord.isClosed()) {
                groupRecord.close();
              }
            }
          }
        }
      }
    }
  }

  /**
   * Returns the _id of the first group-message row with this uuid. It returns -1 when the database
   * is closed, no row matches, or the query throws; the cursor is closed on both paths.
   */
  public static long findRowId(String uuid)
  {
    long rowId = -1;
    Cursor cursor = null;
    try {
      HistoryCache cache = getInstance();
      cursor = cache.queryRowsByUuid(uuid);
      if (cursor != null) {
        rowId = cursor.moveToFirst() ? cursor.getLong(cursor.getColumnIndexOrThrow("_id")) : -1;
        cursor.close();
      }
    } catch (Exception e) {
      if (cursor != null && !cursor.isClosed()) {
        cursor.close();
      }
      return -1;
    }

    return rowId;
  }

  /**
   * Counts up to a cap of 10 and then stops. A stored 9 becomes 10, and a stored 10 stays 10; a
   * missing value reads as 0.
   */
  public static void countInAppReviewEvent()
  {
    if (AppPreferences.getInstance().getInt(0, "ApplicationSettings.updateInAppReviewEventCount") < 10) {
      AppPreferences.getInstance().put(AppPreferences.getInstance().getInt(0, "ApplicationSettings.updateInAppReviewEventCount") + 1, "ApplicationSettings.updateInAppReviewEventCount");
    }
  }

  /**
   * Builds HistoryEntry objects for one conversation, in the order the database cursor returns
   * them. The display name and number start as the key and are replaced by the contact's values
   * when ContactsProvider knows the key. Any exception is swallowed, including the one thrown for
   * an unknown entry type. The list is then returned with the rows read before the failure, and an
   * empty list comes back when the database is closed.
   */
  public static ArrayList loadHistory(String key, HistoryKind type)
  {
    ArrayList<HistoryEntry> entries = new ArrayList<>();
    try {
      HistoryCache cache = getInstance();
      Cursor entriesCursor = cache.isDatabaseOpen() ?
          cache.db.getConversation(key, type) : null;
      if (entriesCursor != null) {
        try (Cursor cursor = entriesCursor) {
          if (cursor.moveToFirst()) {
            String name = key;
            String uuid = key;
            ContactInfo contactInfo = ContactsProvider.findContact(key);
            if (contactInfo != null) {
              name = contactInfo.getDisplayName();
              uuid = contactInfo.getPhoneNumber();
            }
            do {
              String rawType = cursor.getString(cursor.getColumnIndexOrThrow("entry_type"));
              int entryType = HistoryEntry.entryTypeOf(rawType);
              long timestamp = cursor.getLong(cursor.getColumnIndexOrThrow("timestamp"));
              Date entryDate = new Date(timestamp);
              boolean unread = cursor.getLong(cursor.getColumnIndexOrThrow("unread_event")) == 1;
              HistoryEntry entry;
              // entryTypeOf is shifted down by one, so type 1 builds a CallEntry, type 2 builds a
              // MessageEntry, and anything else throws.
              switch (entryType - 1) {
                case 0:
                  int call_type = (int) cursor.getLong(cursor.getColumnIndexOrThrow("call_type"));
                  long duration = cursor.getLong(cursor.getColumnIndexOrThrow("call_duration"));
                  int return_code = (int) cursor.getLong(cursor.getColumnIndexOrThrow("call_return_code"));
                  entry = new CallEntry(entryDate, uuid, name, call_type, duration, return_code);
                  break;
                case 1:
                  String messageUuid = cursor.getString(cursor.getColumnIndexOrThrow("message_uuid"));
                  int version = (int) cursor.getLong(cursor.getColumnIndexOrThrow("message_version"));
                  int status = (int) cursor.getLong(cursor.getColumnIndexOrThrow("message_status"));
                  String contentType = cursor.getString(cursor.getColumnIndexOrThrow("message_mime_type"));
                  String body = cursor.getString(cursor.getColumnIndexOrThrow("message_body"));
                  Date messageDate = new Date(cursor.getLong(cursor.getColumnIndexOrThrow("message_sendTimestamp")));
                  // Nullable timestamp columns become null Dates rather than epoch zero, and a
                  // missing error code becomes -1.
                  Date queuedDate = !cursor.isNull(cursor.getColumnIndexOrThrow("message_queuedTimestamp")) ? new Date(cursor.getLong(cursor.getColumnIndexOrThrow("message_queuedTimestamp"))) : null;
                  Date receivedDate = !cursor.isNull(cursor.getColumnIndexOrThrow("message_receivedTimestamp")) ? new Date(cursor.getLong(cursor.getColumnIndexOrThrow("message_receivedTimestamp"))) : null;
                  Date readDate = !cursor.isNull(cursor.getColumnIndexOrThrow("message_readTimestamp")) ? new Date(cursor.getLong(cursor.getColumnIndexOrThrow("message_readTimestamp"))) : null;
                  int errorCode = !cursor.isNull(cursor.getColumnIndexOrThrow("message_errorCode")) ? cursor.getInt(cursor.getColumnIndexOrThrow("message_errorCode")) : -1;
                  String attachmentUuid = null;
                  if (!cursor.isNull(cursor.getColumnIndexOrThrow("message_att_uuid"))) {
                    attachmentUuid = cursor.getString(cursor.getColumnIndexOrThrow("message_att_uuid"));
                  }
                  // Progress is read only when an attachment uuid exists; otherwise it stays 0.
                  int attachmentProgress = 0;
                  if (attachmentUuid != null && !cursor.isNull(cursor.getColumnIndexOrThrow("message_att_prog"))) {
                    attachmentProgress = cursor.getInt(cursor.getColumnIndexOrThrow("message_att_prog"));
                  }
                  String replyToMessage = cursor.getString(cursor.getColumnIndexOrThrow("reply_to_message"));
                  String replyToName = cursor.getString(cursor.getColumnIndexOrThrow("reply_to"));
                  MessageEntry messageEntry = new MessageEntry(entryDate, name, uuid, messageDate, messageUuid,
                      version, status, contentType, body, queuedDate, receivedDate, readDate, errorCode, unread,
                      attachmentUuid, attachmentProgress, replyToMessage, replyToName);
                  entry = messageEntry;
                  // Adds the attachment expiry period in milliseconds to the row timestamp. For
                  // example, 48 hours adds 48 × 3,600,000 = 172,800,000 ms. The long cast keeps
                  // the multiplication from overflowing int.
                  messageEntry.setAdjustedTimestamp(timestamp + ((long)SipSettingsHelper.getAttachmentExpirationHours()) * 60L * 60L * 1000L);
                  int hyperflag = cursor.getInt(cursor.getColumnIndexOrThrow("message_hyperlink"));
                  messageEntry.setHyperlink(hyperflag == 1);
                  int favorite = cursor.getInt(cursor.getColumnIndexOrThrow("message_is_favorite"));
                  entry.setFavorite(favorite == 1);
                  break;
                default:
                  throw new IllegalArgumentException("Invalid historyLogEntry type: " + HistoryEntry.entryTypeName(entryType));
              }
              // The database _id is set on every entry so that deleteEntry and the listeners can
              // refer back to the row.
              entry.setId(cursor.getLong(cursor.getColumnIndexOrThrow("_id")));
              entries.add(entry);
            } while (cursor.moveToNext());
          }
        }
      }
    } catch (Exception e) {
    }
    return entries;
  }

  /**
   * Creates the single instance on first call. The database is not opened here, so callers must
   * still call openDatabase.
   */
  public static HistoryCache getInstance()
  {
    if (instance == null) {
      instance = new HistoryCache();
    }
    return instance;
  }

  /**
   * Sets LiveData values directly, so callers must run on the main thread; setMarked posts it
   * through the main handler.
   */
  public static void publishConversationEvent(HistoryCache cache, String uuid)
  {
    cache.conversationEvents.setValue(uuid);
  }

  public static void publishEntry(HistoryCache cache, HistoryEntry entry)
  {
    cache.entries.setValue(entry);
  }

  /**
   * Posted from notifyStatusChanged through the main handler, for the same main-thread
   * requirement.
   */
  public static void publishRowId(HistoryCache cache, long rowId)
  {
    cache.rowIds.setValue(rowId);
  }

  /**
   * One buffered status change. remote receives the isGroup flag from queueOperation and chooses
   * the child-message table over the history table when openDatabase replays it.
   */
  public static final class PendingOperation
  {
    String uuid;
    int status;
    boolean remote;

    PendingOperation(String uuid, int status, boolean remote)
    {
      this.uuid = uuid;
      this.status = status;
      this.remote = remote;
    }
  }

  /**
   * Value carried by the statusUpdates stream, built in notifyStatusUpdate from the same status
   * and uuid given to the listeners.
   */
  public static final class StatusUpdate
  {
    String uuid;
    int status;

    StatusUpdate(String uuid, int status)
    {
      this.uuid = uuid;
      this.status = status;
    }

    public final String getUuid()
    {
      return uuid;
    }

    public final int getStatus()
    {
      return status;
    }
  }

  /**
   * Duplicates are detected by class, not identity. A second instance of an already registered
   * class is dropped silently until removeListener removes the first.
   */
  public final void addListener(HistoryListener listener)
  {
    for (HistoryListener historyListener : this.listeners) {
      if (historyListener.getClass().equals(listener.getClass())) {
        return;
      }
    }
    this.listeners.add(listener);
  }

  /**
   * Only checks that a handle exists, and logs a warning each time it does not. Callers treat
   * false as "skip the write or queue it".
   */
  public final boolean isDatabaseOpen()
  {
    if (this.db == null) {
      Log2.logAt(Log2.warningLevel, "MS_GR  HistoryDB - Database is locked");
      return false;
    }
    return true;
  }

  /**
   * Returns null when the database is closed and a list otherwise, so callers must tell the two
   * apart. One-to-one rows come first as MessageEntry objects and group rows follow as Message2
   * objects; the two parts are not merged or re-sorted here.
   */
  public final ArrayList<HistoryEntry> loadLatestMessages()
  {
    if (isDatabaseOpen()) {
      ArrayList<HistoryEntry> latest = new ArrayList<>();
      Cursor cursor = this.db.getLatestMessages();
      if (cursor != null) {
        while (cursor.moveToNext()) {
          Date date = new Date(cursor.getLong(cursor.getColumnIndexOrThrow("timestamp")));
          String number = cursor.getString(cursor.getColumnIndexOrThrow("phone_number"));
          int version = (int) cursor.getLong(cursor.getColumnIndexOrThrow("message_version"));
          int status = (int) cursor.getLong(cursor.getColumnIndexOrThrow("message_status"));
          String mimeType = cursor.getString(cursor.getColumnIndexOrThrow("message_mime_type"));
          String messageUuid = cursor.getString(cursor.getColumnIndexOrThrow("message_uuid"));
          String body = cursor.getString(cursor.getColumnIndexOrThrow("message_body"));
          Date sendDate = new Date(cursor.getLong(cursor.getColumnIndexOrThrow("message_sendTimestamp")));
          boolean unread = cursor.getLong(cursor.getColumnIndexOrThrow("unread_event")) == 1;
          String attachmentUuid = cursor.getString(cursor.getColumnIndexOrThrow("message_att_uuid"));
          String contactName = cursor.getString(cursor.getColumnIndexOrThrow("contact_name"));
          int errorCode = !cursor.isNull(cursor.getColumnIndexOrThrow("message_errorCode")) ? cursor.getInt(cursor.getColumnIndexOrThrow("message_errorCode")) : -1;
          // Latest-message rows carry no queued, received, read or reply data, so those fields are
          // null and attachment progress is fixed at 100.
          MessageEntry messageEntry = new MessageEntry(date, contactName, number, sendDate, messageUuid, version,
              status, mimeType, body, null, null, null, errorCode, unread, attachmentUuid, 100, null, null);
          messageEntry.setAdjustedTimestamp(date.getTime() + ((long)SipSettingsHelper.getAttachmentExpirationHours()) * 60L * 60L * 1000L);
          latest.add(messageEntry);
        }
        if (!cursor.isClosed()) {
          cursor.close();
        }
      }
      Cursor groupCursor = this.db.getLatestGroupMessages();
      if (groupCursor != null) {
        while (groupCursor.moveToNext()) {
          Date date = new Date(groupCursor.getLong(groupCursor.getColumnIndexOrThrow("timestamp")));
          String number = groupCursor.getString(groupCursor.getColumnIndexOrThrow("phone_number"));
          int version = (int) groupCursor.getLong(groupCursor.getColumnIndexOrThrow("message_version"));
          int status = (int) groupCursor.getLong(groupCursor.getColumnIndexOrThrow("message_status"));
          String mimeType = groupCursor.getString(groupCursor.getColumnIndexOrThrow("message_mime_type"));
          String messageUuid = groupCursor.getString(groupCursor.getColumnIndexOrThrow("message_uuid"));
          String body = groupCursor.getString(groupCursor.getColumnIndexOrThrow("message_body"));
          Date sendDate = new Date(groupCursor.getLong(groupCursor.getColumnIndexOrThrow("message_sendTimestamp")));
          boolean unread = groupCursor.getLong(groupCursor.getColumnIndexOrThrow("unread_event")) == 1;
          String attachmentUuid = groupCursor.getString(groupCursor.getColumnIndexOrThrow("message_att_uuid"));
          String groupName = groupCursor.getString(groupCursor.getColumnIndexOrThrow("group_name"));
          long groupId = groupCursor.getLong(groupCursor.getColumnIndexOrThrow("group_id"));
          // A stored read timestamp of 0 means unread and becomes a null Date.
          Date readDate = groupCursor.getLong(groupCursor.getColumnIndexOrThrow("read_timestamp")) != 0
              ? new Date(groupCursor.getLong(groupCursor.getColumnIndexOrThrow("read_timestamp"))) : null;
          Message2 groupMessage = new Message2(date, groupId, groupName, messageUuid, number, status, sendDate,
              unread, version, body, mimeType, attachmentUuid, null, null);
          groupMessage.setReadAt(readDate);
          // Only group messages with an attachment get the retry count of 100 and the expiry time,
          // which is the row timestamp plus the configured hours.
          if (attachmentUuid != null) {
            groupMessage.setRetryCount(100);
            groupMessage.setSentAt(date.getTime() + ((long)SipSettingsHelper.getAttachmentExpirationHours()) * 60L * 60L * 1000L);
          }
          latest.add(groupMessage);
        }
        if (!groupCursor.isClosed()) {
          groupCursor.close();
        }
      }
      return latest;
    }
    return null;
  }

  /**
   * Returns whatever db.markGroupRead reports for the row, or false while the database is closed.
   */
  public final boolean hasEntry(long rowId)
  {
    return isDatabaseOpen() && this.db.markGroupRead(rowId);
  }

  /**
   * Type 2 selects one-to-one pending messages, and every other value selects pending group
   * messages; for example, 1 returns the group cursor.
   */
  public final net.sqlcipher.Cursor getCursorByType(int type)
  {
    if (isDatabaseOpen()) {
      return type == 2 ?
          this.db.getPendingMessages() : this.db.getPendingGroupMessages();
    }
    return null;
  }

  public final net.sqlcipher.Cursor queryByUuid(String messageUuid)
  {
    if (isDatabaseOpen()) {
      return this.db.getGroupAttachments(messageUuid);
    }
    return null;
  }

  /**
   * Clears the stored body of one message and does nothing while the database is closed. Group
   * messages are announced through conversationEvents on the main thread; one-to-one messages go
   * synchronously to each listener's onTextChanged with true.
   */
  public final void setMarked(String markedUuid, boolean isGroup)
  {
    if (isDatabaseOpen()) {
      this.db.clearMessageBody(markedUuid, isGroup);
      if (isGroup) {
        AppThreads.getInstance().getMainHandler().post(() -> publishConversationEvent(this, markedUuid));
      } else {
        for (HistoryListener listener : this.listeners) {
          if (listener != null) {
            listener.onTextChanged(markedUuid, true);
          }
        }
      }
    }
  }

  public final net.sqlcipher.Cursor queryByKey(String key)
  {
    if (isDatabaseOpen()) {
      return this.db.getEntriesByKey(key);
    }
    return null;
  }

  public final net.sqlcipher.Cursor queryByRowId(long rowId)
  {
    if (isDatabaseOpen()) {
      return this.db.getGroupHistory(rowId);
    }
    return null;
  }

  /**
   * Writes status 3 together with transient_status. While the database is closed, only the uuid
   * and status 3 are queued, so the replay writes -1 in place of transient_status and skips the
   * unread marking.
   */
  public final void markMessageFailed(SecureMessage message, int transient_status)
  {
    String messageUuid = message.getUuid();
    if (isDatabaseOpen()) {
      this.db.updateHistoryStatus(3, transient_status, messageUuid);
      this.notifyStatusCode(3, messageUuid);
      // Tech messages are not marked as unread events.
      if (!message.isTech()) {
        this.db.markEventUnread(message);
      }
    } else {
      this.queueOperation(messageUuid, 3, false);
    }
  }

  /**
   * Reads one child group row by uuid and publishes it to groupMessages as a PendingMessage. It
   * does nothing if the row is missing or the database is closed, and any exception is swallowed.
   * The cursor is closed in the finally block before the posted task runs, so every value is
   * copied out first.
   */
  private void publishMessageUpdate(String uuid)
  {
    try {
      HistoryCache cache = this.getInstance();
      Cursor cursor = cache.isDatabaseOpen() ?
          cache.db.getChildMessageByUuid(uuid) : null;
      try {
        if (cursor != null && cursor.getCount() > 0) {
          cursor.moveToFirst();
          long id = cursor.getLong(cursor.getColumnIndexOrThrow("_id"));
          String message_uuid = cursor.getString(cursor.getColumnIndexOrThrow("message_uuid"));
          String phone_number = cursor.getString(cursor.getColumnIndexOrThrow("phone_number"));
          int message_status = cursor.getInt(cursor.getColumnIndexOrThrow("message_status"));
          int message_version = cursor.getInt(cursor.getColumnIndexOrThrow("message_version"));
          String message_mime_type = cursor.getString(cursor.getColumnIndexOrThrow("message_mime_type"));
          int error_code = cursor.getInt(cursor.getColumnIndexOrThrow("message_errorCode"));
          long queued_timestamp = cursor.getLong(cursor.getColumnIndexOrThrow("message_queuedTimestamp"));
          long received_timestamp = cursor.getLong(cursor.getColumnIndexOrThrow("message_receivedTimestamp"));
          long read_timestamp = cursor.getLong(cursor.getColumnIndexOrThrow("message_readTimestamp"));
          String att_uuid = null;
          int att_status = -1;
          long att_expiration = 0;
          // Attachment status and expiration are read only when the row has an attachment uuid;
          // otherwise they stay -1 and 0.
          if (!cursor.isNull(cursor.getColumnIndexOrThrow("message_att_uuid"))) {
            att_uuid = cursor.getString(cursor.getColumnIndexOrThrow("message_att_uuid"));
          }
          if (att_uuid != null) {
            if (!cursor.isNull(cursor.getColumnIndexOrThrow("message_att_prog"))) {
              cursor.getInt(cursor.getColumnIndexOrThrow("message_att_prog"));
            }
            if (!cursor.isNull(cursor.getColumnIndexOrThrow("message_att_status"))) {
              att_status = cursor.getInt(cursor.getColumnIndexOrThrow("message_att_status"));
            }
            if (!cursor.isNull(cursor.getColumnIndexOrThrow("message_att_expiration"))) {
              att_expiration = cursor.getLong(cursor.getColumnIndexOrThrow("message_att_expiration"));
            }
          }
          final PendingMessage pendingMessage = new PendingMessage(id, message_uuid, phone_number, message_status,
              new Date(queued_timestamp), new Date(received_timestamp), new Date(read_timestamp),
              message_mime_type, att_uuid, att_expiration, att_status);
          AppThreads.getInstance().getMainHandler().post(() -> groupMessages.setValue(pendingMessage));
        }
      } finally {
        if (cursor != null) {
          cursor.close();
        }
      }
    } catch (Exception e) {
    }
  }

  /**
   * Records status 6 for a message, or queues it with the group flag when the database is closed.
   * For a group message, the child status is written before refreshMessageStatus so that the
   * recomputed parent status already includes it.
   */
  public final void markMessageSent(SecureMessage message)
  {
    if (isDatabaseOpen()) {
      if (message.isGroupMessage()) {
        // A group tech message marks its group row through markGroupMessageFailed instead of
        // changing child status.
        if (message.isTech()) {
          this.db.markGroupMessageFailed(message.getUuid());
        } else {
          this.db.updateChildMessageStatusByUuid(6, message.getUuid());
          refreshMessageStatus(message.getUuid());
          publishMessageUpdate(message.getUuid());
        }
      } else {
        // Writes to the history table hold the db object's lock, as in markMessageDelivered,
        // markMessageRead, updateStatusAndSync and the openDatabase replay.
        synchronized (this.db) {
          this.db.updateHistoryStatus(6, -1, message.getUuid());
        }
        notifyStatusCode(6, message.getUuid());
        if (!message.isTech()) {
          // One-to-one alarms pass -1 where group rows pass their group_id.
          AlarmScheduler.registerMessageAlarm(PrivateDroidApplication.getContext(), message.getUuid(), -1);
        }
      }
    } else {
      queueOperation(message.getUuid(), 6, message.isGroupMessage());
    }
  }

  /**
   * Resets the value to null before handing out the stream, so a caller starts from null rather
   * than the last published row id and must ignore null values.
   */
  public final EventLiveData<Long> getRowIds()
  {
    this.rowIds.setValue(null);
    return rowIds;
  }

  /**
   * Records status 5 for the message whose uuid is carried in this message's body, lower-cased
   * with the default locale so it matches stored uuids. For groups, the child row is published
   * before the parent status is recomputed.
   */
  public final void markMessageDelivered(SecureMessage message)
  {
    String messageUuid = message.getBody().toLowerCase(Locale.getDefault());
    if (isDatabaseOpen()) {
      if (message.isGroupMessage()) {
        this.db.updateChildMessageStatusByUuid(5, messageUuid);
        publishMessageUpdate(messageUuid);
        refreshMessageStatus(messageUuid);
      } else {
        synchronized (this.db) {
          this.db.updateHistoryStatus(5, -1, messageUuid);
        }
        notifyStatusCode(5, messageUuid);
      }
    } else {
      queueOperation(messageUuid, 5, message.isGroupMessage());
    }
  }

  /**
   * The mapping depends on HistoryKind declaration order: ordinal 1 gives favourite one-to-one
   * messages, ordinal 2 gives favourite group messages, and any other ordinal gives null.
   * Reordering the enum changes which cursor is returned.
   */
  public final net.sqlcipher.Cursor getCursorForType(HistoryKind type)
  {
    if (isDatabaseOpen()) {
      switch (type.ordinal()) {
        case 1: {
          return this.db.getFavoriteMessages();
        }
        case 2: {
          return this.db.getFavoriteGroupMessages();
        }
      }
    }
    return null;
  }

  /**
   * Same flow as markMessageDelivered, but with status 7.
   */
  public final void markMessageRead(SecureMessage message)
  {
    String messageUuid = message.getBody().toLowerCase(Locale.getDefault());
    if (isDatabaseOpen()) {
      if (message.isGroupMessage()) {
        this.db.updateChildMessageStatusByUuid(7, messageUuid);
        publishMessageUpdate(messageUuid);
        refreshMessageStatus(messageUuid);
      } else {
        synchronized (this.db) {
          this.db.updateHistoryStatus(7, -1, messageUuid);
        }
        notifyStatusCode(7, messageUuid);
      }
    } else {
      queueOperation(messageUuid, 7, message.isGroupMessage());
    }
  }

  public final EventLiveData<StatusUpdate> getStatusUpdates()
  {
    this.statusUpdates.setValue(null);
    return statusUpdates;
  }

  public final EventLiveData<String> getReceiptUuids()
  {
    this.receiptUuids.setValue(null);
    return receiptUuids;
  }

  /**
   * Links the contact resolved from the number to every row of the conversation, one update per
   * row id. Nothing happens while the database is closed.
   */
  public final void linkContactToEntries(String number, HistoryKind type)
  {
    if (isDatabaseOpen()) {
      AndroidContact contact = AndroidContact.fromNumber(number);
      HistoryCache cache = this.getInstance();
      Cursor cursor = cache.isDatabaseOpen() ?
          cache.db.getConversation(number, type) : null;
      int id;
      if (cursor != null) {
        while (cursor.moveToNext()) {
          id = cursor.getInt(cursor.getColumnIndexOrThrow("_id"));
          db.updateContact(id, contact);
        }
        if (!cursor.isClosed()) {
          cursor.close();
        }
      }
    }
  }

  public final EventLiveData<String> getConversationEvents()
  {
    this.conversationEvents.setValue(null);
    return conversationEvents;
  }

  /**
   * Saves one group message. Returns true only when the insert returns a row id other than -1.
   * While the database is closed, it queues the message and returns false. For incoming, non-tech
   * messages it also reads the recipient list from the display text and inserts one child row per
   * other recipient under the new parent id. Listeners are told when the insert worked for a
   * non-tech message, or for either group-deletion mime type.
   */
  private boolean saveGroupMessage(SecureMessage secureMsg)
  {
    long insertRow = -1;
    String logContent;
    boolean tech = secureMsg.isTech();
    StringBuilder msg = new StringBuilder("\n\n ### SAVING GROUP MESSAGE TO DB ... :");
    msg.append("\n UUID : ").append(secureMsg.getUuid());
    msg.append("\n MIMET : ").append(secureMsg.getMimeType());
    msg.append("\n TIMESTAMP : ").append(secureMsg.getSentDate());
    msg.append("\n SEND_TSTAMP : ").append(secureMsg.getReceivedDate());
    if (this.isDatabaseOpen()) {
      Message2 message = new Message2(secureMsg);
      // Messages with decrypt status 4, or with the delete-single-message notification mime type,
      // have their pending flag cleared before insert.
      if (secureMsg.getDecryptStatus() == 4 || secureMsg.getMimeType().equalsIgnoreCase("application/vdn.privatewave.delete_single_message_notification")) {
        message.clearPending();
      }
      if (secureMsg.getAttachmentUuid() != null) {
        message.setSentAt(secureMsg.getSentDate().getTime() + ((long)SipSettingsHelper.getAttachmentExpirationHours()) * 60L * 60L * 1000L);
      } else {
        String content = secureMsg.getBody();
        // Linkify.addLinks returns true when it finds at least one web URL, so the hidden flag is
        // set only for non-empty text bodies that contain a link.
        boolean isHyperlink = !TextUtils.isEmpty(content) && Linkify.addLinks(new SpannableString(content), Linkify.WEB_URLS);
        message.setHidden(isHyperlink);
      }
      insertRow = this.db.insertGroupMessage(message);

      // The parent id must be set before the child loop, because insertChildMessage uses
      // message.getId() as the parent.
      message.setId(insertRow);
      msg.append("\n SAVED to DB").append(" ID_ROW : ").append(insertRow).append("\n");
      logContent = msg.toString();
      Log2.logAt(Level.INFO, "MS_GR " + logContent);

      if (!secureMsg.isOutgoing() && !tech) {
        msg = new StringBuilder("\n\n ### CREATING MESSAGE FOR ANY CONTACT");
        String recipient;
        msg.append("\n GLOBAL UUID:").append(message.getReceiverId());
        String sender = AppPreferences.getInstance().getSettingsManager().getConfig().getSipAccount().getUserName();

        try {
          // If the display text is not a JSON string list, the stack trace is printed and no child
          // rows are created; the parent row stays saved.
          List<String> recipients = jsonMapper.readValue(message.getDisplayText(), new TypeReference<List<String>>() { });
          if (recipients != null) {
            // The user's own virtual number is removed so that no child row is created for the
            // local account.
            recipients.remove(AppPreferences.getInstance().getSettingsManager().getConfig().getSipAccount().getVirtualPhoneNumber());
            Iterator iterator = recipients.iterator();

            // The log is written once, after the last recipient. When the list is empty after
            // removal, it is written straight away with only the header.
            while (true) {
              if (!iterator.hasNext()) {
                Log2.logAt(Level.INFO, "MS_GR " + msg);
                break;
              }

              recipient = (String) iterator.next();
              SecureMessage secureMessage = new SecureMessage(2);
              secureMessage.setRecipient(recipient);
              secureMessage.setSender(sender);
              secureMessage.setMimeType(message.getContentType());
              secureMessage.setGroupUuid(message.getTimestamp());
              secureMessage.setOutgoing(false);
              secureMessage.setGroupName(message.getThreadId());
              secureMessage.setAttachmentUuid(message.getContentId());

              PendingMessage pending = new PendingMessage(secureMessage);

              // A return above 0 counts as a stored child; failures are skipped and not logged.
              boolean done = this.db.insertChildMessage(pending, message.getId()) > 0;
              if (done) {
                msg.append("\n\n UUID : ").append(secureMessage.getUuid());
                msg.append("\n SEND_TSTAMP : ").append(secureMessage.getReceivedDate());
                msg.append("\n TSTAMP : ").append(secureMessage.getSentDate());
                msg.append("\n GET_RECIP_KEY_ID : ").append(secureMessage.getRemoteKey());
              }
            }
          }
        } catch (JsonProcessingException e) {
          e.printStackTrace();
        }
      }
      // && binds tighter than ||, so the two group-deletion mime types trigger a notification even
      // for tech messages or a failed insert.
      if (insertRow != -1 && !tech || secureMsg.getMimeType().equals("application/vnd.privatewave.message_group_user_deleted_from_server") || secureMsg.getMimeType().equals("application/vnd.privatewave.message_group_server_deleted")) {
        this.notifyEntryAdded(message);
      }
    } else {
      this.pendingMessages.add(secureMsg);
      msg.append("\n SAVED to queue");
      logContent = msg.toString();
      Log2.logAt(Level.INFO, "MS_GR " + logContent);
    }
    return insertRow != -1;
  }

  /**
   * The int passed as body is stored as the history version for the message uuid. The update is
   * skipped, not queued, while the database is closed.
   */
  public final void updateMessageStatus(SecureMessage message, int body)
  {
    if (this.isDatabaseOpen()) {
      this.db.updateHistoryVersion(body, message.getUuid());
      this.notifyListeners();
    }
  }

  /**
   * The notification runs even when the database is closed and nothing was written.
   */
  public final void updateMessageFlag(String uuid, int status, boolean isGroup)
  {
    if (isDatabaseOpen()) {
      if (isGroup) {
        this.db.updateGroupAttProgressByUuid(status, uuid);
      } else {
        this.db.updateHistoryAttProgressByUuid(status, uuid);
      }
    }
    this.notifyStatusUpdate(status, uuid);
  }

  public final net.sqlcipher.Cursor queryRowsByUuid(String uuid)
  {
    if (this.isDatabaseOpen()) {
      return this.db.getGroupMessageByUuid(uuid);
    }
    return null;
  }

  /**
   * Rows are matched by timestamp, not uuid; the uuid is used only for the notification, which
   * runs even when the database is closed.
   */
  public final void updateMessageTimestamp(String uuid, int status, boolean isGroup, long timestamp)
  {
    if (isDatabaseOpen()) {
      if (isGroup) {
        this.db.updateGroupAttProgress(status, timestamp);
      } else {
        this.db.updateHistoryAttProgress(status, timestamp);
      }
    }
    this.notifyStatusUpdate(status, uuid);
  }

  public final net.sqlcipher.Cursor queryByGroupId(long groupId)
  {
    if (this.isDatabaseOpen()) {
      return this.db.getPendingChildMessages(groupId);
    }
    return null;
  }

  public final net.sqlcipher.Cursor queryStatusByRowId(long rowId)
  {
    if (this.isDatabaseOpen()) {
      return this.db.getChildMessage(rowId);
    }
    return null;
  }

  /**
   * MutableLiveData.setValue must run on the main thread, so this getter must be called there.
   * Observers receive null first and should ignore it.
   */
  public final MutableLiveData<PendingMessage> getGroupMessages()
  {
    this.groupMessages.setValue(null);
    return this.groupMessages;
  }

  /**
   * Ordinal 0 gives call summaries, 1 gives one-to-one message summaries, and 2 gives group
   * summaries; other ordinals or a closed database give null.
   */
  public final net.sqlcipher.Cursor getCursorForFilter(HistoryKind type)
  {
    if (this.isDatabaseOpen()) {
      switch (type.ordinal()) {
        case 0: {
          return this.db.getCallSummaries();
        }
        case 1: {
          return this.db.getHistorySummaries();
        }
        case 2: {
          return this.db.getGroupSummaries();
        }
      }
    }
    return null;
  }

  public final EventLiveData<HistoryEntry> getEntries()
  {
    this.entries.setValue(null);
    return entries;
  }

  public final net.sqlcipher.Cursor queryLatestByUuid(String uuid)
  {
    if (this.isDatabaseOpen()) {
      return this.db.getHistoryByUuid(uuid);
    }
    return null;
  }

  /**
   * Returns the queued tech messages with the receipt-notification mime type, in queue order,
   * without removing them from the queue.
   */
  public final ArrayList<SecureMessage> getReceiptNotifications()
  {
    ArrayList<SecureMessage> secureMessages = new ArrayList<SecureMessage>();
    for (SecureMessage secureMsg : this.pendingMessages) {
      if (!secureMsg.isTech() || !secureMsg.getMimeType().equals("application/vnd.privatewave.receipt_notification")) {
        continue;
      }
      secureMessages.add(secureMsg);
    }
    return secureMessages;
  }

  /**
   * Counts the rows of the unread cursor for this conversation and closes it; returns 0 when
   * closed or when there is no cursor.
   */
  public final int countEntries(String number, HistoryKind type)
  {
    if (this.isDatabaseOpen()) {
      Cursor cursor = this.db.getUnreadConversation(number, type);
      if (cursor != null) {
        int unreadEntries = cursor.getCount();
        if (!cursor.isClosed()) {
          cursor.close();
        }
        return unreadEntries;
      }
    }
    return 0;
  }

  public final net.sqlcipher.Cursor queryForType(HistoryKind type)
  {
    if (this.isDatabaseOpen()) {
      return this.db.getUnreadHistory(type);
    }
    return null;
  }

  /**
   * Same counting as countEntries, but for unread rows of one group.
   */
  public final int countByRowId(long rowId)
  {
    if (this.isDatabaseOpen()) {
      Cursor cursor = this.db.getUnreadGroupMessages(rowId);
      if (cursor != null) {
        int unreadEntries = cursor.getCount();
        if (!cursor.isClosed()) {
          cursor.close();
        }
        return unreadEntries;
      }
    }
    return 0;
  }

  public final EventLiveData<Receipt> getDeliveryEvents()
  {
    this.deliveryEvents.setValue(null);
    return deliveryEvents;
  }

  public final EventLiveData<ChatMessage> getRowStatusChanges()
  {
    this.rowStatusChanges.setValue(null);
    return rowStatusChanges;
  }

  /**
   * Opens the database if needed, then flushes everything buffered while it was closed. The replay
   * part runs on every call while a handle exists, not only right after opening. It inserts cached
   * call files, saves pending messages and applies pending status changes. Listeners are notified
   * once at the end if any of these succeeded.
   */
  public final void openDatabase()
  {
    boolean notify = false;
    if (this.db == null) {
      try {
        this.db = new HistoryLogDb(false);
        Log2.logAt(Log2.debugLevel, "MS_GR  HistoryDB is now open");
      } catch (PinException e) {
        Log2.logAt(Log2.warningLevel, "MS_GR  Unable to open DB : application locked");
      } catch (Exception e) {
        // Any other error shows a toast and retries with true. If that retry fails with anything
        // but a PinException, the app is exited.
        Toast.makeText(PrivateDroidApplication.getContext(), R.string.BB_CALL_HISTORY_CORRUPTED, Toast.LENGTH_LONG).show();
        Log2.logError("Unable to init DB - Fatal error - delete DB and create a new one!", e);

        try {
          this.db = new HistoryLogDb(true);
        } catch (PinException ex) {
          // ignored
        } catch (Exception ex) {
          AppSecurityController.getInstance().exitApp();
        }
      }
      // When no PIN is set and the handle was created in this call, pending outgoing messages are
      // reset and unread bodies are cleared before replaying.
      if (!PinManager.getInstance().hasPin() && this.db != null) {
        Log2.logAt(Log2.infoLevel, "MS_GR  HistoryDB is now open - setOutgoing message to error");
        this.db.resetPendingMessages();
        this.db.clearUnreadBodies();
      }
    }
    if (this.db == null) {
      Log2.logAt(Log2.errorLevel, "MS_GR  Unable to insert queued event to db...no db available");
    } else {
      synchronized (this) {
        Log2.logAt(Log2.debugLevel, "Parsing call log entries in cache");
        ArrayList<CallEntry> callLogEntries = readCachedCallLogs();
        for (CallEntry callEntry : callLogEntries) {
          try {
            this.db.insertCall(callEntry);
            // The file is deleted only after its insert succeeds, so a failed insert keeps the
            // file for the next call.
            deleteCallFile(callEntry);
            notify = true;
          } catch (Exception e) {
            Log2.logError(" Unable to insert call log entries in db", e);
          }
        }
      }
      // Copy-on-write iteration walks a snapshot, so removing saved messages inside the loop
      // cannot throw ConcurrentModificationException. Messages whose save returns false stay
      // queued.
      for (SecureMessage messageEntry : pendingMessages) {
        if (messageEntry.isGroupMessage() ? saveGroupMessage(messageEntry) : saveMessage(messageEntry)) {
          this.pendingMessages.remove(messageEntry);
          notify = true;
        }
      }

      // A second pass over what remains repeats the same save attempt.
      for (SecureMessage messageEntry : pendingMessages) {
        if (messageEntry.isGroupMessage() ? saveGroupMessage(messageEntry) : this.saveMessage(messageEntry)) {
          pendingMessages.remove(messageEntry);
          notify = true;
        }
      }

      Iterator<PendingOperation> operations = pendingOperations.iterator();
      while (operations.hasNext()) {
        PendingOperation operation = operations.next();
        // remote holds the isGroup flag from queueOperation, choosing the child-message table or
        // the history table.
        if (operation.remote) {
          this.db.updateChildMessageStatusByUuid(operation.status, operation.uuid);
        } else {
          synchronized (this.db) {
            this.db.updateHistoryStatus(operation.status, -1, operation.uuid);
          }
        }
        // Each operation is removed once applied, whatever the update changed, so it is never
        // replayed twice.
        operations.remove();
        notify = true;
      }
    }
    if (notify) {
      Log2.logAt(Log2.infoLevel, "MS_GR  HistoryDB is now open - new pending event inserted - notify listeners");
      this.notifyListeners();
    }
  }

  /**
   * Updates an existing stored message with this message's content. When the update returns 0, the
   * message is saved as a new outgoing message instead. Nothing is queued while the database is
   * closed; the message is only logged and dropped.
   */
  public final void insertMessage(SecureMessage message)
  {
    if (isDatabaseOpen()) {
      if (message.isGroupMessage()) {
        long id = db.updateGroupMessage(message);
        if (id == 0) {
          markMessageOutgoing(message);
        } else {
          final String messageUuid = message.getUuid();
          // A non-zero group update announces the message uuid on receiptUuids from the main
          // thread; one-to-one updates notify listeners instead.
          AppThreads.getInstance().getMainHandler().post(() -> receiptUuids.setValue(messageUuid));
        }
        Log2.logAt(Level.INFO, new StringBuilder("MS_GR ").append(message.describeMetadata()).toString());
      } else {
        long id = db.updateHistoryMessage(message);
        if (id == 0) {
          markMessageOutgoing(message);
        } else {
          notifyListeners();
        }
      }
    } else {
      Log2.logAt(Log2.warningLevel, "MS_GR Unable to insert message body - db locked");
    }
  }

  /**
   * Handles status feedback for a message. Outgoing receipt notifications set child status 3,
   * store the given status and recompute the parent. Other outgoing non-tech messages are marked
   * as unread events. Incoming tech messages go through markMessageFailed. Incoming non-tech
   * messages set status 3 on both the child row and its parent. While closed, only status 3 is
   * queued and the status argument is dropped.
   */
  public final void updateIncomingStatus(SecureMessage message, int status)
  {
    String messageUuid = message.getUuid();
    boolean tech = message.isTech();
    if (isDatabaseOpen()) {
      if (message.isOutgoing()) {
        if (tech) {
          //RECEIPT NOTIFICATION PART
          if (message.getMimeType().equals("application/vnd.privatewave.receipt_notification")) {
            db.updateChildMessageStatus(3, status, messageUuid);
            refreshMessageStatus(messageUuid);
          }
        } else {
          db.markEventUnread(message);
        }
      } else {
        if (tech) {
          db.markMessageFailed(messageUuid);
        } else {
          db.updateChildMessageStatusByUuid(3, messageUuid);
          Cursor groupCursor = null;
          try {
            HistoryCache cache = this.getInstance();
            groupCursor = cache.isDatabaseOpen() ?
                cache.db.getChildMessageByUuid(messageUuid) : null;
            if (groupCursor != null && groupCursor.getCount() > 0) {
              groupCursor.moveToFirst();
              long rowId = groupCursor.getLong(groupCursor.getColumnIndexOrThrow("_id"));
              // The parent row is set to 3 directly, without the aggregation in
              // refreshMessageStatus.
              db.updateGroupStatus(3, rowId);
            }
          } catch (Exception e) {
          } finally {
            if (groupCursor != null && !groupCursor.isClosed()) {
              groupCursor.close();
            }
          }
        }
      }
    } else {
      queueOperation(messageUuid, 3, message.isGroupMessage());
    }
  }

  /**
   * Listeners are called synchronously on the caller's thread, and the LiveData value is set later
   * on the main thread.
   */
  public final void notifyStatusUpdate(int status, String uuid)
  {
    for (HistoryListener listener : this.listeners) {
      if (listener != null) {
        listener.onItemAction(status, uuid);
      }
    }
    AppThreads.getInstance().getMainHandler().post(() -> statusUpdates.setValue(new StatusUpdate(uuid, status)));
  }

  /**
   * Drops buffered messages and status changes without writing them; cached ".call" files on disk
   * are not touched.
   */
  public final void clearPending()
  {
    this.pendingMessages.clear();
    this.pendingOperations.clear();
  }

  /**
   * Clears one history kind by enum ordinal. Ordinal 0 cancels missed-call notifications. Ordinal
   * 1 clears unread events of type 2 and message notifications. Ordinal 2 clears all unread
   * events, the call notification and GroupRepository, and does not notify listeners. Nothing
   * happens while closed.
   */
  public final void clearHistoryType(HistoryKind type)
  {
    if (isDatabaseOpen()) {
      this.db.clearHistory(type);
      switch (type.ordinal()) {
        case 0: {
          NotificationHelper.getInstance().cancelMissedCallNotifications();
          this.notifyListeners();
          break;
        }
        case 1:
          UnreadEventsStore.getInstance().clearUnreadEventsByType(2);
          NotificationHelper.getInstance().clearMessageNotifications();
          this.notifyListeners();
          break;
        case 2: {
          UnreadEventsStore.getInstance().clearAll();
          NotificationHelper.getInstance().cancelCallNotification();
          GroupRepository.getInstance().clear();
          break;
        }
      }
    }
  }

  /**
   * Sets status 9 for incoming or 8 for outgoing, then replaces the stored body with the matching
   * remote-delete text. The second argument is used only to delete the thumbnail of that name, and
   * that deletion runs even when the database is closed. resendEntry passes the attachment uuid
   * here.
   */
  public final void updateStatusAndSync(String uuid, String messageUuid, boolean isGroup, boolean isIncoming)
  {
    int status = isIncoming ? 9 : 8;
    String finalAttUuid = isIncoming ? app.messaging2.Message2.REMOTE_DELETE_INCOMING_TEXT : app.messaging2.Message2.REMOTE_DELETE_OUTGOING_TEXT;
    if (this.isDatabaseOpen()) {
      if (isGroup) {
        //change parent status
        final long finalRoiwId = HistoryCache.findRowId(uuid);
        final int finalStatus = status;
        this.db.updateGroupStatus(status, finalRoiwId);
        AppThreads.getInstance().getMainHandler().post(() -> rowStatusChanges.setValue(new ChatMessage(finalRoiwId, finalStatus)));

        //update only the single message
        Cursor childCursor = null;
        // groupId ends up holding the parent row's _id, which the child query below uses as its
        // key.
        long groupId = -1;
        int messageStatus = -1;
        try {
          HistoryCache cache = this.getInstance();
          childCursor = cache.queryRowsByUuid(uuid);
          if (childCursor != null && childCursor.moveToFirst()) {
            groupId = childCursor.getLong(childCursor.getColumnIndexOrThrow("_id"));
            messageStatus = childCursor.getInt(childCursor.getColumnIndexOrThrow("message_status"));
          }
        } catch (Exception e) {
        } finally {
          if (childCursor != null && !childCursor.isClosed()) {
            childCursor.close();
          }
        }

        //set the status of the group message on its children
        if (messageStatus == -1) {
          // When the parent row cannot be found, messageStatus stays -1 and no child row is
          // changed.
          Log2.logAt(Log2.infoLevel, "syncGroupMessage_SINGLE_ENTRY_Status could not find global message status");
        } else {
          try {
            HistoryCache cache = this.getInstance();
            childCursor = cache.queryStatusByRowId(groupId);

            if (childCursor != null && childCursor.moveToFirst()) {
              // Each child gets the parent's stored status and is published one at a time through
              // publishMessageUpdate.
              do {
                String childUuid = childCursor.getString(childCursor.getColumnIndexOrThrow("message_uuid"));
                this.db.updateChildMessageStatusByUuid(messageStatus, childUuid);
                publishMessageUpdate(childUuid);
              } while (childCursor.moveToNext());
            }
          } catch (Exception e) {
          } finally {
            if (childCursor != null && !childCursor.isClosed()) {
              childCursor.close();
            }
          }
        }
      } else {
        synchronized (this.db) {
          this.db.updateHistoryStatus(status, -1, uuid);
        }
        this.notifyStatusCode(status, uuid);
      }
    } else {
      // While closed, only the status change is queued; the body replacement below is skipped,
      // because it checks the database again.
      this.queueOperation(uuid, status, isGroup);
    }
    if (this.isDatabaseOpen()) {
      Cursor cursor;
      if (isGroup) {
        cursor = null;
        long rowId = -1;
        try {
          HistoryCache cache = this.getInstance();
          cursor = cache.queryRowsByUuid(uuid);
          if (cursor != null && cursor.getCount() > 0) {
            cursor.moveToFirst();
            rowId = cursor.getLong(cursor.getColumnIndexOrThrow("_id"));
          }
        } catch (Exception e) {
        } finally {
          if (cursor != null && !cursor.isClosed()) {
            cursor.close();
          }
        }
        // If the row lookup fails, rowId is -1 and is still passed to the update and the
        // notification.
        this.db.updateGroupMessageBody(rowId, finalAttUuid);
        long finalRowId1 = rowId;
        final String finalAttUuid1 = finalAttUuid;
        AppThreads.getInstance().getMainHandler().post(() -> deliveryEvents.setValue(new Receipt(finalRowId1, finalAttUuid1)));
      } else {
        this.db.updateHistoryBody(uuid, finalAttUuid);
        for (HistoryListener historyListener : this.listeners) {
          if (historyListener != null) {
            historyListener.onTextChanged(uuid, false);
          }
        }
      }
    }
    ThumbnailCache.getInstance().deleteByName(messageUuid);
  }

  /**
   * Looks up the message's attachment uuid, then calls updateStatusAndSync with isIncoming set to
   * true, so status 9 and the incoming remote-delete text are used. If no row is found, the
   * attachment name stays the empty string.
   */
  public final void resendEntry(String uuid, boolean isGroup)
  {
    Cursor cursor;
    String attachment = "";
    if (isGroup) {
      cursor = HistoryCache.getInstance().queryRowsByUuid(uuid);
    } else {
      cursor = HistoryCache.getInstance().queryLatestByUuid(uuid);
    }
    if (cursor != null && cursor.moveToFirst()) {
      attachment = cursor.getString(cursor.getColumnIndexOrThrow("message_att_uuid"));
      if (!cursor.isClosed()) {
        cursor.close();
      }
    }
    updateStatusAndSync(uuid, attachment, isGroup, true);
  }

  /**
   * Synchronized on this cache. Type 3 deletes a group entry and also publishes its row id; every
   * other type deletes a history row. Only listeners see the other types.
   */
  public final synchronized void deleteEntry(HistoryEntry entry)
  {
    long id = entry.getId();
    if (this.isDatabaseOpen()) {
      if (entry.getType() == 3) {
        this.db.deleteGroupEntry(id);
        this.notifyStatusChanged(id, 3);
      } else {
        this.db.deleteHistory(entry.getId());
        this.notifyStatusChanged(id, entry.getType());
      }
    }
  }

  /**
   * Entries are deleted one by one, each taking the lock separately, so other threads can
   * interleave between deletions.
   */
  public final void deleteEntries(ArrayList<HistoryEntry> entries)
  {
    for (HistoryEntry entry : entries) {
      deleteEntry(entry);
    }
  }

  /**
   * Returns whatever db.markHistoryRead reports for the id, or false while the database is closed.
   */
  public final boolean hasAttachment(long id)
  {
    return this.isDatabaseOpen() && this.db.markHistoryRead(id);
  }

  /**
   * Deletes by uuid without notifying listeners or streams.
   */
  public final void deleteMessage(SecureMessage message)
  {
    if (this.isDatabaseOpen()) {
      if (message.isGroupMessage()) {
        this.db.deleteGroupMessageByUuid(message.getUuid());
      } else {
        this.db.deleteHistoryByUuid(message.getUuid());
      }
    }
  }

  public final void deleteByUuid(String messageUuid)
  {
    if (this.isDatabaseOpen()) {
      this.db.trimConversations(messageUuid);
    }
  }

  public final void deleteByRowId(long groupId)
  {
    if (this.isDatabaseOpen()) {
      this.db.trimGroupMessages(groupId);
    }
  }

  public final void resetPending()
  {
    if (this.isDatabaseOpen()) {
      this.db.resetQueuedMessages();
    }
  }

  /**
   * Only CALL_HISTORY and MESSAGE_HISTORY are deleted; any other kind is ignored without a
   * notification.
   */
  public final void deleteHistory(String key, HistoryKind type)
  {
    if (this.isDatabaseOpen() && (type == HistoryKind.CALL_HISTORY || type == HistoryKind.MESSAGE_HISTORY)) {
      this.db.deleteConversation(key, type);
      this.notifyListeners();
    }
  }

  /**
   * Listeners are notified even when the database is closed and nothing was deleted; false is
   * returned in that case.
   */
  public final boolean deleteEntryById(long groupId)
  {
    boolean updated = false;
    if (this.isDatabaseOpen()) {
      updated = this.db.deleteGroup(groupId);
      UnreadEventsStore.getInstance().removeUnreadGroupEvent(groupId);
    }
    this.notifyListeners();
    return updated;
  }

  public final void clearAll()
  {
    if (this.isDatabaseOpen()) {
      this.db.clearAll();
      UnreadEventsStore.getInstance().clearAll();
      this.notifyListeners();
    }
  }

  /**
   * Forwards to db.deleteAttachment with the flag unchanged; nothing happens while closed.
   */
  public final void setReadFlag(String uuid, boolean flag)
  {
    if (this.isDatabaseOpen()) {
      this.db.deleteAttachment(uuid, flag);
    }
  }

  /**
   * Forwards to db.resetAttachmentState with the flag unchanged; nothing happens while closed.
   */
  public final void setSyncFlag(String uuid, boolean flag)
  {
    if (this.isDatabaseOpen()) {
      this.db.resetAttachmentState(uuid, flag);
    }
  }

  /**
   * isGroup becomes PendingOperation.remote, which decides the table used when openDatabase
   * replays the change.
   */
  private void queueOperation(String uuid, int status, boolean isGroup)
  {
    PendingOperation operation = new PendingOperation(uuid, status, isGroup);
    this.pendingOperations.add(operation);
  }

  /**
   * Writes each entry's favourite flag back. MessageEntry rows are keyed by uuid with false,
   * Message2 rows by receiver id with true, and other entry types are skipped.
   */
  public final void updateSyncedEntries(ArrayList<HistoryEntry> entries)
  {
    if (this.isDatabaseOpen() && entries != null) {
      for (HistoryEntry entry : entries) {
        if (entry instanceof MessageEntry) {
          MessageEntry messageEntry = (MessageEntry) entry;
          db.setFavorite(messageEntry.getUuid(), entry.isFavorite(), false);
        } else if (entry instanceof Message2) {
          Message2 message2 = (Message2) entry;
          db.setFavorite(message2.getReceiverId(), entry.isFavorite(), true);
        }
      }
    }
  }

  /**
   * Removes every queued message with this uuid. Copy-on-write iterators do not support remove, so
   * the list itself is changed while the iterator keeps walking its snapshot.
   */
  public final void removePendingByUuid(String receiverId)
  {
    Iterator<SecureMessage> iterator = pendingMessages.iterator();
    while (iterator.hasNext()) {
      SecureMessage message = iterator.next();
      if (message.getUuid().equals(receiverId)) {
        pendingMessages.remove(message);
      }
    }
  }

  /**
   * Casts without checking, so isGroup must match the entry type or a ClassCastException is
   * thrown. No notification follows the insert.
   */
  public final void persistEntry(HistoryEntry entry, boolean isGroup)
  {
    if (this.isDatabaseOpen()) {
      if (isGroup) {
        this.db.insertGroupMessage((Message2) entry);
      } else {
        this.db.insertMessage((MessageEntry) entry);
      }
    }
  }

  public final void removeListener(HistoryListener listener)
  {
    this.listeners.remove(listener);
  }

  private static void logCallContext()
  {
    Log2.logAt(Log2.infoLevel, new StringBuilder("[CallContext] ")
        .append(CallInfo.getInstance().toString()).toString());
  }

  /**
   * Saves the current call with type 3 and duration 0, shows the missed-call notification, and
   * resets CallInfo. It does not check isInitialised. The name comes from the contact, then a
   * non-empty call id, then the number.
   */
  public final void recordLastCall()
  {
    logCallContext();
    String callId = CallInfo.getInstance().getCallNumber();
    String name = ContactsProvider.findDisplayName(callId);
    if (TextUtils.isEmpty(name)) {
      name = !TextUtils.isEmpty(CallInfo.getInstance().getCallId()) ?
          CallInfo.getInstance().getCallId() : callId;
    }
    this.saveCallLogEntry(3, new Date(CallInfo.getInstance().getTimestamp()),
        CallInfo.getInstance().getCallNumber(),
        name, 0, CallInfo.getInstance().getEndCallStatus());
    this.notifyListeners();
    NotificationHelper.getInstance().showMissedCallNotification(callId, name);
    CallInfo.getInstance().reset();
  }

  /**
   * Records a type 3 entry stamped with the current time. The name comes from the contact, then
   * the given name, then the number. CallInfo is not reset here.
   */
  public final void recordOutgoingCall(String number, String name)
  {
    logCallContext();
    String lookupName = ContactsProvider.findDisplayName(number);
    if (TextUtils.isEmpty(lookupName)) {
      name = TextUtils.isEmpty(name) ? number : name;
    } else {
      name = lookupName;
    }
    this.saveCallLogEntry(3, new Date(System.currentTimeMillis()), number,
        name, 0, CallInfo.getInstance().getEndCallStatus());
    this.notifyListeners();
    NotificationHelper.getInstance().showMissedCallNotification(number, name);
  }

  /**
   * Saves a type 1 entry with the call's duration only when history logging is enabled. CallInfo
   * is reset and the review counter is bumped either way.
   */
  public final void recordIncomingCall()
  {
    logCallContext();
    String number = CallInfo.getInstance().getCallNumber();
    String name = ContactsProvider.findDisplayName(number);
    name = TextUtils.isEmpty(name) ? number : name;
    if (HistoryCache.isInitialised()) {
      this.saveCallLogEntry(1, new Date(CallInfo.getInstance().getTimestamp()), number, name,
          CallInfo.getInstance().getDuration(), CallInfo.getInstance().getEndCallStatus());
      this.notifyListeners();
    }
    CallInfo.getInstance().reset();
    HistoryCache.countInAppReviewEvent();
  }

  /**
   * Same flow as recordIncomingCall but with type 2, and the name can fall back to the call id
   * before the number.
   */
  public final void recordMissedCall()
  {
    logCallContext();
    String number = CallInfo.getInstance().getCallNumber();
    String name = ContactsProvider.findDisplayName(number);
    if (TextUtils.isEmpty(name)) {
      name = !TextUtils.isEmpty(CallInfo.getInstance().getCallId()) ?
          CallInfo.getInstance().getCallId() : number;
    }
    if (HistoryCache.isInitialised()) {
      this.saveCallLogEntry(2, new Date(CallInfo.getInstance().getTimestamp()), number, name,
          CallInfo.getInstance().getDuration(), CallInfo.getInstance().getEndCallStatus());
      this.notifyListeners();
    }
    CallInfo.getInstance().reset();
    HistoryCache.countInAppReviewEvent();
  }

  /**
   * Writes one call record, or does nothing when the number is null or empty. With the database
   * open, it inserts directly. Otherwise it writes a six-line text file that readCachedCallLogs
   * parses back later.
   */
  private void saveCallLogEntry(int type, Date when, String number, String name, int duration, int returnCode)
  {
    if (number == null || number.length() == 0) {
      return;
    }
    CallEntry callEntry = new CallEntry(when, number, name, type, duration, returnCode);
    if (isDatabaseOpen()) {
      this.db.insertCall(callEntry);
    } else {
      Log2.logAt(Level.INFO, new StringBuilder("Saving call log entry on cache : file *.call with timestamp: ")
          .append(dateFormat.format(callEntry.getDate())).toString());
      FileOutputStream fos = null;
      OutputStreamWriter os = null;
      try {
        File file = new File(cacheDir + dateFormat.format(callEntry.getDate()) + ".call");
        // mkdirs creates the cache folder and also an empty directory at the file's own path. The
        // exists/delete step that follows removes that directory, or an older file with the same
        // name, so FileOutputStream can create the file.
        file.mkdirs();
        if (file.exists()) {
          file.delete();
        }
        fos = new FileOutputStream(file);
        os = new OutputStreamWriter(fos);
        // The last line has no trailing newline; readLine still returns it, so the reader sees
        // exactly six lines.
        os.write(dateFormat.format(callEntry.getDate()) + "\n" + callEntry.getPhoneNumber() + "\n" + callEntry.getContactName() + "\n" + callEntry.getCallType() + "\n" + callEntry.getDuration() + "\n" + callEntry.getReturnCode());
        os.close();
        fos.close();
      } catch (IOException e) {
        Log2.logError(" Unable to save call log entry", e);
      } finally {
        if (fos != null) {
          try {
            fos.close();
          } catch (IOException ex) {
          }
        }
        if (os != null) {
          try {
            os.close();
          } catch (IOException ex) {
          }
        }
      }
    }
  }

  /**
   * Rebuilds the file name by formatting the entry's date. A date parsed from a file formats back
   * to the same string, so this reaches the file it came from.
   */
  private static void deleteCallFile(CallEntry entry)
  {
    File file = new File(cacheDir + dateFormat.format(entry.getDate()) + ".call");
    if (file.exists()) {
      file.delete();
    }
  }

  /**
   * Sets the outgoing flag before saving so that saveMessageBody picks the sender as the remote
   * party. When the database is closed, the message is queued with the flag already set.
   */
  public final void markMessageOutgoing(SecureMessage message)
  {
    message.setOutgoing(true);
    if (message.isGroupMessage()) {
      saveGroupMessage(message);
    } else {
      saveMessage(message);
      HistoryCache.countInAppReviewEvent();
    }
  }

  public final void markMessageIncoming(SecureMessage message)
  {
    message.setOutgoing(false);
    if (message.isGroupMessage()) {
      saveGroupMessage(message);
    } else {
      saveMessage(message);
      HistoryCache.countInAppReviewEvent();
    }
  }

  /**
   * Inserts a one-to-one message. The remote party is the sender when outgoing and the recipient
   * otherwise, and the status is 1 for outgoing and 4 for incoming. Returns true when the insert
   * yields an id other than -1; tech messages are stored without notifying listeners.
   */
  private boolean saveMessageBody(SecureMessage message)
  {
    if (!isDatabaseOpen()) {
      return false;
    }

    String remoteParty = message.isOutgoing() ?
        message.getSender() : message.getRecipient();
    String remoteName = remoteParty;
    ContactInfo contactInfo = ContactsProvider.findContact(remoteParty);
    if (contactInfo != null) {
      remoteName = contactInfo.getDisplayName();
    }
    int status = message.isOutgoing() ? 1 : 4;
    boolean outgoing = message.isOutgoing();
    String body = message.getAttachmentUuid();
    MessageEntry entry = new MessageEntry(message, remoteName, remoteParty, status, outgoing, body);
    entry.setAdjustedTimestamp(message.getSentDate().getTime() + ((long)SipSettingsHelper.getAttachmentExpirationHours()) * 60L * 60L * 1000L);
    // Decrypt status 4, or the delete-single-message notification mime type, stores the entry as
    // already read.
    if (message.getDecryptStatus() == 4 || message.getMimeType().equalsIgnoreCase("application/vdn.privatewave.delete_single_message_notification")) {
      entry.markRead();
    }
    if (message.getAttachmentUuid() == null) {
      String content = message.getBody();
      boolean isHyperlink = !TextUtils.isEmpty(content) && Linkify.addLinks(new SpannableString(content), Linkify.WEB_URLS);
      entry.setHyperlink(isHyperlink);
    }
    long id = this.db.insertMessage(entry);
    if (id != -1 && !message.isTech()) {
      this.notifyEntryAdded(entry);
    }
    return id != -1;
  }

  /**
   * Queues the message and returns false when closed. openDatabase treats false as "keep in
   * queue", so a message queued during replay is not removed.
   */
  private boolean saveMessage(SecureMessage message)
  {
    if (isDatabaseOpen()) {
      return saveMessageBody(message);
    } else {
      this.pendingMessages.add(message);
      return false;
    }
  }

  /**
   * Runs on the caller's thread. Adding or removing listeners from inside the callback would
   * change the list mid-iteration, which its iterator rejects.
   */
  private void notifyListeners()
  {
    for (HistoryListener listener : this.listeners) {
      if (listener == null) {
        continue;
      }
      listener.onHistoryChanged();
    }
  }

  /**
   * Group entries are handed to ErrorUpdateTask on the main handler and trigger onHistoryChanged.
   * Other entries go to each listener's onEntryAdded instead.
   */
  private void notifyEntryAdded(HistoryEntry entry)
  {
    if (entry instanceof Message2) {
      AppThreads.getInstance().getMainHandler().post(new ErrorUpdateTask(1, this, entry));
      this.notifyListeners();
    } else {
      for (HistoryListener listener : this.listeners) {
        if (listener == null) {
          continue;
        }
        listener.onEntryAdded(entry);
      }
    }
  }


  /**
   * Every listener gets the id through onTimeSelected; type 3 also posts the id to rowIds on the
   * main thread.
   */
  private void notifyStatusChanged(long id, int type)
  {
    for (HistoryListener listener : listeners) {
      if (listener != null) {
        listener.onTimeSelected(id);
      }
    }
    if (type == 3) {
      AppThreads.getInstance().getMainHandler().post(() -> publishRowId(this, id));
    }
  }

  /**
   * Passes the status and uuid to each listener's onItemLongClick, skipping null entries.
   */
  private void notifyStatusCode(int status, String uuid)
  {
    for (HistoryListener historyListener : this.listeners) {
      if (historyListener == null) {
        continue;
      }
      historyListener.onItemLongClick(status, uuid);
    }
  }

  /**
   * Result is the history-logging setting; recordIncomingCall and recordMissedCall skip saving
   * when it is false.
   */
  public static boolean isInitialised()
  {
    AppInfo.getInstance().getClass();
    return SipSettingsHelper.isHistoryLogEnabled();
  }
}
