/*
 * Writes the listed files into one ZIP archive at a given path, each stored flat under its file
 * name. zip streams every file through a 2048-byte buffer into the archive and reports success as
 * a boolean rather than throwing.
 */
package it.gear.mobilereplica.utils;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public final class Zipper {

	private static final int BUFFER = 2048;
	
	private String[] files;
	private String zipFile;

	/**
	 * Constructor.
	 */
	public Zipper(String[] files, String zipFile) {
		this.files = files;
		this.zipFile = zipFile;
	}

	/**
	 * Create ZIP from array of files. False when a file could not be read or the archive written.
	 */
	public boolean zip() {
		BufferedInputStream origin = null;
		ZipOutputStream out = null;
		try {
			FileOutputStream dest = new FileOutputStream(zipFile);
			out = new ZipOutputStream(new BufferedOutputStream(dest));
			byte data[] = new byte[BUFFER];

			for(int i = 0; i < files.length; i++) {
				FileInputStream fi = new FileInputStream(files[i]);
				origin = new BufferedInputStream(fi, BUFFER);
				// The entry name drops everything up to the last "/", so "/sdcard/a/log.txt"
				// becomes "log.txt". Two inputs sharing a name make putNextEntry throw, and zip
				// then returns false.
				ZipEntry entry = new ZipEntry(files[i].substring(files[i].lastIndexOf("/") + 1));
				out.putNextEntry(entry);
				int count;

				while((count = origin.read(data, 0, BUFFER)) != -1) {
					out.write(data, 0, count);
				}

				origin.close();
			}

			// An empty array still yields an archive with no entries and returns true.
			out.close();
			return true;
		} catch(Exception e) {
			return false;
		} finally {
			// On failure, any streams still open are closed here; close errors are ignored, so the
			// value already returned stands.
			try {
				if(origin != null) {
					origin.close();
				}
			} catch(Exception e) {
				// Do nothing
			}
			try {
				if(out != null) {
					out.close();
				}
			} catch(Exception e) {
				// Do nothing
			}
		}
	}
}
