package es.telnedex.glopdroidcheff.XMLParsers;

import android.content.Context;
import android.util.Log;

import es.telnedex.glopdroidcheff.clases.Articulo;

import java.io.IOException;
import java.io.InputStream;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

/**
 * Pull parser for the articles reply of the POS (<B2>, one line, answer to order 12).
 * Each A row is written to TB_ARTICULOS as it is read.
 */
public class XMLPullParserHandlerArticulosTPV {

    private static final String TAG = "LECTOR_ARTICULOS";
    private static final String ARTICULO = "A";
    private static final String ID_ARTICULO = "IA";
    private static final String DESCRIPCION = "D";
    private static final String ID_GRUPO_COCINA = "IG";

    private Context context;

    public XMLPullParserHandlerArticulosTPV(Context context) {
        this.context = context;
    }

    /**
     * XML and I/O errors are only logged. A missing or non-numeric id is not caught here and
     * leaves the method.
     */
    public void parse(InputStream is) {
        Log.i(TAG, "parse: Parseando articulos.");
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
                        if (name.equalsIgnoreCase(ARTICULO)) {
                            Articulo articulo = new Articulo();
                            articulo.setID(Integer.parseInt(xpp.getAttributeValue(null, ID_ARTICULO)));
                            articulo.setDescripcion(xpp.getAttributeValue(null, DESCRIPCION));
                            articulo.setID_GC(Integer.parseInt(xpp.getAttributeValue(null, ID_GRUPO_COCINA)));
                            articulo.addToDb(context);
                            Log.d(TAG, "parse: Articulo " + articulo.getID() + " grupo " + articulo.getID_GC());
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
