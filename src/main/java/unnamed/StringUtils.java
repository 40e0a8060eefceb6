package unnamed;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Pattern;

/**
 * Utils about String.
 */
public class StringUtils {

    /**
     * Any mix of digits and '-' matches, in any order or count, so "1-2" and "--" both pass.
     */
    private static Pattern integerPattern = Pattern.compile("^[0-9\\-]+$");
    /**
     * Same character set as integerPattern: digits and '-' only.
     */
    private static Pattern signedDigitsPattern = Pattern.compile("^[0-9\\-\\-]+$");
    /**
     * Digits only, with no sign, so "" fails because at least one digit is required.
     */
    private static Pattern unsignedIntPattern = Pattern.compile("^[0-9]+$");
    //pattern to define Decimal
    private static Pattern decimalPattern = Pattern.compile("^[0-9\\-\\.]+$");
    //pattern to define Money
    private static Pattern moneyPattern = Pattern.compile("^\\d*([.]\\d{0,2})?$");
    //pattern to define Letter
    private static Pattern letterPattern = Pattern.compile("^[a-z|A-Z]+$");

    /**
     * Build query like param1=value1&param2=value2 from given map.
     * @return String of query.
     */
    public static String buildQuery(Map<String,String> map){
        if(map==null){
            map = new HashMap<String,String>();
        }
        StringBuilder query= new StringBuilder();
        for(Map.Entry<String,String> entry:map.entrySet()){
            query.append(entry.getKey());
            query.append("=");
            query.append(entry.getValue());
            query.append("&");
        }
        // Each pair ends with '&', so the last character is cut off, e.g. {a=1, b=2} gives
        // "a=1&b=2" in map iteration order. An empty or null map gives "". Keys and values are not
        // URL-encoded.
        return map.size()==0?"":query.toString().substring(0,query.length()-1);
    }

    /**
     * This method merges query with given url.
     * @return url with query.
     */
    public static String appendQuery(String url, Map map){
        // When url already holds '?', the query is appended with nothing in between, so url must
        // already end in '?' or '&' for a well-formed result. A null url throws.
        return url.contains("?")?url+buildQuery(map):url+"?"+ buildQuery(map);
    }

    /**
     * judge weather string -like str is null.
     * @param str str to be judged.
     * @return true if it's a null-like string.
     */
    public static Boolean isNullValue(String str){
        // Matching is exact and case-sensitive, so null and "Null" both return false.
        return ("".equals(str) || "null".equals(str) || "NULL".equals(str))?true:false;
    }

    /**
     * Return an empty string.
     * @param str str.
     * @return an empty string.
     */
    public static String emptyString(final String str){
        return "";
    }

    public static String nullToEmpty(final String str){
        // null, "null" and "NULL" become "". Any other value, including "", is returned unchanged.
        return (str == null || "null".equals(str) || "NULL".equals(str))?emptyString(str):str;
    }

    /**
     * Return whether the text is a valid number.
     * @param str string to be checked.
     * @return true if the text matches the decimal pattern.
     */
    public static boolean isNumeric(final String str) {
        if (null == str || str.length() <= 0) return false;
        // Only the character set is checked, not the layout, so "1.2.3" and "-.-" count as
        // numeric.
        if (!decimalPattern.matcher(str).find())
            return false;
        return true;
    }



