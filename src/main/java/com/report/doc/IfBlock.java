package com.report.doc;

/**
 * Block element written with the keyword "if".
 */
public class IfBlock extends Widget {

  public IfBlock(Application app, TarElement element) {
    super(app, element);
  }

  public IfBlock(Application app,
                 DocumentContext context) {
    this(app, new TarElement(context));
  }


  /**
   * The copy gets a clone of the element rather than the same TarElement.
   */
  protected Widget createCopy() {
    return new IfBlock(app, (TarElement)this.element.clone());
  }


  protected String getKeyword() {
    return "if";
  }
}
