/*
 * Turns PDF bytes into page images, either as a document model or as exported image or SVG files.
 * readPdf loads a PDF from a stream and, unless its keywords parse as a serialized document,
 * builds one paragraph holding a JPEG image per rendered page; on error it falls back to a
 * paragraph carrying the stack trace. exportPdf renders one page, or every page into a zip when
 * the format ends in .zip. It hands each page to exportPage, which writes SVG through an SVG
 * graphics context or a raster image through ImageIO.
 */
package com.report.doc;

import com.hg.util.HgException;
import com.hg.util.HgLogger;
import com.hg.util.TextUtils;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.imageio.ImageIO;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDDocumentInformation;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.pdfbox.rendering.ImageType;
import org.apache.pdfbox.rendering.PDFRenderer;
import org.dom4j.io.OutputFormat;
import org.dom4j.io.XMLWriter;
import org.freehep.graphicsio.svg.SVGGraphics2D;

public class PdfHelper{
	
	static{
		// Class-load defaults applied to every SVG graphics context created later: uncompressed
		// output and a fixed title.
		SVGGraphics2D.getDefaultProperties().setProperty(SVGGraphics2D.COMPRESS, "false");
		SVGGraphics2D.getDefaultProperties().setProperty(SVGGraphics2D.TITLE, "XDOC 12.8.2");
	}
	
	public DocumentContext readPdf(InputStream in,Map param) {		
		DocumentContext document = new DocumentContext();
		DocParagraph para;
		ImageElement ie;
		try {
			boolean firstPage = ImageLoader.isFirstPageOnly(param); //首页
			PDDocument pdf = PDDocument.load(in);
			PDFRenderer pdfRenderer = new PDFRenderer(pdf);
	        
			String keywords = pdf.getDocumentInformation().getKeywords();
			if(keywords != null && keywords.length()>0){
				try{
					// Keywords may carry a serialized document; if parsing succeeds it is returned
					// as is and no page is rendered, otherwise control falls through to plain
					// rendering.
					document = DocExporter2.parse(keywords); //文档关键字
					return document;
				}catch(Exception ex){         //解析失败时按普通PDF处理
				}                
			}
            PDDocumentInformation info = pdf.getDocumentInformation();
            document.attributes.put("title", TextUtils.toStringOrEmpty((Object)info.getTitle()));
            document.attributes.put("author", TextUtils.toStringOrEmpty((Object)info.getAuthor()));
            document.attributes.put("desc", TextUtils.toStringOrEmpty((Object)info.getSubject()));
            
            document.attributes.put("view", "page");
			
            int np = pdf.getNumberOfPages();
			BufferedImage image;
			PageSize format= document.getLayout();
			format.setStartPage(0);
			
			// Each page is rendered at 92 DPI, and the layout size is taken from the first page
			// only, so pages of another size keep their own image size while the layout stays at
			// page one's. With firstPage set the loop stops after page 0.
			for(int i=0;i<np;i++){			
	            image = pdfRenderer.renderImageWithDPI(i, 92.0F, ImageType.RGB);
	            if(i==0){
	            	format.width = image.getWidth();
	            	format.height = image.getHeight();
	            }
				para = new DocParagraph(document);
				document.primaryLayers.add(para);
				
				ie = new ImageElement(document);
				ie.imageData = GraphicsUtil.encodeJpegDataUri( image, format.width);
				ie.width = image.getWidth();
				ie.height = image.getHeight();
				para.children.add(ie);
				if(firstPage){
					break;
				}
			}
			pdf.close();
			return document;
		} catch (Exception ex) {
            // Any failure, including a load error, still yields a document: a paragraph whose text
            // block holds the exception's stack trace.
            para = new DocParagraph(document);
            document.primaryLayers.add(para);

			Block tr = new Block(document);
			tr.text =  HgException.getStackTraceMsg(ex);
			para.children.add(tr);
		}
		return document;
	}
	
    public static void exportPdf(byte[] pdfBytes,String formatType,int dpi,OutputStream out){
    	try{
	    	PDDocument document = PDDocument.load(new ByteArrayInputStream(pdfBytes));
			PDFRenderer pdfRenderer = new PDFRenderer(document);
			
			OutputStream os;
			if( formatType.endsWith(".zip") ){
				// For example "png.zip" gives openType "png" and entries 1.png, 2.png and so on;
				// the shared buffer is reset before each page so no bytes from the previous page
				// reach the next entry.
				String openType = formatType.substring(0,formatType.length()-4);
				ByteArrayOutputStream bo = new ByteArrayOutputStream();
				os = new ZipOutputStream(out);
				for(int i=0;i<document.getNumberOfPages();i++){
					bo.reset();
					exportPage(document,pdfRenderer,i,openType,dpi,bo);
					((ZipOutputStream)os).putNextEntry(new ZipEntry((i+1)+"."+openType)); 
					os.write( bo.toByteArray() );
					os.flush();
				}
				os.flush();
				os.close();
				document.close();
				return;
			}else{
				// Without the .zip suffix only the first page is written, straight to the caller's
				// stream.
				exportPage(document,pdfRenderer,0,formatType,dpi,out);				
			}
			document.close();
    	}catch(Exception ex){
    		HgLogger.error(ex);
    	}
    }
    
    private static void exportPage(PDDocument document,PDFRenderer pdfRenderer,int pageIndex,String formatType,int dpi,OutputStream out) throws Exception{
    	if( formatType.equals("svg") ){
    		try{
				ByteArrayOutputStream bo = new ByteArrayOutputStream();
		    	// The SVG canvas takes the page bounding box size truncated to whole units, and is
		    	// filled white first so the page background is opaque.
		    	PDRectangle rect = document.getPage(pageIndex).getBBox();
		    	int width = (int)rect.getWidth();
		    	int height = (int)rect.getHeight();				    	
		        SVGGraphics2D g2d =new SVGGraphics2D( bo, new Dimension(width, height) );
		        g2d.setDeviceIndependent(true);
		        g2d.startExport();
		        g2d.setColor(Color.white);
		        g2d.fillRect(0, 0,width, height);
		        pdfRenderer.renderPageToGraphics(pageIndex, g2d);
		        g2d.dispose();
		        g2d.endExport();
		        
		        OutputStreamWriter  writer = new OutputStreamWriter(out);			        
	            OutputFormat of = OutputFormat.createPrettyPrint();
	            of.setTrimText(true);
	             
	            XMLWriter xmlWriter = new XMLWriter(writer,of);
	            //将document对象通过XMLWriter类写入输出流
	            xmlWriter.write(GraphicsExporter.buildDocument( new ByteArrayInputStream(bo.toByteArray()), null, false));
	            xmlWriter.close();
        	}catch(Exception ex){
        		HgLogger.error(ex);
        	}
			out.flush();
			out.close();
		}else{				    	
		    BufferedImage bim = pdfRenderer.renderImageWithDPI(pageIndex, 92.0F, ImageType.RGB);
		    ImageIO.write(bim, formatType, out);
		}
    
    }
}
