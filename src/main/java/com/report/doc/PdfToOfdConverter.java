/*
 * Converts a PDF stream into an OFD package written as a zip. Each page is rendered to a JPEG and
 * placed as a full-page image, so text becomes picture content, while URI links and the bookmark
 * tree are carried over as OFD annotations and outlines. convert drives the whole job in one pass
 * and opens zip entries in a fixed order: OFD.xml, PublicRes.xml, then each page's image,
 * Content.xml and Annotation.xml, and finally DocumentRes.xml, Annotations.xml and Document.xml.
 * IDs are shared across these files: for n pages, zero-based page i gets ID i+1 and its image gets
 * ID n+i+1. Lengths are handled in PDF points and are turned into millimetres by toMillimetres
 * just before they are written.
 */
package com.report.doc;

import com.hg.util.HgException;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.imageio.ImageIO;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.pdfbox.pdmodel.interactive.action.PDAction;
import org.apache.pdfbox.pdmodel.interactive.action.PDActionURI;
import org.apache.pdfbox.pdmodel.interactive.annotation.PDAnnotation;
import org.apache.pdfbox.pdmodel.interactive.annotation.PDAnnotationLink;
import org.apache.pdfbox.pdmodel.interactive.documentnavigation.destination.PDPageXYZDestination;
import org.apache.pdfbox.pdmodel.interactive.documentnavigation.outline.PDDocumentOutline;
import org.apache.pdfbox.pdmodel.interactive.documentnavigation.outline.PDOutlineItem;
import org.apache.pdfbox.pdmodel.interactive.documentnavigation.outline.PDOutlineNode;
import org.apache.pdfbox.rendering.ImageType;
import org.apache.pdfbox.rendering.PDFRenderer;
import org.dom4j.Document;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;
import org.dom4j.io.XMLWriter;

import com.hg.util.TextUtils;
import com.hg.util.DataUri;

/**
 * PDF到OFD格式转换
 * 
 */
public class PdfToOfdConverter {
    static {
        //使用KCMS色彩管理模块
        System.getProperties().put("sun.java2d.cmm", "sun.java2d.cmm.kcms.KcmsServiceProvider");
    }

    /**
     * The zip stream is closed before the PDF even when a step throws, and closing the
     * ZipOutputStream also closes the caller's out.
     */
    public static void convert(InputStream input, OutputStream out) throws Exception {
        PDDocument doc = PDDocument.load(input);
        try {
            PDFRenderer pdfRenderer = new PDFRenderer(doc);
            ZipOutputStream zipOut = new ZipOutputStream(out);
            try {
                writeOfdXml(zipOut, doc);
                writePublicRes(zipOut);

                // These defaults survive only for a PDF with no pages. Otherwise the first page's
                // size in points replaces them and is used for every page's link flip and for the
                // document's PageArea.
                int pageWidth = 210, pageHeight = 297;
                // One buffer is reused for every page's JPEG; the reset at the top of the loop
                // keeps earlier pages' bytes out of later entries.
                ByteArrayOutputStream xOut = new ByteArrayOutputStream();
                // The resource list grows across the loop and is written only after all pages, as
                // DocumentRes.xml.
                Document res = DocumentHelper.createDocument();
                Element root = res.addElement("ofd:Res");
                root.addNamespace("ofd", "http://www.ofdspec.org/2016");
                root.addAttribute("BaseLoc", "Res");
                Element mutilageElement = root.addElement("ofd:MultiMedias");
                int dpi = 150;
                // This factor turns rendered pixels back into points. For example, an A4 page
                // 595.3 points wide renders to about 1240 pixels at 150 dpi, and 1240 * 0.48 =
                // 595.2 truncates to 595.
                double scale = 72.0 / dpi;
                for (int i = 0; i < doc.getNumberOfPages(); i++) {
                    xOut.reset();
                    BufferedImage image = pdfRenderer.renderImageWithDPI(i, dpi, ImageType.RGB);
                    // Only the first page sets the document-wide size. A later page of another
                    // size still gets its own box in Content.xml but is flipped with the first
                    // page's height.
                    if (i == 0) {
                        pageWidth = (int) (image.getWidth() * scale);
                        pageHeight = (int) (image.getHeight() * scale);
                    }
                    ImageIO.write(image, "jpg", xOut);
                    Element multiElement = mutilageElement.addElement("ofd:MultiMedia");
                    // IDs are unique in the document: pages take 1..n, so the images follow them. The ID
                    // must equal the ResourceID written by writePage for the same page.
                    multiElement.addAttribute("ID", String.valueOf(doc.getNumberOfPages() + i + 1));
                    multiElement.addAttribute("Type", "Image");
                    // The file name is bare because the root's BaseLoc "Res" supplies the folder,
                    // which matches the Doc_0/Res/ entry path below.
                    String imageName = new StringBuffer("image_").append(i).append(".jpg").toString();
                    multiElement.addElement("ofd:MediaFile").setText(imageName);
                    zipOut.putNextEntry(new ZipEntry(new StringBuffer("Doc_0/Res/").append(imageName).toString()));
                    zipOut.write(xOut.toByteArray());
                    zipOut.flush();
                    // Each page's box is recomputed from its own image, and the last argument is
                    // the same ID just given to this page's MultiMedia element.
                    writePage(zipOut, (int) (image.getWidth() * scale), (int) (image.getHeight() * scale), i, doc.getNumberOfPages() + i + 1);
                    //输出页面标签
                    writePageAnnotations(zipOut, doc, i, pageHeight);
                }

                // This entry is written after the loop because the MultiMedias list is complete
                // only then.
                writeEntry(zipOut, "Doc_0/DocumentRes.xml", res);
                writeDocumentXml(zipOut, doc, pageWidth, pageHeight, scale);
                zipOut.flush();
            } finally {
                zipOut.close();
            }
        } finally {
            doc.close();
        }
    }

