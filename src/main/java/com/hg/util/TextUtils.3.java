package com.hg.util;

import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.ByteBuffer;
import java.nio.charset.Charset;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;

// Text utilities: CSV parsing and writing, URL and HTML escaping, size and range checks,
// Base32 coding and MD5 hashing.
public class TextUtils
{
    private final static String[] heavenlyStems = new String[] { "甲", "乙", "丙", "丁", "戊", "己", "庚", "辛", "壬", "癸" };

    private static byte[] base64DecodeTable = new byte[256];

    private static final char[] base32Alphabet;

    private static final byte[] base32DecodeTable;

    /**
     * Zero-based bijective base 26: 0 gives "A", 25 gives "Z", 26 gives "AA", 27 gives "AB". A
     * negative value gives "".
     */
    public static String columnName( int z )
    {
        String s = "";
        while ( z >= 0 )
        {
            s = ( char ) ( z % 26 + 65 ) + s;
            z = z / 26 - 1;
        }
        return s;
    }

    public static boolean isLink( String url )
    {
        if ( url.startsWith( "http:" ) || url.startsWith( "https:" ) || url.startsWith( "mailto:" ) )
        {
            return true;
        }
        return false;
    }

    public static boolean isImageUrl( String url )
    {
        if ( url.startsWith( "data:image/" ) || url.endsWith( ".png" ) || url.endsWith( ".jpg" ) || url.endsWith( ".gif" ) )
        {
            return true;
        }
        return false;
    }

    /**
     * Built one char at a time, so the '&' of an emitted entity is never escaped again.
     */
    public static String escapeHtml( String s )
    {
        StringBuffer buf = new StringBuffer();
        for ( int i = 0; i < s.length(); i++ )
        {
            char c = s.charAt( i );
            if ( c == '<' )
            {
                buf.append( "&lt;" );
            }
            else if ( c == '>' )
            {
                buf.append( "&gt;" );
            }
            else if ( c == '&' )
            {
                buf.append( "&amp;" );
            }
            else if ( c == ' ' )
            {
                buf.append( "&nbsp;" );
            }
            else if ( c == '\n' )
            {
                buf.append( "<br>" );
            }
            else
            {
                buf.append( c );
            }
        }
        return buf.toString();
    }

    /**
     * Returns a list of rows, each a list of String fields. Empty input gives an empty list rather
     * than one empty row.
     */
    public static List parseCsv( String s )
    {
        if ( s.length() > 0 )
        {
            ArrayList rows = new ArrayList();
            ArrayList cols = new ArrayList();
            rows.add( cols );
            boolean isQuoted = false;
            StringBuffer buf = new StringBuffer();
            for ( int i = 0; i < s.length(); i++ )
            {
                char c = s.charAt( i );
                if ( isQuoted )
                {
                    if ( c == '\"' )
                    {
                        if ( i + 1 < s.length() )
                        {
                            // a doubled quote inside a quoted field stands for one quote
                            if ( s.charAt( i + 1 ) == '\"' )
                            {
                                buf.append( c );
                                i++;
                            }
                            else
                            {
                                isQuoted = false;
                            }
                        }
                        else
                        {
                            isQuoted = false;
                        }
                    }
                    else
                    {
                        buf.append( c );
                    }
                }
                else
                {
                    // Outside quotes, CRLF and a lone CR both end a row. A CR as the very last
                    // character is dropped. Inside quotes CR and LF are kept as data.
                    if ( c == '\r' )
                    {
                        if ( i + 1 >= s.length() )
                            continue;
                        else
                        {
                            c = '\n';
                            if ( s.charAt( i + 1 ) == '\n' )
                            {
                                i++;
                            }
                        }
                    }
                    if ( c == ',' )
                    {
                        cols.add( buf.toString() );
                        buf.setLength( 0 );
                    }
                    else if ( c == '\n' )
                    {
                        cols.add( buf.toString() );
                        buf.setLength( 0 );
                        cols = new ArrayList();
                        rows.add( cols );
                    }
                    else if ( c == '\"' )
                    {
                        isQuoted = true;
                    }
                    else
                    {
                        buf.append( c );
                    }
                }
            }
            // The last field is added only if it is non-empty. So "a," gives ["a"], and input
            // ending in a newline leaves an empty last row.
            if ( buf.length() > 0 )
            {
                cols.add( buf.toString() );
            }
            return rows;
        }
        return new ArrayList();
    }

