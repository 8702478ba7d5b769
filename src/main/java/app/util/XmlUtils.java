/*
 * Checks that the next element an XmlPullParser reaches is a start tag with the given name.
 */
package app.util;

import java.io.IOException;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public final class XmlUtils {

	public static void requireStartTag(XmlPullParser parser, String name) throws IOException, XmlPullParserException {
		int type;
		do {
			type = parser.next();
		} while(type != XmlPullParser.END_DOCUMENT && type != XmlPullParser.START_TAG);

		// Reaching the end of the document without any start tag fails here.
		if(type != XmlPullParser.START_TAG) {
			throw new XmlPullParserException("No start comments found");
		}
		if(!parser.getName().equals(name)) {
			throw new XmlPullParserException("Unexpected start comments: found " + parser.getName() + ", expected " + name);
		}
	}

}
