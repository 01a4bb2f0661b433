package com.report.doc;

import com.hg.sql.DbConnection;
import com.hg.util.HgException;
import com.hg.util.MapUtil;
import com.hg.util.TextUtils;

import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * DB 필드에 따라 표시되는 데이타가 결정된다.
 */
public class ItemDb extends DocElement {
 
	public String targetType;

	public String itemValue;

	public String displayMode;

	/**
	 * 내부 항목 생성
	 */
	protected Item copyFor(DocumentContext context) {
		return new ItemDb(context, toMap());
	}

	/**
	 * 생성자.
	 */
	public ItemDb(DocumentContext context, HashMap map) {
		super(context, map);
	}


	protected void setDefaults() {
		super.setDefaults();
		type = "switch";
		itemValue = "";
		displayMode = "2";
		targetType = "rect";
	}

	/**
	 * 생성자.
	 */
	public ItemDb(DocumentContext context) {
		super(context);
	}

	/**
	 * 속성들을 적용한다.
	 * @param map 속성 맵
	 */
	public void loadFrom(HashMap map) {
		super.loadFrom(map);
		targetType = MapUtil.getString(map, "tarType", targetType);
		itemValue = MapUtil.getString(map, "item", itemValue);
	}

	/**
	 * 속성 맵으로 변환한다.
	 */
	public HashMap toMap() {
		HashMap map = super.toMap();
		map.put("tarType", targetType);
		map.put("item", itemValue);
		// Custom attributes are merged last, so on a key clash they override tarType and item.
		map.putAll(extraParams);
		return map;
	}

	/**
	 * 복사본을 리턴한다.
	 */
	public Object clone() {
		// The copy is rebuilt from the attribute map, not from the fields directly.
		return new ItemDb(context, toMap());
	}

	/**
	 * 해결한다.
	 */
	public Item resolve(DbConnection db) throws HgException {
		// 로우별 생성
		// A per-row instance is bound to the row, so its item attribute gives the key used to pick
		// a child.
		Item nr = (Item) super.resolve(db);
		if (nr == null)
			return null;
		String sname = (String)nr.getAttribute("item");
		Item selected = null;
		Item def = null;
		Item result = null;
		// 조건에 맞는 항목 찾기
		for (int i=0; i<children.size(); i++) {
			result = (Item)children.get(i);
			// A numeric key is also tested as a range against each child name; any key is tested
			// for list membership. The first matching child wins.
			boolean numeric = TextUtils.isNumeric(sname);
			double value = 0.0;
			if (numeric) {
				value = Double.parseDouble(sname);
			}
			if ((numeric && TextUtils.inRange(value, result.name))
					|| TextUtils.inList(sname, result.name)) {
				selected = result;
				break;
			}
			// A child with an empty name serves as the fallback. If there are several before a
			// match, the last one is used.
			if (result.name.length() == 0) {
				def = result;
			}
		}
		nr.children.clear();
		if (selected != null) {
			result = selected;
		}
		else {
			// 해당되는 항목이 없으면 기본
			result = def;
		}
		if (result != null) {
			// The chosen child is resolved against the same row and takes over this element's
			// position and size, so it appears in place of the switch.
			result = (Item) result.resolve(db);
			// 해당되는 항목으로 바꿔치기
			if (result instanceof DocElement) {
				((DocElement)result).x = ((DocElement)nr).x;
				((DocElement)result).y = ((DocElement)nr).y;
				((DocElement)result).width = ((DocElement)nr).width;
				((DocElement)result).height = ((DocElement)nr).height;
			}
		}
		return result;
	}

	/**
	 * Only the first DocElement child is painted, stretched to this element's width and height.
	 * Its own bounds are restored afterwards.
	 */
	protected void paintFirstChild(Graphics2D g) {
		// 자식의 첫번째 항목만 뽑아냄...
		int s = 0;
		DocElement de;
		while (s < children.size()) {
			if (children.get(s) instanceof DocElement) {
				de = (DocElement)children.get(s);
				Rectangle oldb = de.getBounds();
				de.x = 0;
				de.y = 0;
				de.width = width;
				de.height = height;
				de.paint(g);
				de.setBounds(oldb.x, oldb.y, oldb.width, oldb.height);
				break;
			}
			s++;
		}
	}

	/**
	 * 자식들의 이름을 리턴한다.
	 */
	protected List getChildNames() {
		List list = new ArrayList();
		for (int i=0; i<children.size(); i++) {
			if (children.get(i) instanceof DocElement) {
				list.add(((DocElement)children.get(i)).name);
			}
		}
		return list;
	}

	protected void paintOverlay(Graphics2D g) {
	}
}
