/*
 * Parses a firmware image from the app's download folder, either Intel HEX (.hex) or Motorola
 * S-record (.mot, with its text obtained through CryptoGraphy.Decrypt), into Group objects that
 * each hold one contiguous run of bytes and its start address. The record parsers share
 * nextAddress: a record whose address equals nextAddress is appended to the last group, and any
 * other address opens a new group. Once a file is parsed, updateGroup prepends each group's
 * address and length header, and GetByteBuffer joins every group's bytes into one array. Only
 * nextAddress and linearAddress are reset per parse; Groups is not cleared here, so groups from an
 * earlier call stay in the list.
 */
package com.cc.ccdtdiagapp.utilities.upgrade;

import com.cc.ccdtdiagapp.CCDTDiagApp;
import com.cc.ccdtdiagapp.utilities.parser.Converter;
import com.cc.ccdtdiagapp.utilities.parser.Helper;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

public class CCDTPackets {
	/**
	 * Indexes into a decoded S-record byte array: bytes[0] is the byte count, bytes[1..4] the
	 * 32-bit address, data from bytes[5], and the last element is the checksum.
	 */
	private static final int MOT_DATA_START_INDEX = 5;
	private static final int MOT_ADDRESS_START_INDEX = 1;
	/**
	 * Character offsets in the S-record text: the type ("S3") takes chars 0-1 and the two-digit
	 * hex count takes chars 2-3.
	 */
	private static final int M_S_DATA_START_INDEX = 4;
	private static final int M_S_LENGTH_INDEX = 2;
	private static final int I_S_BYTE_DATA_INDEX = 1;
	private static final int I_ADDRESS_INDEX = 1;

	private static final int M_S_LENGTH_LENGTH = 2;
	private static final int M_S_RECORD_TYPE_LENGTH = 2;
	private static final int MOT_CRC_CHAR_LENGTH = 2;
	private static final int ADDRESS_SIZE = 4;
	private static final int CRC_LENGTH = 1;

	private static final int M_S_RECORD_TYPE_INDEX = 0;
	/**
	 * Indexes into a decoded Intel HEX record with the leading ':' removed: bytes[0] is the data
	 * length, bytes[1..2] the 16-bit offset, bytes[3] the record type, and data starts at
	 * bytes[4].
	 */
	private static final int I_LENGTH_INDEX = 0;
	private static final int I_RECORD_TYPE_INDEX = 3;
	private static final int DATA_START_INDEX = 4;
        

	/**
	 * The address just past the last appended record; -1 makes the first data record open a new
	 * group. linearAddress holds the upper 16 bits from the latest HEX type 04 record, and -1
	 * means none has been seen yet.
	 */
	private int nextAddress = -1;
	private short linearAddress = -1;

	public List<Group> Groups = new ArrayList<>();

	/**
	 * Set from the address field of an S7 record; it stays 0 for HEX files.
	 */
	public int StartAddress = 0;


	/**
	 * Returns false for a blank name, a missing path, a directory or an extension other than .hex
	 * or .mot. The HEX branch reads the resolved file path, while the MOT branch passes the
	 * relative name to CryptoGraphy.Decrypt.
	 */
	public boolean ParseFileFromDownload(String fileName) throws Exception {
		if (Helper.IsNullOrWhiteSpace(fileName)) {
			return false;
		}

		boolean result = false;
		fileName = "/bin/download/" + fileName;

		File file = new File(
				CCDTDiagApp.getAppContext().getFilesDir(),
				fileName);

		if (file.exists() && !file.isDirectory()) {
			nextAddress = -1;
			linearAddress = -1;

			// The path always contains "/bin/download/", so a name without a dot leaves
			// lastIndexOf at -1, max() turns that into 0, and the whole path matches neither case.
			String extension = fileName.substring(Math.max(0, fileName.lastIndexOf(".")));

			switch (extension) {
				case ".hex":
					result = formPacketFromHex(file.getPath());
					// This runs even when parsing returned false, so groups filled before a bad
					// record still get their headers.
					updateGroup();
					break;
				case ".mot":
					result = formPacketFromMot(fileName);
					updateGroup();
					break;
			}

		}

		return result;
	}


