/*
 * Static helpers for byte and character streams. They copy to several outputs, read whole streams
 * into strings or arrays, and pick a reader charset from a byte-order mark or a detector. They
 * also encode and decode data URLs (plain, base64 and zipped base64), post a multipart upload, run
 * a command and close resources while swallowing errors. The peeking methods depend on
 * BufferedInputStream mark and reset, so callers can still read the bytes that were peeked.
 */
package com.hg.util;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.DataOutputStream;
import java.io.Flushable;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Reader;
import java.io.StringWriter;
import java.io.Writer;
import java.lang.reflect.Constructor;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLDecoder;
import java.nio.ByteBuffer;
import java.nio.charset.Charset;
import java.nio.charset.CharsetDecoder;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

public class StreamUtil {
	/**
	 * Chunk size for the copy loop, for peeking at a BOM and for sniffing text.
	 */
	private static final int BUFFER_SIZE = 4096;
	/**
	 * zipToDataUrl writes this prefix, and unzipDataUrl returns an empty array unless the URL
	 * starts with it.
	 */
	private static final String DATA_ZIP_PREFIX = "data:application/zip;base64,";

 	public static void copy(InputStream in, OutputStream out)
			throws IOException {
		copy(in, out, false);
	}
	
	public static void copy(InputStream in, OutputStream out, boolean close)
			throws IOException {
		copy(in, new OutputStream[] { out }, close);
	}
	
	public static void copy(InputStream in, OutputStream[] outs)
			throws IOException {
		copy(in, outs, false);
	}
	
	/**
	 * Each chunk is written to every non-null output in turn; a read returning zero or -1 ends the
	 * loop, then the outputs are flushed and, when close is set, closed together with the input.
	 */
	public static void copy(InputStream in, OutputStream[] outs, boolean close)
			throws IOException {
		byte[] buffer = new byte[BUFFER_SIZE];
		for (;;) {
			int size = in.read(buffer);
			if (size <= 0) {
				break;
			}

			for (int i = 0; i < outs.length; i++) {
				if (outs[i] != null) {
					outs[i].write(buffer, 0, size);
				}
			}
		 }
 
		for (int i = 0; i < outs.length; i++) {
			if (outs[i] != null) {
				outs[i].flush();

				if(close){
					outs[i].close();
				}
			}
 
		}
		if(close){
			in.close();
		}
	}
	
 	public static String readAll(Reader reader) throws IOException {
		StringWriter writer = new StringWriter();
		transfer(reader, writer);
		return writer.toString();
	}

	public static void transfer(Reader reader, Writer writer)
			throws IOException {
		BufferedReader bufReader = new BufferedReader(reader);

		String line;
		boolean first = true;
		// Lines are rejoined with CRLF and no trailing line break, so "a\nb\n" becomes "a\r\nb".
		while ((line = bufReader.readLine()) !=null) {
			if (!first) {
				writer.write("\r\n");
			}else{
				first = false;
			}

			writer.write(line);
 		}
	}

 	public static String exec2( String cmd) throws Exception {
		// 执行shell命令
		Process process = Runtime.getRuntime().exec(cmd);

		// 读取执行结果流
		InputStream errIS = process.getErrorStream();
		InputStream inIS = process.getInputStream();

		// 读取执行结果
		StreamGobbler errStreamGobbler = new StreamGobbler(errIS);
		StreamGobbler inStreamGobbler = new StreamGobbler(inIS);
		errStreamGobbler.start();
		inStreamGobbler.start();

		// 等待执行完毕
		process.waitFor();
		inStreamGobbler.join();
		errStreamGobbler.join();

		return inStreamGobbler.output.toString()
				+ errStreamGobbler.output.toString();    
	}

	public static String readString(InputStream in) throws IOException {
		return readAll(openReader(in));
	}

	public static String toDataUrl(String uri) throws Exception {
		DataUri url = new DataUri(uri);
		
		InputStream in=url.openStream();

		StringBuffer buffer = new StringBuffer();

		// The header uses the MIME type from MimeTypes.typeOf applied to the URI's mimeType().
		buffer.append("data:").append(MimeTypes.typeOf(url.mimeType()))
				.append(";base64,");
		buffer.append(encodeBase64(in));

		in.close();
		
		return buffer.toString();
	}

	public static String encodeBase64(InputStream in) throws IOException {
		return TextUtils.encodeBase64(readBytes(in));
	}

