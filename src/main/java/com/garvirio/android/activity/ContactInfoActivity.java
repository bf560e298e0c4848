/*
 * Shows one contact's phone numbers in a list, with a presence icon, a lock icon, a favorites
 * checkbox and click handlers on each row. onCreate reads the launching intent and fills the
 * contacts list from one of several sources: the contacts provider by lookup key, the favorites
 * database by raw id, a lookup of the caller's number, or a single number and name taken from the
 * intent. It then binds the list to ContactAdapter and asks KeyManager2 for a key for each number.
 * Key-manager and contact-repository callbacks are registered in onCreate and removed in
 * onDestroy. Those callbacks re-run getView on the UI thread, which recomputes each row's icons.
 */
package com.garvirio.android.activity;

import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.Data;
import android.telephony.PhoneNumberUtils;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import com.garvirio.android.CircularImageView;
import com.garvirio.android.PrivateDroidApplication;
import com.garvirio.beta.R;
import com.garvirio.mvp_Improved.history.ContactHistoryActivity;
import app.contactpicker.ContactImageBorder;
import app.contactpicker.HistoryKind;
import app.contacts.ContactInfo;
import app.contacts.ContactPhotoLoader;
import app.contacts.ContactsProvider;
import app.contacts.FavoritesDb;
import app.context.AppPreferences;
import app.core.ActionType;
import app.core.ThemeUtils;
import crypto.KeyPair2;
import app.dialog.NotificationHelper;
import app.keymanager.KeyManager2;
import app.keymanager.KeyManagerListener;
import app.keymanager.KeyRequest;
import app.keymanager.KeyServerConnectionException;
import app.keymanager.KeyServerResponse;
import app.keymanager.KeyServerTimeoutException;
import app.keymanager.ResourceIds;
import app.keymanager.RevokedKeyException;
import lookup.PhoneNumberLookup;
import app.invite.NetworkMonitor;
import phone.PhoneNumberFormatter;
import pin.PinException;
import app.contacts.ContactsRepository;
import contacts.ContactsListener;
import app.contactstatus.ContactStatusRegistry;
import app.contactstatus.ContactUpdate;
import app.crash.SipSettingsHelper;
import status.PresenceState;
import app.tasks.ResultRunnable;

import java.util.ArrayList;

/**
 * Listens to ContactsRepository and KeyManager2 between onCreate and onDestroy, so that row icons
 * and the contact image follow later status and key changes.
 */