    /**
     * 输出当前页面的标签信息
     * 
     * @param zipOut
     * @param doc
     * @param current
     * @param pageHeight
     * @throws IOException
     */
    private static void writePageAnnotations(ZipOutputStream zipOut, PDDocument doc, int current, int pageHeight) throws IOException {
        // One PageAnnot is built per page and written even when it holds no links, so every
        // FileLoc listed in Annotations.xml names an existing entry.
        Document pageAnnot = DocumentHelper.createDocument();
        Element root = pageAnnot.addElement("ofd:PageAnnot");
        root.addNamespace("ofd", "http://www.ofdspec.org/2016");

        // current is zero-based, matching the render loop in convert.
        List<PDAnnotation> annotList = doc.getPage(current).getAnnotations();
        for (int i = 0; i < annotList.size(); i++) {
            PDAnnotation annot = annotList.get(i);
            if (annot instanceof PDAnnotationLink) {
                PDAction action = ((PDAnnotationLink) annot).getAction();
                if (action instanceof PDActionURI) {
                    PDActionURI actionUri = (PDActionURI) action;
                    // Only URIs accepted by DataUri.isUrl or starting with mailto: become link
                    // annotations; other links are dropped.
                    if (DataUri.isUrl(actionUri.getURI()) || actionUri.getURI().startsWith("mailto:")) {
                        Element eAnnot = root.addElement("ofd:Annot");
                        eAnnot.addAttribute("Type", "Link");
                        eAnnot.addAttribute("ReadOnly", "false");
                        eAnnot.addAttribute("Subtype", "None");

                        Element appearance = eAnnot.addElement("ofd:Appearance");
                        PDRectangle rectangle = annot.getRectangle();
                        double width = toMillimetres(rectangle.getWidth());
                        double height = toMillimetres(rectangle.getHeight());
                        StringBuffer sb = new StringBuffer();
                        // PDF's bottom-left origin is flipped to OFD's top-left. With pageHeight
                        // 842, a link at lower-left y 700 and 20 high gets top 842 - 700 - 20 =
                        // 122 points, written as 43.038 mm.
                        sb.append(toMillimetres(rectangle.getLowerLeftX())).append(" ").append(toMillimetres(pageHeight - rectangle.getLowerLeftY() - rectangle.getHeight())).append(" ")
                                .append(width).append(" ").append(height);
                        appearance.addAttribute("Boundary", sb.toString());
                        //设置图形对象
                        sb.setLength(0);
                        // The path object is invisible and unstroked, so it only marks the
                        // clickable area. Its coordinates are local to the Boundary above, which
                        // is why it starts at 0 0.
                        Element pathObject = appearance.addElement("ofd:PathObject");
                        sb.append("0 0 ").append(width).append(" ").append(height);
                        pathObject.addAttribute("Boundary", sb.toString());
                        pathObject.addAttribute("Visible", "false");
                        pathObject.addAttribute("Stroke", "false");
                        //设置点击事件
                        Element actions = pathObject.addElement("ofd:Actions");
                        Element eAction = actions.addElement("ofd:Action");
                        eAction.addAttribute("Event", "DO");
                        Element eUri = eAction.addElement("ofd:URI");
                        eUri.addAttribute("URI", actionUri.getURI());
                        //设定路径数据
                        sb.setLength(0);
                        // The path traces the box corner by corner, 0 0, width 0, width height and
                        // 0 height, then ends with C.
                        sb.append("M 0 0 L ").append(width).append(" 0 L ").append(width).append(" ").append(height).append(" L 0 ").append(height).append(" C");
                        pathObject.addElement("ofd:AbbreviatedData").setText(sb.toString());
                    }
                }
            }
        }

        // The page folder number is one-based so it matches the FileLoc entries written by
        // writeDocumentXml.
        writeEntry(zipOut, new StringBuffer("Doc_0/Annots/Page_").append(current + 1).append("/Annotation.xml").toString(), pageAnnot);
    }

