/*
 * Two static helpers for legacy Office files read with Apache POI. One copies summary metadata
 * such as title, author, description, creation date and keywords into the document's attributes.
 * The other reads an OLE2 stream and reports whether it holds a Word, Excel or PowerPoint
 * document.
 */
package com.report.doc;

import com.hg.util.ClsUtil;
import com.hg.util.DateUtil;

import java.io.InputStream;

import org.apache.poi.hpsf.SummaryInformation;
import org.apache.poi.poifs.eventfilesystem.POIFSReader;
import org.apache.poi.poifs.eventfilesystem.POIFSReaderEvent;
import org.apache.poi.poifs.eventfilesystem.POIFSReaderListener;

public class DocumentInfoUtil {
	public static void copyMetadata(DocumentContext doc,SummaryInformation info) {
		if(info==null)
			return;
		// The subject is preferred over the title. For example, an empty subject with title "Q3"
		// stores "Q3", and when both are empty no title is written.
		if(info.getSubject()!=null && info.getSubject().length()>0)
			doc.attributes.put("title",info.getSubject());
		else if(info.getTitle() !=null && info.getTitle().length()>0)
			doc.attributes.put("title",info.getTitle());
		if(info.getAuthor()!=null)
			doc.attributes.put("author",info.getAuthor());
		if(info.getComments()!=null)
			doc.attributes.put("desc",info.getComments());
		if(info.getCreateDateTime()!=null)
			doc.attributes.put("createDate",DateUtil.formatDateTime(info.getCreateDateTime()));
		if(info.getKeywords()!=null)
			doc.attributes.put("keywords",info.getKeywords());
	}
	
	/**
	 * Returns "doc", "xls", "ppt", or an empty string when POI is not on the classpath, the stream
	 * cannot be read, or no known entry name appears.
	 */
	public static String detectOfficeType(InputStream in) {
		String format="";
		if(ClsUtil.hasLib("poi")) {
			try {
				// A final buffer lets the anonymous listener record a result. Each match clears it
				// first, so if several known entries appear, the last one seen wins.
				final StringBuffer format_=new StringBuffer();
				POIFSReader reader=new POIFSReader();
				reader.registerListener(new POIFSReaderListener() {
		            public void processPOIFSReaderEvent(POIFSReaderEvent event) {
		                if(event.getName().equals("WordDocument")) {
		                    format_.setLength(0);
		                    format_.append("doc");
		                } else if(event.getName().equals("Workbook")) {
		                    format_.setLength(0);
		                    format_.append("xls");
		                } else if(event.getName().equals("PowerPoint Document")) {
		                    format_.setLength(0);
		                    format_.append("ppt");
		                }
		            }
		        });
				reader.read(in);
				format=format_.toString();
			} catch(Exception e) {}
		}
		return format;
	}
}
