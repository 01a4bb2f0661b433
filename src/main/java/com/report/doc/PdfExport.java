/*
 * Produces PDF output from a laid-out DocumentContext with iText and post-processes PDF files.
 * writePdf renders each page through a DocExporter at scale 0.75. In print-back mode it also turns
 * the exporter's link, tip and bookmark areas into annotations, anchors and a CSV "Sign" info
 * entry; otherwise it paints only column-table formats. Headings become outlines. writeSignedPdf
 * renders into memory, keeps a signing key and chain in static fields, places a visible signature
 * from the "Sign" entry, then certifies and encrypts the output. compressPdf, shrinkPdfByPages and
 * extractPages work on temporary files: they shrink large images, cut pages to a configured size
 * limit, or copy a page range.
 */
package com.report.doc;

import com.hg.doc.XFont;

import com.hg.swing.LinkArea;
import com.hg.util.DateUtil;
import com.hg.util.HgException;
import com.hg.util.HgLogger;
import com.hg.util.MapUtil;
import com.hg.util.NumberUtil;
import com.hg.util.StreamUtil;
import com.hg.util.SysMgr;
import com.hg.util.TempFileInputStream;
import com.hg.util.TextUtils;
import com.lowagie.text.Annotation;
import com.lowagie.text.Chunk;
import com.lowagie.text.Document;
import com.lowagie.text.Image;
import com.lowagie.text.Rectangle;
import com.lowagie.text.pdf.PRStream;
import com.lowagie.text.pdf.PdfAction;
import com.lowagie.text.pdf.PdfAnnotation;
import com.lowagie.text.pdf.PdfContentByte;
import com.lowagie.text.pdf.PdfCopy;
import com.lowagie.text.pdf.PdfDestination;
import com.lowagie.text.pdf.PdfImage;
import com.lowagie.text.pdf.PdfName;
import com.lowagie.text.pdf.PdfObject;
import com.lowagie.text.pdf.PdfOutline;
import com.lowagie.text.pdf.PdfReader;
import com.lowagie.text.pdf.PdfSignatureAppearance;
import com.lowagie.text.pdf.PdfStamper;
import com.lowagie.text.pdf.PdfStream;
import com.lowagie.text.pdf.PdfWriter;

import java.awt.Dimension;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.cert.Certificate;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.Map;

import javax.imageio.ImageIO;

public class PdfExport {
	/**
	 * Shared by every signing call. These are filled under the class lock on first use and never
	 * reset by this class.
	 */
	private static PrivateKey signingKey=null;
	private static Certificate[] signingChain=null;

	/**
	 * Holds the class whose resources supply the page appended after truncation. It is filled on
	 * first use in shrinkPdfByPages.
	 */
	static Class xFontClass;