    /**
     * 不做任何处理
     * 
     * @param ctx
     * @param out
     * @throws HgException
     */
    public static void writeNothing(DocumentContext ctx, OutputStream out) throws HgException {
    }

    /**
     * width and height arrive in points and are converted here. For example, 595 x 841 points
     * becomes a PhysicalBox of 209.902 x 296.686 mm.
     */
    private static void writePage(ZipOutputStream zipOut, int width, int height, int current, int resourceId) throws Exception {
        Document document = DocumentHelper.createDocument();
        Element eRoot = document.addElement("ofd:Page");
        eRoot.addNamespace("ofd", "http://www.ofdspec.org/2016");
        Element eArea = eRoot.addElement("ofd:Area");
        double realWidth = toMillimetres(width);
        double realHeight = toMillimetres(height);
        String phsyicalBox = new StringBuffer("0 0 ").append(realWidth).append(" ").append(realHeight).toString();
        eArea.addElement("ofd:PhysicalBox").setText(phsyicalBox);

        Element eContent = eRoot.addElement("ofd:Content");
        Element eLayer = eContent.addElement("ofd:Layer");
        Element eImageObject = eLayer.addElement("ofd:ImageObject");
        // A CTM of "w 0 0 h 0 0" stretches the image's unit square to fill the whole page box.
        eImageObject.addAttribute("CTM", new StringBuffer(String.valueOf(realWidth)).append(" 0 0 ").append(realHeight).append(" 0 0").toString());
        eImageObject.addAttribute("Boundary", phsyicalBox);
        eImageObject.addAttribute("ResourceID", String.valueOf(resourceId));
        writeEntry(zipOut, new StringBuffer("Doc_0/Pages/Page_").append(current + 1).append("/Content.xml").toString(), document);
    }

    private static void writeDocumentXml(ZipOutputStream zipOut, PDDocument doc, int pageWidth, int pageHeight, double scale) throws IOException {
        Document document = DocumentHelper.createDocument();
        Element root = document.addElement("ofd:Document");
        root.addNamespace("ofd", "http://www.ofdspec.org/2016");

        Element common = root.addElement("ofd:CommonData");
        // the largest ID: the pages' and then the images'
        common.addElement("ofd:MaxUnitID").setText(String.valueOf(doc.getNumberOfPages() * 2));
        // pageWidth and pageHeight are the first page's size in points and become the default page
        // area in millimetres.
        common.addElement("ofd:PageArea").addElement("ofd:PhysicalBox").setText(new StringBuffer("0 0 ").append(toMillimetres(pageWidth)).append(" ").append(toMillimetres(pageHeight)).toString());
        common.addElement("ofd:DocumentRes").setText("DocumentRes.xml");
        common.addElement("ofd:PublicRes").setText("PublicRes.xml");

        Element pages = root.addElement("ofd:Pages");
        // The annotation index is filled in the same loop as the page list, so each PageID equals
        // the ID of a listed Page.
        Document annotaions = DocumentHelper.createDocument();
        Element annots = annotaions.addElement("ofd:Annotations");
        annots.addNamespace("ofd", "http://www.ofdspec.org/2016");
        for (int i = 0; i < doc.getNumberOfPages(); i++) {
            Element page = pages.addElement("ofd:Page");
            page.addAttribute("ID", String.valueOf(i + 1));
            page.addAttribute("BaseLoc", new StringBuffer("Pages/Page_").append(i + 1).append("/Content.xml").toString());

            Element annot = annots.addElement("ofd:Page");
            annot.addAttribute("PageID", String.valueOf(i + 1));
            annot.addElement("ofd:FileLoc").setText(new StringBuffer("Page_").append(i + 1).append("/Annotation.xml").toString());
        }

        PDDocumentOutline outline = doc.getDocumentCatalog().getDocumentOutline();
        // An Outlines element is added only when the PDF has a bookmark tree.
        if (outline != null) {
            Element eOutlines = root.addElement("ofd:Outlines");
            writeOutline(eOutlines, outline, pageHeight);
        }
        root.addElement("ofd:Annotations").setText("Annots/Annotations.xml");

        // The annotation index goes into its own entry, and Document.xml only names it by the
        // relative path set above.
        writeEntry(zipOut, "Doc_0/Annots/Annotations.xml", annotaions);
        writeEntry(zipOut, "Doc_0/Document.xml", document);

    }

