/*
 * Static helpers behind the document editor. They build field and script expressions, fill font
 * size, dash and line width combos, choose and open files, and edit the hyperlink of the current
 * selection. Others copy a document to the clipboard, load data rows and open another editor
 * window. Many methods take the Application and act on its selection, editor or dialogs. Shared
 * state is the static lastOpenDir, updated by the Swing branch of chooseFile, and appDataDir,
 * whose folders the static initializer creates when the class is first loaded; getAutosaveDir and
 * copyDocumentWithSuffix build paths under it.
 */
package com.report.doc;

import com.hg.swing.ArrayTransferable;

import com.hg.doc.XFont;

import com.hg.data.Row;
import com.hg.data.RowSet;
import com.hg.swing.AccessoryPreview;
import com.hg.swing.Dialogs;
import com.hg.swing.ComboBox;
import com.hg.swing.ExtensionFileFilter;
import com.hg.swing.FileChooser;
import com.hg.swing.MenuButton;
import com.hg.swing.PropertyPanel;
import com.hg.swing.ValueItem;
import com.hg.swing.Resource;
import com.hg.swing.ToolBarUtil;
import com.hg.swing.XdataConsumer;
import com.hg.util.DataUri;
import com.hg.util.FileUtils;
import com.hg.util.HgException;
import com.hg.util.RowSetConverter;
import com.hg.util.StreamUtil;
import com.hg.util.SysMgr;
import com.hg.util.TextUtils;
import com.hg.util.XmlUtil;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.Toolkit;
import java.awt.datatransfer.Clipboard;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.File;
import java.io.InputStreamReader;
import java.net.URL;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.List;

import javax.swing.Icon;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPopupMenu;
import javax.swing.WindowConstants;

import org.dom4j.Element;

/**
 * Static helpers used by the document editor.
 */
public class PathProvider {
    /**
     * Last path picked in the Swing chooser, used as the start path when chooseFile gets no title.
     */
    private static String lastOpenDir = "";
    private static String appDataDir = SysMgr.getAppDir();
    public static final String DIRECT_RUN_MARK = "$DIRECT_RUN$";
    
    public static String toExpression(Application app, String rec, String fieldName) {
    	// Strips the 9-character "__xpath__" prefix: "__xpath__a/b" gives "${a/b}", while "name"
    	// gives "${name}".
    	if(fieldName.startsWith("__xpath__"))
    		return "${"+fieldName.substring(9)+"}";
    	else 
    		return "${"+fieldName+"}";
    }
    
    /** Create an editable combo box of font sizes */
    public static ComboBox fontSizeCombo() {
		ComboBox combo = new ComboBox();
		combo.setEditable(true);
		// Leaves an empty choice at the top of the list.
		combo.addItem("");
		// Named sizes come in array order for Chinese and in reverse order otherwise, each
		// ValueItem pairing the numeric size with its name; plain point sizes follow them.
		if(com.hg.util.Messages.isChinese()) {
			for(int i=0;i<XFont.FONT_SIZE.length;i++)
				combo.addItem(new ValueItem(String.valueOf(XFont.FONT_SIZE[i]),XFont.FONT_SIZE_CN[i]));
		}
		else {
			for(int i=XFont.FONT_SIZE.length-1;i>=0;i--)
				combo.addItem(new ValueItem(String.valueOf(XFont.FONT_SIZE[i]),XFont.FONT_SIZE_EN[i]));
		}
		String[] sizes = new String[] {"6","8","9","10","11","12","14","16","18","20","22","24","26","28","36","48","72","96"};
		for(int i=0;i<sizes.length;i++)
			combo.addItem(sizes[i]);
		return combo;    
    }

    /**
     * True when every character is a letter, digit, '_' or '@'; an empty string is true.
     */
    private static boolean isIdentifier(String s) {
        for(int i = 0; i < s.length(); i++) {
            if(!Character.isLetterOrDigit(s.charAt(i)) && s.charAt(i) != '_'&& s.charAt(i) != '@')
                return false;
        }
        	
    	return true;
    }
    