	public static void writeSignedPdf(DocumentContext context,OutputStream out,Map attrs)
		throws HgException
	{
		try{
			ByteArrayOutputStream bout=new ByteArrayOutputStream();
			// The document is written to memory first because the stamper works from a reader over
			// a complete PDF.
			writePdf(context,bout,attrs);
			PdfReader reader=new PdfReader(new ByteArrayInputStream(bout.toByteArray()));
			KeyStore ks=null;
			// The lock makes concurrent first calls load the keystore one at a time. Callers that
			// arrive after a successful load skip it.
			synchronized(PdfExport.class){
				if(signingKey==null)
				{
					String certFile=SysMgr.getRealPath(SysMgr.getProperty("pdf.cert.keyStore"));
					// An empty configured path falls back to the keystore bundled as a resource.
					if(certFile.length()>0)
					{//使用配置的证书库
						String password=SysMgr.getProperty("pdf.cert.storePass");
						String alias=SysMgr.getProperty("pdf.cert.alise");
						ks=KeyStore.getInstance(SysMgr.getProperty("pdf.cert.storeType","JKS"));
						FileInputStream fis=new FileInputStream(certFile);
						try{
							ks.load(fis,password.toCharArray());
						}finally{
							fis.close();
						}
						signingKey=(PrivateKey)ks.getKey(alias,password.toCharArray());
						signingChain=ks.getCertificateChain(alias);
					}
					else
					{//使用内置证书
						String password="KEYSTORE_PASSWORD";
						String alias="xdoc";
						ks=KeyStore.getInstance("JKS");
						InputStream rs=Res.getResStream("conf/cert");
						try{
							ks.load(rs,password.toCharArray());
						}finally{
							if(rs!=null)rs.close();
						}
						signingKey=(PrivateKey)ks.getKey(alias,password.toCharArray());
						signingChain=ks.getCertificateChain(alias);
					}
				}
			}
			// The '\0' version argument keeps the PDF version of the rendered file.
			PdfStamper stamp=PdfStamper.createSignature(reader,out,'\0');
			PdfSignatureAppearance appearance=stamp.getSignatureAppearance();
			try{
				// "Sign" is the CSV written by writePdf, with header name,page,llx,lly,urx,ury.
				// Only the first data row is used: column 1 is the page and columns 2 to 5 the
				// rectangle. A missing or malformed entry leaves the signature invisible, because
				// any exception here is swallowed.
				String sign=(String)reader.getInfo().get("Sign");
				if(sign!=null)
				{
					java.util.List rows=TextUtils.parseCsv(sign);
					if(rows.size()>1)
					{
						java.util.List row=(java.util.List)rows.get(1);
						appearance.setVisibleSignature(new Rectangle(NumberUtil.parseInt(row.get(2)),
							NumberUtil.parseInt(row.get(3)),NumberUtil.parseInt(row.get(4)),NumberUtil.parseInt(row.get(5))),NumberUtil.parseInt(row.get(1)),null);
						appearance.setAcro6Layers(true);
						appearance.setLayer2Text("");
						appearance.setLayer4Text("");
					}
				}
			}catch(Exception e){}
			// The file is certified so that no changes are allowed. It is then encrypted with
			// AES-128 under a random owner password and a null user password, which lets it open
			// without a password and allows only printing.
			appearance.setCertificationLevel(PdfSignatureAppearance.CERTIFIED_NO_CHANGES_ALLOWED);
			appearance.setCrypto(signingKey,signingChain,null,PdfSignatureAppearance.WINCER_SIGNED);
			appearance.setReason((ImageLoader.defaultDocPath.length()>0?ImageLoader.defaultDocPath:"XDOC"));
			appearance.setLocation("CN");
			stamp.getWriter().setCompressionLevel(5);
			stamp.setEncryption(null,TextUtils.generateCompactUuid().getBytes(),PdfWriter.ALLOW_PRINTING,PdfWriter.ENCRYPTION_AES_128);
			stamp.close();
		}catch(Exception e){
			throw new HgException(e);
		}
	}
	public static void writePdf(DocumentContext context,OutputStream out,Map attrs)
		throws HgException
	{
		// The caller's scale is saved here and restored in finally, so the export's 0.75 never
		// stays on the context.
		double tan=context.scale;
		try{
			context.scale=0.75;
			DocExporter cv=new DocExporter(context);
			context.owner=cv;
			PageSize pz=context.getLayout();
			int iw=pz.getWidth(),ih=pz.getHeight();
			Document doc=new Document(new Rectangle(0,0,iw,ih),0,0,0,0);
			PdfWriter wt=PdfWriter.getInstance(doc,out);
			// Closing the document then leaves the caller's stream open.
			wt.setCloseStream(false);
			doc.addAuthor(context.getStyles().getAuthor());
			doc.addSubject(context.getStyles().getSubject());
			doc.addTitle(context.getStyles().getTitle());
			doc.addCreator("XDOC 12.8.2");
			doc.addHeader("ID",TextUtils.generateCompactUuid());
			doc.addHeader("Server",MapUtil.getString(attrs,"__server"));
			doc.addHeader("Client",MapUtil.getString(attrs,"__client"));
			doc.addHeader("DateTime",DateUtil.format2(new Date(),"yyyy-MM-dd HH:mm:ss.SSS"));
			doc.addHeader("Grant",ImageLoader.defaultDocPath);
			// The document's text is put into the keywords only when getSourceDefault allows it.
			if(ImageLoader.getSourceDefault(attrs))
			{
				doc.addKeywords(Converter.toText(context));
			}
			doc.open();
			PdfContentByte cb=wt.getDirectContent();
			//1x1透明图片，用作锚点和提示的载体
			byte[] bb=null;
			ArrayList bks=new ArrayList();
			// With no pages, a single empty page is still written so that the document has content
			// to close.
			if(context.pageCount>0)
			{
				GraphicsFactory gf=new GraphicsFactory();
				boolean backMode=context.isPrintBack();
				for(int k=0;k<context.pageCount;k++)
				{
					// Each page takes its own size from the exporter. The annotation coordinates
					// below are flipped against ih, the layout height.
					Dimension d=cv.pageSize(k);
					doc.setPageSize(new Rectangle(0,0,d.width,d.height));
					doc.newPage();
					Graphics2D g2d=cb.createGraphics(d.width,d.height,gf);
					GraphicsUtil.setRenderingHints(g2d);
					if(backMode)
					{
						cv.print(g2d,null,k);
						// This must run before the tips loop so that a tip sharing a link's
						// rectangle is not exported again.
						dropDuplicateHotspots(cv);
						LinkArea la;
						java.awt.Rectangle r;
						PdfAction pa;
						for(int p=0;p<cv.links.size();p++)
						{
							la=(LinkArea)cv.links.get(p);
							r=la.area.getBounds();
							// "@:name" becomes a named destination carried by an invisible image.
							// "#n" becomes a jump to page n, so "#3" goes to page 3. Any other
							// target becomes a URI action.
							if(la.target.startsWith("@:"))
							{//本地目标
								if(bb==null)bb=blankPng();
								com.lowagie.text.Image anchorImage=com.lowagie.text.Image.getInstance(bb);
								// Screen y grows downward and PDF y grows upward. For example,
								// y=50 and height=20 on an 842-high layout gives a lower edge of
								// 772.
								Chunk anchorChunk=new Chunk(anchorImage,r.x,ih-r.y-r.height);
								anchorChunk.setLocalDestination(la.target.substring("@:".length()));
								doc.add(anchorChunk);
							}
							else if(la.target.startsWith("#"))
							{//本地页码链接
								pa=PdfAction.gotoLocalPage(NumberUtil.parseInt(la.target.substring(1)),new PdfDestination(PdfDestination.FIT),wt);
								wt.addAnnotation(new PdfAnnotation(wt,r.x,ih-r.y-r.height,r.x+r.width,ih-r.y,pa));
							}
							else
							{
								// For "a\nb" only "a" is linked. A target that starts with a
								// newline is not split, because indexOf returns 0.
								if(la.target.indexOf('\n')>0)
								{//多个选项
									la.target=la.target.split("\n")[0];
								}
								pa=new PdfAction(la.target,false);
								wt.addAnnotation(new PdfAnnotation(wt,r.x,ih-r.y-r.height,r.x+r.width,ih-r.y,pa));
							}
						}
						for(int j=0;j<cv.tips.size();j++)
						{//有可能有的其中也有点击链接，但导出到pdf时，以点击链接为先
							la=(LinkArea)cv.tips.get(j);
							r=la.area.getBounds();
							if(bb==null)bb=blankPng();
							com.lowagie.text.Image tip=com.lowagie.text.Image.getInstance(bb);
							// The tip text is URL-encoded behind a "Tip:" prefix in the image's
							// annotation.
							tip.setAnnotation(new Annotation(0f,0f,r.width,r.height,new StringBuffer(128).append("Tip:").append(TextUtils.urlEncode(la.target)).toString()));
							// The matrix stretches the 1x1 image to the area's width and height,
							// with its lower-left corner at the flipped position.
							cb.addImage(tip,r.width,0,0,r.height,r.x,ih-r.y-r.height);
						}
						//签名区域，写入Sign头
						for(int j=0;j<cv.bookmarks.size();j++)
						{
							la=(LinkArea)cv.bookmarks.get(j);
							r=la.area.getBounds();
							// The awt Rectangle's width and height fields hold urx and ury here.
							// For example, x=100, y=50, w=80, h=20 on an 842-high page stores
							// 100,772,180,792, which the CSV below writes out unchanged.
							LinkArea bk=new LinkArea(la.target,new java.awt.Rectangle(r.x,ih-r.y-r.height,r.x+r.width,ih-r.y));
							bk.page=k;
							bks.add(bk);
						}
					}
					else
					{
						// Outside print-back mode, only column-table formats are drawn onto the
						// page.
						paintTables(cv,ih,g2d,k);
					}
					g2d.dispose();
				}
			}
			else
			{
				doc.newPage();
				Graphics2D g2d=cb.createGraphicsShapes(iw,ih);
				g2d.dispose();
			}
			if(bks.size()>0)
			{
				StringBuffer sb=new StringBuffer(1024).append("name,page,llx,lly,urx,ury");
				LinkArea la;
				for(int i=0;i<bks.size();i++)
				{
					la=(LinkArea)bks.get(i);
					sb.append('\n');
					sb.append(TextUtils.csvEscape(la.target));
					// Pages are written 1-based, as writeSignedPdf passes them to
					// setVisibleSignature.
					sb.append(',').append(la.page+1);
					java.awt.Rectangle r=la.area.getBounds();
					sb.append(',').append(r.x);
					sb.append(',').append(r.y);
					sb.append(',').append(r.width);
					sb.append(',').append(r.height);
				}
				doc.addHeader("Sign",sb.toString());
			}
			if(context.headings.size()>0)
			{
				// Outline entries nest recursively to match the heading tree.
				addOutlines(cb.getRootOutline(),context.headings,wt,ih);
			}
			doc.close();
		}catch(Exception e){
			throw new HgException(e);
		}finally{
			context.scale=tan;
		}
	}