public class ContactInfoActivity 
	extends BaseFragmentActivity
    implements ContactsListener, KeyManagerListener 
{

	/**
	 * Backs the adapter. onCreate replaces this list before the adapter is built, so the adapter
	 * and the activity share the same instance from then on.
	 */
	ArrayList<ContactEntry> contacts = new ArrayList<ContactEntry>();
	/**
	 * Holds the display name of the last row read in onCreate. It can stay null; favsWrite then
	 * fills it with the entry's number.
	 */
	private String contactName;
	ContactAdapter<ContactEntry> adapter;
	ListView phoneList;
	/**
	 * Taken from the intent's serializable "actionType" extra. onCreate and getView call equals on
	 * it, so the intent must supply it.
	 */
	ActionType actionType;
	/**
	 * When true, getView shows the fixed presence icon and hides the favorites checkbox.
	 */
	private boolean fromGroupInfo;
	boolean fromRawContact = false;
	final SipSettingsHelper featureFlags = SipSettingsHelper.getInstance();
	
	/**
	 * Notifies the adapter on the calling thread and skips that when the adapter is null. The
	 * image border is always posted to the UI thread.
	 */
	public static void refreshContacts(final ContactInfoActivity activity) {
		if ( activity.adapter != null )
			activity.adapter.notifyDataSetChanged();
		activity.runOnUiThread( new Runnable()
		{
			@Override
			public void run() {
				updateContactImage(activity);
			}
		});
	}
	
	/**
	 * Unlike refreshContacts, this has no null check, so it may only run once onCreate has set the
	 * adapter.
	 */
	public static void notifyAdapterChanged(ContactInfoActivity activity) {
		activity.adapter.notifyDataSetChanged();
	}
	
	/**
	 * Redraws the contact image border from the status registered under the activity's
	 * contactName, which may be null.
	 */
	public static void updateContactImage(ContactInfoActivity activity) {
		ContactImageBorder.applyBorder(activity, 
				(CircularImageView)activity.findViewById(R.id.contact_image), 
				ContactStatusRegistry.getInstance().getStatusForName( activity.contactName ));
	}
	
	/**
	 * One phone row. The number is normalized on construction, and presence and key lookups in
	 * getView use that normalized form.
	 */
	final class ContactEntry {
		String phoneNumber;
		int phoneType;
		String lookupKey;
		int rawContactId;
		
		ContactEntry( String number, String lookupKey, int rawContactId, int type )
		{
			this.phoneNumber = PhoneNumberFormatter.normalize(number);
			this.lookupKey = lookupKey;
			this.rawContactId = rawContactId;
			phoneType = type;
		}

		/**
		 * Lets contacts.contains in onCreate drop duplicates. Two entries match when they belong
		 * to the same activity, have the same phone type, and their numbers have the same
		 * comparable form, so differently formatted copies of one number collapse into one row.
		 */
		@Override
		public boolean equals(Object obj) {
			if ( this == obj )
				return true;
			if ( obj == null )
				return false;
			if (getClass() != obj.getClass()) return false;
			ContactEntry other = (ContactEntry) obj; 

			if ( !ContactInfoActivity.this.equals(other.outer()) ) return false;
			if (phoneType != other.phoneType) return false;
			if (phoneNumber == null) {
				if (other.phoneNumber != null) return false;
			} else {
				String s0 = PhoneNumberFormatter.toComparableForm(phoneNumber);
				String s1 = PhoneNumberFormatter.toComparableForm(other.phoneNumber);
				if ( !s0.equals(s1) ) return false;
			}
			return true;
		}

		private ContactInfoActivity outer() {
			return ContactInfoActivity.this;
		}

		/**
		 * Uses the same three parts as equals, including the comparable form of the number, so
		 * that equal entries hash alike.
		 */
		@Override
		public int hashCode() {
			int result = 1;
			result = 31 * result + ContactInfoActivity.this.hashCode();
			result = 31 * result + phoneType;
			result = 31 * result + ((phoneNumber == null) ? 0 : PhoneNumberFormatter.toComparableForm(phoneNumber).hashCode());
			return result;
		}
	}
	
	/**
	 * Caches a row's child views in the row's tag so that recycled rows skip the findViewById
	 * calls.
	 */
	static final class ContactRowHolder {
		public TextView phoneNumberView;
		public TextView  phoneLabelView;
		ImageView presenceIcon;
		ImageView messageIcon;
		CheckBox favoriteCheckBox;
		LinearLayout clickableView;
		LinearLayout actionIconContainer;
		LinearLayout messageIconContainer;
	}
	
	/**
	 * Draws ContactEntry rows with the layout id passed in. The cast in getView assumes T is
	 * ContactEntry.
	 */
	final class ContactAdapter<T>
		extends ArrayAdapter<T>
	{
		final ContactInfoActivity activity = ContactInfoActivity.this;
		private LayoutInflater inflater;
		private int layoutResId;

		ContactAdapter( Context context, int layoutResId, ArrayList<T> objects )
		{
			super( context, layoutResId, objects );
			this.layoutResId = layoutResId;
			inflater = LayoutInflater.from( context );
		}
		
		/**
		 * Builds or reuses a row, then sets text, presence, action visibility, clickability, the
		 * lock icon and the favorite state. Rows are recycled, so each branch below that changes
		 * visibility or clickability relies on later code to reset it for other entries.
		 */
		@Override
		public View getView( int position, View convertView, ViewGroup parent ) {
			@SuppressWarnings( "unchecked" )
			ContactEntry contactEntry = (ContactEntry) this.getItem( position );
			if ( contactEntry != null ) 
			{
				ContactRowHolder rowHolder = null;
				// A new row is inflated and its holder is stored in the tag. A recycled row gets
				// its holder back from that tag.
				if ( convertView == null ) {
					convertView = inflater.inflate( layoutResId, parent, false );
					rowHolder = new ContactRowHolder();
					rowHolder.presenceIcon = (ImageView)convertView.findViewById( R.id.contact_info_row_presence_icon );
					rowHolder.phoneNumberView = (TextView) convertView.findViewById( R.id.contact_info_row_phone_number );
					rowHolder.phoneLabelView = (TextView) convertView.findViewById( R.id.contact_info_row_phone_number_label );
					rowHolder.messageIcon = (ImageView)convertView.findViewById(R.id.contact_info_row_message_icon);
					rowHolder.clickableView = (LinearLayout) convertView.findViewById(R.id.contact_info_row_clickable_view);
					rowHolder.favoriteCheckBox = (CheckBox) convertView.findViewById(R.id.favorite_icon_imgview);
					rowHolder.actionIconContainer = (LinearLayout) convertView.findViewById(R.id.contact_info_row_action_icon_layout_container);
					rowHolder.messageIconContainer = (LinearLayout) convertView.findViewById(R.id.contact_info_row_message_icon_layout_container);
					
					convertView.setTag(rowHolder);
				} else {
					rowHolder = (ContactRowHolder)convertView.getTag();
				}
				rowHolder.phoneNumberView.setText(PhoneNumberUtils.stripSeparators( contactEntry.phoneNumber ));
				
				rowHolder.phoneLabelView.setText(
								getString(Phone.getTypeLabelResource(contactEntry.phoneType)));
				
				// A null presence means the registry has no status for the number, and that case
				// is handled on its own below.
				PresenceState presence = ContactStatusRegistry.getInstance().getPresence(contactEntry.phoneNumber);
				// Set presence image
				if (!fromGroupInfo) {
					if (!AppPreferences.getInstance().getSettingsManager().getSipSettings().isRemoteAddressBook()) {
						if (presence == PresenceState.ONLINE)
						{
							rowHolder.presenceIcon.setVisibility( View.VISIBLE );
							rowHolder.presenceIcon.setImageResource( 
									ThemeUtils.resolveAttribute( PrivateDroidApplication.getContext(), R.attr.presence_push ) );
						} else if (presence == PresenceState.PUSH)
						{
							rowHolder.presenceIcon.setVisibility( View.VISIBLE );
							rowHolder.presenceIcon.setImageResource( 
									ThemeUtils.resolveAttribute( PrivateDroidApplication.getContext(), R.attr.presence_push ) );
						} else if (presence == PresenceState.PUSH_ONLY)
						{
							rowHolder.presenceIcon.setVisibility( View.VISIBLE );
							rowHolder.presenceIcon.setImageResource( 
									ThemeUtils.resolveAttribute( PrivateDroidApplication.getContext(), R.attr.presence_push ) );
						} else if (presence == PresenceState.UNKNOWN)
						{
							rowHolder.presenceIcon.setVisibility( View.VISIBLE );
							rowHolder.presenceIcon.setImageResource( 
									ThemeUtils.resolveAttribute( PrivateDroidApplication.getContext(), R.attr.presence_unknown ) );
						}
						else if (presence == null) {
							rowHolder.presenceIcon.setImageResource( 
									R.drawable.presence_empty );
						}
					} else {
						rowHolder.presenceIcon.setImageResource( 
								ThemeUtils.resolveAttribute( PrivateDroidApplication.getContext(), R.attr.presence_push ) );
					}
				} else {
					rowHolder.presenceIcon.setImageResource( 
							ThemeUtils.resolveAttribute( PrivateDroidApplication.getContext(), R.attr.presence_push ) );
				}
				
				
				// Picker-style actions never show the per-row action icons.
				if(actionType.equals(ActionType.INVITE) 
						|| actionType.equals(ActionType.ADD_PARTICIPANT) 
						|| actionType.equals(ActionType.TRANSFER_CALL)
						|| actionType.equals(ActionType.COMPOSE_NEW_MESSAGE))
				{
					rowHolder.actionIconContainer.setVisibility(View.GONE);
				}

				if(!AppPreferences.getInstance().getSettingsManager().getSipSettings().isMessagingEnabled())
				{
					rowHolder.messageIconContainer.setVisibility(View.GONE);
				}
				
				
				// The listener is attached first. The branch below may then make the row
				// unclickable, except in INVITE mode.
				rowHolder.clickableView.setOnClickListener(new MultiActionClickListener(0, this, contactEntry));
				// A number with no known presence in a local, non-group view hides its actions.
				// Otherwise the actions are shown again, apart from picker modes, because a
				// recycled row may have hidden them.
				if ( !fromGroupInfo && presence == null && !AppPreferences.getInstance().getSettingsManager().getSipSettings().isRemoteAddressBook())  {
					rowHolder.actionIconContainer.setVisibility(View.GONE);
					if (!actionType.equals(ActionType.INVITE)) {
						rowHolder.clickableView.setClickable(false);
					}
				} else {
					if (!actionType.equals(ActionType.INVITE)
							&& !actionType.equals(ActionType.ADD_PARTICIPANT)
							&& !actionType.equals(ActionType.TRANSFER_CALL)
							&& !actionType.equals(ActionType.COMPOSE_NEW_MESSAGE))
						rowHolder.actionIconContainer.setVisibility(View.VISIBLE);
					rowHolder.clickableView.setClickable(true);
				}
				
				
				// Set lock image
				int[] lock = ResourceIds.THEME_ATTRS;
				ImageView view = rowHolder.messageIcon;
				String searchKey = contactEntry.phoneNumber;
				try {
				        KeyManager2.getInstance().findKey( searchKey );
				        view.setImageResource( lock[1] );
				} catch ( PinException tmpe ) {//skip
				} catch ( KeyServerTimeoutException tmpe ) {
				} catch ( KeyServerConnectionException kse ) {
				        view.setImageResource( lock[0] );
				} catch ( RevokedKeyException rke ) {
					view.setImageResource( lock[2] );
				}
				
				rowHolder.messageIcon.setOnClickListener(new ContactInfoClickListener(this, contactEntry));
				
				// Favorites checkbox
				if (featureFlags.isRemoteAddressBook() || fromGroupInfo) {
					rowHolder.favoriteCheckBox.setVisibility(View.GONE);
				} else {
					rowHolder.favoriteCheckBox.setVisibility(View.VISIBLE);
					rowHolder.favoriteCheckBox.setOnClickListener(new ChatActionClickListener(this, rowHolder, contactEntry, 0));
				
					
					
					boolean isFavorite = false;
					FavoritesDb favDb = FavoritesDb.getInstance();
					Cursor c = favDb.queryByRawId(contactEntry.rawContactId);
					// Only whether a first row exists decides the result; the loop just moves the
					// cursor to its end.
					if (c.moveToFirst())
					{
						while (c.moveToNext());
						isFavorite = true;
					}
					if (!c.isClosed())
						c.close();
					rowHolder.favoriteCheckBox.setChecked( isFavorite );
				}
			}
			return convertView;
		}
	}
	
	/**
	 * Static bridge so that listener classes can reach the private write.
	 */
	static void addToFavorites(ContactInfoActivity activity, ContactEntry contactEntry) {
		activity.favsWrite(contactEntry);
	}
	
	/**
	 * Falls back to the number as the stored name when no display name was found, then refreshes
	 * the lookup cache so that other screens see the new favorite.
	 */
	private void favsWrite( ContactEntry contactEntry ) {
		if ( contactName == null )
			contactName = contactEntry.phoneNumber;
		FavoritesDb favDb = FavoritesDb.getInstance();
		favDb.addFavorite(
				contactEntry.rawContactId, 
				contactEntry.phoneType, 
				contactEntry.lookupKey, 
				contactName, 
				contactEntry.phoneNumber );
		NotificationHelper.getInstance().showToastFromRes( R.string.DROID_ADDED_TO_FAVORITES );
		PhoneNumberLookup.getInstance().refresh(null);
	}
	
	static void removeFromFavorites( ContactInfoActivity activity, ContactEntry contactEntry )
	{
		activity.favsDelete( contactEntry );
	}

	/**
	 * Removes by rawContactId, then shows a toast and refreshes the lookup cache, matching
	 * favsWrite.
	 */
	private void favsDelete( ContactEntry contactEntry ) {
		FavoritesDb favDb = FavoritesDb.getInstance();
		favDb.removeByRawId(contactEntry.rawContactId);
		NotificationHelper.getInstance().showToastFromRes( R.string.DROID_DELETED_FROM_FAVORITES );
		PhoneNumberLookup.getInstance().refresh(null);
	}
	
	static void openHistory( ContactInfoActivity activity, ContactEntry contact )
	{
		activity.doOpenHistory( contact );
	}
	
	/**
	 * Opens message history for one number. It passes the activity-wide contactName together with
	 * this entry's type, number and raw id.
	 */
	private void doOpenHistory( ContactEntry contact ) {
		Intent intent = new Intent( this, ContactHistoryActivity.class );
		intent.putExtra( "CONTACT_NAME", contactName );
		intent.putExtra( "CONTACT_TYPE", contact.phoneType );
		intent.putExtra( "PHONE_NUMBER", contact.phoneNumber );
		intent.putExtra( "RAW_CONTACT_ID", contact.rawContactId );
		intent.putExtra( "HISTORY_TYPE", HistoryKind.MESSAGE_HISTORY );
		startActivity(intent);
	}
	
	/**
	 * Registers both listeners before any requestKey call so that key callbacks reach this
	 * activity. It then builds the list, binds the adapter and sets the contact image.
	 */
	@Override
	public final void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		ContactsRepository.getInstance().addListener(this);
		KeyManager2.getInstance().addListener(this);
		if( ThemeUtils.isModernTheme() ) {
		    this.setContentView(R.layout.contact_info_modern);
		} else {
		    this.setContentView(R.layout.contact_info_original);
		}
		// A fresh list replaces the field's initial value; the adapter below wraps this instance.
		contacts = new ArrayList<ContactInfoActivity.ContactEntry>();
		this.setSupportActionBar((Toolbar) findViewById(R.id.toolbar));
		if(this.getSupportActionBar() != null) {
			this.getSupportActionBar().setHomeButtonEnabled(true);
			this.getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		}
		Intent intent = getIntent();
    	String lookupKey = intent.getStringExtra("CONTACT_LOOKUP_KEY");
    	actionType = (ActionType)intent.getSerializableExtra( "actionType" );
    	String phoneNumberFromCaller = intent.getStringExtra("PHONE_NUMBER");
    	fromGroupInfo = getIntent().getBooleanExtra("is_from_group_info_activity", false);
    	// The "CONTACT_TYPE" extra chooses the loading branch. It defaults to 3, and INVITE mode
    	// forces 3 whatever was passed.
    	int phoneType = intent.getIntExtra("CONTACT_TYPE", 3);
    	if(actionType.equals(ActionType.INVITE))
    		phoneType = 3;
    	Cursor cursor = null;

    	try {
    		if(phoneType == 0 || phoneType == 1 || phoneType == 3)
	    	{
    			// With a lookup key, every phone data row of that contact is read. Duplicates by
    			// equals are skipped, so each distinct number is added once and has its key
    			// requested once. The stored rawContactId is the row's Phone._ID.
    			if (lookupKey != null) {
		    		ContentResolver cr = getContentResolver(); 
		    		cursor = cr.query( Phone.CONTENT_URI, null, Data.LOOKUP_KEY + " = ?", new String[] { lookupKey }, null);
	    		  	
		    		if(cursor != null && cursor.moveToFirst())
		    		{
			    		do {
			    			contactName = cursor.getString( cursor.getColumnIndex( Data.DISPLAY_NAME ));
			    			String phoneNumber = cursor.getString( cursor.getColumnIndex( Phone.NUMBER ) );
			    			int type = cursor.getInt( cursor.getColumnIndex( Phone.TYPE ) );
			    			int rawContactId = cursor.getInt( cursor.getColumnIndex( Phone._ID ) );
			    			String newLookupKey = cursor.getString( cursor.getColumnIndex( Phone.LOOKUP_KEY ));
			    			ContactEntry contactEntry = new ContactEntry(phoneNumber, newLookupKey, rawContactId, type);
			    			if (!contacts.contains(contactEntry)) {
			    				contacts.add(contactEntry);
			    				KeyManager2.getInstance().requestKey( contactEntry.phoneNumber );//setup keys for each contact
			    			}
			    		} while ( cursor.moveToNext() );
		    		}
    			} else if (phoneType == 1) {
    				int rawContactId = intent.getIntExtra("RAW_CONTACT_ID", -99999);
    				fromRawContact = true;
    				cursor = FavoritesDb.getInstance().queryByRawId(rawContactId);
    				// A fresh cursor starts before the first row, so the first moveToNext lands on
    				// row one.
    				while(cursor.moveToNext())
		    		{
		    			contactName = cursor.getString( cursor.getColumnIndex( "display_name" ));
		    			String phoneNumber = cursor.getString( cursor.getColumnIndex( "phone_number" ) );
		    			int type = cursor.getInt( cursor.getColumnIndex( "type" ) );
		    			String favoriteLookupKey = cursor.getString( cursor.getColumnIndex( "lookup_key" ));
		    			ContactEntry contactEntry = new ContactEntry(phoneNumber, favoriteLookupKey, rawContactId, type);
		    			KeyManager2.getInstance().requestKey( contactEntry.phoneNumber );//setup keys for each contact
		    			contacts.add(contactEntry);
		    		}
    			} else if ( phoneNumberFromCaller != null ) {
    				ContactInfo ci = ContactsProvider.findContact( phoneNumberFromCaller );
    				if ( ci != null ) {
    					contactName =ci.getDisplayName();
    					phoneType = ci.getType();
    				}
    				ContactEntry ce = new ContactEntry(phoneNumberFromCaller, null, -1, phoneType );
    				contacts.add( ce );
    				KeyManager2.getInstance().requestKey( ce.phoneNumber );
    			}
	    	}
    		else if (phoneType == 4)
    		{
    			// Type 4 builds a single entry with phone type 7, and the name comes from the
    			// "CONTACT_NAME" extra.
    			ContactEntry contactEntry = new ContactEntry(phoneNumberFromCaller, null, -1, 7 );
	    		contacts.add(contactEntry);
	    		contactName = intent.getStringExtra( "CONTACT_NAME" );
	    		KeyManager2.getInstance().requestKey( contactEntry.phoneNumber );//setup keys for each contact
    		}
    	} catch (Exception e) {
    		// the list keeps the entries read so far
    	} finally {
    		// Only the cursor assigned last is closed here. At most one of the branches above
    		// opens a cursor.
    		if ( cursor != null && !cursor.isClosed() )
    			cursor.close();
    	}

    	((TextView)findViewById(R.id.contact_info_contact_name)).setText( contactName );

    	phoneList = (ListView) findViewById(R.id.contact_info_phone_list);
    	// The row layout id is resolved from the current theme attribute.
    	adapter = new ContactAdapter<ContactEntry>(this, ThemeUtils.resolveAttribute(this, R.attr.contact_info_single_row), contacts);

    	phoneList.setAdapter( adapter );
    	
    	
    	ImageView contactImage = (ImageView) findViewById(R.id.contact_image);
    	// With no lookup key the default big icon is used. Otherwise the stored photo is shown if
    	// there is one, and the layout's image stays when loadContactPhoto returns null.
    	if( lookupKey == null )
    	{
    	    contactImage.setImageResource(ThemeUtils.resolveAttribute(ContactInfoActivity.this, R.attr.big_contact_icon));
    	}
    	else
    	{
	    	Bitmap bitmap = ContactPhotoLoader.loadContactPhoto(this, lookupKey);
	    	if ( bitmap != null )
	    		contactImage.setImageBitmap( bitmap );
    	}

    	// The border is applied after the image has been chosen.
    	runOnUiThread(new Runnable() {
			@Override
			public void run() {
				updateContactImage(ContactInfoActivity.this);
			}
		});
    	
    	// Without a network connection the no-network icon replaces whatever image was set above.
    	if(!NetworkMonitor.hasNetworkConnection()){
    	  	contactImage.setImageResource(ThemeUtils.resolveAttribute(ContactInfoActivity.this, R.attr.big_contact_icon_no_network));
    	}
	}


	/**
	 * Removes the listeners added in onCreate, so that callbacks stop reaching a destroyed
	 * activity.
	 */
	@Override
	protected final void onDestroy() {
		super.onDestroy();
		ContactsRepository.getInstance().removeListener(this);
		KeyManager2.getInstance().removeListener( this );
	}


	@Override
	protected final void onActivityResult(int arg0, int arg1, Intent arg2) {
		super.onActivityResult(arg0, arg1, arg2);
	}


	/**
	 * The home button closes the screen, and the super call's result is returned unchanged.
	 */
	@Override
	public final boolean onOptionsItemSelected(MenuItem item) {
		boolean selected = super.onOptionsItemSelected(item);
		int itemId = item.getItemId();
		if ( itemId == android.R.id.home ) {
			finish();
		}
		return selected;
	}

	/**
	 * A downloaded key can change the lock icons, so every row is redrawn on the UI thread through
	 * getView.
	 */
	@Override
	public final void onKeyDownloaded(KeyRequest keyRequest, KeyServerResponse ksr) {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				notifyAdapterChanged(ContactInfoActivity.this);
			}});
	}
	
	@Override 
	public final void onKeyDownloadError( KeyRequest keyRequest, int initCause, String cause, Exception exception ) {
		runOnUiThread( new ResultRunnable( this, 2 ) );
	}
	
	@Override
	public final boolean shouldResetIdleTimer() {
		return true;
	}
	
	/**
	 * Key publishing does not affect this screen.
	 */
	@Override
	public final void onKeyPublished(KeyPair2 keyPair, KeyServerResponse ksr) {}
	
	@Override
	public final void onKeyPublishError(KeyPair2 keyPair, int initCause, String cause, Exception exception) {}
	

	@Override
	public final void onContactsLoaded() {
	}

	@Override
	public final void onContactChanged(app.contactstatus.ContactEntry entry) {
	}

	/**
	 * Contact updates can change presence and status, so the rows and the image border are both
	 * refreshed on the UI thread.
	 */
	@Override
	public final void onContactsUpdated(ContactUpdate update) {
		runOnUiThread( new Runnable()
		{
			@Override
			public void run() {
				if ( adapter != null )
					adapter.notifyDataSetChanged();
				updateContactImage(ContactInfoActivity.this);
			}
		});
	}

	@Override
	public final void onConnectionError(int errorType, Exception arg1,
			String errorMessage) {
	}

	@Override
	public final void onContactsChanged() {
	}
}
