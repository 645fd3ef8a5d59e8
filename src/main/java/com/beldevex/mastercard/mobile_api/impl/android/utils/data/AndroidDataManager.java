/*
 * Caches byte data in the app's private files, keyed by file name, and builds bitmaps from it.
 * getBitmap(URI) turns the URI into a hex SHA-1 name and looks it up through getBitmap(String) and
 * getData. On a miss it runs an ImageDownloadTask on the shared thread pool, which writes the body
 * back through storeData, and then the file is read again. The calling thread blocks until that
 * download ends.
 */
package com.beldevex.mastercard.mobile_api.impl.android.utils.data;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URI;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

public class AndroidDataManager {

	private final Context context;

	private final ExecutorService executorService;

	public AndroidDataManager(Context context) {
		this.context = context;
		this.executorService = Executors.newCachedThreadPool();
	}

	public Bitmap getBitmap(String key) {
		byte[] data = this.getData(key);
		if (data != null) {
			return BitmapFactory.decodeByteArray(data, 0, data.length);
		} else {
			return null;
		}
	}

	public Bitmap getBitmap(URI uri) {
		String cacheKey;
		try {
			String uriStr = uri.toString();
			MessageDigest md = MessageDigest.getInstance("SHA-1");
			md.update(uriStr.getBytes("UTF-8"));
			byte[] sha1hash = md.digest();

			// convert each byte to two hex digits
			StringBuffer sb = new StringBuffer();
			for (int i = 0; i < sha1hash.length; i++) {
				// The mask keeps only the high nibble even though the byte is sign-extended first.
				// For 0xA3, f is 10 and is written as 'a', then f takes b = 3 and '3' follows.
				// That gives two characters per byte and 40 for the whole digest.
				int f = (sha1hash[i] >>> 4) & 0xf;
				int b = sha1hash[i] & 0xf;
				int digit = 0;
				do {
					if (f >= 0 && f <= 9) {
						sb.append((char) (48 + f));
					} else {
						sb.append((char) (97 + (f - 10)));
					}
					f = b;
				} while(digit++ < 1);
			}
			cacheKey = sb.toString();

			Bitmap image = this.getBitmap(cacheKey);
			if (image == null) {
				Future<Boolean> task = this.executorService.submit(new ImageDownloadTask(this, uri, cacheKey));
				boolean success = false;
				try {
					// Blocks until the download finishes; an interrupt or a thrown error leaves
					// success false, so the method returns null.
					success = task.get();
				} catch (InterruptedException e) {
					e.printStackTrace();
					Thread.currentThread().interrupt();
				} catch (ExecutionException e) {
					e.printStackTrace();
				}
				if (success) {
					return this.getBitmap(cacheKey);
				} else {
					return null;
				}
			} else {
				return image;
			}
		} catch (NoSuchAlgorithmException e) {
			e.printStackTrace();
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		return null;
	}

	public byte[] getData(String key) {
		FileInputStream fis = null;
		try {
			// openFileInput throws IllegalArgumentException when the key contains a path
			// separator, so that case also yields null.
			fis = this.context.openFileInput(key);

			ByteArrayOutputStream out = new ByteArrayOutputStream();
			// Reads in 512-byte chunks until end of stream; an empty file gives an empty array,
			// not null.
			byte buf[] = new byte[512];
			int c;
			while ((c = fis.read(buf)) != -1) {
				out.write(buf, 0, c);
			}

			return out.toByteArray();
		} catch (FileNotFoundException e) {
			return null;
		} catch (IOException e) {
			return null;
		} catch (IllegalArgumentException e) {
			return null;
		} finally {
			if (fis != null) {
				try {
					fis.close();
				} catch (IOException e) {
					// Ignore
				}
			}
		}
	}

	public void storeData(String key, byte[] data) {
		try {
			// MODE_PRIVATE replaces any existing file with the same key.
			FileOutputStream fos = this.context.openFileOutput(key, Context.MODE_PRIVATE);
			try {
				fos.write(data);
			} finally {
				fos.close();
			}
		} catch (FileNotFoundException e) {
			// write failures are ignored
		} catch (IOException e) {
			// write failures are ignored; a partly written file is not kept as the cached data
			this.context.deleteFile(key);
		}
	}

}