    /**
     * The tree is walked depth-first over siblings and children. Only items with an XYZ
     * destination are emitted, and recursion happens inside that check, so an item with any other
     * destination is dropped together with its whole subtree. Nested items go under their parent's
     * OutlineElem.
     */
    private static void writeOutline(Element parent, PDOutlineNode outline, int height) throws IOException {
        PDOutlineItem outlineItem = outline.getFirstChild();
        while (outlineItem != null) {
            if (outlineItem.getDestination() instanceof PDPageXYZDestination) {
                PDPageXYZDestination pageDest = (PDPageXYZDestination) outlineItem.getDestination();
                Element eItem = parent.addElement("ofd:OutlineElem");
                eItem.addAttribute("Title", outlineItem.getTitle());
                eItem.addAttribute("Expanded", "false");
                Element eActions = eItem.addElement("ofd:Actions");
                Element eAction = eActions.addElement("ofd:Action");
                eAction.addAttribute("Event", "CLICK");
                Element eGoto = eAction.addElement("ofd:Goto");
                Element eDest = eGoto.addElement("ofd:Dest");
                eDest.addAttribute("Type", "XYZ");
                eDest.addAttribute("Left", String.valueOf(toMillimetres(pageDest.getLeft())));
                // Top is flipped with the first page's height. With height 842 and a destination
                // top of 800, this gives 42 points, written as 14.816.
                eDest.addAttribute("Top", String.valueOf(toMillimetres(height - pageDest.getTop())));
                // The zero-based page number plus one gives the page IDs that writeDocumentXml
                // assigns.
                eDest.addAttribute("PageID", String.valueOf(pageDest.retrievePageNumber() + 1));
                writeOutline(eItem, outlineItem, height);
            }
            outlineItem = outlineItem.getNextSibling();
        }
    }

    private static double toMillimetres(double widthSometics) {
        // Takes PDF points (72 per inch) and truncates toward zero to three decimals, so 100
        // becomes 35277.77 and then 35.277.
        return (int) (widthSometics * 1000 * 25.4 / 72) / 1000d;
    }

    /**
     * The public resource list is written empty. It exists because Document.xml's CommonData names
     * PublicRes.xml.
     */
    private static void writePublicRes(ZipOutputStream zipOut) throws IOException {
        Document document = DocumentHelper.createDocument();
        Element root = document.addElement("ofd:Res");
        root.addNamespace("ofd", "http://www.ofdspec.org/2016");
        root.addAttribute("BaseLoc", "Res");
        writeEntry(zipOut, "Doc_0/PublicRes.xml", document);
    }

    /**
     * This is the package root entry. DocID is freshly generated on each conversion, so two
     * conversions of the same PDF differ, and DocRoot points at Document.xml, which is written
     * last.
     */
    private static void writeOfdXml(ZipOutputStream zipOut, PDDocument document) throws IOException {
        Document doc = DocumentHelper.createDocument();
        Element eOfd = doc.addElement("ofd:OFD");
        eOfd.addNamespace("ofd", "http://www.ofdspec.org/2016");
        eOfd.addAttribute("DocType", "OFD");
        eOfd.addAttribute("Version", "1.1");

        Element eBody = eOfd.addElement("ofd:DocBody");
        Element eInfo = eBody.addElement("ofd:DocInfo");
        eInfo.addElement("ofd:DocID").setText(TextUtils.generateCompactUuid());
        eInfo.addElement("ofd:Title").setText(TextUtils.toStringOrEmpty(document.getDocumentInformation().getTitle()));
        eBody.addElement("ofd:DocRoot").setText("Doc_0/Document.xml");
        writeEntry(zipOut, "OFD.xml", doc);
    }

    /**
     * putNextEntry ends any entry still open, so entries are written strictly one after another.
     */
    private static void writeEntry(ZipOutputStream zipOut, String entry, Document document) throws IOException {
        zipOut.putNextEntry(new ZipEntry(entry));
        XMLWriter writer = new XMLWriter(zipOut);
        writer.write(document);
        // The writer is only flushed, not closed, because closing it would close the zip stream
        // that later entries still need. The flush pushes buffered XML into this entry before the
        // next one starts.
        writer.flush();
    }
}
