/*
 * Lets the user pick up to ten contacts, out of those that have a phone number, as VIP contacts.
 * Each resume starts a ContactsLoader thread that reads phone rows, merges them into one
 * ContactEntry per contact id and marks the ids already in selectedIds. The loader posts that list
 * to handler on the main thread, which swaps it into contacts and binds it to the list view.
 * Typing in the search field filters contacts by name or number into filteredContacts and rebinds
 * the list. Tapping a row toggles its id in selectedIds. Save writes that set to WearableSettings,
 * back writes the stored set back unchanged, and both then call
 * CommunicationActivity.saveVipContacts and finish.
 */
package com.obdarel.wearable.smartband2.ui.activities;

import android.app.ProgressDialog;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.obdarel.wearable.smartband2.R;
import com.obdarel.wearable.smartband2.preference.WearableSettings;
import com.obdarel.wearable.smartband2.util.Logger;
import com.obdarel.wearable.smartband2.util.PinyinHelper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class AddVipContactsActivity extends android.support.v4.app.FragmentActivity {
    /**
     * Last list posted by the loader, one entry per contact in sort-key order. The handler
     * replaces it whole, so the filter always searches the latest load.
     */
    private ArrayList<ContactEntry> contacts;
    /**
     * Reused buffer for search results, cleared and refilled on every keystroke. It holds the same
     * ContactEntry objects as contacts, so selection flags set in a filtered view carry over.
     */
    private ArrayList<ContactEntry> filteredContacts;
    /**
     * Contact ids currently chosen. The set is seeded from the stored settings, read by the loader
     * thread to set ContactEntry.selected, and capped at maxSelectCount by the click handler.
     */
    private HashSet<String> selectedIds;

    private EditText searchText;
    private ImageView saveButton;
    private ImageView backButton;
    private ProgressDialog loadingDialog;
    private TextView selectedCountText;
    private String searchKeyword;
    private ImageButton searchButton;
    private final int maxSelectCount = 10;
    private final int msgContactsLoaded = 1;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_add_vip_contacts);

        contacts = new ArrayList<ContactEntry>();
        filteredContacts = new ArrayList<ContactEntry>();
        // The cast assumes the settings return a HashSet. A null result falls back to an empty
        // set, so the size() and contains() calls below never see null.
        selectedIds = (HashSet<String>) WearableSettings.getInstance(this).getCommVipContactIds();
        if (selectedIds == null) {
            selectedIds = new HashSet<String>();
        }

        ListView listView = (ListView) findViewById(R.id.add_vip_contact_list);
        // Multiple choice with unfocusable items lets row taps reach the item click listener.
        // showContacts repeats this setup each time it binds an adapter.
        final int choiceMode = ListView.CHOICE_MODE_MULTIPLE;
        listView.setItemsCanFocus(false);
        listView.setChoiceMode(choiceMode);

        saveButton = (ImageView) findViewById(R.id.set_goal_save);
        backButton = (ImageView) findViewById(R.id.back_button);
        selectedCountText = (TextView) findViewById(R.id.communication_selected_num);
        searchKeyword = "";
        searchText = (EditText) findViewById(R.id.contact_search_text);
        searchButton = (ImageButton) findViewById(R.id.contact_search_btn);
        searchText.setHint(R.string.contact_search_hint);
        searchText.setHighlightColor(R.color.color_hint_content_text);
        searchText.addTextChangedListener(new TextWatcher() {
            public void afterTextChanged(Editable s) {
            }

            public void beforeTextChanged(CharSequence s, int start, int count,
                int after) {
            }

            public void onTextChanged(CharSequence s, int start, int before,
                int count) {
              // Filtering always starts from the full contacts list, so deleting characters widens
              // the result again. An empty query matches every name, since every string contains
              // the empty string.
              filteredContacts.clear();
              int i,j;
              int max = contacts.size();
              for (i = 0; i < max; i++) {
                // The name match ignores case by upper-casing both sides, e.g. the query "an"
                // matches "Ann".
                if (contacts.get(i).name.toUpperCase().contains(s.toString().toUpperCase())) {
                    filteredContacts.add(contacts.get(i));
                  } else {
            		  int phoneNum = contacts.get(i).phones.size();
            		  for (j = 0; j < phoneNum; j++) {
            			  // The number match is a plain substring test, e.g. "555" matches "+1 555
            			  // 0100". The break keeps a contact with several matching numbers from
            			  // being added more than once.
            			  if (contacts.get(i).phones.get(j).contains(s)) {
                              filteredContacts.add(contacts.get(i));
                              break;
                          }
            		  }
            	  }
              }
              showContacts(filteredContacts);
            }

        });

        // Shows the count against the cap, e.g. "3/10".
        selectedCountText.setText(selectedIds.size() + "/" + maxSelectCount);

        saveButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Persists the in-memory selection before the VIP data is refreshed, so
                // saveVipContacts sees the new ids.
                WearableSettings.getInstance(AddVipContactsActivity.this).setCommVipContactIds(selectedIds);
                CommunicationActivity.saveVipContacts(AddVipContactsActivity.this);
                AddVipContactsActivity.this.finish();;
            }
        });

        backButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
            	WearableSettings settings = WearableSettings.getInstance(AddVipContactsActivity.this);
            	// Back writes the value just read from settings rather than selectedIds, so edits
            	// made here are not stored. It then runs the same refresh and finish as save.
            	settings.setCommVipContactIds(settings.getCommVipContactIds());
                CommunicationActivity.saveVipContacts(AddVipContactsActivity.this);
                AddVipContactsActivity.this.finish();
            }
        });

    }
    
    @Override 
	public boolean onKeyDown(int keyCode, KeyEvent event){  
		//判断事件是否是点击返回键 ，是则结束Activity
		boolean handled = false;
		// Only a first, non-repeated back event runs this path. Repeated events and all other keys
		// go to the default handling.
		if(keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0){
			WearableSettings settings = WearableSettings.getInstance(this);
        	settings.setCommVipContactIds(settings.getCommVipContactIds());
            CommunicationActivity.saveVipContacts(AddVipContactsActivity.this);
            finish();
			handled = true;
        }else{
        	handled = super.onKeyDown(keyCode, event);
        }  
		
		return handled;
	}


    private void loadContacts() {
        searchKeyword = searchText.getText().toString();
        // Contacts are read on a separate thread. The result comes back through handler, which
        // also dismisses the dialog shown below.
        loadThread = new Thread(new ContactsLoader(getContentResolver()));
        loadThread.start();
        // The dialog is indeterminate and can be cancelled with back but, per the next line, not
        // by touching outside it. Cancelling it does not stop the loader thread.
        loadingDialog = ProgressDialog.show(this, getResources().getString(R.string.str_loading_notice),
                getResources().getString(R.string.str_loading_notice), true,
                true);
        loadingDialog.setCanceledOnTouchOutside(false);
    }
    @Override
    protected void onResume() {
        // Reloading on every resume picks up contact changes made while the activity was hidden
        // and re-marks entries from selectedIds.
        loadContacts();

        super.onResume();
    }

    Thread loadThread;

    final private static String TAG = "AddVipContactsActivity";

    /**
     * Created on the main thread, so handleMessage runs where the list view may be touched. The
     * loader thread only posts to it.
     */
    Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
            case msgContactsLoaded:
                if (loadingDialog != null) {
                    loadingDialog.dismiss();
                }
                // The loader hands over its own list, so the shown list changes only here.
                contacts = (ArrayList<ContactEntry>) msg.obj;
                showContacts(contacts);
                break;
            default:
                break;
            }
        }
    };

    /**
     * Binds a fresh adapter for the given list, which may be contacts or filteredContacts. It
     * reinstalls the click listener tied to that adapter, so positions map to the right entries. A
     * null list leaves the view unchanged.
     */
    void showContacts(ArrayList<ContactEntry> contacts) {
        ListView listView = (ListView) findViewById(R.id.add_vip_contact_list);
        if (contacts != null) {
            Logger.log(TAG, "contacts size:" + contacts.size());
            Log.d(TAG, "contacts size:" + contacts.size());
            final VipContactsAdapter adapter = new VipContactsAdapter(this,
                    contacts);
            listView.setAdapter(adapter);
            final int choiceMode = ListView.CHOICE_MODE_MULTIPLE;
            listView.setItemsCanFocus(false);
            listView.setChoiceMode(choiceMode);
            listView.setOnItemClickListener(new OnItemClickListener() {

                @Override
                public void onItemClick(AdapterView<?> parent, View view,
                        int position, long id) {
                    VipContactsAdapter.VipContactViewHolder holder = (VipContactsAdapter.VipContactViewHolder) view
                            .getTag();
                    // The entry comes from the adapter's own list, so position indexes the
                    // currently shown, possibly filtered, entries.
                    ContactEntry contactEntry = adapter.items.get(position);
                    if (!contactEntry.selected) {
                        // At the cap, a tap on an unselected row changes nothing. For example,
                        // with 10 ids chosen an eleventh contact stays unselected and the text
                        // stays "10/10".
                        if (selectedIds.size() < maxSelectCount) {
                            selectedIds.add(contactEntry.contactId);
                            contactEntry.selected = true;

                            // name.substring(0, 1) cannot fail because the loader never leaves a
                            // name empty. The selected flag passed to createAvatar redraws just
                            // this row's image without rebinding the list.
                            holder.imageView.setImageBitmap(adapter.createAvatar(
                                    view,
                                    contactEntry.photoUri,
                                    contactEntry.name.substring(0, 1)
                                            .toUpperCase(), true, position));
                        }
                    } else {
                        // Removal needs no limit check, and it also drops ids that were selected
                        // in an earlier session.
                        selectedIds.remove(contactEntry.contactId);
                        contactEntry.selected = false;
                        holder.imageView.setImageBitmap(adapter.createAvatar(
                                view,
                                contactEntry.photoUri,
                                contactEntry.name.substring(0, 1).toUpperCase(),
                                false, position));
                    }

                    // Refreshed after every tap, including taps ignored at the cap.
                    selectedCountText.setText(selectedIds.size()
                            + "/"
                            + String.valueOf(maxSelectCount));
                }
            });
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        // Clears both lists and the set. Selections not stored through the save button are dropped
        // here.
        contacts.clear();
        filteredContacts.clear();
        selectedIds.clear();

        super.onDestroy();
    }
    /**
     * One picker row: a contact merged from one or more phone rows that share a contact id.
     */
    public final class ContactEntry {

        protected ContactEntry() {
        }
        public String name;
        public ArrayList<String> phones = new ArrayList<String>();
        /**
         * Header letter for the list, or "" when an earlier entry in the same run already carries
         * this letter.
         */
        public String sectionLetter;
        public String photoUri;
        public boolean selected = false;
        public String contactId;
        @Override
        public String toString() {
            // Gives the name on its own line, then the numbers separated by commas, e.g.
            // "Ann\n123,456". The flag suppresses the comma before the first number.
            String str = name + "\n";
            boolean flag = true;
            for (String s : phones) {
                str += (flag ? "" : ",") + s;
                flag = false;
            }
            return str;
        }
    }

    /**
     * Runs off the main thread. It queries phone rows, merges them by contact id into a list of its
     * own, then posts that list with message 0x1 to handler.
     */
    class ContactsLoader implements Runnable {
        private ContentResolver resolver;
        public ContactsLoader(ContentResolver resolver) {
            this.resolver = resolver;
        }
        public String toPinyin(String chinese)
        {
                String result = "";
                ArrayList<PinyinHelper.PinyinToken> tokens = PinyinHelper.getInstance().toTokens(
                        chinese);
                StringBuilder builder = new StringBuilder();
                // Each token contributes its pinyin when it has one and its original text
                // otherwise, so non-Chinese characters pass through as they are.
                if (null != tokens && tokens.size() > 0) {
                    for (PinyinHelper.PinyinToken token : tokens) {
                        // token type 2 carries a pinyin transcription
                        if (2 == token.type) {
                            builder.append(token.pinyin);
                        } else {
                            builder.append(token.text);
                        }
                    }
                }
                // An empty result becomes a single space so callers can always take substring(0,
                // 1); for example, no tokens gives " ".
                if (builder.toString().length() > 0) {
                    result = builder.toString();
                } else {
                    result = builder.toString() + " ";
                }

                return result;
        }

        public boolean isChineseChar(char chineseChar) {

            // Only a name's first character is tested, through startsWithChinese, to choose
            // between a pinyin-based and a plain section letter.
            if (chineseChar >= 0x4E00 && chineseChar <= 0x29FA5) { // 此处把汉字和日本字符当作同一种语言。
                return true;
            } else {
                return false;
            }
        }

        public boolean startsWithChinese(String inputString) {
            // Null, empty or all-blank strings count as not starting with Chinese.
            if (inputString != null && !"".equals(inputString.trim())) {
                return isChineseChar(inputString.charAt(0));
            }
            return false;
        }

        /**
         * Maps a contacts-provider uri to a contact lookup uri. Contact item uris pass through,
         * while raw-contact item uris and legacy-authority uris are looked up by their id. Any
         * other type or authority throws IllegalArgumentException, as does a null uri.
         */
        public Uri resolveContactUri(ContentResolver contentResolver, Uri uri) {
            if (null == uri) {
                throw new IllegalArgumentException("uri must not be null");
            }
            String uriAuthority = uri.getAuthority();
            if (ContactsContract.AUTHORITY.equals(uriAuthority)) {
                String type = contentResolver.getType(uri);
                if (ContactsContract.Contacts.CONTENT_ITEM_TYPE.equals(type)) {
                    // already a contact uri
                } else if (ContactsContract.RawContacts.CONTENT_ITEM_TYPE.equals(type)) {
                    long contactId = ContentUris.parseId(uri);
                    uri = ContactsContract.RawContacts.getContactLookupUri(
                            contentResolver, ContentUris.withAppendedId(
                                    ContactsContract.RawContacts.CONTENT_URI,
                                    contactId));
                } else {
                    throw new IllegalArgumentException(
                            "uri format is unknown");
                }
            } else if ("contacts".equals(uriAuthority)) { // legacy contacts authority
                long contactId = ContentUris.parseId(uri);
                uri = ContactsContract.RawContacts.getContactLookupUri(
                        contentResolver, ContentUris.withAppendedId(
                                ContactsContract.RawContacts.CONTENT_URI,
                                contactId));
            } else {
                throw new IllegalArgumentException("uri authority is unknown");
            }
            return uri;
        }

        @Override
        public void run() {
            Uri uri = Phone.CONTENT_URI;
            String[] projection = {
                    Phone.CONTACT_ID,
                    Phone.NUMBER,
                    Phone.DISPLAY_NAME,
                    Phone.PHOTO_THUMBNAIL_URI
            };
            Cursor cursor;
            try {
                // If this call throws, the exception is logged and uri keeps Phone.CONTENT_URI,
                // because the assignment never runs.
                uri = resolveContactUri(resolver, uri);
            } catch (Exception e) {
                Logger.log(TAG, e.toString());
            }

            // With the "((" prepended in the query, the selection reads ((name NOTNULL) AND (has
            // number=1) AND (name != '' )). It keeps only named contacts that have a number.
            String notSureCondition = Phone.DISPLAY_NAME
                    + " NOTNULL) AND ("
                    + Phone.HAS_PHONE_NUMBER
                    + "=1) AND ("
                    + Phone.DISPLAY_NAME + " != '' ))";

            // Rows come sorted by the primary sort key, which the section-letter logic below
            // relies on: a letter is only set when it differs from the previous row's letter.
            cursor = resolver.query(uri, projection, "(("
                    + notSureCondition,
                    null, Phone.SORT_KEY_PRIMARY
                            + " ASC ");

            ArrayList<ContactEntry> contacts = new ArrayList<ContactEntry>();

            HashSet<String> tmpSelectedIds = new HashSet<String>();

            // tmpContacts maps a contact id to its entry, so further phone rows of the same
            // contact extend one entry instead of creating another. tmpPhones records which ids
            // already have numbers.
            HashMap<String, ArrayList<String>> tmpPhones = new HashMap<String, ArrayList<String>>();
            HashMap<String, ContactEntry> tmpContacts = new HashMap<String, ContactEntry>();
            try {
                if (cursor != null && cursor.getCount() > 0) {
                    Logger.log(TAG, "contacts cursor count:" + cursor.getCount());
                    Log.d(TAG, "contacts cursor count:" + cursor.getCount());
                    String preSectionLetter = "";

                    while (cursor.moveToNext()) {
                        // Column indexes follow the projection order: 0 id, 1 number, 2 name, 3
                        // photo thumbnail.
                        String contactId = cursor.getString(0);
                        ContactEntry contact = null;
                        // added stays true only for the first row of a contact id. It decides
                        // whether the entry joins the result list and whether its section letter
                        // may be blanked.
                        boolean added = true;
                        if (tmpContacts.containsKey(contactId)) {
                            contact = tmpContacts.get(contactId);
                            if (null == contact) {
                                contact = new ContactEntry();
                                tmpContacts.put(contactId, contact);
                            }
                            added = false;
                        } else {
                            contact = new ContactEntry();
                            tmpContacts.put(contactId, contact);
                        }
                        contact.name = cursor.getString(2);
                        // Null and empty names both become " ", so the substring(0, 1) calls below
                        // and in the click handler never fail.
                        contact.name = contact.name == null ? " " : contact.name;
                        contact.name = contact.name.length() > 0 ? contact.name : contact.name + " ";
                        String name = contact.name;

                        String sectionLetter = "";

                        if (startsWithChinese(name)) {
                            // strip punctuation before taking the first character's pinyin
                            Pattern p = Pattern
                                    .compile("[`~!@#$%^&*()+=|{}':;',\\[\\].<>/?~\uff01@#\uffe5%\u2026\u2026&*\uff08\uff09\u2014\u2014+|{}\u3010\u3011\u2018\uff1b\uff1a\u201d\u201c\u2019\u3002\uff0c\u3001\uff1f]");
                            Matcher m = p.matcher(name);
                            name = m.replaceAll("").trim();
                            // A name made only of punctuation strips to "" and is padded to " "
                            // before conversion.
                            name = name.length() > 0 ? name : name + " ";
                            String pinyin = toPinyin(name.substring(0,
                                    1));

                            sectionLetter = pinyin.substring(0, 1)
                                    .toUpperCase();
                        } else {
                            sectionLetter = contact.name.substring(0, 1).toUpperCase();
                        }

                        // Only the first contact in a run with the same letter carries the letter.
                        // The rest get "", so each group shows one header. A further row of the
                        // same contact keeps the letter it already has.
                        if(sectionLetter.compareTo(preSectionLetter) != 0) {
                            contact.sectionLetter = sectionLetter;
                            preSectionLetter = sectionLetter;
                        } else if (added) {
                            contact.sectionLetter = "";
                        }

                        contact.photoUri = cursor.getString(3);
                        contact.contactId = cursor.getString(0);

                        // The first row of a contact adds its number in the else branch. Each
                        // later row clears the tracked list, puts its own number in it and copies
                        // that single number onto contact.phones. Every row thus contributes
                        // exactly one number.
                        String number = cursor.getString(1);
                        if (tmpPhones.containsKey(contact.contactId)) {
                            ArrayList<String> addresses = tmpPhones.get(contact.contactId);
                            if (null == addresses) {
                                addresses = new ArrayList<String>();
                                addresses.add(number);
                                tmpPhones.put(contact.contactId, addresses);
                            } else {
                                addresses.clear();
                                addresses.add(number);

                                for (String address : addresses) {
                                    Logger.log(TAG, " phones size: " + contact.phones.size());
                                    contact.phones.add(address);
                                }
                            }
                        } else {
                            if (!tmpPhones.containsKey(contact.contactId)) {
                                ArrayList<String> addresses = new ArrayList<String>();
                                addresses.add(number);
                                contact.phones.add(number);
                                tmpPhones.put(contact.contactId, addresses);
                            }
                        }

                        // Marks entries that are already chosen, so the list shows their stored
                        // state. selectedIds is read here from the loader thread.
                        if (selectedIds.contains(contact.contactId)) {
                            tmpSelectedIds.add(contact.contactId);
                            contact.selected = true;
                        }

                        // Only the first row of a contact id appends its entry, so each contact
                        // appears once in the posted list.
                        if (added) {
                            contacts.add(contact);
                        }
                    }
                }

            } catch (Exception e) {
                // Any failure while reading is logged, and the entries built so far are still
                // posted below.
                Logger.log(TAG, e.toString());
            }
            finally {

                // Closing in finally releases the cursor even when reading fails part way.
                if (cursor != null) {
                    cursor.close();
                    cursor = null;
                }

            }

            // The list is sent even when empty, for example when the query returned no cursor, so
            // the handler still dismisses the loading dialog.
            Message msg = new Message();
            msg.what = msgContactsLoaded;
            msg.obj = contacts;

            handler.sendMessage(msg);

        }

    }

}