	private static void dropDuplicateHotspots(DocExporter cv)
	{
		for(int j=0;j<cv.links.size();j++)
		{//去除tip中存在于links中的区域
			LinkArea la=(LinkArea)cv.links.get(j);
			for(int k=0;k<cv.tips.size();k++)
			{
				if(la.area.getBounds().equals(((LinkArea)cv.tips.get(k)).area.getBounds()))
				{
					// Only rectangles are compared. Decrementing k re-checks the entry that
					// shifted into the removed slot.
					cv.tips.remove(k);k--;
				}
			}
		}
	}

	private static byte[] blankPng()
		throws IOException
	{
		// A new ARGB image starts with all pixels zero, so the single pixel is fully transparent.
		BufferedImage bi=new BufferedImage(1,1,BufferedImage.TYPE_INT_ARGB);
		ByteArrayOutputStream bout=new ByteArrayOutputStream();
		javax.imageio.ImageIO.write(bi,"png",bout);
		return bout.toByteArray();
	}

	private static void addOutlines(PdfOutline out,ArrayList items,PdfWriter wt,int ih)
	{
		TreeNode oe;
		for(int j=0;j<items.size();j++)
		{
			oe=(TreeNode)items.get(j);
			// pageIndex is 0-based, hence the +1. The y value is flipped against ih, and a zoom of
			// 0 keeps the viewer's current zoom.
			PdfOutline ol=new PdfOutline(out,PdfAction.gotoLocalPage(oe.pageIndex+1,
				new PdfDestination(PdfDestination.XYZ,(float)oe.x,(float)(ih-oe.y),0),wt),oe.getTitle());
			if(oe.children!=null)
			{
				addOutlines(ol,oe.children,wt,ih);
			}
		}
	}