    public static String toBindingExpr(Application app, String rec, String fieldName) {
    	// For rec "r1" and field "x" this gives "${$a.r1.x}".
    	return "${$a."+rec+"."+fieldName+"}";
    }
    
    public static String toScriptExpr(Application app, String fieldName,boolean label,boolean formatted) {
    	// Identifier names use the $s. form, others the s(...) call with the name quoted by
    	// TextUtils.quoteSql; label adds the true flag and formatted wraps the result, so "price"
    	// with both set gives "{%$s.price.true%}".
    	return (formatted?"{%":"")+ 
    			(isIdentifier(fieldName)?"$s."+fieldName+(label?".true":"") : "s("+TextUtils.quoteSql(fieldName)+(label?",true":"") +")")
    			+(formatted?"%}":"");
    }
    
    public static String passThrough(Application app, String field) throws HgException {
    	return field;
    }
    
    public static String chooseFile(Application app, String[] extensions, String title)
    {
        String path = null;
        // The single extension "$img" stands for jpg, png and gif, and it also adds an image
        // preview to the Swing chooser.
        boolean isImg = extensions.length == 1 && extensions[0].equals("$img");
        if (isImg)
        {
            extensions = new String[] {"jpg", "png", "gif"};
        }
        // Pending edits are committed before any dialog opens.
        app.commitEdits();
        if (app.useNative(true))
        {
            // In both branches the title argument, when non-empty, is passed as the start path;
            // otherwise lastOpenDir is.
            path = app.pathChooser.chooseFile(extensions, 
                    (title != null && title.length() > 0) ? title : lastOpenDir);
        }
        else
        {
            FileChooser chooser = new FileChooser();
            chooser.setSelectedPath((title != null && title.length() > 0) ? title : lastOpenDir);
            chooser.setFileSelectionMode(JFileChooser.FILES_ONLY);
            if (isImg)
            {
                AccessoryPreview iv = new AccessoryPreview(chooser);
                chooser.addPropertyChangeListener(iv);
                chooser.setAccessory(iv);
            }
            chooser.setFileFilter(new ExtensionFileFilter(extensions));
            // The result stays null when the dialog is not approved, and only this branch updates
            // lastOpenDir.
            if (chooser.showOpenDialog(app) == JFileChooser.APPROVE_OPTION) {
                path = chooser.getSelectedPath();
                lastOpenDir = path;
            }
        }
        return path;
    }
    
    /** Edits the caption of a button input. */
    public static void editButton(Application app, ColumnFormat button, Component owner)
    {
        // A null answer leaves the label unchanged.
        String label = Dialogs.prompt(owner, com.hg.util.Messages.get("doc.Label"), button.label);
        if (label != null)
            button.setAttribute("label", label);
    }

    /** Opens a file or web address in the system's program for it. */
    public static void openExternal(String source, String format)
    {
        try {
            // A "://" after the first character marks a URI for the browser; anything else is
            // opened as a local file, and failures are shown in an error dialog.
            if (source.indexOf("://") > 0)
                java.awt.Desktop.getDesktop().browse(new java.net.URI(source));
            else
                java.awt.Desktop.getDesktop().open(new File(source));
        } catch (Exception e) {
            Dialogs.showError(e);
        }
    }

    public static JFileChooser createFileChooser()
    {
        FileChooser fc = new FileChooser();
       	List exts = getFileTypes();
        for(int i=0;i<exts.size();i++)
        {
        	ValueItem li = (ValueItem)exts.get(i);
        	// One filter is added per entry of getFileTypes, then one more xdoc filter besides the
        	// list's own.
        	fc.addChoosableFileFilter(new ExtensionFileFilter(li.value, li.label));
        }
        fc.addChoosableFileFilter(new ExtensionFileFilter("xdoc", "xdoc")); 
        return fc;
    }

