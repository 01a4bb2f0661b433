/*
 * Brings an older dom4j document tree up to the current element and attribute layout, changing it
 * in place. upgrade reads the root's version, uppercased; a root without one counts as 12.8.2, or
 * as 6.0.0 when it is named sqldoc. parseVersion encodes that version, and only versions below
 * A.0.6 go on to upgradeElement, which fixes each element before its children. The fix methods sit
 * behind nested version checks, so an older document receives every step from its version onward,
 * oldest first.
 */
package com.report.doc;

import com.hg.util.NumberUtil;
import com.hg.util.TextUtils;
import com.hg.util.XmlUtil;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.dom4j.Attribute;
import org.dom4j.CDATA;
import org.dom4j.Element;

public class DocUpgrader {

    public static void upgrade(Element e) {
        // 12.8.2 encodes above A.0.6, so a root with no version attribute that is not named sqldoc
        // is left untouched.
        String docVersion = "12.8.2";
        if (e.attribute( "version" ) != null)
            docVersion = e.attributeValue( "version", docVersion ).toUpperCase();
        else if (e.getName().equals( "sqldoc" )) {
            docVersion = "6.0.0";
        }
        int version = parseVersion( docVersion );
        // A.0.6 encodes as 10000006; a root marked 9.9.0 (9009000) is upgraded, while 10.0.6 or
        // any later version skips the whole walk.
        if ( version < parseVersion( "A.0.6" ) )
            upgradeElement( e, version );
    }

    // Encodes "major.minor.patch" as one int, a missing part counting 0; a major of "A" stands
    // for 10.
    private static int parseVersion(String docVersion) {
        String[] vStr = docVersion.split( "\\." );
        int major = 0;
        if (vStr.length > 0) {
            if ( vStr[0].equals("A") )
                vStr[0] = "10";
            // Parts past the third are ignored, and "9.5" becomes 9*1000000 + 5*1000 + 0 =
            // 9005000, which compares below "9.5.1" (9005001).
            for (int i = 0; i < 3; i++)
                major = major * 1000 + (i < vStr.length ? NumberUtil.parseInt( vStr[i] ) : 0);
        }
        return major;
    }

    /**
     * Every element in the subtree is checked against the root's version, and each element is
     * fixed before its children are visited.
     */
    public static void upgradeElement(Element e, int version) {
        if ( version < parseVersion( "9.9.3" ) )
            applyLegacyFixes( e, version );
        // The barcode default applies at every version below A.0.6, not only the legacy ones.
        if  ( e.getName().equals( "barcode" ) && e.attribute( "type" ) == null)
            e.addAttribute( "type", "Code128" );
        for ( Iterator iter = e.elementIterator(); iter.hasNext(); )
            upgradeElement( (Element) iter.next(), version );
    }

    /**
     * Each nested check adds the fixes introduced since that version, innermost (oldest) first.
     * For 9.6.0 (9006000) the checks against 9.8.1, 9.7.2 and 9.6.5 pass but 9.5.6 fails, so it
     * gets renameGshape, renameDic, renameEllipse, fixValignEmbed and then
     * convertHashPlaceholders.
     */
    public static void applyLegacyFixes(Element e, int version) {
        if ( version < parseVersion("9.8.1") ) {
            if (version < parseVersion( "9.7.2" )) {
                if (version < parseVersion( "9.6.5" )) {
                    if (version < parseVersion( "9.5.6" )) {
                        if (version < parseVersion( "9.5.5" ))
                            applyOlderFixes( e, version );
                        // This runs before convertHashPlaceholders at the end, so for a pre-9.5.6
                        // document the text "#a#" becomes "$#a#" here and then "$[a]".
                        escapeHashInText( e );
                    }
                    renameGshape( e );
                }
                renameDic( e );
            }
            renameEllipse( e );
            fixValignEmbed( e );
        }
        convertHashPlaceholders( e );
    }

