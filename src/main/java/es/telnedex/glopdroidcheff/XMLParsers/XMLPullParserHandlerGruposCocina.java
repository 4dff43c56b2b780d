package es.telnedex.glopdroidcheff.XMLParsers;

import android.content.Context;
import android.util.Log;

import es.telnedex.glopdroidcheff.clases.Grupo_cocina;

import java.io.IOException;
import java.io.InputStream;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

/**
 * Pull parser for the kitchen groups reply of the POS (<B11>, one line, answer to order 11).
 * Each G row is written to TB_GRUPOS_COCINA as it is read.
 */
public class XMLPullParserHandlerGruposCocina {

    private static final String TAG = "LECTOR_GRUPOS_COCINA";
    private static final String GRUPO_COCINA = "G";
    private static final String ID_GRUPO_COCINA = "IG";
    private static final String DESCRIPCION = "D";
    private static final String ORDEN = "O";

    private Context context;

    public XMLPullParserHandlerGruposCocina(Context context) {
        this.context = context;
    }

    /**
     * XML and I/O errors are only logged. A missing or non-numeric id is not caught here and
     * leaves the method.
     */
    public void parse(InputStream is) {
        Log.i(TAG, "parse: Parseando grupos de cocina.");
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
                        if (name.equalsIgnoreCase(GRUPO_COCINA)) {
                            Grupo_cocina grupo = new Grupo_cocina();
                            grupo.setID(Integer.parseInt(xpp.getAttributeValue(null, ID_GRUPO_COCINA)));
                            grupo.setDescripcion(xpp.getAttributeValue(null, DESCRIPCION));
                            grupo.setOrden(Integer.parseInt(xpp.getAttributeValue(null, ORDEN)));
                            grupo.addToDb(context);
                            Log.d(TAG, "parse: Grupo de cocina " + grupo.getID() + " " + grupo.getDescripcion());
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