    public static List getFileTypes() {
        // Builds a new list on each call: ValueItems of extension and label, 20 built in, then
        // each of ExtraFileTypes.extraKnownExtensions labelled by itself.
        List exts = new ArrayList();
        exts.add(new ValueItem("xdoc", "xdoc"));
        exts.add(new ValueItem("jdoc", "jdoc"));
        exts.add(new ValueItem("docx", "MSWord2007"));
        exts.add(new ValueItem("pdf", "pdf"));
        exts.add(new ValueItem("epub", "EPUB"));
        exts.add(new ValueItem("png", "png"));
        exts.add(new ValueItem("fpd", "fpd"));
        exts.add(new ValueItem("jar", "jar"));
        exts.add(new ValueItem("zip", "zip"));
        exts.add(new ValueItem("rtf", "RTF"));
        exts.add(new ValueItem("xls", "Excel"));
        exts.add(new ValueItem("ppt", "PPT"));
        exts.add(new ValueItem("csv", "CSV"));
        exts.add(new ValueItem("txt", "Text"));
        exts.add(new ValueItem("html", "HTML"));
        exts.add(new ValueItem("swf", "swf(Flash)"));
        exts.add(new ValueItem("svg", "svg"));
        exts.add(new ValueItem("png.zip", "png.zip"));
        exts.add(new ValueItem("jpg", "jpg"));
        exts.add(new ValueItem("gif", "gif"));
        for (int i = 0; i < ExtraFileTypes.extraKnownExtensions.length; i++) {
            exts.add(new ValueItem(ExtraFileTypes.extraKnownExtensions[i], ExtraFileTypes.extraKnownExtensions[i]));
		}
		return exts;
	}
    
    static
    {	// Init app data folder
        // Runs once on class load, after the field initializers above, so appDataDir is already
        // set; it creates that folder and its subfolders and ignores any failure.
        try {
			if (!new File(appDataDir).exists())
			    new File(appDataDir).mkdirs();
			final String[] folders = new String[] {"autosave", "tmp", "style", "comp", "img", "shape", "font"};
			for (int i = 0; i < folders.length; i++) {
			    if (!new File(appDataDir + "/" + folders[i]).exists())
			        new File(appDataDir + "/" + folders[i]).mkdirs();
			}
		} catch (Exception ex) { }
    }
    
    public static String getAppDir()
    {
        return appDataDir;
    }

    public static String getAutosaveDir() {
        return appDataDir + "/autosave";
    }
    
    /** Return the "path" or "shape" attribute of the selected widget */
    protected static String getSourcePath(Application app) {
        // Throws ClassCastException if the selection is not a Widget. Selections other than
        // PathDialog or ImageWatermark yield "".
        Widget sht = (Widget)app.getSelection();
    	if(sht instanceof PathDialog) {
    		return (String)sht.element.getAttribute("path");
    	}
    	else if(sht instanceof ImageWatermark) {
    		return (String)sht.element.getAttribute("shape");
    	}
    	else {
    		return "";
    	}
    }

    /** Set the "path" or "shape" attribute of the selected widget */
    protected static void setSourcePath(Application app, String path) {
    	Widget sht = (Widget)app.getSelection();
    	if(sht instanceof PathDialog) {
    		sht.setAttribute("path", path);
    	}
    	else if(sht instanceof ImageWatermark) {
    		sht.setAttribute("shape", path);
    	}
    	// Clearing and re-selecting the widget, then repainting, shows the new path; the selection
    	// must also be a SheetHost for the cast.
    	app.clearSelection();
    	app.setSelected((SheetHost)sht);
    	sht.repaint();
    }


	/** Decode the file part of a URL */
    public static String toFilePath(URL url) {
        String path = url.getFile();
        try{ 
        	// Decodes with the file.encoding property, defaulting to utf-8, and keeps the raw path
        	// on any failure; "/a%20b.txt" gives "/a b.txt".
        	path = URLDecoder.decode(path, System.getProperty("file.encoding","utf-8")); 
        }catch(Exception ex) {}
        return path;
    }