    /**
     * The same cascade applies for documents below 9.5.5, and renameMeta is the only step all of
     * them get.
     */
    private static void applyOlderFixes(Element e, int version) {
        if ( version < parseVersion("9.5.1") ) {
            if ( version < parseVersion("9.2.6") ) {
                if (version < parseVersion( "7.3.0" )) {
                    if (version < parseVersion( "6.7.0" )) {
                        // For pre-6.2.0 documents the rename comes first, so an image element is
                        // already img when cdataToAttributes checks its name. Its plain CDATA
                        // therefore lands in data, which copyImgSource later copies to src.
                        if (version < parseVersion( "6.2.0" ))
                            renameElementByName( e );
                        scaleSizeAttributes( e );
                    }
                    cdataToAttributes( e );
                    // Strips every comma from a non-empty line attribute, so "1,2" becomes "12".
                    if (e.attribute( "line" ) != null && e.attributeValue( "line", "" ).length() > 0)
                        e.attribute( "line" ).setValue( TextUtils.replace( e.attributeValue( "line", "" ), ",", "" ) );
                }
                renameExtElement( e );
                copyImgSource( e );
                copyCdocUrl( e );
            }
            decodeAttributes( e );
        }
        renameMeta( e );
    }

    private static void fixValignEmbed(Element e) {
        if ( e.attributeValue("valign", "").equals("embed") )
            e.attribute( "valign" ).setValue( "around" );
    }

    /**
     * When both data and url exist, url is copied last and its value ends up in src; the source
     * attributes are kept.
     */
    private static void copyImgSource(Element e) {
        if ( e.getName().equals( "img" ) ) {
            if ( e.attribute( "data" ) != null )
                e.addAttribute( "src", e.attributeValue( "data" ) );
            if ( e.attribute( "url" ) != null )
                e.addAttribute( "src", e.attributeValue( "url" ) );
        }
    }

    private static void copyCdocUrl(Element e) {
        if ( e.getName().equals( "cdoc" ) ) {
            if ( e.attribute( "url" ) != null )
                e.addAttribute( "src", e.attributeValue( "url" ) );
        }
    }

    private static void renameExtElement(Element e) {
        if ( e.getName().equals( "xele" ) || e.getName().equals( "extele" ) ) {
            e.setName( "ext" );
        }
    }

    private static void renameEllipse(Element e) {
        if ( e.getName().equals( "ellipse" ) ) {
            e.setName( "arc" );
        }
    }

    private static void renameDic(Element e) {
        if ( e.getName().equals( "dic" ) ) {
            e.setName( "dict" );
        }
    }

    private static void renameGshape(Element e) {
        if ( e.getName().equals( "gshape" ) ) {
            e.setName( "group" );
        }
    }

    private static void renameMeta(Element e) {
        if ( e.getName().equals( "meta" ) ) {
            renameAttribute( e, "organization", "org" );
            renameAttribute( e, "description", "desc" );
        }
    }

    /**
     * The new attribute is added after the removal, so it moves to the end of the attribute list
     * and replaces any attribute already named newAttr.
     */
    private static void renameAttribute(Element e, String oldAttr, String newAttr) {
        Attribute a = e.attribute( oldAttr );
        if ( a != null ) {
            e.remove( a );
            e.addAttribute( newAttr, a.getValue() );
        }
    }

    /**
     * Shape and loop elements take their new name from their type attribute, or from rect or list
     * when type is empty. An unmapped type becomes the element name itself, and the type attribute
     * stays in place.
     */
    private static void renameElementByName(Element e) {
        String ename = e.getName();
        String newName = null;
        if ( ename.equals( "sqldoc" ) ) {
            newName = "xdoc";
        } else if ( ename.equals( "content" ) ) {
            newName = "body";
        }
        else if ( ename.equals( "background" ) ) {
            newName = "back";
        }
        else if ( ename.equals( "paragraph" ) ) {
            newName = "para";
        }
        else if ( ename.equals( "image" ) ) {
            newName = "img";
        }
        else if ( ename.equals( "shape" ) ) {
            String type = e.attributeValue( "type", "" );
            if(type.equals("ellipse")) newName = "arc";
            else if(type.equals("text")) newName = "stext";
            else if(type.equals("gshape")) newName = "group";
            else if(type.equals("rectangle")) newName = "rect";
            else if ( type.length() > 0 )
                newName = type;
            else
                newName = "rect";
        }
        else if ( ename.equals( "loop" ) ) {
            String type = e.attributeValue( "type", "" );
            if(type.equals("group")) newName = "groupset";
            else if(type.equals("rowset")) newName = "list";
            else if ( type.length() > 0 )
                newName = type;
            else
                newName = "list";
        }
        // rotate is renamed on every element, whatever its name and whether or not the element
        // itself is renamed.
        renameAttribute( e, "rotate", "srotate" );
        if ( newName != null )
            e.setName( newName );
    }

