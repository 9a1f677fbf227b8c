package com.zenrizo.dhevyreggaecover;

import android.content.Context;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.zip.CRC32;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/** Makes files available to the tests as bundled assets, as the app's package would hold them. */
final class TestAssets {
    private TestAssets() {
    }

    /** Adds an asset at path with the given bytes, stored uncompressed so that openFd can open it. */
    static void add(Context context, String path, byte[] data) throws IOException {
        File zip = File.createTempFile("assets", ".zip");
        zip.deleteOnExit();
        ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip));
        ZipEntry entry = new ZipEntry("assets/" + path);
        entry.setMethod(ZipEntry.STORED);
        entry.setSize(data.length);
        CRC32 crc = new CRC32();
        crc.update(data);
        entry.setCrc(crc.getValue());
        out.putNextEntry(entry);
        out.write(data);
        out.close();
        // A hidden framework call: the app's own package would hold the asset.
        context.getAssets().addAssetPath(zip.getPath());
    }
}
