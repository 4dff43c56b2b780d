package es.telnedex.glopdroidcheff.XMLParsers;

import android.content.Context;
import android.util.Log;

import es.telnedex.glopdroidcheff.clases.DataBaseHelper;
import es.telnedex.glopdroidcheff.clases.Salon;

import java.io.IOException;
import java.io.InputStream;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

/**
 * Pull parser for the delivery zones reply of the POS (<B15>, one line, answer to order 24).
 * Each Z row is written to TB_SALONES as it is read: a salon under the next free id, with ZONA and
 * RECOGER. A zone already stored is skipped by the insert.
 */
public class XMLPullParserHandlerZonasReparto {

    private static final String TAG = "LECTOR_ZONAS_REPARTO";
    private static final String ZONA_REPARTO = "Z";
    private static final String ZONA = "SZ";
    private static final String DESCRIPCION = "D";
    private static final String RECOGER = "RE";

    private Context context;

    public XMLPullParserHandlerZonasReparto(Context context) {
        this.context = context;
        // Sets the context that the static getIdNuevaSalon reads.
        new DataBaseHelper(context);
    }

    /**
     * XML and I/O errors are only logged. A missing or non-numeric id is not caught here and
     * leaves the method.
     */
    public void parse(InputStream is) {
        Log.i(TAG, "parse: Parseando zonas de reparto.");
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
                        if (name.equalsIgnoreCase(ZONA_REPARTO)) {
                            Salon salon = new Salon(context, DataBaseHelper.getIdNuevaSalon(),
                                    xpp.getAttributeValue(null, DESCRIPCION), xpp.getAttributeValue(null, ZONA),
                                    xpp.getAttributeValue(null, RECOGER));
                            Log.d(TAG, "parse: Zona de reparto " + salon.getDescripcion());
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