    /**
     * The first row is the header. With fewer than two rows the result is empty. A row longer than
     * the header loses its extra fields; a shorter row gives a map with fewer keys. With a
     * repeated header name the later value wins.
     */
    public static List parseCsvToMaps( String s )
    {
        List rows = parseCsv( s );
        if ( rows.size() > 1 )
        {
            List header = ( List ) rows.get( 0 );
            ArrayList list = new ArrayList();
            for ( int i = 1; i < rows.size(); i++ )
            {
                List cols = ( List ) rows.get( i );
                HashMap map = new LinkedHashMap();
                list.add( map );
                for ( int j = 0; j < header.size() && j < cols.size(); j++ )
                {
                    map.put( header.get( j ), cols.get( j ) );
                }
            }
            return list;
        }
        else
        {
            rows.clear();
            return rows;
        }
    }

    /**
     * Null becomes "". Quoting is added only when the value has a comma, LF or quote, and inner
     * quotes are doubled, so parseCsv reads it back.
     */
    public static String csvEscape( String s )
    {
        if ( s == null )
        {
            return "";
        }
        boolean needQuote = false;
        for ( int i = 0; i < s.length(); i++ )
        {
            char c = s.charAt( i );
            if ( c == ',' || c == '\n' || c == '\"' )
            {
                needQuote = true;
                break;
            }
        }
        if ( needQuote )
        {
            StringBuffer buf = new StringBuffer();
            buf.append( '\"' );
            for ( int i = 0; i < s.length(); i++ )
            {
                char c = s.charAt( i );
                buf.append( c );
                if ( c == '\"' )
                {
                    buf.append( '\"' );
                }
            }
            buf.append( '\"' );
            return buf.toString();
        }
        return s;
    }

    public static String urlEncode( String s )
    {
        try
        {
            return URLEncoder.encode( s, "UTF-8" );
        }
        catch ( Exception e )
        {
            return s;
        }
    }

    public static String urlDecode( String s )
    {
        try
        {
            return URLDecoder.decode( s, "UTF-8" );
        }
        catch ( Exception e )
        {
            return s;
        }
    }

    /**
     * Null and unparseable input return false. Double.parseDouble also accepts "NaN", "Infinity",
     * surrounding whitespace and a trailing d or f.
     */
    public static boolean isNumeric( String s )
    {
        try
        {
            Double.parseDouble( s );
            return true;
        }
        catch ( Exception e )
        {
        }
        return false;
    }

    public static boolean isPercent( String s )
    {
        try
        {
            if ( !s.endsWith( "%" ) )
            {
                return false;
            }
            // A lone "%" leaves "", which is not numeric.
            return isNumeric( s.substring( 0, s.length() - 1 ) );
        }
        catch ( Exception e )
        {
        }
        return false;
    }

    // range is "min~max"; either bound may be left empty
    public static boolean inRange( double value, String range )
    {
        try
        {
            int index = range.indexOf( '~' );
            if ( index < 0 )
            {
                return false;
            }
            else
            {
                String number1 = range.substring( 0, index );
                String number2 = range.substring( index + 1 );
                if ( number1.length() > 0 )
                {
                    double min = Double.parseDouble( number1 );
                    if ( value < min )
                    {
                        return false;
                    }
                }
                if ( number2.length() > 0 )
                {
                    double max = Double.parseDouble( number2 );
                    if ( value > max )
                    {
                        return false;
                    }
                }
                return true;
            }
        }
        catch ( Exception e )
        {
        }
        return false;
    }

    /**
     * Items are compared exactly, so in "a, b" the second item is " b".
     */
    public static boolean inList( String str, String list )
    {
        if ( str.equals( list ) )
        {
            return true;
        }
        else
        {
            String[] items = list.split( "," );
            for ( int i = 0; i < items.length; i++ )
            {
                if ( str.equals( items[ i ] ) )
                {
                    return true;
                }
            }
            return false;
        }
    }

    public static String htmlEscape( String str )
    {
        return replaceAll2( str, new String[] { "<", ">", " ", "&", "\n" }, new String[] { "&lt;", "&gt;", "&nbsp;", "&amp;", "<br/>" } );
    }

