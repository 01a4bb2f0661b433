/*
 * Turns a PDF into an HTML page built from the pdf.js viewer template, with the PDF embedded as a
 * base64 string in a script line. Every entry point ends in writeViewer. exportDocument renders a
 * DocumentContext to bytes in memory, exportBytes wraps bytes as a stream, exportStream may
 * compress the stream and then base64-encodes it, and exportDataUri reuses a base64 payload it is
 * given. writeViewer copies the template line by line and calls back into a PdfContentWriter at
 * the placeholder line, so the PDF data is written straight into the page.
 */
package com.report.doc;

import com.hg.util.ClsUtil;
import com.hg.util.FileUtils;
import com.hg.util.HgException;
import com.hg.util.HgLogger;
import com.hg.util.JsonUtil;
import com.hg.util.Messages;
import com.hg.util.SysMgr;
import com.hg.util.TextUtils;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.util.HashMap;
import java.util.Map;

public class PdfExporter {
	public static ThreadLocal threadState = new ThreadLocal();

	public static void exportDocument(OutputStream out,
			DocumentContext document, Map options, String fileName) throws Exception {
		// The whole PDF is rendered into memory before any part of the page is written.
		ByteArrayOutputStream pdfStream = new ByteArrayOutputStream();
		PdfExport.writePdf(document, pdfStream, new HashMap());
		exportBytes(out, pdfStream.toByteArray(), options, fileName);
	}

	public static void exportStream(OutputStream out, final InputStream src,
			Map options, String fileName) throws Exception {
		final InputStream input;
		// Compression runs only when the doc.compressPdf property is "true", which is its default,
		// and the itext library is present.
		boolean compressPdf = SysMgr.getProperty("doc.compressPdf", "true").equals("true");
		if (compressPdf && ClsUtil.hasLib("itext")) {
			input = new BufferedInputStream(PdfExport.compressPdf(src));
		} else {
			input = src;
		}
		writeViewer(out, new PdfContentWriter() {
			public void write(PrintWriter out) {
				int chunk = 3072; // a multiple of 3 so that the base64 chunks can be concatenated
				byte[] buffer = new byte[chunk];
				try {
					// Each pass fills the buffer one byte at a time until it holds 3072 bytes or
					// the stream ends. 3072 bytes encode to exactly 4096 base64 characters with no
					// padding, so only the final short chunk can end in '='.
					while (true) {
						int bytes = 0;
						while (bytes < buffer.length) {
							int value = input.read();
							if (value < 0) break;
							buffer[bytes++] = (byte) value;
						}
						// A pass that reads no bytes means the stream is exhausted.
						if (bytes <= 0) break;
						if (bytes == buffer.length) {
							out.print(TextUtils.encodeBase64(buffer));
						} else {
							// The last chunk is copied to its exact length so unused buffer bytes
							// are not encoded; for example, 1000 leftover bytes give 1336
							// characters.
							byte[] lastBuffer = new byte[bytes];
							System.arraycopy(buffer, 0, lastBuffer, 0, bytes);
							out.print(TextUtils.encodeBase64(lastBuffer));
						}
					}
				} catch (IOException ex) {
					// A read error is logged and passed on, so the page is not finished.
					HgLogger.error(ex);
					throw new RuntimeException(ex);
				}
            }
		}, options, fileName);
		// The stream is closed only here, because the content writer reads it while writeViewer
		// runs.
		input.close();
	}

	public static void exportBytes(OutputStream out, byte[] data, Map options,
			String fileName) throws Exception {
		ByteArrayInputStream pdfStream = new ByteArrayInputStream(data);
		exportStream(out, pdfStream, options, fileName);
	}

	public static void exportDataUri(OutputStream out, final String dataUri,
			Map options, String fileName) throws Exception {
		writeViewer(out, new PdfContentWriter() {
			public void write(PrintWriter out) {
				// A data URI with any other prefix writes nothing, which leaves an empty data
				// string in the page.
				String prefix = "data:application/pdf;base64,";
				if (dataUri.startsWith(prefix)) {
					out.print(dataUri.substring(prefix.length()));
				}
            }
		}, options, fileName);
	}

	private static void writeViewer(OutputStream out, PdfContentWriter pdfContentWriter, Map options, String fileName) throws Exception {
		// For example, "report" becomes "report.pdf", while "Report.PDF" is kept as it is.
		if (!fileName.toLowerCase().endsWith(".pdf")) {
			fileName = fileName + ".pdf";
		}
		PrintWriter pw = new PrintWriter(new OutputStreamWriter(out, "utf-8"));
		String viewerPath = SysMgr.getRealPath("${HOME}pdfjs/viewer.html");
		if (new File(viewerPath).exists()) {
			BufferedReader reader = new BufferedReader(new InputStreamReader(new FileInputStream(viewerPath), "utf-8"));
			String data = null;
			while ((data = reader.readLine()) != null) {
				// Only a line that equals the placeholder exactly is replaced. The base64 text
				// needs no escaping inside the quoted string, because its alphabet has no quote or
				// backslash.
				if (data.equals("/*XDOC Place Holder*/")) {
					if (fileName != null) {
						pw.println("document.title ="+ JsonUtil.quote(FileUtils.stripExtension(fileName))+";");
					}
					pw.println("xdocViewOption.name = "+ JsonUtil.quote(fileName)+";");
					pw.print("xdocViewOption.data = \"");
					pdfContentWriter.write(pw);
					pw.println("\";");
				} else {
					pw.println(data);
				}
			}
			// The writer is flushed but not closed, so the caller's stream stays open.
			pw.flush();
			reader.close();
		} else {
			// If the template file is missing, nothing is written and the export fails.
			throw new HgException(Messages.get("doc.OutputFormatNotSupport", "pdfjs"));
		}
	}
	
	/**
	 * Writes only the payload; writeViewer supplies the quotes around it.
	 */
	interface PdfContentWriter {
		void write(PrintWriter pw);
	}
}