	private static void paintTables(DocExporter cv,int ih,Graphics2D g2d1,int pageIndex)
		throws Exception
	{
		// The page is first printed onto a discarded 1x1 image. Only cv.widgets, read afterwards,
		// is used from this pass.
		Graphics2D g2d=(Graphics2D)(new BufferedImage(1,1,BufferedImage.TYPE_INT_RGB)).getGraphics();
		cv.print(g2d,null,pageIndex);
		g2d.dispose();
		DocItem di;
		ColumnTable ct;
		java.awt.Rectangle r;
		for(int j=0;j<cv.widgets.size();j++)
		{
			// Every entry in widgets must be a ColumnTable, or this cast throws.
			ct=(ColumnTable)cv.widgets.get(j);
			r=ct.area.getBounds();
			if(ct.format!=null)
			{
				di=ColumnFormat.derive(cv.context,ct.format,true);
				if(di!=null&&di instanceof DocElement)
				{
					// The child graphics is clipped to the table's area and scaled by the same
					// 0.75 that writePdf uses.
					g2d=(Graphics2D)g2d1.create(r.x,r.y,r.width,r.height);
					g2d.scale(0.75,0.75);
					((DocElement)di).layout();
					((DocElement)di).paint(g2d);
					g2d.dispose();
				}
			}
		}
	}