	/**
	 * First sums every group's size so the buffer is allocated exactly once, then copies the bytes
	 * group by group in list order.
	 */
	public byte[] GetByteBuffer() {
		int len = 0;
		for (Group group:Groups) {
			len += group.Data.size();
		}

		ByteBuffer byteBuffer = ByteBuffer.allocate(len);

		for (Group group:Groups) {
			for (byte b:group.Data) {
				byteBuffer.put(b);
			}
		}

		return byteBuffer.array();
	}


	private boolean formPacketFromMot(String fileName) throws Exception {
                
		String lines = CryptoGraphy.Decrypt(fileName);
                
		String[] stringList = lines.split("\\r?\\n");

		for (int i = 0; i < stringList.length; i++) {
			String eachLine = stringList[i];
			eachLine=eachLine.trim();
                        

			// A line shorter than two characters makes substring throw. Only S3 (data with a
			// 4-byte address) and S7 (end record holding a 4-byte start address) are processed;
			// the other S types are skipped, and anything else aborts the parse with false.
			String recordType = eachLine.substring(M_S_RECORD_TYPE_INDEX, M_S_RECORD_TYPE_INDEX + M_S_RECORD_TYPE_LENGTH);
			switch (recordType) {
				case "S0":
					break;
				case "S1":
					break;
				case "S2":
					break;
				case "S3":
					if (!parseDataRecordMot(eachLine)) {
						return false;
					}
					break;
				case "S4":
					break;
				case "S5":
					break;
				case "S6":
					break;
				case "S7":
					if (!parseEndDataMot(eachLine)) {
						return false;
					}
					break;
				case "S8":
					break;
				case "S9":
					break;
				default:
					return false;
			}
		}

		return true;
	}

	private boolean parseDataRecordMot(String eachLine) {
		// The count is the number of bytes after it (address, data and checksum). Byte.parseByte
		// with radix 16 throws NumberFormatException for counts above 7F.
		int length = Byte.parseByte(eachLine.substring(M_S_LENGTH_INDEX, M_S_LENGTH_INDEX + M_S_LENGTH_LENGTH), 16);
		// Decodes the count byte plus count more bytes. Example: count 0x15 (21) covers 4 address
		// bytes, 16 data bytes and 1 checksum, giving an array of 22.
		Byte[] bytes = Converter.HexToByteObject(eachLine.substring(M_S_LENGTH_INDEX, M_S_LENGTH_INDEX + M_S_LENGTH_LENGTH + (length * 2)));

		if (!checkCRC(bytes)) {
			return false;
		}

		int address = Converter.ToUInt32(
				bytes[MOT_ADDRESS_START_INDEX],
				bytes[MOT_ADDRESS_START_INDEX + 1],
				bytes[MOT_ADDRESS_START_INDEX + 2],
				bytes[MOT_ADDRESS_START_INDEX + 3]
		);
		if (nextAddress != address) {
			Group group = new Group();
			group.Address = address;
			Groups.add(group);
		}

		Group group = Groups.get(Groups.size() - 1);

		// Stops before the last element so the checksum byte is not copied.
		for (int i = MOT_DATA_START_INDEX; i < bytes.length - 1; i++) {
			group.Data.add(bytes[i]);
		}

		// For count 21 this gives 21 - 4 - 1 = 16 data bytes, so a following record at address +
		// 16 continues the same group.
		nextAddress = address + (length - ADDRESS_SIZE - CRC_LENGTH);

		return true;
	}

