/*
 * Document element that keeps a thumbnail reference in thumb and a block of name=value parameters
 * in params, written to and read from property maps under the keys thumb and param. parseParams
 * turns the parameter text into map entries, and setParam and getParam reparse that text on every
 * call.
 */
package com.report.doc;

import com.hg.util.MapUtil;
import com.hg.util.XmlUtil;

import java.awt.image.BufferedImage;
import java.util.HashMap;

public class ThumbnailElement extends DocElement 
{
  public DocumentContext document;
  
  /** rendered image, reset when the "thumb" attribute is set */
  public BufferedImage thumbnail = null;
  
  /** value of the "thumb" attribute */   
  public String thumb;
  /** newline separated name=value parameters */
  public String params;

  
  protected DocItem copyFor(DocumentContext ctx)
  {
    // The copy is built from toMap, so it also carries any extraParams entries.
    return new ThumbnailElement(ctx,toMap());
  }
  
  public ThumbnailElement(DocumentContext ctx, HashMap props)
  {
    super(ctx,props);
  }

  protected void setDefaults()
  {
    super.setDefaults();
    
    type = "cdocrect";

    thumb = "";
    params = "";
    
    width = 120;
    height = 160;
  }
  
  public ThumbnailElement(DocumentContext document)
  {
    super(document);
  }

  
  public void loadFrom(HashMap props)
  {
    super.loadFrom(props);

    // The cached image is dropped whenever the map contains thumb, even when the value is
    // unchanged.
    if (props.containsKey("thumb"))
      thumbnail = null;
      
    thumb = MapUtil.getString(props,"thumb",thumb);
    params = MapUtil.getString(props,"param",params);
  }

  
  public HashMap toMap()
  {
    HashMap ret = super.toMap();
    
    ret.put("thumb",thumb);
    ret.put("param",params);
    
    // Entries in extraParams are added last and replace "thumb" or "param" if present.
    ret.putAll(extraParams);
    
    return ret;
  }


  public static void parseParams(HashMap props, String params)
  {
    if (params.length() > 0)
    {
      String current = null;
      String[] lines = params.split("\n");
      for (int l=0; l<lines.length; l++)
      {
        // Only an equals sign after the first character starts a key. Other lines are appended to
        // the last key after a newline, without attDecode, and lines that come before any key are
        // dropped. For values needing no decoding, "a=1\nb=x\ny" gives a as 1 and b as x, a
        // newline and y.
        if (lines[l].indexOf("=") > 0) 
        {
          current = lines[l].substring(0,lines[l].indexOf("="));
          props.put(current,XmlUtil.attDecode(lines[l].substring(lines[l].indexOf("=")+1)));
        }
        else if (current != null) 
          // continuation line of the previous value
          props.put(current,props.get(current)+"\n"+lines[l]);
      }
    }
  }

  public void setParam(String name, String value)
  {
    HashMap props = new HashMap();
    parseParams(props,params);
    props.put(name,value);
    params = TreeItem.toText(props);
  }
  

  public String getParam(String name)
  {
    HashMap props = new HashMap();
    parseParams(props,params);
    // When the name is absent, the name itself is returned as the default, so getParam("size")
    // yields "size".
    return MapUtil.getString(props,name,name); 
  }
  
}
