package com.report.doc;

import com.hg.util.MapUtil;

import java.util.HashMap;

public class TarElement extends DocElement
{

    public String shape;

    public TarElement(DocumentContext ctx, HashMap props)
    {
        super(ctx, props);
    }

    public TarElement(DocumentContext ctx)
    {
        super(ctx);
    }

    /**
     * The shape defaults to "rect" and is stored under the key "tarType".
     */
    protected void setDefaults()
    {
        super.setDefaults();
        this.kind = "if";
        this.shape = "rect";
        this.width = 300;
        this.height = 200;
    }

    public void readProperties(HashMap map)
    {
        super.readProperties(map);
        this.shape = MapUtil.getString(map, "tarType", this.shape);
    }

    public HashMap toProperties()
    {
        HashMap map = super.toProperties();
        map.put("tarType", this.shape);
        // extraProperties are added last, so they overwrite any key already written, including
        // tarType. clone copies through this map.
        map.putAll(this.extraProperties);
        return map;
    }

    public Object clone()
    {
        return new TarElement(this.context, this.toProperties());
    }

}
