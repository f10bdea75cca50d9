/*
 * Frames and parses the binary packets exchanged with the band. Each packet has an 18-byte header
 * (magic, length, sid, type, flags, payload CRC16, parameter) followed by an optional payload: two
 * zero bytes, a command id, then items of event id, 2-byte little-endian length and data. For
 * outgoing packets, PacketBuilder lays out the payload and buildFrame wraps it. For incoming
 * packets, dispatchPacket checks the header, length and CRC, then matches each item against the
 * BleCommand registry and runs its dispatch on a shared thread pool. Static state includes the
 * sequence counter, the last parameter seen per packet type for duplicate suppression, the last
 * failing parameter, and the accepted packet length.
 */
package com.obdarel.wearable.smartband2.ble;

import android.util.Log;

import com.obdarel.wearable.smartband2.util.Logger;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class BleProtocol {

	private static final String TAG = "ST/"
			+ BleProtocol.class.getSimpleName();

	/**
	 * Incremented under the class lock, and only its low 16 bits are handed out.
	 */
	private static int sequence = 0;

	private static int lastErrSid = 0;

	/**
	 * Parameter of the previous type-4 packet; lastSid below does the same for type 2.
	 */
	private static int lastSidAlt = 0;

	private static int lastSid = 0;

	/**
	 * Only values from 400 to 520 are ever stored here; maxPayloadLength derives from it.
	 */
	private static int pktLength = 520;

	public static interface BleCallback {

		public void onConnected();

		public void onBindQuickBindCallback(long time, boolean isSuccess);

		public void onGetCUREFDataCallback(long time, byte[] value);

		public void onBindBindCallback(long time, boolean isSuccess);

		public void onBindLoginCallback(long time, boolean isSuccess, int code);
		
		public void onCheckProtocolVersionCallback(int resultCode, int compatMainVersion,
				int compatSubVersion);
		public void onCommonCmdCallback(long time, int sid, int resultCode);

		public void onGetProtocolVersionCallback(int u4CheckVer, int mainver,
				int firstver);

		public void onAckCallback(int event, long time, int sid, int retCode,
				int len);

		public void showToast(String info);

		public void addReSendQueue(int sid);
		public void onSetSpeedRsp(boolean result);
		public void onSendCommandChannelIdle();
	}

	public static void setPktLength(int PktLen) {
		// Out-of-range values are ignored without notice, so the previous length stays in effect.
		if (PktLen >= 400 && PktLen <= 520) {
			pktLength = PktLen;
			Log.v(TAG, "setPktLength:" + pktLength);
		}

	}

	/**
	 * Using -1 means no 16-bit parameter matches, so the next packet of each type is dispatched
	 * and the next error is always reported.
	 */
	public static void resetLastSids() {
		lastErrSid = -1;
		lastSidAlt = -1;
		lastSid = -1;
	}

	public static synchronized int nextSid() {
		sequence = sequence + 1;
		// Wraps after 65535, for example sequence 65536 returns 0.
		return sequence & 0xFFFF;
	}

	public static synchronized int currentSid() {
		return sequence & 0xFFFF;
	}

	public static byte[] encodeCommand(BleCommand command, byte[] data) {
		PacketBuilder packet = new PacketBuilder(command);

		packet.addItem(command, data);

		return packet.toBytes();
	}

	public static byte[] buildAuthPayload(String currentUserId, String password) {
		// Layout: user id in bytes 0-31 and password in bytes 32-63, each cut to 32 bytes and
		// zero-padded, with byte 64 set to 1.
		byte[] payload = new byte[65];
		int len;

		len = currentUserId.length();
		System.arraycopy(currentUserId.getBytes(), 0, payload, 0,
				len > 32 ? 32 : len);

		byte[] passwordBytes = password.getBytes();
		len = passwordBytes.length;
		System.arraycopy(passwordBytes, 0, payload, 32, len > 32 ? 32 : len);
		payload[64] = (byte) 1;
		return payload;
	}

	public static byte[] buildAuthPayloadAlt(String currentUserId,
			String password) {
		byte[] data = new byte[65];
		int len;

		len = currentUserId.length();
		System.arraycopy(currentUserId.getBytes(), 0, data, 0, len > 32 ? 32
				: len);

		byte[] passwordBytes = password.getBytes();
		len = passwordBytes.length;
		System.arraycopy(passwordBytes, 0, data, 32, len > 32 ? 32 : len);
		data[64] = (byte) 1;
		return data;
	}

	public static byte[] buildQuickBindCommand(String userId, String password) {
		BleCommand command = BleCommand.fromName("QUICK_BIND");
		// Same 65-byte user id, password and flag layout as buildAuthPayload, then encoded as a
		// QUICK_BIND item.
		byte[] data = new byte[65];
		int len;

		len = userId.length();
		System.arraycopy(userId.getBytes(), 0, data, 0, len > 32 ? 32 : len);
		byte[] passwordBytes = password.getBytes();
		len = passwordBytes.length;
		System.arraycopy(passwordBytes, 0, data, 32, len > 32 ? 32 : len);
		data[64] = (byte) 1;

		return BleProtocol.encodeCommand(command, data);
	}

	public static byte[] buildLoginCommand(String token) {
		BleCommand command = BleCommand.fromName("LOGIN");
		int len = 0;
		// Token goes in bytes 0-31 and byte 32 is 1; a null or empty token leaves the first 32
		// bytes zero.
		byte[] data = new byte[33];
		if (token != null) {
			len = token.length();
		}
		if (len > 0) {
			System.arraycopy(token.getBytes(), 0, data, 0, len > 32 ? 32 : len);
		}
		data[32] = (byte) 1;
		return BleProtocol.encodeCommand(command, data);
	}

	public static byte[] buildPacket(int sid, int type, int typeFlag) {
		// Header-only frame with flag byte 12 set to 1 and typeFlag in byte 13.
		return BleProtocol.buildFrame(sid, type, 1, typeFlag, null);
	}

	public static byte[] buildFrame(int sid, int type, int flag, int subFlag,
			byte[] data) {
		int dataLen = data == null ? 0 : data.length;
		// The length field counts 8 header bytes plus data, for example 10 data bytes give a
		// length of 18 and a total of 28; readPayloadLength subtracts the 8 again.
		int totalLen = 18 + dataLen;

		byte[] packet = new byte[totalLen];

		// 0-1Head
		packet[0] = (byte) 0xBA;
		packet[1] = (byte) 0xAB;

		// 2-3Length
		int len = 8 + dataLen;

		packet[2] = (byte) (len & 0xFF);
		packet[3] = (byte) ((len & 0xFF00) >> 8);

		packet[4] = 0x00;
		packet[5] = 0x00;

		// 6-7Frame
		packet[6] = (byte) (sid % 256);
		packet[7] = (byte) (sid / 256);

		// 8-9Type
		packet[8] = 0x01;
		packet[9] = 0x00;

		// 10-11--->Reserved
		packet[10] = 0x00;
		packet[11] = 0x00;

		// 12ACKFlag 13 error flag
		packet[12] = (byte) flag;
		packet[13] = (byte) subFlag;

		// 14-15--->PayloadCRC
		int pktCRC = Crc16.checksum(data);
		packet[14] = (byte) (pktCRC & 0xFF);
		packet[15] = (byte) ((pktCRC & 0xFF00) >> 8);

		// 16-17Parameter
		packet[16] = (byte) (type & 0xFF);
		packet[17] = (byte) ((type & 0xFF00) >> 8);

		// 18---Data
		if (dataLen > 0) {
			System.arraycopy(data, 0, packet, 18, dataLen);
		}

		return packet;
	}

	public static byte[] buildFramePayload(int sid, int type, byte[] data) {

		// Data frame with both the ack and error flags cleared.
		byte[] packet = BleProtocol.buildFrame(sid, type, 0, 0, data);

		return packet;
	}

	public static int readMagic(byte[] packet) {
		// Reads bytes 0-1 little-endian, so BA AB gives 0xABBA, the value the parsers require.
		return ((packet[0] & 0xFF) | (((packet[1] << 8) & 0xFF00)));
	}

	public static int readParam(byte[] packet) {
		return ((packet[16] & 0xFF) | (((packet[17] << 8) & 0xFF00)));
	}

	public static int readCrc(byte[] packet) {
		return ((packet[14] & 0xFF) | (((packet[15] << 8) & 0xFF00)));
	}

	public static int readPayloadLength(byte[] packet) {
		int dataLength = ((packet[2] & 0xFF) | (((packet[3] << 8) & 0xFF00)));

		// Length fields of 8 or less mean no payload.
		if (dataLength > 8) {
			dataLength -= 8;
		} else {
			dataLength = 0;
		}

		return dataLength;
	}

	/**
	 * The packet must hold at least 18 plus the declared payload bytes, or the copy throws;
	 * dispatchPacket checks the exact length first.
	 */
	public static boolean verifyCrc(byte[] packet) {
		int actualCrc = 0;
		int payloadLength = readPayloadLength(packet);

		if (payloadLength > 0) {
			byte[] data = new byte[payloadLength];
			System.arraycopy(packet, 18, data, 0, payloadLength);

			actualCrc = Crc16.checksum(data);
		}

		int expectedCrc = BleProtocol.readCrc(packet);

		return expectedCrc == actualCrc;
	}

	public static boolean isAck(byte[] packet) {
		return packet[12] == 1;
	}

	public static boolean isError(byte[] packet) {
		return packet[13] == 1;
	}

	public static int readSid(byte[] packet) {
		return ((packet[6] & 0xFF) | (((packet[7] << 8) & 0xFF00)));
	}

	public static int readType(byte[] packet) {
		return ((packet[8] & 0xFF) | (((packet[9] << 8) & 0xFF00)));
	}

	public static void dispatchPacket(final BleCallback callback,
			final long time, byte[] packet) {
		// A missing callback or a packet shorter than the header is dropped without any callback.
		if (callback == null || packet.length < 18) {
			return;
		}

		int magic = BleProtocol.readMagic(packet);

		if (magic != 0xABBA) {
			Log.w(TAG, "Magic is not match");
			return;
		}

		final int sid = BleProtocol.readSid(packet);

		// Bytes 8-9 give the packet type; only types 2 and 4 get duplicate tracking.
		final int header = readType(packet);

		boolean isAck = BleProtocol.isAck(packet);

		boolean isErr = BleProtocol.isError(packet);

		final int dataLength = BleProtocol.readPayloadLength(packet);

		final int actualCrc = BleProtocol.readCrc(packet);

		// previous sid of the same packet type, used to skip duplicates
		int lastSid = 0;
		// Bytes 16-17 are what callbacks receive as the sid and what duplicate and error tracking
		// compare, not bytes 6-7.
		final int sendNeedSid = readParam(packet);

		// The stored value is replaced before any validation, so a packet that later fails its CRC
		// still counts as seen. Other types leave lastSid at 0 and are never skipped.
		switch (header) {

		case 0x02:
			lastSid = BleProtocol.lastSid;
			BleProtocol.lastSid = sendNeedSid;

			break;

		case 0x04:
			lastSid = BleProtocol.lastSidAlt;
			BleProtocol.lastSidAlt = sendNeedSid;
			break;
		}

		// A bare ack, with no payload, a zero CRC field and the ack flag set, reports result 1, or
		// 0 when the error flag is set.
		if (dataLength == 0 && actualCrc == 0 && isAck) {
			callback.onCommonCmdCallback(time, sendNeedSid, isErr ? 0 : 1);
			Log.i(TAG, "->Get an ack pkt(" + sendNeedSid + "), Flag Err is  "
					+ isErr);
			return;
		}

		// Other empty-payload packets are acknowledged with return code 0 and size 0.
		if (dataLength == 0) {
			Log.v(TAG, "No key data");

			callback.onAckCallback(header, time, sendNeedSid, 0, 0);

			return;
		}
		boolean isError = false;

		// The declared length must match the array exactly; otherwise the CRC is not checked.
		if ((dataLength + 18) != packet.length) {
			Log.w(TAG, "Pkt length is not match ");
			isError = true;
		}

		if (!isError && !BleProtocol.verifyCrc(packet)) {
			Log.w(TAG, "Pkt(" + sendNeedSid + ") crc is not match "
					+ String.format("0X%04X", actualCrc));
			isError = true;

		}

		// At least 21 bytes are needed: the header, the two zero bytes PacketBuilder writes, and
		// the command id at offset 20.
		if (!isError && packet.length < 21) {
			Log.w(TAG, "Pkt(" + sendNeedSid + ") is too short");
			isError = true;
		}

		if (!isError) {
			// One command id byte covers every item in the packet.
			int commandId = (packet[20] & 0xFF);
			int startAt = 21;
			int maxPayloadSize = 0;

			// each item: event id, 2-byte little-endian length, key data
			while (true) {
				if (startAt + 3 > packet.length) {
					Log.w(TAG, "Pkt(" + sendNeedSid + ") item header is truncated");
					break;
				}
				int eventId = (packet[startAt] & 0xFF);
				int keyDataLen = (packet[startAt + 1] & 0xFF)
						| (((packet[startAt + 2] << 8) & 0xFF00));
				startAt += 3;

				// An item length running past the array stops parsing and falls through to the
				// error ack below.
				if (keyDataLen > packet.length - startAt) {
					Log.w(TAG, "Pkt(" + sendNeedSid + ") item length " + keyDataLen
							+ " exceeds packet");
					break;
				}

				boolean isCmdItemFind = false;
				// Only the first registered command with a matching id and sub-id handles the
				// item.
				for (final BleCommand cmd : BleCommand.getAll()) {
					if (cmd.id == commandId && cmd.subId == eventId) {
						isCmdItemFind = true;
						byte[] data = null;

						if (keyDataLen > 0) {
							data = new byte[keyDataLen];
							System.arraycopy(packet, startAt, data, 0, keyDataLen);
							if (keyDataLen <= 32) {
								Logger.printBytes(TAG, data);
							}
						}
						// The largest payloadLength among the matched items is reported in the
						// final ack.
						int payloadSize = cmd.getPayloadLength();
						maxPayloadSize = (maxPayloadSize < payloadSize) ? payloadSize
								: maxPayloadSize;

						try {
							callback.showToast(String.format("Receive(0x%x):(0x%x) "
									+ cmd.getName() + " len = %d", sendNeedSid,
									eventId, keyDataLen));
							// Dispatch is skipped when the previous parameter of the same type
							// equals this one, unless it was 0. For example, two type-2 packets in
							// a row with parameter 7 dispatch only once, yet both are acked.
							if (lastSid == 0 || lastSid != sendNeedSid) {
								final byte[] finalData = data;
								// Dispatch runs on a pool thread, so item callbacks may run
								// concurrently with each other and after the ack below; their
								// exceptions are only logged.
								Runnable r = new Runnable() {

									@Override
									public void run() {
										try {
											cmd.dispatch(callback, time, sendNeedSid,
													finalData);
										} catch (Exception e) {
											Logger.logThrowable(TAG, "unCatch "+" Exception", e);
										}
									}

								};
								if (executor == null)
								executor = Executors.newCachedThreadPool();
								executor.execute(r);
							} else {
								Logger.logLine(TAG, "lastSid == sid :" + sendNeedSid);
							}

						} catch (Exception e) {
							Logger.logThrowable(TAG, "dispatchBleCommand key Uncaught Exception:"
									+ e.toString(), e);
						}
						break;
					}
				}

				// An unmatched item is reported with result code 1 plus the command and event ids,
				// and parsing continues with the next item.
				if (!isCmdItemFind) {
					Logger.logLine(
							TAG,
							String.format("Receive unknown event id:(0x%x,0x%x)",
									commandId, eventId));
					callback.onCheckProtocolVersionCallback(1, commandId, eventId);
				}

				startAt += keyDataLen;

				// Ends at offset 18 plus the payload length. Example: payload 10, array 28; one
				// item header at 21-23 with 4 data bytes puts startAt at 28, so the ack is sent.
				if ((startAt) >= (dataLength + 18)) {
					callback.onAckCallback(header, time, sendNeedSid, 0, maxPayloadSize);

					return;
				}
			}
		}

		// Reached after any length, CRC or item-bounds failure.
		Log.w(TAG, "Pkt(" + sendNeedSid + ") Error ,mLastErrSid = "
				+ lastErrSid);
		// The error ack, return code 1, goes out only once per parameter; repeated failures for it
		// stay silent until another one fails or resetLastSids runs.
		if (lastErrSid != sendNeedSid) {
			callback.onAckCallback(header, time, sendNeedSid, 1, 0);

			lastErrSid = sendNeedSid;
		}
	}

	private static ExecutorService executor = null;

	/**
	 * Walks items the same way as dispatchPacket but without bounds checks, so it expects a
	 * well-formed packet such as one built by buildFrame.
	 */
	public static void logPacket(byte[] packet) {
		if (packet.length < 18) {
			Log.w(TAG, "Pkt length error!");
			return;
		}

		int magic = ((packet[0] & 0x000000FF) | (((packet[1] << 8) & 0x0000FF00)));

		if (magic != 0xABBA) {
			Log.w(TAG, "Magic = " + magic + " is not match " + 0xABBA);
			return;
		}

		int dataLength = readPayloadLength(packet);

		Log.v(TAG, currentTimeString() + "Send a pkt to Ble Device "
				+ readSid(packet));

		if (dataLength == 0) {
			return;
		}

		byte level3 = packet[18];
		// The low nibble of byte 18 is logged as the L3 value.
		level3 = (byte) (level3 & 0x0000000F);

		int commandId = (packet[20] & 0xFF);
		Log.v(TAG,
				"Pkt L3(" + level3 + ") command   : "
						+ String.format("MODULE: %02X", commandId));

		int startAt = 21;

		do {
			int eventId = (packet[startAt] & 0xFF);
			startAt += 1;
			int keyDataLen = (packet[startAt] & 0xFF)
					| (((packet[startAt + 1] << 8) & 0xFF00));
			startAt += 2;

			for (final BleCommand cmd : BleCommand.getAll()) {
				if (cmd.id == commandId && cmd.subId == eventId) {
					Logger.printLine(TAG, "Event ID (" + eventId + "): "
							+ cmd.getName() + " kLen: " + keyDataLen);
					if (keyDataLen > 0 && keyDataLen < 200) {
						Logger.printBytesFrom(TAG, packet, packet.length, startAt, false);
					}
					break;
				}
			}

			startAt += keyDataLen;

		} while (startAt < (dataLength + 18));
	}

	public static String formatTime(long time) {
		Date date = new Date(time);
		// Formats hours, minutes, seconds and milliseconds in the default time zone, with a
		// trailing space.
		SimpleDateFormat formatter = new SimpleDateFormat("HH:mm:ss .SSS ");
		return formatter.format(date);
	}

	public static String currentTimeString() {
		Long tsLong = System.currentTimeMillis();
		Date date = new Date(tsLong);
		SimpleDateFormat formatter = new SimpleDateFormat("HH:mm:ss .SSS ");
		return formatter.format(date);
	}

	public static int maxPayloadLength() {
		// Subtracts the 18-byte header, the 3-byte payload prefix and one 3-byte item header, so
		// 520 gives 496.
		return pktLength - 18 - 3 - 3;
	}

	/**
	 * Builds a payload whose items all share one command id; toBytes sizes the array with
	 * totalLength and then fills it.
	 */
	private static class PacketBuilder {

		private final int reserved1 = 0;

		private final int reserved2 = 0;

		private int cmdId;

		ArrayList<PacketItem> items;

		public PacketBuilder(BleCommand cmd) {
			cmdId = cmd.id;
			items = new ArrayList<PacketItem>();
		}

		public void addItem(BleCommand cmd, byte[] data) {
			// The payload carries a single command id byte, so items for another id are logged and
			// dropped.
			if (cmd.id != cmdId) {
				Log.e(TAG, "command not match! " + cmd.getName());
				return;
			}

			items.add(new PacketItem(cmd.subId, data));
		}

		public int totalLength() {
			// The 3 counts the two zero bytes and the command id written by writeTo.
			int len = 3;

			for (PacketItem item : items) {
				len += item.length();
			}
			return len;
		}

		public int writeTo(byte[] data) {
			int index = 0;

			// dispatchPacket skips these two bytes and reads the command id at frame offset 20.
			data[index++] = (byte) 0;
			data[index++] = (byte) 0;

			data[index++] = (byte) (cmdId & 0xFF);

			for (PacketItem item : items) {
				index += item.writeTo(data, index);
			}

			return index;
		}

		public byte[] toBytes() {
			byte[] pkt = new byte[this.totalLength()];

			writeTo(pkt);

			return pkt;
		}
	}

	private static class PacketItem {

		private byte[] data;

		private int itemId;

		public PacketItem(int eventId, byte[] keyData) {
			itemId = eventId;
			data = keyData;
		}

		public int length() {
			// One id byte and two length bytes, plus the data if any.
			return data == null ? 3 : 3 + data.length;
		}

		public int writeTo(byte[] raw, int index) {
			int count = 0;

			raw[index++] = (byte) (itemId & 0xFF);

			if (data == null) {
				raw[index++] = (byte) 0;
				raw[index++] = (byte) 0;
			} else {
				// Length is written little-endian, low byte first.
				raw[index++] = (byte) (data.length & 0xFF);
				raw[index++] = (byte) ((data.length >> 8) & 0xFF);

				System.arraycopy(data, 0, raw, index, data.length);

				count = data.length;
			}

			// Returns the bytes written so the caller can advance its index.
			return count + 3;
		}
	}
}
