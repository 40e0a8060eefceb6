/*
 * Pulls the text of label and value elements from a version XML stream into one ParamEntry,
 * trimming each. If an element repeats, the last one wins; if one is missing, that field is left
 * unset. The stream is closed even when parsing throws.
 */
package unnamed;

import android.util.Xml;

import org.xmlpull.v1.XmlPullParser;

import java.io.InputStream;

/**
 * 解析版本描述xml：<version><label>版本号</label><value>文件路径</value></version>
 */
public class VersionXmlParser {

    public static ParamEntry parse(InputStream in) throws Exception {
        ParamEntry entry = new ParamEntry();
        try {
            XmlPullParser parser = Xml.newPullParser();
            parser.setInput(in, "UTF-8");
            for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
                if (event != XmlPullParser.START_TAG) {
                    continue;
                }
                if ("label".equals(parser.getName())) {
                    // nextText moves the parser to the matching end tag, so the loop resumes after
                    // the element.
                    entry.setLabel(parser.nextText().trim());
                } else if ("value".equals(parser.getName())) {
                    entry.setValue(parser.nextText().trim());
                }
            }
        } finally {
            in.close();
        }
        return entry;
    }
}
