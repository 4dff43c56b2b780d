package es.telnedex.glopdroidcheff.XMLParsers;

import android.content.Context;
import android.util.Log;

import es.telnedex.glopdroidcheff.clases.Salon;

import java.io.IOException;
import java.io.InputStream;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

/**
 * Pull parser for the salons reply of the POS (<B8>, one line, answer to order 8).
 * Each S row is written to TB_SALONES as it is read.
 */
public class XMLPullParserHandlerSalones {

    private static final String TAG = "LECTOR_SALONES";
    private static final String SALON = "S";
    private static final String ID_SALON = "SS";
    private static final String DESCRIPCION = "D";

    private Context context;

    public XMLPullParserHandlerSalones(Context context) {
        this.context = context;
    }

    /**
     * XML and I/O errors are only logged. A missing or non-numeric id is not caught here and
     * leaves the method.
     */
    public void parse(InputStream is) {
        Log.i(TAG, "parse: Parseando salones.");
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
                        if (name.equalsIgnoreCase(SALON)) {
                            Salon salon = new Salon(context, Integer.parseInt(xpp.getAttributeValue(null, ID_SALON)),
                                    xpp.getAttributeValue(null, DESCRIPCION));
                            Log.d(TAG, "parse: Salon " + salon.getID() + " " + salon.getDescripcion());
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
