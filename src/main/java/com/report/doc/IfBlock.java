package com.report.doc;

/**
 * Block element written with the keyword "if".
 */
public class IfBlock extends Widget {

  public IfBlock(Application app, BlockContent content) {
    super(app, content);
  }

  public IfBlock(Application app,
                 DocumentContext context) {
    this(app, new BlockContent(context));
  }


  /**
   * The copy gets a clone of the content rather than the same BlockContent.
   */
  protected Widget createCopy() {
    return new IfBlock(application, (BlockContent)this.content.clone());
  }


  protected String getKeyword() {
    return "if";
  }
}
