package print;

import android.content.Context;
import android.content.res.XmlResourceParser;

import com.mayer.esale2.R;

import app.util.ConversionUtils;
import app.util.XmlUtils;
import content.SettingsStore;

import java.io.IOException;
import java.util.HashMap;

import org.xmlpull.v1.XmlPullParserException;

/**
 * Enlists all printer models currently supported by the application.
 * Contains methods for accessing corresponding properties, like control commands.
 */
public enum PrinterModel {
    /** User defined model. Settings are user provided. */
    USER_DEFINED,

    PCL_BASED,
    PJL_BASED,

    EPSON,
    EPSON_TM_U200,

    IBM,

    HP,
    HP_PCL,

    FP600,
    KAFKA_SQ,
    MEFA_2010K,

    NOVITUS,
    NOVITUS_II,

    PORTI_W40,

    ULT_1131,

    CPCL_BASED,
    CPCL_BASED_NARROW,

    VLINE_112,

    DATECS_DPP;

    /** Returns collection of default commands for the specified printer model/type. */
    public static HashMap<PrinterCommand, byte[]> getCommands(Context context, PrinterModel type) {
        // Null and USER_DEFINED skip the XML and return the commands the user has stored in
        // settings.
        if (type == null || type == USER_DEFINED)
            return new SettingsStore(context).getEncodedValues();

        HashMap<PrinterCommand, byte[]> result = null;

        XmlResourceParser parser = null;
        try {
            parser = context.getResources().getXml(R.xml.printers);
            XmlUtils.requireStartTag(parser, "printers"); //check

            // The enum constant name is matched against each printer's "model" attribute, ignoring
            // case.
            final String requestedModelId = type.toString();
            while (true) {
                switch (parser.next()) {
                    case XmlResourceParser.START_TAG:
                        String tagName = parser.getName();
                        if ("printer".equals(tagName)) {
                            if (parser.getAttributeCount() != 0) {
                                String modelId = parser.getAttributeValue(null, "model");
                                if (requestedModelId.equalsIgnoreCase(modelId)) //check attribute "model"
                                    result = new HashMap<>(9); //got it
                            }
                        } else if ("code".equals(tagName) && result != null) {
                            String key = parser.getAttributeValue(null, "key");
                            // A code tag without a key is skipped.
                            if (key == null)
                                break;

                            String value = parser.getAttributeValue(null, "value");
                            // An unknown key makes valueOf throw IllegalArgumentException, which
                            // the catch below does not handle.
                            result.put(PrinterCommand.valueOf(key), ConversionUtils.hexToBytes(value));
                        }
                        break;
                    case XmlResourceParser.END_TAG:
                        // Stops at the end of the matched printer, or at the end of the list with
                        // null when no model matched.
                        if ("printers".equals(parser.getName()) || ("printer".equals(parser.getName()) && result != null))
                            return result; //either got it or end of list
                        break;
                    case XmlResourceParser.END_DOCUMENT:
                        return result; //end of file
                }
            }
        } catch (IOException | XmlPullParserException ex) {
            // On a parse error the method returns what was built so far: null, or a map that may
            // be partial.
            ex.printStackTrace();
        } finally {
            // Runs on every path, including the returns inside the loop.
            if (parser != null)
                parser.close();
        }

        return result;
    }

    /**
     * Parses printer model given by {@code str} and returns instance of one the enumeration constants.
     * If {@code str} is not valid, {@code defValue} will be used instead.
     */
    public static PrinterModel parse(String str, PrinterModel defValue) {
        // Null, empty or unmatched names give defValue; valueOf needs the exact constant name,
        // case included.
        try {
            if (str != null && str.length() != 0)
                return valueOf(str);
        } catch (IllegalArgumentException igrored) {}
        return defValue;
    }

    /** Returns default character set encoding for the model. */
    public String getDefaultCharset() {
        switch (this) {
            case PCL_BASED:
            case PJL_BASED:
            case HP_PCL:
                return "ISO-8859-2";
            case DATECS_DPP:
                return "CP852";
            case PORTI_W40:
                return "CP790";
        }
        // Null means the model has no default charset; the choice is left to the caller.
        return null;
    }

    /** Returns default page width. */
    public int getDefaultPageWidth() {
        switch (this) {
            case NOVITUS:
            case NOVITUS_II:
                return 40;
            case DATECS_DPP:
                return 48;
            case CPCL_BASED:
            case ULT_1131:
            case MEFA_2010K:
                return 50;
            default:
                return 80;
        }
    }

    /** Returns default page height. */
    public int getDefaultPageHeight() {
        switch (this) {
            case PCL_BASED:
            case PJL_BASED:
            case EPSON:
            case EPSON_TM_U200:
                return 80;
            case IBM:
            case HP_PCL:
            case HP:
                return 70;
            default:
                // Every model not listed, USER_DEFINED included, has a default height of 0.
                return 0;
        }
    }

    /** Returns default number of page feeds for the model. */
    public int getDefaultPageFeeds() {
        switch (this) {
            case DATECS_DPP:
            case FP600:
            case KAFKA_SQ:
            case MEFA_2010K:
            case ULT_1131:
            case PORTI_W40:
                return 3;
            case EPSON:
            case EPSON_TM_U200:
            case IBM:
            case HP_PCL:
            case HP:
                return 10;
            case NOVITUS:
            case VLINE_112:
                return 5;
            case NOVITUS_II:
                return 8;
        }

        // Every model not listed, USER_DEFINED included, gets 0 feeds.
        return 0;
    }
}