    /**
     * A null input yields "". If the encoding name is unsupported, the input comes back unencoded.
     * Spaces become '+'.
     */
    public static String urlEncode(String str,String encoding) {

        if(str != null) {
            try {
                str = URLEncoder.encode(str,encoding);
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
        } else  {
            str="";
        }
        return str;
    }

    /**
     * This method url-encodes the file name of the input uri in utf-8,
     * e.g. "bar/中文.png" becomes "bar/%E4%B8%AD%E6%96%87.png", and
     * prepends the prefix to it.
     * @param prefix host address.
     * @param uri source uri.
     * @return prefix with encoded uri, or the prefix alone on failure.
     */
    public static String appendEncodedFileName(String prefix,String uri){
        String encodedPath = "";
        try {
            // Everything up to and including the last '/' is kept as is. With no '/', lastIndexOf
            // gives -1, the kept part is "", and the whole name is encoded.
            encodedPath = uri.substring(0, uri.lastIndexOf("/") + 1);
            // Only the name between the last '/' and the last '.' is encoded. With no '.', or a
            // '.' before the last '/', substring throws and the catch returns the prefix
            // unchanged.
            String file_name = urlEncode(uri.substring(uri.lastIndexOf("/") + 1, uri.lastIndexOf(".")), "utf-8");
            String extension_name = uri.substring(uri.lastIndexOf("."));
            encodedPath = encodedPath + file_name + extension_name;
            // prefix is reassigned only after every step succeeds, so a failure never yields a
            // partial url.
            prefix = prefix + encodedPath;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return prefix;
    }

    /**
     * This method trims unnecessary tail of decimal string.
     */
    public static String trimTrailingZeros(String decimalText){
        int decimalIndex = decimalText.indexOf(".");
        // The check is needed because stripping zeros from "100" would give "1". A string starting
        // with '.' (index 0), such as ".50", is left untouched.
        if(decimalIndex>0){
            // Though lazy, the pattern is anchored at the end, so every trailing zero goes:
            // "1.500" becomes "1.5", "2.000" becomes "2.".
            decimalText = decimalText.replaceAll("0+?$", "");//去掉后面无用的零
            decimalText = decimalText.replaceAll("[.]$", "");//如小数点后面全是零则去掉小数点
        }
        return decimalText;
    }

    /**
     * This method converts the text from source data to html format, enabling
     * html viewer to show subscripts and superscripts accordingly.
     *
     * "s[0]t[1]"  	->   "s<sub>0</sub>t<sub>1</sub>"
     * "s^2~t^3~"   ->   "s<sup>2</sup>t<sup>3</sup>"
     *
     * @param s data source.
     * @return html source code.
     */
    public static String toHtmlScript(String s) {
        // Empty input returns null, not the wrapped empty paragraph.
        if(s == null || "".equals(s))	return null;

        // tempStr holds committed output. tempStr2 buffers text from an opening '[' or '^' and is
        // committed only when the matching closer arrives.
        String tempStr = "", tempStr2 = "";
        int i;
        char tempC;
        boolean inSub = false, inSup = false;

        for(i = 0; i < s.length(); i++) {
            tempC = s.charAt(i);
            // Taken before the character is handled: true only when outside both sub and sup.
            boolean needConSub = !(inSub || inSup);

            switch(tempC) {
                case '[':
                    if(inSub) {
                        // A second '[' inside sub emits a literal '[' and the buffer, but inSub
                        // stays set. For example, "a[b[c]" becomes "a[<sub>bc</sub>".
                        tempStr += ("[" + tempStr2);
                        tempStr2 = "";
                    }
                    else {
                        tempStr2 += "<sub>";
                        inSub = true;
                    }
                    break;
                case ']':
                    if(inSub) {
                        tempStr += (tempStr2 + "</sub>");
                        tempStr2 = "";
                        inSub = false;
                    }
                    else if(needConSub)	tempStr += tempC;
                    else	tempStr2 += tempC;
                    break;
                case '^':
                    if(inSup) {
                        tempStr += ("^" + tempStr2);
                        tempStr2 = "";
                    }
                    else {
                        tempStr2 += "<sup>";
                        inSup = true;
                    }
                    break;
                case '~':
                    if(inSup) {
                        tempStr += (tempStr2 + "</sup>");
                        tempStr2 = "";
                        inSup = false;
                    }
                    else if(needConSub)	tempStr += tempC;
                    else	tempStr2 += tempC;
                    break;
                default: {
                    if(needConSub)	tempStr += tempC;
                    else	tempStr2 += tempC;
                    break;
                }

            }
        }
        // An opener that is never closed is emitted with its opening tag and no closing tag.
        if(!tempStr2.equals(""))	tempStr += tempStr2;
        tempStr = "<p style=\"word-break:break-all;\"><font size=\"1\">" + tempStr + "</font></p>";
        return tempStr;
    }
}