    /**
     * Rounded to two decimals: 1536 / 10.24 = 150, which becomes 1.5KB; 1572864 / 10.24 / 1024 =
     * 150, which becomes 1.5MB.
     */
    public static String formatSize( long size )
    {
        if ( size < 1024 )
        {
            return size + "B";
        }
        else if ( size < 1024 * 1024 )
        {
            return String.valueOf( Math.round( size / 10.24 ) / 100.0 ) + "KB";
        }
        else
        {
            return String.valueOf( Math.round( size / 10.24 / 1024.0 ) / 100.0 ) + "MB";
        }
    }

    public static String[] parseCsvHeader( String header )
    {
        List h = parseCsv( header );
        if ( h.size() > 0 )
        {
            List h0 = ( List ) h.get( 0 );
            String[] ret = new String[ h0.size() ];
            for ( int i = 0; i < ret.length; i++ )
            {
                ret[ i ] = ( String ) h0.get( i );
            }
            return ret;
        }
        else
        {
            return new String[ 0 ];
        }
    }

    /**
     * Null fields become empty fields. No line terminator is added.
     */
    public static String joinCsvLine( String[] fields )
    {
        if ( fields.length > 0 )
        {
            StringBuffer buf = new StringBuffer();
            try
            {
                for ( int i = 0; i < fields.length; i++ )
                {
                    if ( i > 0 )
                    {
                        buf.append( "," );
                    }
                    buf.append( csvEscape( fields[ i ] ) );
                }
                return buf.toString();
            }
            catch ( Exception e )
            {
                return "";
            }
        }
        return "";
    }

    public static boolean isAsciiLetter( char c )
    {
        if ( ( c >= 'A' && c <= 'Z' ) || ( c >= 'a' && c <= 'z' ) )
        {
            return true;
        }
        else
        {
            return false;
        }
    }

    public static boolean isDigit( char c )
    {
        if ( c >= '0' && c <= '9' )
        {
            return true;
        }
        else
        {
            return false;
        }
    }

    /**
     * The 26 characters include an optional "a_" prefix, leaving 24 checked characters when it is
     * present.
     */
    public static boolean isBase32Id( String s )
    {
        if ( s.length() == 26 )
        {
            int start = 0;
            if ( s.startsWith( "a_" ) )
            {
                start = 2;
            }
            for ( int i = start; i < s.length(); i++ )
            {
                if ( !isBase32Char( s.charAt( i ) ) )
                {
                    return false;
                }
            }
            return true;
        }
        return false;
    }

    public static String md5String( String s )
    {
        try
        {
            return md5( s.getBytes( "UTF-8" ) );
        }
        catch ( Exception e )
        {
            return generateCompactUuid();
        }
    }

    // MD5 digest, Base32-encoded
    public static String md5( byte[] data )
    {
        try
        {
            MessageDigest md = MessageDigest.getInstance( "MD5" );
            return base32Encode( md.digest( data ) );
        }
        catch ( Exception e )
        {
            return generateCompactUuid();
        }
    }

    private static boolean isBase32Char( char c )
    {
        for ( int i = 0; i < base32Alphabet.length; i++ )
        {
            if ( base32Alphabet[ i ] == c )
            {
                return true;
            }
        }
        return false;
    }

    public static String base32Encode( byte[] data )
    {
        // Output is ceil(bits / 5) characters with no padding; a 16-byte MD5 digest gives 128 / 5
        // = 25 plus 1 = 26 characters, the length isBase32Id expects.
        char[] out = new char[ ( data.length * 8 / 5 ) + ( ( data.length % 5 == 0 ) ? 0 : 1 ) ];
        int idx = 0;
        int mod = 0;
        for ( int i = 0; i < out.length; i++ )
        {
            // mod is the bit offset into data[idx]. Above 3, fewer than 5 bits remain in the byte,
            // so the symbol borrows from the next byte.
            if ( mod > 3 )
            {
                // the 5 bits span this byte and the next one
                int low = data[ idx ] & ( 0xFF >> mod );
                mod = ( mod + 5 ) % 8;
                low = low << mod;
                // On the last byte there is no next byte, so the missing low bits stay zero.
                if ( idx < data.length - 1 )
                {
                    low |= ( ( 0xFF & data[ idx + 1 ] ) >> ( 8 - mod ) );
                }
                out[ i ] = base32Alphabet[ low ];
                idx++;
            }
            else
            {
                // The byte is sign-extended by the shift, but the 0x1F mask keeps only the wanted
                // 5 bits.
                int z = ( data[ idx ] ) >> ( 8 - ( mod + 5 ) );
                out[ i ] = base32Alphabet[ z & 0x1F ];
                mod = ( mod + 5 ) % 8;
                if ( mod == 0 )
                {
                    idx++;
                }
            }
        }
        return new String( out );
    }

