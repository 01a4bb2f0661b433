package com.report.doc;

import com.hg.sql.DbConnection;
import com.hg.util.HgException;
import com.hg.util.MapUtil;

import java.util.HashMap;

public class WhileBlock extends LoopElement {

	
	public String condition;
	
	
	
	public WhileBlock(DocumentContext ctx, HashMap elem) {
		super(ctx, elem);
	}
	
	
	public WhileBlock(DocumentContext ctx) {
		super(ctx);
	}


	protected void setDefaults() {
		super.setDefaults();
		type = "while";
		// 1=2 never holds, so a new block produces no repetitions until a condition is set.
		condition = "1=2";
	}

	
	

	public Item resolve(DbConnection dc) throws HgException {
		// Index 0 while the outer container's children are built, so lookups of "i" see 0 there.
		index = 0;
		
		DocElement  repCtr = new DocElement(Session.openSession(dc), toMap());
		prepare(dc, repCtr);
		repCtr.offsetX = 0;
		repCtr.offsetY = 0;
		
		int  queryRow = 0, top = 0;
		
		// repeat while the condition holds; the block is the innermost scope, so "i" in the
		// condition and in the children reads its index
		index = 1;
		String  sql = condition;
		context.scopeStack.add(this);
		while (Fetcher.hasRows(dc, sql)) {
			// define the repeat container which is a copy of the parent container
			DocElement  repetition = new DocElement(Session.openSession(dc), toMap());
			repetition.name = name + "_" + index;
			prepare(dc, repetition);
			fillRow(dc, repetition);
			repetition.layout();
			// Each repetition goes under the one before it.
			repetition.y = top;
			top += repetition.height;
			repCtr.children.add(repetition);
			
			index++;
			Fetcher.advance(queryRow++);
		}
		context.scopeStack.remove(context.scopeStack.size() - 1);
		
		repCtr.layout();
		// The container holds every repetition, so none is clipped at its first one's height.
		repCtr.height = Math.max(repCtr.height, top);
		// Read after layout(), so the totals include every repetition added.
		totalHeight = repCtr.height;
		totalWidth = repCtr.width;
		return repCtr;
	}
	


	public Object lookupValue(String name) {
		// Exposes the current repetition number as a Long under "i".
		if (name.equals("i")) return new Long(index);
		else return super.lookupValue(name);
	}
	

	public void loadFrom(HashMap p) {
		super.loadFrom(p);
		condition = MapUtil.getString(p, "condition", condition);
	}
	
	

	public HashMap toMap() {
		HashMap  p = super.toMap(); 
		p.put("condition", condition);
		p.putAll(extraParams);
		return p;
	}

	
	public Object clone() {
		// The copy is rebuilt from toMap, so it carries the condition and extras but no run
		// state.
		WhileBlock cl = new WhileBlock(context, toMap());
		return cl;
	}
	
}