	public static Reader openReader(InputStream in) throws IOException {
		// 打开缓冲流
		BufferedInputStream bufferedIn = toBuffered(in);

		// 处理BOM开头的文件
		byte[] buffer = peekBytes(bufferedIn, BUFFER_SIZE);
		if (buffer.length >= 2) {
			String charset = null;
			int skip = 0;
			// The four-byte UTF-32 marks are tested before the UTF-16 ones because FF FE 00 00
			// also begins with the UTF-16LE mark FF FE.
			if (buffer.length >= 4 && buffer[0] == 0 && buffer[1] == 0 && buffer[2] == -2
					&& buffer[3] == -1) { // 00 00 FE FF
				charset = "UTF-32BE";
				skip = 4;
			} else if (buffer.length >= 4 && buffer[0] == -1 && buffer[1] == -2 && buffer[2] == 0
					&& buffer[3] == 0) { // FF FE 00 00
				charset = "UTF-32LE";
				skip = 4;
			} else if (buffer.length >= 3 && buffer[0] == -17 && // EF BB BF
					buffer[1] == -69 && buffer[2] == -65) {
				charset = "UTF-8";
				skip = 3;
			} else if (buffer[0] == -2 && buffer[1] == -1) { // FE FF
				charset = "UTF-16BE";
				skip = 2;
			} else if (buffer[0] == -1 && buffer[1] == -2) { // FF FE
				charset = "UTF-16LE";
				skip = 2;
			}

			if (charset != null) {
				// Reading skip bytes discards the BOM so it is not decoded as a character.
				bufferedIn.read(new byte[skip]);

				return new InputStreamReader(bufferedIn, charset);
			}
		}

		// 尝试判定编码
		String charset = CharsetDetector.detect(new ByteArrayInputStream(peekBytes(bufferedIn, 262144)));
		
		// 未知的类型
		return new InputStreamReader(bufferedIn, charset);
	}

	public static byte[] peekBytes(BufferedInputStream in, int size)
			throws IOException {
		byte[] buffer = new byte[size];

		// Marking with the full peek size lets BufferedInputStream keep every peeked byte so that
		// reset can rewind to the start.
		in.mark(buffer.length);

		int pos = 0;
		byte[] temp = new byte[BUFFER_SIZE];
		int read;
		// Each read asks for at most the space left, so pos never exceeds size; a 10-byte stream
		// peeked with size 4096 returns a 10-byte array.
		while (pos < buffer.length
				&& (read = in.read(temp, 0, Math.min(buffer.length - pos,
						temp.length))) != -1) {
			System.arraycopy(temp, 0, buffer, pos, read);
			pos += read;
		}

		in.reset();

		if (pos < buffer.length) {
			byte[] buf = new byte[pos];
			System.arraycopy(buffer, 0, buf, 0, pos);
			return buf;
		} else {
			return buffer;
		}
	}

	public static ByteArrayInputStream asByteArrayStream(InputStream in)
			throws IOException {
		return new ByteArrayInputStream(readBytes(in));
	}

	public static byte[] decodeDataUrl(String url) throws IOException {
		byte[] code = new byte[0];

		// Input that does not start with data: or has no comma yields an empty array.
		if (url.startsWith("data:")) {
			int pos = url.indexOf(',');
			if (pos > 0) {
				String mime = url.substring("data:".length(), pos);
				// 解释base64
				if (mime.endsWith(";base64")) {
					String type = mime.substring(0, mime.length()
							- ";base64".length());
					code = TextUtils.decodeBase64(url.substring(pos + 1));
				} else {

					// Other payloads are percent-decoded using the charset parameter (utf-8 by
					// default) and returned as UTF-8 bytes, so "data:,a%20b" gives the bytes of "a
					// b".
					String[] ar = mime.split(";");
					String charset = "utf-8";
					for (int i = 1; i < ar.length; i++) {
						if (ar[i].startsWith("charset=")) {
							charset = ar[i].substring("charset=".length());
							break;
						}
					}

					return URLDecoder.decode(url.substring(pos + 1), charset)
							.getBytes("utf-8");
				}
			}
		}

		return code;
	}

	public static void writeLengthPrefixed(DataOutputStream out, String text)
			throws IOException {
		// The prefix is text.length(), a count of UTF-16 chars, which equals the number of bytes
		// written only for ASCII text.
		out.writeInt(text.length());
		out.write(text.getBytes("UTF-8"));
	}

	public static HttpURLConnection postFile(String uri, String filename, byte[] bytes) throws Exception {
		HttpURLConnection conn = (HttpURLConnection) new URL(uri).openConnection();
		
		// A new compact UUID is used as the boundary that encloses the single part named file.
		String boundary = TextUtils.generateCompactUuid();
		conn.addRequestProperty("Content-Type", new StringBuffer(
				"multipart/form-data; boundary=").append(boundary).toString());
		DataUri.applyDefaults(conn);
		conn.setDoOutput(true);
		
		OutputStream out = conn.getOutputStream();
		
		out.write("--".getBytes());
		out.write(boundary.getBytes());
		out.write("\r\n".getBytes());
		
		StringBuffer head = new StringBuffer();
		// Double quotes in the filename are replaced with underscores so they cannot end the
		// quoted parameter early.
		head.append("Content-Disposition: form-data; name=\"file\"; filename=\"").append(filename.replace('"', '_')).append("\"\r\n");
		out.write(head.toString().getBytes());
		
		out.write("Content-Type: application/octet-stream\r\n\r\n".getBytes());
		out.write(bytes);
		
		// The closing boundary ends with -- to mark the last part; the caller reads the response
		// from the returned connection.
		out.write("\r\n--".getBytes());
		out.write(boundary.getBytes());
		out.write("--".getBytes());
		
		out.flush();
		out.close();
		
		return conn;
	}
	
