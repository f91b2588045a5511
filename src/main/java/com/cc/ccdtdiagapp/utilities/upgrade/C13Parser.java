package com.cc.ccdtdiagapp.utilities.upgrade;

import android.util.SparseArray;

import com.cc.ccdtdiagapp.CCDTDiagApp;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * Splits an MCU upgrade image (".c13") into its fragments, keyed by fragment id: 2003 is the OS
 * image and 2004 the App image.
 *
 * File layout: fragment records, one after the other up to the end of the file. Each record is
 * <pre>
 *   id      4 bytes, little-endian (2003 or 2004)
 *   offset  4 bytes, little-endian (start address of the fragment, sent in the upgrade header)
 *   length  4 bytes, little-endian (number of data bytes that follow)
 *   data    length bytes
 * </pre>
 * Little-endian like every multi-byte field of the dongle frames. A record cut short throws, so a
 * damaged file is not half-read.
 */
public class C13Parser {

    /**
     * One image fragment: its start address and its bytes.
     */
    public static class C13FileStruct {
        public int Offset;
        public byte[] Data;
    }

    /**
     * Reads filesDir + relativePath, e.g. "/bin/download/mcu1.c13", and returns its fragments by
     * id. A later record with the same id replaces the earlier one.
     */
    public static SparseArray<C13FileStruct> DeFragment(String relativePath) throws IOException {
        File file = new File(CCDTDiagApp.getAppContext().getFilesDir(), relativePath);
        byte[] fileBytes = new byte[(int) file.length()];
        DataInputStream inputStream = new DataInputStream(new FileInputStream(file));
        try {
            inputStream.readFully(fileBytes);
        } finally {
            inputStream.close();
        }

        ByteBuffer buffer = ByteBuffer.wrap(fileBytes).order(ByteOrder.LITTLE_ENDIAN);
        SparseArray<C13FileStruct> fragments = new SparseArray<>();
        while (buffer.hasRemaining()) {
            int id = buffer.getInt();
            C13FileStruct fragment = new C13FileStruct();
            fragment.Offset = buffer.getInt();
            fragment.Data = new byte[buffer.getInt()];
            buffer.get(fragment.Data);
            fragments.put(id, fragment);
        }
        return fragments;
    }
}
