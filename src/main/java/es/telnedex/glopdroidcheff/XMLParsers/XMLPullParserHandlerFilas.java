package es.telnedex.glopdroidcheff.XMLParsers;

import android.content.Context;
import android.util.Log;

import java.io.IOException;
import java.io.InputStream;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

/**
 * Pull parser shared by the master-data replies of the POS: one line holding a list of rows of the
 * same tag, each read by leerFila and written to the database as it is read.
 */
public abstract class XMLPullParserHandlerFilas {

    protected final String TAG;
    private final String fila;
    private final String datos;

    protected Context context;

    protected XMLPullParserHandlerFilas(Context context, String tag, String fila, String datos) {
        this.context = context;
        this.TAG = tag;
        this.fila = fila;
        this.datos = datos;
    }

    /** Reads the row the parser stands on (a start tag named fila) and stores it. */
    protected abstract void leerFila(XmlPullParser xpp);

    /**
     * XML and I/O errors are only logged. A missing or non-numeric id is not caught here and
     * leaves the method.
     */
    public void parse(InputStream is) {
        Log.i(TAG, "parse: Parseando " + datos + ".");
        try {
            XmlPullParser xpp;
            XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
            factory.setNamespaceAware(true);
            xpp = factory.newPullParser();
            xpp.setInput(is, null);

            int eventType = xpp.getEventType();

            while (eventType != XmlPullParser.END_DOCUMENT) {
                if (eventType == XmlPullParser.START_TAG && xpp.getName().equalsIgnoreCase(fila)) {
                    leerFila(xpp);
                }
                eventType = xpp.next();
            }
        } catch (XmlPullParserException | IOException e) {
            e.printStackTrace();
        }
    }
}