    /** Convert a newline-separated list of paths or file URLs to files,
     *  or return null if one of the files does not exist
     */
    public static List toFileList(String uriList) {
        List files;
        files = new ArrayList();
        // Trailing empty lines are dropped by split, but an empty input still yields one empty
        // name, which does not exist, so the result is null.
        String[] durls = uriList.split("\n");
        for(int i = 0;i < durls.length; i++) {
        	if(durls[i].startsWith("file://")) {
	        	try{
					durls[i] = toFilePath(new URL(durls[i]));
				} 
	        	catch (Exception ex) {
	        	}
        	}
        	File file = new File(durls[i]);
        	// One missing file discards the whole list.
        	if(!file.exists()) {
        		files = null;
        		break;
        	}
        	files.add(file);
        }
        return files;
    }

    /**
     * Get the file name of file path, stripping ".xdoc" extension
     * @return the file name no extension
     */
	public static String stripXdocExt(String filePath) {
    	String name = FileUtils.getFileName(filePath);
    	// Only the lowercase ending is removed: "report.xdoc" gives "report", while "report.XDOC"
    	// stays as it is.
    	if(name.endsWith(".xdoc"))
    		name = name.substring(0, name.length()-5);
    	return name;
	}
	
	/** Copy specified document to clipboard */
    public static void copyDocument(DocumentContext dc) {
		copyDocumentWithSuffix(dc,"");
    }
    
    /** Copy with a filename suffix */
    public static void copyDocumentWithSuffix(DocumentContext dc, String suffix) {
		// The first name is the localized copy word plus suffix; after each IOException the next
		// try appends 1 to 9, so at most ten names are tried.
		String fp = appDataDir + "/" +com.hg.util.Messages.get("swing.Copy")+suffix+".xdoc";
		int j = 0;
		boolean ok = false;
		for(;j<10;j++) {
			try {
				Converter.save(dc,fp);
				ok = true;
				break;
			} catch (java.io.IOException ex) {
				fp = appDataDir + "/" +com.hg.util.Messages.get("swing.Copy")+suffix+(j+1)+".xdoc";
			}
		}
        // Put the copied file on the clipboard
        if (ok) {
        	Clipboard cb = Toolkit.getDefaultToolkit().getSystemClipboard();
        	// The saved file goes on the system clipboard as a one-file list under the Java file
        	// list flavor.
        	cb.setContents(new ArrayTransferable(new Object[] {java.util.Collections.singletonList(new File(fp))}, new java.awt.datatransfer.DataFlavor[] {java.awt.datatransfer.DataFlavor.javaFileListFlavor}), null);
        }
        else {
    		// After ten failures j is 10, and that count is passed to the message.
    		Dialogs.showMessage(com.hg.util.Messages.get("doc.OverMaxShare",String.valueOf(j)));
        }
    }
    
    /** Set hyperlink of the selection */
	public static void editHyperlink(Application app, JComponent owner) {
		editHyperlink(app, null, owner);
	}

