/*
 * Splits a query string on '&' and stores each URL-decoded name and value pair in a map.
 */
package com.report.doc;

import java.util.HashMap;
import java.util.Map;

import com.hg.util.TextUtils;

/**
 * 地址查询参数
 */

public class QueryString
{
  private Map params;

  public QueryString(String qs)
  {
    String[] ss = qs.split("&");
    params = new HashMap();
    for(int i = 0; i < ss.length; i++)
    {
      int p = ss[i].indexOf('=');
      // The split is at the first '='. Pieces with no '=' or an empty name are skipped, and a
      // repeated name overwrites the earlier value.
      if(p > 0)
        params.put(TextUtils.urlDecode(ss[i].substring(0, p)), TextUtils.urlDecode(ss[i].substring(p + 1)));
    }
  }
  
  
}