	private boolean parseEndDataMot(String data) {
		int length = Byte.parseByte(data.substring(M_S_LENGTH_INDEX, M_S_LENGTH_INDEX + M_S_LENGTH_LENGTH), 16);
		Byte[] bytes = Converter.HexToByteObject(data.substring(M_S_LENGTH_INDEX, M_S_LENGTH_INDEX+M_S_LENGTH_LENGTH+(length*2)));

		if (!checkCRC(bytes)) {
			return false;
		}

		int address = Converter.ToUInt32(
				bytes[MOT_ADDRESS_START_INDEX],
				bytes[MOT_ADDRESS_START_INDEX + 1],
				bytes[MOT_ADDRESS_START_INDEX + 2],
				bytes[MOT_ADDRESS_START_INDEX + 3]
		);
		StartAddress = address;
		return true;
	}

	/**
	 * Always returns true unless reading throws, and HEX checksums are not verified. Record type 0
	 * carries data, type 4 sets the upper address bits, and every other type is ignored.
	 */
	private boolean formPacketFromHex(String fileName) throws FileNotFoundException, IOException {
		BufferedReader reader = new BufferedReader(new FileReader(fileName));
		String line;
		try {
			while ((line = reader.readLine()) != null) {
				line = line.trim();
				if (Helper.IsNullOrWhiteSpace(line)) {
					continue;
				}

				// Index 1 skips the ':' start code, so the remaining hex pairs decode into the
				// record bytes.
				byte[] bytes = Converter.HexToByte(line.substring(I_S_BYTE_DATA_INDEX));

				switch (bytes[I_RECORD_TYPE_INDEX]) {
					case 0:
						// Data records that arrive before the first type 04 record are dropped.
						if (linearAddress != -1) {
							parseDataRecordHex(bytes);
						}
						break;

					case 4:
						linearAddress = (short) Converter.ToUInt16(bytes[DATA_START_INDEX], bytes[DATA_START_INDEX + 1]);
						break;
					default:
						break;
				}
			}
		} finally {
			reader.close();
		}
		return true;
	}

	public void formPacketFromBin(String fileName) {

		try (FileInputStream fileInputStream = new FileInputStream(fileName)) {
			ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
			{
				byte[] buffer = new byte[1024];
				int len;
				try {
					while ((len = fileInputStream.read(buffer)) != -1) {

						byteArrayOutputStream.write(buffer, 0, len);
					}
				} catch (IOException e) {
				}
			}
			byte[] data = byteArrayOutputStream.toByteArray();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}


	/**
	 * Builds a 32-bit address from the two bytes returned by Converter.uint16ToByte for
	 * linearAddress and the record's two offset bytes. Example: a 16-byte record at offset 0x0000
	 * sets nextAddress to address + 16, so a record at offset 0x0010 extends the same group.
	 */
	private void parseDataRecordHex(byte[] bytes) {
		byte length = bytes[I_LENGTH_INDEX];
		byte[] byte16 = Converter.uint16ToByte(linearAddress);

		int address = Converter.ToUInt32(byte16[1], byte16[0], bytes[I_ADDRESS_INDEX], bytes[I_ADDRESS_INDEX + 1]);
		if (nextAddress != address) {
			Group group = new Group();
			group.Address = address;
			Groups.add(group);
		}

		Group group = Groups.get(Groups.size() - 1);

		for (int i = DATA_START_INDEX; i < length + DATA_START_INDEX; i++) {
			group.Data.add(bytes[i]);
		}
		nextAddress = address + length;
	}

	/**
	 * Adds every byte except the last as an unsigned value, keeps the low 8 bits and compares
	 * their one's complement with the final byte. Example: for 05 00 00 00 00 the sum is 0x05, so
	 * the checksum must be 0xFA. If the short wraps around, its low 8 bits are unchanged.
	 */
	private boolean checkCRC(Byte[] bytes) {
		short checkSum = 0;
		for (int i = 0; i < bytes.length - 1; i++) {
			int unsignedByte = bytes[i] & 0xff;
			checkSum += unsignedByte;
		}

		checkSum = (short) (checkSum & 0xff);
		byte sumLowByte = (byte) checkSum;
		byte expectedChecksum = (byte) (~sumLowByte);
		return bytes[bytes.length - 1] == expectedChecksum ? true : false;
	}


	private void updateGroup() {
		for (Group group:Groups) {
			group.UpdateGroup();
		}
	}
}