	public static void editHyperlink(Application app, ColumnFormat w, JComponent owner) {
	  	// The target and its current link come from w if given, else from a selected ButtonItem of
	  	// type button, else from the selection's owner.
	  	Object taret = null;
	  	String href = "";
	  	if(w != null) {
	  		taret = w;
	  		href = w.link;
	  	}
	  	else if(app.getSelection() instanceof ButtonItem && ((ButtonItem)app.getSelection()).element.getAttribute("type").equals("button")) {
	  		// The button's element is read as a ColumnFormat for its link.
	  		taret = ((ButtonItem)app.getSelection()).element;
	  		href = ((ColumnFormat)taret).link;
	  	}
	  	else {
	  		taret = app.getSelection().getOwner();
	    	if(taret instanceof RootNode) {
	    		// The run's text is preferred, then its bound field, then the raw link.
	    		if(((RootNode)taret).content.link.length() > 0) {
	    			href = ((RootNode)taret).content.text;
	    			if(href.length() == 0)
	    				href = ((RootNode)taret).content.fieldName == null ? "" : ((RootNode)taret).content.fieldName;
	    			if(href.length() == 0)
	    				href = ((RootNode)taret).content.link;
	    		}
	    		else {
			        // An owner run without a link falls back to the selected Widget's element
			        // link.
			        if(app.getSelection() instanceof Widget) {
			        	taret = app.getSelection();
			        	href = ((Widget)taret).element.link;
			        }
	    		}
	    	}
			else if(taret instanceof Widget) {
	        	href = ((Widget)taret).element.link;
	        }
	  	}
	
	  	if(!href.startsWith("mailto:") && 
	  			href.indexOf('@') > 0 && href.indexOf('.') > href.indexOf('@'))
	  		href = "mailto:"+href;
	  	
	  	PropertyPanel la = HrefAction.newHrefPanel();
	  	// Links are stored as href, target and method separated by newlines, and each part fills
	  	// its own field.
	  	String[] items = href.split("\n");
	  	la.setValue("href",items[0]);
	  	if(items.length>1)
	  		la.setValue("target",items[1]);
	  	if(items.length > 2)
	  		la.setValue("method",items[2]);
	  	if (w != null && href.length() == 0) {
	  		la.setValue("href","http://");
	  		la.setValue("method","post");
	  	}
	  	int ret = JOptionPane.showConfirmDialog(owner, new Object[] {la}, com.hg.util.Messages.get("doc.Href"), JOptionPane.OK_CANCEL_OPTION);
	  	if(ret == JOptionPane.OK_OPTION) {
	  		StringBuffer sb = new StringBuffer();
	  		sb.append(la.getValue("href"));
	  		// Links starting with "act:" or "js:" keep only the href line.
	  		if(!sb.toString().startsWith("act:") && !sb.toString().startsWith("js:")) {
		  		sb.append("\n").append(la.getValue("target"));
		  		sb.append("\n").append(la.getValue("method"));
	  		}
	  		
	  		// trim drops the trailing newlines left by an empty target and method.
	  		String val = sb.toString().trim();
	  		if(taret instanceof RootNode) {
	  			((RootNode)taret).content.link = val;
	  		}
	  		else if(taret instanceof ColumnFormat) {
	  			((ColumnFormat)taret).link = val;
	  			// Values holding "{%" are also written to the "option" attribute here, and to the
	  			// "href" attribute for widgets.
	  			if(val.indexOf("{%") >= 0) {
	  				((ColumnFormat)taret).setAttribute("option", val);
	  			}
	  		}
	  		else if(taret instanceof Widget) {
	  			((Widget)taret).element.link = val;
	  			if(val.indexOf("{%") >= 0) {
	  				((Widget)taret).element.setAttribute("href", val);
	  			}
	  		}
	  	}
	}

    public static void fixAllLinks(DocumentContext dc)
    {
        // Secondary layers are handled before primary ones.
        fixNodeLinks(dc.secondaryLayers);
        fixNodeLinks(dc.primaryLayers);
    }

    private static void fixNodeLinks(List sheets)
    {
    	for(int i=0; i < sheets.size(); i++)
    	{
    		Item it = (Item)sheets.get(i);
	      	if(it instanceof ImageElement)
	      	{
	      		ImageElement im = (ImageElement)it;
	      		// Each ImageElement's image, at any depth, is replaced by the result of
	      		// GraphicsUtil.flipHorizontal on it.
	      		im.image = GraphicsUtil.flipHorizontal(im.image);
	      	}
	        if(it.children.size()>0)
	        {
	            fixNodeLinks(it.children);
	        }
    	}
    }
    
    /** Rebind a widget whose "data" attribute is an expression */
    public static void rebindData(Application app, Widget sht) {
    	// Only "${" data expressions are re-added to the editor, and only for SheetPanel or
    	// TableDialog widgets.
    	if(sht.element.getAttribute("data").startsWith("${")) {
    		if(sht instanceof SheetPanel) {
    			app.getEditor().addWidget(sht);
    		}
	      	else if(sht instanceof TableDialog) {
	      		app.getEditor().addWidget((TableDialog)sht);
	      	}
    	}
    }