	public static InputStream compressPdf(InputStream in)
		throws Exception
	{
		File ft=new File(new StringBuffer(128).append(SysMgr.getTmpPath()).append(TextUtils.generateCompactUuid()).append(".pdf").toString());
		FileOutputStream fos=new FileOutputStream(ft);
		try{
			StreamUtil.copy(in,fos,true);
		}catch(Exception e){
			// On a failed copy the partial temporary file is deleted before the error is rethrown.
			ft.delete();
			throw e;
		}
		long fileLen=ft.length();
		// Files up to 2 MB (2,097,152 bytes) are returned as they are.
		if(fileLen<=1024*1024*2)
		{
			return new TempFileInputStream(ft);
		}
		else
		{
			int imgWidth=GraphicsUtil.defaultSize;
			FileInputStream fi=new FileInputStream(ft);
			PdfReader pr;
			PdfObject pj,pj2;
			PdfStream ps;
			byte[] bb;
			File fo;
			try{
				pr=new PdfReader(fi);
				BufferedImage bi;
				// Every xref object is scanned. Only image streams over 100 KB whose raw bytes
				// ImageIO can decode are rescaled to the default width, and each is replaced only
				// if the result is smaller. A failure on one image skips that image.
				for(int i=0;i<pr.getXrefSize();i++)
				{
					pj=pr.getPdfObject(i);
					if(pj==null||!pj.isStream())continue;
					ps=(PdfStream)pj;
					pj2=ps.get(PdfName.SUBTYPE);
					if(pj2==null||!pj2.toString().equals(PdfName.IMAGE.toString()))continue;
					bb=pr.getStreamBytesRaw((PRStream)ps);
					if(bb.length<=1024*100)continue;
					bi=ImageIO.read(new ByteArrayInputStream(bb));
					if(bi==null)continue;
					try{
						byte[] scaled=GraphicsUtil.encodeImageBytes(GraphicsUtil.scaleToWidth(bi,imgWidth));
						if(scaled.length<bb.length)
						{
							replaceStreamContent((PRStream)ps,new PdfImage(com.lowagie.text.Image.getInstance(scaled),"",null));
						}
					}catch(Exception e){
					}
				}
				fo=new File(new StringBuffer(128).append(SysMgr.getTmpPath()).append(TextUtils.generateCompactUuid()).append(".pdf").toString());
				// The stamper writes the whole document, including the replaced streams, to a new
				// file.
				new PdfStamper(pr,new FileOutputStream(fo)).close();
				pr.close();
				fi.close();
				// The rewritten file is kept only if it is smaller and can be read back. Otherwise
				// the original is kept. Every branch ends in shrinkPdfByPages.
				if(fo.length()<fileLen)
				{
					try{
						fi=new FileInputStream(fo);
						new PdfReader(fi).close();
						fi.close();
					}catch(Exception e){
						fi.close();
						fo.delete();
						return shrinkPdfByPages(ft);
					}
					HgLogger.debug("压缩PDF:"+TextUtils.formatSize(fileLen)+">>"+TextUtils.formatSize(fo.length()));
					ft.delete();ft=fo;
					return shrinkPdfByPages(ft);
				}
				else
				{
					fo.delete();
					return shrinkPdfByPages(ft);
				}
			}catch(Exception e){
				return shrinkPdfByPages(ft);
			}finally{
				fi.close();
			}
		}
	}