    public static byte[] base32Decode( String str ) throws Exception
    {
        char[] in = str.toCharArray();
        // Bits past the last whole byte are dropped: 26 characters give 130 bits, so 26 * 5 / 8 =
        // 16 bytes.
        byte[] tmp = new byte[ in.length * 5 / 8 ];
        int idx = 0;
        int mod = 0;
        for ( int i = 0; i < in.length; i++ )
        {
            byte v;
            try
            {
                // A char beyond the table's length throws here and is reported as an illegal
                // character.
                v = base32DecodeTable[ in[ i ] ];
            }
            catch ( ArrayIndexOutOfBoundsException e )
            {
                throw new Exception( "Illegal character" );
            }
            if ( v == 255 )
            {
                throw new Exception( "Illegal character" );
            }
            if ( mod > 3 )
            {
                mod = ( mod + 5 ) % 8;
                tmp[ idx ] |= ( v >> mod );
                idx++;
                // The final symbol's leftover bits fall past the output and are discarded.
                if ( idx < tmp.length )
                {
                    tmp[ idx ] |= ( v << ( 8 - mod ) );
                }
            }
            else
            {
                mod = ( mod + 5 ) % 8;
                if ( mod == 0 )
                {
                    tmp[ idx++ ] |= v;
                }
                else
                {
                    tmp[ idx ] |= ( v << ( 8 - mod ) );
                }
            }
        }
        return tmp;
    }

    /**
     * Only KB and MB suffixes are understood, as powers of 1024: "1.5KB" gives 1536 and "2MB"
     * gives 2097152. A plain number is bytes, and fractions are truncated. Other text such as
     * "10B" returns def.
     */
    public static long parseSize( String str, long def )
    {
        str = str.trim().toUpperCase();
        int multi = 1;
        if ( str.endsWith( "KB" ) )
        {
            multi = 1024;
        }
        else if ( str.endsWith( "MB" ) )
        {
            multi = 1024 * 1024;
        }
        if ( str.endsWith( "KB" ) || str.endsWith( "MB" ) )
        {
            str = str.substring( 0, str.length() - 2 );
        }
        try
        {
            double v = Double.parseDouble( str );
            return ( long ) ( v * multi );
        }
        catch ( Exception e )
        {
        }
        return def;
    }

    public static boolean hasSurroundingWhitespace( String text )
    {
        int i = 0;
        int n = text.length();
        // Any char at or below ' ' counts, control characters included. An all-whitespace string
        // gives true and "" gives false.
        while ( i < n && text.charAt( i ) <= ' ' )
            i++;
        while ( i < n && text.charAt( n - 1 ) <= ' ' )
            n--;
        if ( i > 0 || n < text.length() )
        {
            return true;
        }
        return false;
    }

    // re-decodes text read as ISO8859-1, trying UTF-8 then GBK; keeps the original if the result has '?'
    public static String decodeText( String text ) throws Exception
    {
        try
        {
            String s = null;
            String[] codepages = "UTF-8,GBK".split( "," );
            for ( int i = 0; i < codepages.length; i++ )
            {
                try
                {
                    java.nio.charset.CharsetDecoder decoder = Charset.forName( codepages[ i ] ).newDecoder();
                    java.nio.CharBuffer cb = decoder.decode( java.nio.ByteBuffer.wrap( text.getBytes( "ISO8859-1" ) ) );
                    s = cb.toString();
                    break;
                }
                catch ( Exception e )
                {
                }
            }
            // Any '?' in the result keeps the input, even one that was really in the text. If
            // neither charset decodes, s stays null, and the outer catch returns text.
            for ( int i = 0; i < s.length(); i++ )
            {
                char ch = s.charAt( i );
                if ( ch == '?' )
                {
                    return text;
                }
            }
            return s;
        }
        catch ( Exception e )
        {
        }
        return text;
    }

    public static String toStringOrEmpty( Object obj )
    {
        if ( obj == null )
        {
            return "";
        }
        else
        {
            return obj.toString();
        }
    }

}
