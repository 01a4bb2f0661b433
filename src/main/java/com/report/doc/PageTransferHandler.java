/*
 * Handles drag-and-drop and clipboard transfers for a PageThumbnails list. Export turns the
 * selected pages into text with Converter.toText and offers it both as a per-page array under
 * pagesFlavor and as one joined string. A completed MOVE then removes the dragged originals.
 * Import inserts after the selected page and tries its sources in a fixed order: the document's
 * own flavors, then HTML from a Reader or RTF from an InputStream, then a plain string or an
 * image. It stops at the first source that is handled, and every inserted page goes through
 * insertPage.
 */
package com.report.doc;

import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.io.InputStream;
import java.io.Reader;
import java.io.StringReader;
import java.util.ArrayList;

import javax.swing.JComponent;

public class PageTransferHandler extends javax.swing.TransferHandler {
  private PageThumbnails document;
  /**
   * Set by createTransferable and cleared by exportDone; it holds the page objects of the current
   * drag, not their indices.
   */
  private ArrayList draggedPages;
  /**
   * Looked up on first use in importData, then shared by all handlers.
   */
  static Class readerClass;

  static Class inputStreamClass;

  public boolean canImport(JComponent comp, DataFlavor[] flavors) {
    for (int i = 0; i < flavors.length; i++) {
      // For a page drag, selecting the page under the mouse gives drop feedback and also moves the
      // insertion point, since importData inserts after the selection.
      if (flavors[i] == DocFlavors.pagesFlavor) {
        int old = document.getSelectedIndex();
        int p = document.pageAt(comp.getMousePosition());

        if (old != p) {
          document.selectPage(p);
        }

        return true;
      } else if (flavors[i] == DocFlavors.textFlavor ||
                 flavors[i] == DocFlavors.webFlavor  ||
                 flavors[i] == DocFlavors.pageFlavor ||
                 (flavors[i].isMimeTypeEqual(DataFlavor.stringFlavor))) {
        // Other text-like flavors are accepted without moving the selection.
        return true;

      }
    }

    return false;
  }

  public boolean highlightDropTarget(javax.swing.TransferHandler.TransferSupport s) {
    int old = document.getSelectedIndex();
    DataFlavor[] flavors = s.getDataFlavors();

    // Always returns true; only page drags change the selection.
    for (int i = 0; i < flavors.length; i++) {
      if (flavors[i] == DocFlavors.pagesFlavor) {
        int p = document.pageAt(s.getDropLocation().getDropPoint());

        if (old != p) {
          document.selectPage(p);
        }
      }
    }

    return true;
  }

  public PageTransferHandler(PageThumbnails doc) {
    this.document = doc;
  }

  protected Transferable createTransferable(JComponent source) {
    int[] sel = this.document.getSelection();

    if (sel != null) {
      String[] descs = new String[sel.length];
      StringBuffer buf = new StringBuffer();
      DocElement page;
      this.draggedPages = new ArrayList();

      for (int i = 0; i < sel.length; i++) {
        // Out-of-range indices are skipped, which leaves a null in descs at that slot.
        if (sel[i] < document.pages.size()) {
          page = (DocElement) document.pages.get(sel[i]);
          this.draggedPages.add(page);
          descs[i] = Converter.toText(page);
          buf.append(descs[i]);
        }
      }

      // The data objects are listed in the same order as the two flavors: the per-page array
      // first, then the joined text.
      Object[] target = new Object[]{descs, buf.toString()};

      return new com.hg.swing.ArrayTransferable(target,
          new DataFlavor[]{DocFlavors.pagesFlavor, DataFlavor.stringFlavor});
    } else {
      return null;
    }
  }

  protected void exportDone(JComponent source, Transferable data,
      int action) {
    // The selection is saved before it is cleared so it can be restored once a move has removed
    // pages.
    int sel = document.getSelectedIndex();

    this.document.setSelection((int[])null);
    if ((action == javax.swing.TransferHandler.MOVE)
        && (this.draggedPages != null)) {
      for (int i = 0; i < draggedPages.size(); i++) {
        // Removal goes by object, not index, so pages that a drop into this same list inserted,
        // parsed anew from text, don't shift which pages are removed.
        document.pages.remove(draggedPages.get(i));
      }
    }

    document.selectPage(sel);
    this.draggedPages = null;
  }

