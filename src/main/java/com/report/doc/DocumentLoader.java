/*
 * Opens a zipped document by unpacking the stream into a fresh temp directory. When the archive
 * holds OPS/xdoc.xml or XDOC/xdoc.xml, that file is parsed and returned directly; otherwise the
 * archive is read as an EPUB-style package. In that case container.xml names the package file,
 * whose metadata fills the context attributes, whose cover meta selects a thumbnail image, and
 * whose XHTML manifest items are merged into the primary layers. attachDocument then ties every
 * item to the new context; the temp directory is deleted on every exit and failures are rethrown
 * as HgException.
 */
package com.report.doc;

import com.hg.util.FileUtils;
import com.hg.util.HgException;
import com.hg.util.StreamUtil;
import com.hg.util.SysMgr;
import com.hg.util.TextUtils;
import com.hg.util.XmlUtil;

import java.awt.Image;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Iterator;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import javax.imageio.ImageIO;

import org.dom4j.Document;
import org.dom4j.Element;
import org.dom4j.Node;

public class DocumentLoader {

	/**
	 * 读取电子图书文档
	 */
	public DocumentContext load(InputStream stream) throws HgException {
		String tempDir = null;
		try {
			// unzipToTemp stops right after extracting either xdoc.xml, so the two checks below
			// see that file even though later entries were never written.
			tempDir = unzipToTemp(stream);

			if (new File(tempDir + "OPS" + "/xdoc.xml").exists()) { // 压缩包含XDOC文件
				return Converter.parseFile(tempDir + "OPS" + "/xdoc.xml");
			}

			if (new File(tempDir + "XDOC/xdoc.xml").exists()) { // 压缩包含XDOC文件
				return Converter.parseFile(tempDir + "XDOC" + "/xdoc.xml");
			}

			DocumentContext context = new DocumentContext();
			File file = new File(tempDir+"META-INF/container.xml");
			if(file.exists()){
				Document doc = XmlUtil.createSAXReader().read(file);
				// The first full-path attribute names the package file relative to the archive
				// root, e.g. OEBPS/content.opf gives OEBPS/ as the base for manifest hrefs.
				Node node = doc.selectSingleNode("//@full-path");
				if(node!=null){
					// The path is checked in canonical form, and a package path resolving outside
					// the temp directory fails the whole load.
					if (!isInsideDir(tempDir, tempDir + node.getText())) {
						throw new IOException("Invalid path: " + node.getText());
					}
					String dir = tempDir + node.getText().substring(0, (node.getText().lastIndexOf("/")+1));
					Document doc1 = XmlUtil.createSAXReader().read(new File(tempDir+node.getText()));
					Element element = doc1.getRootElement().element("metadata");
					if(element != null){
						// Parallel arrays: metadata child ss[i] is stored under attribute ss2[i],
						// e.g. creator becomes author; missing children are skipped.
						String[] ss = {"title","description","date","creator","publisher"};
						String[] ss2 = {"title","desc","createDate","author","org"};
						for(int i=0;i<ss.length;i++){
							if(element.element(ss[i]) != null){
								context.attributes.put(ss2[i], element.element(ss[i]).getText());
							}
						}
					}
					String cover = null;
					// With no metadata element there is no cover.
					List list = element == null ? java.util.Collections.EMPTY_LIST : element.elements("meta");
					for(int i=0;i<list.size();i++){
						if(((Element)list.get(i)).attributeValue("name","").equals("cover")){
							cover = ((Element)list.get(i)).attributeValue("content","");
							break;
						}
					}

					Element element2 = doc1.getRootElement().element("manifest");
					if(element2 != null){
						// XHTML items add their layers in manifest order, and those resolving
						// outside the temp directory are skipped rather than failing the load. A
						// non-XHTML item whose id equals the cover id becomes a PNG data URI
						// scaled to fit 180.
						for(Iterator it = element2.elementIterator();it.hasNext();){
							Element e = (Element)it.next();
							if(e.attributeValue("media-type").equals("application/xhtml+xml")){
								if (!isInsideDir(tempDir, dir + e.attributeValue("href"))) {
									continue;
								}
								DocumentContext c = XhtmlPageReader.read(dir + e.attributeValue("href"));
								context.primaryLayers.addAll(c.primaryLayers);
							}else{
								if(cover!=null && e.attributeValue("id").equals(cover)
										&& isInsideDir(tempDir, dir + e.attributeValue("href"))){
									context.attributes.put("thumb", GraphicsUtil.toPngDataUri((Image) GraphicsUtil.scaleToFit(ImageIO.read(new File(dir + e.attributeValue("href"))), 180)));
								}
							}
						}
						// Runs after all pages are merged, so items from every page point at the
						// combined context.
						for (int i = 0; i < context.primaryLayers.size(); i++) {
							attachDocument(context, (Item) context.primaryLayers.get(i));
						}
					}
				}
			}
			return context;
		} catch (Exception e) {

			throw new HgException(e);

		} finally {

			// Runs after success as well, so everything the context needs has to be read before
			// this method returns.
			if (tempDir != null) {
				FileUtils.deleteDirectory(tempDir);
			}

		}
	}

	/**
	 * Appending the separator keeps a sibling such as /tmp/ab from matching the base /tmp/a.
	 */
	private static boolean isInsideDir(String baseDir, String path) throws IOException {
		String base = new File(baseDir).getCanonicalPath() + File.separator;
		return new File(path).getCanonicalPath().startsWith(base);
	}

	/**
	 * Recursively sets the context on the item and all its descendants and encodes each
	 * ImageElement's image as a PNG data URI.
	 */
	private void attachDocument(DocumentContext context, Item item) {
		item.context = context;
		if (item instanceof ImageElement) {
			ImageElement e = (ImageElement) item;
			e.imageData = GraphicsUtil.toPngDataUri((Image) e.getImage());
		}
		for (int i = 0; i < item.children.size(); i++) {
			attachDocument(context, (Item) item.children.get(i));
		}
	}

	/**
	 * Extracts entries into a new uuid-named directory under the system temp path and returns it
	 * with a trailing slash; on failure the directory is deleted and the exception rethrown.
	 */
	public static String unzipToTemp(InputStream input) throws Exception {
		ZipInputStream zin = new ZipInputStream(input);
		ZipEntry entry;

		String tempDir = new File(SysMgr.getTmpPath() + TextUtils.generateCompactUuid()).getAbsolutePath() + "/";
		try {
			while ((entry = zin.getNextEntry()) != null) {
				File file = new File(tempDir + entry.getName());
				// 跳过路径超出临时目录的条目
				if (!file.getCanonicalPath().startsWith(new File(tempDir).getCanonicalPath() + File.separator)) {
					zin.closeEntry();
					continue;
				}
				if (entry.isDirectory()) { // 文件夹
					file.mkdirs();
					continue;
				}
				// Parents are created because a file entry may come before its directory entry or
				// have none.
				if (!file.getParentFile().exists()) {
					file.getParentFile().mkdirs();
				}
				FileOutputStream fos = null;
				try {
					fos = new FileOutputStream(tempDir + entry.getName());
					StreamUtil.copy(zin, fos);

				} catch (Exception e) {
					throw e;
				} finally {
					if (fos != null)
						fos.close();
				}
				zin.closeEntry();
				// Extraction stops at the first xdoc.xml, leaving later entries unread.
				if (entry.getName().equals("OPS/xdoc.xml") || entry.getName().equals("XDOC/xdoc.xml")) {
					break;
				}
			}
		} catch (Exception e) {
			FileUtils.deleteDirectory(tempDir);
			throw e;
		}
		zin.close();

		return tempDir;
	}

}