	public static byte[] readBytes(InputStream in) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		copy(in, out);
		// The input is closed here after a successful copy, even though copy itself was called
		// without close.
		in.close();

		return out.toByteArray();
	}

	public static String zipToDataUrl(InputStream in, String filename)
			throws IOException {
		ByteArrayOutputStream bufferOut = new ByteArrayOutputStream();
		ZipOutputStream out = new ZipOutputStream(bufferOut);
		out.putNextEntry(new ZipEntry(filename));
		// Closing the ZipOutputStream through copy finishes the archive, so bufferOut holds a
		// complete zip with one entry named filename; the input is closed too.
		copy(in, out, true);

		return new StringBuffer(DATA_ZIP_PREFIX).append(
				TextUtils.encodeBase64(bufferOut.toByteArray())).toString();
	}

	public static byte[] unzipDataUrl(String url) throws IOException {
		byte[] buf = new byte[0];

		if (url.startsWith(DATA_ZIP_PREFIX)) {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			ZipInputStream in = newZipInputStream(new ByteArrayInputStream(
					TextUtils.decodeBase64(url.substring(DATA_ZIP_PREFIX
							.length()))));
			// Only the first entry is read, and copy with close set closes the zip stream
			// afterwards.
			in.getNextEntry();
			copy(in, out, true);
			buf = out.toByteArray();
		}

		return buf;
	}

	public static boolean isLikelyText(BufferedInputStream in) throws IOException {
		boolean isText = false;
		
		// Up to 4096 bytes are sampled and then rewound by reset at the end.
		in.mark(4096);
		byte[] buffer = new byte[4096];
		int read = in.read(buffer);
		
		// A new decoder throws on malformed input, so the sample counts as text if it decodes
		// strictly as UTF-8, or failing that as GBK; an empty stream gives read = -1, wrap throws,
		// and the result is false.
		for(String name:"UTF-8,GBK".split(",")){
			try{
				Charset charset = Charset.forName(name);
				
				CharsetDecoder decoder = charset.newDecoder();
				decoder.reset();
				
				decoder.decode(ByteBuffer.wrap(buffer,0, read));
				isText=true;
				break;
			}
			catch(Exception ex){
			}
		}
		
		in.reset();
		
		return isText;
	}

	public static void closeQuietly(Closeable closeable) {
		if (closeable == null) {
			return;
		}

		try {
			// Flushable resources are flushed before they are closed, and failures from either
			// step are swallowed.
			if (closeable instanceof Flushable) {
				try {
					((Flushable) closeable).flush();
				} catch (Exception ex) {
				}
			}
		} finally {
			try {
				if (closeable != null) {
					closeable.close();
				}
			} catch (Exception ex) {
			}
		}
	}
	
	public static BufferedInputStream toBuffered(InputStream in) {
		return (in instanceof BufferedInputStream) ? (BufferedInputStream) in : new BufferedInputStream(in);
	}
	
	/**
	 * Class objects for the reflective constructor lookup, cached in these fields on first use.
	 */
	static Class zipInputStreamClass;
	static Class inputStreamClass;
	static Class charsetClass;

	public static ZipInputStream newZipInputStream(InputStream in) {
		try {
			Class clazz = zipInputStreamClass;
			if (clazz == null) {
				try {
					clazz = Class.forName("java.util.zip.ZipInputStream");
				} catch (ClassNotFoundException ex) {
					throw new NoClassDefFoundError(ex.getMessage());
				}
				zipInputStreamClass = clazz;
			}

			Class cls1 = inputStreamClass;
			if (cls1 == null) {
				try {
					cls1 = Class.forName("java.io.InputStream");
				} catch (ClassNotFoundException ex) {
					throw new NoClassDefFoundError(ex.getMessage());
				}

				inputStreamClass = cls1;
			}

			Class cls2 = charsetClass;
			if (cls2 == null) {
				try {
					cls2 = Class.forName("java.nio.charset.Charset");
				} catch (ClassNotFoundException ex) {
					throw new NoClassDefFoundError(ex.getMessage());
				}

				charsetClass = cls2;
			}

			// The ZipInputStream(InputStream, Charset) constructor is looked up by reflection and
			// called with ISO-8859-1, which maps every byte to a character so entry names always
			// decode; if the lookup or the call fails in any way, the one-argument constructor is
			// used instead.
			Constructor constructor = clazz.getConstructor(new Class[] {
					cls1, cls2 });
			return (ZipInputStream) constructor.newInstance(new Object[] { in,
					Charset.forName("ISO-8859-1") });
		} catch (Throwable ex) {
			return new ZipInputStream(in);
		}
	}
}