    private static void scaleSizeAttributes(Element e) {
        String[] sizeAttrs = {"top", "left", "width", "height",
                              "fontSize", "margin", "topMargin",
                              "leftMargin", "rightMargin", "bottomMargin"};
        for (int i = 0; i < sizeAttrs.length; i++) {
            Attribute a = e.attribute( sizeAttrs[i] );
            if (a != null)
                a.setValue( String.valueOf( NumberUtil.parseInt( a.getValue() ) * 1.33 ) );
        }
    }

    /**
     * Only CDATA children are read, and they are left in place. Text with "::" after its first
     * character is split at the first "::", so "color::red" sets color to "red". Other text is
     * stored whole, in src for an image element and in data otherwise; a later CDATA node
     * overwrites an earlier one's attribute.
     */
    private static void cdataToAttributes(Element e) {
        for (int i = 0; i < e.nodeCount(); i++) {
            if ( e.node( i ) instanceof CDATA ) {
                String cdata = e.node( i ).getStringValue();
                if (cdata.indexOf( "::" ) > 0) {
                    int index = cdata.indexOf( "::" );
                    String attrName = cdata.substring( 0, index );
                    String attrValue = cdata.substring( index + 2 );
                    e.addAttribute( attrName, attrValue );
                }
                else {
                    if ( e.getName().equals( "image" ) )
                        e.addAttribute( "src", cdata );
                    else
                        e.addAttribute( "data", cdata );
                }
            }
        }
    }

    private static void decodeAttributes(Element e) {
        // The attributes are copied first because each one is removed and re-added inside the
        // loop, which changes the live list. Each re-added attribute moves to the end, and since
        // they are processed in order, the original order is restored.
        List atts = new ArrayList( e.attributes() );
        for (int i = 0; i < atts.size(); i++) {
            Attribute a = (Attribute) atts.get( i );
            e.remove( a );
            e.addAttribute( a.getName(), XmlUtil.attDecode( a.getValue() ) );
        }
        if ( e.getName().equals( "text" ) )
            e.setText( XmlUtil.attDecode( e.getText() ) );
    }

    /**
     * Inserts '$' before the 1st, 3rd and every later odd '#', treating the hashes as alternating
     * open and close marks, so "a#b#c#" becomes "a$#b#c$#".
     */
    private static void escapeHashInText(Element e) {
        if ( e.getName().equals( "text" ) ) {
            String txt = e.getText();
            StringBuffer sb = new StringBuffer();
            boolean isOpenningSign = true;
            for (int i = 0; i < txt.length(); i++) {
                char c = txt.charAt( i );
                if ( c == '#') {
                    if ( isOpenningSign )
                        sb.append( '$' );
                    isOpenningSign = !isOpenningSign;
                }
                sb.append( c );
            }
            e.setText( sb.toString() );
        }
    }

    /**
     * Rewrites each "$#name#" in a text element as "$[name]", so "x$#a#y" becomes "x$[a]y". An
     * empty "$##" is dropped entirely, and an unclosed "$#" is kept with the rest of the text
     * while the scan stops.
     */
    private static void convertHashPlaceholders(Element e) {
        if ( e.getName().equals( "text" ) ) {
            String txt = e.getText();
            if ( txt.indexOf( "$#" ) >= 0 ) {
                StringBuffer sb = new StringBuffer();
                String s = txt;
                int startIndex = s.indexOf( "$#" );
                String startSign = "$#";
                String endSign = "#";
                while( startIndex >= 0 ) {
                    if ( startIndex > 0 )
                        sb.append( s.substring( 0, startIndex ) );
                    s = s.substring( startIndex + startSign.length() );
                    int endIndex = s.indexOf( endSign );
                    // endIndex counts from just after "$#", so 0 means the closing '#' follows
                    // directly.
                    if ( endIndex > 0 ) {
                        sb.append( "$[" ).append( s.substring( 0, endIndex ) ).append( "]" );
                        s = s.substring( endIndex + endSign.length() );
                    }
                    else if ( endIndex == 0 ) {
                        s = s.substring( 1 );
                    }
                    else {
                        s = startSign + s;
                        break;
                    }

                    startIndex = s.indexOf( startSign );
                }
                sb.append( s );
                e.setText( sb.toString() );
            }
        }
    }

}
