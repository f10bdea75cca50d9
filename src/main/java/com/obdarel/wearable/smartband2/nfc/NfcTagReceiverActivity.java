/*
 * Handles an NFC discovery intent and finishes inside onCreate. parseNfcIntent logs the bytes of
 * the English language code and, for NDEF tags, builds text from the first record's payload and
 * type, which is used only in logs. readNfcTagInfo runs only while WearableSettings.isGif() is
 * false. It puts the first record's raw payload and the tag id into an intent for
 * NfcHandlerService, and handler message 1 starts that service 500 ms later. The delayed message
 * is posted before finish() is called.
 */
package com.obdarel.wearable.smartband2.nfc;

import android.app.Activity;
import android.content.Intent;
import android.nfc.NdefMessage;
import android.nfc.NdefRecord;
import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Parcelable;
import android.util.Log;

import com.obdarel.wearable.smartband2.preference.WearableSettings;
import com.obdarel.wearable.smartband2.util.Logger;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.nio.charset.Charset;
import java.util.Locale;

public class NfcTagReceiverActivity extends Activity {

  /**
   * Filled only by readNfcTagInfo just before message 1 is sent, and message 1 is sent nowhere
   * else.
   */
  private Intent serviceIntent;
  private String payloadText = "";
  private String typeText = "";
  
  /**
   * Only message 1 has an effect; it starts the prepared service intent.
   */
  Handler handler = new Handler() {
    public void handleMessage(Message msg) {
      super.handleMessage(msg);
      switch (msg.what) {
      case 1:
        startService(serviceIntent);
        break;
        
        default:
          break;
      }
    };
  };
  
  protected void onCreate(Bundle savedInstanceState) {
    Log.i("NfcLog", "enter the my nfc MainActivity");
    super.onCreate(savedInstanceState);
    
    final Intent intent = getIntent();
    parseNfcIntent(intent);
    
    if(!WearableSettings.getInstance(this).isGif()){
    	
        // UnsupportedEncodingException is a subclass of IOException, so this catch covers it;
        // UTF-8 is a charset every Java platform must support.
        try {
            readNfcTagInfo(intent);
          } catch (IOException e) {
            e.printStackTrace();
          }
    }else{
		Log.i("NfcLog", "first launch apk process is not finished, return directly");
	}
    
    finish();
  }

  @Override
  public void onDestroy() {
    super.onDestroy();
    Log.i("NfcLog", "onDestroy()");
  }
  
  private void readNfcTagInfo(Intent intent) throws UnsupportedEncodingException {
    
	Logger.info("NfcLog", "---readNfcTagInfo---");
	Tag tag = intent.getParcelableExtra(NfcAdapter.EXTRA_TAG);
	
    if (NfcAdapter.ACTION_NDEF_DISCOVERED.equals(intent.getAction())) {
      Logger.info("NfcLog", "This is a NDEF TAG");
      
      NdefMessage[] ndefMessage = null;
      Parcelable[] rawMsgs = intent.getParcelableArrayExtra(NfcAdapter.EXTRA_NDEF_MESSAGES);
      Logger.info("NfcLog", "rawMsgs.length = " + rawMsgs.length);
      
      if (rawMsgs != null) {
        ndefMessage = new NdefMessage[rawMsgs.length];
        for (int i = 0; i < rawMsgs.length; i++) {
          ndefMessage[i] = (NdefMessage) rawMsgs[i];
        }
      }
      
      // Only the first record of the first NDEF message is used.
      NdefRecord[] records = ndefMessage[0].getRecords();
      byte[] payloadValue = records[0].getPayload();
      byte[] tag_uid = tag.getId();
      
      serviceIntent = new Intent(NfcTagReceiverActivity.this, NfcHandlerService.class);
      // The payload goes out as raw bytes under the key "BT_ADDRESS", and the tag id under
      // "TAG_UID".
      serviceIntent.putExtra("BT_ADDRESS", payloadValue);
      serviceIntent.putExtra("TAG_UID", tag_uid);
      handler.sendEmptyMessageDelayed(1, 500);
      
      // The decoded payload and type strings are written to the log only.
      String payload_value = new String(payloadValue, "UTF-8");
      Logger.info("NfcLog", "payload value :" + payload_value);
      
      byte[] type = records[0].getType();
      String type_value = new String(type, "UTF-8");
      Logger.info("NfcLog", "byte value :" + type_value);
    }

  }

  private void parseNfcIntent(Intent intent) {
    String action = intent.getAction();
    NdefMessage[] ndefMessages;
    if (("android.nfc.action.TAG_DISCOVERED".equals(action))
        || ("android.nfc.action.TECH_DISCOVERED".equals(action))) {
      Parcelable[] rawMessages = intent
          .getParcelableArrayExtra("android.nfc.extra.NDEF_MESSAGES");
      if (rawMessages != null) {
        ndefMessages = new NdefMessage[rawMessages.length];
        for (int i = 0; i < rawMessages.length; i++) {
          ndefMessages[i] = ((NdefMessage) rawMessages[i]);
        }
      }
    }
    // Locale.ENGLISH gives "en", so two bytes, 101 and 110, are logged.
    byte[] languageBytes = Locale.ENGLISH.getLanguage().getBytes(
        Charset.forName("US-ASCII"));
    Log.i("NfcLog", "arrayOfByte1 = " + languageBytes.length);
    int length = languageBytes.length;
    for (int i = 0; i < length; i++) {
      byte b = languageBytes[i];
      Log.i("NfcLog", "value = " + b);
    }
    if ("android.nfc.action.NDEF_DISCOVERED".equals(action)) {
      Log.i("NfcLog", "This is a NDEF TAG");
      ndefMessages = null;
      Parcelable[] rawMsgs = intent
          .getParcelableArrayExtra("android.nfc.extra.NDEF_MESSAGES");
      Log.i("NfcLog", "rawMsgs.length = " + rawMsgs.length);
      if (rawMsgs != null) {
        ndefMessages = new NdefMessage[rawMsgs.length];
        for (int i = 0; i < rawMsgs.length; i++) {
          ndefMessages[i] = ((NdefMessage) rawMsgs[i]);
        }
      }
      NdefRecord[] records = ndefMessages[0].getRecords();
      byte[] payloadValue = records[0].getPayload();
      Log.i("NfcLog", "payload length = " + payloadValue.length);
      byte[] payloadBytes = payloadValue;
      int count = payloadBytes.length;
      // Java bytes are signed, so this keeps only values from 1 to 127 and drops zero and every
      // byte at or above 0x80. For example, the bytes 0x41, 0x00, 0xC3 yield "A".
      for (int i = 0; i < count; i++) {
        if (payloadBytes[i] > 0)
          this.payloadText = (this.payloadText + String.format("%c",
              new Object[] { Byte.valueOf(payloadBytes[i]) }));
      }

      Log.i("NfcLog", "info = " + this.payloadText);
      byte[] type = records[0].getType();
      Log.i("NfcLog", "type length = " + type.length);
      byte[] typeBytes = type;
      count = typeBytes.length;
      // Unlike the payload, every type byte is appended without filtering.
      for (int i = 0; i < count; i++) {
        this.typeText = (this.typeText + String.format("%c",
            new Object[] { Byte.valueOf(typeBytes[i]) }));
      }
      Log.i("NfcLog", "info1 = " + this.typeText);
    }
    
  }
}
