package com.report.doc;

import com.hg.sql.DbConnection;
import com.hg.util.HgException;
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
        this.type = "if";
        this.shape = "rect";
        this.width = 300;
        this.height = 200;
    }

    public void loadFrom(HashMap map)
    {
        super.loadFrom(map);
        this.shape = MapUtil.getString(map, "tarType", this.shape);
    }

    public HashMap toMap()
    {
        HashMap map = super.toMap();
        map.put("tarType", this.shape);
        // extraParams are added last, so they overwrite any key already written, including
        // tarType. clone copies through this map.
        map.putAll(this.extraParams);
        return map;
    }

    /**
     * The element and its content appear only where its condition (the "condition" attribute, an
     * expression or a query) holds; with no condition they always do.
     */
    public DocItem resolve(DbConnection conn) throws HgException
    {
        String condition = MapUtil.getString(this.extraParams, "condition", "");
        if (condition.length() > 0 && !Fetcher.hasRows(conn, condition))
            return null;
        return super.resolve(conn);
    }

    public Object clone()
    {
        return new TarElement(this.context, this.toMap());
    }

}