	private static InputStream shrinkPdfByPages(File ft)
		throws IOException
	{
		// A limit of zero or less, including the -1 default, skips truncation.
		long maxBytes=TextUtils.parseSize(SysMgr.getProperty("view.pdfMaxSize",""),-1);
		if(maxBytes>0&&ft.length()>maxBytes)
		{
			FileInputStream fi=new FileInputStream(ft);
			Document doc=null;
			File fo=null;
			try{
				PdfReader pr=new PdfReader(fi);
				// The page count is cut in proportion to the size limit. For example, 100 pages in
				// 10 MB with a 4 MB limit keeps 40 pages.
				int maxPage=(int)(pr.getNumberOfPages()*((double)maxBytes/ft.length()));
				doc=new Document(pr.getPageSize(1));
				fo=new File(new StringBuffer(128).append(SysMgr.getTmpPath()).append(TextUtils.generateCompactUuid()).append(".pdf").toString());
				PdfCopy cp=new PdfCopy(doc,new FileOutputStream(fo));
				doc.open();
				for(int i=0;i<maxPage;i++)
				{
					doc.newPage();
					cp.addPage(cp.getImportedPage(pr,i+1));
				}
				Class clazz=xFontClass;
				if(clazz==null)
				{
					try
					{
						clazz=Class.forName("com.hg.doc.XFont");
					}
					catch(java.lang.ClassNotFoundException exce)
					{
						throw new java.lang.NoClassDefFoundError(exce.getMessage());
					}
					xFontClass=clazz;
				}
				// One page from a bundled resource is appended after the kept pages.
				PdfReader pr2=new PdfReader(clazz.getResourceAsStream("res/more.pdf"));
				Document doc2=new Document(pr2.getPageSize(1));
				doc2.open();
				doc2.newPage();
				cp.addPage(cp.getImportedPage(pr2,1));
				doc.close();
				fi.close();fi=null;
				// The truncated copy replaces the original only if it is smaller.
				if(fo.length()<ft.length())
				{
					ft.delete();ft=fo;
				}
				else
				{
					fo.delete();
				}
			}catch(Exception e){
				if(doc!=null)doc.close();
				if(fo!=null)fo.delete();
				HgLogger.error(e);
			}finally{
				if(fi!=null)fi.close();
			}
		}
		return new TempFileInputStream(ft);
	}

	private static void replaceStreamContent(PRStream ps,PdfImage sourceImage)
		throws IOException
	{
		// The encoded image replaces the stream data uncompressed. Each dictionary key of the new
		// image, such as size or filter, overwrites the old one, while keys the new image lacks
		// stay as they were.
		ps.setLength(0);
		ByteArrayOutputStream bout=new ByteArrayOutputStream();
		sourceImage.writeContent(bout);
		ps.setData(bout.toByteArray(),false);
		Iterator it=sourceImage.getKeys().iterator();
		PdfName key;
		while(it.hasNext())
		{
			key=(PdfName)it.next();
			ps.put(key,sourceImage.get(key));
		}
	}

	public static InputStream extractPages(InputStream in,int startPage,int pageCount)
		throws Exception
	{
		File ft=null;
		Document doc=null;
		try{
			PdfReader pr=new PdfReader(in);
			int pageTotal=pr.getNumberOfPages();
			doc=new Document(pr.getPageSize(1));
			ft=new File(new StringBuffer(128).append(SysMgr.getTmpPath()).append(TextUtils.generateCompactUuid()).append(".pdf").toString());
			PdfCopy cp=new PdfCopy(doc,new FileOutputStream(ft));
			doc.open();
			// startPage is 0-based, and copying stops at the last page. For example, startPage 2
			// with count 5 on a 4-page file copies pages 3 and 4.
			for(int i=0;i<pageCount&&startPage+i<pageTotal;i++)
			{
				doc.newPage();
				cp.addPage(cp.getImportedPage(pr,startPage+i+1));
			}
			doc.close();
			return new TempFileInputStream(ft);
		}finally{
			if(doc!=null)doc.close();
			if(ft!=null)ft.delete();
		}
	}
}
