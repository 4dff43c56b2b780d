package es.telnedex.glopdroidcheff.XMLParsers;

import android.content.Context;
import android.util.Log;

import es.telnedex.glopdroidcheff.clases.Mesa;

import java.io.IOException;
import java.io.InputStream;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

/**
 * Pull parser for the tables reply of the POS (<B14>, one line, answer to order 23).
 * Each M row is written to TB_MESAS as it is read.
 */
public class XMLPullParserHandlerMesas {

    private static final String TAG = "LECTOR_MESAS";
    private static final String MESA = "M";
    private static final String ID_MESA = "IM";
    private static final String ID_SALON = "SS";
    private static final String NUMERO = "N";

    private Context context;

    public XMLPullParserHandlerMesas(Context context) {
        this.context = context;
    }

    /**
     * XML and I/O errors are only logged. A missing or non-numeric id is not caught here and
     * leaves the method.
     */
    public void parse(InputStream is) {
        Log.i(TAG, "parse: Parseando mesas.");
        try {
            XmlPullParser xpp;
            XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
            factory.setNamespaceAware(true);
            xpp = factory.newPullParser();
            xpp.setInput(is, null);

            int eventType = xpp.getEventType();

            while (eventType != XmlPullParser.END_DOCUMENT) {
                String name = xpp.getName();
                switch (eventType) {
                    case XmlPullParser.START_TAG:
                        if (name.equalsIgnoreCase(MESA)) {
                            Mesa mesa = new Mesa(context, Integer.parseInt(xpp.getAttributeValue(null, ID_MESA)),
                                    xpp.getAttributeValue(null, NUMERO),
                                    Integer.parseInt(xpp.getAttributeValue(null, ID_SALON)));
                            Log.d(TAG, "parse: Mesa " + mesa.getID() + " salon " + mesa.getSalon_ID());
                        }
                        break;
                    default:
                        break;
                }
                eventType = xpp.next();
            }
        } catch (XmlPullParserException | IOException e) {
            e.printStackTrace();
        }
    }
}
