package com.cc.ccdtdiagapp.utilities.upgrade;

import com.cc.ccdtdiagapp.utilities.parser.Converter;

import java.util.ArrayList;
import java.util.List;

/**
 * Holds one contiguous block of image bytes starting at Address. UpdateGroup prepends a header
 * built from the address and the data size, and GetPacket then serves the list in slices of up to
 * 512 bytes, with PacketCount giving the number of slices.
 */
public class Group {
	public static final int MAX_PACKET_SIZE = 512;
	public int Address;
	public ArrayList<Byte> Data = new ArrayList<>();

	public int PacketCount() {
		// Example: 1030 bytes give ceil(2.01) = 3 packets. After UpdateGroup the header bytes are
		// included in the count.
		return (int) Math.ceil(Data.size()/(double)MAX_PACKET_SIZE);
	}

	/**
	 * Length is inserted first and address second, both at index 0, so the address bytes come
	 * before the length bytes. The length is the data size before the header; each call adds
	 * another header.
	 */
	public void UpdateGroup() {
		byte[] address = Converter.uint32ToByte(Address);
		byte[] length = Converter.uint32ToByte(Data.size());
		insertIntoList(Data, 0, length);
		insertIntoList(Data, 0, address);
	}

	public byte[] GetPacket(int counter) {
		int starIndex = counter * MAX_PACKET_SIZE;
		int endIndex = starIndex + MAX_PACKET_SIZE;
		// Only the last packet is shorter. Example: with 1030 bytes, counter 2 returns indexes
		// 1024 to 1030, which is 6 bytes. A counter past the last packet makes subList throw.
		if (endIndex >= Data.size()) {
			endIndex = Data.size();
		}
		List<Byte> bytes = Data.subList(starIndex, endIndex);

		byte[] byteArr = new byte[bytes.size()];
		for(int i=0; i<bytes.size(); i++) {
			byteArr[i] = bytes.get(i);
		}
		return byteArr;
	}

	/**
	 * Each byte is inserted at the same index, so the array ends up in the list in reverse order:
	 * {a, b, c, d} at index 0 yields d, c, b, a.
	 */
	private void insertIntoList(List<Byte> destination, int index, byte[] source) {
		for (int i=0; i<source.length; i++) {
			destination.add(index, source[i]);
		}
	}
}