    /** Retrieve value of system property "doc.dbEnable" */
	public static boolean isDbEnabled() {
    	// Only the exact string "true" enables this; the default is "false".
    	return SysMgr.getProperty("doc.dbEnable","false").equals("true");
    }

	/** Run the document's data source and pass its root element to the consumer */
    public static void loadXdata(Application app, XdataConsumer visitor) throws Exception {
    	// Run sql if non-empty
    	DocumentContext dc = app.getEditor().getOrCreateDocument();
    	// SQL in the editor becomes the document's source and is run; with an empty editor the
    	// existing document is used.
    	if(app.sqlEditor.getText().length() > 0) {
    		dc.sourceSql = app.sqlEditor.getText();
    		dc.run();
    	}
    	if(dc.document != null) {
    		Element ele = dc.document.getRootElement();
	    	// An xdata root whose first child is a row is replaced by a parse of that row, so
	    	// dc.document and the consumer both see the row as root; with no document the consumer
	    	// is not called.
	    	if(ele.getName().equals("xdata") && ele.elementIterator().hasNext()) {
	    		Element row = (Element)ele.elementIterator().next();
	    		if(row!= null && row.getName().equals("row")) {
	    			// Use the first row as the root
	    			dc.document = XmlUtil.parseText(row.asXML());
	    			ele = dc.document.getRootElement();
	    		}
	    	}
	    	visitor.accept(ele);	
    	}
    }
    
	protected static Icon getTypeIcon(int typ) {
		// Unlisted type codes fall back to the rectangle icon.
		String icon = "rectangle";
		if(typ == 6)
			icon = "stext";
		else if(typ == 16)
			icon = "img";
		else if(typ == 22)
			icon = "barcode";
		else if(typ == 23)
			icon = "dic";
		else if(typ == 17)
			icon = "chart";
		else if(typ == 19)
			icon = "html";
		else if(typ == 21)
			icon = "extele";
		else if(typ == 24)
			icon = "switch";
		return Resource.getIcon(icon);
	}

	/** Open a RowChooser and let user choose a row, then fill selectable with the row's fields and values. */
    public static void fillSelectable(Component owner, XSelectable comp, String data_or_uri, String value_field) {
		try { 	
	    	RowSet rs;
	    	if(data_or_uri.length() > 0) {
				// A value shorter than ten characters throws at the charAt check and ends in the
				// catch below.
				String content = data_or_uri; 
				// A single-line value whose tenth character is not '<', '[' or '{' is loaded as a URI
		    	if("<[{".indexOf(content.charAt(9)) < 0 && content.indexOf('\n') < 0) {
		    		content = StreamUtil.readAll(new InputStreamReader((new DataUri(content)).openStream(), "utf-8"));
		    	}
		    	rs = RowSetConverter.parseRowSet(content);
	    	}
	    	else {
	    		// An empty argument gives the chooser an empty RowSet.
	    		rs = new RowSet();
	    	}

	    	Row selection = RowChooserDialog.chooseRow(owner, rs);
	    	if(selection != null) {
	    		// The first field's value is also stored under value_field: a row id=7, name=A
	    		// with value_field "code" sets code=7, id=7 and name=A.
	    		for(int j = 0; j < selection.fieldSize(); j++)  {
	    			if(j == 0) comp.setItemValue(value_field, selection.get(j).toString());
	    			comp.setItemValue(selection.fieldAt(j).name, selection.get(j).toString());
	    		}
	    	}
    	} catch(Exception ex) {
    		Dialogs.showError(owner, ex);
    	}
    }

