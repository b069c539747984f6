package cn.m4399.recharge.utils.common;

import android.content.Context;
import android.os.Environment;
import android.os.StatFs;

import java.io.EOFException;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * A uniform toolkits for read/write file, etc. All of the exist files or
 * streams will be closed finally.
 * 
 */
public class FtnnIOUtils {

	private final static String FTNN_SUBDIR = "m4399SDK";
	private final static double LEAST_CAPACITY = 1.0;// 1M
	private static final String TAG = "FtnnIOUtils";

	/**
	 * Inspect is the external mount and if has more than enough of the free
	 * memory.
	 * 
	 * @return if is enough.
	 */
	public static boolean checkExternalStorage() {
		// If the external storage is not exist or full, return false
		if (Environment.getExternalStorageState().equals(
				Environment.MEDIA_MOUNTED)) {
			// Strictly more than LEAST_CAPACITY (1 MB) must be free; media that is only mounted
			// read-only counts as unavailable.
			File exDir = Environment.getExternalStorageDirectory();
			if (exDir != null && exDir.exists()) {
				StatFs statFs = new StatFs(exDir.getPath());
				// The cast makes the product a double before multiplying, so large cards don't
				// overflow int. For example, 262144 blocks of 4096 bytes give 1024 MB.
				double sdFreeMB = (statFs.getAvailableBlocks() * (double) statFs
						.getBlockSize()) / (1024 * 1024);
				if (sdFreeMB > LEAST_CAPACITY) {
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * Get external root directory.
	 * 
	 * @return the external root directory. If not external, will return null.
	 */
	private static File getExternalDir() {
		if (checkExternalStorage()) {
			return Environment.getExternalStorageDirectory();
		}
		return null;
	}

	/**
	 * Get the cache directory.
	 */
	private static File getCacheDir(Context context) {
		File dir = context.getCacheDir();
		if (!dir.exists()) {
			dir.mkdirs();
		}
		return dir;
	}

	/**
	 * Get an external file with name, and create it if not exist.
	 * 
	 * @return a file in external root directory, will be null if has no enough
	 *         memory or failed to create this file.
	 */
	public static File getExternalFile(String fileName) {
		// On success, this returns an existing and possibly empty file under m4399SDK. It returns
		// null when no storage is available or createNewFile reports false.
		File f = null;
		File dir = getExternalDir();
		if (dir != null) {
			dir = new File(dir, FTNN_SUBDIR);
			if (dir.exists() || dir.mkdirs()) {
				f = new File(dir, fileName);
				if (!f.exists()) {
					try {
						boolean makeResult = f.createNewFile();
						if (!makeResult) {
							return null;
						}
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
			}
		}
		return f;
	}

	/**
	 * Get an internal file with name.
	 * 
	 * @return A file in internal root directory
	 */
	public static File getCacheFile(Context context, String fileName) {
		File f = null;
		File dir = getCacheDir(context);
		if (dir != null) {
			dir = new File(dir, FTNN_SUBDIR);
			if (dir.exists() || dir.mkdirs()) {
				// Only the m4399SDK directory is created here; the file itself may not exist yet.
				f = new File(dir, fileName);
			}
		}
		return f;
	}

	/**
	 * Write a string line to file, if the PATH is not exist, this API will
	 * create it.
	 * 
	 * @param pathString
	 *            the path string to destination file
	 * @param line
	 *            the string that will be write to file
	 * @return true if write successfully, or false.
	 */
	public static boolean writeFile(String pathString, String line) {
		try {
			File file = new File(pathString);
			if (!file.exists()) {
				// If createNewFile reports false, the write fails even when the path now exists.
				boolean result = file.createNewFile();
				if (result && writeFile(file, line)) {
					return true;
				} else {
					return false;
				}
			} else {
				return writeFile(file, line);
			}
		} catch (IOException e) {
			e.printStackTrace();
			FtnnLog.d(TAG, "Create file failed: " + pathString);
			return false;
		}
	}

	/**
	 * Write a string line to file, if the PATH is not exist, this API will
	 * create it.
	 * 
	 * @param destFile
	 *            the destination file
	 * @param line
	 *            the string that will be write to file
	 * @return true if write successfully, or false.
	 */
	public static boolean writeFile(File destFile, String line) {
		if (!destFile.exists()) {
			try {
				boolean makeResult = destFile.createNewFile();
				if (!makeResult) {
					return false;
				}
			} catch (IOException e) {
				e.printStackTrace();
			}
		}

		boolean result = false;
		FileOutputStream out = null;
		try {
			// This truncates any previous content. The file then holds the writeString format (an
			// 8-byte length, then UTF-8), so read it back with readFile.
			out = new FileOutputStream(destFile);
			writeString(out, line);
			result = true;
		} catch (FileNotFoundException e) {
			FtnnLog.e(TAG, "File not found: " + destFile.getPath());
			e.printStackTrace();
		} catch (IOException e) {
			FtnnLog.e(TAG, "IO excption when write file: " + destFile.getPath());
			e.printStackTrace();
		} finally {
			if (out != null) {
				try {
					out.close();
				} catch (IOException e) {
					e.printStackTrace();
					// A failed close counts as a failed write
					result = false;
				}
			}
		}
		return result;
	}

	/**
	 * Read all of the information to the String style from a given file.
	 * 
	 * @param pathString
	 *            the path string of a file
	 * @return the string from a file
	 */
	public static String readFile(String pathString) {
		// This returns null for a missing file, a stored length of 0, or any read error.
		File file = new File(pathString);
		if (!file.exists()) {
			return null;
		}
		return readFile(file);
	}

	/**
	 * Read all of the information to the String style from a given file.
	 * 
	 * @param destFile
	 *            the file will be readed
	 * @return the string from a file
	 */
	public static String readFile(File destFile) {
		String content = null;
		if (destFile != null && destFile.exists()) {
			FileInputStream in = null;
			try {
				in = new FileInputStream(destFile);
				content = readString(in);
			} catch (FileNotFoundException e) {
				FtnnLog.e(TAG, "File not found: " + destFile.getPath());
			} catch (IOException e) {
				FtnnLog.e(TAG, "Read file error, may be it not exist");
			} finally {
				if (in != null) {
					try {
						in.close();
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}
		}

		return content;
	}

	/**
	 * Write a 32-bit int from the integer to the output stream. This integer
	 * will be encode to 4 bytes.
	 * 
	 * @param out
	 *            the output stream
	 * @param value
	 *            the value that will be writed to the stream
	 * @throws IOException
	 *             if stream be closed or has something wrong when writeing
	 *             stream
	 */
	public static void writeInt(OutputStream out, int value) throws IOException {
		// Writes the lowest byte first (little-endian). For example, 0x01020304 is written as 04
		// 03 02 01.
		out.write((value >> 0) & 0xFF);
		out.write((value >> 8) & 0xFF);
		out.write((value >> 16) & 0xFF);
		out.write((value >> 24) & 0xFF);
	}

	/**
	 * Read a 32-bit integer from a input stream.
	 * 
	 * @param in
	 *            the input stream
	 * @return an integer
	 * @throws IOException
	 *             if stream be closed or has something wrong when reading
	 *             stream
	 */
	public static int readInt(InputStream in) throws IOException {
		int result = 0;
		// read() only returns 0..255, so no masking is needed. The last shift restores the sign
		// bit.
		result |= (read(in)) << 0;
		result |= (read(in)) << 8;
		result |= (read(in)) << 16;
		result |= (read(in)) << 24;
		return result;
	}

	/**
	 * Writes a String prefixed by its byte length to an output stream.
	 */
	public static void writeString(OutputStream out, String value)
			throws IOException {
		// The prefix counts UTF-8 bytes, not chars. For example, "é" is written as length 2.
		byte[] bytes = value.getBytes("UTF-8");
		writeLong(out, bytes.length);
		out.write(bytes, 0, bytes.length);
	}

	/**
	 * Read a String from the input stream, the first 8-bytes will be regard as
	 * the string length, then read the string.
	 * 
	 * @param in
	 *            the intput stream
	 * @return a string that has been readed from stream.
	 * @throws IOException
	 *             if stream be closed or has something wrong when reading
	 *             stream
	 */
	public static String readString(InputStream in) throws IOException {
		int length = (int) readLong(in);
		// A stored empty string reads back as null, so "" does not round-trip.
		if (length == 0) {
			return null;
		}
		// A length the stream can't hold, as eight bytes of plain text give, is no string here.
		if (length < 0 || length > in.available()) {
			throw new IOException("Bad string length " + length);
		}
		byte[] bytes = streamToBytes(in, length);
		return new String(bytes, "UTF-8");
	}

	private static void writeLong(OutputStream out, long value)
			throws IOException {
		// The unsigned shift writes eight bytes, lowest first, matching readLong.
		out.write((byte) (value >>> 0));
		out.write((byte) (value >>> 8));
		out.write((byte) (value >>> 16));
		out.write((byte) (value >>> 24));
		out.write((byte) (value >>> 32));
		out.write((byte) (value >>> 40));
		out.write((byte) (value >>> 48));
		out.write((byte) (value >>> 56));
	}

	private static long readLong(InputStream in) throws IOException {
		long result = 0;
		// Masking with 0xffL widens to long before the shift. Java masks an int shift distance to
		// 5 bits, so an int shifted by 32 would not move at all.
		result |= (read(in) & 0xffL) << 0;
		result |= (read(in) & 0xffL) << 8;
		result |= (read(in) & 0xffL) << 16;
		result |= (read(in) & 0xffL) << 24;
		result |= (read(in) & 0xffL) << 32;
		result |= (read(in) & 0xffL) << 40;
		result |= (read(in) & 0xffL) << 48;
		result |= (read(in) & 0xffL) << 56;
		return result;
	}

	private static byte[] streamToBytes(InputStream in, int length)
			throws IOException {
		byte[] bytes = new byte[length];
		int count;
		int pos = 0;
		// A single read() may return fewer bytes than asked, so this loop runs until length bytes
		// arrive or the stream ends.
		while (pos < length
				&& ((count = in.read(bytes, pos, length - pos)) != -1)) {
			pos += count;
		}
		if (pos != length) {
			throw new IOException("Expected " + length + " bytes, read " + pos
					+ " bytes");
		}
		return bytes;
	}

	private static int read(InputStream is) throws IOException {
		int b = is.read();
		// Turning -1 into EOFException keeps a short stream from being folded into a value as 0xFF
		// bytes.
		if (b == -1) {
			throw new EOFException();
		}
		return b;
	}
}