  public boolean importData(JComponent c, Transferable data) {
    boolean handled = false;
    DataFlavor[] flavors = data.getTransferDataFlavors();
    // New pages go after the selected one: with page 2 selected they start at 3, and a negative
    // selection index gives 0.
    int index = this.document.getSelectedIndex() + 1;
    this.document.setSelection((int[])null);

    if (index < 0) {
      index = 0;
    }

    // The first matching flavor in the transferable's own order wins.
    for (int i = 0; i < flavors.length; i++) {
      if ((flavors[i] == DocFlavors.textFlavor) ||
          (flavors[i] == DocFlavors.elementFlavor) ||
          (flavors[i] == DocFlavors.pagesFlavor) ||
          (flavors[i] == DocFlavors.wrapFlavor)) {
        try {
          // These flavors carry an array of page texts; page j goes to index + j, so the dragged
          // order is kept.
          String[] pages =
              (String[])data.getTransferData(flavors[i]);

          for (int j = 0; j < pages.length; j++) {
            DocElement page = ImageLoader.parseShapeText(
                document.getDocument(), pages[j]);

            if ((flavors[i] == DocFlavors.elementFlavor) ||
                (flavors[i] == DocFlavors.wrapFlavor)) {
              // Element and wrap data pass through a Widget registered with the application, and
              // the widget's element is inserted in place of the parsed one.
              Widget box =
                  Widget.create(this.document.getApplication(),
                               page);
              WidgetRegistry.register(this.document.getApplication(), box);
              page = (DocElement) box.toElement();
            }

            insertPage(index + j, page);
          }
        } catch (Exception e) {
          // The selection was already cleared, so it is reset to the insertion point before
          // failure is reported. Pages inserted before the failure stay.
          document.selectPage(index);
          return false;
        }
        // A parse failure ends the import and reports it as not handled, so the HTML, RTF, text
        // and image passes are skipped.
        handled = true;

        break;
      } else if (flavors[i] == DocFlavors.webFlavor) {
        try {
          String newPage = (String)data.getTransferData(flavors[i]);
          DocElement page = ImageLoader.parseShapeText(document.getDocument(),
              newPage);

          if (page != null) {
            // A page that parses to a wrapper around a single element is unwrapped to that
            // element.
            if ((page.children.size() == 1)
                && (page.children.get(0) instanceof DocElement)) {
              page = (DocElement) page.children.get(0);
            }

            insertPage(index, page);
          }
        } catch (Exception e) {
          document.selectPage(index);
          return false;
        }
        handled = true;

        break;
      } else if (flavors[i] == DocFlavors.pageFlavor) {
        try {
          String newPage = (String)data.getTransferData(flavors[i]);
          DocElement page = ImageLoader.parseShapeText(document.getDocument(),
              newPage);

          if (page != null) {
            page.invalidate();
            insertPage(index, page);
          }
        } catch (Exception e) {
          document.selectPage(index);
          return false;
        }
        handled = true;

        break;
      }
    }

    // Reached only when none of the document's own flavors matched, since a failure there has
    // already returned false.
    if (!handled) {
      for (int i = 0; i < flavors.length; i++) {
        if (flavors[i].getMimeType().startsWith("text/html")) {
          Class rc = flavors[i].getRepresentationClass();
          Class testClass = readerClass;

          if (testClass == null) {
            try {
              testClass = Class.forName("java.io.Reader");
            } catch (ClassNotFoundException e) {
              throw new NoClassDefFoundError(e.getMessage());
            }

            readerClass = testClass;
          }

          // The match is on the exact class, so a flavor whose representation is a Reader subclass
          // is not taken.
          if (rc.equals(testClass)) {
            try {
              DocumentContext content =
                  HtmlImporter.parse(
                      (Reader) data.getTransferData(flavors[i]));

              insertContent(content, index);
              handled = true;

              break;
            } catch (Throwable t) {
              break;
            }
          }
        }

        if (flavors[i].getMimeType().startsWith("text/rtf")) {
          Class rc = flavors[i].getRepresentationClass();
          Class testClass = inputStreamClass;

          if (testClass == null) {
            try {
              testClass = Class.forName("java.io.InputStream");
            } catch (ClassNotFoundException e) {
              throw new NoClassDefFoundError(e.getMessage());
            }

            inputStreamClass = testClass;
          }

          if (rc.equals(testClass)) {
            try {
              DocumentContext content =
                  RtfImporter.parse(
                      (InputStream) data.getTransferData(flavors[i]));

              insertContent(content, index);
              handled = true;

              break;
            } catch (Throwable t) {
              break;
            }
          }
        }
      }
    }

    if (!handled) {
      for (int i = 0; i < flavors.length; i++) {
        if (flavors[i].isMimeTypeEqual(DataFlavor.stringFlavor)) {
          try {
            String newPage = data.getTransferData(flavors[i]).toString();
            newPage = newPage.trim();

            // Trimmed text that starts with an html tag goes to the HTML importer. Other text
            // enclosed in angle brackets is treated as markup fragments.
            if (newPage.startsWith("<html")
                || newPage.startsWith("<!DOCTYPE html")) {
              insertContent(HtmlImporter.parse(
                  new StringReader(newPage)), index);
            } else if (newPage.startsWith("<")
                && newPage.endsWith(">")) {
              // Wrapping the text in a rect element lets a fragment with several sibling elements
              // parse as one, and each child is then inserted in order.
              DocElement group = ImageLoader.parseShapeText(
                  document.getDocument(),
                  new StringBuffer("<rect>")
                      .append(newPage)
                      .append("</rect>")
                      .toString());
              ArrayList children = group.children;

              for (int j = 0; j < children.size(); j++) {
                insertPage(index + j, (DocElement) children.get(j));
              }
            } else {
              // Any other text becomes an unstyled, autosized page named __blank that holds the
              // text.
              DocElement page = new DocElement(
                  document.getDocument());
              page.name = "__blank";
              page.style = null;
              DocElement.setText(page, newPage);
              page.sizeMode = "autosize";
              page.invalidate();
              insertPage(index, page);
            }
          } catch (Exception e) {
            document.selectPage(index);
            return false;
          }
          handled = true;

          break;
        } else if (flavors[i].isMimeTypeEqual(DataFlavor.imageFlavor)) {
          try {
            DocElement page = ImageImporter.fromImage(document.getDocument(),
                (java.awt.image.BufferedImage) data.getTransferData(flavors[i]), "");
            this.insertPage(index, page);
          } catch (Exception e) {
            document.selectPage(index);
            return false;
          }
          handled = true;

          break;
        }
      }
    }

    // Selects the insertion index, which holds the first new page whenever something was inserted.
    this.document.selectPage(index);
    // Only a successful import marks the application modified.
    if (handled)
      document.getApplication().setModified();

    return handled;
  }

  private void insertContent(DocumentContext content,
                             int index) {
    DocElement page = new DocElement(this.document.getDocument());
    page.name = "__blank";
    page.style = null;
    // Primary layers come before secondary ones in the new page's children.
    page.children.addAll(content.primaryLayers);
    page.children.addAll(content.secondaryLayers);
    page.sizeMode = "autosize";
    page.invalidate();
    insertPage(index, page);
  }

  private void insertPage(int at, DocElement page) {
    // Each inserted page is moved to its layout's top-left corner, overwriting any position it
    // came with.
    page.x = page.context.getLayout().getLeft();
    page.y = page.context.getLayout().getTop();
    // at must lie between 0 and the list size; index + j stays within that because the pages are
    // added one after another.
    document.pages.add(at, page);
  }

  public int getSourceActions(JComponent comp) {
    return javax.swing.TransferHandler.COPY_OR_MOVE;
  }
}