    public static void openWindow(final String title, String fileUri) {
    	final JFrame xframe = new JFrame(title);
        xframe.setIconImage(Resource.getIcon("xdoc").getImage());
        // Closing is left to the listener, which hides the frame only when confirmClose agrees.
        xframe.setDefaultCloseOperation(WindowConstants.DO_NOTHING_ON_CLOSE);
        final Application xbuilder = new Application();
        xbuilder.frame = xframe;
        xframe.addWindowListener(new WindowAdapter() { 
            public void windowClosing(WindowEvent e) { 
            	if(xbuilder.confirmClose()) {
            		xframe.setVisible(false);
            	}
            } 
        }); 
    	xframe.getContentPane().add(xbuilder);
    	// The 800 by 600 bounds are set before maximizing, and the file is opened only after the
    	// frame is shown and the builder activated.
    	xframe.setBounds(0,0,800,600);
    	xframe.setVisible(true);
    	xbuilder.setActive(true);
    	xframe.setExtendedState(Frame.MAXIMIZED_BOTH);
    	xbuilder.openFile(title,fileUri);
	}

	public static void applyStyle(JComponent owner, DocumentContext dc, String sizeString) {
		// Does nothing without an owner; an HgException from ImageLoader.saveDoc is reported
		// against the owner.
		if(owner!=null) {
			try {
				ImageLoader.saveDoc(dc, sizeString);
			} catch (HgException ex) {
				Dialogs.showError(owner, ex);
			}
		}
	}

	public static void fillDashStyles(JComboBox cmb) {
		// Fixed dash style entries, added in display order.
		cmb.addItem("0"); cmb.addItem("2"); cmb.addItem("5"); cmb.addItem("5,2"); cmb.addItem("10"); cmb.addItem("10,2");
		cmb.addItem("~M 0 0 L 15 20 L 30 0 L 30 10 L 15 30 L 0 10 Z");
		cmb.addItem("d1"); cmb.addItem("d2"); cmb.addItem("d3"); cmb.addItem("d4");
		cmb.addItem("g1"); cmb.addItem("g2"); cmb.addItem("g3"); cmb.addItem("g4");
		cmb.addItem("s1"); cmb.addItem("s2"); cmb.addItem("s3"); cmb.addItem("s4");
		cmb.addItem("@$"); cmb.addItem("@@");
	}
	
	public static void fillLineWidths(JComboBox cmb) {
		// Fifteen entries: 0, 0.5, 0.8, 1 to 10, 15 and 20.
		cmb.addItem("0");cmb.addItem("0.5");
		cmb.addItem("0.8");
		for(int i = 1; i <= 10; i++)
    		cmb.addItem(String.valueOf(i));
    	cmb.addItem("15");
    	cmb.addItem("20");
	}

	public static void addMenuItems(ArrayList fileNames, JPopupMenu pop, ActionListener select, ActionListener remove) {
		for(int i=0;i<fileNames.size();i++) {
        	JMenuItem menuItem = new JMenuItem(stripXdocExt((String)fileNames.get(i)));
            menuItem.setLayout(new BorderLayout());
            // Let "delete" button go to East of component
            MenuButton dbutton = new MenuButton(remove);
            // The delete button is named with the entry's index in fileNames.
            dbutton.setName(String.valueOf(i));
            menuItem.add(dbutton, BorderLayout.EAST);

            menuItem.setIcon(ToolBarUtil.iconFor((String)fileNames.get(i)));
            // The label is the stripped name, while the tooltip keeps the string as given.
            menuItem.setToolTipText((String)fileNames.get(i));
            menuItem.addActionListener(select);
            pop.add(menuItem);
            Dimension dim = menuItem.getPreferredSize();
            // 32 extra width leaves room for the delete button on the east side.
            dim.width += 32;
            menuItem.setPreferredSize(dim);
        }
	}

	/** Scroll the widget into the visible area of its view */
    public static void scrollIntoView(Widget f) {
    	Container parent = f.getParent();
    	if(parent != null) {
	    	// Nested widgets recurse to their parent widget, so the view scrolls to the outermost
	    	// widget's bounds, which are relative to the DocumentView.
	    	if(parent instanceof Widget)
	    		scrollIntoView((Widget)parent);
	    	else if(parent instanceof DocumentView)
	    		((DocumentView)parent).scrollRectToVisible(f.getBounds());
    	}
    }
}
